package app.com.lightwave.connected.utils;

import android.content.Context;
import android.support.annotation.VisibleForTesting;

import java.util.Observable;

/**
 * Singleton holding the last vehicle temperature. VehicleCommandManager feeds it the value that
 * VehicleStatusManager.updateTemperature computes from the module's raw reading, with the
 * calibration of the system (BleSystem.initTemperatureThreshold, points at 30 and 90 degrees
 * Fahrenheit). NO_TEMPERATURE (-500) means no reading yet; RemoteControlScreenFragment shows it as
 * N/A.
 */
public class TemperatureManager extends Observable {

    public static final long NO_TEMPERATURE = -500L;

    private static TemperatureManager instance;

    private long temperatureInFahrenheit = NO_TEMPERATURE;

    private TemperatureManager() {
    }

    public static TemperatureManager getInstance() {
        if (instance == null) {
            instance = new TemperatureManager();
        }

        return instance;
    }

    @VisibleForTesting
    public static void setInstance(TemperatureManager instance) {
        TemperatureManager.instance = instance;
    }

    /**
     * Stores a new temperature, in degrees Fahrenheit, and notifies the observers.
     */
    public void updateTemperature(long fahrenheit) {
        synchronized (this) {
            temperatureInFahrenheit = fahrenheit;
        }
        setChanged();
        notifyObservers();
    }

    /**
     * @return the temperature in degrees Fahrenheit, or NO_TEMPERATURE
     */
    public synchronized long getTemperatureInFahrenheit(Context context) {
        return temperatureInFahrenheit;
    }

    /**
     * @return the temperature in degrees Celsius, rounded to the nearest degree, or NO_TEMPERATURE
     */
    public synchronized long getTemperatureInCelsius(Context context) {
        // The sentinel is returned unconverted, so callers test both units against the same
        // NO_TEMPERATURE.
        if (temperatureInFahrenheit == NO_TEMPERATURE) {
            return NO_TEMPERATURE;
        }
        // Example: 212 F gives 180 * 5 / 9 = 100 C, and 0 F gives -17.78, rounded to -18.
        // Math.round rounds halves up, so -0.5 becomes 0.
        return Math.round((temperatureInFahrenheit - 32) * 5.0 / 9.0);
    }
}
