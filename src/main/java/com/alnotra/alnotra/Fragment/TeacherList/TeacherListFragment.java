/*
 * Shows a pull-to-refresh, paged list of teachers and keeps the status of the teachers on screen
 * refreshed. fetch requests a page through NetworkHelper using the host's SearchOption and
 * reorders the results by teacher state with sortTeacherByOrder. It then hands them to
 * setFetchData, which replaces or appends adapter rows, mirrors them in mFavoriteTeacherList and
 * registers a one-shot layout listener. changeTeacherVisibleCells reads that mirror to ask the
 * adapter for the status of the visible rows, and mRunnable repeats it every 5000 ms between
 * onResume and onPause, stopping while mIsError is set through error(). The host is the activity
 * or parent fragment implementing Callback; it is resolved in onResume and supplies search options
 * and selection handling.
 */
package com.alnotra.alnotra.Fragment.TeacherList;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnotra.alnotra.CustomView.NoDataView;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.TeacherList.SearchOption.SearchOption;
import com.alnotra.alnotra.Model.ReproCustom;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.SingletonCommon;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.ScreenUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;

import org.json.JSONObject;

/**
 * Implements the adapter's error callback, so failed status requests can halt the periodic status
 * refresh through error().
 */
public class TeacherListFragment extends CustomFragment implements TeacherListTopAdapter.RequestCallbackError {
    protected ArrayList<String> mTeacherStatusList;
    /**
     * Mirror of the rows shown in the adapter, in the same order: page 1 replaces it and later
     * pages append, so its indexes match the list positions used by changeTeacherVisibleCells.
     */
    protected ArrayList<Teacher> mFavoriteTeacherList;

    /**
     * Implemented by the hosting activity or parent fragment; onResume picks whichever matches,
     * preferring the activity.
     */
    public interface Callback {
        void updateFavoritesCategoryList();

        SearchOption getSearchOption();

        void clearSearchOption();

        void clearSearchTeacherName();

        boolean isShowingSearchOptionView();

        void selectTeacher(Teacher teacher, View view);

    }
    public interface FlagCallback {
        void setVisitedDetail();
    }

    protected Handler mHandler = new Handler();

