package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;

import app.com.lightwave.connected.services.bluetooth.OTA.IOnBackPressed;
import app.com.lightwave.connected.ui.fragment.SoftwareUpdateFragment;

/**
 * Hosts SoftwareUpdateFragment for the system in the intent. Back (and the up button) is ignored
 * while the fragment reports, through IOnBackPressed, that an update is being sent.
 */
public class SoftwareUpdateActivity extends SmartControlActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        upGoesBack = true;
        modeColorsOnResume = true;
        super.onCreate(savedInstanceState);

        hostFragment(new SoftwareUpdateFragment(), systemArguments(), savedInstanceState, "software-update-fragment");
    }

    @Override
    public void onBackPressed() {
        if (fragment instanceof IOnBackPressed && ((IOnBackPressed) fragment).onGoingBack()) {
            // An update is running; leaving now would cut the transfer.
            return;
        }
        super.onBackPressed();
    }
}
