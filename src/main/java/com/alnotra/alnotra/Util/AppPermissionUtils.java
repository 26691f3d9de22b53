/*
 * Static runtime checks that an Activity holds every requested permission and may modify system
 * settings; both answer true below API 23, where neither is checked here.
 */
package com.alnotra.alnotra.Util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

public class AppPermissionUtils {
    public static boolean hasPermissions(Activity activity, String... permissions) {
        // A null activity, a null array or an empty array skips the loop, so the result is true.
        if (Build.VERSION.SDK_INT >= 23 && activity != null && permissions != null) {
            for (String permission : permissions) {
                if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(
                        activity, permission)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean canWriteSettings(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(activity);
        }
        return true;
    }

}
