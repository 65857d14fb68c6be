/*
 * Drives a notification's reply button end to end under Robolectric. For an SMS, the reply sheet
 * shows the message, and the typed text goes out through SmsManager as a multipart send. For a
 * notification that NotifService mirrors from another messenger, the text comes back as
 * RemoteInput results in that messenger's reply broadcast. When the reply intent is cancelled, the
 * sheet and the notification stay and a "Failed!" toast appears. Without overlay permission, the
 * tap goes through PermissionActivity before any sheet shows. Every tap and send is followed by
 * idling the main looper, so work posted by click handlers has finished before the assertions run.
 */
package message.os11.phone8.free;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import message.os11.phone8.free.activity.PermissionActivity;
import message.os11.phone8.free.service.NotifService;

import static message.os11.phone8.free.IncomingTest.deliver;
import static message.os11.phone8.free.IncomingTest.notifications;
import static message.os11.phone8.free.IncomingTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reply button of an SMS notification (HeadlessSmsSendService, running since
 * Host.start) and of a notification mirrored from another messenger (NotifService).
 */
public class ReplyTest extends AppTest {

    /**
     * The Robolectric application, used here for preferences, pending intents, the notification
     * manager, and the shadow's record of broadcasts and started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Taps the notification's reply button as the status bar does. */
    private static void tapReply(Notification notification) {
        // Clicks the reply view inside the notification's rendered layout, as obtained through
        // shown.
        shown(notification).findViewById(R.id.tv_reply).performClick();
        // Idling runs whatever the click posted, so the caller can look for the sheet or for a
        // started activity straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** In the reply sheet: send with the field empty (the error line shows), then type the text and send. */
    private static void answer(Dialog sheet, String text) {
        // The first send happens with an empty field, so every caller also checks that empty input
        // only reveals the error line.
        sheet.findViewById(R.id.im_send).performClick();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.tv_err).getVisibility());
        ((EditText) sheet.findViewById(R.id.edt)).setText(text);
        // The second send carries the typed text.
        sheet.findViewById(R.id.im_send).performClick();
        // Idling lets the send and the sheet's dismissal run before the caller checks for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts NotifService with WhatsApp enabled as AppsFragment saves it, and posts a WhatsApp
     * message whose reply action (a RemoteInput) broadcasts "com.whatsapp.REPLY". Returns the
     * mirrored notification.
     */
    private Notification mirrorWhatsApp() {
        // Package names, each followed by a pipe, are the enabled messengers under apps_fillter.
        // The value is committed synchronously before the service is built.
        app.getSharedPreferences("notif", 0).edit().putString("apps_fillter", "com.whatsapp|").commit();
        NotifService service = Robolectric.buildService(NotifService.class).create().get();
        // Request code 0 and the action are what the cancelled-intent test later matches with
        // FLAG_NO_CREATE, so the two must stay identical.
        PendingIntent replyIntent = PendingIntent.getBroadcast(app, 0, new Intent("com.whatsapp.REPLY"), 0);
        // The key reply_text is the key under which the typed reply is read back from the
        // broadcast.
        NotificationCompat.Action reply = new NotificationCompat.Action.Builder(0, "Reply", replyIntent)
                .addRemoteInput(new RemoteInput.Builder("reply_text").setLabel("Reply").build()).build();
        // The reply action is attached both directly and through WearableExtender, so the message
        // carries it in both places.
        Notification message = new NotificationCompat.Builder(app)
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle("Eva").setContentText("Coffee later?")
                .addAction(reply)
                .extend(new NotificationCompat.WearableExtender().addAction(reply))
                .build();
        // The mirrored notification is looked up below by the hash of this notification's key,
        // which is derived from these constructor fields.
        StatusBarNotification sbn = new StatusBarNotification("com.whatsapp", "com.whatsapp", 7, null, 10123, 0, 0,
                message, Process.myUserHandle(), System.currentTimeMillis());
        service.onNotificationPosted(sbn);
        // Reads the mirrored notification from the shadow NotificationManager under the id
        // sbn.getKey().hashCode(). The result is null if nothing was posted under that id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(sbn.getKey().hashCode());
    }

