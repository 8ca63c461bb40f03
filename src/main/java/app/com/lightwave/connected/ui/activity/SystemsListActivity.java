package app.com.lightwave.connected.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.backgroundservice.ConnectedBackgroundService;
import app.com.lightwave.connected.ui.fragment.SystemsListFragment;

/**
 * Activity displaying a list of the user's systems and the option to connect to each one of them.
 */
public class SystemsListActivity extends NavigationDrawerActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_drawer);

        // replace rather than add, so recreating the activity does not stack a second list
        // fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_menu, new SystemsListFragment(), "systems-list-fragment").commit();

        if (getSupportActionBar() != null)
        {
            if (getIntent().getBooleanExtra("hideBackButton", false))
            {
                getSupportActionBar().setDisplayShowHomeEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(false);
            }
            else
            {
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
        }

        // Lets a caller open a system's control screen straight away, once: the list stays
        // underneath in the back stack, and a recreated list does not open it again.
        if (savedInstanceState == null && getIntent().getBooleanExtra("openSystem", false))
        {
            if (getIntent().getSerializableExtra("system") != null)
            {
                openControlScreen((BleSystem) getIntent().getSerializableExtra("system"));
            }
        }
    }

    /**
     * Start an Activity to get QR Code Scan
     */
    public void openQrCodeScannerForSystem()
    {
        startActivity(new Intent(this, AddDeviceActivity.class));
    }

    public void openControlScreen(BleSystem system)
    {
        Intent intent = new Intent(this, RemoteControlScreenActivity.class);
        intent.putExtra("system", system);
        startActivity(intent);
    }

    public void stopBackgroundService()
    {
        Intent intent = new Intent(getSmartControlApplication(), ConnectedBackgroundService.class);
        // Stopped through the application context so the service is stopped regardless of this
        // activity's lifecycle.
        getSmartControlApplication().stopService(intent);
    }
}
