/*
 * Holds one speaking-training question parsed from JSON: question, situation and model-answer
 * texts and audio references in EN and JP variants, an image reference, and a list of model
 * answers. createQuestionListFromJsonObject reads the "question_list" array of a response and
 * builds one instance per element through the JSONObject constructor. The constructor copies each
 * field with the lenient opt accessors, so an absent key gives 0 or an empty string instead of an
 * exception. Apart from the list returned by getModelAnswers, fields can only be read after
 * construction.
 */
package com.alnotra.alnotra.Model.SpeakingTraining;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeakingTrainingQuestion {
    public enum QuestionType {
        Reading,
        EasyPicture,
        HardPicture,
        OpenQuestion
    }

    private int mQuestionNumber;
    private int mQuestionId;
    private int mStatus;
    private String mQuestionTextEN;
    private String mQuestionTextJP;
    private String mQuestionAudioEN;
    private String mSituationTextEN;
    private String mSituationTextJP;
    private String mSituationAudioEN;
    private String mSituationAudioJP;
    private String mModelAnswerTextEN;
    private String mModelAnswerTextEN2;
    private String mModelAnswerTextJP;
    private String mModelAnswerAudioEN;
    private String mModelAnswerAudioEN2;
    private String mImageUrl;
    /**
     * Starts empty and is filled only by the constructor from the "model_answer" array. It stays
     * empty when that key is missing or is not an array.
     */
    private ArrayList<String> mModelAnswers = new ArrayList<>();


    public int getQuestionNumber() {
        return mQuestionNumber;
    }

    public int getQuestionId() {
        return mQuestionId;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getQuestionTextEN() {
        return mQuestionTextEN;
    }

    public String getQuestionTextJP() {
        return mQuestionTextJP;
    }

    public String getQuestionAudioEN() {
        return mQuestionAudioEN;
    }

    public String getSituationAudioEN() {
        return mSituationAudioEN;
    }

    public String getSituationAudioJP() {
        return mSituationAudioJP;
    }

    public String getSituationTextEN() {
        return mSituationTextEN;
    }

    public String getSituationTextJP() {
        return mSituationTextJP;
    }

    public String getModelAnswerAudioEN() {
        return mModelAnswerAudioEN;
    }

    public String getModelAnswerAudioEN2() {
        return mModelAnswerAudioEN2;
    }

    public String getModelAnswerTextEN() {
        return mModelAnswerTextEN;
    }

    public String getModelAnswerTextEN2() {
        return mModelAnswerTextEN2;
    }

    public String getModelAnswerTextJP() {
        return mModelAnswerTextJP;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it show up in this question.
     */
    public ArrayList<String> getModelAnswers() {
        return mModelAnswers;
    }

    /**
     * Returns an empty list, never null, when the object is null or has no "question_list" array.
     * Otherwise the list keeps the array's order: a three-element array gives questions at
     * positions 0, 1 and 2.
     */
    public static ArrayList<SpeakingTrainingQuestion> createQuestionListFromJsonObject(JSONObject object) {
        ArrayList<SpeakingTrainingQuestion> speakingTrainingQuestions = new ArrayList<>();
        if (object != null) {
            JSONArray questionListParent = object.optJSONArray("question_list");
            if (questionListParent != null) {
                for (int i = 0; i < questionListParent.length(); i++) {
                    // Each element is expected to be a JSON object, because the constructor calls
                    // methods on its argument without checking it for null.
                    JSONObject questionObject = questionListParent.optJSONObject(i);
                    SpeakingTrainingQuestion question = new SpeakingTrainingQuestion(questionObject);
                    speakingTrainingQuestions.add(question);
                }
            }
        }
        return speakingTrainingQuestions;
    }

    /**
     * Precondition: object must not be null. A missing numeric key reads as 0 and a missing text
     * key as an empty string, so an absent field cannot be told apart from one sent as 0 or empty.
     */
    public SpeakingTrainingQuestion(JSONObject object) {
        mQuestionNumber = object.optInt("question_number");
        mQuestionId = object.optInt("question_id");
        mStatus = object.optInt("status");
        mQuestionTextJP = object.optString("question_text_jp");
        mQuestionTextEN = object.optString("question_text_en");
        mQuestionAudioEN = object.optString("question_audio_en");
        mSituationTextJP = object.optString("situation_text_jp");
        mSituationTextEN = object.optString("situation_text_en");
        mSituationAudioJP = object.optString("situation_audio_jp");
        mSituationAudioEN = object.optString("situation_audio_en");
        mModelAnswerTextJP = object.optString("model_answer_text_jp");
        mModelAnswerTextEN = object.optString("model_answer_text_en");
        mModelAnswerTextEN2 = object.optString("model_answer_text_en2");
        mModelAnswerAudioEN = object.optString("model_answer_audio_en");
        mModelAnswerAudioEN2 = object.optString("model_answer_audio_en2");
        // The image reference comes from the key "image", which does not match the field's name.
        mImageUrl = object.optString("image");
        JSONArray modelAnswers = null;
        modelAnswers = object.optJSONArray("model_answer");
        if (modelAnswers != null){
            for (int i = 0; i < modelAnswers.length(); i++) {
                try {
                    // Each element is turned into text with toString, so a number or a nested
                    // object in the array is stored as its JSON text rather than skipped.
                    mModelAnswers.add(modelAnswers.get(i).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
