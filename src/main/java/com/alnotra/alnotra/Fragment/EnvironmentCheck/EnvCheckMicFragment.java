/*
 * Environment-check step that shows a live microphone level bar and lets the user answer through
 * the choices layout. setFrame adds the bar and creates the sound meter and handler. setSoundMeter
 * starts the meter and a self-reposting runnable that scales the current amplitude into the bar.
 * The meter runs while the page is visible and resumed, and releaseMedia stops it on pause, on
 * next and when the page is hidden. finishChecking stores the answer as "microphone" on the
 * current user.
 */
package com.alnotra.alnotra.Fragment.EnvironmentCheck;

import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Handler.SoundMeterHandler;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;

public class EnvCheckMicFragment extends EnvironmentCheckBaseFragment
    implements EnvironmentCheckBaseFragment.ChoicesEnvViewInterface {
    private MediaPlayer mMediaPlayer;
    private Visualizer mVisualizer;
    private boolean mIsVisible = false;
    private Handler mHandler;
    private ProgressBar mAudioVolume;
    private SoundMeterHandler mSoundMeter;


    @Override
    protected String getTitle() {
        return "\u2464" + getString(R.string.env_check_modal_mic_title);
    }

    @Override
    protected View initEnvViews(LayoutInflater inflater, ViewGroup container, View rootView, Bundle savedInstanceState) {
        setChoicesEnvViewInterface(this);
        setLayout(LAYOUT_CHOICES);
        return null;
    }

    @Override
    protected String getFailedTitle() {
        return getString(R.string.env_check_modal_mic_ng_title);
    }

    @Override
    protected String getFailedDescription() {
        return getString(R.string.env_check_modal_mic_ng_desc);
    }

    @Override
    public void setFrame(ViewGroup frameView) {
        View rootView = View.inflate(getContext(), R.layout.view_audio_meter, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Layout params take pixels, so the 20 is a raw pixel offset, not density-scaled.
        params.topMargin = 20;
        rootView.setLayoutParams(params);
        frameView.addView(rootView);

        mAudioVolume = rootView.findViewById(R.id.progress_audio);
        mAudioVolume.setProgress(0);
        // Meter and handler exist only after setFrame; before that, setSoundMeter and releaseMedia
        // skip them through their null checks. The handler posts to the looper of the thread that
        // calls setFrame.
        mSoundMeter = new SoundMeterHandler();
        mHandler = new Handler();
    }

    @Override
    public String getDetail() {
        return getString(R.string.env_check_modal_mic_desc);
    }

    @Override
    public boolean isShowSkip() {
        return true;
    }

    @Override
    public boolean isShowSkipBlack() {
        return false;
    }

    @Override
    public String getSkipBlackLabel() {
        return "";
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseMedia();
    }

    @Override
    public void next(View view) {
        super.next(view);
        releaseMedia();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisible = isVisibleToUser;
        // A hint that arrives before onResume only records visibility; onResume then starts the
        // meter.
        if (isVisibleToUser && isResumed())
        {
            mIsVisible = true;
            setSoundMeter();
        }
        else if (!isVisibleToUser)
        {
            mIsVisible = false;
            releaseMedia();
        }
    }

    @Override
    public void finishChecking(boolean value) {
        super.finishChecking(value);
        User user = UserDataManager.getInstance().getUser();
        if (user == null)
            return;
        // Recorded only when a user is loaded, as 1 for yes and 0 for no.
        user.addEnvCheckValues("microphone", value ? 1 : 0);
    }

    private void releaseMedia() {
        // The null checks let this run from onPause before setFrame; removing the callback ends
        // the polling loop, which otherwise keeps reposting itself.
        if (mSoundMeter != null)
            mSoundMeter.stop();

        if (mHandler != null)
            mHandler.removeCallbacks(runnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the meter after a pause only when this page is the visible one.
        if (mIsVisible)
            setSoundMeter();
    }

    private void setSoundMeter() {
        if (mSoundMeter == null || mHandler == null)
            return;

        mSoundMeter.start();
        // Dropping any pending run first keeps a single polling chain when this is called again;
        // the first update comes after 100 ms.
        mHandler.removeCallbacks(runnable);
        mHandler.postDelayed(runnable, 100);
    }

    // Polls the sound meter and updates the volume bar every 500 ms
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mSoundMeter != null && mAudioVolume != null) {
                // Scales the amplitude to the bar: with max 100, highest amplitude 32767 and
                // amplitude 16384, 100 * 16384 / 32767 = 50.0015, floored to 50; ProgressBar
                // clamps values outside its range.
                int max = mAudioVolume.getMax();
                int highestAmplitude = mSoundMeter.highestAmplitudeOutput();
                double amplitude = mSoundMeter.getAmplitude();
                int inaudibleNoise = highestAmplitude / 50;
                int sign = (int)Math.floor(max * amplitude / highestAmplitude);
                mAudioVolume.setProgress(sign);
                DebugLog.d("TAG", "audio amplitude: " + amplitude + " - " + sign);
            }

            // Reposts even when the meter or bar is missing, so only releaseMedia stops the loop.
            mHandler.postDelayed(this, 500);
        }
    };
}
