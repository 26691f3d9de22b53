// Stand-in for the Repro analytics SDK (io.repro.android.Repro), which no registry serves.
// It sends nothing anywhere: each call is written to the log, where a tracked event or a
// profile value can be seen. Only the members the app calls.
package io.repro.android;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.repro.android.user.UserProfileGender;

import java.util.Date;

public final class Repro {
    private static final String TAG = "Repro";

    private static String sToken;
    private static boolean sPushEnabled;

    private Repro() {
    }

    public static synchronized void setup(Application application, String token) {
        sToken = token;
        Log.d(TAG, "setup for " + application.getPackageName());
    }

    public static synchronized void track(String eventName) {
        Log.d(TAG, "track " + eventName + (sToken == null ? " (before setup)" : ""));
    }

    public static void disableInAppMessagesOnForegroundTransition() {
        Log.d(TAG, "in-app messages on foreground: off");
    }

    public static void enableInAppMessagesOnForegroundTransition(Activity activity) {
        Log.d(TAG, "in-app messages on foreground: on in " + activity.getClass().getSimpleName());
    }

    public static synchronized void enablePushNotification() {
        sPushEnabled = true;
    }

    public static synchronized void setPushRegistrationID(String registrationId) {
        Log.d(TAG, "push registration id " + registrationId + (sPushEnabled ? "" : " (push not enabled)"));
    }

    /** The web view keeps the client the app gave it; only the tracking is noted. */
    public static void startWebViewTracking(WebView webView, WebViewClient client) {
        Log.d(TAG, "web view tracking on " + webView.getClass().getSimpleName());
    }

    public static void setDateUserProfile(String key, Date value) {
        Log.d(TAG, "profile " + key + " = " + value);
    }

    public static void setStringUserProfile(String key, String value) {
        Log.d(TAG, "profile " + key + " = " + value);
    }

    public static void setIntUserProfile(String key, int value) {
        Log.d(TAG, "profile " + key + " = " + value);
    }

    public static void setUserGender(UserProfileGender gender) {
        Log.d(TAG, "profile gender = " + gender);
    }

    public static void setUserID(String userId) {
        Log.d(TAG, "user id " + userId);
    }
}
