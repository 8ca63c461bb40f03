package app.com.lightwave.connected.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.ui.fragment.VehicleConfigurationFragment;

import java.io.Serializable;

/**
 * Vehicle configuration menu, opened by RemoteControlScreenActivity for request 1. With the
 * "goToCarControl" extra it opens CarControlActivity straight away; whatever system CarControl
 * hands back (on back, after a protocol change, or after a save) is returned to the caller as
 * the RESULT_OK extra "system", and this screen closes.
 */
public class VehicleConfigurationActivity extends SmartControlActivity {

    /**
     * Request code for CarControlActivity.
     */
    public static final int CAR_CONTROL = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        upGoesBack = true;
        modeColorsOnResume = true;
        super.onCreate(savedInstanceState);

        hostFragment(new VehicleConfigurationFragment(), null, savedInstanceState, "vehicle-configuration-fragment");

        if (savedInstanceState == null && getIntent().getBooleanExtra("goToCarControl", false)) {
            goToCarControl();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAR_CONTROL) {
            // CarControl returns RESULT_OK (back, protocol change) or -2 (vehicle saved), both
            // with the system; either way the remote screen gets the updated system.
            BleSystem updatedSystem = data != null ? (BleSystem) data.getSerializableExtra("system") : null;
            if (updatedSystem != null) {
                system = updatedSystem;
                goBack(new String[]{"system"}, new Serializable[]{system}, RESULT_OK);
                finish();
            } else if (getIntent().getBooleanExtra("goToCarControl", false)) {
                // Nothing came back: leave without a result, as this screen was only a step.
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        goBack(new String[]{"system"}, new Serializable[]{system}, RESULT_OK);
        super.onBackPressed();
    }

    public void goToCarControl() {
        Intent intent = new Intent(this, CarControlActivity.class);
        intent.putExtra("system", system);
        startActivityForResult(intent, CAR_CONTROL);
    }
}
