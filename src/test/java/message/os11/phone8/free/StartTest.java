/*
 * Robolectric tests drive the app from its splash screen. On the first launch the splash screen
 * starts PermissionActivity, which requests the SMS and contacts permissions. Once all of them are
 * granted, it starts MainActivity, which shows the status bar colour from the default theme asset,
 * and a later splash launch goes straight to MainActivity. The other tests check that MainActivity
 * holds one bound service connection and releases it on destroy. They also check that pressing
 * send while another package is the default SMS app asks to change the default and sends nothing.
 */
package message.os11.phone8.free;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import message.os11.phone8.free.activity.MainActivity;
import message.os11.phone8.free.activity.PermissionActivity;
import message.os11.phone8.free.activity.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start from the launcher, and sending while another app is the default SMS app. */
public class StartTest extends AppTest {
    /**
     * Every test reads started intents and bound connections from this application's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunAsksPermissionsThenInboxLaterRunsGoStraightToInbox() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // getNextStartedActivity removes the intent it returns, so each call sees the next start
        // in order.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), next.getComponent().getClassName());

        Activity permission = Robolectric.buildActivity(PermissionActivity.class, next).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permission).getLastRequestedPermission();
        // containsAll rather than equality, so requesting extra permissions does not fail the
        // test.
        List<String> asked = Arrays.asList(request.requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS)));
        // The grant array is sized to the request, so every requested permission reports granted,
        // including any beyond the four checked above.
        int[] granted = new int[asked.size()];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        permission.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        InputStream in = app.getAssets().open("theme/default/style_imessage.json");
        // The \A delimiter matches only at the start of input, so next() returns the whole asset
        // as one token.
        String theme = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // The expected colour is parsed from the asset's status_bar entry, so the assertion
        // follows the theme file rather than a fixed number.
        assertEquals(Color.parseColor(new JSONObject(theme).getString("status_bar")), main.getWindow().getStatusBarColor());

        // A second splash start within the same test sees whatever state the granted run left, and
        // must skip the permission screen.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainUnbindsTheReplyServiceWhenDestroyed() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Exactly one connection is expected after setup, so any additional bind during
        // MainActivity's startup breaks this count.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // The lifecycle is walked in order down to destroy, and the list must be empty afterwards,
        // so the connection is unbound by then.
        main.pause().stop().destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void sendingWhileNotDefaultAsksToBecomeDefaultAndSendsNothing() throws Exception {
        final MainActivity main = startMain();
        // From here another package is the default SMS app, which is the condition the send path
        // must detect.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.othersms");
        RecyclerView inbox = (RecyclerView) main.findViewById(R.id.rv_sms);
        // Opens the first conversation; the inbox must hold at least one row, or getChildAt(0)
        // gives null.
        inbox.getChildAt(0).performClick();
        // The fragment and its view may be created after the click returns, so the test waits
        // until the fragment exists and its view is built.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = main.getSupportFragmentManager().findFragmentByTag(MainActivity.MESSAGE_DETAIL_FRAGMENT);
                return f != null && f.getView() != null;
            }
        });
        View detail = main.getSupportFragmentManager().findFragmentByTag(MainActivity.MESSAGE_DETAIL_FRAGMENT).getView();
        ((EditText) detail.findViewById(R.id.edt_message_input)).setText("Hello");
        while (shadowOf(app).getNextStartedActivity() != null) ;
        detail.findViewById(R.id.imv_send_btn).performClick();

        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.getAction());
        assertEquals(app.getPackageName(), ask.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        // Null last-sent parameters mean the shadow SmsManager recorded no text send.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }
}
