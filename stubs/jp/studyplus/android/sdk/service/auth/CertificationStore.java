// Stand-in for the Studyplus SDK's CertificationStore (Studyplus sign-in; the SDK is not served):
// keeps the access token that a successful AuthTransit result carries, in the app's shared
// preferences. Only the members the app calls.
package jp.studyplus.android.sdk.service.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class CertificationStore {
    private static final String PREFERENCES = "studyplus_certification";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    private final SharedPreferences mPreferences;

    private CertificationStore(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static CertificationStore create(Context context) {
        return new CertificationStore(context);
    }

    /** Stores the access token of an AuthTransit result (extra AuthTransit.EXTRA_ACCESS_TOKEN). */
    public void update(Intent data) {
        String token = data == null ? null : data.getStringExtra(AuthTransit.EXTRA_ACCESS_TOKEN);
        if (token != null && !token.isEmpty()) {
            mPreferences.edit().putString(KEY_ACCESS_TOKEN, token).apply();
        }
    }

    public Certification getDefault() throws AccessTokenNotFound {
        String token = mPreferences.getString(KEY_ACCESS_TOKEN, null);
        if (token == null) {
            throw new AccessTokenNotFound();
        }
        return new Certification(token);
    }

    public static class Certification {
        private final String mAccessToken;

        Certification(String accessToken) {
            mAccessToken = accessToken;
        }

        public String getAccessToken() {
            return mAccessToken;
        }
    }
}
