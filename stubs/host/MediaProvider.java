package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Host-side stand-in for the phone's media store (authority media): content://media/external/images/media
 * lists the image files under the external storage's Pictures folder, read live from disk, newest
 * first. Registered only by {@link Host}.
 */
public class MediaProvider extends ContentProvider {
    private static final String[] COLUMNS = {"_id", "_data", "_display_name", "mime_type", "date_added", "bucket_display_name"};

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Ignores the URI, selection, arguments and sort order and lists every picture file, newest
     * first, whereas Android's media store filters and sorts by them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<File> files = new ArrayList<>();
        collect(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES), files);
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        MatrixCursor c = new MatrixCursor(projection != null ? projection : COLUMNS);
        for (File f : files) {
            String name = f.getName().toLowerCase();
            String ext = name.substring(name.lastIndexOf('.') + 1);
            // The _id is the path's hash and so stays the same for a path, where Android's media
            // store hands out its own row ids.
            Object[] all = {Math.abs((long) f.getPath().hashCode()), f.getPath(), f.getName(),
                    "image/" + (ext.equals("jpg") ? "jpeg" : ext), f.lastModified() / 1000, f.getParentFile().getName()};
            MatrixCursor.RowBuilder row = c.newRow();
            for (String col : c.getColumnNames()) {
                int i = indexOf(col);
                row.add(i < 0 ? null : all[i]);
            }
        }
        return c;
    }

    private static void collect(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) collect(f, out);
            else if (f.getName().toLowerCase().matches(".*\\.(png|jpe?g|gif|bmp|webp)")) out.add(f);
        }
    }

    private static int indexOf(String column) {
        for (int i = 0; i < COLUMNS.length; i++) if (COLUMNS[i].equals(column)) return i;
        return -1;
    }

    /** MediaStore.scanFile ("scan_file", the file's path): the file's URI, as Android reads it to hand a camera a content URI. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method) && arg != null) {
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + Math.abs((long) arg.hashCode())));
        }
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Stores nothing and returns null, unlike Android's media store, which adds a row and returns
     * its URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
