/*
 * Exercises the compose screen's attachment panels under Robolectric: the gallery strip, camera
 * and photo picker, the emoji pager, the inline handwriting canvas, the full-screen
 * HandWritingActivity pad, location sharing and video search. Tests open either a new message
 * through openCompose or an existing conversation through openConversation. Both store the
 * activity in main and the screen in compose, so view() finds ids inside whichever screen is open.
 * A send carrying a picture is checked by reading the outbox MMS rows, their recipient addresses
 * and image parts back through sentPictures(). Handwriting previews replay on the main looper, so
 * tests advance it 20 ms at a time until send is enabled.
 */
package message.os11.phone8.free;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.HostSmsManager;
import message.os11.phone8.free.activity.HandWritingActivity;
import message.os11.phone8.free.activity.MainActivity;
import message.os11.phone8.free.custom.handwriting.MyHandWritingCanvas;
import message.os11.phone8.free.fragment.YoutubeFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The compose screen's panels (gallery, emoji, handwriting, map, video search). */
public class PanelsTest extends AppTest {
    /**
     * Set by openCompose or openConversation. Tests use it to reopen compose, wait on its
     * fragments and feed activity results.
     */
    private MainActivity main;
    /**
     * Root that view() searches. It must be set before any helper reads a view, or the lookup
     * throws NullPointerException.
     */
    private View compose;

    private void openCompose() throws Exception {
        main = startMain();
        compose = openCompose(main);
    }

    private View view(int id) {
        return compose.findViewById(id);
    }

    private String messageText() {
        return ((EditText) view(R.id.edt_message_input)).getText().toString();
    }

    private void sendTo(String numbers) {
        ((EditText) view(R.id.edt_contact)).getText().append(numbers);
        view(R.id.imv_send_btn).performClick();
    }

    /** Waits until the MMS task is done (compose slides away); returns recipient -> {type, bytes} of each sent picture. */
    private Map<String, Object[]> sentPictures() throws Exception {
        // Compose hides once the send has finished, so the outbox is complete before it is read.
        waitUntil(() -> !main.newMessageFragment.isShow());
        // This is non-null only after the app has handed an MMS to SmsManager.
        assertNotNull(shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams());
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Map<String, Object[]> sent = new HashMap<>();
        Cursor mms = cr.query(Uri.parse("content://mms/outbox"), new String[]{"_id"}, null, null, null);
        // Each outbox MMS contributes its first matching address and its first image part. A
        // picture sent to two numbers therefore shows up as two entries only if each number got
        // its own MMS row. A later MMS to the same number overwrites the earlier entry.
        while (mms.moveToNext()) {
            String id = mms.getString(0);
            Cursor to = cr.query(Uri.parse("content://mms/" + id + "/addr"), new String[]{"address"}, "type=151", null, null);
            Cursor part = cr.query(Uri.parse("content://mms/" + id + "/part"), new String[]{"_id", "ct"}, "ct LIKE 'image/%'", null, null);
            to.moveToFirst();
            part.moveToFirst();
            sent.put(to.getString(0), new Object[]{part.getString(1), read(cr.openInputStream(Uri.parse("content://mms/part/" + part.getString(0))))});
            to.close();
            part.close();
        }
        mms.close();
        return sent;
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static File picture(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        // A 40×30 bitmap of one colour, compressed as lossless PNG, so the bytes sent can be
        // compared with the file on disk.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    private static void drawStroke(View canvas) {
        long t = SystemClock.uptimeMillis();
        // One down, nine moves and one up trace a stroke from (10,10) to (90,55). The moves step
        // by (8,5), for example (50,35) at i = 5.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i < 10; i++) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 10 + 8 * i, 10 + 5 * i, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 90, 55, 0));
    }

    private static Location fix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Registers the fix as the GPS last-known location on the shadow LocationManager. It must
        // run before the map panel reads the location.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return fix;
    }

