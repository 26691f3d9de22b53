/*
 * Keeps one shared instance holding the state of a Callan speaking-training session: the stage,
 * lesson, PP and question lists fetched from the server, the index the user has chosen in each,
 * and the scored results of the answers given so far. The fetch methods must run in order, stages,
 * then lessons, then PPs, then questions, because each request reads the list before it at the
 * chosen index. During a session the result list grows by one entry per answered question.
 * getPrevQuestion pairs the latest result with its question by position, and the word helpers read
 * that pair to score and display words. sendResult posts the current question's stage, lesson and
 * PP ids with the number of results, then clears the session through resetQuestion.
 */
package com.alnotra.alnotra.DataManager;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentManager;

import com.alnotra.alnotra.Activity.SpeakingTest.SpeakingTrainingActivity;
import com.alnotra.alnotra.Dialog.CallanTrainingStartDialogFragment;
import com.alnotra.alnotra.Model.SpeakingTraining.CallanLesson;
import com.alnotra.alnotra.Model.SpeakingTraining.CallanPp;
import com.alnotra.alnotra.Model.SpeakingTraining.CallanQuestion;
import com.alnotra.alnotra.Model.SpeakingTraining.CallanStage;
import com.alnotra.alnotra.Model.SpeakingTraining.SpeakingTrainingResultModel;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallanTrainingDataManager {

    /**
     * Judge codes from best (4) to lowest (1); getJudgeCode returns them, and convertJudeSentence
     * maps the same numbers to result strings.
     */
    private static final int PERFECT = 4;
    private static final int EXCELLENT = 3;
    private static final int GOOD = 2;
    private static final int KEEP_TRYING = 1;

    /**
     * Created when the class loads, so getInstance never returns null, and every field below is
     * shared by all callers.
     */
    private static CallanTrainingDataManager manager = new CallanTrainingDataManager();

    private ArrayList<CallanStage> mStageList;
    private ArrayList<CallanLesson> mLessonList;
    private ArrayList<CallanPp> mPpList;
    /**
     * Starts as an empty list rather than null, so hasNextQuestion and incrementQuestion can run
     * before any fetch; a failed fetchQuestions also puts back an empty list.
     */
    private ArrayList<CallanQuestion> mQuestionList = new ArrayList<>();
    /**
     * Stays null until resetQuestion creates it, so resetQuestion must run before addResult,
     * hasResult or sendResult.
     */
    private ArrayList<SpeakingTrainingResultModel> mResultList;
    /**
     * The three choice fields are positions in mStageList, mLessonList and mPpList; nothing here
     * checks their range, so callers must keep each one inside its fetched list.
     */
    private int mChoiceStage;
    private int mChoiceLessonNum;
    private int mChoicePpNum;
    /**
     * Position in mQuestionList of the question being asked; resetQuestion sets it back to 0.
     */
    private int mCurrentQuestionNum = 0;
    /**
     * Until fetchStatus succeeds, training is unavailable and hidden; its error path restores
     * these same values.
     */
    private boolean mCanTake = false;
    private boolean mIsHide = true;

    private CallanTrainingDataManager() {
    }

    public static CallanTrainingDataManager getInstance() {
        return manager;
    }

    /*****取得---このルームのcallanの進捗*****/
    public boolean canTake() {
        return mCanTake;
    }

    /*****取得---callanを非表示にするか*****/
    public boolean isHide() {
        return mIsHide;
    }

    /*****取得---このルームのstageList*****/
    public ArrayList<CallanStage> getStageList() {
        return mStageList;
    }

    /*****取得---このルームのlessonList*****/
    public ArrayList<CallanLesson> getLessonList() {
        return mLessonList;
    }

    /*****取得---このルームのppList*****/
    public ArrayList<CallanPp> getPpList() {
        return mPpList;
    }

    /*****取得---このルームのquestionList*****/
    public ArrayList<CallanQuestion> getQuestionList() {
        return mQuestionList;
    }

    /*****取得---現在選択しているstage*****/
    public int getChoiceStage() {
        return mChoiceStage;
    }

    /*****保存---stage保存*****/
    public void setChoiceStage(int stage) {
        mChoiceStage = stage;
    }

    /*****取得---現在選択しているlesson*****/
    public int getChoiceLessonNum() {
        return mChoiceLessonNum;
    }

    /*****保存---lesson保存*****/
    public void setChoiceLesson(int lessonNum) {
        mChoiceLessonNum = lessonNum;
    }

    /*****取得---現在選択しているPP*****/
    public int getChoicePpNum() {
        return mChoicePpNum;
    }

    /*****保存---PP保存*****/
    public int setChoicePp(int ppNum) {
        mChoicePpNum = ppNum;
        return mChoicePpNum;
    }

    /*****取得---現在選択しているQuestion*****/
    public int getCurrentQuestionNum() {
        return mCurrentQuestionNum;
    }

    /*****保存---Question保存*****/
    public int setCurrentQuestionNum(int questionNum) {
        mCurrentQuestionNum = questionNum;
        return mCurrentQuestionNum;
    }

    /*****取得---指定した数字のQuestion*****/
    public CallanQuestion getQuestion(int questionNum) {
        // Returns null for a position at or past the end; with 5 questions, position 5 gives null.
        if (mQuestionList != null && mQuestionList.size() > questionNum) {
            return mQuestionList.get(questionNum);
        }
        return null;
    }

    /*****保存---現在のQuestionの結果*****/
    public void addResult(SpeakingTrainingResultModel result) {
        mResultList.add(result);
    }

    /*****取得---直近の結果*****/
    public SpeakingTrainingResultModel getCurrentResult() {
        // The latest result is the last element; null when none has been added or resetQuestion
        // has not run yet.
        if (mResultList != null && mResultList.size() > 0) {
            return mResultList.get(mResultList.size() - 1);
        }
        return null;
    }

    /*****結果消去*****/
    public void eraseCurrentResult() {
        if (mResultList != null && mResultList.size() > 0) {
            mResultList.remove(mResultList.size() - 1);
        }
    }

    /*****有無---結果*****/
    public boolean hasResult() {
        return (mResultList.size() > 0 ? true : false);
    }

    /*****取得---現在の一つ前の問題*****/
    public CallanQuestion getPrevQuestion() {
        // One result is added per answered question, so with n results the question just answered
        // sits at position n - 1; after 3 results this returns question 2.
        if (mQuestionList != null && mResultList != null && mQuestionList.size() > mResultList.size() - 1) {
            return mQuestionList.get(mResultList.size() - 1);
        }
        return null;
    }

    /*****次の問題へ進める*****/
    public void incrementQuestion() {
        // Stops at the last position: with 4 questions the number climbs from 0 to 3, and later
        // calls leave it at 3.
        if (getQuestionList().size() - 1 > getCurrentQuestionNum()) {
            mCurrentQuestionNum += 1;
        }
    }

    /*****有無---次の問題*****/
    public boolean hasNextQuestion() {
        // With an empty list the left side is -1, so this is false.
        return mQuestionList.size() - 1 > getCurrentQuestionNum();
    }

    /*****有無---次のPP*****/
    public boolean hasNextPp() {
        // A next PP counts only if one exists after the chosen position and that PP is not flagged
        // isNoReading; with 3 PPs and choice 1, PP 2's flag decides.
        return mPpList.size() - 1 > getChoicePpNum() && !mPpList.get(getChoicePpNum() + 1).isNoReading();
    }

    /*****有無---このルームのcallanの進捗があるか*****/
    public void fetchStatus(final NetworkHelper networkHelper, final DataManagerCallback callback) {
        networkHelper.requestCallanTrainingStatus(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject json) {
                // optInt gives 0 for a missing key, so an absent status leaves training
                // unavailable and an absent hide_flg leaves the section shown.
                mCanTake = json.optInt("status") == 1;
                mIsHide = json.optInt("hide_flg") == 1;
                if(callback != null) callback.finish();
            }
            @Override
            public void error(String errorCode, String errorInfo) {
                mCanTake = false;
                mIsHide = true;
                if(callback != null) callback.error(errorCode, errorInfo);
            }
        });
    }

    /*****取得---ネットワークからstageList取得*****/
    public void fetchStageList(final NetworkHelper networkHelper, final DataManagerCallback callback) {
        networkHelper.requestCallanTrainingStageList(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject json) {
                // Replaces the whole stage list; the chosen positions are not reset, so callers
                // set them for the new list.
                mStageList = CallanStage.createStageFromJsonObject(json);
                if(callback != null) callback.finish();
            }
            @Override
            public void error(String errorCode, String errorInfo) {
                if(callback != null) callback.error(errorCode, errorInfo);
            }
        });
    }

    /*****取得---ネットワークからlessonList取得*****/
    public void fetchLessonList(NetworkHelper networkHelper, final DataManagerCallback callback) {
        // Returns without calling the callback when the stage list is missing.
        if(mStageList == null) return;
        networkHelper.requestCallanTrainingLessonList(
                mStageList.get(mChoiceStage).getStageId(), new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject json) {
                        mLessonList = CallanLesson.createLessonFromJsonObject(json);
                        if(callback != null) callback.finish();
                    }

                    @Override
                    public void error(String errorCode, String errorInfo) {
                        if(callback != null) callback.error(errorCode, errorInfo);
                    }
                });
    }

    /*****取得---ネットワークからppList取得*****/
    public void fetchPps(NetworkHelper networkHelper, final DataManagerCallback callback) {
        // Returns without calling the callback when either earlier list is missing.
        if(mStageList == null || mLessonList == null) return;
        networkHelper.requestCallanTrainingPpList(mStageList.get(mChoiceStage).getStageId(),
                mLessonList.get(mChoiceLessonNum).getLessonId(), new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject json) {
                        mPpList = CallanPp.createPpFromJsonObject(json);
                        if(callback != null) callback.finish();
                    }

                    @Override
                    public void error(String errorCode, String errorInfo) {
                        // An empty list on error lets hasNextPp and the emptiness check in
                        // fetchQuestions run without hitting null.
                        mPpList = new ArrayList<CallanPp>();
                        if(callback != null) callback.error(errorCode, errorInfo);
                    }
                });
    }

    /*****取得---ネットワークからQuestionList取得*****/
    public void fetchQuestions(NetworkHelper networkHelper, final DataManagerCallback callback) {
        // Unlike the other fetches, this one reports missing or empty prerequisites through
        // callback.error, so callback must be non-null here.
        if(mStageList == null || mLessonList == null || mPpList == null || mStageList.isEmpty() || mLessonList.isEmpty() || mPpList.isEmpty()) {
            callback.error("error", "error");
            return;
        }
        networkHelper.requestCallanTrainingQuestionList(mStageList.get(mChoiceStage).getStageId(),
                mLessonList.get(mChoiceLessonNum).getLessonId(), mPpList.get(mChoicePpNum).getPpId(), new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject json) {
                        // Replaces the question list; mCurrentQuestionNum is left as it was, and
                        // resetQuestion sets it back to 0.
                        mQuestionList = CallanQuestion.createQuestionFromJsonObject(json);
                        if(callback != null) callback.finish();
                    }

                    @Override
                    public void error(String errorCode, String errorInfo) {
                        mQuestionList = new ArrayList<CallanQuestion>();
                        if(callback != null) callback.error(errorCode, errorInfo);
                    }
                });
    }

    /*****++でLesson*****/
    public void setNexLesson() {
        // Advances the lesson position without a bounds check; the PP list still belongs to the
        // old lesson until fetchPps runs again.
        mChoiceLessonNum += 1;
    }

    /*****++でPp*****/
    public void setNextPp() {
        // Advances the PP position; hasNextPp tells whether this step lands on a readable PP, and
        // fetchQuestions must follow to load its questions.
        mChoicePpNum += 1;
    }

    /*****初期化*****/
    public void resetQuestion() {
        // Starts a fresh attempt with question position 0 and a new empty result list; the start
        // dialog and a successful sendResult both call this.
        mCurrentQuestionNum = 0;
        mResultList = new ArrayList<>();
    }

    /*****scoreから評価設定*****/
    public void setScoreValuation(int score) {

        // Writes the judge code into the latest result, so addResult must have run first.
        getCurrentResult().setResult(getJudgeCode(score));
    }

    /*****トレーニング画面のタイトル文字列作成*****/
    public String getTitle(Activity activity) {
        if (activity == null) return null;

        // Joins the formatted stage id, lesson number and PP number as "stage / lesson (pp)";
        // every chosen position must be valid in its list.
        return new StringBuffer(activity.getString(R.string.callan_training_stage_number,
                getStageList().get(getChoiceStage()).getStageId()))
                .append(" / ")
                .append(activity.getString(R.string.callan_training_lesson_number,
                        getLessonList().get(getChoiceLessonNum()).getNumber()))
                .append(" ")
                .append("(")
                .append(activity.getString(R.string.callan_training_pp_number,
                        getPpList().get(getChoicePpNum()).getNumber()))
                .append(")").toString();
    }

    /*****ダイアログのタイトル文字列作成*****/
    public String getDialogTitle(Activity activity) {

        return "Stage " + getStageList().get(getChoiceStage()).getStageId();
    }

    /*****最初のダイアログ表示*****/
    public void showStartDialog(final SpeakingTrainingActivity activity, final FragmentManager fragmentManager) {
        // Pops the top back-stack entry when any fragment is attached, then shows a new start
        // dialog.
        if (!fragmentManager.getFragments().isEmpty()) {
            fragmentManager.popBackStack();
        }
        final CallanTrainingStartDialogFragment dialog = new CallanTrainingStartDialogFragment();
        dialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Button 0 clears the session and starts training; any other button closes the
                // activity.
                if (which == 0) {
                    resetQuestion();
                    activity.startCallanTraining();
                } else {
                    activity.finish();
                }
            }
        });
        dialog.show(fragmentManager, "start");
    }

    /*****結果をサーバーに送る*****/
    public void sendResult(NetworkHelper networkHelper, final DataManagerCallback callback) {
        // With no results, nothing is sent and the callback finishes at once; callback must be
        // non-null on every path.
        if(mResultList.size() == 0) {
            callback.finish();
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < mResultList.size(); i++) {
            jsonArray.put(createQuestionsJson(mResultList.get(i)));
        }
        // The ids come from the question at the current position, not from the chosen stage,
        // lesson and PP positions.
        networkHelper.sendCallanTrainingResult(mQuestionList.get(mCurrentQuestionNum).getStageId(),
                mQuestionList.get(mCurrentQuestionNum).getLessonId(),
                mQuestionList.get(mCurrentQuestionNum).getPpId(),
                mResultList.size(),
                new NetworkHelper.NetworkCallback() {
                    @Override
                    public void finish(JSONObject json) {
                        // Success clears the session before notifying the caller; the error path
                        // keeps the results and reports a fixed "error" code.
                        resetQuestion();
                        callback.finish();
                    }

                    @Override
                    public void error(String errorCode, String errorInfo) {
                        callback.error("error", "error");
                    }
                });
    }

    /*****サーバーに送るJsonObject作成*****/
    private JSONObject createQuestionsJson(SpeakingTrainingResultModel result) {
        // putOpt skips null values, so missing fields leave their keys out; a JSONException is
        // printed and the partly filled object is returned.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("question_number", result.getQuestionNumber());
            jsonObject.putOpt("pronunciation", result.getPronunciation());
            jsonObject.putOpt("fluency", result.getFluency());
            jsonObject.putOpt("sentence_structure", result.getSentenceStructure());
            jsonObject.putOpt("vocabulary", result.getVocabulary());
            jsonObject.putOpt("overall_score", result.getOverall());
            jsonObject.putOpt("result", result.getResult());
            jsonObject.putOpt("json_result", result.getResultJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /*****総合評価*****/
    public int getJudgeCode(int score) {
        // Every threshold is strict. With thresholds of 80, 60 and 40, a score of 81 gives 4, 80
        // gives 3 and 40 gives 1.
        if (score > getStageList().get(getChoiceStage()).getExcellentScore() ) {

            return PERFECT;

        } else if (score > getStageList().get(getChoiceStage()).getGoodScore()){

            return EXCELLENT;

        } else if (score > getStageList().get(getChoiceStage()).getKeepTryingScore()){

            return GOOD;

        } else {

            return KEEP_TRYING;
        }
    }

    /*****WordsのScore取得*****/
    public int getWordScore(String wordText, int seekNumber) {
        // With no index array for this word in the previous question, the score is that of the
        // single recognized word at seekNumber in the latest result.
        if(getPrevQuestion().getDisplayWordKeyArrayMap() == null
                || getPrevQuestion().getDisplayWordKeyArrayMap().get(wordText) == null) {

            return getCurrentResult().getWords().get(seekNumber).getScore();
        }
        // Otherwise the display word spans idxList.length recognized words from seekNumber, and
        // the score is their integer average: scores 70, 80 and 95 give 245 / 3 = 81.
        int score = 0;
        int count = 0;
        String[] idxList = getPrevQuestion().getDisplayWordKeyArrayMap().get(wordText);

        for (int i = 0; i < idxList.length; i++ ) {
            score += getCurrentResult().getWords().get(seekNumber + i).getScore();

            // The division runs once, on the last pass, so the sum is divided by the full count;
            // an empty array returns 0.
            if(i == idxList.length - 1) {
                count = i + 1;
                score = score / count;
            }
        }
        return score;
    }

    /*****画面表示するJsonのWords確認*****/
    public String getDisplayWord(String defaultDisplayText, String chivoxWord) {
        // When both scoring texts hold the literal string "null", the default display text is
        // returned unchanged.
        if((getPrevQuestion().getQuestionScoringText().equals("null")) &&
                (getPrevQuestion().getAnswerScoringText().equals("null"))) {

            return defaultDisplayText;
        }
        if(getPrevQuestion().getScoreWordKeyMap() == null) {

            return defaultDisplayText;
        }
        boolean hasKey = false;
        // Commas are stripped from each key before the prefix test, and the first key that
        // chivoxWord starts with wins; with overlapping prefixes, the map's iteration order
        // decides.
        Set set = getPrevQuestion().getScoreWordKeyMap().keySet();
        String wordKey = "";
        Iterator it = set.iterator();
        while (it.hasNext()) {
            wordKey = (String) it.next();
            if(chivoxWord.startsWith(wordKey.replace(",", ""))) {
                hasKey = true;
                break;
            }
        }
        if(hasKey) {
            return getPrevQuestion().getScoreWordKeyMap().get(wordKey);
        } else {
            return defaultDisplayText;
        }
    }

    /*****Chivox上のWords取得*****/
    public String getChivoxWordText() {
        // Joins every recognized word of the latest result with single spaces; trim drops the
        // trailing space.
        StringBuilder chivoxWord = new StringBuilder();
        for(SpeakingTrainingResultModel.TrainingWord word : getCurrentResult().getWords()) {
            chivoxWord.append(word.getWord());
            chivoxWord.append(" ");
        }
        return chivoxWord.toString().trim();
    }

    /*****Score対象Wordsの数を数える*****/
    public int getScoreWordsCount(String chivoxWord) {
        // Returns one less than the index array's length, for example 2 for three entries, and 0
        // when there is no entry.
        if(getPrevQuestion().getDisplayWordKeyArrayMap() == null
                || getPrevQuestion().getDisplayWordKeyArrayMap().get(chivoxWord) == null) {

            return 0;
        } else {
            String[] indexList = getPrevQuestion().getDisplayWordKeyArrayMap().get(chivoxWord);
            return indexList.length - 1;
        }
    }

    /*****Score対象Wordの取得*****/
    public String getScoreWord(String chivoxWord, int seekNumber) {
        // A mapped display word takes the place of the recognized word; otherwise the word at
        // seekNumber in the latest result is used.
        if(getPrevQuestion().getDisplayWordKeyMap() == null
                || getPrevQuestion().getDisplayWordKeyMap().get(chivoxWord) == null) {

            return getCurrentResult().getWords().get(seekNumber).getWord();
        } else {
            return getPrevQuestion().getDisplayWordKeyMap().get(chivoxWord);
        }
    }

    /*****取得---評価コードから評価文取得*****/
    public int convertJudeSentence(int code) {
        // Maps judge codes 4 down to 1 onto their result string resources.
        if(code == 4) {
            return R.string.versant_common_result_4;
        } else if(code == 3) {
            return R.string.versant_common_result_3;
        } else if(code == 2) {
            return R.string.versant_common_result_2;
        } else if(code == 1) {
            return R.string.versant_common_result_1;
        }
        return 4;
    }
}
