package app.com.lightwave.connected.utils;

import android.support.annotation.VisibleForTesting;

import java.util.Observable;

/**
 * Singleton holding the last start-failed code reported by the module, and notifying its
 * observers (SmartControlApplication, RemoteControlScreenFragment) each time one is reported.
 * Observers read the code back with getStartFailedCode; the notification carries no argument.
 * The code is the low nibble of the start-failed byte (see VehicleCommandManager), a key of
 * Constants.StartFailedStrings and Constants.StartFailedImagesEn/Fr.
 */
public class StartFailedStatusManager extends Observable {

    private static StartFailedStatusManager instance;

    private int startFailedCode;

    private StartFailedStatusManager() {
    }

    public static StartFailedStatusManager getInstance() {
        if (instance == null) {
            instance = new StartFailedStatusManager();
        }

        return instance;
    }

    @VisibleForTesting
    public static void setInstance(StartFailedStatusManager instance) {
        StartFailedStatusManager.instance = instance;
    }

    /**
     * Stores the code (low four bits, 0 to 15) of a reported start failure and notifies the
     * observers.
     */
    public void updateStatus(byte startFailedStatus) {
        synchronized (this) {
            // The mask drops both the sign extension and bit 7, the reported flag. For example
            // (byte) 0x83 gives code 3, so the code is always 0 to 15.
            startFailedCode = startFailedStatus & 0xf;
        }
        // Observers are notified outside the lock and on this thread. They read the code back with
        // getStartFailedCode.
        setChanged();
        notifyObservers();
    }

    public synchronized int getStartFailedCode() {
        return startFailedCode;
    }
}
