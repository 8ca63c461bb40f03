/*
 * Sends every message to logcat. Messages whose tag matches an entry in logTags, ignoring case,
 * are also appended to ConnectedLog.log in a connected_log folder under the public Downloads
 * directory. Each logged line starts with a timestamp and the tag. The file writer is opened on
 * the first matching message, kept in a static field for later calls, and flushed after every
 * line.
 */
package app.com.lightwave.connected.services;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * This class writes the log messages of selected tags
 * to a file in the Downloads folder
 */
public class Logger
{
    private static String logFolderName = "connected_log";
    /**
     * Shared by all calls and null until the first matching message; it is never closed here.
     */
    static OutputStreamWriter logWriter;

    // Add the logger tags that you want to log into the array bellow
    static String[] logTags = {"ConnectedBGService", "SmartControlBluetooth", "ServiceBluetoothManager", "BackgroundThread"};

    public static String getCurrentTimeString() {
        Calendar c = Calendar.getInstance();
        // The pattern gives day, month, year, hour, minute and second joined by underscores.
        SimpleDateFormat df = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
        return df.format(c.getTime());
    }

    private static OutputStreamWriter openLogWriter()
    {
        OutputStreamWriter outputStreamWriter = null;
        try {

            String fname = "ConnectedLog.log";
            File rootFile = Environment.getExternalStoragePublicDirectory(  Environment.DIRECTORY_DOWNLOADS);
            File subDir = new File(rootFile, logFolderName);
            if (!subDir.exists()){
                subDir.mkdirs();
            }
            File mFile = new File(subDir.getAbsolutePath()+"/"+fname);
            // Append mode keeps earlier log lines across app runs.
            FileOutputStream fout = new FileOutputStream(mFile, true);
            outputStreamWriter = new OutputStreamWriter(fout);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        return outputStreamWriter;
    }


    public static void ConnectedLog(String tag, String message)
    {
        Log.d(tag, message);

        for (String logTag : logTags)
        {
            if (logTag.equalsIgnoreCase(tag))
            {
                // If opening failed, logWriter stays null. The append below then throws, the catch
                // prints the exception, and the next matching message tries to open the file
                // again.
                if (logWriter == null)
                {
                    logWriter = openLogWriter();
                }

                try {
                    logWriter.append(getCurrentTimeString() + " "+ tag + ":" + message + "\n");
                    logWriter.flush();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                // The loop stops at the first match, so a message is written at most once.
                break;
            }
        }
    }
}
