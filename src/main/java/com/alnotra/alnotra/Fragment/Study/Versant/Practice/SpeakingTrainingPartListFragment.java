/*
 * Shows the speaking-training parts as a list under a fixed header row, reloading them through the
 * shared SpeakingTrainingDataManager singleton on every resume and on pull-to-refresh. The manager
 * holds the training type and the chosen part, both of which this screen writes before it moves on
 * to SpeakingTrainingListFragment. Fragment arguments can set the training type and, with
 * "fromHome" true, jump straight to the training list. For TRAINING_FOR_ORDINARY, two extra
 * buttons open the monthly test or a textbook selection screen; for any other type that button
 * group is hidden.
 */
package com.alnotra.alnotra.Fragment.Study.Versant.Practice;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.DataManager.SpeakingTrainingDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Study.MonthlyTest.MonthlyTestTopFragment;
import com.alnotra.alnotra.Fragment.TextSelect.TextBookSelectFragment;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingPart;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;

import io.repro.android.Repro;

import java.util.ArrayList;

public class SpeakingTrainingPartListFragment extends CustomFragment {

    private ListView mListView;
    private TrainingPartAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefresh;

    /**
     * Taken from the singleton in initViews, so the training type and chosen part written here are
     * shared with other screens using the manager.
     */
    SpeakingTrainingDataManager mSpeakingTrainingDataManager;

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSpeakingTrainingDataManager = SpeakingTrainingDataManager.getInstance();
        View rootView = inflater.inflate(R.layout.fragment_versant_practice_list, container, false);
        mListView = rootView.findViewById(R.id.listView);

        View groupTestButton = rootView.findViewById(R.id.speaking_test_buttons);
        View monthlyButton = rootView.findViewById(R.id.monthly_button_start);
        View speakingTextbookButton = rootView.findViewById(R.id.speaking_test_textbook_button);

        // The adapter starts with an empty list, so getCount is 0 and not even the header shows
        // until the first fetch finishes.
        mAdapter = new TrainingPartAdapter(getActivity(), inflater);
        ArrayList<SpeakingTrainingPart> partList = new ArrayList<SpeakingTrainingPart>();
        mAdapter.setPartList(partList);
        mListView.setAdapter(mAdapter);

        // The training type is stored in the manager before the button setup below reads it back.
        // Bundle.getInt returns 0 when the key is absent.
        if (getArguments() != null) {
            int mode = getArguments().getInt("training_type");
            mSpeakingTrainingDataManager.setTrainingType(mode);
            // Navigation happens during view creation, before this screen's own list has been
            // fetched.
            if (getArguments().getBoolean("fromHome", false)) {
                proceedTrainingList();
            }
        }

