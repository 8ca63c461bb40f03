/*
 * Runs the PIN steps for one of four actions taken from the "actionPin" argument: create, modify,
 * remove or enter. PinLockView calls onComplete with each full PIN, and onComplete dispatches on
 * the action. firstPin and secondPin record progress through the multi-step flows, and
 * resetPinLockView clears the pad between steps. Checks compare against "userPin" in the private
 * PIN preferences file. Results go to the application through onNewPin, onPinRemoved or
 * onPinInput; a wrong entry shows a red snackbar and resets the pad.
 */
package app.com.lightwave.connected.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.activity.PinManagementActivity;
import app.com.lightwave.connected.utils.SnackBarFactory;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;

public class UserPinFragment extends SmartControlFragment implements PinLockListener {

    private PinLockView pinLockView;

    /**
     * In the create flow, the first entry waiting for confirmation; in the modify flow, the
     * current PIN once it has been verified.
     */
    private String firstPin;
    /**
     * Used only in the modify flow: the new PIN waiting for confirmation.
     */
    private String secondPin;
    private String lastEnteredPin;
    private PinManagementActivity.ActionPin actionPin;

    private TextView actionTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires an arguments bundle. If the "actionPin" key is missing, actionPin is null and
        // onComplete matches no branch.
        actionPin = (PinManagementActivity.ActionPin) getArguments().getSerializable("actionPin");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View pinLayout = inflater.inflate(R.layout.fragment_user_pin, container, false);

        // Set the text in the text view according to the kind of action the user is doing with the pin
        actionTextView = pinLayout.findViewById(R.id.action_to_do_text_view);
        // Every action other than create, including modify (which first asks for the current PIN),
        // starts with the enter prompt.
        if (actionPin == PinManagementActivity.ActionPin.CREATE_PIN) {
            actionTextView.setText(getResources().getString(R.string.action_create_pin));
        } else {
            actionTextView.setText(getResources().getString(R.string.action_enter_pin));
        }

        pinLockView = pinLayout.findViewById(R.id.pin_lock_view);
        pinLockView.setPinLockListener(this);
        IndicatorDots indicatorDots = pinLayout.findViewById(R.id.indicator_dots);
        pinLockView.attachIndicatorDots(indicatorDots);

