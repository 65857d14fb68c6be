/*
 * Feeds SMS_DELIVER broadcasts, built from hand-made PDUs, into the app under Robolectric and
 * checks what follows. Three results are checked: the row written to the SMS inbox provider, the
 * notification posted through NotificationManager with its inflated custom view, and the open
 * inbox list. deliver() wraps pdu() in the intent and flushes the main looper, so the receiver has
 * run before any assertion. notifications() and shown() read back what was posted. Per-contact
 * do-not-disturb is set in Realm, and the sound and vibration switches in ContextSessionData,
 * before a delivery.
 */
package message.os11.phone8.free;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import io.realm.Realm;
import message.os11.phone8.free.activity.MainActivity;
import message.os11.phone8.free.entity.ContactEntity;
import message.os11.phone8.free.fragment.setting.MySettingFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An SMS delivered by the radio to IncomingSmsReceiver. */
public class IncomingTest extends AppTest {

    /** A 3GPP SMS-DELIVER PDU from this number with this text (UCS-2), as the radio hands it over. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);                  // no SMSC address
        out.write(0x04);                  // SMS-DELIVER, no more messages
        // The address length counts digits, not bytes.
        out.write(from.length());
        out.write(0x81);                  // unknown type of number, ISDN plan
        // Digits are packed two per byte with the second digit in the high nibble, so an odd count
        // is padded with F. For 5550104 the padded string 5550104F yields the bytes 0x55, 0x05,
        // 0x01 and 0xF4.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0x00);                  // protocol id
        out.write(0x08);                  // UCS-2
        byte[] stamp = {0x52, 0x10, 0x10, 0x21, 0x43, 0x00, 0x00};
        out.write(stamp, 0, stamp.length);
        // The UCS-2 body is written as big-endian UTF-16. Its length byte holds the byte count,
        // for example 32 for the 16 characters of "Dinner at eight?". ByteArrayOutputStream.write
        // keeps only the low eight bits, so bodies must stay within 255 bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /** Broadcasts SMS_DELIVER as Android does for the default SMS app, and runs the main looper. */
    static void deliver(String from, String text) {
        Intent intent = new Intent("android.provider.Telephony.SMS_DELIVER");
        // pdus is an array with one byte array per message part, and format tells the receiver how
        // to parse them.
        intent.putExtra("pdus", new Object[]{pdu(from, text)});
        intent.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Notification> notifications() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The notification's own view, inflated as the status bar does. */
    static View shown(Notification notification) {
        Application app = RuntimeEnvironment.getApplication();
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private static int stored(String body) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://sms/inbox"), null, "body=? AND address=?", new String[]{body, "5550104"}, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void incomingSmsIsStoredNotifiedAndShownInTheOpenInbox() throws Exception {
        MainActivity main = startMain();
        deliver("5550104", "Dinner at eight?");

        final RecyclerView inbox = (RecyclerView) main.findViewById(R.id.rv_sms);
        // The new message must appear in the list's first child, meaning its thread has moved to
        // the top.
        waitUntil(() -> ((TextView) inbox.getChildAt(0).findViewById(R.id.tv_message_content))
                .getText().toString().equals("Dinner at eight?"));
        assertEquals(1, stored("Dinner at eight?"));
        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        View view = shown(posted.get(0));
        // The title shows the contact name stored for 5550104, not the number.
        assertEquals("Dan Evans", ((TextView) view.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Dinner at eight?", ((TextView) view.findViewById(R.id.tv_body)).getText().toString());
        // With default settings, the sound is the first entry of MySettingFragment.SOUND_TYPE as
        // an android.resource URI in the app's package, and a vibration pattern is set.
        assertEquals("android.resource://" + main.getPackageName() + "/" + MySettingFragment.SOUND_TYPE[0],
                String.valueOf(posted.get(0).sound));
        assertNotNull(posted.get(0).vibrate);
    }

    @Test
    public void doNotDisturbSilencesTheNumberAndSoundVibrateOffPostQuietly() throws Exception {
        // MyProfileDetailFragment's do-not-disturb switch stores the number this way.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        ContactEntity contact = realm.createObject(ContactEntity.class);
        contact.realmSet$phoneNumber("5550104");
        contact.realmSet$phoneName("Dan Evans");
        contact.realmSet$isDND(true);
        realm.commitTransaction();
        deliver("5550104", "Quiet please");
        assertEquals(1, stored("Quiet please"));
        // The message is still stored, but nothing is posted for a do-not-disturb number.
        assertTrue(notifications().isEmpty());

        // Sound and vibration are switched off and the do-not-disturb entry is removed. The next
        // notification is then posted with neither.
        ContextSessionData.getInstance().soundOn = false;
        ContextSessionData.getInstance().vibrateOn = false;
        realm.beginTransaction();
        contact.deleteFromRealm();
        realm.commitTransaction();
        deliver("5550104", "Silent one");
        assertEquals(1, notifications().size());
        assertNull(notifications().get(0).sound);
        assertNull(notifications().get(0).vibrate);
    }

    @Test
    public void whileAnotherAppIsTheDefaultTheSmsIsNotStoredButStillNotified() throws Exception {
        // Making another package the default SMS app is what decides whether the app writes the
        // message to the provider.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        deliver("5550104", "Dinner at eight?");
        assertEquals(0, stored("Dinner at eight?"));
        assertEquals(1, notifications().size());
    }

}
