/*
 * Builds POST requests for announcement endpoints and queues them on the caller's Volley
 * RequestQueue. Each reply goes back through the caller's callback. Every method fills a JSON body
 * from NetworkHelper's shared state (API token, device info, login status), and
 * NetworkHelper.createPostRequest builds the request from SERVER_API plus the endpoint path. A
 * JSONException while filling the body is only printed, and the request is still sent with
 * whatever fields were set.
 */
package com.alnotra.alnotra.Network.NetworkHelperSubs;

import com.android.volley.RequestQueue;
import com.alnotra.alnotra.Network.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementNetworkHelper {


    public static void requestBanner(RequestQueue mRequestQueue,NetworkHelper.NetworkCallback networkCallback){
        JSONObject postParambody = new JSONObject();
        try{
            // Only a logged-in user's token is added; a banner request can be made without one.
            postParambody.putOpt("api_version",22);
            postParambody.putOpt("device_type",NetworkHelper.getDeviceType());
            if(NetworkHelper.isUserLoggedIn()){
                postParambody.putOpt("users_api_token",NetworkHelper.getApiToken());
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        mRequestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "announcement/banner",postParambody,networkCallback));
    }

    public static void requestImportantInfo(RequestQueue mRequestQueue,final NetworkHelper.NetworkCallback networkCallback){
        JSONObject postParambody = new JSONObject();
        try {
            // putOpt skips null values, so a null token leaves the key out instead of failing.
            postParambody.putOpt("users_api_token",NetworkHelper.getApiToken());
            // The device code is 2 when isGoogleDevice() is true and 3 otherwise; requestInfoCount
            // sends the same code.
            postParambody.putOpt("device",NetworkHelper.isGoogleDevice()?2:3);
        }catch (JSONException e){
            e.printStackTrace();
        }
        mRequestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "announcement/important_info",postParambody,networkCallback));
    }

    public static void updateReadImportantInfo(RequestQueue mRequestQueue,int receiver_id,final NetworkHelper.NetworkCallback networkCallback){
        JSONObject postParambody = new JSONObject();
        try {
            postParambody.putOpt("users_api_token",NetworkHelper.getApiToken());
            // Zero or a negative id sends only the token, leaving the server to decide which info
            // has been read.
            if(receiver_id>0)
                postParambody.putOpt("id",receiver_id);
        }catch (JSONException e){
            e.printStackTrace();
        }
        mRequestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "announcement/info_finish_read",postParambody,networkCallback));
    }

    public static void requestInfoCount(RequestQueue mRequestQueue,final NetworkHelper.NetworkCallback networkCallback){
        JSONObject postParambody = new JSONObject();
        try {
            postParambody.putOpt("users_api_token",NetworkHelper.getApiToken());
            postParambody.putOpt("device",NetworkHelper.isGoogleDevice()?2:3);
        }catch (JSONException e){
            e.printStackTrace();
        }
        mRequestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "announcement/info_count",postParambody,networkCallback));
    }

}
