package com.alnotra.alnotra.DataManager;

import com.alnotra.alnotra.Network.NetworkHelper;

import org.json.JSONObject;

class SearchOptionDataManager$2 implements NetworkHelper.NetworkCallback {
    final SearchOptionDataManager manager;
    final DataManagerCallback callback;

    SearchOptionDataManager$2(SearchOptionDataManager searchOptionDataManager, DataManagerCallback callback) {
        this.manager = searchOptionDataManager;
        this.callback = callback;
    }

    /**
     * Success depends on access$900 returning true for this response. A false result is reported
     * as the error "no list".
     */
    @Override
    public void finish(JSONObject response) {
        if (SearchOptionDataManager.access$900(this.manager, response)) {
            this.callback.finish();
        } else {
            this.callback.error("no list", "no list");
        }
    }

    @Override
    public void error(String errorCode, String message) {
        this.callback.error(errorCode, message);
    }
}
