/*
 * Runnable that keeps the NotificationSettings reference given at construction, without copying
 * it, and when run hands it with the service to CastRemoteDisplayLocalService.access$18900.
 */
package com.google.android.gms.cast;

final class zzy implements Runnable {
    private final CastRemoteDisplayLocalService service;
    private final CastRemoteDisplayLocalService.NotificationSettings settings;

    zzy(CastRemoteDisplayLocalService service, CastRemoteDisplayLocalService.NotificationSettings settings) {
        this.service = service;
        this.settings = settings;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CastRemoteDisplayLocalService.access$18900(this.service, this.settings);
    }
}
