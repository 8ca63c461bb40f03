/*
 * Lets the user pick an input function and an output function for one BLE system, then sends them
 * to the vehicle as a single IO command. The input and output spinners are filled from
 * IOFunctions. Picking an output function rebuilds its sub-function spinner and turns the numeric
 * value field on or off. On confirm, sendIoCommand reads the spinners and the value, checks them,
 * hands them to the VehicleCommandManager singleton, and then saveIoSettings stores them under
 * keys that start with the system id. Each onResume reads those keys back to restore the last
 * choices for that system.
 */
package app.com.lightwave.connected.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.IOFunctions;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.utils.AlertDialogHelper;
import app.com.lightwave.connected.utils.VehicleCommandManager;

public class IOFragment extends SmartControlFragment {

    /**
     * Read from the fragment arguments; its id is the prefix of every preference key this fragment
     * reads and writes.
     */
    private BleSystem system;
    private View rootView;
    private EditText outputValueEdit;
    private ArrayAdapter<CharSequence> inputFunctionsAdapter;
    private ArrayAdapter<CharSequence> outputFunctionsAdapter;
    private ArrayAdapter<CharSequence> inputSelectedFunctionAdapter;
    private ArrayAdapter<CharSequence> outputSelectedFunctionAdapter;
    private Spinner inputFunctionsSpinner;
    private Spinner outputFunctionsSpinner;

    private Spinner inputSelectedFunctionSpinner;
    private Spinner outputSelectedFunctionSpinner;
    private IOFunctions ioFunctions;
    private String[] selectedInputFunctions;
    private String[] selectedOutputFunctions;
    private Button confirmButton;
    private final String logTag = IOFragment.class.getSimpleName();
    /**
     * Filled by sendIoCommand and then read by onConfirmDialogPositive and saveIoSettings, so the
     * dialog callback sends and saves the values captured when the button was pressed.
     */
    private int inputFunctionPosition;
    private int outputFunctionPosition;
    private int outputSubFunctionValue;
    private boolean firstOutputSelection = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must hold a serializable BleSystem under "system"; a missing entry leaves
        // system null and the preference keys later call getId() on it.
        system = (BleSystem) getArguments().getSerializable("system");
        ioFunctions = new IOFunctions();
        // IOFunctions gets the application context instead of the activity, so it holds nothing
        // tied to the fragment's lifecycle.
        ioFunctions.setContext(getSmartControlActivity().getApplicationContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_io, container, false);

        inputFunctionsSpinner = rootView.findViewById(R.id.input_functions_spinner);
        inputSelectedFunctionSpinner = rootView.findViewById(R.id.input_selected_function_spinner);

        setupInputSpinner();

        outputValueEdit = rootView.findViewById(R.id.output_value);
        outputFunctionsSpinner = rootView.findViewById(R.id.output_functions_spinner);
        outputSelectedFunctionSpinner = rootView.findViewById(R.id.output_selected_function_spinner);

        setupOutputSpinner();

        confirmButton = rootView.findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener((View v) -> onConfirmClicked(v));

