/*
 * Hosts the starter-model selection fragment and runs the multi-step exchange that sends a chosen
 * antenna protocol to the system, showing progress in a non-cancelable dialog. onProtocolSelected
 * marks the change in shared preferences, applies the protocol to the system and command frame,
 * and showProgressDialog queues SET_PROTOCOL after a delay. Results come back through update from
 * VehicleCommandManager and are routed by handleCommandResult, moving through a delayed
 * confirmation command to onProtocolConfirmed, or through error dialogs to didFailToSetProtocol,
 * which restores the last valid protocol. The fields progressStep, resettingProtocol,
 * selectedProtocol and ignoreCommandResults decide how each result is read.
 */
package app.com.lightwave.connected.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.SmartControlApplication;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.models.protocols.AntennaProtocol;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.ProtocolSelectionListener;
import app.com.lightwave.connected.ui.fragment.InstallerManualFragment;
import app.com.lightwave.connected.ui.fragment.SmartControlFragment;
import app.com.lightwave.connected.ui.fragment.StarterModelSelectionFragment;
import app.com.lightwave.connected.utils.AlertDialogHelper;
import app.com.lightwave.connected.utils.InstallerModeTimerManager;
import app.com.lightwave.connected.utils.VehicleCommandManager;

import java.io.Serializable;
import java.util.Observable;

public class StarterModelSelectionActivity extends SmartControlActivity implements ProtocolSelectionListener
{
    /**
     * The dialog and its views are looked up anew in each showProgressDialog call and stay null
     * until the first dialog is shown.
     */
    private AlertDialog progressDialog;
    private TextView progressTextView;
    private ProgressBar progressBar;
    private ProgressBar cyclingProgressBar;
    private ImageView successImageView;
    private ImageView failureImageView;
    private Button progressButton;
    /**
     * Comes from the "listener" intent extra and is handed to every selection fragment this
     * activity creates.
     */
    private ProtocolSelectionListener listener;
    /**
     * Null means a reset to the default protocol rather than a selection; didSucceedToSetProtocol,
     * handleCommandResult and onDoneClicked branch on it.
     */
    private AntennaProtocol selectedProtocol;
    /**
     * Set when a non-null protocol is chosen and cleared by a failure or an abort; read from
     * outside through isSettingProtocol.
     */
    private boolean settingProtocol;
    /**
     * Starts true so that only the first resume with Bluetooth off asks the user; it is set to
     * false and never back to true.
     */
    private boolean askedForBluetooth = true;
    /**
     * While true, onCommandCompleted drops every result, so the SET_PROTOCOL sent to restore the
     * old protocol cannot re-enter the success or failure flow.
     */
    private boolean ignoreCommandResults = false;
    /**
     * Gates the Reset menu item; while false the item does nothing.
     */
    private boolean buttonsEnabled = true;
    /**
     * Dialog stage, paired with the bar percentage: 1 sending (16), 2 protocol set (32), 3
     * confirming (48), 5 reset saved (80), 6 done (100). Failed results are routed by this value.
     */
    private int progressStep = 1;
    /**
     * Created with the activity on the main thread, so the delayed protocol steps run there and
     * may touch the dialog views.
     */
    private Handler handler = new Handler();
    /**
     * True from a confirmed reset until onProtocolConfirmed or the next onResume; it suppresses
     * the communication-error alerts and makes remoteReconnected finish the process.
     */
    private boolean resettingProtocol = false;

    public void setButtonsEnabled(boolean enabled)
    {
        this.buttonsEnabled = enabled;
    }

    public boolean isSettingProtocol()
    {
        return settingProtocol;
    }

