// Stand-in replacement for the ru.noties "debug" logging library (log file location), written for
// this project from its callers: the log file is <parent dir>/<folder>/<name given by the strategy>.
package ru.noties.debug.out;

import java.io.File;

public final class SimpleFileStrategy {

    /**
     * Supplies the log file name; asked again for every message.
     */
    public interface LogFileNameStrategy {
        String create();
    }

    public static class InitializationException extends Exception {
        public InitializationException(String message) {
            super(message);
        }
    }

    private final File folder;
    private final LogFileNameStrategy nameStrategy;

    private SimpleFileStrategy(File folder, LogFileNameStrategy nameStrategy) {
        this.folder = folder;
        this.nameStrategy = nameStrategy;
    }

    /**
     * @throws InitializationException when the parent directory is null or the folder cannot be made
     */
    public static SimpleFileStrategy newInstance(File parentDir, String folderName, LogFileNameStrategy nameStrategy)
            throws InitializationException {
        if (parentDir == null) {
            throw new InitializationException("No parent directory for the logs");
        }
        File folder = folderName != null ? new File(parentDir, folderName) : parentDir;
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new InitializationException("Cannot create " + folder);
        }
        return new SimpleFileStrategy(folder, nameStrategy);
    }

    /**
     * The current log file; its folder is made again when it has been deleted.
     */
    File file() {
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }
        return new File(folder, nameStrategy.create());
    }
}
