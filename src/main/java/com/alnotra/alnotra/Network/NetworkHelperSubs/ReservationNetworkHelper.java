/*
 * Builds the JSON bodies for the reservation endpoints: listing, creating, cancelling, changing
 * the textbook, counselor and avatar bookings, and the substitute-teacher flag. Each method fills
 * a fresh JSONObject that always carries the user's API token. It passes that object, the endpoint
 * path appended to NetworkHelper.SERVER_API, and the caller's callback to
 * NetworkHelper.createPostRequest, then adds the result to the Volley queue. No state is kept
 * between calls, so the methods can be called in any order. Results reach the caller only through
 * the callback.
 */
package com.alnotra.alnotra.Network.NetworkHelperSubs;

import com.android.volley.RequestQueue;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.Model.CounselingSheet;
import com.alnotra.alnotra.Model.Teacher;
import com.alnotra.alnotra.Model.TextBook.TextBook;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Util.AppDateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 予約取得関係APIをコールするクラス
 */
public class ReservationNetworkHelper {

    /**
     * 予約一覧を抽出するAPI
     * @param requestQueue リクエストキュー
     * @param pageNumber 現在のページ
     * @param typeReservationReserved 予約状態
     * @param callback コールバック
     */
    public static void requestReservationList(RequestQueue requestQueue, int pageNumber, Teacher.ReservationState typeReservationReserved, NetworkHelper.NetworkCallback callback) {
        //発行
        JSONObject jsObj = new JSONObject();

        // A JSONException from any putOpt here is only printed; the request is still queued with
        // whatever keys were added before it. The same pattern holds in every method of this
        // class.
        try {
            // putOpt adds nothing when the value is null, so a missing token leaves the key out of
            // the body rather than sending a JSON null.
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
            // The state is sent as its enum ordinal, its position in the declaration, so inserting
            // or reordering constants in Teacher.ReservationState changes the number the server
            // receives. A null state throws before anything is queued.
            jsObj.putOpt("reservation_status", typeReservationReserved.ordinal());
            // The page number is passed through unchecked; paging rules are left to the server.
            jsObj.putOpt("pagination", pageNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // RequestQueue.add returns at once; the response or error is delivered later through the
        // callback.
        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "reservations/list", jsObj, callback));
    }

    /**
     * 予約をするAPI
     * @param requestQueue リクエストキュー
     * @param teacherId 予約する講師ID
     * @param dateToReservation 予約する時間
     * @param optionalTextbook オプション=テキストの指定のある場合(ない場合はnull)
     * @param isSubstituteTeacherFlg 不在時の代講希望
     * @param reservationAtType User status (checking_by_TypeUserReserved)
     * @param callback コールバック
     */
    public static void requestCreateReservation(RequestQueue requestQueue,
                                                int teacherId,
                                                Date dateToReservation,
                                                TextBook optionalTextbook,
                                                boolean isSubstituteTeacherFlg,
                                                int reservationAtType, NetworkHelper.NetworkCallback callback) {
        //発行
        JSONObject jsObj = new JSONObject();

        try {
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
            jsObj.putOpt("teachers_id", teacherId);
            // Date formatting is left to AppDateUtils, the same helper the other methods use for
            // their date fields.
            jsObj.putOpt("begin_at", AppDateUtils.getDateJsonString(dateToReservation));
            // The status int is sent as given, with no validation here.
            jsObj.putOpt("user_status", reservationAtType);

            //代講フラグ
            int substituteTeacherFlgInt;
            // The server field is numeric, so the boolean becomes 1 for true and 0 for false.
            if(isSubstituteTeacherFlg){
                substituteTeacherFlgInt = 1;
            }else{
                substituteTeacherFlgInt = 0;
            }
            jsObj.putOpt("substitute_teacher_flg", substituteTeacherFlgInt);

            //connectIdの取り扱い
            //テキストレベルが指定されていなければ、デフォルトを
            //指定されていれば指定したもの
            if(optionalTextbook != null){
                // The connect ID of the chosen textbook is sent, not the TextBook object itself.
                jsObj.putOpt("connect_id", optionalTextbook.getConnectId());
            }else{
                // The fallback comes from the TextBookDataManager singleton and is put exactly as
                // returned; if it is null, putOpt leaves connect_id out of the body.
                jsObj.putOpt("connect_id", TextBookDataManager.getInstance().getDefaultTextBook());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "reservations/create", jsObj, callback));
    }

    /**
     * 予約キャンセルをするAPI
     * @param requestQueue リクエストキュー
     * @param reservationId キャンセルする予約ID
     * @param callback コールバック
     */
    public static void requestCancelReservation(RequestQueue requestQueue, int reservationId, NetworkHelper.NetworkCallback callback) {
        // A cancel body holds only the token and the reservation ID.
        JSONObject jsObj = new JSONObject();
        try{
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
            jsObj.putOpt("reservation_id", reservationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "reservations/cancel", jsObj, callback));
    }

