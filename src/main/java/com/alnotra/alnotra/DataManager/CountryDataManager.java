/*
 * Keeps the country and nationality lists fetched from the server in one shared instance and
 * answers lookups over them by id, name and position. Each fetch builds a fresh list from the id
 * and name fields of a JSON array and replaces the old one. The nationality fetch also counts
 * calls that arrive within 30 seconds of its last success; when the count reaches 3, it resets the
 * count and reports an error instead of sending a request. Lookups treat a null list as empty:
 * name lists come back empty, position lookups fall back to 0 and object lookups to null.
 */
package com.alnotra.alnotra.DataManager;

import com.alnotra.alnotra.Model.Country;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Util.AppDateUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryDataManager {

    private static CountryDataManager manager = new CountryDataManager();
    /**
     * Time of the last successful nationality fetch; it stays null until one succeeds, so the call
     * count does not grow before then.
     */
    private Date mPrevFetchDate;
    /**
     * Only the two resets below lower this count; calls made outside the 30-second window leave it
     * unchanged rather than clearing it.
     */
    private int mReloadCount = 0;

    private CountryDataManager() {
    }

    public ArrayList<Country> getCountryDataList() {
        return mCountryList;
    }

    public ArrayList<Country> getNationalityDataList() { return mNationalityList; }

    /**
     * Null until fetched or after clearAllData; every lookup below checks for that.
     */
    private ArrayList<Country> mCountryList = null;
    private ArrayList<Country> mNationalityList = null;

    public void fetchNationalityDataList(final NetworkHelper networkHelper, final DataManagerCallback callback) {
        // Example: a call 10 seconds after the last success adds 1, and the third such call trips
        // the limit.
        if (mPrevFetchDate != null && mPrevFetchDate.getTime() + 30000 > AppDateUtils.getCurrentTimeFromDevice().getTime()) {
            mReloadCount++;
        }
        if (mReloadCount >= 3) {
            mReloadCount = 0;
            if (callback != null) {
                callback.error("", "");
            }
            return;
        }
        networkHelper.requestNationalityList(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                // The list is replaced before the array is checked, so a response without
                // nationality_list leaves an empty list, not the old one.
                mNationalityList = new ArrayList<Country>();
                JSONArray countryArray = response.optJSONArray("nationality_list");
                if (countryArray != null) {
                    for (int i = 0; i < countryArray.length(); i++) {
                        JSONObject countryObject = countryArray.optJSONObject(i);
                        // A missing id or name becomes 0 or an empty string through optInt and
                        // optString.
                        Country country = new Country(countryObject.optInt("id"), countryObject.optString("name"));
                        mNationalityList.add(country);
                    }
                    mPrevFetchDate = AppDateUtils.getCurrentTimeFromDevice();
                    if (callback != null) callback.finish();
                } else if (callback != null) {
                    // A response without the array resets the count and reports an error with
                    // empty codes; with a null callback, the count is kept.
                    mReloadCount = 0;
                    callback.error("", "");
                }
            }

            @Override
            public void error(String errorCode, String errorInfo) {
                // Network errors go straight to the callback, which must be non-null here, and
                // leave the count alone.
                callback.error(errorCode, errorInfo);
            }
        });
    }

    public void fetchCountryDataList(final NetworkHelper networkHelper, final DataManagerCallback callback) {
        networkHelper.requestCountryList(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                // As with nationalities, a response without country_list leaves an empty list
                // behind.
                mCountryList = new ArrayList<Country>();
                JSONArray countryArray = response.optJSONArray("country_list");
                if (countryArray != null) {
                    for (int i = 0; i < countryArray.length(); i++) {
                        JSONObject countryObject = countryArray.optJSONObject(i);
                        Country country = new Country(countryObject.optInt("id"), countryObject.optString("name"));
                        mCountryList.add(country);
                    }
                    if (callback != null) callback.finish();
                } else {
                    if (callback != null) callback.error("", "");
                }
            }

            @Override
            public void error(String errorCode, String errorInfo) {
                if (callback != null) callback.error(errorCode, errorInfo);
            }
        });
    }

    /**
     * Names come in list order, so a position here matches a position in mCountryList and in
     * getCountryFromIndex.
     */
    public ArrayList<String> getCountryNameList() {
        ArrayList<String> countryNameList = new ArrayList<String>();
        if(mCountryList == null) return countryNameList;
        for(Country country : mCountryList) {
            countryNameList.add(country.getName());
        }
        return countryNameList;
    }

    public ArrayList<String> getNationalityNameList() {
        ArrayList<String> nationalityNameList = new ArrayList<String>();
        if(mNationalityList == null) return nationalityNameList;
        for(Country nationality : mNationalityList) {
            nationalityNameList.add(nationality.getName());
        }
        return nationalityNameList;
    }

    public boolean hasCountry(int id) {
        if(mCountryList == null) return false;
        for(Country country : mCountryList) {
            if(country.getId() == id) return true;
        }
        return false;
    }

    public boolean hasNationality(int id) {
        if(mNationalityList == null) return false;
        for(Country nationality : mNationalityList) {
            if(nationality.getId() == id) return true;
        }
        return false;
    }

    /**
     * Returns null when the id is absent or the list is null.
     */
    public String getCountryNameFromId(int id) {
        if(hasCountry(id)) {
            for(Country mCountry : mCountryList) {
                if(mCountry.getId() == id) {
                    return mCountry.getName();
                }
            }
        }
        return null;
    }

    public String getNationalityNameFromId(int id) {
        if(hasNationality(id)) {
            for(Country mNationality : mNationalityList) {
                if(mNationality.getId() == id) {
                    return mNationality.getName();
                }
            }
        }
        return null;
    }

    /**
     * Falls back to 0, the first position, when the id is absent or the list is missing.
     */
    public int getCountryIndexFromId(int id) {
        if(hasCountry(id)) {
            for(Country mCountry : mCountryList) {
                if(mCountry.getId() == id) {
                    return mCountryList.indexOf(mCountry);
                }
            }
        }
        return 0;
    }

    public int getNationalityIndexFromId(int id) {
        if(hasNationality(id)) {
            for(Country mNationality : mNationalityList) {
                if(mNationality.getId() == id) {
                    return mNationalityList.indexOf(mNationality);
                }
            }
        }
        return 0;
    }

    /**
     * Names are compared exactly with equals; a null name matches nothing, and no match gives 0.
     */
    public int getCountryIndexFromName(String name) {
        if(mCountryList != null && mCountryList.size() > 0) {
            for (Country country : mCountryList) {
                if (country.getName().equals(name)) {
                    return mCountryList.indexOf(country);
                }
            }
        }
        return 0;
    }

    public int getNationalityIndexFromName(String name) {
        if(mNationalityList != null && mNationalityList.size() > 0) {
            for (Country nationality : mNationalityList) {
                if (nationality.getName().equals(name)) {
                    return mNationalityList.indexOf(nationality);
                }
            }
        }
        return 0;
    }

    /**
     * Accepts positions 0 to size - 1; any other position, or a null list, gives null.
     */
    public Country getCountryFromIndex(int index) {
        if(mCountryList != null && index < mCountryList.size() && index > -1) {
            return mCountryList.get(index);
        } else {
            return null;
        }
    }

    public Country getNationalityFromIndex(int index) {
        if(mNationalityList != null && index < mNationalityList.size() && index > -1) {
            return mNationalityList.get(index);
        } else {
            return null;
        }
    }

    public static CountryDataManager getInstance() {
        return manager;
    }

    /**
     * Leaves the nationality call count and last fetch time unchanged.
     */
    public void clearAllData() {
        mCountryList = null;
        mNationalityList = null;
    }
}