    // Gallery: a tall screen shows every row of the conversation.
    @Test
    @Config(qualifiers = "h2000dp")
    public void phoneImageFromTheGalleryStripGoesAsMmsToEachNumberOfAConversation() throws Exception {
        // A photo on the phone: the media store lists the external storage's Pictures folder.
        File image = picture(new File(Environment.getExternalStorageDirectory(), "Pictures/beach.png"), 0xFF3366CC);
        // Row 2 of the inbox is a conversation with two numbers, 5550102 and 5550103, and two
        // messages.
        openConversation(2);
        RecyclerView list = (RecyclerView) view(R.id.rv_message_detail);
        waitUntil(() -> list.getChildCount() == 2);
        view(R.id.imv_camera).performClick();
        // Child 0 of the strip is the camera and picker header, and child 1 is the one photo the
        // media store lists.
        waitUntil(() -> view(R.id.rv_gallery) != null && ((RecyclerView) view(R.id.rv_gallery)).getChildCount() == 2);
        ((RecyclerView) view(R.id.rv_gallery)).getChildAt(1).findViewById(R.id.ll_item_gallery_top).performClick();
        // Tapping the photo attaches it, and the preview drawable appears once the image has
        // loaded.
        waitUntil(() -> ((ImageView) view(R.id.imTabTextMms)).getDrawable() != null);
        view(R.id.imv_send_btn).performClick();

        // The list keeps laying out while the send runs in the background, as the screen does.
        CountDownLatch sending = new CountDownLatch(1);
        // The latch opens once the tasks queued earlier on AsyncTask's serial executor have run.
        // Until then, the list is measured, laid out and the main looper flushed about every 5 ms.
        AsyncTask.SERIAL_EXECUTOR.execute(sending::countDown);
        do {
            list.requestLayout();
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            shadowOf(Looper.getMainLooper()).idle();
        } while (!sending.await(5, TimeUnit.MILLISECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // The list now holds four items, two more than before the send.
        assertEquals(4, list.getAdapter().getItemCount());
        Map<String, Object[]> sent = sentPictures();
        assertEquals("image/png", sent.get("5550102")[0]);
        assertArrayEquals(Files.readAllBytes(image.toPath()), (byte[]) sent.get("5550102")[1]);
        assertArrayEquals(Files.readAllBytes(image.toPath()), (byte[]) sent.get("5550103")[1]);

        // A delay for the next text is taken once the picture has gone.
        view(R.id.imv_delay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((SeekBar) view(R.id.sTime)).setProgress(2);
        view(R.id.tv_ok).performClick();
        assertTrue(view(R.id.rl_mms_delay).isShown());
    }

    @Test
    public void cameraPhotoAndPickedPhotoBecomeTheAttachment() throws Exception {
        openCompose();
        view(R.id.imv_camera).performClick();
        waitUntil(() -> view(R.id.rv_gallery) != null && ((RecyclerView) view(R.id.rv_gallery)).getChildCount() == 1);
        RecyclerView strip = (RecyclerView) view(R.id.rv_gallery);

        // Camera: it fills the file that Android prepared for its EXTRA_OUTPUT and answers without data.
        strip.getChildAt(0).findViewById(R.id.rl_header_camera).performClick();
        // The camera intent must carry EXTRA_OUTPUT. The app prepares exactly one file for it in
        // external storage's message_sound folder, and the test fills that file as the camera
        // would.
        IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        File[] prepared = new File(Environment.getExternalStorageDirectory(), "message_sound").listFiles();
        assertEquals(1, prepared.length);
        File photo = picture(prepared[0], 0xFF00AA00);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        sendTo("5550101");
        assertArrayEquals(Files.readAllBytes(photo.toPath()), (byte[]) sentPictures().get("5550101")[1]);

        // Photo picker: answers with the picked picture's Uri.
        main.findViewById(R.id.imv_new_message).performClick();
        waitUntil(() -> main.newMessageFragment.isShow());
        view(R.id.imv_camera).performClick();
        waitUntil(() -> view(R.id.rv_gallery) != null && ((RecyclerView) view(R.id.rv_gallery)).getChildCount() == 1);
        ((RecyclerView) view(R.id.rv_gallery)).getChildAt(0).findViewById(R.id.rl_header_gallery).performClick();
        IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // The picker is launched as a chooser, and its answer carries a file Uri as the intent
        // data.
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        File picked = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png"), 0xFFAA0000);
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        sendTo("5550104");
        assertArrayEquals(Files.readAllBytes(picked.toPath()), (byte[]) sentPictures().get("5550104")[1]);
    }

    @Test
    public void emojiIsPreviewedAndSentAsMmsImage() throws Exception {
        openCompose();
        view(R.id.imv_more_and_draw).performClick();
        view(R.id.imv_emoji).performClick();
        waitUntil(() -> view(R.id.emoticons_pager) != null && ((ViewPager) view(R.id.emoticons_pager)).getChildCount() > 0);
        ViewPager pager = (ViewPager) view(R.id.emoticons_pager);
        // The emoji pager has eleven pages.
        assertEquals(11, pager.getAdapter().getCount());
        final GridView firstPage = (GridView) pager.getChildAt(0).findViewById(R.id.grid);
        waitUntil(() -> firstPage.getChildCount() > 2);
        firstPage.getChildAt(2).performClick();
        assertEquals(View.VISIBLE, view(R.id.rl_mms_image).getVisibility());
        sendTo("5550101");

        Object[] sent = sentPictures().get("5550101");
        // For an emoji only the image/ prefix is checked. The width check shows the sent picture
        // keeps the width of the asset emoticons/emoji3.png.
        assertTrue(((String) sent[0]).startsWith("image/"));
        Bitmap emoji = BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getAssets().open("emoticons/emoji3.png"));
        Bitmap picture = BitmapFactory.decodeByteArray((byte[]) sent[1], 0, ((byte[]) sent[1]).length);
        assertEquals(emoji.getWidth(), picture.getWidth());
    }

    @Test
    public void drawingIsReplayedThenSentAsGifMms() throws Exception {
        openCompose();
        view(R.id.imv_more_and_draw).performClick();
        waitUntil(() -> view(R.id.hand_writing_canvas) != null);
        drawStroke(view(R.id.hand_writing_canvas));
        // A stroke on the canvas reveals the button that moves the drawing into the preview.
        assertEquals(View.VISIBLE, view(R.id.im_paint_sent).getVisibility());
        view(R.id.im_paint_sent).performClick();
        assertEquals(View.VISIBLE, view(R.id.rl_mms_paint).getVisibility());
        // The preview canvas holds the stroke's points, and this stroke yields ten.
        assertEquals(10, ((MyHandWritingCanvas) view(R.id.view_mms_paint)).arrPointPaint.size());
        // The preview replays one point every 20 ms; send stays off until it ends.
        assertFalse(view(R.id.imv_send_btn).isEnabled());
        // Each check advances the main looper clock by 20 ms, one replay step. Without that, the
        // replay never ends and send never becomes enabled.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return view(R.id.imv_send_btn).isEnabled();
        });
        sendTo("5550101");

        Object[] sent = sentPictures().get("5550101");
        assertEquals("image/gif", sent[0]);
        // The part starts with the GIF89a signature, so the drawing was encoded as a GIF.
        assertEquals("GIF89a", new String(Arrays.copyOf((byte[]) sent[1], 6), "US-ASCII"));
    }

