package app.com.lightwave.connected.utils;

import android.support.annotation.VisibleForTesting;

import java.util.Observable;

/**
 * Singleton holding the last shutdown code reported by the module, and notifying its observers
 * (SmartControlApplication, RemoteControlScreenFragment) each time one is reported. Observers read
 * the code back with getShutdownCode; the notification carries no argument.
 * The code is the low nibble of the shutdown byte (see VehicleCommandManager), a key of
 * Constants.ShutdownStrings and Constants.ShutdownImagesEn/Fr.
 */
public class ShutdownStatusManager extends Observable {

    private static ShutdownStatusManager instance;

    private int shutdownCode;

    private ShutdownStatusManager() {
    }

    public static ShutdownStatusManager getInstance() {
        if (instance == null) {
            instance = new ShutdownStatusManager();
        }

        return instance;
    }

    @VisibleForTesting
    public static void setInstance(ShutdownStatusManager instance) {
        ShutdownStatusManager.instance = instance;
    }

    /**
     * Stores the code (low four bits, 0 to 15) of a reported shutdown and notifies the observers.
     */
    public void updateStatus(byte shutdownStatus) {
        synchronized (this) {
            // The mask drops both the sign extension and bit 7, the reported flag. For example
            // (byte) 0x85 gives code 5, so the code is always 0 to 15.
            shutdownCode = shutdownStatus & 0xf;
        }
        // Observers are notified outside the lock. They are called on this thread and read the
        // code back with getShutdownCode.
        setChanged();
        notifyObservers();
    }

    public synchronized int getShutdownCode() {
        return shutdownCode;
    }
}
