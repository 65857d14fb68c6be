/*
 * A mutable holder for a notification's data. It carries ids and a key, the package and app name,
 * title and text strings, an icon resource and bitmaps, pending intents, an action, a background
 * colour, and flags for lock-screen, heads-up, chat-head and wake display. It has no logic.
 */
package message.os11.phone8.free.entity;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import java.io.Serializable;

public class ItemNoti implements Serializable {

    public NotificationCompat.Action action;
    public String actionList;
    public int id;
    public String pkg;
    public int icon;
    public int count;
    public boolean isShowLock;
    public String title;
    public String text;
    public String subtext;
    public String timePost;
    public String key;
    public String textinfo;
    public boolean isHeadsUp;
    public boolean isChatHeads;
    public PendingIntent pendingIntent;
    public String nameApps;
    public String textNotif;
    public boolean isWake;
    public PendingIntent readIntent;
    public Bitmap larngIcon;
    public Bitmap larngIcon2;
    public int bgColorNoti;
}
