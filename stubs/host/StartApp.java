package host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import message.os11.phone8.free.R;
import message.os11.phone8.free.activity.MainActivity;
import message.os11.phone8.free.activity.PermissionActivity;
import message.os11.phone8.free.activity.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the app on the host as the launcher would, from SplashActivity (through
 * PermissionActivity on a first run) to MainActivity, prints the inbox rows the screen shows and
 * writes the screen to target/screen.png. Seed: -Dseed=/path/file, else stubs/host/seed.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void start() throws Exception {
        String seed = System.getProperty("seed");
        if (seed == null || seed.isEmpty()) {
            Host.start();
        } else {
            Host.start(new InputStreamReader(new java.io.FileInputStream(seed), "UTF-8"));
        }

        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next.getComponent().getClassName().equals(PermissionActivity.class.getName())) {
            // First run: the user allows what PermissionActivity asks for.
            System.out.println("First run: through PermissionActivity");
            Activity permission = Robolectric.buildActivity(PermissionActivity.class, next).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(permission).getLastRequestedPermission();
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                // No dialog is shown: each requested permission is answered by its current grant,
                // so one that Host granted comes back granted, where Android would ask the user.
                results[i] = permission.checkSelfPermission(request.requestedPermissions[i]) == PackageManager.PERMISSION_GRANTED
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            permission.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        RecyclerView inbox = null;
        // Polls for up to 15 seconds, idling the main looper every 50 ms, until the first inbox
        // row has a sender view; if it never does, the printout below may list no rows.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            inbox = (RecyclerView) main.findViewById(R.id.rv_sms);
            if (inbox != null && inbox.getChildCount() > 0 && inbox.getChildAt(0).findViewById(R.id.tv_sender) != null) break;
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Inbox (" + (inbox == null || inbox.getAdapter() == null ? 0 : inbox.getAdapter().getItemCount()) + " rows loaded):");
        for (int i = 0; inbox != null && i < inbox.getChildCount(); i++) {
            View row = inbox.getChildAt(i);
            TextView sender = (TextView) row.findViewById(R.id.tv_sender);
            TextView content = (TextView) row.findViewById(R.id.tv_message_content);
            TextView time = (TextView) row.findViewById(R.id.tv_receive_time);
            if (sender == null || content == null || time == null) continue;
            Typeface face = content.getTypeface();
            System.out.println("  " + sender.getText() + " | " + content.getText() + " | " + time.getText()
                    + " | " + (face != null && face.isBold() ? "unread" : "read"));
        }

        View decor = main.getWindow().getDecorView();
        // 1080 by 1920 pixels is the config's 360 by 640 dp screen at xxhdpi's factor of 3.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
