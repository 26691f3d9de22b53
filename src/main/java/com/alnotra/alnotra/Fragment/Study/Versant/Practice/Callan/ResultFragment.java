/*
 * Shows the scored result of one Callan speaking question inside a parent CallanTrainingFragment,
 * which getParentFragment() is cast to for loading, navigation and sending data. updateResult
 * reads the previous question and the current result from the shared CallanTrainingDataManager
 * singleton. It fills the header, picks the navigation buttons and loads audio, then rebuilds two
 * WrapLayouts by walking the scored words across the question text and then the answer text.
 * playerOne streams the model question or answer URL on demand, and playerTwo holds the user's
 * recording. Navigation clicks stop and reset both players before handing control to the parent,
 * and onDetach releases them.
 */
package com.alnotra.alnotra.Fragment.Study.Versant.Practice.Callan;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.CustomView.WrapLayout;
import com.alnotra.alnotra.DataManager.CallanTrainingDataManager;
import com.alnotra.alnotra.Fragment.Study.Versant.Practice.AfterSendDataCommand;
import com.alnotra.alnotra.Fragment.Study.Versant.Practice.SpeakingTrainingResult;
import com.alnotra.alnotra.Model.SpeakingTraining.CallanQuestion;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingResultModel;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.TextUtils;

import java.io.IOException;

public class ResultFragment extends SpeakingTrainingResult {
    private View                    mParentView;
    /**
     * Singleton shared with the parent; every value shown here, and the word matching helpers,
     * come from its current state.
     */
    private CallanTrainingDataManager mDataManager = CallanTrainingDataManager.getInstance();
    private LayoutInflater          mInflater;

    private WrapLayout              mWordDetailLayoutAnswer;
    private WrapLayout              mWordDetailLayoutQuestion;
    private TextView                mTotalScoreView;
    private TextView                mPpNumberView;
    private TextView                mQuestionNumberView;
    private TextView                mQuestionTotalView;
    private View                    mSelfAudioButton;
    private TextView                mQuestionAudioButton;
    private TextView                mAnswerAudioButton;
    private TextView                mNextQuestionButton;
    private TextView                mNextPpButton;
    private TextView                mFinishButton;
    private ScrollView              mScrollView;

    /**
     * Streams the model audio from mQuestionAudioUrl or mAnswerAudioUrl and is reset before each
     * new source in startAudio.
     */
    private MediaPlayer             playerOne;
    /**
     * Plays the user's own recording, prepared once per result in setAudio; finishAudio sets it to
     * null, which the null checks below allow for.
     */
    private MediaPlayer             playerTwo;

