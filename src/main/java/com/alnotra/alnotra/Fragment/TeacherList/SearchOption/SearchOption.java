/*
 * Holds the teacher-search filter state that screens edit, and turns it into the JSON request body
 * for the search call. An option is built for a SearchType, from a deep-link Uri, or from a saved
 * condition's JSON. Screens then change it through the setters and the changedSelected toggles.
 * buildSearchOption passes the fields to NetworkHelper.SearchOptionBuilder, picking which fields
 * to send by the search type. getChangeDataCount counts active filter groups, copyData gives an
 * independent copy to edit, and the clear methods reset the filter fields, the day fields, or
 * both.
 */
package com.alnotra.alnotra.Fragment.TeacherList.SearchOption;

import android.net.Uri;

import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Util.AppDateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serializable so the option can be passed as a whole. Every field is a primitive, String, Date,
 * ArrayList, enum or TextBook, so serializing it also needs TextBook to be serializable.
 */
public class SearchOption implements Serializable {
    private int mSort; //並び順
    private int mState; //講師状態
    private SearchType mSearchType; //検索タイプ
    /**
     * Holds the age offset by one: 0 means no age filter, otherwise it is the selection from
     * setAge plus one. The URL and JSON factories write it raw, without the offset.
     */
    private int mAge; //年齢
    private int mGender; //性別
    private String mTeacherName; //講師名
    private String mSearchText; //free_word
    private int mCategoryId; //カテゴリID
    private TextBook mTextbook; //教材
    /**
     * The three selection lists start empty rather than null. The toggles and the factories add to
     * them without null checks.
     */
    private ArrayList<Integer> mSelectedCountry = new ArrayList<>(); //国籍
    private ArrayList<String> mSelectedFeature = new ArrayList<>(); //特徴
    private ArrayList<Integer> mSelectedCoin = new ArrayList<>(); //コイン
    private Date mBeginAt; //予約の開始日
    private Date mFinishAt; //予約の終了日
    private boolean mFavorite; //お気に入りのみ表示
    private boolean mHideFiveMinutes;   //5分以内のみ表示
    private boolean mLessonNow; //現在レッスン中で表示
    private int mRankingType;  //ランキングのタイプ
    private int mRankingYear; //ランキングの年
    private int mRankingMonth; //ランキングの月
    private int mRankingHalf; //ランキングの半期
    private int mSavedId; //保存した検索条件のID

    //講師の特徴キー
    public static final String FEATURE_BEGINNER_TEACHER = "beginner_teacher_flg";
    public static final String FEATURE_SUITABLE_FOR_CHILDREN = "suitable_for_children_flg";
    public static final String FEATURE_CALLAN_HALF_PRICE = "callan_halfprice_flg";
    public static final String FEATURE_NATIVE_SPEAKER = "native_speaker_flg";
    public static final String FEATURE_FREE_TALK = "free_talk_flg";

    /**
     * Decides which fields buildSearchOption sends and how getChangeDataCount counts. Ranking,
     * ReservationList and LessonNow have no case in buildSearchOption.
     */
    public enum SearchType {
        Normal,
        NativeTeacher,
        Favorite,
        Reservation,
        Ranking,
        ReservationList,
        LessonNow,
        FiveMinutesRemain
    }

    /**
     * Leaves mSearchType null and sort and state at 0. copyData uses it and then sets every field.
     * A null type makes the switches in buildSearchOption and getChangeDataCount throw
     * NullPointerException, so the type must be set before either is called.
     */
    public SearchOption() {
        mSelectedCountry = new ArrayList<>();
        mSelectedFeature = new ArrayList<>();
        mSelectedCoin = new ArrayList<>();
        mTextbook = null;
    }

