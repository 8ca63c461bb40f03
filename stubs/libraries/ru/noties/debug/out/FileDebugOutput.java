// Stand-in replacement for the ru.noties "debug" logging library (file output), written for this
// project from its callers: each message is appended, followed by a newline, to the strategy's file.
// The file is opened for every message, so it is made again after it has been deleted.
package ru.noties.debug.out;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public final class FileDebugOutput implements DebugOutput {

    private static final String LOG_TAG = "FileDebugOutput";

    public static class UnableToObtainFileException extends Exception {
        public UnableToObtainFileException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final boolean enabled;
    private final SimpleFileStrategy strategy;

    private FileDebugOutput(boolean enabled, SimpleFileStrategy strategy) {
        this.enabled = enabled;
        this.strategy = strategy;
    }

    /**
     * @param enabled  when false, messages are dropped
     * @param append   when false, the existing file is emptied first
     * @param strategy where the file is
     * @throws UnableToObtainFileException when the file cannot be opened for writing
     */
    public static FileDebugOutput newInstance(boolean enabled, boolean append, SimpleFileStrategy strategy)
            throws UnableToObtainFileException {
        File file = strategy.file();
        try {
            new FileOutputStream(file, append).close();
        } catch (IOException e) {
            throw new UnableToObtainFileException("Cannot open " + file, e);
        }
        return new FileDebugOutput(enabled, strategy);
    }

    @Override
    public void log(String message) {
        if (!enabled) {
            return;
        }
        synchronized (FileDebugOutput.class) {
            File file = strategy.file();
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), Charset.forName("UTF-8"))) {
                writer.write(String.valueOf(message));
                writer.write("\n");
            } catch (IOException e) {
                Log.e(LOG_TAG, "Cannot write to " + file, e);
            }
        }
    }
}
