/*
 * Handles Firebase token refreshes. It fetches the new registration token, passes it to Repro as
 * the push registration ID, and raises a static flag that other code can read with
 * isTokenRefreshed and reset with setTokenIsRefreshed.
 */
package com.alnotra.alnotra.Service;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import io.repro.android.Repro;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Process-wide and unsynchronized; it starts false and stays true after a refresh until
     * someone resets it.
     */
    private static boolean sIsTokenRefreshed = false;

    @Override
    public void onTokenRefresh() {

        // Refresh Token
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d("alnotra", "push notification : Refreshed token");

        Repro.setPushRegistrationID(token);

        sIsTokenRefreshed = true;
    }

    public static void setTokenIsRefreshed(boolean is) {
        sIsTokenRefreshed = is;
    }

    public static boolean isTokenRefreshed() {
        return sIsTokenRefreshed;
    }
}
