package com.alnotra.alnotra.Activity.Lesson;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.DataManager.LessonDataManager;
import com.alnotra.alnotra.Dialog.DeviceVolumeDialogFragment;
import com.alnotra.alnotra.Handler.LessonVideoHandler;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.SingletonCommon;
import com.alnotra.alnotra.Util.AppDrawableUtils;
import com.alnotra.alnotra.Util.DialogUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base for lesson screens. It builds the timer and teacher-name action bar, runs two timers while
 * resumed, routes headset events, and keeps the screen on for the whole lesson.
 */
public class LessonBaseActivity extends CustomActivity {
    protected SingletonCommon mSingletonCommon = SingletonCommon.getInstance();
    protected TextView mTimerTextView;
    protected AudioManager mAudioManager;

    private Timer mLessonTimer;
    protected boolean mContinuationTimer;
    private Timer mFetchRemainingTimer;
    private boolean mIsElapsedTimeMessageAdded =false;

    private Animation mTimerAnimation;
    protected TextView mTeacherNameView;
    protected String mTeacherName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initActionbar();

        LessonDataManager manager = LessonDataManager.getInstance();
        // With no manager the first fetch is skipped; onResume then finishes the activity anyway.
        if (manager != null)
            manager.fetchRemainingTime(new NetworkHelper(this));

