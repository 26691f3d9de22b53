/*
 * Parses the training_data_list of a speaking-training response into SpeakingTrainingPart objects,
 * one per array element. Each part keeps its own ids, format, timing, and score and word-point
 * thresholds, read once in the constructor and exposed only through getters. The format constants
 * and PART_TITLE give the names and title string resources for the four formats.
 */
package com.alnotra.alnotra.Model.SpeakingTraining;

import com.alnotra.alnotra.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeakingTrainingPart {

    /**
     * Values compared with mFormat, which is read from the format key; a missing key gives 0,
     * which matches none of them.
     */
    public static final int READING_ALOUD = 1;
    public static final int PICTURE = 2;
    public static final int PICTURE_2 = 3;
    public static final int FREE_ANSWER = 4;

    /**
     * Resource names end in 1 to 4 and are listed in that order, matching the format constants;
     * index 0 corresponds to READING_ALOUD, so format value f sits at index f - 1.
     */
    public static final int[] PART_TITLE = {
            R.string.speaking_training_common_title_format_1,
            R.string.speaking_training_common_title_format_2,
            R.string.speaking_training_common_title_format_3,
            R.string.speaking_training_common_title_format_4
    };

    private int mTrainingDetailId;
    private String mTitle;
    private int mTrainingId;
    private int mFormat;
    private int mStatus;

    private int mPreparationTime;
    private int mResponseTime;

    /**
     * Read per part from the keys ending in _to, unlike CallanStage, which keeps the same keys in
     * static fields.
     */
    private int mKeepTryingScore;
    private int mGoodScore;
    private int mExcellentScore;
    private int mPerfectScore;

    /**
     * Read from the keys ending in _from; like every int field here, a missing key leaves 0.
     */
    private int mWordPointO;
    private int mWordPointX;
    private int mWordPointBlank;

    public int getTrainingId() {
        return mTrainingId;
    }

    public int getTrainingDetailId() {
        return mTrainingDetailId;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getFormat() {
        return mFormat;
    }

    public int getPreparationTime() {
        return mPreparationTime;
    }

    public int getResponseTime() {
        return mResponseTime;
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

    public int getStatus() {
        return mStatus;
    }

    public SpeakingTrainingPart(JSONObject trainingPartObject) {
        mTrainingDetailId = trainingPartObject.optInt("id");
        mTitle = trainingPartObject.optString("title");
        mTrainingId = trainingPartObject.optInt("training_id");
        mFormat = trainingPartObject.optInt("format");
        mStatus = trainingPartObject.optInt("status");
        mPreparationTime = trainingPartObject.optInt("preparation_time");
        mResponseTime = trainingPartObject.optInt("response_time");
        mKeepTryingScore = trainingPartObject.optInt("score_keeptrying_to");
        mGoodScore = trainingPartObject.optInt("score_good_to");
        mExcellentScore = trainingPartObject.optInt("score_excellent_to");
        mPerfectScore = trainingPartObject.optInt("score_perfect_to");

        mWordPointO = trainingPartObject.optInt("word_point_o_from");
        mWordPointX = trainingPartObject.optInt("word_point_x_from");
        mWordPointBlank = trainingPartObject.optInt("word_point_blank_from");
    }

    /**
     * Returns an empty list, never null, for a null object or a missing training_data_list; each
     * element must be an object, since the constructor dereferences it.
     */
    public static ArrayList<SpeakingTrainingPart> createTrainingPartFromJsonObject(JSONObject jsonObject) {
        ArrayList<SpeakingTrainingPart> speakingTrainingParts = new ArrayList<>();

        if (jsonObject != null) {
            JSONArray trainingPartArray = jsonObject.optJSONArray("training_data_list");

            if (trainingPartArray != null) {
                for (int i = 0; i < trainingPartArray.length(); i++) {
                    JSONObject trainingPartObject = trainingPartArray.optJSONObject(i);
                    speakingTrainingParts.add(new SpeakingTrainingPart(trainingPartObject));
                }
            }
        }

        return speakingTrainingParts;
    }
}
