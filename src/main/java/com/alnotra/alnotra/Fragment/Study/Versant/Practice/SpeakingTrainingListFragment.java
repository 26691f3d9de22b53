/*
 * Shows the list of speaking trainings, with a guide row at the top, and opens a chosen training.
 * The list is loaded from the shared SpeakingTrainingDataManager on every resume, pull-to-refresh,
 * no-data tap, reload and next-page request. fetchTrainingList is the single loading path:
 * mIsLoading blocks overlapping requests, and its callbacks fill the adapter through setFetchData,
 * hide the loading view and re-enable the list. A tap on a training row stores the chosen index,
 * fetches that training's questions and asks the data manager to show the start dialog. After each
 * fill, a one-shot layout listener measures the rows.
 */
package com.alnotra.alnotra.Fragment.Study.Versant.Practice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.CustomView.NoDataView;
import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.DataManager.SpeakingTrainingDataManager;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingProgress;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;

import java.util.ArrayList;

public class SpeakingTrainingListFragment extends CustomFragment {

    protected View mContainerView;
    protected ListView mListView;
    protected TrainingListAdapter mAdapter;
    protected View mLoadingView;
    /**
     * True while a fetchTrainingList request is outstanding; it is checked on entry, so repeated
     * triggers such as resume, refresh, no-data tap or reload do not start a second request.
     */
    protected boolean mIsLoading;
    protected boolean mIsNextLoading;
    protected int mPage;
    protected NoDataView mNoDataView;
    protected SwipeRefreshLayout mSwipeRefresh;
    protected int mBottomNavigationSize;

    /**
     * Shared singleton that holds the fetched training list and the chosen training index, which
     * fetchQuestions and the start dialog rely on.
     */
    SpeakingTrainingDataManager mDataManager;

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContainerView = inflater.inflate(getLayoutResId(), container, false);

        mDataManager = SpeakingTrainingDataManager.getInstance();

        // The views are looked up first because mListView is used below when the adapter is
        // attached.
        initView();

        initAdapter();

        mBottomNavigationSize = 0;
        mPage = 0;

        mListView.setAdapter(mAdapter);

