/*
 * Shows the Callan training stages as a list with a header row at position 0, filled from the
 * CallanTrainingDataManager singleton. The list starts empty and is reloaded by fetch on every
 * resume and on swipe-to-refresh; the fetch callback hands the manager's stage list to the
 * adapter. Tapping a stage row stores its zero-based index in the same manager and asks the
 * activity to show LessonListFragment. When the arguments carry fromHome set to true, the fragment
 * asks the activity to show SpeakingTrainingListFragment while its own view is still being built.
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
import com.alnotra.alnotra.Model.SpeakingTraining.CallanStage;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;

import java.util.ArrayList;

public class StageListFragment extends CustomFragment {

    private ListView mListView;
    private CallanStageAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefresh;

    /**
     * Set in initViews and shared by the click handler and fetch, so initViews must run before
     * either is used.
     */
    CallanTrainingDataManager mDataManager;

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CallanTrainingDataManager.getInstance();
        mDataManager = CallanTrainingDataManager.getInstance();
        View view = inflater.inflate(R.layout.fragment_callan_stage_list, container, false);
        mListView = view.findViewById(R.id.listView);
        mAdapter = new CallanStageAdapter(getActivity(), inflater);
        // An empty list makes getCount return 0, so not even the header shows until the first
        // fetch finishes.
        ArrayList<CallanStage> stageList = new ArrayList<>();
        mAdapter.setStageList(stageList);
        mListView.setAdapter(mAdapter);

        // The fromHome redirect happens during view creation, but the list, click listener and
        // refresh listener are still set up below.
        if (getArguments() != null){
            boolean fromHome = getArguments().getBoolean("fromHome", false);

            if(fromHome) {
                proceedTrainingList();
            }
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header row, which selects no stage.
                if(position == 0){
                    return;
                }

                // The header shifts every stage down by one row, so a tap on position 3 picks
                // stageIndex 2, the third stage in the list.
                int stageIndex = position - 1;

                mDataManager.setChoiceStage(stageIndex);
                LessonListFragment f = new LessonListFragment();
                if (getActivity() instanceof MainActivityCallback) {
                    ((MainActivityCallback) getActivity()).showFragment(f, false);
                }

            }
        });
        // Setup refresh listener which triggers new data loading
        mSwipeRefresh = view.findViewById(R.id.swipeRefresh);
        mSwipeRefresh.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetch(true);
            }
        });

        return view;
    }

    @Override
    protected void initActionBar(ViewGroup actionBarContainer) {
        super.initActionBar(actionBarContainer);
        if (mActionBarTitleView != null && mActionBarContainer != null && mActionBarBackButton != null) {
            mActionBarTitleView.setText(R.string.callan_training_top_title);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on each resume, including the first one, refills the list and its medals
        // whenever the fragment comes back to the foreground.
        fetch(true);
    }

    /**
     * Returns without loading or showing the spinner when no activity or network helper is
     * available; enableSwipeRefresh decides whether the spinner is turned on here and off in both
     * callbacks.
     */
    private void fetch(final boolean enableSwipeRefresh){
        if(getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null) {
            return;
        }
        if(enableSwipeRefresh) {
            mSwipeRefresh.setRefreshing(true);
        }

        mDataManager.fetchStageList(getCustomActivity().getNetworkHelper(), new DataManagerCallback() {
            @Override
            public void finish() {
                // The callback can arrive after the fragment has left its activity, so it exits
                // before touching any views.
                if(getActivity() == null || !isAdded() || mListView == null || mAdapter == null) return;
                if(enableSwipeRefresh) {
                    mSwipeRefresh.setRefreshing(false);
                }
                // The adapter keeps whatever list object the manager returns, and the header row
                // reappears once that list is non-empty.
                mAdapter.setStageList(mDataManager.getStageList());
                mAdapter.notifyDataSetChanged();
                mListView.invalidateViews();
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                // The spinner is stopped before the dialog, so a failed refresh does not leave it
                // spinning.
                if(getActivity() == null || !isAdded()) return;
                if(enableSwipeRefresh) {
                    mSwipeRefresh.setRefreshing(false);
                }
                DialogUtils.showNetworkErrorDialog(getActivity());
            }
        });
    }

    /**
     * Does nothing when the activity does not implement MainActivityCallback.
     */
    private void proceedTrainingList(){
        SpeakingTrainingListFragment f = new SpeakingTrainingListFragment();
        if (getActivity() instanceof MainActivityCallback) {
            ((MainActivityCallback) getActivity()).showFragment(f, false);
        }
    }

    /**
     * A custom adapter class to load the stage list, with a header row at position 0.
     */
    private class CallanStageAdapter extends BaseAdapter {
        /**
         * Must stay non-null, since getCount, getItem and getView call it directly.
         */
        private ArrayList<CallanStage> mStageList;
        private LayoutInflater mLayoutInflater;


        CallanStageAdapter(Context context, LayoutInflater layoutInflater) {
            mLayoutInflater = layoutInflater;
            mStageList = new ArrayList<>();
        }

        void setStageList(ArrayList<CallanStage> stageList) {
            mStageList = stageList;
        }

        @Override
        public int getCount() {
            // A header row is added only when at least one stage exists: 5 stages give 6 rows, and
            // 0 stages give 0 rows rather than a header alone.
            return  mStageList.size() == 0 ? 0 : mStageList.size() + 1;
        }

        @Override
        public CallanStage getItem(int position) {
            // The header row has no stage, so callers get null for position 0.
            if(position == 0){
                return null;
            }
            return mStageList.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            // The -1 id marks the header, and getItemViewType relies on it; every other row's id
            // is its index in mStageList.
            if (position == 0) {
                return -1;
            }
            return position - 1;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types make the ListView recycle header and stage rows separately, so each
            // convertView matches the layout getView expects.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the header and type 1 is a stage row.
            return getItemId(position) == -1 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Header
            if (getItemViewType(position) == 0) {
                return getHeaderView(convertView, parent);
            }

            int stageNumberIndex = position - 1;

            DebugLog.d("position:"+position);

            // Use the existing view we saved in the tag
            final StageListFragment.ViewHolder holder;
            // A new row caches its child views in a ViewHolder tag, and recycled rows reuse that
            // holder instead of searching for the views again.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_callan_training, parent, false);
                holder = new ViewHolder();
                holder.guideButton = convertView.findViewById(R.id.speaking_training_part_button_guide);
                holder.stageTitle = convertView.findViewById(R.id.speaking_training_part_title);
                holder.medal = convertView.findViewById(R.id.training_medal);
                convertView.setTag(holder);
            } else {
                holder = (StageListFragment.ViewHolder) convertView.getTag();
            }

            // The title shows the stage's own id, not its row position.
            final String stageTitle = getString(R.string.callan_training_stage_number, mStageList.get(position - 1).getStageId());

            // Both branches set the medal visibility, because a recycled row would otherwise keep
            // the previous stage's medal.
            if(mStageList.get(stageNumberIndex).isComplete()) {
                holder.medal.setVisibility(View.VISIBLE);
            }else{
                holder.medal.setVisibility(View.GONE);
            }

            holder.stageTitle.setText(stageTitle);
            return convertView;
        }

        /**
         * The header has no data to bind, so a recycled header view is returned unchanged.
         */
        View getHeaderView(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.list_callan_training_header, parent, false);
            }
            return convertView;
        }
    }

    private static class ViewHolder {
        TextView stageTitle;
        ImageView medal;
        TextView guideButton;
    }
}