        mContinuationTimer = false;

        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int currentVol = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        android.util.Log.d("alnotra", "VOICE CALL vol : " + currentVol + " / " + mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));

        // With a headset the speaker is forced off. Without one, the current voice-call volume is
        // passed on under MODE_NORMAL.
        if(SingletonCommon.isHeadsetConnected()) {
            mAudioManager.setSpeakerphoneOn(false);

        } else {
            SingletonCommon.setVolume(AudioManager.MODE_NORMAL, currentVol, 0);
        }

        // One receiver is registered under two filters. The single unregisterReceiver in onDestroy
        // removes both.
        registerReceiver(broadcastReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        registerReceiver(broadcastReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void initActionbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_lesson);

            View view = actionBar.getCustomView();

            Toolbar parent = (Toolbar) view.getParent();
            parent.setPadding(0, 0, 0, 0);
            mTimerTextView = view.findViewById(R.id.textView_timer);

            // Stays empty when there is no manager or teacher. Counselors get a fixed string
            // instead of their own name.
            mTeacherName = "";
            if (LessonDataManager.getInstance() != null) {
                Teacher teacher = LessonDataManager.getInstance().getTeacher();
                if (teacher != null) {
                    if (teacher.isCounselor()) {
                        mTeacherName = getString(R.string.counselor_name);
                    } else {
                        mTeacherName = teacher.getEnglishName();
                    }
                }
            }
            mTeacherNameView = view.findViewById(R.id.textView_teacherName);
            mTeacherNameView.setText(mTeacherName);

            view.findViewById(R.id.button_lesson_exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitLesson();
                }
            });

            view.findViewById(R.id.button_lesson_menu).setVisibility(View.GONE);
        }
        // Each call resets the timer to white and loaded-but-not-started, so the red countdown can
        // fire again.
        mTimerAnimation = AnimationUtils.loadAnimation(this, R.anim.time_last10);
        if(mTimerTextView.getCompoundDrawables()[0] != null) {
            Drawable icon = AppDrawableUtils.getTintDrawable(this, mTimerTextView.getCompoundDrawables()[0], android.R.color.white);
            mTimerTextView.setCompoundDrawables(icon, null, null, null);
        }
        mTimerTextView.setTextColor(getColorResource(android.R.color.white));
        mTimerTextView.clearAnimation();
    }
    /**
     * textSize is taken as scaled pixels (sp) by setTextSize.
     */
    protected void changeTeacherName(String teacherName, int textColor, int textSize) {
        mTeacherNameView.setText(teacherName);
        mTeacherNameView.setTextColor(textColor);
        mTeacherNameView.setTextSize(textSize);
    }

    /**
     * Finishes at once if no lesson is in progress. Timers are only created when null, so ones
     * kept alive through onPause are not duplicated.
     */
    protected void onResume() {
        super.onResume();

        final LessonDataManager manager = LessonDataManager.getInstance();
        if (manager == null || !manager.isDuringLesson()) {
            android.util.Log.d("alnotra", "LessonBaseActivity manager = null");
            finish();
            return;
        }

        // update timer on every second
        final Handler handler = new Handler();
        if (mLessonTimer == null) {
            // Non-daemon timer thread; it lives until cancelled in onPause.
            mLessonTimer = new Timer(false);

            manager.setTimer(mLessonTimer);

            mLessonTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mTimerTextView != null) {
                        handler.post(new Runnable() {
                            public void run() {

                                if (manager.isDuringLesson()) {
                                    long leftMilliSeconds = manager.getTimeLeft();
                                    // Minutes and seconds from milliseconds, e.g. 125000 ms gives
                                    // 125000 / 60000 = 2 and 125000 % 60000 / 1000 = 5, so "2:05"
                                    // style output.
                                    mTimerTextView.setText(getString(R.string.lesson_actionbar_time, leftMilliSeconds / (60 * 1000), leftMilliSeconds % (60 * 1000) / 1000));

                                    // If there is 10 last seconds, make actionbar timer blinking red
                                    if(leftMilliSeconds != 0 && leftMilliSeconds < 11000) {
                                        if (mTimerAnimation != null) {
                                            if(mTimerTextView.getCompoundDrawables()[0] != null) {
                                                Drawable icon = AppDrawableUtils.getTintDrawable(LessonBaseActivity.this, mTimerTextView.getCompoundDrawables()[0], R.color.common_red);
                                                mTimerTextView.setCompoundDrawables(icon, null, null, null);
                                            }
                                            mTimerTextView.setTextColor(getColorResource(R.color.common_red));
                                            mTimerTextView.startAnimation(mTimerAnimation);
                                            // Nulling the animation makes the red switch and blink
                                            // start only once per initActionbar.
                                            mTimerAnimation = null;
                                        }
                                    }
                                    // Runs every second while the flag holds. requestedTimeElapsed
                                    // itself keeps the message to one.
                                    if (manager.isTimeRequestedElapsed()) {
                                        // to check if elapsed actionbar message is first to add
                                        requestedTimeElapsed();
                                    }
                                }
                            }
                        });
                    }
                }
            }, 0, 1000);
        }

        // fetch remaining time every 30 seconds
        if (mFetchRemainingTimer == null) {
            // First fetch runs immediately, then every 30 s, only while the lesson is still in
            // progress.
            mFetchRemainingTimer = new Timer(false);
            mFetchRemainingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            if (manager.isDuringLesson()) {
                                LessonDataManager.getInstance().fetchRemainingTime(mNetworkHelper);
                            }
                        }
                    });
                }
            }, 0, 30 * 1000);
        }

        SingletonCommon.isForegroundMode = true;
    }

    protected void onPause() {
        super.onPause();
        // cancel timer
        if (!mContinuationTimer) {
            if (mLessonTimer != null) {
                // A cancelled Timer cannot be scheduled again, so it is dropped and onResume
                // builds a fresh one.
                mLessonTimer.cancel();
                mLessonTimer = null;
            }

            if (mFetchRemainingTimer != null) {
                mFetchRemainingTimer.cancel();
                mFetchRemainingTimer = null;
            }
        }

        SingletonCommon.isForegroundMode = false;

    }


    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys never reach the system handler; they open the in-app volume dialog instead.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Near zero on the first down event and growing on auto-repeat, so holding back
                // does not keep reopening the exit dialog.
                long diffTime = event.getEventTime() - event.getDownTime();
                if (diffTime < 400) {
                    // user touch back key in a short time
                    exitLesson();
                }
                // Back is always consumed; the activity never closes directly from it.
                return true;
            }

            return super.onKeyDown(keyCode, event);
        }
        // A new dialog is made only when none is showing, so repeated key presses do not stack
        // dialogs.
        if (mDeviceVolumeDialogFragment == null || mDeviceVolumeDialogFragment.getDialog() == null || !mDeviceVolumeDialogFragment.getDialog().isShowing()) {
            mDeviceVolumeDialogFragment = new DeviceVolumeDialogFragment();
            mDeviceVolumeDialogFragment.show(getSupportFragmentManager(), "test");
        }
        return true;
    }

    private DeviceVolumeDialogFragment mDeviceVolumeDialogFragment;

    protected void exitLesson() {
        // Under this combination the teacher-disconnected dialog replaces the normal exit dialog.
        if(SingletonCommon.activity instanceof LessonActivity && !LessonDataManager.getInstance().isNormalLesson() && LessonVideoHandler.disconnectionPattern == 8){
            ((LessonActivity)SingletonCommon.activity).showTeacherDisconnectedDialog();
        } else {
            DialogUtils.showExitDialog(this);
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            String action = intent.getAction();

            if(action == null) return;

            switch (action)
            {
                case Intent.ACTION_HEADSET_PLUG:
                    // Missing extra yields -1, which matches neither branch and changes nothing.
                    int state = intent.getIntExtra("state", -1);

                    Log.d("alnotra", "Intent.ACTION_HEADSET_PLUG : " + state);
                    if (state == 0) { // Headset is unplugged
                        SingletonCommon.setVolume(AudioManager.STREAM_VOICE_CALL, mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
                                0);
                    } else if (state > 0) { // Headset is plugged
                        mAudioManager.setSpeakerphoneOn(false);
                    }
                    break;

                // Only logged; audio routing is left as is.
                case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                    Log.d("alnotra", "AudioManager.ACTION_AUDIO_BECOMING_NOISY");
                    break;
            }
        }
    };

    /**
     * Adds the elapsed-time chat message at most once per activity instance.
     */
    public void requestedTimeElapsed() {
        if(mIsElapsedTimeMessageAdded) {
            return;
        }
        mIsElapsedTimeMessageAdded = true;
        SingletonCommon.lChatHandler.addChatMessage(getString(R.string.lessonStart_time_request_end_message), "", 0);
    }

    /**
     * Does nothing in this class.
     */
    public void startLesson() {

    }
}
