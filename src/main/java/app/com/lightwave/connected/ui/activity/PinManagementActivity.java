/*
 * Hosts the PIN management fragment and opens the PIN entry screen to create, change or remove a
 * PIN, always with request code 1. When that screen returns RESULT_OK, the fragment is replaced
 * with a new instance so it shows the updated PIN state. The toolbar's up button and the back key
 * both go through the same back handling.
 */
package app.com.lightwave.connected.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.fragment.PinManagementFragment;

public class PinManagementActivity extends SmartControlActivity {

    //region Enums

    /**
     * The enum pin action types
     */
    public enum ActionPin {
        CREATE_PIN,
        MODIFY_PIN,
        REMOVE_PIN,
        ENTER_PIN,
    }

    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_management);

        // Custom Title
        TextView tvTitle = getSupportActionBar().getCustomView().findViewById(R.id.action_bar_title);
        tvTitle.setText(this.getResources().getString(R.string.title_activity_pin_management));

        // When the activity is recreated, the fragment manager restores the existing fragment, so
        // one is added only on the first creation to avoid stacking two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new PinManagementFragment()).commit();
        }
    }

    @Override
    public void onStart() {
        // The flag is set before super.onStart so that it is already changed when the superclass's
        // start logic runs.
        this.shouldRegister = false;
        super.onStart();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1: {
                // A cancelled or failed result leaves the current fragment as it is.
                if (resultCode == RESULT_OK){
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, new PinManagementFragment()).commit();
                }
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Sends the up arrow through onBackPressed so it takes the same path as the back key.
        if (id == android.R.id.home) {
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

    /**
     * Open create PIN screen
     */
    public void openCreatePin() {
        // The create intent carries no action, unlike the modify and remove intents, whose action
        // is the enum constant's name, for example "MODIFY_PIN".
        Intent intent = new Intent(this, UserPinActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Open modify PIN screen
     */
    public void openModifyPin() {
        Intent intent = new Intent(this, UserPinActivity.class).setAction(ActionPin.MODIFY_PIN.toString());
        startActivityForResult(intent, 1);
    }

    /**
     * Open remove PIN screen
     */
    public void openRemovePin() {
        Intent intent = new Intent(this, UserPinActivity.class).setAction(ActionPin.REMOVE_PIN.toString());
        startActivityForResult(intent, 1);
    }
}
