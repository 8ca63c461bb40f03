/*
 * A help menu with three rows: app help and the installer manual, both handed to the host
 * HelpHubActivity, and a switch for the background service. The service flag lives in shared
 * preferences under the literal key "%s-backgroundServiceEnabledKey", defaulting to true. The row
 * label, the confirmation dialog and the confirm handler each read or write that same key.
 * Confirming flips the flag, refreshes the label and starts or stops ConnectedBackgroundService at
 * once. Icons and separators are tinted with the main color of the current skin.
 */
package app.com.lightwave.connected.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.FlavorApp.FlavorAppFactory;
import app.com.lightwave.connected.services.backgroundservice.ConnectedBackgroundService;
import app.com.lightwave.connected.ui.activity.HelpHubActivity;
import app.com.lightwave.connected.utils.AlertDialogHelper;
import app.com.lightwave.connected.utils.AuthenticationManager;

import ca.rallador.mybrandedapplib.managers.MBAThemeManager;
import ca.rallador.mybrandedapplib.models.ApplicationSkin;

/**
 * Both help rows cast the host to HelpHubActivity, so this fragment must be shown inside that
 * activity.
 */
public class HelpHubFragment extends SmartControlFragment {

    private ImageView appHelpIcon;
    private ImageView installerManualIcon;
    private ImageView toggleBackgroundServiceIcon;
    private TextView toggleBackgroundServiceText;
    private View separator;
    private View separator2;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help_hub, container, false);
        separator = view.findViewById(R.id.separator);
        separator2 = view.findViewById(R.id.separator2);


        appHelpIcon = view.findViewById(R.id.app_help_icon);
        installerManualIcon = view.findViewById(R.id.installer_manual_icon);
        toggleBackgroundServiceIcon = view.findViewById(R.id.toggle_background_service_icon);

        TableRow appHelpRow = view.findViewById(R.id.app_help_row);
        TableRow installerManualRow = view.findViewById(R.id.installer_manual_row);
        TableRow toggleBackgroundServiceRow = view.findViewById(R.id.toggle_background_service_row);

        appHelpRow.setOnClickListener(this::onAppHelpClicked);
        installerManualRow.setOnClickListener(this::onInstallerManualClicked);
        toggleBackgroundServiceRow.setOnClickListener(this::onToggleBackgroundServiceClicked);

        toggleBackgroundServiceText = view.findViewById(R.id.toggle_background_service_text_view);
        // Must run after toggleBackgroundServiceText is bound, since it writes into that view.
        updateBackgroundServiceText();

        applyThemeColor();

        return view;
    }

    private void onAppHelpClicked(View view) {
        ((HelpHubActivity)getSmartControlActivity()).openAppHelp();
    }

    private void onInstallerManualClicked(View view) {
        ((HelpHubActivity)getSmartControlActivity()).openInstallerManual();
    }

    private void onToggleBackgroundServiceClicked(View view) {
        toggleBackgroundServiceAlert();
    }

    private void updateBackgroundServiceText() {
        SharedPreferences prefs = getSmartControlActivity().getSharedPreferences();
        // The key is used exactly as written, so every place that reads or writes it must use the
        // identical string; a missing value means enabled.
        boolean isBackgroundServiceEnabled = prefs.getBoolean("%s-backgroundServiceEnabledKey", true);
        toggleBackgroundServiceText.setText(isBackgroundServiceEnabled ? R.string.disable_background_service_menu : R.string.enable_background_service_menu);
    }

    /**
     * Creates a dialog alert that asks the user to confirm his decision to update the Background Service state.
     */
    public void toggleBackgroundServiceAlert() {
        if (isAdded()) {
            SharedPreferences prefs = getSmartControlActivity().getSharedPreferences();
            // Captured when the dialog is built, so the confirm handler flips this value rather
            // than reading the preference again.
            final boolean isBackgroundServiceEnabled = prefs.getBoolean("%s-backgroundServiceEnabledKey", true);

            AlertDialog alert = new AlertDialog.Builder(getSmartControlActivity())
                    .setMessage(String.format(getString(R.string.background_service_message),
                            getString(isBackgroundServiceEnabled ? R.string.disable : R.string.enable)))
                    .setPositiveButton(R.string.yes, (dialog, which) -> onBackgroundServiceConfirmed(isBackgroundServiceEnabled, dialog, which))
                    .setNegativeButton(R.string.no, null)
                    .create();
            setCurrentlyShowingDialog(alert);
            alert.show();
        }
    }

    private void onBackgroundServiceConfirmed(boolean isBackgroundServiceEnabled, DialogInterface dialog, int which) {
        if (isAdded()) {
            // For example, an enabled service (true) gives false here, so the flag is stored as
            // false and the service is stopped below.
            final boolean newBackgroundServiceState = !isBackgroundServiceEnabled;
            getSmartControlActivity().getSharedPreferences().edit()
                    .putBoolean("%s-backgroundServiceEnabledKey", newBackgroundServiceState)
                    .apply();
            // Refreshed right after the write so the row label matches the new state.
            updateBackgroundServiceText();
            // Right away stop the service or start it from its enabling.
            Intent serviceIntent = new Intent(getSmartControlActivity(), ConnectedBackgroundService.class);
            if (newBackgroundServiceState) {
                // From Android 8.0 on, the platform requires startForegroundService to start a
                // service here, and the service must then move itself to the foreground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The application context starts the service, so it does not depend on this
                    // activity staying alive.
                    getSmartControlActivity().getSmartControlApplication().startForegroundService(serviceIntent);
                } else {
                    getSmartControlActivity().getSmartControlApplication().startService(serviceIntent);
                }
            } else {
                getSmartControlActivity().getSmartControlApplication().stopService(serviceIntent);
            }
        }
        // Outside the isAdded check, so the dialog is dismissed even when the fragment is
        // detached.
        AlertDialogHelper.safeDialogDismiss(dialog);
    }

    /**
     * The skin comes from the saved system when one is set, otherwise from the theme manager's
     * default. When either lookup returns null, the flavor's built-in default is used, so the
     * color is always resolved from some skin.
     */
    private void applyThemeColor() {
        if (isAdded()) {
            ApplicationSkin skin;
            String savedSystemId = getSmartControlActivity().getSharedPreferences().getString("currentSystemId", null);
            // Use the default skin when no system is selected.
            if (savedSystemId != null) {
                skin = MBAThemeManager.getInstance().getApplicationSkin(getSmartControlActivity(), AuthenticationManager.getInstance().getCurrentUser().getEmail(), savedSystemId);
            } else {
                skin = MBAThemeManager.getInstance().getDefaultSkin(getSmartControlActivity());
            }

            if (skin == null) {
                skin = FlavorAppFactory.makeFlavorApp().defaultApplicationSkin(getSmartControlActivity());
            }

            int color = skin.getMainColor();
            // SRC_IN keeps each icon's shape and alpha but replaces its colors with the skin
            // color.
            appHelpIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            installerManualIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            toggleBackgroundServiceIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            separator.setBackgroundColor(color);
            separator2.setBackgroundColor(color);
        }
    }
}
