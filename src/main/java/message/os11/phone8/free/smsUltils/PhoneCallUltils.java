/*
 * Starts a direct phone call only when CALL_PHONE is granted, and otherwise throws a checked
 * exception, so every caller has to handle the missing grant. One way to handle it is
 * askPhoneCallPermission, which asks for the grant and tags the request with this class's request
 * code.
 */
package message.os11.phone8.free.smsUltils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PhoneCallUltils {
    public static final int PHONE_CALL_PERMISSION_REQUEST_CODE = 11334;

    public static void makePhoneCall(Context context, String number) throws NoPhoneCallPermissionException {
        // The grant is checked first because starting ACTION_CALL without CALL_PHONE makes
        // startActivity throw a SecurityException.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            throw new NoPhoneCallPermissionException();
        }
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        context.startActivity(intent);
    }

    public static void askPhoneCallPermission(Activity activity) {
        // The answer arrives in the activity's onRequestPermissionsResult with
        // PHONE_CALL_PERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, PHONE_CALL_PERMISSION_REQUEST_CODE);
    }

    /**
     * Thrown by makePhoneCall when CALL_PHONE is not granted.
     */
    public static class NoPhoneCallPermissionException extends Exception {
    }
}
