/*
 * Shows the result screen for one answered speaking-training question with a picture. It reads the
 * previous question and the current scored result from the shared SpeakingTrainingDataManager
 * singleton, then fills the text, image, score and question-number views. Every button hands its
 * work to the parent, cast to SpeakingTrainingFragment. The three audio buttons pass a URL or file
 * path to startQuestionAudio. The four navigation buttons call sendFinishData with a command whose
 * execute() does the navigation. onCreateView must run initView before updateResult, because
 * updateResult writes into the views that initView looks up.
 */
package com.alnotra.alnotra.Fragment.Study.Versant.Practice;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.chuross.AspectRatioImageView;
import com.alnotra.alnotra.DataManager.SpeakingTrainingDataManager;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingPart;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingProgress;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingQuestion;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingResultModel;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.TextUtils;

import org.json.JSONObject;

public class SpeakingTrainingPictureResultFragment extends SpeakingTrainingResult {
    private ScrollView mScrollView;
    /**
     * Shared singleton that supplies the question, result, part list and training list; nothing is
     * passed into this fragment directly.
     */
    private SpeakingTrainingDataManager mDataManager = SpeakingTrainingDataManager.getInstance();

    private TextView mTotalScoreView;
    private TextView mQuestionTextView;
    private TextView mQuestionJpTextView;
    private View mQuestionJPTitle;
    private TextView mAnswerTextView;
    private View mAnswerJPTitleView;
    private TextView mAnswerJpTextView;

    private View mSelfAudioButton;
    private View mQuestionAudioButton;
    private View mModelAudioButton;
    private TextView mQuestionNumTextView;
    private AspectRatioImageView mImageView;
    private View mFinishTrainingButton;
    private TextView mNextTrainingButton;
    private TextView mOnceMoreButton;
    private TextView mPartListButton;

