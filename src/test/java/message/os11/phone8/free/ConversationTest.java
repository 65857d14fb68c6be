package message.os11.phone8.free;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.Host;
import host.HostSmsManager;
import message.os11.phone8.free.activity.MainActivity;
import message.os11.phone8.free.custom.message_item.PreviewLinkView;
import message.os11.phone8.free.receiver.SmsSendStatusReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A conversation opened from the inbox, sending in it, its bubbles and sent statuses. */
public class ConversationTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * The shadow records the last multipart text handed to the default SmsManager, and sent()
     * reads it from here.
     */
    private final ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
    /**
     * Kept across calls to open, so a test can leave a conversation and reopen it in the same
     * activity.
     */
    private MainActivity main;
    private RecyclerView list;

    /** Taps the inbox row (0: Anna Berg, 2: the group Ben & Chloe) and waits until the thread lists its messages. */
    private void open(int row, final int messages) throws Exception {
        if (main == null) {
            main = startMain();
        }
        ((RecyclerView) main.findViewById(R.id.rv_sms)).getChildAt(row).performClick();
        waitUntil(() -> {
            // Read again on every poll because the detail fragment's RecyclerView may not exist
            // yet.
            list = main.findViewById(R.id.rv_message_detail);
            // At least the given number, since a thread can list more rows than the test asks for.
            return list != null && list.getChildCount() >= messages;
        });
    }

    /** The bubble at this adapter position (0 is the newest), scrolled into view. */
    private View bubble(int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // The scroll and idle before this line make the holder bound; for an off-screen position
        // findViewHolderForAdapterPosition would return null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void send(String text) {
        ((EditText) main.findViewById(R.id.edt_message_input)).setText(text);
        main.findViewById(R.id.imv_send_btn).performClick();
        // Idling runs the work the send click posted, so the bubble shows its first status.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the radio sent a text, and returns it. */
    private ShadowSmsManager.TextMultipartParams sent() throws Exception {
        waitUntil(() -> radio.getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams params = radio.getLastSentMultipartTextMessageParams();
        // Clearing the record makes the next sent() wait for a new send instead of returning this
        // one again.
        radio.clearLastSentMultipartTextMessageParams();
        return params;
    }

    /** Hands the send result to the app as Android does: through the sent intent the library gave the radio. */
    private void report(ShadowSmsManager.TextMultipartParams params, int resultCode) throws Exception {
        // Only the first part's intent is fired, since every text these tests send fits in one
        // part.
        params.getSentIntents().get(0).send(app, resultCode, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Cursor sms(String selection, String... args) {
        return resolver.query(Uri.parse("content://sms"), null, selection, args, null);
    }

    private int count(String selection, String... args) {
        Cursor c = sms(selection, args);
        int n = c.getCount();
        c.close();
        return n;
    }

    private Uri addMms(String box, long minutesAgo, String text) {
        ContentValues v = new ContentValues();
        v.put("thread_id", Host.threadOf("5550101"));
        // MMS dates are in seconds, unlike SMS dates in milliseconds: 60 minutes ago is now minus
        // 3600 seconds.
        v.put("date", System.currentTimeMillis() / 1000 - minutesAgo * 60);
        v.put("read", 1);
        // The box picks the folder, and the last segment of the returned uri is the new row's id,
        // which the MMS-sent test compares.
        Uri mms = resolver.insert(Uri.parse("content://mms/" + box), v);
        ContentValues part = new ContentValues();
        part.put("ct", "text/plain");
        part.put("text", text);
        // The body is stored as a separate text/plain part row under the message's part path.
        resolver.insert(Uri.withAppendedPath(mms, "part"), part);
        return mms;
    }

    @Test
    public void openingAnInboxRowListsTheThreadNewestAtTheBottomAndMarksItRead() throws Exception {
        addMms("inbox", 60, "Photo from the trip");
        // Three seeded texts plus the added MMS, which the bodies array puts second newest.
        open(0, 4);

        String[] bodies = {"Running ten minutes late, sorry!", "Photo from the trip", "Yes, 12:30 at the usual place.", "Are we still on for lunch?"};
        // Positions count from the newest, so index 0 is the latest message.
        for (int i = 0; i < bodies.length; i++) assertEquals(bodies[i], text(bubble(i), R.id.message_content));
        // The newest message sits at the bottom: position 0 lies below position 1.
        assertTrue(bubble(0).getTop() > bubble(1).getTop());
        // Opening marks the thread read, so no unread row with the newest body remains.
        assertEquals(0, count("read=0 AND body=?", bodies[0]));
        assertEquals("Anna Berg", text(main.findViewById(R.id.message_detail_toolbar), R.id.tv_sender));

        main.onBackPressed();
        // idleFor lets the back transition finish before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Back removes the detail fragment, hides its toolbar and shows the inbox list again.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(MainActivity.MESSAGE_DETAIL_FRAGMENT));
        assertEquals(View.GONE, main.findViewById(R.id.message_detail_toolbar).getVisibility());
        assertTrue(main.findViewById(R.id.rv_sms).isShown());
    }

    @Test
    public void typedTextIsSentAsAnSmsWhoseSentStatusTurnsItSended() throws Exception {
        open(0, 3);
        send("Hello there");
        // The bubble shows the pending status before any result is reported.
        assertEquals("Sending..", text(bubble(0), R.id.smsStatus));

        ShadowSmsManager.TextMultipartParams params = sent();
        assertEquals("5550101", params.getDestinationAddress());
        // A short text goes out as a single part to the thread's one number.
        assertEquals(Arrays.asList("Hello there"), params.getParts());

        // RESULT_OK sent through the intent is what changes the status to "Sended".
        report(params, Activity.RESULT_OK);
        assertEquals("Sended", text(bubble(0), R.id.smsStatus));
        assertEquals("Hello there", text(bubble(0), R.id.message_content));
    }

    @Test
    public void aFailedSmsShowsResendWhichSendsItAgainAndDeletesTheOldRow() throws Exception {
        open(0, 3);
        send("Hello there");
        report(sent(), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        // After the failure the row holds status 64, the Telephony failed status, and its id is
        // kept to check that the row is deleted.
        Cursor failed = sms("status=64 AND body=?", "Hello there");
        assertTrue(failed.moveToFirst());
        long oldId = failed.getLong(failed.getColumnIndex("_id"));
        failed.close();
        View resend = bubble(0).findViewById(R.id.imv_resend);
        assertTrue(resend.isShown());

        // Resend sends the same body again and deletes the failed row, so exactly one row with
        // this body remains, shown as pending and without the resend icon.
        resend.performClick();
        assertEquals("Hello there", sent().getParts().get(0));
        assertEquals(0, count("_id=" + oldId));
        assertEquals(1, count("body=?", "Hello there"));
        assertEquals("Sending..", text(bubble(0), R.id.smsStatus));
        assertFalse(bubble(0).findViewById(R.id.imv_resend).isShown());
    }

    @Test
    public void anSmsArrivingWhileASendIsPendingDropsThePlaceholderRowFromTheList() throws Exception {
        open(0, 3);
        send("On my way");
        // Stored before the reply, so the reply is the thread's newest row.
        waitUntil(() -> count("body=?", "On my way") == 1);
        // Delivers the reply as an incoming SMS from the same number.
        IncomingTest.deliver("5550101", "See you there");
        // The list has four rows before the reply is read as well (the placeholder and three), so
        // the wait is for the conversation to mark the reply read, which it does once it lists it.
        waitUntil(() -> count("body=? AND read=1", "See you there") == 1);
        // Waited for on its own because the count can settle after the reply is marked read. The
        // reply at 0 and the oldest seeded text at 3 fix both ends of the list.
        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("See you there", text(bubble(0), R.id.message_content));
        assertEquals("Are we still on for lunch?", text(bubble(3), R.id.message_content));
    }

    @Test
    public void aGroupThreadSendsOneSmsPerNumber() throws Exception {
        // The group thread holds two messages.
        open(2, 2);
        send("Crisps it is");
        // One radio send per member number, and sentTo collects both.
        waitUntil(() -> HostSmsManager.sentTo.size() == 2);
        List<String> numbers = new ArrayList<>(HostSmsManager.sentTo);
        Collections.sort(numbers);
        assertEquals(Arrays.asList("5550102", "5550103"), numbers);
        // Yet only one stored row, in the group's thread, instead of one row per number.
        assertEquals(1, count("thread_id=" + Host.threadOf("5550102", "5550103") + " AND body=?", "Crisps it is"));
        assertEquals("Sending..", text(bubble(0), R.id.smsStatus));
    }

    /** Taps the delay icon, sets the panel's seek bar and confirms. */
    private void setDelay(int minutes) {
        main.findViewById(R.id.imv_delay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((SeekBar) main.findViewById(R.id.sTime)).setProgress(minutes);
        main.findViewById(R.id.tv_ok).performClick();
    }

    @Test
    public void aDelayedSmsWaitsThenTheServiceSendsIt() throws Exception {
        open(0, 3);
        setDelay(2);
        assertEquals("2 minutes", text(main.findViewById(R.id.rl_mms_delay), R.id.tv_time_delay));
        send("Later text");
        assertEquals("Success set delay!", ShadowToast.getTextOfLatestToast());
        // The row is stored at once with status -6 while it waits, and nothing reaches the radio.
        assertEquals(1, count("status=-6 AND body=?", "Later text"));
        assertEquals("Wait delay...", text(bubble(0), R.id.smsStatus));
        assertTrue(HostSmsManager.sentTo.isEmpty());

        // Moving the main looper's clock past the delay lets the scheduled send run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        ShadowSmsManager.TextMultipartParams params = sent();
        assertEquals("5550101", params.getDestinationAddress());
        assertEquals("Later text", params.getParts().get(0));
        // Once sent, no row keeps the waiting status, and the bubble turns to pending.
        assertEquals(0, count("status=-6"));
        assertEquals("Sending..", text(bubble(0), R.id.smsStatus));
    }

    @Test
    public void theDelayPanelRefusesZeroAndTappingTheDelayChipRemovesIt() throws Exception {
        open(0, 3);
        // Zero is refused with a toast and no delay chip appears.
        setDelay(0);
        assertEquals("Error: Time set canot equal 0", ShadowToast.getTextOfLatestToast());
        View chip = main.findViewById(R.id.rl_mms_delay);
        assertFalse(chip.isShown());

        ((SeekBar) main.findViewById(R.id.sTime)).setProgress(5);
        main.findViewById(R.id.tv_ok).performClick();
        assertTrue(chip.isShown());
        // Tapping the chip cancels the delay, so the next send goes out at once and stores no
        // waiting row.
        chip.performClick();
        assertFalse(chip.isShown());

        send("Right now");
        assertEquals("Right now", sent().getParts().get(0));
        assertEquals(0, count("status=-6"));
    }

    private String draftOfAnna() {
        // The draft is found by Anna's thread id, and the method returns null when that thread has
        // no draft row.
        Cursor c = resolver.query(Uri.parse("content://sms/draft"), null, "thread_id=" + Host.threadOf("5550101"), null, null);
        String draft = c.moveToFirst() ? c.getString(c.getColumnIndex("body")) : null;
        c.close();
        return draft;
    }

    @Test
    public void aDraftIsStoredOnLeavingShownOnReopeningAndClearedBySending() throws Exception {
        open(0, 3);
        ((EditText) main.findViewById(R.id.edt_message_input)).setText("Half a thought");
        // Leaving the conversation stores the draft.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Half a thought", draftOfAnna());

        open(0, 3);
        EditText input = main.findViewById(R.id.edt_message_input);
        // Reopening the thread puts the draft back in the input.
        assertEquals("Half a thought", input.getText().toString());
        // Sending the restored text removes the draft row.
        main.findViewById(R.id.imv_send_btn).performClick();
        assertNull(draftOfAnna());
    }

    // A tall screen shows every row even when the preview card has loaded before the rows are counted.
    @Test
    @Config(qualifiers = "h2000dp")
    public void aLinkIsUnderlinedOpensTheBrowserAndGetsAPreviewCard() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final byte[] image;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("thumb.png")) {
            image = in.readAllBytes();
        }
        // The page carries og tags as well as a plain title, and the assertions expect the og
        // values.
        final byte[] page = ("<html><head><title>Fallback</title>"
                + "<meta property=\"og:title\" content=\"Lunch menu\">"
                + "<meta property=\"og:description\" content=\"Soup of the day\">"
                + "<meta property=\"og:image\" content=\"/dish.png\"></head><body>Menu</body></html>").getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            // Every path other than /dish.png gets the page, so the relative og:image resolves to
            // the image on this same server.
            byte[] body = exchange.getRequestURI().getPath().equals("/dish.png") ? image : page;
            exchange.getResponseHeaders().add("Content-Type", body == image ? "image/png" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/menu";
            // Stores a new inbox message from Anna's number with the url in the middle of the
            // text.
            Host.addSms(new String[]{"5550101"}, "inbox", 1, true, "Menu here " + url + " see you");
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "com.example.browser";
            browser.activityInfo.name = "Browser";
            // Registers a resolving activity for this exact view intent, so clicking the link can
            // start it.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);

            // Three seeded messages plus the new one, which becomes bubble 0.
            open(0, 4);
            final View bubble = bubble(0);
            TextView content = bubble.findViewById(R.id.message_content);
            Spanned spanned = (Spanned) content.getText();
            ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
            assertEquals(1, links.length);
            // The span covers exactly the url, without the words around it.
            assertEquals(url, spanned.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString());
            TextPaint paint = new TextPaint();
            links[0].updateDrawState(paint);
            assertTrue(paint.isUnderlineText());

            // Robolectric records the started intent instead of launching anything, so it can be
            // read back here.
            links[0].onClick(content);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(url), started.getData());

            // The preview loads asynchronously from the server, so the wait covers both the title
            // and the decoded image.
            waitUntil(() -> "Lunch menu".equals(text(bubble, R.id.preview_title))
                    && ((ImageView) bubble.findViewById(R.id.preview_image)).getDrawable() != null);
            assertEquals("Soup of the day", text(bubble, R.id.preview_description));
            assertTrue(bubble.findViewById(R.id.preview_link).isShown());
        } finally {
            // Stopped in finally so that a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void aPreviewAskedAgainForItsLoadedLinkDropsTheFetchStartedInBetween() throws Exception {
        // The latch holds back the /b response until the test releases it, so /b is still loading
        // when /a is asked for again.
        final CountDownLatch slow = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                // Bounded at 5 seconds, so the handler thread cannot block forever if the latch is
                // never released.
                if (path.equals("/b")) slow.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // The title repeats the path, so the title shown tells which fetch won.
            byte[] body = ("<html><head><title>" + path + "</title></head></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String site = "http://127.0.0.1:" + server.getAddress().getPort();
            // Built on its own, outside any list, so only makePreview drives it.
            PreviewLinkView preview = new PreviewLinkView(app);
            final TextView title = preview.findViewById(R.id.preview_title);
            preview.makePreview(site + "/a", null);
            // The title becoming visible marks the first preview as loaded.
            waitUntil(() -> title.getVisibility() == View.VISIBLE);
            // A recycled row shows another link, then the first one again before the second arrives.
            preview.makePreview(site + "/b", null);
            preview.makePreview(site + "/a", null);
            // /b is released only after /a was asked for again, so its late result arrives last.
            slow.countDown();
            waitUntil(() -> title.getVisibility() == View.VISIBLE);
            // "/a" rather than "/b" shows that the late /b result was discarded.
            assertEquals("/a", title.getText().toString());
        } finally {
            server.stop(0);
        }
    }

    /** Stands for the open screens listening on the bus. */
    public static class Listener {
        /**
         * Each entry is the event's listid, which the MMS test reads as row id at index 0 and box
         * at index 1.
         */
        final List<int[]> results = new ArrayList<>();

        @Subscribe
        public void onResult(SmsSendStatusReceiver.SmsResultMessageEvent event) {
            results.add(event.listid);
        }
    }

    @Test
    public void theMmsSentBroadcastPostsTheRowsIdAndBoxToTheOpenConversation() throws Exception {
        open(0, 3);
        Uri mms = addMms("sent", 0, "Photo from the trip");
        Listener listener = new Listener();
        // No unregister is needed, because the base class clears the default bus after each test.
        EventBus.getDefault().register(listener);
        // Sends the MMS library's sent action with the row's content uri, the way the library
        // reports an MMS that went out.
        app.sendBroadcast(new Intent("com.klinker.android.messaging.MMS_SENT").putExtra("content_uri", mms.toString()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listener.results.size());
        assertEquals(Long.parseLong(mms.getLastPathSegment()), listener.results.get(0)[0]);
        // 2 is the Telephony value for the sent box, matching the folder the row was inserted
        // into.
        assertEquals(2, listener.results.get(0)[1]);
        // The event leaves the open conversation in place.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(MainActivity.MESSAGE_DETAIL_FRAGMENT));
    }
}
