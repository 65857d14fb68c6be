/*
 * Static helpers over Android's SMS, MMS and contacts content providers for a messaging screen:
 * permission checks, conversation and message loading, read flags, deletion, drafts and
 * default-SMS-app requests. The two list loaders first check read permissions and throw
 * NoPermissionException, then run an AsyncTask on a fresh pool from getExecutor and deliver
 * results to a callback on the main thread. Thread rows are filled in by resolving each recipient
 * id to a number through canonical-address and then to a contact name and photo. Message rows come
 * from the mixed mms-sms conversation URI; MMS rows get their text, image or audio bytes from the
 * mms/part table. The other methods run synchronously on the caller's thread.
 */
package message.os11.phone8.free.smsUltils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.provider.Telephony.Sms;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import message.os11.phone8.free.entity.ItemMessageEntity;
import message.os11.phone8.free.entity.ItemThreadMessage;
import message.os11.phone8.free.ultility.FileUltils;
import message.os11.phone8.free.ultility.Ultility;

public class SMSUltils {
    /**
     * Columns asked of the combined conversation URI by readMessageContent and
     * markThreadMessageRead. TYPE_DISCRIMINATOR_COLUMN yields "sms" or another value per row, and
     * that value decides which group of SMS or MMS columns is read.
     */
    public static final String[] PROJECTION_CONTENT_MESSAGE = new String[]{
            Telephony.MmsSms.TYPE_DISCRIMINATOR_COLUMN,
            Telephony.Sms._ID,
            Telephony.Sms.THREAD_ID,
            Telephony.Sms.ADDRESS,
            Telephony.Sms.BODY,
            Telephony.Sms.DATE,
            Telephony.Sms.DATE_SENT,
            Telephony.Sms.READ,
            Telephony.Sms.TYPE,
            Telephony.Sms.STATUS,
            Telephony.Sms.LOCKED,
            Telephony.Sms.ERROR_CODE,

            Telephony.Mms.SUBJECT,
            Telephony.Mms.SUBJECT_CHARSET,
            Telephony.Mms.DATE,
            Telephony.Mms.DATE_SENT,
            Telephony.Mms.READ,
            Telephony.Mms.MESSAGE_TYPE,
            Telephony.Mms.MESSAGE_BOX,
            Telephony.Mms.DELIVERY_REPORT,
            Telephony.Mms.READ_REPORT,
            Telephony.MmsSms.PendingMessages.ERROR_TYPE,
            Telephony.Mms.LOCKED,
            Telephony.Mms.STATUS,
            Telephony.Mms.TEXT_ONLY
    };

