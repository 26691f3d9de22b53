/*
 * Static PackageManager queries: another package's installed version code, whether it is installed
 * or has a launch intent, and whether any activity resolves an intent.
 */
package com.alnotra.alnotra.Util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

public class AppUtils {
    public static boolean canPlayVideo(Activity activity) {
        // On API 21 and up, the lower threshold 4216 is enough; otherwise, or if that check fails,
        // the version must reach 1324592330. A missing package reads as version 0, so it fails
        // both checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && getOtherAppVersion(activity, "com.google.android.youtube") >= 4216) {
            return true;
        } else if (getOtherAppVersion(activity, "com.google.android.youtube") >= 1324592330) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the raw versionCode, or 0 when the package is not found. The DebugLog calls here
     * write nothing.
     */
    public static int getOtherAppVersion(Activity activity, String packageName) {
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
            DebugLog.d("versionCode = " + pInfo.versionCode);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.d("NameNotFoundException");
            e.printStackTrace();
            return 0;
        }
    }

    public static boolean isAppInstalled(Activity activity, String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        // A null launch intent covers both a package that is not installed and one with no
        // launcher activity, so both cases report false.
        if (intent == null) {
            return false;
        }
        return true;
    }

    /**
     * Unlike the launch-intent check above, this reports true for any installed package, even one
     * with no launcher entry.
     */
    public boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasIntent(Context context, Intent intent) {
        List<ResolveInfo> list = context.getPackageManager()
                .queryIntentActivities(intent, 0);
        return list.size() > 0;
    }
}
