package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;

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
        upGoesBack = true;
        super.onCreate(savedInstanceState);

        UserAccount user = AuthenticationManager.getInstance().getCurrentUser();
        // Shown from the stored user first. With no tag, the fragment is found by its container id
        // after recreation.
        hostFragment(new ModifyUserInformationFragment(), userArguments(user), savedInstanceState, null);
        // Only on a first start, so recreation sends no second request.
        if (savedInstanceState == null) {
            AuthenticationManager.getInstance().retrieveUserInfo(this, new LoginQuery(user));
        }
    }

    /**
     * Shows the form for this user, replacing the one on screen.
     */
    public void loadFragment(UserAccount user) {
        // The answer can arrive after the screen has closed, and then nothing is shown.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // The field is replaced too, so getFragment returns the form on screen.
        fragment = new ModifyUserInformationFragment();
        fragment.setArguments(userArguments(user));

        // The refreshed user may arrive after the activity saved its state.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    private Bundle userArguments(UserAccount user) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", user);
        return bundle;
    }
}
