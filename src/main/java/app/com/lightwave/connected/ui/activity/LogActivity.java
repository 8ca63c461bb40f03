package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;

import app.com.lightwave.connected.ui.fragment.LogFragment;

/**
 * Log screen: hosts LogFragment (view, send or delete the app log). RemoteControlScreenActivity
 * opens it for request 3 and expects result code -2 when it closes.
 */
public class LogActivity extends SmartControlActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        upGoesBack = true;
        super.onCreate(savedInstanceState);

        hostFragment(new LogFragment(), null, savedInstanceState, "log-fragment");
    }

    @Override
    public void onBackPressed() {
        // Set before super.onBackPressed finishes the screen; a result set after finishing does
        // not reach the caller.
        goBack(null, null, -2);
        super.onBackPressed();
    }
}
