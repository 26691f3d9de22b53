/*
 * Wraps one private SharedPreferences file in a single shared instance and offers typed getters
 * and setters for flags, counters, dates, cached texts and serialized objects. getInstance must be
 * called with a Context before any other method, because it opens the file on first use; later
 * calls ignore their Context. Every write goes through apply, so a new value can be read back at
 * once while the disk write happens in the background. Related keys are built from a prefix plus a
 * name, such as ShowedScreen:, NextDialogShowDate_ and showHelp_, so a matching setter and getter
 * must get the same name.
 */
package com.alnotra.alnotra.DataManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebStorage;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.Model.CounselingSheet;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DebugLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesManager {

    private static PreferencesManager manager = new PreferencesManager();
    /**
     * Null until the first getInstance call; every method below reads and writes through it.
     */
    private SharedPreferences mManager = null;

    public static final String HELP_NAME_LESSON            = "lesson";
    public static final String HELP_NAME_PHRASE            = "phrase";

    public static final String DIALOG_NAME_CHECK_NEW_VERSION = "new_version";
    public static final String DIALOG_NAME_LESSON_TUTORIAL_ALL = "lesson_tutorial_all";
    public static final String DIALOG_NAME_RESERVATION_TUTORIAL = "reservation_tutorial";
    public static final String DIALOG_NAME_RECOMMENDED_TEACHERS = "recommended_teachers";
    public static final String DIALOG_NAME_FIRST_RECOMMEND = "first_recommend";
    public static final String DIALOG_NAME_TEXTBOOK_TUTORIAL = "textbook_tutorial";
    public static final String DIALOG_NAME_MESSAGE_SWIPE = "message_swipe";
    public static final String DIALOG_NAME_MESSAGE_TRANSLATE = "message_translate";
    public static final String DIALOG_NAME_ENVIRONMENT_CHECK = "environment_check_modal";
    public static final String DIALOG_NAME_WALKTHROUGH_MODAL = "trial_walkthrough_modal";
    public static final String DIALOG_NAME_WALKTHROUGH_MODAL_USER_LIST = "trial_walkthrough_modal_user_list";
    public static final String DIALOG_NAME_SMS_AUTH_MODAL        = "new_user_sms_auth_modal";
    public static final String DIALOG_NAME_LESSON_TUTORIAL     = "lesson_tutorial_";

    public static final String SCREEN_NAME_DISSEMINATE_COIN_DIALOG        = "disseminate_coin_dialog";

    private PreferencesManager() {}

    public static PreferencesManager getInstance(Context context) {
        if(manager.mManager == null) {
            manager.mManager = context.getSharedPreferences("sharedPreference", Context.MODE_PRIVATE);
        }
        return manager;
    }

    public void setEMailAddress(String address) {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putString("eMailAddress", address);
        editor.apply();
    }

    public void setViewedHome(boolean isViewed) {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putBoolean("viewedHome", isViewed);
        editor.apply();
    }

    public boolean getViewedHome() {
        return mManager.getBoolean("viewedHome", false);
    }

    public void setSMSAuthInput(boolean isAuth) {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putBoolean("openedSMSAuthInput", isAuth);
        editor.apply();
    }

    public boolean getSMSAuthInput() {
        return mManager.getBoolean("openedSMSAuthInput", false);
    }

    public void setViewedTeacherDetail(boolean isViewed) {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putBoolean("viewedTeacherDetail", isViewed);
        editor.apply();
    }

    public boolean getViewedTeacherDetail() {
        return mManager.getBoolean("viewedTeacherDetail", false);
    }

    public String getEMailAddress() {
        return mManager.getString("eMailAddress", "");
    }

    public void setApiToken(String token) {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putString("userApiTaken", token);
        editor.apply();
    }

    public String getApiToken() {
        return mManager.getString("userApiTaken", "");
    }

    /**
     * A missing token and a stored empty string both count as having no token.
     */
    public boolean hasApiToken() {
        return mManager.getString("userApiTaken", "").equals("") == false;
    }

    /**
     * Reads the current value, with a missing key counting as 0, and stores it plus one; e.g. 3
     * becomes 4.
     */
    public void addLaunchCount() {
        int count = getLaunchCount();
        SharedPreferences.Editor editor = mManager.edit();
        editor.putInt("launchCount", count + 1);
        editor.apply();
    }

    public int getLaunchCount() {
        return mManager.getInt("launchCount", 0);
    }

    /**
     * Uses the same read-and-increment steps as addLaunchCount, under its own key.
     */
    public void addLessonCount() {
        int count = getLessonCount();
        SharedPreferences.Editor editor = mManager.edit();
        editor.putInt("lessonCount", count + 1);
        editor.apply();
    }

    public int getLessonCount() {
        return mManager.getInt("lessonCount", 0);
    }

    /**
     * Returns the epoch (0 ms) when nothing is stored, which is earlier than any real show date.
     */
    public Date getReservationDialogLastShowDate() {
        return new Date(mManager.getLong("ReservationDialogLastShowDate", 0));
    }

    public void setReservationDialogLastShowDate(Date date) {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putLong("ReservationDialogLastShowDate", date.getTime());
        editor.apply();
    }

    public boolean isPushedMessageScreenCloseButton() {
        return mManager.getBoolean("PushedMessageScreenCloseButton", false);
    }

    public void onPushedMessageScreenCloseButton() {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putBoolean("PushedMessageScreenCloseButton", true);
        editor.apply();
    }

    public boolean isCameraEnabled() {
        return mManager.getBoolean("CameraEnabled", false);
    }

    public void setCameraEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putBoolean("CameraEnabled", isEnabled);
        editor.apply();
    }

    public String getLastLaunchedVersion() {
        return mManager.getString("LastLaunchedVersion", "");
    }

    /**
     * Leaves the stored value unchanged when the app version is not available.
     */
    public void updateLastLaunchedVersion() {
        String version = AlnoTraApplication.getVersion();
        if (version == null) return;
        SharedPreferences.Editor editor = mManager.edit();
        editor.putString("LastLaunchedVersion", version);
        editor.apply();
    }

    /**
     * Stores an empty string, which getLastLaunchedVersion returns just as it would for an unset
     * key.
     */
    public void deleteLastLaunchedVersion() {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putString("LastLaunchedVersion", "");
        editor.apply();
    }

    /**
     * The key is ShowedScreen: plus the exact screen name, which may be a full URL; a screen never
     * set reads as not shown.
     */
    public boolean isShowedScreen(String screenName) {
        return mManager.getBoolean("ShowedScreen:" + screenName, false);
    }

    public void setShowedScreen(String screenName) {
        setShowedScreen(screenName, true);
    }

    public void setShowedScreen(String screenName, boolean showed) {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putBoolean("ShowedScreen:" + screenName, showed);
        editor.apply();
    }

    /**
     * Clears all WebView web storage first, then marks a fixed set of server pages as not shown;
     * each key must match, character for character, the string later passed to isShowedScreen,
     * including NetworkHelper.SERVER_BASE and any query text.
     */
    public void resetShowedScreenGuideBadge() {
        SharedPreferences.Editor editor = mManager.edit();
        WebStorage.getInstance().deleteAllData();
        editor.putBoolean("ShowedScreen:" + NetworkHelper.SERVER_BASE + "/mobapp/usage/service", false);
        editor.putBoolean("ShowedScreen:" + NetworkHelper.SERVER_BASE + "/mobapp/usage/price?android=1", false);
        editor.putBoolean("ShowedScreen:" + NetworkHelper.SERVER_BASE + "/mobapp/usage/price?android=1company", false);
        editor.putBoolean("ShowedScreen:" + NetworkHelper.SERVER_BASE + "/mobapp/counseling", false);
        editor.putBoolean("ShowedScreen:" + NetworkHelper.SERVER_BASE + "/mobapp/reserveguide", false);

        editor.putBoolean("ShowedScreen:" + NetworkHelper.SERVER_BASE + "/mobapp/guide", false);
        editor.putBoolean("ShowedScreen:" + NetworkHelper.SERVER_BASE + "/mobapp/callan/index", false);
        editor.apply();
    }

    /**
     * Does the same as resetShowedScreenGuideBadge for one screen the caller names, but still
     * deletes all WebView web storage, not only that page's.
     */
    public void resetAboutFeeBadge(String screenName) {
        SharedPreferences.Editor editor = mManager.edit();
        WebStorage.getInstance().deleteAllData();
        editor.putBoolean("ShowedScreen:" + screenName, false);
        editor.apply();
    }


    /**
     * A dialog with no stored date reads as a far-past day, earlier than the current time; the
     * stored text must fit the year-month-day pattern to parse.
     */
    public Date getNextDialogShowDate(String dialogName) {
        String date = mManager.getString("NextDialogShowDate_" + dialogName, "2000-01-01");
        return AppDateUtils.getDateFromString(date, "yyyy-MM-dd");
    }

    /**
     * The format must match what was written for this name, and the far-past default holds only a
     * date, no time.
     */
    public Date getNextDialogShowDate(String dialogName, String format) {
        String date = mManager.getString("NextDialogShowDate_" + dialogName, "2000-01-01");
        return AppDateUtils.getDateFromString(date, format);
    }


    /**
     * Uses the SMS auth constant as a plain key, separate from any NextDialogShowDate_ entry for
     * that name.
     */
    public void setUserSMSAuth(boolean isSmsAuthing) {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putBoolean(DIALOG_NAME_SMS_AUTH_MODAL, isSmsAuthing);
        editor.apply();
    }
    public boolean isSmsAuth() {
        return mManager.getBoolean(DIALOG_NAME_SMS_AUTH_MODAL, false);
    }

    /**
     * The text is written with FORMAT_ID_YMD, so the date must be read back with a pattern that
     * matches that output.
     */
    public void setNextDialogShowDate(String dialogName, Date date) {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putString("NextDialogShowDate_" + dialogName, AppDateUtils.getDateJsonString(date, AppDateUtils.FORMAT_ID_YMD));
        editor.apply();
    }

    /**
     * type is an AppDateUtils format id; read the value back through the format overload of
     * getNextDialogShowDate with a matching pattern.
     */
    public void setNextDialogShowDate(String dialogName, Date date, int type) {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putString("NextDialogShowDate_" + dialogName, AppDateUtils.getDateJsonString(date, type));
        editor.apply();
    }

    /**
     * Stores under the caller's plain key with no prefix; getPopUpUrl reads the same key and gives
     * an empty string when it is unset.
     */
    public void commitPopupDialog(String key, String value) {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public String getPopUpUrl(String key){
        return mManager.getString(key,"");
    }

    /**
     * Replaces the next show date with a far-future day, so the date read back stays later than
     * the current time.
     */
    public void setDontAskMeAgain(String dialogName) {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putString("NextDialogShowDate_" + dialogName, "3000-01-01");
        editor.apply();
    }

    /**
     * Uses the NextDialogShowDate_ key family but stores a date and time, so this entry should be
     * written only by setNextUpdateCheckDate; with nothing stored, the far-past default is earlier
     * than the current time.
     */
    public Date getNextUpdateCheckDate() {
        String date = mManager.getString("NextDialogShowDate_" + DIALOG_NAME_CHECK_NEW_VERSION, "2000-01-01 00:00:00");
        return AppDateUtils.getDateFromString(date, "yyyy-MM-dd HH:mm:ss", false);
    }

    public void setNextUpdateCheckDate(Date date) {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putString("NextDialogShowDate_" + DIALOG_NAME_CHECK_NEW_VERSION, AppDateUtils.getDateJsonString(date, AppDateUtils.FORMAT_ID_YMDHMS));
        editor.apply();
    }

    /**
     * add may be any amount; e.g. a stored 2 with add 3 becomes 5, and a missing key starts at 0.
     */
    public void addShowHelpCount(String key, int add) {
        int count = getShowHelpCount(key);
        SharedPreferences.Editor editor = mManager.edit();
        editor.putInt("showHelp_" + key, count + add);
        editor.apply();
    }

    public int getShowHelpCount(String key) {
        return mManager.getInt("showHelp_" + key, 0);
    }

    public void setPrevAccountType(int accountType) {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putInt("account_type", accountType);
        editor.apply();
    }

    public void setShowTrialWalkThroughDialog(Boolean isShow) {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putBoolean("trial_walkthrough_modal", isShow);
        editor.apply();
    }

    /**
     * Unlike the other boolean getters here, it returns true when the value was never set.
     */
    public Boolean isShowedWalkThrough() {
        return mManager.getBoolean("trial_walkthrough_modal", true);
    }

    public int getPrevAccountType() {
        return mManager.getInt("account_type", 0);
    }

    public String getTranslateMessage(int id, int key) {
        // cached per lesson id, message key and app language, so after a language switch this
        // returns null until the new language is stored.
        return mManager.getString("message_translated_" + id + "_" + key + "_" + AlnoTraApplication.getLanguage(), null);
    }

    /**
     * Keeps a separate text for each language, using the app language in effect when the call is
     * made.
     */
    public void setTranslateMessage(int id, int key, String text) {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putString("message_translated_" + id + "_" + key + "_" + AlnoTraApplication.getLanguage(), text);
        editor.apply();
    }

    /**
     * Returns null when nothing is stored, when the text does not parse (the entry is kept) or
     * when the version check below deletes the entry.
     */
    public CounselingSheet getCounselingSheet() {
        String json = mManager.getString("CounselingSheet", null);
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                CounselingSheet counselingSheet = CounselingSheet.createFromJson(jsonObject);
                // 2になっていない場合、破棄する
                if (counselingSheet.getVersion() == 2) {
                    return counselingSheet;
                } else {
                    DebugLog.d("delete old counseling sheet");
                    setCounselingSheet(null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Adds version 2 to the JSON so sheets saved here pass the check in getCounselingSheet;
     * passing null writes null, which SharedPreferences treats as removing the key.
     */
    public void setCounselingSheet(CounselingSheet counselingSheet) {
        SharedPreferences.Editor editor = mManager.edit();
        if (counselingSheet != null) {
            JSONObject jsonObject = counselingSheet.createJsonObject();
            try {
                jsonObject.put("version", 2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            editor.putString("CounselingSheet", jsonObject.toString());
        } else {
            editor.putString("CounselingSheet", null);
        }
        editor.apply();
    }

    public void setPrevDeviceTimeZone(String timeZone) {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putString("device_timezone", timeZone);
        editor.apply();
    }

    /**
     * Both time zone getters return null when no value was ever stored.
     */
    public String getPrevDeviceTimeZone() {
        return mManager.getString("device_timezone", null);
    }

    public void setPrevUserTimeZone(String timeZone) {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putString("user_timezone", timeZone);
        editor.apply();
    }

    public String getPrevUserTimeZone() {
        return mManager.getString("user_timezone", null);
    }

    public void setTeacherReviewStar(int star) {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putInt("teacher_review_star", star);
        editor.apply();
    }

    public int getTeacherReviewStar() { return mManager.getInt("teacher_review_star", 0); }

    public void setSearchOption(String option) {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putString("user_searchOption", option);
        editor.apply();
    }

    public String getSearchOption() { return mManager.getString("user_searchOption", null); }

    public void setIsShowMonthlyTestDialog(boolean show) {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putBoolean("is_show_monthly_test_dialog", show);
        editor.apply();
    }

    public boolean isShowMonthlyTestDialog() { return mManager.getBoolean("is_show_monthly_test_dialog", false); }

    /**
     * name is used as the whole key with no prefix, so it must differ from every other key in this
     * file.
     */
    public void setTickBoxAndProceedToWeb(boolean b,String name){
        SharedPreferences.Editor editor = mManager.edit();
        editor.putBoolean(name, b);
        editor.apply();
    }

    public boolean isTickDoNotShowAgain(String name){
        return mManager.getBoolean(name,false);
    }


    /**
     * Replaces the whole stored map with its Gson JSON; a null map leaves the stored value
     * unchanged.
     */
    public void setUserConnectionSpeed(HashMap<Integer, ArrayList<HashMap<String, Object>>> speedmap) {
        if (speedmap == null) return;
        String sMap = new Gson().toJson(speedmap);
        SharedPreferences.Editor editor = mManager.edit();
        editor.putString("user_connection_speed", sMap);
        editor.apply();
    }

    /**
     * Loads all users' lists, changes only the entry for userId, then saves the whole map again.
     * With append true an existing list is extended, e.g. [a] plus [b] gives [a, b]; otherwise, or
     * when the user has no list yet, the entry becomes speed. Negative ids and null lists are
     * ignored.
     */
    public void setUserConnectionSpeed(int userId, ArrayList<HashMap<String, Object>> speed, boolean append) {
        if (userId < 0 || speed == null) return;
        HashMap<Integer, ArrayList<HashMap<String, Object>>> speedList = getUserConnectionSpeedAll();
        ArrayList<HashMap<String, Object>> list = (speedList != null) ? speedList.get(userId) : null;
        if (list != null && append) {
            list.addAll(speed);
        } else {
            if (speedList == null) speedList = new HashMap<>();
            speedList.remove(userId);
            speedList.put(userId, speed);
        }
        String sMap = new Gson().toJson(speedList);
        SharedPreferences.Editor editor = mManager.edit();
        editor.putString("user_connection_speed", sMap);
        editor.apply();
    }

    /**
     * Returns null when nothing is stored. Each call parses a new map, so changes to it are saved
     * only by passing it back to a setter; Gson reads numbers held as Object in the inner maps
     * back as Double.
     */
    public HashMap<Integer, ArrayList<HashMap<String, Object>>> getUserConnectionSpeedAll() {
        String sList = mManager.getString("user_connection_speed", null);
        if (sList == null) return null;
        Gson gson = new Gson();
        return gson.fromJson(sList, new TypeToken<HashMap<Integer, ArrayList<HashMap<String, Object>>>>(){}.getType());
    }


    public void setLastReservationData(String sData) {
        SharedPreferences.Editor editor = mManager.edit();
        editor.putString("last_reservation_data", sData);
        editor.apply();
    }

    /**
     * Returns an empty string when no reservation data has been saved.
     */
    public String getLastReservation() { return mManager.getString("last_reservation_data", ""); }


}
