package app.com.lightwave.connected.utils;

import android.support.annotation.VisibleForTesting;

import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;

import java.util.Observable;

/**
 * Class that holds the current status of the vehicle and notifies its Observers about changes in those states.
 */
public class VehicleStatusManager extends Observable {

    /**
     * Single shared tracker. It is created on first use by getInstance or replaced by setInstance,
     * and every observer registers on it.
     */
    private static VehicleStatusManager instance;

    /**
     * Every flag and reading below is written inside a synchronized block and read through a
     * synchronized getter, so readers on other threads see the latest value.
     */
    private boolean passiveActivated;
    private boolean ignitionLockActivated;
    private boolean doorsLocked;
    private boolean doorsOpened;
    private boolean trunkOpened;
    private boolean hoodOpened;
    private boolean ignitionOn;
    private boolean engineOn;
    private boolean remoteStarted;
    private boolean valetActivated;
    private boolean panicActivated;
    private boolean unableToStart;
    private boolean sirenActivated;
    private boolean shockSensorActivated;
    private boolean autoDoorActivated;
    private boolean timerActivated;
    private boolean coldStartActivated;
    private boolean turboActivated;
    /**
     * Built from two bytes as an unsigned 16-bit value, so it always stays within 0 to 65535.
     */
    private int runtime;
    private int temperature;
    /**
     * Always one of the half-volt steps from 5.0 to 13.0, or 1000 when the raw byte is above 245.
     */
    private double batteryVoltage;

    /**
     * Private so that instances come only from getInstance, or from tests through setInstance.
     */
    private VehicleStatusManager() {
        // Do nothing
    }

    /**
     * Obtain the instance of current vehicle status which must be observed.
     *
     * @return The current vehicle status tracker instance.
     */
    public static synchronized VehicleStatusManager getInstance() {
        // Creates the instance lazily on the first call. Later calls return the same object until
        // setInstance replaces it.
        if (instance == null) {
            instance = new VehicleStatusManager();
        }

        return instance;
    }

    /**
     * Manually set an instance of the status tracker to override the existing one.
     * Only used for testing!
     */
    @VisibleForTesting
    public static void setInstance(VehicleStatusManager instance) {
        // Observers registered on the previous instance stay attached to it and get no updates
        // from the new one.
        VehicleStatusManager.instance = instance;
    }

    /**
     * Enum that defines different vehicle status events that can be observed.
     */
    public enum VehicleStatusUpdate {
        /**
         * Whether the passive status has changed.
         */
        PASSIVE_ACTIVATED_UPDATE,

        /**
         * Whether the ignition lock status has changed.
         */
        IGNITION_LOCK_ACTIVATED_UPDATE,

        /**
         * Whether the door status has been locked / unlocked.
         */
        DOORS_LOCKED_UPDATE,

        /**
         * Whether the door status has been opened / closed.
         */
        DOORS_OPENED_UPDATE,

        /**
         * Whether the trunk has been opened / closed.
         */
        TRUNK_OPENED_UPDATE,

        /**
         * Whether the hood has been opened / closed.
         */
        HOOD_OPENED_UPDATE,

        /**
         * Whether the ignition has been turned on / off.
         */
        IGNITION_ON_UPDATE,

        /**
         * Whether the engine has been started / shut down.
         */
        ENGINE_ON_UPDATE,

        /**
         * Whether the engine has been remote started / shut down.
         */
        REMOTE_STARTED_UPDATE,

        /**
         * Whether valet has been activated / deactivated.
         */
        VALET_ACTIVATED_UPDATE,

        /**
         * Whether the panic was activated / deactivated.
         */
        PANIC_ACTIVATED_UPDATE,

        /**
         * Whether the vehicle is unable to start.
         */
        UNABLE_TO_START_UPDATE,

        /**
         * Whether the siren was activated / deactivated.
         */
        SIREN_ACTIVATED_UPDATE,

        /**
         * Whether the shock sensor has been activated / deactivated.
         */
        SHOCK_SENSOR_ACTIVATED_UPDATE,

        /**
         * Whether auto door has been activated / deactivated.
         */
        AUTO_DOOR_ACTIVATED_UPDATE,

