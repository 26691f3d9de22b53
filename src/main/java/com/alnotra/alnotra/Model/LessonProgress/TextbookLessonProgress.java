/*
 * Reads one textbook category's progress entry from JSON once, in the constructor, and exposes it
 * read-only, turning the stored fraction into a whole percentage on request.
 */
package com.alnotra.alnotra.Model.LessonProgress;

import org.json.JSONObject;

public class TextbookLessonProgress {

    private int mCategoryId;
    private String mCategoryName;
    private float mPercentage;
    private String mLastLesson;
    private String mImageUrl;

    public TextbookLessonProgress(JSONObject jsonObject) {
        mCategoryId = jsonObject.optInt("category_id");
        mCategoryName = jsonObject.optString("category_name");
        mPercentage = (float) jsonObject.optDouble("percentage");
        mLastLesson = jsonObject.optString("last_lesson");
        mImageUrl = jsonObject.optString("image");
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    /**
     * Scales the fraction and rounds to nearest: 0.456 gives 45.6 and returns 46. A missing
     * percentage is NaN from optDouble, and Math.round returns 0 for NaN.
     */
    public int getShowingPercentage() {
        return Math.round(mPercentage * 100);
    }

    public String getLastLesson() {
        return mLastLesson;
    }

    public String getImageUrlString() {
        return mImageUrl;
    }
}
