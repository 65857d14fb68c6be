/*
 * Captures a service and its notification settings so that, when this Runnable runs on whatever
 * thread executes it, both are handed to a static service accessor together.
 */
package com.google.android.gms.cast;

final class ShowNotificationRunnable
        implements Runnable
{
    private CastRemoteDisplayLocalService service;
    private CastRemoteDisplayLocalService.NotificationSettings settings;

    ShowNotificationRunnable(CastRemoteDisplayLocalService service, CastRemoteDisplayLocalService.NotificationSettings settings)
    {
        this.service = service;
        this.settings = settings;
    }

    @Override
    public final void run()
    {
        CastRemoteDisplayLocalService.access$3800(service, settings);
    }
}
