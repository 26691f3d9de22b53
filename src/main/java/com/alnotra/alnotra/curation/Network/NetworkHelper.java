/*
 * Sends HTTP requests through one shared OkHttp client and reports each outcome to a
 * NetworkCallback as either a parsed JSONObject or an error id with a short message. The YouTube
 * Data API helpers build a query map and resolve their endpoint URL. They then hand off to
 * getRequestYoutube, which adds the key parameter before delegating to getRequest. postRequest
 * follows the same shape but sends a JSON body and adds the key itself. Requests are enqueued
 * asynchronously, so callbacks run on an OkHttp worker thread rather than on the caller's thread.
 * Two static helpers open a fixed link in whatever activity can handle it.
 */
package com.alnotra.alnotra.curation.Network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.alnotra.alnotra.Util.TextUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkHelper {
    /**
     * Eagerly created singleton. The private constructor makes getInstance the only way to reach
     * it, so every caller shares mClient.
     */
    private static NetworkHelper networkHelper = new NetworkHelper();

    /**
     * Receives either the parsed response object or an error id with a short message. Every call
     * site checks for null first, so passing a null callback discards the outcome.
     */
    public interface NetworkCallback {
        void finish(JSONObject jsonObject);
        void error(NetworkErrorCuration.Id id, String msg);
    }

    public static NetworkHelper getInstance() {
        return networkHelper;
    }

    private NetworkHelper() {
    }

    /**
     * Connect attempts give up after 10 seconds, and reads give up after 30 seconds without data.
     * Both limits apply to every request sent through this helper.
     */
    private OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * parameters must not be null because it is iterated directly. Each entry becomes a
     * URL-encoded query parameter appended after any query already present in urlStr.
     */
    public void getRequest(String urlStr, Map<String, String> parameters, NetworkCallback callback) {
        HttpUrl httpUrl = HttpUrl.parse(urlStr);
        // An unparsable URL, such as one without an http or https scheme, is reported
        // synchronously on the caller's thread, and nothing is sent.
        if (httpUrl == null) {
            if (callback != null)
                callback.error(NetworkErrorCuration.Id.URL_PARSE_ERROR, NetworkErrorCuration.Id.URL_PARSE_ERROR.name());
            return;
        }
        HttpUrl.Builder httpBuider = httpUrl.newBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            httpBuider.addQueryParameter(entry.getKey(), entry.getValue());
        }
        // Log the base URL only, the query may carry the API key
        Log.d("TAG", "httpUrl: " + httpUrl);
        // Empty, so the request carries no headers beyond the ones OkHttp adds itself.
        Map<String, String> headers = new LinkedHashMap<>();

        Request request = new Request.Builder()
                .url(httpBuider.build())
                .headers(Headers.of(headers))
                .build();

        // enqueue returns at once, and the result arrives later through onFailure or onResponse.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection failures, timeouts before any response and cancelled calls all land
                // here and are reported as NETWORK_ERROR.
                e.printStackTrace();
                if (callback != null) {
                    callback.error(NetworkErrorCuration.Id.NETWORK_ERROR, "Json exception");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The HTTP status is not checked. A JSON error body returned with a 4xx or 5xx
                // status is therefore passed to finish just like a success.
                if (response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());

                        if (callback != null)
                            callback.finish(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.error(NetworkErrorCuration.Id.JSON_EXCEPTION, "Json exception");
                        }
                    } catch (SocketTimeoutException e) {
                        e.printStackTrace();
                        if (callback != null)
                            callback.error(NetworkErrorCuration.Id.TIME_OUT, "Socket timeout");
                    }
                } else {
                    if (callback != null) {
                        callback.error(NetworkErrorCuration.Id.NETWORK_ERROR, "no response body");
                    }
                }
            }
        });
    }

    /**
     * Puts the API key, decoded from an embedded Base64 string, into the caller's map under "key",
     * then delegates. The map is modified in place, so a map reused by the caller keeps the key
     * entry.
     */
    private void getRequestYoutube(String urlStr, Map<String, String> parameters, NetworkCallback callback) {
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        parameters.put("key", TextUtils.decodeBase64("QUl6YVN5QXB6VFh1ZS1aY280VmVud1ZMdTNqU3l5QnotdDFPZ1R3"));
        getRequest(urlStr, parameters, callback);
    }

    /**
     * Unlike getRequest, this accepts a null parameters map and adds the key parameter itself
     * rather than through getRequestYoutube. A null params object sends an empty body that is
     * still labelled as UTF-8 JSON.
     */
    public void postRequest(String urlStr, Map<String, String> parameters, JSONObject params, NetworkCallback callback) {
        HttpUrl httpUrl = HttpUrl.parse(urlStr);
        if (httpUrl == null) {
            if (callback != null)
                callback.error(NetworkErrorCuration.Id.URL_PARSE_ERROR, NetworkErrorCuration.Id.URL_PARSE_ERROR.name());
            return;
        }
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        parameters.put("key", TextUtils.decodeBase64("QUl6YVN5QXB6VFh1ZS1aY280VmVud1ZMdTNqU3l5QnotdDFPZ1R3"));

        HttpUrl.Builder httpBuilder = httpUrl.newBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            httpBuilder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        Map<String, String> headers = new LinkedHashMap<>();

        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/json; charset=UTF-8"),
                params != null ? params.toString() : "");
        Request request = new Request.Builder()
                .url(httpBuilder.build())
                .headers(Headers.of(headers))
                .post(requestBody)
                .build();

        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.error(NetworkErrorCuration.Id.NETWORK_ERROR, "Json exception");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    // The body can only be read once
                    String bodyString = response.body().string();
                    // Logs the full body, which is why the body is read into a string once and
                    // then parsed from that string.
                    Log.d("TAG", "response: " + bodyString);
                    try {
                        JSONObject jsonObject = new JSONObject(bodyString);
                        if (callback != null)
                            callback.finish(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.error(NetworkErrorCuration.Id.JSON_EXCEPTION, "Json exception");
                        }
                    }
                } else {
                    // A missing body is reported as JSON_EXCEPTION here but as NETWORK_ERROR in
                    // getRequest, so the id alone does not reveal which case occurred.
                    if (callback != null) {
                        callback.error(NetworkErrorCuration.Id.JSON_EXCEPTION, "Json exception");
                    }
                }
            }
        });
    }

    /**
     * Fetches channel details for a channel id. The endpoint is built by passing the base host
     * through outsideBase of the NetworkHelper in com.alnotra.alnotra.Network and appending the
     * path.
     */
    public void requestChannelData(String id, final NetworkCallback callback) {
        Map<String, String> channelParams = new HashMap<>();
        // The space after the comma is kept as written and sent URL-encoded with the rest of the
        // value.
        channelParams.put("part", "snippet, contentDetails");
        channelParams.put("id", id);
        String url = com.alnotra.alnotra.Network.NetworkHelper.outsideBase("https://www.googleapis.com") + "/youtube/v3/channels";
        getRequestYoutube(url, channelParams, callback);
    }

    /**
     * A null pageToken omits the parameter, which requests the first page; a token taken from a
     * previous response continues from that page. maxResult is sent as decimal text, so 25 becomes
     * "25".
     */
    public void requestPlayListVideos(String playlistId, String pageToken, int maxResult, final NetworkCallback callback) {
        Map<String, String> playlistItemsParams = new HashMap<>();
        playlistItemsParams.put("part", "snippet");
        playlistItemsParams.put("playlistId", playlistId);
        playlistItemsParams.put("maxResults", Integer.toString(maxResult));
        if (pageToken != null)
            playlistItemsParams.put("pageToken", pageToken);
        String url = com.alnotra.alnotra.Network.NetworkHelper.outsideBase("https://www.googleapis.com") + "/youtube/v3/playlistItems";
        getRequestYoutube(url, playlistItemsParams, callback);
    }

    public void requestVideos(ArrayList<String> videoIdList, final NetworkCallback callback) {
        Map<String, String> videosParams = new HashMap<>();
        videosParams.put("part", "snippet,contentDetails,statistics");
        // Joins the ids with commas, so ["a", "b"] becomes "a,b" and all the videos are requested
        // in one call. An empty list sends an empty id.
        videosParams.put("id", android.text.TextUtils.join(",", videoIdList));
        String url = com.alnotra.alnotra.Network.NetworkHelper.outsideBase("https://www.googleapis.com") + "/youtube/v3/videos";
        getRequestYoutube(url, videosParams, callback);
    }

    public void requestPlayListData(String playlistId, final NetworkCallback callback) {
        Map<String, String> playlistParams = new HashMap<>();
        playlistParams.put("part", "snippet");
        playlistParams.put("id", playlistId);
        playlistParams.put("maxResults", "50");
        String url = com.alnotra.alnotra.Network.NetworkHelper.outsideBase("https://www.googleapis.com") + "/youtube/v3/playlists";
        getRequestYoutube(url, playlistParams, callback);
    }

    /**
     * Opens a fixed link with ACTION_VIEW only when some installed activity can handle it. When
     * none can, nothing happens, instead of startActivity throwing ActivityNotFoundException.
     */
    public static void showAlnoTraApp(Activity activity) {
        Uri myUri = Uri.parse("https://app.adjust.com/9cfykg0");
        Intent myAppX = new Intent(Intent.ACTION_VIEW, myUri);
        if (hasIntent(activity, myAppX)) {
            activity.startActivity(myAppX);
        }
    }

    public static boolean hasIntent(Context context, Intent myAppX) {
        // Flags of 0 apply no extra filtering to the query. A non-empty result means startActivity
        // has at least one handler to choose from.
        return context.getPackageManager().queryIntentActivities(myAppX, 0).size()>0;
    }


}
