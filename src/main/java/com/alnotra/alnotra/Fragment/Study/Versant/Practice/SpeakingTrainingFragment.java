/*
 * Runs one speaking-training session: it plays each question's audio, counts down preparation
 * time, beeps, records the learner's answer through the Chivox evaluation engine and shows the
 * scored result. Control moves through the state objects PlayQuestionAudio, Preparation,
 * RingBeepSound, RecordingAnswer and ShowResult; setTrainingState stores one and runs its execute,
 * and the Next and Skip buttons, audio completion and timer expiry call goNext on the current
 * state. Beep completion and scoring results switch state directly. The states drive the screen
 * through this fragment's package-level helpers for views, timers, audio and recording. Shared
 * data such as the chosen part, the current question index and the collected results lives in the
 * singleton SpeakingTrainingDataManager, and results are uploaded when the session ends.
 */
package com.alnotra.alnotra.Fragment.Study.Versant.Practice;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Environment;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.chivox.aiengine.AudioSrc;
import com.chivox.aiengine.Engine;
import com.chivox.aiengine.EvalResult;
import com.chivox.aiengine.EvalResultListener;
import com.chivox.aiengine.RetValue;
import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.DataManager.SpeakingTrainingDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.SpeakingTrainingCommonDialog;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Study.MonthlyTest.MonthlyTestImagePopupFragment;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingPart;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingQuestion;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingResultFormat1;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingResultFormat2;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingResultFormat3and4;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingResultModel;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Network.SocketManager;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.ScreenUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the question and result child fragments and implements the question fragment's Callback,
 * whose showImage opens a tapped image in the popup fragment.
 */
