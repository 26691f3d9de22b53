/*
 * Completion listener for a Task<Void> on a CastRemoteDisplayLocalService. On failure it passes an
 * error message to access$11800 and, if zzbs holds a Callbacks object, reports a session error
 * with Status 2202. On success it passes a stopped message instead.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class zzaa implements OnCompleteListener<Void> {
    private final CastRemoteDisplayLocalService service;

    zzaa(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public final void onComplete(Task<Void> task) {
        if (!task.isSuccessful()) {
            CastRemoteDisplayLocalService.access$11800(this.service, "Unable to stop the remote display, result unsuccessful");
            if (this.service.zzbs.get() != null) {
                ((CastRemoteDisplayLocalService.Callbacks) this.service.zzbs.get())
                        .onRemoteDisplaySessionError(new Status(2202));
            }
        } else {
            CastRemoteDisplayLocalService.access$11800(this.service, "remote display stopped");
        }
        // Runs after either branch, so access$19900 receives null whether or not the task
        // succeeded.
        CastRemoteDisplayLocalService.access$19900(this.service, null);
    }
}
