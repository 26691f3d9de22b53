/*
 * Holds one teacher review parsed from JSON: the text, reviewer age and gender, rating, date, like
 * count and the viewer's vote, plus a translated text and a flag for which text is shown.
 * getTeacherReviews builds the list from a JSON array. The like count, vote, translation and
 * display flag can then be changed in place through setters.
 */
package com.alnotra.alnotra.Model;

import android.content.Context;

import com.alnotra.alnotra.Util.AppDateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeacherReview implements Serializable {
    /**
     * Values of the vote state held in mThumbState. These are instance fields, not static, so each
     * object carries its own copy.
     */
    public final int NO_REVIEW = 0;
    public final int GOOD = 2;
    private int mReviewId;
    private String mMessage;
    private int mReviewerAge;
    private Gender mReviewerGender;
    private int mRate;
    private Date mDate;
    private String mTranslateMessage;
    private boolean mIsShowingTranslateMessage;
    /**
     * いいね数
     */
    private int mGoodCount;
    /**
     * Vote state from the "voted" field, or NO_REVIEW (0) when absent.
     */
    private int mThumbState;

    public TeacherReview(JSONObject jsonObject) {
        mReviewId = jsonObject.optInt("review_id");
        mMessage = jsonObject.optString("message");
        // A missing age is stored as -1 rather than 0.
        mReviewerAge = jsonObject.optInt("age", -1);
        mReviewerGender = Gender.fromApi(jsonObject.optInt("gender"));

        mRate = jsonObject.optInt("rating");
        mGoodCount = jsonObject.optInt("like_total", 0);
        mThumbState = jsonObject.optInt("voted", NO_REVIEW);

        // Passes null to the parser when "date" is missing, instead of an empty string.
        String dateString = jsonObject.optString("date", null);
        mDate = AppDateUtils.getDateFromString(dateString);
        // No translation exists at construction; it is filled in later through
        // setTranslateMessage.
        mTranslateMessage = null;
    }

    public static ArrayList<TeacherReview> getTeacherReviews(JSONArray jsonArray) {
        ArrayList<TeacherReview> teacherReviews = new ArrayList<>();
        if (jsonArray == null) return teacherReviews;

        for (int i = 0; i < jsonArray.length(); i++) {
            // Array entries that are not JSON objects are skipped, so one bad entry does not fail
            // the whole list.
            if (jsonArray.optJSONObject(i) != null) {
                teacherReviews.add(new TeacherReview(jsonArray.optJSONObject(i)));
            }
        }
        return teacherReviews;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getTranslateMessage() {
        return mTranslateMessage;
    }

    public void setTranslateMessage(String translateMessage) {
        mTranslateMessage = translateMessage;
    }

    public boolean isShowingTranslateMessage() {
        return mIsShowingTranslateMessage;
    }

    public void setIsShowingTranslateMessage(boolean mIsShowingTranslateMessage) {
        this.mIsShowingTranslateMessage = mIsShowingTranslateMessage;
    }

    public int getReviewerAge() {
        return mReviewerAge;
    }

    public String getReviewerGenderString(Context context) {
        return mReviewerGender.getName(context);
    }

    public Date getDate() {
        return mDate;
    }

    public int getRate() {
        return mRate;
    }

    public int getGoodCount() {
        return mGoodCount;
    }

    public void setGoodCount(int goodCount) {
        mGoodCount = goodCount;
    }

    public int getThumbState() {
        return mThumbState;
    }

    public void setThumbState(int thumbState) {
        mThumbState = thumbState;
    }

    public int getReviewId() {
        return mReviewId;
    }
}