    /**
     * Set in updateResult only for format 2, and for format 3 when the user is English. It is not
     * cleared between results; in format 3 for non-English users the question audio button is
     * hidden instead. While it is null, the question audio button plays nothing.
     */
    String mAudioUrl = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_speaking_training_picture_result, container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Looks up every view once and wires all listeners; the listeners read the data manager when
     * tapped, not when they are created.
     */
    private void initView(View rootView) {
        mScrollView = rootView.findViewById(R.id.result_scrollveiw);
        mTotalScoreView = rootView.findViewById(R.id.versant_practice_result_text_totalScore);
        mQuestionTextView = rootView.findViewById(R.id.versant_practice_result_question_text);
        mQuestionJpTextView = rootView.findViewById(R.id.versant_practice_result_question_text_jp);
        mQuestionJPTitle = rootView.findViewById(R.id.versant_practice_result_title_question_jp);
        mAnswerTextView = rootView.findViewById(R.id.versant_practice_result_answer_text);
        mAnswerJPTitleView = rootView.findViewById(R.id.versant_practice_result_title_answer_jp);
        mAnswerJpTextView = rootView.findViewById(R.id.versant_practice_result_answer_text_jp);
        mSelfAudioButton = rootView.findViewById(R.id.versant_practice_result_button_selfAudio);
        mQuestionAudioButton = rootView.findViewById(R.id.versant_practice_result_button_questionAudio);
        mModelAudioButton = rootView.findViewById(R.id.versant_practice_result_button_sampleAudio);
        mQuestionNumTextView = rootView.findViewById(R.id.versant_practice_result_text_question_num);
        mImageView = rootView.findViewById(R.id.versant_practice_result_imageview);
        mFinishTrainingButton = rootView.findViewById(R.id.speaking_training_read_result_button_finish);
        mNextTrainingButton = rootView.findViewById(R.id.speaking_training_read_result_button_next_training);
        mOnceMoreButton = rootView.findViewById(R.id.versant_practice_result_button_once_more);
        mPartListButton =rootView.findViewById(R.id.versant_practice_result_button_partlist);
        // The part-list button is shown as underlined link-style text rather than a plain label.
        mPartListButton.setText(TextUtils.addUnderLine(getString(R.string.speaking_training_result_button_to_part_list)));



        // Audio buttons are disabled for three seconds after a tap to avoid repeated playback.
        mQuestionAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mQuestionAudioButton.setEnabled(false);
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mQuestionAudioButton.setEnabled(true);
                    }
                }, 3000);

                // The parent is null while the fragment is detached, so every parent call in this
                // class is guarded the same way.
                if (getParentFragment() != null && mAudioUrl != null) {
                    ((SpeakingTrainingFragment) getParentFragment()).startQuestionAudio(mAudioUrl);
                }
            }
        });

        mSelfAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelfAudioButton.setEnabled(false);
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSelfAudioButton.setEnabled(true);
                    }
                }, 3000);

                // Plays the learner's own recording: the local file path of the current result
                // goes through the same startQuestionAudio used for remote URLs.
                if (getParentFragment() != null &&
                        mDataManager.getCurrentResult().getRecordFile() != null) {
                    ((SpeakingTrainingFragment) getParentFragment()).startQuestionAudio(mDataManager.getCurrentResult().getRecordFile().getAbsolutePath());
                }
            }
        });

        mModelAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mModelAudioButton.setEnabled(false);
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mModelAudioButton.setEnabled(true);
                    }
                }, 3000);

                // The model answer belongs to the previous question, which is the one whose result
                // is on screen, not the next question.
                if (getParentFragment() != null && mDataManager.getPrevQuestion() != null) {
                    ((SpeakingTrainingFragment) getParentFragment()).startQuestionAudio(mDataManager.getPrevQuestion().getModelAnswerAudioEN());
                }
            }
        });

        mFinishTrainingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation is wrapped in a command handed to sendFinishData instead of being
                // called directly; only the command's execute() returns to the training list.
                AfterSendDataCommand command = new AfterSendDataCommand() {
                    @Override
                    public void execute() {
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

        mNextTrainingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same pattern as the finish button, but the command loads the next training's
                // questions.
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

        mOnceMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same pattern; the command restarts the current training's questions.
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



        mPartListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same pattern; the command returns to the part list.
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
     * Does nothing when either the previous question or the current result is missing, so views
     * keep their earlier content.
     */
    @Override
    public void updateResult() {
        SpeakingTrainingQuestion question = mDataManager.getPrevQuestion();
        SpeakingTrainingResultModel result = mDataManager.getCurrentResult();

        if (question == null || result == null) return;

        // Scrolls back to the top so each new result starts from the score rather than where the
        // last one was left.
        mScrollView.scrollTo(0, 0);

        mAnswerTextView.setText(question.getModelAnswerTextEN());
        // isEnglish comes from the parent class; English users never see the Japanese translation
        // blocks.
        if (isEnglish) {
            hideJPtranslation();
        }


        // The selected part's format decides what fills the question area. Format 2 uses the
        // English question text and its audio, plus Japanese question and answer translations for
        // non-English users. Format 3 uses situation text: English text and audio for English
        // users, otherwise Japanese text with the audio button and the translation blocks hidden.
        // Any other format leaves the question text and mAudioUrl unchanged.
        SpeakingTrainingPart partData = (SpeakingTrainingPart) mDataManager.getPartDataList().get(mDataManager.getChoicePart());
        switch(partData.getFormat()) {
            case 2:{
                mAudioUrl = question.getQuestionAudioEN();
                String questionText = question.getQuestionTextEN();
                mQuestionTextView.setText(questionText);
                if (!isEnglish) {
                    String jpText = question.getQuestionTextJP();
                    mQuestionJpTextView.setText(jpText);

                    mAnswerJpTextView.setText(question.getModelAnswerTextJP());
                }
                break;
            }
            case 3:{
                if (isEnglish) {
                    mAudioUrl = question.getSituationAudioEN();
                    String questionText = question.getSituationTextEN();
                    mQuestionTextView.setText(questionText);
                } else {
                    mQuestionAudioButton.setVisibility(View.GONE);
                    hideJPtranslation();
                    String questionText = question.getSituationTextJP();
                    mQuestionTextView.setText(questionText);
                }

                break;
            }
        }

        // Resets audio button states and picks the navigation buttons before the image request
        // starts.
        updateButton();

        // The image is held at a 4:3 width-to-height ratio.
        mImageView.setWidthRatio(4);
        mImageView.setHeightRatio(3);
        // Both callbacks dismiss the parent's loading view. Success resets the volumes; failure
        // sets both volume values to -1.
        NetworkHelper.loadImageByGuide(getActivity(),
                question.getImageUrl(),
                mImageView,
                R.drawable.img_loading,
                R.drawable.img_error,
                new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject json) {
                        if (getParentFragment() != null) {
                            ((SpeakingTrainingFragment) getParentFragment()).dismissLoadingView();
                            ((SpeakingTrainingFragment) getParentFragment()).resetVolumes();
                        }
                    }

                    @Override
                    public void error(String errorCode, String errorMessage) {
                        if (getParentFragment() != null) {
                            ((SpeakingTrainingFragment) getParentFragment()).dismissLoadingView();
                            ((SpeakingTrainingFragment) getParentFragment()).setVolume(-1 , -1);
                        }
                    }
                });

        // The data manager's question number is zero-based, so index 0 is displayed as question 1.
        mQuestionNumTextView.setText(getString(R.string.versant_monthly_question_number, mDataManager.getCurrentQuestionNumber() + 1));

        // The overall score is turned into a judge code and then into display text; the same
        // overall value is also stored through setScoreValuation.
        mTotalScoreView.setText(mDataManager.convertJudeSentence(mDataManager.getJudgeCode(result.getOverall())));
        mDataManager.setScoreValuation(result.getOverall());


        if (getParentFragment() != null) {
            ((SpeakingTrainingFragment) getParentFragment()).showNextButton();
        }
    }

    /**
     * Hides both the title and the text of the question and answer translations, so no empty
     * headings remain.
     */
    private void hideJPtranslation() {
        mQuestionJPTitle.setVisibility(View.GONE);
        mQuestionJpTextView.setVisibility(View.GONE);

        mAnswerJPTitleView.setVisibility(View.GONE);
        mAnswerJpTextView.setVisibility(View.GONE);
    }

    /**
     * Re-enables the three audio buttons in case a 3-second lock from the previous result is still
     * pending. While the current training has more questions, all four navigation buttons are
     * hidden. Once it has none, "once more" and "part list" appear, plus exactly one of "next
     * training" or "finish", depending on hasNextTraining.
     */
    private void updateButton() {
        mQuestionAudioButton.setEnabled(true);
        mSelfAudioButton.setEnabled(true);
        mModelAudioButton.setEnabled(true);

        if (mDataManager.hasNextQuestion()) {
            mFinishTrainingButton.setVisibility(View.GONE);
            mOnceMoreButton.setVisibility(View.GONE);
            mNextTrainingButton.setVisibility(View.GONE);
            mPartListButton.setVisibility(View.GONE);
        } else {
            // The label uses the title of the current training at index getChoiceTrainingNum().
            mOnceMoreButton.setText(getString(R.string.speaking_training_result_button_repeat_exercise,  ((SpeakingTrainingProgress) mDataManager.getTrainingList().get(mDataManager.getChoiceTrainingNum())).getTitle()));
            mOnceMoreButton.setVisibility(View.VISIBLE);
            mPartListButton.setVisibility(View.VISIBLE);
            if (mDataManager.hasNextTraining()) {
                // The label names the following training. For example, with getChoiceTrainingNum()
                // equal to 2, the title is taken from index 3 of the training list.
                mNextTrainingButton.setText(getString(R.string.speaking_training_result_button_proceed_exercise,  ((SpeakingTrainingProgress) mDataManager.getTrainingList().get(mDataManager.getChoiceTrainingNum() + 1)).getTitle()));
                mNextTrainingButton.setVisibility(View.VISIBLE);

                mFinishTrainingButton.setVisibility(View.GONE);

            } else {
                mFinishTrainingButton.setVisibility(View.VISIBLE);
                mNextTrainingButton.setVisibility(View.GONE);
            }
        }
    }


}
