/*
 * Lists one group of useful phrases as Japanese and English pairs. The group is picked from
 * LessonDataManager's list by the ARGS_POSITION argument. Tapping a row passes its English phrase
 * to the host activity through UsefulPhraseCallback. The adapter treats a null group, or a group
 * with no phrase list, as empty.
 */
package com.alnotra.alnotra.Fragment.Lesson;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnotra.alnotra.DataManager.LessonDataManager;
import com.alnotra.alnotra.Model.UsefulPhrase;
import com.alnotra.alnotra.Model.UsefulPhrases;
import com.alnotra.alnotra.R;

public class UsefulPhraseListFragment extends Fragment {

    /**
     * Index into LessonDataManager's useful-phrase list. A missing argument falls back to 0.
     */
    public static final String ARGS_POSITION = "args_position";

    private class PhraseListAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater = null;
        private UsefulPhrases mUseFulPhrases;

        public PhraseListAdapter(Context context) {
            this.mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The adapter keeps the given group by reference, so callers must call
         * notifyDataSetChanged afterwards for the rows to refresh.
         */
        public void setUseFulPhrases(UsefulPhrases useFulPhrases) {
            mUseFulPhrases = useFulPhrases;
        }

        @Override
        public int getCount() {
            if (mUseFulPhrases != null && mUseFulPhrases.getPhrases() != null) return mUseFulPhrases.getPhrases().size();
            return 0;
        }

        @Override
        public UsefulPhrase getItem(int position) {
            if (mUseFulPhrases != null && mUseFulPhrases.getPhrases() != null) return mUseFulPhrases.getPhrases().get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // The phrase is never null here, because getItem returns null only when getCount is 0,
            // and then no rows are requested.
            final UsefulPhrase phrase = getItem(position);
            ViewHolder holder;

            // A recycled row already carries its ViewHolder in its tag, so views are inflated and
            // looked up only once per row.
            if (convertView == null) {
                holder = new ViewHolder();

                view = mLayoutInflater.inflate(R.layout.list_phrase, parent, false);

                holder.japanesePhraseView = view.findViewById(R.id.phrase_textView_japanese);
                holder.englishPhraseView = view.findViewById(R.id.phrase_textView_english);

                view.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // 表示する文字列をセットする
            holder.japanesePhraseView.setText(phrase.getJapanesePhrase());
            holder.englishPhraseView.setText(phrase.getEnglishPhrase());

            return view;
        }
    }

    private static class ViewHolder {
        TextView japanesePhraseView;
        TextView englishPhraseView;
    }

    private ListView mListView;
    private PhraseListAdapter mAdapter;
    private int mPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) mPosition = getArguments().getInt(ARGS_POSITION, 0);

        View view = inflater.inflate(R.layout.fragment_listview, container, false);
        mListView = view.findViewById(R.id.listView);
        mAdapter = new PhraseListAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setDividerHeight(0);

        LessonDataManager dataManager = LessonDataManager.getInstance();
        if (dataManager != null) {
            // mPosition must be a valid index into the data manager's list.
            UsefulPhrases useFulPhrases = dataManager.getUsefulPhrasesList().get(mPosition);

            mAdapter.setUseFulPhrases(useFulPhrases);
            mAdapter.notifyDataSetChanged();
            mListView.invalidateViews();
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps do nothing unless the host activity implements UsefulPhraseCallback and the
                // row has a phrase.
                if (getActivity() instanceof UsefulPhraseCallback) {
                    if (mAdapter.getItem(position) != null) {
                        ((UsefulPhraseCallback) getActivity()).selectPhrase(mAdapter.getItem(position).getEnglishPhrase());
                    }
                }
            }
        });
        return view;
    }

    public interface UsefulPhraseCallback {
        void selectPhrase(String phrase);
    }
}