    /**
     * Gives the defaults for a screen of the given type. Sort is 1 for Normal, NativeTeacher and
     * Reservation, 2 for Favorite, and stays 0 for the other types.
     */
    public SearchOption(SearchType type) {
        mSearchType = type;

        if ((mSearchType == SearchType.Normal) || (mSearchType == SearchType.NativeTeacher) || (mSearchType == SearchType.Reservation)) {
            mSort = 1;
        }

        if (mSearchType == SearchType.Favorite) {
            mSort = 2;
        }

        mState = 0;

        if (mSearchType == SearchType.Reservation) {
            // Reservation starts with today's range. The device date is formatted as a day string,
            // then parsed back with "00:00" for the start and "24:00" for the end, so both bounds
            // come from the same calendar day.
            String dateString = AppDateUtils.getDateJsonString(AppDateUtils.getCurrentTimeFromDevice(), AppDateUtils.FORMAT_ID_YMD);
            mBeginAt = AppDateUtils.getDateFromString(dateString + " 00:00", "yyyy-MM-dd HH:mm");
            mFinishAt = AppDateUtils.getDateFromString(dateString + " 24:00", "yyyy-MM-dd HH:mm");
        }

        mSelectedCountry = new ArrayList<>();
        mSelectedFeature = new ArrayList<>();
        mSelectedCoin = new ArrayList<>();
    }


    public int getAge() {
        // Reverses the offset in setAge. A stored 3 returns 2, and a stored 0 returns 0.
        return (mAge == 0) ? 0 : mAge - 1;
    }

    public void setAge(int age) {
        // A selection of 0 is stored as 0, meaning unset. Any other selection is stored plus one,
        // so setAge(2) stores 3. buildSearchOption sends the stored value, not the selection.
        this.mAge = (age == 0) ? 0 : age + 1;
    }

    public TextBook getTextbook() {
        return mTextbook;
    }

    public void setTextbook(TextBook textbook) {
        this.mTextbook = textbook;
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int gender) {
        this.mGender = gender;
    }

    public String getSearchText() {
        return mSearchText;
    }

    public void setSearchText(String mSearchText) {
        this.mSearchText = mSearchText;
    }

    public String getTeacherName() {
        return mTeacherName;
    }

    public void setTeacherName(String mTeacherName) {
        this.mTeacherName = mTeacherName;
    }

    public int getSort() {
        return mSort;
    }

    public void setSort(int mSort) {
        this.mSort = mSort;
    }

    public int getState() {
        return mState;
    }

    public void setState(int mState) {
        this.mState = mState;
    }

    public Date getBeginAt() {
        return mBeginAt;
    }

    public void setBeginAt(Date mBeginAt) {
        this.mBeginAt = mBeginAt;
    }

    public Date getFinishAt() {
        return mFinishAt;
    }

    public void setFinishAt(Date mFinishAt) {
        this.mFinishAt = mFinishAt;
    }

    public boolean isOnlyFavorite() {
        return mFavorite;
    }

