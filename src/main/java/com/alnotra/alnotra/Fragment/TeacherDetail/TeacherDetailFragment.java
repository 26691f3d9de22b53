/*
 * Shows one teacher's profile page and drives booking or starting a lesson with that teacher. init
 * reads the teacher id and options from the arguments, initViews wires every view, and fetch loads
 * price data, teacher detail, live status, textbook data, favourite lists, lesson history and keep
 * memo through chained network callbacks that fill the page in updateTeacherDetailView. While
 * resumed, a one-second Handler tick refreshes the teacher every 30 ticks and advances the photo
 * album every 5 ticks. The lesson and reservation buttons run long guard chains (login, account
 * type, SMS auth, permissions, textbook, teacher state) before startLesson or processReservation.
 * After a lesson, onResume and onActivityResult chain review screens, an app-review prompt and a
 * queue of campaign dialogs.
 */
package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonReviewActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonStartActivity;
import com.alnotra.alnotra.Activity.Login.AdmissionActivity;
import com.alnotra.alnotra.Activity.Login.WelcomeActivity;
import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.Activity.Popup.ImageShareActivity;
import com.alnotra.alnotra.Activity.Popup.PhotoPopupActivity;
import com.alnotra.alnotra.Activity.Popup.SmsAuthInputPhoneActivity;
import com.alnotra.alnotra.Activity.Popup.VideoPopupActivity;
import com.alnotra.alnotra.Activity.Popup.WebPopupActivity;
import com.alnotra.alnotra.CustomView.WrapLayout;
import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.DataManager.LessonDataManager;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.PriceDataManager;
import com.alnotra.alnotra.DataManager.ReservationDataManager;
import com.alnotra.alnotra.DataManager.SearchOptionDataManager;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.AbsentBadgeDialogFragment;
import com.alnotra.alnotra.Dialog.AppReviewDialogFragment;
import com.alnotra.alnotra.Dialog.CampaignDialogActivity;
import com.alnotra.alnotra.Dialog.CancellationRateDialogFragment;
import com.alnotra.alnotra.Dialog.CoinShortageSapuriDialogFragment;
import com.alnotra.alnotra.Dialog.CommonSelectionDialogFragment;
import com.alnotra.alnotra.Dialog.CommonSuccessDialogFragment;
import com.alnotra.alnotra.Dialog.EnvCheckDialogFragment;
import com.alnotra.alnotra.Dialog.FailedLessonDialogFragment;
import com.alnotra.alnotra.Dialog.FailedPaymentDialogFragment;
import com.alnotra.alnotra.Dialog.FavoriteListCreateDialogFragment;
import com.alnotra.alnotra.Dialog.ItemsWithMessageDialogFragment;
import com.alnotra.alnotra.Dialog.PermissionDialogActivity;
import com.alnotra.alnotra.Dialog.ReportTeacherDialogActivity;
import com.alnotra.alnotra.Dialog.RequireChangePlanDialogFragment;
import com.alnotra.alnotra.Dialog.SapuriAfterLessonDialogFragment;
import com.alnotra.alnotra.Dialog.SapuriRecommendedTeacherDialogFragment;
import com.alnotra.alnotra.Dialog.TeacherLessonHistoryDialogFragment;
import com.alnotra.alnotra.Dialog.TeacherMemoDialogFragment;
import com.alnotra.alnotra.Fragment.Bottom.TeacherDetailCategoryListFragment;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Popup.WebFragment;
import com.alnotra.alnotra.Fragment.Reservation.ReservationCalendarFragment;
import com.alnotra.alnotra.Fragment.TeacherList.SearchOption.SearchOption;
import com.alnotra.alnotra.Fragment.TeacherList.TeacherListTopFragment;
import com.alnotra.alnotra.Fragment.TextSelect.TextBookSelectFragment;
import com.alnotra.alnotra.Handler.LessonVideoHandler;
import com.alnotra.alnotra.Model.AlbumData;
import com.alnotra.alnotra.Model.CampaignPopupData;
import com.alnotra.alnotra.Model.Favorites.FavoritesList;
import com.alnotra.alnotra.Model.LessonHistory;
import com.alnotra.alnotra.Model.ReproCustom;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Model.TeacherReview;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.Model.TextBook.TextBookCategory;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.SingletonCommon;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.AppPermissionUtils;
import com.alnotra.alnotra.Util.AppUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.ScreenUtils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.repro.android.Repro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for one teacher's detail page, and the callback target for its album pages,
 * favourite-list dialogs, app-review dialog and lesson start. Most state is read and written only
 * on the main thread from view listeners, Handler ticks and network callbacks.
 */
public class TeacherDetailFragment extends CustomFragment implements TeacherDetailSubFragment.Callback, SingletonCommon.LessonStartCallback, TeacherDetailAlbumFragment.Callback, AppReviewDialogFragment.Callback, CommonSelectionDialogFragment.Callback, TeacherDetailCategoryListFragment.Callback, CommonSuccessDialogFragment.Callback, FavoriteListCreateDialogFragment.Callback {

    /**
     * Number of HANDLER_INTERVAL ticks between quiet teacher refreshes: 30 ticks of 1000 ms is a
     * fetchTeacherDetail about every 30 seconds.
     */
    private static final int RELOAD_INTERVAL = 30;

    /**
     * Bit flags kept in mAlreadyShownDialog, one bit each (1, 2, 4), so that each state dialog
     * from showDialog appears at most once per fragment instance even though the periodic refresh
     * calls showDialog again and again.
     */
    private static final int ALREADY_SHOWN_DIALOG_OTHER_DEVICE = 1;
    private static final int ALREADY_SHOWN_DIALOG_ABSENT_BADGE = 2;
    private static final int ALREADY_SHOWN_DIALOG_SHORT_LESSON = 4;
    /**
     * Ticks between automatic album page turns. The counter restarts from 0 after every touch on
     * the pager, so the album only advances after 5 idle seconds.
     */
    private static final int ALBUM_INTERVAL = 5;

    /**
     * Period in milliseconds of mRunnable; both interval counters count in these ticks.
     */
    private static final int HANDLER_INTERVAL = 1000;
    private int mReloadInterval;
    private int mAlbumInterval;
    /**
     * Bitwise OR of the ALREADY_SHOWN_DIALOG_* flags already shown; starts at 0, so every dialog
     * is allowed once.
     */
    private int mAlreadyShownDialog = 0;

    /**
     * Views whose Y offsets, added to the tab bar's Y, give the scroll positions of the
     * lesson-data and review sections used by tab taps and scroll tracking.
     */
    private View mLessonDataAnchor;
    private View mReviewAnchor;

    /**
     * Latest teacher built from the detail response. It stays null until the first fetch succeeds,
     * which is why most listeners check it before use. updateTeacherStatus replaces it with the
     * instance whose state it just set.
     */
    Teacher mTeacher;
    /**
     * Names and ids of the user's favourite lists, rebuilt from each requestTeacherList response
     * and passed to the list picker.
     */
    private ArrayList<FavoritesList> mFavoritesList;
    /**
     * Teacher id from the "teacher_id" argument (0 when missing); every detail, status, history
     * and memo request uses it.
     */
    private int mTempTeacherId;
    private String mTempTeacherName;

    private TextView mTeacherNameTextView;
    private TextView mTeacherNameSubTextView;
    private View mDataRootView;
    private View mDataIndicator;
    private ImageView mNationalityImageView;
    private TextView mNationalityTextView;
    private ImageView mResidenceImageView;
    private TextView mResidenceTextView;
    private RatingBar mRatingBar;
    private TextView mRatingTextView;
    private TextView mFavoriteCountTextView;
    private TextView mLessonCountTextView;
    private TextView mTeacherHistoryTextView;
    private LinearLayout mNowLessonRequireCoinContainer;
    private TextView mNowLessonRequireCoinTextView;
    private LinearLayout mReservationRequireCoinContainer;
    private TextView mReservationRequireCoinTextView;
    private LinearLayout mCallanLessonRequireCoinContainer;
    private TextView mCallanLessonRequireCoinTextView;
    private TextView mCallanLevelCheckRequireCoinTextView;
    private TextView mMessageTranslateButton;
    private TextView mMessageTextView;
    private TextView mTeacherRequireCoinTextView;
    private View mMessageReadMoreButton;
    private PieChart mPieChart;
    private TextView mPieChartLessonCountView;
    private TextView mPieChartNowLessonCountView;
    private TextView mPieChartReservationCountView;
    private TextView mPieChartSelfLessonCountView;
    private WrapLayout mFeatureLayout, mHobbyLayout;
    private HorizontalScrollView mTextBookScrollView;
    private TextView mTextBookShowAllButton;
    private TextView mTeacherFeatureTextView;

    private TextView mRatingDetailTextView;
    private TextView mRatingCountTextView;
    private RatingBar mRating5Count;
    private TextView mRating5CountTextView;
    private RatingBar mRating4Count;
    private TextView mRating4CountTextView;
    private RatingBar mRating3Count;
    private TextView mRating3CountTextView;
    private RatingBar mRating2Count;
    private TextView mRating2CountTextView;
    private RatingBar mRating1Count;
    private TextView mRating1CountTextView;
    private TextView mStaffMessageTranslateButton;
    private TextView mStaffMessageTextView;
    private View mStaffMessageReadMoreButton;
    private View mRatingContainer;
    private View mRatingStaffView;
    private View mRatingTeacherView;
    private View mReviewLayoutView;
    private TextView mReviewTranslateButton;
    private TextView mReviewMessageTextView;
    private TextView mReviewDateTextView;
    private RatingBar mReviewRatingBar;
    private TextView mReviewShowAllButton;
    private View mStaffReviewContainer;
    private HorizontalScrollView mTeacherScrollView;
    private View mTeacherLayoutView;
    private TextView mRecommendTeacherTextView;
    private View mTeacheShowAllButton;
    private Button mLessonButton;
    private Button mReservationButton;
    private View mLoadingButton;
    private View mHeaderView;
    private View mStateButton;
    private TextView mHeaderTeacherNameView;
    private ImageView mFavoriteButton;
    private ImageView mReloadButton;
    private View mHiddenButton;
    private View mHiddenView;

    private ViewPager mAlbumViewPager;
    private TabLayout mAlbumIndicatorView;
    private AlbumPagerAdapter mAlbumAdapter;

    private CoordinatorLayout mCoordinatorLayout;

    private ImageView mReportButton;

    private TabLayout mTabLayout;
    private TabLayout mHeaderTabLayout;
    private ScrollView mScrollView;

    /**
     * True between setLoading(true) and setLoading(false); while set, updateTeacherStateView shows
     * the LOADING button state whatever the teacher's state.
     */
    private boolean mIsLoading;

    private Drawable mCoinIconDrawable;

    /**
     * Set by every onPause through stoppedFetch() and cleared by the next onResume, which then
     * skips the full fetch. Only the first resume after init starts with it false.
     */
    private boolean mStoppedFetch;
    /**
     * Set by goToLessonActivity when the lesson screen opens. The next onResume uses it to open
     * the lesson review. mRetryLessonRunnable also checks it to stop retries.
     */
    private boolean mPerformedLesson;
    /**
     * Set when the lesson just started used a Callan textbook. After the review returns, it sends
     * the flow straight to the app-review prompt instead of the finish-lesson dialogs.
     */
    private boolean mPerformedCallanLesson;
    private TextBookDataManager mTextBookDataManager;
    /**
     * True until the first full fetch has loaded both textbook lists. isFirstLoading() exposes it.
     */
    private boolean mIsFirstLoading;
    /**
     * From the "is_first_recommend" argument. When true, fetch shows a progress dialog and, after
     * loading, starts a lesson at once (or offers booking if the teacher cannot take one); it is
     * cleared after that single use.
     */
    private boolean mForceLesson;
    /**
     * Textbook connect id from the arguments, or -1. It picks the textbook for reservations and
     * drives the "other teachers" section; -1 hides that section.
     */
    private int mTextbookId;
    private SingletonCommon mSingletonCommon = SingletonCommon.getInstance();
    private Handler mHandler;

    private TextView mThisMonthReservationNoTextView;
    private TextView mThisMonthCancellationRateTextView;
    private TextView mLastMonthReservationNoTextView;
    private TextView mLastMonthCancellationRateTextView;
    private TextView mCancellationRateTitle;

    private TextView mTeacherLessonHistoryDetail;
    ArrayList<LessonHistory> mLessonHistory;
    private View mTeacherLessonHistoryDetailBtn;
    private LessonVideoHandler mLessonVideoHandler;
    private TextView mLessonHistoryTitle;
    private View mLessonHistoryContents;
    private View mLessonHistorySeparator;

    private View mSapuriLessonCountContainer;
    private TextView mSapuriLessonCount;

    TextView mMemoHistoryDetail;
    private View mMemoHistoryDetailBtn;
    private TextView mKeepMemoTitle;
    private View mKeepMemoContents;
    private View mKeepMemoSeparator;
    /**
     * Position of the tab the user tapped, or -1. While it is set, the scroll listener does not
     * move the tab selection during the smooth scroll. It is cleared once the scroll reaches that
     * tab's section or when a new touch begins.
     */
    private int mPushTabPosition = -1;
    /**
     * Kept so the "lesson with other teacher" dialog is not stacked again while it is still
     * showing.
     */
    private AlertDialog mOtherTeacherDialog;
    /**
     * Lesson id of the loaded keep memo, passed to the memo editor. It goes back to 0 when the
     * memo is saved empty.
     */
    int mKeepMemoId;
    private LayoutInflater mInflater;

    /**
     * Queue of campaign popups still to show; showCampaignDialog removes one entry per call.
     */
    ArrayList<CampaignPopupData> mCampaignDataList;
    /**
     * Set when the user picks "change textbook" after a lesson. The campaign queue is then fetched
     * after a textbook is chosen, or on the next onResume, whichever clears the flag first.
     */
    private boolean mIsShowCampaignAfterTextbookSelect;

    /**
     * Result of checkSmsAuth: null until the check answers, then true or false.
     * pushReservationButton runs the check and retries itself while it is null.
     */
    private Boolean mFinishedSmsAuth = null;
    /**
     * Set when the lesson button is tapped directly. With a first lesson, it makes the
     * after-lesson dialog offer to find another teacher.
     */
    private boolean isSuddenLesson = false;
    /**
     * Number of automatic lesson-start retries made by mRetryLessonRunnable. Capped by
     * MAX_RETRY_COUNT (3) and reset when the lesson screen opens.
     */
    private int mRetryCount;
    private int MAX_RETRY_COUNT = 3;

    public boolean isFirstLoading() {
        return mIsFirstLoading;
    }

    /**
     * Builds the argument bundle read in init. A -1 id or null name leaves its key out, so init
     * falls back to teacher id 0 and textbook id -1; "is_first_recommend" is always written.
     */
    public static Bundle createArguments(int teacherId, String teacherName, boolean isFirstRecommend, int textbookId) {
        Bundle bundle = new Bundle();
        if (teacherId != -1) {
            bundle.putInt("teacher_id", teacherId);
        }
        if (teacherName != null) {
            bundle.putString("teacher_name", teacherName);
        }
        bundle.putBoolean("is_first_recommend", isFirstRecommend);
        if (textbookId != -1) {
            bundle.putInt("textbook_id", textbookId);
        }
        return bundle;
    }

    /**
     * Shortcut for a plain visit: no forced lesson and no textbook. Returns null for a null
     * teacher, so setArguments then gets null and init reads nothing.
     */
    public static Bundle createArguments(Teacher teacher) {
        if (teacher == null) {
            return null;
        }
        return createArguments(teacher.getId(), teacher.getEnglishName(), false, -1);
    }

    /**
     * Like the plain version but keeps the forced-lesson flag and passes the textbook's connect
     * id, or -1 when there is none.
     */
    public static Bundle createArguments(Teacher teacher, boolean isFirstRecommend, TextBook textBook) {
        if (teacher == null) {
            return null;
        }
        return createArguments(teacher.getId(), teacher.getEnglishName(), isFirstRecommend, textBook != null ? textBook.getConnectId() : -1);
    }

    /**
     * Runs before the views exist. Reads the arguments, resets lesson flags and shared static
     * timers, starts user and time-zone requests, and may open the environment-check dialog.
     */
    @Override
    protected void init() {
        mFavoritesList = new ArrayList<>();
        mForceLesson = false;
        mTextbookId = -1;

        // Bounds must be set by hand on a Drawable before it can be drawn; here they are its
        // intrinsic size.
        mCoinIconDrawable = ActivityCompat.getDrawable(getCustomActivity(), R.drawable.ic_text_coin);
        mCoinIconDrawable.setBounds(0, 0, mCoinIconDrawable.getIntrinsicWidth(), mCoinIconDrawable.getIntrinsicHeight());

        PreferencesManager preferencesManager = PreferencesManager.getInstance(getContext());
        // The first-view event is sent only on the first app launch and only once, because the
        // viewed flag is stored right after.
        if (preferencesManager.getLaunchCount() == 1 &&
                !preferencesManager.getViewedTeacherDetail()) {
            Repro.track("【画面】初回講師詳細");
            preferencesManager.setViewedTeacherDetail(true);
        }

        Repro.track("【画面】講師詳細");

        // Defaults differ on purpose: a missing teacher id reads as 0, a missing textbook id as
        // -1, the sentinel that the rest of the class tests for.
        if (getArguments() != null) {
            mTempTeacherId = getArguments().getInt("teacher_id", 0);
            mTempTeacherName = getArguments().getString("teacher_name");
            mForceLesson = getArguments().getBoolean("is_first_recommend", false);
            mTextbookId = getArguments().getInt("textbook_id", -1);
        }

        mIsFirstLoading = true;

        mLessonVideoHandler = new LessonVideoHandler(getActivity());
        mTextBookDataManager = TextBookDataManager.getInstance();
        mPerformedLesson = false;
        mPerformedCallanLesson = false;

        // Static flags shared with the lesson code; clearing them keeps a stale start request from
        // an earlier page from firing here.
        SingletonCommon.lessonStartedStopAuto = false;
        SingletonCommon.startTimer = false;

        UserDataManager userDataManager = UserDataManager.getInstance();
        // Time zone is requested on every open; the user only when not yet loaded. Both calls pass
        // no callback and run in the background.
        userDataManager.requestFetchTimeZone(getCustomActivity().getNetworkHelper(), null);
        if (!userDataManager.isFetchedUser()) {
            userDataManager.requestFetchUser(getCustomActivity().getNetworkHelper(), null);
        }
        mStoppedFetch = false;
        mReloadInterval = 0;
        // Starting at -2 delays the first automatic album turn to 7 ticks (7 seconds) instead of
        // 5.
        mAlbumInterval = -2;
        mHandler = new Handler();

        // Called here, before views exist; the method returns early when the activity is paused or
        // the user is logged out.
        showEnvironmentCheckDialog();
    }

