/*
 * Long-running service that sends outgoing messages through the send_message Transaction and hosts
 * two features built on it. Bound clients get the instance through Mybinder. They can schedule a
 * message to be re-sent after a delay in minutes, or cancel that schedule; pending Handlers are
 * kept in listDelay by message id. A runtime receiver listens for action.reply from the incoming
 * SMS notification and, once overlay permission is confirmed, shows a bottom-sheet reply dialog
 * above other apps. onCreate must run first, since it creates the Transaction and the permission
 * helper and registers the receiver.
 */
package message.os11.phone8.free.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.design.widget.BottomSheetDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.klinker.android.send_message.Message;
import com.klinker.android.send_message.Transaction;

import java.util.HashMap;

import message.os11.phone8.free.Manifest;
import message.os11.phone8.free.R;
import message.os11.phone8.free.activity.PermissionActivity;
import message.os11.phone8.free.fragment.MessageDetailFragment;
import message.os11.phone8.free.smsUltils.SMSUltils;
import message.os11.phone8.free.ultility.PermissionManager;

import org.greenrobot.eventbus.EventBus;

public class HeadlessSmsSendService extends Service {



    /**
     * Created in onCreate; every send, whether delayed or from the reply dialog, goes through it.
     */
    private Transaction transaction;
    private com.klinker.android.send_message.Settings settings;
    private NotificationManager notificationManager;
    private PermissionManager permissionManager;

    /**
     * Maps a message id to the Handler whose delayed re-send is pending. The entry is removed when
     * the re-send runs or is cancelled.
     */
    public HashMap<Integer, Handler> listDelay = new HashMap<>();

    // get service
    public class Mybinder extends Binder {
        /**
         * Returns the running service so a bound client can call addMessDelay and delMessDelay
         * directly.
         */
        public HeadlessSmsSendService getService() {

            return HeadlessSmsSendService.this;
        }
    }

