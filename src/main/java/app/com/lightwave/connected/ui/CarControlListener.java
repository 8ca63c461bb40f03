/*
 * Callback asking the implementer to set up shock sensor control.
 */
package app.com.lightwave.connected.ui;

public interface CarControlListener {
    void configureShockSensorControl();
}
