/*
 * Keeps one shared copy of the monthly price and a map from integer keys to price strings, filled
 * by fetchPriceData from the network helper's price list response and read through the getters.
 * Fetches repeated within 30 seconds of the last success are counted, and every third one fails at
 * once without a request. clearAllData empties the values but keeps the fetch time and the
 * counter.
 */
package com.alnotra.alnotra.DataManager;

import android.util.SparseArray;

import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Util.AppDateUtils;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;

public class PriceDataManager {

    private static PriceDataManager manager = new PriceDataManager();

    private Date mPrevFetchDate;
    private int mReloadCount = 0;

    private SparseArray<String> mPriceList = null;
    private int mMonthlyPrice = 0;

    private PriceDataManager() { }
    public static PriceDataManager getInstance() { return manager; }

    public SparseArray<String> getPriceList() { return mPriceList; }
    public int getMonthlyPrice() { return mMonthlyPrice; }

    public void fetchPriceData(NetworkHelper helper, final DataManagerCallback callback) {
        // mPrevFetchDate is set only on success. Example: three calls within 30 seconds of it
        // raise the count to 1, 2 and 3; the first two still send a request, while the third
        // resets the count to 0 and reports an error with empty code and message.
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

        helper.requestPriceList(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {

                // This is read before coin_prices is checked, so it is updated, to 0 when absent,
                // even when the response is then reported as an error.
                mMonthlyPrice = response.optInt("monthly_price");
                JSONObject priceJson = response.optJSONObject("coin_prices");
                if (priceJson != null) {
                    Iterator<String> iter = priceJson.keys();
                    SparseArray<String> list = new SparseArray<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        // Keys must be integer strings, since Integer.parseInt throws otherwise.
                        // The values are kept as text.
                        list.put(Integer.parseInt(key), priceJson.optString(key));
                    }
                    mPriceList = list;

                    mPrevFetchDate = AppDateUtils.getCurrentTimeFromDevice();
                    if (callback != null) {
                        callback.finish();
                    }
                }
                else {
                    mReloadCount = 0; // not request
                    if (callback != null) {
                        callback.error("JSON_exception", "Json data exception.");
                    }
                }
            }

            @Override
            public void error(String errorCode, String message) {
                if (callback != null) {
                    callback.error(errorCode, message);
                }
            }
        });
    }

    public void clearAllData() {
        mPriceList = null;
        mMonthlyPrice = 0;
    }
}
