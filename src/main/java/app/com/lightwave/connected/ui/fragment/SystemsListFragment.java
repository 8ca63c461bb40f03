/*
 * Shows the signed-in user's stored BLE systems as a list, or an empty-state layout when there are
 * none. It lets the user add a system by typed MAC address or by QR scan, open a system, mark one
 * as favorite, and react to a deletion. onResume reloads the list from SystemsListManager, and
 * refreshSystemsView switches between the list and the empty layout and sets a fresh
 * SystemAdapter, which calls back through the SystemListener methods. Adding runs
 * showAddSystemDialog, then onConfirmMacAddress, which stores the system and then shows a
 * duplicate alert, shows a failure alert, or opens the control screen. The casts in several
 * methods require the host activity to be a SystemsListActivity.
 */
package app.com.lightwave.connected.ui.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.FlavorApp.FlavorAppFactory;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.SystemListener;
import app.com.lightwave.connected.ui.activity.SystemsListActivity;
import app.com.lightwave.connected.ui.adapter.SystemAdapter;
import app.com.lightwave.connected.utils.AlertDialogHelper;
import app.com.lightwave.connected.utils.AuthenticationManager;
import app.com.lightwave.connected.utils.ConnectedRegex;
import app.com.lightwave.connected.utils.InstallerModeTimerManager;

import ca.rallador.mybrandedapplib.managers.MBAThemeManager;
import ca.rallador.mybrandedapplib.models.ApplicationSkin;

import java.util.List;
import java.util.Locale;

/**
 * Fragment that displays list of paired systems to which you can connect
 */
@SuppressWarnings("WeakerAccess")
public class SystemsListFragment extends SmartControlFragment implements SystemListener {
    /**
     * Last list read from SystemsListManager. It stays null until onResume finds a signed-in user,
     * and refreshSystemsView treats null the same as an empty list.
     */
    private List<BleSystem> systems;
    private ListView listView;
    private LinearLayout emptyListLayout;
    private ImageView addVehicleIcon;

    /**
     * Holds the most recent add-system dialog. It is replaced each time showAddSystemDialog runs,
     * and it is dismissed when a valid address is confirmed, when scanning is chosen, and in
     * onDestroy.
     */
    private AlertDialog currentDialog;

    @Override
    public void onResume(){
        super.onResume();
        // Without a current user the list is not reloaded, so the views keep their previous state
        // and the adapter removed in onStop is not restored.
        if (AuthenticationManager.getInstance().getCurrentUser() != null) {
            systems = SystemsListManager.getInstance().getSystemsList(getSmartControlActivity());
            refreshSystemsView();
        }
    }

    @Override
    public void onPause() {
        // Clears every observer of the shared installer-mode timer whenever this screen leaves the
        // foreground.
        InstallerModeTimerManager.getInstance().deleteObservers();
        super.onPause();
    }

    @Override
    public void onStop(){
        super.onStop();
        // The adapter is detached on stop; onResume sets a new one through refreshSystemsView when
        // the list is non-empty.
        listView.setAdapter(null);
    }

    @Override
    public void onDestroy() {
        // The null check covers the case where the add dialog was never opened during this
        // fragment's life.
        if (currentDialog != null) AlertDialogHelper.safeDialogDismiss(currentDialog);

        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vehiclesLayout = inflater.inflate(R.layout.fragment_systems_list, container, false);

        listView = vehiclesLayout.findViewById(R.id.vehicles_list);
        emptyListLayout = vehiclesLayout.findViewById(R.id.empty_list_layout);
        addVehicleIcon = vehiclesLayout.findViewById(R.id.add_vehicle_icon);

        TextView emptyListHint = emptyListLayout.findViewById(R.id.empty_list_hint);
        emptyListHint.setText(getResources().getString(R.string.no_vehicle_hint));

        // Taps on the add row go through onAddVehicleClick, which checks installer mode before any
        // dialog opens.
        vehiclesLayout.findViewById(R.id.add_vehicle_linear_layout).setOnClickListener(this::onAddVehicleClick);

        updateIconColor();

        return vehiclesLayout;
    }