    /**
     * Request code passed to requestPermissions, so the activity's permission result callback can
     * match its answer to askReadPermission.
     */
    public static int SMS_PERMISSION_REQUEST_CODE = 11234;
    /**
     * Both permissions are needed: READ_SMS for the message providers and READ_CONTACTS for the
     * name and photo lookup in getNamePhoto.
     */
    public static String[] PERMISSION_READ = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_SMS,
    };
    /**
     * Returns false if any entry of PERMISSION_READ is not granted. Below Android M it returns
     * true, since permissions there are granted at install time.
     */
    public static boolean hasReadPermission(Context context) {
            boolean isPermissionReadGranted = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<String> permissionsNeeded = new ArrayList<>();
                for(int i=0; i<PERMISSION_READ.length; i++){
                    String perm = PERMISSION_READ[i];
                    if (ActivityCompat.checkSelfPermission(context, PERMISSION_READ[i]) != PackageManager.PERMISSION_GRANTED) {
                        permissionsNeeded.add(perm);
                    }
                }

                // A single missing permission is enough to report false.
                if (permissionsNeeded.size() > 0) {
                    isPermissionReadGranted = false;
                }
            }

            return isPermissionReadGranted;
    }

    /**
     * Asks only for the permissions not yet granted, so an already granted one is not shown to the
     * user again. Nothing is requested below Android M or when nothing is missing.
     */
    public static void askReadPermission(Activity mContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsNeeded = new ArrayList<>();
            for(int i=0; i<PERMISSION_READ.length; i++){
                String perm = PERMISSION_READ[i];
                if (ActivityCompat.checkSelfPermission(mContext, PERMISSION_READ[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(perm);
                }
            }

            if (permissionsNeeded.size() > 0) {
                ActivityCompat.requestPermissions(mContext, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), SMS_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Thrown by the loaders before any background work starts, so callers can ask for permissions
     * and retry.
     */
    public static class NoPermissionException extends Exception {
    }

    public interface OnReadThreadMessageCallback {
        void onReadThreadMessageComplete(ArrayList<ItemThreadMessage> threadMessages);
    }

    /**
     * Loads every conversation; -1 and -1 select the branch that adds no LIMIT clause.
     */
    public static AsyncTask<Void, Void, ArrayList<ItemThreadMessage>> readSMSThread(final Context mContext, OnReadThreadMessageCallback onReadThreadMessageCallback) throws NoPermissionException {
        return readSMSThread(mContext, -1, -1, onReadThreadMessageCallback);
    }

    /**
     * Returns the started task so the caller can cancel it. The permission check runs
     * synchronously and throws before the task exists.
     */
    @SuppressLint("StaticFieldLeak")
    public static AsyncTask<Void, Void, ArrayList<ItemThreadMessage>> readSMSThread(final Context mContext, final int fromMessage, final int messageCount, final OnReadThreadMessageCallback onReadThreadMessageCallback) throws NoPermissionException {
        if (!hasReadPermission(mContext)) {
            throw new NoPermissionException();
        }
        return new AsyncTask<Void, Void, ArrayList<ItemThreadMessage>>() {
            @Override
            protected ArrayList<ItemThreadMessage> doInBackground(Void... params) {
                String sortOrder = "";
                // The paging text is appended to the sort order, so it becomes part of the SQL
                // after ORDER BY. For example, fromMessage 20 and messageCount 10 give "date DESC
                // LIMIT 10 offset 20": the 20 newest threads are skipped and the next 10 returned.
                if (fromMessage < 0 && messageCount < 0) {//lấy tất cả tin nhắn
                    sortOrder = "";
                } else if (fromMessage >= 0 && messageCount <= 0) {
                    // A non-negative start with no positive count stands for "to the end",
                    // expressed as a limit of 100000 rows.
                    sortOrder = "LIMIT " + 100000 + " offset " + fromMessage;
                } else {
                    sortOrder = "LIMIT " + messageCount + " offset " + fromMessage;
                }

                ArrayList<ItemThreadMessage> arr = new ArrayList<>();
                // The simple=true conversation listing returns one row per thread, with its
                // recipient_ids, snippet, date, read and has_attachment columns.
                Uri uri = Uri.parse("content://mms-sms/conversations?simple=true");
                // Application context is used for the query so the background work does not use
                // the passed Activity's resolver.
                Cursor cursor = mContext.getApplicationContext().getContentResolver().query(uri, null, null, null, "date DESC " + sortOrder);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        ItemThreadMessage messageItem = new ItemThreadMessage();
                        // recipient_ids holds space-separated canonical-address ids; for example
                        // "3 7" yields two recipients, and the four per-recipient arrays are sized
                        // to match.
                        String[] recipient_ids = cursor.getString(cursor.getColumnIndex(Telephony.Threads.RECIPIENT_IDS)).split(" ");
                        messageItem.recipient_ids = new long[recipient_ids.length];
                        messageItem.numbers = new String[recipient_ids.length];
                        messageItem.names = new String[recipient_ids.length];
                        messageItem.uriPhotos = new String[recipient_ids.length];

                        for (int i = 0; i < recipient_ids.length; i++) {
                            // A failure for one recipient is swallowed; that slot keeps its
                            // default (0 id, null number, name and photo), and the other
                            // recipients are still filled.
                            try {
                                messageItem.recipient_ids[i] = Long.parseLong(recipient_ids[i]);
                                String number = getContactNumber(mContext, messageItem.recipient_ids[i]);
                                String[] namePhoto = getNamePhoto(mContext, number);
                                messageItem.numbers[i] = number;
                                messageItem.names[i] = (namePhoto[0] == null ? "" : namePhoto[0]);
                                messageItem.uriPhotos[i] = (namePhoto[1] == null ? "" : namePhoto[1]);
                            } catch (Exception e) {
                            }
                        }

                        messageItem.threadId = cursor.getLong(cursor.getColumnIndex(Telephony.Threads._ID));
                        // A null snippet is stored as an empty string.
                        String body = cursor.getString(cursor.getColumnIndex(Telephony.ThreadsColumns.SNIPPET));
                        messageItem.body = body == null ? "" : body;
                        messageItem.date = cursor.getLong(cursor.getColumnIndex(Telephony.ThreadsColumns.DATE));
                        messageItem.read = cursor.getInt(cursor.getColumnIndex(Telephony.TextBasedSmsColumns.READ));
                        messageItem.hasAttach = cursor.getInt(cursor.getColumnIndex(Telephony.ThreadsColumns.HAS_ATTACHMENT));
                        arr.add(messageItem);
                    }
                    cursor.close();
                }

                return arr;
            }

            // onPostExecute runs on the main thread, so the callback may touch views directly.
            @Override
            protected void onPostExecute(ArrayList<ItemThreadMessage> o) {
                super.onPostExecute(o);
                if (onReadThreadMessageCallback != null)
                    onReadThreadMessageCallback.onReadThreadMessageComplete(o);
            }
        }.executeOnExecutor(getExecutor());
    }

    /**
     * Looks up one canonical-address row by id and returns its first column as the phone number.
     * It returns "" when there is no row or no cursor.
     */
    private static String getContactNumber(Context mContext, long recipientId) {
        String number = "";
        Cursor c = mContext.getContentResolver().query(ContentUris.withAppendedId(Uri.parse("content://mms-sms/canonical-address"), recipientId),
                null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                number = c.getString(0);
            }
            c.close();
        }
        return number;
    }

    /**
     * Returns a two-element array of display name and photo URI for a number, using the contacts
     * phone lookup. Both elements are never null: a missing contact, an empty number or null
     * columns all give "".
     */
    public static String[] getNamePhoto(Context mContext, String number) {
        String[] data = new String[2];
        if (!number.isEmpty()) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            String[] PHONE = {
                    ContactsContract.CommonDataKinds.Identity.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Photo.PHOTO_URI,
            };

            Cursor cursor = mContext.getContentResolver().query(uri, PHONE, null, null, null);
            if (cursor != null) {
                // If several contacts match, each row overwrites the last, so the last row's name
                // and photo win.
                while (cursor.moveToNext()) {
                    data[0] = cursor.getString(0);
                    data[1] = cursor.getString(1);
                }
                cursor.close();
            }
        }
        if (data[0] == null) {
            data[0] = "";
        }

        if (data[1] == null) {
            data[1] = "";
        }

        return data;
    }

    public interface OnReadContentMessageCallback {
        void onReadContentMessageComplete(ArrayList<ItemMessageEntity> messages);
    }

    /**
     * Loads the messages of one thread, newest first, mixing SMS and MMS. With getOnce true only
     * the first row of the date-descending cursor is kept, which yields just the latest message.
     */
    @SuppressLint("StaticFieldLeak")
    public static void readMessageContent(final Context mContext, final long threadId, final boolean getOnce, final OnReadContentMessageCallback onReadContentMessageCallback) throws NoPermissionException {
        if (!hasReadPermission(mContext)) {
            throw new NoPermissionException();
        }
        new AsyncTask<Void, Void, ArrayList<ItemMessageEntity>>() {
            @Override
            protected ArrayList<ItemMessageEntity> doInBackground(Void... params) {
                ArrayList<ItemMessageEntity> arr = new ArrayList<>();
                Uri uri = Uri.parse("content://mms-sms/conversations/" + threadId);
                Cursor cursor = mContext.getContentResolver().query(uri, PROJECTION_CONTENT_MESSAGE, null, null, "date DESC");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String messageType = cursor.getString(cursor.getColumnIndex(Telephony.MmsSms.TYPE_DISCRIMINATOR_COLUMN));
                        ItemMessageEntity itemMessage;
                        // messageType is compared with "sms", so every other discriminator value
                        // takes the MMS branch.
                        boolean isSMS = messageType.equals("sms");
                        if (isSMS) {
                            long id = cursor.getLong(cursor.getColumnIndex(Telephony.Sms._ID));
                            long messageThreadId = cursor.getLong(cursor.getColumnIndex(Telephony.Sms.THREAD_ID));
                            String body = cursor.getString(cursor.getColumnIndex(Telephony.Sms.BODY));
                            int type = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.TYPE));
                            long date = cursor.getLong(cursor.getColumnIndex(Telephony.Sms.DATE));
                            int read = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.READ));
                            int status = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.STATUS));
                            itemMessage = new ItemMessageEntity();
                            itemMessage.body = body;
                            // For SMS rows typeMMS carries the same value as type (the inbox, sent
                            // or other type code), not an MMS kind.
                            itemMessage.typeMMS = type;
                            itemMessage.date = date;
                            itemMessage.id = id;
                            itemMessage.threadId = messageThreadId;
                            itemMessage.type = type;
                            itemMessage.read = read;
                            itemMessage.status = status;
                        } else {
                            long id = cursor.getLong(cursor.getColumnIndex(Telephony.Mms._ID));
                            long messageThreadId = cursor.getLong(cursor.getColumnIndex(Telephony.Mms.THREAD_ID));
                            int type = cursor.getInt(cursor.getColumnIndex(Telephony.Mms.MESSAGE_BOX));
                            // MMS dates are stored in seconds while SMS dates are in milliseconds;
                            // multiplying by 1000 puts both on one scale for sorting and display.
                            long date = cursor.getLong(cursor.getColumnIndex(Telephony.Mms.DATE)) * 1000;
                            int read = cursor.getInt(cursor.getColumnIndex(Telephony.Mms.READ));
                            // For MMS both type and status come from MESSAGE_BOX.
                            int status = cursor.getInt(cursor.getColumnIndex(Telephony.Mms.MESSAGE_BOX));
                            itemMessage = new ItemMessageEntity();
                            itemMessage.body = getMmsText(mContext, id);
                            itemMessage.date = date;
                            itemMessage.id = id;
                            itemMessage.threadId = messageThreadId;
                            itemMessage.type = type;
                            itemMessage.read = read;
                            itemMessage.status = status;
                            // An image part takes priority. Without one, the message is tagged as
                            // audio and dataMMS holds the bytes of an audio part, or null if
                            // LoadRaw finds none.
                            byte[] mmsData = getMmsImagedata(mContext, id);
                            if (mmsData != null) {
                                itemMessage.typeMMS = ItemMessageEntity.IS_MMS_IMG;
                                itemMessage.dataMMS = mmsData;
                            } else {
                                itemMessage.typeMMS = ItemMessageEntity.IS_MMS_AUDIO;
                                itemMessage.dataMMS = LoadRaw(mContext, id);
                            }
                            Ultility.log("itemMessage = " + itemMessage.body);
                        }

                        //temper sort
                        int addIndex = -1;
                        // Insertion keeps arr sorted newest first in case the cursor order mixes
                        // the two date scales. Each item goes before the first older one. For
                        // example, dates [30, 20, 10] plus 25 give index 1 and [30, 25, 20, 10];
                        // an equal or oldest date is appended at the end.
                        for (int i = 0; i < arr.size(); i++) {
                            if (itemMessage.date > arr.get(i).date) {
                                addIndex = i;
                                break;
                            }
                        }
                        if (addIndex == -1) {
                            arr.add(itemMessage);
                        } else {
                            arr.add(addIndex, itemMessage);
                        }
                        if (getOnce) {
                            break;
                        }
                    }
                    cursor.close();
                }

                return arr;
            }

            @Override
            protected void onPostExecute(ArrayList<ItemMessageEntity> messages) {
                super.onPostExecute(messages);
                if (onReadContentMessageCallback != null)
                    onReadContentMessageCallback.onReadContentMessageComplete(messages);
            }
        }.executeOnExecutor(getExecutor());
    }

    /**
     * Synchronous single-message read, limited to the SMS table. Returns null when no row has that
     * id.
     */
    public static ItemMessageEntity readAMessageContent(final Context mContext, final long messageId) throws NoPermissionException {
        if (!hasReadPermission(mContext)) {
            throw new NoPermissionException();
        }
        Uri uri = Uri.parse("content://sms/");
        Cursor cursor = mContext.getContentResolver().query(uri, null,
                Telephony.Sms._ID + "=?", new String[]{"" + messageId}, "date DESC");
        ItemMessageEntity itemMessage = null;
        if (cursor != null && cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex(Telephony.Sms._ID));
            long threadId = cursor.getLong(cursor.getColumnIndex(Telephony.Sms.THREAD_ID));
            String body = cursor.getString(cursor.getColumnIndex(Telephony.Sms.BODY));
            int type = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.TYPE));
            long date = cursor.getLong(cursor.getColumnIndex(Telephony.Sms.DATE));
            int read = cursor.getInt(cursor.getColumnIndex(Telephony.Sms.READ));

            itemMessage = new ItemMessageEntity();
            itemMessage.body = body;
            itemMessage.typeMMS = type;
            itemMessage.date = date;
            itemMessage.id = id;
            itemMessage.threadId = threadId;
            itemMessage.type = type;
            itemMessage.read = read;
        }

        cursor.close();
        return itemMessage;
    }

    /**
     * Sets read through the SMS inbox URI, with the id in the selection; the number of rows
     * changed is only logged, so zero changes go unnoticed by the caller.
     */
    public static void markMessageRead(Context context, long messageID) {
        ContentValues values = new ContentValues();
        values.put("read", true);
        int result = context.getContentResolver().update(Uri.parse("content://sms/inbox"), values, "_id=" + messageID, null);
        Ultility.log("message_sound read = " + result);
    }

    /**
     * Rewrites the type column of one SMS row through the inbox URI; as above, the update count is
     * only logged.
     */
    public static void markMessageType(Context context, long messageID, int newType) {
        ContentValues values = new ContentValues();
        values.put("type", newType);
        int result = context.getContentResolver().update(Uri.parse("content://sms/inbox"), values, "_id=" + messageID, null);
        Ultility.log("markMessageType result = " + result);
    }

    /**
     * Only the newest message of the thread (LIMIT 1) is marked read, through the SMS or the MMS
     * inbox URI as its transport_type says.
     */
    public static void markThreadMessageRead(Context context, long threadID) {
        Uri uri = Uri.parse("content://mms-sms/conversations/" + threadID);
        Cursor cursor = context.getContentResolver().query(uri, PROJECTION_CONTENT_MESSAGE, null, null, "date DESC LIMIT 1");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Sms._ID and Mms._ID are both "_id", so the same column gives the id for either
                // kind of row.
                long messageID = cursor.getLong(cursor.getColumnIndex(Telephony.Sms._ID));
                String messageType = cursor.getString(cursor.getColumnIndex(Telephony.MmsSms.TYPE_DISCRIMINATOR_COLUMN));
                ContentValues values = new ContentValues();
                values.put("read", true);
                int result = context.getContentResolver().update(Uri.parse("sms".equals(messageType) ? "content://sms/inbox" : "content://mms/inbox"), values, "_id=" + messageID, null);
                Ultility.log("markThreadMessageRead " + result);
            }
        }
        cursor.close();
    }

    /**
     * With isDeleteAll, every conversation is deleted and threadIds is not read. Otherwise each
     * listed thread is deleted in order, one provider call per thread.
     */
    public static void startDelete(Context mContext, boolean isDeleteAll, ArrayList<Long> threadIds) {
        if (isDeleteAll) {
            Uri uri = Uri.parse("content://mms-sms/conversations/");
            int rowsDeleted = mContext.getContentResolver().delete(uri, null, null);
            Ultility.log("delete complete, " + rowsDeleted + " columns has been deleted ... ");
        } else {
            for (int i = 0; i < threadIds.size(); i++) {
                Ultility.log("Starting delete thread " + threadIds.get(i));
                Uri uri = Uri.parse("content://mms-sms/conversations/" + threadIds.get(i));
                int rowsDeleted = mContext.getContentResolver().delete(uri, null, null);
                Ultility.log(rowsDeleted + " threads deleted ...");
            }
        }
    }

    /**
     * Finds the MMS parts of message id whose content type begins with "audio" and reads the last
     * such part fully into memory. Returns null when there is no audio part or the stream cannot
     * be opened or read.
     */
    private static byte[] LoadRaw(Context con, long id) {
        byte[] ret = null;
        InputStream is = null;
        Uri uri = Uri.parse("content://mms/part/");
        Uri uriImage = null;
        String selectionPart = "mid=" + id;
        Cursor cPart = con.getContentResolver().query(uri, null, selectionPart, null, null);
        if (cPart != null) {
            if (cPart.moveToFirst()) {
                do {
                    String partId = cPart.getString(cPart.getColumnIndex("_id"));
                    String ct = cPart.getString(cPart.getColumnIndex("ct"));
                    // The first five characters of the content type are compared, so "audio/amr"
                    // and "audio/mp4" both match.
                    String check = ct.substring(0, 5);
                    if (check.equals("audio")) {
                        uriImage = Uri.parse("content://mms/part/" + partId);
                    }
                } while (cPart.moveToNext());
            }
            cPart.close();
        }
        if (uriImage != null) {
            try {
                is = con.getContentResolver().openInputStream(uriImage);
                if (is != null) {
                    ret = new byte[1024];
                    // The whole stream is read here; the array assigned just above is replaced by
                    // this result.
                    ret = inputStreamToByteArray(is);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed in finally so it is released even when reading throws.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Copies the stream in 16 KB chunks until read returns -1, so input of any length is gathered
     * into one array.
     */
    private static byte[] inputStreamToByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[16384];
        while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        buffer.flush();
        return buffer.toByteArray();
    }


    /**
     * Returns the text of the first text/plain part of the MMS that has non-null text, closing the
     * cursor before the early return. Returns "" when there is none.
     */
    private static String getMmsText(Context context, long id) {
        String selectionPart = "mid=" + id;
        Uri uri = Uri.parse("content://mms/part");
        Cursor cursor = context.getContentResolver().query(uri, null,
                selectionPart, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String type = cursor.getString(cursor.getColumnIndex("ct"));
                if ("text/plain".equals(type)) {
                    String data = cursor.getString(cursor.getColumnIndex("text"));
                    if (data != null) {
                        cursor.close();
                        return data;
                    }
                }
            }
            cursor.close();
        }
        return "";
    }


    /**
     * Picks the last part whose content type is one of five image types and reads it through
     * FileUltils.getBytes. Any exception is printed and null is returned, which readMessageContent
     * takes as "no image".
     */
    private static byte[] getMmsImagedata(Context con, long id) {
        byte[] ret = null;
        InputStream is = null;
        Uri uri = Uri.parse("content://mms/part/");
        Uri uriImage = null;
        String selectionPart = "mid=" + id;
        Cursor cPart = con.getContentResolver().query(uri, null, selectionPart, null, null);
        if (cPart != null) {
            if (cPart.moveToFirst()) {
                do {
                    String partId = cPart.getString(cPart.getColumnIndex("_id"));
                    String type = cPart.getString(cPart.getColumnIndex("ct"));
                    if ("image/jpeg".equals(type) || "image/bmp".equals(type) ||
                            "image/gif".equals(type) || "image/jpg".equals(type) ||
                            "image/png".equals(type)) {
                        Ultility.log("getMmsImg type = " + type);
                        uriImage = Uri.parse("content://mms/part/" + partId);
                    }
                } while (cPart.moveToNext());
            }
            cPart.close();
        }
        if (uriImage != null) {
            try {
                is = con.getContentResolver().openInputStream(uriImage);
                ret = FileUltils.getBytes(is);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * True only when the system's default SMS package is this app's package.
     */
    public static boolean isDefaultSmsApp(Context context) {
        return context.getPackageName().equals(Sms.getDefaultSmsPackage(context));
    }

    /**
     * Shows the system dialog to make this app the default SMS app, only when it is not already.
     * The result comes back to the activity under requestCode.
     */
    public static void askForDefaultSmsApp(Activity activity, int requestCode) {
        if (!isDefaultSmsApp(activity)) {
            Intent intent = new Intent(Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Sms.Intents.EXTRA_PACKAGE_NAME, activity.getPackageName());
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Same dialog from a fragment, but launched with startActivity, so no result is delivered for
     * requestCode.
     */
    public static void askForDefaultSmsApp(Fragment fragment, int requestCode) {
        if (!isDefaultSmsApp(fragment.getContext())) {
            Intent intent = new Intent(Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Sms.Intents.EXTRA_PACKAGE_NAME, fragment.getContext().getPackageName());
            fragment.startActivity(intent);
        }
    }

    /**
     * Formats the hour and minute without zero padding; for example 09:05 gives "9:5".
     */
    public static String fomatDate(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        return calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
    }

    /**
     * Returns [id, message box] from the first row of the given MMS URI, read as ints.
     */
    public static int[] getInfoMmsSend(Context context, Uri uri) {
        int[] infos = new int[2];
        Cursor cursor = context.getContentResolver().query(uri, new String[]{Telephony.Mms._ID, Telephony.Mms.MESSAGE_BOX}, null, null, null);
        cursor.moveToFirst();
        int id = cursor.getInt(0);
        int status = cursor.getInt(1);
        infos[0] = id;
        infos[1] = status;
        cursor.close();
        return infos;
    }

    /**
     * Returns the body of the first SMS draft for the thread. Any failure or no draft gives "".
     */
    public static String getDraft(Context context, long threadId) {
        String draft = "";
        try {
            Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms/draft"), null, "thread_id=" + threadId, null, null);
            if (cursor.moveToFirst()) {
                draft = cursor.getString(cursor.getColumnIndexOrThrow("body"));
            }
            cursor.close();
        } catch (Exception e) {
        }
        return draft;
    }

    public static void clearDrafts(Context context, long threadId) {
        try {
            Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms/draft"), null, "thread_id=" + threadId, null, null);
            if (cursor.moveToFirst()) {
                do {
                    long _id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    context.getContentResolver().delete(Uri.parse("content://sms/" + _id), null, null);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-empty draft is inserted as a new draft row, with each recipient added as a "recipient"
     * query parameter on the URI; for example ids 3 and 7 give "?recipient=3&recipient=7". A
     * threadID of -1 leaves thread_id unset. An empty draft instead clears the thread's existing
     * drafts.
     */
    public static void saveDraft(Context context, String draft, long threadID, long[] recipient_ids) {
        if (draft.length() > 0) {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues cv = new ContentValues();
            Uri contentUri = Uri.parse("content://sms/draft");
            Uri.Builder builder = contentUri.buildUpon();
            for (long recipient : recipient_ids) {
                builder.appendQueryParameter("recipient", "" + recipient);
            }
            contentUri = builder.build();
            Ultility.log("contentUri" + contentUri.toString());
            cv.put("body", draft);
            if (threadID != -1) {
                cv.put("thread_id", threadID);
            }
            contentResolver.insert(contentUri, cv);
        } else {
            clearDrafts(context, threadID);
        }
    }

    /**
     * Each call builds a new pool. Up to 60 core threads start first, then up to 80 tasks wait in
     * the queue, then extra threads are added up to 80. Beyond that, execution is rejected. Idle
     * threads, core ones too, end after 10 seconds, so a pool leaves no thread behind.
     */
    private static Executor getExecutor() {
        int corePoolSize = 60;
        int maximumPoolSize = 80;
        int keepAliveTime = 10;
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(maximumPoolSize);
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        return threadPoolExecutor;
    }

    /**
     * Inserts a row into the SMS table with the given address and text, typed as sent and marked
     * read, and returns the new row's URI from the provider.
     */
    public static Uri pushToSql(Context context, String addr, String text) {
        ContentValues values = new ContentValues();
        values.put("address", addr);
        values.put("body", text);
        values.put("type", Sms.MESSAGE_TYPE_SENT);
        values.put("status", -6);
        values.put("read", 1);
        Uri uriQuery = Uri.parse("content://sms");
        return context.getContentResolver().insert(uriQuery, values);

    }
}