    /**
     * A {@link BroadcastReceiver} that will catch changes in the internal bluetooth state
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // An intent without an action is reported to the fragment as Bluetooth being off.
            if (action == null)
            {
                ((StarterModelSelectionFragment) fragment).bluetoothStateHasChanged(false);
            }
            else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                // ERROR is the default, so an intent missing the state extra matches no case and
                // is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state)
                {
                    case BluetoothAdapter.STATE_OFF:
                        ((StarterModelSelectionFragment) fragment).bluetoothStateHasChanged(false);

                        // When the app itself switched Bluetooth off, the flag is cleared and the
                        // adapter is switched back on after 200 ms, so turning it off and on
                        // becomes a restart. A user-initiated off is only reported.
                        if (SmartControlBluetoothManager.getInstance().getBluetoothDisabledByApp())
                        {
                            SmartControlBluetoothManager.getInstance().setBluetoothDisabledByApp(false);
                            Log.d("StarterModelSelectionAc", "[bluetoothStateReceiver.onReceive] - Enabling Bluetooth");
                            new Handler(Looper.getMainLooper()).postDelayed(() ->
                            {
                                enableBluetooth();
                            },200);
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        ((StarterModelSelectionFragment) fragment).bluetoothStateHasChanged(true);
                        break;
                }

            }
        }

        private void enableBluetooth()
        {
            BluetoothAdapter.getDefaultAdapter().enable();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_protocol);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        // Reads the listener again on every creation, including recreation, so that the Back path
        // can rebuild the fragment with it.
        listener = (ProtocolSelectionListener) getIntent().getSerializableExtra("listener");

        // After recreation the fragment manager restores the fragment itself; adding another here
        // would stack a second copy in the container.
        if (savedInstanceState == null)
        {
            fragment = new StarterModelSelectionFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("system", system);
            bundle.putSerializable("listener", listener);
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "starter-model-fragment").commit();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so state changes reach the fragment
        // only while the screen is visible.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(stateReceiver, filter);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Drops every other screen's observer before adding this one, so command results from the
        // manager reach only this screen (and the application) while it is resumed.
        VehicleCommandManager.getInstance().deleteObservers();
        VehicleCommandManager.getInstance().addObserver(this);

        // Bluetooth is requested at most once; the answer arrives in onActivityResult.
        if (!isBluetoothEnabled())
        {
            if (askedForBluetooth)
            {
                askedForBluetooth = false;
                requestForBluetooth();
            }
        }
        // Cleared on every resume, so a reset still in progress when the screen went away is no
        // longer completed by remoteReconnected.
        resettingProtocol = false;
    }

    @Override
    public void onPause()
    {
        // Removing the observer on pause keeps results from touching this screen's dialog while it
        // is not in the foreground.
        VehicleCommandManager.getInstance().deleteObserver(this);
        super.onPause();
    }

    @Override
    public void onStop()
    {
        try
        {
            // unregisterReceiver throws if the receiver is not registered, which is why the
            // exception is caught and ignored.
            unregisterReceiver(stateReceiver);
        } catch (Exception e) { /* Was not registered */ }

        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // A single always-visible Reset action; its click is handled by onResetSelected rather
        // than by onOptionsItemSelected.
        menu.add(0, 0, 10, "Reset")
                .setIcon(R.drawable.ic_reset_default)
                .setOnMenuItemClickListener((item) -> this.onResetSelected(StarterModelSelectionActivity.this, item))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Asks for confirmation only when buttons are enabled and a manufacturer is set; the click is
     * consumed in every case by returning true.
     */
    private boolean onResetSelected(SmartControlActivity activity,MenuItem item)
    {
        if (buttonsEnabled)
        {
            if (system.getManufacturer() != null)
            {
                AlertDialogHelper
                        .displayAlertDialogWithTwoButtons
                                (
                                        activity,
                                        "reset_confirm",
                                        "ic_button_yes",
                                        "ic_button_no_rounded",
                                        (view) -> this.onResetConfirmed(view),
                                        (view) -> onResetCancelled(view)
                                );
            }
        }
        return true;
    }

    private void onResetConfirmed(View view)
    {
        AlertDialogHelper.dismiss();
        // A null protocol selects the reset-to-default path of onProtocolSelected.
        onProtocolSelected(null);
    }

    private static void onResetCancelled(View view)
    {
        AlertDialogHelper.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void cancel(View view)
    {
        // Returns the system, possibly with a changed manufacturer, to the caller with RESULT_OK.
        goBack(new String[]{"system"}, new Serializable[]{system}, RESULT_OK);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Bluetooth - result received
        if (requestCode == REQUEST_ENABLE_BLUETOOTH)
        {
            ((StarterModelSelectionFragment) fragment).bluetoothStateHasChanged(isBluetoothEnabled());
        }
    }

    // Protocol Setting

    @Override
    public void onProtocolSelected(AntennaProtocol protocol)
    {
        // Re-enables result handling that an earlier abort or failure turned off.
        ignoreCommandResults = false;
        this.selectedProtocol = protocol;

        // Flag that the protocol is being changed
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        // The "changingProtocol" flag stays saved until onProtocolConfirmed or
        // didFailToSetProtocol removes it, so it remains set if the process stops in between.
        editor.putBoolean("changingProtocol", true);
        editor.apply();

        if (protocol == null)
        {
            // With no manufacturer set there is nothing to reset: the method returns before any
            // command is sent or dialog is shown.
            if (system.getManufacturer() == null)
            {
                return;
            }

            Log.d("StarterModelSelectionAc", "[onProtocolSelected] - Resetting to default protocol");
            resettingProtocol = true;
            // Order matters: the manufacturer is cleared and the frame is built without a protocol
            // before SET_PROTOCOL is queued, and the command is pushed here, which is why
            // showProgressDialog does not push another one.
            system.setManufacturer(null);
            VehicleCommandManager.getInstance().initProtocolFrame(null);
            VehicleCommand command = new VehicleCommand(VehicleCommand.CommandsTypes.SET_PROTOCOL);
            unlearnRemotes();
            VehicleCommandManager.getInstance().pushCommand(null, command, VehicleCommandManager.COMMAND_CHARACTERISTIC_UUID);
        }
        else
        {
            Log.d("StarterModelSelectionAc", "[onProtocolSelected] - Manufacturer selected = " + protocol.getManufacturerName());
            Log.d("StarterModelSelectionAc", "[onProtocolSelected] - Remote starter model selected = " + protocol.getCurrentRemoteStarterModel());
            // For a real selection the system is updated here, but the SET_PROTOCOL command itself
            // is queued by showProgressDialog one second later.
            system.setManufacturer(protocol);
            SmartControlBluetoothManager.getInstance().setSystem(system);
            settingProtocol = true;
            VehicleCommandManager.getInstance().initProtocolFrame(protocol);
        }

        showProgressDialog();
    }

    /**
     * Called after a failure. It puts back the system's last valid manufacturer, rebuilds the
     * frame and queues SET_PROTOCOL with results ignored, so the outcome of this restore never
     * advances or fails the dialog.
     */
    private void restoreLastValidProtocol()
    {
        ignoreCommandResults = true;
        // Restore last valid protocol
        AntennaProtocol lastProtocol = system.getLastValidManufacturer();
        system.setManufacturer(lastProtocol);

        SmartControlBluetoothManager.getInstance().setSystem(system);
        VehicleCommandManager.getInstance().initProtocolFrame(lastProtocol);

        VehicleCommand commandRestore = new VehicleCommand(VehicleCommand.CommandsTypes.SET_PROTOCOL);
        VehicleCommandManager.getInstance().pushCommand(null, commandRestore, VehicleCommandManager.COMMAND_CHARACTERISTIC_UUID);
    }

    private void showProgressDialog()
    {
        // java.util.Observable adds an observer only once, so this is harmless when onResume
        // already registered the activity.
        VehicleCommandManager.getInstance().addObserver(this);

        // Show an alert dialog to indicate the system is working on something
        progressDialog = new AlertDialog
                .Builder(StarterModelSelectionActivity.this)
                .setView(R.layout.alert_progress)
                .setCancelable(false)
                .create();

        setCurrentlyShowingDialog(progressDialog);

        // AlertDialog builds its content view when shown, so the views can be looked up only after
        // show().
        progressDialog.show();
        progressTextView = progressDialog.findViewById(R.id.progress_textview);
        progressBar = progressDialog.findViewById(R.id.progress_bar);
        cyclingProgressBar = progressDialog.findViewById(R.id.progress_cycling);
        successImageView = progressDialog.findViewById(R.id.progress_success_imageview);
        failureImageView = progressDialog.findViewById(R.id.progress_failure_imageview);
        progressButton = progressDialog.findViewById(R.id.progress_button);

        if (progressButton != null)
        {
            progressButton.setOnClickListener(this::onProgressAbortClicked);
        }

        progressTextView.setText(R.string.alert_protocol_progress_1);
        progressBar.setProgress(16);
        progressStep = 1;

        // Send the selected protocol to the antenna
        if (!resettingProtocol)
        {
            final VehicleCommand command = new VehicleCommand(VehicleCommand.CommandsTypes.SET_PROTOCOL);
            // SET_PROTOCOL is queued 1 s after the dialog appears. In the timeline of a successful
            // selection, the confirmation command follows 1 s + 3 s after the SET_PROTOCOL
            // success.
            handler.postDelayed(() -> pushSetProtocolCommand(command), 1000);
        }
    }

    /**
     * Runs the full failure path first, which restores the old protocol and sets the failure text
     * and button handler, then overwrites the text and button so the abort message and an OK
     * button that only dismisses are shown.
     */
    private void onProgressAbortClicked(View view)
    {
        ignoreCommandResults = true;
        settingProtocol = false;
        didFailToSetProtocol();
        progressTextView.setText(R.string.alert_protocol_abort);
        cyclingProgressBar.setVisibility(View.GONE);
        progressButton.setText(R.string.ok);
        progressButton.setOnClickListener(this::onAbortDismissClicked);
    }

    private void onAbortDismissClicked(View view)
    {
        AlertDialogHelper.safeDialogDismiss(progressDialog);
    }

    /**
     * Static because it only uses the manager singleton; the command is created in
     * showProgressDialog and captured by the delayed lambda.
     */
    private static void pushSetProtocolCommand(VehicleCommand command)
    {
        VehicleCommandManager.getInstance().pushCommand(null, command, VehicleCommandManager.COMMAND_CHARACTERISTIC_UUID);
    }

    @Override
    public void didSucceedToSetProtocol()
    {
        Log.d("StarterModelSelectionAc", "[didSucceedToSetProtocol] - Protocol set successfully");
        // After a reset there is no selection to confirm, so a SET_PROTOCOL success moves the
        // dialog no further here.
        if (selectedProtocol != null)
        {
            progressTextView.setText(R.string.alert_protocol_progress_2);
            progressBar.setProgress(32);
            progressStep = 2;

            handler.postDelayed(this::confirmProtocolIsWorking, 1000);
        }
    }

    /**
     * Also re-entered from onRetryClicked at stage 3, which restarts the 3 s wait and sends the
     * confirmation again.
     */
    private void confirmProtocolIsWorking()
    {
        Log.d("StarterModelSelectionAc", "[confirmProtocolIsWorking] - Confirming protocol ACKs special query");
        progressTextView.setText(R.string.alert_protocol_progress_3);
        progressBar.setProgress(48);
        progressStep = 3;

        handler.postDelayed(this::sendConfirmationCommand, 3000);
    }

    private void sendConfirmationCommand()
    {
        // One protocol selection is confirmed with a door unlock instead of the special query;
        // either result confirms the protocol.
        VehicleCommand command = new VehicleCommand(selectedProtocol.getProtocolSelection().equals("VOXX TEL") ?
                VehicleCommand.CommandsTypes.DOOR_UNLOCK : VehicleCommand.CommandsTypes.SPECIAL_QUERY);

        // Depends on selectedProtocol being non-null, which holds because this is reached only
        // through didSucceedToSetProtocol or a stage-3 retry.
        VehicleCommandManager.getInstance().pushCommand(null, command, VehicleCommandManager.COMMAND_CHARACTERISTIC_UUID);
    }

    /**
     * Reset path only: selectedProtocol is null here, so null is stored as the last valid
     * manufacturer. The dialog stops at 80 percent until remoteReconnected calls
     * onProtocolConfirmed.
     */
    private void onProtocolSaved()
    {
        system.setLastValidManufacturer(selectedProtocol);
        SmartControlBluetoothManager.getInstance().setSystem(system);
        SystemsListManager.getInstance().updateSystem(SmartControlApplication.getContext(), system);

        progressTextView.setText(R.string.alert_protocol_progress_5_alt);
        progressBar.setProgress(80);
        progressStep = 5;
    }

    private void onProtocolConfirmed()
    {
        // The preference flag, saved system and installer countdown are handled before the dialog
        // check, so they happen even if the dialog has already been dismissed.
        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.remove("changingProtocol");
        editor.apply();

        resettingProtocol = false;

        system.setLastValidManufacturer(selectedProtocol);
        SmartControlBluetoothManager.getInstance().setSystem(system);
        SystemsListManager.getInstance().updateSystem(SmartControlApplication.getContext(), system);
        InstallerModeTimerManager.getInstance().startCountdown(system);

        if (progressDialog == null || !progressDialog.isShowing())
        {
            return;
        }

        progressTextView.setText(R.string.alert_protocol_progress_6);
        progressBar.setProgress(100);
        progressStep = 6;
        cyclingProgressBar.setVisibility(View.INVISIBLE);
        successImageView.setVisibility(View.VISIBLE);
        progressButton.setVisibility(View.VISIBLE);
        progressButton.setText(R.string.done);
        progressButton.setOnClickListener(this::onDoneClicked);
    }

    /**
     * Drops every observer of the manager, including this activity, before closing. After a reset
     * the dialog only closes and the screen stays; after a selection the system is returned and
     * the activity finishes.
     */
    private void onDoneClicked(View view)
    {
        //Dismiss dialog and go back
        VehicleCommandManager.getInstance().deleteObservers();
        AlertDialogHelper.safeDialogDismiss(progressDialog);
        if (selectedProtocol != null)
        {
            goBack(new String[]{"system"}, new Serializable[]{system}, RESULT_OK);
            finish();
        }
    }

    public void remoteReconnected()
    {
        if (resettingProtocol)
        {
            // runOnUiThread runs the call at once on the UI thread or posts it there otherwise;
            // onProtocolConfirmed updates dialog views.
            runOnUiThread(this::onProtocolConfirmed);
        }
    }

    public void remoteDisconnected()
    {
        if (!resettingProtocol)
        {
            // Display communication error alert when not resetting
            AlertDialogHelper.displayAlertDialogWithImage(this, "unable_communicate", "ic_button_understand", null);
        }
    }

    public void cannotConnectToRemote()
    {
       if (!resettingProtocol)
       {
           AlertDialogHelper.displayAlertDialogWithImage(this, "unable_communicate", "ic_button_understand", null);
       }
    }

    /**
     * Order: the saved flag is cleared, pending commands are flushed so none run against the
     * failed protocol, the manufacturer is reset, the last valid protocol is restored, and only
     * then does the dialog show the failure.
     */
    @Override
    public void didFailToSetProtocol()
    {
        Log.d("StarterModelSelectionAc", "[didFailToSetProtocol] - Fail to set protocol");

        SharedPreferences.Editor editor = getSharedPreferencesEditor();
        editor.remove("changingProtocol");
        editor.apply();

        VehicleCommandManager.getInstance().flushCommandsQueue();
        system.resetManufacturer();
        restoreLastValidProtocol();

        displayDidFailToSetProtocolAlert();

        settingProtocol = false;
    }

    private void displayDidFailToSetProtocolAlert()
    {
        Log.d("StarterModelSelectionAc", "[displayDidFailToSetProtocolAlert] - Did fail to set protocol. Displaying alert");

        // Without a dialog no view has been looked up yet, so the alert is skipped entirely.
        if (progressDialog != null)
        {
            progressTextView.setText(R.string.alert_protocol_configuration_fail_message);
            cyclingProgressBar.setVisibility(View.INVISIBLE);
            failureImageView.setVisibility(View.VISIBLE);
            progressButton.setVisibility(View.VISIBLE);
            progressButton.setOnClickListener(this::onFailureDismissClicked);
        }
    }

    private void onFailureDismissClicked(View view)
    {
        //Dismiss dialog
        AlertDialogHelper.safeDialogDismiss(progressDialog);
    }

    /**
     * Offered for a failed result outside stages 1 and 3 when no reset is running; each of its
     * buttons leads to a retry, diagnostics or the failure path.
     */
    private void showFailureOptionsDialog()
    {
        AlertDialogHelper.displayAlertDialogWithImageAndThreeButtons
                (
                        this,
                        "unable_communicate",
                        "ic_button_retry",
                        "ic_button_diagnostic_mode",
                        "ic_button_cancel",
                        (view) -> this.onRetryClicked(view),
                        (view) -> this.onDiagnosticClicked(view),
                        (view) -> this.onCancelFailureClicked(view)
                );
    }

    private void onRetryClicked(View view)
    {
        AlertDialogHelper.dismiss();
        // A retry can repeat only the confirmation stage; at any other stage it gives up and
        // restores the last valid protocol.
        if (progressStep != 3)
        {
            didFailToSetProtocol();
        }
        else
        {
            confirmProtocolIsWorking();
        }
    }

    private void onDiagnosticClicked(View view)
    {
        AlertDialogHelper.dismiss();
        // The diagnostic steps are displayed first and the failure path then runs, restoring the
        // old protocol.
        showDiagnosticSteps();
        didFailToSetProtocol();
    }

    private void onCancelFailureClicked(View view)
    {
        AlertDialogHelper.dismiss();
        didFailToSetProtocol();
    }

    private void showDiagnosticSteps()
    {
        AlertDialogHelper.displayAlertDialogWithImage(this, "diagnostic_step1", "ic_button_continue", new View.OnClickListener()
        {
            // Counts clicks on the single button: clicks 1 to 3 show images 2 to 4, click 4 shows
            // image 5 and turns the button into Done, and click 5 closes the alert.
            int stepIndex = 1;

            @Override
            public void onClick(View view)
            {
                switch (stepIndex)
                {
                    case 1:
                        AlertDialogHelper.updateAlertImage(StarterModelSelectionActivity.this, "diagnostic_step2");
                        break;
                    case 2:
                        AlertDialogHelper.updateAlertImage(StarterModelSelectionActivity.this, "diagnostic_step3");
                        break;
                    case 3:
                        AlertDialogHelper.updateAlertImage(StarterModelSelectionActivity.this, "diagnostic_step4");
                        break;
                    case 4:
                        AlertDialogHelper.updateAlertImage(StarterModelSelectionActivity.this, "diagnostic_step5");
                        AlertDialogHelper.updateUniqueButton(StarterModelSelectionActivity.this, "ic_button_done");
                        break;
                    case 5:
                        AlertDialogHelper.dismiss();
                        break;
                }

                stepIndex++;
            }
        });
    }

    @Override
    public void update(Observable observable, Object o)
    {
        // The base class handles the notification first; only manager notifications carry a Pair
        // whose second element is the finished command, and a null payload is ignored.
        super.update(observable, o);
        if (observable instanceof VehicleCommandManager)
        {
            Pair result = (Pair) o;
            if (result != null)
            {
                onCommandCompleted((VehicleCommand) result.second);
            }
        }
    }

    public void onCommandCompleted(VehicleCommand command)
    {
        // The flag is read on the notifying thread, while the result itself is handled on the UI
        // thread because it changes dialog views.
        if (!ignoreCommandResults)
        {
            runOnUiThread(() -> handleCommandResult(command));
        }
    }

    /**
     * Any failed command, whatever its type, is routed by stage: at stage 1 a SET_PROTOCOL failure
     * shows protocol error 2 and ends in didFailToSetProtocol, at stage 3 a failed confirmation
     * shows error 5, and otherwise the retry options appear unless a reset is running.
     */
    private void handleCommandResult(VehicleCommand command)
    {
        if (command.getStatus() == VehicleCommand.Status.SUCCESS)
        {
            if (command.getType() == VehicleCommand.CommandsTypes.SET_PROTOCOL)
            {
                if (selectedProtocol == null)
                {
                    // Reset success: the antenna is marked default, BLE remotes and user IDs are
                    // cleared, and the queue is flushed before the dialog moves to the saved
                    // stage.
                    system.getAntenna().setAsDefault(true);
                    system.getBleRemotes().clear();
                    resetUserIDs();
                    VehicleCommandManager.getInstance().flushCommandsQueue();

                    onProtocolSaved();

                }
                else
                {
                    didSucceedToSetProtocol();
                }
            }
            else if (command.getType() == VehicleCommand.CommandsTypes.SPECIAL_QUERY
                    || command.getType() == VehicleCommand.CommandsTypes.DOOR_UNLOCK)
            {
                onProtocolConfirmed();
            }

            else if (command.getType() == VehicleCommand.CommandsTypes.SECURITY)
            {
                // A successful SECURITY result shows the first-time connection message; dismissing
                // it sends a special query, whose success confirms the protocol.
                AlertDialogHelper.displayAlertDialogWithImage
                        (
                                this,
                                "first_time_connect_error",
                                "ic_button_understand",
                                StarterModelSelectionActivity::onFirstTimeErrorUnderstood
                        );
            }
        }
        else
        {
            if (progressStep == 1)
            {
                AlertDialogHelper.displayAlertDialogWithImage(this, "ic_protocol_error_2", "ic_button_understand", this::onProtocolError2Clicked);
            }
            else if (progressStep == 3)
            {
                AlertDialogHelper.displayAlertDialogWithImage(this, "ic_protocol_error_5", "ic_button_understand", this::onProtocolError5Clicked);
            }
            else if (!resettingProtocol)
            {
                // Give user the opportunity to retry and retest process
                showFailureOptionsDialog();
            }
            else
            {
                if (selectedProtocol != null)
                {
                    didFailToSetProtocol();
                }
            }
        }
    }

    private static void onFirstTimeErrorUnderstood(View view)
    {
        AlertDialogHelper.dismiss();
        VehicleCommand command = new VehicleCommand(VehicleCommand.CommandsTypes.SPECIAL_QUERY);
        VehicleCommandManager.getInstance().pushCommand(null, command, VehicleCommandManager.COMMAND_CHARACTERISTIC_UUID);
    }

    private void onProtocolError2Clicked(View view)
    {
        AlertDialogHelper.dismiss();
        didFailToSetProtocol();
    }

    private void onProtocolError5Clicked(View view)
    {
        AlertDialogHelper.dismiss();
        didFailToSetProtocol();
    }

    public void returnToSystemsList()
    {
        Intent intent = new Intent(this, RemoteControlScreenActivity.class);
        intent.putExtra("openSystemsList", true);
        // CLEAR_TOP with SINGLE_TOP brings an existing RemoteControlScreenActivity to the front,
        // closing the activities above it, and hands it the openSystemsList extra.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    public void onOpenInstallerManual()
    {
        // The manual replaces the selection fragment without a back-stack entry, which is why
        // onBackPressed rebuilds the selection fragment itself.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new InstallerManualFragment(), "installer-manual-fragment").commit();
    }

    @Override
    public void onBackPressed()
    {
        SmartControlFragment f = (SmartControlFragment) getSupportFragmentManager().findFragmentByTag("installer-manual-fragment");

        // When the manual is showing, Back swaps in a new selection fragment with the same system
        // and listener instead of leaving the activity.
        if (f instanceof InstallerManualFragment)
        {
            fragment = new StarterModelSelectionFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("system", system);
            bundle.putSerializable("listener", listener);
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "starter-model-fragment").commit();
        }
        else
        {
            super.onBackPressed();
        }
    }
}
