/*
 * Shows the scored result of a read-aloud question by reading the previous question and the
 * current result from the shared SpeakingTrainingDataManager. It shows a judgement sentence for
 * the overall score, then rebuilds the question's English sentence as a row of word views, each
 * colored by that word's score against the chosen part's thresholds. Audio playback and all
 * navigation go through the parent fragment, cast to SpeakingTrainingFragment. Each navigation
 * button calls sendFinishData and hands it a command whose execute() performs the move.
 * updateResult relies on the views and inflater stored by onCreateView, and it returns without
 * changes when the previous question or the result is missing.
 */
package com.alnotra.alnotra.Fragment.Study.Versant.Practice;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alnotra.alnotra.CustomView.WrapLayout;
import com.alnotra.alnotra.DataManager.SpeakingTrainingDataManager;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingPart;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingProgress;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingQuestion;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingResultModel;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.TextUtils;

public class SpeakingTrainingReadingResultFragment extends SpeakingTrainingResult {

  private ScrollView mScrollView;
  private TextView mTotalScoreView;
  private WrapLayout mWordDetailLayout;
  private TextView mQuestionJpText;
  private View mSelfAudioButton;
  private View mSampleAudioButton;
  private View mAnswerJPTitle;
  private View mAnswerJPFrame;

  /**
   * Keeps the inflater in mInflater because updateResult inflates word views with it later,
   * outside this callback.
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_speaking_training_read_result, container, false);
    mInflater = inflater;
    initView(view);

    return view;
  }

  @Override public void onPause() {
    super.onPause();

  }

  /**
   * Shared singleton that supplies the previous question, current result, part thresholds,
   * training list and question counters read below.
   */
  private SpeakingTrainingDataManager mDataManager = SpeakingTrainingDataManager.getInstance();

  private TextView mQuestionNumTextView;
  private View mFinishTrainingButton;
  private TextView mNextTrainingButton;
  private TextView mOnceMoreButton;
  private TextView mPartListButton;
  private LayoutInflater mInflater;

