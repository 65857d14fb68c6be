/*
 * Static helpers for debug logging, starting the send service, showing and hiding the soft
 * keyboard, screen size and pixel conversion, and relative time labels for message timestamps.
 */
package message.os11.phone8.free.ultility;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import message.os11.phone8.free.service.HeadlessSmsSendService;

public class Ultility {
    private static final String TAG = "Ultility";
    private static final long MINUTE_MILLIS = 60 * 1000;
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    /**
     * Built from the smaller units: 24 * 60 * 60 * 1000 = 86 400 000 ms.
     */
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * Keeps HeadlessSmsSendService running: it handles the notification's reply action and holds
     * the delayed sends.
     */
    public static void startService(Context context) {
        // Calling startService on a service that is already running delivers another
        // onStartCommand instead of creating a second instance.
        context.startService(new Intent(context, HeadlessSmsSendService.class));
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token can come from any view in the window whose keyboard should close.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a request the system may decline, for example when a hardware keyboard
        // is attached.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which becomes 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * time is in milliseconds. Under a minute gives "Just now", then minutes and hours ago,
     * "Yesterday", and older dates as day/month/year.
     */
    public static String getTimeAgo(long time) {
        // A time in the future gives a negative diff, which falls into "Just now".
        long diff = System.currentTimeMillis() - time;
        if (diff < MINUTE_MILLIS) {
            return "Just now";
        } else if (diff < 2 * MINUTE_MILLIS) {
            return "1 minute ago";
        } else if (diff < HOUR_MILLIS) {
            // Integer division truncates: 150 000 ms is 2.5 minutes and shows as "2 minutes ago".
            return diff / MINUTE_MILLIS + " minutes ago";
        } else if (diff < 2 * HOUR_MILLIS) {
            return "1 hour ago";
        } else if (diff < DAY_MILLIS) {
            return diff / HOUR_MILLIS + " hours ago";
        } else if (diff < 2 * DAY_MILLIS) {
            // "Yesterday" covers 24 to 48 hours back, not the previous calendar day, so a message
            // 30 hours old can be two dates back.
            return "Yesterday";
        }
        // Anything 48 hours or older is shown as a date, formatted in the default time zone.
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(time));
    }
}
