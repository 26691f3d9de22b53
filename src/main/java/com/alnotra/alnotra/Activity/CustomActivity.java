/*
 * Base activity that applies the app's chosen language, tracks one dialog fragment at a time and
 * runs shared checks on every resume. At attach time the language is set on the base context.
 * After each resume the activity logs out when the fetched user is flagged for it, recreates
 * itself when the language changed, may show a timezone dialog, then starts the version check. The
 * version check takes the current time from AppDateUtils, skips the request until the stored
 * next-check date, then fetches the server's version info and shows an update or maintenance
 * dialog. Helpers cover push-token registration with retries, posting a finished lesson to
 * Studyplus, logging out and routing SNS login or registration URLs from a WebView.
 */
package com.alnotra.alnotra.Activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.iid.FirebaseInstanceId;
import com.alnotra.alnotra.Activity.Login.LoginActivity;
import com.alnotra.alnotra.Activity.Login.RegisterWebViewActivity;
import com.alnotra.alnotra.Activity.Login.WelcomeActivity;
import com.alnotra.alnotra.Activity.Popup.WebPopupActivity;
import com.alnotra.alnotra.DataManager.CountryDataManager;
import com.alnotra.alnotra.DataManager.HomeDataManager;
import com.alnotra.alnotra.DataManager.LessonDataManager;
import com.alnotra.alnotra.DataManager.PageStringDataManager;
import com.alnotra.alnotra.DataManager.PreferencesManager;
import com.alnotra.alnotra.DataManager.PriceDataManager;
import com.alnotra.alnotra.DataManager.SearchOptionDataManager;
import com.alnotra.alnotra.DataManager.TextBookDataManager;
import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.FailedTimezoneDialogFragment;
import com.alnotra.alnotra.Dialog.MaintenanceDialogFragment;
import com.alnotra.alnotra.Dialog.NewVersionDialogFragment;
import com.alnotra.alnotra.Handler.LessonVideoHandler;
import com.alnotra.alnotra.Model.User;
import com.alnotra.alnotra.AlnoTraApplication;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;
import com.alnotra.alnotra.Service.MyFirebaseInstanceIDService;
import com.alnotra.alnotra.Util.AppDateUtils;
import com.alnotra.alnotra.Util.DebugLog;
import com.alnotra.alnotra.Util.DialogUtils;
import com.alnotra.alnotra.Util.LocaleUtils;
import com.alnotra.alnotra.Util.ScreenUtils;
import com.alnotra.alnotra.Util.TextUtils;

import io.repro.android.Repro;

import java.util.Date;

import jp.studyplus.android.sdk.service.api.StudyplusApi;
import jp.studyplus.android.sdk.service.auth.AccessTokenNotFound;
import jp.studyplus.android.sdk.service.auth.CertificationStore;
import jp.studyplus.android.sdk.service.studyrecord.StudyRecordBuilder;
import jp.studyplus.android.sdk.service.studyrecord.StudyRecordPostRequest;

import org.json.JSONObject;

/**
 * 自作のAppCompatActivity。
 */

public class CustomActivity extends AppCompatActivity implements NewVersionDialogFragment.Callback {

    /**
     * Request codes passed to startActivityForResult; snsHandling here uses LOGIN_OR_REGISTER for
     * both registration web views.
     */
    public class IntentCode {
        public static final int CHECK_TIME = 1002;
        public static final int CHECK_PERMISSION = 1001;
        public static final int CHANGE_TEXTBOOK = 110;
        public static final int PLAN_ADMISSION = 220;
        public static final int REVIEW_LESSON = 210;
        public static final int SELECT_TEXTBOOK = 111;
        public static final int CAMPAIGN_INVITE_FRIENDS = 1110;
        public static final int WEBVIEW = 500;
        public static final int LOGIN_OR_REGISTER = 400;
        public static final int QUESTIONNAIRE = 410;
        public static final int SETTING_PROFILE = 420;
        public static final int TRYOUT = 440;
        public static final int RECESS = 520;
        public static final int SPEAKING_TRAINING = 700;
        public static final int SPEAKING_TRAINING_GUIDE = 701;
        public static final int VIDEO_POPUP_SAPURI = 800;
        public static final int PERMISSION_CAMERA = 5000;
        public static final int PERMISSION_GALLERY = 5001;
        public static final int CHANGE_LANGUAGE = 450;
        public static final int CHANGE_USER_DATA = 430;
        public static final int SMS_AUTH_CODE = 320;
        public static final int CAMPAIGN_POPUP = 330;
        public static final int COIN_REFILL_POPUP = 331;
        public static final int PREMIUM_GUIDE = 332;
        public static final int MONTHLY_TEST = 600;
        public static final int MONTHLY_DIAGNOSIS = 601;
        public static final int VIDEO_POPUP = 510;
        public static final int PHOTO_POPUP = 511;
        public static final int IMAGE_CHOOSER = 3000;
        public static final int TEXT_INPUT = 530;
        public static final int TEACHER_REVIEW = 540;
        public static final int TEACHER_DETAIL = 541;
        public static final int SUBSTITUTE_TEACHER = 460;
        public static final int STUDYPLUS = 2000;
    }

