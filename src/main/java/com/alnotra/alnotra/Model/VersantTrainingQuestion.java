package com.alnotra.alnotra.Model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One question of a Versant training, built from one element of "question_list" in the
 * users/versant_question response. VersantDataManager counts and steps through these; a result is
 * stored per question in the same order.
 */
public class VersantTrainingQuestion {

    private int mQuestionNumber;

    private VersantTrainingQuestion(JSONObject object) {
        mQuestionNumber = object.optInt("question_number");
    }

    /**
     * Never returns null. A null object or a missing "question_list" array yields an empty list,
     * and null entries are skipped.
     */
    public static ArrayList<VersantTrainingQuestion> createQuestionListFromJsonObject(JSONObject object) {
        ArrayList<VersantTrainingQuestion> versantTrainingQuestions = new ArrayList<>();
        if (object != null) {
            JSONArray questionArray = object.optJSONArray("question_list");
            if (questionArray != null) {
                for (int i = 0; i < questionArray.length(); i++) {
                    JSONObject questionObject = questionArray.optJSONObject(i);
                    if (questionObject != null) {
                        versantTrainingQuestions.add(new VersantTrainingQuestion(questionObject));
                    }
                }
            }
        }
        return versantTrainingQuestions;
    }
}
