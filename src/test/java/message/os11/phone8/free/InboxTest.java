/*
 * Drives MainActivity's conversation list under Robolectric against the message store the test
 * host provides, and checks its rows, paging and edit actions. Each test starts the activity
 * through startInbox, which returns only once row 0 holds a conversation. Rows are read through
 * row(), text() and bold(), and the SMS content provider is checked with count() and
 * unreadAddresses(). Main-looper work is flushed with idle(). Work the app finishes later is
 * awaited through waitUntil conditions on activity fields such as arrConversation, isLoadAllSMS
 * and isEditing. One test replaces the host's data through Host.start before launching.
 */
package message.os11.phone8.free;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import host.Host;
import message.os11.phone8.free.activity.MainActivity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The inbox, and its edit mode (Read, Read All, Delete, swipe Clear, Done). */
public class InboxTest extends AppTest {

    @Test
    public void inboxShowsNewestFirstPageAndFooterLoadsTheNext() throws Exception {
        final MainActivity main = startInbox();
        final RecyclerView inbox = (RecyclerView) main.findViewById(R.id.rv_sms);
        // The first four rows fix several things at once. They are ordered newest first. The
        // sender label is a contact name, a bare number, or two names joined by &. The snippet is
        // the newest message. The time is a relative label. An unread thread shows a bold snippet.
        assertRow(row(inbox, 0), "Anna Berg", "Running ten minutes late, sorry!", "5 minutes ago", true);
        assertRow(row(inbox, 1), "5550199", "Your parcel is waiting at the depot: https://example.com/track", "42 minutes ago", true);
        assertRow(row(inbox, 2), "Ben Carter & Chloe Dunn", "I can bring crisps and juice.", "1 hour ago", false);
        assertRow(row(inbox, 3), "Dan Evans", "Thanks a lot :)", "Yesterday", false);
        // An older row shows an absolute date as two digits, two digits and four digits instead of
        // a relative label.
        assertTrue(text(row(inbox, 4), R.id.tv_receive_time).matches("\\d\\d/\\d\\d/\\d{4}"));
        // A page holds ten conversations, and one extra adapter item is the footer shown while
        // more may follow.
        assertEquals(10 + 1, inbox.getAdapter().getItemCount()); // a full page and the loading footer

        // Bringing the footer at position 10 on screen triggers the next page. The condition waits
        // for the one conversation that page adds.
        inbox.scrollToPosition(10);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.arrConversation.size() == 11;
            }
        });
        assertTrue(main.isLoadAllSMS); // a short page ends paging
        assertEquals(11, inbox.getAdapter().getItemCount()); // no footer any more
        // Scrolling again is needed because position 10 now holds the eleventh conversation. Its
        // view holder must be bound before row() can read it, or row() throws on a null holder.
        inbox.scrollToPosition(10);
        waitUntil(rowShown(inbox, 10));
        assertEquals("5550110", text(row(inbox, 10), R.id.tv_sender));
        assertEquals("Old friend here, new number", text(row(inbox, 10), R.id.tv_message_content));
    }

    @Test
    public void thePoolThreadThatReadTheInboxEndsOnceIdle() throws Exception {
        // Snapshot of the threads alive before launch, so that only threads started afterwards are
        // examined.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        startInbox();
        // Polls every 100 ms for up to 20 seconds. It stops as soon as no new thread with the
        // pool- prefix, the name the default executor thread factory gives, is alive. It fails if
        // the deadline passes while one remains.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(100)) {
            boolean left = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) left |= !before.contains(t) && t.getName().startsWith("pool-");
            if (!left) break;
            assertTrue("the reader's pool thread is still alive", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void exactlyFullPageKeepsFooterUntilAnEmptyPageAndGroupLabelFallsBackToNumber() throws Exception {
        // Seeds exactly one page of ten threads. One message is addressed to two numbers, and only
        // 5550101 of those has a contact entry. Nine more come from the distinct numbers 5550200,
        // 5550210 and so on up to 5550280.
        StringBuilder seed = new StringBuilder("contact|Anna Berg|5550101\nsms|5550101,5550177|inbox|1|1|Hi both\n");
        for (int i = 0; i < 9; i++) seed.append("sms|55502").append(i).append("0|inbox|").append(10 + i).append("|1|n").append(i).append('\n');
        Host.start(new StringReader(seed.toString()));
        final MainActivity main = startInbox();
        final RecyclerView inbox = (RecyclerView) main.findViewById(R.id.rv_sms);
        // The group label uses the contact name where one exists and the bare number for the other
        // recipient.
        assertEquals("Anna Berg & 5550177", text(row(inbox, 0), R.id.tv_sender));
        // A page that comes back exactly full cannot show whether more exist, so the footer stays.
        assertEquals(10 + 1, inbox.getAdapter().getItemCount());

        // Reaching the footer fetches a page with nothing in it, and that alone sets isLoadAllSMS.
        inbox.scrollToPosition(10);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.isLoadAllSMS;
            }
        });
        // The list keeps its ten threads, and the adapter count drops to ten because the footer is
        // gone.
        assertEquals(10, main.arrConversation.size());
        assertEquals(10, inbox.getAdapter().getItemCount());
    }

    @Test
    public void editTickReadThenDeleteThenDone() throws Exception {
        final MainActivity main = startInbox();
        RecyclerView inbox = (RecyclerView) main.findViewById(R.id.rv_sms);
        TextView read = (TextView) main.findViewById(R.id.tv_read);
        // Edit mode shows a tick box on every row. Row taps then tick rows instead of opening
        // them, and once anything is ticked the button reads Read instead of Read All.
        main.findViewById(R.id.tv_edit).performClick();
        idle();
        assertEquals(View.VISIBLE, row(inbox, 0).findViewById(R.id.imv_checked).getVisibility());
        row(inbox, 0).performClick(); // Anna Berg, unread
        row(inbox, 1).performClick(); // 5550199, unread
        assertEquals("Read", read.getText().toString());
        read.performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !main.isEditing; // the read task leaves edit mode when done
            }
        });
        // Only the two ticked threads were marked read, leaving 5550106 as the one unread inbox
        // address.
        assertEquals(asList("5550106"), unreadAddresses());
        assertFalse(bold(row(inbox, 0)));
        assertFalse(bold(row(inbox, 1)));

        // Edit mode is entered again because the read task left it.
        main.findViewById(R.id.tv_edit).performClick();
        idle();
        row(inbox, 1).performClick();
        // Delete removes the ticked thread's messages from the provider and its row from the list,
        // so the next thread moves up into position 1.
        main.findViewById(R.id.tv_delete_all).performClick();
        idle();
        assertEquals(0, count("address='5550199'"));
        assertEquals("Ben Carter & Chloe Dunn", text(row(inbox, 1), R.id.tv_sender));

        // Done leaves edit mode and hides the tick boxes.
        main.findViewById(R.id.tv_edit_done).performClick();
        idle();
        assertFalse(main.isEditing);
        assertEquals(View.GONE, row(inbox, 0).findViewById(R.id.imv_checked).getVisibility());
    }

    @Test
    public void readAllWithNothingTickedMarksEveryLoadedThreadRead() throws Exception {
        final MainActivity main = startInbox();
        RecyclerView inbox = (RecyclerView) main.findViewById(R.id.rv_sms);
        TextView read = (TextView) main.findViewById(R.id.tv_read);
        main.findViewById(R.id.tv_edit).performClick();
        idle();
        // With nothing ticked, the button offers Read All and Delete stays disabled.
        assertEquals("Read All", read.getText().toString());
        assertFalse(main.findViewById(R.id.tv_delete_all).isEnabled());
        read.performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !main.isEditing;
            }
        });
        // Read All leaves no unread SMS in the inbox at all.
        assertEquals(new ArrayList<String>(), unreadAddresses());
        assertFalse(bold(row(inbox, 0)));
    }

    @Test
    public void readAllMarksAThreadWhoseNewestMessageIsAnMmsRead() throws Exception {
        // Inserts an unread MMS into the thread of 5550101 with its date in seconds set to now,
        // which makes it the newest message there. Read All must mark this MMS row read, not only
        // the SMS rows.
        ContentValues v = new ContentValues();
        v.put("thread_id", Host.threadOf("5550101"));
        v.put("date", System.currentTimeMillis() / 1000);
        v.put("read", 0);
        Uri mms = RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://mms/inbox"), v);
        final MainActivity main = startInbox();
        main.findViewById(R.id.tv_edit).performClick();
        idle();
        main.findViewById(R.id.tv_read).performClick();
        waitUntil(() -> !main.isEditing);
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(mms, new String[]{"read"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void swipeRowAndClearDeletesThatThread() throws Exception {
        MainActivity main = startInbox();
        RecyclerView inbox = (RecyclerView) main.findViewById(R.id.rv_sms);
        // The swipe starts 20 px inside the row's right edge at half its height. It drags left in
        // ten 40 px steps, 10 ms apart, and releases 400 px from the start, which opens the row to
        // reveal Clear.
        View swipe = row(inbox, 2).findViewById(R.id.swipe_layout);
        float x = swipe.getWidth() - 20, y = swipe.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 40, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 400, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the row settles open
        View clear = row(inbox, 2).findViewById(R.id.tv_clear);
        // Child 1 of the swipe layout is the sliding surface. When the row is fully open, its
        // translation equals minus the width of Clear, within 1 px.
        assertEquals(-clear.getWidth(), ((ViewGroup) swipe).getChildAt(1).getTranslationX(), 1); // surface slid aside
        clear.performClick();
        idle();
        // Both messages of the third thread are gone from the provider, and the following thread,
        // Dan Evans, takes row 2.
        assertEquals(0, count("body='I can bring crisps and juice.' OR body='Who brings the snacks on Saturday?'"));
        assertEquals("Dan Evans", text(row(inbox, 2), R.id.tv_sender));
    }

    // Inbox edit: a second tap on Clear while the row is taken out deletes nothing more.
    @Test
    public void clearTappedTwiceDeletesOnlyThatThread() throws Exception {
        MainActivity main = startInbox();
        RecyclerView inbox = (RecyclerView) main.findViewById(R.id.rv_sms);
        View clear = row(inbox, 2).findViewById(R.id.tv_clear);
        // Both clicks land before the main looper runs. The second must not delete the thread that
        // moves into row 2, so Dan Evans' message survives.
        clear.performClick();
        clear.performClick();
        idle();
        assertEquals(0, count("body='I can bring crisps and juice.'"));
        assertEquals(1, count("body='Thanks a lot :)'"));
        assertEquals("Dan Evans", text(row(inbox, 2), R.id.tv_sender));
    }

    /** Starts MainActivity and waits until the first row shows a conversation (not the loading footer). */
    private static MainActivity startInbox() throws Exception {
        final MainActivity main = startMain();
        final RecyclerView inbox = (RecyclerView) main.findViewById(R.id.rv_sms);
        waitUntil(rowShown(inbox, 0));
        return main;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(RecyclerView inbox, int position) {
        // Throws NullPointerException when the position has no bound view holder, for example off
        // screen. Callers wait with rowShown first where that can happen.
        return inbox.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Callable<Boolean> rowShown(final RecyclerView inbox, final int position) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView.ViewHolder holder = inbox.findViewHolderForAdapterPosition(position);
                // A bound holder whose sender text is empty counts as not shown.
                return holder != null && text(holder.itemView, R.id.tv_sender).length() > 0;
            }
        };
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean bold(View row) {
        Typeface face = ((TextView) row.findViewById(R.id.tv_message_content)).getTypeface();
        // A null typeface counts as normal weight, which reads as a read thread.
        return face != null && (face.getStyle() & Typeface.BOLD) != 0;
    }

    private static void assertRow(View row, String sender, String snippet, String time, boolean unread) {
        assertEquals(sender, text(row, R.id.tv_sender));
        assertEquals(snippet, text(row, R.id.tv_message_content));
        assertEquals(time, text(row, R.id.tv_receive_time));
        assertEquals(unread, bold(row));
    }

    private static List<String> unreadAddresses() {
        List<String> out = new ArrayList<>();
        // Sorted by address so the result compares deterministically with an expected list.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://sms/inbox"),
                new String[]{"address"}, "read=0", null, "address");
        while (c.moveToNext()) out.add(c.getString(0));
        c.close();
        return out;
    }

    private static int count(String where) {
        // Queries every SMS box, not only the inbox, so a deleted thread is checked wherever its
        // messages were stored.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://sms"), null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
