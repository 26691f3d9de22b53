/*
 * Caches, in one shared instance, the search filter choices sent by the server and the user's
 * saved search conditions. The filter choices are regions with their countries, a flat list of all
 * countries, features, textbook categories used as badges, and coin values. requestFetch fills the
 * filter lists, and the lookup and naming helpers read them, giving empty, null or -1 results
 * until it has run. The saved-condition calls go through the network helper and change the saved
 * list only in their success callbacks. The static helpers build badge and id lists from teacher
 * JSON without touching the cache.
 */
package com.alnotra.alnotra.DataManager;

import android.content.Context;
import android.text.TextUtils;

import com.alnotra.alnotra.Fragment.TeacherList.SearchOption.SearchOption;
import com.alnotra.alnotra.Model.SearchOptionData;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Util.AppDateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchOptionDataManager {

    private static SearchOptionDataManager manager = new SearchOptionDataManager();
    private Date mPrevFetchDate;
    private int mReloadCount = 0;

    /**
     * Every country of every region in response order, used for id lookups. mCountryList holds the
     * regions instead, each with its own countries as inside data.
     */
    private ArrayList<SearchOptionData> mAllCountryList = null;
    private ArrayList<SearchOptionData> mCountryList = null;
    private ArrayList<SearchOptionData> mFeatureList = null;
    private ArrayList<SearchOptionData> mBadgeList = null;
    private ArrayList<SearchOptionData> mCoinList = null;

    // The user's saved search conditions, newest first. The same list object is kept for good,
    // because the saved-search dialog holds on to it.
    private final ArrayList<SearchOption> mSavedSearchOptionList = new ArrayList<>();
    // The saved condition given to the latest delete request
    private SearchOption mDeleteSearchOption;

    private SearchOptionDataManager() { }
    public static SearchOptionDataManager getInstance() { return manager; }

    public ArrayList<SearchOptionData> getCountryList() {
        return mCountryList;
    }
    public ArrayList<SearchOptionData> getFeatureList() {
        return mFeatureList;
    }
    public ArrayList<SearchOptionData> getBadgeList() { return mBadgeList; }
    public ArrayList<SearchOptionData> getCoinList() { return mCoinList; }
    public ArrayList<SearchOption> getSavedSearchOptionList() { return mSavedSearchOptionList; }

    /**
     * Country id to name, over the countries of every region. Empty until the lists are loaded.
     */
    public HashMap<Integer, String> getCountryHashMap() {
        HashMap<Integer, String> hashMap = new HashMap<>();
        if (mAllCountryList != null) {
            for (SearchOptionData item : mAllCountryList) {
                // A later country with the same id overwrites an earlier one.
                hashMap.put(item.getId(), item.getName());
            }
        }
        return hashMap;
    }

    /**
     * Feature flag name (param_name) to name. Empty until the lists are loaded.
     */
    public HashMap<String, String> getFeatureHashMap() {
        HashMap<String, String> hashMap = new HashMap<>();
        if (mFeatureList != null) {
            for (SearchOptionData item : mFeatureList) {
                hashMap.put(item.getFlagName(), item.getName());
            }
        }
        return hashMap;
    }

    public void requestFetch(final Context context, NetworkHelper helper, final DataManagerCallback callback) {
        // This is the same 30-second throttle as the price fetch: a call within 30 seconds of the
        // last full success adds one to mReloadCount, and the call that brings it to 3 resets it
        // and reports an empty error without a request. Here a network error or a parse failure
        // also resets the count.
        if (mPrevFetchDate != null &&
                (mPrevFetchDate.getTime() + 30000L) > AppDateUtils.getCurrentTimeFromDevice().getTime()) {
            mReloadCount++;
        }
        if (mReloadCount >= 3) {
            mReloadCount = 0;
            if (callback != null) {
                callback.error("","");
            }
            return; // network error
        }

        helper.requestSearchOptionList(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                // Each list is replaced only when its key is present in the response. A missing
                // key leaves the previous list in place.
                JSONArray countryList = response.optJSONArray("nationality");
                if (countryList != null) {
                    mCountryList = new ArrayList<>();
                    mAllCountryList = new ArrayList<>();
                    for (int i=0; i<countryList.length(); ++i) {
                        JSONObject itemJson = countryList.optJSONObject(i);
                        // A region entry, whose id comes from region_id and defaults to 0.
                        SearchOptionData item = new SearchOptionData (itemJson.optInt("region_id", 0), itemJson.optString("name"));

                        JSONArray childArray = itemJson.optJSONArray("country_list");
                        if (childArray != null) {
                            ArrayList<SearchOptionData> inside = new ArrayList<>();
                            for (int k=0; k<childArray.length(); ++k) {
                                JSONObject insideJson = childArray.optJSONObject(k);
                                SearchOptionData insideItem = new SearchOptionData(insideJson.optInt("id", 0),
                                        insideJson.optString("name"),
                                        insideJson.optString("country_image") );
                                inside.add(insideItem);
                                // The same country object goes into both the region's list and the
                                // flat list, so a change made through one shows in the other.
                                mAllCountryList.add(insideItem);
                            }
                            item.setInsideData(inside);
                        }
                        mCountryList.add(item);
                    }
                }

                JSONArray featureList = response.optJSONArray("feature");
                if (featureList != null) {
                    mFeatureList = new ArrayList<>();
                    for (int i=0; i<featureList.length(); ++i) {
                        JSONObject itemJson = featureList.optJSONObject(i);
                        SearchOptionData item = new SearchOptionData(itemJson.optString("param_name"), itemJson.optString("name"));
                        mFeatureList.add(item);
                    }
                }

                JSONArray badgeList = response.optJSONArray("textbook_category");
                if (badgeList != null) {
                    mBadgeList = new ArrayList<>();
                    for (int i=0; i<badgeList.length(); ++i) {
                        JSONObject itemJson = badgeList.optJSONObject(i);
                        SearchOptionData item = new SearchOptionData(itemJson.optInt("id", 0), itemJson.optString("name"));
                        mBadgeList.add(item);
                    }
                }

                JSONArray coinList = response.optJSONArray("coin");
                if (coinList != null) {
                    mCoinList = new ArrayList<>();
                    for (int i=0; i<coinList.length(); ++i) {
                        int coinValue = coinList.optInt(i, 0);
                        // Coins are a plain array of ints. Each one becomes an item built with the
                        // app's coin label resource.
                        SearchOptionData item = new SearchOptionData(context, coinValue, R.string.search_option_coin);
                        mCoinList.add(item);
                    }
                }

                // The coin list is not needed for success. On failure the lists parsed above stay
                // replaced, but mPrevFetchDate keeps its old value.
                if (countryList != null && featureList != null && badgeList != null) {
                    mPrevFetchDate = AppDateUtils.getCurrentTimeFromDevice();
                    if (callback != null) {
                        callback.finish();
                    }
                }
                else {
                    mReloadCount = 0; // not request
                    if (callback != null) {
                        callback.error("JSON_exception", "json excrption");
                    }
                }
            }

            @Override
            public void error(String errorCode, String message) {
                mReloadCount = 0; // not request
                if (callback != null) {
                    callback.error(errorCode, message);
                }
            }
        });

    }

    /**
     * Unlike requestFetch, this method uses the callback without a null check, so callers must
     * pass one.
     */
    public void requestSavedSearchOptionList(NetworkHelper helper, final DataManagerCallback callback) {
        helper.requestSavedSearchOptionList(new NetworkHelper.NetworkCallback() {
            /**
             * Success depends on parseSavedSearchOptionList returning true for this response. A
             * false result is reported as the error "no list".
             */
            @Override
            public void finish(JSONObject response) {
                if (parseSavedSearchOptionList(response)) {
                    callback.finish();
                } else {
                    callback.error("no list", "no list");
                }
            }

            @Override
            public void error(String errorCode, String message) {
                callback.error(errorCode, message);
            }
        });
    }

    /**
     * Saves the option's conditions and sort order as a new saved search condition.
     */
    public void saveSearchOption(NetworkHelper helper, final SearchOption searchOption, final DataManagerCallback callback) {
        // The caller's searchOption also keeps the new saved id afterwards. Only the value
        // returned by copyData goes into the list.
        helper.createSavedSearchOption(searchOption.getSort(), searchOption.buildSearchOption(), new NetworkHelper.NetworkCallback() {
            /**
             * The id comes from the response and is 0 when absent. It is set before copyData, so
             * the copy carries it. The copy goes in at index 0 of the saved list, so the newest
             * entry comes first.
             */
            @Override
            public void finish(JSONObject response) {
                searchOption.setSavedId(response.optInt("id", 0));
                mSavedSearchOptionList.add(0, searchOption.copyData());
                callback.finish();
            }

            @Override
            public void error(String errorCode, String message) {
                callback.error(errorCode, message);
            }
        });
    }

    public void deleteSavedSearchOption(NetworkHelper helper, final SearchOption savedSearchOption, final DataManagerCallback callback) {
        mDeleteSearchOption = savedSearchOption;
        helper.deleteSavedSearchOption(savedSearchOption.getSavedId(), new NetworkHelper.NetworkCallback() {
            /**
             * The list is changed only when "deleted" is true. A missing or false value leaves the
             * saved list as is and reports "delete error". The element removed is the one given
             * to deleteSavedSearchOption.
             */
            @Override
            public void finish(JSONObject response) {
                if (response.optBoolean("deleted")) {
                    // ArrayList.remove matches by equals and removes the first match. If nothing
                    // matches, the list is unchanged and finish is still called.
                    mSavedSearchOptionList.remove(savedSearchOption);
                    callback.finish();
                    return;
                }
                callback.error("delete error", "delete error");
            }

            @Override
            public void error(String errorCode, String message) {
                callback.error(errorCode, message);
            }
        });
    }

    /**
     * Replaces the saved list with "saved_conditions" of the response. Each entry's "conditions"
     * is read like a stored search option, with its "order" as the sort and "id" as the saved id.
     * Returns false, leaving the list as is, when the response has no list.
     */
    private boolean parseSavedSearchOptionList(JSONObject response) {
        JSONArray savedList = response.optJSONArray("saved_conditions");
        if (savedList == null) {
            return false;
        }

        mSavedSearchOptionList.clear();
        for (int i = 0; i < savedList.length(); ++i) {
            JSONObject itemJson = savedList.optJSONObject(i);
            JSONObject conditions = itemJson.optJSONObject("conditions");
            // A missing conditions object becomes an empty one, so the option starts from whatever
            // createSearchOptionFromJsonObject gives for empty input.
            SearchOption option = SearchOption.createSearchOptionFromJsonObject(conditions != null ? conditions : new JSONObject());
            // Without "order", the sort read from the conditions stays.
            option.setSort(itemJson.optInt("order", option.getSort()));
            option.setSavedId(itemJson.optInt("id", 0));
            // Status 1 sets only the lesson-now flag; the state is set as well, the same as the
            // filter screen's lesson-now switch does, so that the condition searches with it.
            if (option.isLessonNow()) {
                option.setState(1);
            }
            mSavedSearchOptionList.add(option);
        }
        return true;
    }

    /**
     * Id 0 gives a new blank item rather than null. An unknown id, or lists not yet loaded, gives
     * null. A match is the cached object itself, not a copy.
     */
    public SearchOptionData findCountryDataById(int id) {
        if (id == 0) {
            return new SearchOptionData(0,"","");
        }

        if (mAllCountryList != null && !mAllCountryList.isEmpty()) {
            for (SearchOptionData cData : mAllCountryList) {
                if (cData.getId() == id) {
                    return cData;
                }
            }
        }
        return null;
    }

    /**
     * Names come in mAllCountryList order, not selection order, and ids not in the list are
     * dropped. Example: selecting [5, 2] with countries listed as 2 then 5 gives the name of 2,
     * then ", ", then the name of 5. A null input or unloaded list gives "".
     */
    public String getSelectedCountryName(ArrayList<Integer> selectedIdList) {
        if (selectedIdList == null || mAllCountryList == null) {
            return "";
        }

        ArrayList<String> namesList = new ArrayList<>();
        for (SearchOptionData item : mAllCountryList) {
            if (selectedIdList.contains(item.getId())) {
                namesList.add(item.getName());
            }
        }
        return TextUtils.join(", ", namesList);
    }

    /**
     * Works as getSelectedCountryName does, but matches flag names against mFeatureList.
     */
    public String getSelectedFeatureName(ArrayList<String> selectedFlagNameList) {
        if (selectedFlagNameList == null || mFeatureList == null) {
            return "";
        }

        ArrayList<String> namesList = new ArrayList<>();
        for (SearchOptionData item : mFeatureList) {
            if (selectedFlagNameList.contains(item.getFlagName())) {
                namesList.add(item.getName());
            }
        }
        return TextUtils.join(", ", namesList);
    }

    /**
     * Matches each coin item's id against the selection, in mCoinList order.
     */
    public String getSelectedCoinName(ArrayList<Integer> selectedIdList) {
        if (selectedIdList == null || mCoinList == null) {
            return "";
        }

        ArrayList<String> namesList = new ArrayList<>();
        for (SearchOptionData item : mCoinList) {
            if (selectedIdList.contains(item.getId())) {
                namesList.add(item.getName());
            }
        }
        return TextUtils.join(", ", namesList);
    }

    /**
     * Ids are returned in list order. A null list gives an empty list, never null.
     */
    public ArrayList<Integer> getSelectedItemIdList(ArrayList<SearchOptionData> dataList) {
        ArrayList<Integer> returnList = new ArrayList<>();
        if (dataList == null) {
            return returnList;
        }

        for (SearchOptionData data : dataList) {
            returnList.add(data.getId());
        }
        return returnList;
    }

    public ArrayList<String> getSelectedItemFlagNameList(ArrayList<SearchOptionData> dataList) {
        ArrayList<String> returnList = new ArrayList<>();
        if (dataList == null) {
            return returnList;
        }

        for (SearchOptionData data : dataList) {
            returnList.add(data.getFlagName());
        }
        return returnList;
    }

    /**
     * Builds JSON object text that maps each flag to 1. For example, [a, b] gives {"a" : 1,"b" :
     * 1}, and an empty list gives {}.
     */
    public String createFlagListJsonString(ArrayList<String> slash) {
        ArrayList<String> items = new ArrayList<>();
        for (String str : slash) {
            items.add("\""+str+"\""+" : 1");
        }
        return "{"+TextUtils.join(",", items)+"}";
    }

    /**
     * For example, [3, 7] gives [3,7], and an empty list gives [].
     */
    public String createIntListJsonString(ArrayList<Integer> params) {
        return "["+TextUtils.join(",", params)+"]";
    }

    /**
     * Returns null when no badge has the id or the badge list is not loaded.
     */
    public String findBadgeNameById(int id) {
        if (mBadgeList != null) {
            for (SearchOptionData cBadge : mBadgeList) {
                if (cBadge.getId() == id) {
                    return cBadge.getName();
                }
            }
        }
        return null;
    }

    /**
     * Returns -1 when no name matches or the badge list is not loaded.
     */
    public int findBadgeIdByName(String name) {
        if (mBadgeList != null) {
            for (SearchOptionData cBadge : mBadgeList) {
                if (cBadge.getName().equals(name)) {
                    return cBadge.getId();
                }
            }
        }
        return -1;
    }

    /**
     * Returns the position in mBadgeList found by indexOf, or -1.
     */
    public int getBadgeIndexById(int id) {
        if (mBadgeList != null) {
            for (SearchOptionData cBadge : mBadgeList) {
                if (cBadge.getId() == id) {
                    return mBadgeList.indexOf(cBadge);
                }
            }
        }
        return -1;
    }

    /**
     * Each non-null value of object is read as a badge object with id, name, sort and badgeCount,
     * each 0 when absent. The keys themselves are ignored, and null values are skipped. The result
     * follows SearchOptionData's natural ordering, not key order.
     */
    public static ArrayList<SearchOptionData> createTeacherBadgeList(JSONObject object) {
        ArrayList<SearchOptionData> returnArray = new ArrayList<>();
        if (object == null) {
            return returnArray;
        }

        Iterator<String> iter = object.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (!object.isNull(key)) {
                JSONObject badgeJson = object.optJSONObject(key);
                SearchOptionData cData = new SearchOptionData(badgeJson.optInt("id", 0), badgeJson.optString("name")
                                                                    , badgeJson.optInt("sort", 0), badgeJson.optInt("badgeCount", 0));
                returnArray.add(cData);
            }
        }
        Collections.sort(returnArray);

        return returnArray;
    }

    /**
     * With checkCount, badges whose count is 0 or less are left out. Example: counts 2, 0 and 1
     * give the first and third ids, while without checkCount all three are kept. A null list gives
     * an empty list.
     */
    public static ArrayList<Integer> createBadgesIdList(ArrayList<SearchOptionData> list, boolean checkCount) {
        ArrayList<Integer> integersList = new ArrayList<>();
        if (list == null) {
            return integersList;
        }

        for (SearchOptionData cData : list) {
            if (checkCount && cData.getCount() <= 0) {
                continue;
            }
            integersList.add(cData.getId());
        }

        return integersList;
    }

    /**
     * The saved list is cleared in place rather than replaced, because the same object is held
     * elsewhere. The fetch time and the reload count are kept.
     */
    public void clearAllData() {

        mAllCountryList = null;
        mCountryList = null;
        mFeatureList = null;
        mBadgeList = null;
        mCoinList = null;
        mSavedSearchOptionList.clear();
    }

}
