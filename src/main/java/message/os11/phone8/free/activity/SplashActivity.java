/*
 * Sends the launch to the permission screen while the "request_permissions" preference is still
 * true, which is the default on a first run, and to the main inbox screen otherwise.
 */
package message.os11.phone8.free.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PermissionActivity clears the flag after asking, so later runs go straight to the inbox.
        boolean requestPermissions = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("request_permissions", true);
        if (requestPermissions) {
            startActivity(new Intent(this, PermissionActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        // Finishing takes the splash off the back stack, so Back from the next screen leaves the
        // app instead of landing here.
        finish();
    }
}