        /**
         * Whether the timer has been activated / deactivated.
         */
        TIMER_ACTIVATED_UPDATE,

        /**
         * Whether cold start has been activated / deactivated.
         */
        COLD_START_ACTIVATED_UPDATE,

        /**
         * Whether turbo has been activated / deactivated.
         */
        TURBO_ACTIVATED_UPDATE,

        /**
         * Runtime has been updated.
         */
        RUNTIME_UPDATE,

        /**
         * Battery voltage has been updated.
         */
        BATTERY_UPDATE,

        /**
         * Temperature has been updated.
         */
        TEMPERATURE_UPDATE
    }

    /**
     * Updates the status of the vehicle based on byte data.
     *
     * @param firstByte The first status byte received.
     * @param secondByte The second status byte received.
     * @param thirdByte The third status byte received.
     */
    public void updateStatus(Byte firstByte, Byte secondByte, Byte thirdByte) {
        // The first two bytes are applied before the third, so observers always receive the first-
        // and second-byte events before the third-byte events in the same call.
        applyStatusBytes(firstByte, secondByte);
        // Third byte, from the high bit down: panic, unable to start, siren, shock sensor, auto
        // door, timer, cold start, turbo. For example 0xA0 sets panic and siren and clears the
        // rest.
        setPanicActivated((thirdByte & 0x80) == 0x80);
        setUnableToStart((thirdByte & 0x40) == 0x40);
        setSirenActivated((thirdByte & 0x20) == 0x20);
        setShockSensorActivated((thirdByte & 0x10) == 0x10);
        setAutoDoorActivated((thirdByte & 0x08) == 0x08);
        setTimerActivated((thirdByte & 0x04) == 0x04);
        setColdStartActivated((thirdByte & 0x02) == 0x02);
        // Every setter notifies on each call, even when the value did not change. One status
        // update therefore sends eighteen events, and observers must treat each one as the current
        // state, not as a transition.
        setTurboActivated((thirdByte & 0x01) == 0x01);
    }

    /**
     * Apply status bytes including the first and second bytes for the status.
     *
     * @param firstByte The first status byte received.
     * @param secondByte The second status byte received.
     */
    void applyStatusBytes(Byte firstByte, Byte secondByte) {
        // Only the top two bits of the first byte are used, for passive and ignition lock. The
        // lower six bits are ignored. A null Byte fails when it is unboxed here.
        setPassiveActivated((firstByte & 0x80) == 0x80);
        setIgnitionLockActivated((firstByte & 0x40) == 0x40);
        // Second byte, from the high bit down: doors locked, doors opened, trunk, hood, ignition,
        // engine, remote started, valet. For example 0x84 means doors locked and engine on, with
        // everything else cleared.
        setDoorsLocked((secondByte & 0x80) == 0x80);
        setDoorsOpened((secondByte & 0x40) == 0x40);
        setTrunkOpened((secondByte & 0x20) == 0x20);
        setHoodOpened((secondByte & 0x10) == 0x10);
        setIgnitionOn((secondByte & 0x08) == 0x08);
        setEngineOn((secondByte & 0x04) == 0x04);
        setRemoteStarted((secondByte & 0x02) == 0x02);
        setValetActivated((secondByte & 0x01) == 0x01);
    }

    /**
     * Updates the runtime of the vehicle.
     *
     * @param firstByte The first runtime byte received.
     * @param secondByte The second runtime byte received.
     */
    public void updateRuntime(byte firstByte, byte secondByte) {
        // Masking with 0xFF stops sign extension of negative bytes, so the first byte is the high
        // byte. For example 0x01 and 0xF4 give 256 + 244 = 500.
        setRuntime((((firstByte & 0xFF) << 8) | (secondByte & 0xFF)));
    }

