/*
 * Sends the SMS-authentication requests: ask for a code, check an entered code, register a phone
 * number, and ask whether the user registered through SMS. Every body carries the API token and
 * return_json set to 1. Each request is posted through NetworkHelper.createPostRequest and added
 * to the given Volley queue. The server replies only through the callback, so any required order,
 * such as registering a number before a code is sent, has to be kept by the callers.
 */
package com.alnotra.alnotra.Network.NetworkHelperSubs;

import com.android.volley.RequestQueue;
import com.alnotra.alnotra.Network.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SMS認証系のAPI
 */
public class SmsAuthNetworkHelper {
    /**
     * SMS認証コードを送るAPI
     * @param requestQueue リクエストキュー
     * @param callback コールバック
     */
    public static void sendSmsAuthCode(RequestQueue requestQueue,  NetworkHelper.NetworkCallback callback){
        // The body for requesting a code holds only the token and the return_json flag. The phone
        // number is not included here.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("users_api_token", NetworkHelper.getApiToken());
            // Every method in this class sets return_json to 1.
            jsonObject.putOpt("return_json", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = NetworkHelper.SERVER_API + "smsAuth";
        requestQueue.add(NetworkHelper.createPostRequest(url, jsonObject, callback));
    }

    /**
     * SMS認証コードを確認するAPI
     * @param requestQueue リクエストキュー
     * @param authCode 入力された認証コード
     * @param callback コールバック
     */
    public static void checkSmsAuthCode(RequestQueue requestQueue, String authCode, NetworkHelper.NetworkCallback callback){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("users_api_token", NetworkHelper.getApiToken());
            // The code is sent as the string the user typed, untrimmed; a null code leaves the key
            // out because putOpt skips null values.
            jsonObject.putOpt("code", authCode);
            jsonObject.putOpt("return_json", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = NetworkHelper.SERVER_API + "smsAuth/check";
        requestQueue.add(NetworkHelper.createPostRequest(url, jsonObject, callback));
    }


    /**
     * SMSの認証番号を送信するAPI
     * @param requestQueue リクエストキュー
     * @param inputPhone 入力された電話番号
     * @param countryCode 国コード
     * @param registerFlg ユーザーステータス
     * @param callback コールバック
     */
    public static void updateSmsPhoneNumber(RequestQueue requestQueue,  String inputPhone, String countryCode, int registerFlg, NetworkHelper.NetworkCallback callback){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("users_api_token", NetworkHelper.getApiToken());
            // Phone number and country code are kept as strings, so leading zeros and any
            // formatting the user entered reach the server unchanged.
            jsonObject.putOpt("phone_number", inputPhone);
            jsonObject.putOpt("country_code", countryCode);
            // The registerFlg argument is sent under the key user_status.
            jsonObject.putOpt("user_status", registerFlg);
            jsonObject.putOpt("return_json", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = NetworkHelper.SERVER_API + "smsAuth/inputPhoneNumber";
        requestQueue.add(NetworkHelper.createPostRequest(url, jsonObject, callback));
    }

    /**
     * SMS認証経由で登録したユーザか
     * @param requestQueue リクエストキュー
     * @param callback コールバック
     */
    public static void isSmsAuthUser(RequestQueue requestQueue, NetworkHelper.NetworkCallback callback){
        JSONObject jsObj = new JSONObject();
        try {
            // The token and flag are the whole request; the answer arrives through the callback.
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
            jsObj.putOpt("return_json", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "smsAuth/isSmsAuthUser", jsObj, callback));
    }
}
