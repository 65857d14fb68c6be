/*
 * Mirrors notifications from other apps as this app's own notifications and lets the user reply to
 * them from an overlay sheet. getItem copies the title, text, icons and the action picked by
 * getRemoteAction from a StatusBarNotification into an ItemNoti. pushNotif posts a custom-layout
 * notification under the id key.hashCode(), and both its tap and its reply view broadcast
 * "action.apps.reply" carrying that id. pushReply shows the sheet and, through startSend, fills in
 * the source app's RemoteInput and fires its PendingIntent. On success it cancels the mirror and
 * drops the id from the service's listNotif. Sound and vibration follow the flags in
 * ContextSessionData.
 */
package message.os11.phone8.free.ultility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import message.os11.phone8.free.ContextSessionData;
import message.os11.phone8.free.R;
import message.os11.phone8.free.entity.ItemNoti;
import message.os11.phone8.free.fragment.setting.MySettingFragment;
import message.os11.phone8.free.service.NotifService;
import message.os11.phone8.free.smsUltils.SMSUltils;

public class NotiUltils {
    /**
     * Package names matched exactly by the switch in getSmallIconFromPkg; AppSupport joins all
     * nine with "|", the form of a regular-expression alternation.
     */
    public static final String FB = "com.facebook.orca";
    public static final String TELEGRAM = "org.telegram.messenger";
    public static final String VIBER = "com.viber.voip";
    public static final String SKYPE = "com.skype.raider";
    public static final String WHATAPP = "com.whatsapp";
    public static final String GG_GM = "com.google.android.gm";
    public static final String GG_MESSAGING = "com.google.android.apps.messaging";
    public static final String GG_TALK = "com.google.android.talk";
    public static final String LINE = "jp.naver.line.android";
    public static final String AppSupport = WHATAPP + "|" + LINE + "|" + GG_TALK + "|" + GG_MESSAGING + "|" + GG_GM + "|" + FB + "|" + TELEGRAM + "|" + VIBER + "|" + SKYPE;

    /**
     * Keys read from Notification.extras through getString; they are the values of the framework's
     * Notification.EXTRA_TITLE, EXTRA_TEXT, EXTRA_SUB_TEXT and EXTRA_INFO_TEXT.
     */
    private final String TITLE = "android.title";
    public final String TEXT = "android.text";
    private final String SUBTEXT = "android.subText";
    private final String TEXTINFO = "android.infoText";
    /**
     * The owning service doubles as the Context for the dialog, for notifications and for
     * PendingIntent.send, and it holds listNotif, the ids of posted mirrors.
     */
    private NotifService context;
    private NotificationManager notificationManager;


