/*
 * Reads the Google advertising ID and its limit-ad-tracking setting on a new background thread and
 * reports both through a Callback. The callback therefore runs on that worker thread, not the UI
 * thread, so callers must switch threads before touching views. When the callback is null the
 * lookup still runs but nothing is reported.
 */
package com.alnotra.alnotra.Util;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class AdIdUtils {

    public interface Callback {
        void finish(boolean trackingPermitted, String adId);
    }

    public static void getAdId(final Activity activity, final Callback callback) {

        // 非同期で取得
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Set just before the callback, so an exception thrown inside the callback itself
                // does not trigger a second, failing callback.
                boolean idFound = false;
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
                    String androidAdId = adInfo.getId();
                    boolean optoutFlag = adInfo.isLimitAdTrackingEnabled();

                    Log.d("DEBUG", "AndroidAdID : " + androidAdId);
                    Log.d("DEBUG", "OptoutFlag : " + String.valueOf(optoutFlag));

                    if (callback != null) {
                        idFound = true;
                        // Tracking is permitted when the user has not limited ad tracking.
                        callback.finish(!optoutFlag, androidAdId);
                    }

                } catch (Exception e) {
                    // when Exception delegate non permitted
                    if (callback != null && !idFound) {
                        // Any lookup failure is reported as tracking not permitted, with a null ID.
                        callback.finish(false, null);
                    }
                }
            }
        });
        thread.start();
    }
}
