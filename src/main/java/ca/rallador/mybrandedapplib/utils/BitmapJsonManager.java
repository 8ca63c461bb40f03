package ca.rallador.mybrandedapplib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Turns bitmaps into strings that can be stored in JSON (Base64 of a PNG, which keeps the alpha
 * of logos) and back.
 */
public class BitmapJsonManager {

    /**
     * Holds no state and is created on first use.
     */
    private static BitmapJsonManager instance;

    private BitmapJsonManager() {
    }

    public static BitmapJsonManager getInstance() {
        if (instance == null) {
            instance = new BitmapJsonManager();
        }
        return instance;
    }

    public String getStringFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        // NO_WRAP keeps the output on one line, with no newlines inside the JSON string.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Returns null when the string is not a Base64 image.
     */
    public Bitmap getBitmapFromString(String encoded) {
        try {
            // Bad Base64 throws IllegalArgumentException, and bytes that are not an image make
            // decodeByteArray return null. Both cases give null.
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