    /**
     * Updates the vehicle battery based on raw data.
     *
     * @param rawByte The raw battery data.
     */
    public void updateBatteryVoltage(byte rawByte) {
        // Mask to the unsigned range 0 to 255, so bytes above 0x7F are not compared as negative
        // numbers.
        int rawBatteryValue = rawByte & 0xFF;
        double updatedValue;

        // Thresholds must stay in ascending order, because the first matching branch wins. Values
        // map to half-volt steps, so for example 100 gives 6.0 and 220 gives 12.0.
        if (rawBatteryValue <= 90) {
            updatedValue = 5.0;
        } else if (rawBatteryValue <= 99) {
            updatedValue = 5.5;
        } else if (rawBatteryValue <= 107) {
            updatedValue = 6.0;
        } else if (rawBatteryValue <= 116) {
            updatedValue = 6.5;
        } else if (rawBatteryValue <= 126) {
            updatedValue = 7.0;
        } else if (rawBatteryValue <= 136) {
            updatedValue = 7.5;
        } else if (rawBatteryValue <= 146) {
            updatedValue = 8.0;
        } else if (rawBatteryValue <= 156) {
            updatedValue = 8.5;
        } else if (rawBatteryValue <= 166) {
            updatedValue = 9.0;
        } else if (rawBatteryValue <= 177) {
            updatedValue = 9.5;
        } else if (rawBatteryValue <= 186) {
            updatedValue = 10.0;
        } else if (rawBatteryValue <= 195) {
            updatedValue = 10.5;
        } else if (rawBatteryValue <= 205) {
            updatedValue = 11.0;
        } else if (rawBatteryValue <= 215) {
            updatedValue = 11.5;
        } else if (rawBatteryValue <= 224) {
            updatedValue = 12.0;
        } else if (rawBatteryValue <= 234) {
            updatedValue = 12.5;
        } else if (rawBatteryValue <= 245) {
            updatedValue = 13.0;
        } else {
            // Any raw value from 246 to 255 is reported as 1000, which lies outside the 5.0 to
            // 13.0 range of the other steps.
            updatedValue = 1000;
        }

        setBatteryVoltage(updatedValue);
    }

    /**
     * Update the temperature of the vehicle.
     *
     * @param rawData The raw accessory data including the temperature.
     */
    public void updateTemperature(int rawData) {
        // Offset and sensitivity come from the system currently selected in the Bluetooth manager,
        // so the same raw value can give different temperatures after the system changes.
        double offset = SmartControlBluetoothManager.getInstance().getCurrentSystem().getTempOffset();
        double inverseSensitivity = SmartControlBluetoothManager.getInstance().getCurrentSystem().getSensorVoltageSensitivityInverse();
        // Adding 0.5 before the int cast rounds to the nearest whole degree for non-negative
        // results. The cast truncates toward zero, so negative results are not rounded the same
        // way. For example, raw 100 with inverse sensitivity 0.5 and offset -10 gives 40.5, which
        // becomes 40.
        int computedTemp = (int)((rawData * inverseSensitivity) + offset + 0.5);

        setTemperature(computedTemp);
    }

    /**
     * Returns whether the vehicle passive is activated.
     *
     * @return Whether the vehicle passive is activated.
     */
    public synchronized boolean isPassiveActivated() {
        return passiveActivated;
    }

    /**
     * Sets whether the vehicle passive is activated. Notifies observers about the update.
     *
     * @param passiveActivated Whether the vehicle passive is activated.
     */
    private void setPassiveActivated(boolean passiveActivated) {
        // Only the field write is locked. setChanged and notifyObservers run outside the lock, so
        // observer callbacks never run while this object's monitor is held.
        synchronized (this) {
            this.passiveActivated = passiveActivated;
        }
        // notifyObservers only delivers when setChanged was called first, so these two calls must
        // stay together and in this order.
        setChanged();
        // Observers are called on the thread that called the update method, not on a particular
        // thread.
        notifyObservers(VehicleStatusUpdate.PASSIVE_ACTIVATED_UPDATE);
    }

    /**
     * Returns whether the vehicle ignition lock is activated.
     *
     * @return Whether the vehicle ignition lock is activated.
     */
    public synchronized boolean isIgnitionLockActivated() {
        return ignitionLockActivated;
    }

