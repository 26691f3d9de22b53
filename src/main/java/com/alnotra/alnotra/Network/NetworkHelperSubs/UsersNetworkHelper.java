/*
 * Builds and enqueues the user-related API calls. Each public method assembles a JSON body,
 * usually starting with the current API token from NetworkHelper, turns it into a POST request for
 * a path under NetworkHelper.SERVER_API via createPostRequest, and adds it to the caller's Volley
 * queue, so the response arrives later through the given callback. The class keeps no state of its
 * own: token, login state, device type and currency are read from NetworkHelper and
 * AlnoTraApplication at the moment each request is built. A JSONException from putOpt is only
 * printed, so the request is still sent with whatever fields were added before the failure.
 */
package com.alnotra.alnotra.Network.NetworkHelperSubs;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Model.AppTimeZone;
import com.alnotra.alnotra.Model.Gender;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Network.AsyncTask.IconImageUploadTask;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Network.NetworkHelper.NetworkCallback;
import com.alnotra.alnotra.Util.AppDateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only helper; every method returns immediately after queuing, and results come back only
 * through the callbacks.
 */
public class UsersNetworkHelper {

    /**
     * The body carries nothing but the token, so the request depends entirely on
     * NetworkHelper.getApiToken() being set before the call.
     */
    public static void requestShowUser(RequestQueue queue, NetworkHelper.NetworkCallback callback) {
        JSONObject postParams = new JSONObject();
        try {
            // putOpt skips a null value, so a missing token gives an empty body instead of
            // throwing.
            postParams.putOpt("users_api_token", NetworkHelper.getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/show", postParams, callback);
        queue.add(request);
    }

    /*
    *  user入力情報のupdate
     */

    public static void updateUser(
            RequestQueue queue,
            String users_username,
            Gender user_gender,
            Date user_birthdate,
            String email,
            String password,
            int nationalityID,
            int residenceID,
            int gender_show_flg,
            int birthday_show_flg,
            int nationality_show_flg,
            int residence_show_flg,
            int magazine_flg,
            int reservation_mail_flg,
            int reservation_cancel_mail_flg,
            String idfa,
            String language,
            int timezoneID,
            NetworkHelper.NetworkCallback callback) {
        // Sentinels decide which keys are sent. Null strings and dates, Gender.UNDEFINED, and -1
        // for the id fields leave those keys out, while 0 leaves out the three mail flags. Each
        // show flag rides with its field, so nationalityID -1 with nationality_show_flg 1 sends
        // neither nationality key.
        JSONObject postParams = new JSONObject();
        try {
            postParams.putOpt("users_api_token", NetworkHelper.getApiToken());
            if (users_username != null) postParams.putOpt("users_username", users_username);
            if (user_gender != Gender.UNDEFINED) postParams.putOpt("users_gender", user_gender.getApiNumber());
            // The Date is sent as a string produced by AppDateUtils with FORMAT_ID_YMD, not as a
            // raw timestamp.
            if (user_birthdate != null) postParams.putOpt("users_birthday", AppDateUtils.getDateJsonString(user_birthdate, AppDateUtils.FORMAT_ID_YMD));
            if (email != null) postParams.putOpt("users_email", email);
            if (password != null) postParams.putOpt("users_password", password);
            if (nationalityID != -1) postParams.putOpt("nationality_id", nationalityID);
            if (residenceID != -1) postParams.putOpt("residence_id", residenceID);
            if (user_gender != Gender.UNDEFINED) postParams.putOpt("users_gender_show_flg", gender_show_flg);
            if (user_birthdate != null) postParams.putOpt("users_birthday_show_flg", birthday_show_flg);
            if (nationalityID != -1) postParams.putOpt("nationality_show_flg", nationality_show_flg);
            if (residenceID != -1) postParams.putOpt("residence_show_flg", residence_show_flg);
            // Because 0 means "omit", this overload has no way to send a 0 value for these three
            // flags.
            if (magazine_flg != 0) postParams.putOpt("magazine_flg", magazine_flg);
            if (reservation_mail_flg != 0) postParams.putOpt("reservation_mail_flg", reservation_mail_flg);
            if (reservation_cancel_mail_flg != 0) postParams.putOpt("reservation_cancel_mail_flg", reservation_cancel_mail_flg);
            if (idfa != null) postParams.putOpt("idfa", idfa);
            if (language != null) postParams.putOpt("users_language", language);
            if (timezoneID != -1) postParams.putOpt("users_timezone_id", timezoneID);
            // users_status is always set to 2 on every profile update, whatever else is present.
            postParams.putOpt("users_status", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Hands off to the private overload, which posts the body to users/update.
        updateUser(queue, postParams, callback);
    }

    public static void updateUser(
            RequestQueue queue,
            boolean sapuri_coin_flg,
            NetworkHelper.NetworkCallback callback) {
        // The body holds only the token and the coin flag, so no profile keys go out with this
        // update.
        JSONObject postParams = new JSONObject();
        try {
            postParams.putOpt("users_api_token",NetworkHelper.getApiToken());
            postParams.putOpt("sapuri_coin_flg", sapuri_coin_flg ? 0 : 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateUser(queue, postParams, callback);
    }

    /**
     * Shared sender for both public updateUser overloads; it adds nothing to postParams, so the
     * caller must already have put the token in.
     */
    private static void updateUser(RequestQueue queue, JSONObject postParams, NetworkHelper.NetworkCallback callback) {
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/update", postParams, callback);
        queue.add(request);
    }

    /**
     * Takes the token as a parameter rather than reading NetworkHelper.getApiToken(), so the
     * caller chooses which token is sent; the body holds just token and idfa and goes to
     * users/update.
     */
    public static void registerAdId(RequestQueue queue, final String apiToken, String idfa, NetworkHelper.NetworkCallback callback) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.putOpt("users_api_token", apiToken);
            postParams.putOpt("idfa", idfa);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // the api token is kept out of the log
        Log.d("app", "post :" + idfa);
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/update", postParams, callback);
        queue.add(request);
    }

    /**
     * Bypasses the Volley queue: the bitmap and callback are handed to IconImageUploadTask, which
     * is started with execute on the users/update URL.
     */
    public static void updateUserImage(Bitmap image, NetworkCallback callback) {
        Log.d("app", "users/update");
        new IconImageUploadTask(image, callback).execute(NetworkHelper.SERVER_API + "users/update");
    }

    /**
     * questionType is forwarded unchanged as question_type alongside the token.
     */
    public static void requestQuestionnaire(RequestQueue queue, int questionType, NetworkCallback callback) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.putOpt("users_api_token",NetworkHelper.getApiToken());
            postParams.putOpt("question_type", questionType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/questionnare", postParams, callback);
        queue.add(request);
    }

    /**
     * Passes null as the callback, and the caller gets nothing back. device_type is the literal 3
     * here rather than the value from NetworkHelper.getDeviceType().
     */
    public static void sendUniqueUserCount(RequestQueue queue) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.putOpt("users_api_token",NetworkHelper.getApiToken());
            postParams.putOpt("device_type", 3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/check_unique_time", postParams, null);
        queue.add(request);
    }


    /**
     * Registers a push token; device_type comes from NetworkHelper.getDeviceType(), so it matches
     * what requestCampaign sends.
     */
    public static void registerNotificationToken(RequestQueue queue, String token, NetworkHelper.NetworkCallback callback) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.putOpt("users_api_token",NetworkHelper.getApiToken());
            postParams.putOpt("device_token", token);
            postParams.putOpt("device_type", NetworkHelper.getDeviceType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/register_notification_token", postParams, callback);
        queue.add(request);
    }

    /**
     * Read-only counterpart of updateNotificationSetting; the body is the token alone.
     */
    public static void requestNotificationSetting(RequestQueue queue, NetworkCallback callback) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.putOpt("users_api_token", NetworkHelper.getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/notification_setting", postParams, callback);
        queue.add(request);
    }

    /**
     * Boxed Booleans let a caller change one setting at a time: null omits that key, and true or
     * false become 1 or 0. For example, (true, null) sends reservation_notif_flg 1 and no cancel
     * key.
     */
    public static void updateNotificationSetting(RequestQueue queue, Boolean reservationNotifFlg, Boolean reservationCancelNotifFlg, NetworkCallback callback) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.putOpt("users_api_token", NetworkHelper.getApiToken());
            if (reservationNotifFlg != null) postParams.putOpt("reservation_notif_flg", reservationNotifFlg ? 1 : 0);
            if (reservationCancelNotifFlg != null) postParams.putOpt("reservation_cancel_notif_flg", reservationCancelNotifFlg ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/notification_setting_update", postParams, callback);
        queue.add(request);
    }

    /**
     * Same body shape as unsubscribeDevice; only the path differs.
     */
    public static void subscribeDevice(RequestQueue queue, String deviceToken, NetworkHelper.NetworkCallback callback) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.putOpt("users_api_token",NetworkHelper.getApiToken());
            postParams.putOpt("device_token", deviceToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/subscribe", postParams, callback);
        queue.add(request);
    }

    public static void unsubscribeDevice(RequestQueue queue, String deviceToken, NetworkHelper.NetworkCallback callback) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.putOpt("users_api_token", NetworkHelper.getApiToken());
            postParams.putOpt("device_token", deviceToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/unsubscribe", postParams, callback);
        queue.add(request);
    }

    /**
     * The body is an empty JSON object with no token. The country, nationality and currency
     * lookups below follow the same pattern, so they can run before login.
     */
    public static void requestTimeZones(RequestQueue queue, NetworkHelper.NetworkCallback callback) {
        JSONObject postParams = new JSONObject();
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/timezones", postParams, callback);
        queue.add(request);
    }

    /**
     * timezone must be non-null because its getters are called directly; if getCityName() returns
     * null, putOpt leaves city_name out.
     */
    public static void addTimeZone(RequestQueue queue, AppTimeZone timezone, NetworkHelper.NetworkCallback callback) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.putOpt("users_api_token", NetworkHelper.getApiToken());
            postParams.putOpt("city_name", timezone.getCityName());
            postParams.putOpt("utc_offset", timezone.getUtcOffset());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/timezone_add", postParams, callback);
        queue.add(request);
    }

    public static void requestCountryList(RequestQueue queue, NetworkCallback callback) {
        JSONObject postParams = new JSONObject();
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/country_list", postParams, callback);
        queue.add(request);
    }

    public static void requestNationalityList(RequestQueue queue, NetworkCallback callback) {
        JSONObject postParams = new JSONObject();
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/nationality_list", postParams, callback);
        queue.add(request);
    }

    /**
     * No API token is sent. The value passed as box_id goes under the "idfa" key, and device is
     * the literal 2.
     */
    public static void registerAdIdAtFirstLaunch(RequestQueue queue, String box_id, NetworkHelper.NetworkCallback callback) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.putOpt("idfa", box_id);
            postParams.putOpt("device", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/register_idfa", postParams, callback);
        queue.add(request);
    }

    /**
     * The token and device type are always sent; currency from AlnoTraApplication is added only
     * when NetworkHelper.isUserLoggedIn() returns false.
     */
    public static void requestCampaign(RequestQueue queue, Context context, NetworkCallback callback) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.putOpt("users_api_token", NetworkHelper.getApiToken());
            postParams.putOpt("device_type", NetworkHelper.getDeviceType());

            UserDataManager.getInstance();
            if (!NetworkHelper.isUserLoggedIn()) {
                postParams.putOpt("currency", AlnoTraApplication.getCurrency());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/campaign", postParams, callback);
        queue.add(request);
    }

    public static void getCurrency(RequestQueue queue, NetworkCallback callback) {
        JSONObject postParams = new JSONObject();
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/get_currency", postParams, callback);
        queue.add(request);
    }

    /**
     * Exactly one identifying key is sent. A logged-out user sends only currency, and a logged-in
     * user sends only the token.
     */
    public static void requestPriceList(RequestQueue queue, NetworkCallback callback) {
        JSONObject postParams = new JSONObject();
        try {
            if (!NetworkHelper.isUserLoggedIn()) {
                postParams.putOpt("currency", AlnoTraApplication.getCurrency());
            } else {
                postParams.putOpt("users_api_token", NetworkHelper.getApiToken());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/price_list", postParams, callback);
        queue.add(request);
    }

    /**
     * The caller's JSONObject is posted as-is, and no token is added here, unlike
     * updateEnvironmentCheck.
     */
    public static void finishDiagnosis(RequestQueue queue, JSONObject postParams, NetworkCallback callback) {
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/diagnosis", postParams, callback);
        queue.add(request);
    }

    /**
     * Token-only request to users/learning_status; the two methods below follow the same shape
     * with different paths.
     */
    public static void requestStudyData(RequestQueue queue, NetworkCallback callback) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.putOpt("users_api_token", NetworkHelper.getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/learning_status", postParams, callback);
        queue.add(request);
    }

    public static void checkUnreceivedCoins(RequestQueue queue, NetworkCallback callback) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.putOpt("users_api_token", NetworkHelper.getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/check_unreceived_coins", postParams, callback);
        queue.add(request);
    }

    public static void requestUserProgressData(RequestQueue queue, NetworkCallback callback) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.putOpt("users_api_token", NetworkHelper.getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/lesson_progress", postParams, callback);
        queue.add(request);
    }

    /**
     * The minutes value is passed through unchanged as users_goal_time, with no conversion in this
     * method.
     */
    public static void updateUserWeeklyGoalTime(RequestQueue queue, int weeklyGoalTimeInMinutes, NetworkCallback callback) {
        JSONObject postParams = new JSONObject();
        try {
            postParams.putOpt("users_api_token", NetworkHelper.getApiToken());
            postParams.putOpt("users_goal_unit", "day");
            postParams.putOpt("users_goal_time", weeklyGoalTimeInMinutes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/save_lesson_goal", postParams, callback);
        queue.add(request);
    }

    /**
     * This mutates the caller's JSONObject by adding the token. Any existing users_api_token in it
     * is overwritten, and the object keeps the token if it is reused afterwards.
     */
    public static void updateEnvironmentCheck(RequestQueue queue, JSONObject postParams, NetworkHelper.NetworkCallback callback) {
        try {
            postParams.putOpt("users_api_token", NetworkHelper.getApiToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Request request = NetworkHelper.createPostRequest(NetworkHelper.SERVER_API + "users/environment_check", postParams, callback);
        queue.add(request);

    }

}
