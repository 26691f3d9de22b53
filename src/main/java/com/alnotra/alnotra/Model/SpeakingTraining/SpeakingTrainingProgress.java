/*
 * Parses the exercises_list of a training-progress response into one SpeakingTrainingProgress per
 * element, in array order. Each entry records its exercise and training, how many times it has
 * been done, its status and the last date taken, all read once and exposed read-only.
 */
package com.alnotra.alnotra.Model.SpeakingTraining;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeakingTrainingProgress {

    private String mTitle;
    private int mExerciseNum;
    private int mExerciseId;
    private int mTrainingId;
    private int mTrainingDetailId;
    private int mTrainingCountMax;
    private int mTrainingCount;
    private int mStatus;
    private String mLastTrainingTakenDate;

    public int getExerciseId() {
        return mExerciseId;
    }

    public int getExerciseNum() {
        return mExerciseNum;
    }

    public int getTrainingId() {
        return mTrainingId;
    }

    public int getTrainingDetailId() {
        return mTrainingDetailId;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getTrainingCount() {
        return mTrainingCount;
    }

    public int getTrainingCountMax() {
        return mTrainingCountMax;
    }

    public String getLastTrainingTakenDate() {
        return mLastTrainingTakenDate;
    }

    public SpeakingTrainingProgress(JSONObject jsonObject) {
        mTitle = jsonObject.optString("title");
        mExerciseId = jsonObject.optInt("exercise_id");
        mExerciseNum = jsonObject.optInt("exercise_number");
        mTrainingId = jsonObject.optInt("training_id");
        mTrainingDetailId = jsonObject.optInt("training_data_id");
        // Fixed at 5 rather than read from JSON, so every entry reports the same cap; with
        // progress_count 3, a caller sees 3 of 5.
        mTrainingCountMax = 5;
        mTrainingCount = jsonObject.optInt("progress_count");
        mStatus = jsonObject.optInt("status");
        // Kept as the raw string from JSON, empty when the key is missing; no date parsing happens
        // here.
        mLastTrainingTakenDate = jsonObject.optString("last_date_taken");
    }

    /**
     * Returns an empty list, never null, when the object is null or has no exercises_list; each
     * element must be an object.
     */
    public static ArrayList<SpeakingTrainingProgress> createTrainingListFromJsonObject(JSONObject jsonObject) {
        ArrayList<SpeakingTrainingProgress> speakingTrainingProgresses = new ArrayList<>();

        if (jsonObject != null) {
            JSONArray trainingList = jsonObject.optJSONArray("exercises_list");

            if (trainingList != null) {
                for (int i = 0; i < trainingList.length(); i++) {
                    JSONObject trainingProgressObject = trainingList.optJSONObject(i);
                    speakingTrainingProgresses.add(new SpeakingTrainingProgress(trainingProgressObject));
                }
            }
        }

        return speakingTrainingProgresses;
    }
}