    /**
     * Sets whether the vehicle ignition lock is activated. Notifies observers about the update.
     *
     * @param ignitionLockActivated Whether the vehicle ignition lock is activated.
     */
    private void setIgnitionLockActivated(boolean ignitionLockActivated) {
        // The pattern matches the passive setter: write the field under the lock, then mark the
        // object changed and notify outside it.
        synchronized (this) {
            this.ignitionLockActivated = ignitionLockActivated;
        }
        setChanged();
        notifyObservers(VehicleStatusUpdate.IGNITION_LOCK_ACTIVATED_UPDATE);
    }

    /**
     * Returns whether the door of the vehicle is locked.
     *
     * @return Whether the door of the vehicle is locked.
     */
    public synchronized boolean areDoorsLocked() {
        return doorsLocked;
    }

    /**
     * Sets whether the door of the vehicle is locked. Notifies observers about the update.
     *
     * @param doorsLocked Whether the door of the vehicle is locked.
     */
    private void setDoorsLocked(boolean doorsLocked) {
        synchronized (this) {
            this.doorsLocked = doorsLocked;
        }
        setChanged();
        notifyObservers(VehicleStatusUpdate.DOORS_LOCKED_UPDATE);
    }

    /**
     * Returns whether a door of the vehicle is opened.
     *
     * @return Whether a door of the vehicle is opened.
     */
    public synchronized boolean areDoorsOpened() {
        return doorsOpened;
    }

    /**
     * Sets whether a door of the vehicle is opened. Notifies observers about the update.
     *
     * @param doorsOpened Whether a door of the vehicle is opened.
     */
    private void setDoorsOpened(boolean doorsOpened) {
        synchronized (this) {
            this.doorsOpened = doorsOpened;
        }
        setChanged();
        notifyObservers(VehicleStatusUpdate.DOORS_OPENED_UPDATE);
    }

    /**
     * Returns whether the trunk of the vehicle is opened.
     *
     * @return Whether the trunk of the vehicle is opened.
     */
    public synchronized boolean isTrunkOpened() {
        return trunkOpened;
    }

    /**
     * Sets whether the trunk of the vehicle is opened. Notifies observers about the update.
     *
     * @param trunkOpened Whether the trunk of the vehicle is opened.
     */
    private void setTrunkOpened(boolean trunkOpened) {
        synchronized (this) {
            this.trunkOpened = trunkOpened;
        }
        setChanged();
        notifyObservers(VehicleStatusUpdate.TRUNK_OPENED_UPDATE);
    }

    /**
     * Returns whether the hood of the vehicle is opened.
     *
     * @return Whether the hood of the vehicle is opened.
     */
    public synchronized boolean isHoodOpened() {
        return hoodOpened;
    }

    /**
     * Sets whether the hood of the vehicle is opened. Notifies observers about the update.
     *
     * @param hoodOpened Whether the hood of the vehicle is opened.
     */
    private void setHoodOpened(boolean hoodOpened) {
        synchronized (this) {
            this.hoodOpened = hoodOpened;
        }
        setChanged();
        notifyObservers(VehicleStatusUpdate.HOOD_OPENED_UPDATE);
    }

    /**
     * Returns whether the vehicle ignition is on.
     *
     * @return Whether the vehicle ignition is on.
     */
    public synchronized boolean isIgnitionOn() {
        return ignitionOn;
    }

    /**
     * Sets whether the vehicle ignition is on. Notifies observers about the update.
     *
     * @param ignitionOn Whether the vehicle ignition is on.
     */
    private void setIgnitionOn(boolean ignitionOn) {
        synchronized (this) {
            this.ignitionOn = ignitionOn;
        }
        setChanged();
        notifyObservers(VehicleStatusUpdate.IGNITION_ON_UPDATE);
    }

    /**
     * Returns whether the vehicle engine is on.
     *
     * @return Whether the vehicle engine is on.
     */
    public synchronized boolean isEngineOn() {
        return engineOn;
    }

    /**
     * Sets whether the vehicle engine is on. Notifies observers about the update.
     *
     * @param engineOn Whether the vehicle engine is on.
     */
    private void setEngineOn(boolean engineOn) {
        synchronized (this) {
            this.engineOn = engineOn;
        }
        setChanged();
        notifyObservers(VehicleStatusUpdate.ENGINE_ON_UPDATE);
    }

