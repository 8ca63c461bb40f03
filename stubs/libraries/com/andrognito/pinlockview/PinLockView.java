// Stand-in replacement for the andrognito PinLockView library, written for this project: a digit
// keypad (1-9, 0 and delete) that builds a PIN and reports it to a PinLockListener.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;

/**
 * In this stub the keypad is a LinearLayout of buttons, whereas the library's PinLockView is a
 * RecyclerView.
 */
public class PinLockView extends LinearLayout {

    static final int DEFAULT_PIN_LENGTH = 4;

    /** Tag of the delete key (the digit keys are tagged with their digit). */
    private static final String DELETE_KEY_TAG = "delete";

    private final StringBuilder pin = new StringBuilder();
    /**
     * The PIN length is fixed at four in this stub; the library reads it from the pinLength
     * attribute and lets setPinLength change it.
     */
    private final int pinLength = DEFAULT_PIN_LENGTH;
    private PinLockListener listener;
    private IndicatorDots indicatorDots;

    public PinLockView(Context context) {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        String[][] keys = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {null, "0", DELETE_KEY_TAG}};
        for (String[] rowKeys : keys) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            row.setGravity(Gravity.CENTER);
            for (String key : rowKeys) {
                row.addView(key == null ? new Space(context) : createKey(context, key),
                        new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
            addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private View createKey(Context context, final String key) {
        Button button = new Button(context);
        button.setTag(key);
        if (DELETE_KEY_TAG.equals(key)) {
            button.setText("\u232B");
            button.setContentDescription("Delete");
            button.setOnClickListener(v -> deleteDigit());
        } else {
            button.setText(key);
            button.setOnClickListener(v -> addDigit(key));
        }
        return button;
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    public void attachIndicatorDots(IndicatorDots dots) {
        indicatorDots = dots;
        if (dots != null) {
            dots.setPinLength(pinLength);
            dots.setFilledCount(pin.length());
        }
    }

    /** Clears the entry and the dots, without calling the listener. */
    public void resetPinLockView() {
        pin.setLength(0);
        updateDots();
    }

    private void addDigit(String digit) {
        if (pin.length() >= pinLength) {
            return;
        }
        pin.append(digit);
        updateDots();
        if (listener != null) {
            if (pin.length() == pinLength) {
                listener.onComplete(pin.toString());
            } else {
                listener.onPinChange(pin.length(), pin.toString());
            }
        }
    }

    private void deleteDigit() {
        if (pin.length() == 0) {
            return;
        }
        pin.setLength(pin.length() - 1);
        updateDots();
        if (listener != null) {
            if (pin.length() == 0) {
                listener.onEmpty();
            } else {
                listener.onPinChange(pin.length(), pin.toString());
            }
        }
    }

    private void updateDots() {
        if (indicatorDots != null) {
            indicatorDots.setFilledCount(pin.length());
        }
    }
}