    /**
     * Keys for values carried in Intent extras between screens.
     */
    public class ResultCode {
        public static final String TEXTBOOK_ID = "textbook_id";
        public static final String TEXTBOOK_CATEGORY_ID = "textbook_category_id";
        public static final String INTENT_CODE = "intentCode";
        public static final String NEED_RELOAD = "need_reload";
        public static final String ARGUMENTS = "args";
        public static final String IS_COUNSELOR = "is_counselor";
    }

    /**
     * TYPE_* numbers are the values of the "sns_type" extra that getSnsIntents maps to a label.
     * ACTION_* numbers are matched against the "action" query parameter in snsHandling.
     */
    public class SNSCode {
        public static final String TYPE_FACEBOOK_TEXT = "Facebook";
        public static final int TYPE_FACEBOOK = 2;
        public static final String TYPE_GOOGLE_TEXT = "Google";
        public static final int TYPE_GOOGLE = 4;
        public static final String TYPE_LINE_TEXT = "Line";
        public static final int TYPE_LINE = 5;

        public static final int ACTION_REGISTER = 1; //新規登録
        public static final int ACTION_REGISTER_NICKNAME = 2; //ニックネーム登録
        public static final int ACTION_REGISTER_EMAIL = 3; //メール登録
        public static final int ACTION_REGISTER_RETRY = 4;
        public static final int ACTION_LOGIN = 5; //ログイン
    }

    public static final int LONG_PUSH_TIME = 400;

    public static final String FRAGMENT_TAG_DIALOG = "dialog";
    //表示中のDialogFragmentを保持する
    protected DialogFragment mDialog;

    protected NetworkHelper mNetworkHelper;

    /**
     * Status codes passed to finishedCheckNewVersion. HAS_NEW_VERSION and HAS_NEW_VERSION_FORCE
     * come from the server's "force" value plus one, so force 0 gives 1 and force 1 gives 2.
     */
    public static final int CHECK_STATUS_ID_NO_NEW_VERSION = 0;
    public static final int CHECK_STATUS_ID_HAS_NEW_VERSION = 1;
    public static final int CHECK_STATUS_ID_HAS_NEW_VERSION_FORCE = 2;
    public static final int CHECK_STATUS_ID_IS_MAINTENANCE = 3;
    public static final int CHECK_STATUS_ID_NETWORK_ERROR = 4;
    // アプリバージョンチェックを行わない場合のステータス
    public static final int CHECK_STATUS_ID_NOT_CHECKED = 5;

    //毎回バージョンチェックを行う場合はtrue
    protected boolean mIsAlwaysCheckUpdate = false;
    /**
     * A non-forced update dialog is shown only while this is true; the default false means only
     * forced updates produce a dialog.
     */
    protected boolean mIsShowingNotForceUpdate = false;
    protected boolean mIsCancelDialogShowing = false;

    /**
     * Set by onPause and cleared by onCreate, onResume and onActivityResult; showDialogFragment
     * and finishedCheckNewVersion do nothing while it is true.
     */
    private boolean mIsPaused;
    /**
     * Store link from the last version response's "store_url", opened by pushButton on a forced
     * update; null until a response arrives.
     */
    private String mPlayStoreUrl = null;

    /**
     * Language captured at the end of onCreate, compared by checkShowingLanguage to detect a
     * language change made while this activity was alive.
     */
    private String mShowLocale = null;

    /**
     * Defaults to false, so the timezone dialog in onResume appears only for subclasses that set
     * this to true.
     */
    protected boolean mShowFailedTimeZoneDialog = false;

    //バージョンチェック時の現在時刻
    private Date mCheckUpdateDate;

    protected boolean mIsSetVideoFullscreen = false;

    // showLoadingIndicator で表示中の進行中ダイアログ
    private Dialog mLoadingIndicator;

