package com.alnotra.alnotra.Util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class UrlUtils {

    public static void openApp(String pkgName, Context context)
    {
        openApp(pkgName, context, true);
    }

    public static void openApp(String pkgName, Context context, boolean openStoreIfNotInstalled) {
        // An installed app with no launcher entry yields a null launch intent, and then nothing is
        // started.
        if(isAppInstalled(context, pkgName))
        {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(pkgName);

            if(launchIntent != null) {
                context.startActivity(launchIntent);
            }
        }
        else if(openStoreIfNotInstalled) {
            openPlayStoreAppPage(pkgName, context);
        }
    }

    public static void openPlayStoreAppPage(String pkgName, Context context)
    {
        processOpenPlayStoreAppPage(pkgName, null, context);
    }

    public static void openPlayStoreAppPage(Intent intent, Context context)
    {
        processOpenPlayStoreAppPage(intent.getPackage(), null, context);
    }

    /**
     * Disabled apps count as not installed; an unknown package or a null context gives false.
     */
    public static boolean isAppInstalled(Context context, String pkgName) {
        if(context!=null) {
            PackageManager pm = context.getPackageManager();
            try {
                pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
                ApplicationInfo ai = pm.getApplicationInfo( pkgName, 0);

                return ai.enabled;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public static void processOpenPlayStoreAppPage(String pkgName, Intent intent, Context context) {

        if(context == null) {
            return;
        }

        // Either a non-empty package name or a ready intent is required; both openPlayStoreAppPage
        // overloads pass a null intent, so they depend on the package name.
        if(pkgName != null && !pkgName.isEmpty() || intent != null) {

            Intent i = intent != null ? intent : new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));

            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException anfe) {
                // No store app available: fall back to the web store page
                if(pkgName != null && !pkgName.isEmpty()) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName)));
                }
            }
        }
    }
}
