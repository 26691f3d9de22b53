/*
 * Runs the live lesson screen: a five-page pager (full screen, old style, chat, textbook, menu)
 * sits over one shared video fragment, with a bottom menu of camera and sound switches, pager
 * arrows, a watermark placed relative to that menu, and a loading video shown until the peer
 * connection is ready. Lesson, media and chat state live in shared singletons (LessonDataManager,
 * SingletonCommon and its handlers), which report back through the interfaces this activity
 * implements. onCreate finishes at once unless a lesson is in progress. Otherwise it registers
 * with those singletons, starts the chat and textbook requests, builds the views and begins
 * Bluetooth headset handling. While the teacher video is on, a received-bytes poll swaps the
 * teacher name for a warning on a slow network, and an optional speed measurer collects samples
 * that are uploaded about once a minute and saved to preferences on destroy.
 */
package com.alnotra.alnotra.Activity.Lesson;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.alnotra.alnotra.Activity.Lesson.LessonMenu.LessonMenuTextSelectActivity;
import com.alnotra.alnotra.CustomView.NoSwipeViewPager;
import com.alnotra.alnotra.DataManager.LessonDataManager;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.DeviceVolumeDialogFragment;
import com.alnotra.alnotra.Dialog.VolumeDialogFragment;
import com.alnotra.alnotra.Fragment.Lesson.LessonBaseFragment;
import com.alnotra.alnotra.Fragment.Lesson.LessonChatFragment;
import com.alnotra.alnotra.Fragment.Lesson.LessonFullScreenFragment;
import com.alnotra.alnotra.Fragment.Lesson.LessonMenuFragment;
import com.alnotra.alnotra.Fragment.Lesson.LessonOldStyleFragment;
import com.alnotra.alnotra.Fragment.Lesson.LessonTextBookFragment;
import com.alnotra.alnotra.Fragment.Lesson.LessonVideoFragment;
import com.alnotra.alnotra.Handler.LessonChatHandler;
import com.alnotra.alnotra.Handler.LessonHandler;
import com.alnotra.alnotra.Handler.LessonVideoHandler;
import com.alnotra.alnotra.Handler.TrafficSpeedMeasurer;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.SingletonCommon;
import com.alnotra.alnotra.Util.AppAnimationUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.JsonUtils;
import com.alnotra.alnotra.Util.NumberUtils;
import com.alnotra.alnotra.Util.ScreenUtils;
import com.alnotra.alnotra.Util.TextUtils;

import io.repro.android.Repro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Gets callbacks from SingletonCommon, the lesson fragments, the lesson and video handlers and
 * both volume dialogs. The handler-driven setters below check isDestroyed and then move their view
 * work onto the UI thread with runOnUiThread.
 */