    /**
     * 予約時点のテキスト再設定のAPI
     * @param requestQueue リクエストキュー
     * @param reservationId 変更する予約ID
     * @param connectId 設定するテキストID(コネクトID)
     * @param callback コールバック
     */
    public static void requestChangeReservationTextBook(RequestQueue requestQueue, int reservationId, int connectId, NetworkHelper.NetworkCallback callback) {
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
            jsObj.putOpt("reservation_id", reservationId);
            // The connect ID replaces the textbook on an existing reservation; it is not checked
            // locally.
            jsObj.putOpt("connect_id", connectId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "reservations/textbook_change", jsObj, callback));
    }

    /**
     * カウンセラー予約をするAPI
     * @param requestQueue リクエストキュー
     * @param dateToReservation 予約する時間
     * @param reservationAtType User status (checking_by_TypeUserReserved)
     * @param counselingSheet カウンセリングシート(CounselingSheetクラスのもの)
     * @param callback コールバック
     */
    public static void requestCreateCounselorReservation(RequestQueue requestQueue,
                                                         Date dateToReservation,
                                                         int reservationAtType,
                                                         CounselingSheet counselingSheet,
                                                         NetworkHelper.NetworkCallback callback){
        //counseling sheetが何もなければエラーを返す
        if(counselingSheet == null){
            // With no sheet, the error is reported synchronously on the caller's thread and no
            // request is queued; if the callback is also null, the call silently does nothing.
            if(callback != null){
                callback.error("no_counseling_sheet", "counseling sheet is null.");
            }
            return;
        }

        //発行
        JSONObject jsObj = new JSONObject();

        try {
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
            jsObj.putOpt("begin_at", AppDateUtils.getDateJsonString(dateToReservation));
            jsObj.putOpt("user_status", reservationAtType);
            // The sheet is nested as a JSON object built by createJsonObject, not as a string.
            jsObj.putOpt("questionnaire_items", counselingSheet.createJsonObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "reservations/couseling_create", jsObj, callback));
    }

    /**
     * 講師不在時の代講設定をするAPI
     * @param requestQueue リクエストキュー
     * @param reservationId 次回予約のフラグを変更するID
     * @param substituteTeacherFlg 代講フラグ
     * @param callback コールバック
     */
    public static void updateSubstituteTeacher(RequestQueue requestQueue, int reservationId, int substituteTeacherFlg, NetworkHelper.NetworkCallback callback){
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
            jsObj.putOpt("reservation_id", reservationId);
            // Unlike the create methods, this takes the flag as an int and passes it through, so
            // callers must supply the 1/0 value themselves.
            jsObj.putOpt("substitute_teacher_flg", substituteTeacherFlg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "reservations/update_substitute_teacher_flg", jsObj, callback));
    }

    /**
     * アバター予約をするAPI
     * @param requestQueue リクエストキュー
     * @param teacherId 予約する講師ID
     * @param dateToReservation 予約する時間
     * @param optionalTextbook オプション=テキストの指定のある場合(ない場合はnull)
     * @param isSubstituteTeacherFlg 不在時の代講希望
     * @param reservationAtType User status (checking_by_TypeUserReserved)
     * @param callback コールバック
     */
    public static void requestCreateAvatarReservation(RequestQueue requestQueue,
                                                      int teacherId,
                                                      Date dateToReservation,
                                                      TextBook optionalTextbook,
                                                      boolean isSubstituteTeacherFlg,
                                                      int reservationAtType, NetworkHelper.NetworkCallback callback) {
        //発行
        JSONObject jsObj = new JSONObject();

        // This body is field for field the same as in requestCreateReservation: token, teacher,
        // begin time, status, 1/0 substitute flag and connect ID with the same default fallback.
        // Changes to one body should be mirrored in the other.
        try {
            jsObj.putOpt("users_api_token", NetworkHelper.getApiToken());
            jsObj.putOpt("teachers_id", teacherId);
            jsObj.putOpt("begin_at", AppDateUtils.getDateJsonString(dateToReservation));
            jsObj.putOpt("user_status", reservationAtType);

            //代講フラグ
            int substituteTeacherFlgInt;
            if(isSubstituteTeacherFlg){
                substituteTeacherFlgInt = 1;
            }else{
                substituteTeacherFlgInt = 0;
            }
            jsObj.putOpt("substitute_teacher_flg", substituteTeacherFlgInt);

            //connectIdの取り扱い
            //テキストレベルが指定されていなければ、デフォルトを
            //指定されていれば指定したもの
            if(optionalTextbook != null){
                jsObj.putOpt("connect_id", optionalTextbook.getConnectId());
            }else{
                jsObj.putOpt("connect_id", TextBookDataManager.getInstance().getDefaultTextBook());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only this endpoint path separates an avatar booking from a regular one.
        requestQueue.add(NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "reservations/avatar_create", jsObj, callback));
    }
}
