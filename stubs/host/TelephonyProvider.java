/*
 * Keeps SMS, MMS, part, address and thread rows in SQLite tables made in onCreate, and routes each
 * call by authority and path segments. The Where helper joins the caller's selection with
 * conditions drawn from the path, such as a trailing numeric id or a box name. Each message
 * insert, update and delete ends by recomputing the threads it touched.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Host-side stand-in for the phone's telephony provider (authorities sms, mms and mms-sms), kept
 * in an in-memory SQLite database. Registered only by {@link Host}, never in the manifest.
 * Threads keep their snippet, date, read flag and counts current after every change.
 */
public class TelephonyProvider extends ContentProvider {
    private static final String[] BOXES = {"", "inbox", "sent", "draft", "outbox", "failed", "queued"};
    private static final String[] MMS_BOXES = {"", "inbox", "sent", "drafts", "outbox"};
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT, snippet TEXT,"
                + " date INTEGER DEFAULT 0, read INTEGER DEFAULT 1, has_attachment INTEGER DEFAULT 0,"
                + " message_count INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)");
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER,"
                + " date INTEGER, date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                + " status INTEGER DEFAULT -1, type INTEGER, body TEXT, locked INTEGER DEFAULT 0,"
                + " error_code INTEGER DEFAULT 0, subject TEXT, service_center TEXT, sub_id INTEGER DEFAULT -1)");
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                + " msg_box INTEGER, read INTEGER DEFAULT 0, m_type INTEGER, sub TEXT, sub_cs INTEGER, d_rpt INTEGER,"
                + " rr INTEGER, locked INTEGER DEFAULT 0, st INTEGER, text_only INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT,"
                + " chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, _data TEXT, text TEXT)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, unlike Android's telephony provider, which answers MIME types.
        return null;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> seg = uri.getPathSegments();
        String first = seg.isEmpty() ? "" : seg.get(0);
        switch (uri.getAuthority()) {
            case "mms-sms":
                if (first.equals("threadID")) {
                    MatrixCursor c = new MatrixCursor(new String[]{"_id"});
                    c.addRow(new Object[]{threadFor(uri.getQueryParameters("recipient"))});
                    return c;
                }
                if (first.equals("canonical-address")) {
                    return db.query("canonical_addresses", new String[]{"address"}, "_id=?", new String[]{seg.get(1)}, null, null, null);
                }
                // Any mms-sms URI with fewer than two segments lists raw thread rows, as Android
                // does only for conversations with simple=true; Android's plain conversations URI
                // answers each thread's newest message instead.
                if (seg.size() < 2) {
                    return db.query("threads", projection, selection, selectionArgs, null, null, sortOrder == null ? "date DESC" : sortOrder);
                }
                return conversation(seg.get(1), projection, selection, selectionArgs, sortOrder);
            case "sms":
                Where w = smsWhere(seg, selection, selectionArgs, true);
                return db.query("sms", projection, w.sql, w.args, null, null, sortOrder == null ? "date DESC" : sortOrder);
            default:
                if (first.equals("part") || seg.size() == 2 && seg.get(1).equals("part")) {
                    Where p = new Where(selection, selectionArgs);
                    if (seg.size() == 2) p.and(first.equals("part") ? "_id=?" : "mid=?", first.equals("part") ? seg.get(1) : first);
                    return db.query("part", projection, p.sql, p.args, null, null, sortOrder == null ? "seq" : sortOrder);
                }
                if (seg.size() == 2 && seg.get(1).equals("addr")) {
                    Where a = new Where(selection, selectionArgs).and("msg_id=?", first);
                    return db.query("addr", projection, a.sql, a.args, null, null, sortOrder);
                }
                Where m = mmsWhere(seg, selection, selectionArgs);
                return db.query("pdu", projection, m.sql, m.args, null, null, sortOrder == null ? "date DESC" : sortOrder);
        }
    }

    /** SMS and MMS rows of one thread, drafts left out, under the mixed column names of both. */
    private Cursor conversation(String threadId, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the columns named in this union exist, so a projection naming any other SMS or MMS
        // column fails here, where Android's conversation query offers the full columns of both.
        String union = "SELECT 'sms' AS transport_type, _id, thread_id, address, body, date, date AS normalized_date,"
                + " date_sent, read, type, status, locked, error_code, NULL AS sub, NULL AS sub_cs, NULL AS m_type,"
                + " NULL AS msg_box, NULL AS d_rpt, NULL AS rr, 0 AS err_type, NULL AS st, NULL AS text_only"
                + " FROM sms WHERE thread_id=? AND type<>3"
                + " UNION ALL SELECT 'mms', _id, thread_id, NULL, NULL, date, date * 1000, date_sent, read, NULL, NULL,"
                + " locked, NULL, sub, sub_cs, m_type, msg_box, d_rpt, rr, 0, st, text_only FROM pdu WHERE thread_id=? AND msg_box<>3";
        String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM (" + union + ")"
                + (TextUtils.isEmpty(selection) ? "" : " WHERE " + selection)
                + " ORDER BY " + (sortOrder == null ? "normalized_date DESC" : sortOrder.replaceFirst("^date\\b", "normalized_date"));
        List<String> args = new ArrayList<>();
        args.add(threadId);
        args.add(threadId);
        if (selectionArgs != null) Collections.addAll(args, selectionArgs);
        return db.rawQuery(sql, args.toArray(new String[0]));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<String> seg = uri.getPathSegments();
        String first = seg.isEmpty() ? "" : seg.get(0);
        values = new ContentValues(values);
        if (uri.getAuthority().equals("sms")) {
            int box = indexOf(BOXES, first);
            if (box > 0) values.put("type", box);
            if (!values.containsKey("date")) values.put("date", System.currentTimeMillis());
            if (!values.containsKey("read")) values.put("read", Integer.valueOf(1).equals(values.getAsInteger("type")) ? 0 : 1);
            if (values.get("thread_id") == null) {
                List<String> recipients = new ArrayList<>();
                if (values.getAsString("address") != null) {
                    recipients.add(values.getAsString("address"));
                } else {
                    for (String id : uri.getQueryParameters("recipient")) recipients.add(address(id));
                }
                values.put("thread_id", threadFor(recipients));
            }
            long id = insertRow("sms", values);
            refreshThread(values.getAsLong("thread_id"));
            return Uri.parse("content://sms/" + id);
        }
        if (seg.size() == 2 && seg.get(1).equals("part")) {
            values.put("mid", Long.parseLong(first));
            long id = insertRow("part", values);
            ContentValues data = new ContentValues();
            data.put("_data", new File(getContext().getFilesDir(), "mms_part_" + id).getPath());
            db.update("part", data, "_id=?", new String[]{"" + id});
            return Uri.parse("content://mms/part/" + id);
        }
        if (seg.size() == 2 && seg.get(1).equals("addr")) {
            values.put("msg_id", Long.parseLong(first));
            return Uri.parse("content://mms/" + first + "/addr/" + insertRow("addr", values));
        }
        int box = indexOf(MMS_BOXES, first);
        if (box > 0) values.put("msg_box", box);
        if (!values.containsKey("date")) values.put("date", System.currentTimeMillis() / 1000);
        long id = insertRow("pdu", values);
        refreshThread(values.getAsLong("thread_id"));
        return Uri.parse("content://mms/" + id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> seg = uri.getPathSegments();
        String table;
        Where w;
        if (uri.getAuthority().equals("sms")) {
            table = "sms";
            w = smsWhere(seg, selection, selectionArgs, false);
        } else if (seg.size() == 2 && (seg.get(0).equals("part") || seg.get(1).equals("part"))) {
            boolean byId = seg.get(0).equals("part");
            Where p = new Where(selection, selectionArgs).and(byId ? "_id=?" : "mid=?", seg.get(byId ? 1 : 0));
            return db.update("part", values, p.sql, p.args);
        } else if (seg.size() > 0 && seg.get(0).equals("resetFilePerm")) {
            // Changes nothing here and reports 0 rows, unlike Android's MMS provider, which resets
            // the part file's permissions.
            return 0;
        } else {
            table = "pdu";
            w = mmsWhere(seg, selection, selectionArgs);
        }
        addColumns(table, values);
        List<Long> threads = threadsOf(table, w);
        int n = db.update(table, values, w.sql, w.args);
        threads.addAll(threadsOf(table, w));
        for (long t : threads) refreshThread(t);
        return n;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> seg = uri.getPathSegments();
        if (uri.getAuthority().equals("mms-sms")) {
            Where t = new Where(selection, selectionArgs);
            if (seg.size() > 1) t.and("thread_id=?", seg.get(1));
            List<Long> threads = seg.size() > 1 ? new ArrayList<>(Collections.singletonList(Long.parseLong(seg.get(1))))
                    : threadsOf("threads", new Where(null, null));
            int n = db.delete("sms", t.sql, t.args) + deletePdus(t);
            for (long id : threads) refreshThread(id);
            return n;
        }
        Where w = uri.getAuthority().equals("sms") ? smsWhere(seg, selection, selectionArgs, false) : mmsWhere(seg, selection, selectionArgs);
        List<Long> threads = threadsOf(uri.getAuthority().equals("sms") ? "sms" : "pdu", w);
        int n = uri.getAuthority().equals("sms") ? db.delete("sms", w.sql, w.args) : deletePdus(w);
        for (long t : threads) refreshThread(t);
        return n;
    }

    private int deletePdus(Where w) {
        String ids = "SELECT _id FROM pdu" + (w.sql == null ? "" : " WHERE " + w.sql);
        db.execSQL("DELETE FROM part WHERE mid IN (" + ids + ")", w.args);
        db.execSQL("DELETE FROM addr WHERE msg_id IN (" + ids + ")", w.args);
        return db.delete("pdu", w.sql, w.args);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = query(uri, new String[]{"_data"}, null, null, null);
        String path = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        if (path == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /** Finds or creates the thread whose recipients are exactly these addresses. */
    long threadFor(List<String> addresses) {
        List<Long> ids = new ArrayList<>();
        for (String a : addresses) {
            long id = -1;
            Cursor c = db.query("canonical_addresses", null, null, null, null, null, null);
            while (id < 0 && c.moveToNext()) {
                if (a.equals(c.getString(1)) || PhoneNumberUtils.compare(a, c.getString(1))) id = c.getLong(0);
            }
            c.close();
            if (id < 0) {
                ContentValues v = new ContentValues();
                v.put("address", a);
                id = db.insert("canonical_addresses", null, v);
            }
            if (!ids.contains(id)) ids.add(id);
        }
        Collections.sort(ids);
        String recipientIds = TextUtils.join(" ", ids);
        Cursor c = db.query("threads", new String[]{"_id"}, "recipient_ids=?", new String[]{recipientIds}, null, null, null);
        long thread = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        if (thread < 0) {
            ContentValues v = new ContentValues();
            v.put("recipient_ids", recipientIds);
            v.put("date", System.currentTimeMillis());
            thread = db.insert("threads", null, v);
        }
        return thread;
    }

    private String address(String canonicalId) {
        Cursor c = db.query("canonical_addresses", new String[]{"address"}, "_id=?", new String[]{canonicalId}, null, null, null);
        String a = c.moveToFirst() ? c.getString(0) : canonicalId;
        c.close();
        return a;
    }

    /** Recomputes snippet, date, read, has_attachment and message_count of a thread from its messages. */
    private void refreshThread(Long thread) {
        if (thread == null) return;
        String[] t = {"" + thread};
        Cursor c = db.rawQuery("SELECT body, d, r FROM (SELECT body, date AS d, read AS r FROM sms WHERE thread_id=? AND type<>3"
                + " UNION ALL SELECT sub, date * 1000, read FROM pdu WHERE thread_id=? AND msg_box<>3) ORDER BY d DESC", new String[]{t[0], t[0]});
        if (c.moveToFirst()) {
            ContentValues v = new ContentValues();
            v.put("snippet", c.getString(0));
            v.put("date", c.getLong(1));
            boolean read = true;
            do {
                read &= c.getInt(2) != 0;
            } while (c.moveToNext());
            v.put("read", read ? 1 : 0);
            v.put("message_count", c.getCount());
            Cursor m = db.rawQuery("SELECT COUNT(*) FROM pdu WHERE thread_id=?", t);
            m.moveToFirst();
            // Any MMS in the thread counts as an attachment here, where Android's provider sets
            // has_attachment from the content types of the parts.
            v.put("has_attachment", m.getInt(0) > 0 ? 1 : 0);
            m.close();
            db.update("threads", v, "_id=?", t);
        } else {
            Cursor d = db.rawQuery("SELECT COUNT(*) FROM sms WHERE thread_id=?", t);
            d.moveToFirst();
            if (d.getInt(0) == 0) db.delete("threads", "_id=?", t);
            d.close();
        }
        c.close();
    }

    private List<Long> threadsOf(String table, Where w) {
        List<Long> ids = new ArrayList<>();
        Cursor c = db.query(true, table, new String[]{table.equals("threads") ? "_id" : "thread_id"}, w.sql, w.args, null, null, null, null);
        while (c.moveToNext()) ids.add(c.getLong(0));
        c.close();
        return ids;
    }

    private long insertRow(String table, ContentValues values) {
        addColumns(table, values);
        return db.insert(table, null, values);
    }

    /** Adds any column the values name that the table lacks (the MMS library writes many PDU headers). */
    private void addColumns(String table, ContentValues values) {
        // The table's columns as of now (a cached "SELECT *" keeps the names it was compiled with).
        List<String> columns = new ArrayList<>();
        // Android's telephony tables have a fixed schema; here each insert and update first adds
        // any column its values name, so a key Android does not know still lands in a new column.
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) columns.add(c.getString(c.getColumnIndex("name")));
        c.close();
        for (String key : values.keySet()) {
            if (!columns.contains(key)) db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + key);
        }
    }

    private Where smsWhere(List<String> seg, String selection, String[] args, boolean byBox) {
        Where w = new Where(selection, args);
        String last = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
        if (TextUtils.isDigitsOnly(last) && !last.isEmpty()) w.and("_id=?", last);
        int box = seg.isEmpty() ? -1 : indexOf(BOXES, seg.get(0));
        if (byBox && box > 0) w.and("type=?", "" + box);
        return w;
    }

    private Where mmsWhere(List<String> seg, String selection, String[] args) {
        Where w = new Where(selection, args);
        String last = seg.isEmpty() ? "" : seg.get(seg.size() - 1);
        if (TextUtils.isDigitsOnly(last) && !last.isEmpty()) w.and("_id=?", last);
        int box = seg.isEmpty() ? -1 : indexOf(MMS_BOXES, seg.get(0));
        if (box > 0) w.and("msg_box=?", "" + box);
        return w;
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 1; i < names.length; i++) if (names[i].equals(name)) return i;
        return -1;
    }

    /** A selection with its arguments; and() adds a parameterised condition. */
    private static class Where {
        String sql;
        String[] args;

        Where(String sql, String[] args) {
            this.sql = TextUtils.isEmpty(sql) ? null : "(" + sql + ")";
            this.args = args == null ? new String[0] : args;
        }

        Where and(String cond, String arg) {
            sql = sql == null ? cond : sql + " AND " + cond;
            String[] a = new String[args.length + 1];
            System.arraycopy(args, 0, a, 0, args.length);
            a[args.length] = arg;
            args = a;
            return this;
        }
    }
}
