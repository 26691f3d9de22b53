/*
 * Lists the lessons of the chosen Callan stage under a header row and opens the pp list for a
 * tapped lesson. The singleton data manager holds the shared state: initActionBar reads the chosen
 * stage from it, fetch loads the lessons into it and hands its list to the adapter, and a row tap
 * stores the chosen lesson index in it before PpListFragment is shown. The list reloads on every
 * resume and on each swipe-to-refresh. When the arguments carry "fromHome" set to true, initViews
 * also asks the activity to show SpeakingTrainingListFragment.
 */
package com.alnotra.alnotra.Fragment.Study.Versant.Practice.Callan;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnotra.alnotra.DataManager.CallanTrainingDataManager;
import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Study.Versant.Practice.SpeakingTrainingListFragment;
import com.alnotra.alnotra.Model.SpeakingTraining.CallanLesson;
import com.alnotra.alnotra.Model.SpeakingTraining.CallanStage;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;

import java.util.ArrayList;

public class LessonListFragment extends CustomFragment {
    private ListView mListView;
    private CallanStageAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Assigned in initViews and read by the title, the click handler and fetch, so initViews must
     * run before any of them.
     */
    CallanTrainingDataManager mDataManager;

    /**
     * Caches a lesson row's child views so that a recycled row is rebound without calling
     * findViewById again.
     */
    private static class ViewHolder {
        TextView stageTitle;
        TextView guideButton;
        ImageView medal;
    }

    private class CallanStageAdapter extends BaseAdapter {
        private ArrayList<CallanLesson> mLessonList;
        private LayoutInflater mLayoutInflater;

        CallanStageAdapter (Context context, LayoutInflater inflater) {
            mLayoutInflater = inflater;
            mLessonList = new ArrayList<>();
        }

        void setLessonList (ArrayList<CallanLesson> lessonList) {
            mLessonList = lessonList;
        }

        // Position 0 is the header row, lessons follow it.
        @Override
        public int getCount() {
            // An empty list yields 0, so no header shows on its own before data arrives; for
            // example, 5 lessons give 6 rows.
            return mLessonList.size() == 0 ? 0 : mLessonList.size() + 1;
        }

        @Override
        public CallanLesson getItem(int i) {
            if (i == 0) {
                return null;
            } else {
                // The shift skips the header, so position 3 returns the lesson at index 2.
                return mLessonList.get(i - 1);
            }

        }

        @Override
        public long getItemId(int i) {
            if (i == 0) {
                return -1;
            } else {
                // The id equals the lesson index; -1 marks the header, and getItemViewType relies
                // on that.
                return i - 1;
            }

        }

        @Override
        public int getViewTypeCount() {
            // Two view types make ListView recycle header and lesson rows apart, so getView never
            // gets a header view back for a lesson row, where the tag cast would fail.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItemId(position) == -1 ? 0 : 1;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if(getItemViewType(position) == 0)
                return getHeaderView(view, parent);

            DebugLog.d("position:" + position);
            ViewHolder holder;
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.list_callan_training, parent, false);
                holder = new ViewHolder();
                holder.guideButton = view.findViewById(R.id.speaking_training_part_button_guide);
                holder.stageTitle = view.findViewById(R.id.speaking_training_part_title);
                holder.medal = view.findViewById(R.id.training_medal);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            // The row title joins the lesson number with the lesson's pp range, each formatted
            // from string resources; position - 1 is the lesson index.
            String stageTitle = getString(R.string.callan_training_lesson_number, mLessonList.get(position - 1).getNumber()) + " "
                    + getString(R.string.callan_training_lesson_title, mLessonList.get(position - 1).getPpFrom(),
                    mLessonList.get(position - 1).getPpTo());

            // Both branches set visibility because a recycled row may still show the medal from
            // the lesson it displayed before.
            if (mLessonList.get(position - 1).isComplete()) {
                holder.medal.setVisibility(View.VISIBLE);
            } else {
                holder.medal.setVisibility(View.GONE);
            }

            holder.stageTitle.setText(stageTitle);

            return view;
        }

