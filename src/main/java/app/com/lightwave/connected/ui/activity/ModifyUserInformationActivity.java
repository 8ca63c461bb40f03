package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.UserAccount;
import app.com.lightwave.connected.services.queries.LoginQuery;
import app.com.lightwave.connected.ui.fragment.ModifyUserInformationFragment;
import app.com.lightwave.connected.utils.AuthenticationManager;

/**
 * Edits the logged-in user's name and phone. The stored user is shown at once, then refreshed
 * from the server (AuthenticationManager.retrieveUserInfo calls loadFragment again).
 */
public class ModifyUserInformationActivity extends SmartControlActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.container);
        setContentView(container);

        UserAccount user = AuthenticationManager.getInstance().getCurrentUser();
        if (user == null) {
            finish();
            return;
        }

        if (savedInstanceState == null) {
            loadFragment(user);
            AuthenticationManager.getInstance().retrieveUserInfo(this, new LoginQuery(user));
        } else {
            fragment = (ModifyUserInformationFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the form for this user, replacing the one on screen.
     */
    public void loadFragment(UserAccount user) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        fragment = new ModifyUserInformationFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", user);
        fragment.setArguments(bundle);

        // The refreshed user may arrive after the activity saved its state.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }
}
