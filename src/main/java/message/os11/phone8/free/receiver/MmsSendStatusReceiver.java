/*
 * Handles the broadcast sent after an MMS goes out. It reads the content_uri extra, asks SMSUltils
 * for info about that MMS, and posts the result on the EventBus using the event class that SMS
 * send results also use.
 */
package message.os11.phone8.free.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import message.os11.phone8.free.smsUltils.SMSUltils;

import org.greenrobot.eventbus.EventBus;

public class MmsSendStatusReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {
            case "com.klinker.android.messaging.MMS_SENT":
                String uri = intent.getStringExtra("content_uri");
                updateMms(context,uri);
                break;
        }
    }

    private void updateMms(Context context, String uri) {
        // The event's int array is whatever getInfoMmsSend returns for the parsed URI, so
        // subscribers to SmsResultMessageEvent receive MMS and SMS results through the same event.
        int[] infoMms = SMSUltils.getInfoMmsSend(context,Uri.parse(uri));
        EventBus.getDefault().post(new SmsSendStatusReceiver.SmsResultMessageEvent(infoMms));
    }

}
