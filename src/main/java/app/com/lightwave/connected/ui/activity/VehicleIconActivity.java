package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;

import app.com.lightwave.connected.ui.fragment.VehicleIconFragment;

import java.io.Serializable;

/**
 * Vehicle icon picker (year, make, model, trim, color). On back the system, with the picked
 * vehicle written into it by VehicleIconFragment.getSystem, goes back to CarControlActivity as
 * the RESULT_OK extra "system".
 */
public class VehicleIconActivity extends SmartControlActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        upGoesBack = true;
        modeColorsOnResume = true;
        super.onCreate(savedInstanceState);

        hostFragment(new VehicleIconFragment(), systemArguments(), savedInstanceState, "vehicle-icon-fragment");
    }

    @Override
    public void onBackPressed() {
        if (fragment instanceof VehicleIconFragment && fragment.getView() != null) {
            system = ((VehicleIconFragment) fragment).getSystem();
        }
        goBack(new String[]{"system"}, new Serializable[]{system}, RESULT_OK);
        super.onBackPressed();
    }
}
