package message.os11.phone8.free;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.android.ex.chips.RecipientEditTextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import host.Host;
import host.HostSmsManager;
import message.os11.phone8.free.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The compose screen opened by the inbox toolbar's pencil (NewSMSFragment). */
public class ComposeTest extends AppTest {
    private MainActivity main;
    private View compose;

    private void openCompose() throws Exception {
        main = startMain();
        compose = openCompose(main);
    }

    /** Rows of content://sms with this body: "address|type|thread_id", sorted. */
    private static List<String> rows(String body) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://sms"),
                new String[]{"address", "type", "thread_id"}, "body=?", new String[]{body}, "address");
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) rows.add(c.getString(0) + "|" + c.getInt(1) + "|" + c.getLong(2));
        c.close();
        return rows;
    }

    @Test
    public void newMessageGoesToEachRecipientPlusOneGroupRow() throws Exception {
        openCompose();
        final RecipientEditTextView to = compose.findViewById(R.id.edt_contact);
        // The user types part of a name; the suggestions come from the host's contacts.
        to.getText().append("Anna");
        // Suggestions load asynchronously, so the test waits until the adapter holds a match for
        // "Anna".
        waitUntil(() -> to.getAdapter().getCount() > 0);
        // Robolectric keeps the window "gone", so the drop-down does not open by itself.
        to.showDropDown();
        final ListView suggestions = ((ListPopupWindow) ReflectionHelpers.getField(to, "mPopup")).getListView();
        waitUntil(() -> suggestions.getChildCount() > 0);
        // Picks the first suggestion, which turns the typed text into one chip.
        suggestions.performItemClick(suggestions.getChildAt(0), 0, suggestions.getItemIdAtPosition(0));
        assertEquals(1, to.getRecipients().length);
        // A bare number followed by a comma becomes the second recipient without going through the
        // suggestions.
        to.getText().append("5550104,");
        ((EditText) compose.findViewById(R.id.edt_message_input)).setText("Dinner at 8?");
        compose.findViewById(R.id.imv_send_btn).performClick();

        // Three rows are expected, two for the numbers and one for the group, together with two
        // radio sends, one per number.
        waitUntil(() -> rows("Dinner at 8?").size() == 3 && HostSmsManager.sentTo.size() == 2);
        // One outgoing row per number, and the group's own row (no address) in the thread of both.
        assertEquals(Arrays.asList("null|4|" + Host.threadOf("5550101", "5550104"), "5550101|4|" + Host.threadOf("5550101"),
                "5550104|4|" + Host.threadOf("5550104")), rows("Dinner at 8?"));
        assertEquals(new HashSet<>(Arrays.asList("5550101", "5550104")), new HashSet<>(HostSmsManager.sentTo));
        // Once sent, the compose panel closes.
        waitUntil(() -> !main.newMessageFragment.isShow());
    }

    @Test
    public void withoutRecipientNothingIsSentAndCancelSlidesAway() throws Exception {
        openCompose();
        ((EditText) compose.findViewById(R.id.edt_message_input)).setText("Hello?");
        compose.findViewById(R.id.imv_send_btn).performClick();
        // An always-true condition only runs the main looper once, so the toast and any posted
        // work settle.
        waitUntil(() -> true);
        assertEquals("No recipient ...", ShadowToast.getTextOfLatestToast());
        assertTrue(rows("Hello?").isEmpty());
        assertTrue(main.newMessageFragment.isShow());

        compose.findViewById(R.id.tv_cancel).performClick();
        waitUntil(() -> !main.newMessageFragment.isShow());
        // Cancel hides the panel by sliding it down, so the view is still there with a positive
        // translation.
        assertTrue(compose.getTranslationY() > 0);
    }
}
