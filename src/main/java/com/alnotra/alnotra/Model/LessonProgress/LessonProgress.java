/*
 * Parses a lesson-progress JSON object into lesson-time totals, an optional target, and an
 * optional per-day breakdown. Everything is read once in the constructor; afterwards only the
 * target time can change, through setTargetTime.
 */
package com.alnotra.alnotra.Model.LessonProgress;

import java.util.ArrayList;

import org.json.JSONObject;

public class LessonProgress {

    /**
     * HOUR is 60 × 60 = 3600, which is sixty MIN units; WEEK is 7, matching the seven entries
     * built into mDaysLessonTime.
     */
    public static final int HOUR = 60 * 60;
    public static final int MIN = 60;
    public static final int WEEK = 7;

    private int mWeeklyLessonTime;
    private int mTotalLessonTime;
    private int mTotalLessonCount;
    private int mTargetTime;
    private String mTargetDay;
    /**
     * Indexes 0 to 6 hold Sunday through Saturday, in that order; stays null when the JSON has no
     * weekly_lesson_per_day.
     */
    private ArrayList<Integer> mDaysLessonTime;

    public int getWeeklyLessonTime() {
        return mWeeklyLessonTime;
    }

    public int getTotalLessonTime() {
        return mTotalLessonTime;
    }

    public int getTotalLessonCount() {
        return mTotalLessonCount;
    }

    public int getTargetTime() {
        return mTargetTime;
    }

    public String getTargetDay() {
        return mTargetDay;
    }

    public ArrayList<Integer> getDaysLessonTime() {
        return mDaysLessonTime;
    }

    public void setTargetTime(int mTargetTime) {
        this.mTargetTime = mTargetTime;
    }

    public LessonProgress(JSONObject jsonObject) {
        mWeeklyLessonTime = jsonObject.optInt("weekly_lesson_time");
        mTotalLessonTime = jsonObject.optInt("total_lesson_time");
        mTotalLessonCount = jsonObject.optInt("total_lesson_count");
        // isNull is true for a missing key or a JSON null, so without a target mTargetTime stays 0
        // and mTargetDay stays null. When present, the value must be an object, because
        // optJSONObject would otherwise give null here.
        if (!jsonObject.isNull("target_lesson_time")) {
            JSONObject lessonTimeWithTargetJSON = jsonObject.optJSONObject("target_lesson_time");
            mTargetTime = lessonTimeWithTargetJSON.optInt("time");
            mTargetDay = lessonTimeWithTargetJSON.optString("unit");
        }

        if (!jsonObject.isNull("weekly_lesson_per_day")) {
            JSONObject weeklyLessonTimeJSON = jsonObject.optJSONObject("weekly_lesson_per_day");
            mDaysLessonTime = new ArrayList<>();
            mDaysLessonTime.add(weeklyLessonTimeJSON.optInt("sunday"));
            mDaysLessonTime.add(weeklyLessonTimeJSON.optInt("monday"));
            mDaysLessonTime.add(weeklyLessonTimeJSON.optInt("tuesday"));
            mDaysLessonTime.add(weeklyLessonTimeJSON.optInt("wednesday"));
            mDaysLessonTime.add(weeklyLessonTimeJSON.optInt("thursday"));
            mDaysLessonTime.add(weeklyLessonTimeJSON.optInt("friday"));
            mDaysLessonTime.add(weeklyLessonTimeJSON.optInt("saturday"));
        }
    }
}
