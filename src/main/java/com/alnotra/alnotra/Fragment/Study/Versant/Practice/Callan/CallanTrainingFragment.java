/*
 * Runs a spoken-answer practice screen: it hosts a question page and a result page as child
 * fragments, creates a cloud scoring engine, records the learner's spoken answer after a beep and
 * scores it against reference text built from the current question and answer. Scores are stored
 * in the shared CallanTrainingDataManager singleton, which also holds the current question number
 * read by most methods here. Flow between pages is driven by ShowQuestion and ShowResult state
 * objects: setTrainingState runs a state, and goNext forwards to whichever state is current. When
 * the learner leaves, stored results are sent to the server with retries before the host activity
 * closes.
 */
package com.alnotra.alnotra.Fragment.Study.Versant.Practice.Callan;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.chivox.aiengine.AudioSrc;
import com.chivox.aiengine.Engine;
import com.chivox.aiengine.EvalResult;
import com.chivox.aiengine.EvalResultListener;
import com.chivox.aiengine.RetValue;
import com.alnotra.alnotra.Activity.SpeakingTest.SpeakingTrainingActivity;
import com.alnotra.alnotra.DataManager.CallanTrainingDataManager;
import com.alnotra.alnotra.DataManager.DataManagerCallback;
import com.alnotra.alnotra.Dialog.SpeakingTrainingCommonDialog;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Study.Versant.Practice.AIEngineHelper;
import com.alnotra.alnotra.Fragment.Study.Versant.Practice.AfterSendDataCommand;
import com.alnotra.alnotra.Fragment.Study.Versant.Practice.SpeakingTrainingState;
import com.alnotra.alnotra.Model.SpeakingTraining.CallanQuestion;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingQuestion;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingResultFormat1;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Network.SocketManager;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.ScreenUtils;

import java.io.File;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ShowQuestion and ShowResult states are built with a reference to this fragment, so they can
 * reach its package-private methods such as goNext, ringBeep, stopRecord and the page show and
 * hide helpers.
 */
public class CallanTrainingFragment extends CustomFragment {

    private View mTimerView;
    private ProgressBar mTimerBar;
    private FrameLayout mQuestionContainer;
    private FrameLayout mResultContainer;
    private View mLoadingView;

    private QuestionFragment mQuestionFragment;
    private ResultFragment mResultFragment;

    /**
     * Set to true when the result page starts sliding in, and back to false when either hide
     * animation ends.
     */
    private boolean mIsInTransition = false;

    /**
     * Each state object is created once and reused; setTrainingState switches which one is current
     * instead of building new instances.
     */
    ShowQuestion showQuestion = new ShowQuestion(this);
    ShowResult showResult = new ShowResult(this);

    private CallanTrainingDataManager mDataManager;

    /**
     * Set to true in onStop and to false in onStart, and read through isBackGround.
     */
    private boolean mIsBackGround = false;

    private SpeakingTrainingState mTrainingState;

    private Engine mEngine;

    /**
     * Holds the timer bar progress across a pause; the initial value is applied on the first
     * onResume, before any onPause has stored a real one.
     */
    private int mTimebarProgress = 100000;

    @Override
    protected View initViews(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_callan_training, vg, false);
        mDataManager = CallanTrainingDataManager.getInstance();
        mLoadingView = view.findViewById(R.id.monthly_test_view_loading);

        mQuestionContainer = view.findViewById(R.id.monthly_test_layout_container_question);
        mResultContainer = view.findViewById(R.id.monthly_test_layout_container_result);
        mTimerView = view.findViewById(R.id.tryout_layout_timer);
        mTimerBar = view.findViewById(R.id.tryout_progressBar_timer);

        // Both child fragments must exist before initFragments adds them to their containers.
        mQuestionFragment = new QuestionFragment();
        mResultFragment = new ResultFragment();

        // Stays null until the asynchronous create callback succeeds; startRecord returns without
        // recording while it is null.
        mEngine = null;

        initFragments();
        initChivox();
        // The first state runs right away, even if engine creation has not finished yet.
        setTrainingState(showQuestion);

