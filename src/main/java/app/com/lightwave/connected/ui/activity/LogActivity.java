package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.fragment.LogFragment;
import app.com.lightwave.connected.ui.fragment.SmartControlFragment;

/**
 * Log screen: hosts LogFragment (view, send or delete the app log). RemoteControlScreenActivity
 * opens it for request 3 and expects result code -2 when it closes.
 */
public class LogActivity extends SmartControlActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.container);
        setContentView(container);

        if (savedInstanceState == null) {
            fragment = new LogFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "log-fragment")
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

    @Override
    public void onBackPressed() {
        goBack(null, null, -2);
        super.onBackPressed();
    }
}
