/*
 * Forwards user profile values to the Repro SDK only when the current user allows Repro tracking.
 * Each setter checks isTrackRepro first and, when tracking is off, returns without calling Repro.
 */
package com.alnotra.alnotra.Model;

import com.alnotra.alnotra.DataManager.UserDataManager;

import io.repro.android.Repro;
import io.repro.android.user.UserProfileGender;

import java.util.Date;

public class ReproCustom {

    public static void setDateUserProfile(String key, Date value) {
        if (!isTrackRepro()) return;

        Repro.setDateUserProfile(key, value);
    }

    public static void setStringUserProfile(String key, String value) {
        if (!isTrackRepro()) return;

        Repro.setStringUserProfile(key, value);
    }

    public static void setIntUserProfile(String key, int value) {
        if (!isTrackRepro()) return;

        Repro.setIntUserProfile(key, value);
    }

    public static void setUserGender(UserProfileGender gender) {
        if (!isTrackRepro()) return;

        Repro.setUserGender(gender);
    }

    public static void setUserID(String userID) {
        if (!isTrackRepro()) return;

        Repro.setUserID(userID);
    }



    /**
     * UserDataManager またはユーザーが null の場合は Repro のTrackingを有効とする。
     */
    private static boolean isTrackRepro () {
        // With no data manager or no loaded user, tracking defaults to on, so profile calls made
        // before a user is loaded still reach Repro.
        if (UserDataManager.getInstance() == null || UserDataManager.getInstance().getUser() == null) {
            return true;
        } else {
            return UserDataManager.getInstance().getUser().isTrackRepro();
        }
    }

}
