/*
 * Serves contacts from one in-memory SQLite table through the PHONES view, so every number reports
 * type 2 (mobile) and name source 40, where Android's contacts provider keeps these per data row.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.List;

/**
 * Host-side stand-in for the phone's contacts provider (authority com.android.contacts), one phone
 * number per contact, in an in-memory SQLite database. Answers PhoneLookup by number and the
 * phone filter behind the recipient field's suggestions. Registered only by {@link Host}.
 */
public class ContactsProvider extends ContentProvider {
    private static final String PHONES = "(SELECT _id, _id AS contact_id, display_name, number AS data1, 2 AS data2,"
            + " NULL AS data3, photo_uri AS photo_thumb_uri, photo_uri, 40 AS display_name_source, lookup,"
            + " 'vnd.android.cursor.item/phone_v2' AS mimetype, number FROM contacts)";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, number TEXT, photo_uri TEXT, lookup TEXT)");
        return true;
    }

    /** Adds a contact; values: display_name, number and optionally photo_uri. */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("contacts", null, values);
        ContentValues key = new ContentValues();
        key.put("lookup", "host-" + id);
        db.update("contacts", key, "_id=?", new String[]{"" + id});
        return Uri.withAppendedPath(uri, "" + id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> seg = uri.getPathSegments();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(PHONES);
        if (seg.size() == 2 && seg.get(0).equals("phone_lookup")) {
            Cursor all = qb.query(db, null, null, null, null, null, null);
            MatrixCursor c = new MatrixCursor(projection != null ? projection : all.getColumnNames());
            while (all.moveToNext()) {
                if (!PhoneNumberUtils.compare(seg.get(1), all.getString(all.getColumnIndex("number")))) continue;
                Object[] row = new Object[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) row[i] = all.getString(all.getColumnIndex(c.getColumnName(i)));
                c.addRow(row);
            }
            all.close();
            return c;
        }
        if (seg.size() == 4 && seg.get(2).equals("filter")) {
            String text = "%" + seg.get(3) + "%";
            String where = "(display_name LIKE ? OR data1 LIKE ?)" + (selection == null ? "" : " AND (" + selection + ")");
            String[] args = new String[2 + (selectionArgs == null ? 0 : selectionArgs.length)];
            args[0] = text;
            args[1] = text;
            if (selectionArgs != null) System.arraycopy(selectionArgs, 0, args, 2, selectionArgs.length);
            return qb.query(db, projection, where, args, null, null, sortOrder, uri.getQueryParameter("limit"));
        }
        if (seg.size() == 2 && seg.get(1).equals("phones")) {
            return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        }
        return new MatrixCursor(projection != null ? projection : new String[]{"_id"});
    }

    @Override
    public String getType(Uri uri) {
        // Gives null here, unlike Android's contacts provider, which answers a MIME type for its
        // URIs.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports 0 rows, unlike Android's contacts provider, which updates
        // the matching rows.
        return 0;
    }

    /** Removes contacts; selection on the columns of insert. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("contacts", selection, selectionArgs);
    }
}
