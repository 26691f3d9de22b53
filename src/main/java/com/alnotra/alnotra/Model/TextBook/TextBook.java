/*
 * Describes one textbook entry, built from a textbook JSON object, from reservation content JSON
 * through createTextBookFromReservation, or from just a title and URL. The JSON constructor takes
 * a type name from "type", "course_title" or "category_title", uses it to read the category names,
 * and marks DRM audio by badge id. getCallanType and isEnabled combine the category type, chapter,
 * badge id and a caller's reserved badge list to decide whether the entry can be used. The
 * previous and next connect ids are set later through setters, and the changeable-range setter
 * only takes effect while the range is still undefined.
 */
package com.alnotra.alnotra.Model.TextBook;

import com.alnotra.alnotra.Util.AppDateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class TextBook implements Serializable {
    public static final int TYPE_CATEGORY = 0;
    public static final int TYPE_COURSE = 1;
    public static final int CHANGEABLE_RANGE_UNDEFINED = 0;
    public static final int CHANGEABLE_RANGE_ALL = 1;
    public static final int CHANGEABLE_RANGE_SAME_CATEGORY = 2;
    public static final int CHANGEABLE_RANGE_NONE = 3;

    public static final int CATEGORY_TYPE_KIDS = 1;
    public static final int CATEGORY_TYPE_CALLAN = 2;
    public static final int CATEGORY_TYPE_TOEIC = 3;
    public static final int CATEGORY_TYPE_PRONUNCIATION = 4;
    public static final int CATEGORY_TYPE_CALLAN_FOR_BUSINESS = 5;
    public static final int CATEGORY_TYPE_CALLAN_KIDS = 6;
    public static final int CATEGORY_TYPE_CALLAN_COUNSELING = 7;

    /**
     * The no-arg constructor, the JSON constructor and the reservation factory start the previous
     * and next ids as CONNECT_ID_UNDEFINED; the title-and-URL constructor leaves them at 0.
     */
    public static final int CONNECT_ID_NO_ITEM = -1;
    public static final int CONNECT_ID_UNDEFINED = -2;

    private int mBadgeId;

    private String mTitle;
    private String mTitleEn;
    private String mCategoryName;
    private String mEnglishCategoryName;
    private String mUrlString;
    private String mReviewUrlString;
    private Date mLastOpenedDate;
    private int mConnectId;
    private int mTextbookType;
    private int mCategoryId;
    private int mChapterId;
    private int mLessonTextId;
    private int mSectionId;
    private int mCategoryType;
    private String mIconImageUrl;
    private boolean mIsFavorite;
    private boolean mIsReservableByTrial;
    private boolean mHasDrmAudio;

    private int mPrevConnectId;
    private int mNextConnectId;
    private int mChangeableRange;


    private boolean mIsOnlyReservation;
    private String mSubCatName;
    private String mEngSubCatName;
    private String mTypeName;

    public String getTitle() {
        return mTitle;
    }

    public String getTitleEn() {
        return mTitleEn;
    }

    public String getUrlString() {
        return mUrlString;
    }

    public String getReviewUrlString() {
        return mReviewUrlString;
    }


    public String getCategoryName() {
        return mCategoryName;
    }

    public int getBadgeId() {
        return mBadgeId;
    }

    public Date getLastOpenedDate() {
        return mLastOpenedDate;
    }

    public int getConnectId() {
        return mConnectId;
    }

    public int getChapterId() {
        return mChapterId;
    }

    public int getLessonTextId() {
        return mLessonTextId;
    }

    public int getTextbookType() {
        return mTextbookType;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public int getSectionId() {
        return mSectionId;
    }

    public int getCategoryType() {
        return mCategoryType;
    }

    public String getEnglishCategoryName() {
        return mEnglishCategoryName;
    }

    public String getIconImageUrl() {
        return mIconImageUrl;
    }

    public boolean isOnlyReservation() {
        return mIsOnlyReservation;
    }

    public int getPrevConnectId() {
        return mPrevConnectId;
    }

    public int getNextConnectId() {
        return mNextConnectId;
    }

    public int getChangeableRange() {
        return mChangeableRange;
    }

    public boolean isReservableByTrial() {
        return mIsReservableByTrial;
    }

    public boolean hasDrmAudio() {
        return mHasDrmAudio;
    }

    public boolean isCounseling() {
        return mCategoryType == CATEGORY_TYPE_CALLAN_COUNSELING;
    }

    /**
     * Three category types count as Callan here, but getCallanType is non-zero only for
     * CATEGORY_TYPE_CALLAN. For the business and kids types, isCallan is true while getCallanType
     * is 0.
     */
    public boolean isCallan() {
        return mCategoryType == CATEGORY_TYPE_CALLAN
                || mCategoryType == CATEGORY_TYPE_CALLAN_FOR_BUSINESS
                || mCategoryType == CATEGORY_TYPE_CALLAN_KIDS;
    }


    /**
     * Returns 0 for any other category type, and isEnabled treats 0 as matching every requested
     * callan type. Example: category CALLAN with chapter 5 gives 3.
     */
    public int getCallanType() {
        int callanType = 0;
        if (mCategoryType == CATEGORY_TYPE_CALLAN) {
            // chapter 2 maps to callan type 1, other chapters to 3
            if (mChapterId == 2) {
                callanType = 1;
            } else {
                callanType = 3;
            }
        }
        return callanType;
    }

    public String getTypeName() {
        return mTypeName;
    }

    /**
     * With libraryType 4 only the callan type is checked. Otherwise a null reserved list enables
     * every entry, an empty one enables none, and a non-empty one also needs mBadgeId in it.
     * Example: badge 12, list [12, 30], category CALLAN, chapter 2 and callanType 3 give false,
     * because getCallanType is 1.
     */
    public boolean isEnabled(int libraryType, ArrayList<Integer> reservatedContents, int callanType) {
        boolean enabled;
        if (libraryType == 4) {
            enabled = getCallanType() == 0 || callanType == getCallanType();
        } else {
            enabled = reservatedContents == null || (reservatedContents.contains(mBadgeId) && (getCallanType() == 0 || callanType == getCallanType()));
        }
        return enabled;
    }

    public boolean isFavorite() {
        return mIsFavorite;
    }

    public void setPrevConnectId(int prevConnectId) {
        mPrevConnectId = prevConnectId;
    }

    public void setNextConnectId(int nextConnectId) {
        mNextConnectId = nextConnectId;
    }

    public void setEnglishCategoryName(String englishCategoryName) {
        mEnglishCategoryName = englishCategoryName;
    }

    public void setLastOpenedDate(Date lastOpenedDate) {
        mLastOpenedDate = lastOpenedDate;
    }

    public void setCategoryName(String categoryName) {
        mCategoryName = categoryName;
    }

    public void setTypeName(String typeName) {
        mTypeName = typeName;
    }

    /**
     * Only the first value other than undefined is kept: once the JSON constructor or an earlier
     * call stores 1, 2 or 3, later calls are ignored. Passing 0 leaves the range open.
     */
    public void setChangeableRange(int changeableRange) {
        if (mChangeableRange == CHANGEABLE_RANGE_UNDEFINED) {
            mChangeableRange = changeableRange;
        }
    }

    public void setOnlyReservation(boolean onlyReservation) {
        mIsOnlyReservation = onlyReservation;
    }

    public void setFavorite(boolean favorite) {
        mIsFavorite = favorite;
    }

    public String getSubCatName() {
        return mSubCatName;
    }

    public void setSubCatName(String subCatName) {
        mSubCatName = subCatName;
    }

    public String getEngSubCatName() {
        return mEngSubCatName;
    }

    public void setEngSubCatName(String engSubCatName) {
        mEngSubCatName = engSubCatName;
    }

    public TextBook() {
        mPrevConnectId = CONNECT_ID_UNDEFINED;
        mNextConnectId = CONNECT_ID_UNDEFINED;
    }

    /**
     * A missing string key becomes an empty string, except review_textbook_url, which defaults to
     * null. A missing int key becomes 0.
     */
    public TextBook(JSONObject textBookJson, int sectionId) {
        mTitle = textBookJson.optString("title");
        mTitleEn = textBookJson.optString("title_en");
        mUrlString = textBookJson.optString("url");
        mReviewUrlString = textBookJson.optString("review_textbook_url", null);

        mBadgeId = textBookJson.optInt("badge_id");

        // isNull is true both for an absent key and for an explicit JSON null, so either one
        // leaves the date null. Parsing the string is left to AppDateUtils.
        mLastOpenedDate = (!textBookJson.isNull("last_opened_at")) ? AppDateUtils.getDateFromString(textBookJson.optString("last_opened_at", null)) : null;

        // An explicit "type" comes first. Otherwise a "course_title" key gives "course", then a
        // "category_title" key gives "category". If none of these is present, mTypeName stays
        // null.
        if (!textBookJson.isNull("type")) {
            mTypeName = textBookJson.optString("type");
        } else if (!textBookJson.isNull("course_title")) {
            mTypeName = "course";
        } else if (!textBookJson.isNull("category_title")) {
            mTypeName = "category";
        }

        // Keys are built from the type name: type "course" reads "course_title" and
        // "course_title_en".
        mCategoryName = textBookJson.optString(mTypeName + "_title");
        mEnglishCategoryName = textBookJson.optString(mTypeName + "_title_en");

        // Only category entries get sub-category names, read from "category_name" and
        // "category_name_en".
        if (mTypeName != null && mTypeName.equals("category")) {
            mSubCatName = textBookJson.optString(mTypeName + "_name");
            mEngSubCatName = textBookJson.optString(mTypeName + "_name_en");
        }

        mConnectId = textBookJson.optInt("connect_id");
        mChapterId = textBookJson.optInt("chapter_id");
        mLessonTextId = textBookJson.optInt("lesson_text_id");
        mTextbookType = textBookJson.optInt("textbook_type");
        mCategoryId = textBookJson.optInt("category_id");
        mConnectId = textBookJson.optInt("connect_id");

        // The section id comes from the caller, not from the JSON.
        mSectionId = sectionId;

        mCategoryType = textBookJson.optInt("textbook_category_type");
        mIconImageUrl = textBookJson.optString("image_url");
        mIsFavorite = textBookJson.optBoolean("favorite", false);

        mPrevConnectId = CONNECT_ID_UNDEFINED;
        mNextConnectId = CONNECT_ID_UNDEFINED;
        // A missing "changeable_range" leaves the range undefined, so setChangeableRange can still
        // set it later.
        mChangeableRange = textBookJson.optInt("changeable_range", CHANGEABLE_RANGE_UNDEFINED);
        // A missing key means reservable. Any value other than 1, such as 0 or 2, makes it false.
        mIsReservableByTrial = textBookJson.optInt("can_reserve_premium_plan_free", 1) == 1;

        // badges 11 and 78 carry DRM-protected audio
        mHasDrmAudio = (mBadgeId == 11 || mBadgeId == 78);
    }

    /**
     * Reads reservation data under different key names. Badge id, category type and the other ints
     * stay 0, so isEnabled with a non-null reserved list passes only if that list contains 0.
     */
    public static TextBook createTextBookFromReservation(JSONObject contentJson) {
        TextBook textBook = new TextBook();
        textBook.mTitle = contentJson.optString("textbook_chapter");
        textBook.mUrlString = contentJson.optString("textbook_url");
        textBook.mCategoryName = contentJson.optString("textbook_category_name");
        textBook.mIconImageUrl = contentJson.optString("textbook_image");
        textBook.mPrevConnectId = CONNECT_ID_UNDEFINED;
        textBook.mNextConnectId = CONNECT_ID_UNDEFINED;

        return textBook;
    }

    /**
     * Sets only the title and URL. The previous and next connect ids stay 0 rather than
     * CONNECT_ID_UNDEFINED, and every other field keeps its default.
     */
    public TextBook(String title, String url) {
        mTitle = title;
        mUrlString = url;
    }
}
