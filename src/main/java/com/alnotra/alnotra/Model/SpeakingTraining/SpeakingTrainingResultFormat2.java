/*
 * Scores a response on four dimensions: pronunciation from "accuracy", sentence structure from
 * "conf", fluency from the nested "fluency" object's "overall", and vocabulary as the mean of the
 * per-word scores in "details". The stored overall is the integer mean of those four. No word list
 * is kept.
 */
package com.alnotra.alnotra.Model.SpeakingTraining;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeakingTrainingResultFormat2 extends SpeakingTrainingResultModel {
    public SpeakingTrainingResultFormat2(JSONObject trainingJSON, File recordFile, int questionNumber) {
        mQuestionNumber = questionNumber;
        mRecordFile = recordFile;
        if (!trainingJSON.isNull("result")) {
            JSONObject result = trainingJSON.optJSONObject("result");
            if (result != null) {
                mResultJson = result.toString();
                mPronunciation = result.optInt("accuracy", 0);
                mSentenceStructure = result.optInt("conf", 0);
            }
            JSONObject fluency = result.optJSONObject("fluency");
            if (fluency != null) {
                mFluency = fluency.optInt("overall");
            }
            JSONArray wordsJSON = result.optJSONArray("details");
            // The length check keeps the division below from dividing by zero. With no details,
            // vocabulary stays 0 and still counts as one of the four in the overall.
            if (wordsJSON != null && wordsJSON.length() > 0) {
                int totalWordScore = 0;
                for (int i = 0; i < wordsJSON.length(); i++) {
                    JSONObject wordJSON = wordsJSON.optJSONObject(i);
                    totalWordScore += wordJSON.optInt("score");
                }
                // Integer average: word scores 90, 70 and 65 sum to 225 and give 75.
                mVocabulary = totalWordScore / wordsJSON.length();
            }
            mOverall = calculateOverAll();
        }
    }

    /**
     * A missing dimension counts as 0: scores of 80, 60, 70 and 0 give 52.
     */
    private int calculateOverAll() {
        return (mVocabulary + mFluency + mPronunciation + mSentenceStructure) / 4;
    }
}