public class SpeakingTrainingFragment extends CustomFragment
        implements SpeakingTrainingQuestionFragment.Callback {


    /**
     * Singleton source of the part list, chosen part, current question index and stored results;
     * every per-format decision in this class reads the format through it.
     */
    private SpeakingTrainingDataManager mDataManager;

    private View mLoadingView;
    private View mAudioIcon;
    private ProgressBar mAudioVolume;
    private View mRecordIcon;
    private ProgressBar mRecordVolume;
    private TextView mQuestionCount;
    private FrameLayout mQuestionContainer;
    private SpeakingTrainingQuestionFragment mQuestionFragment;
    private FrameLayout mResultContainer;
    private SpeakingTrainingResult mResultFragment;
    private MonthlyTestImagePopupFragment mImageFragment;

    /**
     * Set to true when the result page starts sliding in, and set back to false when either page's
     * hide animation ends; Skip taps are ignored while it is true.
     */
    private boolean mIsInTransition = false;

    /**
     * Preparation and answer times in seconds, read from the chosen part; the answer time also
     * caps the recording length at mAnswerTime * 1000 ms.
     */
    private int mPreparationTime;
    private int mAnswerTime;
    private MediaPlayer mMediaPlayer;
    /**
     * Loudest FFT byte magnitude seen since the current question audio was prepared;
     * startQuestionAudio resets it to 0, and the playback meter is scaled against it.
     */
    private int mMaxVolume;

    private ProgressBar mTimerBar;
    /**
     * Wall-clock time of the previous timer tick; each tick subtracts the real elapsed time from
     * the timer bar rather than assuming 100 ms.
     */
    private Date mTimerDate;
    private View mTimerView;
    private TextView mPrepareStateView;
    private TextView mRecordingStateView;
    View mNextButton;
    private View mSkipButton;

    private Engine mEngine;
    private Visualizer mAudioVisualizer;

    /**
     * True only when onPause paused a player that was playing, so onResume restarts playback only
     * in that case.
     */
    private boolean mAudioIsPaused = false;
    /**
     * Current step of the session; goNext delegates to it, and asynchronous callbacks test it with
     * instanceof to decide whether their event still applies.
     */
    private SpeakingTrainingState mTrainingState;
    /**
     * Each state object is created once, bound to this fragment, and reused for every question;
     * setTrainingState runs the same instance's execute again each time.
     */
    PlayQuestionAudio playQuestionAudio = new PlayQuestionAudio(this);
    Preparation preparation = new Preparation(this);
    RingBeepSound ringBeepSound = new RingBeepSound(this);
    RecordingAnswer recordingAnswer = new RecordingAnswer(this);
    private ShowResult showResult = new ShowResult(this);
    /**
     * True between onStop and onStart.
     */
    private boolean mIsBackGround = false;
    /**
     * Timer progress saved in onPause and restored in onResume; its starting value matches the
     * full bar set during view creation.
     */
    private int mTimebarProgress = 100000;


    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_speaking_training, container, false);
        mDataManager = SpeakingTrainingDataManager.getInstance();
        mLoadingView = view.findViewById(R.id.monthly_test_view_loading);
        mAudioIcon = view.findViewById(R.id.monthly_test_image_audio);
        mAudioVolume = view.findViewById(R.id.monthly_test_progress_audio);
        mRecordIcon = view.findViewById(R.id.monthly_test_image_record);
        mRecordVolume = view.findViewById(R.id.monthly_test_progress_record);
        mQuestionCount = view.findViewById(R.id.monthly_test_textView_question_number);
        mQuestionContainer = view.findViewById(R.id.monthly_test_layout_container_question);
        mResultContainer = view.findViewById(R.id.monthly_test_layout_container_result);
        mTimerView = view.findViewById(R.id.tryout_layout_timer);
        mTimerBar = view.findViewById(R.id.tryout_progressBar_timer);
        mPrepareStateView = view.findViewById(R.id.monthly_view_prepare);
        mRecordingStateView = view.findViewById(R.id.monthly_view_recording);
        mNextButton = view.findViewById(R.id.monthly_test_button_next);
        // The click arrives on the UI thread, so the posted hide runs at once and the button is
        // disabled before goNext runs.
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideNextButton();
                goNext();
            }
        });

        mSkipButton = view.findViewById(R.id.monthly_test_button_skip);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip does nothing while the result page is animating in, so the step cannot
                // change in the middle of that transition.
                if (mIsInTransition) {
                    return;
                }
                hideSkipButton();
                goNext();
            }
        });

        mNextButton.setVisibility(View.VISIBLE);
        mSkipButton.setVisibility(View.GONE);

        mQuestionFragment = new SpeakingTrainingQuestionFragment();

        // Without an entry for the chosen part, the activity finishes with RESULT_OK and the view
        // is returned before the engine, media and timer are set up.
        if (mDataManager.getPartDataList().get(mDataManager.getChoicePart()) == null) {
            backToPart();
            return view;
        }

        // The result fragment depends on the part format: 1 uses the reading result, 2 and 3 the
        // picture result, and 4 the open result.
        switch (mDataManager.getPartDataList().get(mDataManager.getChoicePart()).getFormat()) {
            case 1:
                mResultFragment = new SpeakingTrainingReadingResultFragment();
                break;
            case 2:
            case 3:
                mResultFragment = new SpeakingTrainingPictureResultFragment();
                break;
            case 4:
                mResultFragment = new SpeakingTrainingOpenResultFragment();
                break;
        }

        // The order matters: the player must exist before the visualizer binds to its audio
        // session, and the part times must be read before the first state runs. The engine starts
        // as null and is set only by the creation callback, so startRecord does nothing until
        // creation succeeds.
        mTimerDate = new Date();
        mEngine = null;
        initFragments();
        initMediaSystem();
        initChivox();
        initVisualizer();
        setPreparationView();
        setAnswerTimeView();
        // -1 turns a meter off: the icon is deselected, the bar is disabled and its progress is
        // set to 0.
        setVolume(-1, -1);
        setTimeBar(100000);
        // Starts the 100 ms tick loop; each run posts the next one while the fragment is still
        // added.
        new Handler().postDelayed(mTimerRunnable, 100);

        setTrainingState(playQuestionAudio);

        return view;
    }

    /**
     * The state is stored before execute runs, because execute and the callbacks it triggers check
     * mTrainingState and goNext delegates to it.
     */
    void setTrainingState(SpeakingTrainingState trainingState) {
        mTrainingState = trainingState;
        mTrainingState.execute();
    }

    @Override
    protected void initActionBar(ViewGroup container) {
        super.initActionBar(container);

        if (container != null) {
            if (getActivity() != null) {
                mActionBarTitleView.setText(mDataManager.getPartTitle(getActivity()));
            }

            mActionBarTitleView.setTextColor(getColorResource(R.color.common_white));
            mActionBarContainer.setBackgroundColor(getColorResource(R.color.colorPrimary));
            mActionBarBackButton.setImageResource(R.drawable.ic_button_close_white);
            mActionBarBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPushBackKey();
                }
            });

        }
    }

    /**
     * Both child fragments are added in one transaction. commit does not attach them at once,
     * which is why setQuestionContents checks isAdded first. The image popup is looked up by id
     * and may be null; showImage and onPushBackKey both check for that.
     */
    private void initFragments() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.monthly_test_layout_container_question, mQuestionFragment);
        transaction.add(R.id.monthly_test_layout_container_result, mResultFragment);
        transaction.commit();

        mImageFragment = (MonthlyTestImagePopupFragment) fragmentManager.findFragmentById(R.id.monthly_test_framgment_popup_image);

        mQuestionContainer.setVisibility(View.VISIBLE);
        mResultContainer.setVisibility(View.GONE);
    }

    /**
     * Without an activity no player is created, and startQuestionAudio tries again later. On
     * completion the player is reset so it can take a new data source. It advances only while the
     * state is still PlayQuestionAudio, so a completion that arrives after Skip has moved on does
     * not advance twice.
     */
    private void initMediaSystem() {
        if (getActivity() == null) {
            return;
        }

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.reset();

                if (mAudioVisualizer != null) {
                    mAudioVisualizer.setEnabled(false);
                }

                if (mTrainingState instanceof PlayQuestionAudio) {
                    goNext();
                }
            }
        });
    }

    /**
     * Binds a visualizer to the player's audio session with the largest capture size and FFT
     * capture only, at half the maximum capture rate. Playback completion disables it and
     * activateAudioVisualizer enables it again. Any exception is only logged.
     */
    private void initVisualizer() {
        try {
            mAudioVisualizer = new Visualizer(mMediaPlayer.getAudioSessionId());
            mAudioVisualizer.setEnabled(false);
            mAudioVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            mAudioVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {

                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    // FFT data is ignored unless the player is actually playing, so the meter does
                    // not move during prepare or after stop.
                    if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
                        return;
                    }

                    // Takes the peak absolute value of the signed FFT bytes, which falls between 0
                    // and 128.
                    int max = 0;
                    for (byte aByte : bytes) {
                        int value = Math.abs((int) aByte);
                        if (max <= value) {
                            max = value;
                        }
                    }

                    // The running maximum only grows. For example, peaks of 40 and then 20 leave
                    // mMaxVolume at 40, and the second frame shows 20 * 8 / 40 = 4; while the
                    // maximum is 6 or less the meter shows 0.
                    if (mMaxVolume < max) {
                        mMaxVolume = max;
                    }

                    // scale the current peak to the 0-8 meter relative to the loudest peak so far
                    setVolume((mMaxVolume > 6) ? max * 8 / mMaxVolume : 0, -1);
                    DebugLog.d("onFftDataCapture max volume: " + max);
                }

                @Override
                protected Object clone() throws CloneNotSupportedException {
                    return super.clone();
                }
            }, Visualizer.getMaxCaptureRate() / 2, false, true);
            mAudioVisualizer.setEnabled(true);
        } catch (Exception e) {
            DebugLog.e("error: failed init Visualizer.");
        }
    }

    /**
     * Builds the engine config from the application's key pair, the extracted provision file path
     * and cloud mode enabled. A JSONException is only printed and creation goes ahead with
     * whatever was filled in. A creation failure goes to onErrorRecording, which finishes the
     * activity.
     */
    private void initChivox() {
        // Chivox
        String provisionPath = AIEngineHelper.extractResourceOnce(getActivity().getApplicationContext(), "aiengine.provision", false);

        JSONObject config = new JSONObject();
        try {
            config.put("appKey", AlnoTraApplication.getChivoxAppKey());
            config.put("secretKey", AlnoTraApplication.getChivoxSecretKey());
            config.put("provision", provisionPath);
            JSONObject cloud = new JSONObject();
            cloud.put("enable", 1);
            config.put("cloud", cloud);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Engine.create(getContext(), config, new Engine.CreateCallback() {
            @Override
            public void onSuccess(Engine engine) {
                DebugLog.d("chivox engine create success");
                mEngine = engine;
            }

            @Override
            public void onFail(RetValue retValue) {
                DebugLog.d("chivox engine create error!!: " + retValue.error);
                onErrorRecording(retValue.errId, retValue.error);
            }
        });

    }

    /**
     * Returns silently without an activity, when detached, before the engine exists, or when there
     * is no current question. Format 1 scores a sentence against the question's English text,
     * format 2 uses recognition with the model answers joined by "|", and formats 3 and 4 send the
     * model answers as an "lm" list. The audio block (mono, 2-byte samples, 16000 Hz, WAV) matches
     * the recorder parameters set below.
     */
    void startRecord() {
        if (getActivity() == null || isDetached() || mEngine == null) {
            return;
        }

        SpeakingTrainingQuestion question = mDataManager.getQuestion(mDataManager.getCurrentQuestionNumber());
        if (question == null) {
            return;
        }

        String coreType = null;
        Object refText = null;
        JSONObject refTextJson = null;
        switch (mDataManager.getPartDataList().get(mDataManager.getChoicePart()).getFormat()) {
            case 1:
                coreType = "en.sent.score";
                refText = question.getQuestionTextEN();
                break;
            case 2:
                coreType = "en.sent.rec";
                refText = makeFormat2Text(question.getModelAnswers());
                break;
            case 3:
            case 4:
                coreType = "en.prtl.exam";
                refTextJson = makeRefText(question.getModelAnswers());
                break;
        }

        JSONObject cfg = new JSONObject();
        try {
            cfg.put("coreProvideType", "cloud");
            cfg.put("soundIntensityEnable", 1);

            JSONObject app = new JSONObject();
            app.put("userId", "this-is-userid");
            cfg.put("app", app);

            JSONObject audio = new JSONObject();
            audio.put("audioType", "wav");
            audio.put("channel", 1);
            audio.put("sampleBytes", 2);
            audio.put("sampleRate", 16000);
            cfg.put("audio", audio);

            JSONObject request = new JSONObject();
            request.put("coreType", coreType);
            request.put("accent", 1);
            request.put("precision", 1);
            // A String is sent for formats 1 and 2 and a JSONObject for formats 3 and 4, because
            // only one of the two is filled by the switch.
            request.put("refText", refText != null ? refText : refTextJson);
            request.put("rank", 100);
            request.put("attachAudioUrl", 1);

            JSONObject result = new JSONObject();
            result.put("use_details", 1);

            request.put("result", result);

            cfg.put("request", request);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // The recorder parameters repeat the sample size and rate from the audio config, so the
        // captured audio matches what the engine is told to expect.
        AudioSrc.InnerRecorder innerRecorder = new AudioSrc.InnerRecorder();

        innerRecorder.recordParam.sampleBytes = 2;
        innerRecorder.recordParam.sampleRate = 16000;

        File recFile = new File(getAviFile(getContext()));
        innerRecorder.recordParam.saveFile = recFile;
        innerRecorder.recordParam.saveFile = recFile;
        // Converts seconds to milliseconds; for example, an answer time of 45 gives a recording of
        // at most 45000 ms.
        innerRecorder.recordParam.duration = mAnswerTime * 1000;

        StringBuilder err = new StringBuilder();
        RetValue ret = mEngine.start(getContext(), innerRecorder, err, cfg,
                new EvalResultListener() {
                    @Override
                    public void onError(final String s, final EvalResult evalResult) {
                        DebugLog.e("chivox errorMsg->" + evalResult.text());
                        mEngine.cancel();
                        finish();
                    }

                    @Override
                    public void onEvalResult(final String s, final EvalResult evalResult) {
                        DebugLog.d("chivox jsonResult->" + evalResult.text()
                                + " recordFile->" + evalResult.recFilePath());
                        JSONObject resultJson = null;
                        try {
                            resultJson = new JSONObject(evalResult.text());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (resultJson == null) {
                            return;
                        }

                        if (evalResult.recFilePath() != null) {
                            onFinishScoring(resultJson, new File(evalResult.recFilePath()));
                        } else {
                            // error scoring
                            onErrorRecording(0, "errorMessage");
                        }
                    }

                    @Override
                    public void onBinResult(final String s, final EvalResult evalResult) {

                    }

                    @Override
                    public void onVad(String s, EvalResult evalResult) {

                    }

                    @Override
                    public void onSoundIntensity(String s, EvalResult evalResult) {
                        try {
                            JSONObject jsonObject = new JSONObject(evalResult.text());
                            final int volumeInt = jsonObject.optInt("sound_intensity", 0);

                            onRecording(volumeInt);
                        } catch (JSONException e) {
                        }

                    }

                    @Override
                    public void onOther(String s, EvalResult evalResult) {

                    }
                });

        // A non-zero errId means the evaluation did not start; it goes to the same error path as
        // an engine creation failure.
        if (ret.errId != 0) {
            // engine failed to start
            onErrorRecording(ret.errId, ret.error);
        }
    }

    /**
     * Every recording is written to the same path, test.wav in the directory chosen by
     * getFilesDir.
     */
    private String getAviFile(Context context) {
        return getFilesDir(context).getAbsolutePath() + "/test.wav";
    }

    /**
     * Prefers the app's folder under external storage when that storage is mounted, and creates
     * the folder if needed. It falls back to the internal files directory when storage is not
     * mounted or the folder could not be created.
     */
    public File getFilesDir(Context context) {
        File ext = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getApplicationInfo().packageName + "/files") : null;

        if (ext != null) {
            if (!ext.exists()) {
                ext.mkdirs();
            }
        }
        if (ext == null || !ext.exists()) {
            return context.getFilesDir();
        }
        return ext;
    }


    /**
     * Maps engine sound intensity to the 0 to 8 record meter on the UI thread. Below 7 the
     * quotient is 0, so fine steps apply: 0 gives 0, 1 to 3 give 1, and 4 to 6 give 2. From 7
     * upward the value is quotient + 2 capped at 8: 7 gives 3, 20 gives 5, and 50 gives 8.
     */
    private void onRecording(final int volume) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int max = volume * 8 / 50;
                if (max == 0) {
                    mRecordVolume.setProgress((volume < 4) ? (volume < 1) ? 0 : 1 : 2);
                } else {
                    mRecordVolume.setProgress(Math.min(8, max + 2));
                }
            }
        });
    }

    /**
     * Builds the result model for the format, tagged with the question's own number, and stores it
     * in the data manager. It moves to ShowResult only if still recording, so a result that
     * arrives after onStart has already switched states is stored without running ShowResult
     * again. View updates and the socket disconnect are posted to the UI thread.
     */
    private void onFinishScoring(JSONObject result, File file) {
        SpeakingTrainingResultModel model = null;
        int format = mDataManager.getPartDataList().get(mDataManager.getChoicePart()).getFormat();
        int questionNum = mDataManager.getQuestions().get(mDataManager.getCurrentQuestionNumber()).getQuestionNumber();
        switch (format) {
            case 1:
                model = new SpeakingTrainingResultFormat1(result, file, questionNum);
                break;
            case 2:
                model = new SpeakingTrainingResultFormat2(result, file, questionNum);
                break;
            case 3:
            case 4:
                model = new SpeakingTrainingResultFormat3and4(result, file, questionNum);
                break;
        }
        mDataManager.addResult(model);

        if (mTrainingState instanceof RecordingAnswer) {
            setTrainingState(showResult);
        }

        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SocketManager.getInstance().disconnectTryout();
                mResultFragment.updateResult();
            }
        });
    }

    /**
     * Errors are dropped while there is no activity or it is paused. Otherwise the activity is
     * finished first, and a dialog is shown if the activity is still not paused. Error id 41030
     * also stops the engine and meters and shows the recording message; any other id shows its
     * code and message. The OK buttons only dismiss.
     */
    private void onErrorRecording(final int errId, final String errMsg) {
        if (getCustomActivity() == null || getCustomActivity().isPaused()) {
            return;
        }

        finish();

        getCustomActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!getCustomActivity().isPaused()) {
                    if (errId == 41030) {
                        onRecordFailed();
                        new AlertDialog.Builder(getCustomActivity())
                                .setTitle(R.string.common_error)
                                .setMessage(R.string.tryout_dialog_error_recording)
                                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    } else {
                        new AlertDialog.Builder(getCustomActivity())
                                .setTitle(R.string.common_error)
                                .setMessage(getString(R.string.tryout_dialog_error_common, errId, errMsg))
                                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    }
                }
            }
        });
    }


    /**
     * Stops the engine if one exists and turns both meters off on the UI thread. onStop calls this
     * in every state, and onDetach calls it only while recording.
     */
    void stopRecord() {
        if (mEngine != null) {
            mEngine.stop();
        }

        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAudioVolume.setProgress(0);
                mAudioIcon.setSelected(false);
                mRecordVolume.setProgress(0);
                mRecordIcon.setSelected(false);
                mAudioVolume.setEnabled(false);
                mRecordVolume.setEnabled(false);
            }
        });

    }

    /**
     * Performs the same engine stop and meter reset as stopRecord, for the 41030 error path.
     */
    private void onRecordFailed() {
        if (mEngine != null) {
            mEngine.stop();
        }

        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAudioVolume.setProgress(0);
                mAudioIcon.setSelected(false);
                mRecordVolume.setProgress(0);
                mRecordIcon.setSelected(false);
                mAudioVolume.setEnabled(false);
                mRecordVolume.setEnabled(false);
            }
        });
    }


    SpeakingTrainingQuestion getQuestion() {
        return mDataManager.getQuestion(mDataManager.getCurrentQuestionNumber());
    }

    /**
     * Picks the audio by format: 1 and 3 use situation audio in English when the user's language
     * id is "en" and the JP variant otherwise, 2 uses English question audio, and 4 uses English
     * situation audio. Any other format returns null.
     */
    String getQuestionAudioUrl(SpeakingTrainingQuestion question) {
        boolean isEnglish = UserDataManager.getInstance().getUser().getLanguageId().equals("en");
        switch (mDataManager.getPartDataList().get(mDataManager.getChoicePart()).getFormat()) {
            case 1:
            case 3:
                return isEnglish ? question.getSituationAudioEN() : question.getSituationAudioJP();
            case 2:
                return question.getQuestionAudioEN();
            case 4:
                return question.getSituationAudioEN();
        }

        return null;
    }

    /**
     * The bar counts down in milliseconds; for example, progress 5000 after a 100 ms tick becomes
     * 4900. At zero the bar is refilled, because ProgressBar clamps the value to its max. The step
     * then advances, except while recording or showing a result, which end through other events.
     */
    private void updateTimeBar(long elapsedMilliSeconds) {
        if (mTimerBar == null) {
            return;
        }
        int newTime = (int) ((int) mTimerBar.getProgress() - elapsedMilliSeconds);
        mTimerBar.setProgress(newTime);
        if (newTime <= 0) {
            mTimerBar.setProgress(1000000);
            if (!(mTrainingState instanceof RecordingAnswer) && !(mTrainingState instanceof ShowResult)) {
                goNext();
            }
        }
    }

    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // A negative gap, for example after the clock is set back, counts as no time passed.
            // The next tick is scheduled only while an activity exists and the fragment is added,
            // which ends the loop after removal.
            if (getActivity() != null || !isDetached()) {
                Date date = new Date();
                long elapsed = date.getTime() - mTimerDate.getTime();
                if (elapsed < 0) {
                    elapsed = 0;
                }
                updateTimeBar(elapsed);
                mTimerDate = new Date();
                if (getActivity() != null && isAdded()) {
                    new Handler().postDelayed(mTimerRunnable, 100);
                }
            }
        }
    };


    /**
     * onStop has already stopped any recording, so returning to the foreground while in
     * RecordingAnswer jumps to the result step and offers Next.
     */
    @Override
    public void onStart() {
        super.onStart();
        mIsBackGround = false;

        if (mTrainingState instanceof RecordingAnswer) {
            setTrainingState(showResult);
            showNextButton();
        }
    }

    /**
     * Saves the timer progress so that onResume can put it back, discarding any countdown the tick
     * loop applied while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mAudioIsPaused = true;
        }
        mTimebarProgress = mTimerBar.getProgress();
    }

    /**
     * Restarts only the audio that onPause paused, restores the timer value and hides any loading
     * view.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mMediaPlayer != null && mAudioIsPaused) {
            mAudioIsPaused = false;
            mMediaPlayer.start();
        }
        mTimerBar.setProgress(mTimebarProgress);
        dismissLoadingView();
    }

    @Override
    public void onStop() {
        super.onStop();
        mIsBackGround = true;

        stopRecord();
    }

    /**
     * Stops a running recording before the engine is destroyed, then releases the player and
     * visualizer. mMediaPlayer is set to null so startQuestionAudio would create a new one.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (mTrainingState instanceof RecordingAnswer) {
            stopRecord();
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = null;
        if (mAudioVisualizer != null) {
            mAudioVisualizer.release();
            mAudioVisualizer = null;
        }
        if (mEngine != null) {
            mEngine.destroy();
        }
    }


    /**
     * Shows the question position counting from 1; for example, index 0 of 10 questions shows
     * "1/10".
     */
    void setQuestionCount() {
        mQuestionCount.setText((getQuestionNum() + 1) + "/" + mDataManager.getQuestions().size());
    }


    private int getQuestionNum() {
        return mDataManager.getCurrentQuestionNumber();
    }

    /**
     * Does nothing until the question fragment's transaction has actually attached it.
     */
    void setQuestionContents() {
        if (mQuestionFragment.isAdded()) {
            mQuestionFragment.setQuestion(getQuestion());
        }
    }

    void showLoadingView() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLoadingView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    void dismissLoadingView() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLoadingView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Moves the data manager to the next training, then fetches its questions. Success shows the
     * next-training dialog, and any error leaves the activity.
     */
    void fetchNextQuestions() {
        mDataManager.setNexTraining();

        mDataManager.fetchQuestionData(false, getCustomActivity().getNetworkHelper(), new DataManagerCallback() {
            @Override
            public void finish() {
                mDataManager.showNextTrainingDialog(SpeakingTrainingFragment.this);
            }

            @Override
            public void error(String errCode, String message) {
                backToTrainingList();
            }
        });
    }

    /**
     * Shows the next-training dialog again without fetching new questions.
     */
    void retryQuestions() {
        mDataManager.showNextTrainingDialog(SpeakingTrainingFragment.this);
    }

    /**
     * Asks before quitting. Button index 0 uploads results and then finishes the activity; any
     * other choice keeps the session running.
     */
    private void showQuitDialog() {

        if (getActivity() == null || isDetached()) {
            return;
        }
        SpeakingTrainingCommonDialog modal = new SpeakingTrainingCommonDialog();
        modal.setArguments(SpeakingTrainingCommonDialog.createArguments(
                getString(R.string.speaking_training_modal_end_title),
                getString(R.string.speaking_training_modal_end_message),
                getString(R.string.versant_monthly_exit_button_ok),
                getString(R.string.common_cancel), true));
        modal.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getActivity() == null) {
                    return;
                }

                switch (which) {
                    case 0:
                        sendFinishData(null, 0);
                        break;
                }
            }
        });
        modal.show(getChildFragmentManager(), "quit");
    }

    /**
     * Resets the question position in the data manager and starts again from the question audio.
     */
    public void retry() {
        mDataManager.resetQuestion();
        setTrainingState(playQuestionAudio);
    }

    /**
     * With no stored results the activity simply finishes. The loading view appears only on the
     * first attempt. Success runs command, or finishes the activity when command is null. Each
     * failure retries with count + 1 until count is greater than 9, which gives 11 attempts
     * (counts 0 to 10) before the activity finishes anyway.
     */
    void sendFinishData(final AfterSendDataCommand command, final int count) {
        if (!mDataManager.hasResult()) {
            finish();
            return;
        }

        if (count == 0) {
            showLoadingView();
        }

        mDataManager.sendResult(getCustomActivity().getNetworkHelper(), new DataManagerCallback() {
            @Override
            public void finish() {
                if (command != null) {
                    command.execute();
                } else if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void error(String errCode, String message) {
                if (count > 9) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    sendFinishData(command, count + 1);
                }
            }
        });
    }

    /**
     * Finishes with RESULT_OK and an empty intent; backToTrainingList and finish close the
     * activity without setting a result.
     */
    void backToPart() {
        if (getActivity() != null) {
            Intent intent = new Intent();
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    void backToTrainingList() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public void finish() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }


    /**
     * Each state decides what moving on means, so this works the same for button taps, audio
     * completion and timer expiry.
     */
    private void goNext() {
        mTrainingState.goNext();
    }

    /**
     * The container becomes visible before the slide-in starts, so the animation can be seen.
     */
    void showQuestionPage() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mQuestionContainer.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.button_pager_next_show);
                    mQuestionContainer.startAnimation(animation);
                }
            });
        }
    }

    /**
     * Visibility changes to GONE only when the slide-out ends, so the exit can be seen; clearing
     * mIsInTransition there lets Skip respond again.
     */
    void hideQuestionPage() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.button_pager_prev_hide);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mQuestionContainer.setVisibility(View.GONE);
                                    }
                                });
                            }
                            mIsInTransition = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    mQuestionContainer.startAnimation(animation);
                }
            });
        }
    }

    /**
     * Sets mIsInTransition, which blocks Skip until a page's hide animation completes.
     */
    void showResultPage() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mResultContainer.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.button_pager_next_show);
                    mResultContainer.startAnimation(animation);
                    mIsInTransition = true;
                }
            });
        }
    }

    /**
     * Runs only when the result container is shown, because isShown needs the view and all its
     * ancestors to be visible.
     */
    void hideResultPage() {
        if (isResultPageShow() && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.button_pager_prev_hide);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mResultContainer.setVisibility(View.GONE);
                                    }
                                });
                            }
                            mIsInTransition = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    mResultContainer.startAnimation(animation);
                }
            });
        }
    }


    private boolean isResultPageShow() {
        return mResultContainer.isShown();
    }


    /**
     * -1 turns a meter off; other values are meter levels, which the visualizer and onRecording
     * produce in the range 0 to 8.
     */
    void setVolume(final int audioVolume, final int recordVolume) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAudioIcon.setSelected(audioVolume != -1);
                    mRecordIcon.setSelected(recordVolume != -1);
                    mAudioVolume.setEnabled(audioVolume != -1);
                    mRecordVolume.setEnabled(recordVolume != -1);
                    mAudioVolume.setProgress((audioVolume == -1) ? 0 : audioVolume);
                    mRecordVolume.setProgress((recordVolume == -1) ? 0 : recordVolume);
                }
            });
        }
    }

    /**
     * Checks in order: an open image popup is closed; on the result of the last question the
     * results are uploaded and the activity is left without asking; otherwise the quit dialog
     * appears. Returning true always consumes the back key.
     */
    @Override
    public boolean onPushBackKey() {
        if (mImageFragment != null && mImageFragment.isShowing()) {
            mImageFragment.close();
        } else if (!hasNextQuestion() && mTrainingState instanceof ShowResult) {
            sendFinishData(null, 0);
        } else {
            showQuitDialog();
        }

        return true;
    }


    /**
     * Ignored when there is no popup or it is already showing.
     */
    @Override
    public void showImage(String url) {
        if (mImageFragment != null && !mImageFragment.isShowing()) {
            mImageFragment.loadImage(url);
            mImageFragment.show();
        }
    }


    private JSONObject makeRefText(ArrayList<String> list) {
        JSONObject refTextJson = new JSONObject();
        JSONArray refTextArray = new JSONArray();
        try {
            for (int i = 0; i < list.size(); i++) {
                JSONObject refTextElementJson = new JSONObject();
                refTextElementJson.put("answer", 2);
                refTextElementJson.put("text", list.get(i));
                refTextArray.put(refTextElementJson);
            }
            refTextJson.put("lm", refTextArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return refTextJson;
    }

    /**
     * Prefixes every entry with "|" and then removes the first character; for example, ["a","b"]
     * gives "|a|b" and then "a|b". An empty list gives "", because delete limits its end to the
     * empty length.
     */
    private String makeFormat2Text(ArrayList<String> list) {
        StringBuilder refText = new StringBuilder();
        for (String text : list) {
            refText.append("|").append(text);
        }
        refText.delete(0, 1);
        return refText.toString();
    }

    void incrementQuestionNum() {
        mDataManager.incrementQuestionNum();
    }

    /**
     * Reads the part's preparation seconds into mPreparationTime, which getPreparationTime returns
     * to the states, and formats them into the label.
     */
    private void setPreparationView() {
        mPreparationTime = mDataManager.getPartDataList().get(mDataManager.getChoicePart()).getPreparationTime();

        mPrepareStateView.setText(getString(R.string.versant_monthly_question_preparation_time, mPreparationTime));
    }

    int getPreparationTime() {
        return mPreparationTime;
    }

    int getAnswerTime() {
        return mAnswerTime;
    }

    /**
     * Reads the part's response seconds into mAnswerTime, which sets the label and the recording
     * duration used in startRecord.
     */
    void setAnswerTimeView() {
        mAnswerTime = mDataManager.getPartDataList().get(mDataManager.getChoicePart()).getResponseTime();

        mRecordingStateView.setText(getString(R.string.versant_monthly_question_answer_time, mAnswerTime));
    }


    /**
     * Makes the preparation label visible before it slides in from the top.
     */
    void showPrepareTime() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPrepareStateView.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
                    mPrepareStateView.startAnimation(animation);
                }
            });
        }
    }

    /**
     * Hides the label only after it has slid out, so the exit animation can be seen.
     */
    void hidePrepareTime() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPrepareStateView.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mPrepareStateView.startAnimation(animation);
                }
            });
        }
    }

    void showAnswerTime() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRecordingStateView.setVisibility(View.VISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
                    mRecordingStateView.startAnimation(animation);
                }
            });
        }
    }

    /**
     * Works like hidePrepareTime: the answer label disappears after its slide-out finishes.
     */
    void hideAnswerTime() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mRecordingStateView.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    mRecordingStateView.startAnimation(animation);
                }
            });
        }
    }

    /**
     * Sets max and progress to the same value so the bar starts full; the value is in milliseconds
     * to match the tick subtraction.
     */
    void setTimeBar(int time) {
        mTimerBar.setMax(time);
        mTimerBar.setProgress(time);
    }

    /**
     * A call while audio is playing only stops and resets the player and does not load url.
     * Otherwise the player is created if needed, reset, and prepared synchronously with the url,
     * with the meter peak cleared. If prepare fails the method returns without playing, so no
     * completion event will advance the step.
     */
    void startQuestionAudio(String url) {
        DebugLog.d("startAudio");
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
        } else {
            if (mMediaPlayer == null) {
                initMediaSystem();
                DebugLog.d("startAudio: initMediaSystem");
            }
            if (mMediaPlayer != null && getActivity() != null) {
                mMediaPlayer.reset();
                mMaxVolume = 0;
                try {
                    mMediaPlayer.setDataSource(url);
                    mMediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                activateAudioVisualizer(mMediaPlayer);
            } else {
                DebugLog.d("startAudio: mMediaPlayer == null || getActivity() == null");
            }
        }
    }

    /**
     * Waits 1000 ms, then turns the speaker meter on at 0, enables the visualizer and starts
     * playback. An IllegalStateException, for example after the player was reset during the wait,
     * is only printed.
     */
    private void activateAudioVisualizer(final MediaPlayer mediaPlayer) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setVolume(0, -1);
                if (mAudioVisualizer != null) {
                    mAudioVisualizer.setEnabled(true);
                }
                try {
                    mediaPlayer.start();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * reset after stop returns the player to its idle state, ready for the next setDataSource.
     */
    void stopQuestionAudio() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
        }
    }

    /**
     * Max and progress are set right away; only the visibility change is posted to the UI thread.
     */
    void showTimeBar(int time) {
        mTimerBar.setMax(time);
        mTimerBar.setProgress(time);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTimerView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    void hideTimeBar() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTimerView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Plays the beep on its own short-lived player. Recording starts only after the beep
     * completes, and that player is released in the same callback.
     */
    void ringBeep() {
        if (getActivity() == null || isDetached()) {
            return;
        }

        MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), R.raw.beep3);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                setTrainingState(recordingAnswer);
            }
        });
        mediaPlayer.start();
    }

    /**
     * On the result of the last question Next stays hidden, because onPushBackKey then uploads and
     * leaves; in every other case it is enabled and shown.
     */
    void showNextButton() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mTrainingState instanceof ShowResult && !hasNextQuestion()) {
                        mNextButton.setEnabled(false);
                        mNextButton.setVisibility(View.GONE);
                    } else {
                        mNextButton.setEnabled(true);
                        mNextButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    void hideNextButton() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mNextButton.setEnabled(false);
                    mNextButton.setVisibility(View.GONE);
                }
            });
        }
    }

    void showSkipButton() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSkipButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    void hideSkipButton() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSkipButton.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Lights the microphone icon and enables its meter; hideMic also sets its progress to 0.
     */
    void showMic() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRecordIcon.setSelected(true);
                    mRecordVolume.setEnabled(true);
                }
            });
        }
    }

    void hideMic() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRecordIcon.setSelected(false);
                    mRecordVolume.setEnabled(false);
                    mRecordVolume.setProgress(0);
                }
            });
        }
    }

    /**
     * Lights the speaker icon and enables its meter; hideSpeaker also sets its progress to 0.
     */
    void showSpeaker() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAudioIcon.setSelected(true);
                    mAudioVolume.setEnabled(true);
                }
            });
        }
    }

    void hideSpeaker() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAudioIcon.setSelected(false);
                    mAudioVolume.setEnabled(false);
                    mAudioVolume.setProgress(0);
                }
            });
        }
    }

    boolean hasNextQuestion() {
        return mDataManager.hasNextQuestion();
    }

    private boolean isBackGround() {
        return mIsBackGround;
    }

    /**
     * Shows a short toast centred horizontally, offset 160 dp from the bottom of the screen.
     */
    void showStartRecordingMessage() {
        Toast mToast = Toast.makeText(getActivity(), R.string.dialog_monthly_test_start_recording, Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) ScreenUtils.dipToPixel(getActivity(), 160));
        mToast.show();
    }

    /**
     * Sets the timer view's selected state to red.
     */
    void changeTimeBarColor(boolean red) {
        mTimerView.setSelected(red);
    }

    /**
     * Turns both meters off using setVolume's -1 convention.
     */
    void resetVolumes() {
        setVolume(-1, -1);
    }

}