  /**
   * Binds every view and wires the click listeners; the part-list button text is underlined
   * through TextUtils.addUnderLine.
   */
  private void initView(View view) {
    mScrollView = view.findViewById(R.id.result_scrollveiw);
    mTotalScoreView = view.findViewById(R.id.versant_practice_result_text_totalScore);
    mWordDetailLayout = view.findViewById(R.id.versant_practice_result_layout_wordDetail);
    mAnswerJPFrame = view.findViewById(R.id.speaking_training_answer_jp_frame);
    mAnswerJPTitle = view.findViewById(R.id.versant_practice_result_title_question);
    mQuestionJpText = view.findViewById(R.id.versant_practice_result_question_text);
    mSelfAudioButton = view.findViewById(R.id.versant_practice_result_button_selfAudio);
    mSampleAudioButton = view.findViewById(R.id.versant_practice_result_button_sampleAudio);
    mQuestionNumTextView = view.findViewById(R.id.versant_practice_result_text_question_num);
    mFinishTrainingButton = view.findViewById(R.id.speaking_training_read_result_button_finish);
    mNextTrainingButton = view.findViewById(R.id.speaking_training_read_result_button_next_training);
    mOnceMoreButton = view.findViewById(R.id.speaking_training_read_result_button_once_more);
    mPartListButton = view.findViewById(R.id.speaking_training_read_result_button_partlist);
    mPartListButton.setText(TextUtils.addUnderLine(getString(R.string.speaking_training_result_button_to_part_list)));

    // Disables the button for 3000 ms to block repeated taps, even when nothing is played, and
    // then plays the previous question's English audio through the parent.
    mSampleAudioButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        mSampleAudioButton.setEnabled(false);
        new Handler().postDelayed(new Runnable() {
          @Override public void run() {
            mSampleAudioButton.setEnabled(true);
          }
        }, 3000);

        if (getParentFragment() != null && mDataManager.getPrevQuestion() != null) {
          ((SpeakingTrainingFragment) getParentFragment()).startQuestionAudio(mDataManager.getPrevQuestion().getQuestionAudioEN());
        }
      }
    });
    // Same 3000 ms lock; it plays the user's recording by the absolute path of the current
    // result's record file, only when that file is present.
    mSelfAudioButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        mSelfAudioButton.setEnabled(false);
        new Handler().postDelayed(new Runnable() {
          @Override public void run() {
            mSelfAudioButton.setEnabled(true);
          }
        }, 3000);

        if (getParentFragment() != null && mDataManager.getCurrentResult() != null && mDataManager.getCurrentResult().getRecordFile() != null) {
          ((SpeakingTrainingFragment) getParentFragment()).startQuestionAudio(mDataManager.getCurrentResult().getRecordFile().getAbsolutePath());
        }
      }
    });

    // Finish asks the parent to send finish data with a command that returns to the training list
    // when executed.
    mFinishTrainingButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        AfterSendDataCommand afterSendDataCommand = new AfterSendDataCommand() {
          @Override public void execute() {
            if (getParentFragment() != null) {
              ((SpeakingTrainingFragment) getParentFragment()).backToTrainingList();
            }
          }
        };
        if (getParentFragment() != null) {
          ((SpeakingTrainingFragment) getParentFragment()).sendFinishData(afterSendDataCommand, 0);

        }
      }
    });

    // Same pattern, but the command fetches the next questions.
    mNextTrainingButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        AfterSendDataCommand afterSendDataCommand = new AfterSendDataCommand() {
          @Override public void execute() {
            if (getParentFragment() != null) {
              ((SpeakingTrainingFragment) getParentFragment()).fetchNextQuestions();
            }
          }
        };
        if (getParentFragment() != null) {
          ((SpeakingTrainingFragment) getParentFragment()).sendFinishData(afterSendDataCommand, 0);
        }
      }
    });

    // Same pattern, but the command retries the questions.
    mOnceMoreButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        AfterSendDataCommand afterSendDataCommand = new AfterSendDataCommand() {
          @Override public void execute() {
            if (getParentFragment() != null) {
              ((SpeakingTrainingFragment) getParentFragment()).retryQuestions();
            }
          }
        };
        if (getParentFragment() != null) {
          ((SpeakingTrainingFragment) getParentFragment()).sendFinishData(afterSendDataCommand, 0);
        }
      }
    });
    // Same pattern, but the command goes back to the part list.
    mPartListButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        AfterSendDataCommand afterSendDataCommand = new AfterSendDataCommand() {
          @Override public void execute() {
            if (getParentFragment() != null) {
              ((SpeakingTrainingFragment) getParentFragment()).backToPart();
            }
          }
        };
        if (getParentFragment() != null) {
          ((SpeakingTrainingFragment) getParentFragment()).sendFinishData(afterSendDataCommand, 0);
        }
      }
    });
  }

  @Override public void updateResult() {
    SpeakingTrainingQuestion prevQuestion = mDataManager.getPrevQuestion();
    SpeakingTrainingResultModel result = mDataManager.getCurrentResult();
    if (prevQuestion == null || result == null) {
      return;
    }

    // Resets the scroll so each new result starts at the top of the reused view.
    mScrollView.scrollTo(0, 0);
    updateButton();
    // isEnglish comes from the base class; the Japanese question frame and title are shown only
    // when the user language is not "en".
    if (!isEnglish) {
      mAnswerJPFrame.setVisibility(View.VISIBLE);
      mAnswerJPTitle.setVisibility(View.VISIBLE);
      mQuestionJpText.setText(prevQuestion.getQuestionTextJP());
    } else {
      mAnswerJPFrame.setVisibility(View.GONE);
      mAnswerJPTitle.setVisibility(View.GONE);
    }

    // The question index is 0-based, so index 0 is shown as question 1.
    mQuestionNumTextView.setText(getString(R.string.versant_monthly_question_number, mDataManager.getCurrentQuestionNumber() + 1));
    // Converts the overall score to a judge code and then to a sentence; the same score is also
    // stored as the score valuation.
    mTotalScoreView.setText(mDataManager.convertJudeSentence(mDataManager.getJudgeCode(result.getOverall())));
    mDataManager.setScoreValuation(result.getOverall());

    // Clears the previous result's word views before rebuilding them.
    mWordDetailLayout.removeAllViews();
    // nokori holds the not-yet-shown tail of the sentence; each gap and word consumes its prefix,
    // so the chunks join back into the full sentence.
    String nokori = prevQuestion.getQuestionTextEN();
    for (SpeakingTrainingResultModel.TrainingWord word : result.getWords()) {
      // Finds the word in the lowercased tail. An index above 0 means text (spaces, punctuation)
      // precedes it and becomes a plain chunk; 0 adds no gap; -1 also adds no gap. Example: tail
      // "Hello, world." after "Hello" is ", world.", and "world" is found at 2, giving gap ", ".
      int spaceIndex = nokori.toLowerCase().indexOf(word.getWord());
      if (spaceIndex > 0) {
        View view = mInflater.inflate(R.layout.view_versant_practice_result_word, mWordDetailLayout, false);
        // 単語
        TextView wordTextView = view.findViewById(R.id.versant_result_text_word);
        ImageView imagePop = view.findViewById(R.id.versant_result_image_pop);

        DebugLog.d("space text:" + nokori.substring(0, spaceIndex));
        wordTextView.setText(nokori.substring(0, spaceIndex));
        wordTextView.setTextColor(getResources().getColor(R.color.common_black));
        imagePop.setImageResource(R.drawable.pop_versant_good);
        // A pop width of 0 hides the icon for plain chunks.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imagePop.getLayoutParams();
        params.width = 0;
        imagePop.setLayoutParams(params);
        mWordDetailLayout.addView(view);
        // Drops the gap so the tail now starts at the word.
        nokori = nokori.substring(spaceIndex);
        DebugLog.d("space nokori text:" + nokori);
      }
      View view = mInflater.inflate(R.layout.view_versant_practice_result_word, mWordDetailLayout, false);

      // 単語
      TextView wordTextView = view.findViewById(R.id.versant_result_text_word);
      ImageView imagePop = view.findViewById(R.id.versant_result_image_pop);

      // Takes the word's length from the sentence itself, so the original casing of the sentence
      // is shown.
      wordTextView.setText(nokori.substring(0, word.getWord().length()));
      // Thresholds come from the part at getChoicePart. Example with O 80 and X 50: score 85 is
      // good, 40 is bad, and 60 stays black with its icon hidden.
      if (word.getScore() > ((SpeakingTrainingPart) mDataManager.getPartDataList().get(mDataManager.getChoicePart())).getWordPointO()) {
        wordTextView.setTextColor(getResources().getColor(R.color.text_versant_result_good));
        imagePop.setImageResource(R.drawable.pop_versant_good);
      } else if (word.getScore() < ((SpeakingTrainingPart) mDataManager.getPartDataList().get(mDataManager.getChoicePart())).getWordPointX()) {
        wordTextView.setTextColor(getResources().getColor(R.color.text_versant_result_bad));
        imagePop.setImageResource(R.drawable.pop_versant_bad);
      } else {
        wordTextView.setTextColor(getResources().getColor(R.color.common_black));
        imagePop.setImageResource(R.drawable.pop_versant_good);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imagePop.getLayoutParams();
        params.width = 0;
        imagePop.setLayoutParams(params);
      }

      mWordDetailLayout.addView(view);
      // Consumes the word from the tail.
      nokori = nokori.substring(word.getWord().length());
      DebugLog.d("nokori text:" + nokori);
    }
    // Whatever remains after the last word, such as a final period, becomes one plain chunk; it is
    // added even when the tail is empty.
    View view = mInflater.inflate(R.layout.view_versant_practice_result_word, mWordDetailLayout, false);
    // 単語
    TextView wordTextView = view.findViewById(R.id.versant_result_text_word);
    ImageView imagePop = view.findViewById(R.id.versant_result_image_pop);
    wordTextView.setText(nokori);
    wordTextView.setTextColor(getResources().getColor(R.color.common_black));
    imagePop.setImageResource(R.drawable.pop_versant_good);

    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imagePop.getLayoutParams();
    params.width = 0;
    imagePop.setLayoutParams(params);
    mWordDetailLayout.addView(view);

    // Tells the parent to hide loading, reset volumes and show its next button once the result is
    // built.
    if (getParentFragment() != null) {
      ((SpeakingTrainingFragment) getParentFragment()).dismissLoadingView();
      ((SpeakingTrainingFragment) getParentFragment()).resetVolumes();
      ((SpeakingTrainingFragment) getParentFragment()).showNextButton();
    }
  }

  /**
   * Re-enables both audio buttons. While questions remain, all four navigation buttons are hidden;
   * on the last question, repeat and part list are shown, plus either next training, titled with
   * the entry at the chosen index + 1, or finish.
   */
  private void updateButton() {
    mSelfAudioButton.setEnabled(true);
    mSampleAudioButton.setEnabled(true);
    if (mDataManager.hasNextQuestion()) {
      mFinishTrainingButton.setVisibility(View.GONE);
      mOnceMoreButton.setVisibility(View.GONE);
      mNextTrainingButton.setVisibility(View.GONE);
      mPartListButton.setVisibility(View.GONE);
    } else {
      mOnceMoreButton.setText(getString(R.string.speaking_training_result_button_repeat_exercise, ((SpeakingTrainingProgress) mDataManager.getTrainingList()
          .get(mDataManager.getChoiceTrainingNum())).getTitle()));
      mOnceMoreButton.setVisibility(View.VISIBLE);
      mPartListButton.setVisibility(View.VISIBLE);
      if (mDataManager.hasNextTraining()) {
        mNextTrainingButton.setText(getString(R.string.speaking_training_result_button_proceed_exercise, ((SpeakingTrainingProgress) mDataManager.getTrainingList()
            .get(mDataManager.getChoiceTrainingNum() + 1)).getTitle()));
        mNextTrainingButton.setVisibility(View.VISIBLE);
        mFinishTrainingButton.setVisibility(View.GONE);
      } else {
        mFinishTrainingButton.setVisibility(View.VISIBLE);
        mNextTrainingButton.setVisibility(View.GONE);
      }
    }
  }
}
