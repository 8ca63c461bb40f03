package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.services.bluetooth.OTA.IOnBackPressed;
import app.com.lightwave.connected.ui.fragment.SmartControlFragment;
import app.com.lightwave.connected.ui.fragment.SoftwareUpdateFragment;

/**
 * Hosts SoftwareUpdateFragment for the system in the intent. Back (and the up button) is ignored
 * while the fragment reports, through IOnBackPressed, that an update is being sent.
 */
public class SoftwareUpdateActivity extends SmartControlActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.container);
        setContentView(container);

        if (savedInstanceState == null) {
            fragment = new SoftwareUpdateFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("system", system);
            fragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "software-update-fragment")
                    .commit();
        } else {
            fragment = (SmartControlFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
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
    public void onBackPressed() {
        if (fragment instanceof IOnBackPressed && ((IOnBackPressed) fragment).onGoingBack()) {
            // An update is running; leaving now would cut the transfer.
            return;
        }
        super.onBackPressed();
    }
}