    /**
     * Returns whether the vehicle is remote started.
     *
     * @return Whether the vehicle is remote started.
     */
    public synchronized boolean isRemoteStarted() {
        return remoteStarted;
    }

    /**
     * Sets whether the vehicle is remote started. Notifies observers about the update.
     *
     * @param remoteStarted Whether the vehicle is remote started.
     */
    private void setRemoteStarted(boolean remoteStarted) {
        synchronized (this) {
            this.remoteStarted = remoteStarted;
        }
        setChanged();
        notifyObservers(VehicleStatusUpdate.REMOTE_STARTED_UPDATE);
    }

    /**
     * Returns whether the vehicle valet is activated.
     *
     * @return Whether the vehicle valet is activated.
     */
    public synchronized boolean isValetActivated() {
        return valetActivated;
    }

    /**
     * Sets whether the vehicle valet is activated. Notifies observers about the update.
     *
     * @param valetActivated Whether the vehicle valet is activated.
     */
    private void setValetActivated(boolean valetActivated) {
        synchronized (this) {
            this.valetActivated = valetActivated;
        }
        setChanged();
        notifyObservers(VehicleStatusUpdate.VALET_ACTIVATED_UPDATE);
    }

    /**
     * Returns whether the vehicle panic is activated.
     *
     * @return Whether the vehicle panic is activated.
     */
    public synchronized boolean isPanicActivated() {
        return panicActivated;
    }

    /**
     * Sets whether the vehicle panic is activated. Notifies observers about the update.
     *
     * @param panicActivated Whether the vehicle panic is activated.
     */
    private void setPanicActivated(boolean panicActivated) {
        synchronized (this) {
            this.panicActivated = panicActivated;
        }
        setChanged();
        notifyObservers(VehicleStatusUpdate.PANIC_ACTIVATED_UPDATE);
    }

    /**
     * Returns whether the vehicle is unable to start.
     *
     * @return Whether the vehicle is unable to start.
     */
    public synchronized boolean isUnableToStart() {
        return unableToStart;
    }

    /**
     * Sets whether the vehicle is unable to start. Notifies observers about the update.
     *
     * @param unableToStart Whether the vehicle is unable to start.
     */
    private void setUnableToStart(boolean unableToStart) {
        synchronized (this) {
            this.unableToStart = unableToStart;
        }
        setChanged();
        notifyObservers(VehicleStatusUpdate.UNABLE_TO_START_UPDATE);
    }

    /**
     * Returns whether the vehicle siren is activated.
     *
     * @return Whether the vehicle siren is activated.
     */
    public synchronized boolean isSirenActivated() {
        return sirenActivated;
    }

    /**
     * Sets whether the vehicle siren is activated. Notifies observers about the update.
     *
     * @param sirenActivated Whether the vehicle siren is activated.
     */
    private void setSirenActivated(boolean sirenActivated) {
        synchronized (this) {
            this.sirenActivated = sirenActivated;
        }
        setChanged();
        notifyObservers(VehicleStatusUpdate.SIREN_ACTIVATED_UPDATE);
    }

    /**
     * Returns whether the vehicle shock sensor is activated.
     *
     * @return Whether the vehicle shock sensor is activated.
     */
    public synchronized boolean isShockSensorActivated() {
        return shockSensorActivated;
    }

    /**
     * Sets whether the vehicle shock sensor is activated. Notifies observers about the update.
     *
     * @param shockSensorActivated Whether the vehicle shock sensor is activated.
     */
    private void setShockSensorActivated(boolean shockSensorActivated) {
        synchronized (this) {
            this.shockSensorActivated = shockSensorActivated;
        }
        setChanged();
        notifyObservers(VehicleStatusUpdate.SHOCK_SENSOR_ACTIVATED_UPDATE);
    }

    /**
     * Returns whether the vehicle auto door is activated.
     *
     * @return Whether the vehicle auto door is activated.
     */
    public synchronized boolean isAutoDoorActivated() {
        return autoDoorActivated;
    }

