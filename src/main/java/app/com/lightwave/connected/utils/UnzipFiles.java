package app.com.lightwave.connected.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips an archive from the app assets into a folder, and keeps the names and the files of the
 * last archive unzipped (directories are skipped; entries are written flat, by their base name).
 */
public class UnzipFiles {
    private static final String logTag = UnzipFiles.class.getSimpleName();

    private final List<String> fileNames = new ArrayList<>();
    private final List<File> fileList = new ArrayList<>();

    /**
     * Creates the folder if needed.
     *
     * @return true when the folder exists afterwards
     */
    public boolean createDestinationFolder(File folder) {
        if (folder == null) {
            return false;
        }
        // mkdirs fails when the path is an existing file or cannot be created. It is logged here,
        // and isDirectory below then returns false.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.d(logTag, "[createDestinationFolder] - unable to create " + folder.getAbsolutePath());
        }
        return folder.isDirectory();
    }

    /**
     * Unzips the asset at assetPath (e.g. "ota/LWT_OTA.zip") into destination, replacing files of
     * the same name. The name and file lists are cleared first and then hold the entries of this
     * archive.
     *
     * @return true when the whole archive was read and written
     */
    public boolean unzipFromAssets(Context context, String assetPath, File destination) {
        // Cleared before the checks, so a refused call leaves both lists empty. After an
        // IOException they hold the entries written before it.
        fileNames.clear();
        fileList.clear();

        if (context == null || assetPath == null || !createDestinationFolder(destination)) {
            return false;
        }

        // One buffer is reused for every entry.
        byte[] buffer = new byte[4096];
        try (InputStream in = context.getAssets().open(assetPath);
             ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Only the base name is kept, so an entry can never be written outside the
                // destination folder.
                String name = new File(entry.getName()).getName();
                if (name.isEmpty()) {
                    continue;
                }
                // Two entries with the same base name in different folders go to the same file.
                // The later one overwrites it, and both are listed.
                File outFile = new File(destination, name);
                try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile))) {
                    int count;
                    // read returns -1 at the end of the current entry, not of the archive, so this
                    // loop copies exactly one entry.
                    while ((count = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
                // Added only after the entry's stream closed without an exception, so the lists
                // hold only fully written files.
                fileNames.add(name);
                fileList.add(outFile);
                Log.d(logTag, "[unzipFromAssets] - " + assetPath + ": " + name);
            }
            // Reached only once getNextEntry has returned null, so the whole archive was read.
            return true;
        } catch (IOException e) {
            Log.d(logTag, "[unzipFromAssets] - unable to unzip " + assetPath + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * @return a copy of the entry names of the last archive unzipped (never null)
     */
    public List<String> getFileNames() {
        return new ArrayList<>(fileNames);
    }

    /**
     * @return a copy of the files written from the last archive unzipped (never null)
     */
    public List<File> getFileList() {
        return new ArrayList<>(fileList);
    }
}