    /**
     * Schedules a re-send of message id after timeDelay minutes; timeDelay 5 gives 60000 * 5 =
     * 300000 ms. When it fires, the existing row is deleted from the SMS provider and
     * OnChangIdSend tells the detail screen the id is gone. The text is then sent again as a new
     * message with no thread id.
     */
    public void addMessDelay(final int id, final String phoneNum, final String content, int timeDelay) {
        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // delete if old
                getContentResolver().delete(Uri.parse("content://sms"), "_id=?", new String[]{"" + id});
                EventBus.getDefault().post(new MessageDetailFragment.OnChangIdSend(id));
                // re send
                Message sendMess = new Message(content, phoneNum);
                transaction.sendNewMessage(sendMess, Transaction.NO_THREAD_ID);
                listDelay.remove(id);
            }
        }, 60000 * timeDelay);
        // Stored after posting so that delMessDelay can find and cancel the Handler by the same
        // id.
        listDelay.put(id, handler);
    }

    /**
     * Removes every callback on that id's Handler, which drops the pending re-send; the toast
     * reports whether an entry existed.
     */
    public void delMessDelay(int id) {
        Handler handler = listDelay.get(id);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            listDelay.remove(id);
            Toast.makeText(this, "Delete success delay!", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Failed!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs for action.reply broadcasts; the sender must hold the REPLY permission given at
     * registration.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Saved before any permission check, so the last reply request is still available
            // after the permission screen.
            preIntent = intent;
            String action = intent.getAction();
             Log.e("action form", action);
            switch (action) {
                case "action.reply":
                    // Collapses the notification shade so the dialog is not hidden beneath it.
                    colseStatusbar();
                    // MIUI needs its own overlay check. Failing either check opens the permission
                    // screen and skips the dialog.
                    if (permissionManager.isMIUI()) {
                        if (!permissionManager.isMiuiAcessedDraw(HeadlessSmsSendService.this)) {
                            showToastPermission();
                            break;
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(HeadlessSmsSendService.this)) {
                            showToastPermission();
                            break;
                        }
                    }
                    pushReply(intent);
                    break;
            }
        }
    };

    // service create
    @Override
    public void onCreate() {
        super.onCreate();

        Log.e("service create", "run");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        settings = new com.klinker.android.send_message.Settings();
        transaction = new Transaction(this, settings);
        // Results of sent SMS are broadcast with this explicit action.
        Intent iSendPI = new Intent("message.os11.phone8.free.sms_status");
        transaction.setExplicitBroadcastForSentSms(iSendPI);
        permissionManager = new PermissionManager();

        // register notif broadcast
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.reply");
        // Only senders holding the app's REPLY permission can deliver action.reply here; the
        // receiver is unregistered in onDestroy.
        registerReceiver(receiver, filter, Manifest.permission.REPLY, null);
    }

    /**
     * Opens PermissionActivity with access=true. FLAG_ACTIVITY_NEW_TASK is required to start an
     * activity from a service context.
     */
    private void showToastPermission() {
        // Permission denied
        Intent intent = new Intent(this, PermissionActivity.class);
        intent.putExtra("access", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        Toast.makeText(HeadlessSmsSendService.this, "Permission denied, you want allow permission if use reply!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills the reply dialog from the extras the notification put there. idnoti defaults to 0 and
     * the time defaults to now when absent.
     */
    private void pushReply( Intent intent) {


        int idnoti = intent.getIntExtra("idnoti",0);
        String title = intent.getStringExtra("title");
        String addr = intent.getStringExtra("addr");
        String text = intent.getStringExtra("text");
        String date = SMSUltils.fomatDate(intent.getLongExtra("time", System.currentTimeMillis()));

        BottomSheetDialog dialog = new BottomSheetDialog(this);


        dialog.setContentView(R.layout.dialog_reply);
        TextView tv_title = dialog.findViewById(R.id.tv_title);
        TextView tv_addr = dialog.findViewById(R.id.tv_addr);
        TextView tv_when = dialog.findViewById(R.id.tv_when);
        TextView tv_text = dialog.findViewById(R.id.tv_text);
        TextView tv_error = dialog.findViewById(R.id.tv_err);
        ImageView im_pick = dialog.findViewById(R.id.im_pick);
        ImageView im_send = dialog.findViewById(R.id.im_send);
        final EditText editText = dialog.findViewById(R.id.edt);
        tv_title.setText(title);

        // When the title fell back to the number, the address line would repeat it, so it is
        // hidden.
        if (title.equals(addr)) {
            tv_addr.setVisibility(View.GONE);
        } else {
            tv_addr.setVisibility(View.VISIBLE);
            tv_addr.setText(addr);
        }
        tv_text.setText(text);
        tv_when.setText(date);

        // set Listener

        im_pick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        im_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String  txt = editText.getText().toString().trim();
                // Whitespace-only input is rejected the same way as empty input, by showing the
                // error view.
                if (txt.isEmpty()) {
                    tv_error.setVisibility(View.VISIBLE);
                } else {
                    // The original notification is cancelled by its id only once a reply is
                    // actually sent.
                    notificationManager.cancel(idnoti);
                    tv_error.setVisibility(View.GONE);
                    Message sendMess = new Message(txt, addr);
                    transaction.sendNewMessage(sendMess, Transaction.NO_THREAD_ID);
                    dialog.dismiss();
                    editText.setText("");
                }
            }
        });
        // A system-level window type lets this dialog, created from a service, appear above other
        // apps, which is why overlay permission is checked before pushReply.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.show();



    }

    public void colseStatusbar() {

        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);//关闭状态也
        sendBroadcast(it);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Restarts the service when the app's task is removed, for example when it is swiped out
        // of recents.
        Intent i = new Intent(this, HeadlessSmsSendService.class);
        startService(i);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return new Mybinder();
    }

    /**
     * Holds the last reply broadcast received by this service or by NotifService; both write to
     * this shared static.
     */
    public static Intent preIntent;


}
