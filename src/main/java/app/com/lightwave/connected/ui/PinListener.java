/*
 * Callbacks for the PIN flow: requesting, entering, setting, removing and checking a PIN, plus
 * whether a given BleSystem needs one.
 */
package app.com.lightwave.connected.ui;

import app.com.lightwave.connected.models.BleSystem;

public interface PinListener {

        void requestPin();

        void onNewPin(String pin);
        void onPinRemoved();
        void onCorrectPin();
        void onIncorrectPin();

        void onPinInput(String pin);

    boolean shouldRequestPin(BleSystem bleSystem);
        boolean hasPin();
}
