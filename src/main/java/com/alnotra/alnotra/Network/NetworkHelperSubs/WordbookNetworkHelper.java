/*
 * Wraps the wordbook endpoints. Create, list/search, update and delete each build a JSON body led
 * by the current API token, post it under wordbooks/ through NetworkHelper.createPostRequest, and
 * enqueue it on the caller's Volley queue, with results delivered to the callback. No state is
 * kept between calls; update and delete identify an entry by the integer id sent under "id".
 */
package com.alnotra.alnotra.Network.NetworkHelperSubs;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Network.NetworkHelper.NetworkCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class WordbookNetworkHelper {
    /**
     * The word and translation are sent under words and meaning; putOpt drops either key when its
     * value is null.
     */
    public static void createWordbook(RequestQueue queue, String userInputWordStr, String userInputTranslationStr, NetworkCallback callback) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.putOpt("users_api_token", NetworkHelper.getApiToken());
            postParams.putOpt("words", userInputWordStr);
            postParams.putOpt("meaning", userInputTranslationStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "wordbooks/create", postParams, callback);
        queue.add(request);
    }

    public static void requestWordbookSearch(RequestQueue queue, String str, int setCount, NetworkCallback callback) {
        // Mapping null to "" keeps the equals check below from throwing, so null and empty both
        // mean no text filter.
        if (str == null) str = "";
        JSONObject postParams = new JSONObject();
        try {
            postParams.putOpt("users_api_token", NetworkHelper.getApiToken());
            if (!str.equals("")) postParams.putOpt("text", str);
            // 0 means no pagination key. For example, setCount 2 sends pagination 2, while
            // setCount 0 sends only the token and any text.
            if (setCount != 0) postParams.putOpt("pagination", setCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "wordbooks/list", postParams, callback);
        queue.add(request);
    }

    public static void updateWordbook(RequestQueue queue, int wordID, String userInputWordStr, String userInputTranslationStr, NetworkCallback callback) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.putOpt("users_api_token", NetworkHelper.getApiToken());
            // Both the word and its meaning are sent together with the id, so callers pass the
            // full new pair, not only the changed part.
            postParams.putOpt("id", wordID);
            postParams.putOpt("words", userInputWordStr);
            postParams.putOpt("meaning", userInputTranslationStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "wordbooks/update", postParams, callback);
        queue.add(request);
    }

    public static void deleteWordbook(RequestQueue queue, int wordID, NetworkCallback callback) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.putOpt("users_api_token", NetworkHelper.getApiToken());
            postParams.putOpt("id", wordID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "wordbooks/delete", postParams, callback);
        queue.add(request);
    }
}