    private void onAddVehicleClick(View view){
        // While the installer-mode timer is still running, adding is blocked and an alert is shown
        // instead of the add dialog.
        if (!InstallerModeTimerManager.getInstance().isTimerStopped()) {
            showInstallerModeAlert();
        } else {
            onAddVehicleRequested();
        }
    }

    /**
     * Chooses the tint for the add icon. If the "currentSystemId" preference is set, it uses that
     * system's skin for the current user's email; otherwise it uses the default skin. If either
     * lookup returns null, it falls back to the flavor's default skin. SRC_IN keeps the icon's
     * shape and replaces its colors with the skin's main color.
     */
    private void updateIconColor(){
        // Skipped when the fragment is not attached, since the activity and its preferences are
        // then unavailable.
        if(isAdded()) {
            String currentSystemId = getSmartControlActivity().getSharedPreferences().getString(
                    "currentSystemId", null);
            ApplicationSkin skin;
            if(currentSystemId != null){
                // This branch dereferences the current user, so a stored currentSystemId requires
                // a signed-in user.
                skin = MBAThemeManager.getInstance().getApplicationSkin(
                        getSmartControlActivity(), AuthenticationManager.getInstance().getCurrentUser().getEmail(), currentSystemId);
            } else {
                skin = MBAThemeManager.getInstance().getDefaultSkin(getSmartControlActivity());
            }
            if(skin == null) {
                skin = FlavorAppFactory.makeFlavorApp().defaultApplicationSkin(getSmartControlActivity());
            }
            int color = skin.getMainColor();

            addVehicleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void refreshSystemsView() {
        // The empty path sets no adapter, so a list that has just been emptied keeps its old
        // adapter hidden under GONE.
        if (systems == null || systems.size() == 0) {
            listView.setVisibility(View.GONE);
            emptyListLayout.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyListLayout.setVisibility(View.GONE);

            // A new adapter is built over the current list on every refresh; no existing adapter
            // is notified.
            SystemAdapter systemAdapter = new SystemAdapter(this, systems, this);
            listView.setAdapter(systemAdapter);
        }
    }

    private void onAddVehicleRequested() {
        showAddSystemDialog();
    }

    @Override
    public void onSystemSelected(BleSystem system) {
        SystemsListActivity activity = (SystemsListActivity) getSmartControlActivity();
        activity.openControlScreen(system);
    }

    @Override
    public void onSystemFavorite(BleSystem system) {
        // Toggles the tapped system, persists it, then clears and persists the flag on every other
        // listed system, so at most one system is default. Example: A is default and B is tapped,
        // so B becomes true and A false; tapping B again leaves no default. The comparison is by
        // reference, so system must be one of the objects in systems.
        system.setAsDefault(!system.isDefault());
        SystemsListManager.getInstance().updateSystem(getSmartControlActivity(), system);

        for (BleSystem listedSystem : systems) {
            if (system != listedSystem) {
                listedSystem.setAsDefault(false);
                SystemsListManager.getInstance().updateSystem(getSmartControlActivity(), listedSystem);
            }
        }

        refreshSystemsView();
    }


    // When a system has been deleted, we verify if all systems have been deleted,
    // to stop background service in case user does not have any system registered
    @Override
    public void onSystemDeleted(){
        // The list is read again from the manager rather than edited locally, so the view matches
        // what is stored.
        systems = SystemsListManager.getInstance().getSystemsList(getSmartControlActivity());
        refreshSystemsView();

        if((systems == null || systems.isEmpty())){
            Log.d("SystemsListFragment","[onSystemsDeleted] - All systems were removed - stop the background service");
            ((SystemsListActivity) getSmartControlActivity()).stopBackgroundService();
        }
    }

    private void showInstallerModeAlert() {
        // The understand button only closes the alert through the helper's static dismiss; no add
        // flow follows.
        AlertDialogHelper.displayAlertDialogWithImage(getSmartControlActivity(),
                "already_in_installer_mode", "ic_button_understand", (view) -> {
                    onInstallerAlertUnderstood(view);
                });
    }

    private static void onInstallerAlertUnderstood(View view) {
        AlertDialogHelper.dismiss();
    }

    @SuppressLint("InflateParams")
    private void showAddSystemDialog() {
        // Inflated with a null parent because the AlertDialog supplies the window that hosts the
        // layout.
        final View addSystemLayout = getSmartControlActivity().getLayoutInflater()
                .inflate(R.layout.alert_add_system, null);
        final EditText macAddressEditText = addSystemLayout.findViewById(R.id.mac_address_edit_text);
        final Button confirmMacAddressButton = addSystemLayout.findViewById(R.id.confirm_mac_address_button);

        final ImageView scanQrCodeImageView = addSystemLayout.findViewById(R.id.scan_qr_code_imageview);
        final ImageView scanQrCodeButton = addSystemLayout.findViewById(R.id.scan_qr_code_button);

        // Only the language code is compared, so any French locale gets the "_f" images and every
        // other locale gets the "_e" ones.
        String currentLanguage = java.util.Locale.getDefault().getLanguage();
        if(currentLanguage.equals(java.util.Locale.FRENCH.getLanguage())){
            scanQrCodeImageView.setImageResource(R.drawable.scan_qr_code_f);
        } else {
            scanQrCodeImageView.setImageResource(R.drawable.scan_qr_code_e);
        }

        // The new dialog replaces whatever currentDialog held before.
        currentDialog = new AlertDialog.Builder(getSmartControlActivity()).setView(addSystemLayout).create();

        addMacColonFormatter(macAddressEditText);

        // A long press reveals the manual MAC entry section. Returning true consumes the gesture,
        // so the click listener that opens the scanner does not also fire.
        scanQrCodeImageView.setOnLongClickListener((view) -> {
           return showManualMacLayout(addSystemLayout, view);
        });

        confirmMacAddressButton.setOnClickListener(view -> {onConfirmMacAddress(macAddressEditText, view);});

        // The QR image and the continue button share one listener, so both open the scanner.
        View.OnClickListener scanQrCodeButtonListener = view -> {onScanQrCodeClick(view);};

        scanQrCodeImageView.setOnClickListener(scanQrCodeButtonListener);
        scanQrCodeButton.setOnClickListener(scanQrCodeButtonListener);

        if(currentLanguage.equals(java.util.Locale.FRENCH.getLanguage())){
            scanQrCodeButton.setImageResource(R.drawable.ic_button_continue_f);
        } else {
            scanQrCodeButton.setImageResource(R.drawable.ic_button_continue_e);
        }

        if (currentDialog.getWindow() != null) {
            // A transparent window background leaves only the inflated layout's own background
            // visible.
            currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        currentDialog.show();
    }

    private boolean showManualMacLayout(View addSystemLayout, View view){
        View manualMacLayout = addSystemLayout.findViewById(R.id.manual_mac_layout);

        manualMacLayout.setVisibility(View.VISIBLE);
        manualMacLayout.setBackgroundColor(getResources().getColor(R.color.white));

        return true;
    }

    private void onConfirmMacAddress(EditText editText, View view){
        // Uppercasing happens before validation and storage, so an address typed in lower case is
        // stored the same as one typed in upper case.
        String macAddress = editText.getText().toString().toUpperCase();
        if (ConnectedRegex.checkMacAddressEntry(macAddress)) {
            // The add dialog closes before the address is stored, so a duplicate or failure alert
            // opens on its own.
            AlertDialogHelper.safeDialogDismiss(currentDialog);

            BleSystem system = new BleSystem(macAddress);
            int result = SystemsListManager.getInstance().addSystem(getSmartControlActivity(), system);
            // addSystem reports 0 for an already stored system, -1 for a failure and a positive
            // value for success; any other negative value only reloads the list.
            if (result == 0) {
                showDuplicateSystemDialog();
            } else if (result == -1) {
                showAddSystemFailedDialog();
            }
            // The list is reloaded whatever the add result was; the control screen opens only for
            // an added system, so a duplicate or failure alert stays on this screen.
            systems = SystemsListManager.getInstance().getSystemsList(getSmartControlActivity());
            refreshSystemsView();

            if (result > 0) ((SystemsListActivity) getSmartControlActivity()).openControlScreen(system);
        } else {
            Toast.makeText(getSmartControlActivity(), getString(R.string.alert_mac_address_invalid_toast),
                    Toast.LENGTH_SHORT).show();
            // An invalid entry clears the field and leaves the dialog open for another try.
            editText.setText("");
        }
    }

    private void onScanQrCodeClick(View view){
        // The dialog closes before the activity opens its scanner.
        AlertDialogHelper.safeDialogDismiss(currentDialog);
        ((SystemsListActivity) getSmartControlActivity()).openQrCodeScannerForSystem();
    }

    private void showDuplicateSystemDialog(){
        AlertDialog alertDialog = new AlertDialog.Builder(getSmartControlActivity())
                .setTitle(R.string.error_add_system_already_stored_title)
                .setMessage(R.string.error_add_system_already_stored_message)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {onDuplicateSystemConfirmed(dialogInterface, i);})
                .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {onDuplicateSystemCancelled(dialogInterface, i);})
                .create();

        setCurrentlyShowingDialog(alertDialog);
        alertDialog.show();
    }

    /**
     * OK on the duplicate alert reopens an empty add dialog so another address can be entered;
     * Cancel only closes the alert.
     */
    private void onDuplicateSystemConfirmed(DialogInterface dialog, int which){
        AlertDialogHelper.safeDialogDismiss(dialog);
        showAddSystemDialog();
    }

    private static void onDuplicateSystemCancelled(DialogInterface dialog, int which){
        AlertDialogHelper.safeDialogDismiss(dialog);
    }

    private void showAddSystemFailedDialog(){
        AlertDialog alertDialog = new AlertDialog.Builder(getSmartControlActivity())
                .setTitle(R.string.error_add_system_fail_title)
                .setMessage(R.string.error_add_device_fail_message)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {onAddSystemFailedRetry(dialogInterface, i);})
                .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {onAddSystemFailedCancelled(dialogInterface, i);})
                .create();

