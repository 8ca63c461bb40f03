/*
 * Help hub with one container that shows either the hub fragment or one of two help pages, app
 * help or installer manual. The pages are swapped in by replace without the back stack. Back from
 * a help page rebuilds the hub, and back from the hub falls through to the inherited handling.
 */
package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.fragment.AppHelpFragment;
import app.com.lightwave.connected.ui.fragment.HelpHubFragment;
import app.com.lightwave.connected.ui.fragment.InstallerManualFragment;
import app.com.lightwave.connected.ui.fragment.SmartControlFragment;

public class HelpHubActivity extends SmartControlActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_hub);

        if (getSupportActionBar() != null) {
            // The Up arrow is routed to onBackPressed in onOptionsItemSelected, so it follows the
            // same page-to-hub rule.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // On recreation the fragment manager has restored the screen's fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container,
                    new HelpHubFragment(),
                    "help-hub-fragment")
                    .commit();
        }
    }

    public void openAppHelp() {
        // Both help pages use the tag "help-fragment", so onBackPressed needs only one lookup to
        // detect either.
        getSupportFragmentManager().beginTransaction().replace(R.id.container,
                new AppHelpFragment(),
                "help-fragment")
                .commit();
    }

    public void openInstallerManual() {
        getSupportFragmentManager().beginTransaction().replace(R.id.container,
                new InstallerManualFragment(),
                "help-fragment")
                .commit();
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
        // The tag is found only while a help page is in the container, because replacing it with
        // the hub removes it. A null result fails both instanceof tests.
        SmartControlFragment inMemoryFragment = (SmartControlFragment) getSupportFragmentManager()
                .findFragmentByTag("help-fragment");
        if (inMemoryFragment instanceof AppHelpFragment
                || inMemoryFragment instanceof InstallerManualFragment) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container,
                    new HelpHubFragment(),
                    "help-hub-fragment")
                    .commit();
        } else {
            super.onBackPressed();
        }
    }
}
