/*
 * Shows an about screen in one container and swaps in a terms-and-conditions fragment when
 * openEula is called. Back from the terms returns to the about fragment instead of leaving.
 * Neither swap uses the back stack, so the fragment tags are what tell the screen which view is
 * showing.
 */
package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;
import android.view.View;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.fragment.AboutAppFragment;
import app.com.lightwave.connected.ui.fragment.SmartControlFragment;
import app.com.lightwave.connected.ui.fragment.TermsAndConditionsFragment;

public class AboutAppActivity extends SmartControlActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        // On recreation the fragment manager has restored the screen's fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container,
                    new AboutAppFragment(),
                    "about-app-fragment")
                    .commit();
        }
    }

    /**
     * The View parameter is not used. Replace removes the about fragment, so only the terms
     * fragment is left in the container.
     */
    public void openEula(View view) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container,
                new TermsAndConditionsFragment(),
                "eula-fragment")
                .commit();
    }

    @Override
    public void onBackPressed() {
        // "eula-fragment" is found only while the terms fragment is in the container, because the
        // replace in the back branch removes it. A null lookup fails the instanceof test and falls
        // through to the inherited back handling.
        SmartControlFragment inMemoryFragment = (SmartControlFragment) getSupportFragmentManager()
                .findFragmentByTag("eula-fragment");
        if (inMemoryFragment instanceof TermsAndConditionsFragment) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container,
                    new AboutAppFragment(),
                    "about-app-fragment")
                    .commit();
        } else {
            super.onBackPressed();
        }
    }
}
