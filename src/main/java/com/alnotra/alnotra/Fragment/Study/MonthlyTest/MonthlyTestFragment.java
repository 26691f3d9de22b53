/*
 * Runs a timed speaking test on one screen: it loads the user and the question set, then steps
 * through guide pages and question pages, plays each question's audio, counts down a preparation
 * time, plays a beep, records the spoken answer from the microphone into a WAV file, and finally
 * uploads the recordings. A State value drives the flow. setState performs the side effects of
 * entering a phase, and a 100 ms self-reposting timer counts the phase down on a progress bar and
 * moves on when it empties. goNext advances the question index while rotating three containers:
 * guide, question and next question. Button taps, media completion callbacks and dialog choices
 * all feed into setState, goNext and stopRecording. The upload resends after partial failures, and
 * lifecycle hooks pause audio, retry unfinished uploads and release the player, visualizer and
 * recorder.
 */
package com.alnotra.alnotra.Fragment.Study.MonthlyTest;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.DataManager.MonthlyTestDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.MonthlyTestCommonDialog;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Model.MonthlyTestQuestion;
import com.alnotra.alnotra.Model.WaveFile;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.ScreenUtils;

import io.repro.android.Repro;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

/**
 * Implements the guide and question fragments' callback interfaces so those child pages can report
 * back into this test flow.
 */
