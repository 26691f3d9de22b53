/*
 * Shows the result of one open-answer speaking question: the situation text, the model answer and
 * an optional second model answer, the question number and a judged score sentence. It also has
 * buttons to replay audio and to move on. All data is read from the shared
 * SpeakingTrainingDataManager, and all playback and navigation go through the parent, which is
 * cast to SpeakingTrainingFragment. updateResult is the refresh entry point and needs the views
 * created in onCreateView; it fills the texts, sets button state through updateButton, then asks
 * the parent to show its next button and reset volumes. Each navigation button wraps its action in
 * an AfterSendDataCommand and hands it to the parent's sendFinishData instead of navigating
 * directly.
 */
package com.alnotra.alnotra.Fragment.Study.Versant.Practice;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alnotra.alnotra.DataManager.SpeakingTrainingDataManager;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingQuestion;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingResultModel;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.TextUtils;

public class SpeakingTrainingOpenResultFragment extends SpeakingTrainingResult {

    /**
     * Replays the user's own recording.
     */
    private View mSelfAudioButton;
    /**
     * Replays the situation audio of the question under review.
     */
    private View mSampleAudioButton;
    /**
     * Plays the model answer audio; mModelAudioButton2 plays the second model answer.
     */
    private View mModelAudioButton;
    private View mModelAudioButton2;
    private TextView mQuestionNumTextView;
    private TextView mTotalScoreView;
    private TextView mAnswerText;
    private ScrollView mScrollView;
    private TextView mQuestionTextView;

    /**
     * The second-answer block is shown or hidden as a group by showSecondAnswer and
     * hideSecondAnswer.
     */
    private View mSecondAnswerFrame;
    private View mSecondAnswerTitle;
    private TextView mSecondAnswer;

    /**
     * Navigation buttons; updateButton decides which of them are visible.
     */
    private View mFinishTrainingButton;
    private TextView mNextTrainingButton;
    private TextView mOnceMoreButton;
    private TextView mPartListButton;

    private SpeakingTrainingDataManager mDataManager;

    public SpeakingTrainingOpenResultFragment() {
        super();
        // Taken in the constructor so the manager is available before any view exists.
        mDataManager = SpeakingTrainingDataManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_speaking_training_free_result, container, false);

        initView(root);

