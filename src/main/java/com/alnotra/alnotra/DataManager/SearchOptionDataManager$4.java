package com.alnotra.alnotra.DataManager;

import com.alnotra.alnotra.Network.NetworkHelper;

import org.json.JSONObject;

class SearchOptionDataManager$4 implements NetworkHelper.NetworkCallback {
    final SearchOptionDataManager manager;
    final DataManagerCallback callback;

    SearchOptionDataManager$4(SearchOptionDataManager searchOptionDataManager, DataManagerCallback callback) {
        this.manager = searchOptionDataManager;
        this.callback = callback;
    }

    /**
     * The list is changed only when "deleted" is true. A missing or false value leaves the list
     * from access$1000 as is and reports "delete error". The element removed is the one given by
     * access$1100.
     */
    @Override
    public void finish(JSONObject response) {
        if (response.optBoolean("deleted")) {
            SearchOptionDataManager.access$1000(this.manager).remove(SearchOptionDataManager.access$1100(this.manager));
            this.callback.finish();
            return;
        }
        this.callback.error("delete error", "delete error");
    }

    @Override
    public void error(String errorCode, String message) {
        this.callback.error(errorCode, message);
    }
}