public class LessonActivity extends LessonBaseActivity implements SingletonCommon.LessonActivityCallback, LessonBaseFragment.LessonFragmentCallback,
        LessonHandler.UpdateActivityInterface, LessonVideoHandler.UpdateMenuViewInterface, VolumeDialogFragment.VolumeDialogCallback, DeviceVolumeDialogFragment.DeviceVolumeDialogCallback {

    /**
     * Log tag shared by every log line of the received-bytes poll in mTrafficMeasureRunnable,
     * startTrafficMeasure and stopTrafficMeasure.
     */
    private static final String LOG_TAG_LOW_NETWORK = "NC-4441";
    /**
     * Delay in ms before the first poll after a connection or reconnection. That first run only
     * records a baseline reading.
     */
    private static final int TRAFFIC_MEASURE_START_INTERVAL = 30000;
    /**
     * Period in ms between polls. It is also the window behind the "KB/5s" figure in the poll's
     * log line.
     */
    private static final int TRAFFIC_MEASURE_REPEAT_INTERVAL = 5000;
    /**
     * Bytes received in one poll window below which the network counts as slow. 100000 bytes over
     * 5 s is about 20 KB/s.
     */
    private static final long SLOW_NETWORK_THRESHOLD = 100000L;

    /**
     * Cleared when the loading video reaches its end, at the same moment the static loading
     * indicator and text are shown.
     */
    private boolean mIsVideoPlaying = true;
    private LessonDataManager mLessonDataManager;
    private GifImageView mLoadingImage;
    private TextView mLoadingText;

    /**
     * Non-null only while a poll is scheduled. startTrafficMeasure creates it and
     * stopTrafficMeasure nulls it, so its null state is the "measuring" flag and stops a second
     * loop from being scheduled.
     */
    private Handler mHandler;
    /**
     * Help overlay state. It starts as ALREADY_SHOWED once help has been shown three times, and
     * NOT_SHOWED otherwise. It becomes WAIT_SHOWED when the connection completes before the
     * tutorial step has run, and ALREADY_SHOWED as soon as showHelp is called.
     */
    private int mHelpScreenState = 0;
    private static final int HELP_SCREEN_NOT_SHOWED = 0;
    private static final int HELP_SCREEN_ALREADY_SHOWED = 1;
    private static final int HELP_SCREEN_WAIT_SHOWED = 2;

    /**
     * Set once the tutorial step in showFunctionDialog is done. setShowConnectingView reads it to
     * decide between showing help at once and deferring it.
     */
    private boolean mShowedTutorial = false;
    /**
     * Rises by one for each chat list update that arrives while the chat page is not current, and
     * drops to 0 on an update while it is.
     */
    private int mUnreadMessageCount = 0;
    /**
     * Becomes true the first time the connecting view is hidden. onResume then skips the screen
     * event and restarts polling if the teacher video is on.
     */
    private boolean mIsFirstConnected = false;

    /**
     * Previous cumulative received-bytes reading. 0 means there is no baseline yet, and the next
     * poll then treats its window as exactly the threshold.
     */
    private long mRxBytesBefore = 0;
    /**
     * Result of the last poll. The teacher name label is rewritten only when this value flips, not
     * on every poll.
     */
    private boolean mIsSlowNetwork = false;

    /**
     * Mirrors the last setShowConnectingView argument. setWatermarkPosition reads it to pin the
     * watermark to the bottom while connecting.
     */
    private boolean mIsShowConnectingView = true;
    /**
     * Retry counter shared by both textbook update requests. It returns to 0 on success or when it
     * reaches 5.
     */
    private int mUpdateTextbookRetryCount = 0;
    /**
     * Failed force-end requests so far. Once it passes 10, sendQuitLesson clears the connection
     * without waiting for the server.
     */
    private int sendQuitLessonErrorCount;
    /**
     * Non-null while the teacher-disconnected dialog is showing or waiting to reappear.
     * showTeacherDisconnectedDialog uses it so that only one such dialog exists at a time.
     */
    private AlertDialog mTeacherDisconnectedDialog;

    /**
     * Reconnect progress dialog. It is non-null from the moment setReconnectEnabled(false) shows
     * it until it is dismissed.
     */
    private Dialog mProgressDialog;

    private VideoView mVideoView;
    private FrameLayout mVideoViewOverlay;
    private NoSwipeViewPager mViewPager;
    private View mPagerNextButton;
    private View mPagerPrevButton;
    private ImageView mLessonWatermark;

    private LessonViewsPagerAdapter mPagerAdapter;

    private CheckBox mStudentSoundSwitch;
    private CheckBox mTeacherVideoSwitch;
    private CheckBox mTeacherSoundSwitch;
    private CheckBox mStudentVideoSwitch;

    private View mChatButton;
    private View mChatButtonMargin;
    private View mBottomMenuLayout;
    private View mReconnectButton;
    private View mHelpView;
    private View mHelpBackground;
    private View mHelpArrowView;

    /**
     * Registered by the chat side through setLessonChatCallback. goToChatInterface and
     * hideTextToSpeechIndicators call it directly, so it must be set before speech input is used.
     */
    private LessonChatCallback mLessonChatCallback;
    private LessonOldStyleCallback mLessonOldChatCallback;
    /**
     * True while speech input mode (the buttonType case of goToChatInterface) is active.
     * onConfigurationChanged restarts that request after rotation and clears the flag.
     */
    private boolean mIsTextToSpeechEnabled = false;

    /**
     * The video fragment declared in the layout, shared by all pages. It is resized and
     * re-anchored as pages and orientation change.
     */
    private LessonVideoFragment mVideoFragment;
    /**
     * Exists only when the lesson supplies a positive measuring interval. It is stopped and
     * dropped in onDestroy.
     */
    private TrafficSpeedMeasurer mTrafficSpeedMeasurer;
    private VolumeDialogFragment mVolumeDialogFragment;
    private BluetoothHeadset mBluetoothHeadset;
    private BluetoothDevice mBluetoothDevice;
    /**
     * Remaining one-second retries of mBluetoothRunnable after an ACL connect. The receiver sets
     * it to 10.
     */
    private int mBluetoothTryCount;
    /**
     * Speech kind from the last goToChatInterface call. It is reused when speech input is
     * re-requested after rotation.
     */
    private boolean mIsAiSpeech;



    /**
     * Keeps the page-dependent layout in step with the pager: video size, bottom menu, arrows,
     * chat button, chat flag and help overlay.
     */
    ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            // A drag that starts from page 0 or 1 hides the bottom menu with animation.
            // onPageScrollStateChanged shows it again once scrolling is idle.
            if (position < LessonViewsPagerAdapter.PAGER_POSITION_CHAT && positionOffsetPixels != 0) {
                setBottomMenuVisibility(false, true);
            }

            DebugLog.d("position : " + position + ", positionOffset : " + positionOffset + ", positionOffsetPixels : " + positionOffsetPixels);

            // While help is visible on page 0 it follows the swipe. The view moves left by offset
            // × screen width and the dim background fades. For example, offset 0.5 on a 1080 px
            // wide screen gives x = -540 and alpha 0.5.
            if (position == LessonViewsPagerAdapter.PAGER_POSITION_FULLSCREEN && mHelpView.getVisibility() == View.VISIBLE) {
                mHelpView.setX(-1 * ScreenUtils.getScreenWidth(LessonActivity.this) * positionOffset);
                mHelpBackground.setAlpha(1 - positionOffset);
            }
        }

        @Override
        public void onPageSelected(int position) {
            DebugLog.d("onPageSelected position : " + position);
            // The video is resized even while swiping is disabled. Everything after the check runs
            // only when the pager is swipeable.
            updateVideoSize(position);
            if (!mViewPager.isSwipeEnabled()) {
                return;
            }
            updateTeacherIconVisibility();
            updatePagerButton();
            updateChatButtonVisibility(mBottomMenuLayout.isEnabled());

            if (getSupportActionBar() != null && !getSupportActionBar().isShowing()) {
                getSupportActionBar().show();
            }
            // On the old-style page the chat flag depends on which tab that fragment shows. On any
            // other page it is true only for the chat page.
            if (position == 1) {
                if (mPagerAdapter != null) {

                    SingletonCommon.isLessonChatFragment = ((LessonOldStyleFragment) mPagerAdapter.findFragmentByPosition(mViewPager, 1)).isChatScreen();
                }
            } else {
                SingletonCommon.isLessonChatFragment = position == LessonViewsPagerAdapter.PAGER_POSITION_CHAT;

                // The first visit to the chat page scrolls its list to the top. mFirstChatOpen
                // keeps this to once per activity.
                if(!mFirstChatOpen && position == LessonViewsPagerAdapter.PAGER_POSITION_CHAT) {
                    mFirstChatOpen = true;
                    ((LessonChatFragment) mPagerAdapter.findFragmentByPosition(mViewPager, LessonViewsPagerAdapter.PAGER_POSITION_CHAT)).scrollToTop();
                }
            }

            // Leaving page 0 removes the help overlay for good, including the bouncing arrow and
            // its animation.
            if (position != 0) {
                mHelpView.setVisibility(View.GONE);
                mHelpBackground.setVisibility(View.GONE);
                mHelpArrowView.setVisibility(View.GONE);
                mHelpArrowView.clearAnimation();
            }

            // Entering the old-style page collapses its enlarged video if the fragment's video
            // height switch is on.
            if (position == 1) {
                LessonOldStyleFragment lessonOldStyleFragment = (LessonOldStyleFragment) mPagerAdapter.findFragmentByPosition(mViewPager, 1);
                if (lessonOldStyleFragment != null) {
                    if (lessonOldStyleFragment.isVideoHeightSwitchChecked()) {
                        lessonOldStyleFragment.changeExpand(false);
                    }
                }
            }

        }

        @Override
        public void onPageScrollStateChanged(int position) {
            DebugLog.d("onPageScrollStateChanged position : " + position);
            // The parameter is a scroll state. On idle the bottom menu is requested back, though
            // setBottomMenuVisibility still refuses on the old-style page while its video switch
            // is checked.
            if (position == ViewPager.SCROLL_STATE_IDLE)
                setBottomMenuVisibility(true, true);
        }
    };

    /**
     * Page to return to when the menu button closes the menu page.
     */
    private int prevScreen;

    /**
     * Gets the headset profile proxy requested in onCreate. If a headset is already connected,
     * voice recognition is started on the first listed device, which opens its audio link, and
     * speakerphone is turned off.
     */
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            DebugLog.d("Bluetooth: onServiceConnected : " + profile);

            if (profile == BluetoothHeadset.HEADSET) {
                mBluetoothHeadset = (BluetoothHeadset) proxy;
                DebugLog.d("Bluetooth: proxy is connected!");
                List<BluetoothDevice> list = mBluetoothHeadset.getConnectedDevices();
                if (list.size() > 0) {
                    DebugLog.d("Bluetooth: headset is connected! : " + list.size());
                    mBluetoothDevice = list.get(0);
                    boolean starting = mBluetoothHeadset.startVoiceRecognition(mBluetoothDevice);
                    mAudioManager.setSpeakerphoneOn(false);
                    DebugLog.d("Bluetooth: startVoiceRecognition : " + starting);
                } else {
                    mBluetoothDevice = null;
                }
            }
        }

        // Stops voice recognition on the tracked device and re-applies the voice-call volume at
        // its current level. It then drops both references so later events see no headset.
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                DebugLog.d("Bluetooth: headset is disconnect");
                if (mBluetoothHeadset != null)
                    mBluetoothHeadset.stopVoiceRecognition(mBluetoothDevice);
                if (mAudioManager != null) {
                    SingletonCommon.setVolume(AudioManager.STREAM_VOICE_CALL, mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL), 0);
                }
                mBluetoothHeadset = null;
                mBluetoothDevice = null;
            }
        }
    };

    /**
     * An ACL connect schedules mBluetoothRunnable 5 s later with 10 one-second retries. An ACL
     * disconnect is handled only when the headset proxy exists.
     */
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                mBluetoothTryCount = 10;
                new Handler().postDelayed(mBluetoothRunnable, 5000L);
                DebugLog.d("Bluetooth: ACTION_ACL_CONNECTED");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                if (mBluetoothHeadset != null) {
                    List<BluetoothDevice> list = mBluetoothHeadset.getConnectedDevices();
                    if (list.size() > 0) {
                        // Another headset is still connected, so voice recognition moves from the
                        // tracked device to the first remaining one and speakerphone stays off.
                        if (!list.get(0).equals(mBluetoothDevice)) {
                            DebugLog.d("Bluetooth: headset is disconnect -> auto changed! :" + list.get(0).getName());
                            mBluetoothHeadset.stopVoiceRecognition(mBluetoothDevice);
                            mBluetoothDevice = list.get(0);
                            mBluetoothHeadset.startVoiceRecognition(mBluetoothDevice);
                            mAudioManager.setSpeakerphoneOn(false);
                        }
                    } else {
                        DebugLog.d("Bluetooth: headset is disconnect");
                        // No headset is left. Recognition is stopped on the tracked device, with
                        // any NullPointerException only printed, and then the voice-call stream
                        // gets its current volume again.
                        if (mBluetoothDevice != null) {
                            boolean stopping = false;
                            try {
                                stopping = mBluetoothHeadset.stopVoiceRecognition(mBluetoothDevice);
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }

                            DebugLog.d("Bluetooth: stopVoiceRecognition : " + stopping);
                            mBluetoothDevice = null;
                        }
                        SingletonCommon.setVolume(AudioManager.STREAM_VOICE_CALL, mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL), 0);
                    }
                }
            }
        }
    };

    private boolean mFirstChatOpen = false;

    /**
     * Polls the proxy for a connected headset. When one is found, recognition stops on the old
     * device and starts on the first listed one, which is kept only if the start succeeds. With
     * none found it reschedules itself every second while retries remain, so one connect event
     * leads to at most 10 retries after the first 5 s.
     */
    private Runnable mBluetoothRunnable = new Runnable() {
        @Override
        public void run() {
            // Skipped after destruction or before the proxy arrives. In those cases no retry is
            // scheduled.
            if (!isDestroyed() && mBluetoothHeadset != null) {
                List<BluetoothDevice> list = mBluetoothHeadset.getConnectedDevices();
                DebugLog.d("Bluetooth: devices count :" + list.size());
                if (list.size() > 0) {
                    if (mBluetoothDevice != null) {
                        mBluetoothHeadset.stopVoiceRecognition(mBluetoothDevice);
                    }
                    BluetoothDevice bluetoothDevice = list.get(0);
                    if (bluetoothDevice == null) return;
                    boolean starting = mBluetoothHeadset.startVoiceRecognition(bluetoothDevice);
                    if (starting) {
                        DebugLog.d("Bluetooth: new headset connecting! :" + bluetoothDevice.getName());
                        mBluetoothDevice = bluetoothDevice;
                    } else {
                        DebugLog.d("Bluetooth: failed connecting device : " + bluetoothDevice.getName());
                    }
                } else {
                    if (mBluetoothTryCount > 0) {
                        mBluetoothTryCount--;
                        new Handler().postDelayed(mBluetoothRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order: lesson check, orientation and video height, singleton registration, chat
        // and textbook requests, views, audio, and finally Bluetooth.
        super.onCreate(savedInstanceState);

        mLessonDataManager = LessonDataManager.getInstance();

        setContentView(R.layout.activity_lesson);

        // Help is offered until it has been shown three times for the "lesson" key. showHelp adds
        // one to that count each time.
        mHelpScreenState = PreferencesManager.getInstance(this).getShowHelpCount("lesson") < 3 ? HELP_SCREEN_NOT_SHOWED : HELP_SCREEN_ALREADY_SHOWED;
        // Speed sampling starts only for a positive interval, given in seconds. For example, 10
        // becomes a 10000 ms measuring frequency.
        if(mLessonDataManager.getLessonConSpeedInterval() > 0){
            mTrafficSpeedMeasurer = new TrafficSpeedMeasurer(TrafficSpeedMeasurer.TrafficType.ALL);
            mTrafficSpeedMeasurer.setFrequencyTime(mLessonDataManager.getLessonConSpeedInterval() * 1000L);
            mTrafficSpeedMeasurer.registerListener(mStreamSpeedListener);
            mTrafficSpeedMeasurer.startMeasuring();
        }

        // Without a lesson in progress the activity closes at once and none of the setup below
        // runs.
        if (!mLessonDataManager.isDuringLesson())
        {
            DebugLog.d("LessonActivity manager = null");
            finish();
            return;
        }

        mLessonDataManager.setMainLessonActivity(this);
        // Orientation is taken from the current width and height. The old-style video height is
        // 3/4 of the shorter side: a 1080 × 1920 portrait screen gives 810 px, and landscape uses
        // 3/4 of the height.
        int screenOrientation = ScreenUtils.getScreenWidth(this) < ScreenUtils.getScreenHeight(this) ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        mLessonDataManager.setOrientation(screenOrientation);
        if (mLessonDataManager.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            mLessonDataManager.setOldStyleVideoHeight(ScreenUtils.getScreenWidth(this) * 3 / 4);
        } else {
            mLessonDataManager.setOldStyleVideoHeight(ScreenUtils.getScreenHeight(this) * 3 / 4);
        }

        // Makes this activity the UI target of the shared video and chat handlers and of
        // SingletonCommon, so their events come back through the interfaces implemented here.
        SingletonCommon.lVideoHandler.setUpdateActivityInterface(this);
        SingletonCommon.lVideoHandler.setUpdateMenuViewInterface(this);
        SingletonCommon.lChatHandler.setUpdateActivityInterface(this);

        SingletonCommon.setActivity(this);
        SingletonCommon.setContext(this);

        mSingletonCommon.setLessonActivityCallback(this);

        // Starts the asynchronous requests that add the lesson-request messages to chat and
        // announce the selected textbook.
        processRequestLessonForChat();

        initViews();

        // The old-style page is the starting page. Its onPageSelected call also sizes the video
        // for it.
        mViewPager.setCurrentItem(LessonViewsPagerAdapter.PAGER_POSITION_OLD_STYLE);
        // Relaxes all StrictMode thread checks. onPause sets the same policy again.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Applies the current ownAudio flag to the remote stream's audio track 0, the same flag
        // the teacher sound switch shows.
        if (mSingletonCommon._msRemote != null)
            mSingletonCommon._msRemote.setEnableAudioTrack(0, SingletonCommon.lVideoHandler.ownAudio);

        mAudioManager.setMicrophoneMute(false);

        // The device's audio mode is stored before the lesson switches to communication mode.
        SingletonCommon.setPrevAudioMode(mAudioManager.getMode());
        SingletonCommon.setAudioMode(AudioManager.MODE_IN_COMMUNICATION);

        // The function dialog runs 500 ms later. It completes the tutorial step and shows help if
        // the connection already finished (WAIT_SHOWED).
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showFunctionDialog(0);
            }
        }, 500);

        //connect bluetooth
        IntentFilter bluetoothFilter = new IntentFilter();
        // Listens for headset link changes. The receiver is unregistered in onDestroy.
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(mBluetoothReceiver, bluetoothFilter);

        // getDefaultAdapter returns null on a device without Bluetooth, and then no headset proxy
        // is requested.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.getProfileProxy(this, mProfileListener, BluetoothProfile.HEADSET);
        }
    }

    @Override
    public void initAllowedOrientation() {
        // Requests no fixed orientation, so the lesson can turn between portrait and landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Resets the chat toast offset to 60 dp on every focus change. This is the same value used
        // for any page other than old style in portrait.
        LessonChatHandler.setToastMargin((int) ScreenUtils.dipToPixel(this, 60));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d("[LESSON][WARNING]", "onLowMemory");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The poll stops while the activity is paused. onResume restarts it only after the first
        // connection and only with the teacher video switch on.
        stopTrafficMeasure();
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared on every return. The menu, report, textbook selection and keyboard paths set it.
        mContinuationTimer = false;

        // If the app was hidden during the lesson, the peer is rebuilt on return.
        if (mSingletonCommon.lessonHideapp) {
            mSingletonCommon.lessonHideapp = false;
            mSingletonCommon.isPeerProcess = false;
            mSingletonCommon.initializePeer();
        }

        // Before the first connection a screen event is tracked with Repro. The event name depends
        // on whether the teacher is a counselor.
        if (!mIsFirstConnected) {
            if (mLessonDataManager.getTeacher() != null && mLessonDataManager.getTeacher().isCounselor()) {
                Repro.track("【画面】カウンセリング受講");
            } else {
                Repro.track("【画面】受講");
            }
        }

        if (mIsFirstConnected) {
            if (mTeacherVideoSwitch.isChecked()) {
                startTrafficMeasure(TRAFFIC_MEASURE_REPEAT_INTERVAL);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // In disconnection pattern 8, the same pattern that showTeacherDisconnectedDialog checks,
        // stopping the activity asks the server to end any lesson that is not a normal lesson.
        if (SingletonCommon.lVideoHandler.disconnectionPattern == 8) {
            if (!LessonDataManager.getInstance().isNormalLesson()) {
                sendQuitLesson();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the chat audio player, stores unsent speed samples, detaches from the lesson
        // singletons, stops the speed measurer and frees the Bluetooth resources.
        SingletonCommon.resetAudioManager();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        // Samples are saved under the user id before setConnectionSpeedData(null) below drops the
        // list. Reversing these two steps would lose them.
        if (UserDataManager.getInstance() != null && UserDataManager.getInstance().getUser() != null
                && mLessonDataManager.getConnectionSpeedData() != null && mLessonDataManager.getConnectionSpeedData().size() > 0) {
            DebugLog.d("save_connection_speed: add to preferences");
            PreferencesManager.getInstance(this).setUserConnectionSpeed(UserDataManager.getInstance().getUser().getUserId(), mLessonDataManager.getConnectionSpeedData(), true);
        }

        mLessonDataManager.releaseActivity();
        mLessonDataManager.setIsShowChart(false);
        mLessonDataManager.setConnectionSpeedData(null);

        if (mTrafficSpeedMeasurer != null) {
            mTrafficSpeedMeasurer.stopMeasuring();
            mTrafficSpeedMeasurer.removeListener(mStreamSpeedListener);
            mTrafficSpeedMeasurer = null;
        }

        if (mBluetoothHeadset != null) {
            if (mBluetoothDevice != null) {
                boolean stoping = mBluetoothHeadset.stopVoiceRecognition(mBluetoothDevice);
                DebugLog.d("Bluetooth: stopVoiceRecognition : " + stoping);
            }
            // closeProfileProxy hands back the headset proxy obtained in onCreate.
            if (BluetoothAdapter.getDefaultAdapter() != null)
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
        }
        // unregisterReceiver throws when the receiver is not registered. The catch logs that and
        // nulls the field.
        try{
            if(mBluetoothReceiver != null){
                unregisterReceiver(mBluetoothReceiver);
            }
        } catch (Exception e){
            DebugLog.d("Bluetooth : broadcastReceiver is already unregistered");
            mBluetoothReceiver = null;
        }
        SingletonCommon.resetValue();
    }

    private void initViews() {
        // Sets up the custom action bar and the menu button, looks up every view used by the other
        // methods, and wires the listeners. It must run before anything touches the pager or the
        // switches.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_lesson);
        initActionbar();

        View v = actionBar.getCustomView();
        if (v != null) {
            v.findViewById(R.id.button_lesson_menu).setVisibility(View.VISIBLE);
            v.findViewById(R.id.button_lesson_menu).setOnClickListener(mMenuButtonClickListener);
        }

        mVideoView = findViewById(R.id.lesson_loading_video);
        mVideoViewOverlay = findViewById(R.id.lesson_loading_overlay);
        mLoadingImage = findViewById(R.id.lesson_loading_indicator);
        mLoadingText = findViewById(R.id.lesson_loading_text);
        mHelpBackground = findViewById(R.id.lesson_help_background);
        mHelpView = findViewById(R.id.lesson_help_layout_main);
        mHelpArrowView = findViewById(R.id.lesson_help_arrow);
        // When the loading video ends, the static indicator and text take its place until the
        // connection is ready.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mLoadingImage.setVisibility(View.VISIBLE);
                mLoadingText.setVisibility(View.VISIBLE);
                mIsVideoPlaying = false;
            }
        });

        mPagerAdapter = new LessonViewsPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.viewPager);
        // A limit of 4 keeps all five pages instantiated, so findFragmentByPosition can reach a
        // page even when it is not adjacent to the current one.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);

        mTeacherVideoSwitch = findViewById(R.id.lesson_button_teacher_video);
        mTeacherSoundSwitch = findViewById(R.id.lesson_button_teacher_audio);
        mStudentVideoSwitch = findViewById(R.id.lesson_button_student_video);
        mStudentSoundSwitch = findViewById(R.id.lesson_button_student_audio);
        mReconnectButton = findViewById(R.id.lesson_button_refresh);
        mChatButton = findViewById(R.id.lesson_button_chat);
        mChatButtonMargin = findViewById(R.id.lesson_view_margin_chat);
        mBottomMenuLayout = findViewById(R.id.lesson_layout_bottom_menu);


        mTeacherVideoSwitch.setOnCheckedChangeListener(mOnChangeListener);
        mStudentVideoSwitch.setOnCheckedChangeListener(mOnChangeListener);
        mStudentSoundSwitch.setOnCheckedChangeListener(mOnChangeListener);
        // Teacher sound uses a click listener instead of mOnChangeListener because the click also
        // opens the volume dialog.
        mTeacherSoundSwitch.setOnClickListener(mSoundButtonClickListener);
        mReconnectButton.setOnClickListener(mReconnectButtonListener);

        // The loading video plays from a raw resource through an android.resource URI.
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.loading_video);
        mVideoView.setVideoURI(uri);
        mVideoView.start();

        mChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat button opens the chat page's keyboard.
                if (mPagerAdapter != null && mViewPager != null) {
                    ((LessonChatFragment) mPagerAdapter.findFragmentByPosition(mViewPager, LessonViewsPagerAdapter.PAGER_POSITION_CHAT)).openKeyboard();
                }
            }
        });

        // Once a socket exists, the switches are synced from the handler flags. setChecked may
        // fire mOnChangeListener for any switch whose state changes.
        if (mSingletonCommon.ioSocket != null)
            onChangedVideoAndAudio();

        mPagerNextButton = findViewById(R.id.lesson_button_next);
        mPagerPrevButton = findViewById(R.id.lesson_button_prev);

        mVideoFragment = ((LessonVideoFragment) getSupportFragmentManager().findFragmentById(R.id.lesson_fragment_video));
        mLessonWatermark = findViewById(R.id.lesson_watermark_image);

        // Moves one page forward unless on the last page. From pages 0 and 1 the bottom menu is
        // first hidden without animation, and the idle scroll state brings it back.
        mPagerNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewPager.getCurrentItem() != mPagerAdapter.getCount() - 1) {
                    if (mViewPager.getCurrentItem() < 2) {
                        setBottomMenuVisibility(false, false);
                    }
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                }
            }
        });

        // Moves one page back unless on page 0, hiding the bottom menu first in the same way when
        // leaving pages 0 and 1.
        mPagerPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mViewPager.getCurrentItem() != 0) {
                    if (mViewPager.getCurrentItem() < 2) {
                        setBottomMenuVisibility(false, false);
                    }
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                }
            }
        });

        // Chooses between the connecting view and an already active peer. It needs every view
        // looked up above.
        retrieveMS();
    }

    /**
     * Moves to page 0 and brings up help. The arrow bounces at once, while the dim background and
     * message animate in 500 ms later. Touches on the background go to the pager so a swipe can
     * leave the page, and each call adds one to the help count read in onCreate.
     */
    protected void showHelp() {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(LessonViewsPagerAdapter.PAGER_POSITION_FULLSCREEN);
        }
        TextView messageTextView = findViewById(R.id.lesson_help_textView_message);
        messageTextView.setText(R.string.help_lesson_message);

        mHelpArrowView.setVisibility(View.VISIBLE);
        AppAnimationUtils.startLeftBounceAnimation(this, mHelpArrowView);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation backgroundAnimation = AnimationUtils.loadAnimation(LessonActivity.this, R.anim.alpha_enter);
                mHelpBackground.setVisibility(View.VISIBLE);
                mHelpBackground.startAnimation(backgroundAnimation);
                Animation componentAnimation = AnimationUtils.loadAnimation(LessonActivity.this, R.anim.scale_enter);
                mHelpView.setVisibility(View.VISIBLE);
                mHelpView.startAnimation(componentAnimation);
            }
        }, 500);

        mHelpBackground.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mViewPager.onTouchEvent(motionEvent);
                return true;
            }
        });
        PreferencesManager.getInstance(this).addShowHelpCount("lesson", 1);
    }

    private void showFunctionDialog(int position) {
        // With a DRM-audio textbook on an SDK below Lollipop, it sends the not-play-audio message
        // and shows the not-supported dialog, and the tutorial step completes only when OK is
        // pressed. In every other case it completes at once. Either way, help is shown if it was
        // waiting (WAIT_SHOWED).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && mLessonDataManager.getTextBook() != null && mLessonDataManager.getTextBook().hasDrmAudio()) {
            SingletonCommon.sendNotPlayAudioMessage(this);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_not_support_audio_student_title)
                    .setMessage(R.string.dialog_not_support_audio_student_message)
                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mShowedTutorial = true;
                            if(mHelpScreenState == HELP_SCREEN_WAIT_SHOWED) {
                                mHelpScreenState = HELP_SCREEN_ALREADY_SHOWED;
                                showHelp();
                            }
                        }
                    }).show();
        } else {
            mShowedTutorial = true;
            if(mHelpScreenState == HELP_SCREEN_WAIT_SHOWED) {
                mHelpScreenState = HELP_SCREEN_ALREADY_SHOWED;
                showHelp();
            }
        }
    }

    /**
     * Returns 0 until the video fragment exists, and otherwise the fragment's student video width.
     */
    public int getStudentVideoWidth(boolean isFull, boolean isLandscape) {
        if (mVideoFragment == null) {
            return 0;
        }
        return mVideoFragment.getStudentVideoWidth(isFull, isLandscape);
    }

    /**
     * Old style in portrait pins the video to the top at full width and the stored height, and
     * places toasts below it at screen height − video height + 48 dp. For example, 1920 − 810 +
     * 144 (48 dp at density 3) = 1254 px. Every other case uses the orientation layout and a 60 dp
     * toast margin.
     */
    private void updateVideoSize(int position) {
        if (mLessonDataManager != null) {
            if (mLessonDataManager.getOrientation() == Configuration.ORIENTATION_PORTRAIT && position == LessonViewsPagerAdapter.PAGER_POSITION_OLD_STYLE) {
                setVideoSize(0, 0, ScreenUtils.getScreenWidth(this), mLessonDataManager.getOldStyleVideoHeight());
                LessonChatHandler.setToastMargin(ScreenUtils.getScreenHeight(this) - mLessonDataManager.getOldStyleVideoHeight() + (int) ScreenUtils.dipToPixel(this, 48));
            } else {
                setVideoViewSizeFromOrientation(mLessonDataManager.getOrientation());
                LessonChatHandler.setToastMargin((int) ScreenUtils.dipToPixel(this, 60));
            }
            changeVideoGravity(position);
        }
    }

    /**
     * Pages from the textbook onwards push the video right, except the textbook page while a chart
     * is shown. All other cases center it in landscape and leave it as is in portrait. For
     * example, page 3 with a chart gives center in landscape, and page 4 gives right in any case.
     */
    public void changeVideoGravity(int position) {
        if (mVideoFragment == null) {
            return;
        }
        if (position >= LessonViewsPagerAdapter.PAGER_POSITION_TEXTBOOK && (!mLessonDataManager.isShowChart() || position != LessonViewsPagerAdapter.PAGER_POSITION_TEXTBOOK)) {
            mVideoFragment.changeVideoGravity(Gravity.RIGHT);
        } else {
            if (mLessonDataManager.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
                mVideoFragment.changeVideoGravity(Gravity.CENTER);
        }
    }

    /**
     * Returns 0 before the pager exists.
     */
    public int getCurrentItem() {
        if (mViewPager == null) {
            return 0;
        }
        return mViewPager.getCurrentItem();
    }

    /**
     * The margin view's visibility records whether the chat button is shown. The method acts only
     * when that disagrees with the page: on the chat page it grows the button's width and height
     * from 0 to full, and elsewhere it shrinks them, over 100 ms or instantly.
     */
    private void updateChatButtonVisibility(boolean animate) {

        Boolean isShowChatButton = null;

        if (mViewPager.getCurrentItem() == LessonViewsPagerAdapter.PAGER_POSITION_CHAT && mChatButtonMargin.getVisibility() == View.GONE) {
            isShowChatButton = true;
        } else if (mViewPager.getCurrentItem() != LessonViewsPagerAdapter.PAGER_POSITION_CHAT && mChatButtonMargin.getVisibility() == View.VISIBLE) {
            isShowChatButton = false;
        }

        if (isShowChatButton != null) {
            mChatButtonMargin.setVisibility(isShowChatButton ? View.VISIBLE : View.GONE);
            final LinearLayout.LayoutParams chatButtonLayoutParams = ((LinearLayout.LayoutParams) mChatButton.getLayoutParams());
            final float chatButtonMaxWidth = getResources().getDimension(R.dimen.button_lesson_bottom_chat_width);
            // Full height is 40 dp and full width comes from the chat button dimension. Each frame
            // scales both, so halfway both are half size.
            final float chatButtonMaxHeight = ScreenUtils.dipToPixel(this, 40);

            ValueAnimator valueAnimator;
            if (isShowChatButton) {
                valueAnimator = ValueAnimator.ofFloat(0, 1);
            } else {
                valueAnimator = ValueAnimator.ofFloat(1, 0);
            }

            valueAnimator.setDuration(animate ? 100 : 0);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float scale = (float) animation.getAnimatedValue();
                    chatButtonLayoutParams.width = (int) (chatButtonMaxWidth * scale);
                    chatButtonLayoutParams.height = (int) (chatButtonMaxHeight * scale);
                    mChatButton.setLayoutParams(chatButtonLayoutParams);
                }
            });
            valueAnimator.start();
        }


    }

    /**
     * Copies the handler flags into the switches. The teacher sound switch mirrors ownAudio and
     * the student sound switch mirrors otherAudio, the same mapping the listeners use. setChecked
     * fires mOnChangeListener whenever a state changes.
     */
    public void onChangedVideoAndAudio() {
        mTeacherVideoSwitch.setChecked(SingletonCommon.lVideoHandler.otherVideo);
        mTeacherSoundSwitch.setChecked(SingletonCommon.lVideoHandler.ownAudio);
        mStudentVideoSwitch.setChecked(SingletonCommon.lVideoHandler.ownVideo);
        mStudentSoundSwitch.setChecked(SingletonCommon.lVideoHandler.otherAudio);
    }

    @Override
    public void updateTeacherIconVisibility() {
        if (mVideoFragment != null) {
            if (mLessonDataManager == null) {
                mVideoFragment.setTeacherIconVisibility(true);
            } else {
                if (mLessonDataManager.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                    if (mViewPager != null && mViewPager.isSwipeEnabled()
                            && mViewPager.getCurrentItem() == LessonViewsPagerAdapter.PAGER_POSITION_OLD_STYLE) {
                        mVideoFragment.setTeacherIconVisibility(false);
                    } else {
                        mVideoFragment.setTeacherIconVisibility(true);
                    }
                } else {
                    mVideoFragment.setTeacherIconVisibility(false);
                }
            }
        }
    }

    /**
     * Both arrows sit a quarter of the old-style video height from the top (810 px gives 202). A
     * view's enabled flag marks it as shown. Arrows animate in only if both are hidden, with prev
     * skipped on page 0 and next skipped on the last page.
     */
    public void showPagerButton() {
        if (mViewPager == null || !mViewPager.isSwipeEnabled()) {
            return;
        }

        FrameLayout.LayoutParams nextLayoutParams = (FrameLayout.LayoutParams) mPagerNextButton.getLayoutParams();
        FrameLayout.LayoutParams prevLayoutParams = (FrameLayout.LayoutParams) mPagerPrevButton.getLayoutParams();

        nextLayoutParams.topMargin = mLessonDataManager.getOldStyleVideoHeight() / 4;
        prevLayoutParams.topMargin = mLessonDataManager.getOldStyleVideoHeight() / 4;
        mPagerNextButton.setLayoutParams(nextLayoutParams);
        mPagerPrevButton.setLayoutParams(prevLayoutParams);

        if (!mPagerNextButton.isEnabled() && !mPagerPrevButton.isEnabled()) {
            Animation animationNext = AnimationUtils.loadAnimation(this, R.anim.button_pager_next_show);
            Animation animationPrev = AnimationUtils.loadAnimation(this, R.anim.button_pager_prev_show);
            if (mViewPager.getCurrentItem() != 0) {
                mPagerPrevButton.setEnabled(true);
                mPagerPrevButton.setVisibility(View.VISIBLE);
                mPagerPrevButton.startAnimation(animationPrev);
            }
            if (mViewPager.getCurrentItem() != mPagerAdapter.getCount() - 1) {
                mPagerNextButton.setEnabled(true);
                mPagerNextButton.setVisibility(View.VISIBLE);
                mPagerNextButton.startAnimation(animationNext);
            }
        }
    }

    /**
     * Does nothing when both arrows are already hidden. The enabled flags drop at once, but only
     * the next arrow's hide animation has an end listener, and it sets both views GONE when it
     * ends.
     */
    public void hidePagerButton() {
        if (!mPagerNextButton.isEnabled() && !mPagerPrevButton.isEnabled())
            return;
        Animation animationNext = AnimationUtils.loadAnimation(this, R.anim.button_pager_next_hide);
        Animation animationPrev = AnimationUtils.loadAnimation(this, R.anim.button_pager_prev_hide);

        animationNext.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mPagerNextButton.setVisibility(View.GONE);
                mPagerPrevButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        if (mPagerNextButton.isEnabled()) {
            mPagerNextButton.startAnimation(animationNext);
            mPagerNextButton.setEnabled(false);
        }
        if (mPagerPrevButton.isEnabled()) {
            mPagerPrevButton.startAnimation(animationPrev);
            mPagerPrevButton.setEnabled(false);
        }
    }

    /**
     * Runs after a page change or rotation, and does nothing while swiping is disabled or both
     * arrows are hidden. Page 0 hides prev, the last page hides next, any page between shows both,
     * and an arrow that becomes usable is animated in.
     */
    private void updatePagerButton() {
        if (!mViewPager.isSwipeEnabled() || (!mPagerNextButton.isEnabled() && !mPagerPrevButton.isEnabled()))
            return;

        if (mViewPager.getCurrentItem() == 0 && mPagerPrevButton.isEnabled()) {
            Animation animationPrev = AnimationUtils.loadAnimation(this, R.anim.button_pager_prev_hide);
            mPagerPrevButton.startAnimation(animationPrev);
            animationPrev.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mPagerPrevButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mPagerPrevButton.setEnabled(false);

            if (!mPagerNextButton.isEnabled()) {
                Animation animationNext = AnimationUtils.loadAnimation(this, R.anim.button_pager_next_show);
                mPagerNextButton.setEnabled(true);
                mPagerNextButton.setVisibility(View.VISIBLE);
                mPagerNextButton.startAnimation(animationNext);
            }
        } else if (mViewPager.getCurrentItem() == mPagerAdapter.getCount() - 1 && mPagerNextButton.isEnabled()) {
            Animation animationNext = AnimationUtils.loadAnimation(this, R.anim.button_pager_next_hide);
            animationNext.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mPagerNextButton.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mPagerNextButton.startAnimation(animationNext);
            mPagerNextButton.setEnabled(false);

            if (!mPagerPrevButton.isEnabled()) {
                Animation animationPrev = AnimationUtils.loadAnimation(this, R.anim.button_pager_prev_show);
                mPagerPrevButton.setEnabled(true);
                mPagerPrevButton.setVisibility(View.VISIBLE);
                mPagerPrevButton.startAnimation(animationPrev);
            }
        } else {
            if (!mPagerPrevButton.isEnabled()) {
                Animation animationPrev = AnimationUtils.loadAnimation(this, R.anim.button_pager_prev_show);
                mPagerPrevButton.setEnabled(true);
                mPagerPrevButton.setVisibility(View.VISIBLE);
                mPagerPrevButton.startAnimation(animationPrev);
            }

            if (!mPagerNextButton.isEnabled()) {
                Animation animationNext = AnimationUtils.loadAnimation(this, R.anim.button_pager_next_show);
                mPagerNextButton.setEnabled(true);
                mPagerNextButton.setVisibility(View.VISIBLE);
                mPagerNextButton.startAnimation(animationNext);
            }
        }
    }

    @Override
    public void setTextbookViewY(int viewY) {
        if (mPagerAdapter != null) {
            for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                mPagerAdapter.findFragmentByPosition(mViewPager, i).setScrollY(viewY, LessonTextBookFragment.class.getName());
            }
        }
    }

    @Override
    public void setChatViewY(int viewY) {
        if (mPagerAdapter != null) {
            for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                mPagerAdapter.findFragmentByPosition(mViewPager, i).setScrollY(viewY, LessonChatFragment.class.getName());
            }
        }
    }

    /**
     * Puts the bottom menu at top = viewY + videoHeight − 60 dp, so it overlaps the video's lower
     * 60 dp. For example, 0 + 810 − 180 (density 3) gives 630. It then re-anchors the watermark
     * and resizes the video fragment.
     */
    public void setVideoSize(int viewX, int viewY, int videoWidth, int videoHeight) {
        if (mBottomMenuLayout != null) {
            FrameLayout.LayoutParams bottomMenuLayoutParams = (FrameLayout.LayoutParams) mBottomMenuLayout.getLayoutParams();
            bottomMenuLayoutParams.gravity = Gravity.TOP;
            bottomMenuLayoutParams.topMargin = videoHeight + viewY - (int) ScreenUtils.dipToPixel(this, 60);
            bottomMenuLayoutParams.leftMargin = viewX;
            bottomMenuLayoutParams.bottomMargin = 0;
            mBottomMenuLayout.setLayoutParams(bottomMenuLayoutParams);

            setWatermarkPosition(viewX, getWatermarkDefaultRightMargin(), Gravity.TOP);
        }

        if (mVideoFragment != null) {
            mVideoFragment.setVideoSize(viewX, viewY, videoWidth, videoHeight);
        }
    }

    @Override
    public void setReconnectEnabled(final boolean enabled) {
        if (isDestroyed()) {
            return;
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    LessonVideoHandler.isReconnecting = false;
                    if (mReconnectButton != null) {
                        mReconnectButton.setEnabled(true);
                    }
                    startTrafficMeasure(TRAFFIC_MEASURE_START_INTERVAL);
                } else {
                    if (!SingletonCommon.isForegroundMode) {
                        return;
                    }


                    if (mProgressDialog == null) {
                        mProgressDialog = DialogUtils.createProgressDialog(LessonActivity.this, 60000, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                setReconnectEnabled(true);
                                SingletonCommon.isPeerActive = null;
                            }
                        });
                        mProgressDialog.show();
                        LessonVideoHandler.isReconnecting = true;
                        if (mReconnectButton != null) {
                            mReconnectButton.setEnabled(false);
                        }
                    }
                    stopTrafficMeasure();
                }
            }
        });
    }

    @Override
    public void setTeacherVideoEnabled(final boolean enabled) {
        if (isDestroyed()) {
            return;
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTeacherVideoSwitch.setChecked(enabled);
                if (enabled) {
                    startTrafficMeasure(TRAFFIC_MEASURE_REPEAT_INTERVAL);
                } else {
                    stopTrafficMeasure();
                }
            }
        });
    }

    @Override
    public void setTeacherAudioEnabled(final boolean enabled) {
        if (isDestroyed()) {
            return;
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTeacherSoundSwitch.setChecked(enabled);
            }
        });
    }

    @Override
    public void setStudentVideoEnabled(final boolean enabled) {
        if (isDestroyed()) {
            return;
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStudentVideoSwitch.setChecked(enabled);
            }
        });
    }

    @Override
    public void setStudentAudioEnabled(final boolean enabled) {
        if (isDestroyed()) {
            return;
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStudentSoundSwitch.setChecked(enabled);
            }
        });
    }

    @Override
    public void dismissDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            LessonVideoHandler.isReconnecting = false;
        }
    }

    /*******************************
     * Listener declaration
     **************************************/
    private final CompoundButton.OnCheckedChangeListener mOnChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                // Student audio shows a 500 ms progress dialog, asks the remote side to set the
                // "other" volume to 50 or 0, mutes the microphone when unchecked and stores the
                // state in otherAudio.
                case R.id.lesson_button_student_audio:
                    DialogUtils.createProgressDialog(LessonActivity.this, 500).show();
                    SingletonCommon.changeVolumeRequest("other", isChecked ? 50 : 0);
                    buttonView.setChecked(isChecked);
                    mAudioManager.setMicrophoneMute(!isChecked);
                    SingletonCommon.lVideoHandler.otherAudio = isChecked;
                    onChangedVideoAndAudio();
                    break;

                case R.id.lesson_button_student_video:
                    // Student video toggles the local camera, then re-syncs all switches.
                    mSingletonCommon.toggleMyCamera("own", isChecked);
                    onChangedVideoAndAudio();
                    break;

                case R.id.lesson_button_teacher_video:
                    // Checking the teacher video does not switch it on here. If the teacher camera
                    // is off, a request is sent, a chat notice is added and the switch is set
                    // back. That reversal fires this listener again with false, which runs the off
                    // branch below.
                    if (isChecked) {
                        if (!SingletonCommon.lVideoHandler.otherVideo) {
                            mSingletonCommon.sendGeneralCommand("requestEnableTeacherCam", JsonUtils.clone(SingletonCommon.connectConfig), "to");
                            mSingletonCommon.lChatHandler.addChatMessage(getString(R.string.lesson_chat_message_teacher_video_on), "", 0);

                            buttonView.setChecked(!isChecked);
                        }
                    } else {
                        // Turning teacher video off toggles the other camera and stops polling.
                        mSingletonCommon.toggleOtherCamera("own", isChecked);
                        stopTrafficMeasure();
                    }
                    onChangedVideoAndAudio();
                    break;

                default:
                    Log.d("[CLIENT]", "Unknown ID toggle button listener");
                    break;
            }
        }
    };

    private final View.OnClickListener mReconnectButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mViewPager != null) {
                updateVideoSize(mViewPager.getCurrentItem());
            }
            mSingletonCommon.setContext(LessonActivity.this);
            mSingletonCommon.resetPeer();
            stopTrafficMeasure();
        }
    };

    private View.OnClickListener mSoundButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The click has already toggled the checkbox. Toggling it back leaves its state
            // unchanged, and onChangedVideoAndAudio then re-syncs it from ownAudio.
            mTeacherSoundSwitch.setChecked(!mTeacherSoundSwitch.isChecked());
            onChangedVideoAndAudio();

            // A new volume dialog is registered with SingletonCommon and its volume handler each
            // time. Its arguments are the current and maximum voice-call volume and the switch
            // state as is_mute. It is not shown while paused.
            mVolumeDialogFragment = new VolumeDialogFragment();
            mSingletonCommon.setVolumeDialogFragment(mVolumeDialogFragment);
            mSingletonCommon.lVolumeHandler.setVolumeDialogFragment(mVolumeDialogFragment);
            SingletonCommon.setVolume(AudioManager.STREAM_VOICE_CALL, SingletonCommon.lVolumeHandler.getVolumeControl(), 0);
            Bundle bundle = new Bundle();
            bundle.putInt("default_volume", mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
            bundle.putInt("max_volume", mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
            bundle.putBoolean("is_mute", mTeacherSoundSwitch.isChecked());
            mVolumeDialogFragment.setArguments(bundle);
            if (!isPaused())
                mVolumeDialogFragment.show(getSupportFragmentManager(), "test");

        }
    };

    /**
     * Toggles the lesson menu page.
     */
    View.OnClickListener mMenuButtonClickListener = new View.OnClickListener() {
        // Opening stores the current page in prevScreen, and closing returns to it. While swiping
        // is disabled, as during the connecting view, the pager is made visible only for the menu
        // and is hidden again, with the bottom menu, on close.
        @Override
        public void onClick(View v) {
            if (mViewPager.getVisibility() == View.VISIBLE && mViewPager.getCurrentItem() == LessonViewsPagerAdapter.PAGER_POSITION_MENU) {
                mViewPager.setCurrentItem(prevScreen, true);
                if (!mViewPager.isSwipeEnabled()) {
                    mViewPager.setVisibility(View.GONE);
                    setBottomMenuVisibility(false, true);
                }
            } else {
                prevScreen = mViewPager.getCurrentItem();
                mViewPager.setCurrentItem(LessonViewsPagerAdapter.PAGER_POSITION_MENU, true);
                if (!mViewPager.isSwipeEnabled()) {
                    mViewPager.setVisibility(View.VISIBLE);
                    setBottomMenuVisibility(true, true);
                }
            }
        }
    };

    private Runnable mTrafficMeasureRunnable = new Runnable() {
        @Override
        public void run() {
            if (isDestroyed()) {
                return;
            }
            long totalRxBytes = getTotalRxBytes();
            long rxBytes = totalRxBytes - mRxBytesBefore;
            if (mRxBytesBefore == 0) {
                DebugLog.d(LOG_TAG_LOW_NETWORK, "start Traffic Measure");
                rxBytes = SLOW_NETWORK_THRESHOLD;
            }
            mRxBytesBefore = totalRxBytes;

            // The label changes only when the state flips: a warning in red on entering slow, and
            // the teacher name in white on recovery.
            if (!mIsSlowNetwork && rxBytes < SLOW_NETWORK_THRESHOLD) {
                DebugLog.d(LOG_TAG_LOW_NETWORK, "change to unstableMsg");
                changeTeacherName(getString(R.string.alert_unstable_traffic), getResources().getColor(R.color.button_red), 10);
            } else if (mIsSlowNetwork && rxBytes >= SLOW_NETWORK_THRESHOLD) {
                DebugLog.d(LOG_TAG_LOW_NETWORK, "change to teacherName");
                changeTeacherName(mTeacherName, Color.WHITE, 14);
            }

            mIsSlowNetwork = rxBytes < SLOW_NETWORK_THRESHOLD;

            DebugLog.d(LOG_TAG_LOW_NETWORK, "Received：" + String.valueOf(rxBytes / 1000.0) + " KB/" + (TRAFFIC_MEASURE_REPEAT_INTERVAL / 1000) + "s");
            // Reschedules only while mHandler exists, so stopTrafficMeasure ends the loop.
            if (mHandler != null) {
                mHandler.postDelayed(mTrafficMeasureRunnable, TRAFFIC_MEASURE_REPEAT_INTERVAL);
            }
        }
    };

    private TrafficSpeedMeasurer.ITrafficSpeedListener mStreamSpeedListener = new TrafficSpeedMeasurer.ITrafficSpeedListener() {
        @Override
        public void onTrafficSpeedMeasured(final double upStream, final double downStream) {
            LessonActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (mLessonDataManager.getChatHash() == null) return;
                        long currentSystemTime = SystemClock.elapsedRealtime();
                        double uploadSpeed = NumberUtils.parseSpeed(upStream, false, 1024);
                        double downloadSpeed = NumberUtils.parseSpeed(downStream, false, 1024);
                        int element = 3;
                        // 10^3 = 1000, so Math.round(x × 1000) / 1000 keeps three decimals, for
                        // example 1.23456 → 1.235.
                        double value = Math.pow(10, element);
                        if (mLessonDataManager.getConnectionSpeedData() == null)
                            mLessonDataManager.setConnectionSpeedData(new ArrayList<>());
                        HashMap<String, Object> objectMap = new HashMap<String, Object>();
                        objectMap.put("chat_hash", mLessonDataManager.getChatHash());
                        objectMap.put("user_id", UserDataManager.getInstance().getUser().getUserId());
                        objectMap.put("download_speed", (double) Math.round(downloadSpeed * value) / value);
                        objectMap.put("upload_speed", (double) Math.round(uploadSpeed * value) / value);
                        mLessonDataManager.getConnectionSpeedData().add(objectMap);
                        DebugLog.d("save_connection_speed: " + mLessonDataManager.getConnectionSpeedData().toString());

                        DebugLog.d("save_connection_speed: time_elapsed " + (currentSystemTime - mTimeElapsedSpeedMeasure));
                        // The first sample starts the clock. A later sample at least 60 s after it
                        // uploads the whole list and restarts the clock from that sample's time.
                        if (mTimeElapsedSpeedMeasure != 0 && currentSystemTime - mTimeElapsedSpeedMeasure >= 60000L && mNetworkHelper != null) {
                            sendLessonSpeed();
                            mTimeElapsedSpeedMeasure = currentSystemTime;
                        }

                        if (mTimeElapsedSpeedMeasure == 0)
                            mTimeElapsedSpeedMeasure = currentSystemTime;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    /**
     * Elapsed-realtime of the last upload or of the first sample. 0 until the first sample.
     */
    private long mTimeElapsedSpeedMeasure = 0;

    /**
     * The current page's fragment, or null if it is not created yet.
     */
    public LessonBaseFragment getFragment() {
        return mPagerAdapter.findFragmentByPosition(mViewPager, mViewPager.getCurrentItem());
    }

    @Override
    public void pushChangeTextButton() {
        // Does nothing when the textbook's changeable range is 3. Otherwise it opens the textbook
        // selector for a result and sets mContinuationTimer, which onActivityResult clears.
        if (LessonDataManager.getInstance().getTextBook().getChangeableRange() == 3) {
            return;
        }
        mContinuationTimer = true;
        startActivityForResult(new Intent(this, LessonMenuTextSelectActivity.class), IntentCode.CHANGE_TEXTBOOK);
        overridePendingTransition(R.anim.alpha_enter, R.anim.no_change);
    }

    @Override
    public void setBottomMenuVisibility(boolean isVisibility, boolean animation) {

        if (isVisibility) {
            if (mViewPager != null && mPagerAdapter != null &&
                    mViewPager.getCurrentItem() == LessonViewsPagerAdapter.PAGER_POSITION_OLD_STYLE &&
                    (mPagerAdapter.findFragmentByPosition(mViewPager, LessonViewsPagerAdapter.PAGER_POSITION_OLD_STYLE) == null ||
                            ((LessonOldStyleFragment) mPagerAdapter.findFragmentByPosition(mViewPager, LessonViewsPagerAdapter.PAGER_POSITION_OLD_STYLE)).isVideoHeightSwitchChecked())) {
                return;
            }
        }

        if (mLessonWatermark != null && mBottomMenuLayout != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mLessonWatermark.getLayoutParams();
            if (isVisibility) {
                FrameLayout.LayoutParams bottomLayoutParams = (FrameLayout.LayoutParams) mBottomMenuLayout.getLayoutParams();
                layoutParams.gravity = bottomLayoutParams.gravity;
            }
            setWatermarkPosition(layoutParams.leftMargin, layoutParams.rightMargin, layoutParams.gravity, isVisibility);
        }

        if (animation) {
            // Showing makes the menu visible at once and fades it in. Hiding drops enabled
            // immediately and sets GONE only after the 100 ms fade.
            if (isVisibility && !mBottomMenuLayout.isEnabled()) {
                Animation animationMenuBottom = AnimationUtils.loadAnimation(this, R.anim.alpha_enter);
                animationMenuBottom.setDuration(100);
                mBottomMenuLayout.setVisibility(View.VISIBLE);
                mBottomMenuLayout.startAnimation(animationMenuBottom);
                mBottomMenuLayout.setEnabled(true);
            } else if (!isVisibility && mBottomMenuLayout.isEnabled()) {
                Animation animationMenuBottom = AnimationUtils.loadAnimation(this, R.anim.alpha_exit);
                animationMenuBottom.setDuration(100);
                animationMenuBottom.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mBottomMenuLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mBottomMenuLayout.startAnimation(animationMenuBottom);
                mBottomMenuLayout.setEnabled(false);
            }
        } else {
            mBottomMenuLayout.setVisibility(isVisibility ? View.VISIBLE : View.GONE);
            mBottomMenuLayout.setEnabled(isVisibility);
        }
    }

    @Override
    public void reverseBottomMenuVisibility() {
        // Uses the enabled flag, not the visibility, as the current state.
        setBottomMenuVisibility(!mBottomMenuLayout.isEnabled(), true);
    }

    @Override
    public void showLessonMenu(Intent intent) {
        // Sets mContinuationTimer before leaving for the menu screen. onResume clears it on
        // return.
        mContinuationTimer = true;
        startActivity(intent);
        overridePendingTransition(R.anim.alpha_enter, R.anim.no_change);
    }

    @Override
    public void showReport(Intent intent) {
        mContinuationTimer = true;
        String[] params = {"teacher_id=" + mLessonDataManager.getTeacher().getId(), "chat_hash=" + mLessonDataManager.getChatHash()};
        intent.putExtra("intent_url", TextUtils.addParamsToUrl(NetworkHelper.addApiTokenToUrl(NetworkHelper.SERVER_BASE + "/mobapp/report_teacher"), params));
        intent.putExtra("intent_title", getString(R.string.teacher_detail_menu_report));
        startActivity(intent);
        overridePendingTransition(R.anim.alpha_enter, R.anim.no_change);
    }

    /**************************************************
     * CALLAN METHOD
     **************************************************/
    public void showCallanChart(JSONObject params) {

        // action_type 1 stores the token-signed chart URL, moves to the textbook page and reloads
        // both the textbook and old-style pages. Any other type clears the chart and goes back to
        // page 0 unless the textbook page shows a review textbook, and reloads both pages.
        String mobappURL = params.optString("mobapp_url");
        int actionType = params.optInt("action_type", 0);

        // optString returns "" for a missing key. So an absent URL, or a call before the pager
        // exists, does nothing.
        if (mobappURL == null || mobappURL.isEmpty() || mPagerAdapter == null || mViewPager == null)
            return;

        LessonBaseFragment textBookFragment = mPagerAdapter.findFragmentByPosition(mViewPager, LessonViewsPagerAdapter.PAGER_POSITION_TEXTBOOK);
        LessonBaseFragment fragment = mPagerAdapter.findFragmentByPosition(mViewPager, LessonViewsPagerAdapter.PAGER_POSITION_OLD_STYLE);


        if (actionType == 1) {
            String url = NetworkHelper.addApiTokenToUrl(mobappURL);
            mLessonDataManager.setIsShowChart(true);
            mLessonDataManager.setChartUrl(url);

            mViewPager.setCurrentItem(LessonViewsPagerAdapter.PAGER_POSITION_TEXTBOOK);
            textBookFragment.changeLessonData();
            fragment.changeLessonData();
        } else {
            mLessonDataManager.setIsShowChart(false);
            mLessonDataManager.setChartUrl(null);

            if (textBookFragment instanceof LessonTextBookFragment)
                if (!((LessonTextBookFragment) textBookFragment).isShowReviewTextbook())
                    mViewPager.setCurrentItem(LessonViewsPagerAdapter.PAGER_POSITION_FULLSCREEN);
            textBookFragment.changeLessonData();
            fragment.changeLessonData();
        }
    }

    public void changeLessonTextBookUrl(Uri parseUri) {
        // The connect_id query parameter picks the textbook, and a missing one counts as 0.
        // Integer.parseInt throws on a value that is not a number. A textbook that differs from
        // the current one becomes current and is reported to the server.
        if (parseUri == null)
            return;
        String url = parseUri.toString();

        int connectId = 0;
        if (parseUri.getQueryParameter("connect_id") != null)
            connectId = Integer.parseInt(parseUri.getQueryParameter("connect_id"));

        TextBook textBook = TextBookDataManager.getInstance().getTextBookFromId(connectId);
        TextBook oldTextBook = LessonDataManager.getInstance().getTextBook();


        if (oldTextBook == null || oldTextBook.getConnectId() != textBook.getConnectId()) {
            LessonDataManager.getInstance().setTextBook(textBook);
            processLastViewedTextBook();
        }

        LessonBaseFragment textBookFragment = mPagerAdapter.findFragmentByPosition(mViewPager, LessonViewsPagerAdapter.PAGER_POSITION_TEXTBOOK);
        LessonBaseFragment fragment = mPagerAdapter.findFragmentByPosition(mViewPager, LessonViewsPagerAdapter.PAGER_POSITION_OLD_STYLE);

        // Both pages load the full URL with the same second argument, false.
        textBookFragment.changeLessonData(url, false);
        fragment.changeLessonData(url, false);
        // From the chat tab move to the textbook page; otherwise let the old style page show the textbook
        if (mViewPager.getCurrentItem() == LessonViewsPagerAdapter.PAGER_POSITION_CHAT) {
            mViewPager.setCurrentItem(LessonViewsPagerAdapter.PAGER_POSITION_TEXTBOOK);
        } else {
            if (fragment instanceof LessonOldStyleFragment) {
                ((LessonOldStyleFragment) fragment).changeViewToTextbook();
            }
        }
    }

    public void moveMouseInChart(JSONObject params) {
        // Expects {"params": {"position": {x, y}, "source": {width, height}}}. A missing params or
        // position stops here, a missing source gives width and height 0, and both the textbook
        // and old-style pages move their cursor.
        if (params == null) {
            return;
        }

        LessonBaseFragment textBookFragment = mPagerAdapter.findFragmentByPosition(mViewPager, LessonViewsPagerAdapter.PAGER_POSITION_TEXTBOOK);
        LessonBaseFragment fragment = mPagerAdapter.findFragmentByPosition(mViewPager, LessonViewsPagerAdapter.PAGER_POSITION_OLD_STYLE);

        JSONObject positions = params.optJSONObject("params");

        if (positions == null) {
            return;
        }

        JSONObject pos = positions.optJSONObject("position");
        if (pos == null) {
            return;
        }

        int x = pos.optInt("x", 0);
        int y = pos.optInt("y", 0);
        int width = 0;
        int height = 0;

        JSONObject source = positions.optJSONObject("source");
        if (source != null) {
            width = source.optInt("width", 0);
            height = source.optInt("height", 0);
        }

        textBookFragment.moveCursorChart(x, y, width, height);
        fragment.moveCursorChart(x, y, width, height);

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mSingletonCommon.newOrientation = newConfig.orientation;
        mLessonDataManager.setOrientation(newConfig.orientation);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && mViewPager.getCurrentItem() == LessonViewsPagerAdapter.PAGER_POSITION_OLD_STYLE) {
            setVideoSize(0, 0, ScreenUtils.getScreenWidth(this), mLessonDataManager.getOldStyleVideoHeight());
            LessonChatHandler.setToastMargin(ScreenUtils.getScreenHeight(this) - mLessonDataManager.getOldStyleVideoHeight() + (int) ScreenUtils.dipToPixel(this, 48));

        } else {
            setVideoViewSizeFromOrientation(newConfig.orientation);
            LessonChatHandler.setToastMargin((int) ScreenUtils.dipToPixel(this, 60));

            Point orientationScreenSize = ScreenUtils.getScreenSize(this);

            mSingletonCommon.changeOrientation(newConfig.orientation, orientationScreenSize.x, orientationScreenSize.y);
            changeVideoGravity(mViewPager.getCurrentItem());
        }
        updatePagerButton();
        DebugLog.d("orientation change");

        // An active speech input session is re-requested with the same kind after rotation. The
        // flag is cleared until goToChatInterface enters input mode again.
        if (mIsTextToSpeechEnabled) {
            mIsTextToSpeechEnabled = false;
            if(mIsAiSpeech) {
                SingletonCommon.requestAiSpeech(true, true, TextBookDataManager.getInstance().getAiSpeechData());
            } else {
                SingletonCommon.requestTextToSpeech(true, true);
            }
            hideBottomMenu();
        }

        mSingletonCommon.reconnectOtherCamera();

        updateTeacherIconVisibility();
    }

    /**
     * Puts the bottom menu back at the bottom with zero top and left margins. In landscape its
     * bottom margin is 0, or 48 dp on the old-style page. In portrait the bottom margin keeps its
     * previous value.
     */
    private void setVideoViewSizeFromOrientation(int orientation) {
        if (mBottomMenuLayout == null) {
            // Before the views exist, only the video fragment is resized.
            if (mVideoFragment != null) {
                mVideoFragment.setVideoViewSizeFromOrientation(orientation);
            }
            return;
        }

        int watermarkRightMargin = getWatermarkDefaultRightMargin();

        FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams) mBottomMenuLayout.getLayoutParams());
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.topMargin = 0;
        layoutParams.leftMargin = 0;

        if ((mLessonDataManager.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)) {
            layoutParams.bottomMargin = 0;
            if (mViewPager != null && mViewPager.getCurrentItem() == LessonViewsPagerAdapter.PAGER_POSITION_OLD_STYLE)
                layoutParams.bottomMargin = (int) ScreenUtils.dipToPixel(this, 48);
        }

        mBottomMenuLayout.setLayoutParams(layoutParams);

        if (mVideoFragment != null) {
            mVideoFragment.setVideoViewSizeFromOrientation(orientation);
        }

        setWatermarkPosition(0, watermarkRightMargin, layoutParams.gravity);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case IntentCode.CHANGE_TEXTBOOK:
                mContinuationTimer = false;
                if (resultCode == RESULT_OK) {
                    if (mViewPager != null) {
                        if (mViewPager.getCurrentItem() != LessonViewsPagerAdapter.PAGER_POSITION_TEXTBOOK && mViewPager.getCurrentItem() != LessonViewsPagerAdapter.PAGER_POSITION_OLD_STYLE) {
                            mViewPager.setCurrentItem(LessonViewsPagerAdapter.PAGER_POSITION_TEXTBOOK, true);
                        }

                        if (mPagerAdapter != null) {
                            for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                                if (mPagerAdapter.findFragmentByPosition(mViewPager, i) != null) {
                                    mPagerAdapter.findFragmentByPosition(mViewPager, i).changeLessonData();
                                }
                            }
                        }
                    }

                    processLastViewedTextBook();
                }
                break;
        }
    }

    private void processLastViewedTextBook() {
        // Sends the current textbook to the server. On success it announces the book, updates
        // myBook and records the last viewed textbook. On error it retries at once, five times in
        // all before giving up, for six attempts.
        final TextBookDataManager textBookDataManager = TextBookDataManager.getInstance();

        if (!mLessonDataManager.isDuringLesson()) {
            return;
        }

        mNetworkHelper.updateLessonTextBook(mLessonDataManager.getChatHash(), mLessonDataManager.getTextBook(), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                mUpdateTextbookRetryCount = 0;
                String url = null;
                SingletonCommon.selectedBook = SingletonCommon.textBookInfo(mLessonDataManager.getTextBook());
                try {
                    url = SingletonCommon.selectedBook.getString("jpn");
                    // oldTextBookData copies myBook through its JSON string before myBook is
                    // replaced below, so it holds the previously selected book.
                    SingletonCommon.oldTextBookData = new JSONObject(SingletonCommon.myBook.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                SingletonCommon.sendSelectedTextBookMessage(SingletonCommon.selectedBook, url);

                SingletonCommon.myBook = SingletonCommon.myBook(mLessonDataManager.getTextBook());
                SingletonCommon.studentSelectedSideMenuTextbook(SingletonCommon.myBook);

                // Record the selected textbook as the last viewed one
                textBookDataManager.updateLastViewedTextBook(mNetworkHelper, mLessonDataManager.getTextBook(), null);
            }

            @Override
            public void error(String msg, String logNum) {
                if (mUpdateTextbookRetryCount == 5) {
                    mUpdateTextbookRetryCount = 0;
                    return;
                }
                mUpdateTextbookRetryCount++;
                processLastViewedTextBook();
            }
        });
    }

    public void processLastViewedTextBookForChat() {
        // Runs two independent requests. Callan progress is stored only when both result and
        // is_callan are true. The textbook update, on success, sets connectId and startLesson and
        // announces the book. Its error path only advances the shared retry counter.
        if (!mLessonDataManager.isDuringLesson()) {
            return;
        }

        final TextBook myTextBook = mLessonDataManager.getTextBook();

        mNetworkHelper.fetchCallanProgress(myTextBook, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                if (response.optBoolean("result") && response.optBoolean("is_callan")) {

                    SingletonCommon.isCallan = true;

                    SingletonCommon.callanProgress = response.optJSONObject("textbook").optJSONObject("callan_progress");
                }
            }

            @Override
            public void error(String msg, String logNum) {

            }
        });


        mNetworkHelper.updateLessonTextBook(mLessonDataManager.getChatHash(), myTextBook, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                mUpdateTextbookRetryCount = 0;


                SingletonCommon.connectId = myTextBook.getConnectId();
                SingletonCommon.selectedBook = SingletonCommon.textBookInfo(myTextBook);
                String bookName = SingletonCommon.selectedBook.optString("jpn", "");
                SingletonCommon.startLesson = true;
                SingletonCommon.sendSelectedTextBookMessage(SingletonCommon.selectedBook, bookName);
                SingletonCommon.myBook = SingletonCommon.myBook(myTextBook);
                SingletonCommon.selectedTextbook(SingletonCommon.myBook);
            }

            @Override
            public void error(String msg, String logNum) {
                if (mUpdateTextbookRetryCount == 5) {
                    mUpdateTextbookRetryCount = 0;
                    return;
                }
                mUpdateTextbookRetryCount++;
            }
        });
    }

    public void processRequestLessonForChat() {

        if (!mLessonDataManager.isDuringLesson() || !mLessonDataManager.isNormalLesson()) {
            processLastViewedTextBookForChat();
            return;
        }

        mNetworkHelper.fetchLessonRequest(mLessonDataManager.getChatHash(), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                JSONObject lessonRequest = response.optJSONObject("lesson_request");
                long lessonTime = lessonRequest.optLong("lesson_time", 0);
                mLessonDataManager.setLessonRequestTime(lessonTime);
                // Whole minutes from lesson_time by integer division: 1500 gives 25, and 0 or a
                // negative value gives 0.
                long lessonTimeMinute = lessonTime > 0 ? lessonTime / 60 : 0;

                String none = getString(R.string.common_none);

                String requestMessage0 = lessonRequest.optString("self_introduction", "");
                String requestMessage1 = lessonRequest.optString("incorrect_grammar", "");
                String requestMessage2 = lessonRequest.optString("other_request", "");

                requestMessage0 = TextUtils.isValid(requestMessage0, false) ? requestMessage0 : none;
                requestMessage1 = TextUtils.isValid(requestMessage1, false) ? requestMessage1 : none;
                requestMessage2 = TextUtils.isValid(requestMessage2, false) ? requestMessage2 : none;

                String message1 = getString(R.string.lessonStart_time_request_start_message2, lessonTimeMinute, requestMessage0, requestMessage1);
                String message2 = getString(R.string.lessonStart_time_other_request_start_message, requestMessage2);

                SingletonCommon.lChatHandler.addChatMessage(message1, "", 0, true);
                SingletonCommon.lChatHandler.addChatMessage(message2, "", 0, true);

                processLastViewedTextBookForChat();
            }

            @Override
            public void error(String msg, String logNum) {
                processLastViewedTextBookForChat();
            }
        });
    }

    @Override
    public void onChangedVolumeBar(int value) {
        Log.d("lesson_app", "onChangedVolumeBar");
        SingletonCommon.setVolume(AudioManager.STREAM_VOICE_CALL, value, 8);
        if (mSingletonCommon._msRemote != null) {
            // A value of 0 or less disables the remote audio track and unchecks the dialog's
            // button. Only volumes above 0 are stored in savedVolume.
            if (mSingletonCommon._msRemote != null && value <= 0) {
                mSingletonCommon._msRemote.setEnableAudioTrack(0, false);
                if (mVolumeDialogFragment != null) {
                    mVolumeDialogFragment.setMuteButtonChecked(false);
                }
            } else if (mSingletonCommon._msRemote != null) {
                mSingletonCommon._msRemote.setEnableAudioTrack(0, true);
                if (mVolumeDialogFragment != null) {
                    mVolumeDialogFragment.setMuteButtonChecked(true);
                }
                mSingletonCommon.savedVolume = value;
            }
        }
    }

    @Override
    public void onChangedCallVolume(int value) {
    }

    @Override
    public void onChangedMuteButton(boolean isMute) {
        Log.d("lesson_app", "onChangedMuteButton");
        SingletonCommon.lVideoHandler.ownAudio = !isMute;
        mTeacherSoundSwitch.setChecked(!isMute);
        onChangedVideoAndAudio();
        if (mSingletonCommon._msRemote != null)
            mSingletonCommon._msRemote.setEnableAudioTrack(0, !isMute);
    }

    @Override
    public void onChangedMediaVolume(int volume) {
        if (mPagerAdapter != null && mViewPager != null && mPagerAdapter.findFragmentByPosition(mViewPager, LessonViewsPagerAdapter.PAGER_POSITION_MENU) != null) {
            ((LessonMenuFragment) mPagerAdapter.findFragmentByPosition(mViewPager, LessonViewsPagerAdapter.PAGER_POSITION_MENU)).onChangedMediaVolume(volume);
        }
    }

    /**
     * With the teacher video off, it hides the teacher icon and connecting text while the keyboard
     * is up and restores them afterwards. It passes the state to the old-style page and sets
     * mContinuationTimer to the keyboard state.
     */
    public void setShowKeyboard(boolean isKeyboardVisible) {
        if (!SingletonCommon.lVideoHandler.otherVideo && mVideoFragment != null) {
            if (isKeyboardVisible) {
                mVideoFragment.setTeacherIconVisibility(false);
                mVideoFragment.setConnectingTextVisibility(false);
            } else {
                updateTeacherIconVisibility();
                mVideoFragment.setConnectingTextVisibility(true);
            }
        }
        if (mPagerAdapter != null && mViewPager != null) {
            mPagerAdapter.findFragmentByPosition(mViewPager, LessonViewsPagerAdapter.PAGER_POSITION_OLD_STYLE).setShowKeyboard(isKeyboardVisible);
        }
        mContinuationTimer = isKeyboardVisible;
    }

    /**
     * Does the same as setShowKeyboard. Index 1 here is the old-style page.
     */
    public void setKeyboard(boolean isKeyboardVisible) {
        if (!SingletonCommon.lVideoHandler.otherVideo && mVideoFragment != null) {
            if (isKeyboardVisible) {
                mVideoFragment.setTeacherIconVisibility(false);
                mVideoFragment.setConnectingTextVisibility(false);
            } else {
                updateTeacherIconVisibility();
                mVideoFragment.setConnectingTextVisibility(true);
            }
        }
        if (mPagerAdapter != null && mViewPager != null) {
            mPagerAdapter.findFragmentByPosition(mViewPager, 1).setShowKeyboard(isKeyboardVisible);
        }
        mContinuationTimer = isKeyboardVisible;
    }


    /**
     * Passes the keyboard height to the current page.
     */
    public void setKeyboardHeight(int keyboardHeight) {
        DebugLog.d("LessonActivity.setKeyboardHeight : " + keyboardHeight);
        if (mPagerAdapter != null && mViewPager != null) {
            mPagerAdapter.findFragmentByPosition(mViewPager, mViewPager.getCurrentItem()).setKeyboardHeight(keyboardHeight);
        }
    }

    @Override
    public void setShowConnectingView(final boolean isShow) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mIsShowConnectingView = isShow;

                setBottomMenuVisibility(!isShow, false);

                if (mViewPager != null) {
                    mViewPager.setVisibility(isShow ? View.GONE : View.VISIBLE);
                    mViewPager.setSwipeEnabled(!isShow);
                    if(isShow && mViewPager.getCurrentItem() == LessonViewsPagerAdapter.PAGER_POSITION_OLD_STYLE) {
                        // While connecting, the toast margin uses the default 3/4-of-width video
                        // height, not the stored old-style height.
                        int defaultVideoHeight = ScreenUtils.getScreenWidth(LessonActivity.this) * 3 / 4;
                        LessonChatHandler.setToastMargin(ScreenUtils.getScreenHeight(LessonActivity.this) - defaultVideoHeight + (int) ScreenUtils.dipToPixel(LessonActivity.this, 48));
                    }
                }

                if (mVideoFragment != null) {
                    mVideoFragment.setShowConnectingView(isShow);
                }

                // When the connection completes, help shows now if the tutorial step is done, or
                // waits for showFunctionDialog.
                if(!isShow && mHelpScreenState == HELP_SCREEN_NOT_SHOWED) {
                    if(mShowedTutorial) {
                        mHelpScreenState = HELP_SCREEN_ALREADY_SHOWED;
                        showHelp();
                    } else {
                        mHelpScreenState = HELP_SCREEN_WAIT_SHOWED;
                    }
                }

                updateTeacherIconVisibility();

                if (isShow) {
                    hidePagerButton();
                } else {
                    mVideoViewOverlay.setVisibility(View.GONE);
                    mLoadingImage.setVisibility(View.GONE);
                    mLoadingText.setVisibility(View.GONE);
                    mVideoView.setVisibility(View.GONE);
                    showPagerButton();

                    mIsFirstConnected = true;
                    startTrafficMeasure(TRAFFIC_MEASURE_START_INTERVAL);
                }
            }
        });

    }

    @Override
    public void setShowTeacherIconView(final boolean isShow){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mVideoFragment != null){
                    mVideoFragment.setShowTeacherIconView(isShow);
                }
            }
        });
    }

    @Override
    public void updateChatList(final boolean isNotNotify) {
        Log.d("lesson_app", "updateChatList: "+isNotNotify);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mPagerAdapter != null && mViewPager != null) {
                    Log.d("lesson_app", "updateChatList: mPagerAdapter != null && mViewPager != null");
                    for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                        if (mPagerAdapter.findFragmentByPosition(mViewPager, i) != null) {
                            mPagerAdapter.findFragmentByPosition(mViewPager, i).reloadChatData(isNotNotify);
                            Log.d("lesson_app", "updateChatList: reloadChatData" + mPagerAdapter.findFragmentByPosition(mViewPager, i).getClass().getSimpleName());
                        }
                    }
                    Log.d("lesson_app", "updateChatList: end");
                }
                if (mViewPager != null) {
                    if (mViewPager.getCurrentItem() != LessonViewsPagerAdapter.PAGER_POSITION_CHAT) {
                        mUnreadMessageCount++;
                    } else {
                        mUnreadMessageCount = 0;
                    }
                }
            }
        });
    }

    @Override
    public void startLocalStream() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSingletonCommon._peer != null) {
                    mSingletonCommon.isPeerActive = true;
                    if (mSingletonCommon._msLocal != null && mSingletonCommon._msLocal.getVideoTracks() != 0) {
                        if (SingletonCommon.lVideoHandler.ownVideo) {
                            if (mSingletonCommon.isLessonVideoVisible && mVideoFragment != null) {
                                mVideoFragment.addStudentSrc();
                            }
                        }
                    } else {
                        Toast.makeText(LessonActivity.this, getString(R.string.toast_no_camera_detected), Toast.LENGTH_LONG).show();
                    }
                    setShowConnectingView(false);
                }
            }
        });
    }

    private void retrieveMS() {
        // isPeerActive is a Boolean that can be null. Only an existing peer with it true and no
        // peer process running reattaches the remote stream. Anything else shows the connecting
        // view.
        if (mSingletonCommon._peer != null && !mSingletonCommon.isPeerProcess && mSingletonCommon.isPeerActive != null && mSingletonCommon.isPeerActive) {
            mSingletonCommon.showMSRemote();
            startLocalStream();
            setReconnectEnabled(true);
        } else {
            setShowConnectingView(true);
        }
    }

    /**
     * Turns speech on in both the textbook and old-style pages. Both pages must already exist.
     */
    public void makeSpeechButtonEnable() {
        LessonBaseFragment textbookFragment = mPagerAdapter.findFragmentByPosition(mViewPager, LessonViewsPagerAdapter.PAGER_POSITION_TEXTBOOK);
        LessonBaseFragment oldStyleFragment = mPagerAdapter.findFragmentByPosition(mViewPager, LessonViewsPagerAdapter.PAGER_POSITION_OLD_STYLE);
        textbookFragment.makeSpeechOn();
        oldStyleFragment.setAiSpeechStateOn();
    }

    @Override
    public void goToChatInterface(final String convertedText, final boolean buttonType, final boolean processRecognize, boolean isAiSpeech) {
        mIsAiSpeech = isAiSpeech;
        if (mViewPager.getCurrentItem() != LessonViewsPagerAdapter.PAGER_POSITION_OLD_STYLE && SingletonCommon.mSwitchToChat) {
            mViewPager.postDelayed(new Runnable() {
                public void run() {
                    mViewPager.setCurrentItem(LessonViewsPagerAdapter.PAGER_POSITION_OLD_STYLE);
                }
            }, 10);
        }

        if (SingletonCommon.mSwitchToChat) {
            mLessonOldChatCallback.switchToChatTab();
        }

        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                // With processRecognize set and no button, processing starts and the speech flags
                // are set. Without either, the text is sent and the menu returns. Any buttonType
                // call enters input mode, hides the menu and marks it for restart after rotation.
                if (!buttonType && processRecognize) {
                    SingletonCommon.mSwitchToChat = true;
                    SingletonCommon.isTextToSpeechProcessing = true;
                    mLessonChatCallback.speechProcess(isAiSpeech);
                    mIsTextToSpeechEnabled = false;
                } else if (!buttonType && !processRecognize) {
                    showBottomMenu();
                    mLessonChatCallback.speechSendMessage(convertedText, isAiSpeech);
                } else {

                    hideBottomMenu();
                    mLessonChatCallback.speechInput();
                    mIsTextToSpeechEnabled = true;
                }
            }
        });
    }

    @Override
    public void hideTextToSpeechIndicators() {
        mLessonChatCallback.hideTextToSpeechIndicators();
    }

    /**
     * Changes visibility only, 10 ms later. It does not change the enabled flag that
     * setBottomMenuVisibility uses as the menu's state.
     */
    private void showBottomMenu() {
        mViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBottomMenuLayout.setVisibility(View.VISIBLE);
            }
        }, 10);
    }

    /**
     * INVISIBLE keeps the menu's space in the layout, unlike the GONE used by
     * setBottomMenuVisibility.
     */
    private void hideBottomMenu() {
        mViewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBottomMenuLayout.setVisibility(View.INVISIBLE);
            }
        }, 10);
    }

    /**
     * Speech actions that goToChatInterface sends to the chat side.
     */
    public interface LessonChatCallback {
        void speechProcess(boolean isAiSpeech);
        void speechInput();
        void speechSendMessage(String text, boolean isAiSpeech);
        void hideTextToSpeechIndicators();
    }

    /**
     * Lets goToChatInterface ask the old-style page to show its chat tab.
     */
    public interface LessonOldStyleCallback {
        void switchToChatTab();
    }

    public void setLessonOldChatCallback(LessonOldStyleCallback callback) {
        this.mLessonOldChatCallback = callback;
    }

    public void setLessonChatCallback(LessonChatCallback callback){
        this.mLessonChatCallback = callback;
    }

    /*********************************************************************
     * PagerAdapter definition
     **********************************************************************/
    public class LessonViewsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Fixed page order. getCount must stay 5 to match these positions.
         */
        public static final int PAGER_POSITION_FULLSCREEN = 0;
        public static final int PAGER_POSITION_OLD_STYLE = 1;
        public static final int PAGER_POSITION_CHAT = 2;
        public static final int PAGER_POSITION_TEXTBOOK = 3;
        public static final int PAGER_POSITION_MENU = 4;

        public LessonViewsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            LessonBaseFragment fragment;
            switch (position) {
                case PAGER_POSITION_FULLSCREEN:
                    fragment = new LessonFullScreenFragment();
                    break;
                case PAGER_POSITION_OLD_STYLE:
                    fragment = new LessonOldStyleFragment();
                    break;
                case PAGER_POSITION_CHAT:
                    fragment = new LessonChatFragment();
                    break;
                case PAGER_POSITION_TEXTBOOK:
                    fragment = new LessonTextBookFragment();
                    break;
                case PAGER_POSITION_MENU:
                    fragment = new LessonMenuFragment();
                    break;
                default:
                    fragment = new LessonBaseFragment();
                    break;
            }

            DebugLog.d("create fragment: " + position + " Fragment Class: " + fragment.getClass().getName());
            fragment.setLessonData();

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public int getCount() {
            return 5;
        }

        /**
         * Rebuilds FragmentPagerAdapter's tag "android:switcher:<pager id>:<item id>" (item id =
         * position by default) to find a page that already exists. It returns null for a page that
         * has not been created.
         */
        public LessonBaseFragment findFragmentByPosition(ViewPager viewPager, int position) {
            String tag = makeFragmentName(this, viewPager.getId(), position);
            if (getSupportFragmentManager().findFragmentByTag(tag) == null)
                return null;
            return (LessonBaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
        }

        private String makeFragmentName(LessonViewsPagerAdapter adapter, int viewId, int index) {
            return "android:switcher:" + viewId + ":" + adapter.getItemId(index);
        }
    }


    /**
     * Finds this app's process among the running processes and returns TrafficStats' received
     * bytes for its uid. The value is cumulative, so callers subtract two readings, and it is 0
     * when the process is not listed.
     */
    private long getTotalRxBytes() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        long totalRxBytes = 0;
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                if (processInfo.processName.equals(getPackageName())) {
                    totalRxBytes = TrafficStats.getUidRxBytes(processInfo.uid);
                }
            }
        }
        return totalRxBytes;
    }

    /**
     * Does nothing while a poll is scheduled. Otherwise it clears the baseline, so the first run
     * counts as not slow, and schedules that run after initialDelay.
     */
    private void startTrafficMeasure(int initialDelay) {
        if (mHandler == null) {
            mHandler = new Handler();
            mRxBytesBefore = 0;
            mHandler.postDelayed(mTrafficMeasureRunnable, initialDelay);
            DebugLog.d(LOG_TAG_LOW_NETWORK, "start Traffic Measure after " + (initialDelay / 1000) + " sec");
        }
    }


    /**
     * Removes the pending run and nulls the handler, so a run already executing doesn't
     * reschedule.
     */
    private void stopTrafficMeasure() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mTrafficMeasureRunnable);
            mHandler = null;
            DebugLog.d(LOG_TAG_LOW_NETWORK, "stop Traffic Measure");
        }
    }

    /**
     * Uses the bottom menu's current visibility as the menu state.
     */
    private void setWatermarkPosition(int leftMargin, int rightMargin, int gravity) {
        setWatermarkPosition(leftMargin, rightMargin, gravity, mBottomMenuLayout != null && mBottomMenuLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * With the menu shown and the watermark allowed over it, the watermark sits 60 dp higher than
     * the menu: bottomMargin + 60 dp for a bottom-anchored menu, or topMargin − 60 dp for a
     * top-anchored one. Otherwise it follows the menu, or the screen bottom while connecting. It
     * is always right aligned.
     */
    private void setWatermarkPosition(int leftMargin, int rightMargin, int gravity, boolean isBottomMenuVisibility) {
        if (mLessonWatermark == null || mBottomMenuLayout == null || mVideoFragment == null) {
            return;
        }

        FrameLayout.LayoutParams watermarkLayoutParams = ((FrameLayout.LayoutParams) mLessonWatermark.getLayoutParams());
        FrameLayout.LayoutParams menuLayoutParams = ((FrameLayout.LayoutParams) mBottomMenuLayout.getLayoutParams());
        if (isBottomMenuVisibility && isShowWatermarkOverMenu()) {
            if (gravity == (Gravity.END | Gravity.BOTTOM) || gravity == Gravity.BOTTOM) {
                watermarkLayoutParams.bottomMargin = menuLayoutParams.bottomMargin + (int) ScreenUtils.dipToPixel(this, 60);
                watermarkLayoutParams.topMargin = menuLayoutParams.topMargin;
            } else {
                watermarkLayoutParams.topMargin = menuLayoutParams.topMargin - (int) ScreenUtils.dipToPixel(this, 60);
                watermarkLayoutParams.bottomMargin = menuLayoutParams.bottomMargin;
            }
        } else {
            if (mIsShowConnectingView) {
                watermarkLayoutParams.bottomMargin = 0;
                watermarkLayoutParams.topMargin = 0;
                gravity = Gravity.BOTTOM;
            } else {
                watermarkLayoutParams.topMargin = menuLayoutParams.topMargin;
                watermarkLayoutParams.bottomMargin = menuLayoutParams.bottomMargin;
                gravity = menuLayoutParams.gravity;
            }
        }

        // In landscape the right margin becomes the next arrow's width once that width has been
        // measured.
        if (mLessonDataManager.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            if (mPagerNextButton != null && mPagerNextButton.getWidth() > 0)
                rightMargin = mPagerNextButton.getWidth();
        }

        watermarkLayoutParams.gravity = gravity | Gravity.END;
        watermarkLayoutParams.leftMargin = leftMargin;
        watermarkLayoutParams.rightMargin = rightMargin;
        mLessonWatermark.setLayoutParams(watermarkLayoutParams);
    }

    /**
     * Returns false only on the textbook page in portrait.
     */
    private boolean isShowWatermarkOverMenu() {
        return mViewPager.getCurrentItem() != LessonViewsPagerAdapter.PAGER_POSITION_TEXTBOOK ||
                (mViewPager.getCurrentItem() == LessonViewsPagerAdapter.PAGER_POSITION_TEXTBOOK && mLessonDataManager.getOrientation() == Configuration.ORIENTATION_LANDSCAPE);
    }

    private int getWatermarkDefaultRightMargin() {
        // 20 dp, for example 60 px at density 3.
        return (int) ScreenUtils.dipToPixel(this, 20);
    }

    private void changeChatMargin() {
        // On the chat page it sets the chat list's bottom margin to the watermark's bottom margin
        // plus its height, so the list ends above the watermark.
        if (mLessonWatermark == null || mPagerAdapter == null || mViewPager == null || mViewPager.getCurrentItem() != LessonViewsPagerAdapter.PAGER_POSITION_CHAT) {
            return;
        }

        FrameLayout.LayoutParams watermarkLayoutParams = ((FrameLayout.LayoutParams) mLessonWatermark.getLayoutParams());
        int bottomMargin = watermarkLayoutParams.bottomMargin + mLessonWatermark.getHeight();

        ((LessonChatFragment) mPagerAdapter.findFragmentByPosition(mViewPager, LessonViewsPagerAdapter.PAGER_POSITION_CHAT)).changeChatListBottomMargin(bottomMargin);
    }

    public void showTeacherDisconnectedDialog() {
        // Acts only in disconnection pattern 8 and when no dialog exists. The negative button ends
        // the lesson. Any other button hides the dialog for 40 s and then shows it again if the
        // activity is still alive. The field stays set during the wait, which blocks duplicates.
        final boolean isSubstituteLesson = mLessonDataManager.isSubstituteLesson();
        if (SingletonCommon.lVideoHandler.disconnectionPattern == 8 && mTeacherDisconnectedDialog == null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTeacherDisconnectedDialog = DialogUtils.showTeacherDisconnectedDialog(LessonActivity.this, isSubstituteLesson, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == AlertDialog.BUTTON_NEGATIVE) { //END LESSON
                                sendQuitLesson();
                            } else {
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isDestroyed()) {
                                            mTeacherDisconnectedDialog = null;
                                            showTeacherDisconnectedDialog();
                                        }
                                    }
                                }, 40000L);
                            }
                        }
                    });
                }
            });
        }
    }

    public void dismissTeacherDisconnectedDialog() {
        // Dismisses the dialog only if it is showing. A dialog that is waiting to reappear keeps
        // its reference.
        if (mTeacherDisconnectedDialog != null && mTeacherDisconnectedDialog.isShowing()) {
            mTeacherDisconnectedDialog.dismiss();
            mTeacherDisconnectedDialog = null;
        }
    }

    private void sendQuitLesson() {
        // Asks the server to end the lesson and clears the connection with pattern 8 on success.
        // Each error retries at once, and the 11th failure clears the connection anyway.
        mNetworkHelper.forceLessonEndDueToTeacher(mLessonDataManager.getChatHash(), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                mSingletonCommon.clearConnection(8);
            }

            @Override
            public void error(String msg, String logNum) {
                sendQuitLessonErrorCount++;
                if (sendQuitLessonErrorCount > 10) {
                    mSingletonCommon.clearConnection(8);
                } else {
                    sendQuitLesson();
                }
            }
        });
    }

    /**
     * Chat audio playback state read by the chat side through the getters: the player, the row
     * icon that shows play or stop, and the URL now playing.
     */
    private MediaPlayer mPlayer = null;
    private ImageView mPlayerIcon = null;
    private String mFileUrl = null;

    public MediaPlayer getPlayer() {
        return mPlayer;
    }


    public void setPlayer(MediaPlayer player) {
        this.mPlayer = player;
    }


    public ImageView getPlayerIcon() {
        return mPlayerIcon;
    }


    public void setPlayerIcon(ImageView playerIcon) {
        this.mPlayerIcon = playerIcon;
    }


    public String getFileUrl() {
        return mFileUrl;
    }


    public void setFileUrl(String fileUrl) {
        this.mFileUrl = fileUrl;
    }

    /**
     * Releases any current player and creates one for the URL. MediaPlayer.create returns null on
     * failure, and then nothing else changes. It then starts playback, shows the stop icon, stops
     * on completion, records the URL and icon, and refreshes the chat rows.
     */
    public void playAudio(ImageView imageView, String audioUrl) {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPlayer = MediaPlayer.create(this, Uri.parse(audioUrl));
        if (mPlayer == null) {
            return;
        }
        mPlayer.start();
        imageView.setImageResource(R.drawable.ic_chat_audio_stop);
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopAudio();
            }
        });
        mFileUrl = audioUrl;
        mPlayerIcon = imageView;

        updateChatList(false);
    }

    /**
     * The icon reset and release happen only when both icon and player are set. Player and URL are
     * then cleared and the chat rows refreshed, while the icon reference is kept.
     */
    public void stopAudio() {
        if (mPlayerIcon != null && mPlayer != null) {
            mPlayerIcon.setImageResource(R.drawable.ic_chat_video_play);
            mPlayer.release();
        }
        mPlayer = null;
        mFileUrl = null;
        updateChatList(false);
    }


    /**
     * Serializes the sample list with Gson and uploads it as {"connection_speed": [...]}. Success
     * clears the list so samples aren't sent twice. On error the samples stay for the next upload
     * or for the save in onDestroy.
     */
    private void sendLessonSpeed() {

        if (mNetworkHelper == null || mLessonDataManager == null || mLessonDataManager.getConnectionSpeedData() == null || mLessonDataManager.getConnectionSpeedData().size() <= 0)
            return;

        try {
            String jsonCont = new Gson().toJson(mLessonDataManager.getConnectionSpeedData());
            DebugLog.d("save_connection_speed: " + jsonCont);

            JSONObject params = new JSONObject();
            params.putOpt("connection_speed", new JSONArray(jsonCont));
            mNetworkHelper.saveLessonSpeed(params, new NetworkHelper.NetworkCallback() {
                @Override
                public void finish(JSONObject response) {
                    if (mLessonDataManager != null && mLessonDataManager.getConnectionSpeedData() != null) {
                        mLessonDataManager.getConnectionSpeedData().clear();
                    }
                }

                @Override
                public void error(String msg, String logNum) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri data = intent.getData();
        if (data != null) {
            if (data.getPath() != null && data.getPath().equals("/speaking_training/daily/training")) {
                new android.app.AlertDialog.Builder(LessonActivity.this).setTitle("")
                        .setMessage(R.string.speaking_training_access)
                        .setPositiveButton(R.string.common_ok, null)
                        .show();
            }
        }
    }


}
