/*
 * Reads image file paths from MediaStore on an AsyncTask and delivers them to a callback on the
 * main thread, in one of two shapes. One is pairs for a two-row grid with a leading null slot; the
 * other is a flat list. Both readImageFromGallery overloads check storage permissions first and
 * throw NoPermissionException before starting any task. askReadPermission requests only the
 * missing permissions, under PERMISSION_REQUEST_CODE. Below API 23 the permissions count as
 * granted.
 */
package message.os11.phone8.free.ultility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import message.os11.phone8.free.entity.ItemGridViewGallery;
import message.os11.phone8.free.entity.SingleItemGallery;

public class ReadGalleryUltil {
    /**
     * The request code passed to Fragment.requestPermissions; the fragment's
     * onRequestPermissionsResult receives it back.
     */
    public static int PERMISSION_REQUEST_CODE = 11134;
    /**
     * Both permissions must be granted for hasReadPermission to return true.
     */
    public static String[] PERMISSION_READ = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Returns false if any entry in PERMISSION_READ is not granted. Below API 23 it returns true
     * without checking.
     */
    public static boolean hasReadPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsNeeded = new ArrayList<String>();
            for (int i = 0; i < PERMISSION_READ.length; i++) {
                String perm = PERMISSION_READ[i];
                if (ActivityCompat.checkSelfPermission(context, PERMISSION_READ[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(perm);
                }
            }
            if (permissionsNeeded.size() > 0) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Does nothing when every permission is held or the API level is below 23.
     */
    public static void askReadPermission(Fragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsNeeded = new ArrayList<String>();
            for (int i = 0; i < PERMISSION_READ.length; i++) {
                String perm = PERMISSION_READ[i];
                if (ActivityCompat.checkSelfPermission(fragment.getContext(), PERMISSION_READ[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(perm);
                }
            }
            if (permissionsNeeded.size() > 0) {
                String[] permissionsArray = permissionsNeeded.toArray(new String[permissionsNeeded.size()]);
                fragment.requestPermissions(permissionsArray,PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * The callback type picks the result shape. The task starts with execute, which AsyncTask
     * expects to be called from the main thread.
     */
    public static void readImageFromGallery(Context context, ReadGalleryComplete readGalleryComplete) throws NoPermissionException {
        if (!hasReadPermission(context)) {
            throw new NoPermissionException();
        }
        AsyncTackReadGallery asyncTackReadGallery = new AsyncTackReadGallery(context, readGalleryComplete);
        asyncTackReadGallery.execute();
    }

    public static void readImageFromGallery(Context context, ReadGalleryIntoSingleArrayComplete readGalleryComplete) throws NoPermissionException {
        if (!hasReadPermission(context)) {
            throw new NoPermissionException();
        }
        AsyncTackReadGalleryInToSingleArray asyncTackReadGallery = new AsyncTackReadGalleryInToSingleArray(context, readGalleryComplete);
        asyncTackReadGallery.execute();
    }


    static class AsyncTackReadGallery extends AsyncTask<Void, Void, ArrayList<ItemGridViewGallery>> {

        /**
         * Only the DATA column is queried, so the file path is always column 0.
         */
        private final String[] COLUMN = {MediaStore.Images.Media.DATA};
        private Context context;
        private ReadGalleryComplete readGalleryComplete;

        public AsyncTackReadGallery(Context context, ReadGalleryComplete readGalleryComplete) {
            this.context = context;
            this.readGalleryComplete = readGalleryComplete;
        }

        @Override
        protected ArrayList<ItemGridViewGallery> doInBackground(Void... params) {
            ArrayList<ItemGridViewGallery> arrUri = new ArrayList<>();
            // No sort order is given, so rows come in the provider's default order.
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, COLUMN,
                    null, null, null);
            if (cursor != null) {
                // For an empty cursor, isAfterLast is already true, so the loop is skipped.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String uri = cursor.getString(0);
                    // Rows fill slots in pairs. For paths a, b, c this gives {top a, bottom b} and
                    // {top c, bottom null}, so only the last item can lack a bottom.
                    if (arrUri.size() > 0) {
                        if (arrUri.get(arrUri.size() - 1).uriBottom == null) {
                            arrUri.get(arrUri.size() - 1).uriBottom = uri;
                        } else {
                            ItemGridViewGallery itemGridViewGallery = new ItemGridViewGallery();
                            itemGridViewGallery.uriTop = uri;
                            arrUri.add(itemGridViewGallery);
                        }
                    } else {
                        ItemGridViewGallery itemGridViewGallery = new ItemGridViewGallery();
                        itemGridViewGallery.uriTop = uri;
                        arrUri.add(itemGridViewGallery);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
            // Index 0 is always null, even when no rows were read, which gives [null]; consumers
            // must handle that slot.
            arrUri.add(0, null);
            return arrUri;
        }

        @Override
        protected void onPostExecute(ArrayList<ItemGridViewGallery> strings) {
            super.onPostExecute(strings);
            if (readGalleryComplete != null)
                readGalleryComplete.loadComplete(strings);
        }
    }

    /**
     * Produces one SingleItemGallery per row with no leading null; an empty or null cursor yields
     * an empty list.
     */
    static class AsyncTackReadGalleryInToSingleArray extends AsyncTask<Void, Void, ArrayList<SingleItemGallery>> {

        private final String[] COLUMN = {MediaStore.Images.Media.DATA};
        private Context context;
        private ReadGalleryIntoSingleArrayComplete readGalleryComplete;

        public AsyncTackReadGalleryInToSingleArray(Context context, ReadGalleryIntoSingleArrayComplete readGalleryComplete) {
            this.context = context;
            this.readGalleryComplete = readGalleryComplete;
        }

        @Override
        protected ArrayList<SingleItemGallery> doInBackground(Void... params) {
            ArrayList<SingleItemGallery> arrUri = new ArrayList<>();
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, COLUMN,
                    null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    String uri = cursor.getString(0);
                    SingleItemGallery singleItemGallery = new SingleItemGallery();
                    singleItemGallery.imageUri = uri;
                    arrUri.add(singleItemGallery);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return arrUri;
        }

        @Override
        protected void onPostExecute(ArrayList<SingleItemGallery> strings) {
            super.onPostExecute(strings);
            if (readGalleryComplete != null)
                readGalleryComplete.loadComplete(strings);
        }
    }

    /**
     * Thrown synchronously by readImageFromGallery before any background work starts.
     */
    public static class NoPermissionException extends Exception {
    }

    public interface ReadGalleryComplete {
        void loadComplete(ArrayList<ItemGridViewGallery> list);
    }

    public interface ReadGalleryIntoSingleArrayComplete {
        void loadComplete(ArrayList<SingleItemGallery> list);
    }
}
