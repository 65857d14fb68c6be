/*
 * Collects the app's runtime permission request and the draw-over-other-apps checks.
 * requestPermission asks for the whole PERMISSIONS list in a single dialog. The overlay part reads
 * the app-op directly and opens either the vendor permission editor or the platform overlay
 * settings page, and askAccessDrawMiui falls back to the platform page when the vendor editor
 * cannot be resolved.
 */
package message.os11.phone8.free.ultility;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

public class PermissionManager {
    public static final int PERMISSION_REQUEST_CODE = 11434;
    /**
     * All of these are asked in one dialog. The user may grant some and deny others, so the result
     * handler gets a separate outcome for each entry.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * The answer comes back to the activity's onRequestPermissionsResult with
     * PERMISSION_REQUEST_CODE.
     */
    public void requestPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, PERMISSIONS, PERMISSION_REQUEST_CODE);
    }

    public boolean isMIUI() {
        // Compares only the manufacturer string, ignoring case.
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * MIUI keeps its own app-op for drawing over other apps, also below Android M.
     */
    public boolean isMiuiAcessedDraw(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts as granted. Any other mode, MODE_DEFAULT included, returns
        // false.
        int mode = appOpsManager.checkOpNoThrow("android:system_alert_window", Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * The caller checks the result in onRestart, when the user comes back from the settings page.
     */
    public void askAccessDraw(Activity activity) {
        // The package uri opens this app's own entry instead of the list of all apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    public void askAccessDrawMiui(Activity activity) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.putExtra("extra_pkgname", activity.getPackageName());
        // resolveActivity returns null when no installed activity handles the vendor action. In
        // that case the platform page is opened, so startActivity is never called with an
        // unresolvable intent.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            askAccessDraw(activity);
        }
    }
}
