package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.UserAccount;
import app.com.lightwave.connected.ui.fragment.ModifyPasswordFragment;
import app.com.lightwave.connected.ui.fragment.SmartControlFragment;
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
        super.onCreate(savedInstanceState);

        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.container);
        setContentView(container);

        if (savedInstanceState == null) {
            Serializable user = getIntent().getSerializableExtra("user");
            if (!(user instanceof UserAccount)) {
                user = AuthenticationManager.getInstance().getCurrentUser();
            }

            fragment = new ModifyPasswordFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("user", user);
            bundle.putString("temporaryPassword", getIntent().getStringExtra("temporaryPassword"));
            fragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "modify-password-fragment")
                    .commit();
        } else {
            // After recreation the fragment manager restores the fragment; keep the reference
            // that AuthenticationManager reads through getFragment().
            fragment = (SmartControlFragment) getSupportFragmentManager().findFragmentById(R.id.container);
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
}
