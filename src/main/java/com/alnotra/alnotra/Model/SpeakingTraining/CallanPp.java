/*
 * Turns a pp-list response into CallanPp objects. createPpFromJsonObject reads the stage and
 * lesson ids once from the outer object and hands them to the constructor for every element of
 * callan_pps, so each item keeps its parent ids.
 */
package com.alnotra.alnotra.Model.SpeakingTraining;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallanPp {

    private int mStageId;
    private int mLessonId;
    private int mPpId;
    private int mNumber;
    private int mStatus;
    private boolean mIsReading;
    private boolean mIsComplete;

    public int getStageId() {
        return mStageId;
    }

    public int getLessonId() {
        return mLessonId;
    }

    public int getPpId() {
        return mPpId;
    }

    public int getNumber() {
        return mNumber;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Returns the value read from no_reading_flg, which is false when that key is absent.
     */
    public boolean isNoReading() {
        return mIsReading;
    }

    public boolean isComplete() {
        return mIsComplete;
    }

    public CallanPp(JSONObject ppObject, int stageId, int lessonId) {
        mStageId = stageId;
        mLessonId = lessonId;
        mPpId = ppObject.optInt("id");
        mNumber = ppObject.optInt("number");
        mStatus = ppObject.optInt("status");
        mIsReading = ppObject.optBoolean("no_reading_flg");
        mIsComplete = ppObject.optBoolean("complete_flg");
    }

    /**
     * Yields an empty list for a null object or a missing array, otherwise one entry per element
     * in array order; each element must be an object, or the constructor receives null.
     */
    public static ArrayList<CallanPp> createPpFromJsonObject(JSONObject jsonObject) {
        ArrayList<CallanPp> pps = new ArrayList<>();

        if (jsonObject != null) {
            int stageId = jsonObject.optInt("callan_stage");
            int lessonId = jsonObject.optInt("chivox_callan_lesson_id");
            JSONArray ppArray = jsonObject.optJSONArray("callan_pps");

            if (ppArray != null) {
                for (int i = 0; i < ppArray.length(); i++) {
                    JSONObject ppObject = ppArray.optJSONObject(i);
                    pps.add(new CallanPp(ppObject, stageId, lessonId));
                }
            }
        }

        return pps;
    }
}