        setCurrentlyShowingDialog(alertDialog);
        alertDialog.show();
    }

    /**
     * Retry reopens the add dialog; the previously typed address is not kept.
     */
    private void onAddSystemFailedRetry(DialogInterface dialog, int which){
        AlertDialogHelper.safeDialogDismiss(dialog);
        showAddSystemDialog();
    }

    private static void onAddSystemFailedCancelled(DialogInterface dialog, int which){
        AlertDialogHelper.safeDialogDismiss(dialog);
    }

    /**
     * Inserts colons while the user types a MAC address. beforeTextChanged saves the old text.
     * onTextChanged allows an insert unless the old text already had a colon and characters were
     * removed (before > count). afterTextChanged appends ":" when the length reaches 2, 5, 8, 11
     * or 14, which gives six two-character groups. Example: typing "AB" becomes "AB:", and the
     * append fires the watcher again at length 3, which matches nothing. Backspacing "AB:" to "AB"
     * removes a character from text that had a colon, so no colon is added back.
     */
    private void addMacColonFormatter(final EditText macAddressEditText){
        macAddressEditText.addTextChangedListener(new TextWatcher() {
            String mPreviousMacText;
            boolean allowColonInsert;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mPreviousMacText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                allowColonInsert = !mPreviousMacText.contains(":") || before <= count;
            }

            @Override
            public void afterTextChanged(Editable s) {
                int len = s.length();
                // Automatically add : once there are 2 characters in a group in the mac address
                if ((len == 2 || len == 5 || len == 8 || len == 11 || len == 14) && allowColonInsert) {
                    s.append(":");
                }
            }
        });
    }
}
