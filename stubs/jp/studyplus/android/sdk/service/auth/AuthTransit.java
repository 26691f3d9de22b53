// Stand-in for the Studyplus SDK's AuthTransit (Studyplus sign-in; the SDK is not served): asks the
// Studyplus app to authorise this app, for a result with the access token in EXTRA_ACCESS_TOKEN.
// Without the Studyplus app installed nothing is started.
package jp.studyplus.android.sdk.service.auth;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class AuthTransit {
    private static final String ACTION_AUTH = "jp.studyplus.android.app.AUTH";
    static final String EXTRA_ACCESS_TOKEN = "access_token";

    private AuthTransit() {
    }

    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(ACTION_AUTH);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Log.w("AuthTransit", "the Studyplus app is not installed");
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
