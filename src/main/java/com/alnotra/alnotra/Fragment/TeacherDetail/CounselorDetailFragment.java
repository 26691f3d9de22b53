/*
 * Shows a counselor's detail screen: a video header, a pager of two or three pages, and buttons to
 * start a counseling session, chat, reserve or report. fetch loads the counselor detail and then
 * the review lists into mTeacher. The pager pages receive mTeacher through showTeacherDetail, and
 * updateTeacherStateView turns it into button labels and enabled states. While resumed, a handler
 * polls fetchTeacherDetail every 30 seconds and shows state dialogs when the button state changes;
 * onPause stops the polling. startLesson and pushReservationButton run chains of login, account,
 * permission and SMS checks before calling the server, and goToLessonActivity and onResume
 * together open the review screen after a session.
 */
package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;
import com.google.android.material.tabs.TabLayout;
import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonReviewActivity;
import com.alnotra.alnotra.Activity.Lesson.LessonStartActivity;
import com.alnotra.alnotra.Activity.Login.AdmissionActivity;
import com.alnotra.alnotra.Activity.Login.WelcomeActivity;
import com.alnotra.alnotra.Activity.Popup.PhotoPopupActivity;
import com.alnotra.alnotra.Activity.Popup.SmsAuthInputPhoneActivity;
import com.alnotra.alnotra.Activity.Popup.VideoPopupActivity;
import com.alnotra.alnotra.CustomView.DispatchTouchEventListenerLayout;
import com.alnotra.alnotra.CustomView.NoSwipeViewPager;
import com.alnotra.alnotra.DataManager.LessonDataManager;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.ReservationDataManager;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.FailedLessonDialogFragment;
import com.alnotra.alnotra.Dialog.FailedPaymentDialogFragment;
import com.alnotra.alnotra.Dialog.PermissionDialogActivity;
import com.alnotra.alnotra.Dialog.ReportTeacherDialogActivity;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Popup.WebFragment;
import com.alnotra.alnotra.Fragment.Reservation.ReservationCalendarFragment;
import com.alnotra.alnotra.Fragment.Reservation.ReservationCounselingFragment;
import com.alnotra.alnotra.Handler.LessonVideoHandler;
import com.alnotra.alnotra.Model.AlbumData;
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
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the callback for its pager pages, the album header, the lesson-start singleton and the
 * touch-forwarding root layout. Those objects call back into this fragment for the teacher, for
 * refetches, for taps and for the lesson launch.
 */
public class CounselorDetailFragment extends CustomFragment implements TeacherDetailSubFragment.Callback, SingletonCommon.LessonStartCallback, DispatchTouchEventListenerLayout.DispatchTouchEventListener, TeacherDetailAlbumFragment.Callback {
    /**
     * These are the what values for the polling handler and the fling handler; neither
     * handleMessage checks what, and the polling handler re-posts with obtainMessage() rather than
     * this value.
     */
    private static final int MESSAGE_WHAT = 200;
    private static final int MESSAGE_WHAT_SCROLL = 300;
    /**
     * Delay in milliseconds between polls: 30 * 1000 = 30000. It is used for the first delayed
     * message in onResume and for every re-post in initHandler.
     */
    private static final int REPEAT_INTERVAL = 30 * 1000; // 30秒ごとにfetchする

    // スクロール中の方向指定
    private static final int SCROLL_STATE_NONE = 0;
    /**
     * Set by the first onScroll of a gesture and kept until ACTION_DOWN or ACTION_UP resets it to
     * NONE, so a gesture that starts vertical stays vertical even if it drifts sideways.
     */
    private static final int SCROLL_STATE_VERTICAL = 1;
    private static final int SCROLL_STATE_HORIZONTAL = 2;

    /**
     * Holds the album/video header child fragment; setVideoRectSize computes its height from its
     * width.
     */
    private FrameLayout mVideoContainer;
    /**
     * Swiping is switched off during vertical scrolling so a vertical drag does not also page
     * sideways.
     */
    private NoSwipeViewPager mViewPager;

    /**
     * Loading indicator shown in place of the buttons while the state is LOADING.
     */
    private View mLoadingButton;
    private ImageView mReloadButton;
    private ImageView mReportButton;
    private Button mLessonButton;
    private Button mReservationBtn;
    /**
     * Header area above the pager. Its topMargin, kept between minus its height and 0, slides it
     * out of view as the user scrolls.
     */
    private View mScrollLayout;

    /**
     * Latest counselor detail, null until the first fetch succeeds. fetch always replaces it;
     * fetchTeacherDetail replaces it only on a button-state change.
     */
    private Teacher mTeacher;
    /**
     * True between setLoading(true) and setLoading(false); while it is true,
     * updateTeacherStateView shows LOADING whatever mTeacher says.
     */
    private boolean mIsLoading;
    /**
     * True from init until the first detail response arrives; isFirstLoading exposes it.
     */
    private boolean mIsFirstLoading;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private GestureDetector mGestureDetector;
    private int mScrollState;
    /**
     * Set by vertical scrolls and flings and cleared on touch down. pushAlbumImage reads and
     * clears it, so a tap that ends a scroll does not open the photo popup.
     */
    private boolean isScrolled = false;
    /**
     * Kept so the other-teacher dialog is not stacked when a poll reports the same state again
     * while the dialog is still showing.
     */
    private AlertDialog mOtherTeacherDialog;
    /**
     * Current fling speed, with the sign flipped from the detector's velocityY so that positive
     * values hide the header like a positive onScroll distance. mScrollHandler decays it.
     */
    private float mFlingVel;
    /**
     * Both handlers are created together in initHandler. onPause drops mHandler, while
     * mScrollHandler lives until the next initHandler replaces it.
     */
    private Handler mScrollHandler;
    private Handler mHandler;
    /**
     * Set when the lesson activity is launched so that the next onResume opens the review screen;
     * it is cleared there.
     */
    private boolean mPerformedLesson;
    private boolean mPerformedCallanLesson;
    /**
     * Set by a pager page through stoppedFetch so the next onResume skips its fetch and SMS check
     * once.
     */
    private boolean mStoppedFetch;
    /**
     * Three-valued: null means the SMS status has not been checked yet, and pushReservationButton
     * then checks before going on.
     */
    private Boolean mFinishedSmsAuth = null;
    private TextBookDataManager mTextBookDataManager;
    /**
     * Taken from the is_first_recommend argument; when true, fetch shows a blocking progress
     * dialog.
     */
    private boolean mForceLesson ;

    /**
     * Bit 1 marks the other-device dialog and bit 4 the short-lesson dialog, so each shows at most
     * once for this fragment instance.
     */
    private int mAlreadyShownDialog = 0; // 表示済みダイアログのビットフラグ

    /**
     * Tells callers whether the first detail response is still pending.
     */
    public boolean isFirstLoading() {
        return mIsFirstLoading;
    }

    /**
     * Builds the argument bundle read in init; passing true turns on the progress dialog during
     * fetch.
     */
    public static Bundle createArguments(boolean isFirstRecommend) {
        Bundle args = new Bundle();
        args.putBoolean("is_first_recommend", isFirstRecommend);
        return args;
    }

