/*
 * Shows the user's lesson progress as a list. Its data comes from the shared
 * LessonProgressDataManager singleton, which is fetched through the activity's network helper
 * while a loading view fades in and out. A pinned header with course and textbook toggles appears
 * only once the list has scrolled past its first row. Toggle presses, whether from that header or
 * from the adapter's callbacks, switch the adapter's mode and redraw the list. On resume, the
 * fragment fetches again if the stored daily goal differs from the manager's current target.
 */
package com.alnotra.alnotra.Fragment.Study;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ListView;

import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Model.LessonProgress.LessonProgress;
import com.alnotra.alnotra.Model.LessonProgressDataManager;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DialogUtils;

public class LessonProgressFragment extends CustomFragment implements LessonProgressAdapter.Callback {
    private ListView mListView;
    private View mLoadingView;
    private View mHeaderView;
    private View mHeaderViewCourseButton;
    private View mHeaderViewTextBookButton;
    private LessonProgressAdapter mAdapter;
    private LessonProgressDataManager mLessonProgressDataManager;
    /**
     * Target time saved by the last successful fetch; onResume compares it with the manager's
     * value to decide whether to fetch again, and it stays 0 until a fetch returns data.
     */
    private int mDailyGoalTime = 0;

    @Override
    protected void initActionBar(ViewGroup inflatedView) {
        super.initActionBar(inflatedView);
        // The title is set only when an action bar view was actually inflated.
        if (inflatedView != null) {
            mActionBarTitleView.setText(R.string.lesson_progress_title);
        }
    }

    @Override
    protected View initViews(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.initViews(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lesson_progress, container, false);

        // view
        mLessonProgressDataManager = LessonProgressDataManager.getInstance();
        mListView = view.findViewById(R.id.listView);
        mLoadingView = view.findViewById(R.id.lesson_progress_indicator_loading);

        // header view
        mHeaderView = view.findViewById(R.id.lesson_progress_view_header);
        // Both toggle buttons are looked up inside the header view, not the whole layout.
        mHeaderViewCourseButton = mHeaderView.findViewById(R.id.lesson_progress_course_button);
        mHeaderViewTextBookButton = mHeaderView.findViewById(R.id.lesson_progress_textbook_button);

        // adapter
        mAdapter = new LessonProgressAdapter(getCustomActivity(), inflater);
        // The adapter reports its row buttons back through this fragment, so the push methods
        // below serve both the list rows and the pinned header.
        mAdapter.setCallback(this);
        mListView.setAdapter(mAdapter);

        // ListView methods
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With firstVisibleItem 0 the header is hidden; at 1 or more, once the first row
                // has scrolled off, it is shown.
                if (firstVisibleItem >= 1) {
                    mHeaderView.setVisibility(View.VISIBLE);
                } else {
                    mHeaderView.setVisibility(View.GONE);
                }
            }
        });

        // header view buttons
        mHeaderView.setBackgroundResource(R.drawable.bg_separator_bottom);
        mHeaderViewCourseButton.setSelected(false);
        // The textbook toggle starts selected and the course toggle does not.
        mHeaderViewTextBookButton.setSelected(true);
        mHeaderViewCourseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushCourseButton();
            }
        });
        mHeaderViewTextBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushTextBookButton();
            }
        });

        // fetch
        fetch();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The singleton is read again only when a reference already exists; before initViews it
        // stays null and the check below is skipped.
        if(mLessonProgressDataManager != null) {
           mLessonProgressDataManager = LessonProgressDataManager.getInstance();
        }
        if(mLessonProgressDataManager != null && mLessonProgressDataManager.getProgressData() != null) {
            // For example, if the last fetch stored 30 and the goal settings screen changed the
            // target to 45, then 30 differs from 45 and the progress is fetched again.
            if(mDailyGoalTime != mLessonProgressDataManager.getProgressData().getTargetTime()) {
                fetch();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void fetch() {
        // Without an activity or network helper nothing happens and the loading view keeps its
        // current state.
        if (getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
            // Loading anim
            if (mLoadingView.getVisibility() == View.GONE) {
                mLoadingView.setVisibility(View.VISIBLE);
                Animation enter = AnimationUtils.loadAnimation(getCustomActivity(), R.anim.alpha_enter);
                mLoadingView.startAnimation(enter);
            }

            mLessonProgressDataManager.fetchLessonProgress(getCustomActivity().getNetworkHelper(), new DataManagerCallback() {
                @Override
                public void finish() {
                    // The result is read from the singleton, not from the callback, and
                    // mDailyGoalTime changes only when data is present.
                    LessonProgress progressData = LessonProgressDataManager.getInstance().getProgressData();
                    if (progressData != null) {
                        mDailyGoalTime = progressData.getTargetTime();
                    }
                    if (mAdapter != null) {
                        // The adapter is flagged as changed before the list is redrawn in
                        // updateLessonProgressData.
                        mAdapter.setDataIsChanged(true);
                    }
                    updateLessonProgressData();
                }

                @Override
                public void error(String networkErrorTitle, String networkErrorMessage) {
                    // On error the loader is removed at once with no exit fade, and the dialog is
                    // shown only while the fragment is attached.
                    mLoadingView.clearAnimation();
                    mLoadingView.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        DialogUtils.showNetworkErrorDialog(getActivity());
                    }
                }
            });
        }
    }

    private void updateLessonProgressData() {
        if (mListView != null && mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            mListView.invalidateViews();
        }

        // Loading anim
        if (mLoadingView.getVisibility() == View.VISIBLE && getActivity() != null) {
            Animation exit = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);
            exit.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // GONE is set only after the fade ends, so the loader stays visible while it
                    // fades.
                    mLoadingView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mLoadingView.startAnimation(exit);
        }
    }

    @Override
    public void pushChangeGoalButton() {
        // Opens the goal settings screen; when the user comes back, onResume's target comparison
        // decides whether to fetch again.
        showFragment(new LessonGoalSettingsFragment(), false);
    }

    @Override
    public void pushCourseButton() {
        // Scrolling to position 1 moves the first row off screen, which by the onScroll rule shows
        // the pinned header.
        mListView.smoothScrollToPosition(1);
        if (mAdapter != null) {
            // The adapter switches to course mode, and the header toggles are set to match before
            // the list is redrawn.
            mAdapter.setIsCourseSelected(true);
        }
        mHeaderViewCourseButton.setSelected(true);
        mHeaderViewTextBookButton.setSelected(false);
        if (mListView != null && mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            mListView.invalidateViews();
        }
    }

    @Override
    public void pushTextBookButton() {
        mListView.smoothScrollToPosition(1);
        if (mAdapter != null) {
            // This mirrors pushCourseButton, but puts the adapter in textbook mode.
            mAdapter.setIsCourseSelected(false);
        }
        mHeaderViewCourseButton.setSelected(false);
        mHeaderViewTextBookButton.setSelected(true);
        if (mListView != null && mAdapter != null) {
            mAdapter.notifyDataSetChanged();
            mListView.invalidateViews();
        }
    }

    @Override
    public void expandExcludedList() {
        // Scrolls to the last row so the newly expanded entries come into view.
        mListView.smoothScrollToPosition(mAdapter.getCount() - 1);
    }
}
