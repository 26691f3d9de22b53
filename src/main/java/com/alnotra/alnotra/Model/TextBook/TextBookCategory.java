/*
 * Builds a textbook category from one JSON object and keeps the parsed data for the rest of the
 * app to query. The constructor reads the header fields and up to two extra buttons. It then fills
 * the textbook list, which is either course sections or sub-category sections. For each section it
 * adds a title, an English title and a list of textbooks, and the same TextBook instances also go
 * into one flat list. While parsing it links every textbook to its neighbour across all sections
 * and collects the distinct badge ids. It also raises a process-wide maximum level, which is
 * static and shared by every instance.
 */
package com.alnotra.alnotra.Model.TextBook;

import com.alnotra.alnotra.R;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextBookCategory implements Serializable
{
    /**
     * Values stored in mCategoryType: COURSE when the JSON has a non-null "course_title", CATEGORY
     * otherwise.
     */
    public static final int CATEGORY_TYPE_COURSE = 0;
    public static final int CATEGORY_TYPE_CATEGORY = 1;

    /**
     * Ten drawable resource ids, ordered by the number in each drawable's name from 1 to 10.
     */
    public static final int[] LEVEL_BACKGROUND_RES_ID = {
            R.drawable.textbook_level_1,
            R.drawable.textbook_level_2,
            R.drawable.textbook_level_3,
            R.drawable.textbook_level_4,
            R.drawable.textbook_level_5,
            R.drawable.textbook_level_6,
            R.drawable.textbook_level_7,
            R.drawable.textbook_level_8,
            R.drawable.textbook_level_9,
            R.drawable.textbook_level_10
    };
    
    private String mTitle;
    private int mId;
    private int mCategoryType;
    private String mEnglishTitle;
    private int mTextBookCount;
    private String mDescription;
    private String mAboutTitle;
    private String mAboutUrl;
    private String mStoreUrl;
    private String mIconImageUrl;
    /**
     * Level ids copied in order from the JSON "level_id" array, or empty when that array is
     * absent.
     */
    private ArrayList<Integer> mCategoryLevel;
    private boolean mIsOnlyReservation;
    /**
     * Distinct badge ids of the parsed textbooks, in first-seen order; isEnabled intersects this
     * list with the caller's ids.
     */
    private ArrayList<Integer> mBadgeIdList;
    /**
     * Running maximum of every level id seen by any constructor call in the process. It starts at
     * 0, only grows and is never reset, so it is not the maximum of one category alone.
     */
    private static int sCategoryLevelMax = 0;
    private String mButtonOneTitleJa;
    private String mButtonOneTitleEn;
    private String mButtonOneTitleKo;
    private String mButtonOneTitleTh;
    private String mButtonOneTitleZhCn;
    private String mButtonOneTitleZhTw;
    private String mButtonOneURL;
    private String mButtonTwoTitleJa;
    private String mButtonTwoTitleEn;
    private String mButtonTwoTitleKo;
    private String mButtonTwoTitleTh;
    private String mButtonTwoTitleZhCn;
    private String mButtonTwoTitleZhTw;
    private String mButtonTwoURL;

    /**
     * mTextBookList holds every textbook of all sections in reading order. The next three lists
     * are parallel: index k of the title, English title and sectionized lists all describe the
     * same section.
     */
    private ArrayList<TextBook> mTextBookList = new ArrayList<>();
    private ArrayList<String> mSectionTitleList = new ArrayList<>();
    private ArrayList<String> mSectionEnglishTitleList = new ArrayList<>();
    private ArrayList<ArrayList<TextBook>> mSectionizedTextBookList = new ArrayList<>();
    /**
     * Seeded from JSON "has_favorite" and afterwards changed only through setFavorite.
     */
    private boolean mHasFavorite;

    public String getTitle()
    {
        return mTitle;
    }
    public int getId()
    {
        return mId;
    }

    public int getCategoryType()
    {
        return mCategoryType;
    }
    public String getEnglishTitle()
    {
        return mEnglishTitle;
    }
    public int getTextBookCount()
    {
        return mTextBookCount;
    }
    public String getDescription()
    {
        return mDescription;
    }
    public String getAboutTitle()
    {
        return mAboutTitle;
    }
    public String getStoreUrl(){ return mStoreUrl; }
    public String getAboutUrl()
    {
        return mAboutUrl;
    }
    public String getIconImageUrl()
    {
        return mIconImageUrl;
    }
    public ArrayList<Integer> getCategoryLevel()
    {
        return mCategoryLevel;
    }
    public boolean isOnlyReservation()
    {
        return mIsOnlyReservation;
    }
    public ArrayList<Integer> getBadgeIdList()
    {
        return mBadgeIdList;
    }
    /**
     * Reads the static maximum, so its result depends on which categories have been constructed so
     * far.
     */
    public static int getMaxLevel()
    {
        return sCategoryLevelMax;
    }
    public boolean hasFavorite()
    {
        return mHasFavorite;
    }

    public ArrayList<TextBook> getTextBookList()
    {
        return mTextBookList;
    }
    public ArrayList<ArrayList<TextBook>> getSectionizedTextBookList()
    {
        return mSectionizedTextBookList;
    }
    public ArrayList<String> getSectionTitleList()
    {
        return mSectionTitleList;
    }
    public ArrayList<String> getSectionEnglishTitleList()
    {
        return mSectionEnglishTitleList;
    }
    /**
     * Returns null instead of throwing when the section index is not below the number of sections.
     */
    public ArrayList<TextBook> getSectionTextBookList(int section)
    {
        if (getSectionizedTextBookList() != null && getSectionizedTextBookList().size() > section)
        {
            return getSectionizedTextBookList().get(section);
        }
        return null;
    }
    /**
     * Checks the section bound, a null section and the index bound in turn, and returns null if
     * any check fails, so callers can probe positions without catching exceptions.
     */
    public TextBook getSectionTextBook(int section, int index)
    {
        if (getSectionizedTextBookList() != null &&
                getSectionizedTextBookList().size() > section &&
                getSectionizedTextBookList().get(section) != null &&
                getSectionizedTextBookList().get(section).size() > index)
        {
            return getSectionizedTextBookList().get(section).get(index);
        }
        return null;
    }

    /**
     * With null badgeIdList only the reservation rule applies. Otherwise the category also needs
     * at least one badge in common with the caller. Example: own badges [3,5] and caller [5,7]
     * leave [5], so the result is true unless the category is reservation-only and reservation
     * time is unavailable.
     */
    public boolean isEnabled(ArrayList<Integer> badgeIdList, boolean isReservationTimeAvailable)
    {
        if (badgeIdList == null) return (!isOnlyReservation() || isReservationTimeAvailable);
        // Works on a copy because retainAll removes elements in place and would otherwise shrink
        // mBadgeIdList.
        ArrayList<Integer> tmpIdList = new ArrayList<>(getBadgeIdList());
        tmpIdList.retainAll(badgeIdList);
        return (!tmpIdList.isEmpty() && (!isOnlyReservation() || isReservationTimeAvailable));
    }

    public String getButtonOneTitleJa() {
        return mButtonOneTitleJa;
    }

    public String getButtonOneTitleEN() {
        return mButtonOneTitleEn;
    }

    public String getButtonOneTitleKO() {
        return mButtonOneTitleKo;
    }

    public String getButtonOneTitleTH() {
        return mButtonOneTitleTh;
    }

    public String getButtonOneTitleZhCn(){
        return mButtonOneTitleZhCn;
    }

    public String getButtonOneTitleZhTw(){
        return mButtonOneTitleZhTw;
    }

    public String getButtonTwoTitleJa() {
        return mButtonTwoTitleJa;
    }

    public String getButtonTwoTitleEn() {
        return mButtonTwoTitleEn;
    }

    public String getButtonTwoTitleKo() {
        return mButtonTwoTitleKo;
    }

    public String getButtonTwoTitleTh() {
        return mButtonTwoTitleTh;
    }

    public String getButtonTwoTitleZhCn(){
        return  mButtonTwoTitleZhCn;
    }

    public String getButtonTwoTitleZhTw(){
        return mButtonTwoTitleZhTw;
    }

    public String getButtonOneURL(){
         return mButtonOneURL;
    }

    public String getButtonTwoURL(){
        return mButtonTwoURL;
    }

    /**
     * Finds the instance held in this category's sections that has the same connect id as the
     * argument, which may be a different object. It returns the first match in section order, or
     * null for a null argument or no match.
     */
    public TextBook getSectionizedTextBook(TextBook textBook)
    {
        if (textBook != null)
        {
            for (ArrayList<TextBook> sectionizedTextBookList : mSectionizedTextBookList)
            {
                for (TextBook requestedTextBook : sectionizedTextBookList)
                {
                    if (requestedTextBook.getConnectId() == textBook.getConnectId())
                    {
                        return requestedTextBook;
                    }
                }
            }
        }

        return null;
    }

    public void setFavorite(boolean hasFavorite)
    {
        mHasFavorite = hasFavorite;
    }

    /**
     * Reads the header fields first, then the buttons, then the sections. mTitle and mEnglishTitle
     * are set before any textbook is built because they fill in empty textbook names.
     */
    public TextBookCategory(JSONObject json)
    {
        // The org.json opt getters fall back instead of throwing: optInt gives 0, optString gives
        // "" and optBoolean gives false for missing keys.
        mIsOnlyReservation = json.optInt("only_reservation", 0) == 1;
        mId = json.optInt("category_id", 0);
        mTextBookCount = json.optInt("lesson_count");
        mDescription = json.optString("description");
        mHasFavorite = json.optBoolean("has_favorite");

        // Guarded by isNull, so these fields stay null, not "", when a key is missing or JSON
        // null.
        if (!json.isNull("description_url_title"))
        {
            mAboutTitle = json.optString("description_url_title");
        }
        if (!json.isNull("description_url"))
        {
            mAboutUrl = json.optString("description_url");
        }
        if (!json.isNull("store_url"))
        {
            mStoreUrl = json.optString("store_url");
        }
        // Tries three alternative key names in order, and the first non-null one wins; with none
        // present mIconImageUrl stays null.
        if (!json.isNull("image_big_url"))
        {
            mIconImageUrl = json.optString("image_big_url");
        }
        else if (!json.isNull("image_url_big"))
        {
            mIconImageUrl = json.optString("image_url_big");
        }
        else if (!json.isNull("image_big"))
        {
            mIconImageUrl = json.optString("image_big");
        }
        mCategoryLevel = new ArrayList<>();
        mBadgeIdList = new ArrayList<>();
        // Each level id is stored and compared against the shared static maximum; a non-numeric
        // entry reads as 0 through optInt.
        JSONArray levelIdArray = json.optJSONArray("level_id");
        if (levelIdArray != null)
        {
            for (int i = 0; i < levelIdArray.length(); ++i)
            {
                int levelId = levelIdArray.optInt(i);
                mCategoryLevel.add(levelId);
                if (levelId > sCategoryLevelMax)
                {
                    sCategoryLevelMax = levelId;
                }
            }
        }

        // Only the first two array entries are read. The button one fields stay null unless the
        // array has at least one entry.
        JSONArray otherButtonArray = json.optJSONArray("other_button");
        if (otherButtonArray != null && otherButtonArray.length() != 0)
        {
            JSONObject firstJson = otherButtonArray.optJSONObject(0);
            JSONObject buttonTitle = firstJson.optJSONObject("buttonTitle");
            // Missing language keys give "" through optString.
            mButtonOneTitleJa = buttonTitle.optString("ja");
            mButtonOneTitleEn = buttonTitle.optString("en");
            mButtonOneTitleKo = buttonTitle.optString("ko");
            mButtonOneTitleTh = buttonTitle.optString("th");
            mButtonOneTitleZhCn = buttonTitle.optString("zh_cn");
            mButtonOneTitleZhTw = buttonTitle.optString("zh_tw");
            // The explicit null fallback makes a missing "buttonUrlApp" come out as null rather
            // than "".
            mButtonOneURL = firstJson.optString("buttonUrlApp", null);

            // optJSONObject returns null when index 1 is out of range, so a one-element array
            // leaves every button two field null.
            JSONObject secondJson = otherButtonArray.optJSONObject(1);
            if(secondJson != null) {
                buttonTitle = secondJson.optJSONObject("buttonTitle");
                mButtonTwoTitleJa = buttonTitle.optString("ja");
                mButtonTwoTitleEn = buttonTitle.optString("en");
                mButtonTwoTitleKo = buttonTitle.optString("ko");
                mButtonTwoTitleTh = buttonTitle.optString("th");
                mButtonTwoTitleZhCn = buttonTitle.optString("zh_cn");
                mButtonTwoTitleZhTw = buttonTitle.optString("zh_tw");
                mButtonTwoURL = secondJson.optString("buttonUrlApp", null);
            }
        }



        // Declared outside both branches and every loop, so the prev/next chain runs across
        // section boundaries instead of restarting in each section.
        TextBook prevTextBook = null;
        // A non-null "course_title" makes this a course; otherwise the "category_title" and
        // "categories" keys are used.
        if (!json.isNull("course_title"))
        {
            // case of course type
            mTitle = json.optString("course_title");
            mEnglishTitle = json.optString("course_title_en");
            mCategoryType = CATEGORY_TYPE_COURSE;
            JSONArray coursesJsonArray = json.optJSONArray("courses");
            if (coursesJsonArray != null)
            {
                for (int i = 0; i < coursesJsonArray.length(); ++i)
                {
                    // Null course entries are skipped and get no section, so section positions can
                    // fall behind the JSON indices.
                    if (!coursesJsonArray.isNull(i))
                    {
                        JSONObject courseJsonObject = coursesJsonArray.optJSONObject(i);

                        // The title, English title and textbook list of a section are added
                        // together so the three lists keep the same indices.
                        String courseName = courseJsonObject.optString("course_name");
                        String courseNameEn = courseJsonObject.optString("course_name_en");
                        mSectionTitleList.add(courseName);
                        mSectionEnglishTitleList.add(courseNameEn);

                        ArrayList<TextBook> sectionizedTextBookList = new ArrayList<>();

                        JSONArray textBooksJsonArray = courseJsonObject.optJSONArray("textbooks");
                        for (int j = 0; j < textBooksJsonArray.length(); ++j)
                        {
                            // The index passed is i, the position in the JSON array. After skipped
                            // entries it differs from the section's position in
                            // mSectionizedTextBookList.
                            TextBook textBook = new TextBook(textBooksJsonArray.optJSONObject(j), i);
                            // Every textbook inherits the category's reservation-only flag.
                            textBook.setOnlyReservation(mIsOnlyReservation);

                            // copy values from category
                            if (textBook.getCategoryName() == null || textBook.getCategoryName().equals(""))
                            {
                                textBook.setCategoryName(mTitle);
                            }
                            if (textBook.getEnglishCategoryName() == null || textBook.getEnglishCategoryName().equals(""))
                            {
                                textBook.setEnglishCategoryName(mEnglishTitle);
                            }
                            // Course textbooks with an empty type name get "course"; the category
                            // branch fills the sub-category names instead.
                            if (textBook.getTypeName() == null || textBook.getTypeName().equals(""))
                            {
                                textBook.setTypeName("course");
                            }
                            // Example: sections [A,B],[C] give A prev -1, A next B, B prev A, B
                            // next C and C prev B.
                            if (prevTextBook != null) {
                                textBook.setPrevConnectId(prevTextBook.getConnectId());
                                prevTextBook.setNextConnectId(textBook.getConnectId());
                            } else {
                                textBook.setPrevConnectId(-1);
                            }
                            // Every textbook in the last JSON entry is first given next -1, but
                            // the following textbook overwrites its predecessor's next, so only
                            // the final textbook keeps -1. Example: a last section [C,D] ends with
                            // C next D and D next -1.
                            if (i == coursesJsonArray.length() - 1) {
                                textBook.setNextConnectId(-1);
                            }

                            mTextBookList.add(textBook);
                            sectionizedTextBookList.add(textBook);

                            // The contains check keeps the list free of duplicates while keeping
                            // first-seen order.
                            if (!mBadgeIdList.contains(textBook.getBadgeId()))
                            {
                                mBadgeIdList.add(textBook.getBadgeId());
                            }

                            prevTextBook = textBook;
                        }
                        // An empty "textbooks" array still adds an empty section, which keeps the
                        // title lists aligned.
                        mSectionizedTextBookList.add(sectionizedTextBookList);
                    }
                }
            }

        }
        else
        {
            // case of category type
            mTitle = json.optString("category_title");
            mEnglishTitle = json.optString("category_title_en");
            mCategoryType = CATEGORY_TYPE_CATEGORY;
            // Sub-categories become sections in the same way as courses.
            JSONArray subCategoriesJsonArray = json.optJSONArray("categories");
            if (subCategoriesJsonArray != null)
            {
                for (int i = 0; i < subCategoriesJsonArray.length(); ++i)
                {
                    JSONObject subCategoryObject = subCategoriesJsonArray.optJSONObject(i);
                    // Entries that are not JSON objects, including nulls, are skipped before any
                    // list is touched, so no section is added for them.
                    if (subCategoryObject == null)
                    {
                        continue;
                    }

                    String subCatName = subCategoryObject.optString("category_name");
                    String engSubCatName = subCategoryObject.optString("category_name_en");
                    mSectionTitleList.add(subCatName);
                    mSectionEnglishTitleList.add(engSubCatName);

                    ArrayList<TextBook> sectionizedTextBookList = new ArrayList<>();

                    JSONArray textBooksJsonArray = subCategoryObject.optJSONArray("textbooks");
                    for (int j = 0; j < textBooksJsonArray.length(); ++j)
                    {
                        TextBook textBook = new TextBook(textBooksJsonArray.optJSONObject(j), i);
                        textBook.setOnlyReservation(mIsOnlyReservation);

                        // copy values from category
                        if (textBook.getCategoryName() == null || textBook.getCategoryName().equals(""))
                        {
                            textBook.setCategoryName(mTitle);
                        }
                        if (textBook.getEnglishCategoryName() == null || textBook.getEnglishCategoryName().equals(""))
                        {
                            textBook.setEnglishCategoryName(mEnglishTitle);
                        }
                        // Empty sub-category names on a textbook are filled from its own section's
                        // names.
                        if (textBook.getSubCatName() == null || textBook.getSubCatName().equals(""))
                        {
                            textBook.setSubCatName(subCatName);
                        }
                        if (textBook.getEngSubCatName() == null || textBook.getEngSubCatName().equals(""))
                        {
                            textBook.setEngSubCatName(engSubCatName);
                        }

                        // This links the chain in the same way as the course branch, with the
                        // first textbook overall getting prev -1.
                        if (prevTextBook != null) {
                            textBook.setPrevConnectId(prevTextBook.getConnectId());
                            prevTextBook.setNextConnectId(textBook.getConnectId());
                        } else {
                            textBook.setPrevConnectId(-1);
                        }
                        // The comparison is with the JSON array's last index, so a skipped final
                        // entry means no textbook is set to next -1 here.
                        if (i == subCategoriesJsonArray.length() - 1) {
                            textBook.setNextConnectId(-1);
                        }

                        mTextBookList.add(textBook);
                        sectionizedTextBookList.add(textBook);

                        if (!mBadgeIdList.contains(textBook.getBadgeId()))
                        {
                            mBadgeIdList.add(textBook.getBadgeId());
                        }

                        prevTextBook = textBook;
                    }
                    mSectionizedTextBookList.add(sectionizedTextBookList);
                }
            }
        }
    }
}
