/*
 * Turns a lesson-list response into CallanLesson objects. createLessonFromJsonObject reads the
 * stage id once from the outer object and passes it to the constructor for every element of
 * callan_lessons, so each lesson carries its parent stage alongside its own fields.
 */
package com.alnotra.alnotra.Model.SpeakingTraining;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallanLesson {

    private int mStageId;
    private int mLessonId;
    private int mNumber;
    private int mStatus;
    private int mPpFrom;
    private int mPpTo;
    private boolean mIsComplete;

    public int getStageId() {
        return mStageId;
    }

    public int getLessonId() {
        return mLessonId;
    }

    public int getNumber() {
        return mNumber;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getPpFrom() {
        return mPpFrom;
    }

    public int getPpTo() {
        return mPpTo;
    }

    public boolean isComplete() {
        return mIsComplete;
    }

    public CallanLesson(JSONObject lessonObject, int stageId) {
        mStageId = stageId;
        mLessonId = lessonObject.optInt("id");
        mNumber = lessonObject.optInt("number");
        mStatus = lessonObject.optInt("status");
        mPpFrom = lessonObject.optInt("pp_from");
        mPpTo = lessonObject.optInt("pp_to");
        // optBoolean yields false when complete_flg is absent or not a boolean.
        mIsComplete = lessonObject.optBoolean("complete_flg");
    }

    /**
     * Returns an empty list, never null, when the object is null or has no callan_lessons array;
     * order follows the array. Each element must be a JSON object, since optJSONObject returns
     * null otherwise and the constructor would dereference it.
     */
    public static ArrayList<CallanLesson> createLessonFromJsonObject(JSONObject jsonObject) {
        ArrayList<CallanLesson> lessons = new ArrayList<>();

        if (jsonObject != null) {
            int stageId = jsonObject.optInt("callan_stage");
            JSONArray lessonArray = jsonObject.optJSONArray("callan_lessons");

            if (lessonArray != null) {
                for (int i = 0; i < lessonArray.length(); i++) {
                    JSONObject lessonObject = lessonArray.optJSONObject(i);
                    lessons.add(new CallanLesson(lessonObject, stageId));
                }
            }
        }

        return lessons;
    }
}
