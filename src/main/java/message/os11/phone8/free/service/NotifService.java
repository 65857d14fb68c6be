/*
 * Watches notifications posted by other messaging apps and replaces those that offer a reply
 * action with the app's own notification. For a non-ongoing notification from a package in the
 * apps_fillter preference, NotiUltils extracts the reply action, and the original is cancelled. An
 * ItemNoti is then built and posted, and kept in listNotif under its key's hash. An
 * action.apps.reply broadcast carrying that hash as keycode looks the item up. After the overlay
 * permission checks, it opens the NotiUltils reply dialog and counts replies per key in the notif
 * preferences.
 */
package message.os11.phone8.free.service;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;

import message.os11.phone8.free.Manifest;
import message.os11.phone8.free.activity.PermissionActivity;
import message.os11.phone8.free.entity.ItemNoti;
import message.os11.phone8.free.ultility.NotiUltils;
import message.os11.phone8.free.ultility.PermissionManager;

public class NotifService extends NotificationListenerService {

    /**
     * Set to true in onCreate and to false in onDestroy, so other code can ask whether the
     * listener is alive.
     */
    public static boolean IS_RUNNING = false;
    /**
     * Keyed by ItemNoti.key.hashCode(). Entries are added in onNotificationPosted and removed in
     * onNotificationRemoved.
     */
    public HashMap<Integer, ItemNoti> listNotif = new HashMap<>();
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private PermissionManager permissionManager;
    private NotiUltils notiUltils;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PermissionActivity sends this intent again once the overlay permission is granted.
            HeadlessSmsSendService.preIntent = intent;
            String action = intent.getAction();
            Log.e("action noti", action);
            switch (action) {
                case "action.apps.reply":
                    if (permissionManager.isMIUI()) {
                        if (!permissionManager.isMiuiAcessedDraw(NotifService.this)) {
                            showToastPermission();
                            break;
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(NotifService.this)) {
                            showToastPermission();
                            break;
                        }
                    }
                    // keycode must equal the hash used when the item was stored; it is 0 when the
                    // extra is missing.
                    int keycode = intent.getIntExtra("keycode", 0);

                    ItemNoti item = listNotif.get(keycode);
                    Log.e("id get", keycode + "/" + item + "/" + listNotif.size() + "/" + listNotif.toString());
                    // No item means the entry was already removed or never stored, so nothing is
                    // shown.
                    if (item != null) {
                        colseStatusbar();
                        // The count is checked before it is incremented, so the flag is true only
                        // on the fourth reply to a given key.
                        notiUltils.pushReply(item,checkCountSave(item.key.hashCode()));
                        saveCountKey(item.key.hashCode());
                    }
                    break;
            }
        }
    };
    @Override
    public void onCreate() {
        super.onCreate();
        IS_RUNNING=true;
        Log.e("aaaaaaaaaa","notification create");
        preferences = getSharedPreferences("notif",MODE_PRIVATE);
        editor = preferences.edit();
        notiUltils = new NotiUltils(this);
        permissionManager = new PermissionManager();
        // register notif broadcast
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.apps.reply");
        registerReceiver(receiver, filter, Manifest.permission.REPLY, null);

    }


    /**
     * Increments the reply count stored under the decimal string of the key hash, starting from 0,
     * and writes it synchronously with commit.
     */
    private void saveCountKey(int key) {
        int newcount = preferences.getInt(key+"",0)+1;
        editor.putInt(key+"",newcount).commit();
    }

    /**
     * True only when the stored count is exactly 3; counts from 0 to 2, and from 4 upwards, give
     * false.
     */
    private boolean checkCountSave(int key) {
        int count = preferences.getInt(key+"",0);
        return count==3;
    }

    private void showToastPermission() {
        // Permission denied
        Intent intent = new Intent(this, PermissionActivity.class);
        intent.putExtra("access", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        Toast.makeText(NotifService.this, "Permission denied, you want allow permission if use reply!", Toast.LENGTH_SHORT).show();
    }

    public void colseStatusbar() {

        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);//关闭状态也
        sendBroadcast(it);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The service restarts itself only when the isUse preference is true.
        boolean isUse = preferences.getBoolean("isUse",false);
        if (isUse) {
            Intent i = new Intent(this, NotifService.class);
            startService(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        // Skips this app's own notifications, including the replacements it posts, and any ongoing
        // notification.
        if (!sbn.getPackageName().equalsIgnoreCase(getPackageName()) && !sbn.isOngoing()) {
            // The default is a pipe-separated package list. Matching is a plain substring test on
            // that string, and a stored value replaces the whole list.
            final String appfillter = preferences.getString("apps_fillter",
                    "com.whatsapp|jp.naver.line.android|com.google.android.talk|com.google.android.apps.messaging|com.google.android.gm|com.facebook.orca|org.telegram.messenger|com.viber.voip|com.skype.raider");
            if (appfillter.contains(sbn.getPackageName())) {
                NotificationCompat.Action remoteAction = notiUltils.getRemoteAction(sbn.getNotification());
                // Only notifications with a reply action are taken over; all others are left
                // alone.
                if (remoteAction != null) {
                    // The original is cancelled first, so only the replacement shows.
                    cancelNotification(sbn.getKey());
                    ItemNoti itemNoti = notiUltils.getItem(sbn, remoteAction);
                    notiUltils.pushNotif(itemNoti);
                    // A notification whose key hashes the same replaces the earlier entry.
                    listNotif.put(itemNoti.key.hashCode(), itemNoti);
                    Log.e("put item", itemNoti.key.hashCode() + "/" + listNotif.toString());
                }
            }
        }

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        // Only this app's notifications are handled here. The entry is removed by notification id,
        // so it goes only when its map key equals the id of the removed notification.
        if (sbn.getPackageName().equals(getPackageName())) {
            int key = sbn.getId();
            Log.e("key del:", key + "/" + listNotif.toString());
            listNotif.remove(key);

        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the reply receiver registered in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
        IS_RUNNING=false;
        Log.e("aaaaaaaaaaaa","servce destroy");
    }
}
