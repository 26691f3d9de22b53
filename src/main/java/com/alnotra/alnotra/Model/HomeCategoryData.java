/*
 * Describes one section of the home screen. Given a list type, create fills in the section's title
 * and description string resources, the layout used to draw its items, and whether the all button
 * and the list button appear. Users who are logged out, have no profile or account type, or are
 * withdrawn get their list type shifted, so the speaking training section is never built for them.
 * canUseWithoutPurchase then reports from the stored list type whether the section is open without
 * a purchase.
 */
package com.alnotra.alnotra.Model;

import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

public class HomeCategoryData {

    // レイアウトタイプ
    public static final int LAYOUT_TYPE_GENRE = 0;
    public static final int LAYOUT_TYPE_TEACHER = 1;
    public static final int LAYOUT_TYPE_ITEM = 2;
    public static final int LAYOUT_TYPE_VIDEO = 3;

    // コンテンツ数
    public static final int CONTENT_LENGTH = 14;

    // リストタイプ
    public static final int LIST_TYPE_GENRE = 0;
    /**
     * List types run from 0 to 13 with no gaps, which is fourteen values, the same as
     * CONTENT_LENGTH. create switches on these values.
     */
    public static final int LIST_TYPE_CAMPAIGN = 1;
    public static final int LIST_TYPE_RANKING = 2;
    public static final int LIST_TYPE_NATIVE_NOW = 3;
    public static final int LIST_TYPE_LESSON_NOW = 4;
    public static final int LIST_TYPE_NATIVE = 5;
    public static final int LIST_TYPE_JAPANESE = 6;
    public static final int LIST_TYPE_RECOMMENDED_CONTENTS = 7;
    public static final int LIST_TYPE_INFORMATION = 8;
    /**
     * In create, every list type from this value upward is raised by one for withdrawn or
     * logged-out users, so the values from here up must stay consecutive.
     */
    public static final int LIST_TYPE_SPEAKING_TRAINING = 9;
    public static final int LIST_TYPE_STUDY_VIDEO = 10;
    public static final int LIST_TYPE_BLOG = 11;
    public static final int LIST_TYPE_CORPORATE_AND_EDUCATION = 12;
    public static final int LIST_TYPE_SAPURI = 13;

    //------------------------------------------------------------------------------
    // インスタンス変数
    //------------------------------------------------------------------------------

    private String mDescription; // 説明文
    private int mTitleResId; // タイトル
    /**
     * Holds -1 for sections that have no description text.
     */
    private int mDescriptionResId; // 説明文
    private int mListLayoutType; // ListLayoutType
    private int mListType; // ListType
    private boolean mIsShowAllButton; // AllButton表示フラグ
    /**
     * Stays false for sections whose case in create does not set it: native now, native and
     * speaking training.
     */
    private boolean mIsShowListButton; // ListButton表示フラグ
    /**
     * Only the native now and lesson now sections set this; all others keep -1.
     */
    private int mNoDataDescription = -1; // データが無い場合の説明文

    //------------------------------------------------------------------------------
    // getter・setter
    //------------------------------------------------------------------------------

    public int getTitleResId() {
        return mTitleResId;
    }

    public int getDescriptionResId() {
        return mDescriptionResId;
    }

    public int getListLayoutType() {
        return mListLayoutType;
    }

    public int getListType() {
        return mListType;
    }

    public boolean isShowAllButton() {
        return mIsShowAllButton;
    }

    public boolean isShowListButton() { return mIsShowListButton; }

    public String getDescription() {
        return mDescription;
    }

    /**
     * create never sets the description, so it is null until this setter is called.
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    public int getNoDataDescription() { return mNoDataDescription; }

    /**
     * Returns true for the genre, ranking, native now, lesson now, native, Japanese, blog and
     * speaking training sections. Campaign, recommended contents, information, study video,
     * corporate and education, and sapuri return false. Because it reads the stored list type, for
     * withdrawn users it reflects the shifted value.
     */
    public boolean canUseWithoutPurchase() {
        return mListType == LIST_TYPE_GENRE || mListType == LIST_TYPE_RANKING || mListType == LIST_TYPE_NATIVE_NOW || mListType == LIST_TYPE_LESSON_NOW || mListType == LIST_TYPE_NATIVE || mListType == LIST_TYPE_JAPANESE || mListType == LIST_TYPE_BLOG || mListType == LIST_TYPE_SPEAKING_TRAINING;
    }


    //------------------------------------------------------------------------------
    // インスタンスの生成
    //------------------------------------------------------------------------------

