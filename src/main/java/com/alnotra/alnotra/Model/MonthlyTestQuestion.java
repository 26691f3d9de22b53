/*
 * Describes one test question read from JSON: its format, preparation and answer times, guide text
 * and audio in Japanese and English, and the question text and image. createQuestionsFromJson
 * builds one instance per element of "questions". The recording file is the only field not taken
 * from JSON; callers attach it with setRecordFile.
 */
package com.alnotra.alnotra.Model;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MonthlyTestQuestion {
    /**
     * Ordered to match "format_number" 1 to 4: 1 Reading, 2 EasyPicture, 3 HardPicture, 4
     * OpenQuestion.
     */
    public enum QuestionType {Reading, EasyPicture, HardPicture, OpenQuestion}


    private int mId;
    private QuestionType mType;
    private int mPreparationTime;
    private int mAnswerTime;
    private String mGuideJpText;
    private String mGuideJpAudioUrl;
    private String mGuideEnText;
    private String mGuideEnAudioUrl;
    private String mQuestionText;
    private String mQuestionImageUrl;

    /**
     * Stays null until setRecordFile is called.
     */
    private File mRecordFile;

    public MonthlyTestQuestion(JSONObject jsonObject) {
        mId = jsonObject.optInt("question_number");
        // A missing "format_number" defaults to 1, Reading; 3 maps to index 2, HardPicture; 0 or
        // values above 4 fall outside the enum and throw ArrayIndexOutOfBoundsException.
        mType = QuestionType.values()[jsonObject.optInt("format_number", 1) - 1];
        // Missing times read as 0.
        mPreparationTime = jsonObject.optInt("preparation_time");
        mAnswerTime = jsonObject.optInt("answer_time");
        mGuideJpText = jsonObject.optString("question_text_jp");
        mGuideJpAudioUrl = jsonObject.optString("question_audio_jp");
        mGuideEnText = jsonObject.optString("question_text_en");
        mGuideEnAudioUrl = jsonObject.optString("question_audio_en");
        mQuestionText = jsonObject.optString("question_text");
        mQuestionImageUrl = jsonObject.optString("image");
    }

    /**
     * Returns an empty list when "questions" is missing; order follows the array.
     */
    public static ArrayList<MonthlyTestQuestion> createQuestionsFromJson(JSONObject jsonObject) {
        ArrayList<MonthlyTestQuestion> questions = new ArrayList<>();
        JSONArray jsonArray = jsonObject.optJSONArray("questions");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                questions.add(new MonthlyTestQuestion(jsonArray.optJSONObject(i)));
            }
        }
        return questions;
    }

    public int getId() {
        return mId;
    }

    public QuestionType getType() {
        return mType;
    }

    public int getPreparationTime() {
        return mPreparationTime;
    }

    public int getAnswerTime() {
        return mAnswerTime;
    }

    /**
     * Only "ja" selects Japanese; any other code, such as "en" or "fr", gets English, and lang
     * must be non-null.
     */
    public String getGuideText(String lang) {
        return lang.equals("ja") ? mGuideJpText : mGuideEnText;
    }

    public String getGuideAudioUrl(String lang) {
        return lang.equals("ja") ? mGuideJpAudioUrl : mGuideEnAudioUrl;
    }

    public String getQuestionText() {
        return mQuestionText;
    }

    public String getQuestionImageUrl() {
        return mQuestionImageUrl;
    }

    public File getRecordFile() {
        return mRecordFile;
    }

    public void setRecordFile(File recordFile) {
        mRecordFile = recordFile;
    }
}