    /** Draws a stroke in the open handwriting panel, puts it in the preview and waits for the replay. */
    private void attachDrawing() throws Exception {
        waitUntil(() -> view(R.id.hand_writing_canvas) != null);
        drawStroke(view(R.id.hand_writing_canvas));
        view(R.id.im_paint_sent).performClick();
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return view(R.id.imv_send_btn).isEnabled();
        });
    }

    /** Opens the emoji panel and taps the third emoji of its first page. */
    private void chooseEmoji() throws Exception {
        view(R.id.imv_emoji).performClick();
        waitUntil(() -> view(R.id.emoticons_pager) != null && ((ViewPager) view(R.id.emoticons_pager)).getChildCount() > 0);
        final GridView firstPage = (GridView) ((ViewPager) view(R.id.emoticons_pager)).getChildAt(0).findViewById(R.id.grid);
        waitUntil(() -> firstPage.getChildCount() > 2);
        firstPage.getChildAt(2).performClick();
    }

    private static int pictureParts() {
        // Counts image parts across every MMS in the provider. An attachment that was replaced but
        // still stored would raise the count.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://mms/part"), null, "ct LIKE 'image/%'", null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Opens the conversation in this inbox row (0 is Anna's); view() then searches its screen. */
    private void openConversation(int row) throws Exception {
        main = startMain();
        ((RecyclerView) main.findViewById(R.id.rv_sms)).getChildAt(row).performClick();
        // Both the fragment and its view must be non-null before compose is taken, or view() would
        // search nothing.
        waitUntil(() -> main.messageDetailFragment != null && main.messageDetailFragment.getView() != null);
        compose = main.messageDetailFragment.getView();
    }

    @Test
    public void leavingTheConversationLeavesTheEmojiBitmapToTheImageLoader() throws Exception {
        openConversation(0);
        view(R.id.imv_more_and_draw).performClick();
        chooseEmoji();
        waitUntil(() -> ((ImageView) view(R.id.imTabTextMms)).getDrawable() != null);
        // The preview's rounded drawable keeps the loader's bitmap, which the loader hands out again.
        Bitmap shown = ReflectionHelpers.getField(((ImageView) view(R.id.imTabTextMms)).getDrawable(), "mBitmap");
        main.onBackPressed();
        // A second of main-looper time lets the teardown after Back run. The bitmap must still not
        // be recycled afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shown.isRecycled());
    }

    @Test
    public void aNewAttachmentReplacesTheOneInThePreview() throws Exception {
        openCompose();
        view(R.id.imv_more_and_draw).performClick();
        // Drawing first, then emoji: the emoji replaces the drawing, so the sent part is not a
        // GIF.
        attachDrawing();
        chooseEmoji();
        sendTo("5550101");
        assertFalse("image/gif".equals(sentPictures().get("5550101")[0]));

        openCompose(main);
        view(R.id.imv_more_and_draw).performClick();
        chooseEmoji();
        // Emoji first, then a drawing started with the hand-draw button: the drawing replaces the
        // emoji and goes out as a GIF.
        view(R.id.imv_hand_draw).performClick();
        attachDrawing();
        sendTo("5550102");
        assertEquals("image/gif", sentPictures().get("5550102")[0]);

        openCompose(main);
        view(R.id.imv_more_and_draw).performClick();
        attachDrawing();
        // Drawing first, then a picked photo: the photo replaces the drawing, and its exact bytes
        // are sent.
        view(R.id.imv_camera).performClick();
        waitUntil(() -> view(R.id.rv_gallery) != null && ((RecyclerView) view(R.id.rv_gallery)).getChildCount() == 1);
        ((RecyclerView) view(R.id.rv_gallery)).getChildAt(0).findViewById(R.id.rl_header_gallery).performClick();
        File picked = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png"), 0xFFAA0000);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        sendTo("5550103");
        assertArrayEquals(Files.readAllBytes(picked.toPath()), (byte[]) sentPictures().get("5550103")[1]);
        // Three sends with one image part each: no replaced attachment was stored alongside them.
        assertEquals(3, pictureParts());
    }

    @Test
    public void inAConversationAnEmojiReplacesTheDrawing() throws Exception {
        openConversation(0);
        view(R.id.imv_more_and_draw).performClick();
        attachDrawing();
        chooseEmoji();
        view(R.id.imv_send_btn).performClick();
        waitUntil(() -> shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams() != null);
        // Exactly one image part is stored, so the drawing was dropped when the emoji replaced it.
        assertEquals(1, pictureParts());
    }

    @Test
    public void aDrawingLeftInACancelledMessageIsNotSentWithTheNextOne() throws Exception {
        openCompose();
        view(R.id.imv_more_and_draw).performClick();
        attachDrawing();
        // Cancelling with a drawing attached must leave the next compose without an attachment.
        view(R.id.tv_cancel).performClick();
        waitUntil(() -> !main.newMessageFragment.isShow());

        openCompose(main);
        ((EditText) view(R.id.edt_message_input)).setText("Just text");
        sendTo("5550101");
        waitUntil(() -> !main.newMessageFragment.isShow());
        // No MMS reached SmsManager, and the text still goes out to 5550101 through
        // HostSmsManager.
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams());
        waitUntil(() -> HostSmsManager.sentTo.contains("5550101"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bigPadSavesPngAndReturnsItAsPicture() throws Exception {
        openCompose();
        view(R.id.imv_more_and_draw).performClick();
        waitUntil(() -> view(R.id.im_paint_top) != null);
        view(R.id.im_paint_top).performClick();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(HandWritingActivity.class.getName(), started.intent.getComponent().getClassName());

        // The pad is started with the exact intent the compose screen launched.
        HandWritingActivity pad = Robolectric.buildActivity(HandWritingActivity.class, started.intent).setup().get();
        drawStroke(pad.findViewById(R.id.view_big_paint));
        pad.findViewById(R.id.im_paint_sent).performClick();
        assertTrue(pad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        // The result carries the saved PNG's file path as the string extra data.
        File png = new File(shadowOf(pad).getResultIntent().getStringExtra("data"));
        // The stroke is drawn in the first swatch's colour, the pen the pad opens with.
        assertEquals(0xFFED1B24, BitmapFactory.decodeFile(png.getPath()).getPixel(50, 35));

        // Feeding the pad's result back to compose shows it as an image attachment.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(pad).getResultIntent());
        assertEquals(View.VISIBLE, view(R.id.rl_mms_image).getVisibility());
        sendTo("5550101");
        assertArrayEquals(Files.readAllBytes(png.toPath()), (byte[]) sentPictures().get("5550101")[1]);
    }

    @Test
    public void bigPadKeepsItsPngInTheAppsFolderAndLeavesThePhotosInPictures() throws Exception {
        File photo = picture(new File(Environment.getExternalStorageDirectory(), "Pictures/beach.png"), 0xFF3366CC);
        HandWritingActivity pad = Robolectric.buildActivity(HandWritingActivity.class).setup().get();
        drawStroke(pad.findViewById(R.id.view_big_paint));
        pad.findViewById(R.id.im_paint_sent).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        // Saving the pad's PNG must not remove a photo that already sits in external Pictures.
        assertTrue(photo.exists());
    }

    @Test
    public void bigPadStrokeShowsClearAndSendAndLongPressOpensThePicker() throws Exception {
        HandWritingActivity pad = Robolectric.buildActivity(HandWritingActivity.class).setup().get();
        drawStroke(pad.findViewById(R.id.view_big_paint));
        assertEquals(View.VISIBLE, pad.findViewById(R.id.im_clear_paint).getVisibility());
        assertEquals(View.VISIBLE, pad.findViewById(R.id.im_paint_sent).getVisibility());
        // Long-pressing the second swatch opens the colour picker, and both Cancel and Done close
        // it again.
        for (int done : new int[]{R.id.tv_cancel, R.id.tv_done}) {
            pad.findViewById(R.id.im_color_2).performLongClick();
            assertEquals(View.VISIBLE, pad.findViewById(R.id.rl_pick_color).getVisibility());
            pad.findViewById(done).performClick();
            assertEquals(View.GONE, pad.findViewById(R.id.rl_pick_color).getVisibility());
        }
    }

    @Test
    public void mapSharesTheLastKnownFixAsLink() throws Exception {
        Location fix = fix();
        openCompose();
        view(R.id.imv_map).performClick();
        waitUntil(() -> view(R.id.ll_share_location_container) != null);
        view(R.id.ll_share_location_container).performClick();
        waitUntil(() -> messageText().contains("maps"));
        // The map link goes from My Location to the fix's latitude,longitude. It has a space on
        // each side so it stays apart from surrounding text.
        assertEquals(" https://www.google.com/maps?saddr=My+Location&daddr=" + fix.getLatitude() + "," + fix.getLongitude() + " ", messageText());
    }

    @Test
    public void grantingLocationMakesTheOpenMapReadTheFix() throws Exception {
        // With fine location denied, opening the map makes the activity request it under
        // PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = fix();
        openCompose();
        view(R.id.imv_map).performClick();
        waitUntil(() -> shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(main.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestCode);
        view(R.id.ll_share_location_container).performClick();
        waitUntil(() -> true);
        // Without the permission, sharing adds nothing to the message.
        assertEquals("", messageText());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is delivered by calling the activity's callback directly, with the same
        // request code. The open panel must then read the fix.
        main.onRequestPermissionsResult(main.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        view(R.id.ll_share_location_container).performClick();
        waitUntil(() -> messageText().contains("daddr=" + fix.getLatitude() + "," + fix.getLongitude()));
    }

    // Video search
    /** The item count, then the titles of the rows on screen (the panel shows two). */
    private static String titles(RecyclerView list) {
        StringBuilder s = new StringBuilder(list.getAdapter().getItemCount() + ":");
        for (int i = 0; i < list.getChildCount(); i++) {
            s.append(((TextView) list.getChildAt(i).findViewById(R.id.video_title)).getText()).append(';');
        }
        return s.toString();
    }

    @Test
    public void tappingARecommendedVideoAppendsItsWatchLink() throws Exception {
        openCompose();
        ((EditText) view(R.id.edt_message_input)).setText("Watch this");
        view(R.id.imv_youtube).performClick();
        waitUntil(() -> view(R.id.rv_youtube) != null && ((RecyclerView) view(R.id.rv_youtube)).getChildCount() > 0);
        RecyclerView list = (RecyclerView) view(R.id.rv_youtube);
        // The count is followed by the titles of the two rows on screen.
        assertEquals("3:Morning city timelapse;Guitar lesson: first chords;", titles(list));
        list.getChildAt(1).performClick();
        waitUntil(() -> messageText().contains("watch"));
        // The watch link is appended to the typed text after a space, with a trailing space.
        assertEquals("Watch this https://www.youtube.com/watch?v=hostvid0002 ", messageText());
    }

    @Test
    public void querySearchesAndClearingItBringsBackTheRecommended() throws Exception {
        openCompose();
        view(R.id.imv_youtube).performClick();
        waitUntil(() -> view(R.id.rv_youtube) != null && ((RecyclerView) view(R.id.rv_youtube)).getChildCount() > 0);
        final RecyclerView list = (RecyclerView) view(R.id.rv_youtube);
        EditText query = (EditText) view(R.id.edt_search_youtube);
        query.setText("guitar");
        // The IME search action starts the query.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> list.getVisibility() == View.VISIBLE && titles(list).startsWith("2:Guitar"));
        assertEquals("2:Guitar lesson: first chords;Guitar solo practice;", titles(list));

        // Emptying the field alone, with no search action, brings back the recommended list.
        query.setText("");
        waitUntil(() -> titles(list).startsWith("3:"));
        assertEquals("3:Morning city timelapse;Guitar lesson: first chords;", titles(list));
    }

    // Video search: clearing the field while a search loads shows the recommended list again, and a row
    // tapped while the list is refilled adds no link.
    @Test
    public void clearingDuringASearchShowsTheRecommendedAndATapWhileRefillingIsIgnored() throws Exception {
        openCompose();
        view(R.id.imv_youtube).performClick();
        waitUntil(() -> view(R.id.rv_youtube) != null && ((RecyclerView) view(R.id.rv_youtube)).getChildCount() > 0);
        RecyclerView list = (RecyclerView) view(R.id.rv_youtube);
        View row = list.getChildAt(0);
        EditText query = (EditText) view(R.id.edt_search_youtube);
        query.setText("guitar");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The field is cleared and the old row tapped before the search reply has been processed.
        // A second of main-looper time then lets everything settle.
        query.setText("");
        row.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("3:Morning city timelapse;Guitar lesson: first chords;", titles(list));
        assertEquals("", messageText());
    }

    // Video search: a reply that is not a result list stops the progress bar.
    @Test
    public void errorReplyStopsTheProgressBar() throws Exception {
        // SEARCH_BASE_URL is a static field, so every search after this line uses the altered
        // base.
        YoutubeFragment.SEARCH_BASE_URL += "missing/";
        openCompose();
        view(R.id.imv_youtube).performClick();
        waitUntil(() -> view(R.id.rv_youtube) != null);
        // The progress bar is looked up through the list's parent.
        View progress = ((View) view(R.id.rv_youtube).getParent()).findViewById(R.id.progress_bar);
        waitUntil(() -> progress.getVisibility() == View.GONE);
    }
}
