package com.alnotra.alnotra.Handler;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * アプリ内のActivityのライフサイクル監視クラス
 * <p>
 * Keeps every activity between its onCreate and onDestroy, so that LaunchActivity.finishApp() can
 * close the whole app from any screen. The list is static, like the foreground flag of
 * AlnoTraApplication, and holds weak references only, so it never keeps a finished activity
 * alive.
 * </p>
 */
public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static final ArrayList<WeakReference<Activity>> sActivities = new ArrayList<>();

    /**
     * Finishes every activity that is alive, the caller included. Activities that are already
     * finishing are left alone.
     */
    public static void finishAllActivities() {
        for (WeakReference<Activity> reference : new ArrayList<>(sActivities)) {
            Activity activity = reference.get();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        sActivities.add(new WeakReference<>(activity));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared references are dropped along with the destroyed activity.
        for (int i = sActivities.size() - 1; i >= 0; i--) {
            Activity item = sActivities.get(i).get();
            if (item == null || item == activity) {
                sActivities.remove(i);
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }
}
