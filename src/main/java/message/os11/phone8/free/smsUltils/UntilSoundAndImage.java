package message.os11.phone8.free.smsUltils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class UntilSoundAndImage {

    /**
     * JPEG, as the SMS library encodes a Message image ("image/jpeg"), so the shown row matches the
     * stored part.
     */
    public static byte[] bitmapToByte(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return stream.toByteArray();
    }
}