    /**
     * When the app has a chosen language, the base context is swapped for one built from a
     * configuration carrying that locale, so resources load in that language from the start. With
     * no language set the system context is used as is.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        if (AlnoTraApplication.getLanguage() != null) {
            Configuration config = updateConfigurationIfSupported(newBase.getResources().getConfiguration());
            Context context = newBase.createConfigurationContext(config);
            super.attachBaseContext(new ContextWrapper(context));
        }else{
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // An override configuration also gets the app locale, so it does not put the system
        // language back over the one set in attachBaseContext; a null override is passed through
        // unchanged.
        super.applyOverrideConfiguration(overrideConfiguration != null
                ? updateConfigurationIfSupported(overrideConfiguration) : overrideConfiguration);
    }

    /**
     * Sets the app locale on the given configuration in place and returns the same object; returns
     * it untouched when no language is chosen or the configuration is null.
     */
    private Configuration updateConfigurationIfSupported(Configuration config) {
        if(AlnoTraApplication.getLanguage() != null){
            if (config != null) {
                config.setLocale(LocaleUtils.getLocale(AlnoTraApplication.getLanguage()));
            }
        }
        return config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.d("Activity:" + getClass().getName() + ", onCreate");

        mIsPaused = false;
        // Created before the token upload below, which sends its requests through this helper.
        mNetworkHelper = new NetworkHelper(this);
        initAllowedOrientation();

        // The token is sent only for a logged-in user whose Firebase token was refreshed; the
        // retry count starts at 0.
        if (NetworkHelper.isUserLoggedIn() && MyFirebaseInstanceIDService.isTokenRefreshed()) {
            sendPushNotificationToken(0);
        }
        // Read after super.onCreate, so a later onResume compares against the language this
        // instance was built with.
        mShowLocale = AlnoTraApplication.getLanguage();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        UserDataManager userDataManager = UserDataManager.getInstance();
        if (userDataManager.isFetchedUser()) {
            DebugLog.d("onResume: userDataManager.getUser().isForceLogOut()" + userDataManager.getUser().isForceLogOut());
        }
        // A forced logout clears the session and starts LaunchActivity as a new task with the old
        // stack cleared. The rest of onResume still runs afterwards.
        if (userDataManager.isFetchedUser() && userDataManager.getUser().isForceLogOut()) {
            logOut();
            Intent intent = new Intent(this, LaunchActivity.class);
            //履歴を残さず、新しいタスク(画面)として立ち上げる
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("relaunch_flag", true);

            startActivity(intent);
        }

        // Run on every resume before the version check below, which asks AppDateUtils for the
        // current time.
        AppDateUtils.init(this);

        checkShowingLanguage();
        mIsPaused = false;

        // Drops a reference to a dialog that is no longer visible. The lookup by tag below then
        // restores the fragment the manager still holds, which covers a dialog re-created after a
        // configuration change.
        if (mDialog != null && mDialog.getDialog() != null && !mDialog.getDialog().isShowing()) {
            mDialog = null;
        }
        if (getSupportFragmentManager() != null) {
            mDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DIALOG);
        }
        if (mDialog != null) {
            DebugLog.d("dialog : " + mDialog.getClass().getName());
        }

        // タイムゾーン設定できていなかったらダイアログ出す
        if (UserDataManager.getInstance().isShowChangeTimeZoneDialog(this) &&
                !isShowingDialogFragment() && mShowFailedTimeZoneDialog &&
                getSupportFragmentManager() != null) {

            DebugLog.d("mDialog = " + (mDialog != null ? mDialog.getClass().getName() : "null"));
            // The close callback is routed to onDialogClose, which is empty here so subclasses can
            // react.
            final FailedTimezoneDialogFragment dialog = new FailedTimezoneDialogFragment();
            dialog.setDialogDismiss(new FailedTimezoneDialogFragment.DialogDismiss() {
                @Override
                public void onDialogClose() {
                    CustomActivity.this.onDialogClose(dialog);
                }
            });
            showDialogFragment(dialog);
        }

