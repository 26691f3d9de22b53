/*
 * Static helpers that build a JSON body for each lesson-related action and enqueue a POST to an
 * endpoint under NetworkHelper.SERVER_API through NetworkHelper.createPostRequest. Every method
 * except getNowTime and the JSONObject overload of requestLessonHistory puts users_api_token from
 * NetworkHelper.getApiToken() into the body. Each call only adds a request to the Volley queue and
 * returns at once, and the server's answer arrives later through the NetworkCallback. The class
 * keeps no state of its own. sendLessonTrouble is the one method that chains two requests, and the
 * three requestLessonHistory overloads all end in the one that takes ready-made params.
 */
package com.alnotra.alnotra.Network.NetworkHelperSubs;

import android.app.Activity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.TextUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LessonNetworkHelper {

    /**
     * The caller's status goes out under the key user_status, and the teacher id goes out as
     * teachers_id.
     */
    public static void requestStartLesson(RequestQueue queue, int teacherId, int status, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            // org.json's putOpt does nothing when the value is null, so a null token or argument
            // means the key is simply absent from the body rather than sent as JSON null.
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            params.putOpt("teachers_id", teacherId);
            params.putOpt("user_status", status);
        } catch (JSONException e) {
            // A JSONException is only logged here, and the request below is still enqueued with
            // whatever keys were added before the failure; the same pattern repeats in every
            // method of this class.
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/start", params, callback));
    }

    public static void requestStartAvatarLesson(RequestQueue queue, int teacherId, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            params.putOpt("teachers_id", teacherId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/avatar_start", params, callback));
    }

    public static void getNowTime(RequestQueue queue, NetworkHelper.NetworkCallback callback) {
        // The body is an empty object with no token, unlike every other method in this class.
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/nowtime", new JSONObject(), callback));
    }

    public static void getEndTime(RequestQueue queue, String chatHash, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            params.putOpt("chat_hash", chatHash);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/endtime", params, callback));
    }

    /**
     * textBook must not be null: a NullPointerException from getConnectId is not caught by the
     * JSONException handler, so it propagates and nothing is enqueued.
     */
    public static void updateLessonTextBook(RequestQueue queue, String hash, TextBook textBook, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            params.putOpt("chat_hash", hash);
            params.putOpt("connect_id", textBook.getConnectId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/update_onair_textbooks", params, callback));
    }

    /**
     * The same non-null rule for textBook applies here, and only the token and its connect id are
     * sent.
     */
    public static void fetchCallanProgress(RequestQueue queue, TextBook textBook, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            params.putOpt("connect_id", textBook.getConnectId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/fetch_callan_progress", params, callback));
    }

    /**
     * Each optional field is left out of the body when it holds its "unset" value: -1 for the
     * three ints, and null or "" for the two comments. For example, (hash, -1, 4, "", -1, null)
     * yields a body with only users_api_token, chat_hash and textbook_review 4.
     */
    public static void sendLessonReview(RequestQueue queue,
                                        String chatHash,
                                        int systemTroubleFlg,
                                        int textbookReview,
                                        String textbookReviewComment,
                                        int review,
                                        String reviewComment,
                                        NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            params.putOpt("chat_hash", chatHash);
            if (systemTroubleFlg != -1) {
                params.putOpt("system_trouble_flg", systemTroubleFlg);
            }
            if (textbookReview != -1) {
                params.putOpt("textbook_review", textbookReview);
            }
            // Both null and empty strings are filtered before the call, so neither reaches the
            // server.
            if (textbookReviewComment != null && !textbookReviewComment.equals("")) {
                params.putOpt("textbook_review_comment", textbookReviewComment);
            }
            if (review != -1) {
                params.putOpt("review", review);
            }
            if (reviewComment != null && !reviewComment.equals("")) {
                params.putOpt("review_comment", reviewComment);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/review", params, callback));
    }

    /**
     * Runs two chained calls. First it posts the contents and device info to the trouble endpoint.
     * After any response that reaches finish, it posts a review with system_trouble_flg 1 for the
     * same chat, unless posted is not true and that error was already passed to callback.
     */
    public static void sendLessonTrouble(final RequestQueue queue, final String chatHash, String contents, Activity activity, final NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            params.putOpt("chat_hash", chatHash);
            params.putOpt("contents", contents);
            // The activity is used only to gather device information for this field.
            params.putOpt("information", TextUtils.getDeviceInfo(activity));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The anonymous callback stands between the server and the caller. queue, chatHash and
        // callback are final because it captures them and uses them after this method has
        // returned.
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "slack/lesson_trouble", params, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject json) {
                // optBoolean yields false when "posted" is missing or cannot be read as a boolean,
                // so such a reply is treated like an explicit false.
                boolean posted = json.optBoolean("posted");
                // callback receives an error here, and the chain ends without sending the review
                // request below.
                if (!posted && callback != null) {
                    callback.error("nothing_id", "json returned posted: false");
                    return;
                }
                // This is a fresh body built for the second request, separate from the outer
                // params already sent to the trouble endpoint.
                JSONObject params = new JSONObject();
                try {
                    params.putOpt("users_api_token", NetworkHelper.getApiToken());
                    params.putOpt("chat_hash", chatHash);
                    params.putOpt("system_trouble_flg", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The caller's callback is handed straight to the review request. Its finish
                // therefore receives the lesson/review response, and the trouble response is never
                // passed on when posting succeeds.
                JsonObjectRequest request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/review", params, callback);
                queue.add(request);
            }

            @Override
            public void error(String errorId, String errorMessage) {
                // An error from the trouble request is forwarded only when a callback exists, and
                // in that case no review request is made.
                if (callback != null) {
                    callback.error(errorId, errorMessage);
                }
            }
        }));
    }

    /**
     * メッセージ一覧を取得する
     *
     * @param queue
     * @param page
     * @param callback
     */
    public static void requestMessages(RequestQueue queue, int page, NetworkHelper.NetworkCallback callback) {
        // The page number is sent as given, with no range check in this method.
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            params.putOpt("page", page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/messages", params, callback));
    }

    /**
     * メッセージの表示を管理する（削除処理）
     *
     * @param queue
     * @param lessonId
     * @param callback
     */
    public static void deleteLessonMessage(RequestQueue queue, int lessonId, NetworkHelper.NetworkCallback callback) {
        // lessonId is sent as lesson_id to the message-display endpoint, which this method's doc
        // describes as deletion.
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            params.putOpt("lesson_id", lessonId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/manage_message_display", params, callback));
    }

    /**
     * メッセージの既読処理
     *
     * @param queue
     * @param chatHash
     * @param allRead
     * @param callback
     */
    public static void updateMessageIsRead(RequestQueue queue, String chatHash, boolean allRead, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            // A null chatHash leaves chat_hash out, so the body can then carry only the token and,
            // when it is set, the all-read flag.
            if (chatHash != null) {
                params.putOpt("chat_hash", chatHash);
            }

            // all_read_flg is sent only as true; when allRead is false the key is absent rather
            // than false.
            if (allRead) {
                params.putOpt("all_read_flg", true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/messages_finish_read", params, callback));
    }

    /**
     * The fullest history query: each optional filter is added only when it carries a value, and
     * the finished body is handed to the JSONObject overload.
     */
    public static void requestLessonHistory(RequestQueue queue, Date start, Date end, int pagination, int teachersId, boolean isLatest, boolean isCounselor, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            if (start != null) {
                // Dates are formatted with AppDateUtils.FORMAT_ID_YMDHMS, and a null start or end
                // omits that bound.
                String startDateStr = AppDateUtils.getDateJsonString(start, AppDateUtils.FORMAT_ID_YMDHMS);
                params.putOpt("start_date", startDateStr);
            }
            if (end != null) {
                String endDateStr = AppDateUtils.getDateJsonString(end, AppDateUtils.FORMAT_ID_YMDHMS);
                params.putOpt("end_date", endDateStr);
            }
            params.putOpt("pagination", pagination);
            // The teacher filter is sent only for a non-zero id when the query is not for a
            // counselor. For example, teachersId 12 with isCounselor true sends is_counselor 1 and
            // no teachers_id.
            if (teachersId != 0 && !isCounselor) {
                params.putOpt("teachers_id", teachersId);
            }
            if (isCounselor) {
                params.putOpt("is_counselor", 1);
            }
            // Unlike the other flags, is_latest is always present, as 1 or 0.
            params.putOpt("is_latest", isLatest ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestLessonHistory(queue, params, callback);
    }

    /**
     * Unlike the overload above, start and end are formatted with no null check, and no teacher,
     * counselor or is_latest keys are sent.
     */
    public static void requestLessonHistory(RequestQueue queue, Date start, Date end, int pagination, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            params.putOpt("start_date", AppDateUtils.getDateJsonString(start, AppDateUtils.FORMAT_ID_YMDHMS));
            params.putOpt("end_date", AppDateUtils.getDateJsonString(end, AppDateUtils.FORMAT_ID_YMDHMS));
            params.putOpt("pagination", pagination);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestLessonHistory(queue, params, callback);
    }

    public static void requestLessonHistory(RequestQueue queue, JSONObject params, NetworkHelper.NetworkCallback callback) {
        // params is posted exactly as given. This overload adds no token itself, so callers must
        // put users_api_token in params themselves.
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/history", params, callback));
    }

    public static void requestLessonHistoryCount(RequestQueue queue, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/historycount", params, callback));
    }

    public static void requestChatLogList(RequestQueue queue, int page, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            params.putOpt("page", page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/chatlog_list", params, callback));
    }

    /**
     * The teacher id is sent under teacher_id (singular), unlike teachers_id in requestStartLesson
     * and requestLessonHistory. chat_hash is added only when hash is non-null.
     */
    public static void requestChatLog(RequestQueue queue, int teacherId, String hash, int page, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            params.putOpt("teacher_id", teacherId);
            params.putOpt("page", page);
            if (hash != null) {
                params.putOpt("chat_hash", hash);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/chatlog", params, callback));
    }

    public static void forceLessonEnd(RequestQueue queue, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            // return_json is always 1 for this endpoint.
            params.putOpt("return_json", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/force_terminate", params, callback));
    }

    //便利なフレーズを取得する
    public static void requestUsefulPhrases(RequestQueue queue, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/useful_phrases", params, callback));
    }

    //レッスンのメモを送信する
    public static void createLessonMemo(RequestQueue queue, int teacherId, String chatHash, String memo, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            params.putOpt("chat_hash", chatHash);
            params.putOpt("teacher_id", teacherId);
            // A null memo leaves the memo key out, through putOpt's null rule.
            params.putOpt("memo", memo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/post_memo", params, callback));
    }

    //翻訳APIのリクエストを送る
    public static void requestTranslate(RequestQueue queue, String phrase, String tempId, String source, NetworkHelper.NetworkCallback callback) {
        // This overload passes reviewId 0, which the overload below treats as "no review" and
        // leaves out of the body.
        requestTranslate(queue, phrase, tempId, source, 0, callback);
    }

    //翻訳APIのリクエストを送る
    public static void requestTranslate(RequestQueue queue, String phrase, String tempId, String source, int reviewId, NetworkHelper.NetworkCallback callback) {
        // A non-empty source is appended to the URL as a query parameter instead of going into the
        // body; a null or empty source gives the bare lesson/translate URL.
        String url = source == null || source.isEmpty() ? NetworkHelper.SERVER_API + "lesson/translate" : NetworkHelper.SERVER_API + "lesson/translate?source=" + source;
        JSONObject params = new JSONObject();

        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            params.putOpt("phrase", phrase);

            // A tempId made only of whitespace is omitted, but a tempId that is sent keeps its
            // surrounding spaces, because only the check trims.
            if (tempId != null && tempId.trim().length() > 0) {
                params.putOpt("temp_id", tempId);
            }

            if (reviewId != 0) {
                params.putOpt("review_id", reviewId);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(url, params, callback));
    }

    public static void requestStartCounseling(RequestQueue queue, int status, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            params.putOpt("user_status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/counseling_start", params, callback));
    }

    public static void requestLessonTime(RequestQueue queue, int minute, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            // The minute count goes out as requested_lesson_time.
            params.putOpt("requested_lesson_time", minute);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/save_lesson_request", params, callback));
    }

    /**
     * Fetch lesson request.
     *
     * @param queue The request queue.
     * @param hash Hash.
     * @param callback Callback.
     */
    public static void fetchLessonRequest(RequestQueue queue, String hash, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            params.putOpt("chat_hash", hash);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/fetch_lesson_request", params, callback));
    }

    /**
     * Force lesson end due to teacher.
     *
     * @param queue The request queue.
     * @param hash Hash.
     * @param callback Callback.
     */
    public static void forceLessonEndDueToTeacher(RequestQueue queue, String hash, NetworkHelper.NetworkCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
            params.putOpt("chat_hash", hash);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This endpoint is a sub-path of the force_terminate URL used by forceLessonEnd, and it
        // takes a chat_hash that forceLessonEnd does not send.
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/force_terminate/disconnection_cancellation", params, callback));
    }

    /**
     * Save lesson connection speed.
     *
     * @param queue The request queue.
     * @param params Params.
     * @param callback Callback.
     */
    public static void saveLessonSpeed(RequestQueue queue, JSONObject params, NetworkHelper.NetworkCallback callback) {
        // The token is written into the caller's own JSONObject, so that object is changed and any
        // users_api_token already in it is replaced. A null params throws a NullPointerException
        // that the JSONException handler does not catch.
        try {
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/save_connection_speed", params, callback));
    }

    /**
     * Create failure rate.
     *
     * @param queue The request queue.
     * @param params Params.
     * @param callback Callback.
     */
    public static void createFailureRate(RequestQueue queue, JSONObject params, NetworkHelper.NetworkCallback callback) {
        try {
            // This method writes the token into the caller's params in the same way as
            // saveLessonSpeed, with the same null precondition.
            params.putOpt("users_api_token", NetworkHelper.getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        queue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "lesson/create_failure_rate", params, callback));
    }
}
