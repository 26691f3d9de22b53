/*
 * Holds the state of one speaking training session in a single shared instance: the part list, the
 * trainings of the chosen part, the questions of the chosen training, and the results recorded for
 * each answer. Each fetch builds on the one before it. fetchPartList fills the parts,
 * fetchTrainingList uses mChoicePart to load trainings, and fetchQuestionData uses
 * mChoiceTrainingNum to load questions. showStartDialog resets the question cursor and result list
 * before it launches the training screen. Results are appended with addResult and graded with
 * setScoreValuation, and sendResult uploads them all with the start and end times and then resets
 * again.
 */
package com.alnotra.alnotra.DataManager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.alnotra.alnotra.Activity.SpeakingTest.SpeakingTrainingActivity;
import com.alnotra.alnotra.Dialog.VersantPracticeStartDialogFragment;
import com.alnotra.alnotra.Fragment.CustomFragment;
import com.alnotra.alnotra.Fragment.Study.Versant.Practice.SpeakingTrainingFragment;
import com.alnotra.alnotra.Fragment.Study.Versant.Practice.SpeakingTrainingListFragment;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingPart;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingProgress;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingQuestion;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingResultModel;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeakingTrainingDataManager {

    /**
     * Created eagerly. The private constructor leaves every list null until a fetch or
     * resetQuestion assigns it.
     */
    private static SpeakingTrainingDataManager manager = new SpeakingTrainingDataManager();
    private ArrayList<SpeakingTrainingPart> mPartDataList;
    private ArrayList<SpeakingTrainingProgress> mTrainingList;
    private ArrayList<SpeakingTrainingQuestion> mQuestions;
    /**
     * Stays null until resetQuestion runs; addResult and hasResult expect it to exist.
     */
    private ArrayList<SpeakingTrainingResultModel> mResultList;


    /**
     * Start is set by fetchQuestionData or setStartTime, and end by sendResult; both are sent
     * together by sendResult.
     */
    private Date mStartDate;
    private Date mEndDate;

    /**
     * These three are indexes: the question number into mQuestions, the part into mPartDataList,
     * and the training number into mTrainingList.
     */
    private int mCurrentQuestionNum;
    private int mChoicePart;
    private int mChoiceTrainingNum;

    public static final String TRAINING_TYPE = "training_type";



    /**
     * Passed as the training type in every part, training, question and result request.
     */
    public static final int TRAINING_FOR_ORDINARY = 1;
    public static final int TRAINING_FOR_BUSINESS = 2;
    public static final int TRAINING_FOR_KIDS = 3;
    /**
     * Judgement levels, where a higher value is a better result. getJudgeCode produces them and
     * convertJudeSentence maps them to string resources.
     */
    private final int PERFECT = 4;
    private final int EXCELLENT = 3;
    private final int GOOD = 2;
    private final int KEEP_TRYING = 1;
    private int mTrainingType = TRAINING_FOR_ORDINARY;

    private SpeakingTrainingDataManager() {

    }

    public static SpeakingTrainingDataManager getInstance() {
        return manager;
    }


    public ArrayList<SpeakingTrainingPart> getPartDataList () {
        return mPartDataList;
    }

    public ArrayList<SpeakingTrainingQuestion> getQuestions () {
        return mQuestions;
    }

    public ArrayList<SpeakingTrainingProgress> getTrainingList () {
        return mTrainingList;
    }

    public int getTrainingType() {
        return mTrainingType;
    }

    public void setTrainingType(int trainingType) {
        mTrainingType = trainingType;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public void setEndDate(Date endDate) {
        mEndDate = endDate;
    }

    public int getChoicePart() {
        return mChoicePart;
    }

    public void setChoicePart(int mChoicePart) {
        this.mChoicePart = mChoicePart;
    }

    public int getChoiceTrainingNum() {
        return mChoiceTrainingNum;
    }

    public void setChoiceTraining(int mChoiceTraining) {
        this.mChoiceTrainingNum = mChoiceTraining;
    }

    public int getCurrentQuestionNumber() {
        return mCurrentQuestionNum;
    }

    /**
     * Returns the stored value so the call can be used inline.
     */
    public int setCurrentQuestion(int mCurrentQuestion) {
        this.mCurrentQuestionNum = mCurrentQuestion;
        return mCurrentQuestion;
    }

    /**
     * Returns null instead of throwing when questions are not loaded or position is at or past the
     * end.
     */
    public SpeakingTrainingQuestion getQuestion(int position) {
        if(mQuestions != null && mQuestions.size() > position) {
            return mQuestions.get(position);
        } else {
            return null;
        }
    }

    public void addResult(SpeakingTrainingResultModel model) {
        mResultList.add(model);
    }

    /**
     * The last appended result counts as the current one, so the list works like a stack and
     * eraseCurrentResult pops it.
     */
    public SpeakingTrainingResultModel getCurrentResult() {
        if(mResultList != null && mResultList.size() > 0) {
            return mResultList.get(mResultList.size() - 1);
        } else {
            return null;
        }
    }

    public void eraseCurrentResult() {
        if(mResultList != null && mResultList.size() > 0) {
            mResultList.remove(mResultList.size() - 1);
        }
    }

    public boolean hasResult() {
        if(mResultList.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the question that pairs with the newest result. With n results it returns question
     * n-1; for example, after 3 results it returns index 2. It returns null when there are no
     * results or too few questions.
     */
    public SpeakingTrainingQuestion getPrevQuestion() {
        if(mQuestions != null && mResultList != null) {
            if (mResultList.size() == 0) {
                return null;
            } else if(mQuestions.size() > mResultList.size() - 1){
                return mQuestions.get(mResultList.size() - 1);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    

    /**
     * Stops at the last index, so with 5 questions the number never passes 4. hasNextQuestion uses
     * the same test.
     */
    public void incrementQuestionNum() {
        if(getQuestions().size() - 1 > getCurrentQuestionNumber()) {
            ++ mCurrentQuestionNum;
        }
    }

    public boolean hasNextQuestion() {
        return mQuestions.size() - 1 > getCurrentQuestionNumber() ? true : false;
    }

    /**
     * True only when a following training exists and its status is 1. For example, with 3
     * trainings and choice 1, the status at index 2 decides the result.
     */
    public boolean hasNextTraining() {
        if(mTrainingList.size() - 1> getChoiceTrainingNum()) {
            return mTrainingList.get(getChoiceTrainingNum() + 1).getStatus() == 1 ? true : false;
        } else {
            return false;
        }
    }


    /**
     * Replaces mPartDataList with the parsed response for mTrainingType and then notifies. On
     * error the previous list is kept.
     */
    public void fetchPartList (NetworkHelper networkHelper, final DataManagerCallback callback) {
        networkHelper.requestSpeakingTrainingPartList(mTrainingType, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject src) {
                mPartDataList = SpeakingTrainingPart.createTrainingPartFromJsonObject(src);
                if(callback != null) {
                    callback.finish();
                }
            }

            @Override
            public void error(String code, String error) {
                if(callback != null) {
                    callback.error(code, error);
                }
            }
        });
    }

    /**
     * Without a fetched part list it returns at once and invokes neither callback method.
     * Otherwise it requests the trainings for the chosen part's detail id.
     */
    public void fetchTrainingList (NetworkHelper networkHelper, final DataManagerCallback callback) {
        if(mPartDataList == null) {
            return;
        }
        networkHelper.requestSpeakingTrainingList(mTrainingType,
                mPartDataList.get(mChoicePart).getTrainingDetailId(), new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject src) {
                mTrainingList = SpeakingTrainingProgress.createTrainingListFromJsonObject(src);
                if(callback != null) {
                    callback.finish();
                }
            }

            @Override
            public void error(String code, String error) {
                if(callback != null) {
                    callback.error(code, error);
                }
            }
        });
    }

    /**
     * Gets the current time from the AppDateUtils network lookup first and keeps it as the start
     * date. If that lookup fails, no question request is made and a generic error is reported. A
     * call from the guide always starts at training 0.
     */
    public void fetchQuestionData(final boolean fromGuide, final NetworkHelper networkHelper, final DataManagerCallback callback) {
        AppDateUtils.getCurrentTimeFromNict(networkHelper, new AppDateUtils.DateUtilCallback() {
            @Override
            public void finish(boolean success, Date date) {
                if(success) {
                    mStartDate = date;
                    if(fromGuide) {
                        mChoiceTrainingNum = 0;
                    }
                    networkHelper.requestSpeakingTrainingQuestion(mTrainingType,
                            mTrainingList.get(mChoiceTrainingNum).getTrainingDetailId(),
                            mTrainingList.get(mChoiceTrainingNum).getExerciseId(),
                            new NetworkHelper.NetworkCallback() {
                                @Override
                                public void finish(JSONObject src) {
                                    // The callback's finish runs only when at least one question
                                    // was parsed.
                                    mQuestions = SpeakingTrainingQuestion.createQuestionListFromJsonObject(src);
                                    if (callback != null && !mQuestions.isEmpty()) {
                                        callback.finish();
                                    }
                                }
                                @Override
                                public void error(String code, String error) {
                                    // On failure the list is emptied rather than left as it was,
                                    // so size checks in hasNextQuestion and incrementQuestionNum
                                    // still see a list.
                                    mQuestions = new ArrayList<SpeakingTrainingQuestion>();
                                    if (callback != null) {
                                        callback.error(code, error);
                                    }
                                }
                            });
                } else if (callback != null) {
                    callback.error("error", "error");
                }
            }
        });

    }

    /**
     * Advances without a bounds check, so the index stays valid only when hasNextTraining returned
     * true.
     */
    public void setNexTraining() {
        ++ this.mChoiceTrainingNum;

    }

    /**
     * Starts a fresh attempt: the cursor goes back to question 0 and results go into a new empty
     * list.
     */
    public void resetQuestion () {
        mCurrentQuestionNum = 0;
        mResultList = new ArrayList<>();
    }

    /**
     * Grades the newest result. There must be at least one result, because getCurrentResult
     * returns null otherwise.
     */
    public void setScoreValuation(int score) {
        getCurrentResult().setResult(getJudgeCode(score));
    }

    /**
     * The shown part number is 1-based, so part index 0 appears as part 1.
     */
    public String getPartTitle(Activity activity) {
        return activity.getString(R.string.speaking_training_part_list_row_part,mChoicePart + 1);
    }


    /**
     * Unlike fetchQuestionData, this falls back to device time when the network time lookup fails.
     * It runs asynchronously, so mStartDate is assigned only when the callback fires.
     */
    private void setStartTime(NetworkHelper networkHelper) {
        AppDateUtils.getCurrentTimeFromNict(networkHelper, new AppDateUtils.DateUtilCallback() {
            @Override
            public void finish(boolean success, Date date) {
                if(success) {
                    mStartDate = date;
                } else {
                    mStartDate = AppDateUtils.getCurrentTimeFromDevice();
                }
            }
        });
    }

    /**
     * Does nothing when the fragment is detached. Any button re-enables the list if the fragment
     * is the list fragment. Button 0 starts a session: it sets the start time, resets the
     * questions, and opens the training activity for a result with intentCode.
     */
    public void showStartDialog( final CustomFragment fragment, final int intentCode) {

        if(fragment.getActivity() == null || !fragment.isAdded()) return;

        VersantPracticeStartDialogFragment dialog = new VersantPracticeStartDialogFragment();
        dialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(fragment instanceof SpeakingTrainingListFragment) {
                    ((SpeakingTrainingListFragment)fragment).makeListClickable();
                }

                if(which == 0) {
                    setStartTime(fragment.getCustomActivity().getNetworkHelper());
                    resetQuestion();
                    Intent intent = SpeakingTrainingActivity.createIntent(fragment.getActivity());
                    fragment.getActivity().startActivityForResult(intent, intentCode);
                    fragment.getCustomActivity().overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
                }
            }
        });
        // Showing a dialog after the state is saved makes the fragment manager throw
        // IllegalStateException, so in that case the dialog is skipped.
        if(!fragment.isStateSaved()) {
            dialog.show(fragment.getChildFragmentManager(), "start");
        }
    }

    /**
     * Button 1 finishes the training and button 0 retries it, and both act only on a
     * SpeakingTrainingFragment. It uses the same "start" tag as the start dialog.
     */
    public void showNextTrainingDialog(final CustomFragment fragment){
        if(fragment.getActivity() == null || !fragment.isAdded()) return;

        VersantPracticeStartDialogFragment dialog = new VersantPracticeStartDialogFragment();
        dialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == 1) {
                    if(fragment instanceof SpeakingTrainingFragment) {
                        ((SpeakingTrainingFragment)fragment).finish();
                    }
                } else if (which == 0) {
                    if(fragment instanceof SpeakingTrainingFragment) {
                        ((SpeakingTrainingFragment)fragment).retry();
                    }
                }
            }
        });

        if(!fragment.isStateSaved()) {
            dialog.show(fragment.getChildFragmentManager(), "start");
        }
    }

    /**
     * Sets the end time, falling back to device time, then sends every result in the order it was
     * recorded. The request also carries the chosen part's format and the chosen training's
     * exercise number and id. On success it resets the questions before notifying; on failure it
     * reports a generic error code.
     */
    public void sendResult(final NetworkHelper networkHelper, final DataManagerCallback callback) {
        AppDateUtils.getCurrentTimeFromNict(networkHelper, new AppDateUtils.DateUtilCallback() {
            @Override
            public void finish(boolean success, Date date) {

                if(success) {
                    mEndDate = date;
                } else {
                    mEndDate = AppDateUtils.getCurrentTimeFromDevice();
                }
                JSONArray array = new JSONArray();
                for(int i = 0; i < mResultList.size(); i ++) {
                    array.put(createQuestionsJson(mResultList.get(i)));
                }
                networkHelper.sendSpeakingTrainingResult(mStartDate, mEndDate, 1, mTrainingType, getPartDataList().get(getChoicePart()).getFormat(),
                        getTrainingList().get(getChoiceTrainingNum()).getExerciseNum(), getTrainingList().get(getChoiceTrainingNum()).getExerciseId(),
                        array,
                        new NetworkHelper.NetworkCallback() {
                            @Override
                            public void finish(JSONObject src) {
                                resetQuestion();
                                callback.finish();
                            }

                            @Override
                            public void error(String code, String error) {
                                callback.error("error", "error");
                            }
                        });
            }
        });
    }

    /**
     * putOpt skips null values, so a result without a field leaves out that key. If a
     * JSONException occurs, the partly filled object is still returned.
     */
    private JSONObject createQuestionsJson(SpeakingTrainingResultModel result) {
        JSONObject object = new JSONObject();
        try {
            object.putOpt("question_number", result.getQuestionNumber()) ;
            object.putOpt("pronunciation", result.getPronunciation());
            object.putOpt("fluency", result.getFluency());
            object.putOpt("sentence_structure", result.getSentenceStructure());
            object.putOpt("vocabulary", result.getVocabulary());
            object.putOpt("overall_score", result.getOverall());
            object.putOpt("result", result.getResult());
            object.putOpt("json_result", result.getResultJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Compares the score strictly against the chosen part's thresholds, from the highest down. For
     * example, with excellent 80, good 60 and keep trying 40: a score of 85 gives 4, 80 gives 3,
     * 61 gives 3, 60 gives 2, and 40 gives 1.
     */
    public int getJudgeCode(int score) {
        if (score > getPartDataList().get(getChoicePart()).getExcellentScore()) {
            return PERFECT;
        } else if (score > getPartDataList().get(getChoicePart()).getGoodScore()) {
            return EXCELLENT;
        } else if (score > getPartDataList().get(getChoicePart()).getKeepTryingScore()) {
            return GOOD;
        } else {
            return KEEP_TRYING;
        }
    }

    /**
     * Maps judge codes 4 down to 1 onto the matching result sentence resources, so the code from
     * getJudgeCode becomes text on screen.
     */
    public int convertJudeSentence(int judeCode) {
        if(judeCode == PERFECT) {
            return R.string.versant_common_result_4;
        } else if (judeCode == EXCELLENT) {
            return R.string.versant_common_result_3;
        } else if(judeCode == GOOD) {
            return R.string.versant_common_result_2;
        } else if (judeCode == KEEP_TRYING) {
            return R.string.versant_common_result_1;
        } else {
            return PERFECT;
        }
    }
}
