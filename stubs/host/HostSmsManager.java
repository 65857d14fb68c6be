package host;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Host-side stand-in for the phone's SMS radio: Robolectric has no SMS service to name the
 * subscription that the default SmsManager sends through, so this answers the default SMS
 * subscription (1 when none is set). Sent texts stay recorded by ShadowSmsManager, which keeps only
 * the last; sentTo keeps the number of each (the SMS library sends each on its own thread).
 * Registered in src/test/resources/robolectric.properties.
 */
@Implements(SmsManager.class)
public class HostSmsManager extends ShadowSmsManager {
    public static final List<String> sentTo = Collections.synchronizedList(new ArrayList<String>());

    @RealObject
    private SmsManager realManager;

    @Implementation
    protected int getSubscriptionId() {
        int id = ReflectionHelpers.getField(realManager, "mSubId");
        if (id != Integer.MAX_VALUE) return id;
        int def = SmsManager.getDefaultSmsSubscriptionId();
        return def == -1 ? 1 : def;
    }

    @Implementation
    @Override
    protected void sendMultipartTextMessage(String destination, String scAddress, ArrayList<String> parts,
                                            ArrayList<PendingIntent> sent, ArrayList<PendingIntent> delivered) {
        sentTo.add(destination);
        super.sendMultipartTextMessage(destination, scAddress, parts, sent, delivered);
    }
}
