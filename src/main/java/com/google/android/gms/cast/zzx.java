/*
 * Runnable that keeps the boolean given at construction and, when run, passes it with the service
 * to CastRemoteDisplayLocalService.access$18800.
 */
package com.google.android.gms.cast;

final class zzx implements Runnable {
    private final CastRemoteDisplayLocalService service;
    private final boolean enabled;

    zzx(CastRemoteDisplayLocalService service, boolean enabled) {
        this.service = service;
        this.enabled = enabled;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CastRemoteDisplayLocalService.access$18800(this.service, this.enabled);
    }
}
