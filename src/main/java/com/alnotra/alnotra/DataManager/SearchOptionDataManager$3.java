package com.alnotra.alnotra.DataManager;

import com.alnotra.alnotra.Fragment.TeacherList.SearchOption.SearchOption;
import com.alnotra.alnotra.Network.NetworkHelper;

import org.json.JSONObject;

class SearchOptionDataManager$3 implements NetworkHelper.NetworkCallback {
    final SearchOptionDataManager manager;
    final SearchOption searchOption;
    final DataManagerCallback callback;

    SearchOptionDataManager$3(SearchOptionDataManager searchOptionDataManager, SearchOption searchOption, DataManagerCallback callback) {
        this.manager = searchOptionDataManager;
        this.searchOption = searchOption;
        this.callback = callback;
    }

    /**
     * The id comes from the response and is 0 when absent. It is set before copyData, so the copy
     * carries it. The copy goes in at index 0 of the list from access$1000, so the newest entry
     * comes first.
     */
    @Override
    public void finish(JSONObject response) {
        this.searchOption.setSavedId(response.optInt("id", 0));
        SearchOptionDataManager.access$1000(this.manager).add(0, this.searchOption.copyData());
        this.callback.finish();
    }

    @Override
    public void error(String errorCode, String message) {
        this.callback.error(errorCode, message);
    }
}
