package com.alnotra.alnotra.Fragment.TeacherDetail;

import com.alnotra.alnotra.Model.Favorites.FavoritesList;
import com.alnotra.alnotra.Network.NetworkHelper;

import org.json.JSONArray;
import org.json.JSONObject;

class TeacherDetailFragment$36$2 implements NetworkHelper.NetworkCallback {
    final TeacherDetailFragment$36 this$1;

    TeacherDetailFragment$36$2(TeacherDetailFragment$36 outer) {
        this.this$1 = outer;
    }

    public void error(String errorCodeStr, String errorMessageStr) {
    }

    public void finish(JSONObject resultObject) {
        // Cleared before filling, so the lists hold only this response. Without category_list,
        // optJSONArray gives null and length() throws, with the lists already empty.
        TeacherDetailFragment.getFavoritesLists(this.this$1.this$0).clear();
        JSONArray categoryList = resultObject.optJSONArray("category_list");
        for (int i = 0; i < categoryList.length(); i++) {
            // A bad entry is logged and skipped, and the rest are still added.
            try {
                JSONObject categoryObject = categoryList.getJSONObject(i);
                TeacherDetailFragment.getFavoritesLists(this.this$1.this$0).add(new FavoritesList(categoryObject.optInt("id"), categoryObject.optString("category_name")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
