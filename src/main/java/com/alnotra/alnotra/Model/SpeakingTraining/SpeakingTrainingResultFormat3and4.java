/*
 * Scores a response from its "details.multi_dim" object. Each of the four integer ratings ("cnt",
 * "flu", "pron", "grammar") is multiplied by a fixed factor for its dimension, and the overall is
 * the integer mean of the four products.
 */
package com.alnotra.alnotra.Model.SpeakingTraining;

import java.io.File;

import org.json.JSONObject;

public class SpeakingTrainingResultFormat3and4 extends SpeakingTrainingResultModel {
    public SpeakingTrainingResultFormat3and4(JSONObject trainingJSON, File recordFile, int questionNumber) {
        mQuestionNumber = questionNumber;
        mRecordFile = recordFile;
        if (!trainingJSON.isNull("result")) {
            JSONObject result = trainingJSON.optJSONObject("result");
            mResultJson = result.toString();
            JSONObject details = result.optJSONObject("details");
            // When "details" or "multi_dim" is missing, every score, the overall included, stays
            // 0, but mResultJson is still kept.
            if (details != null) {
                JSONObject multiDim = details.optJSONObject("multi_dim");
                if (multiDim != null) {
                    mVocabulary = calculateVocabulary(multiDim.optInt("cnt", 0));
                    mFluency = calculateFluency(multiDim.optInt("flu", 0));
                    mPronunciation = calculatePronunciation(multiDim.optInt("pron", 0));
                    mSentenceStructure = calculateSentenceStructure(multiDim.optInt("grammar", 0));
                    mOverall = calculateOverAll();
                }
            }
        }
    }

    /**
     * Example: cnt 8, flu 2, pron 3 and grammar 2 give 80, 66, 75 and 66, so the overall is 287 /
     * 4 = 71 after truncation.
     */
    private int calculateOverAll() {
        return (mVocabulary + mFluency + mPronunciation + mSentenceStructure) / 4;
    }

    /**
     * A rating of 3 becomes 99.
     */
    private int calculateFluency(int fluency) {
        return fluency * 33;
    }

    /**
     * A rating of 4 becomes 100.
     */
    private int calculatePronunciation(int pronunciation) {
        return pronunciation * 25;
    }

    private int calculateSentenceStructure(int sentenceStructure) {
        return sentenceStructure * 33;
    }

    /**
     * A rating of 10 becomes 100.
     */
    private int calculateVocabulary(int vocabulary) {
        return vocabulary * 10;
    }
}
