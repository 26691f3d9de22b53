/*
 * Lists the pps of the chosen lesson under a header row and starts SpeakingTrainingActivity for a
 * tapped pp. State is shared through the singleton data manager: the title reads the stage and
 * lesson chosen on earlier screens, fetch loads the pps into the manager and hands them to the
 * adapter, and a tap stores the chosen pp index before the activity starts. Pps marked no-reading
 * show a disabled text in place of the guide button and are reported as disabled, so taps on them
 * never reach the click handler. The list reloads on every resume and on each swipe-to-refresh,
 * and "fromHome" arguments trigger the same redirect as the lesson list.
 */
package com.alnotra.alnotra.Fragment.Study.Versant.Practice.Callan;

import android.content.Context;
import android.content.Intent;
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

import com.alnotra.alnotra.Activity.SpeakingTest.SpeakingTrainingActivity;
import com.alnotra.alnotra.DataManager.CallanTrainingDataManager;
import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Study.Versant.Practice.SpeakingTrainingListFragment;
import com.alnotra.alnotra.Model.SpeakingTraining.CallanLesson;
import com.alnotra.alnotra.Model.SpeakingTraining.CallanPp;
import com.alnotra.alnotra.Model.SpeakingTraining.CallanStage;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;

import java.util.ArrayList;

public class PpListFragment extends CustomFragment {
    private ListView mListView;
    private CallanStageAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Assigned in initViews; the title, the click handler and fetch all read it, so initViews must
     * run first.
     */
    CallanTrainingDataManager mDataManager;

    private static class ViewHolder {
        TextView stageTitle;
        TextView guideButton;
        ImageView medal;
        /**
         * Shown in place of the guide button on pps that have no reading.
         */
        TextView disableText;
    }

    private class CallanStageAdapter extends BaseAdapter {
        private ArrayList<CallanPp> mPpList;
        private LayoutInflater mLayoutInflater;

        CallanStageAdapter (Context context, LayoutInflater inflater) {
            mLayoutInflater = inflater;
            mPpList = new ArrayList<>();
        }

        void setPpList (ArrayList<CallanPp> ppList) {
            mPpList = ppList;
        }

        // Position 0 is the header row, items follow it.
        @Override
        public int getCount() {
            // Returns 0 for an empty list so the header never shows alone; for example, 8 pps give
            // 9 rows.
            return mPpList.size() == 0 ? 0 : mPpList.size() + 1;
        }

        @Override
        public CallanPp getItem(int i) {
            if (i == 0) {
                return null;
            } else {
                // Position 4 maps to the pp at index 3 because row 0 is the header.
                return mPpList.get(i - 1);
            }

        }

        @Override
        public long getItemId(int i) {
            if (i == 0) {
                return -1;
            } else {
                // The id is the pp index, and -1 marks the header for getItemViewType.
                return i - 1;
            }

        }

        @Override
        public int getViewTypeCount() {
            // Separate types keep the header's view from being recycled into a pp row, where the
            // ViewHolder cast would fail.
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
                holder.disableText = view.findViewById(R.id.training_disable_textview);
                view.setTag(holder);
            } else {
                holder = (ViewHolder)view.getTag();
            }

            // The title shows only the pp's number; position - 1 converts the row position to the
            // list index.
            String stageTitle = getString(R.string.callan_training_pp_number, mPpList.get(position - 1).getNumber());

            // Visibility is set in both branches because a recycled row can carry the medal state
            // of an earlier pp.
            if (mPpList.get(position - 1).isComplete()) {
                holder.medal.setVisibility(View.VISIBLE);
            } else {
                holder.medal.setVisibility(View.GONE);
            }

            // Both views are set in each branch so a recycled row never shows the guide button and
            // the disabled text together.
            if (mPpList.get(position - 1).isNoReading()) {
                holder.guideButton.setVisibility(View.GONE);
                holder.disableText.setVisibility(View.VISIBLE);
            } else {
                holder.guideButton.setVisibility(View.VISIBLE);
                holder.disableText.setVisibility(View.GONE);
            }
            holder.stageTitle.setText(stageTitle);

            return view;
        }

