/*
 * Builds JSON bodies for creating, listing, updating, deleting and keeping memos, and enqueues
 * each one as a POST under NetworkHelper.SERVER_API's memos path, adding the stored API token to
 * every body. The two body-building createMemo overloads both finish in the JSONObject overload,
 * which sends the body unchanged. Replies come back asynchronously through the caller's
 * NetworkCallback.
 */
package com.alnotra.alnotra.Network.NetworkHelperSubs;

import com.android.volley.RequestQueue;
import com.alnotra.alnotra.Network.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MemoNetworkHelper {

    public static void createMemo(RequestQueue queue, String tempId, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            // The tempId argument is what goes out as the memo's text.
            params.putOpt("text", tempId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        createMemo(queue, params, callback);
    }

    public static void createMemo(RequestQueue queue, String memo, int pk, boolean keepMemo, boolean isCounselor, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            params.putOpt("text", memo);
            // Here is_counselor is sent as a JSON boolean, unlike the integer 1 that
            // LessonNetworkHelper uses. A counselor memo never carries teacher_id.
            if (isCounselor) {
                params.putOpt("is_counselor", isCounselor);
            }
            // pk is sent as teacher_id only when it is non-zero and the memo is not for a
            // counselor.
            if (!isCounselor && pk != 0) {
                params.putOpt("teacher_id", pk);
            }

            // keep_memo is always present, true or false.
            params.putOpt("keep_memo", keepMemo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        createMemo(queue, params, callback);
    }

    public static void createMemo(RequestQueue queue, JSONObject params, NetworkHelper.NetworkCallback callback) {
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "memos/create", params, callback));
    }

    public static void requestMemoSearch(RequestQueue queue, String tempId, int pagination, NetworkHelper.NetworkCallback callback) {
        // A null search text is turned into "" so the equals check below cannot throw. An empty
        // text is then left out, and so is pagination 0; for example, (null, 0) sends only the
        // token.
        if (tempId == null) {
            tempId = "";
        }
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            if (!tempId.equals("")) {
                params.putOpt("text", tempId);
            }
            if (pagination != 0) {
                params.putOpt("pagination", pagination);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "memos/list", params, callback));
    }

    public static void updateMemo(RequestQueue queue, int pk, String tempId, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            // pk goes out as lesson_id, which is the same key deleteMemo uses.
            params.putOpt("lesson_id", pk);
            params.putOpt("text", tempId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "memos/update", params, callback));
    }

    /**
     * 履歴のメモを削除する
     *
     * @param queue
     * @param pk
     * @param callback
     */
    public static void deleteMemo(RequestQueue queue, int pk, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            params.putOpt("lesson_id", pk);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "memos/delete", params, callback));
    }


    /**
     * メモをキープする
     *
     * @param queue
     * @param pk
     * @param isCounselor
     * @param callback
     */
    public static void keepMemo(RequestQueue queue, int pk, boolean isCounselor, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            // These are the same counselor and teacher rules as createMemo: a non-zero pk becomes
            // teacher_id only for a non-counselor, and a counselor gets a boolean is_counselor.
            if (pk != 0 && !isCounselor) {
                params.putOpt("teacher_id", pk);
            }

            if (isCounselor) {
                params.putOpt("is_counselor", isCounselor);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "memos/keep_memo", params, callback));
    }
}