    /**
     * Inflates the layout, caches every view in fields and installs all click, touch, scroll and
     * layout listeners. The tab count, review sections, coin rows and history and memo areas
     * depend on login and isSapuriUser().
     */
    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        super.initViews(inflater, viewGroup, savedInstanceState);
        mInflater = inflater;
        View parentView = inflater.inflate(R.layout.fragment_teacher_detail, viewGroup, false);
        DebugLog.d("parent class : " + parentView.getClass().getName());

        mLessonDataAnchor = parentView.findViewById(R.id.teacherDetail_anchor_lessonData);
        mReviewAnchor = parentView.findViewById(R.id.teacherDetail_anchor_review);

        mScrollView = parentView.findViewById(R.id.scrollView);
        mTabLayout = parentView.findViewById(R.id.tabLayout);
        mHeaderTabLayout = parentView.findViewById(R.id.tabLayout_top);
        mCoordinatorLayout = parentView.findViewById(R.id.teacherDetail_album_coordinator_layout);

        // The scroll listener keeps the tabs in step with the scroll position. A new finger-down
        // clears any pending tapped tab so manual scrolling moves the selection again.
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener);
        mScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mPushTabPosition = -1;
                }
                return false;
            }
        });

        // Both tab bars get the same tabs so positions match. The review tab is left out for
        // isSapuriUser() accounts, so they only have positions 0 and 1.
        mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.teacherDetail_tab_basicData)));
        mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.teacherDetail_tab_lessonDetail)));
        if (!UserDataManager.getInstance().isSapuriUser()) {
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.teacherDetail_tab_review)));
        }
        mHeaderTabLayout.addTab(mHeaderTabLayout.newTab().setText(getString(R.string.teacherDetail_tab_basicData)));
        mHeaderTabLayout.addTab(mHeaderTabLayout.newTab().setText(getString(R.string.teacherDetail_tab_lessonDetail)));
        if (!UserDataManager.getInstance().isSapuriUser()) {
            mHeaderTabLayout.addTab(mHeaderTabLayout.newTab().setText(getString(R.string.teacherDetail_tab_review)));
        }
        mTabLayout.addOnTabSelectedListener(mTabSelectedListener);
        mHeaderTabLayout.addOnTabSelectedListener(mTabSelectedListener);

        mTeacherNameTextView = parentView.findViewById(R.id.teacherDetail_textView_teacherName);
        mTeacherNameTextView.setText(mTempTeacherName);
        mTeacherNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
            }
        });

        mTeacherNameSubTextView = parentView.findViewById(R.id.teacherDetail_textView_teacherName_sub);

        // Sends a synthetic BACK key-up to the activity so the back button follows the same path
        // as the hardware key.
        parentView.findViewById(R.id.teacherDetail_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
            }
        });

        // On tablet layouts, the root fragment of the stack has no screen to return to, so its
        // back button is hidden.
        if (mMainActivityCallback != null &&
                mMainActivityCallback.isTabletLayout() &&
                mMainActivityCallback.isRootFragment(this)) {
            parentView.findViewById(R.id.teacherDetail_button_back).setVisibility(View.GONE);
        }

        mDataRootView = parentView.findViewById(R.id.teacherDetail_layout_data);
        mDataIndicator = parentView.findViewById(R.id.teacherDetail_indicator_data);
        mNationalityImageView = parentView.findViewById(R.id.teacherDetail_imageView_nationality);
        mNationalityTextView = parentView.findViewById(R.id.teacherDetail_textView_nationality);
        mResidenceImageView = parentView.findViewById(R.id.teacherList_imageView_residence);
        mResidenceTextView = parentView.findViewById(R.id.teacherList_textView_residence);
        mRatingBar = parentView.findViewById(R.id.teacherDetail_rating_star);
        mRatingTextView = parentView.findViewById(R.id.teacherDetail_textView_rate);
        mFavoriteCountTextView = parentView.findViewById(R.id.teacherDetail_textView_favorite);
        mLessonCountTextView = parentView.findViewById(R.id.teacherDetail_textView_lesson);
        mTeacherHistoryTextView = parentView.findViewById(R.id.teacherDetail_textView_duration);

        mNowLessonRequireCoinTextView = parentView.findViewById(R.id.teacherDetail_textView_coin_now);
        mReservationRequireCoinTextView = parentView.findViewById(R.id.teacherDetail_textView_coin_reservation);
        mCallanLessonRequireCoinTextView = parentView.findViewById(R.id.teacherDetail_textView_coin_callan);
        mCallanLevelCheckRequireCoinTextView = parentView.findViewById(R.id.teacherDetail_textView_coin_callan);

        mMessageTranslateButton = parentView.findViewById(R.id.teacherDetail_button_message_translate);
        mMessageTextView = parentView.findViewById(R.id.teacherDetail_textView_message);
        mMessageReadMoreButton = parentView.findViewById(R.id.teacherDetail_button_message_read_more);
        mTeacherRequireCoinTextView = parentView.findViewById(R.id.teacherDetail_require_coin_tv);
        mNowLessonRequireCoinContainer = parentView.findViewById(R.id.teacherDetail_require_coin_lesson_container);
        mReservationRequireCoinContainer = parentView.findViewById(R.id.teacherDetail_require_coin_reserve_container);
        mCallanLessonRequireCoinContainer = parentView.findViewById(R.id.teacherDetail_require_coin_callan_container);

        // The view's tag holds whichever text is on screen. If it equals the original, the
        // translation is shown and the button offers the original; otherwise it switches back. The
        // tag is set in updateTeacherDetailView.
        mMessageTranslateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTeacher != null) {
                    if (mMessageTextView.getTag().equals(mTeacher.getMessage())) {
                        mMessageTextView.setText(mTeacher.getTranslateMessage());
                        mMessageTextView.setTag(mTeacher.getTranslateMessage());
                        mMessageTranslateButton.setText(R.string.common_show_original);
                    } else {
                        mMessageTextView.setText(mTeacher.getMessage());
                        mMessageTextView.setTag(mTeacher.getMessage());
                        mMessageTranslateButton.setText(R.string.common_translate);
                    }
                }
            }
        });

        // Both read-more buttons share one listener, which picks its text view by the clicked
        // button's id.
        mMessageReadMoreButton.setOnClickListener(mReadMoreListener);

        mPieChart = parentView.findViewById(R.id.teacherDetail_pieChart_lesson);
        mPieChart.setUsePercentValues(false);
        mPieChartLessonCountView = parentView.findViewById(R.id.teacherDetail_textView_pieChart_lesson_total);
        mPieChartNowLessonCountView = parentView.findViewById(R.id.teacherDetail_textView_pieChart_lesson_now);
        mPieChartReservationCountView = parentView.findViewById(R.id.teacherDetail_textView_pieChart_lesson_reservation);
        mPieChartSelfLessonCountView = parentView.findViewById(R.id.teacherDetail_textView_pieChart_lesson_self);

        mTextBookScrollView = parentView.findViewById(R.id.teacherDetail_scrollView_textbook);
        mTextBookShowAllButton = parentView.findViewById(R.id.teacherDetail_button_supportTextBook_showAll);
        mTextBookShowAllButton.setOnClickListener(mTextShowAllListener);

        mFeatureLayout = parentView.findViewById(R.id.teacherDetail_layout_feature);
        mHobbyLayout = parentView.findViewById(R.id.teacherDetail_layout_hobby);
        mTeacherFeatureTextView = parentView.findViewById(R.id.teacherDetail_feature_tv);

        mRatingDetailTextView = parentView.findViewById(R.id.teacherDetail_text_rating_detail);
        mRatingCountTextView = parentView.findViewById(R.id.teacherDetail_textView_rate_count);
        mRating5Count = parentView.findViewById(R.id.teacherDetail_rating_5);
        mRating5CountTextView = parentView.findViewById(R.id.teacherDetail_textView_rate_5);
        mRating4Count = parentView.findViewById(R.id.teacherDetail_rating_4);
        mRating4CountTextView = parentView.findViewById(R.id.teacherDetail_textView_rate_4);
        mRating3Count = parentView.findViewById(R.id.teacherDetail_rating_3);
        mRating3CountTextView = parentView.findViewById(R.id.teacherDetail_textView_rate_3);
        mRating2Count = parentView.findViewById(R.id.teacherDetail_rating_2);
        mRating2CountTextView = parentView.findViewById(R.id.teacherDetail_textView_rate_2);
        mRating1Count = parentView.findViewById(R.id.teacherDetail_rating_1);
        mRating1CountTextView = parentView.findViewById(R.id.teacherDetail_textView_rate_1);

        mStaffMessageTranslateButton = parentView.findViewById(R.id.teacherDetail_button_staff_message_translate);
        mStaffMessageTextView = parentView.findViewById(R.id.teacherDetail_textView_staff_message);
        mStaffMessageReadMoreButton = parentView.findViewById(R.id.teacherDetail_button_staff_message_read_more);
        mRatingContainer = parentView.findViewById(R.id.teacherDetail_review_container);
        mRatingStaffView = parentView.findViewById(R.id.teacherDetail_staff_review_view);
        mRatingTeacherView = parentView.findViewById(R.id.teacherDetail_review_view);
        mReviewLayoutView = parentView.findViewById(R.id.teacherDetail_layout_review);
        mReviewTranslateButton = parentView.findViewById(R.id.teacherDetail_button_review_translate);
        mReviewMessageTextView = parentView.findViewById(R.id.teacherDetail_textView_review_message);
        mReviewDateTextView = parentView.findViewById(R.id.teacherDetail_textView_review_date);
        mReviewRatingBar = parentView.findViewById(R.id.teacherDetail_ratingBar_review);
        mReviewShowAllButton = parentView.findViewById(R.id.teacherDetail_button_review_showAll);
        mStaffReviewContainer = parentView.findViewById(R.id.teacherDetail_staff_review_container);

        // Same tag-based toggle as the teacher message, applied to the staff message.
        mStaffMessageTranslateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTeacher != null) {
                    if (mStaffMessageTextView.getTag().equals(mTeacher.getStaffMessage())) {
                        mStaffMessageTextView.setText(mTeacher.getTranslateStaffMessage());
                        mStaffMessageTextView.setTag(mTeacher.getTranslateStaffMessage());
                        mStaffMessageTranslateButton.setText(R.string.common_show_original);
                    } else {
                        mStaffMessageTextView.setText(mTeacher.getStaffMessage());
                        mStaffMessageTextView.setTag(mTeacher.getStaffMessage());
                        mStaffMessageTranslateButton.setText(R.string.common_translate);
                    }
                }
            }
        });

        mStaffMessageReadMoreButton.setOnClickListener(mReadMoreListener);
        mReviewTranslateButton.setOnClickListener(mReviewTranslateListener);

        // Opens the full review list. Does nothing until the teacher has loaded or when there is
        // no main activity callback.
        mReviewShowAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMainActivityCallback == null || mTeacher == null) {
                    return;
                }
                TeacherReviewFragment teacherReviewFragment = new TeacherReviewFragment();
                teacherReviewFragment.setArguments(TeacherReviewFragment.createArgument(mTeacher));
                showFragment(teacherReviewFragment, v, false);
            }
        });

        mTeacherScrollView = parentView.findViewById(R.id.teacherDetail_scrollView_teacher);
        mTeacherLayoutView = parentView.findViewById(R.id.teacherDetail_layout_teacher);
        mRecommendTeacherTextView = parentView.findViewById(R.id.teacherDetail_textView_teacher);
        mTeacheShowAllButton = parentView.findViewById(R.id.teacherDetail_button_teacher_showAll);

        mLessonButton = parentView.findViewById(R.id.teacherDetail_button_lesson);
        mReservationButton = parentView.findViewById(R.id.teacherDetail_button_reservation);
        mLoadingButton = parentView.findViewById(R.id.teacherDetail_indicator_loading);

        // Enabled only if the textbook data manager exists. updateTeacherStateView later sets the
        // enabled state from the teacher's button state.
        mLessonButton.setEnabled(mTextBookDataManager != null);
        // Disabled right away so a second tap cannot start a parallel lesson request.
        // startLesson's failure branches re-enable it.
        mLessonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLessonButton.setEnabled(false);
                isSuddenLesson = true;
                startLesson();
            }
        });

        mReservationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushReservationButton();
            }
        });

        mHeaderView = parentView.findViewById(R.id.teacherDetail_layout_bar);
        mStateButton = parentView.findViewById(R.id.state_icon);
        mHeaderTeacherNameView = parentView.findViewById(R.id.teacherDetail_textView_name_header);
        mFavoriteButton = parentView.findViewById(R.id.teacherDetail_button_favorite);
        mReportButton = parentView.findViewById(R.id.teacherDetail_button_report);
        // Disabled on tap so the report screen opens once; setLoading enables it again on the next
        // load. getTeacher() is null before the first load, while setLoading keeps the button
        // disabled.
        mReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                Intent intent = new Intent(getActivity(), ReportTeacherDialogActivity.class);
                intent.putExtra("teacher_id", getTeacher().getId());
                startActivity(intent);
            }
        });
        mReloadButton = parentView.findViewById(R.id.teacherDetail_button_reload);
        // A manual reload passes force, which also reloads the user.
        mReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetch(true);
            }
        });

        mHiddenButton = parentView.findViewById(R.id.teacherDetail_button_hidden);
        mHiddenView = parentView.findViewById(R.id.teacherDetail_view_hidden);
        // Asks for confirmation first; the message depends on whether the teacher is already
        // hidden, and changeHidden sends the opposite flag.
        mHiddenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getCustomActivity() != null && mTeacher != null) {
                    new AlertDialog.Builder(getCustomActivity())
                            .setTitle(R.string.common_check)
                            .setMessage(mTeacher.isHidden() ? R.string.dialog_hidden_remove_check : R.string.dialog_hidden_add_check)
                            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    changeHidden();
                                }
                            })
                            .setNegativeButton(R.string.common_cancel, null)
                            .show();
                }
            }
        });

        mHeaderTeacherNameView.setVisibility(View.GONE);
        mHeaderTeacherNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mScrollView.smoothScrollTo(0, 0);
            }
        });

        mAlbumViewPager = parentView.findViewById(R.id.teacherDetail_viewPager_album);
        mAlbumIndicatorView = parentView.findViewById(R.id.teacherDetail_pageControl_album);

        mAlbumAdapter = new AlbumPagerAdapter(getChildFragmentManager());
        mAlbumViewPager.setAdapter(mAlbumAdapter);
        mAlbumIndicatorView.setupWithViewPager(mAlbumViewPager);

        // Any touch on the album restarts the auto-advance count, so the page does not turn under
        // the user's finger.
        mAlbumViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN ||
                        event.getAction() == MotionEvent.ACTION_MOVE ||
                        event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mAlbumInterval = 0;
                }
                return false;
            }
        });

        // Sets the album to a 16:9 height once its width is known, for example 1080 px wide gives
        // 1080 * 9 / 16 = 607 px. On tablets the height is capped at a third of the root
        // container. The listener removes itself so this runs once.
        mAlbumViewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams params = mAlbumViewPager.getLayoutParams();
                params.height = mAlbumViewPager.getWidth() * 9 / 16;

                if (mMainActivityCallback != null && mMainActivityCallback.isTabletLayout()) {
                    params.height = Math.min(mAlbumViewPager.getWidth() * 9 / 16, mRootContainerView.getHeight() / 3);
                }

                mAlbumViewPager.setLayoutParams(params);
                mAlbumViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        mThisMonthReservationNoTextView = parentView.findViewById(R.id.this_month_no_reservation);
        mThisMonthCancellationRateTextView = parentView.findViewById(R.id.this_month_cancellation_rate);
        mLastMonthReservationNoTextView = parentView.findViewById(R.id.last_month_no_reservation);
        mLastMonthCancellationRateTextView = parentView.findViewById(R.id.last_month_cancellation_rate);
        mCancellationRateTitle = parentView.findViewById(R.id.cancellation_rate_title);
        mCancellationRateTitle.setVisibility(View.GONE);

        mTeacherLessonHistoryDetail = parentView.findViewById(R.id.teacher_lesson_history_detail);
        mTeacherLessonHistoryDetailBtn = parentView.findViewById(R.id.teacher_lesson_history_detail_btn);

        mLessonHistoryTitle = parentView.findViewById(R.id.lesson_history_title);
        mLessonHistoryContents = parentView.findViewById(R.id.lesson_history_contents);
        mLessonHistorySeparator = parentView.findViewById(R.id.lesson_history_separator);

        // History is shown only to logged-in users who are not isSapuriUser(). The detail button
        // stays hidden and disabled until updateLessonHistoryView finds at least one entry.
        if (NetworkHelper.isUserLoggedIn() && !UserDataManager.getInstance().isSapuriUser()) {
            mTeacherLessonHistoryDetailBtn.setEnabled(false);
            mTeacherLessonHistoryDetailBtn.setVisibility(View.GONE);
            mTeacherLessonHistoryDetailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getFragmentManager() == null) {
                        return;
                    }
                    TeacherLessonHistoryDialogFragment dialogFragment = new TeacherLessonHistoryDialogFragment();
                    dialogFragment.setLessonHistory(mLessonHistory);
                    dialogFragment.setCancelable(false);
                    dialogFragment.show(getFragmentManager(), "teacherLessonHistory");
                }
            });
        } else {
            mLessonHistoryTitle.setVisibility(View.GONE);
            mLessonHistoryContents.setVisibility(View.GONE);
            mLessonHistorySeparator.setVisibility(View.GONE);
        }

        mMemoHistoryDetail = parentView.findViewById(R.id.memo_history_detail);
        mMemoHistoryDetailBtn = parentView.findViewById(R.id.memo_history_detail_btn);
        mKeepMemoTitle = parentView.findViewById(R.id.keep_memo_title);
        mKeepMemoContents = parentView.findViewById(R.id.keep_memo_contents);
        mKeepMemoSeparator = parentView.findViewById(R.id.keep_memo_separator);

        // The memo editor gets the current memo text and its lesson id. Its dismiss callback
        // writes the edited text back into the page.
        if (NetworkHelper.isUserLoggedIn() && !UserDataManager.getInstance().isSapuriUser()) {
            mMemoHistoryDetailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getFragmentManager() == null) {
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putInt("teacher_id", mTempTeacherId);
                    bundle.putBoolean("is_counselor", false);
                    bundle.putInt("keep_memo_id", mKeepMemoId);
                    bundle.putString("keep_memo", mMemoHistoryDetail.getText().toString());

                    TeacherMemoDialogFragment dialogFragment = new TeacherMemoDialogFragment();
                    dialogFragment.setArguments(bundle);
                    dialogFragment.setCancelable(true);
                    dialogFragment.show(getFragmentManager(), "teacherKeepMemo");
                    // Registered after show(). A memo saved empty clears mKeepMemoId back to 0, so
                    // the next edit starts without a lesson id.
                    dialogFragment.setOnDismissListener(new TeacherMemoDialogFragment.DismissCallback() {
                        @Override
                        public void onDismiss(DialogInterface dialog, String keepMemoStr) {
                            if (NetworkHelper.isUserLoggedIn()) {
                                mMemoHistoryDetail.setText(keepMemoStr);
                                if (keepMemoStr.isEmpty()) mKeepMemoId = 0;
                            }
                        }
                    });
                }
            });
        } else {
            mKeepMemoTitle.setVisibility(View.GONE);
            mKeepMemoContents.setVisibility(View.GONE);
            mKeepMemoSeparator.setVisibility(View.GONE);
        }

        mSapuriLessonCountContainer = parentView.findViewById(R.id.teacherDetail_data_sapuri_lesson_count_container);
        mSapuriLessonCount = parentView.findViewById(R.id.teacherDetail_data_sapuri_lesson_count);
        // isSapuriUser() accounts see the extra lesson counter but no reviews, coin prices or
        // feature tags; other accounts see the opposite.
        mSapuriLessonCountContainer.setVisibility(UserDataManager.getInstance().isSapuriUser() ? View.VISIBLE : View.GONE);

        mReviewLayoutView.setVisibility(UserDataManager.getInstance().isSapuriUser() ? View.GONE : View.VISIBLE);
        mRatingTeacherView.setVisibility(UserDataManager.getInstance().isSapuriUser() ? View.GONE : View.VISIBLE);
        mTeacherRequireCoinTextView.setVisibility(UserDataManager.getInstance().isSapuriUser() ? View.GONE : View.VISIBLE);
        mNowLessonRequireCoinContainer.setVisibility(UserDataManager.getInstance().isSapuriUser() ? View.GONE : View.VISIBLE);
        mReservationRequireCoinContainer.setVisibility(UserDataManager.getInstance().isSapuriUser() ? View.GONE : View.VISIBLE);
        mCallanLessonRequireCoinContainer.setVisibility(UserDataManager.getInstance().isSapuriUser() ? View.GONE : View.VISIBLE);
        mTeacherFeatureTextView.setVisibility(UserDataManager.getInstance().isSapuriUser() ? View.GONE : View.VISIBLE);
        mFeatureLayout.setVisibility(UserDataManager.getInstance().isSapuriUser() ? View.GONE : View.VISIBLE);

        return parentView;
    }

    /**
     * Selects the same position in both tab bars with the listener removed, so a selection made by
     * code does not fire another smooth scroll. A position with no tab is ignored.
     */
    private void setTabPosition(int position) {
        TabLayout.Tab tab = mTabLayout.getTabAt(position);
        TabLayout.Tab headerTab = mHeaderTabLayout.getTabAt(position);
        if (tab != null && headerTab != null) {
            mTabLayout.removeOnTabSelectedListener(mTabSelectedListener);
            mHeaderTabLayout.removeOnTabSelectedListener(mTabSelectedListener);
            tab.select();
            headerTab.select();
            mTabLayout.addOnTabSelectedListener(mTabSelectedListener);
            mHeaderTabLayout.addOnTabSelectedListener(mTabSelectedListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacks(mRetryLessonRunnable);
        }
        SingletonCommon.startLessonTimer = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because onPause always sets mStoppedFetch, only the first resume after init runs the
        // full fetch; later resumes just clear the flag and rely on the periodic refresh.
        if (!mStoppedFetch) {
            fetch();
            checkSmsAuth(null);
        } else {
            mStoppedFetch = false;
        }
        // Runs once after returning from the lesson screen; the flag is cleared before the review
        // opens and the lesson data is cleared after.
        if (mPerformedLesson) {
            Repro.track("【完了】退室");
            mPerformedLesson = false;
            LessonDataManager lessonDataManager = LessonDataManager.getInstance();
            // For disconnection patterns 6, 7 and 8 no review is opened and startLessonTimer is
            // left set, so the check just below calls startLesson again.
            if (LessonVideoHandler.disconnectionPattern != 6 && LessonVideoHandler.disconnectionPattern != 7 && LessonVideoHandler.disconnectionPattern != 8 && lessonDataManager.getTeacher() != null) {
                SingletonCommon.startLessonTimer = false;
                LessonReviewActivity.startLessonReviewActivity(this, lessonDataManager.getChatHash(), lessonDataManager.getTeacher().getId(), lessonDataManager.getTeacher().getEnglishName(), lessonDataManager.getTeacher().getIconImageUrl(), lessonDataManager.getTextBook().getCategoryName() + "\n" + lessonDataManager.getTextBook().getTitle(), lessonDataManager.getTextBook().getIconImageUrl(), false, lessonDataManager.getTeacher().isFavorited());
            }
            lessonDataManager.clearLessonData();
        }
        Log.d("alnotra", "STARTLESSON FLAG: " + (SingletonCommon.startLessonTimer ? "true" : "false"));
        // The flag is set by goToLessonActivity. It is only still true here when the review branch
        // above did not clear it.
        if (SingletonCommon.startLessonTimer) {
            startLesson();
            SingletonCommon.startLessonTimer = false;
        }
        // Posted on every resume and removed in onPause, so only one ticker chain runs.
        if (mHandler != null) {
            mHandler.postDelayed(mRunnable, HANDLER_INTERVAL);
        }
        // Campaigns deferred by the finish-lesson dialog are fetched here if no textbook selection
        // cleared the flag first.
        if (mIsShowCampaignAfterTextbookSelect) {
            mIsShowCampaignAfterTextbookSelect = false;
            fetchCampaign();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
        stoppedFetch();
    }

    /**
     * Turns the album one page forward and wraps from the last page to the first. Skipped when the
     * album has been scrolled out of view.
     */
    private void showNextAlbum() {
        DebugLog.d("mRunnable: showNextAlbum");
        if (mScrollView == null || mTabLayout == null || mHeaderView == null || mAlbumViewPager == null) {
            return;
        }
        // Once the scroll has passed the tab bar, the album is off screen and is left alone.
        if (mScrollView.getScrollY() >= mTabLayout.getY() - mHeaderView.getHeight()) {
            return;
        }
        // With 3 pages, index 2 wraps to 0 with a smooth scroll; otherwise it moves to the next
        // index.
        if (mAlbumViewPager.getCurrentItem() == mAlbumAdapter.getCount() - 1) {
            mAlbumViewPager.setCurrentItem(0, true);
        } else {
            mAlbumViewPager.setCurrentItem(mAlbumViewPager.getCurrentItem() + 1, true);
        }
    }

    /**
     * One-second ticker. Every 30 ticks it refreshes the teacher quietly; every 5 ticks since the
     * last touch it turns the album page. It only reposts itself while the fragment is visible.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLog.d("Runnable");
            mReloadInterval++;
            if (mReloadInterval >= RELOAD_INTERVAL) {
                mReloadInterval = 0;
                DebugLog.d("mRunnable: fetchTeacherDetail");
                fetchTeacherDetail();
            }
            mAlbumInterval++;
            if (mAlbumInterval >= ALBUM_INTERVAL) {
                mAlbumInterval = 0;
                showNextAlbum();
            }
            // If the fragment is not visible at this tick the chain ends; onResume starts a new
            // one.
            if (isVisible()) {
                mHandler.postDelayed(mRunnable, HANDLER_INTERVAL);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The photo popup returns the page the user ended on; the album jumps there without
        // animation and the auto-advance count restarts.
        if (requestCode == CustomActivity.IntentCode.PHOTO_POPUP && resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                int selectPosition = intent.getIntExtra("select_position", -1);
                if (selectPosition != -1) {
                    mAlbumViewPager.setCurrentItem(selectPosition, false);
                    mAlbumInterval = 0;
                }
            }
        }

        if (requestCode == CustomActivity.IntentCode.SELECT_TEXTBOOK && resultCode == Activity.RESULT_OK) {
            fetch();
        }

        // Request 10111 reloads the page on RESULT_OK and then always goes on to the app-review
        // prompt.
        if (requestCode == 10111) {
            if (resultCode == Activity.RESULT_OK) {
                fetch();
            }
            showAppReviewDialog();
        } else if (requestCode == CustomActivity.IntentCode.REVIEW_LESSON && mTeacher != null) {
            // After a Callan lesson the finish dialogs are skipped and only the app-review prompt
            // follows.
            if (mPerformedCallanLesson) {
                mPerformedCallanLesson = false;
                showAppReviewDialog();
                return;
            }

            // isSapuriUser() accounts get their own after-lesson dialog; on close it may chain
            // into the recommended-teacher dialog.
            if (UserDataManager.getInstance().isSapuriUser()) {
                SapuriAfterLessonDialogFragment sapuriFragment = new SapuriAfterLessonDialogFragment();
                sapuriFragment.setDialogDismiss(new SapuriAfterLessonDialogFragment.DialogDismiss() {

                    @Override
                    public void onDialogClose() {
                        // Shown only for the user's first lesson started with the lesson button.
                        // The first-lesson flag is cleared right after, so it appears once.
                        if (getContext() != null
                                && UserDataManager.getInstance().getUser() != null
                                && UserDataManager.getInstance().getUser().isFirstLesson()
                                && isSuddenLesson) {
                            SapuriRecommendedTeacherDialogFragment dialogFragment = new SapuriRecommendedTeacherDialogFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString(SapuriRecommendedTeacherDialogFragment.ARGS_TITLE, getString(R.string.sapuri_modal_next_lessson_title));
                            bundle.putString(SapuriRecommendedTeacherDialogFragment.ARGS_SUB_TITLE, getString(R.string.sapuri_modal_next_lessson_sub_title));
                            bundle.putString(SapuriRecommendedTeacherDialogFragment.ARGS_BUTTON_TEXT, getString(R.string.sapuri_modal_next_lessson_find_another_teacher));
                            bundle.putBoolean(SapuriRecommendedTeacherDialogFragment.ARGS_IS_SHOW_FOOTNOTE, false);
                            dialogFragment.setArguments(bundle);

                            dialogFragment.setButtonInterface(new SapuriRecommendedTeacherDialogFragment.ButtonInterface() {

                                @Override
                                public void onClick() {
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        getActivity().finish();
                                        Intent intent = new Intent(getActivity(), MainActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(intent);
                                        getActivity().overridePendingTransition(0, 0);
                                    }
                                }
                            });

                            dialogFragment.show(getFragmentManager(), "sapuri_recommended_teacher");
                            if (UserDataManager.getInstance().getUser() != null) {
                                UserDataManager.getInstance().getUser().setIsFirstLesson(false);
                            }
                        }
                    }
                });
                sapuriFragment.show(getChildFragmentManager(), "FinishLesson");
            } else {
                // Two choices: index 0 goes to the app-review prompt, any other index opens
                // textbook selection and defers the campaigns until a textbook is picked.
                ArrayList<String> textList = new ArrayList<>();
                textList.add(getString(R.string.dialog_finish_lesson_cancel));
                textList.add(getString(R.string.dialog_finish_lesson_change));
                ItemsWithMessageDialogFragment.createDialog(getString(R.string.dialog_finish_lesson_title), getString(R.string.dialog_finish_lesson_message), textList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            showAppReviewDialog();
                        } else {
                            mIsShowCampaignAfterTextbookSelect = true;
                            showTextBookSelect(null, 1, -1);
                        }
                    }
                }, 0).show(getChildFragmentManager(), "FinishLesson");
            }
        } else if (requestCode == 400 && resultCode == Activity.RESULT_OK) {
            // Request code 400 is the admission screen opened from the purchase dialogs; after a
            // successful admission the user is reloaded.
            reloadUserData();
        } else if (requestCode == CustomActivity.IntentCode.CAMPAIGN_POPUP && intent != null) {
            // A campaign screen returning extras asks to open its URL in a web page; one returning
            // none is done, so the next queued campaign is shown.
            if (intent.getExtras() != null) {
                String campaignUrl = intent.getStringExtra("campaign_url");
                WebFragment webFragment = new WebFragment();
                webFragment.setArguments(WebFragment.createUrlArguments(campaignUrl));
                showFragment(webFragment, true);
            } else {
                showCampaignDialog();
            }
        } else if (requestCode == CustomActivity.IntentCode.TEACHER_REVIEW && resultCode == Activity.RESULT_OK) {
            // A successful teacher review pops this page and reloads the one below. Outside
            // MainActivity, the hosting activity is finished instead.
            if (mMainActivityCallback != null) {
                mMainActivityCallback.backFragment(1, true);
                mMainActivityCallback.reloadFragment();
            }
            else if (getActivity() != null && !(getActivity() instanceof MainActivity)) {
                getActivity().finish();
            }
        }
    }

    /**
     * Shared by both tab bars. It syncs the selection, records the tapped position and
     * smooth-scrolls to that section, leaving the header height of space above it.
     */
    private final TabLayout.OnTabSelectedListener mTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            DebugLog.d("onTabSelected: " + tab.getPosition());
            int pos = tab.getPosition();

            setTabPosition(pos);
            mPushTabPosition = pos;

            // For example, with the tab bar at y 800, a header 150 high and the lesson anchor at
            // 1200, tab 1 scrolls to 1200 + 800 - 150 = 1850.
            switch (pos) {
                case 0:
                    mScrollView.smoothScrollTo(0, (int) (mTabLayout.getY() - mHeaderView.getHeight()));
                    break;
                case 1:
                    mScrollView.smoothScrollTo(0, (int) (mLessonDataAnchor.getY() + mTabLayout.getY() - mHeaderView.getHeight()));
                    break;
                case 2:
                    mScrollView.smoothScrollTo(0, (int) (mReviewAnchor.getY() + mTabLayout.getY() - mHeaderView.getHeight()));
                    break;
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        // Tapping the current tab scrolls to its section again.
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            onTabSelected(tab);
        }
    };

    /**
     * On each scroll, shows the pinned header tabs and name once the inline tab bar passes under
     * the header, then picks the tab whose section is in view.
     */
    private final ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            float scrolledHeight = mScrollView.getScrollY();
            float tabLayoutY = mTabLayout.getY() - mHeaderView.getHeight();

            // Same threshold as the tab scroll targets: tab bar Y minus header height.
            if (scrolledHeight < tabLayoutY) {
                mHeaderTabLayout.setVisibility(View.GONE);
                mHeaderTeacherNameView.setVisibility(View.GONE);
            } else {
                mHeaderTabLayout.setVisibility(View.VISIBLE);
                mHeaderTeacherNameView.setVisibility(View.VISIBLE);
            }
            // Sections are checked from the bottom up, so the first threshold passed wins; the
            // review threshold is tested even when there is no review tab.
            int pos = 0;
            if (mScrollView.getScrollY() >= mReviewAnchor.getY() + mTabLayout.getY() - mHeaderView.getHeight()) {
                pos = 2;
            } else if (mScrollView.getScrollY() >= mLessonDataAnchor.getY() + mTabLayout.getY() - mHeaderView.getHeight()) {
                pos = 1;
            }
            // During a tap-driven smooth scroll the selection is held until the scroll reaches the
            // tapped section. Matching positions clear the hold so manual scrolling updates the
            // tabs again.
            if (mTabLayout.getSelectedTabPosition() != pos) {
                if (mPushTabPosition == -1) {
                    setTabPosition(pos);
                }
            } else {
                mPushTabPosition = -1;
            }
        }
    };

    private void scrollToTop() {
    }

    /**
     * Reloads the user and updates the stored account type behind a progress dialog. On failure it
     * calls itself again, with a new progress dialog each time.
     */
    private void reloadUserData() {
        final UserDataManager userDataManager = UserDataManager.getInstance();
        final Dialog dialog = DialogUtils.createProgressDialog(getActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();
        userDataManager.requestFetchUser(getCustomActivity().getNetworkHelper(), new UserDataManager.Callback() {
            @Override
            public void finish(boolean isSuccess) {
                userDataManager.updateAccountType(getActivity());
                dialog.dismiss();
                if (!isSuccess) {
                    reloadUserData();
                }
            }
        });
    }

    /**
     * Shows the environment-check dialog at most once per user. It is skipped for logged-out
     * users, a paused activity, or a key already recorded as shown.
     */
    private void showEnvironmentCheckDialog() {
        if (getCustomActivity() == null || getCustomActivity().isPaused() || !NetworkHelper.isUserLoggedIn()) {
            return;
        }

        PreferencesManager preferencesManager = PreferencesManager.getInstance(getCustomActivity());
        User user = UserDataManager.getInstance().getUser();
        // Key per user id, for example user 42 gives "environment_check_modal_42"; with no user
        // loaded the id part is 0.
        String key = "environment_check_modal_" + (user != null ? user.getUserId() : 0);

        if (preferencesManager.isShowedScreen(key)) {
            return;
        }

        EnvCheckDialogFragment envCheckDialogFragment = new EnvCheckDialogFragment();
        envCheckDialogFragment.setIsAccessedFromTeacherDetails(true);
        envCheckDialogFragment.setMainActivityCallback(mMainActivityCallback);
        envCheckDialogFragment.show(getChildFragmentManager(), "dialog");
    }

    /**
     * Prompts for an app review once, only when the last teacher rating stored is 5 stars and the
     * "review" key is not yet recorded. Otherwise, or when paused, it goes straight to campaigns.
     * Both review answers lead on to fetchCampaign.
     */
    private void showAppReviewDialog() {
        if (getCustomActivity() != null && !getCustomActivity().isPaused()) {
            PreferencesManager preferencesManager = PreferencesManager.getInstance(getCustomActivity());
            String showedScreenKey = "review";
            if (preferencesManager.getTeacherReviewStar() == 5 && !preferencesManager.isShowedScreen(showedScreenKey)) {
                preferencesManager.setShowedScreen(showedScreenKey);
                new AppReviewDialogFragment().show(getChildFragmentManager(), "Review");
            } else {
                fetchCampaign();
            }
        } else {
            fetchCampaign();
        }
    }

    /**
     * Opens the store page and then goes on to the campaign queue like a cancel.
     */
    @Override
    public void startAppReview() {
        if (getCustomActivity() != null) {
            WebPopupActivity.startGooglePlay(getCustomActivity());
        }
        fetchCampaign();
    }

    @Override
    public void appReviewCancel() {
        fetchCampaign();
    }

    /**
     * Requests the current campaigns and replaces the queue. Nothing is shown when the response
     * has no "campaigns" array, and errors are ignored.
     */
    private void fetchCampaign() {
        if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null) {
            return;
        }
        getCustomActivity().getNetworkHelper().requestCampaign(getCustomActivity(), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                JSONArray campaignsArrays = result.optJSONArray("campaigns");
                if (campaignsArrays != null) {
                    mCampaignDataList = CampaignPopupData.createCampaignList(campaignsArrays);
                    showCampaignDialog();
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {

            }
        });
    }

    /**
     * Takes the head of the queue each time. Only entries with display timing 1 are shown; others
     * are dropped and the next one is tried. The dialog returns with request 330 and no extras,
     * which shows the next entry, so the queue drains one dialog at a time. A Twitter campaign
     * opens the lesson-record share screen, whose detail link is that campaign's page.
     */
    private void showCampaignDialog() {
        if (mCampaignDataList == null || mCampaignDataList.isEmpty() || getActivity() == null) {
            return;
        }
        CampaignPopupData campaignPopupData = mCampaignDataList.get(0);
        // The entry is removed before anything is shown, so a returning dialog never shows the
        // same campaign twice.
        mCampaignDataList.remove(0);
        if (campaignPopupData.getDisplayTiming() == 1) {
            Intent campaignIntent = new Intent(getActivity(), campaignPopupData.getType() == CampaignPopupData.TYPE_TWITTER ? ImageShareActivity.class : CampaignDialogActivity.class);
            campaignIntent.putExtra("web_url", campaignPopupData.getWebViewUrl());
            startActivityForResult(campaignIntent, CustomActivity.IntentCode.CAMPAIGN_POPUP);
            getActivity().overridePendingTransition(R.anim.alpha_enter, R.anim.no_change);
        } else {
            showCampaignDialog();
        }
    }

    /**
     * Confirms the report and then shows a finish message; no request is sent in this method.
     */
    private void reportTeacher() {
        if (getActivity() == null) {
            return;
        }
        String message = getString(R.string.dialog_report_teacher, mTeacher.getEnglishName());
        new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishReportTeacher();
            }
        }).setNegativeButton(R.string.common_cancel, null).show();
    }

    private void finishReportTeacher() {
        if (getActivity() == null) {
            return;
        }
        new AlertDialog.Builder(getActivity()).setMessage(R.string.dialog_report_teacher_finish).setPositiveButton(R.string.common_ok, null).show();
    }

    /**
     * Asks the server whether the user has passed SMS auth and stores the answer in
     * mFinishedSmsAuth and the Repro user profile. Logged-out, not-yet-loaded, free and
     * failed-settlement accounts are skipped; the optional callback always hears the outcome.
     */
    private void checkSmsAuth(final NetworkHelper.NetworkCallback callback) {
        if (!NetworkHelper.isUserLoggedIn()) {
            return;
        }
        User user = UserDataManager.getInstance().getUser();
        // The user must be loaded before its account type is read; in these early returns the
        // callback is never called.
        if (!UserDataManager.getInstance().isFetchedUser() || user.getAccountType().isFree() || user.getAccountType().isFailedSettlement() || getCustomActivity() == null) {
            return;
        }

        getCustomActivity().getNetworkHelper().isSmsAuthUser(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                if (result.optBoolean("isSmsAuthUser")) {
                    DebugLog.d("alnotra", "SMS Auth OK");
                    mFinishedSmsAuth = true;
                    ReproCustom.setStringUserProfile("SMS認証状況", "認証済");
                } else {
                    DebugLog.d("alnotra", "NO SMS Auth");
                    mFinishedSmsAuth = false;
                    ReproCustom.setStringUserProfile("SMS認証状況", "未完了");
                }
                if (callback != null) {
                    callback.finish(result);
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                if (callback != null) {
                    callback.error(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Syncs the heart icon with the teacher's favourite flag; nothing happens before the teacher
     * loads.
     */
    final void setFavoriteButton() {
        if (mTeacher == null) {
            return;
        }
        mFavoriteButton.setSelected(mTeacher.isFavorited());
    }

    /**
     * Logged-out users go to the welcome screen. Removing a favourite first asks for confirmation
     * through onConfirmButton. Adding one happens at once and a Snackbar offers to file the
     * teacher into a list.
     */
    private void pushFavoriteButton() {
        if (getCustomActivity() == null) {
            return;
        }

        if (!NetworkHelper.isUserLoggedIn()) {
            startActivity(new Intent(getActivity(), WelcomeActivity.class));
            getCustomActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
            return;
        }

        // The confirm dialog calls back onConfirmButton, which runs updateFavorite to remove the
        // teacher.
        if (mTeacher.isFavorited()) {
            CommonSelectionDialogFragment fragment = new CommonSelectionDialogFragment();
            Bundle args = new Bundle();
            args.putString("selection_dialog_title", getString(R.string.favorite_menu_delete_list_confirmation_title));
            args.putString("selection_dialog_message", getString(R.string.favorite_menu_delete_list_confirmation_message));
            args.putString("selection_dialog_confirm_button_title", getString(R.string.common_delete));
            fragment.setArguments(args);
            fragment.setCallback(this);
            fragment.show(getFragmentManager(), "commonSelectionDialog");
        } else {
            // The Snackbar action opens the list picker with the current lists and this teacher,
            // targeted back at this fragment.
            Snackbar snackBar;
            snackBar = Snackbar
                    .make(mCoordinatorLayout, R.string.favorite_teacher_added_to_favorites, Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.favorite_teacher_save_to_list), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            TeacherDetailCategoryListFragment categoryListFragment = new TeacherDetailCategoryListFragment();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("favorites_category_names_edit_list", mFavoritesList);
                            bundle.putSerializable("selected_teacher_category_list", mTeacher);
                            categoryListFragment.setTargetFragment(TeacherDetailFragment.this, 0);
                            categoryListFragment.setArguments(bundle);
                            categoryListFragment.show(getFragmentManager(), "teacherDetailCategoryListFragment");
                        }
                    })
                    .setActionTextColor(getColorResource(R.color.common_blue));

            View sbView = snackBar.getView();
            TextView textView = sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(getColorResource(R.color.common_white));
            snackBar.show();
            updateFavorite();
        }
    }

    /**
     * Flips the favourite flag locally first so the icon responds at once, then sends the new
     * value. The server's answer decides the liked-teacher cache update; on error the flag is
     * flipped back.
     */
    private void updateFavorite() {
        mTeacher.setFavorite(!mTeacher.isFavorited());
        setFavoriteButton();

        Animation pushAnimation = AnimationUtils.loadAnimation(getCustomActivity(), R.anim.button_push);
        mFavoriteButton.startAnimation(pushAnimation);


        // The value sent is the flag after the flip, for example true when the teacher was not a
        // favourite before.
        getCustomActivity().getNetworkHelper().updateTeacherFavorite(mTeacher.getId(), mTeacher.isFavorited(), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                // A "favorited" of 1 adds the teacher to the liked cache; any other value removes
                // it and shows the removal message.
                boolean isFavorite = result.optInt("favorited", 0) == 1;
                if (isFavorite) {
                    UserDataManager.getInstance().addLikeTeacher(mTeacher.getId());
                } else {
                    CommonSuccessDialogFragment fragment = new CommonSuccessDialogFragment();
                    Bundle args = new Bundle();
                    UserDataManager.getInstance().removeLikeTeacher(mTeacher.getId());
                    args.putString("success_dialog_title", getString(R.string.favorite_menu_deleted_from_the_list));
                    fragment.setArguments(args);
                    fragment.show(getFragmentManager(), "commonSuccessDialog");
                }
                setFavoriteButton();
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                // Reverts the earlier flip so the icon matches the server again.
                DialogUtils.showNetworkErrorDialog(getActivity());
                mTeacher.setFavorite(!mTeacher.isFavorited());
                setFavoriteButton();
            }
        });
    }

    /**
     * Opens a non-cancelable dialog for naming a new favourite list, targeted at this fragment.
     */
    @Override
    public void onSuccessOkay() {
        FavoriteListCreateDialogFragment fragment = new FavoriteListCreateDialogFragment();
        fragment.setTargetFragment(this, 0);
        fragment.setCancelable(false);
        fragment.show(getFragmentManager(), "favoriteListCreate");
    }

    /**
     * Creates a list with the given name and then adds this teacher to it. A failure shows the
     * duplicate-name message in a dialog targeted back here.
     */
    @Override
    public void onOkayButton(String listName) {
        getCustomActivity().getNetworkHelper().createTeacherList(listName, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                addUserToCreatedList();
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                CommonSuccessDialogFragment fragment = new CommonSuccessDialogFragment();
                Bundle args = new Bundle();
                args.putString("success_dialog_title", getString(R.string.favorite_menu_existing_message_list));
                fragment.setTargetFragment(TeacherDetailFragment.this, 0);
                fragment.setArguments(args);
                fragment.show(getFragmentManager(), "commonSuccessDialog");
            }
        });
    }

    /**
     * Same duplicate-name message as a failed create in onOkayButton.
     */
    @Override
    public void onListCreateError() {
        CommonSuccessDialogFragment fragment = new CommonSuccessDialogFragment();
        Bundle args = new Bundle();
        args.putString("success_dialog_title", getString(R.string.favorite_menu_existing_message_list));
        fragment.setTargetFragment(this, 0);
        fragment.setArguments(args);
        fragment.show(getFragmentManager(), "commonSuccessDialog");
    }

    /**
     * The new list already exists at this point, so only the teacher still has to be added.
     */
    @Override
    public void onListCreated() {
        addUserToCreatedList();
    }

    /**
     * Confirmation from the removal dialog opened by pushFavoriteButton; updateFavorite flips the
     * flag to not-favourite.
     */
    @Override
    public void onConfirmButton() {
        updateFavorite();
    }

    /**
     * Reloads the user's lists, then adds this teacher to the last list returned, passing 1 as the
     * action. On success it marks the teacher liked and names that list in a success dialog; both
     * errors are ignored.
     */
    private void addUserToCreatedList() {
        getCustomActivity().getNetworkHelper().requestTeacherList(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                if (mFavoritesList != null) {
                    mFavoritesList.clear();
                }
                JSONArray categoryNameArray = result.optJSONArray("category_list");
                for (int i = 0; i < categoryNameArray.length(); i++) {
                    try {
                        JSONObject jsonObject = categoryNameArray.getJSONObject(i);
                        FavoritesList favoritesList = new FavoritesList(jsonObject.optInt("id"), jsonObject.optString("category_name"));
                        mFavoritesList.add(favoritesList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The newly created list is the last one returned
                ArrayList<Integer> teacherIdList = new ArrayList<>();
                teacherIdList.add(mTeacher.getId());
                // Depends on the server listing the new list last; a different order would put the
                // teacher into another list.
                getCustomActivity().getNetworkHelper().manageTeacherList(mFavoritesList.get(mFavoritesList.size() - 1).getId(), teacherIdList, 1, new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject result) {
                        CommonSuccessDialogFragment fragment = new CommonSuccessDialogFragment();
                        Bundle args = new Bundle();
                        UserDataManager.getInstance().addLikeTeacher(mTeacher.getId());
                        args.putString("success_dialog_title", getString(R.string.favorite_menu_added_to_list, mFavoritesList.get(mFavoritesList.size() - 1).getListName()));
                        fragment.setArguments(args);
                        fragment.show(getFragmentManager(), "commonSuccessDialog");
                    }

                    @Override
                    public void error(String errorCode, String errorMessage) {
                    }
                });

            }

            @Override
            public void error(String errorCode, String errorMessage) {
            }
        });
    }

    /**
     * Guard chain before booking. It re-enters itself after async steps: loading the user, then
     * the SMS-auth check. It ends in a purchase or settlement dialog, the SMS screen, a limit or
     * coin dialog, the cancellation-rate warning, or the calendar.
     */
    private void pushReservationButton() {
        if (mTeacher == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        if (!NetworkHelper.isUserLoggedIn()) {
            startActivity(new Intent(getActivity(), WelcomeActivity.class));
            getActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
            return;
        }
        UserDataManager userDataManager = UserDataManager.getInstance();
        // The user must be loaded to read its account type. The method retries itself after the
        // load, or shows a network error when the load fails.
        if (!userDataManager.isFetchedUser()) {
            final Dialog dialog = DialogUtils.createProgressDialog(getActivity(), getCustomActivity().getNetworkHelper());
            dialog.show();
            userDataManager.requestFetchUser(getCustomActivity().getNetworkHelper(), new UserDataManager.Callback() {
                @Override
                public void finish(boolean isSuccess) {
                    dialog.dismiss();
                    if (isSuccess) {
                        pushReservationButton();
                    } else {
                        DialogUtils.showNetworkErrorDialog(getActivity());
                    }
                }
            });
            return;
        }
        final User user = userDataManager.getUser();
        // Free and failed-settlement accounts cannot book. The branch order picks the message:
        // purchase unavailable, company-card failure, individual payment failure, or the admission
        // offer.
        if (user.getAccountType().isFree() || user.getAccountType().isFailedSettlement()) {
            if (!NetworkHelper.canUsePurchase()) {
                if (getActivity() != null) {
                    DialogUtils.showNetworkErrorDialog(getActivity());
                }
            } else if (user.getAccountType().isCompanyCardFailedSettlement()) {
                new AlertDialog.Builder(getActivity()).setMessage(R.string.contract_status_unavailable_purchase).setPositiveButton(R.string.common_ok, null).show();
            } else if (user.getAccountType().isIndividualFailedSettlement()) {
                FailedPaymentDialogFragment dialogFragment = new FailedPaymentDialogFragment();
                dialogFragment.show(getChildFragmentManager(), "failed");
            } else {
                // Users who already used the free trial get the no-trial texts and no "later"
                // button; others get the resubscribe texts with a "later" option.
                int titleResourceId = userDataManager.userIsAlreadyUsedFreeTrial() ? R.string.dialog_go_admission_title_no_trial : R.string.sapuri_modal_resubscribe_title;
                int messageResourceId = userDataManager.userIsAlreadyUsedFreeTrial() ? R.string.dialog_go_admission_message_no_trial : R.string.sapuri_modal_resubscribe_details;
                int okResourceId = userDataManager.userIsAlreadyUsedFreeTrial() ? R.string.dialog_go_admission_ok_no_trial : R.string.go_to_registration;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(titleResourceId).setMessage(messageResourceId).setPositiveButton(okResourceId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), AdmissionActivity.class);
                        startActivityForResult(intent, 400);
                        getActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
                    }
                });
                if (!userDataManager.userIsAlreadyUsedFreeTrial()) {
                    builder.setNegativeButton(R.string.common_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
                builder.show();
            }
        } else {
            // The SMS answer is not known yet: it is requested behind a progress dialog, and the
            // method runs again once it arrives.
            if (mFinishedSmsAuth == null) {
                final Dialog dialog = DialogUtils.createProgressDialog(getActivity(), getCustomActivity().getNetworkHelper());
                dialog.show();
                checkSmsAuth(new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject result) {
                        dialog.dismiss();
                        pushReservationButton();
                    }

                    @Override
                    public void error(String errorCode, String errorMessage) {
                        dialog.dismiss();
                        DialogUtils.showNetworkErrorDialog(getActivity());
                    }
                });
            } else {
                // Users without SMS auth are sent to the phone-number screen instead of booking.
                if (!mFinishedSmsAuth) {
                    startActivity(new Intent(getActivity(), SmsAuthInputPhoneActivity.class));
                } else {
                    // Corporate accounts at their lesson limit get a dialog and cannot book.
                    if (user.isCorporateMaxLessonReached()) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.corporate_max_lessons_reached_title)
                                .setMessage(R.string.corporate_max_lessons_reached_message)
                                .setPositiveButton(R.string.common_ok, null).show();
                        mLessonButton.setEnabled(true);
                        return;
                    }

                    if (mTeacher == null) {
                        fetch();
                    } else {
                        // isSapuriUser() accounts need at least the teacher's coin price in their
                        // balance, for example 5 coins owned against a teacher price of 6 shows
                        // the shortage dialog.
                        if (UserDataManager.getInstance().isSapuriUser()) {
                            boolean isShortOfCoins = mTeacher.getCoin() > user.getCoin();
                            if (isShortOfCoins) {
                                CoinShortageSapuriDialogFragment dialogFragment = new CoinShortageSapuriDialogFragment();
                                dialogFragment.show(getChildFragmentManager(), "FinishLesson");
                            } else {
                                if (mTeacher.isShowCancellationAlert()) {
                                    showCancellationRate();
                                } else {
                                    processReservation();
                                }
                            }
                        } else {
                            if (mTeacher.isShowCancellationAlert()) {
                                showCancellationRate();
                            } else {
                                processReservation();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows this and last month's booking counts and cancellation rates. Its proceed button closes
     * the dialog and continues to the calendar.
     */
    private void showCancellationRate() {
        final CancellationRateDialogFragment dialogFragment = new CancellationRateDialogFragment();
        Bundle args = new Bundle();
        args.putInt("this_month_reservation_no", mTeacher.getThisMonthReservationCount());
        args.putInt("this_month_cancellation_rate", mTeacher.getThisMonthReservationCancelRate());
        args.putInt("last_month_reservation_no", mTeacher.getLastMonthReservationCount());
        args.putInt("last_month_cancellation_rate", mTeacher.getLastMonthReservationCancelRate());
        dialogFragment.setArguments(args);

        dialogFragment.setOnClickProceedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogFragment.dismiss();
                processReservation();
            }
        });
        dialogFragment.show(getChildFragmentManager(), "cancellationRate");
    }

    /**
     * Starts a fresh reservation for this teacher and opens the calendar. The page's textbook is
     * preset only when the teacher supports its badge.
     */
    private void processReservation() {
        ReservationDataManager reservationDataManager = ReservationDataManager.getInstance();
        reservationDataManager.clearAllData();

        TextBook textBook = mTextBookDataManager.getTextBookFromId(mTextbookId);
        reservationDataManager.setTeacher(mTeacher);
        if (textBook != null && mTeacher.getBadgeIdList().contains(textBook.getBadgeId())) {
            reservationDataManager.setTextBook(textBook);
        }

        ReservationCalendarFragment reservationCalendarFragment = new ReservationCalendarFragment();
        showFragment(reservationCalendarFragment, false);
    }

    /**
     * Non-forced reload: the user is only requested when it has not been loaded yet.
     */
    final void fetch() {
        fetch(false);
    }

    /**
     * The clicked cell's tag is the textbook category id set in updateTextBookList; login state is
     * passed as 1 or 0.
     */
    private final View.OnClickListener mOnTextBookSelect = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int textBookId = (int) view.getTag();
            int loginState = NetworkHelper.isUserLoggedIn() ? 1 : 0;
            showTextBookSelect(view, loginState, textBookId);
        }
    };

    /**
     * Opens the textbook list with no category preselected (-1).
     */
    private final View.OnClickListener mTextShowAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int loginState = NetworkHelper.isUserLoggedIn() ? 1 : 0;
            showTextBookSelect(view, loginState, -1);
        }
    };

    /**
     * Expands a clamped message to its full height over 250 ms and hides the button. INVISIBLE
     * keeps the button's space so the layout below does not jump.
     */
    private final View.OnClickListener mReadMoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() == null) {
                return;
            }
            final TextView messageView = v.getId() == R.id.teacherDetail_button_message_read_more ? mMessageTextView : mStaffMessageTextView;

            // The full height is measured with unlimited lines at most the screen width; the
            // animation then runs from the clamped height to that value.
            int initialHeight = messageView.getHeight();
            messageView.setMaxLines(Integer.MAX_VALUE);
            messageView.measure(View.MeasureSpec.makeMeasureSpec(ScreenUtils.getScreenWidth(getActivity()), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int targetHeight = messageView.getMeasuredHeight();

            ValueAnimator animator = ValueAnimator.ofInt(initialHeight, targetHeight);
            animator.setDuration(250);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (Integer) animation.getAnimatedValue();
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) messageView.getLayoutParams();
                    params.height = value;
                    messageView.setLayoutParams(params);
                }
            });
            // At the end the height goes back to WRAP_CONTENT so later text or size changes still
            // lay out normally.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) messageView.getLayoutParams();
                    params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    messageView.setLayoutParams(params);
                }
            });
            animator.start();

            v.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Toggles the first review between original and translation. A cached translation is reused;
     * otherwise one request is made, and the button is disabled while it runs so it cannot be sent
     * twice.
     */
    private final View.OnClickListener mReviewTranslateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final TeacherReview teacherReview = (TeacherReview) mReviewMessageTextView.getTag();
            if (teacherReview == null) {
                return;
            }
            if (!teacherReview.isShowingTranslateMessage()) {
                // A translation already fetched is shown without a new request.
                if (teacherReview.getTranslateMessage() != null) {
                    mReviewMessageTextView.setText(teacherReview.getTranslateMessage());
                    teacherReview.setIsShowingTranslateMessage(true);
                    mReviewTranslateButton.setText(R.string.common_show_original);
                    return;
                }
                if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null) {
                    return;
                }

                mReviewTranslateButton.setText(R.string.common_translation_in_progress);
                mReviewTranslateButton.setEnabled(false);
                getCustomActivity().getNetworkHelper().requestTranslate(teacherReview.getMessage(), "", "detail_page", teacherReview.getReviewId(), new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject result) {
                        mReviewTranslateButton.setEnabled(true);
                        // A response with "translated" false counts as a failure: the original
                        // stays, the button is reset and a network error is shown.
                        if (result.optBoolean("translated")) {
                            mReviewMessageTextView.setText(result.optString("phrase"));
                            teacherReview.setTranslateMessage(result.optString("phrase"));
                            teacherReview.setIsShowingTranslateMessage(true);
                            mReviewTranslateButton.setText(R.string.common_show_original);
                        } else {
                            teacherReview.setIsShowingTranslateMessage(false);
                            mReviewTranslateButton.setText(R.string.common_translate);
                            if (getActivity() != null) {
                                DialogUtils.showNetworkErrorDialog(getActivity());
                            }
                        }
                    }

                    @Override
                    public void error(String errorCode, String errorMessage) {
                        mReviewTranslateButton.setEnabled(true);
                        teacherReview.setIsShowingTranslateMessage(false);
                        mReviewTranslateButton.setText(R.string.common_translate);
                        if (getActivity() != null) {
                            DialogUtils.showNetworkErrorDialog(getActivity());
                        }
                    }
                });
            } else {
                mReviewMessageTextView.setText(teacherReview.getMessage());
                teacherReview.setIsShowingTranslateMessage(false);
                mReviewTranslateButton.setText(R.string.common_translate);
            }
        }
    };

    /**
     * Full page load. Prices must be loaded first, so the method fetches them and restarts itself.
     * Then teacher detail fills the view, and for logged-in users the textbook lists, favourite
     * lists, lesson history and keep memo load in parallel. Only the textbook chain decides when
     * loading ends and whether a forced lesson starts.
     */
    private void fetch(boolean force) {
        if (getCustomActivity() == null || getCustomActivity().isPaused()) {
            return;
        }
        UserDataManager userDataManager = UserDataManager.getInstance();

        final boolean isFetchedUser = userDataManager.isFetchedUser();
        // force reloads the user even if it was loaded already; the request runs in the background
        // with no callback.
        if (!isFetchedUser || force) {
            userDataManager.requestFetchUser(getCustomActivity().getNetworkHelper(), null);
        }

        // Only the forced-lesson flow blocks the screen with a progress dialog; normal loads just
        // show the loading button.
        final Dialog dialog = mForceLesson ? DialogUtils.createProgressDialog(getActivity(), getCustomActivity().getNetworkHelper()) : null;
        if (dialog != null) {
            dialog.show();
        }

        setLoading(true, false);

        NetworkHelper networkHelper = getCustomActivity().getNetworkHelper();
        final NetworkHelper helper = networkHelper;

        // Without a price list the coin texts cannot be built. The non-forced fetch() is rerun
        // after prices arrive, so force is not repeated; a price error only disables the lesson
        // button.
        if (PriceDataManager.getInstance().getPriceList() == null) {
            if (dialog != null) {
                dialog.dismiss();
            }
            PriceDataManager.getInstance().fetchPriceData(networkHelper, new DataManagerCallback() {
                @Override
                public void finish() {
                    fetch();
                }

                @Override
                public void error(String errorCode, String errorMessage) {
                    mLessonButton.setEnabled(false);
                }
            });
            return;
        }

        networkHelper.requestTeacherDetail(mTempTeacherId, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                // Live status is requested right away. The view is filled from the detail
                // response, and the status answer updates only the state icon and buttons when it
                // arrives.
                mTeacher = Teacher.createTeacherFromDetail(result);

                fetchTeacherStatus(mTeacher);
                updateTeacherDetailView();
                // Logged-out users get the page without textbook, list, history or memo data, and
                // loading ends here.
                if (!NetworkHelper.isUserLoggedIn()) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    setLoading(false, false);
                    return;
                }

                // Reservation textbooks are fetched only after textbook info. Loading ends only
                // when both succeed; either error marks the teacher offline and shows a network
                // error.
                mTextBookDataManager.fetchTextBookInfo(helper, new TextBookDataManager.DataManagerCallback() {
                    @Override
                    public void finish() {
                        mTextBookDataManager.fetchReservationTextbook(helper, new TextBookDataManager.DataManagerCallback() {
                            @Override
                            public void finish() {
                                setLoading(false, false);
                                mIsFirstLoading = false;
                                // A forced lesson runs once. If the teacher cannot take a lesson,
                                // the failure dialog offers the calendar with the page's textbook
                                // when the teacher supports it.
                                if (mForceLesson) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                    mForceLesson = false;
                                    if (mTeacher.canLesson()) {
                                        startLesson();
                                    } else {
                                        FailedLessonDialogFragment failedLessonDialogFragment = new FailedLessonDialogFragment();
                                        // Same reservation setup as processReservation.
                                        failedLessonDialogFragment.setOnClickListener(new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ReservationDataManager.getInstance().clearAllData();
                                                ReservationDataManager.getInstance().setTeacher(mTeacher);

                                                TextBook textBook = mTextBookDataManager.getTextBookFromId(mTextbookId);
                                                if (textBook != null && mTeacher.getBadgeIdList().contains(textBook.getBadgeId())) {
                                                    ReservationDataManager.getInstance().setTextBook(textBook);
                                                }

                                                ReservationCalendarFragment reservationCalendarFragment = new ReservationCalendarFragment();
                                                showFragment(reservationCalendarFragment, false);
                                            }
                                        });
                                        failedLessonDialogFragment.show(getChildFragmentManager(), "failed lesson");
                                    }
                                } else {
                                    showDialog();
                                }
                            }

                            @Override
                            public void error(String errorCode, String errorMessage) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                setLoading(false, true);
                                DialogUtils.showNetworkErrorDialog(getActivity());
                            }
                        });
                    }

                    @Override
                    public void error(String errorCode, String errorMessage) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        setLoading(false, true);
                        DialogUtils.showNetworkErrorDialog(getActivity());
                    }
                });

                // Refreshes the favourite lists for the Snackbar's list picker; errors leave the
                // old lists.
                if (getCustomActivity() != null) {
                    getCustomActivity().getNetworkHelper().requestTeacherList(new NetworkHelper.NetworkCallback() {
                        @Override
                        public void finish(JSONObject result) {
                            mFavoritesList.clear();
                            JSONArray categoryNameArray = result.optJSONArray("category_list");
                            for (int i = 0; i < categoryNameArray.length(); i++) {
                                try {
                                    JSONObject jsonObject = categoryNameArray.getJSONObject(i);
                                    FavoritesList favoritesList = new FavoritesList(jsonObject.optInt("id"), jsonObject.optString("category_name"));
                                    mFavoritesList.add(favoritesList);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                        @Override
                        public void error(String errorCode, String errorMessage) {
                        }
                    });
                }

                //レッスン履歴取得
                if (helper != null && !UserDataManager.getInstance().isSapuriUser()) {
                    // Requests this user's lesson history with this teacher.
                    // updateLessonHistoryView shows the newest entry.
                    helper.requestLessonHistory(null, null, 1, mTempTeacherId, true, false, new NetworkHelper.NetworkCallback() {
                        @Override
                        public void finish(JSONObject result) {
                            mLessonHistory = LessonHistory.createLessonHistoryList(result);
                            updateLessonHistoryView();
                        }

                        @Override
                        public void error(String errorCode, String message) {

                        }
                    });
                }

                //講師キープメモ取得
                if (helper != null && !UserDataManager.getInstance().isSapuriUser()) {
                    // The memo button is enabled on both success and error. An empty or missing
                    // "memo" object leaves the text and id unchanged.
                    helper.keepMemo(mTempTeacherId, false, new NetworkHelper.NetworkCallback() {
                        @Override
                        public void finish(JSONObject result) {
                            mMemoHistoryDetailBtn.setEnabled(true);
                            JSONObject jsonObject = result.optJSONObject("memo");
                            if (jsonObject != null && jsonObject.length() > 0) {
                                mKeepMemoId = jsonObject.optInt("lesson_id");
                                mMemoHistoryDetail.setText(jsonObject.optString("text", ""));
                            }
                        }

                        @Override
                        public void error(String errorCode, String errorMessage) {
                            mMemoHistoryDetailBtn.setEnabled(true);
                        }
                    });
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                setLoading(false, true);
                // A teacher who is unavailable or missing gets a blocking dialog that leaves the
                // page, or finishes a non-main host activity with "need_reload" set. Any other
                // error shows a network error.
                if ((errorCode.equals("teacher_not_available") || errorCode.equals("missing_teacher")) && getActivity() != null) {
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.common_error).setMessage(R.string.dialog_blocked_by_teacher_message).setNegativeButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mMainActivityCallback != null) {
                                mMainActivityCallback.backFragment(1, true);
                                mMainActivityCallback.reloadFragment();
                            }
                            else if (getActivity() != null && !(getActivity() instanceof MainActivity)) {
                                Intent finishIntent = new Intent();
                                finishIntent.putExtra("need_reload", true);
                                getActivity().setResult(Activity.RESULT_CANCELED, finishIntent);
                                getActivity().finish();
                            }
                        }
                    }).show();
                } else {
                    DialogUtils.showNetworkErrorDialog(getActivity());
                }
            }
        });
    }

    /**
     * Greys out and disables the header actions while loading and restores them after. An error
     * load marks the teacher as ERROR and OFFLINE. The lesson button is redrawn on every call.
     */
    final void setLoading(boolean isLoading, boolean isError) {
        if (isLoading) {
            mIsLoading = true;
            mReloadButton.setEnabled(false);
            mReloadButton.setAlpha(0.5F);
            mFavoriteButton.setEnabled(false);
            mFavoriteButton.setAlpha(0.5F);
            mHiddenButton.setEnabled(false);
            mHiddenButton.setAlpha(0.5F);
            mReportButton.setEnabled(false);
            mReportButton.setAlpha(0.5F);
        } else {
            mIsLoading = false;
            mReloadButton.setEnabled(true);
            mReloadButton.setAlpha(1.0F);
            mFavoriteButton.setEnabled(true);
            mFavoriteButton.setAlpha(1.0F);
            mHiddenButton.setEnabled(true);
            mHiddenButton.setAlpha(1.0F);
            mReportButton.setEnabled(true);
            mReportButton.setAlpha(1.0F);

            // Marks the teacher offline so the lesson button shows the error state instead of a
            // stale one.
            if (isError && mTeacher != null) {
                mTeacher.setButtonState(Teacher.ButtonState.ERROR);
                mTeacher.setState(Teacher.State.OFFLINE);
            }
        }
        updateTeacherStateView();
    }

    /**
     * Quiet refresh run by the ticker. It replaces the teacher and its status but does not redraw
     * the detail view. Afterwards it reloads the textbook lists and may show a state dialog, which
     * the already-shown flags limit to once each.
     */
    private void fetchTeacherDetail() {
        if (getCustomActivity() == null || getCustomActivity().isPaused()) {
            return;
        }
        setLoading(true, false);
        NetworkHelper networkHelper = getCustomActivity().getNetworkHelper();
        final NetworkHelper helper = networkHelper;
        networkHelper.requestTeacherDetail(mTempTeacherId, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                mTeacher = Teacher.createTeacherFromDetail(result);

                fetchTeacherStatus(mTeacher);

                if (!NetworkHelper.isUserLoggedIn()) {
                    setLoading(false, false);
                    return;
                }

                mTextBookDataManager.fetchTextBookInfo(helper, new TextBookDataManager.DataManagerCallback() {
                    @Override
                    public void finish() {
                        mTextBookDataManager.fetchReservationTextbook(helper, new TextBookDataManager.DataManagerCallback() {
                            @Override
                            public void finish() {
                                setLoading(false, false);
                                showDialog();
                            }

                            @Override
                            public void error(String errorCode, String errorMessage) {
                                setLoading(false, true);
                                DialogUtils.showNetworkErrorDialog(getActivity());
                            }
                        });
                    }

                    // A failed textbook-info load still ends loading normally and runs the state
                    // dialogs, unlike the full fetch.
                    @Override
                    public void error(String errorCode, String errorMessage) {
                        setLoading(false, false);
                        showDialog();
                    }
                });
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                setLoading(false, true);
            }
        });
    }

    /**
     * Fills every section from mTeacher: names, header actions, album, country, rating, coin
     * prices, message, pie chart, textbooks, features, hobbies, rating breakdown, staff message,
     * first review, recommended teachers and cancellation figures. Returns early when the activity
     * is destroyed or the teacher is missing.
     */
    private void updateTeacherDetailView() {
        if (getCustomActivity() == null || getCustomActivity().isDestroyed()) {
            return;
        }
        if (mTeacher == null) {
            return;
        }

        // The first successful load swaps the loading indicator for the content; later loads skip
        // this.
        if (mDataRootView.getVisibility() == View.GONE) {
            mDataIndicator.setVisibility(View.GONE);
            mDataRootView.setVisibility(View.VISIBLE);
        }

        mTeacherNameTextView.setText(mTeacher.getEnglishName());
        mTeacherNameSubTextView.setText(getString(R.string.teacher_detail_name_sub, mTeacher.getTranslateName(), mTeacher.getAge()));
        mHeaderTeacherNameView.setText(mTeacher.getEnglishName());

        // Favourites are clickable only once a teacher exists, since the listener is set here and
        // not in initViews.
        mFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pushFavoriteButton();
            }
        });

        mHiddenButton.setVisibility(NetworkHelper.isUserLoggedIn() ? View.VISIBLE : View.GONE);
        mHiddenButton.setSelected(mTeacher.isHidden());
        mHiddenView.setVisibility(mTeacher.isHidden() ? View.VISIBLE : View.GONE);

        setFavoriteButton();

        User user = UserDataManager.getInstance().getUser();
        SparseArray<String> priceList = PriceDataManager.getInstance().getPriceList();
        // Only logged-in users whose account allows reporting see the report button.
        mReportButton.setVisibility(NetworkHelper.isUserLoggedIn() && user != null && user.canReportTeacher() ? View.VISIBLE : View.GONE);

        // Album items come from the teacher's video and photos. Changing the data only takes
        // effect after notifyDataSetChanged.
        mAlbumAdapter.setAlbumDataList(AlbumData.createAlbumListTeacher(mTeacher));
        mAlbumAdapter.notifyDataSetChanged();

        showCountryData();

        mRatingBar.setRating(mTeacher.getRating());
        mRatingTextView.setText(mTeacher.getRatingString(getActivity()));
        mFavoriteCountTextView.setText(getString(R.string.teacherDetail_data_favorite_detail, mTeacher.getFavoriteCount()));
        mLessonCountTextView.setText(getString(R.string.teacherDetail_data_lessonCount_detail, mTeacher.getLessonCount()));
        mTeacherHistoryTextView.setText(mTeacher.getTeacherHistory());

        // The price list is keyed by coin amount. For a 5-coin teacher with an entry "500" the
        // text holds both values when purchase is enabled; otherwise only the coin count. A coin
        // amount with no entry leaves the old text.
        if (priceList != null) {
            if (priceList.get(mTeacher.getCoin()) != null) {
                if (NetworkHelper.canUsePurchase()) {
                    mReservationRequireCoinTextView.setText(getString(R.string.teacherDetail_data_coins_detail, mTeacher.getCoin(), priceList.get(mTeacher.getCoin())));
                    mCallanLessonRequireCoinTextView.setText(getString(R.string.teacherDetail_data_coins_detail, mTeacher.getCoin(), priceList.get(mTeacher.getCoin())));
                } else {
                    mReservationRequireCoinTextView.setText(getString(R.string.search_option_coin, mTeacher.getCoin()));
                    mCallanLessonRequireCoinTextView.setText(getString(R.string.search_option_coin, mTeacher.getCoin()));
                }
            }
        }

        // A Callan discount overwrites the Callan text set above with the Callan coin price; a
        // missing price becomes an empty string.
        if (mTeacher.isCallanDiscount()) {
            String callanPrice = "";
            if (priceList != null) {
                callanPrice = priceList.get(mTeacher.getCallanCoin());
                if (callanPrice == null) {
                    callanPrice = "";
                }
            }
            if (NetworkHelper.canUsePurchase()) {
                mCallanLessonRequireCoinTextView.setText(getString(R.string.teacherDetail_data_coins_detail, mTeacher.getCallanCoin(), callanPrice));
            } else {
                mCallanLessonRequireCoinTextView.setText(getString(R.string.search_option_coin, mTeacher.getCallanCoin()));
            }
        }
        // The instant-lesson row always shows 0 coins.
        mNowLessonRequireCoinTextView.setText(getString(R.string.search_option_coin, 0));

        mMessageTextView.setText(mTeacher.getMessage());
        mMessageTextView.setTag(mTeacher.getMessage());
        // Posted so it runs after layout. If the laid-out text equals the full message, ignoring
        // case, nothing was cut off and the read-more button is hidden.
        mMessageTextView.post(new Runnable() {
            @Override
            public void run() {
                if (mMessageTextView.getLayout() == null) {
                    return;
                }
                boolean isMessageEqual = mMessageTextView.getLayout().getText().toString().equalsIgnoreCase(mTeacher.getMessage());
                mMessageReadMoreButton.setVisibility(isMessageEqual ? View.INVISIBLE : View.VISIBLE);
            }
        });

        int lessonCount = mTeacher.getLessonCount();

        int nowLessonCount = mTeacher.getLessonNowCount();
        int reservationCount = mTeacher.getReservationCount();
        int selfLessonCount = mTeacher.getSelfLessonCount();

        Description description = new Description();
        description.setText("");
        mPieChart.setDescription(description);

        mPieChart.setEntryLabelColor(Color.TRANSPARENT);
        mPieChart.setOnTouchListener(null);
        mPieChart.setHoleRadius(68F);
        mPieChart.getLegend().setEnabled(false);
        // Slice order is reservation, instant, then self lessons, matching the three colours
        // below. Labels are empty and values hidden, so the counts appear only in the text views.
        List reservationVal = Arrays.asList(new Float[]{(float) reservationCount, (float) nowLessonCount, (float) selfLessonCount});

        List<String> mXLabels = Arrays.asList(new String[]{"", "", ""});

        List<PieEntry> values = new ArrayList<>();
        for (int i = 0; i < reservationVal.size(); i++) {
            values.add(new PieEntry((float) reservationVal.get(i), mXLabels.get(i)));
        }

        // Colours by index: orange for reservations, blue for instant lessons, green for self
        // lessons.
        int[] pieColor = {Color.rgb(239, 135, 12), Color.rgb(66, 133, 244), Color.rgb(32, 196, 128)};
        PieDataSet dataSet = new PieDataSet(values, "");

        dataSet.setColors(pieColor);
        dataSet.setDrawValues(false);
        PieData data = new PieData(dataSet);

        mPieChart.setData(data);
        mPieChart.invalidate();

        mPieChartLessonCountView.setText(getString(R.string.teacherDetail_lessonDetail_lessonCount, lessonCount));
        mPieChartReservationCountView.setText(getString(R.string.teacherDetail_lessonDetail_reservationCount, reservationCount));
        mPieChartNowLessonCountView.setText(getString(R.string.teacherDetail_lessonDetail_nowLessonCount, nowLessonCount));
        mPieChartSelfLessonCountView.setText(getString(R.string.teacherDetail_lessonDetail_selfLessonCount, selfLessonCount));

        // The show-all button counts the teacher's badge ids, including any whose category is not
        // found and so is not drawn.
        updateTextBookList();
        mTextBookShowAllButton.setText(getString(R.string.teacherDetail_lessonDetail_supportTextBook_all, mTeacher.getBadgeIdList().size()));

        // Both tag layouts are cleared first, so repeated loads do not pile up duplicate tags.
        mFeatureLayout.removeAllViews();
        ArrayList<String> features = mTeacher.getFeatures();
        if (features != null) {
            for (int i = 0; i < features.size(); i++) {
                String featureString = features.get(i);
                View featureView = mInflater.inflate(R.layout.view_feature, mFeatureLayout, false);
                TextView featureTV = featureView.findViewById(R.id.feature_textView_title);
                featureTV.setText(getString(R.string.teacher_detail_intro_features_item, featureString));
                featureView.setId(View.generateViewId());
                mFeatureLayout.addView(featureView);
            }
        }

        mHobbyLayout.removeAllViews();
        ArrayList<String> hobbies = mTeacher.getHobbies();
        if (hobbies != null) {
            for (int i = 0; i < hobbies.size(); i++) {
                String hobbyString = hobbies.get(i);
                TextView hobbyView = (TextView) mInflater.inflate(R.layout.view_hobby, mHobbyLayout, false);
                hobbyView.setText(getString(R.string.teacher_detail_intro_features_item, hobbyString));
                hobbyView.setId(View.generateViewId());
                mHobbyLayout.addView(hobbyView);
            }
        }

        if (getActivity() != null) {
            mRatingDetailTextView.setText(mTeacher.getRatingString(getActivity()));
        }

        // The breakdown needs five counts, index 0 for one star up to index 4 for five stars. For
        // counts 1, 1, 2, 6, 10 the total is 20 and five stars shows 10 * 100 / 20 = 50. With a
        // total of 0 the float division gives NaN and Math.round returns 0.
        ArrayList<Integer> ratingCount = mTeacher.getRatingStars();
        if (ratingCount.size() >= 5) {
            int total = ratingCount.get(0) + ratingCount.get(1) + ratingCount.get(2) + ratingCount.get(3) + ratingCount.get(4);
            int percent5 = Math.round(ratingCount.get(4) * 100 / (float) total);
            mRating5Count.setProgress(percent5);
            mRating5CountTextView.setText(getString(R.string.teacherDetail_review_rating_percent, percent5));

            int percent4 = Math.round(ratingCount.get(3) * 100 / (float) total);
            mRating4Count.setProgress(percent4);
            mRating4CountTextView.setText(getString(R.string.teacherDetail_review_rating_percent, percent4));

            int percent3 = Math.round(ratingCount.get(2) * 100 / (float) total);
            mRating3Count.setProgress(percent3);
            mRating3CountTextView.setText(getString(R.string.teacherDetail_review_rating_percent, percent3));

            int percent2 = Math.round(ratingCount.get(1) * 100 / (float) total);
            mRating2Count.setProgress(percent2);
            mRating2CountTextView.setText(getString(R.string.teacherDetail_review_rating_percent, percent2));

            int percent1 = Math.round(ratingCount.get(0) * 100 / (float) total);
            mRating1Count.setProgress(percent1);
            mRating1CountTextView.setText(getString(R.string.teacherDetail_review_rating_percent, percent1));
        }

        mStaffMessageTextView.setText(mTeacher.getStaffMessage());
        mStaffMessageTextView.setTag(mTeacher.getStaffMessage());
        // The review block shows the first review and is hidden when there is none. The tag stores
        // the review for the translate toggle.
        if (mTeacher.getFirstReview() != null) {
            TeacherReview firstReview = mTeacher.getFirstReview();
            mReviewMessageTextView.setText(firstReview.getMessage());
            mReviewMessageTextView.setTag(firstReview);
            mReviewDateTextView.setText(AppDateUtils.getStringFromDate(firstReview.getDate(), AppDateUtils.FORMAT_ID_YMD));
            mReviewRatingBar.setRating(firstReview.getRate());
            mReviewShowAllButton.setText(getString(R.string.teacherDetail_review_show_all, mTeacher.getCommentCount()));

            if (!UserDataManager.getInstance().isSapuriUser()) {
                mReviewLayoutView.setVisibility(View.VISIBLE);
            }
        } else {
            mReviewLayoutView.setVisibility(View.GONE);
        }

        // The "other teachers" block appears only when a textbook id was passed. The search uses
        // that textbook, and on failure the block is hidden.
        if (getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null && mTextbookId != -1) {
            SearchOption searchOption = new SearchOption(SearchOption.SearchType.Normal);

            TextBook textBook = mTextBookDataManager.getTextBookFromId(mTextbookId);
            if (textBook != null) {
                mRecommendTeacherTextView.setText(getString(R.string.teacherDetail_other_teather, textBook.getCategoryName()));

                searchOption.setTextbook(textBook);

                // The block becomes visible only when the search succeeds; updateTeacherList then
                // filters the results.
                getCustomActivity().getNetworkHelper().requestTeachersSearch(1, 2, searchOption.buildSearchOption(), "teacher_detail", 0, 0, new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject result) {
                        mTeacherLayoutView.setVisibility(View.VISIBLE);
                        ArrayList<Teacher> teacherList = Teacher.createTeacherList(result, Teacher.DataType.List);
                        updateTeacherList(teacherList);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage) {
                        mTeacherLayoutView.setVisibility(View.GONE);
                    }
                });
            }
            // The show-all handler looks up the textbook again at click time. It opens the teacher
            // list with the same title as this section.
            mTeacheShowAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextBook textBook = mTextBookDataManager.getTextBookFromId(mTextbookId);
                    if (textBook != null) {
                        TeacherListTopFragment fragment = new TeacherListTopFragment();
                        fragment.setArguments(TeacherListTopFragment.createArguments(textBook.getConnectId(), null, -1, mRecommendTeacherTextView.getText().toString()));
                        showFragment(fragment, true);
                    }
                }
            });
        } else {
            mTeacherLayoutView.setVisibility(View.GONE);
        }

        // Counts and rates are printed as plain integers with the same format for both months.
        mThisMonthReservationNoTextView.setText(getString(R.string.common_number_int, mTeacher.getThisMonthReservationCount()));
        mThisMonthCancellationRateTextView.setText(getString(R.string.common_number_int, mTeacher.getThisMonthReservationCancelRate()));
        mLastMonthReservationNoTextView.setText(getString(R.string.common_number_int, mTeacher.getLastMonthReservationCount()));
        mLastMonthCancellationRateTextView.setText(getString(R.string.common_number_int, mTeacher.getLastMonthReservationCancelRate()));

        mSapuriLessonCount.setText(getString(R.string.sapuri_lesson_count, mTeacher.getSapuriLessonCount()));
    }

    /**
     * Shows the date, course and textbook of the newest lesson and enables the detail button. With
     * no entries it shows the empty text and hides the button. Skipped once detached, since the
     * callback can arrive late.
     */
    private void updateLessonHistoryView() {
        if (getContext() == null || isDetached()) {
            return;
        }
        if (mLessonHistory != null && mLessonHistory.size() > 0 && mLessonHistory.get(0) != null) {
            String date = getString(R.string.teacher_lesson_history_lesson_date_time) + " " + AppDateUtils.getStringFromDate(mLessonHistory.get(0).getLessonDate(), AppDateUtils.FORMAT_ID_YMDEHMDASH);
            String course = getString(R.string.teacher_lesson_history_lesson_textbook) + " " + mLessonHistory.get(0).getTextbookCourseTitle() + "\n" + mLessonHistory.get(0).getTextBookName();
            mTeacherLessonHistoryDetail.setText(String.format("%1$s\n%2$s", date, course));
            mTeacherLessonHistoryDetailBtn.setEnabled(true);
            mTeacherLessonHistoryDetailBtn.setVisibility(View.VISIBLE);
        } else {
            mTeacherLessonHistoryDetail.setText(R.string.teacher_lesson_history_none);
            mTeacherLessonHistoryDetailBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the server to flip the teacher's hidden flag and applies the "hidden_flg" value it
     * returns. A response without that field is sent to the error handler.
     */
    private void changeHidden() {
        if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null || mTeacher == null) {
            return;
        }
        final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();
        getCustomActivity().getNetworkHelper().changeTeacherHidden(mTeacher.getId(), !mTeacher.isHidden(), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                // The local flag follows the server's 0 or 1, not the requested value.
                if (!result.isNull("hidden_flg")) {
                    dialog.dismiss();
                    if (getActivity() != null) {
                        mTeacher.setHidden(result.optInt("hidden_flg", 0) == 1);
                        new AlertDialog.Builder(getCustomActivity()).setTitle(R.string.common_check).setMessage(mTeacher.isHidden() ? R.string.dialog_hidden_add : R.string.dialog_hidden_remove).setPositiveButton(R.string.common_ok, null).show();
                        mHiddenButton.setSelected(mTeacher.isHidden());
                        mHiddenView.setVisibility(mTeacher.isHidden() ? View.VISIBLE : View.GONE);
                    }
                } else {
                    error("JSON_exception", "error");
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                dialog.dismiss();
                if (getActivity() != null) {
                    // Hiding fails while a reservation with this teacher is ongoing; that case
                    // gets its own message, and any other error shows a network error.
                    if (errorCode.equals("can_not_add_hidden_list_due_to_ongoing_reservation")) {
                        new AlertDialog.Builder(getCustomActivity()).setTitle(R.string.dialog_hidden_failed_title).setMessage(R.string.dialog_hidden_failed_message).setPositiveButton(R.string.common_ok, null).show();
                    } else {
                        DialogUtils.showNetworkErrorDialog(getActivity());
                    }
                }
            }
        });
    }

    /**
     * Fills nationality and residence names and flags. A null name shows the "none" text, and a
     * failed flag load shows the error image.
     */
    private void showCountryData() {
        if (!isAdded()) {
            return;
        }
        if (mTeacher.getNationalityName() == null) {
            mNationalityTextView.setText(R.string.common_number_none);
        } else {
            mNationalityTextView.setText(mTeacher.getNationalityName());
        }

        NetworkHelper.loadCacheableImage(getActivity(), mTeacher.getNationalityImageUrl(), mNationalityImageView, 0, R.drawable.img_country_error);

        if (mTeacher.getResidencyName() == null) {
            mResidenceTextView.setText(R.string.common_number_none);
        } else {
            mResidenceTextView.setText(mTeacher.getResidencyName());
        }
        NetworkHelper.loadCacheableImage(getActivity(), mTeacher.getResidencyImageUrl(), mResidenceImageView, 0, R.drawable.img_country_error);
    }

    /**
     * Builds one cell per supported badge id; ids with no matching category are skipped. Each
     * cell's tag is the category id read by mOnTextBookSelect.
     */
    public void updateTextBookList() {
        LinearLayout container = mTextBookScrollView.findViewById(R.id.teacherDetail_container_textbook);
        container.removeAllViews();
        for (int i = 0; i < mTeacher.getBadgeIdList().size(); i++) {
            /** ALWAYS USE PARENT TO GET LAYOUTPARAMS IN TEXTBOOK SCROLLVIEW */
            View view = mInflater.inflate(R.layout.cell_textbook_simple, container, false);
            // Badge ids are read as Integer, so the list must hold boxed integers.
            TextBookCategory teacherTextBookCategory = TextBookDataManager.getInstance().getTextBookCategoryFromId((Integer) mTeacher.getBadgeIdList().get(i));
            if (teacherTextBookCategory != null) {
                TextView textView = view.findViewById(R.id.textBook_textView_title);
                final ImageView imageView = view.findViewById(R.id.textBook_imageView_thumbnail);
                final View background = view.findViewById(R.id.textBook_background);
                textView.setText(teacherTextBookCategory.getTitle());
                NetworkHelper.loadCacheableImage(getActivity(), teacherTextBookCategory.getIconImageUrl(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        if (getActivity() == null || isDetached()) {
                            return;
                        }
                        imageView.setImageResource(R.drawable.img_no_image_textbook);
                        background.setBackgroundColor(getResources().getColor(R.color.background_gray));
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (getActivity() == null || isDetached()) {
                            return;
                        }
                        imageView.setImageBitmap(loadedImage);
                        // The cell background takes the colour of pixel (1, 1) of the loaded image
                        // so the thumbnail blends into it.
                        background.setBackgroundColor(loadedImage.getPixel(1, 1));
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
                view.setTag(teacherTextBookCategory.getId());
                view.setOnClickListener(mOnTextBookSelect);
                container.addView(view);
            }
        }
    }

    /**
     * Opens the textbook picker for this teacher. nowState is 1 for logged in and 0 otherwise, and
     * categoryId -1 preselects nothing. A pick clears the deferred-campaign flag and fetches
     * campaigns.
     */
    private void showTextBookSelect(View v, int nowState, int categoryId) {
        TextBookSelectFragment textBookSelectFragment = new TextBookSelectFragment();
        textBookSelectFragment.setDisplayType(0);
        textBookSelectFragment.setArguments(TextBookSelectFragment.createArguments(mTeacher, nowState, categoryId));
        textBookSelectFragment.setCallback(new TextBookSelectFragment.Callback() {
            @Override
            public void onSelectTextBook(TextBook textBook) {

                if (mIsShowCampaignAfterTextbookSelect) {
                    mIsShowCampaignAfterTextbookSelect = false;
                    fetchCampaign();
                }
            }
        });
        showFragment(textBookSelectFragment, v, false);
    }

    /**
     * Rebuilds the recommended row. It skips the teacher on this page, counselors, and teachers
     * who can give native instant lessons.
     */
    public void updateTeacherList(ArrayList<Teacher> teacherList) {
        if (teacherList == null || mTeacher == null) {
            return;
        }
        LinearLayout container = mTeacherScrollView.findViewById(R.id.container_teacher);
        container.removeAllViews();
        // Each skipped teacher extends the limit, so up to 10 teachers are shown
        int limit = 10;
        for (int i = 0; i < Math.min(teacherList.size(), limit); i++) {
            // For example, if 3 of the first 10 results are skipped, the limit rises to 13 while
            // results last, so up to 10 cells are still added.
            if (!teacherList.get(i).canNativeNowLesson() && !teacherList.get(i).isCounselor() && teacherList.get(i).getId() != mTeacher.getId()) {
                View view = mInflater.inflate(R.layout.cell_teacher, container, false);
                updateTeacherCell(view, teacherList.get(i));
                container.addView(view);
            } else {
                limit++;
            }
        }
    }

    /**
     * Fills a list cell and makes it open the matching detail page. The ranking badge is hidden
     * since this row is not ranked.
     */
    private void updateTeacherCell(View v, Teacher teacher) {
        TextView rankingView = v.findViewById(R.id.teacherList_text_ranking);
        ImageView thumbnailView = v.findViewById(R.id.teacherList_imageView_thumbnail);
        View favoriteView = v.findViewById(R.id.teacherList_imageView_favorite);
        View stateView = v.findViewById(R.id.teacherList_view_teacherState);
        TextView teacherNameView = v.findViewById(R.id.teacherList_textView_teacherName);
        TextView scoreView = v.findViewById(R.id.teacherList_textView_rate);
        TextView lessonCountView = v.findViewById(R.id.teacherList_textView_lessonCount);
        TextView countryView = v.findViewById(R.id.teacherList_textView_country);
        ImageView countryIconView = v.findViewById(R.id.teacherList_imageView_country);

        if (getActivity() == null) {
            return;
        }

        rankingView.setVisibility(View.GONE);
        teacherNameView.setText(teacher.getName());
        scoreView.setText(teacher.getRatingString(getActivity()));
        lessonCountView.setText(teacher.getLessonCountText(getActivity()));

        stateView.setBackgroundResource(teacher.getStateIconResId());
        favoriteView.setSelected(teacher.isFavorited());

        NetworkHelper.loadCacheableImage(getActivity(), teacher.getIconImageUrl(), thumbnailView, 0, 0, R.drawable.img_no_image);

        showCountryView(teacher, countryView, countryIconView);

        v.setTag(teacher);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                Teacher teacher = (Teacher) v.getTag();
                TextBook textBook = mTextBookDataManager.getTextBookFromId(mTextbookId);
                if (teacher != null) {
                    CustomFragment detailFragment;
                    // Counselors open their own detail page; teachers open this page again with no
                    // forced lesson but the same textbook.
                    if (teacher.isCounselor()) {
                        detailFragment = new CounselorDetailFragment();
                        detailFragment.setArguments(CounselorDetailFragment.createArguments(false));
                    } else {
                        detailFragment = new TeacherDetailFragment();
                        detailFragment.setArguments(TeacherDetailFragment.createArguments(teacher, false, textBook));
                    }
                    showFragment(detailFragment, false);
                }
            }
        });
    }

    /**
     * Without both a flag URL and a country name, the cell shows the "none" text and the error
     * flag.
     */
    private void showCountryView(Teacher teacher, TextView countryView, ImageView countryIconView) {
        if (teacher.getNationalityImageUrl() == null || teacher.getCountryName() == null) {
            countryView.setText(R.string.common_number_none);
            countryIconView.setImageResource(R.drawable.img_country_error);
            return;
        }
        countryView.setText(teacher.getCountryName());
        NetworkHelper.loadCacheableImage(getActivity(), teacher.getNationalityImageUrl(), countryIconView, 0, R.drawable.img_country_error);
    }

    /**
     * Shows at most one state dialog per call, chosen by priority: the user's lesson with another
     * teacher, an account busy on another device, then a shortened lesson. The last two are shown
     * once per page; the first only when no such dialog is showing.
     */
    private void showDialog() {
        if (getCustomActivity() == null || getCustomActivity().isPaused()) {
            return;
        }

        // Looks up the user's current lesson-time reservation and offers to open that teacher's
        // page. It checks after the async call that the fragment and activity still exist.
        if (mTeacher.getButtonState() == Teacher.ButtonState.LESSON_OTHER_TEACHER) {
            if (getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
                getCustomActivity().getNetworkHelper().requestReservationList(1, Teacher.ReservationState.LESSON_TIME, new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject result) {

                        if (getActivity() == null || isDetached()) {
                            return;
                        }
                        ArrayList<Teacher> reservationList = Teacher.createTeacherList(result, Teacher.DataType.Reservation);
                        if (reservationList == null || reservationList.size() <= 0) {
                            return;
                        }

                        final Teacher teacher = reservationList.get(0);
                        if (mOtherTeacherDialog != null && mOtherTeacherDialog.isShowing()) {
                            return;
                        }

                        if (getCustomActivity().isFinishing() || getCustomActivity().isDestroyed()) {
                            return;
                        }

                        mOtherTeacherDialog = new AlertDialog.Builder(getCustomActivity()).setTitle(R.string.dialog_reservation_lesson_other_teacher_title).setMessage(R.string.dialog_reservation_lesson_other_teacher_message).setPositiveButton(R.string.dialog_reservation_lesson_other_teacher_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (teacher == null || getActivity() == null || isDetached()) {
                                    return;
                                }

                                CustomFragment teacherDetailFragment;
                                // Avatars, counselors and regular teachers each have their own
                                // detail page.
                                if (teacher.isAvatar()) {
                                    teacherDetailFragment = new AvatarDetailFragment();
                                    teacherDetailFragment.setArguments(AvatarDetailFragment.createArguments(teacher.getAvatarId(), false, null));
                                } else if (teacher.isCounselor()) {
                                    teacherDetailFragment = new CounselorDetailFragment();
                                    teacherDetailFragment.setArguments(CounselorDetailFragment.createArguments(false));
                                } else {
                                    teacherDetailFragment = new TeacherDetailFragment();
                                    teacherDetailFragment.setArguments(TeacherDetailFragment.createArguments(teacher));
                                }
                                showFragment(teacherDetailFragment, true);
                            }
                        }).setNegativeButton(R.string.common_close, null).show();
                    }

                    @Override
                    public void error(String errorCode, String errorMessage) {

                    }
                });
            }

        } else if (mTeacher.getButtonState() == Teacher.ButtonState.OTHER_DEVICE && (mAlreadyShownDialog & ALREADY_SHOWN_DIALOG_OTHER_DEVICE) == 0) {
            // The bit is set before building the dialog, so it is not offered again even if there
            // is no activity to show it.
            mAlreadyShownDialog |= ALREADY_SHOWN_DIALOG_OTHER_DEVICE;
            if (getActivity() != null) {
                new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_not_possible_lesson_title).setMessage(R.string.dialog_account_on_air).setPositiveButton(R.string.dialog_lesson_force_end, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("alnotra", "forceLessonEnd");
                        forceLessonEnd();
                    }
                }).setNegativeButton(R.string.common_ok, null).show();
            }
        } else if ((mTeacher.canLesson() && mTeacher.getShortLessonReason() != null) && (mAlreadyShownDialog & ALREADY_SHOWN_DIALOG_SHORT_LESSON) == 0) {
            // Only shown when a lesson is possible but will be cut short; any reason other than
            // the two below shows nothing.
            mAlreadyShownDialog |= ALREADY_SHOWN_DIALOG_SHORT_LESSON;
            String shortLessonReason = mTeacher.getShortLessonReason();
            switch (shortLessonReason) {
                case "next_reservation":
                    // The lesson is said to end 4 minutes after the short-lesson time, for example
                    // 10:04 when that time is 10:00; both times are printed as hours and minutes.
                    String message = getString(R.string.dialog_next_reservation_message, AppDateUtils.getStringFromDate(new Date(mTeacher.getShortLessonDate().getTime() + 1000 * 60 * 4), AppDateUtils.FORMAT_ID_HM), AppDateUtils.getStringFromDate(mTeacher.getShortLessonDate(), AppDateUtils.FORMAT_ID_HM));
                    if (getActivity() != null) {
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_next_reservation_title).setMessage(message).setPositiveButton(R.string.common_ok, null).show();
                    }
                    break;
                case "outside_working_hours":
                    // Both placeholders get the same short-lesson time.
                    message = getString(R.string.dialog_outside_working_message, AppDateUtils.getStringFromDate(mTeacher.getShortLessonDate(), AppDateUtils.FORMAT_ID_HM), AppDateUtils.getStringFromDate(mTeacher.getShortLessonDate(), AppDateUtils.FORMAT_ID_HM));
                    if (getActivity() != null) {
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_outside_working_title).setMessage(message).setPositiveButton(R.string.common_ok, null).show();
                    }
                    break;
            }
        }
    }

    /**
     * Sets the state icon, the lesson button's background, text, colour and enabled state, and
     * whether the reservation button shows, all from the button state. LOADING replaces the
     * teacher's state while loading or before any teacher loads.
     */
    private void updateTeacherStateView() {
        if (!isAdded()) {
            return;
        }
        // LOADING hides the lesson button and shows the spinner in its place.
        Teacher.ButtonState buttonState = Teacher.ButtonState.LOADING;
        if (!mIsLoading && mTeacher != null) {
            buttonState = mTeacher.getButtonState();
        }
        if (mTeacher != null) {
            mStateButton.setBackgroundResource(mTeacher.getStateIconResId());
        }
        mLessonButton.setBackgroundResource(buttonState.getButtonResId());
        // The label comes from a string array indexed by the enum ordinal, so the array must
        // follow the enum's order.
        mLessonButton.setText(getResources().getStringArray(R.array.teacherDetail_state)[buttonState.ordinal()]);
        if (!NetworkHelper.canRegister() && buttonState == Teacher.ButtonState.NO_SIGN_IN) {
            mLessonButton.setText(R.string.teacherDetail_state_noLogin_noPurchase);
        }
        mLessonButton.setTextColor(getCustomActivity().getColorResource(buttonState.getButtonTextColorResId()));
        mLoadingButton.setVisibility(buttonState == Teacher.ButtonState.LOADING ? View.VISIBLE : View.GONE);
        mLessonButton.setVisibility(buttonState == Teacher.ButtonState.LOADING ? View.GONE : View.VISIBLE);
        mReservationButton.setVisibility(buttonState.isShowReserveButton() ? View.VISIBLE : View.GONE);
        mLessonButton.setEnabled(buttonState.isEnabled());
    }

    /**
     * Makes the default textbook the preselected one. After the user closes the confirmation, by
     * OK or by cancel, the page reloads so the button state uses it.
     */
    private void setFreeTalk() {
        final Dialog dialog = DialogUtils.createProgressDialog(getActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();
        mTextBookDataManager.setPreselectedTextBookDefault(getCustomActivity().getNetworkHelper(), new TextBookDataManager.DataManagerCallback() {
            @Override
            public void finish() {
                dialog.dismiss();
                new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_set_freetalk_title).setMessage(R.string.dialog_set_freetalk_message).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fetch();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        fetch();
                    }
                }).show();
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                dialog.dismiss();
                DialogUtils.showNetworkErrorDialog(getActivity());
            }
        });
    }

    /**
     * Guard chain before a lesson: login, loaded user, account type, camera and microphone
     * permissions, loaded teacher, SMS auth, reservation-only state, missing textbook badge,
     * availability, and another active device. Each failure shows its own screen or dialog. Only
     * then is the lesson requested and a retry scheduled.
     */
    final void startLesson() {
        if (getActivity() == null) {
            return;
        }

        if (!NetworkHelper.isUserLoggedIn()) {
            startActivity(new Intent(getActivity(), WelcomeActivity.class));
            getActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
            mLessonButton.setEnabled(true);
            return;
        }
        final UserDataManager userDataManager = UserDataManager.getInstance();
        final User user = userDataManager.getUser();
        if (user == null) {
            DialogUtils.showNetworkErrorDialog(getActivity());
            mLessonButton.setEnabled(true);
            return;
        }
        // Same purchase and settlement dialogs as pushReservationButton, after which the button is
        // enabled again.
        if (user.getAccountType().isFree() || user.getAccountType().isFailedSettlement()) {
            if (!NetworkHelper.canUsePurchase()) {
                if (getActivity() != null) {
                    DialogUtils.showNetworkErrorDialog(getActivity());
                }
                return;
            } else if (user.getAccountType().isCompanyCardFailedSettlement()) {
                new AlertDialog.Builder(getActivity()).setMessage(R.string.contract_status_unavailable_purchase).setPositiveButton(R.string.common_ok, null).show();
            } else if (user.getAccountType().isIndividualFailedSettlement()) {
                FailedPaymentDialogFragment dialogFragment = new FailedPaymentDialogFragment();
                dialogFragment.show(getChildFragmentManager(), "failed");
            } else {
                int titleResourceId = userDataManager.userIsAlreadyUsedFreeTrial() ? R.string.dialog_go_admission_title_no_trial : R.string.sapuri_modal_resubscribe_title;
                int messageResourceId = userDataManager.userIsAlreadyUsedFreeTrial() ? R.string.dialog_go_admission_message_no_trial : R.string.sapuri_modal_resubscribe_details;
                int okResourceId = userDataManager.userIsAlreadyUsedFreeTrial() ? R.string.dialog_go_admission_ok_no_trial : R.string.go_to_registration;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(titleResourceId).setMessage(messageResourceId).setPositiveButton(okResourceId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), AdmissionActivity.class);
                        startActivityForResult(intent, 400);
                        if (getActivity() != null) {
                            getActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
                        }
                    }
                });
                if (!userDataManager.userIsAlreadyUsedFreeTrial()) {
                    builder.setNegativeButton(R.string.common_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
                builder.show();
            }
            mLessonButton.setEnabled(true);
            return;
        }

        // Both runtime permissions and the write-settings permission are needed; if one is
        // missing, the permission screen opens instead.
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        if (!AppPermissionUtils.hasPermissions(getActivity(), permissions) || !AppPermissionUtils.canWriteSettings(getActivity())) {
            startActivity(new Intent(getActivity(), PermissionDialogActivity.class));
            getActivity().overridePendingTransition(R.anim.alpha_enter, R.anim.no_change);
            return;
        }

        if (mTeacher == null) {
            DialogUtils.showNetworkErrorDialog(getActivity());
            mLessonButton.setEnabled(true);
            fetch();
            return;
        }

        // These three states hand off to another flow: SMS auth, the booking chain, or the badge
        // dialog.
        if (mTeacher.getButtonState() == Teacher.ButtonState.NEED_SMS_AUTH) {
            startActivity(new Intent(getActivity(), SmsAuthInputPhoneActivity.class));
            return;
        }

        if (mTeacher.getButtonState() == Teacher.ButtonState.ONLY_RESERVATION) {
            pushReservationButton();
            return;
        }

        // The preselected textbook's badge is not supported by this teacher. Choice 0 opens
        // textbook selection and choice 1 switches to free talk.
        if (mTeacher.getButtonState() == Teacher.ButtonState.CHANGE_TEXTBOOK) {
            TextBook textBook = mTextBookDataManager.getPreSelectedTextBook();
            AbsentBadgeDialogFragment dialogFragment = new AbsentBadgeDialogFragment();

            SearchOptionDataManager searchOptionDataManager = SearchOptionDataManager.getInstance();
            String badgeName = searchOptionDataManager.findBadgeNameById(textBook.getBadgeId());

            Bundle args = new Bundle();
            args.putString("TextBookName", textBook.getTitle());
            args.putString("TextBookCategory", badgeName != null ? badgeName : textBook.getCategoryName());
            args.putBoolean("isCallan", textBook.isCallan());
            dialogFragment.setArguments(args);
            dialogFragment.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            showTextBookSelect(null, 1, -1);
                            break;
                        case 1:
                            setFreeTalk();
                            break;
                    }
                }
            });
            dialogFragment.show(getChildFragmentManager(), "Absent badge");
            mLessonButton.setEnabled(true);
            return;
        }

        // Even an available teacher is refused if the user's account is on air on another device.
        // That dialog can force-end the other lesson.
        if (!mTeacher.canLesson()) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_not_possible_lesson_title).setMessage(R.string.dialog_not_possible_lesson).setNegativeButton(R.string.common_ok, null).show();
            mLessonButton.setEnabled(true);
            return;
        } else if (mTeacher.getButtonState() == Teacher.ButtonState.OTHER_DEVICE) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_not_possible_lesson_title).setMessage(R.string.dialog_account_on_air).setPositiveButton(R.string.dialog_lesson_force_end, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("alnotra", "forceLessonEnd");
                    forceLessonEnd();
                }
            }).setNegativeButton(R.string.common_ok, null).show();
            mLessonButton.setEnabled(true);
            return;
        }

        // A reserved slot uses the reservation textbook, any other state the preselected one; if
        // the needed one is missing, the page reloads.
        TextBook textBook = mTeacher.getButtonState() == Teacher.ButtonState.RESERVED ? mTextBookDataManager.getReservationTextBook() : mTextBookDataManager.getPreSelectedTextBook();
        if (textBook == null) {
            DialogUtils.showNetworkErrorDialog(getActivity());
            mLessonButton.setEnabled(true);
            fetch();
            return;
        } else if (textBook.getChangeableRange() == 0) {
            textBook.setChangeableRange(mTextBookDataManager.getPreSelectedTextBook().getChangeableRange());
        }

        int accountType = user.getAccountType().getIndex();

        // This progress dialog is passed on to LessonDataManager and the video handler's timeout,
        // which take over closing it.
        final Dialog dialog = DialogUtils.createProgressDialog(getActivity());
        dialog.show();

        final NetworkHelper networkHelper = getCustomActivity().getNetworkHelper();
        // Registers this fragment so goToLessonActivity is called when the lesson is ready.
        SingletonCommon.getInstance().setLessonStartCallback(this);

        final TextBook lessonTextBook = textBook;

        networkHelper.requestStartLesson(mTeacher.getId(), accountType, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                String chatHash = result.optString("chat_hash", "");
                int onAirId = result.optInt("onair_id");
                int lessonCount = result.optInt("lesson_count");
                int lessonType = result.optInt("lesson_type");
                int reserveCoin = result.optInt("reserve_coin");
                boolean substitute_lesson = result.optBoolean("substitute_lesson", false);
                long lessonConSpeedInterval = result.optInt("lesson_connection_speed_interval", 0);
                LessonDataManager lessonDataManager = LessonDataManager.getInstance();

                lessonDataManager.setReserveCoin(reserveCoin);
                lessonDataManager.setSubstituteLesson(substitute_lesson);
                lessonDataManager.setLessonConSpeedInterval(lessonConSpeedInterval);

                // An empty "chat_hash" means no lesson was created; loading ends and the button is
                // enabled again.
                if (chatHash.equals("")) {
                    dialog.dismiss();
                    mLessonButton.setEnabled(true);
                    DialogUtils.showNetworkErrorDialog(getActivity());
                    return;
                }

                FlurryAgent.logEvent("Start_Lesson");

                if (getActivity() != null) {
                    SingletonCommon.setActivity(getActivity());
                    SingletonCommon.setContext(getActivity().getApplicationContext());
                }

                // Server info is stored for the lesson screen; its failure only logs.
                networkHelper.requestServerInfo(new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject result) {
                        SingletonCommon.setServerInfo(result);
                        System.out.println(result.optBoolean("is_using_skyway"));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage) {
                        Log.d("[Twilio Error]:", "Twilio api error: " + errorMessage);
                    }
                });

                // Hands teacher, textbook and room data to LessonDataManager, which will call
                // goToLessonActivity. The retry is posted 30 seconds later in case that call never
                // comes.
                LessonDataManager.getInstance().startLesson(mTeacher, lessonTextBook, chatHash, onAirId, lessonCount, lessonType, dialog);

                if (mHandler != null) {
                    mHandler.postDelayed(mRetryLessonRunnable, 30 * 1000);
                }
                mLessonVideoHandler.dialogTimeout(dialog);
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                dialog.dismiss();
                SingletonCommon.startLessonTimer = false;
                if (getActivity() == null) {
                    return;
                }
                mLessonButton.setEnabled(true);

                // Specific error codes get their own dialogs. status_mismatch_error reloads the
                // user and the page. The two plan-limit codes offer a plan change only when
                // purchase is enabled. Anything else offers booking instead while the activity is
                // active.
                if (errorCode.equals("user_sudden_lesson_time_limit")) {
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_heavy_user_title).setMessage(R.string.dialog_heavy_user_message).setPositiveButton(R.string.common_ok, null).show();
                } else if (errorCode.equals("status_mismatch_error")) {
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_mismatch_account_status_title).setMessage(R.string.dialog_mismatch_account_status_message).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            final Dialog progressDialog = DialogUtils.createProgressDialog(getActivity(), getCustomActivity().getNetworkHelper());
                            progressDialog.show();
                            UserDataManager.getInstance().requestFetchUser(getCustomActivity().getNetworkHelper(), new UserDataManager.Callback() {
                                @Override
                                public void finish(boolean isSuccess) {
                                    progressDialog.dismiss();
                                    fetch();
                                }
                            });
                        }
                    }).show();
                } else if (NetworkHelper.canUsePurchase() && (errorCode.equals("user_special_complimentary_plan_limit") || errorCode.equals("you_do_not_have_enough_coins_for_reservation"))) {
                    // The plan-limit code and the short-of-coins code get different messages in
                    // the same dialog.
                    RequireChangePlanDialogFragment changePlanDialog = new RequireChangePlanDialogFragment();
                    Bundle args = new Bundle();
                    args.putInt("string_resource", errorCode.equals("user_special_complimentary_plan_limit") ? R.string.dialog_require_change_plan_message_lesson : R.string.dialog_require_change_plan_message_purchase);
                    changePlanDialog.setArguments(args);

                    if (isAdded() && getActivity() != null) {
                        changePlanDialog.show(getChildFragmentManager(), "RequireChangePlan");
                    }
                } else if (getCustomActivity() != null && !getCustomActivity().isPaused() && !getCustomActivity().isDestroyed()) {
                    // The fallback offers the calendar for this teacher, without presetting a
                    // textbook.
                    FailedLessonDialogFragment failedLessonDialogFragment = new FailedLessonDialogFragment();
                    failedLessonDialogFragment.setOnClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ReservationDataManager.getInstance().clearAllData();
                            ReservationDataManager.getInstance().setTeacher(mTeacher);
                            ReservationCalendarFragment reservationCalendarFragment = new ReservationCalendarFragment();
                            showFragment(reservationCalendarFragment, false);
                        }
                    });
                    failedLessonDialogFragment.show(getChildFragmentManager(), "failed lesson");
                    mLessonButton.setEnabled(true);
                }
            }
        });
    }

    /**
     * Asks for the teacher's live status; the answer goes to updateTeacherStatus. On error only
     * the button is redrawn with the state it already had.
     */
    private void fetchTeacherStatus(Teacher teacher) {
        if (teacher == null || getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null) {
            return;
        }
        final Teacher newTeacher = teacher;
        getCustomActivity().getNetworkHelper().requestTeacherStatus(newTeacher.getId(), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                String reString = result.optString("response");
                updateTeacherStatus(reString, newTeacher);
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                updateTeacherStateView();
            }
        });
    }

    /**
     * Maps the status string to a teacher state and makes that teacher the current one. "0" to "3"
     * are offline, standby, preparing and lesson. Any other non-empty value means standby when its
     * user id matches the current user and lesson otherwise; an empty value leaves the state
     * unchanged.
     */
    private void updateTeacherStatus(String reString, Teacher teacher) {
        int status = -1;
        switch (reString) {
            case "0":
                status = 0;
                break;
            case "1":
                status = 1;
                break;
            case "2":
                status = 2;
                break;
            case "3":
                status = 3;
                break;

        }

        // For example "X:42" parses 42; if the logged-in user's id is 42 the teacher shows standby
        // for this user, otherwise in lesson.
        switch (status) {
            case 0:
                teacher.setState(Teacher.State.OFFLINE);
                break;
            case 1:
                teacher.setState(Teacher.State.STANDBY);
                break;
            case 2:
                teacher.setState(Teacher.State.PREPARING);
                break;
            case 3:
                teacher.setState(Teacher.State.LESSON);
                break;
            default:
                // Any other response carries a user id from the third character on
                if (reString.length() > 0) {
                    if (UserDataManager.getInstance().getUser() != null && UserDataManager.getInstance().getUser().getUserId() == Integer.parseInt(reString.substring(2))) {
                        teacher.setState(Teacher.State.STANDBY);
                    } else {
                        teacher.setState(Teacher.State.LESSON);
                    }
                }
                break;
        }

        // Replaces mTeacher even when a newer detail response has already arrived, since the
        // teacher passed in may be older.
        mTeacher = teacher;
        updateTeacherStateView();

        DebugLog.d("COMPARE DETAIL FINAL --->" + mTeacher.getEnglishName() + ">>>" + mTeacher.getState() + "-" + "-" + reString);
    }

    /**
     * Retries startLesson from the 30-second timer while no lesson screen has opened, the button
     * is enabled and fewer than 3 retries were made. Each retry schedules its own next check.
     */
    private Runnable mRetryLessonRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mPerformedLesson && mLessonButton.isEnabled() && mRetryCount < MAX_RETRY_COUNT) {
                startLesson();
                mRetryCount++;
            }
        }
    };

    /**
     * Called when the lesson is ready. It records the lesson date, closes the waiting dialog,
     * opens the lesson screen, sets the flags onResume reads on return, and stops further retries.
     */
    @Override
    public void goToLessonActivity() {
        ReproCustom.setDateUserProfile("最終受講日", AppDateUtils.getCurrentTimeFromDevice());
        LessonDataManager.getInstance().dismissDialog();
        startActivity(new Intent(getActivity(), LessonStartActivity.class));

        // startLessonTimer is cleared in onResume when the review opens; otherwise it stays set
        // and the lesson is started again.
        SingletonCommon.startLessonTimer = true;
        mPerformedLesson = true;
        mRetryCount = 0;
        if (mHandler != null) {
            mHandler.removeCallbacks(mRetryLessonRunnable);
        }

        TextBook textBook = LessonDataManager.getInstance().getTextBook();
        if (textBook != null && textBook.isCallan()) {
            mPerformedCallanLesson = true;
        }
    }

    /**
     * Current teacher for sub-fragments and the report button; null until the first successful
     * load.
     */
    @Override
    public Teacher getTeacher() {
        return mTeacher;
    }

    @Override
    public void requestFetch() {
        fetch();
    }

    /**
     * Called from onPause and by sub-fragments; it makes the next onResume skip its full fetch.
     */
    @Override
    public void stoppedFetch() {
        mStoppedFetch = true;
    }

    /**
     * Album pager with one image page per entry; the first entry is the video when the teacher has
     * one.
     */
    public class AlbumPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<AlbumData> mAlbumDataList = new ArrayList<>();

        public AlbumPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The list is replaced, not copied; the caller must call notifyDataSetChanged for the
         * pager to see it.
         */
        public void setAlbumDataList(ArrayList<AlbumData> albumDataList) {
            mAlbumDataList = albumDataList;
        }

        /**
         * Each page gets its image URL and a flag saying whether it is the video entry.
         */
        @Override
        public Fragment getItem(int position) {
            AlbumData data = mAlbumDataList.get(position);
            TeacherDetailAlbumFragment fragment = new TeacherDetailAlbumFragment();

            Bundle args = new Bundle();
            args.putString("image_url", data.getImageUrl());
            args.putBoolean("is_youtube", data.getType() == AlbumData.Type.Youtube);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            return mAlbumDataList.size();
        }

        /**
         * instantiateItem returns the page the FragmentPagerAdapter already attached at that
         * position, or creates it.
         */
        public TeacherDetailAlbumFragment findFragmentByPosition(ViewPager viewPager, int position) {
            return (TeacherDetailAlbumFragment) instantiateItem(viewPager, position);
        }

        /**
         * Empty titles keep the linked TabLayout indicators free of text.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    /**
     * Asks the server to end the lesson on the user's other device and reloads the page right
     * away, without waiting for the answer, which is only logged.
     */
    public void forceLessonEnd() {
        if (getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
            getCustomActivity().getNetworkHelper().forceLessonEnd(new NetworkHelper.NetworkCallback() {
                @Override
                public void finish(JSONObject result) {
                    Log.d("alnotra", "[forceLessonEnd]" + result.toString());
                }

                @Override
                public void error(String errorCode, String errorMessage) {
                    Log.d("alnotra", "[forceLessonEnd] error" + errorMessage);
                }
            });
            fetch();
        }
    }

    /**
     * Opens the tapped album item full screen. The video page goes to the video popup when the
     * device cannot play video in place. Otherwise the photo popup gets all URLs, the current
     * index and the pager's screen rectangle so it can animate from there.
     */
    @Override
    public void pushAlbumImage(Bitmap bitmap) {
        if (mTeacher == null) {
            return;
        }
        // Page 0 is the video page only when the teacher has a video; then the video tag is played
        // directly.
        if (!AppUtils.canPlayVideo(getActivity()) && mTeacher.hasVideo() && mAlbumViewPager.getCurrentItem() == 0) {
            startActivity(VideoPopupActivity.createIntent(getActivity(), mTeacher.getYoutubeTag(), false));
            return;
        }
        Intent intent = new Intent(getActivity(), PhotoPopupActivity.class);
        ArrayList<String> urlList = new ArrayList<>();
        // The video tag goes first so the popup's list lines up with the album's page indexes.
        if (mTeacher.hasVideo()) {
            urlList.add(mTeacher.getYoutubeTag());
        }
        if (mTeacher.getAlbumImageUrls() != null) {
            urlList.addAll(mTeacher.getAlbumImageUrls());
        }
        intent.putExtra("images", urlList);
        intent.putExtra("position", mAlbumViewPager.getCurrentItem());
        intent.putExtra("start_image_size", new int[]{bitmap.getWidth(), bitmap.getHeight()});

        // Rectangle as x, y, width, height. y subtracts the status bar height, for example a pager
        // at screen y 300 under a 60 px status bar gives 240.
        int[] viewPagerRect = new int[4];
        int[] windowPos = new int[2];
        mAlbumViewPager.getLocationOnScreen(windowPos);
        viewPagerRect[0] = windowPos[0];
        viewPagerRect[1] = windowPos[1] - ScreenUtils.getStatusBarHeight(getActivity());
        viewPagerRect[2] = mAlbumViewPager.getWidth();
        viewPagerRect[3] = mAlbumViewPager.getHeight();
        DebugLog.d("rect: " + viewPagerRect[0] + ", " + viewPagerRect[1] + ", " + viewPagerRect[2] + ", " + viewPagerRect[3] + ", ");

        intent.putExtra("start_rect", viewPagerRect);
        if (AppUtils.canPlayVideo(getActivity())) {
            intent.putExtra("youtube_tag", mTeacher.getYoutubeTag());
        }
        startActivityForResult(intent, CustomActivity.IntentCode.PHOTO_POPUP);
    }
}