        View getHeaderView(View view, ViewGroup parent) {
            // Header texts are set once on inflation; a reused header view already has them.
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.list_versant_practice_header, parent, false);
                ((TextView) view.findViewById(R.id.list_header_title)).setText(R.string.callan_training_pp_list);
                ((TextView) view.findViewById(R.id.list_header_description)).setText(R.string.callan_training_pp_description);
            }

            return view;
        }

        @Override
        public boolean isEnabled (int position) {
            // ListView does not deliver item clicks for positions where this returns false, so the
            // header and no-reading pps never reach onItemClick.
            if (position == 0) {
                return false;
            } else {
                return !mPpList.get(position - 1).isNoReading();
            }
        }
    }

    @Override
    protected View initViews (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        CallanTrainingDataManager.getInstance();
        mDataManager = CallanTrainingDataManager.getInstance();
        View rootView = inflater.inflate(R.layout.fragment_callan_stage_list, container, false);
        mListView = rootView.findViewById(R.id.listView);
        mAdapter = new CallanStageAdapter(getActivity(), inflater);
        mAdapter.setPpList(new ArrayList<>());
        // An empty list keeps getCount at 0 until the first fetch finishes.
        mListView.setAdapter(mAdapter);

        if(getArguments() != null && getArguments().getBoolean("fromHome", false))
            proceedTrainingList();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (position == 0) return;
                // The intent needs the activity's application context, so a detached fragment
                // returns here before storing a choice.
                if (getActivity() == null) return;
                // The pp index is stored before the activity starts so it can read the chosen pp
                // from the shared manager.
                mDataManager.setChoicePp(position - 1);
                Intent intent = new Intent(getActivity().getApplication(), SpeakingTrainingActivity.class);
                intent.putExtra("OPTION", true);
                getActivity().startActivity(intent);
                // overridePendingTransition must follow startActivity so that the animation
                // applies to this launch.
                getCustomActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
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
            // The title joins the formatted stage and lesson numbers with " / ". Both the stage
            // list and the lesson list must hold entries at the chosen indexes, or get throws.
            StringBuffer title = new StringBuffer(
                    getString(R.string.callan_training_stage_number, ((CallanStage) mDataManager.getStageList().get(mDataManager.getChoiceStage())).getStageId())
            );
            title.append(" / ");
            title.append(getString(R.string.callan_training_lesson_number, ((CallanLesson) mDataManager.getLessonList().get(mDataManager.getChoiceLessonNum())).getNumber()));
            mActionBarTitleView.setText(title);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the screen resumes, including after returning from
        // SpeakingTrainingActivity.
        fetch(true);
    }

    private void fetch(final boolean enableSwipeRefresh) {
        // Without an activity or network helper no request is made and the spinner is never
        // started.
        if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null)
            return;

        if (enableSwipeRefresh)
            mSwipeRefresh.setRefreshing(true);

        mDataManager.fetchPps(getCustomActivity().getNetworkHelper(), new DataManagerCallback() {

            @Override
            public void finish() {
                // Guards against a callback that arrives after the fragment is gone, before any
                // view is touched.
                if (getActivity() == null || !isAdded() || mListView == null || mAdapter == null)
                    return;

                if (enableSwipeRefresh)
                    mSwipeRefresh.setRefreshing(false);

                // The adapter then refers to the manager's returned pp list, and the notify and
                // invalidate calls redraw every row from it.
                mAdapter.setPpList(mDataManager.getPpList());
                mAdapter.notifyDataSetChanged();
                mListView.invalidateViews();
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                if (getActivity() == null || !isAdded())
                    return;

                if (enableSwipeRefresh)
                    mSwipeRefresh.setRefreshing(false);

                // On error the previous rows stay in place and only the spinner is stopped before
                // the network error dialog appears.
                DialogUtils.showNetworkErrorDialog(getActivity());
            }
        });
    }

    /**
     * Asks the activity to show SpeakingTrainingListFragment and does nothing when the activity
     * lacks the callback interface.
     */
    private void proceedTrainingList() {
        SpeakingTrainingListFragment fragment = new SpeakingTrainingListFragment();
        if (getActivity() instanceof CustomFragment.MainActivityCallback) {
            ((CustomFragment.MainActivityCallback)getActivity())
                    .showFragment(fragment, false);
        }
    }
}
