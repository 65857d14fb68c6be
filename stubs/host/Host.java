package host;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.LinkedHashSet;

import message.os11.phone8.free.fragment.YoutubeFragment;
import message.os11.phone8.free.service.HeadlessSmsSendService;
import message.os11.phone8.free.ultility.PermissionManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run, shared by the start command (StartApp) and the tests, inside a
 * Robolectric test: registers the device stand-ins (telephony, contacts and media providers),
 * makes this app the default SMS app, grants the runtime permissions the app asks for, hands
 * HeadlessSmsSendService's binder to bindService as Android would, starts the video search
 * stand-in and points YoutubeFragment at it, and seeds the providers.
 * <p>
 * Seed format, one entry a line ('#' starts a comment, fields split by '|'):
 * <pre>
 * contact|Name|number
 * sms|number[,number...]|inbox/sent/outbox/draft|minutes ago|read 0/1|text
 * </pre>
 */
public final class Host {
    public static VideoServer videos;

    private Host() {
    }

    /** Sets up the host with the default seed, stubs/host/seed.txt. */
    public static void start() throws Exception {
        start(new InputStreamReader(Host.class.getClassLoader().getResourceAsStream("seed.txt"), "UTF-8"));
    }

    /** Sets up the host and seeds it from the given text (null: no data). */
    public static void start(Reader seed) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(TelephonyProvider.class).create("sms;mms;mms-sms");
        Robolectric.buildContentProvider(ContactsProvider.class).create("com.android.contacts");
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(app).grantPermissions(PermissionManager.PERMISSIONS);
        // The default SmsManager outlives a test: its record of sent messages starts empty.
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        radio.clearLastSentTextMessageParams();
        radio.clearLastSentMultipartTextMessageParams();
        radio.clearLastSentMultimediaMessageParams();
        HostSmsManager.sentTo.clear();
        // Android creates a bound service and hands its binder to the caller.
        Intent service = new Intent(app, HeadlessSmsSendService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(service.getComponent(),
                Robolectric.buildService(HeadlessSmsSendService.class, service).create().get().onBind(service));
        stop();
        videos = new VideoServer();
        YoutubeFragment.SEARCH_BASE_URL = videos.baseUrl();
        if (seed == null) return;
        BufferedReader in = new BufferedReader(seed);
        for (String line; (line = in.readLine()) != null; ) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("contact")) {
                addContact(f[1], f[2]);
            } else if (f[0].equals("sms")) {
                addSms(f[1].split(","), f[2], Long.parseLong(f[3]), f[4].equals("1"), f[5]);
            }
        }
        in.close();
    }

    /** Stops the video search stand-in. */
    public static void stop() {
        if (videos != null) videos.stop();
        videos = null;
    }

    public static void addContact(String name, String number) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("number", number);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.android.contacts/contacts"), v);
    }

    /** The thread of these numbers, made if there is none yet, as the telephony provider answers it. */
    public static long threadOf(String... numbers) {
        return Telephony.Threads.getOrCreateThreadId(RuntimeEnvironment.getApplication(), new LinkedHashSet<>(Arrays.asList(numbers)));
    }

    /**
     * Stores an SMS in the thread of these numbers, in box inbox, sent, outbox or draft, dated
     * minutesAgo before now; an inbox message comes from the first number. Returns its URI.
     */
    public static Uri addSms(String[] numbers, String box, long minutesAgo, boolean read, String body) {
        ContentValues v = new ContentValues();
        v.put("thread_id", threadOf(numbers));
        v.put("address", numbers[0]);
        v.put("date", System.currentTimeMillis() - minutesAgo * 60000);
        v.put("read", read ? 1 : 0);
        v.put("body", body);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/" + box), v);
    }
}
