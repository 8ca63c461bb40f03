package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.fragment.CommunicationsListFragment;
import app.com.lightwave.connected.ui.fragment.SmartControlFragment;

/**
 * Hosts CommunicationsListFragment, the retailer's communications for the current system. A caller
 * that wants one of them opened on top of the list writes its id under the preference key
 * "communicationToOpen" before starting this screen.
 */
public class CommunicationsListActivity extends SmartControlActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.container);
        setContentView(container);

        if (savedInstanceState == null) {
            fragment = new CommunicationsListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "communications-list-fragment")
                    .commit();
        } else {
            fragment = (SmartControlFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
