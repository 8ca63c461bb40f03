package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;

import app.com.lightwave.connected.models.UserAccount;
import app.com.lightwave.connected.ui.fragment.ModifyPasswordFragment;
import app.com.lightwave.connected.utils.AuthenticationManager;

import java.io.Serializable;

/**
 * Hosts ModifyPasswordFragment. Its "user" argument is the intent's "user" extra or else the
 * signed-in user, and its "temporaryPassword" argument is the intent extra of that name (null when
 * the user is not changing a temporary password).
 */
public class ModifyPasswordActivity extends SmartControlActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the up arrow acts as back.
        upGoesBack = true;
        super.onCreate(savedInstanceState);

        Serializable user = getIntent().getSerializableExtra("user");
        // A missing extra, or one of another type, falls back to the signed-in user.
        if (!(user instanceof UserAccount)) {
            user = AuthenticationManager.getInstance().getCurrentUser();
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", user);
        // getStringExtra gives null when the extra is absent, and the fragment then gets null.
        bundle.putString("temporaryPassword", getIntent().getStringExtra("temporaryPassword"));

        // After recreation the restored fragment is kept: AuthenticationManager reads it through
        // getFragment().
        hostFragment(new ModifyPasswordFragment(), bundle, savedInstanceState, "modify-password-fragment");
    }
}
