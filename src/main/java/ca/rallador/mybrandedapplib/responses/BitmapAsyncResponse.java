/*
 * Callback pair for an image download, with results keyed by image URL.
 */
package ca.rallador.mybrandedapplib.responses;

import android.graphics.Bitmap;

import java.util.HashMap;

public interface BitmapAsyncResponse {
    void willStart();
    void didFinish(HashMap<String, Bitmap> imageDictionary);
}
