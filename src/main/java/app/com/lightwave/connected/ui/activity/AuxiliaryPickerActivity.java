/*
 * Lets the user pick an auxiliary output configuration. The starting configuration arrives in the
 * "auxConfig" extra and a picker fragment edits it. Validation returns the fragment's
 * configuration with RESULT_OK, while back and cancel return through the inherited goBack. A
 * warning dialog shows on open unless the system is in installer mode.
 */
package app.com.lightwave.connected.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.AuxConfiguration;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.ui.fragment.AuxiliaryPickerFragment;
import app.com.lightwave.connected.utils.AlertDialogHelper;

public class AuxiliaryPickerActivity extends SmartControlActivity {
    /**
     * Holds the configuration from the launching intent until validateAuxConfig replaces it with
     * the fragment's result. getConfig exposes it.
     */
    private AuxConfiguration auxConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_auxiliary_picker);
        auxConfig = (AuxConfiguration) getIntent().getSerializableExtra("auxConfig");
        if (savedInstanceState == null) {
            fragment = new AuxiliaryPickerFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }

        // INSTALLER_FIRST_TIME already passes the first test, so the warning shows in every mode
        // except INSTALLER.
        if (system.getCurrentMode() != BleSystem.SYSTEM_MODES.INSTALLER
                || system.getCurrentMode() == BleSystem.SYSTEM_MODES.INSTALLER_FIRST_TIME) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.alert_aux_config_user_title)
                    .setMessage(R.string.alert_aux_config_user_message)
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) ->
                            dismissDialog(dialogInterface, i))
                    .create();
            setCurrentlyShowingDialog(dialog);
            dialog.show();
        }
    }
    @Override
    public void onStart() {
        // Cleared before the base onStart runs, so the inherited start logic sees it as false.
        shouldRegister = false;
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Passes no extras and result code -2, then runs the base back handling.
        goBack(null, null, -2);
        super.onBackPressed();
    }

    public void validateAuxConfig(View view) {
        // The "auxConfig" extra key and RESULT_OK are what CarControlActivity checks for its
        // CONFIG_AUX request.
        auxConfig = ((AuxiliaryPickerFragment) fragment).getAuxConfig();
        Intent intent = new Intent();
        intent.putExtra("auxConfig", auxConfig);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void cancelAuxConfig(View view) {
        onBackPressed();
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        AlertDialogHelper.safeDialogDismiss(dialogInterface);
    }

    public AuxConfiguration getConfig() {
        return auxConfig;
    }
}
