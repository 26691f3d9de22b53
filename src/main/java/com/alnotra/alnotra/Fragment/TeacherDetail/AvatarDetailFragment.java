/*
 * Shows the detail screen for one avatar teacher: an album pager that pages itself, two tabs (info
 * and reviews), and buttons to start a lesson, reserve, hide, reload and mark as favorite.
 * fetchDetail loads the teacher, then the reviews, and for logged-in users the user's own reviews,
 * textbook data and favorite lists. A handler then re-polls through the lighter fetchTeacherDetail
 * at an interval the server sets. The lesson button runs startALesson through login, plan,
 * permission and button-state gates before asking the server to start a lesson. goToLessonActivity
 * and onResume then carry the flow on to the post-lesson review, and onActivityResult chains
 * textbook change, app review and campaign popups. mTeacher is replaced on every fetch and read by
 * nearly every callback, and mIsLoading keeps two full loads from overlapping.
 */
package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonReviewActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonStartActivity;
import com.alnotra.alnotra.Activity.Login.AdmissionActivity;
import com.alnotra.alnotra.Activity.Login.WelcomeActivity;
import com.alnotra.alnotra.Activity.MainActivity;
import com.alnotra.alnotra.Activity.Popup.PhotoPopupActivity;
import com.alnotra.alnotra.Activity.Popup.SmsAuthInputPhoneActivity;
import com.alnotra.alnotra.Activity.Popup.VideoPopupActivity;
import com.alnotra.alnotra.Activity.Popup.WebPopupActivity;
import com.alnotra.alnotra.CustomView.NoSwipeViewPager;
import com.alnotra.alnotra.DataManager.LessonDataManager;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.ReservationDataManager;
import com.alnotra.alnotra.DataManager.SearchOptionDataManager;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.AbsentBadgeDialogFragment;
import com.alnotra.alnotra.Dialog.AppReviewDialogFragment;
import com.alnotra.alnotra.Dialog.CampaignDialogActivity;
import com.alnotra.alnotra.Dialog.CancellationRateDialogFragment;
import com.alnotra.alnotra.Dialog.CommonSelectionDialogFragment;
import com.alnotra.alnotra.Dialog.CommonSuccessDialogFragment;
import com.alnotra.alnotra.Dialog.EnvCheckDialogFragment;
import com.alnotra.alnotra.Dialog.FailedLessonDialogFragment;
import com.alnotra.alnotra.Dialog.FailedPaymentDialogFragment;
import com.alnotra.alnotra.Dialog.FavoriteListCreateDialogFragment;
import com.alnotra.alnotra.Dialog.ItemsWithMessageDialogFragment;
import com.alnotra.alnotra.Dialog.PermissionDialogActivity;
import com.alnotra.alnotra.Dialog.RequireChangePlanDialogFragment;
import com.alnotra.alnotra.Fragment.Bottom.TeacherDetailCategoryListFragment;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Popup.WebFragment;
import com.alnotra.alnotra.Fragment.Reservation.ReservationCalendarFragment;
import com.alnotra.alnotra.Fragment.TextSelect.TextBookSelectFragment;
import com.alnotra.alnotra.Handler.LessonVideoHandler;
import com.alnotra.alnotra.Model.AlbumData;
import com.alnotra.alnotra.Model.CampaignPopupData;
import com.alnotra.alnotra.Model.Favorites.FavoritesList;
import com.alnotra.alnotra.Model.ReproCustom;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Model.TeacherReview;
import com.alnotra.alnotra.Model.TextBook.TextBook;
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

import io.repro.android.Repro;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Child dialogs and fragments reach this screen through the callback interfaces it implements.
 * Some find it with setTargetFragment(this) and some with setCallback(this). Each callback method
 * below is one step in the favorite-list, lesson-start, album or app-review flow.
 */
