/*
 * Shows a vehicle's image in an ImageView. It prefers a copy cached in the app's external files
 * directory and otherwise downloads the image with DownloadVehicleIcon, optionally caching the
 * result as PNG. Cached files are named by the system's image name. Helpers derive a file name or
 * extension from a URL path and crop a bitmap to a fixed rectangle. The singleton also keeps the
 * last downloaded bitmap for getDownloadedImage.
 */
package app.com.lightwave.connected.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.DownloadVehicleIcon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class ConnectedImageManager {

    private static ConnectedImageManager instance;
    /**
     * Overwritten by every finished download, with null too, and shared by all callers of the
     * singleton.
     */
    private Bitmap downloadedImage;
    private static final String TAG = "ConnectedImageManager";

    /**
     * Singleton methods
     *
     * @return ConnectedImageManager
     */
    public static ConnectedImageManager getInstance() {
        if (instance == null) {
            instance = new ConnectedImageManager();
        }
        return instance;
    }

    public void saveImage(Context context, String imageName, Bitmap image) {
        // getExternalFilesDir(null) is the app-specific external directory, so no storage
        // permission is involved.
        File availableFile = new File(context.getExternalFilesDir(null), imageName);

        // An existing file is never overwritten, so a changed image under the same name keeps the
        // old copy. A missing image (a failed download) leaves no file, so it is downloaded again.
        if (image != null && !availableFile.exists()) {
            try {
                // createNewFile returns false if the file appeared in the meantime; in that case
                // nothing is written.
                if (availableFile.createNewFile()) {
                    FileOutputStream fileOutputStream = new FileOutputStream(availableFile, false);
                    // PNG is lossless, so the quality value 100 has no effect.
                    image.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void deleteImage(Context context, String imageName) {
        File availableFile = new File(context.getExternalFilesDir(null), imageName);

        if (availableFile.exists()) {
            // The boolean result of delete is not checked.
            availableFile.delete();
        }
    }

    private boolean imageExists(Context context, String name) {
        File availableFile = new File(context.getExternalFilesDir(null), name);
        return availableFile.exists();
    }

    /**
     * Given the full url endpoint, extract the full file name with its extension
     */
    public String getImageName(String endpoint) {
        // Takes the text after the last slash, e.g. "a/b/car.png" → "car.png"; a string without a
        // slash is returned whole.
        String[] pieces = endpoint.split("/");
        return pieces[pieces.length - 1];
    }

    private Bitmap loadBitmap(Context context, String imageName) {
        File file = new File(context.getExternalFilesDir(null), imageName);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    public Bitmap getCroppedImage(Bitmap image, String extension) {
        if (extension.equals("png")) {
            // The crop rectangle depends on the extension: offset (25, 75) size 540×330 for png,
            // otherwise (15, 40) size 600×350. Bitmap.createBitmap throws IllegalArgumentException
            // if the image is smaller than offset plus size, e.g. under 565×405 for png.
            return Bitmap.createBitmap(image, 25, 75, 540, 330);
        }
        return Bitmap.createBitmap(image, 15, 40, 600, 350);
    }

    public String getFileExtension(String endpoint) {
        String fileName = getInstance().getImageName(endpoint);
        String[] extension = fileName.split("\\.");
        // Returns the piece after the first dot, e.g. "car.png" → "png". A name without a dot has
        // no such piece, and this index then throws ArrayIndexOutOfBoundsException.
        return extension[1];
    }

    public void getVehicleImage(final Context context, BleSystem bleSystem, final ImageView imageView, final boolean saveFile) {

        // A system without an image falls back to the bundled default icon.
        if (bleSystem.hasImage()) {
            // The cache is checked by image name, while a download uses the image URL.
            if (imageExists(context, bleSystem.getImageName())) {

                Log.d(TAG, "[getVehicleImage] - Getting local image file");

                Bitmap bmp = loadBitmap(context, bleSystem.getImageName());
                imageView.setImageBitmap(bmp);
            } else {

                Log.d(TAG, "[getVehicleImage] - Downloading image");

                // File does not exist, so download
                final String[] urls = new String[1];
                urls[0] = bleSystem.getImageUrl();

                DownloadVehicleIcon downloadVehicleIcon = new DownloadVehicleIcon(new BitmapAsyncResponse() {
                    @Override
                    public void didFinish(HashMap<String, Bitmap> map) {
                        // The result is looked up by the same URL that was downloaded. If the
                        // download failed, a null image is set and saveImage keeps nothing.
                        downloadedImage = map.get(bleSystem.getImageUrl());
                        imageView.setImageBitmap(downloadedImage);

                        Log.d(TAG, "[didFinish] - Download finished");

                        if (saveFile) {

                            Log.d(TAG, "[didFinish] - Has to save file");
                            saveImage(context, bleSystem.getImageName(), downloadedImage);
                        }
                    }
                });
                // The download runs asynchronously, so this method returns before the image view
                // is filled, and the view is set in didFinish.
                downloadVehicleIcon.execute(urls);

            }
        } else {
            // Show the default vehicle icon
            imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.default_vehicle_icon));
        }
    }

    public Bitmap getDownloadedImage() {
        return downloadedImage;
    }
}
