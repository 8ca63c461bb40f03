package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;

import app.com.lightwave.connected.ui.fragment.CommunicationsListFragment;

/**
 * Hosts CommunicationsListFragment, the retailer's communications for the current system. A caller
 * that wants one of them opened on top of the list writes its id under the preference key
 * "communicationToOpen" before starting this screen.
 */
public class CommunicationsListActivity extends SmartControlActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the up arrow acts as the back button.
        upGoesBack = true;
        super.onCreate(savedInstanceState);

        // After recreation the restored fragment is kept and this new one goes unused.
        hostFragment(new CommunicationsListFragment(), null, savedInstanceState, "communications-list-fragment");
    }
}