        View getHeaderView(View view, ViewGroup parent) {
            // The texts are set only on inflation because a reused header view, which is always of
            // type 0, already holds them.
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.list_versant_practice_header, parent, false);
                ((TextView) view.findViewById(R.id.list_header_title)).setText(R.string.callan_training_lesson_list);
                ((TextView) view.findViewById(R.id.list_header_description)).setText(R.string.callan_training_lesson_description);
            }

            return view;
        }
    }

    @Override
    protected View initViews (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        CallanTrainingDataManager.getInstance();
        mDataManager = CallanTrainingDataManager.getInstance();
        View rootView = inflater.inflate(R.layout.fragment_callan_stage_list, container, false);

        mListView = rootView.findViewById(R.id.listView);

        mAdapter = new CallanStageAdapter(getActivity(), inflater);
        // Starting empty keeps getCount at 0, so the list stays blank until the first fetch
        // completes.
        mAdapter.setLessonList(new ArrayList<>());
        mListView.setAdapter(mAdapter);

        if(getArguments() != null && getArguments().getBoolean("fromHome", false))
            proceedTrainingList();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The header is ignored. The lesson index is stored before PpListFragment is
                // created because that screen reads the chosen lesson for its title. If the
                // activity does not implement the callback, the choice is stored but nothing is
                // shown.
                if (position == 0) return;
                mDataManager.setChoiceLesson(position - 1);
                PpListFragment fragment = new PpListFragment();
                if (getActivity() instanceof CustomFragment.MainActivityCallback) {
                    ((CustomFragment.MainActivityCallback)getActivity())
                            .showFragment(fragment, false);
                }

            }
        });

        mSwipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        mSwipeRefresh.setColorSchemeResources(R.color.colorAccent);

        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetch(true);
            }
        });

        return rootView;
    }

    @Override
    protected void initActionBar(ViewGroup container) {
        super.initActionBar(container);
        if (mActionBarTitleView != null && mActionBarContainer != null && mActionBarBackButton != null) {
            // Reads the chosen stage's id from the manager's stage list, so that list must already
            // hold an entry at the chosen index or get throws.
            mActionBarTitleView.setText(getString(R.string.callan_training_stage_number, ((CallanStage) mDataManager.getStageList().get(mDataManager.getChoiceStage())).getStageId()));
        }
    }

    @Override
    public void onResume() {
        // Reloads on every resume, including when the user comes back from the pp list.
        super.onResume();
        fetch(true);
    }

    private void fetch(final boolean enableSwipeRefresh) {
        // Without an activity or network helper the method returns before the spinner starts, and
        // the list keeps its current rows.
        if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null)
            return;

        if (enableSwipeRefresh)
            mSwipeRefresh.setRefreshing(true);

        mDataManager.fetchLessonList(getCustomActivity().getNetworkHelper(), new DataManagerCallback() {

            @Override
            public void finish() {
                // The callback may arrive after the fragment has been detached; this guard keeps
                // it from touching views in that case.
                if (getActivity() == null || !isAdded() || mListView == null || mAdapter == null)
                    return;

                if (enableSwipeRefresh)
                    mSwipeRefresh.setRefreshing(false);

                // The adapter now refers to whatever list the manager returns, and
                // notifyDataSetChanged makes getCount and the rows reflect it.
                mAdapter.setLessonList(mDataManager.getLessonList());
                mAdapter.notifyDataSetChanged();
                mListView.invalidateViews();
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                if (getActivity() == null || !isAdded())
                    return;

                if (enableSwipeRefresh)
                    mSwipeRefresh.setRefreshing(false);

                // On failure the list keeps its previous rows and only the spinner and an error
                // dialog respond.
                DialogUtils.showNetworkErrorDialog(getActivity());
            }
        });
    }

    /**
     * Shows the speaking training list through the activity callback and does nothing if the
     * activity lacks it.
     */
    private void proceedTrainingList() {
        SpeakingTrainingListFragment fragment = new SpeakingTrainingListFragment();
        if (getActivity() instanceof CustomFragment.MainActivityCallback) {
            ((CustomFragment.MainActivityCallback)getActivity())
                    .showFragment(fragment, false);
        }
    }
}
