/*
 * Shows the PIN fragment in the mode named by the intent action: no action means creating a PIN.
 */
package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.fragment.UserPinFragment;

public class UserPinActivity extends SmartControlActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_pin);

        loadFragment();
    }

    @Override
    public void onStart()
    {
        // Cleared before super.onStart(), so that call already sees the false value.
        shouldRegister = false;
        super.onStart();
    }

    public void loadFragment()
    {
        //Load corresponding fragment
        fragment = new UserPinFragment();
        Bundle bundle = new Bundle();

        if (getIntent().getAction() == null)
        {
            bundle.putSerializable("actionPin", PinManagementActivity.ActionPin.CREATE_PIN);
        }
        else
        {
            // valueOf throws IllegalArgumentException for an action that is not the name of an
            // ActionPin constant.
            bundle.putSerializable("actionPin", PinManagementActivity.ActionPin.valueOf(getIntent().getAction()));
        }
        fragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