    public NotiUltils(NotifService context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The sheet is built on a service Context, which has no activity window, so it gets a system
     * window type below. When isButton is true, the store link is added to the reply.
     */
    public void pushReply(final ItemNoti itemNoti, final boolean isButton) {
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        dialog.setContentView(R.layout.dialog_reply);
        TextView tv_title = dialog.findViewById(R.id.tv_title);
        TextView tv_addr = dialog.findViewById(R.id.tv_addr);
        TextView tv_when = dialog.findViewById(R.id.tv_when);
        TextView tv_text = dialog.findViewById(R.id.tv_text);
        final TextView tv_error = dialog.findViewById(R.id.tv_err);
        ImageView im_pick = dialog.findViewById(R.id.im_pick);
        ImageView im_send = dialog.findViewById(R.id.im_send);
        final EditText editText = dialog.findViewById(R.id.edt);
        LinearLayout lnApp = dialog.findViewById(R.id.lg);
        ImageView im_ic = dialog.findViewById(R.id.im_ic);
        im_ic.setImageResource(itemNoti.icon);

        lnApp.setVisibility(View.VISIBLE);
        tv_title.setText(itemNoti.title);
        tv_addr.setVisibility(View.GONE);

        tv_text.setText(itemNoti.text);
        tv_when.setText(itemNoti.timePost);

        im_pick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        im_send.setOnClickListener(new View.OnClickListener() { // send the typed reply
            @Override
            public void onClick(View view) {
                String messSend = editText.getText().toString().trim();
                // check có mess hay ko
                if (messSend.isEmpty()) {
                    // Whitespace-only input trims to empty, so the error text shows and the sheet
                    // stays open with nothing sent.
                    tv_error.setVisibility(View.VISIBLE);
                } else {
                    // append the share-app link
                    if (isButton) {
                        messSend += "\n\nhttp://play.google.com/apps/details?id=" + context.getPackageName();
                    }
                    // The reply is sent before the mirrored notification is dropped. The cancel
                    // uses key.hashCode(), which is the same id pushNotif posted it under. When
                    // nothing could be sent, the sheet and the notification stay.
                    if (!startSend(itemNoti.action, messSend)) {
                        Toast.makeText(context, "Failed!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Passing an Integer selects remove(Object), so a matching id is removed by
                    // value and not treated as an index.
                    context.listNotif.remove(Integer.valueOf(itemNoti.key.hashCode()));
                    notificationManager.cancel(itemNoti.key.hashCode());
                    dialog.dismiss();
                    Toast.makeText(context, "Success!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // A system window type lets the sheet appear over other apps from a service; showing it
        // needs the overlay permission.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();

    }

    /**
     * Puts the same text under every RemoteInput result key of the action and fires its
     * PendingIntent, as a reply typed in the shade would. Returns false, having sent nothing, when
     * the action has no remote inputs or its PendingIntent was cancelled.
     */
    public boolean startSend(NotificationCompat.Action action, String text) {

        // Actions without remote inputs skip straight to returning false.
        if (action.getRemoteInputs() != null) {
            RemoteInput[] actRem = action.getRemoteInputs();
            PendingIntent actPend = action.actionIntent;
            Intent replyIntent = new Intent();
            replyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle params = new Bundle();
            for (RemoteInput remoteIn : actRem) {
                params.putCharSequence(remoteIn.getResultKey(), text);
            }

            // The results go into the intent in the form RemoteInput.getResultsFromIntent reads on
            // the receiving side.
            RemoteInput.addResultsToIntent(actRem, replyIntent, params);
            try {
                Log.e("Notifstart send reply", text);
                // replyIntent is merged into the original intent as a fill-in, so the results reach
                // the target app.
                actPend.send(this.context, 0, replyIntent);
                return true;
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Posting under key.hashCode() means a second mirror of the same source key replaces the
     * first, and pushReply cancels that same id.
     */
    public void pushNotif(ItemNoti itemNoti) {
        NotificationCompat.Builder compat = new NotificationCompat.Builder(context);
        compat.setContent(createRemote(itemNoti));
        compat.setSmallIcon(R.mipmap.ic_launcher);
        if (ContextSessionData.getInstance().soundOn) {
            Ultility.log("with sound_sound ...");
            Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + MySettingFragment.SOUND_TYPE[ContextSessionData
                    .getInstance().soundIndex]);
            compat.setSound(alarmSound);
        }
        if (ContextSessionData.getInstance().vibrateOn) {
            Ultility.log("with vibration ...");
            // The pattern is in milliseconds and starts with a delay: wait 1 s, vibrate 1 s, pause
            // 1 s, vibrate 1 s, pause 1 s.
            compat.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        }

        Intent intent = new Intent("action.apps.reply");
        intent.putExtra("keycode", itemNoti.key.hashCode());
        // Every mirror uses the same action string, and extras do not count when PendingIntents
        // are matched, so the request code keeps one PendingIntent per source key;
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, itemNoti.key.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        compat.setContentIntent(pendingIntent);
        // This is the highest priority available to notifications posted without a channel.
        compat.setPriority(Notification.PRIORITY_MAX);

        notificationManager.notify(itemNoti.key.hashCode(), compat.build());
    }

    /**
     * Builds the collapsed layout. When no large icon was found, it falls back to larngIcon2, the
     * launcher bitmap that getItem always sets. The reply view's PendingIntent matches pushNotif's
     * content intent in action, request code and extras, so both resolve to the same broadcast.
     */
    public RemoteViews createRemote(ItemNoti itemNoti) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notif_small);
        remoteViews.setTextViewText(R.id.tv_title, itemNoti.title);
        remoteViews.setTextViewText(R.id.tv_body, itemNoti.text);
        remoteViews.setTextViewText(R.id.tv_when, itemNoti.timePost);
        if (itemNoti.larngIcon != null) {
            remoteViews.setImageViewBitmap(R.id.ic, itemNoti.larngIcon);
        } else {
            remoteViews.setImageViewBitmap(R.id.ic, itemNoti.larngIcon2);
        }

        Intent intent = new Intent("action.apps.reply");
        intent.putExtra("keycode", itemNoti.key.hashCode());
        Log.e("key put", "" + itemNoti.key.hashCode());

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, itemNoti.key.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.tv_reply, pendingIntent);
        return remoteViews;
    }

    /**
     * Fields the ItemNoti fills in without reading the notification (the isChatHeads, isHeadsUp,
     * isWake and actionList flags) are only logged here and keep their defaults.
     */
    public ItemNoti getItem(StatusBarNotification sbn, NotificationCompat.Action action) {
        Log.e("user id", "" + sbn.getUserId());
        ItemNoti item = new ItemNoti();
        Notification notification = sbn.getNotification();
        Bundle bundle = notification.extras;
        item.count = notification.number;
        item.title = getString(bundle, TITLE);
        item.text = getString(bundle, TEXT);
        item.subtext = getString(bundle, SUBTEXT);
        item.textinfo = getString(bundle, TEXTINFO);
        item.action = action;
        item.id = sbn.getId();
        item.key = sbn.getKey();
        // The timestamp is taken when the item is built, not the source notification's post time.
        item.timePost = SMSUltils.fomatDate(System.currentTimeMillis());
        item.pkg = sbn.getPackageName();
        item.pendingIntent = notification.contentIntent;
        // This is 0 for packages that have no case in getSmallIconFromPkg.
        item.icon = getSmallIconFromPkg(item.pkg);
        item.bgColorNoti = notification.color;
        // From API 23 on, a large icon in the CarExtender takes precedence over
        // notification.largeIcon; getLarge needs that API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getLarge(notification) != null)
                item.larngIcon = getCircleBitmap(getLarge(notification));
            else item.larngIcon = getCircleBitmap(notification.largeIcon);
        } else {
            item.larngIcon = getCircleBitmap(notification.largeIcon);
        }

        item.larngIcon2 = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap();
        Log.e("Notif:", "\ntitle:" + item.title + "\ntext:" + item.text + "\ntime:" + item.timePost + "\ncount: " + item.count + "\nid" + item.id + "\nkey:" + item.key + "\naction:" + action + "\nicon:" + item.icon + "\nbg" + item.bgColorNoti + "\nchatheads:" + item.isChatHeads + "\nheadup:" + item.isHeadsUp + "\nwake:" + item.isWake + "\nactionlist" + item.actionList + "\npkg:" + item.pkg + "\nLagicon:" + item.larngIcon);
        return item;
    }

    /**
     * Looks only at actions carried by the WearableExtender and returns the first one with remote
     * inputs, or null if none has them.
     */
    public NotificationCompat.Action getRemoteAction(Notification notif) {

        NotificationCompat.WearableExtender wo = new NotificationCompat.WearableExtender(notif);
        if (wo != null) {
            for (NotificationCompat.Action action :
                    wo.getActions()) {
                if (action != null) {
                    if (action.getRemoteInputs() != null) {
                        action.title.toString();
                        if (action.getRemoteInputs() != null) {
                            return action;
                        }
                    }
                }
            }
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private Bitmap getLarge(Notification notif) {
        // Returns null when the extender holds no large icon, because getCircleBitmap passes null
        // through.
        Notification.CarExtender ca = new Notification.CarExtender(notif);
        if (ca != null)
            return getCircleBitmap(ca.getLargeIcon());
        return null;
    }

    /**
     * Returns a same-size ARGB copy cropped to the ellipse inscribed in its bounds; a 100x60
     * bitmap gives a 100-wide, 60-tall oval with transparent corners. The red paint serves only as
     * a mask, because SRC_IN keeps the source pixels only where the oval was drawn.
     */
    private Bitmap getCircleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final int color = 0xffff0000;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // The corners start fully transparent, so SRC_IN leaves them empty.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Unmatched packages return 0, including TELEGRAM and GG_TALK, which have no case here.
     */
    private int getSmallIconFromPkg(String pkg) {
        int r = 0;
        switch (pkg) {
            case SKYPE: {
                r = R.drawable.skype;
                break;
            }
            case VIBER: {
                r = R.drawable.viber;
                break;
            }
            case GG_GM: {
                r = R.drawable.gmail;
                break;
            }
            case GG_MESSAGING: {
                r = R.drawable.hangouts;
                break;
            }
            case FB: {
                r = R.drawable.messenger;
                break;
            }
            case LINE: {
                r = R.drawable.line;
                break;
            }
            case WHATAPP: {
                r = R.drawable.whatsapp;
                break;
            }
        }

        return r;
    }

    /**
     * Returns "" when the key is absent. Bundle.getString also yields null when the stored value
     * is a non-String CharSequence, such as styled text, so those values come back as "" too.
     */
    public String getString(Bundle bundle, String key) {
        String txtReturn = "";
        if (bundle.getString(key) != null) {
            Log.e("txt get" + key, bundle.getString(key));
            txtReturn = bundle.getString(key);
        } else {
            Log.e("key" + key, "nnull");
        }
        return txtReturn;
    }
}