public class AvatarDetailFragment extends CustomFragment implements
        SingletonCommon.LessonStartCallback,
        CommonSelectionDialogFragment.Callback,
        TeacherDetailCategoryListFragment.Callback,
        CommonSuccessDialogFragment.Callback,
        FavoriteListCreateDialogFragment.Callback,
        TeacherDetailAlbumFragment.Callback,
        AppReviewDialogFragment.Callback {

    /**
     * Number of album-runnable ticks without a touch before the album moves to the next page. With
     * the one-second tick below, the album advances about every 5 seconds.
     */
    private static final int ALBUM_INTERVAL = 5;
    /**
     * Delay in milliseconds between ticks of mAlbumRunnable, so each tick adds one to
     * mAlbumInterval.
     */
    private static final int ALBUM_HANDLER_INTERVAL = 1000;

    /**
     * The flags are powers of two so they can be OR-ed together in mAlreadyShownDialog. The
     * other-device flag makes showDialog show that dialog at most once per fragment instance.
     */
    private static final int ALREADY_SHOWN_DIALOG_OTHER_DEVICE = 1;
    private static final int ALREADY_SHOWN_DIALOG_ABSENT_BADGE = 2;
    private static final int ALREADY_SHOWN_DIALOG_SHORT_LESSON = 4;

    /**
     * The shared singleton also holds static lesson flags such as startLessonTimer, which this
     * class reads and clears in init, onResume, onDestroy and the lesson-start error path.
     */
    private SingletonCommon  mSingletonCommon = SingletonCommon.getInstance();

    /**
     * Replaced wholesale by fetchDetail and fetchTeacherDetail. It stays null until the first
     * detail response arrives, which is why the handlers check it before use.
     */
    private Teacher mTeacher;
    /**
     * Avatar child id taken from the arguments (-1 when absent). fetchDetail and copyIdAndReviews
     * reconcile it with the server's child id on every response.
     */
    private int mTemporaryStatusId;
    /**
     * Status string read by updateTeacherLampState. While it is null that method only refreshes
     * the views and leaves the teacher state alone.
     */
    private String mS3Status;

    /**
     * Three states: null means the SMS check has not answered yet, and true or false is the
     * server's answer stored by checkSmsAuth. reserveALesson runs the check and calls itself again
     * while the value is null.
     */
    private Boolean mFinishedSmsAuth = null;

    /**
     * The user's favorite lists. fetchTextBook and addUserToCreatedList clear and refill it.
     * addUserToCreatedList treats the last entry as the newest list.
     */
    private ArrayList<FavoritesList> mFavoritesList;

    private View mContainer;
    private NoSwipeViewPager mViewPager;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mAlbumViewPager;
    private TabLayout mAlbumIndicatorView;
    private Button mBtnLesson;
    private Button mBtnReserve;
    private ImageView mBtnHide;
    private ImageView mBtnReload;
    private ImageView mBtnFavorite;
    private TextView mTeacherName;
    private View mStatusView;
    private View mLoadingView;
    private View mAnchorView;
    private View mHiddenView;

    private int mTeacherId;
    private boolean mIsForceLesson;

    private int mTextbookId;

    private LessonVideoHandler mLessonVideoHandler;
    private Handler mHandler;
    private Handler mAlbumHandler;

    private TextBookDataManager mTextBookDataManager;
    private AlbumPagerAdapter mAlbumAdapter;

    /**
     * The two dialogs are kept so that repeated polling checks whether one is already showing
     * before building another.
     */
    private AlertDialog mOtherDeviceDialog;
    private AlertDialog mOtherTeacherDialog;
    private int mAlreadyShownDialog = 0;

    // While is lesson start
    private boolean mPerformedLesson;

    // Loading status
    private boolean mIsLoading;

    // 教材選択後にキャンペーンポップアップを表示するかどうか
    private boolean mIsShowCampaignAfterTextbookSelect;
    /**
     * Queue of campaign popups from fetchCampaign. showCampaignDialog removes entries from the
     * head one at a time.
     */
    ArrayList<CampaignPopupData> mCampaignDataList;

    /**
     * Polling delay in milliseconds for mRunnable. Each detail response overwrites it with its
     * "request_interval" value, or 10000 when the key is missing.
     */
    private int DETAIL_HANDLER_INTERVAL = 10000;
    /**
     * Tick counter for album auto-paging. It is reset by touches, by a photo-popup result and each
     * time it reaches ALBUM_INTERVAL.
     */
    private int mAlbumInterval = 0;

    private TextView mLessonMessage;

    /**
     * A value of -1 means "leave the key out". init then reads its own defaults: -1 for textbook
     * and temporary status, and 0 for a missing teacher_id, since Bundle.getInt defaults to 0. For
     * example, (12, -1, true, -1) yields a bundle holding only teacher_id=12 and
     * is_first_recommend=true.
     */
    public static Bundle createArguments(int teacherId, int temporaryStatusId, boolean isFirstRecommend, int textBookId) {
        Bundle args = new Bundle();

        if (teacherId != -1)
            args.putInt("teacher_id", teacherId);
        if (textBookId != -1) {
            args.putInt("textbook_id", textBookId);
        }
        if (temporaryStatusId != -1) {
            args.putInt("temporary_status_id", temporaryStatusId);
        }
        args.putBoolean("is_first_recommend", isFirstRecommend);

        return args;
    }

    /**
     * Returns null for a null teacher, and callers must handle that. When idChildAvatar is true
     * the teacher's avatar child id becomes the temporary status id. The textbook's connect id,
     * not its own id, becomes textbook_id, which processReservation later looks up.
     */
    public static Bundle createArguments(Teacher teacher, boolean isFirstRecommend, TextBook textBook, boolean idChildAvatar) {
        if (teacher == null) {
            return null;
        }

        return createArguments(teacher.getId(), idChildAvatar? teacher.getAvatarChildId() : -1, isFirstRecommend, textBook != null? textBook.getConnectId() : -1);
    }

    /**
     * The same as the four-argument form with no temporary status id, so init reads
     * temporary_status_id as -1.
     */
    public static Bundle createArguments(int teacherId, boolean isFirstRecommend, TextBook textBook) {
        return createArguments(teacherId, -1, isFirstRecommend, textBook != null? textBook.getConnectId() : -1);
    }

    /**
     * Stores the listener in the field inherited from CustomFragment. changeHidden calls it with
     * the teacher id after every hide or unhide response.
     */
    public void setAvatarBlockCallback(CustomFragment.AvatarCallback callback) {
        mAvatarCallback = callback;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Builds the view tree and wires listeners only. Data arrives later through fetchDetail,
        // which onResume calls.
        super.initViews(inflater, parent, savedInstanceState);

        mContainer = inflater.inflate(R.layout.fragment_character_detail, parent, false);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        mViewPager = mContainer.findViewById(R.id.viewPager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setSwipeEnabled(true);
        // A limit of 2 keeps both tab fragments alive beside the current one. That lets
        // setSupportedTextBooks and updateReviewFragment reach the page that is not showing.
        mViewPager.setOffscreenPageLimit(2);

        mBtnLesson = mContainer.findViewById(R.id.characterDetail_button_lesson);
        mBtnReserve = mContainer.findViewById(R.id.characterDetail_button_reservation);
        mBtnHide = mContainer.findViewById(R.id.characterDetail_button_hidden);
        mBtnReload = mContainer.findViewById(R.id.characterDetail_button_reload);
        mBtnFavorite = mContainer.findViewById(R.id.characterDetail_button_favorite);
        mTeacherName = mContainer.findViewById(R.id.characterDetail_textView_teacherName);
        mStatusView = mContainer.findViewById(R.id.state_icon);
        mLoadingView = mContainer.findViewById(R.id.characterDetail_indicator_loading);
        mAnchorView = mContainer.findViewById(R.id.snackbar_anchor);
        mHiddenView = mContainer.findViewById(R.id.characterDetail_view_hidden);
        mLessonMessage = mContainer.findViewById(R.id.lesson_time_message);

        mContainer.findViewById(R.id.characterDetail_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a synthetic back key-up to the activity so its own back handling decides
                // what to pop, rather than this fragment closing itself.
                if (getActivity() != null) getActivity().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        });

        // On a tablet, when this screen is the root fragment there is nothing to go back to, so
        // the back button is hidden. updateTeacherButtonState repeats this check on each refresh.
        if (mMainActivityCallback != null && mMainActivityCallback.isTabletLayout() && mMainActivityCallback.isRootFragment(this)) {
            mContainer.findViewById(R.id.characterDetail_button_back).setVisibility(View.GONE);
        }

        // Enabled only if the textbook manager is already set at this point.
        // updateTeacherButtonState later sets the enabled state from the teacher's button state on
        // every refresh.
        mBtnLesson.setEnabled(mTextBookDataManager != null);
        mBtnLesson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so a double tap cannot send two start requests. startALesson
                // re-enables it on its failure branches, and updateTeacherButtonState sets it
                // again on the next refresh.
                mBtnLesson.setEnabled(false);
                startALesson();
            }
        });
        mBtnReserve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled to block repeated taps. Every exit path of reserveALesson enables it
                // again.
                mBtnReserve.setEnabled(false);
                reserveALesson();
            }
        });
        mBtnHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing to confirm until the detail has loaded, because the message depends on
                // the teacher's current hidden flag.
                if (getCustomActivity() == null || mTeacher == null) return;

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
        });
        mBtnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reload button stays disabled until the detail callback or setLoading(false)
                // enables it again.
                view.setEnabled(false);
                fetchDetail();
            }
        });

        mBtnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushFavoriteButton();
            }
        });

        // Show tab layout.
        TabLayout tabLayout = mContainer.findViewById(R.id.tabLayout_top);
        // Tab titles come from SectionsPagerAdapter.getPageTitle, which reads them from a string
        // array by position.
        tabLayout.setupWithViewPager(mViewPager);

        mAlbumViewPager = mContainer.findViewById(R.id.characterDetail_viewPager_album);
        mAlbumIndicatorView = mContainer.findViewById(R.id.characterDetail_pageControl_album);

        mAlbumAdapter = new AlbumPagerAdapter(getChildFragmentManager());
        mAlbumViewPager.setAdapter(mAlbumAdapter);
        // The dot indicator follows the album pager. fetchDetail hides it when there are fewer
        // than two pages.
        mAlbumIndicatorView.setupWithViewPager(mAlbumViewPager);

        // The album height can only be computed once the pager has a measured width, so it is set
        // in a layout listener.
        setChangedInViewScreenSize();

        mAlbumViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // タッチ操作中は自動ページ送りのカウントをリセットする
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE || motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Any touch action resets the counter, so auto-paging waits a full
                    // ALBUM_INTERVAL ticks after the last touch. Returning false leaves the touch
                    // to the pager so swiping still works.
                    mAlbumInterval = 0;
                }
                return false;
            }
        });

        return mContainer;
    }

    @Override
    protected void init() {
        // Runs before any network callback fills these. fetchTextBook and addUserToCreatedList
        // assume mFavoritesList is non-null.
        mFavoritesList = new ArrayList<>();
        mTextBookDataManager = TextBookDataManager.getInstance();
        mLessonVideoHandler = new LessonVideoHandler(getActivity());

        mAlbumHandler = new Handler();
        mHandler = new Handler();

        mAlbumInterval = 0;

        // Clears static lesson flags so state left by an earlier lesson screen does not trigger
        // anything in this instance.
        SingletonCommon.lessonStartedStopAuto = false;
        SingletonCommon.startTimer = false;
        mPerformedLesson = false;

        if (getArguments() != null) {
            // Arguments come from createArguments. The defaults here match its -1 sentinels,
            // except teacher_id, which reads as 0 when missing.
            mTeacherId = getArguments().getInt("teacher_id");
            mIsForceLesson = getArguments().getBoolean("is_first_recommend", false);
            mTextbookId = getArguments().getInt("textbook_id", -1);
            mTemporaryStatusId = getArguments().getInt("temporary_status_id", -1);
        }

        UserDataManager userDataManager = UserDataManager.getInstance();
        // Both user requests fire without a callback. Later code reads their results through
        // UserDataManager and checks isFetchedUser.
        userDataManager.requestFetchTimeZone(getCustomActivity().getNetworkHelper(), null);

        if (!userDataManager.isFetchedUser()) {
            userDataManager.requestFetchUser(getCustomActivity().getNetworkHelper(), null);
        }

        showEnvironmentCheckDialog();
    }

    /**
     * Shows the environment check at most once per user. The preference key joins a fixed prefix
     * with the user id, so user 42 is checked under "environment_check_modal_42", and 0 is used
     * when no user is loaded yet. It does nothing when the activity is gone or paused, or when the
     * user is logged out.
     */
    private void showEnvironmentCheckDialog() {
        if (getCustomActivity() == null || getCustomActivity().isPaused()) {
            return;
        }

        if (!NetworkHelper.isUserLoggedIn()) {
            return;
        }

        PreferencesManager preferencesManager = PreferencesManager.getInstance(getCustomActivity());
        User user = UserDataManager.getInstance().getUser();

        int userId = user != null ? user.getUserId() : 0;
        if (preferencesManager.isShowedScreen("environment_check_modal_" + userId)) {
            return;
        }

        EnvCheckDialogFragment dialog = new EnvCheckDialogFragment();
        dialog.setIsAccessedFromTeacherDetails(true);
        dialog.setMainActivityCallback(mMainActivityCallback);
        dialog.show(getChildFragmentManager(), "dialog");
    }

    /**
     * Makes the album a 16:9 box: height = width * 9 / 16 in integer maths. On a tablet the height
     * is also capped at a third of the root height. For example, width 1080 gives 9720 / 16 = 607,
     * and on a tablet with a root height of 1500 the cap gives min(607, 500) = 500. The listener
     * removes itself after one pass, so each call resizes once.
     */
    private void setChangedInViewScreenSize() {
        ViewTreeObserver treeObserver = mAlbumViewPager.getViewTreeObserver();
        treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams params = mAlbumViewPager.getLayoutParams();
                params.height = mAlbumViewPager.getWidth() * 9 / 16;

                if (mMainActivityCallback != null && mMainActivityCallback.isTabletLayout()) {
                    params.height = Math.min(mAlbumViewPager.getWidth() * 9 / 16, (mRootContainerView.getHeight()/3));
                }

                mAlbumViewPager.setLayoutParams(params);

                mAlbumViewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Width changes with orientation, so the one-shot layout listener is registered again to
        // recompute the height.
        setChangedInViewScreenSize();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume reloads everything and restarts the detail poll from fetchDetail's callback,
        // because onPause removed the pending poll.
        fetchDetail();

        // Refreshes mFinishedSmsAuth so that reserveALesson usually finds an answer already there.
        checkSmsAuth(null);

        // goToLessonActivity sets this flag, so true here means the user is coming back from the
        // lesson screen.
        if (mPerformedLesson) {
            Repro.track("【完了】退室");

            mPerformedLesson = false;
            LessonDataManager lessonDataManager = LessonDataManager.getInstance();
            // Disconnection patterns 6, 7 and 8 skip the review screen, and so does missing
            // teacher data in the lesson manager. The review gets the teacher's name, icon and
            // favorite flag, plus the textbook category and title joined by a newline.
            if (LessonVideoHandler.disconnectionPattern != 6 &&
                    LessonVideoHandler.disconnectionPattern != 7 &&
                    LessonVideoHandler.disconnectionPattern != 8 &&
                    lessonDataManager.getTeacher() != null) {
                // Clearing the flag here stops the startLessonTimer check below from calling
                // startALesson again on this same resume.
                SingletonCommon.startLessonTimer = false;
                LessonReviewActivity.startLessonReviewActivity(this, lessonDataManager.getChatHash(), lessonDataManager.getTeacher().getId(), lessonDataManager.getTeacher().getEnglishName(), lessonDataManager.getTeacher().getIconImageUrl(), lessonDataManager.getTextBook().getCategoryName() + "\n" + lessonDataManager.getTextBook().getTitle(), lessonDataManager.getTextBook().getIconImageUrl(), false, lessonDataManager.getTeacher().isFavorited());
            }
            // Cleared only after the review screen's arguments are built, because they read the
            // teacher and textbook from this manager.
            lessonDataManager.clearLessonData();
        }

        Log.d("alnotra", "STARTLESSON FLAG: " + (SingletonCommon.startLessonTimer ? "true" :"false"));
        // When the flag is set, a lesson start runs on resume. It is cleared right after the call
        // so the next resume does not repeat it.
        if (SingletonCommon.startLessonTimer) {
            startALesson();
            SingletonCommon.startLessonTimer = false;
        }

        // Show campaign popup on displayTiming1.
        if (mIsShowCampaignAfterTextbookSelect) {
            mIsShowCampaignAfterTextbookSelect = false;
            fetchCampaign();
        }

        // The first album tick comes 5 seconds after resume. mAlbumRunnable then posts itself
        // every second while the fragment is visible.
        mAlbumHandler.postDelayed(mAlbumRunnable, 5000L);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the polling and auto-paging loops while paused. onResume starts the album loop
        // again, and fetchDetail starts the poll again.
        mHandler.removeCallbacks(mRunnable);
        mAlbumHandler.removeCallbacks(mAlbumRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // startLessonTimer is static, so it is cleared here to keep a destroyed screen's pending
        // auto-start from firing in a later instance.
        SingletonCommon.startLessonTimer = false;
    }

    /**
     * One tick per second: the counter goes up, and when it reaches ALBUM_INTERVAL (5) it resets
     * to 0 and the album advances. It stops posting itself once the fragment is no longer visible,
     * and onResume starts it again.
     */
    private Runnable mAlbumRunnable = new Runnable() {
        @Override
        public void run() {
            mAlbumInterval++;
            if (mAlbumInterval >= ALBUM_INTERVAL) {
                mAlbumInterval = 0;
                showNextAlbum();
            }
            if (isVisible()) mAlbumHandler.postDelayed(this, ALBUM_HANDLER_INTERVAL);
        }
    };

    /**
     * Polls the lighter fetchTeacherDetail. DETAIL_HANDLER_INTERVAL is read on every post, so a
     * new "request_interval" from the server takes effect on the next cycle.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            fetchTeacherDetail();
            if (isVisible()) mHandler.postDelayed(this, DETAIL_HANDLER_INTERVAL);
        }
    };

    /**
     * Moves to the next page and wraps from the last page to the first. With 3 pages the order is
     * 0, 1, 2, 0. getChildCount() > 0 skips paging until the pager holds at least one page view.
     */
    private void showNextAlbum() {
        DebugLog.d("mRunnable: showNextAlbum");
        if (mAlbumViewPager != null && mAlbumViewPager.getChildCount() > 0) {
            if (mAlbumViewPager.getCurrentItem() == mAlbumAdapter.getCount()-1) {
                mAlbumViewPager.setCurrentItem(0, true);
            } else {
                mAlbumViewPager.setCurrentItem(mAlbumViewPager.getCurrentItem() + 1, true);
            }
        }
    }

    /**
     * Reloads the user after returning from the admission screen and updates the stored account
     * type. On failure it calls itself again, showing a new progress dialog each time, until a
     * fetch succeeds.
     */
    private void reloadUserData() {
        final UserDataManager userDataManager = UserDataManager.getInstance();
        final Dialog progressDialog = DialogUtils.createProgressDialog(getActivity(), getCustomActivity().getNetworkHelper());
        progressDialog.show();
        userDataManager.requestFetchUser(getCustomActivity().getNetworkHelper(), new UserDataManager.Callback() {
            @Override
            public void finish(boolean success) {
                userDataManager.updateAccountType(getActivity());
                progressDialog.dismiss();

                if (!success) reloadUserData();
            }
        });
    }

    /**
     * Flips the teacher's hidden flag on the server and takes the new state from "hidden_flg" in
     * the response, where 1 means hidden. The avatar callback is told after every response so the
     * screen that opened this one can refresh.
     */
    private void changeHidden() {
        if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null || mTeacher == null) {
            return;
        }

        final Dialog progressDialog = DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper());
        progressDialog.show();

        getCustomActivity().getNetworkHelper().changeTeacherHidden(
                mTeacher.getId(),
                !mTeacher.isHidden(),
                new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject jsonObject) {
                        // isNull is true when the key is missing or JSON null. That case is passed
                        // to this callback's own error method, which dismisses the progress dialog
                        // and shows the network error.
                        if (!jsonObject.isNull("hidden_flg")) {
                            progressDialog.dismiss();

                            if (getActivity() != null) {
                                // The local flag follows the server's answer rather than the
                                // requested value.
                                mTeacher.setHidden(jsonObject.optInt("hidden_flg", 0) == 1);

                                new AlertDialog.Builder(getCustomActivity())
                                        .setTitle(R.string.common_check)
                                        .setMessage(mTeacher.isHidden() ? R.string.dialog_hidden_add : R.string.dialog_hidden_remove)
                                        .setPositiveButton(R.string.common_ok, null)
                                        .show();

                                mBtnHide.setSelected(mTeacher.isHidden());
                                mHiddenView.setVisibility(mTeacher.isHidden() ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            this.error("JSON_exception", "error");
                        }

                        // This runs after a success and after a routed error alike, so the caller
                        // is told even when the flag did not change.
                        if (mAvatarCallback != null && mTeacher != null)
                            mAvatarCallback.onAvatarDisplayChanged(mTeacher.getId());
                    }

                    @Override
                    public void error(String errorCode, String errorMessage) {
                        progressDialog.dismiss();

                        if (getActivity() != null) {
                            // The server refuses to hide a teacher while a reservation with them
                            // is still open, and this gets its own message. Every other error code
                            // shows the general network error.
                            if (errorCode.equals("can_not_add_hidden_list_due_to_ongoing_reservation")) {
                                new AlertDialog.Builder(getCustomActivity())
                                        .setTitle(R.string.dialog_hidden_failed_title)
                                        .setMessage(R.string.dialog_hidden_failed_message)
                                        .setPositiveButton(R.string.common_ok, null)
                                        .show();
                            } else {
                                DialogUtils.showNetworkErrorDialog(getActivity());
                            }
                        }
                    }
                });

    }

    private void setFavoriteButton() {
        if (mTeacher == null) return;
        // The selected look of the button mirrors mTeacher's local favorite flag, which
        // updateFavorite may change before the server answers.
        mBtnFavorite.setSelected(mTeacher.isFavorited());
    }

    /**
     *  お気に入りボタンを押したときの処理
     */
    private void pushFavoriteButton() {
        // Three outcomes. A logged-out user goes to the welcome screen. A favorite teacher gets a
        // delete confirmation whose confirm button reaches onConfirmButton and then
        // updateFavorite. Any other teacher is added at once, with a snackbar offering to save
        // them into a list.
        if (getCustomActivity() == null) return;
        if (!NetworkHelper.isUserLoggedIn()) {
            startActivity(new Intent(getActivity(), WelcomeActivity.class));
            getCustomActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
        } else if (mTeacher != null) {
            if (mTeacher.isFavorited()) {
                CommonSelectionDialogFragment commonSelectionDialogFragment = new CommonSelectionDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("selection_dialog_title", getString(R.string.favorite_menu_delete_list_confirmation_title));
                bundle.putString("selection_dialog_message", getString(R.string.favorite_menu_delete_list_confirmation_message));
                bundle.putString("selection_dialog_confirm_button_title", getString(R.string.common_delete));
                commonSelectionDialogFragment.setArguments(bundle);
                commonSelectionDialogFragment.setCallback(this);
                if (getFragmentManager() != null)
                    commonSelectionDialogFragment.show(getFragmentManager(), "commonSelectionDialog");
            } else {
                Snackbar snackBar = Snackbar.make(mAnchorView,
                        R.string.favorite_teacher_added_to_favorites,
                        Snackbar.LENGTH_LONG).setAction(getString(R.string.favorite_teacher_save_to_list), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TeacherDetailCategoryListFragment teacherDetailCategoryListFragment = new TeacherDetailCategoryListFragment();
                                Bundle bundle = new Bundle();
                                // Passes the favorite lists held when the action is tapped.
                                // fetchTextBook fills them during fetchDetail.
                                bundle.putSerializable("favorites_category_names_edit_list", mFavoritesList);
                                bundle.putSerializable("selected_teacher_category_list", mTeacher);
                                teacherDetailCategoryListFragment.setTargetFragment(AvatarDetailFragment.this,
                                        0);
                                teacherDetailCategoryListFragment.setArguments(bundle);
                                teacherDetailCategoryListFragment.show(getFragmentManager(), "teacherDetailCategoryListFragment");
                            }
                });
                snackBar.setActionTextColor(getColorResource(R.color.common_blue));
                View sbView = snackBar.getView();
                TextView textView = sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(getColorResource(R.color.common_white));
                snackBar.show();

                // The favorite is added right away. The snackbar action only offers sorting the
                // teacher into a list afterwards.
                updateFavorite();
            }
        }
    }

    /**
     * お気に入り追加
     * サーバーから帰ってきた状態を保持
     */
    private void updateFavorite() {
        // Toggles at once: the local flag and button flip, and the new value is sent to the
        // server. On success the server's "favorited" value (1 means favorite) decides whether
        // UserDataManager adds or removes the liked teacher. On error the local flag is flipped
        // back, so the button returns to its old state.
        if (mTeacher != null) {
            mTeacher.setFavorite(!mTeacher.isFavorited());
            setFavoriteButton();
            Animation anim = AnimationUtils.loadAnimation(getCustomActivity(), R.anim.button_push);
            mBtnFavorite.startAnimation(anim);
            getCustomActivity().getNetworkHelper().updateTeacherFavorite(mTeacher.getId(), mTeacher.isFavorited(), new NetworkHelper.NetworkCallback() {
                @Override
                public void finish(JSONObject jsonObject) {
                    boolean isFavorite = jsonObject.optInt("favorited", 0) == 1;
                    if (isFavorite) {
                        UserDataManager.getInstance().addLikeTeacher(mTeacher.getId());
                    } else {
                        // The removal confirmation dialog is shown only when the server reports
                        // the teacher is no longer a favorite.
                        CommonSuccessDialogFragment commonSuccessDialogFragment = new CommonSuccessDialogFragment();
                        Bundle bundle = new Bundle();
                        UserDataManager.getInstance().removeLikeTeacher(mTeacher.getId());
                        bundle.putString("success_dialog_title", getString(R.string.favorite_menu_deleted_from_the_list));
                        commonSuccessDialogFragment.setArguments(bundle);
                        if (getFragmentManager() != null)
                            commonSuccessDialogFragment.show(getFragmentManager(), "commonSuccessDialog");
                    }
                    setFavoriteButton();
                }

                @Override
                public void error(String errorCode, String errorMessage) {
                    DialogUtils.showNetworkErrorDialog(getActivity());
                    // Undoes the earlier flip, restoring the state from before the tap.
                    mTeacher.setFavorite(!mTeacher.isFavorited());
                    setFavoriteButton();
                }
            });
        }
    }

    /**
     * レッスンスタートボタンのタップ
     */
    private void startALesson() {
        // The gates run in order, and each one can end the attempt: activity present, logged in,
        // user loaded, paid plan, camera, microphone and write-settings permissions, teacher
        // loaded, then the button state. Only after all of them pass does it pick a textbook and
        // ask the server to start the lesson.
        if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null) return;
        if (!NetworkHelper.isUserLoggedIn()) {
            startActivity(new Intent(getCustomActivity(), WelcomeActivity.class));
            getCustomActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
            mBtnLesson.setEnabled(true);
            return;
        }

        UserDataManager userDataManager = UserDataManager.getInstance();
        User user = userDataManager.getUser();
        if (user == null) {
            DialogUtils.showNetworkErrorDialog(getCustomActivity());
            mBtnLesson.setEnabled(true);
            return;
        }

        // Free or failed-settlement accounts cannot start a lesson. Depending on the sub-case they
        // get a notice, the failed-payment dialog or an offer to register.
        if (user.getAccountType().isFree() || user.getAccountType().isFailedSettlement()) {
            // When purchases are unavailable it shows the network error dialog and returns without
            // re-enabling the lesson button.
            if (!NetworkHelper.canUsePurchase()) {
                if (getCustomActivity() != null)
                    DialogUtils.showNetworkErrorDialog(getCustomActivity());
                return;
            }

            if (user.getAccountType().isCompanyCardFailedSettlement()) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.contract_status_unavailable_purchase)
                        .setPositiveButton(R.string.common_ok, null)
                        .show();
            } else if (user.getAccountType().isIndividualFailedSettlement()) {
                FailedPaymentDialogFragment failedPaymentDialog = new FailedPaymentDialogFragment();
                failedPaymentDialog.show(getChildFragmentManager(), "failed");
            } else {
                // The three texts depend on whether the free trial was already used. The "later"
                // button is added only while the trial is unused.
                int dialogTitle = userDataManager.userIsAlreadyUsedFreeTrial() ? R.string.dialog_go_admission_title_no_trial : R.string.sapuri_modal_resubscribe_title;
                int dialogMessage = userDataManager.userIsAlreadyUsedFreeTrial() ? R.string.dialog_go_admission_message_no_trial :R.string.sapuri_modal_resubscribe_details;
                int okButtonMessage = userDataManager.userIsAlreadyUsedFreeTrial() ? R.string.dialog_go_admission_ok_no_trial : R.string.go_to_registration;
                AlertDialog.Builder dialog = new AlertDialog.Builder(getCustomActivity())
                        .setTitle(dialogTitle)
                        .setMessage(dialogMessage)
                        .setPositiveButton(okButtonMessage, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent registerIntent = new Intent(getActivity(), AdmissionActivity.class);
                                // Request code 400 comes back to onActivityResult, which calls
                                // reloadUserData so the new account type applies.
                                startActivityForResult(registerIntent, 400);
                                if (getActivity() != null)
                                    getActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
                            }
                        });
                if (!userDataManager.userIsAlreadyUsedFreeTrial()) {
                    dialog.setNegativeButton(R.string.common_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
                dialog.show();
            }

            mBtnLesson.setEnabled(true);
            return;
        }

        // Camera, microphone and the write-settings permission are all required. If any is missing
        // the permission screen opens, and the lesson button's enabled state is next set by
        // updateTeacherButtonState.
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        if (!AppPermissionUtils.hasPermissions(getCustomActivity(), permissions) ||
                !AppPermissionUtils.canWriteSettings(getCustomActivity())) {
            startActivity(new Intent(getCustomActivity(), PermissionDialogActivity.class));
            getCustomActivity().overridePendingTransition(R.anim.alpha_enter, R.anim.no_change);
            return;
        }

        // The detail failed or is still loading, so the user sees an error and a reload starts.
        if (mTeacher == null) {
            DialogUtils.showNetworkErrorDialog(getCustomActivity());
            mBtnLesson.setEnabled(true);
            fetchDetail(); // Reload
            return;
        }

        // NEED_SMS_AUTH, ONLY_RESERVATION and CHANGE_TEXTBOOK are checked before canLesson(), so
        // they apply even when the teacher cannot take a lesson now. OTHER_DEVICE is reached only
        // when canLesson() is true.
        if(mTeacher.getButtonState() == Teacher.ButtonState.NEED_SMS_AUTH){
            startActivity(new Intent(getCustomActivity(), SmsAuthInputPhoneActivity.class));
            return;
        } else if (mTeacher.getButtonState() == Teacher.ButtonState.ONLY_RESERVATION) {
            reserveALesson();
            return;
        } else if (mTeacher.getButtonState() == Teacher.ButtonState.CHANGE_TEXTBOOK) {
            // The selected textbook is not usable with this teacher. The dialog names it,
            // preferring the badge name over the category name, and offers option 0 to pick
            // another textbook or option 1 to switch to free talk.
            TextBook nowTextBook = mTextBookDataManager.getPreSelectedTextBook();
            AbsentBadgeDialogFragment dialog = new AbsentBadgeDialogFragment();
            SearchOptionDataManager searchOptionDataManager = SearchOptionDataManager.getInstance();
            String badgeName = searchOptionDataManager.findBadgeNameById(nowTextBook.getBadgeId());
            Bundle bundle = new Bundle();
            bundle.putString("TextBookName", nowTextBook.getTitle());
            bundle.putString("TextBookCategory", badgeName == null ? nowTextBook.getCategoryName() : badgeName);
            bundle.putBoolean("isCallan", nowTextBook.isCallan());
            dialog.setArguments(bundle);
            dialog.setOnClickListener(new DialogInterface.OnClickListener() {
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
            dialog.show(getChildFragmentManager(), "Absent badge");

            mBtnLesson.setEnabled(true);
            return;
        } else if (!mTeacher.canLesson()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_not_possible_lesson_title)
                    .setMessage(R.string.dialog_not_possible_lesson)
                    .setNegativeButton(R.string.common_ok, null)
                    .show();
            mBtnLesson.setEnabled(true);
            return;
        } else if (mTeacher.getButtonState() == Teacher.ButtonState.OTHER_DEVICE) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_not_possible_lesson_title)
                    .setMessage(R.string.dialog_account_on_air)
                    .setPositiveButton(R.string.dialog_lesson_force_end, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Log.d("alnotra", "forceLessonEnd");
                            forceLessonEnd();
                        }
                    })
                    .setNegativeButton(R.string.common_ok, null)
                    .show();
            mBtnLesson.setEnabled(true);
            return;
        }

        TextBook textBook;
        // A reserved slot uses the reservation's textbook, and every other case uses the textbook
        // the user selected beforehand.
        if (mTeacher.getButtonState() == Teacher.ButtonState.RESERVED) {
            textBook = mTextBookDataManager.getReservationTextBook();
        } else {
            textBook = mTextBookDataManager.getPreSelectedTextBook();
        }

        if (textBook == null) {
            DialogUtils.showNetworkErrorDialog(getActivity());
            mBtnLesson.setEnabled(true);
            fetchDetail(); // Reload
            return;
        }

        // A changeable range of 0 counts as unset, so the selected textbook's range is copied
        // over. For example, a reservation textbook with range 0 and a selected textbook with
        // range 3 ends up with 3.
        if (textBook.getChangeableRange() == 0) {
            // Use the changeable range of the pre-selected textbook when none is set.
            textBook.setChangeableRange(mTextBookDataManager.getPreSelectedTextBook().getChangeableRange());
        }

        final TextBook lessonTextBook = textBook;

        final Dialog dialog = DialogUtils.createProgressDialog(getActivity());
        dialog.show();

        final NetworkHelper networkHelper = getCustomActivity().getNetworkHelper();
        // The callback is registered before the request so the lesson code can call
        // goToLessonActivity on this fragment once the lesson is ready.
        SingletonCommon.getInstance().setLessonStartCallback(this);
        networkHelper.requestStartAvatarLesson(mTeacher.getId(), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                // An empty or missing "chat_hash" counts as a failed start, even though the
                // request itself succeeded.
                String chatHash = jsonObject.optString("chat_hash", "");
                int onAirId = jsonObject.optInt("onair_id");
                int lessonCount = jsonObject.optInt("lesson_count");
                int lessonType = jsonObject.optInt("lesson_type");
                int reserveCoin = jsonObject.optInt("reserve_coin");
                boolean isSubstituteLesson = jsonObject.optBoolean("substitute_lesson", false);

                LessonDataManager lessonDataManager = LessonDataManager.getInstance();
                // Coin and substitute values are stored before the chat hash check, so they are
                // set even when the start is then treated as failed.
                lessonDataManager.setReserveCoin(reserveCoin);
                lessonDataManager.setSubstituteLesson(isSubstituteLesson);

                if (chatHash.equals("")) {
                    dialog.dismiss();
                    mBtnLesson.setEnabled(true);
                    DialogUtils.showNetworkErrorDialog(getActivity());
                } else {
                    // --- フラリーのイベントログ ---
                    FlurryAgent.logEvent("Start_Lesson");

                    if (getActivity() != null) {
                        // Gives the static lesson code an activity and application context before
                        // the lesson starts.
                        SingletonCommon.setActivity(getActivity());
                        SingletonCommon.setContext(getActivity().getApplicationContext());
                    }

                    networkHelper.requestServerInfo(new NetworkHelper.NetworkCallback() {
                        @Override
                        public void finish(JSONObject jsonObject) {
                            // The server info response is stored in the singleton for the lesson
                            // code, and errors are only logged.
                            SingletonCommon.setServerInfo(jsonObject);
                            System.out.println(jsonObject.optBoolean("is_using_skyway"));
                        }

                        @Override
                        public void error(String errorCode, String errorMessage) {
                            Log.d("[Twilio Error]:", "Twilio api error: " + errorMessage);
                        }
                    });
                    // The lesson manager owns the progress dialog from here on. The video
                    // handler's dialogTimeout works on the same dialog.
                    LessonDataManager.getInstance().startLesson(mTeacher, lessonTextBook, chatHash, onAirId, lessonCount, lessonType, dialog);
                    mLessonVideoHandler.dialogTimeout(dialog);
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                // レッスン開始エラーに関するダイアログ処理
                dialog.dismiss();
                // Clears the auto-start flag so a failed start is not retried on the next
                // onResume.
                SingletonCommon.startLessonTimer = false;

                if (getActivity() == null) return;

                mBtnLesson.setEnabled(true);
                // Each error code has its own dialog: a usage limit notice, an account-status
                // mismatch that refetches the user and then the detail, a plan-change prompt, or
                // the failed-lesson dialog.
                if (errorCode.equals("user_sudden_lesson_time_limit")) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dialog_heavy_user_title)
                            .setMessage(R.string.dialog_heavy_user_message)
                            .setPositiveButton(R.string.common_ok, null)
                            .show();
                } else if (errorCode.equals("status_mismatch_error")) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dialog_mismatch_account_status_title)
                            .setMessage(R.string.dialog_mismatch_account_status_message)
                            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final Dialog progressDialog = DialogUtils.createProgressDialog(getActivity(), getCustomActivity().getNetworkHelper());
                                    progressDialog.show();
                                    UserDataManager.getInstance().requestFetchUser(getCustomActivity().getNetworkHelper(), new UserDataManager.Callback() {
                                        @Override
                                        public void finish(boolean success) {
                                            progressDialog.dismiss();
                                            fetchDetail();
                                        }
                                    });
                                }
                            })
                            .show();
                } else if (NetworkHelper.canUsePurchase() && (errorCode.equals("user_special_complimentary_plan_limit") || errorCode.equals("you_do_not_have_enough_coins_for_reservation"))) {
                    RequireChangePlanDialogFragment dialog = new RequireChangePlanDialogFragment();
                    Bundle args = new Bundle();
                    args.putInt("string_resource", errorCode.equals("user_special_complimentary_plan_limit") ? R.string.dialog_require_change_plan_message_lesson : R.string.dialog_require_change_plan_message_purchase);
                    dialog.setArguments(args);
                    if (isAdded() && getActivity() != null)
                        dialog.show(getChildFragmentManager(), "RequireChangePlan");
                } else if (getCustomActivity() != null && !getCustomActivity().isPaused() && !getCustomActivity().isDestroyed()) {
                    FailedLessonDialogFragment dialog = new FailedLessonDialogFragment();
                    dialog.setOnClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ReservationDataManager.getInstance().clearAllData();
                            ReservationDataManager.getInstance().setTeacher(mTeacher);
                            ReservationCalendarFragment reservationCalendarFragment = new ReservationCalendarFragment();
                            showFragment(reservationCalendarFragment, false);
                        }
                    });
                    dialog.show(getChildFragmentManager(), "failed lesson");
                    mBtnLesson.setEnabled(true);
                }
            }
        });
    }

    /**
     * Full load chain: avatar detail, then all reviews, then for logged-in users their own reviews
     * and fetchTextBook. It does nothing while paused or while a load is running, because
     * mIsLoading is set here and cleared only at the end points of the chain.
     */
    private void fetchDetail() {
        if (getCustomActivity() == null || getCustomActivity().isPaused() || mIsLoading) {
            return;
        }

        UserDataManager userDataManager = UserDataManager.getInstance();
        if (!userDataManager.isFetchedUser()) {
            userDataManager.requestFetchUser(getCustomActivity().getNetworkHelper(), null);
        }

        final Dialog dialog;
        // A blocking progress dialog appears only when this screen was opened to start a lesson
        // straight away (is_first_recommend). fetchTextBook dismisses it before it starts the
        // lesson.
        if (mIsForceLesson) {
            dialog = DialogUtils.createProgressDialog(getActivity(), getCustomActivity().getNetworkHelper());
            dialog.show();
        } else {
            dialog = null;
        }

        if (mTextBookDataManager == null) {
            mTextBookDataManager = TextBookDataManager.getInstance();
        }

        mIsLoading = true;

        setLoading(true);

        NetworkHelper networkHelper = getCustomActivity().getNetworkHelper();
        networkHelper.requestAvatarDetail(mTeacherId, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                // Replaces the teacher, which drops any reviews held before. The review requests
                // below fill them in again.
                mTeacher = Teacher.createTeacherFromDetail(jsonObject);
                mTeacher.setId(mTeacherId);

                // When the server's child id equals the teacher id, the remembered temporary id
                // replaces it unless that id is 0. Otherwise the server's child id is remembered.
                // For example, teacher 10 with child 10 and a remembered id of 25 gets child 25,
                // while teacher 10 with child 31 stores 31.
                if (mTeacher.getAvatarChildId() == mTeacher.getId()) {
                    if (mTemporaryStatusId != 0) mTeacher.setAvatarChildId(mTemporaryStatusId);
                } else {
                    mTemporaryStatusId = mTeacher.getAvatarChildId();
                }

                mBtnReload.setEnabled(true);

                if (jsonObject != null) {
                    DETAIL_HANDLER_INTERVAL = jsonObject.optInt("request_interval", 10000);

                    showLessonReminder(jsonObject);
                }

                // Updates album view.
                if (mAlbumAdapter != null) {
                    mAlbumAdapter.setAlbumDataList(AlbumData.createAlbumListTeacher(mTeacher));
                    mAlbumAdapter.notifyDataSetChanged();
                    // The page dots are hidden unless there are at least 2 album pages.
                    mAlbumIndicatorView.setVisibility(mAlbumAdapter.getCount() < 2 ? View.GONE : View.VISIBLE);
                }

                if (mHandler != null) {
                    // Removing any pending poll before posting keeps exactly one poll scheduled.
                    mHandler.removeCallbacks(mRunnable);
                    // Renew handler interval from current value of content.
                    mHandler.postDelayed(mRunnable, DETAIL_HANDLER_INTERVAL);
                }

                setSupportedTextBooks();
                updateTeacherDetailViews();
                updateTeacherButtonState();

                // Fetch review data.
                networkHelper.requestAvatarReview(mTeacherId, 1, 0, false, new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject jsonObject) {
                        mTeacher.setReviewsHasNext(jsonObject.optBoolean("has_next"));

                        final ArrayList<TeacherReview> teacherReviews = TeacherReview.getTeacherReviews(jsonObject.optJSONArray("reviews"));
                        mTeacher.setReviews(teacherReviews);

                        if (NetworkHelper.isUserLoggedIn()) {
                            networkHelper.requestAvatarReview(mTeacherId, 1, 0, true, new NetworkHelper.NetworkCallback() {
                                @Override
                                public void finish(JSONObject jsonObject) {
                                    mTeacher.setMyReviewsHasNext(jsonObject.optBoolean("has_next"));

                                    final ArrayList<TeacherReview> teacherReviews = TeacherReview.getTeacherReviews(jsonObject.optJSONArray("reviews"));
                                    mTeacher.setMyReviews(teacherReviews);

                                    updateReviewFragment();
                                }

                                @Override
                                public void error(String errorCode, String errorMessage) {
                                    mIsLoading = false;
                                    updateReviewFragment();

                                    setLoading(false);
                                    DialogUtils.showNetworkErrorDialog(getActivity());
                                }
                            });

                            // Starts straight after the own-reviews request without waiting for
                            // it. fetchTextBook is the step that clears mIsLoading on this path.
                            fetchTextBook(networkHelper, dialog);
                        } else {
                            // A logged-out user has no own reviews or textbook data, so the chain
                            // ends here.
                            if (dialog != null) dialog.dismiss();

                            mIsLoading = false;
                            updateReviewFragment();
                            setLoading(false);
                        }
                    }

                    @Override
                    public void error(String errorCode, String errorMessage) {
                        if (dialog != null) dialog.dismiss();
                        mIsLoading = false;
                        updateReviewFragment();
                        setLoading(false);
                        DialogUtils.showNetworkErrorDialog(getActivity());
                    }
                });
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                // On failure it still refreshes the views from whatever teacher is held and
                // schedules the next poll, so the screen tries again on its own.
                mIsLoading = false;
                if (dialog != null) dialog.dismiss();
                mBtnReload.setEnabled(true);
                setLoading(false);
                updateTeacherDetailViews();
                updateTeacherButtonState();

                updateReviewFragment();

                DialogUtils.showNetworkErrorDialog(getActivity());

                if (mHandler != null) {
                    mHandler.removeCallbacks(mRunnable);
                    // Renew handler interval from current value of content.
                    mHandler.postDelayed(mRunnable, DETAIL_HANDLER_INTERVAL);
                }
            }
        });
    }

    /**
     * For logged-in users it loads textbook info, then the reservation textbook, then either
     * starts a forced lesson or runs showDialog. It also refreshes the favorite lists separately
     * from that chain and whether or not the user is logged in.
     */
    private void fetchTextBook(NetworkHelper networkHelper, final Dialog dialog) {
        if (NetworkHelper.isUserLoggedIn()) {
            mTextBookDataManager.fetchTextBookInfo(networkHelper, new TextBookDataManager.DataManagerCallback() {
                @Override
                public void finish() {
                    mTextBookDataManager.fetchReservationTextbook(networkHelper, new TextBookDataManager.DataManagerCallback() {
                        @Override
                        public void finish() {
                            mIsLoading = false;
                            setLoading(false);
                            // The forced start is used once. Clearing the flag keeps later reloads
                            // from starting a lesson again.
                            if (mIsForceLesson) {
                                if (dialog != null) dialog.dismiss();
                                mIsForceLesson = false;
                                if (mTeacher.canLesson()) {
                                    startALesson();
                                } else {
                                    FailedLessonDialogFragment ft = new FailedLessonDialogFragment();
                                    ft.setOnClickListener(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ReservationDataManager.getInstance().clearAllData();
                                            ReservationDataManager.getInstance().setTeacher(mTeacher);
                                            // The textbook from the arguments is preset for the
                                            // reservation only when the teacher's badge list
                                            // contains that textbook's badge.
                                            TextBook textBook = mTextBookDataManager.getTextBookFromId(mTextbookId);
                                            if (textBook != null && mTeacher.getBadgeIdList().contains(textBook.getBadgeId()))
                                                ReservationDataManager.getInstance().setTextBook(textBook);
                                            ReservationCalendarFragment reservationCalendarFragment = new ReservationCalendarFragment();
                                            showFragment(reservationCalendarFragment, false);
                                        }
                                    });
                                    ft.show(getChildFragmentManager(), "failed lesson");
                                }
                            } else {
                                showDialog();
                            }
                        }

                        @Override
                        public void error(String errorCode, String errorMessage) {
                            mIsLoading = false;
                            if (dialog != null) dialog.dismiss();
                            setLoading(false);
                            DialogUtils.showNetworkErrorDialog(getActivity());
                        }
                    });
                }

                @Override
                public void error(String errorCode, String errorMessage) {
                    mIsLoading = false;
                    if (dialog != null) dialog.dismiss();
                    setLoading(false);
                    DialogUtils.showNetworkErrorDialog(getActivity());
                }
            });
        }

        if (getCustomActivity() != null) {
            getCustomActivity().getNetworkHelper().requestTeacherList(new NetworkHelper.NetworkCallback() {
                @Override
                public void finish(JSONObject jsonObject) {
                    // お気に入りリストの一覧を保持する
                    mFavoritesList.clear();
                    JSONArray categoryList = jsonObject.optJSONArray("category_list");
                    for (int i = 0; i < categoryList.length(); i++) {
                        try {
                            JSONObject data = categoryList.getJSONObject(i);
                            FavoritesList category = new FavoritesList(data.optInt("id"), data.optString("category_name"));
                            mFavoritesList.add(category);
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
    }

    /**
     * ボタンのステートを判定し、特定のステートの時にはダイアログを表示する
     */
    private void showDialog() {
        if (getCustomActivity() == null || getCustomActivity().isPaused()) {
            return;
        }

        if (mTeacher.getButtonState() == Teacher.ButtonState.LESSON_OTHER_TEACHER) {
            if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null) return;
            getCustomActivity().getNetworkHelper().requestReservationList(1, Teacher.ReservationState.LESSON_TIME, new NetworkHelper.NetworkCallback() {
                @Override
                public void finish(JSONObject jsonObject) {
                    if (getActivity() == null || isDetached()) return;

                    // The first reservation in the list is taken as the one that conflicts.
                    ArrayList<Teacher> reservationList = Teacher.createTeacherList(jsonObject, Teacher.DataType.Reservation);

                    if (reservationList == null || reservationList.size() <= 0) {
                        return;
                    }

                    final Teacher teacher = reservationList.get(0);
                    if (mOtherTeacherDialog == null || !mOtherTeacherDialog.isShowing()) {
                        if (getCustomActivity().isFinishing() || getCustomActivity().isDestroyed()) return;
                        mOtherTeacherDialog = new AlertDialog.Builder(getCustomActivity())
                                .setTitle(R.string.dialog_reservation_lesson_other_teacher_title)
                                .setMessage(R.string.dialog_reservation_lesson_other_teacher_message)
                                .setPositiveButton(R.string.dialog_reservation_lesson_other_teacher_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (teacher == null || getActivity() == null || isDetached()) return;

                                        // An avatar reservation reloads this screen. A counselor
                                        // or an ordinary teacher opens the matching detail
                                        // fragment.
                                        if (teacher.isAvatar()) {
                                            fetchDetail(); // Reloads current avatar detail content.
                                            return;
                                        }

                                        CustomFragment nextFragment;
                                        if (teacher.isCounselor()) {
                                            nextFragment = new CounselorDetailFragment();
                                            nextFragment.setArguments(CounselorDetailFragment.createArguments(false));
                                        } else {
                                            nextFragment = new TeacherDetailFragment();
                                            nextFragment.setArguments(TeacherDetailFragment.createArguments(teacher));
                                        }
                                        showFragment(nextFragment, false);
                                    }
                                }).setNegativeButton(R.string.common_close, null)
                                .show();
                    }
                }

                @Override
                public void error(String errorCode, String errorMessage) {

                }
            });
        } else if (mTeacher.getButtonState() == Teacher.ButtonState.OTHER_DEVICE) {
            // The flag is set before the activity checks, so the dialog counts as shown even when
            // one of the returns below skips it.
            if ((mAlreadyShownDialog & ALREADY_SHOWN_DIALOG_OTHER_DEVICE) == 0) {
                mAlreadyShownDialog |= ALREADY_SHOWN_DIALOG_OTHER_DEVICE;

                if (getActivity() == null) return;
                if (mOtherDeviceDialog == null || !mOtherDeviceDialog.isShowing()) {
                    if (getActivity().isFinishing() || getActivity().isDestroyed()) return;
                    mOtherDeviceDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dialog_not_possible_lesson_title)
                            .setMessage(R.string.dialog_account_on_air)
                            .setPositiveButton(R.string.dialog_lesson_force_end, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Log.d("alnotra", "forceLessonEnd");
                                    forceLessonEnd();
                                }
                            })
                            .setNegativeButton(R.string.common_ok, null)
                            .show();
                }
            }
        }
    }

    /**
     * Sends the force-end request and reloads the detail without waiting for it. The server's
     * reply is only logged.
     */
    public void forceLessonEnd() {
        if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null) return;
        getCustomActivity().getNetworkHelper().forceLessonEnd(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                Log.d("alnotra", "[forceLessonEnd]" + jsonObject.toString());
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                Log.d("alnotra", "[forceLessonEnd] error" + errorMessage);
            }
        });
        fetchDetail();
    }

    /**
     * Poll version of fetchDetail. It does not touch mIsLoading or fetch reviews, and it keeps the
     * previous reviews through copyIdAndReviews. After textbook data loads it runs showDialog, and
     * it runs showDialog too when the textbook info request fails.
     */
    private void fetchTeacherDetail() {
        if (getCustomActivity() == null || getCustomActivity().isPaused()) {
            return;
        }

        setLoading(true);
        final NetworkHelper networkHelper = getCustomActivity().getNetworkHelper();
        networkHelper.requestAvatarDetail(mTeacherId, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                // レビューの更新を抑止
                Teacher cashTeacher = mTeacher;
                mTeacher = Teacher.createTeacherFromDetail(jsonObject);
                copyIdAndReviews(cashTeacher);
                if (jsonObject != null) {
                    DETAIL_HANDLER_INTERVAL = jsonObject.optInt("request_interval", 10000);

                    showLessonReminder(jsonObject);
                }
                updateTeacherDetailViews();
                updateTeacherButtonState();

                if (NetworkHelper.isUserLoggedIn()) {
                    mTextBookDataManager.fetchTextBookInfo(networkHelper, new TextBookDataManager.DataManagerCallback() {
                        @Override
                        public void finish() {
                            mTextBookDataManager.fetchReservationTextbook(networkHelper, new TextBookDataManager.DataManagerCallback() {
                                @Override
                                public void finish() {
                                    setLoading(false);
                                    showDialog();
                                }

                                @Override
                                public void error(String errorCode, String errorMessage) {
                                    setLoading(false);
                                    DialogUtils.showNetworkErrorDialog(getActivity());
                                }
                            });
                        }

                        @Override
                        public void error(String errorCode, String errorMessage) {
                            setLoading(false);
                            showDialog();
                        }
                    });
                } else {
                    setLoading(false);
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                setLoading(false);
                updateTeacherButtonState();
            }
        });
    }

    private void showLessonReminder(JSONObject jsonObject) {
        boolean isLessTime = false;
        // The reminder shows when the server sends "less_time" true, or when the teacher can take
        // a lesson but the short-lesson reason is "next_reservation" or "outside_working_hours".
        if (jsonObject != null) isLessTime = jsonObject.optBoolean("less_time", false);

        Teacher nearestReservation = mTeacher;

        boolean isNearNextLesson = false;
        if (nearestReservation != null && nearestReservation.getShortLessonReason() != null) {
            if (nearestReservation.canLesson() && (nearestReservation.getShortLessonReason().equals("next_reservation") || nearestReservation.getShortLessonReason().equals("outside_working_hours"))) {
                isNearNextLesson = true;
            }
        }

        mLessonMessage.setVisibility(isLessTime || isNearNextLesson ? View.VISIBLE : View.GONE);
    }

    /**
     * Restores the fields a fresh detail response lacks: the teacher id, the child id reconciled
     * by the same rule as fetchDetail, and both review lists from the previous teacher when there
     * was one.
     */
    private void copyIdAndReviews(Teacher cashTeacher) {
        mTeacher.setId(mTeacherId);
        if (mTeacher.getAvatarChildId() == mTeacher.getId()) {
            if (mTemporaryStatusId != 0) mTeacher.setAvatarChildId(mTemporaryStatusId);
        } else {
            mTemporaryStatusId = mTeacher.getAvatarChildId();
        }
        if (cashTeacher != null) {
            mTeacher.setReviews(cashTeacher.getReviews());
            mTeacher.setMyReviews(cashTeacher.getMyReviews());
        }
    }

    private void setLoading(boolean isLoading) {
        // Hide, reload and favorite are disabled and dimmed to 0.5 alpha during a load. The lesson
        // button is hidden behind the loading indicator. updateTeacherButtonState sets both again
        // from the button state.
        mBtnHide.setEnabled(!isLoading);
        mBtnReload.setEnabled(!isLoading);
        mBtnFavorite.setEnabled(!isLoading);
        mBtnHide.setAlpha(isLoading ? 0.5f : 1.0f);
        mBtnReload.setAlpha(isLoading ? 0.5f : 1.0f);
        mBtnFavorite.setAlpha(!isLoading ? 1.0f : 0.5f);
        mLoadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        mBtnLesson.setVisibility(isLoading ? View.GONE : View.VISIBLE);
    }

    private void updateTeacherDetailViews() {
        // Hiding a teacher needs a user account, so the button is shown only when logged in.
        mBtnHide.setVisibility(NetworkHelper.isUserLoggedIn() ? View.VISIBLE : View.GONE);

        if (mTeacher != null) {
            mBtnHide.setSelected(mTeacher.isHidden());
            mHiddenView.setVisibility(mTeacher.isHidden() ? View.VISIBLE : View.GONE);
            mTeacherName.setText(mTeacher.getEnglishName());
            setFavoriteButton();
        }
    }

    /**
     * Maps the status string to a teacher state: "0" offline, "1" standby, "2" preparing, "3"
     * lesson, and intentionalOffline forces "0". Any other non-empty string is read as a user id
     * from index 2 on. For example, "ab57" gives 57, which becomes standby if it matches the
     * current user and lesson otherwise. An empty string leaves the state unchanged.
     */
    private void updateTeacherLampState(boolean intentionalOffline) {
        if (mTeacher != null && mS3Status != null) {
            String statusId = mS3Status;
            if (intentionalOffline) statusId = "0";
            mS3Status = statusId;

            int id = -1;
            switch (statusId) {
                case "0": id = 0; break;
                case "1": id = 1; break;
                case "2": id = 2; break;
                case "3": id = 3; break;
            }

            switch (id) {
                case 0: mTeacher.setState(Teacher.State.OFFLINE); break;
                case 1: mTeacher.setState(Teacher.State.STANDBY); break;
                case 2: mTeacher.setState(Teacher.State.PREPARING); break;
                case 3: mTeacher.setState(Teacher.State.LESSON); break;
                default:
                    // ステートIDが該当しない場合
                    if (mS3Status.length() > 0) {
                        if (UserDataManager.getInstance().getUser() != null && (UserDataManager.getInstance().getUser().getUserId() == Integer.parseInt(mS3Status.substring(2)))) {
                            // 自分のIDの場合はレッスン前にする
                            mTeacher.setState(Teacher.State.STANDBY);
                        } else {
                            // 他人のIDの場合はレッスン中にする
                            mTeacher.setState(Teacher.State.LESSON);
                        }
                    }
            }
            mStatusView.setBackgroundResource(mTeacher.getStateIconResId());
        }

        updateTeacherDetailViews();
        updateTeacherButtonState();
    }

    private void updateTeacherButtonState() {
        // getResources below needs an attached fragment, and async callbacks can arrive after
        // detach.
        if (!isAdded()) return;

        if (mMainActivityCallback != null && mMainActivityCallback.isTabletLayout() && mMainActivityCallback.isRootFragment(this)) {
            mContainer.findViewById(R.id.characterDetail_button_back).setVisibility(View.GONE);
        }

        // With no teacher yet, the LOADING state drives the button look and shows the loading
        // indicator.
        Teacher.ButtonState buttonState = Teacher.ButtonState.LOADING;
        if (mTeacher != null) {
            buttonState = mTeacher.getButtonState();

            mStatusView.setBackgroundResource(mTeacher.getStateIconResId());
        }

        mBtnLesson.setBackgroundResource(buttonState.getButtonResId());
        // The label is taken from a string array by the enum's ordinal, so the array order must
        // match the ButtonState declaration order.
        mBtnLesson.setText(getResources().getStringArray(R.array.teacherDetail_state)[buttonState.ordinal()]);

        // A logged-out user on a build that cannot register gets different text for the sign-in
        // state.
        if (!NetworkHelper.canRegister() && buttonState == Teacher.ButtonState.NO_SIGN_IN)
            mBtnLesson.setText(R.string.teacherDetail_state_noLogin_noPurchase);
        mBtnLesson.setTextColor(getCustomActivity().getColorResource(buttonState.getButtonTextColorResId()));

        mLoadingView.setVisibility(buttonState == Teacher.ButtonState.LOADING ? View.VISIBLE : View.GONE);
        mBtnLesson.setVisibility(buttonState == Teacher.ButtonState.LOADING ? View.GONE : View.VISIBLE);
        mBtnReserve.setVisibility(buttonState.isShowReserveButton() ? View.VISIBLE : View.GONE);
        mBtnLesson.setEnabled(buttonState.isEnabled());
    }

    private void setSupportedTextBooks() {
        // Page 0 is always the info fragment (see getItem), so the cast holds.
        // findFragmentByPosition returns the existing fragment or creates one.
        AvatarDetailBaseFragment fragment0 = mSectionsPagerAdapter.findFragmentByPosition(mViewPager, 0);
        if (fragment0 != null && mTeacher != null) {
            ((AvatarDetailInfoFragment) fragment0).updateTextBookList(mTeacher);
        }
    }

    private void updateReviewFragment() {
        // Page 1 is the review fragment. It is refreshed only once a teacher is loaded.
        AvatarDetailBaseFragment fragment1 = mSectionsPagerAdapter.findFragmentByPosition(mViewPager, 1);
        if (fragment1 != null && mTeacher != null) {
            fragment1.onShowTeacherDetail(mTeacher);
        }
    }

    ////////////////////////////////////////////////////////
    ///////// LessonStartCallback delegate methods /////////
    ////////////////////////////////////////////////////////

    @Override
    public void goToLessonActivity() {
        // The lesson manager calls this once the lesson is ready. It records the last lesson date,
        // closes the start dialog and opens the lesson screen. It sets the two flags that onResume
        // reads when the user comes back.
        ReproCustom.setDateUserProfile("最終受講日", AppDateUtils.getCurrentTimeFromDevice());

        LessonDataManager.getInstance().dismissDialog();
        startActivity(new Intent(getActivity(), LessonStartActivity.class));
        SingletonCommon.startLessonTimer = true;

        mPerformedLesson = true;
    }

    /**
     * Checks run in order, and every exit path enables the reserve button again. Two checks are
     * asynchronous: loading the user and the SMS check. Each shows a progress dialog and calls
     * reserveALesson again once its data is in. The last step shows the cancellation-rate warning
     * or goes straight to the calendar.
     */
    private void reserveALesson() {
        if (mTeacher == null || getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null) {
            mBtnReserve.setEnabled(true);
            return;
        }

        if (!NetworkHelper.isUserLoggedIn()) {
            mBtnReserve.setEnabled(true);
            startActivity(new Intent(getCustomActivity(), WelcomeActivity.class));
            getCustomActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
            return;
        }

        final UserDataManager userDataManager = UserDataManager.getInstance();
        if (!userDataManager.isFetchedUser()) {
            final Dialog dialog = DialogUtils.createProgressDialog(getActivity(), getCustomActivity().getNetworkHelper());
            dialog.show();
            userDataManager.requestFetchUser(getCustomActivity().getNetworkHelper(), new UserDataManager.Callback() {
                @Override
                public void finish(boolean success) {
                    dialog.dismiss();
                    if (success) {
                        reserveALesson();
                    } else {
                        DialogUtils.showNetworkErrorDialog(getActivity());
                    }
                }
            });
            mBtnReserve.setEnabled(true);
            return;
        }

        User user = userDataManager.getUser();
        // The same plan gate as startALesson: free or failed-settlement accounts get a notice, the
        // failed-payment dialog or a registration offer instead of the calendar.
        if (user.getAccountType().isFree() || user.getAccountType().isFailedSettlement()) {
            if (!NetworkHelper.canUsePurchase()) {
                if (getActivity() != null)
                    DialogUtils.showNetworkErrorDialog(getActivity());
                mBtnReserve.setEnabled(true);
                return;
            }

            if (user.getAccountType().isCompanyCardFailedSettlement()) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.contract_status_unavailable_purchase)
                        .setPositiveButton(R.string.common_ok, null)
                        .show();
            } else if (user.getAccountType().isIndividualFailedSettlement()) {
                FailedPaymentDialogFragment failedPaymentDialog = new FailedPaymentDialogFragment();
                failedPaymentDialog.show(getChildFragmentManager(), "failed");
            } else {
                int dialogTitle = userDataManager.userIsAlreadyUsedFreeTrial() ? R.string.dialog_go_admission_title_no_trial : R.string.sapuri_modal_resubscribe_title;
                int dialogMessage = userDataManager.userIsAlreadyUsedFreeTrial() ? R.string.dialog_go_admission_message_no_trial : R.string.sapuri_modal_resubscribe_details;
                int okButtonMessage = userDataManager.userIsAlreadyUsedFreeTrial() ? R.string.dialog_go_admission_ok_no_trial : R.string.go_to_registration;
                AlertDialog.Builder dialog = new AlertDialog.Builder(getCustomActivity())
                        .setTitle(dialogTitle)
                        .setMessage(dialogMessage)
                        .setPositiveButton(okButtonMessage, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Intent intent = new Intent(getActivity(), AdmissionActivity.class);

                                startActivityForResult(intent, 400);
                                getCustomActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
                            }
                        });
                if (!userDataManager.userIsAlreadyUsedFreeTrial()) {
                    dialog.setNegativeButton(R.string.common_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
                dialog.show();
            }
            mBtnReserve.setEnabled(true);
            return;
        }

        // The SMS state is not known yet, so the check runs first and then this method runs again.
        // On a network error it stops at the error dialog.
        if (mFinishedSmsAuth == null) {
            final Dialog dialog = DialogUtils.createProgressDialog(getActivity(), getCustomActivity().getNetworkHelper());
            dialog.show();
            checkSmsAuth(new NetworkHelper.NetworkCallback() {
                @Override
                public void finish(JSONObject jsonObject) {
                    dialog.dismiss();
                    reserveALesson();
                }

                @Override
                public void error(String errorCode, String errorMessage) {
                    dialog.dismiss();
                    DialogUtils.showNetworkErrorDialog(getActivity());
                }
            });
            mBtnReserve.setEnabled(true);
            return;
        }

        // Reservations need a phone verified by SMS, so an unverified user is sent to enter a
        // phone number.
        if (!mFinishedSmsAuth) {
            startActivity(new Intent(getActivity(), SmsAuthInputPhoneActivity.class));
            mBtnReserve.setEnabled(true);
            return;
        }

        if (user.isCorporateMaxLessonReached()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.corporate_max_lessons_reached_title)
                    .setMessage(R.string.corporate_max_lessons_reached_message)
                    .setPositiveButton(R.string.common_ok, null)
                    .show();
            mBtnReserve.setEnabled(true);
            return;
        }

        if (mTeacher == null) {
            mBtnReserve.setEnabled(true);

            fetchDetail(); // Reload

            return;
        }

        // Teachers flagged by the server show their monthly reservation and cancellation figures
        // first. Proceeding from that dialog leads to the same processReservation.
        if (mTeacher.isShowCancellationAlert()) {
            showCancellationRate();
        } else {
            processReservation();
        }

        mBtnReserve.setEnabled(true);
    }

    /**
     * The dialog gets this and last month's reservation counts and cancellation rates. Its proceed
     * button dismisses it and continues to the calendar.
     */
    private void showCancellationRate() {
        final CancellationRateDialogFragment dialogFragment = new CancellationRateDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("this_month_reservation_no", mTeacher.getThisMonthReservationCount());
        bundle.putInt("this_month_cancellation_rate", mTeacher.getThisMonthReservationCancelRate());
        bundle.putInt("last_month_reservation_no", mTeacher.getLastMonthReservationCount());
        bundle.putInt("last_month_cancellation_rate", mTeacher.getLastMonthReservationCancelRate());

        dialogFragment.setArguments(bundle);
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
     * The reservation manager is shared, so it is cleared before being filled for this teacher.
     * The argument textbook is preset only when its badge is among the teacher's badges.
     */
    private void processReservation() {
        ReservationDataManager reservationDataManager = ReservationDataManager.getInstance();
        reservationDataManager.clearAllData();

        TextBook textBook = mTextBookDataManager.getTextBookFromId(mTextbookId);
        reservationDataManager.setTeacher(mTeacher);
        if (textBook != null && mTeacher.getBadgeIdList().contains(textBook.getBadgeId())) {
            reservationDataManager.setTextBook(textBook);
        }
        showFragment(new ReservationCalendarFragment(), false);
    }

    /**
     * Asks the server whether the user passed SMS verification, stores the answer in
     * mFinishedSmsAuth and records it as a user-profile attribute. Without a callback invocation
     * it returns when the user is logged out, not loaded yet, or on a free or failed-settlement
     * plan. Otherwise it passes the result or error on to the optional callback.
     */
    private void checkSmsAuth(final NetworkHelper.NetworkCallback networkCallback) {
        if (!NetworkHelper.isUserLoggedIn()) {
            return;
        }

        User user = UserDataManager.getInstance().getUser();

        if (!UserDataManager.getInstance().isFetchedUser()
                || user.getAccountType().isFree()
                || user.getAccountType().isFailedSettlement()) {
            return;
        }

        if (getCustomActivity() != null) {
            getCustomActivity().getNetworkHelper().isSmsAuthUser(new NetworkHelper.NetworkCallback() {
                @Override
                public void finish(JSONObject jsonObject) {
                    if (jsonObject.optBoolean("isSmsAuthUser")) {
                        DebugLog.d("alnotra", "SMS Auth OK");
                        mFinishedSmsAuth = true;
                        ReproCustom.setStringUserProfile("SMS認証状況", "認証済");
                    } else {
                        DebugLog.d("alnotra", "NO SMS Auth");
                        mFinishedSmsAuth = false;
                        ReproCustom.setStringUserProfile("SMS認証状況", "未完了");
                    }

                    if (networkCallback != null) {
                        networkCallback.finish(jsonObject);
                    }
                }

                @Override
                public void error(String errorCode, String errorMessage) {
                    if (networkCallback != null) {
                        networkCallback.error(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    //CommonSuccessDialog
    @Override
    public void onSuccessOkay() {
        // Opens list creation, non-cancelable so the user must choose. Targeting this fragment
        // lets the dialog report back through onOkayButton, onListCreated or onListCreateError.
        FavoriteListCreateDialogFragment favoriteListCreateDialogFragment
                = new FavoriteListCreateDialogFragment();
        favoriteListCreateDialogFragment.setTargetFragment(this, 0);
        favoriteListCreateDialogFragment.setCancelable(false);
        favoriteListCreateDialogFragment.show(getFragmentManager(), "favoriteListCreate");
    }

    //FavoriteListCreateDialog
    @Override
    public void onOkayButton(String listName) {
        // Creates a favorite list with the given name and then adds this teacher to it. On failure
        // it shows the existing-list message in a success dialog targeted at this fragment.
        getCustomActivity().getNetworkHelper().createTeacherList(listName, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                //サーバーからのリスト番号を含めたもともとのお気に入りコレクションを取得
                //コレクションのリストにユーザーを追加
                addUserToCreatedList();
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                CommonSuccessDialogFragment commonSuccessDialogFragment = new CommonSuccessDialogFragment();
                Bundle bundle = new Bundle();
                bundle.putString("success_dialog_title", getString(R.string.favorite_menu_existing_message_list));
                commonSuccessDialogFragment.setTargetFragment(AvatarDetailFragment.this, 0);
                commonSuccessDialogFragment.setArguments(bundle);
                commonSuccessDialogFragment.show(getFragmentManager(), "commonSuccessDialog");
            }
        });
    }

    //Existing List Error
    @Override
    public void onListCreateError() {
        // Same message dialog as the creation error in onOkayButton, targeted at this fragment.
        CommonSuccessDialogFragment commonSuccessDialogFragment = new CommonSuccessDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("success_dialog_title", getString(R.string.favorite_menu_existing_message_list));
        commonSuccessDialogFragment.setTargetFragment(this, 0);
        commonSuccessDialogFragment.setArguments(bundle);
        commonSuccessDialogFragment.show(getFragmentManager(), "commonSuccessDialog");
    }

    //CreatedList's Status
    @Override
    public void onListCreated() {
        //コレクションのリストにユーザーを追加
        addUserToCreatedList();
    }

    //CommonSelectionDialog
    @Override
    public void onConfirmButton() {
        //お気に入り取り消し
        updateFavorite();
    }

    // 最新のリスト一覧を取得し、最後のリストにこの講師を追加する
    private void addUserToCreatedList() {
        getCustomActivity().getNetworkHelper().requestTeacherList(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                if (mFavoritesList != null) mFavoritesList.clear();
                JSONArray categoryList = jsonObject.optJSONArray("category_list");
                for (int i = 0; i < categoryList.length(); i++) {
                    try {
                        JSONObject data = categoryList.getJSONObject(i);
                        FavoritesList category = new FavoritesList(data.optInt("id"), data.optString("category_name"));
                        mFavoritesList.add(category);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ArrayList<Integer> intList = new ArrayList<Integer>();
                intList.add(mTeacher.getId());
                getCustomActivity().getNetworkHelper().manageTeacherList(mFavoritesList.get(mFavoritesList.size() - 1).getId(), intList, 1, new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject jsonObject) {
                        CommonSuccessDialogFragment commonSuccessDialogFragment = new CommonSuccessDialogFragment();
                        Bundle bundle = new Bundle();
                        UserDataManager.getInstance().addLikeTeacher(mTeacher.getId());
                        bundle.putString("success_dialog_title", getString(R.string.favorite_menu_added_to_list, mFavoritesList.get(mFavoritesList.size() - 1).getListName()));
                        commonSuccessDialogFragment.setArguments(bundle);
                        commonSuccessDialogFragment.show(getFragmentManager(), "commonSuccessDialog");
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

    ////////////////////////////////////////
    ///////// Album delegate methods ///////
    ////////////////////////////////////////

    @Override
    public void pushAlbumImage(Bitmap bitmap) {
        // A tap on an album image opens one of two things. If the device cannot play video in
        // place, the teacher has a video and page 0 is showing, a full-screen video player opens.
        // Otherwise the photo popup opens at the current page.
        if (mTeacher == null) {
            return;
        }

        if (!AppUtils.canPlayVideo(getActivity()) && mTeacher.hasVideo() && mAlbumViewPager.getCurrentItem() == 0) {
            // Youtube is not supported -> Show full screen video player

            startActivity(VideoPopupActivity.createIntent(getActivity(), mTeacher.getYoutubeTag(), false));
        } else {
            // Show the photo gallery
            Intent intent = new Intent(getActivity(), PhotoPopupActivity.class);
            ArrayList<String> photoList = new ArrayList<>();
            // The video tag, when present, goes first in the list, ahead of the album image URLs,
            // and the popup opens at the pager's current index.
            if (mTeacher.hasVideo()) photoList.add(mTeacher.getYoutubeTag());
            if (mTeacher.getAlbumImageUrls() != null) {
                photoList.addAll(mTeacher.getAlbumImageUrls());
            }
            intent.putExtra("images", photoList);
            intent.putExtra("position", mAlbumViewPager.getCurrentItem());

            // The starting size and screen rectangle let the popup grow from the album's position.
            // The rectangle's top is shifted up by the status bar height, so a pager at y=300
            // under a 72-pixel status bar gives a top of 228.
            int[] size = new int[] { bitmap.getWidth(), bitmap.getHeight() };
            intent.putExtra("start_image_size", size);

            int[] rect = new int[4];
            int[] xy = new int[2];
            mAlbumViewPager.getLocationOnScreen(xy);
            rect[0] = xy[0];
            rect[1] = xy[1] - ScreenUtils.getStatusBarHeight(getActivity());
            rect[2] = mAlbumViewPager.getWidth();
            rect[3] = mAlbumViewPager.getHeight();
            DebugLog.d("rect: " + rect[0] + ", " + rect[1] + ", " + rect[2] + ", " + rect[3] + ", ");
            intent.putExtra("start_rect", rect);

            if (AppUtils.canPlayVideo(getActivity()))
                intent.putExtra("youtube_tag", mTeacher.getYoutubeTag());

            startActivityForResult(intent, CustomActivity.IntentCode.PHOTO_POPUP);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The popup returns the position last viewed. The album jumps there without animation and
        // the auto-paging count starts over.
        if (requestCode == CustomActivity.IntentCode.PHOTO_POPUP && resultCode == Activity.RESULT_OK && data != null) {
            int currentPosition = data.getIntExtra("select_position", -1);
            if (currentPosition != -1) {
                mAlbumViewPager.setCurrentItem(currentPosition, false);
                mAlbumInterval = 0;
            }
        }

        if (requestCode == CustomActivity.IntentCode.SELECT_TEXTBOOK && resultCode == Activity.RESULT_OK) {
            fetchDetail();
        }

        // Request 10111 reloads the detail on success and, either way, starts the
        // app-review-then-campaign chain.
        if (requestCode == 10111) {
            if (resultCode == Activity.RESULT_OK) {
                fetchDetail();
            }

            // Check to show app review and campaign.
            showAppReviewDialog();
        } else if (requestCode == CustomActivity.IntentCode.REVIEW_LESSON && mTeacher != null) {
            ArrayList<String> items = new ArrayList<>();
            items.add(getString(R.string.dialog_finish_lesson_cancel));
            items.add(getString(R.string.dialog_finish_lesson_change));

            ItemsWithMessageDialogFragment dialogFragment = ItemsWithMessageDialogFragment.createDialog(getString(R.string.dialog_finish_lesson_title), getString(R.string.dialog_finish_lesson_message), items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // Cancelled selecting textbook.
                        showAppReviewDialog();
                    } else {
                        // Shows campaign popup after completed select textbook.
                        mIsShowCampaignAfterTextbookSelect = true;

                        showTextBookSelect(null, 1, -1);
                    }
                }
            }, 0);
            dialogFragment.show(getChildFragmentManager(), "FinishLesson");
        } else if (requestCode == 400 && resultCode == Activity.RESULT_OK) {
            reloadUserData();
        } else if (requestCode == CustomActivity.IntentCode.CAMPAIGN_POPUP && data != null) {
            Bundle bundle = data.getExtras();

            if (bundle != null) {
                String webUrl = data.getStringExtra("campaign_url");
                WebFragment webFragment = new WebFragment();
                webFragment.setArguments(WebFragment.createUrlArguments(webUrl));
                showFragment(webFragment, true);
            } else {
                showCampaignDialog();
            }
        } else if (requestCode == CustomActivity.IntentCode.TEACHER_REVIEW && resultCode == Activity.RESULT_OK) {
            if (mMainActivityCallback != null) {
                mMainActivityCallback.backFragment(1, true);
                mMainActivityCallback.reloadFragment();
            } else if (getActivity() != null && !(getActivity() instanceof MainActivity)) {
                getActivity().finish();
            }
        }
    }

    //////////////////////////////////////
    ///////// Review delegate ////////////
    /////////////////////////////////////

    private void showAppReviewDialog() {
        // Shows the app review dialog once, after the user gives a 5-star teacher review, and
        // marks it shown first. Every other path goes straight to fetchCampaign. The dialog's own
        // callbacks, startAppReview and appReviewCancel, also end in fetchCampaign, so the
        // campaign check always follows.
        if (getCustomActivity() == null || getCustomActivity().isPaused()) {
            // Continue with the campaign check.
            fetchCampaign();
            return;
        }

        PreferencesManager preferencesManager = PreferencesManager.getInstance(getCustomActivity());
        if (preferencesManager.getTeacherReviewStar() == 5 && !preferencesManager.isShowedScreen("review")) {
            // Show the app review dialog only once, after a 5 star review
            preferencesManager.setShowedScreen("review");
            AppReviewDialogFragment dialogFragment = new AppReviewDialogFragment();
            dialogFragment.show(getChildFragmentManager(), "Review");
        } else {
            // Continue with the campaign check.
            fetchCampaign();
            return;
        }
    }

    /**
     * Opens textbook selection for the current teacher, with mode and extraData passed through
     * unchanged. If a campaign is pending, choosing a textbook clears the pending flag and fetches
     * the campaign.
     */
    public void showTextBookSelect(View v, int mode, int extraData) {
        TextBookSelectFragment fragment = new TextBookSelectFragment();
        fragment.setDisplayType(0);
        fragment.setArguments(TextBookSelectFragment.createArguments(mTeacher, mode, extraData));
        fragment.setCallback(new TextBookSelectFragment.Callback() {
            @Override
            public void onSelectTextBook(TextBook textBook) {
                if (mIsShowCampaignAfterTextbookSelect) {
                    mIsShowCampaignAfterTextbookSelect = false;
                    fetchCampaign();
                }
            }
        });
        showFragment(fragment, v, false);
    }

    @Override
    public void startAppReview() {
        // The campaign check runs right after the store page opens, so the flow carries on when
        // the user returns.
        if (getCustomActivity() != null)
            WebPopupActivity.startGooglePlay(getCustomActivity());

        // NOTE: After start external application is important continue app flow to check next step from reviewed dialog.
        fetchCampaign();
    }

    @Override
    public void appReviewCancel() {
        // After cancelled app review must be continued checking next step
        fetchCampaign();
    }

    /**
     * Loads the campaign list and starts showing it from the head. Errors and a missing
     * "campaigns" array leave the earlier queue untouched.
     */
    private void fetchCampaign() {
        if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null) return;
        getCustomActivity().getNetworkHelper().requestCampaign(getCustomActivity(), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                JSONArray campaignList = jsonObject.optJSONArray("campaigns");
                if (campaignList != null) {
                    mCampaignDataList = CampaignPopupData.createCampaignList(campaignList);
                    showCampaignDialog();
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {

            }
        });
    }

    /**
     * Takes the head of the queue. Only entries with display timing 1 are shown, and others are
     * dropped by calling itself again. For example, timings [2, 1, 1] drop the first and show the
     * second, and the third is shown when the popup returns without extras.
     */
    private void showCampaignDialog() {
        if (mCampaignDataList != null && !mCampaignDataList.isEmpty() && getActivity() != null) {
            // キャンペーンポップアップを表示する
            CampaignPopupData campaignData = mCampaignDataList.get(0);
            mCampaignDataList.remove(0);
            if (campaignData.getDisplayTiming() == 1) {
                Intent intent = new Intent(getActivity(), CampaignDialogActivity.class);
                intent.putExtra("web_url", campaignData.getWebViewUrl());
                startActivityForResult(intent, CustomActivity.IntentCode.CAMPAIGN_POPUP);
                getActivity().overridePendingTransition(R.anim.alpha_enter, R.anim.no_change);
            } else {
                // 表示タイミングが異なるものは飛ばして次を表示する
                showCampaignDialog();
            }
        }
    }

    /**
     * Resets the selected textbook to the default (free talk) on the server. OK and cancel on the
     * confirmation both reload the detail so the button state reflects the new textbook.
     */
    private void setFreeTalk() {
        final Dialog progressDialog = DialogUtils.createProgressDialog(getActivity(), getCustomActivity().getNetworkHelper());
        progressDialog.show();
        mTextBookDataManager.setPreselectedTextBookDefault(getCustomActivity().getNetworkHelper(), new TextBookDataManager.DataManagerCallback() {
            @Override
            public void finish() {
                progressDialog.dismiss();

                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.dialog_set_freetalk_title)
                        .setMessage(R.string.dialog_set_freetalk_message)
                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fetchDetail();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                fetchDetail();
                            }
                        })
                        .show();
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                progressDialog.dismiss();
                DialogUtils.showNetworkErrorDialog(getActivity());
            }
        });
    }

    /**
     * Manage page of teacher's album.
     */
    public static class AlbumPagerAdapter extends FragmentPagerAdapter {
        private ArrayList<AlbumData> mAlbumDataList = new ArrayList<>();

        public AlbumPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setAlbumDataList(ArrayList<AlbumData> albumDataList) {
            mAlbumDataList = albumDataList;
        }

        @Override
        public Fragment getItem(int position) {
            AlbumData data = mAlbumDataList.get(position);
            Fragment fragment = new TeacherDetailAlbumFragment();
            Bundle args = new Bundle();
            args.putString("image_url", data.getImageUrl());
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return mAlbumDataList.size();
        }

        public TeacherDetailAlbumFragment findFragmentByPosition(ViewPager viewPager, int position){
            // instantiateItem returns the fragment already attached at that position, or creates
            // it through getItem.
            return (TeacherDetailAlbumFragment) instantiateItem(viewPager, position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    /**
     * Non-static so getPageTitle can use the outer fragment's isAdded and getResources.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {
        private SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public AvatarDetailBaseFragment getItem(int position) {
            AvatarDetailBaseFragment fragment;
            switch (position) {
                case 0:
                    fragment = new AvatarDetailInfoFragment();
                    break;
                case 1:
                    fragment = new AvatarDetailReviewFragment();
                    break;
                default:
                    // getCount is 2, so the pager only asks for positions 0 and 1.
                    fragment = new AvatarDetailBaseFragment();
                    break;
            }
            Log.d("alnotra", "create fragment: " + position + " Fragment Class: " + fragment.getClass().getName());

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (isAdded()) {
                // Titles come from a string array indexed by position. An empty title is returned
                // while detached, because resources need an attached fragment.
                return getResources().getStringArray(R.array.counselor_detail_tab_title)[position];
            } else return "";
        }

        public AvatarDetailBaseFragment findFragmentByPosition(ViewPager viewPager, int position){
            return (AvatarDetailBaseFragment) instantiateItem(viewPager, position);
        }

        /**
         * Tab pages: teacher info and teacher's reviews.
         */
        @Override
        public int getCount() {
            return 2;
        }
    }
}
