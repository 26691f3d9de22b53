/*
 * Posts the API token to the twilio/servers endpoint under NetworkHelper.SERVER_API and passes the
 * caller's callback straight through; the body holds nothing else.
 */
package com.alnotra.alnotra.Network.NetworkHelperSubs;

import com.android.volley.RequestQueue;
import com.alnotra.alnotra.Network.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class TwilioNetworkHelper {
    public static void requestServerInfo(RequestQueue queue, final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "twilio/servers", data, callback));
    }
}
