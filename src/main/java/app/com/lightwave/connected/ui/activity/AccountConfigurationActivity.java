/*
 * Account settings screen. It hosts one configuration fragment and has three navigation methods,
 * each starting a separate activity for user details, password or PIN management, with no result
 * expected back.
 */
package app.com.lightwave.connected.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.fragment.AccountConfigurationFragment;

public class AccountConfigurationActivity extends SmartControlActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_configuration);
        // Added on a first create only: a recreated activity has its fragment restored. The extras
        // ("mustChangePassword") are its arguments.
        if (savedInstanceState == null) {
            AccountConfigurationFragment fragment = new AccountConfigurationFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container,
                    fragment,
                    "account-configuration-fragment")
                    .commit();
        }
    }

    /**
     * These are plain startActivity calls, so this screen stays beneath the opened one and shows
     * again when that one finishes.
     */
    public void openUserInformationModification() {
        startActivity(new Intent(this, ModifyUserInformationActivity.class));
    }

    public void openUserPasswordModification() {
        startActivity(new Intent(this, ModifyPasswordActivity.class));
    }

    public void openUserPinManagement() {
        startActivity(new Intent(this, PinManagementActivity.class));
    }
}