    public static HomeCategoryData create(int listType) {
        // Every field not set by the chosen case keeps its default: 0 for resources and layout,
        // false for buttons, -1 for the no-data description.
        HomeCategoryData categoryData = new HomeCategoryData();
        User user = UserDataManager.getInstance().getUser();
        // A user counts as withdrawn when not logged in, when no user is loaded, when the account
        // type is unknown, or when the account type equals WITHDRAWN.
        boolean isWithDrawnUser = (!NetworkHelper.isUserLoggedIn() || user == null || user.getAccountType() == null || user.getAccountType() == User.AccountType.WITHDRAWN);
        // Example: for such a user, 9 becomes 10 (study video) and 12 becomes 13 (sapuri). 13
        // becomes 14, which matches no case, so the section gets title resource 0, the genre
        // layout and no buttons.
        if (isWithDrawnUser && listType >= LIST_TYPE_SPEAKING_TRAINING) {
            listType++;
        }
        categoryData.mListType = listType;
        switch (listType) {
            case LIST_TYPE_GENRE: // ジャンルリスト
                categoryData.mTitleResId = R.string.top_section_genre;
                categoryData.mDescriptionResId = R.string.common_step_1;
                categoryData.mListLayoutType = LAYOUT_TYPE_GENRE;
                // Sapuri users do not get the all button on the genre section.
                categoryData.mIsShowAllButton = !UserDataManager.getInstance().isSapuriUser();
                categoryData.mIsShowListButton = false;
                break;
            case LIST_TYPE_CAMPAIGN: // キャンペーンリスト
                categoryData.mTitleResId = R.string.top_section_campaign;
                categoryData.mDescriptionResId = -1;
                categoryData.mListLayoutType = LAYOUT_TYPE_ITEM;
                categoryData.mIsShowAllButton = false;
                categoryData.mIsShowListButton = false;
                break;
            case LIST_TYPE_RANKING: // ランキングリスト
                categoryData.mTitleResId = R.string.top_section_ranking;
                categoryData.mDescriptionResId = -1;
                categoryData.mListLayoutType = LAYOUT_TYPE_TEACHER;
                categoryData.mIsShowAllButton = true;
                categoryData.mIsShowListButton = false;
                break;
            case LIST_TYPE_NATIVE_NOW: // native now
                categoryData.mTitleResId = R.string.top_section_native_now;
                categoryData.mDescriptionResId = R.string.top_section_native_now_description;
                // Besides lesson now, this is the only case that sets a no-data description; its
                // list button is left false.
                categoryData.mNoDataDescription = R.string.no_data_native_now_teacher;
                categoryData.mListLayoutType = LAYOUT_TYPE_TEACHER;
                categoryData.mIsShowAllButton = false;
                break;
            case LIST_TYPE_LESSON_NOW: // lesson now
                categoryData.mTitleResId = R.string.top_section_lesson_now;
                categoryData.mDescriptionResId = R.string.top_section_lesson_now_description;
                categoryData.mListLayoutType = LAYOUT_TYPE_TEACHER;
                categoryData.mNoDataDescription = R.string.no_data_lesson_now_teacher;
                categoryData.mIsShowAllButton = true;
                categoryData.mIsShowListButton = false;
                break;
            case LIST_TYPE_NATIVE: // ネイティブ
                categoryData.mTitleResId = R.string.top_section_native;
                categoryData.mDescriptionResId = R.string.top_section_native_description;
                categoryData.mListLayoutType = LAYOUT_TYPE_TEACHER;
                categoryData.mIsShowAllButton = true;
                break;
            case LIST_TYPE_JAPANESE: // 日本人
                categoryData.mTitleResId = R.string.top_section_japanese;
                categoryData.mDescriptionResId = R.string.top_section_japanese_description;
                categoryData.mListLayoutType = LAYOUT_TYPE_TEACHER;
                categoryData.mIsShowAllButton = true;
                categoryData.mIsShowListButton = false;
                break;
            case LIST_TYPE_RECOMMENDED_CONTENTS: // おすすめのコンテンツ
                categoryData.mTitleResId = R.string.top_section_recommend;
                categoryData.mDescriptionResId = -1;
                categoryData.mListLayoutType = LAYOUT_TYPE_ITEM;
                categoryData.mIsShowAllButton = false;
                categoryData.mIsShowListButton = false;
                break;
            case LIST_TYPE_INFORMATION: // お得情報
                categoryData.mTitleResId = R.string.top_section_deals;
                categoryData.mDescriptionResId = -1;
                categoryData.mListLayoutType = LAYOUT_TYPE_ITEM;
                categoryData.mIsShowAllButton = false;
                categoryData.mIsShowListButton = false;
                break;
            // Because of the shift above, this case is reached only for users who do not count as
            // withdrawn.
            case LIST_TYPE_SPEAKING_TRAINING: // スピーキングトレーニング
                categoryData.mTitleResId = R.string.study_section_speaking_test_training;
                categoryData.mDescriptionResId = -1;
                categoryData.mListLayoutType = LAYOUT_TYPE_ITEM;
                categoryData.mIsShowAllButton = false;
                break;
            case LIST_TYPE_STUDY_VIDEO: // 授業動画
                categoryData.mTitleResId = R.string.curation_home_title;
                categoryData.mDescriptionResId = -1;
                categoryData.mListLayoutType = LAYOUT_TYPE_VIDEO;
                categoryData.mIsShowAllButton = false;
                // Study video is the only section that uses the video layout.
                categoryData.mIsShowListButton = true;
                break;
            case LIST_TYPE_BLOG: // ブログ
                categoryData.mTitleResId = R.string.top_section_blog;
                categoryData.mDescriptionResId = -1;
                categoryData.mListLayoutType = LAYOUT_TYPE_ITEM;
                categoryData.mIsShowAllButton = false;
                categoryData.mIsShowListButton = true;
                break;
            case LIST_TYPE_CORPORATE_AND_EDUCATION: // 法人・教育機関向けエリア
                categoryData.mTitleResId = R.string.top_section_for_company;
                categoryData.mDescriptionResId = -1;
                categoryData.mListLayoutType = LAYOUT_TYPE_ITEM;
                categoryData.mIsShowAllButton = false;
                categoryData.mIsShowListButton = false;
                break;
            case LIST_TYPE_SAPURI: // サプリ
                categoryData.mTitleResId = R.string.study_supplement_english;
                categoryData.mDescriptionResId = -1;
                categoryData.mListLayoutType = LAYOUT_TYPE_ITEM;
                categoryData.mIsShowAllButton = false;
                categoryData.mIsShowListButton = false;
                break;
            // Unknown values, including 14 produced by the shift, leave all defaults in place.
            default:
                break;
        }
        return categoryData;
    }
}
