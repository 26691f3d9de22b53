/*
 * Queues requests for the video curation endpoints on the caller's Volley RequestQueue, each
 * answered through the caller's callback. The list and favorite calls POST a JSON body that
 * carries the API token. Home videos and categories use createGetRequest with an empty JSON
 * object, so they send no token. Every path is appended to NetworkHelper.SERVER_API, and a
 * JSONException while filling a body is printed but the request is still queued.
 */
package com.alnotra.alnotra.Network.NetworkHelperSubs;

import com.android.volley.RequestQueue;
import com.alnotra.alnotra.Network.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class LearningVideoNetworkHelper {

    /**
     * Same endpoint as requestCategoryVideoList; leaving out category_id is the only difference,
     * so the server's unfiltered list comes back.
     */
    public static void requestAllVideoList(RequestQueue mRequestQueue,NetworkHelper.NetworkCallback networkCallback){
        JSONObject postParambody = new JSONObject();
        try{
            postParambody.putOpt("users_api_token",NetworkHelper.getApiToken());

        }catch (JSONException e){
            e.printStackTrace();
        }
        mRequestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "youtube_curation/video_list",postParambody,networkCallback));
    }

    public static void requestCategoryVideoList(RequestQueue mRequestQueue,int categoryId,NetworkHelper.NetworkCallback networkCallback){
        JSONObject postParambody = new JSONObject();
        try{
            postParambody.putOpt("users_api_token",NetworkHelper.getApiToken());
            // The id is sent as given, with no range check, so any int value reaches the server.
            postParambody.putOpt("category_id",categoryId);
        }catch (JSONException e){
            e.printStackTrace();
        }
        mRequestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "youtube_curation/video_list",postParambody,networkCallback));
    }

    public static void requestHomeVideoList(RequestQueue mRequestQueue,NetworkHelper.NetworkCallback networkCallback){
        // The empty JSONObject is passed only because createGetRequest takes one; no fields are
        // set.
        mRequestQueue.add(NetworkHelper.createGetRequest(NetworkHelper.SERVER_API + "youtube_curation/home_video_list",new  JSONObject(),networkCallback));
    }

    public static void requestCategoryList(RequestQueue mRequestQueue,NetworkHelper.NetworkCallback networkCallback){
        mRequestQueue.add(NetworkHelper.createGetRequest(NetworkHelper.SERVER_API + "youtube_curation/categories",new  JSONObject(),networkCallback));
    }

    public static void requestFavoriteList(RequestQueue mRequestQueue,NetworkHelper.NetworkCallback networkCallback){
        JSONObject postParambody = new JSONObject();
        try{
            postParambody.putOpt("users_api_token",NetworkHelper.getApiToken());

        }catch (JSONException e){
            e.printStackTrace();
        }
        mRequestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "youtube_curation/favorites_list",postParambody,networkCallback));
    }

    /**
     * Adds or removes one video from the user's favorites at a single endpoint. The flag is sent
     * as 1 for add and 0 for remove, and a null video_id is left out of the body by putOpt.
     */
    public static void updateFavorite(RequestQueue mRequestQueue,String video_id,boolean isAddedFavorite,final NetworkHelper.NetworkCallback networkCallback){
        JSONObject postParambody = new JSONObject();
        try {
            postParambody.putOpt("users_api_token",NetworkHelper.getApiToken());
            postParambody.putOpt("video_id",video_id);
            postParambody.putOpt("add_favorites",isAddedFavorite?1:0);
        }catch (JSONException e){
            e.printStackTrace();
        }
        mRequestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "youtube_curation/favorites",postParambody,networkCallback));
    }
}
