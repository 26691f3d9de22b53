/*
 * Runs the home tab: it builds the home category list in a RecyclerView, sends taps from the
 * adapter to other screens, and keeps the visible teacher sections up to date. initViews creates
 * the views, then initRecyclerView picks categories from login state, account type, language, item
 * flags and whether purchases are allowed. While the fragment is added and visible and no error is
 * reported, mStatusHandler re-posts mRunnable every 5000 ms, and each run calls
 * checkVisibleTeacherCells, which uses mFetchedList to decide which teacher rows to request.
 * Scrolling, resume, reload, error reports, pause and navigation stop or restart that timer. Popup
 * activities started here return through onActivityResult.
 */
package com.alnotra.alnotra.Fragment.Top;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.Activity.Popup.TextInputPopupActivity;
import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.DataManager.GenreDataManager;
import com.alnotra.alnotra.DataManager.HomeDataManager;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.SpeakingTrainingDataManager;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.CampaignDialogActivity;
import com.alnotra.alnotra.Dialog.GuideDialogFragment;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Popup.WebFragment;
import com.alnotra.alnotra.Fragment.Study.MonthlyTest.MonthlyTestTopFragment;
import com.alnotra.alnotra.Fragment.Study.Versant.Practice.SpeakingTrainingPartListFragment;
import com.alnotra.alnotra.Fragment.TeacherDetail.TeacherDetailFragment;
import com.alnotra.alnotra.Fragment.TeacherList.TeacherListRankingFragment;
import com.alnotra.alnotra.Fragment.TeacherList.TeacherListTopFragment;
import com.alnotra.alnotra.Fragment.TextSelect.TextBookSelectFragment;
import com.alnotra.alnotra.Fragment.Top.Home.HomeMainAdapter;
import com.alnotra.alnotra.Fragment.Top.Home.HomeTeacherAdapter;
import com.alnotra.alnotra.Interface.ReadAndListenInterface;
import com.alnotra.alnotra.Model.Genre;
import com.alnotra.alnotra.Model.HomeCategoryData;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.AppUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.UrlUtils;
import com.alnotra.alnotra.curation.DataManager.YouTubeDataManager;
import com.alnotra.alnotra.curation.Main.StudyVideoFragment;
import com.alnotra.alnotra.curation.Model.YouTubePlayList;
import com.alnotra.alnotra.curation.Network.NetworkErrorCuration;
import com.alnotra.alnotra.curation.Video.VideoPlayerFragment;

