/*
 * Posts an empty JSON body, with no API token, to pages/welcome through NetworkHelper's POST
 * builder and hands the reply to the given callback asynchronously.
 */
package com.alnotra.alnotra.Network.NetworkHelperSubs;

import com.android.volley.RequestQueue;
import com.alnotra.alnotra.Network.NetworkHelper;

import org.json.JSONObject;

public class PageNetworkHelper {

    /**
     * ウェルカムページの情報を取得するためのAPIを呼び出す
     *
     * @param queue    the queue
     * @param callback the callback
     */
    public static void requestWelcomePageStrings(RequestQueue queue, NetworkHelper.NetworkCallback callback) {
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "pages/welcome", new JSONObject(), callback));
    }
}
