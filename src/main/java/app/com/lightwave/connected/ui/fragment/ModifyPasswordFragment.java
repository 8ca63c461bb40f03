/*
 * Lets the user change their password. The stored credentials, read from the "user" argument, are
 * decoded to check the old password, and the new password must be typed twice the same way. When
 * both checks pass, the old and new passwords go Base64-encoded to the AuthenticationManager
 * singleton in an UpdatePasswordQuery. When a temporary password is passed as an argument, it is
 * filled into the old-password field and a dialog tells the user to change it. The fields, icons
 * and button are tinted with the main color of the current skin.
 */
package app.com.lightwave.connected.ui.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.FlavorApp.FlavorAppFactory;
import app.com.lightwave.connected.models.UserAccount;
import app.com.lightwave.connected.services.queries.UpdatePasswordQuery;
import app.com.lightwave.connected.utils.AlertDialogHelper;
import app.com.lightwave.connected.utils.AuthenticationManager;
import app.com.lightwave.connected.utils.SnackBarFactory;

import ca.rallador.mybrandedapplib.managers.MBAThemeManager;
import ca.rallador.mybrandedapplib.models.ApplicationSkin;

public class ModifyPasswordFragment extends SmartControlFragment {

    private static final String logTag = ModifyPasswordFragment.class.getSimpleName();
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private ImageView oldPasswordIcon;
    private ImageView newPasswordIcon;
    private Button changePasswordButton;
    private UserAccount userAccount;
    private String temporaryPassword;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userAccount = (UserAccount) getArguments().getSerializable("user");
        // Stays null unless a "temporaryPassword" argument is present, and onResume only acts when
        // it is set.
        temporaryPassword = getArguments().getString("temporaryPassword", null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because the check runs on every resume, the dialog comes back each time the fragment
        // resumes while the argument is still present. This relies on onCreateView having already
        // set oldPasswordEdit.
        if (temporaryPassword != null) {
            oldPasswordEdit.setText(temporaryPassword);
            AlertDialog dialog = new AlertDialog.Builder(getSmartControlActivity())
                    .setTitle("Temporary password")
                    .setMessage("You are connected with a temporary password. You must change it.")
                    .setPositiveButton(getString(android.R.string.ok), ModifyPasswordFragment::dismissDialog)
                    .create();

            // The dialog is registered with the base fragment before it is shown.
            setCurrentlyShowingDialog(dialog);
            dialog.show();
        }
    }
    private static void dismissDialog(DialogInterface dialog, int which) {
        AlertDialogHelper.safeDialogDismiss(dialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_modify_password, container, false);

        oldPasswordIcon = rootView.findViewById(R.id.old_password_icon);
        newPasswordIcon = rootView.findViewById(R.id.new_password_icon);
        oldPasswordEdit = rootView.findViewById(R.id.old_password_edit_text);
        newPasswordEdit = rootView.findViewById(R.id.new_password_edit_text);
        confirmPasswordEdit = rootView.findViewById(R.id.confirmation_password_edit_text);
        changePasswordButton = rootView.findViewById(R.id.change_password_button);
        changePasswordButton.setOnClickListener((View v) -> onChangePasswordClicked(v));

        applyThemeColors();

        return rootView;
    }

    private void onChangePasswordClicked(View v) {
        if (passwordsMatch()) {
            submitPasswordChange();
        } else {
            SnackBarFactory.getInstance().createSnackbar(getView(), getString(R.string.password_not_identical), Color.RED, Color.WHITE).show();
        }
    }

    private void applyThemeColors() {
        // Runs only while the fragment is attached, because the lookups need the activity.
        if (isAdded()) {
            String currentSystemId = getSmartControlActivity().getSharedPreferences().getString("currentSystemId", null);
            ApplicationSkin appSkin;
            // The skin is chosen in order: the skin for the current user and saved system, then
            // the default skin when no system id is saved, then the flavor's built-in skin when
            // the lookup returned null.
            if (currentSystemId != null) {
                appSkin = MBAThemeManager.getInstance().getApplicationSkin(getSmartControlActivity(), AuthenticationManager.getInstance().getCurrentUser().getEmail(), currentSystemId);
            } else {
                appSkin = MBAThemeManager.getInstance().getDefaultSkin(getSmartControlActivity());
            }

            if (appSkin == null)
                appSkin = FlavorAppFactory.makeFlavorApp().defaultApplicationSkin(getSmartControlActivity());

            int primaryColor = appSkin.getMainColor();

            // mutate() gives each background its own drawable state, so the color filter does not
            // tint other views that share the same background resource.
            oldPasswordEdit.getBackground().mutate().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            newPasswordEdit.getBackground().mutate().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            confirmPasswordEdit.getBackground().mutate().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            oldPasswordEdit.setTextColor(primaryColor);
            newPasswordEdit.setTextColor(primaryColor);
            confirmPasswordEdit.setTextColor(primaryColor);
            oldPasswordIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            newPasswordIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            changePasswordButton.setBackgroundColor(primaryColor);
        }
    }

    private boolean passwordsMatch() {
        String oldPwd = oldPasswordEdit.getText().toString();
        // Takes all the text after the first ':', so a password may itself contain ':';
        // credentials with no ':' throw.
        String validOldPwd = new String(Base64.decode(userAccount.getCredentials(), Base64.DEFAULT)).split(":", 2)[1];

        // Comparing the two Base64 strings works like comparing the plain passwords' bytes,
        // because equal bytes give equal encodings. If the old password does not match, the method
        // returns false without looking at the new fields.
        if (Base64.encodeToString(oldPwd.getBytes(), Base64.DEFAULT).equals(Base64.encodeToString(validOldPwd.getBytes(), Base64.DEFAULT))) {
            String newPwd = newPasswordEdit.getText().toString();
            String newConfirmedPwd = confirmPasswordEdit.getText().toString();
            // Two empty new-password fields count as matching.
            return Base64.encodeToString(newPwd.getBytes(), Base64.DEFAULT).equals(Base64.encodeToString(newConfirmedPwd.getBytes(), Base64.DEFAULT));
        }
        return false;
    }

    private void submitPasswordChange() {
        Log.d(logTag, "[changePassword] - Passwords are correct, updating");

        UpdatePasswordQuery updatePasswordQuery = new UpdatePasswordQuery();
        // Base64.DEFAULT adds line breaks, including one at the end, unlike the NO_WRAP encoding
        // used at login, so these values end with a newline.
        updatePasswordQuery.setOldPassword(Base64.encodeToString(oldPasswordEdit.getText().toString().getBytes(), Base64.DEFAULT));
        updatePasswordQuery.setNewPassword(Base64.encodeToString(newPasswordEdit.getText().toString().getBytes(), Base64.DEFAULT));

        // Only the query built here is passed on; what happens after the request is up to
        // AuthenticationManager.
        AuthenticationManager.getInstance().onChangePassword(getSmartControlActivity(), updatePasswordQuery);
    }
}
