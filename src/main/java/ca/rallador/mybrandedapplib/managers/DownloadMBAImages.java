/*
 * Downloads images on a background thread and hands them to a BitmapAsyncResponse delegate.
 * doInBackground reads every non-null URL in the first list argument and decodes it into a Bitmap.
 * Each Bitmap is kept in a map under its URL. onPostExecute then passes that same map to the
 * delegate's didFinish on the main thread.
 */
package ca.rallador.mybrandedapplib.managers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import ca.rallador.mybrandedapplib.responses.BitmapAsyncResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadMBAImages extends AsyncTask<ArrayList<String>, Void, HashMap<String, Bitmap>> {

    private BitmapAsyncResponse listener;
    /**
     * Keys are the URL strings, so a repeated URL overwrites the bitmap stored for its earlier
     * entry.
     */
    private HashMap<String, Bitmap> images;

    public DownloadMBAImages(BitmapAsyncResponse delegate){
        listener = delegate;
        images = new HashMap<>();
    }

    @Override
    @SafeVarargs
    protected final HashMap<String, Bitmap> doInBackground(ArrayList<String>... arrayLists) {
        ArrayList<String> urls = arrayLists[0];
        for (int i = 0; i < urls.size(); i++) {
            if (null != urls.get(i)) {
                URL logoUrl;
                HttpURLConnection connection = null;
                try {
                    logoUrl = new URL(urls.get(i));
                    connection = (HttpURLConnection) logoUrl.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream inputStream = connection.getInputStream();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // If the stream cannot be decoded, the result is null, and that null is still
                    // stored under the URL.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, null);
                    images.put(urls.get(i), bitmap);
                    inputStream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }
        return images;
    }

    @Override
    protected void onPostExecute(HashMap<String, Bitmap> aBitmapImages) {
        super.onPostExecute(aBitmapImages);
        listener.didFinish(images);
    }
}
