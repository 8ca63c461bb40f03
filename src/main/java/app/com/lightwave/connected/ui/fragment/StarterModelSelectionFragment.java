/*
 * Installer-mode screen where the user picks a remote-starter manufacturer, model and protocol
 * from three cascading NumberPickers, all built from the system's supported AntennaProtocol list,
 * and then confirms. onCreate puts the system into installer mode, showing a chain of dialogs on
 * first entry, and stops the installer countdown and the background service. Changing the
 * manufacturer rebuilds the model picker, which in turn rebuilds the protocol picker. Confirm
 * matches the three selected strings back to one protocol and hands it to the host
 * StarterModelSelectionActivity. While resumed, the fragment observes
 * SmartControlBluetoothManager: it enables confirm in connection state 2 and starts a new
 * connection in states 0 and 3.
 */
package app.com.lightwave.connected.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.protocols.AntennaProtocol;
import app.com.lightwave.connected.services.backgroundservice.ConnectedBackgroundService;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.activity.StarterModelSelectionActivity;
import app.com.lightwave.connected.utils.AlertDialogHelper;
import app.com.lightwave.connected.utils.InstallerModeTimerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

/**
 * Fragment of the Installer Mode that handles the remote starter manufacturer, model and protocol selection.
 */

public class StarterModelSelectionFragment extends SmartControlFragment implements Observer {

    /**
     * Loaded once in setupPickers. Every picker list and the confirm lookup are derived from it.
     */
    ArrayList<AntennaProtocol> protocols;

    /**
     * Read from the "system" argument. setupPickers dereferences it, so the fragment needs this
     * argument.
     */
    private BleSystem system;

    private NumberPicker manufacturerPicker;
    private NumberPicker modelPicker;
    private NumberPicker protocolPicker;

    private Button confirmButton;

    /**
     * These strings mirror the currently displayed picker entries, and resolveSelectedProtocol
     * matches protocols against all three.
     */
    private String selectedManufacturer;
    private String selectedModel;
    private String selectedProtocolName;

    /**
     * Starts as the system's saved protocol or the first supported one, and is replaced on confirm
     * by the protocol that matches. If nothing matches, the earlier value is kept.
     */
    private AntennaProtocol selectedProtocol;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            this.system = (BleSystem) this.getArguments().getSerializable("system");