        return pinLayout;
    }

    /**
     * Two steps: the first entry is kept, and the second must match it. On a mismatch firstPin is
     * kept, so only the confirmation is retried. Example: 1234 then 1243 shows the snackbar and
     * the pad waits to confirm 1234 again.
     */
    private void onCreatePinEntered(String enteredPin) {
        if (firstPin == null) {
            firstPin = enteredPin;
            pinLockView.resetPinLockView();
            actionTextView.setText(getResources().getString(R.string.action_confirm_pin));
        } else {
            lastEnteredPin = enteredPin;
            if (!lastEnteredPin.equals(firstPin)) {
                SnackBarFactory.getInstance()
                        .createSnackbar(getView(), getResources().getString(R.string.pin_not_identical),
                                Color.RED, Color.WHITE)
                        .show();
                pinLockView.resetPinLockView();
            } else {
                submitNewPin(lastEnteredPin);
            }
        }

    }

    /**
     * Three steps: verify the current PIN, take the new PIN, confirm it. A failed verification
     * leaves firstPin null, and a failed confirmation keeps secondPin.
     */
    private void onModifyPinEntered(String enteredPin) {
        if (firstPin == null) {
            SharedPreferences sharedPreferences =
                    getActivity().getSharedPreferences(getString(R.string.prefs_pin), Context.MODE_PRIVATE);
            String currentPin = sharedPreferences.getString("userPin", null);
            // Requires a stored PIN, since currentPin is dereferenced when the entry is non-null.
            if ((enteredPin != null) && (currentPin.equals(enteredPin))) {
                firstPin = enteredPin;
                pinLockView.resetPinLockView();
                actionTextView.setText(getResources().getString(R.string.action_create_pin));
            } else {
                SnackBarFactory.getInstance()
                        .createSnackbar(getView(), getResources().getString(R.string.invalid_pin),
                                Color.RED, Color.WHITE)
                        .show();
                pinLockView.resetPinLockView();
            }
        } else if (secondPin == null) {
            secondPin = enteredPin;
            pinLockView.resetPinLockView();
            actionTextView.setText(getResources().getString(R.string.action_confirm_pin));
        } else {
            lastEnteredPin = enteredPin;
            if (!lastEnteredPin.equals(secondPin)) {
                SnackBarFactory.getInstance()
                        .createSnackbar(getView(), getResources().getString(R.string.pin_not_identical),
                                Color.RED, Color.WHITE)
                        .show();
                pinLockView.resetPinLockView();
            } else {
                submitNewPin(lastEnteredPin);
            }
        }
    }

    private void onRemovePinEntered(String enteredPin) {
        SharedPreferences sharedPreferences =
                getActivity().getSharedPreferences(getString(R.string.prefs_pin), Context.MODE_PRIVATE);
        String currentPin = sharedPreferences.getString("userPin", null);
        // One comparison with the stored PIN; only a match tells the application to remove it.
        if ((enteredPin != null) && (currentPin.equals(enteredPin))) {
            getSmartControlActivity().getSmartControlApplication().onPinRemoved();
        } else {
            SnackBarFactory.getInstance()
                    .createSnackbar(getView(), getResources().getString(R.string.invalid_pin),
                            Color.RED, Color.WHITE)
                    .show();
            pinLockView.resetPinLockView();
        }
    }

    private void onEnterPinEntered(String enteredPin) {
        SharedPreferences sharedPreferences =
                getActivity().getSharedPreferences(getString(R.string.prefs_pin), Context.MODE_PRIVATE);
        String currentPin = sharedPreferences.getString("userPin", null);
        // A match passes the entered PIN to the application; otherwise the pad resets for another
        // try.
        if ((enteredPin != null) && (currentPin.equals(enteredPin))) {
            getSmartControlActivity().getSmartControlApplication().onPinInput(enteredPin);
        } else {
            SnackBarFactory.getInstance()
                    .createSnackbar(getView(), getResources().getString(R.string.pin_not_identical),
                            Color.RED, Color.WHITE)
                    .show();
            pinLockView.resetPinLockView();
        }
    }

    private void submitNewPin(String pin) {
        getSmartControlActivity().getSmartControlApplication().onNewPin(pin);
    }

    @Override
    public void onComplete(String pin) {
        // Depending on type of action the user is taking of the pin, do the appropriate action
        if (actionPin == PinManagementActivity.ActionPin.CREATE_PIN) {
            onCreatePinEntered(pin);
        }
        if (actionPin == PinManagementActivity.ActionPin.MODIFY_PIN) {
            onModifyPinEntered(pin);
        }
        if (actionPin == PinManagementActivity.ActionPin.REMOVE_PIN) {
            onRemovePinEntered(pin);
        }
        if (actionPin == PinManagementActivity.ActionPin.ENTER_PIN) {
            onEnterPinEntered(pin);
        }
    }

    @Override
    public void onEmpty() {

        // An empty pad shows the prompt of the step the user is on.
        int prompt = R.string.action_enter_pin;
        // Example: in modify, once the current PIN is verified and no new PIN is taken, the prompt
        // asks to create a PIN; before verification it stays on enter. Remove and enter always
        // keep the enter prompt.
        if (actionPin == PinManagementActivity.ActionPin.CREATE_PIN) {
            prompt = firstPin == null ? R.string.action_create_pin : R.string.action_confirm_pin;
        } else if (actionPin == PinManagementActivity.ActionPin.MODIFY_PIN && firstPin != null) {
            prompt = secondPin == null ? R.string.action_create_pin : R.string.action_confirm_pin;
        }
        actionTextView.setText(getResources().getString(prompt));
    }

    @Override
    public void onPinChange(int pinLength, String intermediatePin) {}

}