    @Test
    public void quickReplyToAnSmsSendsTheTypedText() throws Exception {
        // With overlay drawing allowed, the tap opens the sheet directly instead of going through
        // PermissionActivity.
        ShadowSettings.setCanDrawOverlays(true);
        deliver("5550104", "Dinner at eight?");
        tapReply(notifications().get(0));

        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Dan Evans", ((TextView) sheet.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Dinner at eight?", ((TextView) sheet.findViewById(R.id.tv_text)).getText().toString());
        answer(sheet, "Sure, see you");
        final ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        // Polls for the send instead of asserting at once, so the check does not depend on when
        // the send runs.
        waitUntil(() -> radio.getLastSentMultipartTextMessageParams() != null);
        assertEquals("5550104", radio.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // A single-element parts list shows that the short reply went out as one part.
        assertEquals("[Sure, see you]", radio.getLastSentMultipartTextMessageParams().getParts().toString());
        assertFalse(sheet.isShowing());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void replyToAnotherMessengerFiresItsRemoteInput() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Notification mirrored = mirrorWhatsApp();
        assertEquals("Eva", ((TextView) shown(mirrored).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Coffee later?", ((TextView) shown(mirrored).findViewById(R.id.tv_body)).getText().toString());
        tapReply(mirrored);

        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Coffee later?", ((TextView) sheet.findViewById(R.id.tv_text)).getText().toString());
        answer(sheet, "On my way");
        Intent sent = null;
        // No break, so the last matching broadcast wins: if several reply broadcasts were sent,
        // the newest is checked. If none was sent, sent stays null and the next assertion fails.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.whatsapp.REPLY".equals(i.getAction())) sent = i;
        }
        // RemoteInput.getResultsFromIntent reads the results bundle that filling in the
        // RemoteInput adds to the fired intent.
        assertEquals("On my way", RemoteInput.getResultsFromIntent(sent).getCharSequence("reply_text").toString());
        assertFalse(sheet.isShowing());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aCancelledReplyIntentKeepsTheSheetAndTheNotificationAndSaysItFailed() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Notification mirrored = mirrorWhatsApp();
        // FLAG_NO_CREATE returns the existing PendingIntent with the same action and request code,
        // which is the one the mirrored notification holds. Cancelling it makes the reply's send
        // fail.
        PendingIntent.getBroadcast(app, 0, new Intent("com.whatsapp.REPLY"), PendingIntent.FLAG_NO_CREATE).cancel();
        tapReply(mirrored);

        Dialog sheet = ShadowDialog.getLatestDialog();
        answer(sheet, "On my way");
        // After the failure, the sheet stays open and the notification stays posted, so the user
        // can retry.
        assertEquals("Failed!", ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isShowing());
        assertEquals(1, notifications().size());
    }

    /** Opens PermissionActivity as asked, taps "Go", grants the overlay setting it opens and comes back. */
    private void grantThrough(Intent asked) {
        // The tap must have started PermissionActivity, rather than showing a sheet.
        assertEquals(PermissionActivity.class.getName(), asked.getComponent().getClassName());
        ActivityController<PermissionActivity> permission = Robolectric.buildActivity(PermissionActivity.class, asked).setup();
        // The positive button of PermissionActivity's alert dialog is the "Go" button that leads
        // to the system overlay setting.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings intent is read from the activity that started it, not from the application.
        Intent setting = shadowOf(permission.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, setting.getAction());
        // The setting screen is opened for this package through a package: URI.
        assertEquals("package:" + app.getPackageName(), setting.getDataString());
        // The permission is granted before coming back, so the returning activity finds it
        // allowed.
        ShadowSettings.setCanDrawOverlays(true);
        // Pause, stop and restart reproduce returning from the settings screen. Idling then lets
        // the sheet appear.
        permission.pause().stop().restart();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Text line of the most recently created dialog, which is the reply sheet after a grant.
     */
    private static String sheetText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_text)).getText().toString();
    }

    @Test
    public void withoutOverlayPermissionPermissionActivityAsksForItThenTheSheetShows() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        deliver("5550104", "Dinner at eight?");
        tapReply(notifications().get(0));
        // Without the permission, no dialog exists yet; the tap only started an activity.
        assertNull(ShadowDialog.getLatestDialog());
        grantThrough(shadowOf(app).getNextStartedActivity());
        assertEquals("Dinner at eight?", sheetText());

        // Revoking the permission again makes the mirrored-notification half take the same
        // permission route.
        ShadowSettings.setCanDrawOverlays(false);
        tapReply(mirrorWhatsApp());
        grantThrough(shadowOf(app).getNextStartedActivity());
        assertEquals("Coffee later?", sheetText());
    }
}
