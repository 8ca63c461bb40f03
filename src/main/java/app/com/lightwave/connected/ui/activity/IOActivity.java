/*
 * Configuration screen that takes the system from the base class or, failing that, from the
 * "system" extra, and passes it to an IO fragment. On back or cancel it hands the same system
 * object back to the caller with RESULT_OK.
 */
package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.ui.fragment.IOFragment;

import java.io.Serializable;

public class IOActivity extends SmartControlActivity {
    private static final String logTag = "IOActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_io);

        if (getSupportActionBar() != null) {
            TextView mTitleTextView = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
            mTitleTextView.setText(getResources().getString(R.string.title_activity_io));
        }

        // Falls back to the launching intent's extra when the inherited field is not yet set. The
        // log below reads the system, so this must come first.
        if (system == null) {
            system = (BleSystem) getIntent().getSerializableExtra("system");
        }
        Log.d(logTag, "sys Id: " +system.getId());

        if (savedInstanceState == null) {
            fragment = new IOFragment();
            Bundle bundle = new Bundle();
            // Happens only on first create; a recreated fragment keeps its saved arguments.
            bundle.putSerializable("system", system);
            fragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "io-fragment").commit();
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
        Log.d(logTag, "[onBackPressed] - sys Id: " +system.getId());
        // The caller receives the system under "system" with RESULT_OK.
        super.goBack(new String[]{"system"}, new Serializable[]{system}, RESULT_OK);
        super.onBackPressed();
    }

    public void cancelioConfiguration(View view) {
        // Cancel takes the same path as back, so it also returns RESULT_OK instead of a cancelled
        // result.
        onBackPressed();
    }
}