            if (this.system != null) {
                // Runs only when the system is not yet in installer mode. The mode is
                // INSTALLER_FIRST_TIME when no manufacturer has been saved, otherwise INSTALLER,
                // and the change is persisted through SystemsListManager.
                if (!this.system.isInInstallerMode()) {
                    showInstallerModeDialog();
                    this.system.setCurrentMode(this.system.getManufacturer() == null ? BleSystem.SYSTEM_MODES.INSTALLER_FIRST_TIME : BleSystem.SYSTEM_MODES.INSTALLER);
                    SystemsListManager.getInstance().updateSystem(this.getSmartControlActivity(), this.system);
                }
                // Unlike the block above, these steps run on every creation that has a system,
                // including when the system is already in installer mode.
                InstallerModeTimerManager.getInstance().setSystemInInstallerMode(this.system);
                InstallerModeTimerManager.getInstance().stopCountdown();
                stopBackgroundService();
            }
        }
    }

    public void stopBackgroundService(){
        // Stops ConnectedBackgroundService through the host activity.
        Intent intent = new Intent(getSmartControlActivity(), ConnectedBackgroundService.class);
        getSmartControlActivity().stopService(intent);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_starter_model_selection, container, false);

        this.manufacturerPicker = fragmentView.findViewById(R.id.manufacturer_picker);
        this.modelPicker = fragmentView.findViewById(R.id.model_picker);
        this.protocolPicker = fragmentView.findViewById(R.id.protocol_picker);
        this.confirmButton = fragmentView.findViewById(R.id.confirm_button);

        confirmButton.setOnClickListener(this::onConfirmClicked);

        // The pickers are filled and the initial selections are set directly, before any
        // value-changed listener is registered.
        setupPickers();

        manufacturerPicker.setOnValueChangedListener(this::onManufacturerChanged);
        this.modelPicker.setOnValueChangedListener(this::onModelChanged);
        this.protocolPicker.setOnValueChangedListener(this::onProtocolChanged);

        this.manufacturerPicker.setOnClickListener(this::onManufacturerClicked);
        this.modelPicker.setOnClickListener(this::onModelClicked);
        this.protocolPicker.setOnClickListener(this::onProtocolClicked);

        return fragmentView;
    }


    private void onConfirmClicked(View view) {
        resolveSelectedProtocol();
    }

    private void onManufacturerChanged(NumberPicker picker, int oldValue, int newValue) {
        // The pickers' minimum value is 0, so newValue indexes straight into the displayed values.
        this.selectedManufacturer = picker.getDisplayedValues()[newValue];
        // A new manufacturer resets both the model and the protocol to their first entries.
        this.updateModelPicker(this.selectedManufacturer);
    }

    private void onModelChanged(NumberPicker picker, int oldValue, int newValue) {
        this.selectedModel = picker.getDisplayedValues()[newValue];
        this.updateProtocolPicker(this.selectedManufacturer, this.selectedModel);
    }

    private void onProtocolChanged(NumberPicker picker, int oldValue, int newValue) {
        this.selectedProtocolName = picker.getDisplayedValues()[newValue];
    }

    private void onManufacturerClicked(View view) {
        // Keeps the soft keyboard hidden when a picker is tapped; the model and protocol pickers
        // below do the same.
        getSmartControlActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void onModelClicked(View view) {
        getSmartControlActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void onProtocolClicked(View view) {
        getSmartControlActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with removal in onPause, so connection updates arrive only
        // while the fragment is resumed.
        SmartControlBluetoothManager.getInstance().addObserver(this);
        // The UI is reset first, which disables confirm. The connection attempt that follows may
        // enable it again, or enable it at once if state is already 2.
        this.refreshConnectionUi();

        if (isBluetoothEnabled()) {
            launchConnectionProcess();
        }
    }

    @Override
    public void onPause() {
        SmartControlBluetoothManager.getInstance().deleteObserver(this);
        super.onPause();
    }

    private void setupPickers() {

        this.protocols = system.getSupportedProtocols();

        // Dedupes manufacturer names, keeping the first occurrence, then sorts them. For example,
        // protocols from B, A and B give ["A", "B"].
        ArrayList<String> manufacturers = new ArrayList<String>() {{
            for (AntennaProtocol protocol : protocols) {
                if (!contains(protocol.getManufacturerName())) {
                    add(protocol.getManufacturerName());
                }
            }
        }};

        String[] manufacturersArray = manufacturers.toArray(new String[0]);
        Arrays.sort(manufacturersArray);
        this.manufacturerPicker.setDisplayedValues(manufacturersArray);
        this.manufacturerPicker.setMinValue(0);
        // With an empty protocol list the maximum would be -1 and manufacturersArray[0] would
        // fail, so at least one protocol must exist.
        this.manufacturerPicker.setMaxValue(manufacturersArray.length - 1);

        // Only the saved manufacturer is restored on the picker. updateModelPicker then resets the
        // model and protocol pickers to their first entries.
        if (this.system.getManufacturer() != null) {
            this.selectedProtocol = this.system.getManufacturer();

            for (int i = 0; i < manufacturersArray.length; i++) {
                if (this.selectedProtocol.getManufacturerName().equals(manufacturersArray[i])) {
                    this.manufacturerPicker.setValue(i);
                    this.selectedManufacturer = this.selectedProtocol.getManufacturerName();
                    break;
                }
            }
        } else {
            this.manufacturerPicker.setValue(0);
            // This protocol is not tied to the sorted first manufacturer. It is kept only until
            // confirm finds a match.
            this.selectedProtocol = this.protocols.get(0);
            this.selectedManufacturer = manufacturersArray[0];
        }
        this.updateModelPicker(this.selectedManufacturer);
    }

    private void updateModelPicker(String manufacturer) {
        // Collects the models of every protocol from this manufacturer, deduped and then sorted.
        ArrayList<String> correspondingModels = new ArrayList<String>() {{
            for (AntennaProtocol protocol : protocols) {
                if (protocol.getManufacturerName().equals(manufacturer)) {
                    for (String model : protocol.getRemoteStarterModels()) {
                        if (!contains(model)) {
                            add(model);
                        }
                    }
                }
            }
        }};

        String[] correspondingModelsArray = correspondingModels.toArray(new String[0]);
        Arrays.sort(correspondingModelsArray);
        // When the list grows, the longer array is set before the maximum is raised. When it
        // shrinks, the maximum is lowered first. For example, going from 5 models to 2 lowers the
        // maximum from 4 to 1, then sets the 2-entry array. Either way, the picker's range is
        // never wider than its displayed array.
        if (correspondingModelsArray.length - 1 > modelPicker.getMaxValue()) {
            modelPicker.setDisplayedValues(correspondingModelsArray);
            modelPicker.setMaxValue(correspondingModelsArray.length - 1);
        } else {
            modelPicker.setMaxValue(correspondingModelsArray.length - 1);
            modelPicker.setDisplayedValues(correspondingModelsArray);
        }

        modelPicker.setValue(0);
        // Reads the first displayed value, so the manufacturer must have at least one model.
        selectedModel = modelPicker.getDisplayedValues()[0];
        this.updateProtocolPicker(manufacturer, this.selectedModel);
    }

    private void updateProtocolPicker(String manufacturer, String model) {
        // Keeps protocols that match the manufacturer and list the model, deduped by protocol
        // selection name. The result is sorted below and resized the same way as the model picker.
        ArrayList<String> correspondingProtocols = new ArrayList<String>() {{
            for (AntennaProtocol protocol : protocols) {
                if (protocol.getManufacturerName().equals(manufacturer) && protocol.getRemoteStarterModels().contains(model)
                        && !contains(protocol.getProtocolSelection())) {
                    add(protocol.getProtocolSelection());
                }
            }
        }};


        String[] correspondingProtocolsArray = correspondingProtocols.toArray(new String[0]);
        Arrays.sort(correspondingProtocolsArray);

        if (correspondingProtocolsArray.length - 1 > protocolPicker.getMaxValue()) {
            protocolPicker.setDisplayedValues(correspondingProtocolsArray);
            protocolPicker.setMaxValue(correspondingProtocolsArray.length - 1);
        } else {
            protocolPicker.setMaxValue(correspondingProtocolsArray.length - 1);
            protocolPicker.setDisplayedValues(correspondingProtocolsArray);
        }

        protocolPicker.setValue(0);
        selectedProtocolName = protocolPicker.getDisplayedValues()[0];
    }

    private void resolveSelectedProtocol() {

        // Takes the first protocol that matches the manufacturer, the model and the protocol
        // selection name.
        for (AntennaProtocol protocol : protocols) {
            if (protocol.getManufacturerName().equals(selectedManufacturer) && protocol.getRemoteStarterModels().contains(selectedModel)
                    && protocol.getProtocolSelection().equals(selectedProtocolName)) {
                selectedProtocol = protocol;
                break;
            }
        }
        // A protocol can list several starter models, so the chosen model is recorded on the
        // protocol itself.
        selectedProtocol.setCurrentRemoteStarterModel(selectedModel);

        if (isAdded()) {
            ((StarterModelSelectionActivity) getSmartControlActivity()).onProtocolSelected(this.selectedProtocol);
        }

    }

    private void showInstallerModeDialog() {
        // First step of a dialog chain: enter_installer_mode, then reset_protocol, then
        // installer_manual. Each step dismisses the previous dialog and shows the next only while
        // the fragment is still added.
        AlertDialogHelper.displayAlertDialogWithImage(this.getSmartControlActivity(), "enter_installer_mode", "ic_button_understand", this::showResetProtocolDialog);
    }

    private void showResetProtocolDialog(View view) {
        AlertDialogHelper.dismiss();
        if (isAdded()) {
            AlertDialogHelper.displayAlertDialogWithImage(this.getSmartControlActivity(), "reset_protocol", "ic_button_understand", this::showInstallerManualDialog);
        }
    }

    private void showInstallerManualDialog(View view) {
        AlertDialogHelper.dismiss();
        if (isAdded()) {
            // The yes button opens the installer manual through the activity; the no button only
            // dismisses the dialog.
            AlertDialogHelper.displayAlertDialogWithTwoButtons(this.getSmartControlActivity(), "installer_manual", "ic_button_yes", "ic_button_no_rounded", this::openInstallerManual, StarterModelSelectionFragment::dismissDialog);
        }
    }

    private void openInstallerManual(View view) {
        AlertDialogHelper.dismiss();
        ((StarterModelSelectionActivity) getSmartControlActivity()).onOpenInstallerManual();
    }

    /**
     * Static because it touches no fragment state.
     */
    private static void dismissDialog(View view) {
        AlertDialogHelper.dismiss();
    }

    /**
     * Bluetooth turned on starts a connection attempt; turned off, it only refreshes the UI, which
     * disables confirm.
     */
    public void bluetoothStateHasChanged(boolean isEnabled) {
        if (isEnabled) {
            this.launchConnectionProcess();
        } else {
            this.refreshConnectionUi();
        }
    }

    private void enableConfirmButton() {
        if (isAdded()) {
            // runOnUiThread keeps the button changes on the main thread, whatever thread the
            // caller is on.
            getSmartControlActivity().runOnUiThread(this::setConfirmEnabled);
        }
    }

    private void setConfirmEnabled() {
        ((StarterModelSelectionActivity) getSmartControlActivity()).setButtonsEnabled(true);
        this.confirmButton.setBackgroundColor(ContextCompat.getColor(getSmartControlActivity(), R.color.astronaut));
        this.confirmButton.setEnabled(true);
    }

    private void refreshConnectionUi() {
        if (isAdded()) {
            // While the activity is setting a protocol, a connection change sends the user back to
            // the systems list instead of just disabling confirm.
            if (!((StarterModelSelectionActivity) getSmartControlActivity()).isSettingProtocol()) {
                getSmartControlActivity().runOnUiThread(this::disableConfirmButton);
            } else {
                ((StarterModelSelectionActivity) getSmartControlActivity()).returnToSystemsList();
            }
        }
    }

    private void disableConfirmButton() {
        ((StarterModelSelectionActivity) getSmartControlActivity()).setButtonsEnabled(false);
        this.confirmButton.setBackgroundColor(ContextCompat.getColor(getSmartControlActivity(), R.color.jumboWithAlpha));
        this.confirmButton.setEnabled(false);
    }

    public void launchConnectionProcess() {
        // In state 0, the manager is set up for the system and its antenna remote, then connects.
        // State 2 is handled the same way as in update and enables confirm. Any other state does
        // nothing here.
        if (SmartControlBluetoothManager.getInstance().getConnectionState() == 0) {
            Log.d("StarterModelSelectionFr", "[launchConnectionProcess] - Will connect to the system");
            SmartControlBluetoothManager.getInstance().initConnectionForSystem(this.system);
            SmartControlBluetoothManager.getInstance().initConnectionForRemote(this.system.getAntenna());

            SmartControlBluetoothManager.getInstance().connect();
        } else if (SmartControlBluetoothManager.getInstance().getConnectionState() == 2) {
            this.onRemoteReconnected();
        }
    }

    private void onCannotConnectToRemote() {
        // Disables confirm, then retries at once, so a remote that keeps failing triggers repeated
        // attempts before the activity is told.
        this.refreshConnectionUi();
        this.launchConnectionProcess();
        ((StarterModelSelectionActivity) getSmartControlActivity()).cannotConnectToRemote();
    }

    private void onRemoteReconnected() {
        this.enableConfirmButton();
        ((StarterModelSelectionActivity) getSmartControlActivity()).remoteReconnected();
    }

    private void onRemoteDisconnected() {
        this.refreshConnectionUi();
        ((StarterModelSelectionActivity) getSmartControlActivity()).remoteDisconnected();
        // The retry comes after the activity is told about the disconnection. In state 0 it starts
        // a new connection.
        this.launchConnectionProcess();
    }

    @Override
    public void update(Observable observable, Object o) {
        if (observable instanceof SmartControlBluetoothManager) {
            // Maps connection states to handlers: 2 to reconnected, 3 to cannot connect, 0 to
            // disconnected. Any other state is ignored.
            switch (SmartControlBluetoothManager.getInstance().getConnectionState()) {
                case 2:
                    this.onRemoteReconnected();
                    break;
                case 3:
                    this.onCannotConnectToRemote();
                    break;
                case 0:
                    this.onRemoteDisconnected();
                    break;
                default:
                    break;
            }
        }
    }

}
