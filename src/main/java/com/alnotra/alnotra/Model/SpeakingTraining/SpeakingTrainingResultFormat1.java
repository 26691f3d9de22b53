/*
 * Builds a result from a scoring response whose "result" object gives an overall score, a nested
 * fluency score, an accuracy score and per-word details. Fluency and pronunciation each pass
 * through adjustScore against the response's overall value, and the stored overall is their
 * integer mean. Each "details" element becomes a TrainingWord holding its "char" text and its
 * score.
 */
package com.alnotra.alnotra.Model.SpeakingTraining;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeakingTrainingResultFormat1 extends SpeakingTrainingResultModel {
    public SpeakingTrainingResultFormat1(JSONObject trainingJSON, File recordFile, int questionNumber) {
        mQuestionNumber = questionNumber;
        mWords = new ArrayList<>();
        mRecordFile = recordFile;
        // With a null or absent "result", mWords stays an empty list and every score stays 0.
        if (!trainingJSON.isNull("result")) {
            JSONObject result = trainingJSON.optJSONObject("result");
            mResultJson = result.toString();
            int overAll = result.optInt("overall");

            JSONObject fluency = result.optJSONObject("fluency");
            // A missing fluency object counts as 0 before adjustment, so with overall 85 it still
            // comes out as 80.
            mFluency = adjustScore(overAll, fluency != null ? fluency.optInt("overall", 0) : 0);
            mPronunciation = adjustScore(overAll, result.optInt("accuracy", 0));
            // Integer division truncates: fluency 75 and pronunciation 80 give 77.
            mOverall = (mFluency + mPronunciation) / 2;
            JSONArray words = result.optJSONArray("details");
            if (words != null) {
                for (int i = 0; i < words.length(); i++) {
                    JSONObject word = words.optJSONObject(i);
                    TrainingWord trainingWord = new TrainingWord();
                    trainingWord.mWord = word.optString("char");
                    trainingWord.mScore = word.optInt("score");
                    mWords.add(trainingWord);
                }
            }
        }
    }

    /**
     * Worked cases: overall 50 and score 70 give 50; overall 85 and score 60 give 80; overall 65
     * and score 40 give 40, because neither branch applies between 55 and 79.
     */
    private int adjustScore(int overall, int score) {
        if (overall < 55 && score > overall) {
            //if overall score is less than 55, the score is capped at the overall score
            return overall;
        } else if (overall > 79 && score < 80) {
            //if overall score is more than 79, the score is raised to 80
            return 80;
        } else {
            return score;
        }
    }
}