public class MonthlyTestFragment extends CustomFragment
        implements MonthlyTestGuideFragment.Callback, MonthlyTestQuestionFragment.Callback {

    /**
     * Arguments ===============================================================================
     */
    public static Bundle createArguments(int year, int month) {
        // Stores the year and the month under the keys "year" and "month".
        Bundle bundle = new Bundle();
        bundle.putInt("month", month);
        bundle.putInt("year", year);
        return bundle;
    }

    /**
     * Data ====================================================================================
     */
    // State Property
    private enum State {
        /**
         * The phases in normal use run Guide, PlayQuestionAudio, Preparation, PlayBeepSound,
         * Recording, and then either the next question's PlayQuestionAudio or the next Guide.
         * ShowDialog holds the flow while a modal is up.
         */
        ShowDialog, Guide, PlayQuestionAudio, Preparation, PlayBeepSound, Recording
    }

    /**
     * Starts as ShowDialog so that the first setState(Guide) after loading counts as a change and
     * runs its side effects.
     */
    private State mState = State.ShowDialog;
    /**
     * Zero-based index into the data manager's questions; tracking labels show it as mQuestionNum
     * + 1.
     */
    private int mQuestionNum;
    /**
     * True while showNextFragment's slide animation runs; the next and skip buttons ignore taps
     * until the outgoing page has finished hiding.
     */
    private boolean mIsInTransition = false;
    /**
     * Set as soon as an upload is attempted, so onStart retries the upload when the screen comes
     * back.
     */
    private boolean mIsSendFinishData = false;
    /**
     * Set when the success dialog appears, so that returning to the screen closes it instead of
     * uploading again.
     */
    private boolean mIsShowSentDialog = false;

    // Media Player
    private MediaPlayer mMediaPlayer;
    /**
     * Attached to the question player's audio session; its FFT callback drives the audio volume
     * meter.
     */
    private Visualizer mAudioVisualizer;
    /**
     * Largest FFT magnitude seen so far for the current question audio, reset to 0 in startAudio;
     * it scales the meter.
     */
    private int mMaxVolume;

    // Recorder
    private int mBufferSize;
    /**
     * Holds mBufferSize / 2 samples, because each 16-bit sample takes two of the buffer's bytes.
     */
    private short[] mShortData;
    private String mCurrentRecordFilePath;
    private WaveFile mWaveFile = new WaveFile();
    /**
     * Marks that onPause paused question audio, so onResume restarts only playback that was
     * actually interrupted.
     */
    private boolean mAudioIsPaused = false;
    /**
     * Created per question in startAudio and released when the answer ends, when a dialog state is
     * entered or on detach; null at other times.
     */
    AudioRecord mAudioRecord;

    /**
     * Layout Property
     */
    private MonthlyTestQuestionFragment mQuestionFragment1;
    /**
     * Two question pages alternate so one can slide in while the other slides out.
     */
    private MonthlyTestQuestionFragment mQuestionFragment2;
    private MonthlyTestGuideFragment mGuideFragment;
    /**
     * Looked up by id in the child fragment manager rather than created here.
     */
    private MonthlyTestImagePopupFragment mImageFragment;
    // Layout Property
    private View mNextButton;
    private View mSkipButton;
    private FrameLayout mGuideContainer;
    /**
     * Which of these three containers is visible encodes the position in the flow; goNext reads it
     * to decide between the next question and the next guide.
     */
    private FrameLayout mQuestionContainer1;
    private FrameLayout mQuestionContainer2;
    private View mLoadingView;
    private View mAudioIcon;
    private View mRecordIcon;
    private ProgressBar mAudioVolume;
    private ProgressBar mRecordVolume;
    private View mTimerView;
    /**
     * Progress is the remaining time in milliseconds for the current countdown.
     */
    private ProgressBar mTimerBar;
    private TextView mPrepareStateView;
    private TextView mRecordingStateView;
    // Internal Layout Property
    private MonthlyTestDataManager mDataManager;

    /**
     * Timer Property
     */
    private Date mTimerDate;
    /**
     * Answer time in milliseconds for the current question; setQuestion stores it and
     * startRecording loads it into the timer bar.
     */
    private int mAnswerTime;
    /**
     * Every tick subtracts the real elapsed time from the bar, and when the bar runs out it ends
     * the current phase; the runnable then posts itself again.
     */
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // The selected styling sets the preparation countdown apart from the guide and answer
            // countdowns.
            mTimerView.setSelected(mState == State.Preparation);
            // These phases have no countdown. The bar keeps its value and only mTimerDate is
            // refreshed below, so time spent here is never subtracted later.
            if (mState == State.ShowDialog || mState == State.PlayQuestionAudio || mState == State.PlayBeepSound) {
                mTimerView.setVisibility(View.GONE);
            } else {
                mTimerView.setVisibility(View.VISIBLE);

                // Elapsed milliseconds since the previous tick, normally about 100; clamped to 0
                // if the device clock moved backwards.
                long time = new Date().getTime() - mTimerDate.getTime();
                if (time < 0) {
                    time = 0;
                }

                if (mTimerBar != null) {
                    // Example: a 20 s preparation starts at 20000, and after 200 ticks of 100 ms
                    // the bar reaches 0.
                    int progress = (int) (mTimerBar.getProgress() - time);
                    mTimerBar.setProgress(progress);
                    if (progress <= 0) {
                        // ProgressBar clamps this to its max, so the bar refills and the expiry
                        // branch does not fire again on the next tick.
                        mTimerBar.setProgress(100000);

                        mTimerView.setVisibility(View.GONE);
                        // On expiry, answer time ends the recording and advances, preparation time
                        // moves on to the beep, and the guide's 30 s countdown advances to the
                        // question.
                        if (mState == State.Recording) {
                            stopRecording();
                        } else if (mState == State.Preparation) {
                            setState(State.PlayBeepSound);
                        } else {
                            goNext();
                        }
                    }
                }
            }
            // Becomes the reference point for the next tick's elapsed time.
            mTimerDate = new Date();

            // The chain ends once the fragment is no longer attached to an activity.
            if (getActivity() != null && isAdded()) {
                new Handler().postDelayed(mTimerRunnable, 100);
            }
        }
    };

    /**
     * Lifecycle ===============================================================================
     */
    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_monthly_test, container, false);

        // initialize view
        mDataManager = MonthlyTestDataManager.getInstance();

        // The data manager is fetched above before any view setup, because later steps such as
        // initActionBar's title read it.
        mLoadingView = rootView.findViewById(R.id.monthly_test_view_loading);
        mAudioIcon = rootView.findViewById(R.id.monthly_test_image_audio);
        mAudioVolume = rootView.findViewById(R.id.monthly_test_progress_audio);
        mRecordIcon = rootView.findViewById(R.id.monthly_test_image_record);
        mRecordVolume = rootView.findViewById(R.id.monthly_test_progress_record);
        mGuideContainer = rootView.findViewById(R.id.monthly_test_layout_container_guide);
        mQuestionContainer1 = rootView.findViewById(R.id.monthly_test_layout_container_question);
        mQuestionContainer2 = rootView.findViewById(R.id.monthly_test_layout_container_next_question);
        mTimerView = rootView.findViewById(R.id.tryout_layout_timer);
        mTimerBar = rootView.findViewById(R.id.tryout_progressBar_timer);
        mPrepareStateView = rootView.findViewById(R.id.monthly_view_prepare);
        mRecordingStateView = rootView.findViewById(R.id.monthly_view_recording);

        mNextButton = rootView.findViewById(R.id.monthly_test_button_next);
        // Ignored during a page transition. During Recording it ends the answer, which saves the
        // file and advances; during the beep nothing happens; otherwise it advances with goNext.
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsInTransition) {
                    return;
                }
                    if (mState == State.Recording) {
                        stopRecording();
                    } else if (mState != State.PlayBeepSound) {
                        goNext();
                    }
            }
        });

        mSkipButton = rootView.findViewById(R.id.monthly_test_button_skip);
        // Only shortens the current phase: question audio jumps to Preparation, and preparation
        // jumps to the beep and then recording. Every other phase ignores the tap.
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsInTransition) {
                    return;
                }
                if (mState == State.PlayQuestionAudio) {
                    mMediaPlayer.stop();
                    setState(State.Preparation);
                } else if (mState == State.Preparation) {
                    setState(State.PlayBeepSound);
                }
            }
        });
        mNextButton.setVisibility(View.VISIBLE);
        mSkipButton.setVisibility(View.GONE);

        // init Fragment
        mGuideFragment = new MonthlyTestGuideFragment();
        mQuestionFragment1 = new MonthlyTestQuestionFragment();
        mQuestionFragment2 = new MonthlyTestQuestionFragment();
        // The three child pages go into their containers. Commit is asynchronous, so they attach
        // after this method returns.
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.monthly_test_layout_container_guide, mGuideFragment);
        fragmentTransaction.add(R.id.monthly_test_layout_container_question, mQuestionFragment1);
        fragmentTransaction.add(R.id.monthly_test_layout_container_next_question, mQuestionFragment2);
        fragmentTransaction.commit();
        mImageFragment = (MonthlyTestImagePopupFragment) fragmentManager.findFragmentById(R.id.monthly_test_framgment_popup_image);

        // initialize Property
        mTimerDate = new Date();
        // 30000 ms is the guide-page countdown; goNext reloads the same value whenever it shows a
        // later guide.
        mTimerBar.setMax(30000);
        mTimerBar.setProgress(30000);

        // initialize Data
        initFragments();
        initMediaSystem();
        // Starts the user lookup with a retry count of 0; the questions are fetched once a user id
        // is known.
        initUserData(0);

        // initialize layout
        setVolume(-1, -1);
        // start Timer
        new Handler().postDelayed(mTimerRunnable, 100);
        return rootView;
    }

    @Override
    protected void initActionBar(ViewGroup actionBar) {
        super.initActionBar(actionBar);

        if (actionBar != null) {
            // A test type of 0 selects the daily title, and any other value selects the business
            // title.
            mActionBarTitleView.setText(
                    mDataManager.getTestType() == 0 ?
                            R.string.study_row_speaking_test_daily : R.string.study_row_speaking_test_business);
            // Routes the action bar's back button through onPushBackKey, so it behaves like the
            // device back key.
            mActionBarBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Repro.track("【Tap】Monthly Close");
                    onPushBackKey();
                }
            });
        }
    }

    /**
     * Converts the question's seconds to milliseconds. For preparation 20 and answer 45, the bar
     * is loaded with 20000 now and mAnswerTime holds 45000 until recording starts.
     */
    private void setQuestion(MonthlyTestQuestion question) {
        mAnswerTime = question.getAnswerTime() * 1000;
        mTimerBar.setMax(question.getPreparationTime() * 1000);
        mTimerBar.setProgress(question.getPreparationTime() * 1000);
        mPrepareStateView.setText(getString(R.string.versant_monthly_question_preparation_time,
                question.getPreparationTime()));
        mRecordingStateView.setText(getString(R.string.versant_monthly_question_answer_time,
                question.getAnswerTime()));
    }

    /**
     * Runs entry side effects only when the phase actually changes. mState is assigned after the
     * switch, and showHeaderAnimation then reads the new phase.
     */
    private void setState(State state) {
        if (mState != state) {
            // 共通処理
            switch (state) {
                // Stops any playing question audio and tears down the recorder, so an answer in
                // progress ends without its file being passed to the data manager. There is no
                // break, so the Guide steps run as well.
                case ShowDialog:
                    // PlayQuestionAudio, Recording
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        mMediaPlayer.stop();
                    }
                    if (mAudioRecord != null) {
                        mAudioRecord.stop();
                        mAudioRecord.release();
                        mAudioRecord = null;
                    }
                    setVolume(-1, -1);
                // Shows only the next button and closes the image popup.
                case Guide:
                    mSkipButton.setVisibility(View.GONE);
                    mNextButton.setVisibility(View.VISIBLE);

                    if (mImageFragment.isShowing()) {
                        mImageFragment.close();
                    }
                    break;
                // Playback itself is not started here. startAudio starts it one second later, and
                // only if this phase is still current.
                case PlayQuestionAudio:
                    Repro.track("【Screen】Monthly Q" + (mQuestionNum + 1) + " Sound");
                    mNextButton.setVisibility(View.GONE);

                    if (mImageFragment.isShowing()) {
                        mImageFragment.close();
                    }
                    break;
                // Clears both meters and offers skip; the timer now counts down the preparation
                // time set by setQuestion.
                case Preparation:
                    Repro.track("【Screen】Monthly Q" + (mQuestionNum + 1) + " Ready");
                    setVolume(-1, -1);

                    mSkipButton.setVisibility(View.VISIBLE);
                    mNextButton.setVisibility(View.GONE);
                    break;
                // Both buttons stay hidden because the beep's completion moves on to Recording by
                // itself.
                case PlayBeepSound:
                    Repro.track("【Screen】Monthly Q" + (mQuestionNum + 1) + " Answer");
                    playBeepSound();

                    mSkipButton.setVisibility(View.GONE);
                    mNextButton.setVisibility(View.GONE);

                    if (mImageFragment.isShowing()) {
                        mImageFragment.close();
                    }
                    break;
                // The next button reappears 3000 ms after recording begins, so a tap can end the
                // answer only after that; this case falls through to default.
                case Recording:
                    mSkipButton.setVisibility(View.GONE);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mNextButton.setVisibility(View.VISIBLE);
                        }
                    }, 3000);
                default:
                    break;
            }
            // Assigned only after the side effects, so the switch above never sees the new phase
            // in mState.
            mState = state;

            // 表示制御
            showHeaderAnimation();
        }
    }

    /**
     * Resets the rotation so the guide container is the only one visible.
     */
    private void initFragments() {
        mGuideContainer.setVisibility(View.VISIBLE);
        mQuestionContainer1.setVisibility(View.GONE);
        mQuestionContainer2.setVisibility(View.GONE);
    }

    /**
     * Returns without creating anything when not attached. mMediaPlayer then stays null, and
     * startAudio tries again.
     */
    private void initMediaSystem() {
        if (getActivity() == null) {
            return;
        }

        mMediaPlayer = new MediaPlayer();
        // Moves to Preparation only while still in PlayQuestionAudio, since a skip or a dialog may
        // already have changed the phase.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mAudioVisualizer != null) {
                    mAudioVisualizer.setEnabled(false);
                }

                if (mState == State.PlayQuestionAudio) {
                    setVolume(-1, -1);
                    setState(State.Preparation);
                }
            }
        });

        try {
            mAudioVisualizer = new Visualizer(mMediaPlayer.getAudioSessionId());
            mAudioVisualizer.setEnabled(false);
            // Index 1 of the returned range is the largest capture size the device supports.
            int captureSize = Visualizer.getCaptureSizeRange()[1];
            mAudioVisualizer.setCaptureSize(captureSize);
            mAudioVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {

                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int i) {
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] fftData, int samplingRate) {
                    // Updates the meter only while the question audio is actually playing.
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        int max = 0;
                        // The byte widens to int before Math.abs, so -128 yields 128.
                        for (byte b : fftData) {
                            int abs = Math.abs(b);
                            max = abs >= max ? abs : max;
                        }

                        if (mMaxVolume < max) {
                            mMaxVolume = max;
                        }

                        int vol = 0;
                        if (mMaxVolume > 6) {
                            // Scales the current peak against the running peak into 0..8. With a
                            // running peak of 40 and a current peak of 20, vol is 20 * 8 / 40 = 4.
                            // Until the running peak exceeds 6, the meter shows 0.
                            vol = max * 8 / mMaxVolume;
                        }
                        setVolume(vol, -1);
                        DebugLog.d("onFftDataCapture max volume: " + max);
                    }
                }

                @Override
                protected Object clone() throws CloneNotSupportedException {
                    return super.clone();
                }
            }, Visualizer.getMaxCaptureRate() / 2, false, true);
            mAudioVisualizer.setEnabled(true);
        } catch (Exception e) {
            // A failure only logs. Playback still works, and the other uses of mAudioVisualizer
            // check it for null.
            DebugLog.e("error: failed init Visualizer.");
        }
    }

    /**
     * Prepares the given question's audio and a microphone recorder for its answer, then starts
     * playback after one second. The recorder is created here but starts capturing only after the
     * beep.
     */
    void startAudio(MonthlyTestQuestion question) {
        DebugLog.d("startAudio");
        if (mMediaPlayer == null) {
            initMediaSystem();
            DebugLog.d("startAudio: initMediaSystem");
        }

        if (mMediaPlayer == null || getActivity() == null) {
            DebugLog.d("startAudio: mMediaPlayer == null || getActivity() == null");
            return;
        }

        // reset returns a reused player to the idle state, which setDataSource requires.
        mMediaPlayer.reset();
        // Each question's meter scales against its own peak.
        mMaxVolume = 0;
        try {
            // The audio URL depends on the app's current language.
            mMediaPlayer.setDataSource(question.getGuideAudioUrl(AlnoTraApplication.getLanguage()));
            // prepare() is synchronous and must finish before start(). On an IOException the
            // method reports a network error and returns before any recorder is created.
            mMediaPlayer.prepare();

        } catch (IOException e) {
            e.printStackTrace();
            if (getActivity() != null && isAdded()) {
                DialogUtils.showNetworkErrorDialog(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
            return;
        }

        // initialize AudioRecord
        mCurrentRecordFilePath = getActivity().getFilesDir() + File.separator + mDataManager.createAudioFileName(question) + ".wav";
        DebugLog.d("startAudio: filePath=" + mCurrentRecordFilePath);
        // The buffer size must be known before the recorder and mShortData are created below, and
        // both must use the same 16 kHz mono 16-bit format.
        initBufferSize();
        mWaveFile.createFile(mCurrentRecordFilePath);
        initAudioRecord();

        // Example: if getMinBufferSize returned 1280 bytes, this holds 640 samples, which is 40 ms
        // at 16000 Hz.
        mShortData = new short[mBufferSize / 2];
        // After startRecording, each notification reads one buffer of samples, appends it to the
        // WAV file and updates the record meter. The null check stops this work once stopRecording
        // has released the recorder.
        mAudioRecord.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioRecord recorder) {

            }

            @Override
            public void onPeriodicNotification(AudioRecord recorder) {
                if (mAudioRecord != null) {
                    mAudioRecord.read(mShortData, 0, mBufferSize / 2);
                    mWaveFile.addBigEndianData(mShortData);

                    // culc amplitude
                    int max = 0;
                    for (short data : mShortData) {
                        int abs = Math.abs(data);
                        max = abs >= max ? abs : max;
                    }

                    // Peak amplitude is mapped to 1..8: a peak of 3500 gives 3500 / 1000 + 1 = 4,
                    // and 7000 or more gives 8. Silence still shows 1 while recording is active.
                    int vol = Math.min(8, max / 1000 + 1);
                    setVolume(-1, vol);
                }
            }
        });
        // The period is in frames, and one mono 16-bit frame is one sample, so each notification
        // matches exactly one fill of mShortData.
        mAudioRecord.setPositionNotificationPeriod(mBufferSize / 2);

        // start play audio
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If a skip or a dialog changed the phase during the one-second delay, the audio
                // is never started.
                if (mState == State.PlayQuestionAudio && mMediaPlayer != null) {
                    setVolume(0, -1);
                    if (mAudioVisualizer != null) {
                        mAudioVisualizer.setEnabled(true);
                    }
                    try {
                        // start throws IllegalStateException if the player was reset or left the
                        // prepared state meanwhile; that is logged and ignored.
                        mMediaPlayer.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 1000);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSkipButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The rate, channel and encoding must match initBufferSize, or the buffer size would not fit
     * this recorder.
     */
    private void initAudioRecord() {
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                mBufferSize);

    }

    private void initBufferSize() {
        mBufferSize = AudioRecord.getMinBufferSize(16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
    }

    /**
     * Uses a separate short-lived player for the beep, released in its own completion callback.
     */
    private void playBeepSound() {
        if (getActivity() != null && !isDetached()) {
            MediaPlayer mpBeep = MediaPlayer.create(getActivity(), R.raw.beep);
            mpBeep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    // The phase is set first so the recording banner and countdown appear.
                    // startRecording then starts the microphone and reloads the bar with the
                    // answer time.
                    setState(State.Recording);
                    startRecording();
                }
            });
            mpBeep.start();
        }
    }

    /**
     * Does nothing when no recorder exists, for example after startAudio returned early on a
     * failed prepare.
     */
    private void startRecording() {
        if (getActivity() == null || isDetached() || mAudioRecord == null) {
            return;
        }

        Toast toast = Toast.makeText(getActivity(), R.string.dialog_monthly_test_start_recording, Toast.LENGTH_SHORT);
        // Shown 160 dp above the bottom edge.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                0, (int) ScreenUtils.dipToPixel(getActivity(), 160));
        toast.show();

        DebugLog.d("Audio: startRecording");
        mAudioRecord.startRecording();
        // These first samples land in mShortData but are not appended to the file; only the
        // periodic notifications write to it.
        mAudioRecord.read(mShortData, 0, mBufferSize / 2);
        // Switches the countdown from preparation time to answer time.
        mTimerBar.setMax(mAnswerTime);
        mTimerBar.setProgress(mAnswerTime);
        showHeaderAnimation();
    }

    /**
     * Ends the answer, whether from the next button during Recording or from the timer running
     * out. Releasing the recorder stops the periodic writes.
     */
    private void stopRecording() {
        if (mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
        setVolume(-1, -1);
        // Registered under the current index before goNext increments it.
        mDataManager.addRecordFiles(mCurrentRecordFilePath, mQuestionNum);

        goNext();
        showHeaderAnimation();
    }

    /**
     * Slides the preparation and recording banners in and out to match the phase that was just
     * entered; ShowDialog leaves them untouched.
     */
    private void showHeaderAnimation() {
        if (getActivity() == null) {
            return;
        }
        switch (mState) {
            case Guide:
            case PlayQuestionAudio:
                // Runs only after an answer, when the recording banner is still up; the
                // preparation banner is hidden at once, without animation.
                if (mRecordingStateView.getVisibility() == View.VISIBLE) {
                    mPrepareStateView.setVisibility(View.GONE);

                    Animation slideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top);
                    slideOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            mRecordingStateView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mRecordingStateView.startAnimation(slideOut);
                }
                break;
            case Preparation:
                mPrepareStateView.setVisibility(View.VISIBLE);

                Animation slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
                mPrepareStateView.startAnimation(slideIn);
                break;
            case PlayBeepSound:
                Animation slideOutPrepare = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top);
                slideOutPrepare.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mPrepareStateView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mPrepareStateView.startAnimation(slideOutPrepare);
                break;
            case Recording:
                mRecordingStateView.setVisibility(View.VISIBLE);

                Animation slideInPrepare = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
                mRecordingStateView.startAnimation(slideInPrepare);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // After a successful upload the screen closes on return; otherwise an upload that was
        // already attempted is sent again.
        if (mIsShowSentDialog) {
            finish();
        } else if (mIsSendFinishData) {
            // 再送時の処理
            sendFinishData(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only actual playback is paused; the recorder and the countdown timer are left running.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mAudioIsPaused = true;
        }

        // Blocks showFinishDialog and showSentDialog from showing dialogs until onResume clears
        // it.
        mIsSavedInstance = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mMediaPlayer != null && mAudioIsPaused) {
            mAudioIsPaused = false;
            mMediaPlayer.start();
        }

        mIsSavedInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismisses the upload progress dialog when the screen leaves view.
        if (processDialog != null && processDialog.isShowing()) {
            processDialog.dismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // A recorder is stopped here only while answering, and released in any phase.
        if (mAudioRecord != null) {
            if (mState == State.Recording) {
                mAudioRecord.stop();
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }
        // The visualizer is attached to the player's session and is released before the player.
        if (mAudioVisualizer != null) {
            mAudioVisualizer.release();
            mAudioVisualizer = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            // Nulling the player lets a later startAudio rebuild the media system through
            // initMediaSystem.
            mMediaPlayer = null;
        }
    }

    /**
     * Data ====================================================================================
     */
    private void initUserData(final int retryCount) {
        // Ten failed user fetches (counts 0 to 9) lead to this call with 10, which shows an error
        // whose button closes the activity.
        if (retryCount == 10) {
            if (getActivity() != null && isAdded()) {
                DialogUtils.showNetworkErrorDialog(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
            }
            return;
        }

        final UserDataManager userDataManager = UserDataManager.getInstance();
        // Uses the already-fetched user when one exists, so no network request is needed.
        if (userDataManager.isFetchedUser()) {
            mDataManager.setUserId(userDataManager.getUser().getUserId());
            fetch();
        } else {
            userDataManager.requestFetchUser(getCustomActivity().getNetworkHelper(), new UserDataManager.Callback() {
                @Override
                public void finish(boolean isSuccess) {
                    if (isSuccess) {
                        mDataManager.setUserId(userDataManager.getUser().getUserId());
                        fetch();
                    } else {
                        // Retries immediately, with no delay between attempts.
                        initUserData(retryCount + 1);
                    }
                }
            });
        }
    }

    private void fetch() {
        // The loading view stays up until StartMonthlyTest fades it out or, on error, stays
        // visible behind the dialog.
        mLoadingView.setVisibility(View.VISIBLE);

        mDataManager = MonthlyTestDataManager.getInstance();
        // fetch Question data
        if (getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
            mDataManager.fetchQuestionData(getCustomActivity().getNetworkHelper(), new DataManagerCallback() {
                @Override
                public void finish() {
                    // Always starts at the first question, and the guide page is styled by that
                    // question's type.
                    mQuestionNum = 0;
                    // set guide view
                    MonthlyTestQuestion question = mDataManager.getQuestion(mQuestionNum);
                    if (question != null) {
                        mGuideFragment.setGuideView(question.getType());
                    }

                    StartMonthlyTest();
                }

                @Override
                public void error(String code, String message) {
                    if (getActivity() != null) {
                        // This error dialog has no action attached, so the screen remains on the
                        // loading view.
                        DialogUtils.showNetworkErrorDialog(getActivity());
                    }
                }
            });
        }
    }

    /**
     * Fades the loading view out and then enters Guide, which starts the guide's 30 s countdown.
     */
    private void StartMonthlyTest() {
        if (getActivity() == null || isDetached()) {
            return;
        }

        mLoadingView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_exit);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLoadingView.setVisibility(View.GONE);
                setState(State.Guide);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mLoadingView.startAnimation(animation);
    }

    /**
     * Dialog ==================================================================================
     */
    /**
     * 上部キーを押された時に
     */
    private void showQuitDialog() {
        if (getActivity() == null || isDetached()) {
            return;
        }
        Repro.track("【Screen】Monthly Close Modal");

        // Only button 0 closes the test. Cancel just dismisses the dialog, and the current phase,
        // audio and timer carry on behind it.
        MonthlyTestCommonDialog dialog = new MonthlyTestCommonDialog();
        dialog.setArguments(MonthlyTestCommonDialog.createArguments(
                getString(R.string.versant_monthly_exit_title),
                getString(R.string.versant_monthly_exit_message),
                getString(R.string.versant_monthly_exit_button_ok),
                getString(R.string.common_cancel),
                true, false));
        dialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getActivity() != null) {
                    if (which == 0) {
                        finish();
                    }
                }
            }
        });
        dialog.show(getChildFragmentManager(), "quit");
    }

    /*
     * 次の問題へ進む時に
     */
    @Override
    public void showAdvancedDialog() {
        if (getActivity() == null || isDetached()) {
            return;
        }

        Repro.track("【Screen】Monthly Intermediate Confirmation");

        // ShowDialog stops question audio, discards any recorder and hides the countdown while the
        // modal is up.
        setState(State.ShowDialog);

        MonthlyTestCommonDialog dialog = new MonthlyTestCommonDialog();
        dialog.setArguments(MonthlyTestCommonDialog.createArguments(
                getString(R.string.versant_monthly_advanced_title),
                getString(R.string.versant_monthly_advanced_message),
                getString(R.string.versant_monthly_advanced_button_ok),
                getString(R.string.versant_monthly_advanced_button_cancel),
                false, false));
        dialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getActivity() != null) {
                    // Button 0 continues into the next format's guide, and button 1 skips the rest
                    // of the test straight to the finish confirmation.
                    if (which == 0) {
                        setState(State.Guide);
                        mGuideFragment.showGuideView();
                    } else if (which == 1) {
                        showFinishDialog();
                    }
                }
            }
        });
        dialog.show(getChildFragmentManager(), "advanced");
    }

    @Override
    public void showExpertDialog() {
        if (getActivity() == null || isDetached()) {
            return;
        }

        Repro.track("【Screen】Monthly Advanced Confirmation");

        // Same flow as showAdvancedDialog, with different text and a different tracking label.
        setState(State.ShowDialog);

        MonthlyTestCommonDialog dialog = new MonthlyTestCommonDialog();
        dialog.setArguments(MonthlyTestCommonDialog.createArguments(
                getString(R.string.versant_monthly_expert_title),
                getString(R.string.versant_monthly_expert_message),
                getString(R.string.versant_monthly_advanced_button_ok),
                getString(R.string.versant_monthly_advanced_button_cancel),
                false, false));
        dialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getActivity() != null) {
                    if (which == 0) {
                        setState(State.Guide);
                        mGuideFragment.showGuideView();
                    } else if (which == 1) {
                        showFinishDialog();
                    }
                }
            }
        });
        dialog.show(getChildFragmentManager(), "expert");
    }

    private void showFinishDialog() {
        // Nothing is shown while paused, which keeps a dialog transaction from running after
        // onPause.
        if (getActivity() == null || isDetached() || mIsSavedInstance) {
            return;
        }

        Repro.track("【Screen】Monthly Finish Confirmation");

        setState(State.ShowDialog);

        MonthlyTestCommonDialog dialog = new MonthlyTestCommonDialog();
        dialog.setArguments(MonthlyTestCommonDialog.createArguments(
                getString(R.string.versant_monthly_finish_title),
                getString(R.string.versant_monthly_finish_message),
                getString(R.string.versant_monthly_finish_button_ok),
                getString(R.string.versant_monthly_finish_button_retry),
                false, false));
        dialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getActivity() != null) {
                    if (which == 0) {
                        // Without a network helper the confirm tap does nothing.
                        if (getCustomActivity() != null && getCustomActivity().getNetworkHelper() != null) {
                            // 通信前に終了時刻を取得しセットし、送信する
                            AppDateUtils.getCurrentTimeFromNict(getCustomActivity().getNetworkHelper(), new AppDateUtils.DateUtilCallback() {
                                @Override
                                public void finish(boolean isSuccess, Date date) {
                                    if (isSuccess) {
                                        mDataManager.setEndDate(date);
                                    } else {
                                        // Falls back to device time when the network time lookup
                                        // fails, so an end date is always set before sending.
                                        mDataManager.setEndDate(AppDateUtils.getCurrentTimeFromDevice());
                                    }
                                    sendFinishData(false);
                                }
                            });
                        }
                    } else if (which == 1) {
                        Repro.track("【Tap】Monthly Retry");

                        // The retry branch discards every recording and rewinds the flow to
                        // question 0 with the guide visible.
                        setState(State.ShowDialog);
                        mDataManager.clearRecordFiles();
                        mLoadingView.setVisibility(View.VISIBLE);
                        mGuideFragment.showGuideView();
                        // initFragment
                        mQuestionNum = 0;
                        mGuideContainer.setVisibility(View.VISIBLE);
                        mQuestionContainer1.setVisibility(View.GONE);
                        mQuestionContainer2.setVisibility(View.GONE);

                        // set guide view
                        MonthlyTestQuestion question = mDataManager.getQuestion(mQuestionNum);
                        if (question != null) {
                            mGuideFragment.setGuideView(question.getType());
                        }
                        // Slides the guide page in; the visibilities were already set just above.
                        showNextFragment(mQuestionContainer2, mGuideContainer);
                        mNextButton.setVisibility(View.VISIBLE);
                        mSkipButton.setVisibility(View.GONE);

                        // Waits one second before fading the loading view out and re-entering
                        // Guide.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                StartMonthlyTest();
                            }
                        }, 1000);
                    }
                }
            }
        });
        dialog.show(getChildFragmentManager(), "finish");
    }

    /**
     * True between onPause and onResume.
     */
    private boolean mIsSavedInstance;
    /**
     * Kept as a field so that onStop can dismiss it.
     */
    private Dialog processDialog;

    private void sendFinishData(boolean isResend) {
        // Set before any early return, so onStart still retries the upload even when this attempt
        // could not start.
        mIsSendFinishData = true;

        if (getCustomActivity() == null || getCustomActivity().getNetworkHelper() == null) {
            if (getActivity() != null) {
                DialogUtils.showNetworkErrorDialog(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showFinishDialog();
                    }
                });
            }
            return;
        }
        // The dialog times out after 180000 ms, which is three minutes; a cancel reports a network
        // error.
        processDialog = DialogUtils.createProgressDialog(getActivity(), 180000, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                    DialogUtils.showNetworkErrorDialog(getActivity());
                }
            }
        });
        processDialog.show();

        getCustomActivity().getNetworkHelper().sendMonthlyTestAudio(isResend, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject data) {
                processDialog.dismiss();
                if (data.optBoolean("result", false)) {
                    showSentDialog();
                } else if (!data.isNull("fail_audio")) {
                    if (isResend && !mDataManager.isNullCloneQuestions()) {
                        // restore the questions before resending
                        mDataManager.restoreAllQuestions();
                    }
                    // Cloned before clearing, so a later resend can restore the full question list
                    // first.
                    mDataManager.cloneQuestions();

                    JSONObject audioObj = data.optJSONObject("fail_audio");
                    // Uses the failed format and question numbers from the response, each
                    // defaulting to 1.
                    mDataManager.clearSentRecordFiles(
                            audioObj.optInt("format_number", 1), audioObj.optInt("question_number", 1));
                    // Repeats until the server reports success, returns an error, or omits
                    // fail_audio.
                    sendFinishData(true);
                } else if (getActivity() != null) {
                    DialogUtils.showNetworkErrorDialog(getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showFinishDialog();
                        }
                    });
                }
            }

            @Override
            public void error(String code, String message) {
                processDialog.dismiss();

                if (getActivity() != null) {
                    // These two codes mean the result is already stored, so they get the same
                    // success dialog as a normal send.
                    if (code.equals("error.test_data_already_exist") || code.equals("error.user_monthly_speaking_attended_on")) {
                        showSentDialog();
                    } else {
                        DialogUtils.showNetworkErrorDialog(getActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showFinishDialog();
                            }
                        });
                    }
                }
            }
        });
    }

    private void showSentDialog() {
        if (getActivity() == null || isDetached() || mIsSavedInstance) {
            return;
        }

        // Set before the dialog so that onStart closes the screen if the user leaves and returns.
        mIsShowSentDialog = true;
        Repro.track("【Screen】Monthly Finish");

        // 送信に成功したのでデータは削除
        mDataManager.clearRecordFiles();

        MonthlyTestCommonDialog dialog = new MonthlyTestCommonDialog();
        dialog.setArguments(MonthlyTestCommonDialog.createArguments(
                getString(R.string.versant_monthly_send_title),
                getString(R.string.versant_monthly_send_message),
                getString(R.string.versant_monthly_send_button_ok),
                null,
                true, true));
        dialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getActivity() != null) {
                    Intent intent = new Intent();
                    // Buttons 2, 3 and 4 each set RESULT_OK with their own next_action code.
                    // Button 1 and any other value set no result, and every choice then closes the
                    // screen.
                    switch (which) {
                        case 2:
                            intent.putExtra("next_action", 333);
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            break;
                        case 3:
                            intent.putExtra("next_action", 444);
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            break;
                        case 4:
                            intent.putExtra("next_action", 222);
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            break;
                        case 1:
                        default:
                            break;
                    }
                }

                finish();
            }
        });
        dialog.show(getChildFragmentManager(), "sent");
    }

    /**
     * Common ==================================================================================
     */
    private void finish() {
        // 終了
        if (mMainActivityCallback != null) {
            // The main activity's callback takes priority; the activity is finished only when no
            // callback is present.
            mMainActivityCallback.backFragment(1, true);
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    // reproナンバリング用
    private int reproGuideFormatNum = 2;

    /**
     * 次へ進む
     */
    private void goNext() {
        // Offline is checked first. The error dialog's button closes the test rather than waiting
        // for the network.
        if (isNetworkDead()) {
            if (getActivity() != null && isAdded()) {
                DialogUtils.showNetworkErrorDialog(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
            return;
        }

        // 次の問題を取得
        if (mGuideContainer.getVisibility() != View.VISIBLE) {
            // The index grows only when leaving a question page, because the guide introduces the
            // question at the current index.
            mQuestionNum++;
        }
        mTimerView.setVisibility(View.GONE);
        // Trace from question 0: with the guide visible it goes to container 1. From container 1,
        // the index becomes 1 and it goes to container 2. From container 2, the index becomes 2
        // and the guide returns for question 2, so each guide precedes two questions.
        MonthlyTestQuestion question = mDataManager.getQuestion(mQuestionNum);
        if (question != null) {
            // 問題があれば先に問題音声を流す
            setQuestion(question);
            if (mGuideContainer.getVisibility() == View.VISIBLE) {
                mQuestionFragment1.setQuestion(question);
                showNextFragment(mGuideContainer, mQuestionContainer1);
                setState(State.PlayQuestionAudio);
            } else if (mQuestionContainer1.getVisibility() == View.VISIBLE) {
                mQuestionFragment2.setQuestion(question);
                showNextFragment(mQuestionContainer1, mQuestionContainer2);
                setState(State.PlayQuestionAudio);
            } else {
                // Guide labels start at 2 because the first guide is shown by the initial load,
                // not by this branch.
                Repro.track("【Screen】Monthly Format " + reproGuideFormatNum + " Guide");
                reproGuideFormatNum++;

                // Restores the 30 s guide countdown in place of the last answer's time.
                mTimerBar.setMax(30000);
                mTimerBar.setProgress(30000);
                // showGuide
                setState(State.Guide);
                mGuideFragment.setGuideView(question.getType());
                showNextFragment(mQuestionContainer2, mGuideContainer);
            }
        } else {
            // 問題の最後、ダイアログを表示
            showFinishDialog();
        }
    }

    /**
     * Slides the next page in and the previous page out. The previous page is hidden and
     * mIsInTransition is cleared only when the slide-out ends.
     */
    private void showNextFragment(final View prevFragment, View nextView) {
        nextView.setVisibility(View.VISIBLE);
        Animation slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.button_pager_next_show);
        nextView.startAnimation(slideIn);
        mIsInTransition = true;

        Animation slideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.button_pager_prev_hide);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                prevFragment.setVisibility(View.GONE);
                mIsInTransition = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        prevFragment.startAnimation(slideOut);
    }

    /**
     * view
     */
    public void setVolume(int audio, int record) {
        // -1 marks a meter as inactive: its icon is deselected, its bar disabled and set to 0. Any
        // other value is shown as the progress.
        mAudioIcon.setSelected(audio != -1);
        mRecordIcon.setSelected(record != -1);

        mAudioVolume.setEnabled(audio != -1);
        mRecordVolume.setEnabled(record != -1);
        mAudioVolume.setProgress(audio == -1 ? 0 : audio);
        mRecordVolume.setProgress(record == -1 ? 0 : record);
    }

    /**
     * Listener ================================================================================
     */
    // 端末の戻るボタンを押した時に呼ばれる
    @Override
    public boolean onPushBackKey() {
        // Back first closes an open image popup; only otherwise does it ask to quit.
        if (mImageFragment != null && mImageFragment.isShowing()) {
            mImageFragment.close();
        } else {
            Repro.track("【Screen】Monthly Close Modal");
            showQuitDialog();
        }
        // Always returns true, so the back key is consumed in both cases.
        return true;
    }

    @Override
    public void showImage(String url) {
        // Ignores the request while the popup is already showing, so an open image is not
        // replaced.
        if (mImageFragment != null && !mImageFragment.isShowing()) {
            mImageFragment.loadImage(url);
            mImageFragment.show();
        }
    }

    int getCurrentQuestionNum() {
        return mQuestionNum;
    }

    /**
     * Network =================================================================================
     */
    private boolean isNetworkDead() {
        // Without an activity the network counts as alive, so goNext proceeds.
        if (getActivity() == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info == null || !info.isConnected();
    }
}
