/*
 * Records the result of an SMS send attempt in the SMS provider and announces it. onReceive maps
 * the broadcast result code to a status value. updateStatus then writes that status and read=1 to
 * the URI in the message_uri extra, and posts an SmsResultMessageEvent holding the message id and
 * the status. MmsSendStatusReceiver reuses the same event class for MMS results.
 */
package message.os11.phone8.free.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;

import message.os11.phone8.free.ultility.Ultility;

import org.greenrobot.eventbus.EventBus;

public class SmsSendStatusReceiver extends BroadcastReceiver {


    /**
     * EventBus payload shared by SMS and MMS send results; for SMS, listid holds {message id,
     * status}.
     */
    public static class SmsResultMessageEvent {
        public int[] listid;

        public SmsResultMessageEvent(int[] listid) {
            this.listid = listid;
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String title = null;
        // Stays -10 when the result code matches none of the cases below.
        int typeMessage = -10;
        switch (getResultCode()) {
            // -1 and 64 are the provider's status values for none and failed, and every listed
            // error code maps to 64.
            case Activity.RESULT_OK:
                title = "Message Sent Successfully !";
                typeMessage = -1;
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                title = "Error.";
                typeMessage = 64;
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                title = "Error: No service.";
                typeMessage = 64;
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                title = "Error: Null PDU.";
                typeMessage = 64;
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                title = "Error: Radio off.";
                typeMessage = 64;
                break;
        }
        Ultility.log("SMSSendStatusReceiver " + title);

        Uri pendingUri = Uri.parse(intent.getStringExtra("message_uri"));
        updateStatus(context, typeMessage, pendingUri);
    }

    private void updateStatus(Context context, int type, Uri uri) {

        if (uri != null) {
            ContentValues values = new ContentValues();
            values.put("status", type);
            values.put("read", 1);

            String[] split = uri.toString().split("/");
            int id = Integer.parseInt(split[split.length - 1]);

            context.getContentResolver().update(uri, values, null, null);
            // Posted after the provider update, so a subscriber that re-reads the message sees the
            // new status.
            EventBus.getDefault().post(new SmsResultMessageEvent(new int[]{id, type}));
        }

    }

    /**
     * Takes the first row the outbox query returns, sets its type to sent and read to 1, and
     * selects it by its _id. Returns quietly when the query yields null or the outbox is empty.
     */
    private void markFirstAsSent(Context context) {

        Uri outUrl = Uri.parse("content://sms/outbox");
        Cursor sms = context.getContentResolver().query(outUrl, null, null, null, null);

        if (sms == null) return;
        if (sms.moveToFirst()) {

            String messageId = sms.getString(sms.getColumnIndex("_id"));

            ContentValues values = new ContentValues();
            values.put("type", Telephony.Sms.MESSAGE_TYPE_SENT);
            values.put("read", 1);

            context.getContentResolver().update(
                    Uri.parse("content://sms/outbox"), values, "_id=" + messageId, null);
            sms.close();
        }
    }
}
