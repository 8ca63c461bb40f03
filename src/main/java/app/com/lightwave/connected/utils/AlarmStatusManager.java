/*
 * Keeps the latest alarm state decoded from a modem status byte, in one lazily created shared
 * instance that observers watch. updateStatus accepts at most one status every 10 seconds; each
 * accepted status replaces both values and then notifies the observers.
 */
package app.com.lightwave.connected.utils;

import android.support.annotation.VisibleForTesting;

import java.util.Calendar;
import java.util.Observable;

public class AlarmStatusManager extends Observable {

    /**
     * Starts at 0, so the first status is always accepted; statuses that arrive inside the window
     * are dropped, not deferred.
     */
    private long lastUpdateTime;

    private static AlarmStatusManager instance;

    private boolean alarmTriggered;
    private int alarmCode;

    private AlarmStatusManager() {
    }

    public static AlarmStatusManager getInstance() {
        if (instance == null) {
            instance = new AlarmStatusManager();
        }

        return instance;
    }

    @VisibleForTesting
    public static void setInstance(AlarmStatusManager instance) {
        AlarmStatusManager.instance = instance;
    }

    public void updateStatus(byte modemStatus) {
        long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
        long diff = currentTimeMillis - lastUpdateTime;
        // Updates are throttled to one every 10 seconds
        if (diff > 10000L) {
            lastUpdateTime = currentTimeMillis;

            synchronized (this) {
                // Bit 7 is the triggered flag and the low four bits are the code: 0x83 gives
                // triggered with code 3. Sign extension of the byte leaves these bits unchanged.
                setAlarmTriggered((modemStatus & 0x80) == 128);
                setAlarmCode(modemStatus & 0xf);
            }
            // Without setChanged, notifyObservers does nothing.
            setChanged();
            notifyObservers();
        }
    }

    public boolean isAlarmTriggered() {
        return alarmTriggered;
    }

    private void setAlarmTriggered(boolean alarmTriggered) {
        this.alarmTriggered = alarmTriggered;
    }

    public int getAlarmCode() {
        return alarmCode;
    }

    private void setAlarmCode(int alarmCode) {
        this.alarmCode = alarmCode;
    }
}
