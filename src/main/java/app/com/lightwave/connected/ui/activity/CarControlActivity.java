/*
 * Vehicle control screen for one system. It hosts a control fragment and opens sub-screens with
 * startActivityForResult for aux outputs, icon, starter protocol, I/O and software update. Their
 * results are applied to the shared system object, which is saved through SystemsListManager.
 * Leaving by back returns the current system to the caller with RESULT_OK. Choosing a new protocol
 * also returns the system and closes the screen, and the fragment's installer-only controls are
 * refreshed after every returned result.
 */
package app.com.lightwave.connected.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.AuxConfiguration;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.fragment.CarControlFragment;
import app.com.lightwave.connected.utils.AlertDialogHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CarControlActivity extends SmartControlActivity {
    private static final String logTag = "CarControlActivity";

    /**
     * Request codes for startActivityForResult. onActivityResult matches on them, and only the
     * first three have their own branch.
     */
    public static final int CONFIG_AUX = 1;
    public static final int CONFIG_ICON = 2;
    public static final int CONFIG_PROTOCOL = 3;
    public static final int CONFIG_SOFTWARE_UPDATE = 4;
    public static final int CONFIG_IO = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_car_control);

        // The action bar uses a custom view, and its title text view is set here.
        if (getSupportActionBar() != null) {
            ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title))
                    .setText(getResources().getString(R.string.title_activity_vehicle_control));
        }

        if (savedInstanceState == null) {
            fragment = new CarControlFragment();
            Bundle bundle = new Bundle();
            // The fragment gets the system as an argument only on first create. A recreated
            // fragment keeps its saved arguments.
            bundle.putSerializable("system", system);
            fragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "car-control-fragment")
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the bar colours are reapplied from the system, which a
        // sub-screen result may have replaced.
        applyModeColors(getSupportActionBar(), system);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are ignored when there is no attached fragment to apply them to.
        if (fragment != null && !fragment.isDetached()) {
            // Cancelled results, whose data may be null, are skipped because each branch also
            // requires RESULT_OK.
            if (requestCode == CONFIG_AUX && resultCode == RESULT_OK) {
                Log.d(logTag, "[onActivityResult] - Received new aux config");
                ((CarControlFragment) fragment).saveSelectedAuxConfig((AuxConfiguration)
                        data.getSerializableExtra("auxConfig"));
                // After the fragment is handed the new configuration, updateSystem stores the
                // system.
                SystemsListManager.getInstance().updateSystem(this, system);
            }
            if (requestCode == CONFIG_ICON && resultCode == RESULT_OK) {
                // The returned system replaces this screen's copy before the fragment and the
                // store are updated, so later back navigation returns the new one.
                system = (BleSystem) data.getSerializableExtra("system");
                ((CarControlFragment) fragment).setVehicleIconConfig(system);
                SystemsListManager.getInstance().updateSystem(this, system);
            }
            if (requestCode == CONFIG_PROTOCOL && resultCode == RESULT_OK) {
                system = (BleSystem) data.getSerializableExtra("system");
                // The flag is reset. The system is then sent back to the caller with RESULT_OK
                // before finish, so this screen closes right after the protocol change.
                system.setAskedToAddRemotes(false);
                ((CarControlFragment) fragment).setCurrentManufacturer(system);
                goBack(new String[]{"system"}, new Serializable[]{system}, RESULT_OK);
                finish();
            }
            // Runs after any result, including cancelled ones and CONFIG_IO or
            // CONFIG_SOFTWARE_UPDATE, and uses the possibly replaced system.
            if (system.isInInstallerMode()) {
                ((CarControlFragment) fragment).configureShockSensorControl();
                ((CarControlFragment) fragment).configureSoftwareUpdateControl();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.goBack(new String[]{"system"}, new Serializable[]{system}, RESULT_OK);
        super.onBackPressed();
    }

    public void openAuxConfig(int auxNumber) {
        Intent auxConfigIntent = new Intent(this, AuxiliaryPickerActivity.class);
        // Scans the entries for the key equal to auxNumber. The Integer key unboxes, so the
        // comparison is by value. A null or empty map, or no match (e.g. auxNumber 2 when only 1
        // is stored), sends a new AuxConfiguration(auxNumber) instead.
        HashMap<Integer, AuxConfiguration> auxConfigs = system.getAuxConfigurations();

        AuxConfiguration auxConfig = null;
        if (auxConfigs != null && auxConfigs.size() > 0) {
            Iterator it = auxConfigs.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                AuxConfiguration value = (AuxConfiguration)pair.getValue();
                Integer key = (Integer)pair.getKey();
                if (key == auxNumber) {
                    auxConfig = value;
                    break;
                }
            }
        }

        if (auxConfig == null) {
            auxConfig = new AuxConfiguration(auxNumber);
        }
        auxConfigIntent.putExtra("auxConfig", auxConfig);
        auxConfigIntent.putExtra("system", system);
        startActivityForResult(auxConfigIntent, CONFIG_AUX);
    }

    public void openIconConfig() {
        Intent iconConfigIntent = new Intent(this, VehicleIconActivity.class);
        iconConfigIntent.putExtra("system", system);
        startActivityForResult(iconConfigIntent, CONFIG_ICON);
    }

    public void openDeviceProtocolConfig() {
        // A confirmation comes first. OK opens the starter model selection with CONFIG_PROTOCOL,
        // and Cancel only dismisses.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.alert_bypassprotocol_alreadyset_title))
                .setMessage(getString(R.string.alert_bypassprotocol_alreadyset_message))
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) ->
                        openStarterModelSelection(this, dialogInterface, i))
                .setNegativeButton(android.R.string.cancel, (dialogInterface, i) ->
                        dismissDialog(dialogInterface, i))
                .create();
        setCurrentlyShowingDialog(dialog);
        dialog.show();
    }

    /**
     * The parameters come from the dialog lambda, and only the activity is used, as the intent's
     * context.
     */
    private void openStarterModelSelection(CarControlActivity carControlActivity, DialogInterface dialogInterface, int i) {
        Intent starterConfigIntent = new Intent(carControlActivity, StarterModelSelectionActivity.class);
        starterConfigIntent.putExtra("system", system);
        startActivityForResult(starterConfigIntent, CONFIG_PROTOCOL);
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        AlertDialogHelper.safeDialogDismiss(dialogInterface);
    }

    /**
     * Unlike back, this returns the fragment's system object with result code -2 instead of
     * RESULT_OK.
     */
    public void goToVehicleConfiguration(BleSystem systemFromFragment) {
        super.goBack(new String[]{"system"}, new Serializable[]{systemFromFragment}, -2);
        super.onBackPressed();
    }

    public void goToIOConfiguration() {
        Intent ioConfigIntent = new Intent(this, IOActivity.class);
        ioConfigIntent.putExtra("system", system);
        startActivityForResult(ioConfigIntent, CONFIG_IO);
    }

    /**
     * The View is the clicked radio button. Only a checked button writes under "TemperatureUnit",
     * and apply saves in the background. Any other id writes nothing.
     */
    public void onTemperatureRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        if(checked) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            switch (view.getId()) {
                case R.id.radio_celsius:
                    editor.putString("TemperatureUnit", "Celsius");
                    break;
                case R.id.radio_fahrenheit:
                    editor.putString("TemperatureUnit", "Fahrenheit");
                    break;
            }
            editor.apply();
        }
    }

    public void goToSoftwareUpdate() {
        Intent softwareUpdateIntent = new Intent(this, SoftwareUpdateActivity.class);
        softwareUpdateIntent.putExtra("system", system);
        startActivityForResult(softwareUpdateIntent, CONFIG_SOFTWARE_UPDATE);
    }
}
