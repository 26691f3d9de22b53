/*
 * Builds and queues POST requests for the textbook endpoints under NetworkHelper.SERVER_API, with
 * bodies made from the API token plus a connect id or other fields. The list, info and reservation
 * calls hand the caller's callback straight to the request. The update, favorite and report calls
 * wrap it instead: a response whose flag is false becomes callback.error("nothing_id", ...), and
 * transport errors are forwarded unchanged. Each of these wrappers accepts a null callback.
 */
package com.alnotra.alnotra.Network.NetworkHelperSubs;

import com.android.volley.RequestQueue;
import com.alnotra.alnotra.Model.ReproCustom;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.Network.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class TextBookNetworkHelper {
    /**
     * callback comes before type in this signature. When logged out the body is an empty object,
     * so neither the token nor type is sent.
     */
    public static void requestTextBookList(RequestQueue queue, final NetworkHelper.NetworkCallback callback, int type) {
        JSONObject data = new JSONObject();
        try {
            if (NetworkHelper.isUserLoggedIn()) {
                data.putOpt("users_api_token", NetworkHelper.getApiToken());
                // only type 3 is sent to the server
                if (type == 3) {
                    data.putOpt("type", type);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "textbooks/all", data, callback));
    }

    /**
     * Textbook info
     */
    public static void requestTextbookInfo(RequestQueue queue, NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            // The token is the whole body and is put without a login check.
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "textbooks/info", data, callback));
    }

    /**
     * ReservationTextbook
     */
    public static void requestReservationTextbook(RequestQueue queue, final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            // The token is the whole body and is put without a login check.
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "textbooks/reservation_textbook", data, callback));

    }

    public static void updateLastViewedTextBook(RequestQueue queue, TextBook textbook, final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
            // textbook must be non-null, since getConnectId is called on it directly; the
            // preselection overload below checks for null instead.
            data.putOpt("connect_id", textbook.getConnectId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "textbooks/update_viewed_page", data, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                // optBoolean returns false when result is missing or not a boolean, so such a
                // response goes down the error path, not to finish.
                if (response.optBoolean("result")) {
                    if (callback != null) {
                        callback.finish(response);
                    }
                } else {
                    if (callback != null) {
                        // A failure reported by the server arrives with the fixed code nothing_id,
                        // on the same error method as a transport failure.
                        callback.error("nothing_id", "API response is failed");
                    }
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                if (callback != null) {
                    callback.error(errorCode, errorMessage);
                }
            }
        }));
    }

    public static void updatePreselectionTextBook(RequestQueue queue, TextBook textbook, final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
            // A null textbook is allowed here and posts without connect_id.
            if (textbook != null) {
                data.putOpt("connect_id", textbook.getConnectId());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "textbooks/update_preselection_textbook", data, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                if (response.optBoolean("result")) {
                    // Only after a successful update is the title stored in the ReproCustom user
                    // profile; a failed call leaves the profile unchanged, and a null title is
                    // skipped.
                    if (textbook != null && textbook.getTitle() != null) {
                        ReproCustom.setStringUserProfile("次回教材", textbook.getTitle());
                    }
                    if (callback != null) {
                        callback.finish(response);
                    }
                } else {
                    if (callback != null) {
                        callback.error("nothing_id", "API response is failed");
                    }
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                if (callback != null) {
                    callback.error(errorCode, errorMessage);
                }
            }
        }));
    }

    /**
     * Update Preselection Textbook
     */
    public static void updatePreselectionTextBook(RequestQueue queue, int connectID, final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
            // Same request as the TextBook overload but from a raw connect id, and it never
            // updates the ReproCustom profile.
            data.putOpt("connect_id", connectID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "textbooks/update_preselection_textbook", data, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                if (response.optBoolean("result")) {
                    if (callback != null) {
                        callback.finish(response);
                    }
                } else {
                    if (callback != null) {
                        callback.error("nothing_id", "API response is failed");
                    }
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                if (callback != null) {
                    callback.error(errorCode, errorMessage);
                }
            }
        }));
    }

    public static void changeFavoriteStatus(RequestQueue queue, int connectID, int favoriteStatus, final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
            data.putOpt("connect_id", connectID);
            data.putOpt("type", favoriteStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "textbooks/user_favorite", data, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                // This endpoint is judged by success, not by result as in the update calls;
                // checking the other key would send every response to error.
                if (response.optBoolean("success")) {
                    if (callback != null) {
                        callback.finish(response);
                    }
                } else {
                    if (callback != null) {
                        callback.error("nothing_id", "API response is failed");
                    }
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                if (callback != null) {
                    callback.error(errorCode, errorMessage);
                }
            }
        }));
    }

    public static void sendReport(RequestQueue queue, int connectID, String content, final NetworkHelper.NetworkCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.putOpt("users_api_token", NetworkHelper.getApiToken());
            data.putOpt("connect_id", connectID);
            data.putOpt("content", content);
            data.putOpt("device_type", NetworkHelper.getDeviceType());
            // Each report carries the fixed type 1 and the device type from NetworkHelper
            // alongside the user's text.
            data.putOpt("type", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "textbooks/user_report", data, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject response) {
                // Like changeFavoriteStatus, this checks success rather than result.
                if (response.optBoolean("success")) {
                    if (callback != null) {
                        callback.finish(response);
                    }
                } else {
                    if (callback != null) {
                        callback.error("nothing_id", "API response is failed");
                    }
                }
            }

            @Override
            public void error(String errorCode, String errorMessage) {
                if (callback != null) {
                    callback.error(errorCode, errorMessage);
                }
            }
        }));
    }

}
