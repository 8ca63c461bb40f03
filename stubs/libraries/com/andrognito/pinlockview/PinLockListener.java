// Stand-in replacement for the andrognito PinLockView library (listener), written for this project
// from its callers.
package com.andrognito.pinlockview;

public interface PinLockListener {

    /** The entry reached the PIN length. */
    void onComplete(String pin);

    /** The user deleted the last digit. */
    void onEmpty();

    /** A digit was added or deleted and the entry is neither complete nor empty. */
    void onPinChange(int pinLength, String intermediatePin);
}
