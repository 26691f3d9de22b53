/*
 * Sends purchase receipts and plan-type checks to the payment endpoints, building each JSON body
 * and enqueueing a POST through NetworkHelper. Two of the three methods take an explicit token
 * that replaces the stored one when it is non-null.
 */
package com.alnotra.alnotra.Network.NetworkHelperSubs;

import com.android.volley.RequestQueue;
import com.alnotra.alnotra.Network.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentNetworkHelper {

    public static void sendReceipt(RequestQueue queue, String receipt, String signature, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            params.putOpt("receipt", receipt);
            params.putOpt("signature", signature);
            // device is a fixed 2 in both receipt methods.
            params.putOpt("device", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "payment/receipt", params, callback));
    }

    public static void sendAppPlanReceipt(RequestQueue queue, String usersApiToken, String receipt, String signature, String applicationPlan, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            // Any non-null usersApiToken is sent as given, and only null falls back to
            // NetworkHelper.getApiToken().
            if (usersApiToken == null) {
                params.putOpt("users_api_token", NetworkHelper.getApiToken());
            } else {
                params.putOpt("users_api_token", usersApiToken);
            }
            params.putOpt("receipt", receipt);
            params.putOpt("signature", signature);
            // A null applicationPlan leaves application_plan out of the body.
            params.putOpt("application_plan", applicationPlan);
            params.putOpt("device", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "payment/purchase", params, callback));
    }

    /**
     * ユーザーのアプリプランタイプを確認する
     *
     * @param queue    the queue
     * @param usersApiToken the users api token, or null to use the stored one
     * @param callback the callback
     */
    public static void checkAppPlanType(RequestQueue queue, String usersApiToken, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            // Only the token is sent, picked by the same null rule as in sendAppPlanReceipt.
            if (usersApiToken == null) {
                params.putOpt("users_api_token", NetworkHelper.getApiToken());
            } else {
                params.putOpt("users_api_token", usersApiToken);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "payment/application_plan", params, callback));
    }
}
