/*
 * Shows the login form and starts a login. The credentials are built as "email:password" and
 * Base64-encoded with no line wrapping. They are stored on a new UserAccount, wrapped in a
 * LoginQuery, and passed to the AuthenticationManager singleton, which handles the rest. The
 * forgot-password button sends a broadcast for another component to handle. Both button images are
 * looked up by name, and the app version is shown under the form.
 */
package app.com.lightwave.connected.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.com.lightwave.connected.BuildConfig;
import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.UserAccount;
import app.com.lightwave.connected.services.queries.LoginQuery;
import app.com.lightwave.connected.utils.AuthenticationManager;
import app.com.lightwave.connected.utils.ImageUtilities;

public class LoginFragment extends SmartControlFragment implements View.OnClickListener {

    private ImageView loginButton;
    private ImageView forgotPasswordButton;
    private EditText emailEdit;
    private EditText passwordEdit;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.form_login, container, false);

        bindViews(rootView);
        setClickListeners();

        return rootView;
    }

    private void bindViews(View rootView) {
        emailEdit = rootView.findViewById(R.id.account_email_edit_text);
        passwordEdit = rootView.findViewById(R.id.account_password_edit_text);
        loginButton = rootView.findViewById(R.id.login_button);
        forgotPasswordButton = rootView.findViewById(R.id.forgot_password_button);

        // The button images are resolved at runtime from resource names, not through fixed
        // R.drawable ids.
        int loginButtonId = ImageUtilities.getAlertImageWithName(getActivity(), "button_login");
        int forgotPasswordButtonId = ImageUtilities.getAlertImageWithName(getActivity(), "button_forgot_pwd");

        loginButton.setImageResource(loginButtonId);
        forgotPasswordButton.setImageResource(forgotPasswordButtonId);

        TextView appVersion = rootView.findViewById(R.id.app_version_text_view);
        // The version label comes from BuildConfig.VERSION_NAME.
        appVersion.setText(String.format("Version %s", BuildConfig.VERSION_NAME));
    }

    /**
     * Returns the email field's current text; it needs onCreateView to have run first, because
     * emailEdit is only set there.
     */
    public String getEmail() {
        return emailEdit.getText().toString();
    }

    private void setClickListeners() {
        loginButton.setOnClickListener(this);
        forgotPasswordButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_button:
                performLogin();
                break;
            case R.id.forgot_password_button:
                // Only a broadcast with this action string is sent; whatever shows the password
                // request happens in a receiver.
                getActivity().sendBroadcast(new Intent("smartcontrol.action.password.request"));
                break;
        }
    }

    private void performLogin() {
        // Both buttons stop taking clicks before the query starts, which stops a second login from
        // being sent while one is in progress; nothing in this class turns them back on.
        disableButtons();
        UserAccount userAccount = new UserAccount();
        String[] credentials = getCredentials();
        // The email and the password are joined with ':' and Base64-encoded with NO_WRAP, so the
        // result is one line with no trailing newline.
        userAccount.setCredentials(Base64.encodeToString((credentials[0] + ":" + credentials[1]).getBytes(), Base64.NO_WRAP));

        LoginQuery loginQuery = new LoginQuery(userAccount);
        AuthenticationManager.getInstance().onLogin(getSmartControlActivity(), loginQuery);
    }

    private void disableButtons() {
        loginButton.setClickable(false);
        forgotPasswordButton.setClickable(false);
    }

    private String[] getCredentials() {
        return new String[]{emailEdit.getText().toString(), passwordEdit.getText().toString()};
    }
}