        return view;
    }

    //ステートのセットと実行
    void setTrainingState(SpeakingTrainingState speakingTrainingState) {
        // The field is assigned before execute, so a goNext call made during execute is routed to
        // the new state.
        mTrainingState = speakingTrainingState;
        mTrainingState.execute();
    }

    //ステート毎に遷移
    void goNext() {
        // Does nothing when no state has been set yet, because instanceof is false for null.
        if(mTrainingState instanceof ShowQuestion){
            showQuestion.goNext();
        }else if(mTrainingState instanceof ShowResult) {
            showResult.goNext();
        }
    }

    @Override
    protected void initActionBar(ViewGroup vg) {
        super.initActionBar(vg);

        if (vg != null) {
            mActionBarTitleView.setText(mDataManager.getTitle(getActivity()));
            mActionBarBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onPushBackKey();
                }
            });
        }
    }


    /**
     * Both children are added once; switching pages afterwards only changes container visibility,
     * so the question page starts visible and the result page hidden.
     */
    private void initFragments() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        //fragment表示
        transaction.add(R.id.monthly_test_layout_container_question, mQuestionFragment);
        transaction.add(R.id.monthly_test_layout_container_result, mResultFragment);
        transaction.commit();

        mQuestionContainer.setVisibility(View.VISIBLE);
        mResultContainer.setVisibility(View.GONE);
    }

    private void initChivox() {
        //assetsのaiengine.provisionを取得
        String provisionPath = AIEngineHelper.extractResourceOnce(getActivity().getApplicationContext(), "aiengine.provision", false);
        final JSONObject engineConfig = new JSONObject();
        try {
            engineConfig.put("appKey", AlnoTraApplication.getChivoxAppKey());
            engineConfig.put("secretKey", AlnoTraApplication.getChivoxSecretKey());
            engineConfig.put("provision", provisionPath);

            final JSONObject cloud = new JSONObject();
            cloud.put("enable", 1);

            engineConfig.put("cloud", cloud);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Engine.create(getContext(), engineConfig, new Engine.CreateCallback() {
            @Override
            public void onSuccess(Engine engin) {
                DebugLog.d("chivox engine create success");
                mEngine = engin;
            }

            @Override
            public void onFail(final RetValue ret) {
                DebugLog.d("chivox engine create error!!: " + ret.error);
                onErrorRecording(ret.errId, ret.error);
            }
        });
    }

    private void startRecord() {
        // Returns silently when the fragment is not attached or the engine is not ready yet, so a
        // beep can end with no recording at all.
        if (getActivity() == null || isDetached() || mEngine == null) {
            return;
        }

        final int questionNumber = mDataManager.getCurrentQuestionNum();

        CallanQuestion question = mDataManager.getQuestion(questionNumber);



        if(question == null){
            return;
        }

        // For both the question and the answer, the scoring text is used unless it is the literal
        // string "null", in which case the display text is used. For example, a question scoring
        // text of "null", a question text of "What is this?" and an answer scoring text of "It is
        // a pen" give "What is this? It is a pen".
        String refText = (question.getQuestionScoringText().equals("null") ? question.getQuestionText() : question.getQuestionScoringText())
                + " " + (question.getAnswerScoringText().equals("null") ? question.getAnswerText() : question.getAnswerScoringText());

        final JSONObject cfg = new JSONObject();
        try {
            cfg.put("coreProvideType", "cloud");
            cfg.put("soundIntensityEnable", 1);

            final JSONObject app = new JSONObject();
            app.put("userId", "this-is-userid");
            cfg.put("app", app);

            // Mono 16-bit audio at 16000 Hz; the recorder settings below use the same sample size
            // and rate.
            final JSONObject audio = new JSONObject();
            audio.put("audioType", "wav");
            audio.put("channel", 1);
            audio.put("sampleBytes", 2);
            audio.put("sampleRate", 16000);
            cfg.put("audio", audio);

            final JSONObject request = new JSONObject();
            // Asks the cloud service for sentence scoring against refText, with detailed results
            // and a URL for the uploaded audio.
            request.put("coreType", "en.sent.score");
            request.put("accent", 1);
            request.put("precision", 1);
            request.put("refText", refText);
            request.put("rank", 100);
            request.put("attachAudioUrl", 1);


            final JSONObject result = new JSONObject();
            result.put("use_details", 1);

            request.put("result", result);

            cfg.put("request", request);

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }


        final AudioSrc.InnerRecorder innerRecorder = new AudioSrc.InnerRecorder();
        innerRecorder.recordParam.sampleBytes = 2;
        innerRecorder.recordParam.sampleRate = 16000;
        // WAVファイルを保存する場合の例
        File saveFile = new File(getAviFile(getContext()));

        Log.e("alnotra","file" + saveFile);
        innerRecorder.recordParam.saveFile = saveFile;
        innerRecorder.recordParam.saveFile = saveFile;
        // 保存されるrecordFileに含まれる音声の長さをミリ秒で指定します。
        innerRecorder.recordParam.duration = 39000;


        final StringBuilder errorBuilder = new StringBuilder();
        // Scoring results and errors arrive through this listener. A non-zero errId in the
        // returned value means the start itself was refused.
        final RetValue ret = mEngine.start(getContext(), innerRecorder, errorBuilder, cfg, new EvalResultListener() {
            @Override
            public void onVad(String recordId, EvalResult evalResult) {
            }

            @Override
            public void onBinResult(String s, EvalResult evalResult) {
            }

            @Override
            public void onSoundIntensity(String recordId, EvalResult evalResult) {
            }

            @Override
            public void onEvalResult(String recordId, EvalResult evalResult) {
                DebugLog.d("chivox jsonResult->" + evalResult.text() + " recordFile->" + evalResult.recFilePath());
                JSONObject result = null;
                try {
                    // If the text is not valid JSON, the stack trace is printed and the callback
                    // returns below without storing a result or showing a dialog.
                    result = new JSONObject(evalResult.text());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (result == null) {
                    return;
                }

                //成功
                if(evalResult.recFilePath() != null){
                    onFinishScoring(result,new File(evalResult.recFilePath()));
                }else{
                    String message = "errorMessage";
                    onErrorRecording(0, message);
                }
            }

            @Override
            //録音中のエラー
            public void onError(String recordId, EvalResult evalResult) {
                DebugLog.e("chivox errorMsg->" + evalResult.text());
                // Cancels the evaluation and closes the host activity without showing a dialog.
                mEngine.cancel();
                finish();
            }

            @Override
            public void onOther(String recordId, EvalResult evalResult) {
            }
        });

        if (ret.errId != 0) {
            onErrorRecording(ret.errId, ret.error);
        }
    }

    /**
     * Saves the score together with the recorded file under the current question number, then
     * refreshes the result page and reveals the next button on the main thread.
     */
    private void onFinishScoring(JSONObject result, File file) {
        final int questionNum = mDataManager.getCurrentQuestionNum();
        final SpeakingTrainingResultFormat1 trainingResult = new SpeakingTrainingResultFormat1(result, file, questionNum);
        mDataManager.addResult(trainingResult);

        if (getActivity() != null) {
            //結果を更新して次へボタンを表示
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SocketManager.getInstance().disconnectTryout();
                    mResultFragment.updateResult();
                    mQuestionFragment.showNextButton();
                }
            });
        }
    }

    /**
     * Does nothing while the host is missing or paused. Otherwise it asks the activity to finish
     * first and then posts an error dialog to the main thread.
     */
    private void onErrorRecording(final int errorId, final String errorMessage) {
        if (getCustomActivity() == null || getCustomActivity().isPaused()) {
            return;
        }
        finish();

        // ui-thread
        getCustomActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the activity may pause between posting the runnable and
                // running it.
                if (!getCustomActivity().isPaused()) {
                    // Error id 41030 stops the engine and shows a dedicated recording-error
                    // message. Every other id shows a general message formatted with the id and
                    // the engine's text.
                    if (errorId == 41030)  {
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
                                .setMessage(getString(R.string.tryout_dialog_error_common, errorId, errorMessage))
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
     * Ends the current capture so the engine can return its result. It always shows the next
     * button, whether or not an engine exists.
     */
    void stopRecord() {
        if (mEngine != null) {
            mEngine.stop();
        }

        mQuestionFragment.showNextButton();
    }

    private void onRecordFailed() {
        if (mEngine != null) {
            mEngine.stop();
        }
    }

    CallanQuestion getQuestion() {
        return mDataManager.getQuestion(mDataManager.getCurrentQuestionNum());
    }

    String getQuestionAudioUrl(SpeakingTrainingQuestion question){
        return mDataManager.getQuestion(mDataManager.getCurrentQuestionNum()).getQuestionAudioUrl();
    }

    @Override
    public void onStart() {
        super.onStart();
        mIsBackGround = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves how far the timer bar had moved so onResume can put it back.
        mTimebarProgress = mTimerBar.getProgress();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the saved progress, or 100000 if no pause has happened yet.
        mTimerBar.setProgress(mTimebarProgress);

        //ローディング消す
        dismissLoadingView();
    }

    @Override
    public void onStop() {
        super.onStop();
        mIsBackGround = true;
        //録音を停止
        stopRecord();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the engine when the fragment leaves its activity, so the next screen has to
        // create a new engine.
        if (mEngine != null) {
            mEngine.destroy();
        }

    }

    //現在の問題番号を返す
    private int getQuestionNum() {
        return mDataManager.getCurrentQuestionNum();
    }

    //問題セット
    void setQuestionContents() {
        // Skipped when the child fragment is not attached yet, so the question is not pushed into
        // a fragment without a view.
        if (mQuestionFragment.isAdded()) {
            mQuestionFragment.setQuestion();
        }
    }

    //ローディング画面を表示
    void showLoadingView() {
        // Both loading helpers do nothing when detached, and they post the change to the main
        // thread so they can be called from network callbacks.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLoadingView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    //ローディング画面を終了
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

    //次のPpの問題を取得
    void fetchNextPp() {
        // The data manager moves to the next Pp before fetching, so the fetch loads the questions
        // for that new Pp.
        mDataManager.setNextPp();

        mDataManager.fetchQuestions(getCustomActivity().getNetworkHelper(), new DataManagerCallback() {
            @Override
            public void finish() {
                // After a successful load, the start dialog is shown again for the new set. A
                // failed load closes the activity.
                retry();
            }

            @Override
            public void error(String code, String message) {
                CallanTrainingFragment.this.finish();
            }
        });
    }

    //終了ボタンのダイアログ
    private void showQuitDialog() {
        if (getActivity() == null || isDetached()) {
            return;
        }

        SpeakingTrainingCommonDialog dialog = new SpeakingTrainingCommonDialog();
        dialog.setArguments(SpeakingTrainingCommonDialog.createArguments(
                getString(R.string.speaking_training_modal_end_title),
                getString(R.string.callan_training_stop_dialog_description),
                getString(R.string.versant_monthly_exit_button_ok),
                getString(R.string.common_cancel),
                true
        ));
        dialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only button index 0 sends the results; cancel just dismisses the dialog. A null
                // command means the activity closes once sending succeeds.
                if (getActivity() != null) {
                    if (which == 0) {
                        sendFinishData(null, 0);
                    }
                }
            }
        });
        dialog.show(getChildFragmentManager(), "quit");
    }

    //開始ダイアログを表示
    void retry() {
        // The host activity must be a SpeakingTrainingActivity, or the cast fails.
        mDataManager.showStartDialog((SpeakingTrainingActivity) getActivity(), getActivity().getSupportFragmentManager());
    }

    //結果データの送信、10回再送しても失敗したら終わる
    void sendFinishData(final AfterSendDataCommand command, final int sendCount) {
        //dataManagerに結果が無い場合はそのまま終わる
        if (mDataManager.hasResult() == false) {
            finish();
            return;
        }

        // Only the first attempt shows the loading view. Retries recurse with a higher count and
        // reuse the view that is already visible.
        if (sendCount == 0) {
            showLoadingView();
        }

        //サーバーに結果を送信
        mDataManager.sendResult(getCustomActivity().getNetworkHelper(), new DataManagerCallback() {
            @Override
            public void finish() {
                // After a successful send, the caller's command runs if one was given. Otherwise
                // the host activity closes.
                if (command != null) {
                    command.execute();
                } else {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }

            @Override
            public void error(final String code, final String message) {
                // Attempts are counted from 0. The call with count 10 is the eleventh attempt, and
                // if it fails the activity closes without a further retry.
                if (sendCount > 9) {

                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    sendFinishData(command, sendCount + 1);
                }
            }
        });
    }

    void finish() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }


    //QuestionFragmentを表示
    void showQuestionPage() {
        // Throws if the fragment has no activity. The visibility change is posted to the main
        // thread, while the animation is started directly on the container.
        Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mQuestionContainer.setVisibility(View.VISIBLE);
            }
        });

        Animation showNext = AnimationUtils.loadAnimation(getActivity(), R.anim.button_pager_next_show);
        //animation
        mQuestionContainer.startAnimation(showNext);
    }


    //QuestionFragmentを非表示
    void hideQuestionPage() {

        // The container is hidden only when the slide-out animation ends, so it stays visible
        // while it animates.
        Animation hidePrev = AnimationUtils.loadAnimation(getActivity(), R.anim.button_pager_prev_hide);
        hidePrev.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mQuestionContainer.setVisibility(View.GONE);

                    }
                });
                mIsInTransition = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        //animation
        mQuestionContainer.startAnimation(hidePrev);
    }

    //ResultFragmentを表示
    void showResultPage() {
        // Unlike the question-page helpers, this one returns quietly when there is no activity.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mResultContainer.setVisibility(View.VISIBLE);
            }
        });

        Animation showNext = AnimationUtils.loadAnimation(getActivity(), R.anim.button_pager_next_show);
        //animation
        mResultContainer.startAnimation(showNext);
        mIsInTransition = true;
    }

    //ResultFragmentを非表示
    void hideResultPage() {
        // isShown is true only when the container and all its ancestors are visible and attached,
        // so a hidden result page is not animated again.
        if (isResultPageShow()) {
            Animation hidePrev = AnimationUtils.loadAnimation(getActivity(), R.anim.button_pager_prev_hide);
            hidePrev.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Objects.requireNonNull(getActivity()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mResultContainer.setVisibility(View.GONE);

                        }
                    });
                    mIsInTransition = false;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });


            //animation
            mResultContainer.startAnimation(hidePrev);
        }
    }

    private boolean isResultPageShow() {
        return mResultContainer.isShown();
    }

    @Override
    public boolean onPushBackKey() {
        // On the last question's result page, the results are sent right away without asking. In
        // every other case the quit dialog is shown.
        if (!hasNextQuestion() && mTrainingState instanceof ShowResult) {
            sendFinishData(null, 0);
        }else{
            showQuitDialog();
        }
        // Always returns true, marking the back key as handled.
        return true;
    }

    //次の問題へ現在の問題のナンバーを+1する
    void incrementQuestionNum(){
        mDataManager.incrementQuestion();
    }

    //次の問題があるかどうか
    boolean hasNextQuestion(){
        return mDataManager.hasNextQuestion();
    }

    //fragmentがバックグランドにあるかどうかを返す
    private boolean isBackGround() {
        return mIsBackGround;
    }

    //録音開始のトーストを表示
    void showStartRecordingMessage() {
        Toast toast = Toast.makeText(getActivity(), R.string.dialog_monthly_test_start_recording, Toast.LENGTH_SHORT);
        // Places the toast at the bottom center, 160 dp above the edge, converted to pixels for
        // the current screen.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) (ScreenUtils.dipToPixel(getActivity(), 160)));
        toast.show();
    }

    void ringBeep() {
        if (getActivity() == null || isDetached()) {
            return;
        }


        // Recording starts only when the beep has finished, so the beep sound is not captured. The
        // player is released in the same callback, just before recording starts.
        MediaPlayer player = MediaPlayer.create(getActivity(), R.raw.beep3);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                startRecord();
            }
        });
        player.start();
    }

    private String getAviFile(Context context){
        // Builds the path of the recording file, test.wav, inside the directory chosen by
        // getFilesDir.
        return getFilesDir(context).getAbsolutePath() + "/test.wav";
    }

    /**
     * Uses the app folder on external storage when it is mounted and creates the folder if needed.
     * It falls back to the app's internal files directory when storage is not mounted or the
     * folder still does not exist.
     */
    public File getFilesDir (Context context) {
        File appFilesDir = null;
        String applicationPackage = context.getApplicationInfo().packageName;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // We can read and write the media
            appFilesDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + applicationPackage + "/files");

            if (!appFilesDir.exists()) {
                appFilesDir.mkdirs();
            }
        }

        if (appFilesDir == null || !appFilesDir.exists()) {
            // Load another directory, probably local memory
            appFilesDir = context.getFilesDir();
        }

        return appFilesDir;
    }
}