    /**
     * Shared singleton; startLesson registers this fragment with it as the lesson-start callback
     * so it can call goToLessonActivity.
     */
    private SingletonCommon mSingletonCommon = SingletonCommon.getInstance();
    @Override
    protected void init() {
        // Defaults to false, so a missing argument bundle means no forced progress dialog.
        mForceLesson = false;

        PreferencesManager preferencesManager = PreferencesManager.getInstance(getContext());
        // Tracks the first detail view only on the first app launch; the stored flag keeps it from
        // firing again during that launch.
        if (preferencesManager.getLaunchCount() == 1 && !preferencesManager.getViewedTeacherDetail()) {

            Repro.track("【画面】初回講師詳細");
            preferencesManager.setViewedTeacherDetail(true);
        }

        // Without arguments the forced mode stays off.
        if (getArguments() != null) {
            mForceLesson = getArguments().getBoolean("is_first_recommend", false);
        }

        mIsFirstLoading = true;
        mTextBookDataManager = TextBookDataManager.getInstance();
        mPerformedLesson = false;
        mPerformedCallanLesson = false;

        // Clears the static lesson flags shared through SingletonCommon before this screen starts.
        SingletonCommon.lessonStartedStopAuto = false;
        SingletonCommon.startTimer = false;

        // ユーザーヘッダーのデータで、ボタンの状態確認をするのにユーザー情報が必要
        UserDataManager manager = UserDataManager.getInstance();
        // Starts a user fetch without a callback; the button logic reads the result later, and
        // canViewChatBox returns false while the user is still missing.
        if (!manager.isFetchedUser()) {
            manager.requestFetchUser(getCustomActivity().getNetworkHelper(), null);
        }

        // With long press off, a finger that rests before moving still yields onScroll events
        // instead of a long press.
        mGestureDetector = new GestureDetector(getActivity(), mOnGestureListener);
        mGestureDetector.setIsLongpressEnabled(false);
        mFlingVel = 0;

        mStoppedFetch = false;
    }

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.initViews(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_counselor_detail, container, false);
        DebugLog.d("parent class : " + view.getClass().getName());
        // Only the custom root layout forwards touch events, and only through it do
        // dispatchTouchEvent and the header scrolling work.
        if (view instanceof DispatchTouchEventListenerLayout) {
            DebugLog.d("parent class : DispatchTouchEventListenerFrameLayout");
            ((DispatchTouchEventListenerLayout)view).setDispatchTouchEventListener(this);
        }