import io.repro.android.Repro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends TopFragment implements HomeMainAdapter.HomeCallback, ReadAndListenInterface, HomeMainAdapter.SwipeRefreshInterface, HomeTeacherAdapter.RequestCallbackError {

    private static final int SHOW_TEACHER_MAX = 5;

    private SwipeRefreshLayout mSwipeRefresh;
    private RecyclerView mRecyclerView;
    private HomeMainAdapter mAdapter;
    private TextView mSearchTextEdit;
    private Genre mSelectedGenre;
    private boolean mIsError;
    private NetworkHelper mNetworkHelper;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * creates the fragment. Every schedule goes through this one handler, so
     * removeCallbacks(mRunnable) cancels every pending run.
     */
    private Handler mStatusHandler = new Handler();
    private TextBookDataManager mTextBookDataManager;
    private YouTubeDataManager mYouTubeDataManager;
    /**
     * Shared by selectVideo and fetchVideo. dismissProgressDialog clears it only while it is
     * showing.
     */
    private Dialog progressDialog;
    /**
     * Adapter positions of teacher sections that were last requested. checkVisibleTeacherCells
     * toggles entries in it and filterQueueRequest trims it to the current visible range.
     */
    private ArrayList<Integer> mFetchedList = new ArrayList<>();

    /**
     * A self-rescheduling poll. Each run refreshes the visible teacher cells and posts itself
     * again after 5000 ms only while the fragment is added and visible. Once mIsError is true, a
     * run returns before rescheduling, so the chain ends until error(false) posts it again.
     */
    private final Runnable mRunnable = new Runnable() {
        public void run() {
            if (mIsError) return;
            if (mAdapter != null && mRecyclerView != null) {
                checkVisibleTeacherCells();
            }
            if (isAdded() && isVisible()) {
                mStatusHandler.postDelayed(mRunnable, 5000);
            }
        }
    };

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_home, container, false);
        mNetworkHelper = new NetworkHelper(getActivity());
        PreferencesManager preferencesManager = PreferencesManager.getInstance(getContext());

        // Sends the tracking event only on the first launch and only once, because the viewed flag
        // is saved right after.
        if (preferencesManager.getLaunchCount() == 1 && preferencesManager.getViewedHome() == false) {
            Repro.track("【画面】初回HOME");
            preferencesManager.setViewedHome(true);
        }

        DebugLog.d("onCreateView: HOME");

        // Starts loading genres now so that selectGenre can read them from GenreDataManager later.
        GenreDataManager.getInstance().fetchData(getActivity());
        DebugLog.d("fetchCharacterData " + GenreDataManager.getInstance());

        mSearchTextEdit = view.findViewById(R.id.home_editText_search);
        // The search field only opens a text-input popup activity. The entered text comes back in
        // onActivityResult under the TEXT_INPUT request code.
        mSearchTextEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), TextInputPopupActivity.class);
                    intent.putExtra("input_type", 1);
                    intent.putExtra("ime_options", EditorInfo.IME_ACTION_SEARCH);
                    intent.putExtra("max_count", 100);
                    intent.putExtra("hint_text", getString(R.string.home_header_search));
                    intent.putExtra("done_button_title", R.string.reservation_button_search);
                    startActivityForResult(intent, CustomActivity.IntentCode.TEXT_INPUT);
                    getActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
                }
            }
        });

        mSwipeRefresh = view.findViewById(R.id.swipeRefresh);
        mSwipeRefresh.setColorSchemeResources(R.color.colorAccent);
        mSwipeRefresh.setProgressViewOffset(false, 0, 200);
        // A pull to refresh only reloads the teacher sections. The spinner stays on until the
        // adapter calls finish().
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mAdapter != null) {
                    mAdapter.reloadTeachersSectionList();
                }
            }
        });

        initRecyclerView(view);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A non-empty search text opens the teacher list filtered by that text. The early return
        // skips super.onActivityResult for this case only, and an empty or null text falls through
        // to super.
        if (requestCode == CustomActivity.IntentCode.TEXT_INPUT && resultCode == Activity.RESULT_OK) {
            String searchText = data.getStringExtra("result_text");
            if (searchText != null && searchText.length() > 0) {
                if (getActivity() != null) {
                    if (mMainActivityCallback != null) {
                        TeacherListTopFragment fragment = new TeacherListTopFragment();
                        Bundle searchArgs = TeacherListTopFragment.createSearchTextArguments(searchText);
                        fragment.setArguments(searchArgs);
                        mMainActivityCallback.showFragment(fragment, true);
                    }
                    return;
                }
            }
        } else if (requestCode == CustomActivity.IntentCode.COIN_REFILL_POPUP) {
            if (getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
                PreferencesManager preferencesManager = PreferencesManager.getInstance(getContext());

                if (preferencesManager.getLaunchCount() == 1) {
                    Repro.track("【画面】HOME（アプリ登録から初回ログイン）");
                }

                UserDataManager.getInstance().requestFetchUser(getCustomActivity().getNetworkHelper(), null);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Sapuri users only see a restricted set of categories; other users never see category 13
    private boolean isShowCategory(int type) {
        if (UserDataManager.getInstance().isSapuriUser()) {
            switch (type) {
                case 1:
                case 2:
                case 3:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    return false;
                default:
                    return true;
            }
        }
        // Example: type 13 is hidden for every non-Sapuri user, while a Sapuri user sees type 13
        // and type 4 and hides every type listed above.
        return type != 13;
    }

    private void initRecyclerView(View view) {
        if (getActivity() != null) {
            mRecyclerView = view.findViewById(R.id.home_recyclerView_main);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            ArrayList<HomeCategoryData> categoryDataList = new ArrayList<>();

            User user = UserDataManager.getInstance().getUser();
            int maxCategory;
            // Logged-out, unknown or withdrawn accounts get typeIds 0 to 12. Any other account
            // also gets typeId 13, and each one still has to pass the filters below.
            if (NetworkHelper.isUserLoggedIn() == false || user == null || user.getAccountType() == null || user.getAccountType() == User.AccountType.WITHDRAWN) {
                maxCategory = 13;
            } else {
                maxCategory = 14;
            }

            for (int typeId = 0; typeId < maxCategory; typeId++) {
                HomeCategoryData categoryData = HomeCategoryData.create(typeId);

                // The ranking category gets the date of the latest ranking period as its
                // description. The "***" placeholder in the formatted date is replaced by the
                // label for that half of the month. calHalf is used 1-based, so it must be at
                // least 1 and no more than the length of ranking_date_half.
                if (typeId == 2) {
                    GregorianCalendar cal = NetworkHelper.getCalendarForTheMostRecentlyRanking();
                    int calHalf = NetworkHelper.getRankingHalfFromDay(cal.get(GregorianCalendar.DAY_OF_MONTH));

                    String[] calHalfArray = getResources().getStringArray(R.array.ranking_date_half);
                    String date = AppDateUtils.getStringFromDate(cal.getTime(), AppDateUtils.FORMAT_ID_RANKING);
                    date = date.replace("***", calHalfArray[calHalf-1]);

                    categoryData.setDescription(date);
                }

                // typeId 10 is kept only when bit 0x400 of the item show flag is set.
                if (typeId == 10) {
                    if ((User.getItemShowFlag() & 0x400) == 0) {
                        continue;
                    }
                }

                // Some checks test the loop's typeId and others test the category's list type. The
                // order does not matter, because each failing check only skips the category.
                if (typeId == 6 && UserDataManager.getInstance().isJapaneseLang() == false) {
                    continue;
                }

                if (isShowCategory(categoryData.getListType()) == false) continue;

                if (UserDataManager.getInstance().isJapaneseLang() == false && (categoryData.getListType() == 11 || categoryData.getListType() == 12)) {
                    continue;
                }

                // When purchases cannot be used, only categories marked usable without purchase
                // stay.
                if (NetworkHelper.canUsePurchase() == false && categoryData.canUseWithoutPurchase() == false) {
                    continue;
                }

                categoryDataList.add(categoryData);
            }

            mAdapter = new HomeMainAdapter(getCustomActivity(), categoryDataList);
            mAdapter.setCallback(this);
            // The adapter takes this fragment both as the HomeCallback for taps and as the swipe
            // interface, so adapter events come back to the overrides below.
            mRecyclerView.swapAdapter(mAdapter, false);
            mAdapter.setSwipeInterface(this);
            mRecyclerView.addOnScrollListener(
                    new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);
                            // When scrolling stops, the timer is restarted from zero (removed
                            // first so only one chain runs) and the visible cells are checked at
                            // once instead of waiting 5000 ms.
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                mAdapter.isScrolling = false;
                                mStatusHandler.removeCallbacks(mRunnable);
                                if (!mIsError) {
                                    mStatusHandler.postDelayed(mRunnable, 5000);
                                }
                                checkVisibleTeacherCells();
                            }
                            // Dragging cancels the poll and marks the adapter as scrolling, so no
                            // teacher requests are made in the middle of a scroll.
                            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                                if (mAdapter != null) {
                                    mAdapter.isScrolling = true;
                                    mStatusHandler.removeCallbacks(mRunnable);
                                }
                            }
                        }
                    }
            );
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        // Applies favorite changes saved in UserDataManager while other screens were shown, then
        // clears the lists so they are not applied a second time.
        for (int teacherId : UserDataManager.getInstance().getAddedLikeTeacherList()) {
            changeFavorite(teacherId, true);
        }
        for (int teacherId : UserDataManager.getInstance().getRemovedLikeTeacherList()) {
            changeFavorite(teacherId, false);
        }
        UserDataManager.getInstance().clearLikeTeacherList();
    }

    @Override
    public void reloadData() {
        super.reloadData();
        // The pending run is removed before posting because every run reschedules itself. Posting
        // without removing would start a second chain and double the polling.
        mStatusHandler.removeCallbacks(mRunnable);
        if (isAdded() && isVisible() && !mIsError) {
            mStatusHandler.postDelayed(mRunnable, 5000);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The language of a logged-in user with loaded data wins over the app-level language.
        String language = AlnoTraApplication.getLanguage();
        if (UserDataManager.getInstance().getUser() != null && NetworkHelper.isUserLoggedIn()) {
            language = UserDataManager.getInstance().getUser().getLanguageId();
        }

        if (mAdapter != null) {
            // Information is updated with false when bit 1 of the item show flag is set or the
            // language is "ja", and with true in every other case.
            if (((User.getItemShowFlag() & 1) != 0 || language.equals("ja"))) {
                mAdapter.updateInformation(false);
            } else {
                mAdapter.updateInformation(true);
            }
        }
        mStatusHandler.removeCallbacks(mRunnable);
        if (isAdded() && isVisible() && !mIsError) {
            mStatusHandler.postDelayed(mRunnable, 5000);
        }
    }

    private static final int NATIONALITY_ID_JAPAN = 98;

    // Teacher sections occupy adapter positions 2 to 6; refresh the ones currently on screen
    private void checkVisibleTeacherCells() {
        // Works only with completely visible rows. Each end is widened by one row when that keeps
        // it inside 2 to 6. Example: rows 3 to 5 fully visible become 2 to 6. Rows 0 to 3 become 0
        // to 4, and the check below then clamps them to 3 to 4.
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            int lastPosition = layoutManager.findLastCompletelyVisibleItemPosition();
            firstPosition = (firstPosition - 1) >= 2 ? firstPosition - 1 : firstPosition;
            lastPosition = (lastPosition + 1) <= 6 ? lastPosition + 1 : lastPosition;

            // When the range only reaches into the teacher block from above, it is cut to the last
            // one or two teacher rows. The next check does the same when the range leaves the
            // block at the bottom.
            if (lastPosition >= 2 && lastPosition <= 6 && firstPosition < 2) {
                firstPosition = lastPosition == 2 ? lastPosition : lastPosition - 1;
            }

            if (firstPosition >= 2 && firstPosition <= 6 && lastPosition > 6) {
                lastPosition = firstPosition == 6 ? firstPosition : firstPosition + 1;
            }

            // Requests are made only for a valid range inside 2 to 6, and no range is valid when
            // either end is -1 because nothing is fully visible.
            if (firstPosition >= 2 && lastPosition <= 6 && firstPosition <= lastPosition) {
                if (mIsError) return;
                // After trimming to the range, each position is toggled: a position already
                // fetched is dropped and a new one is added. Then every position from the smallest
                // to the largest left is updated. Example: list [2,3] and range 3 to 4 give [3],
                // then [4], so only row 4 is requested.
                if (mFetchedList.size() > 0) {
                    filterQueueRequest(firstPosition, lastPosition);
                    for (int i = firstPosition; i < lastPosition + 1; i++) {
                        if (mFetchedList.size() > 0 && mFetchedList.contains(i)) {
                            mFetchedList.remove(mFetchedList.indexOf(Integer.valueOf(i)));
                        } else {
                            mFetchedList.add(i);
                        }
                    }
                    if (mFetchedList.size() > 0) {
                        int startPos = Collections.min(mFetchedList);
                        int endPos = Collections.max(mFetchedList);
                        for (int j = startPos; j <= endPos; j++) {
                            mAdapter.updateTeacherVisibleCells(j, this);
                        }
                    }

                } else {
                    // First call with an empty list: every position in the range is recorded and
                    // requested.
                    for (int i = firstPosition; i <= lastPosition; i++) {
                        mFetchedList.add(i);
                        mAdapter.updateTeacherVisibleCells(i, this);
                    }
                }
            }
        }
    }

    /**
     * Removes every entry outside firstPosition to lastPosition. Removing shifts indices and
     * changes the size, so after each removal the scan starts again through recursion and the
     * current loop breaks. remove is called with an Integer, so it removes that value and not an
     * index.
     */
    private void filterQueueRequest(int firstPosition, int lastPosition) {
        if (mFetchedList.size() > 0) {
            int size = mFetchedList.size();
            for (int i = 0; i < size; i++) {
                if (mFetchedList.get(i) < firstPosition || mFetchedList.get(i) > lastPosition) {
                    mFetchedList.remove(mFetchedList.get(i));
                    filterQueueRequest(firstPosition, lastPosition);
                    break;
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The progress dialog is dismissed on every pause. On tablet layouts the poll keeps
        // running because the method returns before removeCallbacks.
        dismissProgressDialog();
        if (mMainActivityCallback != null && mMainActivityCallback.isTabletLayout()) return;;
        mStatusHandler.removeCallbacks(mRunnable);
    }

    @Override
    public void moveToTop(boolean smooth) {
        // Only scrolls when the list is not already at the top.
        if (mRecyclerView != null && mRecyclerView.computeVerticalScrollOffset() > 0) {
            if (smooth) {
                mRecyclerView.smoothScrollToPosition(0);
            } else {
                mRecyclerView.scrollToPosition(0);
            }
        }
    }

    public static void updateBadge(Activity activity, int tabPage) {
        // The activity must implement CustomActivity.TabBadgeCallback, or the cast throws
        // ClassCastException. The tab's badge is always switched off.
        CustomActivity.TabBadgeCallback tabBadgeCallback = (CustomActivity.TabBadgeCallback) activity;
        tabBadgeCallback.setTabBadge(tabPage, false);
    }

    @Override
    public void selectGenre(int position, View view) {
        if (getActivity() == null) return;

        ArrayList<Genre> genreList = GenreDataManager.getInstance().getGenreList();
        // Ignores a position outside the loaded genre list, including when the list is not loaded
        // yet.
        if (genreList == null || genreList.size() <= position) return;

        Genre genre = genreList.get(position);
        mSelectedGenre = genre;

        // The checks run in order and the first option flag that matches wins. Every special case
        // except the last one also needs MainActivity as host. Any other genre opens the textbook
        // search.
        if (mSelectedGenre.getOptionFlag() != null && mSelectedGenre.getOptionFlag().contains("show_counselor") == true && getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).selectCounselor(false);
        } else if (mSelectedGenre.getOptionFlag() != null && mSelectedGenre.getOptionFlag().contains("favorite") == true && getActivity() instanceof MainActivity) {
            ((MainActivity)getActivity()).selectTab(MainActivity.TAB_INDEX_FAVORITE);
        } else if (mSelectedGenre.getOptionFlag() != null && mSelectedGenre.getOptionFlag().contains("monthly_test") == true && getActivity() instanceof MainActivity) {
            showFragment(new MonthlyTestTopFragment(), true);
        } else if (mSelectedGenre.getOptionFlag() != null && mSelectedGenre.getOptionFlag().contains("open_web") == true && getActivity() instanceof MainActivity) {
            boolean all = false;
            String dialogName = null;
            // Genre id 16 uses the reading guide with all set to true, and every other web genre
            // uses the listening guide.
            if (mSelectedGenre.getId() == 16) {
                dialogName = GuideDialogFragment.READING_DIALOG;
                all = true;
            } else {
                dialogName = GuideDialogFragment.LISTENING_DIALOG;
            }

            PreferencesManager pref = PreferencesManager.getInstance(getContext());
            boolean isShowed = pref.isShowedScreen(dialogName);
            boolean isDoNotShowAgain = pref.isTickDoNotShowAgain(dialogName);
            // The guide is skipped only when it was shown before and "do not show again" was
            // ticked. Otherwise the dialog is shown with this fragment as its callback and the
            // genre position.
            if (isDoNotShowAgain && isShowed) {
                if (mSelectedGenre != null && mSelectedGenre.getWebPageUrl() != null) {
                    selectWebContent(mSelectedGenre.getWebPageUrl(), view);
                }
            } else {
                GuideDialogFragment dialogFragment = GuideDialogFragment.newInstance(all, position);
                dialogFragment.setCallback(this);
                dialogFragment.show(getChildFragmentManager(), dialogName);
            }

        } else if (mSelectedGenre.getOptionFlag() != null && mSelectedGenre.getOptionFlag().contains("sapuri") == true  && getActivity() instanceof MainActivity) {
            TextBookSelectFragment textBookFragment = new TextBookSelectFragment();
            textBookFragment.setDisplayType(0);
            textBookFragment.setTeacherFilter(0);
            // Opens the textbook picker on the genre's first textbook, so this genre's textbook
            // list must not be empty.
            Bundle textBookArgs = TextBookSelectFragment.createArguments(null, 4, mSelectedGenre.getTextbookList().get(0));
            textBookFragment.setArguments(textBookArgs);
            showFragment(textBookFragment, view, true);
        } else {
            int teacherFilterFlag = 0;
            // Genres with id 1 or 13 use teacher filter 2, and all others use 0.
            if (mSelectedGenre.getId() == 1 || mSelectedGenre.getId() == 13) {
                teacherFilterFlag = 2;
            }

            TextBookSelectFragment textBookFragment = new TextBookSelectFragment();
            textBookFragment.setDisplayType(1);
            textBookFragment.setTeacherFilter(teacherFilterFlag);
            Bundle searchArgs = TextBookSelectFragment.createSearchPreparationArguments(mSelectedGenre, NetworkHelper.isUserLoggedIn());
            textBookFragment.setArguments(searchArgs);
            showFragment(textBookFragment, view, true);
         }
    }

    @Override
    public void selectTeacher(Teacher teacher, View view) {
        TeacherDetailFragment teacherDetailFragment = new TeacherDetailFragment();
        Bundle teacherDetailArgs = TeacherDetailFragment.createArguments(teacher);
        teacherDetailFragment.setArguments(teacherDetailArgs);
        showFragment(teacherDetailFragment, view, true);

        // On tablet layouts the poll keeps running after a teacher is opened. Elsewhere it stops
        // until a later resume, reload or scroll restarts it.
        if (mMainActivityCallback != null && mMainActivityCallback.isTabletLayout()) return;

        if(mStatusHandler != null) {
            mStatusHandler.removeCallbacks(mRunnable);
        }
    }

    @Override
    public void selectWebContent(String webPageUrl, View view) {
        // Records the tap with Repro. URLs under the server's /mobapp/ path are logged from a
        // fixed offset, other URLs in full.
        if (webPageUrl.contains(NetworkHelper.SERVER_BASE + "/mobapp/")) {
            Repro.track("【タップ】バナー(" + webPageUrl.substring(22) + ")");
        } else {
            Repro.track("【タップ】バナー(" + webPageUrl + ")");
        }

        if (getActivity() != null && webPageUrl != null && webPageUrl.contains(NetworkHelper.SERVER_BASE + "/mobapp/e-station")) {
            if (mSelectedGenre != null && webPageUrl.equals(mSelectedGenre.getWebPageUrl())) {
                if (mSelectedGenre.getId() == 16) {
                    // Resolving a bare https view intent finds the default handler, and the token
                    // URL is then sent to that package only. A missing handler is ignored, both
                    // here and in the catch.
                    Intent targetIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));
                    ResolveInfo resolveInfo = getActivity().getPackageManager().resolveActivity(targetIntent, PackageManager.MATCH_DEFAULT_ONLY);

                    if (resolveInfo != null) {
                        Uri uri = Uri.parse(NetworkHelper.addApiTokenToUrl(mSelectedGenre.getWebPageUrl()));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setPackage(resolveInfo.activityInfo.packageName);
                        try {
                            if (AppUtils.hasIntent(getActivity(), intent)) {
                                startActivity(intent);
                            }
                        } catch (ActivityNotFoundException ex) {
                        }
                    }
                } else if (mSelectedGenre.getId() == 19) {
                    WebFragment webFragment = new WebFragment();
                    Bundle webArgs = WebFragment.createUrlArguments(mSelectedGenre.getWebPageUrl());
                    webFragment.setArguments(webArgs);
                    // view is null when this is called from proceedToWeb, so the overload without
                    // a shared view is used.
                    if (view != null) {
                        showFragment(webFragment, view, true);
                    } else {
                        showFragment(webFragment, true);
                    }
                }
            } else {
                // E-station links that do not belong to the selected genre open externally with
                // the API token added, and only if some activity can handle them.
                Uri uri = Uri.parse(NetworkHelper.addApiTokenToUrl(webPageUrl));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                if (AppUtils.hasIntent(getActivity(), intent)) {
                    startActivity(intent);
                }
            }
        } else if (getActivity() != null && webPageUrl.contains(NetworkHelper.SERVER_BASE + "/mobapp/campaign/coin_refill_popup")) {
            Intent intent = new Intent(getActivity(), CampaignDialogActivity.class);
            intent.putExtra("web_url", NetworkHelper.SERVER_BASE + "/mobapp/campaign/coin_refill_popup");
            startActivityForResult(intent, CustomActivity.IntentCode.COIN_REFILL_POPUP);
            getActivity().overridePendingTransition(R.anim.alpha_enter, R.anim.no_change);
        } else {
            // Family plan pages reset MainActivity's from-menu flag before they open in the
            // WebFragment like any other URL.
            if (webPageUrl.contains(NetworkHelper.SERVER_BASE + "/mobapp/plan/family")) {
                MainActivity.setIsFromMenu(false);
            }

            WebFragment webFragment = new WebFragment();
            Bundle webArgs = WebFragment.createUrlArguments(webPageUrl);
            webFragment.setArguments(webArgs);

            showFragment(webFragment, view, true);
        }
    }

    @Override
    public void selectBlog(String title, String blogUrl, View view) {
        // A null title opens nothing, and the blog URL is passed along as HTML arguments together
        // with the title.
        if (title != null) {
            WebFragment blogFragment = new WebFragment();
            Bundle blogArgs = WebFragment.createHtmlArguments(title, blogUrl);
            blogFragment.setArguments(blogArgs);
            showFragment(blogFragment, view, true);
        }
    }

    @Override
    public void selectSpeakingTest(String eventFlag, View view) {
        if (eventFlag != null) {
            switch (eventFlag) {
                case "inner_link_speaking_training_part1":
                case "inner_link_speaking_training_part2":
                case "inner_link_speaking_training_part3":
                case "inner_link_speaking_training_part4":
                case "inner_link_speaking_training_business_part1":
                case "inner_link_speaking_training_business_part2":
                case "inner_link_speaking_training_business_part3":
                case "inner_link_speaking_training_business_part4":
                    // Business parts use training type 2 and standard parts use 1. The training
                    // starts only after the server reports a status of 1 for that type.
                    final int finalTrainingType = eventFlag.contains("business") ? 2 : 1;
                    mNetworkHelper.requestSpeakingTrainingCategory(new NetworkHelper.NetworkCallback() {
                        @Override
                        public void finish(JSONObject result) {
                            JSONArray trainingList = result.optJSONArray("training_list");
                            int basicStatus = 0;
                            int businessStatus = 0;

                            try {
                                // Index 0 of training_list is read as the basic status and index 1
                                // as the business status. If either element is missing, the
                                // JSONException leaves the unread statuses at 0, so that training
                                // does not open.
                                basicStatus = trainingList.getJSONObject(0).optInt("training_status");
                                businessStatus = trainingList.getJSONObject(1).optInt("training_status");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if ((finalTrainingType == 1 && basicStatus == 1) || (finalTrainingType == 2 && businessStatus == 1)) {
                                SpeakingTrainingDataManager.getInstance().fetchPartList(getCustomActivity().getNetworkHelper(), new DataManagerCallback() {
                                    @Override
                                    public void finish() {
                                        // The part comes from the last character of the flag and
                                        // is turned to zero-based. Example:
                                        // "inner_link_speaking_training_part3" gives 3 - 1 = 2.
                                        SpeakingTrainingDataManager.getInstance().setChoicePart(Integer.parseInt(eventFlag.substring(eventFlag.length()-1))-1);
                                        SpeakingTrainingPartListFragment speakingTrainingPartListFragment = new SpeakingTrainingPartListFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean("fromHome", true);
                                        bundle.putInt("training_type", finalTrainingType);
                                        speakingTrainingPartListFragment.setArguments(bundle);
                                        showFragment(speakingTrainingPartListFragment, view, true);
                                    }

                                    // Errors from the part list fetch and from the category
                                    // request are ignored, so a failure leaves the user on the
                                    // home screen.
                                    @Override
                                    public void error(String title, String message) {

                                    }
                                });

                            }
                        }

                        @Override
                        public void error(String title, String message) {

                        }
                    });

                    break;

                case "inner_link_speaking_monthly":
                    showFragment(new MonthlyTestTopFragment(), view, true);

                    break;
            }
        }
    }

    @Override
    public void openSapuriApp() {
        UrlUtils.openApp("jp.studysapurienglish.biz", getContext());
    }

    @Override
    public void pushShowAll(int category) {
        // Opening a full list stops the poll. Any category not handled below opens
        // TeacherListTopFragment without arguments.
        if (mStatusHandler != null) {
            mStatusHandler.removeCallbacks(mRunnable);
        }
        CustomFragment fragment = new TeacherListTopFragment();

        switch (category) {
            case 4:
                ArrayList<String> now = new ArrayList<>();
                now.add("lesson_now");
                now.add("no_saved_search_option");
                // "Lesson now" filters by the connect id of the preselected textbook, or -1 when
                // there is none.
                Bundle lessonNowArgs = TeacherListTopFragment.createArguments(TextBookDataManager.getInstance().getPreSelectedTextBook() != null ? TextBookDataManager.getInstance().getPreSelectedTextBook().getConnectId() : -1, now, -1, null);
                fragment.setArguments(lessonNowArgs);
                break;
            case 2:
                fragment = new TeacherListRankingFragment();
                break;
            case 6:
                ArrayList<String> japaneseOptions = new ArrayList<>();
                japaneseOptions.add("no_saved_search_option");
                // The Japanese-teacher list filters by NATIONALITY_ID_JAPAN and uses the section
                // title as its label.
                Bundle jaArgs = TeacherListTopFragment.createArguments(-1, japaneseOptions, NATIONALITY_ID_JAPAN, getString(R.string.top_section_japanese));
                fragment.setArguments(jaArgs);
                break;
            case 5:
                ArrayList<String> native_ = new ArrayList<>();
                native_.add("native_speaker_flg");
                native_.add("no_saved_search_option");
                Bundle nativeArgs = TeacherListTopFragment.createArguments(-1, native_, -1, getString(R.string.top_section_native));
                fragment.setArguments(nativeArgs);
                break;
        }

        showFragment(fragment, true);
    }

    @Override
    public void selectVideo(String videoId, String title, int type) {
        // Does nothing for a video that is not in the home video map. A video that maps to a null
        // playlist id shows the network error dialog.
        if (YouTubeDataManager.getInstance().getHomeVideoList() != null && YouTubeDataManager.getInstance().getHomeVideoList().containsKey(videoId)) {
            String playListId = YouTubeDataManager.getInstance().getHomeVideoList().get(videoId);

            if (playListId == null) {
                DialogUtils.showNetworkErrorDialog(getCustomActivity());
                return;
            }

            YouTubePlayList playList;

            // A cached playlist is used when one exists. Otherwise a playlist is built from JSON
            // that only contains playlist_id, and the fetch below fills it.
            if (YouTubeDataManager.getInstance().getPlayListFromId(playListId) != null) {
                playList = YouTubeDataManager.getInstance().getPlayListFromId(playListId);
            } else {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("playlist_id", playListId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                playList = new YouTubePlayList(jsonObject);
            }

            progressDialog = DialogUtils.createProgressDialog(getActivity(), 10000);
            showProgressDialog();

            YouTubeDataManager.getInstance().fetchPlayListVideos(playList, videoId, null, 50, true, new com.alnotra.alnotra.curation.Network.NetworkHelper.NetworkCallback() {
                @Override
                public void finish(JSONObject result) {
                    dismissProgressDialog();

                    VideoPlayerFragment fragment = new VideoPlayerFragment();

                    // The player position is the playlist's selected video position plus one,
                    // after the fetch has loaded up to 50 videos around videoId.
                    Bundle args = VideoPlayerFragment.createArguments(videoId, playList.getSelectedVideoPos()+1);
                    fragment.setArguments(args);
                    fragment.setPlayList(playList);
                    showFragment(fragment, false);
                }

                @Override
                public void error(NetworkErrorCuration.Id id, String errorMessage) {
                    dismissProgressDialog();
                    DialogUtils.showNetworkErrorDialog(getCustomActivity());
                }
            });
        }
    }

    private void dismissProgressDialog() {
        // Clears the field only when the dialog was showing. A dialog that was never shown stays
        // referenced until it is replaced.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showProgressDialog() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Loads categories with favorites, then every playlist, then opens the video screen on the UI
     * thread sorted by the first SortType. A failure at either step calls this again with retry +
     * 1, so a start at 0 allows 11 attempts before the dialog is dismissed.
     */
    private void fetchVideo(int retry) {
        mYouTubeDataManager = YouTubeDataManager.getInstance();
        progressDialog = DialogUtils.createProgressDialog(getActivity(), 10000);
        showProgressDialog();
        mYouTubeDataManager.fetchCategoriesWithFavorites(getCustomActivity(), true, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                // Stops if the fragment has lost its activity between the two requests.
                if (getCustomActivity() == null) {
                    dismissProgressDialog();
                    return;
                }
                mYouTubeDataManager.fetchAllPlayList(getCustomActivity().getNetworkHelper(), new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject result) {
                        dismissProgressDialog();
                        Activity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Repro.track("[画面]キュレーション");

                                mYouTubeDataManager.getInstance().sort(YouTubeDataManager.SortType.values()[0]);
                                showFragment(new StudyVideoFragment(), true);
                            }
                        });
                    }

                    @Override
                    public void error(String title, String message) {
                        if (retry < 10) {
                            fetchVideo(retry + 1);
                        } else {
                            dismissProgressDialog();
                        }
                    }
                });
            }

            @Override
            public void error(String title, String message) {
                if (retry < 10) {
                    fetchVideo(retry+1);
                } else {
                    dismissProgressDialog();
                }

            }
        });
    }

    @Override
    public void collapse(int pageHeight) {
        // Scrolls up by pageHeight pixels; the negative dy moves the content toward the top.
        mRecyclerView.smoothScrollBy(0, -pageHeight, new AccelerateDecelerateInterpolator());
    }

    @Override
    public int getRecyclerViewHeight() {
        return mRecyclerView.getHeight();
    }

    @Override
    public void finish() {
        // Stops the pull-to-refresh spinner started by the refresh listener in initViews.
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void error(boolean isError) {
        // While this is true, mRunnable and checkVisibleTeacherCells return early and the poll
        // chain ends. Passing false restarts it with a single fresh 5000 ms delay.
        mIsError = isError;
        if (!mIsError) {
            mStatusHandler.removeCallbacks(mRunnable);
            mStatusHandler.postDelayed(mRunnable, 5000);
        }
    }

    @Override
    public void changeFavorite(int teacherId, boolean isFavorite) {
        DebugLog.d("changeFavorite: " + teacherId + ", favorite: " + isFavorite);
        // Views carry the tag "teacher_<id>_favorite_<state>", and the search looks for the
        // opposite state. Example: teacher 12 becoming a favorite is found by
        // "teacher_12_favorite_false" and retagged to "teacher_12_favorite_true".
        String tag = "teacher_"+teacherId+"_favorite_"+!isFavorite;

        if (getActivity() == null || isDetached() || mRecyclerView == null) return;


        View view = mRecyclerView.findViewWithTag(tag);
        // Each match is retagged before the next search. Without that, findViewWithTag would keep
        // returning the same view and the loop would never end.
        while(view != null) {
            view.setSelected(isFavorite);
            view.setTag("teacher_"+teacherId+"_favorite_"+isFavorite);

            view = mRecyclerView.findViewWithTag(tag);
        }

        HomeDataManager.getInstance().changeFavorite(teacherId, isFavorite);

        LinearLayoutManager layoutManager = ((LinearLayoutManager)mRecyclerView.getLayoutManager());
        // With bottom navigation hiding enabled, rows outside the visible range are also notified,
        // so recycled rows show the new favorite state.
        if (mEnabledHideBottomNavigation && layoutManager != null) {
            int totalItemCount = layoutManager.getItemCount();
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();

            for (int i = 0; i < totalItemCount; i++) {
                if(i < firstVisible || i > lastVisible) {
                    mAdapter.notifyTeacherItemChanged(i, teacherId);
                }
            }
        }
    }

    @Override
    public void proceedToWeb(int boolId, boolean isLogin) {
        // Uses the default genre list, not GenreDataManager's, and stores the genre so that
        // selectWebContent can compare its URL. An index past the end is ignored.
        ArrayList<Genre> genreList = Genre.createDefaultGenre(getActivity());
        if (genreList == null || genreList.size() <= boolId) return;
        Genre genre = genreList.get(boolId);
        mSelectedGenre = genre;
        if (mSelectedGenre != null && mSelectedGenre.getWebPageUrl() != null) {
            selectWebContent(mSelectedGenre.getWebPageUrl(), null);
        }
    }

    @Override
    public void pushShowList(int category) {
        // Category 10 starts the video fetch from retry 0, category 11 opens the blog page, and
        // any other category does nothing.
        switch (category) {
            case 10:
                fetchVideo(0);
                break;
            case 11:
                WebFragment webFragment = new WebFragment();
                Bundle blogArgs = WebFragment.createUrlArguments(NetworkHelper.SERVER_BASE + "/blog", false);
                webFragment.setArguments(blogArgs);
                showFragment(webFragment, true);
                break;
        }
    }

    public void onTopAvatarGenreDisplayChanged() {
        if (mAdapter != null) {
            // Only the first row is redrawn, because the avatar and genre display live in row 0.
            mAdapter.notifyItemChanged(0);
        }
    }
}
