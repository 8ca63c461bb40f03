package app.com.lightwave.connected.utils;

import android.support.annotation.VisibleForTesting;

import java.util.Observable;

/**
 * Singleton holding the last security answer of the module: the module refuses a command while
 * the vehicle is in ignition or armed, and answers SECURITY instead (see VehicleCommandManager).
 * RemoteControlScreenFragment reads isIgnition and isArming when notified.
 */
public class SecurityStatusManager extends Observable {

    private static SecurityStatusManager instance;

    private boolean ignition;
    private boolean arming;

    private SecurityStatusManager() {
    }

    public static SecurityStatusManager getInstance() {
        if (instance == null) {
            instance = new SecurityStatusManager();
        }

        return instance;
    }

    @VisibleForTesting
    public static void setInstance(SecurityStatusManager instance) {
        SecurityStatusManager.instance = instance;
    }

    /**
     * Bit 7 (0x80) of the security byte is the ignition, bit 6 (0x40) the arming. For example 0x80
     * means ignition on and disarmed. Observers are notified on every call.
     */
    public void updateStatus(byte securityStatus) {
        synchronized (this) {
            // The byte is sign-extended to an int, but the mask keeps only the tested bit. For
            // example 0xC0 sets both flags, and 0x40 means ignition off and armed.
            ignition = (securityStatus & 0x80) == 0x80;
            arming = (securityStatus & 0x40) == 0x40;
        }
        // Observers are notified outside the lock. notifyObservers calls them on this thread, so
        // they can read isIgnition and isArming back.
        setChanged();
        notifyObservers();
    }

    public synchronized boolean isIgnition() {
        return ignition;
    }

    public synchronized boolean isArming() {
        return arming;
    }
}
