/*
 * Callback that receives downloaded bitmaps keyed by their source URL.
 */
package app.com.lightwave.connected.utils;

import android.graphics.Bitmap;

import java.util.HashMap;

public interface BitmapAsyncResponse {
    void didFinish(HashMap<String, Bitmap> bitmaps);
}