        return rootView;
    }

    private void onConfirmClicked(View v) {
        sendIoCommand();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, not only the first, so coming back to the screen always shows
        // the last values sent for this system.
        restoreIoSettings();
    }

    private void setupInputSpinner() {
        inputFunctionsAdapter = new ArrayAdapter<>(getSmartControlActivity(), android.R.layout.simple_spinner_item, ioFunctions.getInputFunctions());
        inputFunctionsAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
        inputFunctionsSpinner.setAdapter(inputFunctionsAdapter);

        // The input sub-function list is only filled here, from group 0, and its position argument
        // of 0 leaves that spinner disabled.
        selectedInputFunctions = ioFunctions.getSelectedInputFunctions(0);
        updateInputSelectedSpinner(selectedInputFunctions, 0);

        inputFunctionsSpinner.setSelection(0, false);
        inputFunctionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int spinnerPosition, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void updateInputSelectedSpinner(String[] selectedFunctions, int itemPositionToSelect) {
        inputSelectedFunctionAdapter = new ArrayAdapter<>(getSmartControlActivity(), android.R.layout.simple_spinner_item, selectedFunctions);
        inputSelectedFunctionAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
        inputSelectedFunctionSpinner.setAdapter(inputSelectedFunctionAdapter);

        // A position of 0 disables the spinner and any other position enables it.
        if (itemPositionToSelect == 0) {
            inputSelectedFunctionSpinner.setEnabled(false);
        } else {
            inputSelectedFunctionSpinner.setEnabled(true);
        }

        inputSelectedFunctionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void setupOutputSpinner() {
        outputFunctionsAdapter = new ArrayAdapter<>(getSmartControlActivity(), android.R.layout.simple_spinner_item, ioFunctions.getOutputFunctions());
        outputFunctionsAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
        outputFunctionsSpinner.setAdapter(outputFunctionsAdapter);
        outputFunctionsSpinner.setSelection(0, false);
        outputFunctionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int spinnerPosition, long id) {
                // Each output choice rebuilds the sub-function adapter from scratch, so an old
                // selection in that spinner is not kept.
                selectedOutputFunctions = ioFunctions.getSelectedOutputFunctions(spinnerPosition);
                updateOutputSelectedSpinner(selectedOutputFunctions, spinnerPosition);
                if(!firstOutputSelection) {
                    outputValueEdit.setText(""); //force user to enter new value when output function is changed
                    outputValueEdit.setHint(getString(R.string.output_function_value_hint));
                    firstOutputSelection = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void updateOutputSelectedSpinner(String[] selectedFunctions, int outputFunctionPosition) {
        outputSelectedFunctionAdapter = new ArrayAdapter<>(getSmartControlActivity(), android.R.layout.simple_spinner_item, selectedFunctions);
        outputSelectedFunctionAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
        outputSelectedFunctionSpinner.setAdapter(outputSelectedFunctionAdapter);

        // The spinner is enabled when there is more than one entry or the function is not the
        // first one. For example, position 0 with a one-entry list stays disabled, while position
        // 0 with three entries is enabled.
        if (selectedFunctions.length > 1 || outputFunctionPosition != 0) {
            outputSelectedFunctionSpinner.setEnabled(true);
        } else {
            outputSelectedFunctionSpinner.setEnabled(false);
        }

        outputSelectedFunctionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Output functions 1 and 5 are the only ones that take a typed value. For any other
        // function the field is cleared and disabled, so sendIoCommand reads 0 for it.
        if (outputFunctionPosition == 1 || outputFunctionPosition == 5) {
            outputValueEdit.setEnabled(true);
            outputValueEdit.requestFocus();
        } else {
            outputValueEdit.setText("");
            outputValueEdit.setHint(getString(R.string.output_function_value_hint));
            outputValueEdit.setEnabled(false);
        }
    }

    private void sendIoCommand() {
        inputFunctionPosition = inputFunctionsSpinner.getSelectedItemPosition();
        outputFunctionPosition = outputFunctionsSpinner.getSelectedItemPosition();
        // A blank field or a disabled field both give a value of 0, so a function that takes no
        // value always sends 0.
        if (TextUtils.isEmpty(outputValueEdit.toString()) || outputValueEdit.getText().toString().equals("") || !outputValueEdit.isEnabled()) {
            outputSubFunctionValue = 0;
        } else {
            outputSubFunctionValue = Integer.valueOf(outputValueEdit.getText().toString());
        }

        // When both functions are at position 0, sending waits for the user to confirm, and
        // onConfirmDialogPositive then sends using the fields set above.
        if (inputFunctionPosition == 0 && outputFunctionPosition == 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.io_control_text_view))
                    .setMessage(getString(R.string.io_command_send_confirmation))
                    .setPositiveButton(android.R.string.ok, this::onConfirmDialogPositive)
                    .setNegativeButton(android.R.string.cancel, IOFragment::dismissDialog)
                    .create()
                    .show();
        } else {
            if (outputFunctionPosition == 1 || outputFunctionPosition == 5) {
                // The value is only range-checked for functions 1 and 5, and it must fit in
                // 0..255. For example, 300 shows the hint as a toast and returns without sending
                // or saving.
                if (outputSubFunctionValue > 255 || outputSubFunctionValue < 0) {
                    Toast.makeText(getSmartControlActivity(), getString(R.string.output_function_value_hint), Toast.LENGTH_SHORT).show();
                    outputValueEdit.setFocusable(true);
                    return;
                }
            }
            // The command parameters are set on the manager before the IO command is pushed, so
            // the push carries these values.
            VehicleCommandManager.getInstance().initInputOutputCommand(inputFunctionPosition, 0, outputFunctionPosition, outputSubFunctionValue);

            VehicleCommand ioCommand = new VehicleCommand(VehicleCommand.CommandsTypes.IO);
            VehicleCommandManager.getInstance().pushCommand(null, ioCommand, VehicleCommandManager.COMMAND_CHARACTERISTIC_UUID);


            //Save the last picked values into sharedPreferences
            saveIoSettings();
        }
    }

    /**
     * Repeats the send and save steps of sendIoCommand's else branch, using the positions and
     * value that sendIoCommand stored in the fields before it opened the dialog.
     */
    private void onConfirmDialogPositive(DialogInterface dialog, int which) {
        VehicleCommandManager.getInstance().initInputOutputCommand(inputFunctionPosition, 0, outputFunctionPosition, outputSubFunctionValue);

        VehicleCommand ioCommand = new VehicleCommand(VehicleCommand.CommandsTypes.IO);
        VehicleCommandManager.getInstance().pushCommand(null, ioCommand, VehicleCommandManager.COMMAND_CHARACTERISTIC_UUID);

        //Save the last picked values into sharedPreferences
        saveIoSettings();
    }
    private static void dismissDialog(DialogInterface dialog, int which) {
        AlertDialogHelper.safeDialogDismiss(dialog);
    }

    private void saveIoSettings() {
        SharedPreferences.Editor editor = getSmartControlActivity().getSharedPreferencesEditor();
        // Each key is the system id followed by a suffix. For example, a system id of "7" gives
        // "7-inputFunction", so every system keeps its own saved values.
        editor.putInt(String.format("%s-inputFunction", system.getId()), inputFunctionPosition); //Save the input spinner selected position into shared pref to restore it the next time we come back to this screen
        editor.putInt(String.format("%s-outputFunction", system.getId()), outputFunctionPosition); //Save the output spinner selected position into shared pref to restore it the next time we come back to this screen
        editor.putInt(String.format("%s-outputSubFunction", system.getId()), outputSubFunctionValue); //Save the entered output value into shared pref to restore it the next time we come back to this screen
        editor.apply();

        // The "command sent" toast appears 500 ms after the settings are saved. The Handler is
        // created on the calling UI thread, so it posts back to that thread.
        new Handler().postDelayed(this::showCommandSentMessage, 500);
    }

    private void showCommandSentMessage() {
        // The screen may have been left during the delay.
        if (!isAdded()) return;
        Toast.makeText(getSmartControlActivity(), getString(R.string.io_command_sent_message), Toast.LENGTH_LONG).show();
    }

    private void restoreIoSettings() {
        SharedPreferences prefs =  getSmartControlActivity().getSharedPreferences();
        // When nothing has been saved yet, getInt falls back to 0, the first entry of each
        // spinner.
        inputFunctionsSpinner.setSelection(prefs.getInt(String.format("%s-inputFunction", system.getId()), 0));
        outputFunctionsSpinner.setSelection(prefs.getInt(String.format("%s-outputFunction", system.getId()), 0));

        int savedOutputSubFunctionValue = prefs.getInt(String.format("%s-outputSubFunction", system.getId()), 0);
        // A saved value of 0 counts as no value. For example, function 5 with a saved 0 shows an
        // empty, disabled field with the hint, and a later send then sends 0 again.
        if(savedOutputSubFunctionValue > 0 && (outputFunctionsSpinner.getSelectedItemPosition() == 1 || outputFunctionsSpinner.getSelectedItemPosition() == 5)) {
            outputValueEdit.setEnabled(true);
            outputValueEdit.setText(String.valueOf(savedOutputSubFunctionValue));
        } else {
            outputValueEdit.setText("");
            outputValueEdit.setEnabled(false);
            outputValueEdit.setHint(getString(R.string.output_function_value_hint));
        }
    }
}
