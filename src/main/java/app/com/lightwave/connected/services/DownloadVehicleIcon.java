/*
 * Downloads every URL in the first String array on a background thread. Each image is decoded with
 * downsampling so that both sides stay near or above 400 pixels, cropped through
 * ConnectedImageManager according to its file extension, and stored in a map keyed by URL.
 * onPostExecute passes that map to the callback on the main thread. An IOException ends the whole
 * loop, so the map then holds only the images downloaded before the failing URL.
 */
package app.com.lightwave.connected.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import app.com.lightwave.connected.utils.BitmapAsyncResponse;
import app.com.lightwave.connected.utils.ConnectedImageManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class DownloadVehicleIcon extends AsyncTask <String[], Void, HashMap<String,Bitmap>>
{

    /**
     * Results accumulate in this per-task map. Running the same instance again would keep the
     * earlier entries.
     */
    private HashMap<String, Bitmap> bitmaps;
    private BitmapAsyncResponse callback;

    public DownloadVehicleIcon(BitmapAsyncResponse callback) {
        this.callback = callback;
        this.bitmaps = new HashMap<>();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected final HashMap<String,Bitmap> doInBackground(String[]... params)
    {
        // Only the first array is read; any further String[] arguments are ignored.
        String[] arrayURL = params[0];
        try
        {
            for (String stringUrl : arrayURL)
            {
                URL url = new URL(stringUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The bounds pass fills outWidth and outHeight without allocating pixels, which
                // lets the sample size be chosen before the full decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(input, null, options);
                // For example, a 1600x1200 image gives a sample size of 2 and is decoded at
                // 800x600.
                options.inSampleSize = calculateSampleSize(options, 400, 400);
                options.inJustDecodeBounds = false;

                input.close();
                // The first stream was used up by the bounds pass, so the URL is opened again for
                // the real decode, which costs two requests per image.
                InputStream decodeInput = url.openStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(decodeInput, null, options);
                decodeInput.close();
                connection.disconnect();
                String fileExtension = ConnectedImageManager.getInstance().getFileExtension(stringUrl);
                Bitmap bitmap = ConnectedImageManager.getInstance().getCroppedImage(myBitmap, fileExtension);
                bitmaps.put(stringUrl, bitmap);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return bitmaps;
    }

    /**
     * Returns a power of two and stays at 1 when neither side exceeds the request. With height
     * 1200, halfHeight is 600: 600/1 is at least 400, so the size doubles to 2; 600/2 is 300,
     * below 400, so the loop stops at 2.
     */
    private int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int sampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest sampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / sampleSize) >= reqHeight
                    && (halfWidth / sampleSize) >= reqWidth) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    @Override
    protected void onPostExecute(HashMap<String, Bitmap> bitmap) {
        super.onPostExecute(bitmap);
        // The callback receives the map even when it is empty because the first download failed.
        callback.didFinish(bitmap);
    }
}
