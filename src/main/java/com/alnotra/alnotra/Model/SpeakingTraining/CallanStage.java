/*
 * Parses a stage-list response into CallanStage objects and records the score and word-point
 * thresholds it carries. The thresholds live in static fields set by createStageFromJsonObject,
 * while each stage holds only its id and completion flag, so the instance getters for thresholds
 * return class-wide values.
 */
package com.alnotra.alnotra.Model.SpeakingTraining;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallanStage {

    /**
     * Static, so shared by every CallanStage and overwritten by each createStageFromJsonObject
     * call with a non-null object; before any such call they read 0.
     */
    private static int mKeepTryingScore;
    private static int mGoodScore;
    private static int mExcellentScore;
    private static int mPerfectScore;

    private static int mWordPointO;
    private static int mWordPointX;
    private static int mWordPointBlank;

    private int mStageId;
    private boolean mIsComplete;

    public int getStageId() {
        return mStageId;
    }

    public boolean isComplete() {
        return mIsComplete;
    }

    public int getKeepTryingScore() {
        return mKeepTryingScore;
    }

    public int getGoodScore() {
        return mGoodScore;
    }

    public int getExcellentScore() {
        return mExcellentScore;
    }

    public int getPerfectScore() {
        return mPerfectScore;
    }

    public int getWordPointO() {
        return mWordPointO;
    }

    public int getWordPointX() {
        return mWordPointX;
    }

    public int getWordPointBlank() {
        return mWordPointBlank;
    }

    public CallanStage(JSONObject stageObject) {
        mStageId = stageObject.optInt("id");
        mIsComplete = stageObject.optBoolean("complete_flg");
    }

    /**
     * The thresholds are assigned before the stages are built, even when callan_stages is missing,
     * so a response without stages still updates them. A null object returns an empty list and
     * leaves the earlier values in place.
     */
    public static ArrayList<CallanStage> createStageFromJsonObject(JSONObject jsonObject) {
        ArrayList<CallanStage> stageList = new ArrayList<>();

        if (jsonObject != null) {
            mKeepTryingScore = jsonObject.optInt("score_keeptrying_to");
            mGoodScore = jsonObject.optInt("score_good_to");
            mExcellentScore = jsonObject.optInt("score_excellent_to");
            mPerfectScore = jsonObject.optInt("score_perfect_to");

            mWordPointO = jsonObject.optInt("word_point_o_from");
            mWordPointX = jsonObject.optInt("word_point_x_from");
            mWordPointBlank = jsonObject.optInt("word_point_blank_from");

            JSONArray stageArray = jsonObject.optJSONArray("callan_stages");

            if (stageArray != null) {
                for (int i = 0; i < stageArray.length(); i++) {
                    JSONObject stageObject = stageArray.optJSONObject(i);
                    stageList.add(new CallanStage(stageObject));
                }
            }
        }

        return stageList;
    }
}