        // Without arguments, this is whatever type the manager already held from earlier use.
        int trainingType = mSpeakingTrainingDataManager.getTrainingType();
        if(trainingType == SpeakingTrainingDataManager.TRAINING_FOR_ORDINARY){
            monthlyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMonthlyTest();
                }
            });

            speakingTextbookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSpeakingTextBook();
                }
            });
        }else {
            groupTestButton.setVisibility(View.GONE);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is the header. isEnabled already disables it, and this guard keeps the
                // index below from going negative.
                if(position == 0){
                    return;
                }
                // Converts the list row to a part index, so row 3 stores part index 2 in the
                // manager before the next fragment is shown.
                mSpeakingTrainingDataManager.setChoicePart(position - 1);
                SpeakingTrainingListFragment fragment = new SpeakingTrainingListFragment();
                // If the activity does not implement MainActivityCallback, the tap does nothing.
                if (getActivity() instanceof MainActivityCallback) {
                    ((MainActivityCallback) getActivity()).showFragment(fragment, false);
                }
            }
        });

        mSwipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        mSwipeRefresh.setColorSchemeResources(R.color.colorAccent);
        // fetch(true) turns the spinner on itself and turns it off in either callback.
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetch(true);
            }
        });

        return rootView;
    }

    @Override
    protected void initActionBar(ViewGroup actionBarContainer) {
        super.initActionBar(actionBarContainer);
        // Styling is skipped unless the base class created all three action bar views.
        if (mActionBarTitleView != null && mActionBarContainer != null && mActionBarBackButton != null) {
            mActionBarTitleView.setText(R.string.speaking_training_part_list_navigation_title);
            mActionBarTitleView.setTextColor(getColorResource(R.color.common_white));
            mActionBarBackButton.setBackgroundColor(getColorResource(R.color.common_white));
            mActionBarContainer.setBackgroundColor(getColorResource(R.color.colorPrimary));
            mActionBarBackButton.setImageResource(R.drawable.ic_button_back_white);
            mActionBarBackButton.setBackgroundColor(getColorResource(R.color.colorPrimary));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so coming back from a training list reloads the part data.
        fetch(true);
    }


    /**
     * Returns without doing anything when there is no activity or network helper; in that case the
     * spinner is not started, so it is never left spinning. Both callbacks can arrive after the
     * fragment is detached, so each checks isAdded first.
     */
    private void fetch(final boolean enableSwipeRefresh) {
        if (getCustomActivity() == null) {
            return;
        }

        if (getCustomActivity().getNetworkHelper() == null) {
            return;
        }
        if (enableSwipeRefresh) {
            mSwipeRefresh.setRefreshing(true);
        }
        mSpeakingTrainingDataManager.fetchPartList(getCustomActivity().getNetworkHelper(), new DataManagerCallback() {
            @Override
            public void finish() {
                // If the fragment is gone, nothing is touched, including the spinner.
                if (getActivity() == null || !isAdded() || mListView == null || mAdapter == null) {
                    return;
                }
                if (enableSwipeRefresh) {
                    mSwipeRefresh.setRefreshing(false);
                }
                // Replaces the adapter's list with the manager's list, then redraws the rows so
                // enabled states and colours follow the new statuses.
                mAdapter.setPartList(mSpeakingTrainingDataManager.getPartDataList());
                mAdapter.notifyDataSetChanged();
                mListView.invalidateViews();
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                if (enableSwipeRefresh) {
                    mSwipeRefresh.setRefreshing(false);
                }
                // On failure the list keeps its previous content and only a dialog is shown.
                DialogUtils.showNetworkErrorDialog(getActivity());
            }
        });
    }

    /**
     * トレーニング一覧へ遷移する
     */
    private void proceedTrainingList() {
        SpeakingTrainingListFragment fragment = new SpeakingTrainingListFragment();
        if (getActivity() instanceof MainActivityCallback) {
            ((MainActivityCallback) getActivity()).showFragment(fragment, false);
        }
    }

    /**
     * Stored as the row's tag so a recycled part row skips findViewById.
     */
    private static class ViewHolder {
        TextView partTitle;
        View guideButton;
    }

    /**
     * ListViewのアダプタ
     */
    private class TrainingPartAdapter extends BaseAdapter {
        /**
         * List positions are offset by one from this list because row 0 is the header.
         */
        private ArrayList<SpeakingTrainingPart> mPartList;
        private LayoutInflater mLayoutInflater;

        TrainingPartAdapter(Context context, LayoutInflater layoutInflater) {
            mLayoutInflater = layoutInflater;
            mPartList = new ArrayList<>();
        }

        void setPartList(ArrayList<SpeakingTrainingPart> partList) {
            mPartList = partList;
        }

        @Override
        public int getCount() {
            // Header plus one row per part, for example 4 parts give 5 rows. An empty list gives 0
            // so that a lone header is never shown.
            return mPartList.size() == 0 ? 0 : mPartList.size() + 1;
        }

        @Override
        public SpeakingTrainingPart getItem(int position) {
            // The header has no backing part.
            if(position == 0){
                return null;
            }
            return mPartList.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            // -1 marks the header; getItemViewType depends on this value.
            if(position == 0){
                return -1;
            }
            return position-1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the header and type 1 a part row. With two view types, ListView recycles
            // each kind separately, so getHeaderView and the ViewHolder cast in getView only ever
            // receive their own kind of row.
            return getItemId(position) == -1 ? 0:1;
        }

        @Override
        public boolean isEnabled(int position) {
            if(position == 0){
                return false;
            }

            SpeakingTrainingPart part = mPartList.get(position-1);
            // Only parts with status 1 can be tapped; every other status is disabled and shown
            // grey below.
            return part.getStatus() == 1 ? true : false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	if(getItemViewType(position) == 0){
        		return getHeaderView(convertView, parent);
            }
            DebugLog.d("position:"+position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_speaking_training_part, parent, false);
                holder = new ViewHolder();
                holder.guideButton = convertView.findViewById(R.id.speaking_training_part_button_guide);
                holder.partTitle = convertView.findViewById(R.id.speaking_training_part_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String title;
            // The row position is passed as the format argument, which equals the one-based part
            // number. For "en", the title is the training label plus that number. Otherwise it is
            // the numbered label plus PART_TITLE[position-1], so PART_TITLE needs an entry for
            // every part the server returns.
            if(UserDataManager.getInstance().getUser().getLanguageId().equals("en")){
                title = getString(R.string.study_section_speaking_test_training)+
                        " "+getString(R.string.speaking_training_part_list_row_part, position);
            }else {
                title = getString(R.string.speaking_training_part_list_row_part, position) + " "+getString(SpeakingTrainingPart.PART_TITLE[position-1]);
            }
            holder.partTitle.setText(title);
            // Colour follows isEnabled, so a disabled part reads as grey while an enabled one uses
            // the primary colour.
            if(!isEnabled(position)){
                holder.partTitle.setTextColor(getResources().getColor(R.color.common_light_gray));
            }else {
                holder.partTitle.setTextColor(getResources().getColor(R.color.colorPrimary));
            }

            return convertView;
        }
        
        View getHeaderView(View convertView, ViewGroup parent) {
            // The header layout is inflated once and then reused as is, because it carries no
            // per-row data.
            if (convertView == null){
                convertView = mLayoutInflater.inflate(R.layout.list_versant_practice_header, parent, false);
            }
            return convertView;
        }
    }

    private void showSpeakingTextBook() {
        // Fixed arguments for the textbook screen: subcategory 1 and textbook 93, with -1 or null
        // for the rest.
        int categoryId = -1;
        int subCategoryId = 1;
        int textbookId = 93;
        int bookId = -1;
        String paymentType = null;
        int screenFlg = -1;
        String title = null;

        TextBookSelectFragment fragment = new TextBookSelectFragment();
        fragment.setDisplayType(0);
        Bundle args = TextBookSelectFragment.createArguments(categoryId, subCategoryId, null, bookId, textbookId, title, screenFlg, null);
        fragment.setArguments(args);
        // Opened with showFragment(..., true), while the list rows navigate through
        // MainActivityCallback with false.
        showFragment(fragment, true);
    }


    private void startMonthlyTest() {
        // Logs a screen event to the Repro analytics SDK before the monthly test opens.
        Repro.track("\u3010Screen\u3011Monthly Entrance");

        CustomFragment fragment = new MonthlyTestTopFragment();
        int trainingType = mSpeakingTrainingDataManager.getTrainingType();
        // Type 1 maps to createArguments(0) and type 2 to createArguments(1). Any other type opens
        // MonthlyTestTopFragment with no arguments.
        switch (trainingType){
        	case 1 : {
		            fragment.setArguments(MonthlyTestTopFragment.createArguments(0));
		            break;
        	}
        	
            case 2: {
		            fragment.setArguments(MonthlyTestTopFragment.createArguments(1));
                break;
            }
        }
        showFragment(fragment, true);
    }


}
