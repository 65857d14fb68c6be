/*
 * Reacts to the end of a remote-display stop task by passing a success or failure message to the
 * service's zzdo, and then, on either outcome, calling a static service accessor with null.
 */
package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class StopDisplayCompleteListener
        implements OnCompleteListener<Void>
{
    private CastRemoteDisplayLocalService service;

    StopDisplayCompleteListener(CastRemoteDisplayLocalService service)
    {
        this.service = service;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task)
    {
        if (!task.isSuccessful())
            service.zzdo("Unable to stop the remote display, result unsuccessful");
        else
            service.zzdo("remote display stopped");
        CastRemoteDisplayLocalService.access$4700(service, null);
    }
}