        // Back button
        view.findViewById(R.id.counselorDetail_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // Forwards a synthetic back key-up to the activity so the on-screen button
                    // takes the same path as the hardware key.
                    getActivity().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
            }
        });
        // Hidden when the hosting activity reports this fragment as its root fragment.
        if (getActivity() instanceof MainActivityCallback
                && ((MainActivityCallback) getActivity()).isRootFragment(this)) {
            view.findViewById(R.id.counselorDetail_button_back).setVisibility(View.GONE);
        }

        mScrollLayout = view.findViewById(R.id.teacherDetail_layout_scroll);

        // Buttons
        mLessonButton = view.findViewById(R.id.counselorDetail_button_lesson);
        mReservationBtn = view.findViewById(R.id.counselorDetail_button_reservation);
        mLoadingButton = view.findViewById(R.id.counselorDetail_indicator_loading);

        // Lesson ボタン押下時の処理
        mLessonButton.setEnabled(mTextBookDataManager != null);
        // Each tap disables the button at once to block double taps. The paths that stop early
        // re-enable it, and updateTeacherStateView sets it again on the next state update.
        mLessonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLessonButton.setEnabled(false);
                // The Boolean tag is written by updateTeacherStateView: true means the button is
                // showing the chat label.
                if ((Boolean) view.getTag()) {
                    // チャットを開始するボタンのとき
                    WebFragment fragment = new WebFragment();
                    // Opens the server's chatbot page in a web fragment.
                    fragment.setArguments(WebFragment.createUrlArguments(NetworkHelper.SERVER_BASE + "/mobapp/chatbot_screen"));
                    showFragment(fragment, view, false);
                } else {
                    // 通常のカウンセリング受講開始の処理
                    startLesson();
                }
            }
        });

        /* reservation button */
        mReservationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushReservationButton();
            }
        });

        // reload button
        mReloadButton = view.findViewById(R.id.button_reload);
        // Reload repeats the full fetch, including both review requests.
        mReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetch();
            }
        });

        // report button
        mReportButton = view.findViewById(R.id.button_report);
        // Shown only for a logged-in, fetched user whose account allows reporting. It is evaluated
        // once here, so it does not change if the user loads later.
        mReportButton.setVisibility(NetworkHelper.isUserLoggedIn() && UserDataManager.getInstance().getUser() != null && UserDataManager.getInstance().getUser().canReportTeacher() ? View.VISIBLE : View.GONE);
        mReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled on tap; setLoading re-enables it when the next fetch or poll changes
                // the loading state.
                view.setEnabled(false);
                Intent intent = new Intent(getActivity(), ReportTeacherDialogActivity.class);
                intent.putExtra("teacher_id", 584);
                startActivity(intent);
            }
        });

        // Viewpager
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        mViewPager = view.findViewById(R.id.viewPager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setSwipeEnabled(true);
        // Keeps the pages beside the current one alive; with at most three pages, this keeps every
        // page in memory so the update loops can reach them without recreating their views.
        mViewPager.setOffscreenPageLimit(2);
        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        // Tab titles come from getPageTitle, so the tab count follows login state in the same way
        // as the page count.
        tabLayout.setupWithViewPager(mViewPager);

        mVideoContainer = view.findViewById(R.id.video_container);
        // Called after inflation so the listener fires on the first layout pass.
        setVideoRectSize();

        return view;
    }

    /**
     * Sets the header height from its width once the container has been measured. For example, a
     * width of 1080 gives 1080 * 9 / 16 = 607 with integer division. On a tablet layout with a
     * root height of 1500, the cap is 1500 / 3 = 500, so 500 is used.
     */
    private void setVideoRectSize() {
        // Viewがレイアウトされたあとに高さを決める
        mVideoContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams lp = mVideoContainer.getLayoutParams();

                lp.height = mVideoContainer.getWidth() * 9 / 16;
                if (mMainActivityCallback != null && mMainActivityCallback.isTabletLayout()) {
                    // タブレットでは16:9の高さと画面全体の1/3のうち小さい方にする
                    lp.height = Math.min(mVideoContainer.getWidth() * 9 / 16, mRootContainerView.getHeight() / 3);
                }
                mVideoContainer.setLayoutParams(lp);
                // Removed after one pass because setting the layout params triggers another
                // layout. onConfigurationChanged adds a fresh listener to recompute after
                // rotation.
                mVideoContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static flag that onResume reads to restart a lesson, so it does not outlive
        // this fragment.
        SingletonCommon.startLessonTimer = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setVideoRectSize();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A page that called stoppedFetch skips exactly one refresh here; the flag is cleared so
        // the following resume fetches again.
        if (!mStoppedFetch) {
            fetch();
            checkSmsAuth(null);
        } else {
            mStoppedFetch = false;
        }

        // レッスン終了後はレビュー画面を開く
        if (mPerformedLesson) {
            // Runs once after goToLessonActivity: tracks the exit, then opens the review for the
            // session's teacher.
            Repro.track("【完了】退室");

            mPerformedLesson = false;

            LessonDataManager lessonDataManager = LessonDataManager.getInstance();
            TextBook textBook = null;

            // Skipped when there is no session teacher, no activity, or
            // LessonVideoHandler.disconnectionPattern is 8. The session data is still cleared
            // below in every case.
            if (lessonDataManager.getTeacher() != null && getActivity() != null && ( LessonVideoHandler.disconnectionPattern != 8 )) {
                // Textbook fallback order: the session's textbook, then the default textbook by
                // id, then the last viewed one. If all three are null, no review opens.
                if (lessonDataManager.getTextBook() != null) {
                    textBook = lessonDataManager.getTextBook();
                } else {
                    textBook = mTextBookDataManager.getTextBookFromId(mTextBookDataManager.getDefaultTextBook());
                }

                if (textBook == null) {
                    textBook = mTextBookDataManager.getLastViewedTextBook();
                }

                // Clearing the restart flag here keeps the startLessonTimer check below from
                // starting a new session right after the review opens. If the branch above was
                // skipped, the flag set by goToLessonActivity is still true and that check does
                // run.
                SingletonCommon.startLessonTimer = false;

                if (textBook != null) {

                    // The review receives the chat hash, the teacher id and icon, a fixed
                    // counselor name string, and a caption of category, newline, title.
                    LessonReviewActivity.startLessonReviewActivity(this, lessonDataManager.getChatHash(), lessonDataManager.getTeacher().getId(), getString(R.string.counselor_name), lessonDataManager.getTeacher().getIconImageUrl(), textBook.getCategoryName() + "\n" + textBook.getTitle(), textBook.getIconImageUrl(), false, true);

                }

            }
            // Cleared even when no review opened, so a later resume cannot reopen this session's
            // review.
            lessonDataManager.clearLessonData();
        }

        Log.d("app", "STARTLESSON FLAG: "+SingletonCommon.startLessonTimer);
        // Restarts the lesson flow when the static flag is still set, then clears it so the
        // restart happens once.
        if (SingletonCommon.startLessonTimer) {
            startLesson();
            SingletonCommon.startLessonTimer = false;
        }
        // Only scheduled when no handler exists. onPause nulls mHandler, so each resume starts one
        // polling chain and never a second.
        Message msg = new Message();
        msg.what = MESSAGE_WHAT;

        if (mHandler == null) {
            initHandler();
            // The first poll runs 30000 ms after resume, not immediately, since fetch above has
            // already requested the data.
            mHandler.sendMessageDelayed(msg, REPEAT_INTERVAL);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mHandler != null) {
            // Removing pending messages stops the polling loop while paused, and nulling the
            // handler lets onResume start a fresh one. mScrollHandler keeps running, and its own
            // paused check ends any fling.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    // call activity callback
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // okの場合だけ処理
        if (requestCode == CustomActivity.IntentCode.SELECT_TEXTBOOK && resultCode == Activity.RESULT_OK) {
            fetch();
        } else if (requestCode == 400 && resultCode == Activity.RESULT_OK) {
            reloadUserData();
        }
    }

    // ユーザーデータを再取得し、失敗したら再試行する
    private void reloadUserData() {
        // Each attempt shows its own progress dialog; on failure the method calls itself again at
        // once, so it repeats until a fetch succeeds.
        final UserDataManager manager = UserDataManager.getInstance();
        final Dialog dialog = DialogUtils.createProgressDialog(getActivity(), getCustomActivity().getNetworkHelper());
        dialog.show();
        manager.requestFetchUser(getCustomActivity().getNetworkHelper(), new UserDataManager.Callback() {
            @Override
            public void finish(boolean result) {
                // The account type is refreshed from whatever the fetch left, even when the fetch
                // failed.
                manager.updateAccountType(getActivity());
                dialog.dismiss();
                if (!result) {
                    reloadUserData();
                }
            }
        });
    }


    // タッチ処理（スクロールか横スクロールか判定）
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event first and its listener does the scrolling; this switch
        // only resets the direction and swipe state.
        mGestureDetector.onTouchEvent(ev);
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // スクロールを行う際、初めはどっちのスクロールか判定できないため一旦リセットする
                mScrollState = SCROLL_STATE_NONE;
                break;

            case MotionEvent.ACTION_UP:
                // Lifting the finger ends the gesture, so the direction lock is cleared and
                // sideways paging is allowed again.
                mScrollState = SCROLL_STATE_NONE;
                mViewPager.setSwipeEnabled(true);
                break;
        }
        // Returns false so the event still reaches the child views; this method only observes.
        return false;
    }

    // スクロールの処理
    private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops any running fling: on its next tick mScrollHandler sees a speed of
            // 0, computes a step of 0 and ends.
            mFlingVel = 0;
            // Cleared so that a plain tap after a scroll can open the album popup.
            isScrolled = false;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            DebugLog.d("onScroll v : " + distanceX + ", v1 : " + distanceY);
            if (mScrollState == SCROLL_STATE_NONE) {
                // Locks the gesture's axis on its first scroll step by the larger distance, and a
                // tie counts as horizontal. For example, distanceX 5 and distanceY 12 give
                // VERTICAL for the rest of the gesture.
                mScrollState = Math.abs(distanceY) > Math.abs(distanceX) ? SCROLL_STATE_VERTICAL : SCROLL_STATE_HORIZONTAL;
            }

            if (mScrollState == SCROLL_STATE_VERTICAL) {
                isScrolled = true;
                // distanceY is positive when the finger moves up, and addScrollY turns that into a
                // smaller topMargin, hiding the header. Casting to int drops the fraction of a
                // pixel on each event.
                int v1 = (int) distanceY;
                addScrollY(v1);
                mViewPager.setSwipeEnabled(false);
            } else {
                isScrolled = false;
                mViewPager.setSwipeEnabled(true);

            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only mostly vertical flings start the decay loop; horizontal flings are left to the
            // pager.
            if (Math.abs(velocityY) > Math.abs(velocityX)) {
                isScrolled = true;
                // Negated so that an upward fling, which has a negative velocityY, gives a
                // positive speed and hides the header like an upward drag.
                mFlingVel = -velocityY;
                Message msg = new Message();
                msg.what = MESSAGE_WHAT_SCROLL;
                // The first step runs after 10 ms; mScrollHandler re-posts the later steps.
                mScrollHandler.sendMessageDelayed(msg, 10);
            }
            return true;
        }
    };



    // スクロールレイアウトをスクロール
    private void addScrollY(int y) {
        // Positive y hides the header and negative y reveals it. When the header is fully hidden,
        // the current page scrolls first, and the header moves only if that page is back at
        // position 0.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mScrollLayout.getLayoutParams();

        // スクロールレイアウトが隠れきっているときは表示中の子フラグメントにスクロールを伝播する
        boolean dispatched = false;
        // Exact match against minus the height, so this branch runs only after clamping has pinned
        // the margin at its lowest value.
        if (lp.topMargin == -mScrollLayout.getHeight()) {
            TeacherDetailSubFragment currentFragment = mSectionsPagerAdapter.findFragmentByPosition(mViewPager, mViewPager.getCurrentItem());
            currentFragment.addScroll(y);

            // A page that is not at its top has taken the scroll. At 0 it has none left, so the
            // same y also moves the header. For example, with height 600, margin -600, the page at
            // 0 and y = -40, the margin becomes -560 and 40 pixels of the header show.
            if (currentFragment.getScrollPosition() != 0) {
                dispatched = true;
            }
        }
        if (!dispatched) {
            // Clamped to the range from minus the height to 0. For example, with height 600,
            // margin -550 and y 80 give -630, clamped to -600; margin -20 and y -50 give 30,
            // clamped to 0.
            lp.topMargin -= y;
            lp.topMargin = Math.min(0, lp.topMargin);
            lp.topMargin = Math.max(lp.topMargin, -mScrollLayout.getHeight());
            mScrollLayout.setLayoutParams(lp);
        }
    }

    /**
     * Animates the header back to a margin of 0 over 200 ms and scrolls the current page to its
     * top, stopping any fling first.
     */
    private void scrollToTop() {
        mFlingVel = 0;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mScrollLayout.getLayoutParams();

        // Starts from the current margin, so the distance animated depends on how far the header
        // was hidden.
        ValueAnimator animator = ValueAnimator.ofInt(lp.topMargin, 0);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int) valueAnimator.getAnimatedValue();
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mScrollLayout.getLayoutParams();
                lp.topMargin = value;
                mScrollLayout.setLayoutParams(lp);
            }
        });
        animator.start();

        mSectionsPagerAdapter.findFragmentByPosition(mViewPager, mViewPager.getCurrentItem()).scrollToTop();
    }

    /**
     * Creates both handlers on the calling thread's looper, which is the main thread since
     * onResume calls this whenever mHandler is null.
     */
    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Each poll refreshes the detail and schedules the next one 30000 ms later;
                // removeCallbacksAndMessages in onPause breaks the chain.
                fetchTeacherDetail();
                mHandler.sendMessageDelayed(obtainMessage(), REPEAT_INTERVAL);
            }
        };
        mScrollHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Ends the fling if the activity is gone or paused, so no more steps are posted.
                if (getCustomActivity() == null || getCustomActivity().isPaused()) {
                    mFlingVel = 0;
                    return;
                }
                // Decays the speed by 5% every 10 ms and moves the header by speed / 100 pixels.
                // From a speed of 3000, the first step gives 2850 and 28 pixels. The loop stops
                // once the speed falls below 100, where the int step becomes 0; from 3000 that
                // takes 67 steps, about 670 ms.
                mFlingVel *= 0.95f;

                int y = (int) (mFlingVel / 100);
                addScrollY(y);

                if (Math.abs(y) > 0) {
                    mScrollHandler.sendMessageDelayed(obtainMessage(), 10);
                } else {
                    mFlingVel = 0;
                }
            }
        };
    }

    /**
     * Asks the server whether the user has finished SMS verification, stores the answer in
     * mFinishedSmsAuth and records it as a profile value. It returns without calling callback when
     * the user is not logged in, not yet fetched, or on a free or failed-payment account.
     * pushReservationButton only calls it past those same checks, so on that path the early
     * returns never skip its callback.
     */
    private void checkSmsAuth(final NetworkHelper.NetworkCallback callback) {
        if (!NetworkHelper.isUserLoggedIn()) {
            return;
        }

        final User user = UserDataManager.getInstance().getUser();
        // ユーザー未取得、「決済失敗」もしくは「無料ユーザー」の場合は確認しない
        if (!UserDataManager.getInstance().isFetchedUser() || user.getAccountType().isFree() || user.getAccountType().isFailedSettlement()) {
            return;
        }

        getCustomActivity().getNetworkHelper().isSmsAuthUser(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                // A missing field counts as not verified, since optBoolean returns false for it.
                if (jsonObject.optBoolean("isSmsAuthUser")) {
                    DebugLog.d("app", "SMS Auth OK");
                    mFinishedSmsAuth = true;
                    ReproCustom.setStringUserProfile("SMS認証状況", "認証済");
                } else {
                    DebugLog.d("app", "NO SMS Auth");
                    mFinishedSmsAuth = false;
                    ReproCustom.setStringUserProfile("SMS認証状況", "未完了");
                }
                if (callback != null) {
                    callback.finish(jsonObject);
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                // Errors leave mFinishedSmsAuth as it was, so an unknown status stays null and is
                // checked again on the next reservation tap.
                if (callback != null) {
                    callback.error(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Runs the reservation gate in this order: login, user data, paid account, SMS verification,
     * then the coin confirmation. The user-fetch and SMS steps call this method again after their
     * async work, so each call resumes the chain from the top.
     */
    private void pushReservationButton() {
        if (getActivity() == null) {
            return;
        }

        if (!NetworkHelper.isUserLoggedIn()) {
            // When not logged in, opens the welcome screen with the popup animation and stops.
            startActivity(new Intent(getActivity(), WelcomeActivity.class));
            getActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
            return;
        }
        final UserDataManager manager = UserDataManager.getInstance();
        // With no user yet, fetches it behind a progress dialog and retries once the fetch
        // succeeds; on failure only an error dialog shows.
        if (!manager.isFetchedUser()) {
            final Dialog dialog = DialogUtils.createProgressDialog(getActivity(), getCustomActivity().getNetworkHelper());
            dialog.show();
            manager.requestFetchUser(getCustomActivity().getNetworkHelper(), new UserDataManager.Callback() {
                @Override
                public void finish(boolean result) {
                    dialog.dismiss();
                    if (result) {
                        pushReservationButton();
                    } else {
                        DialogUtils.showNetworkErrorDialog(getActivity());
                    }
                }
            });
            return;
        }
        User user = manager.getUser();
        // Free and failed-payment accounts cannot reserve. Company-card failures get a plain
        // notice, individual-card failures get the payment dialog, and other free users get an
        // invitation to register.
        if (user.getAccountType().isFree() || user.getAccountType().isFailedSettlement()) {

            // 無料／失敗の場合
            if (NetworkHelper.canUsePurchase()) {

                String title;
                String message;
                String positiveLabel;
                if (user.getAccountType().isCompanyCardFailedSettlement()) {

                    // 法人カード決済失敗
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.contract_status_unavailable_purchase)
                            .setPositiveButton(R.string.common_ok, null)
                            .show();
                } else if (user.getAccountType().isIndividualFailedSettlement()) {

                    // 個人カード決済失敗
                    FailedPaymentDialogFragment fragment = new FailedPaymentDialogFragment();
                    fragment.show(getChildFragmentManager(), "failed");

                } else  {

                    // Users who already used the free trial see the no-trial title, message and
                    // button; others see the resubscribe texts plus a Later button.
                    title = manager.userIsAlreadyUsedFreeTrial() ? getString(R.string.dialog_go_admission_title_no_trial) : getString(R.string.sapuri_modal_resubscribe_title);
                    message = manager.userIsAlreadyUsedFreeTrial() ? getString(R.string.dialog_go_admission_message_no_trial) : getString(R.string.sapuri_modal_resubscribe_details);
                    positiveLabel = manager.userIsAlreadyUsedFreeTrial() ? getString(R.string.dialog_go_admission_ok_no_trial) : getString(R.string.go_to_registration);

                    // 無料
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getActivity(), AdmissionActivity.class);
                                    // Request code 400 brings the result back to onActivityResult,
                                    // which reloads the user after a successful registration.
                                    startActivityForResult(intent, 400);
                                    getActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
                                }
                            });
                    if (!manager.userIsAlreadyUsedFreeTrial()) {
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
                if (getActivity() != null) {
                    DialogUtils.showNetworkErrorDialog(getActivity());
                }
            }

            mLessonButton.setEnabled(true);

            return;
        }

        // Copied into a local so that the null check and the later unboxing see the same value.
        Boolean finished = mFinishedSmsAuth;
        if (finished == null) {
            // 完了か分かっていないときは完了しているかチェックして、再度pushReservationButton
            final Dialog dialog = DialogUtils.createProgressDialog(getActivity(), getCustomActivity().getNetworkHelper());
            dialog.show();
            checkSmsAuth(new NetworkHelper.NetworkCallback() {
                @Override
                public void finish(JSONObject jsonObject) {
                    dialog.dismiss();
                    pushReservationButton();
                }

                @Override
                public void error(String errorCode, String errorMessage) {
                    dialog.dismiss();
                    DialogUtils.showNetworkErrorDialog(getActivity());
                }
            });
            return;
        }
        // SMS認証が未完了の場合、未完了画面を出す
        if (!finished) {
            // open input SMS number activity
            Intent intent = new Intent(getActivity(), SmsAuthInputPhoneActivity.class);
            // Sends unverified users to the phone-number entry screen instead of reserving.
            startActivity(intent);
            return;
        }
        int teacherCoin = mTeacher.getCoin();

        // A positive coin cost asks for confirmation first and shows the next charge date; zero or
        // less goes straight to the reservation screen.
        if (teacherCoin > 0) {
            String returnDate = AppDateUtils.getStringFromDate(manager.getUser().getNextChargeDate(), 1, false);
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_reservation_counseling_with_coin_title)
                    .setMessage(getString(R.string.dialog_reservation_counseling_with_coin_message, getString(R.string.next_charge_date_timezone, returnDate)))
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clears any earlier reservation data and stores this counselor before
                            // the fragment opens; the no-coin branch runs the same two steps.
                            ReservationDataManager.getInstance().clearAllData();
                            ReservationDataManager.getInstance().setTeacher(mTeacher);
                            ReservationCounselingFragment fragment = new ReservationCounselingFragment();
                            showFragment(fragment, false);
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, null)
                    .show();
        } else {
            ReservationDataManager.getInstance().clearAllData();
            ReservationDataManager.getInstance().setTeacher(mTeacher);
            ReservationCounselingFragment fragment = new ReservationCounselingFragment();
            showFragment(fragment, false);
        }
    }


    /**
     * Full reload: the counselor detail first, then page one of all reviews, then, when logged in,
     * page one of the user's own reviews. Each request starts only after the previous one
     * succeeds, so mTeacher is set before the review callbacks write into it.
     */
    private void fetch() {
        // Nothing is requested while the activity is gone or paused; onResume calls fetch again.
        if (getCustomActivity() == null || getCustomActivity().isPaused()) {
            return;
        }

        UserDataManager manager = UserDataManager.getInstance();
        if (!manager.isFetchedUser()) {
            manager.requestFetchUser(getCustomActivity().getNetworkHelper(), null);
        }

        // Only the forced mode shows a progress dialog, and each response path below that ends the
        // chain dismisses it.
        final Dialog dialog = (mForceLesson) ?  DialogUtils.createProgressDialog(getCustomActivity(), getCustomActivity().getNetworkHelper()) : null;
        if (dialog != null){
            dialog.show();
        }

        // Shows the loading state and disables reload and report until the detail response
        // arrives.
        setLoading(true, false);
        final NetworkHelper helper = getCustomActivity().getNetworkHelper();
        helper.requestCounselorDetail(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                // Replaced on every fetch, so reviews from an earlier fetch are gone until the
                // review requests refill them.
                mTeacher = Teacher.createTeacherFromDetail(jsonObject);
                displayVideoHeader(mTeacher);
                updateTeacherDetailView();
                setLoading(false, false);
                updateTeacherStateView();
                mIsFirstLoading = false;

                // reviews
                helper.requestCounselorReview(1, getReviewSortOrder(), false, new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject jsonObject) {
                        // has_next tells the review page whether more pages exist; a missing field
                        // counts as false.
                        mTeacher.setReviewsHasNext(jsonObject.optBoolean("has_next"));
                        ArrayList<TeacherReview> reviews = TeacherReview.getTeacherReviews(jsonObject.optJSONArray("reviews"));
                        mTeacher.setReviews(reviews);
                        // Own reviews are requested only for logged-in users, and in that case the
                        // page view updates only after both lists are in.
                        if (NetworkHelper.isUserLoggedIn()) {
                            // 自分の分を取得
                            helper.requestCounselorReview(1, getReviewSortOrder(), true, new NetworkHelper.NetworkCallback() {
                                @Override
                                public void finish(JSONObject jsonObject) {
                                    mTeacher.setMyReviewsHasNext(jsonObject.optBoolean("has_next"));
                                    ArrayList<TeacherReview> reviews = TeacherReview.getTeacherReviews(jsonObject.optJSONArray("reviews"));
                                    mTeacher.setMyReviews(reviews);
                                    updateTeacherReviewView();
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }

                                @Override
                                public void error(String errorCode, String errorMessage) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                        } else {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            updateTeacherReviewView();
                        }
                    }

                    @Override
                    public void error(String errorCode, String errorMessage) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // On a detail error the loading state ends and an error dialog shows. mTeacher
                // keeps its previous value, which is null on the first fetch.
                setLoading(false, true);
                DialogUtils.showNetworkErrorDialog(getActivity());
            }
        });
    }

    /**
     * Updates the loading flag and the enabled state of reload and report, then redraws the
     * buttons from the new state.
     */
    private void setLoading(boolean isLoading, boolean hasError) {
        mIsLoading = isLoading;
        mReloadButton.setEnabled(!isLoading);
        mReportButton.setEnabled(!isLoading);

        updateTeacherStateView();
    }

    /**
     * 最初のデータ以外リクエスト
     */
    private void fetchTeacherDetail() {
        // Used by the 30-second poll. Unlike fetch, it requests no reviews and shows no progress
        // or error dialogs.
        if (getCustomActivity() == null || getCustomActivity().isPaused()) {
            return;
        }
        setLoading(true, false);
        getCustomActivity().getNetworkHelper().requestCounselorDetail(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {
                Teacher teacher = Teacher.createTeacherFromDetail(jsonObject);
                // mTeacher is replaced only when the button state differs, and then showDialog can
                // announce the new state; otherwise the stored object, including its reviews, is
                // kept.
                if (mTeacher != null && teacher != null && teacher.getButtonState() != mTeacher.getButtonState()) {
                    mTeacher = teacher;
                    setLoading(false, false);
                    updateTeacherStateView();
                    showDialog();
                } else {
                    setLoading(false, false);
                    updateTeacherStateView();
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                // Poll errors end the loading state silently, and the next poll tries again.
                setLoading(false, true);
            }
        });

    }

    /**
     * Shows the album header for the teacher's video tag by replacing the container's child
     * fragment; is_youtube is true only when the tag is not null.
     */
    private void displayVideoHeader(Teacher teacher) {
        if (!isAdded()) {
            return;
        }
        AlbumData albumData = new AlbumData(teacher.getYoutubeTag(), teacher.getYoutubeTag());
        TeacherDetailAlbumFragment fragment = new TeacherDetailAlbumFragment();
        Bundle args = new Bundle();
        args.putString("image_url", albumData.getImageUrl());
        args.putBoolean("is_youtube", teacher.getYoutubeTag() != null);
        fragment.setArguments(args);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.video_container, fragment);
        try {
            // Add FragmentTransaction
            if (getActivity() != null && !getActivity().isFinishing()) {
                transaction.commit();
            }
        } catch (Exception e) {
            // commit has already marked the transaction committed, so a new one is used.
            getChildFragmentManager().beginTransaction().replace(R.id.video_container, fragment).commitAllowingStateLoss();
        }
    }

    private void updateTeacherDetailView() {
        // Pushes the same teacher object to each page that findFragmentByPosition returns, and
        // skips the loop when the activity is destroyed.
        if (getCustomActivity() != null && !getCustomActivity().isDestroyed()) {
            for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
                TeacherDetailSubFragment fragment = mSectionsPagerAdapter.findFragmentByPosition(mViewPager, i);
                if (fragment != null) {
                    fragment.showTeacherDetail(mTeacher);
                }
            }
        }
    }

    /**
     * Same push as updateTeacherDetailView but without the activity check; called once the review
     * lists are stored.
     */
    private void updateTeacherReviewView() {
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            TeacherDetailSubFragment fragment = mSectionsPagerAdapter.findFragmentByPosition(mViewPager, i);
            if (fragment != null) {
                fragment.showTeacherDetail(mTeacher);
            }
        }
    }

    /**
     * Returns the sort order of the first review page found, or 0 when there is none; the value is
     * passed to both review requests.
     */
    private int getReviewSortOrder() {
        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            TeacherDetailSubFragment fragment = mSectionsPagerAdapter.findFragmentByPosition(mViewPager, i);
            if (fragment != null && fragment instanceof TeacherDetailReviewFragment) {
                return fragment.getReviewSortOrder();
            }
        }
        return 0;
    }

    /**
     * Flag bits for mAlreadyShownDialog, combined with | and tested with &.
     */
    private static final int ALREADY_SHOWN_DIALOG_OTHER_DEVICE = 1;
    private static final int ALREADY_SHOWN_DIALOG_SHORT_LESSON = 4;

    /**
     * Called from the poll after a state change. The branches are checked in order, and at most
     * one dialog path runs.
     */
    private void showDialog() {
        if (getCustomActivity() == null || getCustomActivity().isPaused()) {
            return;
        }


        // For another teacher's lesson, fetches page one of the reservations in lesson time and
        // offers to open the first one's detail page.
        if (mTeacher.getButtonState() == Teacher.ButtonState.LESSON_OTHER_TEACHER) {
            if(getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null){
                // get teacher's reservation
                getCustomActivity().getNetworkHelper().requestReservationList(1, Teacher.ReservationState.LESSON_TIME, new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject jsonObject) {
                        ArrayList<Teacher> teachers = Teacher.createTeacherList(jsonObject, Teacher.DataType.Reservation);
                        final Teacher teacher = teachers.get(0);

                        // Skips when the same dialog is still showing or the activity is closing.
                        if (mOtherTeacherDialog != null && mOtherTeacherDialog.isShowing() || getCustomActivity().isFinishing() || getCustomActivity().isDestroyed()) {
                            return;
                        }

                        mOtherTeacherDialog = new AlertDialog.Builder(getCustomActivity())
                                .setTitle(R.string.dialog_reservation_lesson_other_teacher_title)
                                .setMessage(R.string.dialog_reservation_lesson_other_teacher_message)
                                .setPositiveButton(R.string.dialog_reservation_lesson_other_teacher_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (teacher == null || getActivity() == null || isDetached()) {
                                            return;
                                        }
                                        // open teacher detail
                                        CustomFragment fragment;
                                        // Avatar teachers open the avatar detail by avatar id;
                                        // others open the teacher detail.
                                        if (teacher.isAvatar()) {
                                            fragment = new AvatarDetailFragment();
                                            fragment.setArguments(AvatarDetailFragment.createArguments(teacher.getAvatarId(), false, null));
                                        } else {
                                            fragment = new TeacherDetailFragment();
                                            fragment.setArguments(TeacherDetailFragment.createArguments(teacher));
                                        }
                                        showFragment(fragment, true);
                                    }
                                })
                                .setNegativeButton(R.string.common_close, null)
                                .show();
                    }

                    @Override
                    public void error(String errorCode, String errorMessage) {
                    }
                });
            }

        } else if ((mTeacher.getButtonState() ==Teacher.ButtonState.OTHER_DEVICE) && ((mAlreadyShownDialog & ALREADY_SHOWN_DIALOG_OTHER_DEVICE) == 0)) {
            // Marks the other-device dialog as shown before it appears, so later polls will not
            // show it again even after it is dismissed.
            mAlreadyShownDialog = mAlreadyShownDialog | ALREADY_SHOWN_DIALOG_OTHER_DEVICE;
            new AlertDialog.Builder(getCustomActivity())
                    .setTitle(R.string.dialog_not_possible_lesson_title)
                    .setMessage(R.string.dialog_account_on_air)
                    .setPositiveButton(R.string.dialog_lesson_force_end, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("app", "forceLessonEnd");
                            // Ends the session on the other device and refetches; see
                            // forceLessonEnd.
                            forceLessonEnd();
                        }
                    })
                    .setNegativeButton(R.string.common_ok, null)
                    .show();
        }
        else if (mTeacher.canLesson() && (mTeacher.getShortLessonReason() != null) && ((mAlreadyShownDialog & ALREADY_SHOWN_DIALOG_SHORT_LESSON) == 0)) {
            // Short-lesson notice: shown once, and only when a lesson is possible and the server
            // gave a reason.
            mAlreadyShownDialog = mAlreadyShownDialog | ALREADY_SHOWN_DIALOG_SHORT_LESSON;

            String reason = mTeacher.getShortLessonReason();
            String errorMessage = "";
            // Only two reasons have messages. Any other reason shows nothing but still sets the
            // flag.
            switch (reason) {
                case "next_reservation":
                    // The first time in the message is the short-lesson date plus 4 minutes, the
                    // second the date itself. For example, a date of 14:50 gives 14:54 and 14:50.
                    String nextReservation = AppDateUtils.getStringFromDate(new Date(mTeacher.getShortLessonDate().getTime() + 4 * 60 * 1000L), AppDateUtils.FORMAT_ID_HM);
                    String shortLessonDate = AppDateUtils.getStringFromDate(mTeacher.getShortLessonDate(), AppDateUtils.FORMAT_ID_HM);
                    errorMessage = getString(R.string.dialog_next_reservation_message, nextReservation, shortLessonDate);
                    AlertDialog dialog = new AlertDialog.Builder(getCustomActivity())
                            .setTitle(R.string.dialog_next_reservation_title)
                            .setMessage(errorMessage)
                            .setPositiveButton(R.string.common_ok, null)
                            .show();
                    break;
                case "outside_working_hours":
                    shortLessonDate = AppDateUtils.getStringFromDate(mTeacher.getShortLessonDate(), AppDateUtils.FORMAT_ID_HM);
                    // Passes the same time for both placeholders.
                    errorMessage = getString(R.string.dialog_outside_working_message, shortLessonDate, shortLessonDate);
                    AlertDialog dialog2 = new AlertDialog.Builder(getCustomActivity())
                            .setTitle(R.string.dialog_outside_working_title)
                            .setMessage(errorMessage)
                            .setPositiveButton(R.string.common_ok, null)
                            .show();
                    break;
            }
        }
    }

    /**
     * Maps the loading flag and the teacher state to the lesson button, the reservation button and
     * the loading indicator; does nothing when the fragment is not attached.
     */
    private void updateTeacherStateView() {
        if (!isAdded()) {
            return;
        }

        // LOADING while a request runs or before the first detail arrives.
        Teacher.ButtonState state = Teacher.ButtonState.LOADING;
        if (!mIsLoading && mTeacher != null) {
            state = mTeacher.getButtonState();
            if (state == Teacher.ButtonState.PREPARING
                    || state == Teacher.ButtonState.LESSON
                    || state == Teacher.ButtonState.OFFLINE
                    || state == Teacher.ButtonState.CHANGE_TEXTBOOK
                    || state == Teacher.ButtonState.OTHER_DEVICE
                    || state == Teacher.ButtonState.PROSESSING_LAST_LESSON
                    || state == Teacher.ButtonState.LESSON_OTHER_TEACHER
                    || state == Teacher.ButtonState.ERROR) {
                // Several states collapse into ONLY_RESERVATION and are written back into
                // mTeacher, so startLesson and later polls see ONLY_RESERVATION for them.
                state = Teacher.ButtonState.ONLY_RESERVATION;
                mTeacher.setButtonState(state);
            }

        }

        // loading indicator
        mLoadingButton.setVisibility(state == Teacher.ButtonState.LOADING ? View.VISIBLE : View.GONE);


        // reservation button
        mReservationBtn.setVisibility(state == Teacher.ButtonState.LOADING ? View.GONE : View.VISIBLE);
        // The enabled flag comes from the state itself.
        mReservationBtn.setEnabled(state.isEnabled());


        // lesson button 
        mLessonButton.setTag(false);
        // The tag defaults to false, which means startLesson on tap; only the chat branch can set
        // it to true.
        boolean isNoLogin = state == Teacher.ButtonState.NO_SIGN_IN;
        // States with ordinal 2, 3 or 11 keep their own label and background from the state's
        // array entry and resource; every other state is handled differently below.
        boolean isDefaultTeacher = state.ordinal() == 2 || state.ordinal() == 3 || state.ordinal() == 11;
        // When the chat box is available, the button is always enabled. The three states above
        // still start a lesson, and every other state shows the fixed chat label and background
        // with the tag set to true.
        if (canViewChatBox()) {
            mLessonButton.setText(isDefaultTeacher ? getResources().getStringArray(R.array.teacherDetail_state)[state.ordinal()] : "チャットで相談する");
            mLessonButton.setBackgroundResource(isDefaultTeacher ? state.getButtonResId() : R.drawable.button_lesson_and_chat);
            mLessonButton.setEnabled(true);
            mLessonButton.setTag(!isDefaultTeacher);
        } else {
            // Without chat, the label index is 1 when signed out, the state's own ordinal for the
            // three states, and 15 otherwise, with a gray background. Only signed-out users and
            // those three states can tap it.
            mLessonButton.setText(getResources().getStringArray(R.array.teacherDetail_state)[isNoLogin ? 1 : (isDefaultTeacher ? state.ordinal() : 15)]);
            mLessonButton.setBackgroundResource(isNoLogin ? R.drawable.button_lesson_and_chat : (isDefaultTeacher ? state.getButtonResId() : R.drawable.button_common_gray));
            mLessonButton.setEnabled(isNoLogin | isDefaultTeacher);
        }

        // 未ログインで登録できない場合
        if (!NetworkHelper.canRegister() && state == Teacher.ButtonState.NO_SIGN_IN) {
            // Signed-out users on a build that cannot register get a different label, which
            // overrides the text set above.
            mLessonButton.setText(R.string.teacherDetail_state_noLogin_noPurchase);
            mLessonButton.setBackgroundResource(R.drawable.button_lesson_and_chat);
        }

        // Text color and visibility follow the state in every branch; while loading, the button is
        // hidden and the indicator shows.
        mLessonButton.setTextColor(getCustomActivity().getColorResource(state.getButtonTextColorResId()));
        mLessonButton.setVisibility(state == Teacher.ButtonState.LOADING ? View.GONE : View.VISIBLE);
    }

    /**
     * Chat needs a loaded, logged-in user with JPY currency, Japanese language and chatbot access;
     * with no user, the result is false.
     */
    private boolean canViewChatBox() {
        UserDataManager manager = UserDataManager.getInstance();
        if (manager == null || manager.getUser() == null) {
            return false;
        }
        return manager.getUser().getCurrencyId().equals("JPY") && NetworkHelper.isUserLoggedIn() && manager.getUser().getLanguageId().equals("ja") && manager.canUseChatBot();
    }

    /**
     * Checks run in this order: activity, login, user, paid account, camera and microphone plus
     * write-settings permission, detail present, teacher state, textbook list. Only when all of
     * them pass does it ask the server to start a session and hand the reply to LessonDataManager.
     */
    private void startLesson() {
        if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null) {
            return;
        }
        if (!NetworkHelper.isUserLoggedIn()) {

            startActivity(new Intent(getCustomActivity(), WelcomeActivity.class));
            getCustomActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
            mLessonButton.setEnabled(true);
            return;
        }

        final UserDataManager manager = UserDataManager.getInstance();
        User user = manager.getUser();
        // A user that has not been fetched yet is treated as a network error.
        if (user == null) {
            DialogUtils.showNetworkErrorDialog(getCustomActivity());
            mLessonButton.setEnabled(true);
            return;
        }

        // Same free and failed-payment dialogs as pushReservationButton, but built on
        // getCustomActivity().
        if (user.getAccountType().isFree() || user.getAccountType().isFailedSettlement()) {

            // 無料／失敗の場合
            if (NetworkHelper.canUsePurchase()) {

                String message;
                String positiveLabel;
                if (user.getAccountType().isCompanyCardFailedSettlement()) {

                    // 法人カード失敗
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.contract_status_unavailable_purchase)
                            .setPositiveButton(R.string.common_ok, null)
                            .show();
                } else if (user.getAccountType().isIndividualFailedSettlement()) {

                    // 個人カード決済失敗
                    FailedPaymentDialogFragment fragment = new FailedPaymentDialogFragment();
                    fragment.show(getChildFragmentManager(), "failed");
                } else {

                    String title = manager.userIsAlreadyUsedFreeTrial() ? getString(R.string.dialog_go_admission_title_no_trial) : getString(R.string.sapuri_modal_resubscribe_title);
                    message = manager.userIsAlreadyUsedFreeTrial() ? getString(R.string.dialog_go_admission_message_no_trial) : getString(R.string.sapuri_modal_resubscribe_details);
                    positiveLabel = manager.userIsAlreadyUsedFreeTrial() ? getString(R.string.dialog_go_admission_ok_no_trial) : getString(R.string.go_to_registration);

                    // 無料
                    AlertDialog.Builder builder = new AlertDialog.Builder(getCustomActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getCustomActivity(), AdmissionActivity.class);
                                    startActivityForResult(intent, 400);
                                    getCustomActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
                                }
                            });
                    if (!manager.userIsAlreadyUsedFreeTrial()) {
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
                if (getActivity() != null) {
                    DialogUtils.showNetworkErrorDialog(getActivity());
                }
            }

            mLessonButton.setEnabled(true);

            return;
        }

        String[] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        };
        // Needs both camera and microphone plus permission to write system settings; otherwise the
        // permission dialog opens and no session starts.
        if (!AppPermissionUtils.hasPermissions(getCustomActivity(), permissions) || !AppPermissionUtils.canWriteSettings(getCustomActivity())) {
            startActivity(new Intent(getCustomActivity(), PermissionDialogActivity.class));
            getCustomActivity().overridePendingTransition(R.anim.alpha_enter, R.anim.no_change);
            return;
        }
        // With no detail yet, shows an error and starts a fetch so that the next tap can proceed.
        if (mTeacher == null) {
            DialogUtils.showNetworkErrorDialog(getCustomActivity());
            mLessonButton.setEnabled(true);
            fetch();
            return;
        }

        // Branch order matters: NEED_SMS_AUTH, ONLY_RESERVATION and CHANGE_TEXTBOOK are tested
        // before canLesson, and OTHER_DEVICE is reached only when canLesson is true.
        if (mTeacher.getButtonState() == Teacher.ButtonState.NEED_SMS_AUTH) {
            // SMS認証画面を開く
            Intent intent = new Intent(getCustomActivity(), SmsAuthInputPhoneActivity.class);
            startActivity(intent);
            return;
        } else if (mTeacher.getButtonState() == Teacher.ButtonState.ONLY_RESERVATION) {
            // Reservation-only counselors go to the reservation flow instead.
            pushReservationButton();
            return;
        } else if (mTeacher.getButtonState() == Teacher.ButtonState.CHANGE_TEXTBOOK) {
            mLessonButton.setEnabled(true);
            return;
        } else if (!mTeacher.canLesson()) {

            pushReservationButton();
            return;
        } else if (mTeacher.getButtonState() == Teacher.ButtonState.OTHER_DEVICE) {

            new AlertDialog.Builder(getCustomActivity())
                    .setTitle(R.string.dialog_not_possible_lesson_title)
                    .setMessage(R.string.dialog_account_on_air)
                    .setPositiveButton(R.string.dialog_lesson_force_end, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("app", "forceLessonEnd");
                            forceLessonEnd();
                        }
                    })
                    .setNegativeButton(R.string.common_ok, null)
                    .show();
            mLessonButton.setEnabled(true);
            return;
        }

        final NetworkHelper networkHelper = getCustomActivity().getNetworkHelper();
        // When both textbook lists are empty, the list is fetched and startLesson runs again from
        // the top; a fetch error shows a network dialog instead.
        if (mTextBookDataManager.getCategoryList().isEmpty() && mTextBookDataManager.getCourseList().isEmpty()) {
            // テキストブックがない場合、再度取得してみる
            final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity());
            dialog.show();
            mTextBookDataManager.fetchTextBookList(networkHelper, new TextBookDataManager.DataManagerCallback() {
                @Override
                public void finish() {
                    dialog.dismiss();
                    startLesson();
                }

                @Override
                public void error(String errorCode, String errorMessage) {
                    dialog.dismiss();
                    if (getActivity() != null) {
                        DialogUtils.showNetworkErrorDialog(getActivity());
                    }
                }
            });
            return;
        }
        // On success this dialog is handed to LessonDataManager.startLesson; the failure paths
        // dismiss it here.
        final Dialog dialog = DialogUtils.createProgressDialog(getCustomActivity());
        dialog.show();
        // Registers this fragment so that goToLessonActivity runs when the session is ready.
        mSingletonCommon.setLessonStartCallback(this); // callback登録


        // Sends the account type index; the reply carries the chat hash and the session values.
        networkHelper.requestStartCounseling(user.getAccountType().getIndex(), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject jsonObject) {

                // An absent chat_hash becomes the empty string, which is handled below as a failed
                // start.
                final String chatHash = jsonObject.optString("chat_hash", "");
                int oid = jsonObject.optInt("onair_id");
                int lessonCount = jsonObject.optInt("lesson_count");

                int lessonType = jsonObject.optInt("lesson_type");
                // The server's teacher_id overwrites the id stored in mTeacher before the teacher
                // is passed into the session.
                mTeacher.setId(jsonObject.optInt("teacher_id"));
                int reserveCoin = jsonObject.optInt("reserve_coin");
                boolean substituteLesson = jsonObject.optBoolean("substitute_lesson", false);
                // optInt widened to long, and 0 when the field is absent.
                long lessonSpeedInterval = jsonObject.optInt("lesson_connection_speed_interval", 0);
                LessonDataManager.getInstance().setReserveCoin(reserveCoin);
                LessonDataManager.getInstance().setSubstituteLesson(substituteLesson);
                LessonDataManager.getInstance().setLessonConSpeedInterval(lessonSpeedInterval);


                // Textbook fallback: connect_id, then the default textbook, then the pre-selected
                // one; the result may still be null.
                TextBook textBook = mTextBookDataManager.getTextBookFromId(jsonObject.optInt("connect_id"));
                if (textBook == null) {
                    textBook = mTextBookDataManager.getTextBookFromId(mTextBookDataManager.getDefaultTextBook());
                }
                // 取れなかった場合のテキストブック（事前選択されたテキストブック）
                textBook = textBook != null ? textBook : mTextBookDataManager.getPreSelectedTextBook();

                if (chatHash.equals("")) {
                    dialog.dismiss();
                    mLessonButton.setEnabled(true);
                    DialogUtils.showNetworkErrorDialog(getCustomActivity());
                } else {
                    // Flurry
                    String eventName = "Start_Lesson";
                    FlurryAgent.logEvent(eventName);

                    // Stores the activity and the application context on the singleton before the
                    // session starts.
                    SingletonCommon.setActivity(getCustomActivity());
                    SingletonCommon.setContext(getCustomActivity().getApplicationContext());

                    // Server info is requested without waiting. Its result is stored on the
                    // singleton when it arrives, while LessonDataManager.startLesson runs right
                    // away.
                    networkHelper.requestServerInfo(new NetworkHelper.NetworkCallback() {
                        @Override
                        public void finish(JSONObject jsonObject) {
                            SingletonCommon.setServerInfo(jsonObject);
                            System.out.println(jsonObject.optBoolean("is_using_skyway"));
                        }

                        @Override
                        public void error(String errorCode, String errorMessage) {
                            Log.d("[Twilio Error]:", "Twilio api error: " + errorMessage);
                        }
                    });

                    LessonDataManager.getInstance().startLesson(mTeacher, textBook, chatHash, oid, lessonCount, lessonType, dialog);
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                // On failure the restart flag is cleared so the next onResume does not start the
                // lesson again.
                dialog.dismiss();
                SingletonCommon.startLessonTimer = false;
                if (getActivity() != null) {
                    // For status_mismatch_error, OK refetches the user and then reloads the detail
                    // whatever the fetch result.
                    if (errorCode.equals("status_mismatch_error")) {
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
                                            public void finish(boolean result) {
                                                progressDialog.dismiss();
                                                fetch();
                                            }
                                        });
                                    }
                                })
                                .show();
                    } else {
                        // Other errors show the failed-lesson dialog, whose button opens the
                        // reservation calendar for this counselor; it is not shown while the
                        // activity is paused.
                        FailedLessonDialogFragment fragment = new FailedLessonDialogFragment();
                        fragment.setOnClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ReservationDataManager.getInstance().clearAllData();
                                ReservationDataManager.getInstance().setTeacher(mTeacher);
                                ReservationCalendarFragment fragment = new ReservationCalendarFragment();
                                showFragment(fragment, false);
                            }
                        });
                        if (getCustomActivity() != null && !getCustomActivity().isPaused()) {
                            fragment.show(getChildFragmentManager(), "failed_lesson");
                        }
                        mLessonButton.setEnabled(true);
                    }

                }
            }
        });
    }

    /**
     * Called through the singleton callback once the session is ready: dismisses the start dialog,
     * opens the lesson screen, and sets the flags that onResume reads on return.
     */
    @Override
    public void goToLessonActivity() {
        ReproCustom.setStringUserProfile("カウンセリング受講の有無", "有り");
        LessonDataManager.getInstance().dismissDialog();
        // open lessonActivity
        startActivity(new Intent(getActivity(), LessonStartActivity.class));
        SingletonCommon.startLessonTimer = true;
        mPerformedLesson = true;
        TextBook textBook = LessonDataManager.getInstance().getTextBook();
        // Records whether isCallan is true for the session's textbook.
        if (textBook != null && textBook.isCallan()) {
            mPerformedCallanLesson = true;
        }
    }

    @Override
    public Teacher getTeacher() {
        return mTeacher;
    }

    /**
     * Pager pages call this to reload the whole screen.
     */
    @Override
    public void requestFetch() {
        fetch();
    }

    /**
     * Lets a page suppress the refresh on the next onResume.
     */
    @Override
    public void stoppedFetch() {
        mStoppedFetch = true;
    }


    // --------------------------------------------------------------------------------------------------------------------------------------------------------
    // album
    // --------------------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void pushAlbumImage(Bitmap bitmap) {
        // A tap that ends a scroll or fling is ignored once and the flag is reset.
        if (isScrolled) {
            isScrolled = false;
            return;
        }
        if (mTeacher == null) {
            return;
        }
        // 動画再生できない場合は動画ポップアップを開く
        if (!AppUtils.canPlayVideo(getActivity()) && mTeacher.hasVideo()) {
            startActivity(VideoPopupActivity.createIntent(getActivity(), mTeacher.getYoutubeTag(), false));
            return;
        }

        Intent intent = new Intent(getActivity(), PhotoPopupActivity.class);
        ArrayList<String> list = new ArrayList<>();
        // The popup's list holds only the video tag, when the teacher has one, and opens at index
        // 0.
        if (mTeacher.hasVideo()) {
            list.add(mTeacher.getYoutubeTag());
        }
        intent.putExtra("images", list); // url image list

        int position = 0;
        intent.putExtra("position", position);
        intent.putExtra("start_image_size", new int[]{bitmap.getWidth(), bitmap.getHeight()});
        int[] rect = new int[4];
        int[] location = new int[2];
        mVideoContainer.getLocationOnScreen(location);
        rect[0] = location[0];
        // start_rect is the left, top, width and height of the header on screen, with the status
        // bar height subtracted from the top. For example, a header at screen y 200 with a
        // 60-pixel status bar gives a top of 140.
        rect[1] = location[1] - ScreenUtils.getStatusBarHeight(getActivity());
        rect[2] = mVideoContainer.getWidth();
        rect[3] = mVideoContainer.getHeight();
        DebugLog.d("rect: " + rect[0] + ", " + rect[1] + ", " + rect[2] + ", " + rect[3] + ", ");
        intent.putExtra("start_rect", rect);

        // The video tag extra is added only when inline playback works.
        if (AppUtils.canPlayVideo(getActivity())) {
            intent.putExtra("youtube_tag", mTeacher.getYoutubeTag());
        }
        startActivityForResult(intent, CustomActivity.IntentCode.PHOTO_POPUP);
    }

    // --------------------------------------------------------------------------------------------------------------------------------------------------------
    // SectionsPagerAdapter
    // --------------------------------------------------------------------------------------------------------------------------------------------------------

    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        private SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public TeacherDetailSubFragment getItem(int position) {
            TeacherDetailSubFragment fragment;
            // Page 0 is the web counseling guide. When logged in, page 1 is the lesson page and
            // page 2 the reviews; when logged out, page 1 is the reviews.
            switch (position) {
                case 0:
                    fragment = new TeacherDetailWebFragment();
                    Bundle args = new Bundle();
                    args.putString("web_url", NetworkHelper.SERVER_BASE + "/mobapp/counseling_guide");
                    fragment.setArguments(args);
                    break;
                case 1:
                    // Falls through to case 2 when logged out.
                    if (NetworkHelper.isUserLoggedIn()) {
                        fragment = new TeacherDetailLessonFragment();
                        break;
                    }
                    // 未ログイン時はレビューを表示する
                case 2:
                    fragment = new TeacherDetailReviewFragment();
                    break;
                default:
                    // Reached only for positions beyond those listed above.
                    fragment = new TeacherDetailSubFragment();
                    break;
            }
            Log.d("app", "create fragment: " + position + " Fragment Class: " + fragment.getClass().getName());
            return fragment;

        }

        @Override
        public int getCount() {
            // Three pages when logged in and two when not, matching the cases in getItem and
            // getPageTitle.
            return NetworkHelper.isUserLoggedIn() ? 3 : 2;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Returns an empty title before the fragment is attached, since getResources throws
            // when the fragment is not attached.
            if (!isAdded()) {
                return "";
            }
            List<String> titles = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.counselor_detail_tab_title)));
            if (NetworkHelper.isUserLoggedIn()) {
                // Inserts the lesson tab title at index 1 so the titles line up with getItem's
                // logged-in order.
                titles.add(1, getString(R.string.teacherDetail_tab_lessonDetail));
            }
            return titles.get(position);
        }

        /**
         * instantiateItem returns the page already registered with the fragment manager for that
         * position, or creates it through getItem.
         */
        public TeacherDetailSubFragment findFragmentByPosition(ViewPager container, int position) {
            return (TeacherDetailSubFragment) instantiateItem(container, position);
        }
    }

    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            url.contains("http");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    protected class ProgressWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            Log.d("app", "progress : " + progress);
            if (getActivity() != null && progress > 70) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    }


    // --------------------------------------------------------------------------------------------------------------------------------------------------------
    // force lesson end
    // --------------------------------------------------------------------------------------------------------------------------------------------------------
    public void forceLessonEnd() {
        // Asks the server to end the session on the other device and only logs the reply; fetch
        // runs right after the request is sent, not after the reply.
        getCustomActivity().getNetworkHelper().forceLessonEnd(new NetworkHelper.NetworkCallback() {

            @Override
            public void finish(JSONObject obj) {
                Log.d("app", "[forceLessonEnd]" + obj.toString());

            }

            @Override
            public void error(String errorCode, String errorMessage) {
                Log.d("app", "[forceLessonEnd] error" + errorMessage);
            }
        });
        fetch();
    }


}
