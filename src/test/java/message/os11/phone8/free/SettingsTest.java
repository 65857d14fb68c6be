/*
 * Exercises the settings side of the app through MainActivity under Robolectric. This covers the
 * contact details screen opened from a conversation (call, edit or create contact, and Do Not
 * Disturb for one number or for a group), the settings page switches and sound picker, themes,
 * bubble colours, the chat background from the gallery, library or camera, and the list of
 * messengers whose notifications are mirrored. Helpers navigate by tapping views, idling the main
 * looper after each tap, and waiting until the fragment with a given tag has a view. Results are
 * checked in the gambi.imessage_sound.pref and notif preferences, in Realm, in notifications
 * counted after a simulated SMS delivery, and in intents recorded by the shadow application. The
 * last test covers ContextSessionData, whose state is written by overwritePrefData and read back
 * by a new instance.
 */
package message.os11.phone8.free;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import message.os11.phone8.free.activity.MainActivity;
import message.os11.phone8.free.entity.ContactEntity;
import message.os11.phone8.free.entity.ItemThreadMessage;
import message.os11.phone8.free.fragment.MyProfileDetailFragment;
import message.os11.phone8.free.fragment.setting.AppsFragment;
import message.os11.phone8.free.service.NotifService;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contact details and Do Not Disturb, settings, themes, bubble colours, chat background, messenger list. */
public class SettingsTest extends AppTest {
    /**
     * Shared application context used for preferences, the content resolver, the package manager
     * and the shadow's intent records.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The private preferences file that holds the sound, theme, bubble, background and Apps
     * settings asserted below.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("gambi.imessage_sound.pref", Context.MODE_PRIVATE);
    }

    private static void tap(View v) {
        // Every tap is followed by idling, so click handlers, fragment transactions and preference
        // writes posted to the main looper are done before the next step.
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean isOn(View switchView) {
        // A switch counts as on only when its ImageView's drawable was created from
        // R.drawable.switch_on. Any other resource, or none, counts as off.
        return shadowOf(((ImageView) switchView).getDrawable()).getCreatedFromResId() == R.drawable.switch_on;
    }

    private static void confirm(int button) {
        // Casts the latest dialog to the support library AlertDialog, so it works only when that
        // is the kind of dialog most recently shown.
        tap(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
    }

    /** The view of the fragment with this tag, once it is shown. */
    private static View screen(MainActivity main, String tag) throws Exception {
        // The fragment may be added by a transaction that has not yet run, so the wait continues
        // until the fragment exists and its view has been created.
        waitUntil(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static View settings(MainActivity main) throws Exception {
        tap(main.findViewById(R.id.imv_setting));
        return screen(main, "SettingFragment");
    }

    /** Taps the inbox row of this sender and returns the conversation once its messages show. */
    private static View conversation(MainActivity main, String sender) throws Exception {
        // Only rows currently laid out are searched, so the sender must be visible without
        // scrolling.
        RecyclerView inbox = (RecyclerView) main.findViewById(R.id.rv_sms);
        for (int i = 0; i < inbox.getChildCount(); i++) {
            // No break: every visible row whose sender matches is tapped.
            if (text(inbox.getChildAt(i), R.id.tv_sender).equals(sender)) tap(inbox.getChildAt(i));
        }
        View v = screen(main, MainActivity.MESSAGE_DETAIL_FRAGMENT);
        // Waits until the message list has at least one row, so callers can read bubbles and the
        // toolbar.
        waitUntil(() -> ((RecyclerView) v.findViewById(R.id.rv_message_detail)).getChildCount() > 0);
        return v;
    }

    private static View profile(MainActivity main, String sender) throws Exception {
        conversation(main, sender);
        // The info button sits in the conversation's toolbar, so a conversation must be open
        // first.
        tap(main.findViewById(R.id.message_detail_toolbar).findViewById(R.id.imv_info));
        return screen(main, "ProfileDetailFragment");
    }

    /** Delivers an SMS from this number as Android does and returns how many notifications it posted. */
    private int deliverSms(String from) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream(); // GSM SMS-DELIVER, UCS-2 body
        pdu.write(0);
        pdu.write(4);
        pdu.write(from.length());
        pdu.write(0x81);
        // Packs the digits two per byte, with the second digit in the high nibble. An odd count
        // pads the last high nibble with 0xF; for example, 5550199 gives 0x55, 0x05, 0x91, 0xF9.
        for (int i = 0; i < from.length(); i += 2) {
            pdu.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF) << 4 | (from.charAt(i) - '0'));
        }
        byte[] body = "Are you there?".getBytes(StandardCharsets.UTF_16BE);
        // The last of these ten bytes is the body's byte count. The 14 characters in UTF-16BE give
        // 28.
        pdu.write(new byte[]{0, 8, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0, (byte) body.length}, 0, 10);
        pdu.write(body, 0, body.length);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears earlier notifications, so the returned count covers only this delivery.
        nm.cancelAll();
        // Sent as the SMS_DELIVER broadcast, with a pdus array of one PDU and the 3gpp format
        // extra.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(nm).getAllNotifications().size();
    }

    @Test
    public void contactDetailsNameTheRecipientsCallAndEditTheContact() throws Exception {
        MainActivity main = startMain();
        // A group conversation: its details name every recipient on one line.
        View p = profile(main, "Ben Carter & Chloe Dunn");
        assertEquals("Ben Carter & Chloe Dunn", text(p, R.id.tv_name));

        tap(p.findViewById(R.id.imv_call));
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes straight to ACTION_CALL with a tel: URI, since CALL_PHONE is not denied in
        // this test.
        assertEquals("tel:5550102", call.getDataString());

        tap(p.findViewById(R.id.ll_info));
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, edit.getType());
        // The edit intent targets the contact through a lookup URI, so only the prefix is checked.
        assertTrue(edit.getDataString().startsWith(ContactsContract.Contacts.CONTENT_LOOKUP_URI.toString()));

        tap(p.findViewById(R.id.imv_done));
        // Done removes the details fragment from the manager.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ProfileDetailFragment"));
    }

    // Contact details: an unknown number gets "create contact"; without CALL_PHONE the call asks for it.
    @Test
    public void unknownNumberCreatesContactAndCallWithoutPermissionAsksForIt() throws Exception {
        // Denying CALL_PHONE before MainActivity starts makes the call button request it instead
        // of dialling.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        MainActivity main = startMain();
        View p = profile(main, "5550199");
        tap(p.findViewById(R.id.imv_call));
        // The runtime permission request shows up as a started activity with the system's request
        // action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        tap(p.findViewById(R.id.ll_info));
        Intent add = shadowOf(app).getNextStartedActivity();
        // A number with no contact offers show-or-create, with EXTRA_FORCE_CREATE set to true, so
        // the create form opens.
        assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, add.getAction());
        assertEquals("tel:5550199", add.getDataString());
        assertTrue(add.getBooleanExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, false));
    }

    // Contact details: Do Not Disturb on is stored, shown again by a new screen and silences that number's
    // SMS only; off restores its notifications.
    @Test
    public void doNotDisturbOnSilencesTheNumberAndOffRestoresIt() throws Exception {
        MainActivity main = startMain();
        View p = profile(main, "5550199");
        assertFalse(isOn(p.findViewById(R.id.imv_do_not_disturb)));
        tap(p.findViewById(R.id.ll_do_not_disturb));
        assertTrue(isOn(p.findViewById(R.id.imv_do_not_disturb)));

        // Closing and reopening the details builds a new fragment, which must read the switch from
        // storage rather than keep it in memory.
        tap(p.findViewById(R.id.imv_done));
        tap(main.findViewById(R.id.message_detail_toolbar).findViewById(R.id.imv_info));
        p = screen(main, "ProfileDetailFragment");
        assertTrue(isOn(p.findViewById(R.id.imv_do_not_disturb)));
        // The silenced number posts no notification, while another number still posts one.
        assertEquals(0, deliverSms("5550199"));
        assertEquals(1, deliverSms("5550101"));

        tap(p.findViewById(R.id.ll_do_not_disturb));
        assertFalse(isOn(p.findViewById(R.id.imv_do_not_disturb)));
        // Turning the switch off restores notifications for that number.
        assertEquals(1, deliverSms("5550199"));
    }

    // Contact details: in a group, off clears Do Not Disturb for every number, so on again stores each once.
    @Test
    public void groupDoNotDisturbOffClearsEveryNumber() throws Exception {
        View p = profile(startMain(), "Ben Carter & Chloe Dunn");
        tap(p.findViewById(R.id.ll_do_not_disturb));
        // In a group, the switch covers each recipient number, so this member is silenced too.
        assertEquals(0, deliverSms("5550103"));
        tap(p.findViewById(R.id.ll_do_not_disturb));
        assertEquals(1, deliverSms("5550103"));
        tap(p.findViewById(R.id.ll_do_not_disturb));
        // After on, off and on, exactly one Realm row exists for this number. Off must remove the
        // stored entries so the next on does not add a duplicate.
        assertEquals(1, Realm.getDefaultInstance().where(ContactEntity.class).equalTo("phoneNumber", "5550103").findAll().size());
    }

    // Contact details: a contact deleted while its details are open has no editor to open.
    @Test
    public void editRowOfAContactDeletedMeanwhileOpensNothing() throws Exception {
        View p = profile(startMain(), "Anna Berg");
        // Deletes the contact through the content resolver while its details are still open.
        app.getContentResolver().delete(Uri.parse("content://com.android.contacts/contacts"), "number=?", new String[]{"5550101"});
        // Clearing the recorded starts makes the null check mean that the tap itself started
        // nothing.
        shadowOf(app).clearNextStartedActivities();
        tap(p.findViewById(R.id.ll_info));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // Contact details: the details screen is drawn again when the system recreates it.
    @Test
    public void contactDetailsComeBackAfterRecreation() throws Exception {
        // The third conversation in MainActivity's list is the group that the name assertion below
        // expects.
        ItemThreadMessage group = startMain().arrConversation.get(2);
        // A bare FragmentActivity hosts the fragment alone, so recreate must rebuild the details
        // from the fragment's saved state and arguments.
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        c.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, MyProfileDetailFragment.newInstance(group), "p").commitNow();
        View p = c.recreate().get().getSupportFragmentManager().findFragmentByTag("p").getView();
        assertEquals("Ben Carter & Chloe Dunn", text(p, R.id.tv_name));
    }

    @Test
    public void settingsSwitchesSoundPickerResetAndDone() throws Exception {
        // Any source gets empty media info, so shadow MediaPlayers can be prepared and started
        // without real audio. The listener keeps the shadows in creation order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity main = startMain();
        View s = settings(main);
        tap(s.findViewById(R.id.ll_sound));
        tap(s.findViewById(R.id.ll_vibrate));
        assertFalse(isOn(s.findViewById(R.id.imv_sound)) || isOn(s.findViewById(R.id.imv_vibrate)));
        assertFalse(prefs().getBoolean("soundOn", true) || prefs().getBoolean("vibrateOn", true));

        tap(s.findViewById(R.id.ll_sound_type));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Choosing an item plays its preview at once. The first player created is that preview,
        // and its source is the chosen sound's raw resource.
        shadowOf(picker).clickOnItem(6);
        assertEquals("Fiyya", picker.getListView().getItemAtPosition(6));
        assertEquals(R.raw.fiyya_sound, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Only the positive button stores the chosen index and updates the current-sound label.
        tap(picker.getButton(BUTTON_POSITIVE));
        assertEquals(6, prefs().getInt("soundIndex", 0));
        assertEquals("Fiyya", text(s, R.id.tv_current_sound));

        // Reset turns sound and vibrate back on, and returns to index 0, whose label is the first
        // sound's name.
        tap(s.findViewById(R.id.ll_reset_to_default));
        assertEquals("Reset to default successfully ..", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("soundOn", false) && prefs().getBoolean("vibrateOn", false));
        assertEquals(0, prefs().getInt("soundIndex", -1));
        assertEquals("Bang Bang", text(s, R.id.tv_current_sound));

        tap(s.findViewById(R.id.tv_done));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("SettingFragment"));
    }

    @Test
    public void backOnASettingsPageThenDoneShowsTheInboxAgain() throws Exception {
        MainActivity main = startMain();
        View s = settings(main);
        tap(s.findViewById(R.id.ll_theme));
        screen(main, "ThemeFragment");
        main.onBackPressed();
        // Idling for a second lets delayed posts, such as the back navigation's transition, finish
        // before Done is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(s.findViewById(R.id.tv_done));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After going back and then pressing Done, the inbox toolbar and list must be visible
        // again, with no conversation toolbar.
        assertTrue(main.findViewById(R.id.inbox_toolbar).isShown());
        assertFalse(main.findViewById(R.id.message_detail_toolbar).isShown());
        assertTrue(main.findViewById(R.id.rv_sms).isShown());
    }

    // Themes, with the rule that a theme switch overwrites the bubble colours and saves them.
    @Test
    public void themeConfirmedIsStoredAndMainRestartsInItsColours() throws Exception {
        MainActivity main = startMain();
        tap(settings(main).findViewById(R.id.ll_theme));
        RecyclerView grid = (RecyclerView) screen(main, "ThemeFragment").findViewById(R.id.rv_theme);
        // Seven themes are offered, and the first row shows the check mark before any pick.
        assertEquals(7, grid.getAdapter().getItemCount());
        ImageView checked = (ImageView) grid.getChildAt(0).findViewById(R.id.imv_checked);
        assertEquals(R.drawable.ic_checked, shadowOf(checked.getDrawable()).getCreatedFromResId());

        // Tapping a theme only asks. The theme is stored only once the dialog is confirmed.
        tap(grid.getChildAt(1));
        confirm(BUTTON_POSITIVE);
        assertEquals("theme/black/", prefs().getString("theme_path", null));
        // Switching themes also overwrites both bubble colours in preferences with that theme's
        // values.
        assertEquals(Color.parseColor("#0a84ff"), prefs().getInt("bubble_right_bg_color", 0));
        assertEquals(Color.parseColor("#3a3a3c"), prefs().getInt("bubble_left_bg_color", 0));
        // Applying the theme finishes MainActivity and starts it again with
        // FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue(main.isFinishing());

        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Builds the restarted activity from the recorded intent, so it reads the stored theme
        // when created.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(Color.BLACK, again.getWindow().getStatusBarColor());
        TextView title = (TextView) again.findViewById(R.id.inbox_toolbar).findViewById(R.id.tv_title);
        assertEquals(Color.WHITE, title.getCurrentTextColor());
    }

    @Test
    public void bubbleColourPickedIsStoredShownAndResetToDefault() throws Exception {
        MainActivity main = startMain();
        tap(settings(main).findViewById(R.id.ll_bubble));
        View b = screen(main, "ChangeBubbleColorFragment");
        tap(b.findViewById(R.id.ll_right_bubble));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The picker's custom view holds one group whose children are a swatch followed by the
        // red, green and blue seek bars.
        ViewGroup bars = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0); // swatch, R, G, B
        ((SeekBar) bars.getChildAt(1)).setProgress(0x12);
        ((SeekBar) bars.getChildAt(2)).setProgress(0x34);
        ((SeekBar) bars.getChildAt(3)).setProgress(0x56);
        tap(picker.getButton(BUTTON_POSITIVE));
        // Color.rgb(0x12, 0x34, 0x56) is 0xFF123456: each seek bar sets one channel and alpha is
        // full.
        int picked = Color.rgb(0x12, 0x34, 0x56);
        assertEquals(picked, prefs().getInt("bubble_right_bg_color", 0));
        // The preview bubble on the same screen shows the stored colour right away.
        assertEquals(picked, ((ColorDrawable) b.findViewById(R.id.right_bubble_view).getBackground()).getColor());

        // A fresh MainActivity must draw sent bubbles in the stored colour.
        RecyclerView rows = (RecyclerView) conversation(startMain(), "Anna Berg").findViewById(R.id.rv_message_detail);
        int sent = 0;
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Finds the sent message by its text. If no visible row matches, sent stays 0 and the
            // assertion fails.
            if (text(rows.getChildAt(i), R.id.message_content).startsWith("Yes, 12:30")) {
                View bubble = rows.getChildAt(i).findViewById(R.id.ll_message_container);
                // The bubble background is a GradientDrawable, whose colour is read as the
                // ColorStateList's default.
                sent = ((GradientDrawable) bubble.getBackground()).getColor().getDefaultColor();
            }
        }
        assertEquals(picked, sent);

        tap(b.findViewById(R.id.ll_reset_to_default));
        // Reset puts the right bubble back to its default colour in both the preferences and the
        // preview.
        assertEquals(Color.parseColor("#35c878"), prefs().getInt("bubble_right_bg_color", 0));
        assertEquals(Color.parseColor("#35c878"), ((ColorDrawable) b.findViewById(R.id.right_bubble_view).getBackground()).getColor());
    }

    private View background(MainActivity main) throws Exception {
        tap(settings(main).findViewById(R.id.ll_background));
        // The background screen is opened from ll_background and waited for under the tag
        // ChangeBubbleColorFragment.
        return screen(main, "ChangeBubbleColorFragment");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryPictureWithBlurRadiusIsBlurredBehindInboxAndConversation() throws Exception {
        File picture = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/beach.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 60 by 90 picture in one solid colour: blurring a uniform image keeps that colour,
            // so the exact value can be compared later.
            Bitmap photo = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
            photo.eraseColor(0xFF3366CC);
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity main = startMain();
        RecyclerView grid = (RecyclerView) background(main).findViewById(R.id.rv_gallery);
        // The gallery grid must list exactly the one picture written above.
        waitUntil(() -> grid.getChildCount() == 1);
        tap(grid.getChildAt(0));
        // Confirming the picked picture turns the custom background on and stores the file path.
        confirm(BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("customBackgroundOn", false));
        assertEquals(picture.getPath(), prefs().getString("backgroundImageUri", null));

        AlertDialog blur = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) blur.findViewById(R.id.sbBetVal)).setProgress(9);
        assertEquals("Blur Radius : 10", ((TextView) blur.findViewById(R.id.tvBetVal)).getText().toString());
        tap(blur.getButton(BUTTON_POSITIVE));
        assertEquals(10, prefs().getInt("blurRadius", 0));
        // Confirming the blur restarts MainActivity, so the next started activity is built to see
        // the result.
        assertTrue(main.isFinishing());

        MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The overlay image loads after setup, so the check waits for a drawable on both the inbox
        // and the conversation overlays.
        waitUntil(() -> ((ImageView) again.findViewById(R.id.fl_hover).findViewById(R.id.imv_overlay)).getDrawable() != null);
        View chat = conversation(again, "Anna Berg");
        waitUntil(() -> ((ImageView) chat.findViewById(R.id.imv_overlay)).getDrawable() != null);
        // The screen shows the picture in the empty top of the message list, not the theme colour.
        Bitmap screen = Bitmap.createBitmap(chat.getWidth(), chat.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the conversation into a bitmap. The middle pixel of row 2 lies in the empty top of
        // the message list, where the picture should show instead of the theme colour.
        chat.draw(new Canvas(screen));
        assertEquals(0xFF3366CC, screen.getPixel(chat.getWidth() / 2, 2));
    }

    // Chat background: a library pick can be put off with "Later"; the camera's picture is stored.
    @Test
    public void libraryPickCanWaitAndCameraPictureIsStored() throws Exception {
        MainActivity main = startMain();
        View bg = background(main);
        tap(bg.findViewById(R.id.ll_photo_library));
        // The library pick goes through a chooser, whose EXTRA_INTENT is the ACTION_OPEN_DOCUMENT
        // request for images.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent library = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, library.getAction());
        assertEquals("image/*", library.getType());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Choosing Later on the confirmation stores no picture: backgroundImageUri reads back as
        // "".
        confirm(BUTTON_NEGATIVE);
        assertEquals("", prefs().getString("backgroundImageUri", null));

        tap(bg.findViewById(R.id.ll_camera));
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera result carries no data intent, so the picture must come from a file the app
        // chose before starting the camera.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        confirm(BUTTON_POSITIVE);
        // After the first confirmation, a further alert dialog appears and is dismissed with its
        // negative button.
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE));
        String photo = prefs().getString("backgroundImageUri", "");
        // The stored URI is a file: URI under message_sound/Message in external storage.
        assertTrue(photo, photo.startsWith(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "message_sound/Message")).toString()));
        assertTrue(prefs().getBoolean("customBackgroundOn", false));
        // Storing the camera picture also restarts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // Chat background: the camera's picture is stored when the activity was recreated while the camera was open.
    @Test
    public void cameraPictureAfterRecreationIsStored() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        tap(background(c.get()).findViewById(R.id.ll_camera));
        // Keeps the request code, because the result is delivered to a new instance after
        // recreate.
        int request = shadowOf(c.get()).getNextStartedActivityForResult().requestCode;
        // The recreated activity must still accept the camera result and store the picture.
        shadowOf(c.recreate().get()).callOnActivityResult(request, Activity.RESULT_OK, null);
        confirm(BUTTON_POSITIVE);
        String photo = prefs().getString("backgroundImageUri", "");
        assertTrue(photo, photo.startsWith(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "message_sound/Message")).toString()));
    }

    // Chat background: the library's read grant is kept, so the picture still opens after a restart.
    @Test
    public void libraryPickKeepsItsReadGrant() throws Exception {
        MainActivity main = startMain();
        tap(background(main).findViewById(R.id.ll_photo_library));
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The result carries the read and persistable grant flags, as a document picker's result
        // does.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        // The pick must take a persistable permission on the URI, so the picture opens again after
        // a restart.
        assertEquals(picked, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    // Chat background: the on/off switch is stored; back restarts MainActivity only when it changed.
    @Test
    public void backgroundSwitchIsStoredAndBackRestartsOnlyAfterAChange() throws Exception {
        MainActivity main = startMain();
        View bg = background(main);
        tap(bg.findViewById(R.id.ll_background_enable));
        // The switch is saved to preferences as soon as it is tapped, not on leaving.
        assertTrue(isOn(bg.findViewById(R.id.imv_background_enable)));
        assertTrue(prefs().getBoolean("customBackgroundOn", false));
        tap(bg.findViewById(R.id.imv_back));
        // Leaving after a change restarts MainActivity.
        assertTrue(main.isFinishing());

        MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        tap(background(again).findViewById(R.id.imv_back));
        // Leaving without a change only closes the background screen.
        assertFalse(again.isFinishing());
        assertNull(again.getSupportFragmentManager().findFragmentByTag("ChangeBubbleColorFragment"));
    }

    private RecyclerView apps(MainActivity main, View settings) throws Exception {
        tap(settings.findViewById(R.id.ll_apps));
        RecyclerView list = (RecyclerView) screen(main, AppsFragment.APP_FRAGMENT).findViewById(R.id.rApps);
        // Rows are filled after the screen opens, so the helper waits for at least one child.
        waitUntil(() -> list.getChildCount() > 0);
        return list;
    }

    // Messenger list: supported messengers only; a switch turned off is saved and still off when the list is reopened.
    @Test
    public void messengerSwitchesAreSavedAndTheAppsSwitchStartsAndStopsNotifService() throws Exception {
        // Installs three packages; the list must show only the two supported messengers.
        for (String pkg : new String[]{"com.whatsapp", "com.viber.voip", "com.example.game"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            info.applicationInfo.nonLocalizedLabel = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        MainActivity main = startMain();
        View s = settings(main);
        RecyclerView list = apps(main, s);
        assertEquals(2, list.getAdapter().getItemCount());
        // Row order is not fixed, so the messenger's row index is found by its label.
        int whatsapp = text(list.getChildAt(0), R.id.tv_name_app).equals("com.whatsapp") ? 0 : 1;
        // Messengers start switched on.
        assertTrue(isOn(list.getChildAt(whatsapp).findViewById(R.id.imv_ss)));
        tap(list.getChildAt(whatsapp));
        // Turning one off leaves only the other package, still followed by its pipe.
        assertEquals("com.viber.voip|", app.getSharedPreferences("notif", Context.MODE_PRIVATE).getString("apps_fillter", null));

        tap(screen(main, AppsFragment.APP_FRAGMENT).findViewById(R.id.imv_back));
        // Reopening the list must read the switches back from preferences: the turned-off one
        // stays off and the other stays on.
        list = apps(main, s);
        assertFalse(isOn(list.getChildAt(whatsapp).findViewById(R.id.imv_ss)));
        assertTrue(isOn(list.getChildAt(1 - whatsapp).findViewById(R.id.imv_ss)));
        tap(screen(main, AppsFragment.APP_FRAGMENT).findViewById(R.id.imv_back));

        // Clearing the recorded services means the next started service comes from this tap.
        shadowOf(app).clearStartedServices();
        tap(s.findViewById(R.id.imv_app));
        assertTrue(isOn(s.findViewById(R.id.imv_app)) && prefs().getBoolean("appOn", false));
        // Turning Apps on opens the notification listener settings and starts NotifService.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(NotifService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        tap(s.findViewById(R.id.imv_app));
        assertFalse(prefs().getBoolean("appOn", true));
        // Turning Apps off stores false and stops NotifService.
        assertEquals(NotifService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    // Messenger list: a second tap on a row whose change still animates leaves the first tap's choice.
    @Test
    public void messengerRowTappedTwiceWhileItAnimatesKeepsTheFirstTap() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(info);
        MainActivity main = startMain();
        View row = apps(main, settings(main)).getChildAt(0);
        // The second tap comes while the first tap's change still animates, and must be ignored.
        tap(row);
        tap(row);
        // The first tap turned the only messenger off, so the saved filter lists no package.
        assertEquals("", app.getSharedPreferences("notif", Context.MODE_PRIVATE).getString("apps_fillter", null));
    }

    // ContextSessionData: a new session reads back the stored theme and background; reset
    // restores the theme and the Apps flag and keeps the background.
    @Test
    public void storedSettingsComeBackAndResetKeepsTheBackground() throws Exception {
        ContextSessionData s = ContextSessionData.getInstance();
        // Changing the theme also loads that theme's JSON and bubble colours into the session.
        s.changeTheme("theme/winter/");
        s.appOn = true;
        s.backgroundImageUri = "file:///sdcard/b.png";
        s.blurRadius = 7;
        // overwritePrefData writes the session to preferences, so a new instance built from the
        // app reads it back.
        s.overwritePrefData();

        ContextSessionData restarted = new ContextSessionData(app);
        assertEquals("#1565c0", restarted.jsonThemeFile.getString("status_bar"));
        assertEquals(Color.parseColor("#1e88e5"), restarted.bubble_right_bg_color);
        assertTrue(restarted.appOn);
        // Reset restores the default theme and turns Apps off, but leaves the background URI and
        // blur radius unchanged; it takes effect in storage only after overwritePrefData.
        restarted.resetToDefault();
        restarted.overwritePrefData();

        ContextSessionData reset = new ContextSessionData(app);
        assertEquals("theme/default/", reset.theme_path);
        assertFalse(reset.appOn);
        assertEquals("file:///sdcard/b.png", reset.backgroundImageUri);
        assertEquals(7, reset.blurRadius);
    }
}
