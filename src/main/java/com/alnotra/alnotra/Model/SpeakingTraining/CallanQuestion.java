/*
 * Builds question records for one pp from a question-list response. createQuestionFromJsonObject
 * reads the stage, lesson and pp ids from the outer object and passes them to the constructor for
 * each element of callan_questions. The constructor copies the scalar fields, then
 * getDifferentWords fills three lookup maps that relate score words to display words in both
 * directions.
 */
package com.alnotra.alnotra.Model.SpeakingTraining;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallanQuestion {

    private int mStageId;
    private int mLessonId;
    private int mPpId;
    private int mQuestionId;
    private int mNumber;
    private int mStatus;
    private String mQuestionText;
    private String mQuestionScoringText;
    private String mQuestionAudioUrl;
    private String mAnswerText;
    private String mAnswerScoringText;
    private String mAnswerAudioUrl;

    /**
     * These three maps are null unless the question JSON has a different_words array, so callers
     * must check for null before using them.
     */
    private HashMap<String, String> mScoreWordKeyMap;
    private HashMap<String, String> mDisplayWordKeyMap;
    /**
     * Keyed by display word; each value is that entry's score word split on single spaces.
     */
    private HashMap<String, String[]> mDisplayWordKeyArrayMap;

    public int getStageId() {
        return mStageId;
    }

    public int getLessonId() {
        return mLessonId;
    }

    public int getPpId() {
        return mPpId;
    }

    public int getQuestionId() {
        return mQuestionId;
    }

    public int getNumber() {
        return mNumber;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getQuestionText() {
        return mQuestionText;
    }

    public String getQuestionScoringText() {
        return mQuestionScoringText;
    }

    public String getQuestionAudioUrl() {
        return mQuestionAudioUrl;
    }

    public String getAnswerText() {
        return mAnswerText;
    }

    public String getAnswerScoringText() {
        return mAnswerScoringText;
    }

    public String getAnswerAudioUrl() {
        return mAnswerAudioUrl;
    }

    public HashMap<String, String> getScoreWordKeyMap() {
        return mScoreWordKeyMap;
    }

    public HashMap<String, String> getDisplayWordKeyMap() {
        return mDisplayWordKeyMap;
    }

    public HashMap<String, String[]> getDisplayWordKeyArrayMap() {
        return mDisplayWordKeyArrayMap;
    }

    public CallanQuestion(JSONObject questionObject, int stageId, int lessonId, int ppId) {
        mStageId = stageId;
        mLessonId = lessonId;
        mPpId = ppId;

        mQuestionId = questionObject.optInt("id");
        mNumber = questionObject.optInt("number");
        mStatus = questionObject.optInt("status");
        mQuestionText = questionObject.optString("question_text");
        mQuestionScoringText = questionObject.optString("question_scoring");
        mQuestionAudioUrl = questionObject.optString("question_audio");
        mAnswerText = questionObject.optString("answer_text");
        mAnswerScoringText = questionObject.optString("answer_scoring");
        mAnswerAudioUrl = questionObject.optString("answer_audio");

        getDifferentWords(questionObject.optJSONArray("different_words"));
    }

    /**
     * Returns an empty list, never null, when the object is null or lacks callan_questions; each
     * array element must be an object.
     */
    public static ArrayList<CallanQuestion> createQuestionFromJsonObject(JSONObject jsonObject) {
        ArrayList<CallanQuestion> questions = new ArrayList<>();

        if (jsonObject != null) {
            int stageId = jsonObject.optInt("callan_stage");
            int lessonId = jsonObject.optInt("chivox_callan_lesson_id");
            int ppId = jsonObject.optInt("chivox_callan_pp_id");
            JSONArray questionArray = jsonObject.optJSONArray("callan_questions");

            if (questionArray != null) {
                for (int i = 0; i < questionArray.length(); i++) {
                    JSONObject questionObject = questionArray.optJSONObject(i);
                    questions.add(new CallanQuestion(questionObject, stageId, lessonId, ppId));
                }
            }
        }

        return questions;
    }

    /**
     * Writes the three map fields instead of returning a value. For each entry it maps score word
     * to display word, display word back to score word, and display word to the score word's
     * space-separated parts; with duplicate keys, the last entry wins. Example: score_word "do
     * not" with display_word "don't" stores "do not"→"don't", "don't"→"do not" and "don't"→["do",
     * "not"].
     */
    private void getDifferentWords(JSONArray differentWordArray) {
        if (differentWordArray != null) {
            mScoreWordKeyMap = new HashMap<>();
            mDisplayWordKeyMap = new HashMap<>();
            mDisplayWordKeyArrayMap = new HashMap<>();

            for (int i = 0; i < differentWordArray.length(); i++) {
                try {
                    // getJSONObject throws for a non-object element; the catch below logs it and
                    // skips only that entry, leaving earlier entries in the maps.
                    JSONObject wordJson = differentWordArray.getJSONObject(i);

                    // optString returns empty strings for missing keys, and such entries are
                    // stored like any other word.
                    String scoreWord = wordJson.optString("score_word");
                    String displayWord = wordJson.optString("display_word");
                    String[] displayWords = scoreWord.split(" ");

                    mScoreWordKeyMap.put(scoreWord, displayWord);
                    mDisplayWordKeyMap.put(displayWord, scoreWord);
                    mDisplayWordKeyArrayMap.put(displayWord, displayWords);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
