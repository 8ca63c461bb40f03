package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.fragment.SmartControlFragment;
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
        super.onCreate(savedInstanceState);

        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.container);
        setContentView(container);

        if (savedInstanceState == null) {
            fragment = new VehicleIconFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("system", system);
            fragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "vehicle-icon-fragment")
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
        if (fragment instanceof VehicleIconFragment && fragment.getView() != null) {
            system = ((VehicleIconFragment) fragment).getSystem();
        }
        goBack(new String[]{"system"}, new Serializable[]{system}, RESULT_OK);
        super.onBackPressed();
    }
}
