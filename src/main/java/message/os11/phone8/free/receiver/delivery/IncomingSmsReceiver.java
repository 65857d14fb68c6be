/*
 * Handles incoming SMS broadcasts. It joins the PDUs of one delivery into a single body, stores it
 * in the inbox when this app is the default SMS app, and posts an IncomingSmsMessageEvent. When
 * the sender's number has no ContactEntity row in Realm, it also shows a custom notification with
 * a reply button. That button sends the action.reply broadcast, which HeadlessSmsSendService turns
 * into a reply dialog. The notification's random id travels in both the tap intent and the reply
 * intent, so the notification can later be cancelled by that id.
 */
package message.os11.phone8.free.receiver.delivery;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsMessage;
import android.widget.RemoteViews;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Random;

import message.os11.phone8.free.ContextSessionData;
import message.os11.phone8.free.R;
import message.os11.phone8.free.activity.SplashActivity;
import message.os11.phone8.free.entity.ContactEntity;
import message.os11.phone8.free.fragment.setting.MySettingFragment;
import message.os11.phone8.free.smsUltils.SMSUltils;
import message.os11.phone8.free.ultility.Ultility;

import org.greenrobot.eventbus.EventBus;

public class IncomingSmsReceiver extends BroadcastReceiver {


    /**
     * Supplies notification ids, which also serve as PendingIntent request codes.
     */
    private Random random = new Random();
    /**
     * Empty marker event that tells subscribers a new SMS has arrived.
     */
    public static class IncomingSmsMessageEvent {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                boolean flagSaveSms = false;
                // Only the default SMS app can write to the SMS provider, so the message is saved
                // only in that case; otherwise uri stays null.
                if (Telephony.Sms.getDefaultSmsPackage(context).equals(context.getPackageName())) {
                    flagSaveSms = true;
                }

                Object[] pdus = (Object[]) bundle.get("pdus");
                // A long SMS arrives as several PDUs in one broadcast, and each one is parsed and
                // its body appended in order.
                final SmsMessage[] msgs = new SmsMessage[pdus.length];
                String content="";
                String number="";
                for (int i = 0; i < msgs.length; i++) {
                    String format = bundle.getString("format");
                    // The two-argument createFromPdu, which takes the format extra, exists from
                    // API 23 on; older versions use the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // If Android version M or newer:
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                    } else {
                        // If Android version L or older:
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    }
                    // number ends up as the address of the last PDU; all parts of one message
                    // share the same sender.
                    number = msgs[i].getOriginatingAddress();

                    content += msgs[i].getDisplayMessageBody();
                }
                // do save
                String[] namePhoto = SMSUltils.getNamePhoto(context,number);
                String name = "";
                // With no contact name, the display name falls back to the number.
                // HeadlessSmsSendService relies on this and hides its address line when the title
                // and the address are equal.
                if (namePhoto[0].equals("")) {
                   name = name+number;
                }else {
                    name=namePhoto[0];
                }
                Uri uri = null;
                if (flagSaveSms) {
                    ContentValues values = new ContentValues();
                    values.put("address", number);
                    values.put("body", content);
                    // date is the time the message was received, not the sender's timestamp.
                    values.put("date", System.currentTimeMillis());
                    uri = context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
                }
                Realm.init(context);
                // Realm.init must run before getDefaultInstance, and the instance is closed right
                // after the lookup.
                Realm realm = Realm.getDefaultInstance();
                RealmResults<ContactEntity> realmResults = realm.where(ContactEntity.class).equalTo("phoneNumber", number)
                        .findAll();
                // A notification is shown only for numbers with no matching ContactEntity row; the
                // event below is posted in either case.
                if (realmResults.size() == 0) {
                    pushNoti(context, uri, name, number, content,uri);
                }
                realm.close();

                Ultility.log("SMS coming ...");
                EventBus.getDefault().post(new IncomingSmsMessageEvent());
            }
        }
    }

    /**
     * Builds and shows the notification. uri goes into the tap intent and uri_noti into the reply
     * intent; onReceive passes the same inbox URI, or null, for both.
     */
    public void pushNoti(Context context, Uri uri, String title, String addr, String text, Uri uri_noti) {
        // The random id is both the notification id and the request code of each PendingIntent, so
        // every notification keeps its own intents instead of overwriting another's extras.
        int idnoti = random.nextInt(Integer.MAX_VALUE);
        NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(context);
        notificationCompat.setContent(createRemote(context, R.layout.notif_small, title, addr, text, uri_noti,idnoti));
        notificationCompat.setSmallIcon(R.mipmap.ic_launcher);

        if (ContextSessionData.getInstance().soundOn) {
            Ultility.log("with sound_sound ...");
            // soundIndex selects a resource name from MySettingFragment.SOUND_TYPE, which is
            // played through an android.resource URI of this package.
            Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + MySettingFragment.SOUND_TYPE[ContextSessionData.getInstance().soundIndex]);
            notificationCompat.setSound(alarmSound);
        }
        if (ContextSessionData.getInstance().vibrateOn) {
            Ultility.log("with vibration ...");
            // The pattern starts with a 1000 ms wait, then alternates 1000 ms on and 1000 ms off.
            notificationCompat.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }

        notificationCompat.setPriority(NotificationCompat.PRIORITY_MAX);
        Intent intent = new Intent(context, SplashActivity.class);
        // SplashActivity receives the inbox URI as a string, or null when the message was not
        // saved, plus idnoti.
        intent.putExtra("uri",uri == null ? null : uri.toString());
        intent.putExtra("idnoti",idnoti);
        // FLAG_UPDATE_CURRENT replaces the extras if a PendingIntent with the same request code
        // already exists.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, idnoti, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationCompat.setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(idnoti, notificationCompat.build());

    }


    /**
     * Builds the notification's custom view. The reply button carries everything the reply dialog
     * needs to show the message without another lookup.
     */
    private RemoteViews createRemote(Context context, int layout, String title, String addr, String text, Uri uri_noti,int idnoti) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        views.setImageViewResource(R.id.ic, R.mipmap.ic_launcher);
        views.setTextViewText(R.id.tv_title, title);
        views.setTextViewText(R.id.tv_body, text);
        views.setTextViewText(R.id.tv_when, SMSUltils.fomatDate(System.currentTimeMillis()));

        // in apps
        Intent resultIntent = new Intent("action.reply");
        // action.reply is the action that HeadlessSmsSendService registers for, guarded by the
        // app's REPLY permission.
        resultIntent.putExtra("title",title);
        resultIntent.putExtra("addr",addr);
        resultIntent.putExtra("text",text);
        resultIntent.putExtra("time",System.currentTimeMillis());
        resultIntent.putExtra("uri",uri_noti == null ? null : uri_noti.toString());
        resultIntent.putExtra("idnoti",idnoti);

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this request code before
        // creating the new one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                idnoti, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.tv_reply, pendingIntent);
        return views;
    }


}
