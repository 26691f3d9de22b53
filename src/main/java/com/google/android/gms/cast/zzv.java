/*
 * Runnable that reads the service's zzcd flag and passes a message containing its value to
 * access$11800. When the flag is false, it passes another message to access$16300 and stops the
 * service with stopSelf.
 */
package com.google.android.gms.cast;

final class zzv implements Runnable {
    private final CastRemoteDisplayLocalService service;

    zzv(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CastRemoteDisplayLocalService service = this.service;
        boolean started = service.zzcd;
        // 59 is only the builder's starting capacity, and it grows as the text needs.
        CastRemoteDisplayLocalService.access$11800(service, new StringBuilder(59).append("onCreate after delay. The local service been started: ").append(started).toString());
        if (!this.service.zzcd) {
            CastRemoteDisplayLocalService.access$16300(this.service, "The local service has not been been started, stopping it");
            this.service.stopSelf();
        }
    }
}