    /**
     * Sets whether the vehicle auto door is activated. Notifies observers about the update.
     *
     * @param autoDoorActivated Whether the vehicle auto door is activated.
     */
    private void setAutoDoorActivated(boolean autoDoorActivated) {
        synchronized (this) {
            this.autoDoorActivated = autoDoorActivated;
        }
        setChanged();
        notifyObservers(VehicleStatusUpdate.AUTO_DOOR_ACTIVATED_UPDATE);
    }

    /**
     * Returns whether the vehicle timer is activated.
     *
     * @return Whether the vehicle timer is activated.
     */
    public synchronized boolean isTimerActivated() {
        return timerActivated;
    }

    /**
     * Sets whether the vehicle timer is activated. Notifies observers about the update.
     *
     * @param timerActivated Whether the vehicle timer is activated.
     */
    private void setTimerActivated(boolean timerActivated) {
        synchronized (this) {
            this.timerActivated = timerActivated;
        }
        setChanged();
        notifyObservers(VehicleStatusUpdate.TIMER_ACTIVATED_UPDATE);
    }

    /**
     * Returns whether the vehicle cold start is activated.
     *
     * @return Whether the vehicle cold start is activated.
     */
    public synchronized boolean isColdStartActivated() {
        return coldStartActivated;
    }

    /**
     * Sets whether the vehicle cold start is activated. Notifies observers about the update.
     *
     * @param coldStartActivated Whether the vehicle cold start is activated.
     */
    private void setColdStartActivated(boolean coldStartActivated) {
        synchronized (this) {
            this.coldStartActivated = coldStartActivated;
        }
        setChanged();
        notifyObservers(VehicleStatusUpdate.COLD_START_ACTIVATED_UPDATE);
    }

    /**
     * Returns whether the vehicle turbo is activated.
     *
     * @return Whether the vehicle turbo is activated.
     */
    public synchronized boolean isTurboActivated() {
        return turboActivated;
    }

    /**
     * Sets whether the vehicle turbo is activated. Notifies observers about the update.
     *
     * @param turboActivated Whether the vehicle turbo is activated.
     */
    private void setTurboActivated(boolean turboActivated) {
        synchronized (this) {
            this.turboActivated = turboActivated;
        }
        setChanged();
        notifyObservers(VehicleStatusUpdate.TURBO_ACTIVATED_UPDATE);
    }

    /**
     * Returns the current runtime of the vehicle.
     *
     * @return The current runtime of the vehicle.
     */
    public synchronized int getRuntime() {
        return runtime;
    }

    /**
     * Sets the current runtime of the vehicle. Notifies observers about the update.
     *
     * @param runtime The current runtime of the vehicle.
     */
    private void setRuntime(int runtime) {
        // Observers reading getRuntime during the callback may see a later value if another update
        // has run in between, because notification happens outside the lock.
        synchronized (this) {
            this.runtime = runtime;
        }
        setChanged();
        notifyObservers(VehicleStatusUpdate.RUNTIME_UPDATE);
    }

    /**
     * Returns the current temperature of the vehicle.
     *
     * @return The current temperature of the vehicle.
     */
    public synchronized int getTemperature() {
        return temperature;
    }

    /**
     * Sets the current temperature of the vehicle. Notifies observers about the update.
     *
     * @param temperature The current temperature of the vehicle.
     */
    private void setTemperature(int temperature) {
        synchronized (this) {
            this.temperature = temperature;
        }
        setChanged();
        notifyObservers(VehicleStatusUpdate.TEMPERATURE_UPDATE);
    }

    /**
     * Returns the current battery voltage of the vehicle.
     *
     * @return The current battery voltage of the vehicle.
     */
    public synchronized double getBatteryVoltage() {
        return batteryVoltage;
    }

    /**
     * Sets the current battery voltage of the vehicle. Notifies observers about the update.
     *
     * @param batteryVoltage The current battery voltage of the vehicle.
     */
    private void setBatteryVoltage(double batteryVoltage) {
        synchronized (this) {
            // A double write is not guaranteed to be atomic in Java, so the lock here also keeps
            // readers from seeing half of a value.
            this.batteryVoltage = batteryVoltage;
        }
        setChanged();
        notifyObservers(VehicleStatusUpdate.BATTERY_UPDATE);
    }

}
