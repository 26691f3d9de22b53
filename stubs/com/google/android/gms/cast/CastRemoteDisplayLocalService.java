// Stand-in for play-services-cast's CastRemoteDisplayLocalService, holding only what the app's
// own com/google/android/gms/cast/zzaa, zzv, zzx and zzy call, so that those four files compile.
// The served play-services-cast can't be used: it ships its own zz* classes and has none of these
// members. It logs, keeps the notification settings and the display it is given, and stops itself.
package com.google.android.gms.cast;

import android.app.Service;
import android.util.Log;

import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;

public abstract class CastRemoteDisplayLocalService extends Service {
    private static final String TAG = "CastRemoteDisplayLocalService";

    /** Whether the service has been started (onStartCommand ran). */
    boolean zzcd;
    /** The app's callbacks, if registered. */
    WeakReference<Callbacks> zzbs = new WeakReference<>(null);

    private boolean mNotificationEnabled;
    private NotificationSettings mNotificationSettings;
    private Object mDisplay;

    public interface Callbacks {
        void onRemoteDisplaySessionError(Status errorReason);
    }

    public static class NotificationSettings {
    }

    /** Logs a message. */
    static void access$11800(CastRemoteDisplayLocalService service, String message) {
        Log.d(TAG, message);
    }

    /** Logs an error. */
    static void access$16300(CastRemoteDisplayLocalService service, String message) {
        Log.e(TAG, message);
    }

    /** Turns the service's notification on or off. */
    static void access$18800(CastRemoteDisplayLocalService service, boolean enabled) {
        service.mNotificationEnabled = enabled;
    }

    /** Replaces the notification settings. */
    static void access$18900(CastRemoteDisplayLocalService service, NotificationSettings settings) {
        service.mNotificationSettings = settings;
    }

    /** Sets the remote display; null once the session has stopped. */
    static void access$19900(CastRemoteDisplayLocalService service, Object display) {
        service.mDisplay = display;
    }
}