    // Periodically refreshes the status of the visible teachers
    private final Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            // Once an error is flagged, the chain stops without reposting itself; error(false)
            // restarts it.
            if (mIsError) {
                return;
            }
            changeTeacherVisibleCells();
            // Removing pending posts first keeps a single chain running even if onResume or
            // error() has already posted one.
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 5000);
        }
    };

    protected View mContainerView;
    protected Callback mCallback;
    /**
     * Last page applied by setFetchData; fetchNextPage requests mPage + 1.
     */
    protected int mPage;
    /**
     * True while a page-1 request is in flight and blocks every fetch; mIsNextLoading does the
     * same for later pages only.
     */
    protected boolean mIsLoading;
    protected boolean mIsNextLoading;
    protected ListView mListView;
    protected TeacherListAdapter mAdapter;

    protected NetworkHelper mNetworkHelper;

    protected SwipeRefreshLayout mSwipeRefresh;

    protected NoDataView mNoDataView;
    protected View mScrollToTopButton;

    protected int mBottomNavigationSize;

    protected boolean mIsLoggedIn;

    protected boolean mIsError;

    /**
     * Sent with every search request; this class never changes it from 0.
     */
    protected int mTeacherFilter = 0;

    @Override
    protected View initViews(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        mContainerView = layoutInflater.inflate(getLayoutResId(), viewGroup, false);
        initView();
        // initAdapter only creates the adapter with an empty list; it is attached to mListView in
        // init().
        initAdapter();
        return mContainerView;
    }

    @Override
    protected void init() {
        super.init();
        mBottomNavigationSize = 0;

        mNetworkHelper = new NetworkHelper(getActivity());

        // Remembered so that onResume can detect a login change and redraw the rows.
        mIsLoggedIn = NetworkHelper.isUserLoggedIn();

        mPage = 0;

        mListView.setAdapter(mAdapter);
    }

    protected int getLayoutResId() {
        return R.layout.fragment_teacher_list;
    }

    protected void initView() {
        // ListView
        mListView = mContainerView.findViewById(R.id.listView);
        setScrollableView(mListView);

        // pullToRefresh
        mSwipeRefresh = mContainerView.findViewById(R.id.teacherList_pullToRefresh_list);
        mSwipeRefresh.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a host there is no search option to fetch with, so the spinner is simply
                // stopped.
                if (mCallback != null) {
                    fetch(1, mCallback.getSearchOption(), true);
                } else {
                    updateRefresh(false);
                }
            }
        });

        // NoData
        mNoDataView = mContainerView.findViewById(R.id.noDataView);
        mNoDataView.setSwipeRefreshLayout(mSwipeRefresh);
        mNoDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty-state view resets the searched name and the search options,
                // then reloads page 1 without the swipe spinner.
                if (mCallback != null) {
                    mCallback.clearSearchTeacherName();
                    mCallback.clearSearchOption();
                    fetch(1, mCallback.getSearchOption(), false);
                }
            }
        });

        // ListView
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Teacher teacher = (Teacher) mListView.getItemAtPosition(position);
                // Blocked teachers cannot be selected; the chosen id is stored in SingletonCommon
                // before the host is notified.
                if (teacher != null && !teacher.isBlocked()) {
                    //get teacher profile info
                    SingletonCommon singeleton = SingletonCommon.getInstance();
                    singeleton.teachersID = teacher.getId();
                    if (mCallback != null) {
                        mCallback.selectTeacher(teacher, view);
                    }
                }
            }
        });

        // Top Button
        mScrollToTopButton = mContainerView.findViewById(R.id.teacherList_button_top);
        if (mScrollToTopButton != null) {
            mScrollToTopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListView == null) {
                        return;
                    }
                    // On tablet layouts the scroll goes through smoothScrollToPositionFromTop,
                    // which finishes with an exact selection of the top row.
                    if (getCustomActivity() != null && ScreenUtils.isTabletLayout(getCustomActivity())) {
                        smoothScrollToPositionFromTop(mListView, 0);
                    } else {
                        mListView.smoothScrollToPosition(0);
                    }
                }
            });
            // Starts disabled because showTopButton and hideTopButton use the enabled flag as the
            // shown state.
            mScrollToTopButton.setEnabled(false);
        }
    }

    /**
     * Smooth-scrolls so that the item at position lands at the top, then selects it with
     * setSelection once scrolling goes idle.
     */
    public void smoothScrollToPositionFromTop(final ListView listView, final int position) {
        final int tolerance = 0;
        View child = getChildAtPosition(listView, position);
        // There's no need to scroll if child is already at top or view is already scrolled to its end
        if ((child != null) && ((child.getTop() == 0) || ((child.getTop() > 0) && !listView.canScrollVertically(1)))) {
            listView.setSelection(0);
            return;
        }

        // Select the position once the smooth scroll has stopped
        final AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // The listener removes itself on the first idle state, so it acts once per call;
                // the selection is posted to run after the current scroll callback returns.
                if (scrollState == SCROLL_STATE_IDLE) {
                    absListView.setOnScrollListener(null);
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            absListView.setSelection(position);
                        }
                    });
                }
            }
        };
        listView.setOnScrollListener(onScrollListener);
        // Perform scrolling to position
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPositionFromTop(position, tolerance);
            }
        });
    }

    /**
     * Maps an adapter position to an index among the currently laid-out children; for example,
     * first visible 5 and position 7 give child 2, and positions off screen return null.
     */
    private static View getChildAtPosition(final AdapterView view, final int position) {
        final int index = position - view.getFirstVisiblePosition();
        if ((index >= 0) && (index < view.getChildCount())) {

            return view.getChildAt(index);
        } else {
            return null;
        }
    }

    @Override
    public void onScrollListStateChanged(int scrollState, int firstVisibleItem) {
    }

    // Measures the total height of the list items and logs the remaining bottom margin
    public void changeEnabledHideBottomNavigation() {

        int mListSize = 0;

        // Each row is built and measured with unspecified specs, so the sum is the rows' natural
        // height regardless of the list size; the result is only logged.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View listItem = mAdapter.getView(i, null, mListView);
            listItem.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );

            mListSize += listItem.getMeasuredHeight();
            DebugLog.d("list size: " + mListSize);
        }

        DebugLog.d("list bottom margin: " + (mListView.getHeight() - mListSize));
    }

    protected void initAdapter() {
        mAdapter = new TeacherListAdapter(getActivity());
        ArrayList<Teacher> list = new ArrayList<>();
        mAdapter.setTeacherList(list);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity wins over the parent fragment when both implement Callback; if neither
        // does, mCallback keeps its earlier value.
        if (getActivity() != null && getActivity() instanceof Callback) {
            mCallback = (Callback) getActivity();
        } else if (getParentFragment() != null && getParentFragment() instanceof Callback) {
            mCallback = (Callback) getParentFragment();
        }
        // A login change since the last check redraws all rows.
        if (mIsLoggedIn != NetworkHelper.isUserLoggedIn()) {
            mAdapter.notifyDataSetChanged();
            mListView.invalidateViews();
        }
        mIsLoggedIn = NetworkHelper.isUserLoggedIn();
        // The status chain restarts only when no error is flagged.
        if (!mIsError) {
            changeTeacherVisibleCells();
            mHandler.postDelayed(mRunnable, 5000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flags here keeps a request that was still running from blocking fetches
        // after the fragment comes back.
        mIsLoading = false;
        mIsNextLoading = false;


        //stop refresh teacher status runnable
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public void reload() {
        if (mCallback != null) {
            fetch(1, mCallback.getSearchOption(), true);
        }
    }

    public boolean hasListData() {
        return (mAdapter != null) && mAdapter.getTeacherCount() > 0;
    }

    /**
     * Page-1 reloads are refused when there is no host, or when the host is showing its search
     * option view.
     */
    public boolean isAllowReload() {
        return (mCallback != null) && !mCallback.isShowingSearchOptionView();
    }

    /**
     * Resets the spinner and both loading flags so that the next fetch is not blocked.
     */
    public void onCanceledFetch() {
        updateRefresh(false);
        mIsLoading = false;
        mIsNextLoading = false;
    }

    public void changedData() {
        if (mAdapter != null && mListView != null) {
            mAdapter.notifyDataSetChanged();

            // ListView update
            mListView.invalidateViews();
        }
    }

    /**
     * Loads the given page for searchOption: page 1 replaces the list and later pages append.
     * Every early return turns off the spinner if this call asked for it, and the host's favorites
     * category list is updated first on every call, including calls that are then rejected.
     */
    public void fetch(int page, final SearchOption searchOption, final boolean showSwipeRefresh) {
        if (mCallback != null) {
            mCallback.updateFavoritesCategoryList();
        }

        if (mAdapter == null || mListView == null) {
            if (showSwipeRefresh) {
                updateRefresh(false);
            }
            return;
        }

        //お気に入りの場合には。未ログイン時には何もしない
        if (searchOption.getSearchType() == SearchOption.SearchType.Favorite && !NetworkHelper.isUserLoggedIn()) {
            setFetchData(new ArrayList<Teacher>(), false, 1);

            if (showSwipeRefresh) {
                updateRefresh(false);
            }
            return;
        }

        // A page-1 request in flight blocks all fetches, and a next-page request in flight blocks
        // further next pages. Page 1 also needs isAllowReload, but a page-1 call made while only a
        // next page is loading still proceeds.
        if (mIsLoading) {
            return;
        } else if (!mIsLoading && mIsNextLoading && page > 1) {
            if (showSwipeRefresh) {
                updateRefresh(false);
            }
            return;
        } else if (page == 1 && !isAllowReload()) {
            if (showSwipeRefresh) {
                updateRefresh(false);
            }
            return;
        }

        if (page == 1) {
            //first page: swipe refresh
            mIsLoading = true;
        } else {
            //update listview data type
            mIsNextLoading = true;
        }

        if (showSwipeRefresh) {
            updateRefresh(true);
        }

        // search_type
        String searchType = "";

        // Favorite and Ranking map to their own search_type values and every other type to the
        // general search; a null type sends an empty string.
        if (searchOption.getSearchType() != null) {
            switch (searchOption.getSearchType()) {
                case Favorite:
                    searchType = "favorite";
                    break;
                case Ranking:
                    searchType = "home_ranking";
                    break;
                default:
                    searchType = "search";
                    break;
            }
        }

        // The callbacks capture page, searchOption and showSwipeRefresh, so each response is
        // applied to the page and options it was requested with.
        mNetworkHelper.requestTeachersSearch(page, searchOption.getSort(), searchOption.buildSearchOption(), searchType,mTeacherFilter,0, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                ArrayList<Teacher> list = Teacher.createTeacherList(jsonObject, Teacher.DataType.List);

                //sort ordering by teacher state
                list = sortTeacherByOrder(searchOption.getSort(), list);
                if (page == 1) {
                    mFavoriteTeacherList = list;
                }
                // A missing has_next reads as false, which stops fetchNextPage from requesting
                // more.
                setFetchData(list, jsonObject.optBoolean("has_next"), page);

                //ReproCustom
                if (NetworkHelper.isUserLoggedIn() && page == 1 && searchOption.getSearchType() == SearchOption.SearchType.Favorite && list != null) {
                    ReproCustom.setIntUserProfile("\u304a\u6c17\u306b\u5165\u308a\u8b1b\u5e2b\u6570", list.size());
                }
                // The flags are cleared on both success and error, so the next request can start.
                mIsLoading = false;
                mIsNextLoading = false;
                if (showSwipeRefresh) {
                    updateRefresh(false);
                }

            }
            @Override
            public void error(String errorCode, String errorMessage) {
                mIsLoading = false;
                mIsNextLoading = false;
                if (showSwipeRefresh) {
                    updateRefresh(false);
                }
            }
        });
    }

    /**
     * For sort orders 2, 3 and 4, groups teachers by state in the order standby, preparing,
     * lesson, offline, other and sorts within each group; any other order, or a null or empty
     * list, returns the input list as it is. Example: order 2 with [offline 4.9, standby 4.1,
     * standby 4.8] gives [standby 4.8, standby 4.1, offline 4.9].
     */
    public ArrayList<Teacher> sortTeacherByOrder(final int order, final ArrayList<Teacher> teacherList) {
        if (teacherList == null || teacherList.isEmpty()) {
            return teacherList;
        }

        ArrayList<Teacher> sortedList = new ArrayList<>();
        ArrayList<Teacher> standByList = new ArrayList<>();
        ArrayList<Teacher> preparingList = new ArrayList<>();
        ArrayList<Teacher> LessonList = new ArrayList<>();
        ArrayList<Teacher> OfflineList = new ArrayList<>();
        ArrayList<Teacher> otherList = new ArrayList<>();


        for (Teacher teacher : teacherList) {
            // States are compared with equals, so any state other than the four named ones falls
            // into the other group.
            if (teacher.getState().equals(Teacher.State.STANDBY)) {
                standByList.add(teacher);

            } else if (teacher.getState().equals(Teacher.State.PREPARING)) {
                preparingList.add(teacher);

            } else if (teacher.getState().equals(Teacher.State.LESSON)) {
                LessonList.add(teacher);

            } else if (teacher.getState().equals(Teacher.State.OFFLINE)) {
                OfflineList.add(teacher);

            } else {
                otherList.add(teacher);
            }
        }

        if (order == 2 || order == 3 || order == 4) {
            sortedList = sortWithComparator(standByList, preparingList, LessonList, OfflineList, otherList, order);
        } else {
            // no changed
            return teacherList;
        }

        return sortedList;
    }

    /**
     * Sorts each group in place, by rating descending for order 2, lesson count descending for 3
     * and English name ascending otherwise, then concatenates the groups in parameter order;
     * Collections.sort is stable, so ties keep their incoming order.
     */
    public ArrayList<Teacher> sortWithComparator(ArrayList<Teacher> standy,ArrayList<Teacher> preparing,ArrayList<Teacher> lesson,ArrayList<Teacher> offline,ArrayList<Teacher> other,int order) {

        Object[] ListArray = new Object[5];
        ArrayList<Teacher> returnList = new ArrayList<>();

        ListArray[0] = standy;
        ListArray[1] = preparing;
        ListArray[2] = lesson;
        ListArray[3] = offline;
        ListArray[4] = other;

        for (int i = 0; i < 5; i++) {

            Collections.sort((ArrayList<Teacher>) ListArray[i], new Comparator<Teacher>() {
                @Override
                public int compare(Teacher stringOne, Teacher stringTwo) {
                    // return [negative number], [0], [positive number] // 負の数、ゼロ、正の数
                    // if [negative number] then order(stringOne, stringTwo) // 負の数の場合はorder(stringOne, stringTwo)

                    // 評価順
                    if (order == 2) {
                        return Float.valueOf(stringTwo.getRating()).compareTo(Float.valueOf(stringOne.getRating()));
                    }
                    // レッスン回数順
                    else if (order == 3) {
                        return Integer.valueOf(stringTwo.getLessonCount()).compareTo(Integer.valueOf(stringOne.getLessonCount()));
                    }
                    // 名前順
                    else {
                        return String.valueOf(stringOne.getEnglishName()).compareTo(stringTwo.getEnglishName());
                    }
                }
            });
            returnList.addAll((ArrayList<Teacher>) ListArray[i]);
        }
        // Duplicate entries, as judged by Teacher's equals and hashCode, are dropped, keeping the
        // first occurrence and the overall order.
        ArrayList<Teacher> removeDuplicateObjectList = new ArrayList<>(new LinkedHashSet<>(returnList));

        return removeDuplicateObjectList;
    }


    /**
     * Applies one fetched page: page 1 replaces the adapter rows, scrolls to the top and updates
     * the empty-state count, while later pages append. Does nothing once the fragment has no
     * activity.
     */
    public void setFetchData(final ArrayList<Teacher> list, final boolean hasNext, final int page) {
        if (getActivity() == null) {
            return;
        }
        if (page == 1) {
            mAdapter.setTeacherList(list);
        } else {
            mAdapter.addTeacherList(list);
        }

        mAdapter.setHasNext(hasNext);
        mAdapter.notifyDataSetChanged();

        // ListView update
        mListView.invalidateViews();

        if (page == 1) {
            // Page 1 takes a copy, so later appends to the mirror do not modify the list handed to
            // setTeacherList.
            mFavoriteTeacherList = new ArrayList<>(list);
        } else if (mFavoriteTeacherList != null && list != null) {
            mFavoriteTeacherList.addAll(list);
        }

        if (page == 1) {
            mListView.setSelection(0);
            mNoDataView.updateDataCount(list.size());
        }
        mPage = page;

        // The listener runs after the next layout pass, when visible positions are known, and then
        // unregisters itself.
        mListView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // TeacherListFavoriteFragment skips the status fetch; changeTeacherVisibleCells also
            // returns early for it.
            if (!(TeacherListFragment.this instanceof com.alnotra.alnotra.Fragment.TeacherList.TeacherListFavoriteFragment)) {
                changeTeacherVisibleCells();
            }

            //ListViewのレイアウトが終わった段階でリスナーの呼び出しを中断
            mListView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
            //listアイテムの大きさを計測してログに出力
            changeEnabledHideBottomNavigation();
        }
    };


    public void updateRefresh(final boolean isEnable) {
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(isEnable);
        }
    }

    public void moveToTop(final boolean smooth) {
        if (mListView != null) {
            if (smooth) {
                mListView.smoothScrollToPosition(0);
            } else {
                mListView.setSelection(0);
            }
        }
    }

    @Override
    public void fetchNextPage() {
        if (mAdapter != null) {
            if (mAdapter.hasNext()) {
                // Requests mPage + 1 only while the adapter reports more pages; fetch's gating
                // prevents overlapping next-page requests.
                fetch((mPage + 1), mCallback.getSearchOption(), false);
            }
        }
    }

    @Override
    public void showTopButton() {
        // The enabled check makes repeated calls while shown do nothing, so the fade-in runs once.
        if (mScrollToTopButton != null && !mScrollToTopButton.isEnabled()) {
            DebugLog.d("show button");

            Animation animEnter = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_enter);

            mScrollToTopButton.setVisibility(View.VISIBLE);
            mScrollToTopButton.setEnabled(true);
            mScrollToTopButton.startAnimation(animEnter);
        }
    }

    @Override
    public void hideTopButton() {
        if (mScrollToTopButton != null && mScrollToTopButton.isEnabled()) {
            DebugLog.d("hide button");
            Animation animExit = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);
            animExit.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mScrollToTopButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // The button stays visible while fading out and the listener sets it to GONE at the
            // end; disabling it first lets showTopButton take over during the fade.
            mScrollToTopButton.setVisibility(View.VISIBLE);
            mScrollToTopButton.setEnabled(false);
            mScrollToTopButton.startAnimation(animExit);
        }
    }

    /**
     * Flips every favorite toggle for the teacher whose tag holds the opposite state. For example,
     * id 12 being made a favorite looks for teacher_12_favorite_false, selects that view and
     * retags it teacher_12_favorite_true. The retagging is what ends the loop, since a changed
     * view no longer matches.
     */
    public void changeFavorite(int teacherId, boolean isFavorite) {
        DebugLog.d("TeacherList changeFavorite: " + teacherId + ", fav: " + isFavorite);
        String reverseTag = "teacher_" + teacherId + "_favorite_" + !isFavorite;

        View v;
        while ((v = mListView.findViewWithTag(reverseTag)) != null) {
            v.setSelected(isFavorite);
            v.setTag("teacher_" + teacherId + "_favorite_" + isFavorite);
        }
    }

    /**
     * Asks the adapter for the current status of each visible row plus one row above and one
     * below, using the avatar child id for avatar teachers.
     */
    public void changeTeacherVisibleCells() {
        if (this instanceof com.alnotra.alnotra.Fragment.TeacherList.TeacherListFavoriteFragment) {
            return;
        }
        if (mAdapter == null || mListView == null) return;
        if (mFavoriteTeacherList == null || mFavoriteTeacherList.size() <= 0) return;

        // get start position from current first visible topic position
        int startPosition = mListView.getFirstVisiblePosition();

        //get end position from current last visible topic position
        int endPosition = mListView.getLastVisiblePosition();

        // to prevent getting out of bounds error
        if (startPosition - 1 >= 0) {
            startPosition -= 1;
        }
        if (endPosition + 1 <= mFavoriteTeacherList.size() - 1) {
            endPosition += 1;
        }

        if (mIsError || startPosition < 0 || mFavoriteTeacherList.size() < startPosition || endPosition > mFavoriteTeacherList.size()) {
            return;
        }
        for (int position = startPosition; position <= endPosition; position++) {
            // A position equal to the size can pass the check above and is skipped here, as are
            // null entries.
            if (mFavoriteTeacherList.size() == position || mFavoriteTeacherList.get(position) == null) {
                continue;
            }
            int id;

            if (mFavoriteTeacherList.get(position).isAvatar()) {
                id = mFavoriteTeacherList.get(position).getAvatarChildId();
            } else {
                id = mFavoriteTeacherList.get(position).getId();
            }

            ((TeacherListTopAdapter) mAdapter).fetchTeacherStatus(id, position);
        }

    }


    /**
     * Called by the adapter: true stops the status chain at its next run, and false restarts it
     * after 5000 ms.
     */
    @Override
    public void error(boolean isError) {
        mIsError = isError;
        if (!isError) {
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 5000);
        }
    }
}