    public void setOnlyFavorite(boolean onlyFavorite) {
        this.mFavorite = onlyFavorite;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryId(int mCategoryId) {
        this.mCategoryId = mCategoryId;
    }

    public boolean isHideFiveMinutes() {
        return mHideFiveMinutes;
    }

    /**
     * Sets mHideFiveMinutes, the flag read by isHideFiveMinutes and sent as the five-minutes
     * option.
     */
    public void setFiveMinutes(boolean mFiveMinutes) {
        this.mHideFiveMinutes = mFiveMinutes;
    }

    public boolean isLessonNow() {
        return mLessonNow;
    }

    public void setLessonNow(boolean lessonNow) {
        this.mLessonNow = lessonNow;
    }

    public int getRankingHalf() {
        return mRankingHalf;
    }

    public void setRankingHalf(int mRankingHalf) {
        this.mRankingHalf = mRankingHalf;
    }

    public int getRankingType() {
        return mRankingType;
    }

    public void setRankingType(int mRankingType) {
        this.mRankingType = mRankingType;
    }

    public int getRankingYear() {
        return mRankingYear;
    }

    public void setRankingYear(int mRankingYear) {
        this.mRankingYear = mRankingYear;
    }

    public int getRankingMonth() {
        return mRankingMonth;
    }

    public void setRankingMonth(int mRankingMonth) {
        this.mRankingMonth = mRankingMonth;
    }

    /**
     * The server's id of a saved search condition; 0 for an option that was never saved.
     */
    public int getSavedId() {
        return mSavedId;
    }

    public void setSavedId(int savedId) {
        this.mSavedId = savedId;
    }

    /**
     * Whether the favorite-only filter can act on this option: only for a logged-in user, and not
     * in a Favorite search, which always searches favorites. The filter screen enables its
     * favorite switch by this.
     */
    public boolean isFilterActive() {
        return NetworkHelper.isUserLoggedIn() && mSearchType != SearchType.Favorite;
    }

    /**
     * These getters return the live lists, so a caller's edits change this option directly.
     */
    public ArrayList<Integer> getSelectedCountry() {
        return mSelectedCountry;
    }

    public ArrayList<String> getSelectedFeature() {
        return mSelectedFeature;
    }

    public ArrayList<Integer> getSelectedCoin() {
        return mSelectedCoin;
    }

    /**
     * Checking adds the id even if it is already present, so duplicates can build up. Unchecking
     * removes only one occurrence.
     */
    public void changedSelectedCountry(int country, boolean checked) {
        if (checked == true) {
            mSelectedCountry.add(country);
        } else {
            // Boxing makes this call remove(Object), which removes the value. With a plain int it
            // would call remove(int) and remove by index. For example, unchecking country 5 in [3,
            // 5] leaves [3] and does not try to remove index 5.
            mSelectedCountry.remove(new Integer(country));
        }
    }

    public void changedSelectedFeature(String feature, boolean checked) {
        // Unlike the country and coin toggles, features stay unique. Checking a feature that is
        // already present, or unchecking one that is absent, does nothing.
        if ((checked == true) && (!mSelectedFeature.contains(feature))) {
            mSelectedFeature.add(feature);
        } else if ((checked == false) && (mSelectedFeature.contains(feature))) {
            mSelectedFeature.remove(feature);
        }
    }

    public void changedSelectedCoin(int coin, boolean checked) {
        if (checked == true) {
            mSelectedCoin.add(coin);
        } else {
            // Same boxing as for countries: the coin value is removed, not the element at that
            // index.
            mSelectedCoin.remove(new Integer(coin));
        }
    }

    /**
     * The setters store the caller's list without copying it. Later changes to either side are
     * shared, and passing null makes the toggles throw.
     */
    public void setSelectedCountry(ArrayList<Integer> mSelectedCountry) {
        this.mSelectedCountry = mSelectedCountry;
    }

    public void setSelectedFeature(ArrayList<String> mSelectedFeature) {
        this.mSelectedFeature = mSelectedFeature;
    }

    public void setSelectedCoin(ArrayList<Integer> mSelectedCoin) {
        this.mSelectedCoin = mSelectedCoin;
    }

    public SearchType getSearchType() {
        return mSearchType;
    }

    public void setSearchType(SearchType mSearchType) {
        this.mSearchType = mSearchType;
    }

    /**
     * Builds the request JSON with a field set chosen by mSearchType. When no textbook is set the
     * badge is sent as -1. Types without a case leave json null, so callers get null for Ranking,
     * ReservationList and LessonNow.
     */
    public JSONObject buildSearchOption() {
        JSONObject json = null;

        switch (mSearchType) {
            case Normal: {
                json = new NetworkHelper.SearchOptionBuilder()
                        .setSearchText(mSearchText)
                        .setTeacherName(mTeacherName)
                        .setStatus(mState)
                        .setAge(mAge)
                        .setGender(mGender)
                        .setFavorite(mFavorite)
                        .setFiveMinutes(mHideFiveMinutes)
                        .setBadge((mTextbook != null) ? mTextbook.getBadgeId() : -1)
                        .setSelectedCoin(mSelectedCoin)
                        .setSelectedCountry(mSelectedCountry)
                        .setSelectedFeature(mSelectedFeature)
                        .Build();
                break;
            }
            case NativeTeacher: {
                // Sends the same fields as Normal, plus the native-teacher flag.
                json = new NetworkHelper.SearchOptionBuilder()
                        .setSearchText(mSearchText)
                        .setTeacherName(mTeacherName)
                        .setStatus(mState)
                        .setAge(mAge)
                        .setGender(mGender)
                        .setFavorite(mFavorite)
                        .setFiveMinutes(mHideFiveMinutes)
                        .setBadge((mTextbook != null) ? mTextbook.getBadgeId() : -1)
                        .setSelectedCoin(mSelectedCoin)
                        .setSelectedCountry(mSelectedCountry)
                        .setSelectedFeature(mSelectedFeature)
                        .setNativeTeacherFlag(true)
                        .Build();
                break;
            }
            case Favorite: {
                int onlineStatus;
                // Guests always send status 0 for favorites, whatever state was chosen, so only
                // logged-in users can narrow favorites by status.
                if (NetworkHelper.isUserLoggedIn() == true) {
                    onlineStatus = mState;
                } else {
                    onlineStatus = 0;
                }
                // Favorite always sends favorite as true, ignoring mFavorite. It is the only type
                // that also sends the category id, and it also sends the date range.
                json = new NetworkHelper.SearchOptionBuilder()
                        .setSearchText(mSearchText)
                        .setTeacherName(mTeacherName)
                        .setStatus(onlineStatus)
                        .setAge(mAge)
                        .setGender(mGender)
                        .setBadge((mTextbook != null) ? mTextbook.getBadgeId() : -1)
                        .setFavorite(true)
                        .setCategoryId(mCategoryId)
                        .setFiveMinutes(mHideFiveMinutes)
                        .setBeginAt(mBeginAt)
                        .setFinishAt(mFinishAt)
                        .setSelectedCoin(mSelectedCoin)
                        .setSelectedCountry(mSelectedCountry)
                        .setSelectedFeature(mSelectedFeature)
                        .Build();
                break;
            }
            case Reservation: {
                // Reservation sends the date range but no teacher name.
                json = new NetworkHelper.SearchOptionBuilder()
                        .setStatus(mState)
                        .setAge(mAge)
                        .setGender(mGender)
                        .setBadge((mTextbook != null) ? mTextbook.getBadgeId() : -1)
                        .setBeginAt(mBeginAt)
                        .setFinishAt(mFinishAt)
                        .setFavorite(mFavorite)
                        .setFiveMinutes(mHideFiveMinutes)
                        .setSelectedCountry(mSelectedCountry)
                        .setSelectedFeature(mSelectedFeature)
                        .setSelectedCoin(mSelectedCoin)
                        .setSearchText(mSearchText)
                        .Build();
                break;
            }
            case FiveMinutesRemain: {
                // Sends the same fields as Normal. Only the order of the builder calls differs.
                json = new NetworkHelper.SearchOptionBuilder()
                        .setSearchText(mSearchText)
                        .setTeacherName(mTeacherName)
                        .setStatus(mState)
                        .setAge(mAge)
                        .setGender(mGender)
                        .setFiveMinutes(mHideFiveMinutes)
                        .setFavorite(mFavorite)
                        .setBadge((mTextbook != null) ? mTextbook.getBadgeId() : -1)
                        .setSelectedCoin(mSelectedCoin)
                        .setSelectedCountry(mSelectedCountry)
                        .setSelectedFeature(mSelectedFeature)
                        .Build();
                break;
            }
        }

        // Null for any type without a case above.
        return json;
    }

    /**
     * Counts active filter groups, not selected values. A non-empty list counts once however many
     * items it has. For example, a Normal option with an age, two countries and state 1 counts 3.
     */
    public int getChangeDataCount() {
        int count = 0;

        int countryCount = (mSelectedCountry != null) && (mSelectedCountry.size() > 0) ? 1 : 0;
        int featureCount = (mSelectedFeature != null) && (mSelectedFeature.size() > 0) ? 1 : 0;
        int coinCount = (mSelectedCoin != null) && (mSelectedCoin.size() > 0) ? 1 : 0;
        // The lesson-now count comes from mState being 1, not from mLessonNow.
        int lessonNowCount = getState() == 1 ? 1 : 0;

        switch (mSearchType) {
            case Normal: {
                int favoriteCount = mFavorite == true ? 1 : 0;
                int ageCount = (mAge != 0) ? 1 : 0;
                int genderCount = (mGender != 0) ? 1 : 0;

                count = favoriteCount + ageCount + genderCount + countryCount + featureCount + coinCount + lessonNowCount;
                break;
            }
            // Favorite leaves out the favorite flag and the state, so only age, gender and the
            // three lists count.
            case Favorite: {
                int ageCount = (mAge != 0) ? 1 : 0;
                int genderCount = (mGender != 0) ? 1 : 0;

                count = ageCount + genderCount + countryCount + featureCount + coinCount;
                break;
            }
            // Ranking always reports no changed filters.
            case Ranking: {
                count = 0;
                break;
            }
            // Every other type, including Reservation, counts the same groups as Normal.
            default: {
                int favoriteCount = mFavorite == true ? 1 : 0;
                int ageCount = (mAge != 0) ? 1 : 0;
                int genderCount = (mGender != 0) ? 1 : 0;

                count = favoriteCount + ageCount + genderCount + countryCount + featureCount + coinCount + lessonNowCount;
                break;
            }
        }

        return count;
    }

    /**
     * Gives a copy that can be edited without touching this option. Lists and dates are
     * duplicated, and a null list becomes an empty one.
     */
    public SearchOption copyData() {
        SearchOption option = new SearchOption();

        option.mSearchType = this.mSearchType;
        option.mTeacherName = this.mTeacherName;
        option.mSearchText = this.mSearchText;
        option.mSort = this.mSort;
        option.mState = this.mState;
        option.mAge = this.mAge;
        option.mGender = this.mGender;
        option.mCategoryId = this.mCategoryId;
        // The textbook is a plain reference assignment, so the copy and the original share one
        // TextBook object.
        option.mTextbook = this.mTextbook;

        option.mSelectedCountry = (this.mSelectedCountry != null) ? new ArrayList<Integer>(this.mSelectedCountry) : new ArrayList<Integer>();
        option.mSelectedFeature = (this.mSelectedFeature != null) ? new ArrayList<String>(this.mSelectedFeature) : new ArrayList<String>();
        option.mSelectedCoin = (this.mSelectedCoin != null) ? new ArrayList<Integer>(this.mSelectedCoin) : new ArrayList<Integer>();

        // Dates are mutable, so each one is rebuilt from its millisecond value rather than shared.
        option.mBeginAt = (this.mBeginAt != null) ? new Date(this.mBeginAt.getTime()) : null;
        option.mFinishAt = (this.mFinishAt != null) ? new Date(this.mFinishAt.getTime()) : null;

        option.mFavorite = this.mFavorite;
        option.mHideFiveMinutes = this.mHideFiveMinutes;
        option.mLessonNow = this.mLessonNow;

        option.mRankingType = this.mRankingType;
        option.mRankingYear = this.mRankingYear;
        option.mRankingMonth = this.mRankingMonth;
        option.mRankingHalf = this.mRankingHalf;
        option.mSavedId = this.mSavedId;

        return option;
    }

    /**
     * Resets the filter panel fields but leaves search type, text, teacher name, state, dates,
     * sort and ranking fields unchanged.
     */
    public void clearFilterData() {
        this.mAge = 0;
        this.mGender = 0;
        this.mTextbook = null;

        // New lists are assigned instead of clearing the old ones, so a list a caller got or set
        // earlier keeps its contents and is no longer tied to this option.
        this.mSelectedCountry = new ArrayList<>();
        this.mSelectedFeature = new ArrayList<>();
        this.mSelectedCoin = new ArrayList<>();

        this.mFavorite = false;
        this.mHideFiveMinutes = false;
        this.mLessonNow = false;
    }

    /**
     * Resets the day and status fields. The favorite, lesson-now and five-minute flags are reset
     * here too, the same as in clearFilterData.
     */
    public void clearDayData() {
        this.mState = 0;
        this.mBeginAt = null;
        this.mFinishAt = null;
        this.mFavorite = false;
        this.mLessonNow = false;
        this.mHideFiveMinutes = false;

        // A Reservation search depends on the date range just cleared, so it drops back to Normal.
        if (mSearchType == SearchType.Reservation) {
            this.mSearchType = SearchType.Normal;
        }
    }

    /**
     * Runs both resets in turn. Because clearDayData runs last, a Reservation option ends up as
     * Normal.
     */
    public void clearAll() {
        clearFilterData();
        clearDayData();
    }

    /**
     * Reads a deep link's query parameters into a Normal option. Missing parameters keep the
     * constructor defaults. Each of nationality and coin takes a single value.
     */
    public static SearchOption createSearchOptionFromUrlScheme(Uri uri) {
        SearchOption searchOption = new SearchOption(SearchType.Normal);

        String freeWordString = uri.getQueryParameter("free_word");
        String teacherNameString = uri.getQueryParameter("teacher_name");
        String statusString = uri.getQueryParameter("status");
        String ageString = uri.getQueryParameter("age");
        String genderString = uri.getQueryParameter("gender");
        String countryString = uri.getQueryParameter("nationality");
        String suitedForChildString = uri.getQueryParameter("suitable_for_children_flg");
        String callanString = uri.getQueryParameter("callan_halfprice_flg");
        String beginnerString = uri.getQueryParameter("beginner_teacher_flg");
        String nativeString = uri.getQueryParameter("native_speaker_flg");
        String freeTalkString = uri.getQueryParameter("free_talk_flg");
        String coinString = uri.getQueryParameter("coin");
        String textbookConnectIdString = uri.getQueryParameter("textbook_connect_id");

        if (freeWordString != null) {
            searchOption.mSearchText = freeWordString;
        }

        if (teacherNameString != null) {
            searchOption.mTeacherName = teacherNameString;
        }

        // One try covers every numeric parse. If any value is not an integer, all parsed values,
        // including the text fields set above, are dropped and a fresh Normal option is returned.
        try {
        if (statusString != null) {
            int status = Integer.parseInt(statusString);
            searchOption.mState = status;
        }

        if (ageString != null) {
            // Stored raw without the setAge offset, so age=3 in the link is sent as 3 and getAge
            // returns 2.
            int age = Integer.parseInt(ageString);
            searchOption.mAge = age;
        }

        if (genderString != null) {
            int gender = Integer.parseInt(genderString);
            searchOption.mGender = gender;
        }

        if (countryString != null) {
            int country = Integer.parseInt(countryString);
            searchOption.mSelectedCountry.add(country);
        }

        // Only a value of 1 adds the feature. Any other integer calls the toggle with false, which
        // does nothing on this fresh option because no feature is present yet.
        if (suitedForChildString != null) {
            int suitedForChild = Integer.parseInt(suitedForChildString);
            searchOption.changedSelectedFeature("suitable_for_children_flg", suitedForChild == 1);
        }

        if (callanString != null) {
            int callan = Integer.parseInt(callanString);
            searchOption.changedSelectedFeature("callan_halfprice_flg", callan == 1);
        }

        if (beginnerString != null) {
            int beginner = Integer.parseInt(beginnerString);
            searchOption.changedSelectedFeature("beginner_teacher_flg", beginner == 1);
        }

        if (nativeString != null) {
            int nativeTeacher = Integer.parseInt(nativeString);
            searchOption.changedSelectedFeature("native_speaker_flg", nativeTeacher == 1);
        }

        if (freeTalkString != null) {
            int freeTalk = Integer.parseInt(freeTalkString);
            searchOption.changedSelectedFeature("free_talk_flg", freeTalk == 1);
        }

        if (coinString != null) {
            int coin = Integer.parseInt(coinString);
            searchOption.mSelectedCoin.add(coin);
        }

        if (textbookConnectIdString != null) {
            int textbookId = Integer.parseInt(textbookConnectIdString);
            // The textbook is looked up by id in the TextBookDataManager singleton, and whatever
            // it returns is stored as the textbook.
            searchOption.mTextbook = TextBookDataManager.getInstance().getTextBookFromId(textbookId);
        }
        } catch (NumberFormatException e) {
            // A new option rather than the partly filled one, so a bad link never applies half of
            // its parameters.
            return new SearchOption(SearchType.Normal);
        }

        return searchOption;
    }

    /**
     * Rebuilds a saved search condition as a Normal option. The saved id and ranking fields are
     * not read here, and sort keeps the constructor's 1.
     */
    public static SearchOption createSearchOptionFromJsonObject(JSONObject jsonObject) {
        SearchOption option = new SearchOption(SearchType.Normal);

        // isNull is true for a missing key as well as a JSON null, so absent keys keep the
        // defaults.
        if (jsonObject.isNull("text") == false) {
            option.mSearchText = jsonObject.optString("text");
        }

        if (jsonObject.isNull("teacher_name_text") == false) {
            option.mTeacherName = jsonObject.optString("teacher_name_text");
        }

        // Stored raw without the setAge offset, the same as for deep links.
        if (jsonObject.isNull("age") == false) {
            option.mAge = jsonObject.optInt("age");
        }

        if (jsonObject.isNull("teachers_gender") == false) {
            option.mGender = jsonObject.optInt("teachers_gender");
        }

        if (jsonObject.isNull("favorite") == false) {
            option.mFavorite = (jsonObject.optInt("favorite", 0) == 1) ? true : false;
        }

        if (jsonObject.isNull("hide_less_than_five_min") == false) {
            option.mHideFiveMinutes = (jsonObject.optInt("hide_less_than_five_min", 0) == 1) ? true : false;
        }

        // The saved status sets mLessonNow, not mState. A status of 1 turns the flag on, and
        // mState stays 0.
        if (jsonObject.isNull("status") == false) {
            option.mLessonNow = (jsonObject.optInt("status", 0) == 1) ? true : false;
        }

        //国籍は配列で受け取る
        JSONArray nationality = jsonObject.optJSONArray("nationality");
        if ((nationality != null) && (nationality.length() > 0)) {
            for (int ii = 0; ii < nationality.length(); ii++) {
                // optInt gives 0 for an entry that is not a number, so a malformed entry adds
                // country 0 instead of failing.
                int natId = nationality.optInt(ii);
                option.mSelectedCountry.add(natId);
            }
        }

        // Only the keys of the features object are used. Every key is added whatever its value, so
        // a feature saved with a value of 0 still counts as selected.
        JSONObject featureObject = jsonObject.optJSONObject("features");
        if (featureObject != null) {
            Iterator iter = featureObject.keys();

            while (iter.hasNext()) {
                String key = (String) iter.next();
                option.mSelectedFeature.add(key);
            }
        }

        JSONArray array = jsonObject.optJSONArray("coin");
        if ((array != null) && (array.length() > 0)) {
            for (int ii = 0; ii < array.length(); ii++) {
                // Coins follow the same rule as nationality: a malformed entry becomes 0.
                int coinValue = array.optInt(ii);
                option.mSelectedCoin.add(coinValue);
            }
        }

        return option;
    }
}
