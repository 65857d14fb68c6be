// Stand-in for Google Play services' CastRemoteDisplayLocalService (Play services is a host app these machines lack): only the members the two cast helper classes call; it casts nothing.
package com.google.android.gms.cast;

import android.app.Service;
import android.util.Log;
import android.view.Display;

public abstract class CastRemoteDisplayLocalService extends Service {

    public static final class NotificationSettings {
    }

    private NotificationSettings notificationSettings;
    private Display display;

    void zzdo(String message) {
        Log.d("CastRemoteDisplayLocalService", message);
    }

    static void access$3800(CastRemoteDisplayLocalService service, NotificationSettings settings) {
        service.notificationSettings = settings;
    }

    static void access$4700(CastRemoteDisplayLocalService service, Display display) {
        service.display = display;
    }
}
