package app.com.lightwave.connected.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;

/**
 * Launcher activity, also opened by the app's notifications. It hands over to the remote control
 * screen, which sends a logged-out user to the welcome screen, and finishes.
 *
 * A marketing notification adds the extra "fromNotification" and stores the dealer it came from
 * under the preference "notification-dealerId": the remote control screen then opens on that
 * dealer's vehicle and shows the dealer's latest communication.
 */
public class SplashActivity extends SmartControlActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestForCustomActionBar = false;
        // Nothing is shown here: the PIN is asked by the screen this one opens.
        shouldRegister = false;
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, RemoteControlScreenActivity.class);
        // An already open remote control screen is replaced rather than stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (getIntent().getBooleanExtra("fromNotification", false)) {
            intent.putExtra("fromNotification", true);

            String dealerId = getSharedPreferences().getString("notification-dealerId", null);
            if (dealerId != null) {
                BleSystem dealerSystem = SystemsListManager.getInstance().getSystemByDealerId(this, dealerId);
                if (dealerSystem != null) {
                    intent.putExtra("system", dealerSystem);
                }
            }
            getSharedPreferencesEditor().remove("notification-dealerId").apply();
        }

        startActivity(intent);
        finish();
    }
}