        return root;
    }


    @Override
    public void onPause() {
        super.onPause();

    }

    private void initView(View root) {

        mScrollView = root.findViewById(R.id.result_scrollveiw);

        mTotalScoreView = root.findViewById(R.id.versant_practice_result_text_totalScore);

        mSelfAudioButton = root.findViewById(R.id.versant_practice_result_button_selfAudio);
        mSampleAudioButton = root.findViewById(R.id.versant_practice_result_button_questionAudio);
        mModelAudioButton = root.findViewById(R.id.versant_practice_result_button_ModelAudio);
        mModelAudioButton2 = root.findViewById(R.id.versant_practice_result_button_ModelAudio2);

        mQuestionNumTextView = root.findViewById(R.id.versant_practice_result_text_question_num);
        mAnswerText = root.findViewById(R.id.versant_practice_result_answer_text);
        mSecondAnswerFrame = root.findViewById(R.id.versant_practice_result_frame3);
        mSecondAnswerTitle = root.findViewById(R.id.versant_practice_result_title_answer2);
        mSecondAnswer = root.findViewById(R.id.versant_practice_result_answer_text2);

        mFinishTrainingButton = root.findViewById(R.id.speaking_training_read_result_button_finish);
        mNextTrainingButton = root.findViewById(R.id.speaking_training_read_result_button_next_training);
        mOnceMoreButton = root.findViewById(R.id.versant_practice_result_button_once_more);
        mPartListButton = root.findViewById(R.id.versant_practice_result_button_partlist);

        // The part-list label is shown underlined.
        mPartListButton.setText(TextUtils.addUnderLine(getString(R.string.speaking_training_result_button_to_part_list)));

        mQuestionTextView = root.findViewById(R.id.versant_practice_result_question_text);

        // Setting the model answer text in setText triggers this watcher, so filling in a result
        // is what hides the parent's loading view.
        mAnswerText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // The parent is cast to SpeakingTrainingFragment to reach its loading view.
                SpeakingTrainingFragment fragment = (SpeakingTrainingFragment) getParentFragment();
                fragment.dismissLoadingView();

            }
        });

        mSampleAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each audio button disables itself for 3000 ms so repeated taps cannot restart
                // playback; the Handler is created on the click's thread, the UI thread, so the
                // re-enable also runs there.
                mSampleAudioButton.setEnabled(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSampleAudioButton.setEnabled(true);
                    }
                }, 3000L);


                // Plays the English situation audio of the question returned by getPrevQuestion,
                // the same question that updateResult displays.
                if (getParentFragment() != null && mDataManager.getPrevQuestion() != null) {
                    ((SpeakingTrainingFragment) getParentFragment()).startQuestionAudio(mDataManager.getPrevQuestion().getSituationAudioEN());
                }

            }
        });

        mSelfAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mSelfAudioButton.setEnabled(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSelfAudioButton.setEnabled(true);
                    }
                }, 3000L);

                // Plays the user's recording by its absolute file path, taken from the current
                // result.
                if (getParentFragment() != null && mDataManager.getCurrentResult() != null) {
                    ((SpeakingTrainingFragment) getParentFragment()).startQuestionAudio(mDataManager.getCurrentResult().getRecordFile().getAbsolutePath());
                }

            }
        });

        mModelAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mModelAudioButton.setEnabled(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mModelAudioButton.setEnabled(true);
                    }
                }, 3000L);


                // Plays the first model answer audio.
                if (getParentFragment() != null && mDataManager.getPrevQuestion() != null) {
                    ((SpeakingTrainingFragment) getParentFragment()).startQuestionAudio(mDataManager.getPrevQuestion().getModelAnswerAudioEN());
                }

            }
        });

        mModelAudioButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mModelAudioButton2.setEnabled(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mModelAudioButton2.setEnabled(true);
                    }
                }, 3000L);


                // Plays the second model answer audio; this button is visible only when that value
                // was non-null in updateResult.
                if (getParentFragment() != null && mDataManager.getPrevQuestion() != null) {
                    ((SpeakingTrainingFragment) getParentFragment()).startQuestionAudio(mDataManager.getPrevQuestion().getModelAnswerAudioEN2());
                }

            }
        });


        mFinishTrainingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The navigation is wrapped in a command and passed to sendFinishData, so the
                // parent runs it rather than this click handler; the other three navigation
                // buttons follow the same pattern with a different action.
                AfterSendDataCommand command = new AfterSendDataCommand() {
                    @Override
                    public void execute() {
                        // The parent is looked up again when the command runs, not captured at
                        // click time.
                        if (getParentFragment() != null) {
                            ((SpeakingTrainingFragment) getParentFragment()).backToTrainingList();
                        }
                    }
                };

                if (getParentFragment() != null) {
                    ((SpeakingTrainingFragment) getParentFragment()).sendFinishData(command, 0);
                }

            }
        });

        // Moves on to the next training's questions through fetchNextQuestions.
        mNextTrainingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AfterSendDataCommand command = new AfterSendDataCommand() {
                    @Override
                    public void execute() {
                        if (getParentFragment() != null) {
                            ((SpeakingTrainingFragment) getParentFragment()).fetchNextQuestions();
                        }
                    }
                };

                if (getParentFragment() != null) {
                    ((SpeakingTrainingFragment) getParentFragment()).sendFinishData(command, 0);
                }

            }
        });

        // Repeats the current training through retryQuestions.
        mOnceMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AfterSendDataCommand command = new AfterSendDataCommand() {
                    @Override
                    public void execute() {
                        if (getParentFragment() != null) {
                            ((SpeakingTrainingFragment) getParentFragment()).retryQuestions();
                        }
                    }
                };

                if (getParentFragment() != null) {
                    ((SpeakingTrainingFragment) getParentFragment()).sendFinishData(command, 0);
                }

            }
        });

        // Returns to the part screen through backToPart.
        mPartListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AfterSendDataCommand command = new AfterSendDataCommand() {
                    @Override
                    public void execute() {
                        if (getParentFragment() != null) {
                            ((SpeakingTrainingFragment) getParentFragment()).backToPart();
                        }
                    }
                };

                if (getParentFragment() != null) {
                    ((SpeakingTrainingFragment) getParentFragment()).sendFinishData(command, 0);
                }

            }
        });

    }

    /**
     * Hides the second model answer, its title, its frame and its audio button together.
     */
    private void hideSecondAnswer() {

        mModelAudioButton2.setVisibility(View.GONE);
        mSecondAnswerTitle.setVisibility(View.GONE);
        mSecondAnswer.setVisibility(View.GONE);
        mSecondAnswerFrame.setVisibility(View.GONE);

    }

    private void showSecondAnswer() {

        mModelAudioButton2.setVisibility(View.VISIBLE);
        mSecondAnswerTitle.setVisibility(View.VISIBLE);
        mSecondAnswer.setVisibility(View.VISIBLE);
        mSecondAnswerFrame.setVisibility(View.VISIBLE);

    }

    private void setText(SpeakingTrainingQuestion question) {
        // Both texts are English fields of the question; the second line fires the text watcher
        // that dismisses the parent's loading view.
        mQuestionTextView.setText(question.getSituationTextEN());
        mAnswerText.setText(question.getModelAnswerTextEN());
    }

    @Override
    public void updateResult() {

        // Question and result both come from the data manager; if either is missing, the screen
        // keeps its previous contents.
        SpeakingTrainingQuestion question = mDataManager.getPrevQuestion();
        SpeakingTrainingResultModel result = mDataManager.getCurrentResult();

        if (question == null || result == null) {
            return;
        }

        // Scrolled back to the top so a new result starts at its first line.
        mScrollView.scrollTo(0, 0);

        // Button state is set before the texts; updateButton also re-enables all audio buttons.
        updateButton();

        setText(question);

        // Whether the second answer block shows depends on the second model audio being present,
        // while its text comes from the second model text field.
        if(question.getModelAnswerAudioEN2() != null) {
            mSecondAnswer.setText(question.getModelAnswerTextEN2());
            showSecondAnswer();
        } else {
            hideSecondAnswer();
        }

        // The stored question number counts from zero, so 1 is added for display, e.g. index 0
        // shows as question 1.
        mQuestionNumTextView.setText(getString(R.string.versant_monthly_question_number, mDataManager.getCurrentQuestionNumber() + 1));
        // The overall score is turned into a judge code and then into a sentence; the raw number
        // is not shown.
        mTotalScoreView.setText(mDataManager.convertJudeSentence(mDataManager.getJudgeCode(result.getOverall())));

        // The overall score is also stored on the data manager.
        mDataManager.setScoreValuation(result.getOverall());

        // Parent updates run last, after the result is on screen.
        if (getParentFragment() != null) {
            ((SpeakingTrainingFragment) getParentFragment()).showNextButton();
            ((SpeakingTrainingFragment) getParentFragment()).resetVolumes();
        }

    }

    private void updateButton() {

        // Re-enabled here so a button disabled by a recent tap is usable on the new result right
        // away; a pending 3-second timer still re-enables it later.
        mSampleAudioButton.setEnabled(true);
        mSelfAudioButton.setEnabled(true);
        mModelAudioButton.setEnabled(true);
        mModelAudioButton2.setEnabled(true);

        // While more questions remain in this training, all four navigation buttons are hidden.
        if (mDataManager.hasNextQuestion()) {

            mFinishTrainingButton.setVisibility(View.GONE);
            mOnceMoreButton.setVisibility(View.GONE);
            mNextTrainingButton.setVisibility(View.GONE);
            mPartListButton.setVisibility(View.GONE);

        } else {

            // After the last question, the repeat button is labeled with the current training's
            // title, taken from the training list at the chosen index.
            mOnceMoreButton.setText(getString(R.string.speaking_training_result_button_repeat_exercise, mDataManager.getTrainingList().get(mDataManager.getChoiceTrainingNum()).getTitle()));
            mOnceMoreButton.setVisibility(View.VISIBLE);

            mPartListButton.setVisibility(View.VISIBLE);


            // With a following training, the next button names it and the finish button is hidden,
            // e.g. chosen index 2 labels it with the title at index 3; on the last training,
            // finish is offered instead, alongside repeat and part list.
            if (mDataManager.hasNextTraining()) {

                mNextTrainingButton.setText(getString(R.string.speaking_training_result_button_proceed_exercise, mDataManager.getTrainingList().get(mDataManager.getChoiceTrainingNum() + 1).getTitle()));
                mNextTrainingButton.setVisibility(View.VISIBLE);

                mFinishTrainingButton.setVisibility(View.GONE);

            } else {

                mFinishTrainingButton.setVisibility(View.VISIBLE);
                mNextTrainingButton.setVisibility(View.GONE);

            }
        }
    }

}