        // Called without a progress dialog; the check may end without a request if the next check
        // time has not been reached.
        checkNewVersion(false);
    }

    /**
     * Hook for subclasses; called when the timezone dialog closes.
     */
    public void onDialogClose(DialogFragment dialog){}

    @Override
    protected void onPause() {
        super.onPause();
        // From here until the next resume, showDialogFragment and finishedCheckNewVersion skip
        // their work, so no fragment is committed while the activity is in the background.
        mIsPaused = true;
    }

    public void checkShowingLanguage() {
        DebugLog.d("AlnoTraApplication.getLanguage(): " + AlnoTraApplication.getLanguage() + ", mShowLocale: " + mShowLocale);
        // Recreates when the current language differs from mShowLocale, including a change from
        // none to a language or back. For example, "en" then "ja" recreates, while null and null
        // does not.
        if((AlnoTraApplication.getLanguage() != null && mShowLocale != null && !AlnoTraApplication.getLanguage().equals(mShowLocale))
                || AlnoTraApplication.getLanguage() != null && mShowLocale == null
                || AlnoTraApplication.getLanguage() == null && mShowLocale != null){
            DebugLog.d("mismatch locale: recreate activity!");
            recreate();
        }
    }

    public void showDialogFragment(DialogFragment dialog) {
        // Dialogs are shown only while resumed and not destroyed. Otherwise the call is dropped
        // silently and mDialog keeps its old value.
        if (!mIsPaused) {
            if (!this.isDestroyed()) {
                // showNow commits at once under the shared tag, so isShowingDialogFragment and
                // onResume's lookup by tag see it right away.
                dialog.showNow(getSupportFragmentManager(), FRAGMENT_TAG_DIALOG);
                mDialog = dialog;
            }
        }
    }

    public boolean isShowingDialogFragment() {
        // Only the dialog tracked in mDialog counts; a fragment without a created Dialog is
        // reported as not showing.
        if (mDialog != null && mDialog.getDialog() != null) {
            return mDialog.getDialog().isShowing();
        } else {
            return false;
        }
    }

    public boolean isPaused() {
        return mIsPaused;
    }

    /**
     * Flag only stored and returned here; subclasses and callers decide what it means.
     */
    public boolean getIsCancelDialogShowing() {
        return mIsCancelDialogShowing;
    }

    public void setIsCancelDialogShowing(boolean isShowing) {
        mIsCancelDialogShowing = isShowing;
    }

    /**
     * タブレットか否かに応じて、自動回転の許可をだす。
     */
    public void initAllowedOrientation() {
        // Tablets follow the device's rotation freely; phones stay portrait but may flip between
        // the two portrait orientations by sensor.
        if (ScreenUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    public int getColorResource(int res) {
        // From API 23 the theme-aware overload is used, so theme-dependent colour resources
        // resolve; older versions use the plain lookup.
        if (Build.VERSION.SDK_INT >= 23) return getResources().getColor(res, getTheme());
        else return getResources().getColor(res);
    }

    public NetworkHelper getNetworkHelper() {
        return mNetworkHelper;
    }

    /**
     * Shows the progress dialog of DialogUtils (30 s default timeout) until hideLoadingIndicator.
     * A dialog still showing from an earlier call is closed first.
     */
    public void showLoadingIndicator() {
        // Closing any indicator first means repeated calls never leave an earlier dialog open with
        // no reference to dismiss it.
        hideLoadingIndicator();
        mLoadingIndicator = DialogUtils.createProgressDialog(this, mNetworkHelper);
        mLoadingIndicator.show();
    }

    /**
     * Safe to call when nothing is showing; the field is cleared so a second call does nothing.
     */
    public void hideLoadingIndicator() {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.dismiss();
            mLoadingIndicator = null;
        }
    }

    /**
     * Get the current time and check the app version and maintenance status.
     * The check is skipped until the next check time unless mIsAlwaysCheckUpdate is set.
     *
     * @param showDialog Show a progress dialog while checking.
     */
    protected void checkNewVersion(final boolean showDialog) {
        // The progress dialog covers only the time lookup; fetchAppVersion opens its own dialog
        // for the version request.
        Dialog dialog = null;
        if (showDialog) {
            dialog = DialogUtils.createProgressDialog(this, mNetworkHelper);
            dialog.show();
        }
        final Dialog finalDialog = dialog;
        AppDateUtils.getCurrentTimeFromNict(mNetworkHelper, new AppDateUtils.DateUtilCallback() {
            @Override
            public void finish(boolean isSuccess, Date currentDate) {
                if (finalDialog != null) finalDialog.dismiss();
                if (isSuccess) {
                    // The stored next-check date is compared with the time from the callback, not
                    // the device clock.
                    Date nextUpdate = PreferencesManager.getInstance(CustomActivity.this).getNextUpdateCheckDate();
                    // Kept so fetchAppVersion can set the next check 30 minutes after this time.
                    mCheckUpdateDate = currentDate;

                    DebugLog.d("finishedCheckNewVersion date: " + currentDate.getTime()
                            + ", nextUpdate: " + nextUpdate.getTime()
                            + ", mIsAlwaysCheckUpdate: " + mIsAlwaysCheckUpdate);

                    //現在時刻が次回更新日時よりも前の場合はアップデートチェックを行わない
                    if (mIsAlwaysCheckUpdate || !currentDate.before(nextUpdate)) {
                        fetchAppVersion(showDialog);
                    } else {
                        finishedCheckNewVersion(CHECK_STATUS_ID_NOT_CHECKED, null, null);
                    }
                } else {
                    // A failed time lookup is reported as a network error, which
                    // finishedCheckNewVersion ignores, so no dialog appears.
                    finishedCheckNewVersion(CHECK_STATUS_ID_NETWORK_ERROR, null, null);
                }
            }
        });
    }

    protected void fetchAppVersion(final boolean showDialog) {
        Dialog dialog = null;
        if (showDialog) {
            dialog = DialogUtils.createProgressDialog(this, mNetworkHelper);
            dialog.show();
        }
        final Dialog finalDialog = dialog;
        mNetworkHelper.requestAppVersion(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                if (finalDialog != null) finalDialog.dismiss();
                // The server's "force" value, read as 0 when absent, is turned into a status below
                // by adding one.
                int checkedStatus = result.optInt("force");
                //アップデート時のダイアログ表示に必要となる
                String description = result.optString("version_description", null);

                AlnoTraApplication application = (AlnoTraApplication) getApplication();
                String currentVersion = result.optString("Version");

                mPlayStoreUrl = result.optString("store_url", null);

                // A newer version takes priority, so the maintenance flag is read only when the
                // installed app is current.
                if (application.isOlderThan(currentVersion)) {
                    finishedCheckNewVersion(checkedStatus + 1, description, result);
                } else {
                    boolean isMaintenance = result.optBoolean("is_maintenance", false);
                    if (isMaintenance) {
                        finishedCheckNewVersion(CHECK_STATUS_ID_IS_MAINTENANCE, null, result);
                        // Returning here skips saving the next-check date, so a maintenance state
                        // is checked again at the next resume instead of after 30 minutes.
                        return;
                    } else {
                        finishedCheckNewVersion(CHECK_STATUS_ID_NO_NEW_VERSION, null, result);
                    }
                }
                //30分後に再度チェック
                PreferencesManager.getInstance(CustomActivity.this).setNextUpdateCheckDate(new Date(mCheckUpdateDate.getTime() + DateUtils.MINUTE_IN_MILLIS * 30));
            }

            @Override
            public void error(String code, String message) {
                if (finalDialog != null) finalDialog.dismiss();
                // A failed request leaves the next-check date unchanged, so the next resume tries
                // again.
                finishedCheckNewVersion(CHECK_STATUS_ID_NETWORK_ERROR, null, null);
            }
        });
    }

    protected void finishedCheckNewVersion(int status, String description, JSONObject appInfo) {
        DebugLog.d("finishedCheckNewVersion : " + status);
        // Results that arrive while paused are dropped. NOT_CHECKED and NETWORK_ERROR have no
        // case, so they never change the dialogs.
        if (!isPaused()) {
            switch (status) {
                case CHECK_STATUS_ID_NO_NEW_VERSION:
                    // When the app is current again, an update or maintenance dialog left from an
                    // earlier check is closed; other dialogs are left alone.
                    if (isShowingDialogFragment() && (mDialog instanceof MaintenanceDialogFragment || mDialog instanceof NewVersionDialogFragment)) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    break;
                case CHECK_STATUS_ID_HAS_NEW_VERSION:
                case CHECK_STATUS_ID_HAS_NEW_VERSION_FORCE: {
                    // A non-forced update shows a dialog only when mIsShowingNotForceUpdate is
                    // set; a forced update always does.
                    if (mIsShowingNotForceUpdate || status == CHECK_STATUS_ID_HAS_NEW_VERSION_FORCE) {
                        NewVersionDialogFragment dialog = new NewVersionDialogFragment();
                        Bundle args = new Bundle();
                        args.putBoolean("force_update", status == CHECK_STATUS_ID_HAS_NEW_VERSION_FORCE);
                        args.putString("description", description);
                        dialog.setArguments(args);
                        // Prevents stacking a second update dialog when one is already showing. A
                        // different kind of dialog does not block it.
                        if (!isShowingDialogFragment() || !(mDialog instanceof NewVersionDialogFragment)) {
                            //アップデート用のダイアログを表示する
                            showDialogFragment(dialog);
                        }
                    }
                }
                break;
                case CHECK_STATUS_ID_IS_MAINTENANCE: {
                    if (!isPaused()) {
                        String startDate = "";
                        String endDate = "";
                        if (appInfo != null) {
                            startDate = appInfo.optString("start_date", "");
                            endDate = appInfo.optString("end_date", "");
                        }
                        Bundle args = new Bundle();
                        args.putString("start_date", startDate);
                        args.putString("end_date", endDate);
                        MaintenanceDialogFragment dialog = new MaintenanceDialogFragment();
                        dialog.setArguments(args);
                        dialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The retry button runs the whole check again with a progress
                                // dialog, so a NO_NEW_VERSION result closes this dialog once
                                // maintenance ends.
                                checkNewVersion(true);
                            }
                        });
                        // Avoids opening a second maintenance dialog on top of one already
                        // showing.
                        if (!isShowingDialogFragment() || !(mDialog instanceof MaintenanceDialogFragment)) {
                            showDialogFragment(dialog);
                        }
                    }
                }
                break;
            }
        }
    }

    protected void sendPushNotificationToken(final int trialCount) {
        // Retries stop after trialCount 3. Starting from 0, registration is sent at most four
        // times, and subscribe failures share the same counter.
        if (trialCount > 3) return;
        Log.d("app", "push notification :send FCM token");

        final String token = FirebaseInstanceId.getInstance().getToken();
        mNetworkHelper.registerNotificationToken(token, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                // Both server flags must be true before the device is subscribed; otherwise the
                // token is registered again with the count raised by one.
                if (result.optBoolean("created") && result.optBoolean("endpoint_created")) {
                    subscribeDevice(trialCount);
                } else {
                    sendPushNotificationToken(trialCount + 1);
                }
            }

            @Override
            public void error(String code, String message) {
                sendPushNotificationToken(trialCount + 1);
            }
        });
    }

    protected void subscribeDevice(final int trialCount) {
        // Same limit as sendPushNotificationToken, since both pass the one counter between them.
        if (trialCount > 3) return;

        Log.d("app", "push notification : subscribe Device token");

        final String token = FirebaseInstanceId.getInstance().getToken();
        mNetworkHelper.subscribeDevice(token, new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                // A failed subscription goes back to registering the token rather than retrying
                // only the subscription.
                if (!result.optBoolean("subscribe")) {
                    sendPushNotificationToken(trialCount + 1);
                }
            }

            @Override
            public void error(String code, String message) {
                sendPushNotificationToken(trialCount + 1);
            }
        });
    }

    /**
     * Called when a button on the update dialog is pushed.
     *
     * @param isForceUpdate If true, open the store page.
     */
    @Override
    public void pushButton(boolean isForceUpdate) {
        // Only a forced update opens the store page; a non-forced press does nothing here.
        if (isForceUpdate) {
            WebPopupActivity.startGooglePlay(this, mPlayStoreUrl);
        }
    }

    /**
     * Return TeacherDetailActivity after lesson.
     */
    public void returnTeacherDetailActivity() {
        LessonDataManager lessonDataManager = LessonDataManager.getInstance();

        // 残り時間からレッスン時間(秒)を計算
        long lessonMs = 1560000L - lessonDataManager.getTimeLeft();
        int lessonSec = (int) (lessonMs / 1000) - 60;
        lessonSec = Math.max(lessonSec, 0);
        DebugLog.d("lessonSec: " + lessonSec);

        //Studyplusへ学習記録を送信
        String teacherName = "---";
        String textbook = "---";
        // "---" stands in for the teacher and textbook in the comment text when none is set.
        if (lessonDataManager.getTeacher() != null) {
            teacherName = lessonDataManager.getTeacher().getEnglishName();
        }
        if (lessonDataManager.getTextBook() != null) {
            textbook = lessonDataManager.getTextBook().getCategoryName() + "\n" + lessonDataManager.getTextBook().getTitle();
        }
        StudyRecordPostRequest request = StudyRecordPostRequest.of(
                new StudyRecordBuilder()
                        .setComment(getString(R.string.share_studyplus_comment, teacherName, textbook))
                        .setAmountTotal(1).setDurationSeconds(lessonSec)
                        .build()
        );
        try {
            CertificationStore certificationStore = CertificationStore.create(this);
            String accessToken = certificationStore.getDefault().getAccessToken();
            // The record is sent only when a stored Studyplus access token exists and is not
            // empty; AccessTokenNotFound is logged, and the rest of the method still runs.
            if (accessToken != null && !accessToken.equals("")) {
                StudyplusApi client = StudyplusApi.getClient(this);
                client.send(request);
            }
        } catch (AccessTokenNotFound accessTokenNotFound) {
            accessTokenNotFound.printStackTrace();
            DebugLog.w("StudyplusApi: Access token not exists.");
        }

        // A separate tracking event is recorded when the teacher is a counselor.
        if (lessonDataManager.getTeacher() != null && lessonDataManager.getTeacher().isCounselor()) {
            Repro.track("【完了】カウンセリング受講");
        } else {
            Repro.track("【完了】受講");
        }

        Intent intent;
        // 切断パターンが8の場合は通常のMainActivityに飛ばす
        if (lessonDataManager.getTeacher() != null &&
                LessonVideoHandler.disconnectionPattern != 8) {
            intent = MainActivity.createTeacherDetailIntent(this, lessonDataManager.getTeacher());
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the stack and removes the
        // screens above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Log out and show welcome page.
     */
    public void logOut() {
        DebugLog.d("Log out");
        // Ends the session on the server side first, then the local user and the cached text book,
        // country, price, search option and home data are cleared.
        mNetworkHelper.userLogOut();
        UserDataManager.getInstance().userLogOut(this);
        TextBookDataManager.getInstance().clearTextBookData();
        CountryDataManager.getInstance().clearAllData();
        PriceDataManager.getInstance().clearAllData();
        SearchOptionDataManager.getInstance().clearAllData();
        HomeDataManager.getInstance().clearAllData();
        // Welcome page strings are requested again with no callback, so nothing waits for them.
        PageStringDataManager.getInstance().fetchWelcomePageString(mNetworkHelper, null);

        DebugLog.d("api token exists: " + (NetworkHelper.getApiToken() != null));
        // The progress dialog stays up until the currency request returns; WelcomeActivity opens
        // on success and on error alike.
        final Dialog dialog = DialogUtils.createProgressDialog(this, mNetworkHelper);
        dialog.show();
        mNetworkHelper.getCurrency(new NetworkHelper.NetworkCallback() {
            @Override
            public void finish(JSONObject result) {
                dialog.dismiss();

                showWelcomeActivity();

                // The currency is stored only when the response has a non-null value; otherwise
                // the previous setting stays.
                if (!result.isNull("currency")) {
                    String currency = result.optString("currency");
                    AlnoTraApplication.setCurrency(currency);
                    User.setItemShowFlag(currency);
                }
            }

            @Override
            public void error(String code, String message) {
                dialog.dismiss();
                DialogUtils.showNetworkErrorDialog(CustomActivity.this);
                showWelcomeActivity();
            }
        });
    }

    private void showWelcomeActivity() {
        Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
        startActivity(welcomeIntent);
        overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onActivityResult runs before onResume, so the flag is cleared first; without this,
        // dialogs that subclasses show while handling a result would be dropped by
        // showDialogFragment.
        mIsPaused = false;
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * SNS連携時にWebViewから渡されるURLパラメータを処理する。
     */
    public void snsHandling(Uri uri) {
        // Missing query parameters become empty strings, except err_code and action, which stay
        // null and are checked below. With no action given, act stays 0.
        String errCode = uri.getQueryParameter("err_code");
        int act = 0;
        String action = uri.getQueryParameter("action");
        String token = "";
        if (uri.getQueryParameter("token") != null) token = uri.getQueryParameter("token");
        String la = "";
        if (uri.getQueryParameter("la") != null) la = uri.getQueryParameter("la");
        String nickname = "";
        if (uri.getQueryParameter("name") != null) nickname = uri.getQueryParameter("name");
        String auth_id = "";
        if (uri.getQueryParameter("auth_id") != null) auth_id = uri.getQueryParameter("auth_id");
        String snsType = "";
        if (uri.getQueryParameter("sns_type") != null) snsType = uri.getQueryParameter("sns_type");

        if (action != null && !action.equals("")) {
            act = Integer.parseInt(action);
        }

        // An error code for a visitor who is not logged in, outside the two registration actions,
        // sends the user to LoginActivity. The error code and SNS type are passed as extras for
        // getSnsIntents to show.
        if (errCode != null && !errCode.isEmpty() && !NetworkHelper.isUserLoggedIn() &&
                act != SNSCode.ACTION_REGISTER_EMAIL && act != SNSCode.ACTION_REGISTER) {
            //ユーザーが新規登録を行っていないのに、エラーコードを含むURLで返却された場合は、SnS連携画面に飛ばす。
            Bundle bundle = new Bundle();
            bundle.putString("sns_error_code", errCode);
            int type;
            // An empty sns_type is passed as 0, which getSnsIntents maps to no label.
            if (snsType == null || snsType.isEmpty()) {
                type = 0;
            } else {
                type = Integer.parseInt(snsType);
            }
            bundle.putInt("sns_type", type);
            showSignUpActivity(bundle);
            return;
        }

        // Actions without a case, including 0 and ACTION_REGISTER_RETRY, end with no effect.
        switch (act) {
            case SNSCode.ACTION_REGISTER:
            case SNSCode.ACTION_REGISTER_EMAIL: {
                String mailUrl = NetworkHelper.SERVER_BASE;
                // Both registration actions open the same web view and differ only in the path:
                // ACTION_REGISTER opens the register page, ACTION_REGISTER_EMAIL the email and
                // password page.
                if (act == SNSCode.ACTION_REGISTER)
                    mailUrl += "/mobapp/register";
                else
                    mailUrl += "/mobapp/inputEmailPass";

                mailUrl = TextUtils.addParameterToUrl(mailUrl, "la=" + la);
                mailUrl = TextUtils.addParameterToUrl(mailUrl, "name=" + nickname);
                mailUrl = TextUtils.addParameterToUrl(mailUrl, "auth_id=" + auth_id);
                mailUrl = TextUtils.addParameterToUrl(mailUrl, "sns_type=" + snsType);
                Intent intent = new Intent(this, RegisterWebViewActivity.class);

                // For registration actions the error code is not handled above, so it is passed to
                // the web view screen instead.
                if (errCode != null && !errCode.isEmpty())
                    intent.putExtra("sns_error_code", errCode);

                intent.putExtra("intent_url", mailUrl);
                startActivityForResult(intent, IntentCode.LOGIN_OR_REGISTER);

                break;
            }
            case SNSCode.ACTION_REGISTER_NICKNAME:
                // ユーザー情報登録画面へ
                String userInfoUrl = NetworkHelper.SERVER_BASE + "/mobapp/register/user_info";

                // The token is added only when present, while sns_type is always added, empty or
                // not.
                if (!token.equals("")) {
                    userInfoUrl = TextUtils.addParameterToUrl(userInfoUrl, "token=" + token);
                }
                userInfoUrl = TextUtils.addParameterToUrl(userInfoUrl, "sns_type=" + snsType);

                Intent intent = new Intent(this, RegisterWebViewActivity.class);
                intent.putExtra("intent_url", userInfoUrl);
                startActivityForResult(intent, IntentCode.LOGIN_OR_REGISTER);
                break;
            case SNSCode.ACTION_LOGIN:
                // A login action without a token does nothing.
                if (token != null && !token.equals("")) {
                    //SNSログイン開始
                    final Dialog dialog = DialogUtils.createProgressDialog(this, mNetworkHelper);
                    dialog.show();

                    // The token is set before the two fetches below so that they run as the new
                    // user. User data is requested only after the timezone fetch succeeds.
                    mNetworkHelper.setApiToken(token);
                    UserDataManager.getInstance().requestFetchTimeZone(mNetworkHelper, new UserDataManager.Callback() {
                        @Override
                        public void finish(boolean isSuccess) {
                            if (isSuccess) {
                                UserDataManager.getInstance().requestFetchUser(mNetworkHelper, new UserDataManager.Callback() {
                                    @Override
                                    public void finish(boolean isSuccess) {
                                        if (isSuccess) {
                                            dialog.dismiss();
                                            //最終起動バージョンと表示済み画面を記録する
                                            PreferencesManager preferencesManager = PreferencesManager.getInstance(CustomActivity.this);
                                            // Records the launched version and marks this screen
                                            // as already shown. The country, price and search
                                            // option caches are then cleared before MainActivity
                                            // opens.
                                            preferencesManager.updateLastLaunchedVersion();
                                            preferencesManager.setShowedScreen("disseminate_coin_dialog");

                                            CountryDataManager.getInstance().clearAllData();
                                            PriceDataManager.getInstance().clearAllData();
                                            SearchOptionDataManager.getInstance().clearAllData();
                                            Intent intent = new Intent(CustomActivity.this, MainActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            startActivity(intent);
                                        } else {
                                            // On either failure the progress dialog is closed and
                                            // a network error dialog shown; the token set above
                                            // remains in place.
                                            dialog.dismiss();
                                            DialogUtils.showNetworkErrorDialog(CustomActivity.this);
                                        }

                                    }
                                });
                            } else {
                                dialog.dismiss();
                                DialogUtils.showNetworkErrorDialog(CustomActivity.this);
                            }

                        }
                    });
                }
                break;
        }
    }

    private void showSignUpActivity(Bundle bundle) {
        Intent intent = new Intent(this, LoginActivity.class);
        // A null bundle starts LoginActivity with no extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.popup_open_enter, R.anim.popup_open_exit);
    }

    /**
     * インテントからSNS関連のエラーコード、発生したSNSのタイプを読み取り、エラーダイアログを表示します。
     */
    public void getSnsIntents() {
        // Reads the extras that snsHandling puts on the LoginActivity intent. Without extras
        // nothing is shown.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) return;

        String errorCode = bundle.getString("sns_error_code", null);
        String typeText = "";
        int type = bundle.getInt("sns_type", 0);
        // Types other than Facebook, Google or Line leave the label empty.
        switch (type) {
            case SNSCode.TYPE_FACEBOOK:
                typeText = SNSCode.TYPE_FACEBOOK_TEXT;
                break;
            case SNSCode.TYPE_GOOGLE:
                typeText = SNSCode.TYPE_GOOGLE_TEXT;
                break;
            case SNSCode.TYPE_LINE:
                typeText = SNSCode.TYPE_LINE_TEXT;
                break;
        }

        String message = "";
        if (errorCode != null && !errorCode.isEmpty()) {
            // Prefixes are tested in this order. "reg_registered" must match exactly, and the
            // log_unknown and reg_registered messages take no SNS label.
            if (errorCode.startsWith("reg_failed")) {
                message = getString(R.string.sns_reg_failed, typeText);
            } else if (errorCode.startsWith("reg_invalidResponse")) {
                message = getString(R.string.sns_reg_invalid, typeText);
            } else if (errorCode.startsWith("reg_unknown")) {
                message = getString(R.string.sns_reg_unknown, typeText);
            } else if (errorCode.startsWith("log_failed")) {
                message = getString(R.string.sns_login_failed, typeText);
            } else if (errorCode.startsWith("log_unknown")) {
                message = getString(R.string.sns_login_unknown);
            } else if (errorCode.equals("reg_registered")) {
                message = getString(R.string.sns_reg_registered);
            }

            // An error code matching none of the known patterns shows no dialog.
            if (message.isEmpty()) return;

            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(R.string.common_ok, null)
                    .show();
        }
    }

    /**
     * Callback for updating a tab's badge; nothing in this class calls it.
     */
    public interface TabBadgeCallback {
        void setTabBadge(int type, boolean isBadge);
    }
}
