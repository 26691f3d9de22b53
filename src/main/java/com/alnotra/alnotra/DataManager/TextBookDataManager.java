/*
 * Keeps one process-wide cache of the textbook catalogue loaded from the server, and answers
 * lookups and filtered listings from it. Each fetch method passes a NetworkHelper callback that
 * replaces cached fields when the response arrives, then relays finish or error to a
 * DataManagerCallback. fetchTextBookList chains into fetchFavoriteTextBookList, so the catalogue
 * and the favorites arrive together. Course, category and favorite lists and a connect-id map are
 * shared by all getters, which return empty lists or null before the first fetch. Favorite edits
 * change the cached objects first and are then sent to the server.
 */
package com.alnotra.alnotra.DataManager;

import android.app.Dialog;
import android.view.Gravity;
import android.widget.Toast;

import com.alnotra.alnotra.Activity.CustomActivity;
import com.alnotra.alnotra.Model.AiSpeechData;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.Model.TextBook.TextBookCategory;
import com.alnotra.alnotra.Model.TextBookFilter;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang.SerializationUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TextBookDataManager {
    /**
     * Created eagerly when the class loads, so every caller of getInstance shares this one object
     * and its cached lists.
     */
    private static TextBookDataManager manager = new TextBookDataManager();
    /**
     * mCallanStatus holds one of these four codes as sent in callan_status. 0 is also the fallback
     * when the server omits the field.
     */
    public static final int CALLAN_STATUS_ERROR = 0;
    public static final int CALLAN_STATUS_LEVEL_CHECK_NOT_YET = 1;
    public static final int CALLAN_STATUS_LEVEL_CHECK_RESERVED = 2;
    public static final int CALLAN_STATUS_LEVEL_CHECK_DONE = 3;
    /**
     * Indexes the books of the course and category lists by connect id. When a book appears in
     * both lists, the course copy is kept because course books are inserted first. Null until the
     * first list fetch.
     */
    private HashMap<Integer, TextBook> mTextBookMap;
    private TextBook mPreSelectedTextBook;
    private TextBook mLastViewedTextBook;
    private TextBook mReservationTextBook;
    private int mCallanStatus = 0;

    private ArrayList<TextBookCategory> mCourseList;
    private ArrayList<TextBookCategory> mCategoryList;
    /**
     * Favorites grouped as categories. The list is replaced by fetchFavoriteTextBookList or
     * makeFavoriteList and pruned in place by removeTextBookInFavoriteList.
     */
    private ArrayList<TextBookCategory> mFavoriteList;
    private int mDefaultTextBook = 0;
    /**
     * Language reported by AlnoTraApplication when the last list response arrived.
     * checkTextbookLanguage compares the current language against it.
     */
    private String mFetchedTextBookLanguage;
    /**
     * Counts consecutive failures of updateLastViewedTextBook. It is reset to 0 on success and
     * again when the error is finally reported.
     */
    private int mUpdateLastViewRetryCount = 0;
    private AiSpeechData mAiSpeechData;
    private boolean shouldAiSpeechBtnOn;
    private boolean isTextOldPageShow;

    /**
     * Drops the three lists but leaves mTextBookMap in place, so hasTextBookData can still return
     * true and getTextBookFromId still resolves books after this call.
     */
    public void clearTextBookData() {
        mCategoryList = null;
        mCourseList = null;
        mFavoriteList = null;
    }

    /**
     * False before the first successful fetchTextBookList, and also when that response carried no
     * books in either array.
     */
    public boolean hasTextBookData() {
        return !((mTextBookMap == null) || mTextBookMap.isEmpty());
    }

    private TextBookDataManager() {
        // デフォルト教材の connect id
        this.mDefaultTextBook = 1004;
    }

    public static TextBookDataManager getInstance() {
        return manager;
    }

    public interface DataManagerCallback {
        public void finish();

        public void error(String code, String message);
    }

    public void fetchTextBookList(final NetworkHelper helper, final DataManagerCallback callback) {
        helper.requestTextBookList(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject data) {
                // The language is recorded and all four collections are replaced before parsing.
                // Getters therefore see the new, partly filled data rather than stale lists.
                // mFavoriteList stays empty until the chained favorites request returns.
                mFetchedTextBookLanguage = AlnoTraApplication.getLanguage();
                mCourseList = new ArrayList<TextBookCategory>();
                mCategoryList = new ArrayList<TextBookCategory>();
                mFavoriteList = new ArrayList<TextBookCategory>();
                mTextBookMap = new HashMap<Integer, TextBook>();

                JSONArray courseArray = data.optJSONArray("course");
                if (courseArray != null) {
                    for (int i = 0; i < courseArray.length(); i++) {
                        JSONObject courseObject = courseArray.optJSONObject(i);
                        TextBookCategory course = new TextBookCategory(courseObject);
                        mCourseList.add(course);
                        // Course books are put into the map without a check. A connect id repeated
                        // in a later course overwrites the earlier entry.
                        for (TextBook book : course.getTextBookList()) {
                            mTextBookMap.put(book.getConnectId(), book);
                        }
                    }
                }

                JSONArray categoryArray = data.optJSONArray("category");
                if (categoryArray != null) {
                    for (int i = 0; i < categoryArray.length(); i++) {
                        JSONObject courseObject = categoryArray.optJSONObject(i);
                        TextBookCategory category = new TextBookCategory(courseObject);
                        mCategoryList.add(category);
                        for (TextBook book : category.getTextBookList()) {
                            // A category book whose connect id is already mapped is skipped, so
                            // course objects win. For example, id 1004 present in both a course
                            // and a category resolves to the course's TextBook.
                            if (mTextBookMap.containsKey(book.getConnectId()) == false) {
                                mTextBookMap.put(book.getConnectId(), book);
                            }
                        }
                    }
                }
                // The favorites request is chained only when a callback is given. With a null
                // callback, favorites stay as the empty list created above and nobody is told the
                // fetch finished.
                if (callback != null) {
                    fetchFavoriteTextBookList(helper, callback);
                }
            }

            @Override
            public void error(String code, String message) {
                if (callback != null) {
                    callback.error(code, message);
                }
            }
        });
    }

    public void fetchFavoriteTextBookList(final NetworkHelper helper, final DataManagerCallback callback) {
        helper.requestFavoriteTextBookList(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject data) {
                // Replaces the whole favorite list with a fresh parse. These categories are built
                // from this response, not taken from mCategoryList or mCourseList.
                mFavoriteList = new ArrayList<TextBookCategory>();
                JSONArray favoriteArray = data.optJSONArray("favorites");
                if (favoriteArray != null) {
                    for (int i = 0; i < favoriteArray.length(); i++) {
                        JSONObject favoriteObject = favoriteArray.optJSONObject(i);
                        TextBookCategory favorite = new TextBookCategory(favoriteObject);
                        mFavoriteList.add(favorite);
                    }
                }
                if (callback != null) {
                    callback.finish();
                }
            }

            @Override
            public void error(String code, String message) {
                if (callback != null) {
                    callback.error(code, message);
                }
            }
        });
    }

    public void fetchTextBookInfo(final NetworkHelper helper, final DataManagerCallback callback) {
        helper.requestTextbookInfo(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject data) {
                // isNull is true both for a missing key and for a JSON null, so either case clears
                // the cached book. The constructor's second argument is passed as 0 here.
                mPreSelectedTextBook = (data.isNull("preselection_textbook") ? null : new TextBook(data.optJSONObject("preselection_textbook"), 0));
                mLastViewedTextBook = (data.isNull("last_viewed_textbook") ? null : new TextBook(data.optJSONObject("last_viewed_textbook"), 0));

                // A missing or non-numeric callan_status yields CALLAN_STATUS_ERROR through the
                // optInt fallback.
                mCallanStatus = data.optInt("callan_status", CALLAN_STATUS_ERROR);

                if (callback != null) {
                    callback.finish();
                }
            }

            @Override
            public void error(String code, String message) {
                if (callback != null) {
                    callback.error(code, message);
                }
            }
        });
    }

    public void fetchReservationTextbook(NetworkHelper helper, final DataManagerCallback callback) {
        helper.requestReservationTextbook(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject data) {
                // Follows the same null rule as fetchTextBookInfo: a missing or null
                // reservation_textbook clears the cached reservation book.
                mReservationTextBook = (data.isNull("reservation_textbook") ? null : new TextBook(data.optJSONObject("reservation_textbook"), 0));

                if (callback != null) {
                    callback.finish();
                }
            }

            @Override
            public void error(String code, String message) {
                // This path calls the callback without a null check, so callers of
                // fetchReservationTextbook must pass one.
                callback.error(code, message);
            }
        });
    }

    /**
     * Retries itself on failure. The first failure raises the counter from 0 to 1 and re-sends,
     * and the error is reported only when a failure arrives with the counter already at 5. That
     * makes six attempts in all before callback.error runs.
     */
    public void updateLastViewedTextBook(final NetworkHelper networkHelper, final TextBook textBook, final DataManagerCallback callback) {
        // The opened date is stamped again on every retry, because each retry re-enters this
        // method.
        textBook.setLastOpenedDate(new Date());
        networkHelper.updateLastViewedTextBook(textBook, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject data) {
                mUpdateLastViewRetryCount = 0;
                if (callback != null) {
                    callback.finish();
                }
            }

            @Override
            public void error(String code, String message) {
                if (mUpdateLastViewRetryCount == 5) {
                    mUpdateLastViewRetryCount = 0;
                    if (callback != null) {
                        callback.error(code, message);
                    }
                } else {
                    mUpdateLastViewRetryCount++;

                    // The retry reuses the same callback, so the caller receives exactly one
                    // finish or error for the whole sequence.
                    updateLastViewedTextBook(networkHelper, textBook, callback);
                }
            }
        });
    }

    public void addFavorites(final NetworkHelper networkHelper, int connectId, final DataManagerCallback callback) {
        changeFavoriteList(networkHelper, connectId, 1, callback);
    }

    public void removeFavorites(final NetworkHelper networkHelper, int connectId, final DataManagerCallback callback) {
        changeFavoriteList(networkHelper, connectId, 0, callback);
    }

    /**
     * Only relays the server result. Cached books and lists are not touched here; the activity
     * overloads of addFavorites and removeFavorites update them before calling.
     */
    private void changeFavoriteList(final NetworkHelper networkHelper, int connectId, int favorite, final DataManagerCallback callback) {
        // int favorite: 1 -> add, 0 -> remove
        networkHelper.changeFavoriteStatus(connectId, favorite, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject data) {
                if (callback != null) {
                    callback.finish();
                }
            }

            @Override
            public void error(String code, String message) {
                if (callback != null) {
                    callback.error(code, message);
                }
            }
        });
    }

    /**
     * Sends a message tied to a connect id and passes the server result straight through. No
     * cached state changes.
     */
    public void sendReport(final NetworkHelper networkHelper, int connectId, String message, final DataManagerCallback callback) {
        networkHelper.sendReport(connectId, message, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject data) {
                if (callback != null) {
                    callback.finish();
                }
            }

            @Override
            public void error(String code, String message) {
                if (callback != null) {
                    callback.error(code, message);
                }
            }
        });
    }


    /**
     * Holds the value from the last fetchTextBookInfo response. It is null before that call or
     * when the response had no preselection.
     */
    public TextBook getPreSelectedTextBook() {
        return mPreSelectedTextBook;
    }

    public TextBook getLastViewedTextBook() {
        return mLastViewedTextBook;
    }

    public TextBook getReservationTextBook() {
        return mReservationTextBook;
    }

    public int getCallanStatus() {
        return mCallanStatus;
    }

    // 予約専用を含む全てのコースを返す
    public ArrayList<TextBookCategory> getCourseList() {
        return getCourseList(null, true);
    }

    // 指定バッジを含むコースを返す（booked が false の場合は予約専用コースを除く）
    public ArrayList<TextBookCategory> getCourseList(ArrayList<Integer> reservationCourse, boolean booked) {
        // 該当カテゴリが一つもない場合
        if (mCourseList == null) {
            // Returns a fresh empty list rather than null, so callers can iterate before the first
            // fetch or after clearTextBookData.
            return new ArrayList<>();
        }

        // 全てのコースを返す場合
        if (reservationCourse == null) {
            ArrayList<TextBookCategory> arrayList = new ArrayList<>();

            // booked が false の場合は予約専用コースを除く
            for (TextBookCategory category : mCourseList) {
                if (category.isOnlyReservation() && !booked) {
                    continue;
                }
                arrayList.add(category);
            }
            return arrayList;
        }

        // 指定バッジを一つでも含むコースを返す
      ArrayList<TextBookCategory> arrayList = new ArrayList<>();
        for (TextBookCategory category : mCourseList) {
            // The copy is intersected with the requested badges so the category's own list stays
            // unchanged. For example, badges [3, 7] against request [7, 9] leave [7], so the
            // course is kept; against [9] nothing remains and it is skipped.
            ArrayList<Integer> badgeDifference = new ArrayList<Integer>(category.getBadgeIdList());
            badgeDifference.retainAll(reservationCourse);

            if (badgeDifference.isEmpty()) {
                continue;
            }

            // A course must pass both the badge check and this reservation-only check; with booked
            // true the second check never excludes anything.
            if (category.isOnlyReservation() && !booked) {
                continue;
            }

            arrayList.add(category);
        }
        return arrayList;
    }

    public ArrayList<TextBookCategory> getFavoriteList() {
        return mFavoriteList;
    }

    // 予約専用を含む全てのカテゴリを返す
    public ArrayList<TextBookCategory> getCategoryList() {
        return getCategoryList(null, true);
    }


    /**
     * Applies the same null, badge-overlap and reservation-only rules as getCourseList, but to
     * mCategoryList.
     */
    public ArrayList<TextBookCategory> getCategoryList(ArrayList<Integer> reservationCat, boolean booked) {
        // 該当カテゴリが一つもない場合
        if (mCategoryList == null) {
            return new ArrayList<>();
        }

        // 全てのカテゴリを返す場合
        else if (reservationCat == null) {
            ArrayList<TextBookCategory> arrayList = new ArrayList<>();

            // booked が false の場合は予約専用カテゴリを除く
            for (TextBookCategory category : mCategoryList) {
                if (category.isOnlyReservation() && !booked) {
                    continue;
                }
                arrayList.add(category);
            }
            return arrayList;

        }

        // 指定バッジを一つでも含むカテゴリを返す場合
        ArrayList<TextBookCategory> arrayList = new ArrayList<>();
        for (TextBookCategory category : mCategoryList) {

            ArrayList<Integer> badgeDifference = new ArrayList<Integer>(category.getBadgeIdList());
            badgeDifference.retainAll(reservationCat);

            if (badgeDifference.isEmpty()) {
                continue;
            }

            if (category.isOnlyReservation() && !booked) {
                continue;
            }

            arrayList.add(category);
        }
        return arrayList;
    }


    /**
     * Chooses lists by filter type. Categories are searched unless the type is Course or Favorite.
     * Courses are searched unless it is Textbook or Favorite. Favorites are searched unless it is
     * Textbook, Course or All. A null myBadge falls back to the unbadged overload.
     */
    public ArrayList<TextBookCategory> getCategoryListWithFilter(ArrayList<Integer> myBadge, TextBookFilter filter){
        if(myBadge == null)
        return getCategoryListWithFilter(filter);

        ArrayList<TextBookCategory> tempResultList = new ArrayList<>();
        if(filter.getType() != TextBookFilter.CategoryFilterType.Course &&
                filter.getType() != TextBookFilter.CategoryFilterType.Favorite){
            if(mCategoryList != null){
                for(TextBookCategory category : mCategoryList){
                    // Category ids are compared against myBadge; unlike courses and favorites,
                    // categories have no fallback check on the badges of their books.
                    if(myBadge.contains(category.getId()))
                        tempResultList.add(category);
                }
            }
        }

        if(filter.getType() != TextBookFilter.CategoryFilterType.Textbook &&
                filter.getType() != TextBookFilter.CategoryFilterType.Favorite){
            if(mCourseList != null){
                for(TextBookCategory category : mCourseList){
                    if(myBadge.contains(category.getId()))
                        tempResultList.add(category);
                    else{
                        // Only when the category id is not in myBadge and isCheckInsideCourse is
                        // set, the category is added once if any of its books has a badge in
                        // myBadge. For example, a book badge of 12 with myBadge [12] adds the
                        // whole category.
                        if(filter.isCheckInsideCourse()){
                            for(TextBook book : category.getTextBookList()){
                                if(myBadge.contains(book.getBadgeId())){
                                    tempResultList.add(category);
                                    break;
                                }
                            }
                        }
                    }

                }
            }
        }

        if(filter.getType() != TextBookFilter.CategoryFilterType.Textbook &&
                filter.getType() != TextBookFilter.CategoryFilterType.Course &&
                filter.getType() != TextBookFilter.CategoryFilterType.All){
            if(mFavoriteList != null){
                for(TextBookCategory category : mFavoriteList){
                    if(myBadge.contains(category.getId()))
                        tempResultList.add(category);
                    else{
                        if(filter.isCheckInsideCourse()){
                            for(TextBook book : category.getTextBookList()){
                                if(myBadge.contains(book.getBadgeId())){
                                    tempResultList.add(category);
                                    break;
                                }
                            }
                        }
                    }

                }
            }
        }

        // With no levels the badge matches are returned as they are. Otherwise a category must
        // contain every requested level: requesting [1, 2] keeps a category with levels [1, 2, 3]
        // and drops one with only [1].
        if(filter.getLevels().size() <= 0)
            return tempResultList;
        else{
            ArrayList<TextBookCategory> resultList = new ArrayList<>();
            ArrayList<Integer> levels = filter.getLevels();

            for (TextBookCategory category : tempResultList) {
                boolean match = true;

                for (Integer level : levels) {
                    if (!category.getCategoryLevel().contains(level)) {
                        match = false;
                    }
                }

                if (match)
                    resultList.add(category);
            }

            return resultList;
        }
    }

    /**
     * Same list selection and level rule as the badged overload, but every category of a selected
     * list is included without any badge check.
     */
    public ArrayList<TextBookCategory> getCategoryListWithFilter(TextBookFilter filter){
        ArrayList<TextBookCategory> resultList = new ArrayList<>();

        if(!(filter.getType() == TextBookFilter.CategoryFilterType.Course || filter.getType() == TextBookFilter.CategoryFilterType.Favorite) && mCategoryList != null)
            resultList.addAll(mCategoryList);

        if(!(filter.getType() == TextBookFilter.CategoryFilterType.Textbook || filter.getType() == TextBookFilter.CategoryFilterType.Favorite) && mCourseList != null)
            resultList.addAll(mCourseList);

        if(!(filter.getType() == TextBookFilter.CategoryFilterType.Course || filter.getType() == TextBookFilter.CategoryFilterType.Textbook || filter.getType() == TextBookFilter.CategoryFilterType.All) && mFavoriteList != null)
            resultList.addAll(mFavoriteList);

        if(filter.getLevels().size() <= 0)
            return resultList;
        else{
            ArrayList<TextBookCategory> finalResultList = new ArrayList<>();
            ArrayList<Integer> levels = filter.getLevels();

            for (TextBookCategory category : resultList) {
                boolean match = true;

                for (Integer level : levels) {
                    if (!category.getCategoryLevel().contains(level)) {
                        match = false;
                    }
                }

                if (match)
                    finalResultList.add(category);
            }

            return finalResultList;

        }
    }

    public void setDefaultTextBook(int textBookConnectID) {
        this.mDefaultTextBook = textBookConnectID;
    }

    public int getDefaultTextBook() {
        return mDefaultTextBook;
    }

    /**
     * Sends mDefaultTextBook as the preselection; it stays 1004 unless setDefaultTextBook changed
     * it. Both callback methods are called without a null check, so a callback is required.
     */
    public void setPreselectedTextBookDefault(NetworkHelper networkHelper, final DataManagerCallback callback) {
        networkHelper.updatePreselectionTextBook(mDefaultTextBook, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject data) {
                callback.finish();
            }

            @Override
            public void error(String code, String message) {
                callback.error(code, message);
            }
        });
    }

    /**
     * Searches categories first, then courses, then favorites, and stops at the first list that
     * matched. Inside a list there is no break, so when an id repeats, the last entry wins.
     * Entries whose book list is null are skipped.
     */
    public TextBookCategory getTextBookCategoryFromId(int categoryId) {
        TextBookCategory category = null;

        if (mCategoryList != null) {
            for (TextBookCategory cat : mCategoryList) {
                if (cat.getTextBookList() != null) {
                    if (cat.getId() == categoryId) {
                        category = cat;
                    }
                }
            }
        }
        if (category == null) {
            if (mCourseList != null) {
                for (TextBookCategory cat : mCourseList) {
                    if (cat.getTextBookList() != null) {
                        if (cat.getId() == categoryId) {
                            category = cat;
                        }
                    }
                }
            }
        }
        if (category == null) {
            if (mFavoriteList != null) {
                for (TextBookCategory cat : mFavoriteList) {
                    if (cat.getTextBookList() != null) {
                        if (cat.getId() == categoryId) {
                            category = cat;
                        }
                    }
                }
            }
        }

        return category;
    }

    /**
     * Returns null both before the first list fetch and for a connect id that appears in neither
     * the course nor the category response.
     */
    public TextBook getTextBookFromId(int textBookConnectId) {
        if (mTextBookMap == null) {
            return null;
        }

        TextBook textBook = null;

        if (mTextBookMap.containsKey(textBookConnectId)) {
            textBook = mTextBookMap.get(textBookConnectId);
        } else {
            return null;
        }

        return textBook;
    }

    public void checkTextbookLanguage(NetworkHelper networkHelper) {
        String language = AlnoTraApplication.getLanguage();
        DebugLog.d("checkTextbookLanguage: " + language + ", mFetchedTextBookLanguage: " + mFetchedTextBookLanguage);
        // A null fetched language means no list has been loaded yet, so nothing is reloaded.
        if (mFetchedTextBookLanguage != null && !mFetchedTextBookLanguage.equals(language)) {
            DebugLog.d("checkTextbookLanguage: reload textBook");
            //言語が変更されたのでtextBook再読み込み
            fetchTextBookInfo(networkHelper, null);
        }
    }

    /**
     * Changes local state before the server call so the screen can redraw at once. The book in
     * mTextBookMap is unflagged first, then the matching books in the favorite list, and then
     * empty favorite categories are pruned.
     */
    public void removeFavorites(final CustomActivity activity, final TextBook favoTextBook) {
        if (activity == null) {
            return;
        }
        if (TextBookDataManager.getInstance().getTextBookFromId(favoTextBook.getConnectId()) != null) {
            // render
            TextBookDataManager.getInstance().getTextBookFromId(favoTextBook.getConnectId()).setFavorite(false);
        }

        // This call must come before removeTextBookInFavoriteList, because that method keeps only
        // the books still flagged as favorite.
        setFavoriteStateInFavoriteList(favoTextBook, false);
        removeTextBookInFavoriteList(favoTextBook);

        final Dialog progressDialog = DialogUtils.createProgressDialog(activity, activity.getNetworkHelper());

        progressDialog.show();
        TextBookDataManager.getInstance().removeFavorites(activity.getNetworkHelper(), favoTextBook.getConnectId(), new DataManagerCallback() {
            @Override
            public void finish() {
                progressDialog.dismiss();

                Toast toast = Toast.makeText(activity, R.string.toast_message_delete_favorite, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
            }

            @Override
            public void error(String code, String message) {
                // Only the dialog is closed. The local changes made above remain in place whether
                // or not the server accepted the removal.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Flags the book as favorite in mTextBookMap and in any favorite-list entry with the same
     * connect id. The book is not inserted into mFavoriteList here; it appears there only after a
     * refetch or makeFavoriteList.
     */
    public void addFavorites(final CustomActivity activity, final TextBook favoTextBook) {
        if (activity == null) {
            return;
        }
        if (TextBookDataManager.getInstance().getTextBookFromId(favoTextBook.getConnectId()) != null) {
            // render
            TextBookDataManager.getInstance().getTextBookFromId(favoTextBook.getConnectId()).setFavorite(true);
        }

        setFavoriteStateInFavoriteList(favoTextBook, true);

        final Dialog progressDialog = DialogUtils.createProgressDialog(activity, activity.getNetworkHelper());

        progressDialog.show();
        TextBookDataManager.getInstance().addFavorites(activity.getNetworkHelper(), favoTextBook.getConnectId(), new DataManagerCallback() {
            @Override
            public void finish() {
                progressDialog.dismiss();

                Toast toast = Toast.makeText(activity, R.string.toast_message_add_favorite, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER,0,0);
                toast.show();
            }

            @Override
            public void error(String code, String message) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * The favorite list may hold its own TextBook objects, either serialization clones from
     * makeFavoriteList or objects parsed from the favorites response. So setting the flag on the
     * mapped book does not reach them, and they are matched by connect id.
     */
    private void setFavoriteStateInFavoriteList(TextBook favoTextBook, boolean isFavo) {
        if (mFavoriteList == null) {
            return;
        }
        for (TextBookCategory category : mFavoriteList) {
            for (TextBook textBook : category.getTextBookList()) {
                if(textBook.getConnectId() == favoTextBook.getConnectId())
                    textBook.setFavorite(isFavo);
            }
        }
    }

    /**
     * Returns the last book across all categories whose connect id matches, or null if none does.
     * The array must be non-null.
     */
    public TextBook getTextBookInList(TextBook favoTextBook, ArrayList<TextBookCategory> array) {
        TextBook currentTextBook = null;
        for (TextBookCategory category : array) {
            for (TextBook textBook : category.getTextBookList()) {
                if(textBook.getConnectId() == favoTextBook.getConnectId())
                    currentTextBook = textBook;
            }
        }
        return currentTextBook;
    }

    /**
     * Matches the book's category id against the favorite category ids; the last match wins, and
     * the result is null when no favorites are loaded.
     */
    public TextBookCategory getTextBookCategoryInFavoriteList(TextBook favoTextBook) {
        TextBookCategory parentTextBookCategory = null;

        if (mFavoriteList != null) {
            for (TextBookCategory cat : mFavoriteList) {
               if(cat.getId() == favoTextBook.getCategoryId())
                   parentTextBookCategory = cat;
            }
        }

        return parentTextBookCategory;
    }

    /**
     * Keeps in each favorite category only the books whose favorite flag is still set. A category
     * left with none is dropped. The book argument is not consulted; the flags set earlier decide
     * what is kept.
     */
    public void removeTextBookInFavoriteList(TextBook favoTextBook) {

        if (mFavoriteList != null) {
            ArrayList<TextBookCategory> newCourse = new ArrayList<>();
            // Removals go to this copy while mFavoriteList is being iterated, which avoids
            // modifying the list under its own iterator.
            newCourse.addAll(mFavoriteList);

            for (TextBookCategory category : mFavoriteList) {
                ArrayList<TextBook> favorites = new ArrayList<>();
                for (TextBook textBook : category.getTextBookList()) {
                    if(textBook.isFavorite())
                        favorites.add(textBook);
                }
                if(favorites.size() > 0){
                    // The category's book list returned by getTextBookList is cleared and refilled
                    // with just the favorites.
                    category.getTextBookList().clear();
                    category.getTextBookList().addAll(favorites);
                }
                else
                    newCourse.remove(category);
            }

            mFavoriteList = newCourse;
        }
    }

    /**
     * Builds the favorites view from deep copies made through Java serialization. Pruning the
     * copies leaves the categories in mCategoryList and mCourseList intact. Books in nonFavoriteBooks come
     * from the originals.
     */
    public void makeFavoriteList() {
        ArrayList<TextBookCategory> favoriteCategories = new ArrayList<>();
        // Holds the original, non-favorite book objects from categories that have at least one
        // favorite. They serve only as connect-id keys for the pruning loop below.
        ArrayList<TextBook> nonFavoriteBooks =  new ArrayList<>();

        if (mCategoryList != null) {
            // お気に入りを含むカテゴリを複製し、お気に入りでない教材を集める
            for(TextBookCategory category : mCategoryList) {
                if(category.hasFavorite()){
                    favoriteCategories.add((TextBookCategory)SerializationUtils.clone(category));
                    for(TextBook textBook : category.getTextBookList()) {
                        if(!textBook.isFavorite())
                            nonFavoriteBooks.add(textBook);
                    }
                }
            }
        }

        if (mCourseList != null) {
            for(TextBookCategory category : mCourseList) {
                if(category.hasFavorite()){
                    favoriteCategories.add((TextBookCategory)SerializationUtils.clone(category));
                    for(TextBook textBook : category.getTextBookList()) {
                        if(!textBook.isFavorite())
                            nonFavoriteBooks.add(textBook);
                    }
                }
            }
        }

        // 選択されなかったのをremove（sectionizedMatterを考慮）
        for(TextBookCategory category : favoriteCategories) {
            // For every clone, each non-favorite book is looked up by connect id among all clones
            // with getTextBookInList, and that found instance is removed from this clone's
            // sections. Only the sectionized lists are pruned; getTextBookList of the clones is
            // left as copied.
            for(TextBook textBook : nonFavoriteBooks) {
                for(ArrayList<TextBook> sections : category.getSectionizedTextBookList()){
                    sections.remove(getTextBookInList(textBook, favoriteCategories));

                }
            }
        }
        // The new list fully replaces any favorites fetched from the server earlier.
        mFavoriteList = favoriteCategories;
    }

    public void setAiSpeechData(AiSpeechData _data) {
        mAiSpeechData = _data;
    }

    public AiSpeechData getAiSpeechData() {
        return mAiSpeechData;
    }

    /**
     * This flag, like isTextOldPageShow and mAiSpeechData, is only stored and returned on the
     * shared instance; nothing else in this class reads it.
     */
    public boolean shouldSpeechBtnOn() {
        return shouldAiSpeechBtnOn;
    }

    public void setSpeechBtnOn(boolean _boolean) {
        shouldAiSpeechBtnOn = _boolean;
    }

    public boolean isTextOldPageShow() {
        return isTextOldPageShow;
    }

    public void setTextOldPageShow(boolean _boolean) {
        isTextOldPageShow = _boolean;
    }
}