        return mContainerView;
    }

    protected void initView() {

        mListView = mContainerView.findViewById(R.id.training_listView);
        mLoadingView = mContainerView.findViewById(R.id.speaking_training_view_loading);

        mSwipeRefresh = mContainerView.findViewById(R.id.practiceList_pullToRefresh_list);
        mSwipeRefresh.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passing false clears the spinner at once; the reload itself goes through
                // fetchTrainingList, which does nothing if a load is already running.
                updateRefresh(false);
            }
        });

        mNoDataView = mContainerView.findViewById(R.id.noDataView);
        mNoDataView.setSwipeRefreshLayout(mSwipeRefresh);
        mNoDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the no-data view retries the same load path.
                fetchTrainingList();
            }
        });
        mNoDataView.setVisibility(View.GONE);


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The list is disabled first so a second tap cannot start another navigation or
                // question fetch while this one runs; after a successful question fetch it stays
                // disabled until a later fetchTrainingList callback re-enables it.
                mListView.setEnabled(false);

                // Row 0 is the guide entry, so training rows are offset by one.
                if(position == 0) {

                    // 音声学習ガイドへ遷移
                    SpeakingTrainingGuideFragment fragment = new SpeakingTrainingGuideFragment();
                    mMainActivityCallback.showFragment(fragment, false);

                    mListView.setEnabled(true);

                } else {

                    // Converts the row to a training index, e.g. position 3 selects training 2;
                    // fetchQuestions then loads that training's questions.
                    mDataManager.setChoiceTraining(position -1);
                    fetchQuestions();

                }

            }
        });

    }

    @Override
    protected void initActionBar(ViewGroup menuLayout) {
        super.initActionBar(menuLayout);

        // Stops here when the base class has not set up any one of these action bar views, since
        // each is used below.
        if(menuLayout == null || mActionBarTitleView == null || mActionBarContainer == null || mActionBarBackButton == null) {
            return;
        }

        String partTitle = mDataManager.getPartTitle(getActivity());
        mActionBarTitleView.setText(partTitle);
        mActionBarTitleView.setTextColor(getColorResource(R.color.common_white));

        mActionBarBackButton.setBackgroundColor(getColorResource(R.color.common_white));
        mActionBarContainer.setBackgroundColor(getColorResource(R.color.colorPrimary));

        mActionBarBackButton.setImageResource(R.drawable.ic_button_back_white);
        mActionBarBackButton.setBackgroundColor(getColorResource(R.color.colorPrimary));

    }

    /**
     * Measures every adapter row with unspecified size specs, sums their heights and logs the gap
     * between the list's height and that sum; nothing else is changed. Passing null to getView
     * builds a fresh row, so each height is the row's natural height, independent of recycling.
     */
    public void changeEnabledHideBottomNavigation() {

        int listSize = 0;

        for(int i=0; i<mAdapter.getCount(); i++) {
            View v = mAdapter.getView(i, null, mListView);
            v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            listSize += v.getMeasuredHeight();
            DebugLog.d("list size: " + listSize);
        }

        int diff = mListView.getHeight() - listSize;
        DebugLog.d("list bottom margin: " + diff);

    }

    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removed first so the measurement runs once per registration; setFetchData adds the
            // listener again after each fill.
            mListView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);

            changeEnabledHideBottomNavigation();

        }
    };

    protected void initAdapter() {
        mAdapter = new TrainingListAdapter(getActivity());

        // Starts empty so the list can be attached before any data arrives.
        ArrayList<SpeakingTrainingProgress> list = new ArrayList<>();

        mAdapter.setTrainingList(list);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Shown on every resume and hidden by either fetch callback.
        mLoadingView.setVisibility(View.VISIBLE);

        fetchTrainingList();

    }


    @Override
    public void onPause() {
        super.onPause();

        // Cleared so the fetch started by the next onResume is not blocked by a request that was
        // still running when the fragment paused.
        mIsLoading = false;
        mIsNextLoading = false;

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void reload() {
        fetchTrainingList();
    }


    public boolean hasListData() {
        // False before initViews has created the adapter, and for an empty list.
        return mAdapter != null && mAdapter.getTrainingCount() > 0;
    }

    public void onCanceledFetch() {
        updateRefresh(false);
        mIsLoading = false;
        mIsNextLoading = false;
    }

    public void changedData() {

        if(mAdapter == null || mListView == null) {
            return;
        }

        mAdapter.notifyDataSetChanged();
        mListView.invalidateViews();

    }


    public void fetchTrainingList() {

        if(mAdapter == null || mListView == null || mIsLoading) {
            return;
        }

        if(getCustomActivity() == null) {
            return;
        }

        mIsLoading = true;

        mDataManager.fetchTrainingList(getCustomActivity().getNetworkHelper(), new DataManagerCallback() {
            @Override
            public void finish() {

                // Cleared before the attachment check, so a late callback still allows later
                // fetches.
                mIsLoading = false;

                // The callback can arrive after the fragment has been detached or its views
                // cleared, so no view is touched in that case.
                if(getActivity() == null || !isAdded() || mListView == null || mAdapter == null) {
                    return;
                }

                mSwipeRefresh.setRefreshing(false);
                // setFetchData replaces the adapter contents, updates the no-data view and
                // schedules the row measurement.
                setFetchData(mDataManager.getTrainingList());

                dismissLoading();

                makeListClickable();

            }

            @Override
            public void error(String error, String errorInfo) {


                // Both flags are reset so the next trigger can retry; the list keeps whatever data
                // it already had.
                mIsLoading = false;
                mIsNextLoading = false;

                dismissLoading();

                makeListClickable();

            }
        });

    }

    private void fetchQuestions() {

        // The question fetch runs through the activity's network helper, so there is nothing to do
        // without one.
        if(getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null){
            return;
        }

        mDataManager.fetchQuestionData(false, getCustomActivity().getNetworkHelper(), new DataManagerCallback() {
            @Override
            public void finish() {

                // On success the data manager shows the start dialog for the chosen training.
                showStartDialog();

            }

            @Override
            public void error(String error, String errorInfo) {

                if(getActivity() != null) {
                    DialogUtils.showNetworkErrorDialog(getActivity());
                    // Re-enabled only on error; on success the start dialog takes over.
                    mListView.setEnabled(true);
                }


            }
        });

    }

    public void setFetchData(ArrayList<SpeakingTrainingProgress> list) {

        if(getActivity() == null) {
            return;
        }

        mAdapter.setTrainingList(list);

        // The no-data view, linked to the refresh layout in initView, receives the new row count,
        // which is 0 for an empty list.
        mNoDataView.updateDataCount(list.size());

        mAdapter.notifyDataSetChanged();
        mListView.invalidateViews();

        // Registered after the data change so the listener fires on the layout pass that places
        // the new rows.
        mListView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);

        // Jumps back to the top row after each reload.
        mListView.setSelection(0);

    }


    public void updateRefresh(boolean isHeaderOn) {

        if(mSwipeRefresh != null) {
            // Sets the refresh indicator, then starts a fetch; when a load is already running,
            // only the indicator changes.
            mSwipeRefresh.setRefreshing(isHeaderOn);
            fetchTrainingList();
        }

    }

    public void moveToTop(boolean is) {

        if(mListView == null) {
            return;
        }

        // True animates the scroll, false jumps straight to row 0.
        if(is) {
            mListView.smoothScrollToPosition(0);
        } else {
            mListView.setSelection(0);
        }
    }


    @Override
    public void fetchNextPage() {

        if(mAdapter == null) {
            return;
        }

        // The adapter decides whether more data exists; the same fetchTrainingList path is reused,
        // so an outstanding load makes this a no-op.
        if(mAdapter.hasNext()) {
            fetchTrainingList();
        }

    }

    public boolean isAllowReload() {
        return true;
    }

    public void showStartDialog() {

        // Delegates to the shared data manager, passing this fragment and the SPEAKING_TRAINING
        // intent code.
        mDataManager.showStartDialog(this, CustomActivity.IntentCode.SPEAKING_TRAINING);

    }

    public void dismissLoading() {
        mLoadingView.setVisibility(View.GONE);
    }

    public void makeListClickable() {
        mListView.setEnabled(true);
    }

    protected int getLayoutResId() {
        return R.layout.fragment_speaking_training_list;
    }

}
