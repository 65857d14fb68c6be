package message.os11.phone8.free;

import android.app.Application;

import io.realm.Realm;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Receivers and services may start the process without an activity, and they read the
        // session data too.
        ContextSessionData.init(this);
        Realm.init(this);
    }
}