    private String                  mQuestionAudioUrl;
    private String                  mAnswerAudioUrl;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_callan_training_read_result, container, false);

        mInflater = inflater;
        initView(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initView(View view) {

        mParentView = view;
        mPpNumberView = view.findViewById(R.id.callan_answer_textView_pp_number);
        mQuestionNumberView = view.findViewById(R.id.callan_answer_textView_question_number);
        mQuestionTotalView = view.findViewById(R.id.callan_answer_textView_question_total);
        mScrollView = view.findViewById(R.id.result_scrollveiw);
        mTotalScoreView = view.findViewById(R.id.versant_practice_result_text_totalScore);
        mWordDetailLayoutQuestion = view.findViewById(R.id.callan_result_layout_wordDetail_question);
        mWordDetailLayoutAnswer = view.findViewById(R.id.callan_result_layout_wordDetail_answer);
        mSelfAudioButton = view.findViewById(R.id.callan_result_button_selfAudio);
        mQuestionAudioButton = view.findViewById(R.id.callan_result_button_question_Audio);
        mAnswerAudioButton = view.findViewById(R.id.callan_result_button_answer_Audio);
        mNextQuestionButton = view.findViewById(R.id.callan_training_button_next);
        mNextPpButton = view.findViewById(R.id.callan_training_button_next_pp);
        mFinishButton = view.findViewById(R.id.callan_training_button_finish);

        mQuestionAudioButton.setText(TextUtils.addUnderLine(
                getString(R.string.speaking_training_result_button_model)));
        mAnswerAudioButton.setText(TextUtils.addUnderLine(
                getString(R.string.speaking_training_result_button_model)));

        mFinishButton.setText(TextUtils.addUnderLine(
                getString(R.string.versant_monthly_advanced_button_cancel)));

        // Both players start in the Idle state, so setAudio can give playerTwo its source on the
        // first result without a reset.
        playerOne = new MediaPlayer();
        playerTwo = new MediaPlayer();

        mQuestionAudioButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button is disabled for 3000 ms to block repeated taps; the no-argument
                // Handler posts the re-enable to the looper of the thread running this click
                // handler.
                mQuestionAudioButton.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mQuestionAudioButton.setEnabled(true);
                    }
                }, 3000);
                startAudio(mQuestionAudioUrl);
            }
        });

        mAnswerAudioButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mAnswerAudioButton.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mAnswerAudioButton.setEnabled(true);
                    }
                }, 3000);
                startAudio(mAnswerAudioUrl);
            }
        });

        mSelfAudioButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mSelfAudioButton.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mSelfAudioButton.setEnabled(true);
                    }
                }, 3000);

                // playerTwo was prepared synchronously in setAudio, so start can run at once;
                // after stopAudio pauses it, start resumes from the paused point.
                if (playerTwo != null) {
                    playerTwo.start();
                }
            }
        });

        mNextQuestionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Disabled so a second tap cannot call goNext twice, and updateButton enables it
                // again for the next result. Resetting both players returns playerTwo to Idle, so
                // the next setAudio can give it a new recording. The cast requires the parent to
                // be a CallanTrainingFragment.
                mNextQuestionButton.setEnabled(false);
                stopAudio();
                resetAudio();
                if (getParentFragment() != null)
                    ((CallanTrainingFragment) getParentFragment()).goNext();
            }
        });

        mNextPpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mNextPpButton.setEnabled(false);
                stopAudio();
                resetAudio();
                // sendFinishData receives this command together with 0; when its execute runs it
                // checks the parent again and asks it to fetch the next pp.
                AfterSendDataCommand nextPpCommand = new AfterSendDataCommand() {
                    @Override
                    public void execute() {
                        if (getParentFragment() != null) {
                            ((CallanTrainingFragment) getParentFragment()).fetchNextPp();
                        }
                    }
                };
                if (getParentFragment() != null) {
                    ((CallanTrainingFragment) getParentFragment()).sendFinishData(nextPpCommand, 0);
                }
            }
        });

        mFinishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Same order as the next pp button: disable, stop and reset audio, then pass
                // sendFinishData a command whose execute calls the parent's finish.
                mFinishButton.setEnabled(false);
                stopAudio();
                resetAudio();
                AfterSendDataCommand finishCommand = new AfterSendDataCommand() {
                    @Override
                    public void execute() {
                        if (getParentFragment() != null) {
                            ((CallanTrainingFragment) getParentFragment()).finish();
                        }
                    }
                };
                if (getParentFragment() != null) {
                    ((CallanTrainingFragment) getParentFragment()).sendFinishData(finishCommand, 0);
                }
            }
        });
    }

    @Override
    public void updateResult() {
        // The loading view stays up for the whole rebuild and is dismissed on both exits, the
        // early return and the end of the method.
        if (getParentFragment() != null)
            ((CallanTrainingFragment) getParentFragment()).showLoadingView();

        // The question just answered comes from getPrevQuestion; without it or a result nothing is
        // redrawn and the views keep their old content.
        CallanQuestion currentQuestion = mDataManager.getPrevQuestion();
        SpeakingTrainingResultModel currentResultModel = mDataManager.getCurrentResult();
        if(currentQuestion == null || currentResultModel == null) {
            if (getParentFragment() != null)
                ((CallanTrainingFragment) getParentFragment()).dismissLoadingView();
            return;
        }

        // Each result starts at the top, not where the previous one was scrolled.
        mScrollView.scrollTo(0, 0);

        updateButton();
        setAudio(currentQuestion,
                currentResultModel);
        // getCurrentQuestionNum is zero-based, so index 2 of a 10 question list shows 3 and /10;
        // ppNumber is the number stored on the chosen pp entry, not its list index.
        int ppNumber = mDataManager.getPpList().get(mDataManager.getChoicePpNum()).getNumber();
        int currentQuestionNum = mDataManager.getCurrentQuestionNum() + 1;
        int totalQuestionNum = mDataManager.getQuestionList().size();

        mPpNumberView.setText("pp" + ppNumber);
        mQuestionNumberView.setText(String.valueOf(currentQuestionNum));
        mQuestionTotalView.setText("/" + totalQuestionNum);

        // The overall score becomes a judge code and then the sentence shown; the same score is
        // also passed to setScoreValuation.
        mTotalScoreView.setText(mDataManager.convertJudeSentence(
                mDataManager.getJudgeCode(currentResultModel.getOverall())));
        mDataManager.setScoreValuation(currentResultModel.getOverall());
        mWordDetailLayoutQuestion.removeAllViews();
        mWordDetailLayoutAnswer.removeAllViews();

        // targetLayout and remainText move together: they start on the question text and switch
        // once, to the answer layout and answer text.
        WrapLayout targetLayout = mWordDetailLayoutQuestion;
        String remainText = currentQuestion.getQuestionText();
        // combineText loses each scored word as it is consumed, and getDisplayWord receives the
        // result word together with what is left of it.
        String combineText = mDataManager.getChivoxWordText();

        int counter = 0;
        // counter is not a plain loop index: a failed match in the question layout leaves it
        // unchanged, so the same word is retried against the answer, and a matched word advances
        // it by 1 plus getSkipCount.
        while (counter < currentResultModel.getWords().size()) {
            String resultWord = currentResultModel.getWords().get(counter).getWord();
            String displayWord = getDisplayWord(resultWord,combineText);

            Log.d("callan counter:", counter + "");
            Log.d("callan displayWord:", displayWord + "");
            Log.d("callan resultWord:", resultWord + "");
            Log.d("callan combineText:", combineText + "");
            Log.d("callan remainText:", remainText + "");
            // Matching is against lowercased text, so a displayWord with capitals cannot be found;
            // index is where the word starts in what is left of the current text.
            int index = remainText.toLowerCase().indexOf(displayWord);
            // A word missing from the question ends the question part: the whole rest of the
            // question is added as one black chunk with a zero-width icon, and matching moves to
            // the answer text.
            if(index < 0 && targetLayout == mWordDetailLayoutQuestion){
                View view = mInflater.inflate(R.layout.view_versant_practice_result_word, targetLayout, false);
                TextView textView = view.findViewById(R.id.versant_result_text_word);
                ImageView imageView = view.findViewById(R.id.versant_result_image_pop);

                textView.setText(remainText);
                textView.setTextColor(getResources().getColor(R.color.common_black));
                imageView.setImageResource(R.drawable.pop_versant_good);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                layoutParams.width = 0;
                imageView.setLayoutParams(layoutParams);
                targetLayout.addView(view);
                targetLayout = mWordDetailLayoutAnswer;
                remainText = currentQuestion.getAnswerText();
            }else{
                // Above 0, the text before the word becomes its own unscored black chunk;
                // remaining " it a pen?" with word "it" gives index 1, a chunk " " and remaining
                // "it a pen?".
                if(index > 0){ //スペースやクオートが含まれるとこまる。。。
                    View view = mInflater.inflate(R.layout.view_versant_practice_result_word, targetLayout, false);
                    TextView textView = view.findViewById(R.id.versant_result_text_word);
                    ImageView imageView = view.findViewById(R.id.versant_result_image_pop);

                    DebugLog.d("space text:" + remainText.substring(0,index));
                    textView.setText(remainText.substring(0,index));
                    textView.setTextColor(getResources().getColor(R.color.common_black));
                    imageView.setImageResource(R.drawable.pop_versant_good);

                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    layoutParams.width = 0;
                    imageView.setLayoutParams(layoutParams);
                    targetLayout.addView(view);
                    remainText= remainText.substring(index);
                    DebugLog.d("space nokori text:" + remainText);
                }
                // The scored chunk is cut from remainText, not taken from displayWord, so the
                // original capitals stay, and it is shorter when less text is left. In the answer
                // layout an unmatched word (index -1) also lands here and takes the next
                // characters as they are.
                View view = mInflater.inflate(R.layout.view_versant_practice_result_word, targetLayout, false);
                TextView textView = view.findViewById(R.id.versant_result_text_word);
                ImageView imageView = view.findViewById(R.id.versant_result_image_pop);

                if(remainText.length()<displayWord.length()){
                    textView.setText(remainText);
                }else{
                    textView.setText(remainText.substring(0, displayWord.length()));
                }

                Log.d("callan score:",displayWord+" "+getWordScore(displayWord, counter));
                // Color follows the chosen stage's thresholds: above getWordPointO is good, below
                // getWordPointX is bad with the bad icon, and a score between them or equal to
                // either is black with the icon squeezed to zero width.
                if (getWordScore(displayWord, counter) > mDataManager.getStageList().get(mDataManager.getChoiceStage()).getWordPointO()) {
                    textView.setTextColor(getResources().getColor(R.color.text_versant_result_good));
                    imageView.setImageResource(R.drawable.pop_versant_good);

                } else if (getWordScore(displayWord, counter) < mDataManager.getStageList().get(mDataManager.getChoiceStage()).getWordPointX()){
                    textView.setTextColor(getResources().getColor(R.color.text_versant_result_bad));
                    imageView.setImageResource(R.drawable.pop_versant_bad);
                }else{
                    textView.setTextColor(getResources().getColor(R.color.common_black));
                    imageView.setImageResource(R.drawable.pop_versant_good);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    layoutParams.width = 0;
                    imageView.setLayoutParams(layoutParams);
                }
                targetLayout.addView(view);

                // remainText drops the chunk just shown; when the word is as long as the rest or
                // longer, it becomes empty instead of throwing.
                if(displayWord.length() < remainText.length()){
                    remainText = remainText.substring(displayWord.length());
                }else{
                    remainText = remainText.substring(remainText.length());
                }
                String scoreWord = getScoreWord(displayWord, counter);
                // replaceFirst treats scoreWord as a regular expression; the first match is
                // removed and the rest trimmed, so the next getDisplayWord call sees only unscored
                // words.
                combineText = combineText.replaceFirst(scoreWord, "").trim();
                counter = counter+1;
                // One displayed word can stand for several scored entries: with a skip count of 2,
                // counter goes from 3 to 6.
                counter = counter + getSkipCount(displayWord);
                DebugLog.d("nokori text:" + remainText);
            }

        }
        // Whatever text is left after the last word, possibly empty, is added unscored to the
        // current layout; if no word failed in the question, the answer layout stays empty.
        View view = mInflater.inflate(R.layout.view_versant_practice_result_word, targetLayout, false);
        TextView textView = view.findViewById(R.id.versant_result_text_word);
        ImageView imageView = view.findViewById(R.id.versant_result_image_pop);

        textView.setText(remainText);
        textView.setTextColor(getResources().getColor(R.color.common_black));
        imageView.setImageResource(R.drawable.pop_versant_good);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.width = 0;
        imageView.setLayoutParams(layoutParams);
        targetLayout.addView(view);

        if (getParentFragment() != null) {
            ((CallanTrainingFragment) getParentFragment()).dismissLoadingView();
        }
    }

    /**
     * Click handlers disable their own button, so all are enabled first. With a question left only
     * the next question button shows; otherwise finish shows, and the next pp button appears when
     * hasNextPp, labelled with the number of the entry after the chosen one.
     */
    private void updateButton() {
        mSelfAudioButton.setEnabled(true);
        mQuestionAudioButton.setEnabled(true);
        mAnswerAudioButton.setEnabled(true);
        mFinishButton.setEnabled(true);
        mNextPpButton.setEnabled(true);
        mNextQuestionButton.setEnabled(true);
        if (mDataManager.hasNextQuestion()) {

            mFinishButton.setVisibility(View.GONE);
            mNextPpButton.setVisibility(View.GONE);
            mNextQuestionButton.setVisibility(View.VISIBLE);
        } else {

            mFinishButton.setVisibility(View.VISIBLE);
            mNextQuestionButton.setVisibility(View.GONE);

            if (mDataManager.hasNextPp()) {
                mNextPpButton.setText(getString(R.string.callan_training_next_pp_button,
                        mDataManager.getPpList().get(mDataManager.getChoicePpNum() + 1).getNumber()));
                mNextPpButton.setVisibility(View.VISIBLE);
            } else {
                mNextPpButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * reset puts playerOne in Idle so a new URL can be set. prepareAsync loads in the background,
     * and start runs in the prepared listener once loading finishes. On IOException the trace is
     * printed and nothing plays.
     */
    private void startAudio(String audioUrl) {
        // stopAudio first pauses the recording, so the two players do not play over each other.
        stopAudio();

        playerOne.reset();

        try {
            playerOne.setDataSource(audioUrl);
            playerOne.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            playerOne.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The URLs are only stored for later taps; the recording is prepared synchronously from its
     * file path, and an IOException is printed and leaves playerTwo unprepared.
     */
    private void setAudio(CallanQuestion question, SpeakingTrainingResultModel resultModel) {
        mQuestionAudioUrl = question.getQuestionAudioUrl();
        mAnswerAudioUrl = question.getAnswerAudioUrl();

        try {
            if (playerTwo != null) {
                playerTwo.setDataSource(resultModel.getRecordFile().getPath());
                playerTwo.prepare();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases both players and drops the references; called from onDetach, after which both
     * player fields are null.
     */
    private void finishAudio() {
        playerOne.release();
        playerTwo.release();
        playerTwo = null;
        playerOne = null;
    }

    /**
     * Returns both players to Idle so new sources can be set; the navigation handlers call
     * stopAudio just before it.
     */
    private void resetAudio() {
        playerOne.reset();
        playerTwo.reset();
    }

    private void stopAudio() {
        // stop or pause is called only while playing. A player that was never prepared is left
        // untouched here. playerTwo is paused so it stays prepared for the own-audio button.
        if (playerOne.isPlaying()) {
            playerOne.stop();
        }
        if (playerTwo.isPlaying()) {
            playerTwo.pause();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        finishAudio();
    }

    /**
     * Thin wrappers pass straight to the data manager; count is the scored word index counter from
     * updateResult.
     */
    private String getScoreWord(String word, int count){
        return mDataManager.getScoreWord(word, count);
    }

    private String getDisplayWord(String word, String text){
        return mDataManager.getDisplayWord(word, text);
    }

    private int getWordScore(String word, int count){
        return mDataManager.getWordScore(word, count);
    }

    private int getSkipCount(String word){
        return mDataManager.getScoreWordsCount(word);
    }
}
