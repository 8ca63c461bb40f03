/*
 * A sign-up form that checks its fields locally and then hands an account-creation query to
 * AuthenticationManager. onCreateView binds the fields, sets the button images and registers
 * listeners, in that order, since the listeners attach to the bound views. A single onClick
 * dispatches by view id: register runs a chain of checks that reports only the first failure as a
 * red snackbar, and cancel sends a broadcast for another component to react to.
 */
package app.com.lightwave.connected.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.services.queries.CreateAccountQuery;
import app.com.lightwave.connected.utils.AuthenticationManager;
import app.com.lightwave.connected.utils.ConnectedRegex;
import app.com.lightwave.connected.utils.ImageUtilities;
import app.com.lightwave.connected.utils.SnackBarFactory;

/**
 * One onClick serves both image buttons, so each button's id must appear in its switch.
 */
public class CreateAccountFragment extends SmartControlFragment implements View.OnClickListener {
    private EditText emailEditText;
    private EditText confirmEmailEditText;
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText phoneEditText;
    private ImageView registerButtonImageView;
    private ImageView cancelButtonImageView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.form_create_account, container, false);
        bindViews(view);
        registerListeners();

        return view;
    }

    private void bindViews(View view) {
        // Account info
        emailEditText = view.findViewById(R.id.email_edit_text);
        confirmEmailEditText = view.findViewById(R.id.confirm_email_edit_text);
        passwordEditText = view.findViewById(R.id.password_edit_text);
        confirmPasswordEditText = view.findViewById(R.id.confirm_password_edit_text);

        // User info
        firstNameEditText = view.findViewById(R.id.first_name_edit_text);
        lastNameEditText = view.findViewById(R.id.last_name_edit_text);
        phoneEditText = view.findViewById(R.id.phone_edit_text);

        registerButtonImageView = view.findViewById(R.id.register_button_image_view);
        cancelButtonImageView = view.findViewById(R.id.cancel_button_image_view);

        // The images are looked up by name at run time, and the returned int is used as a drawable
        // resource id.
        int registerButtonImage = ImageUtilities.getAlertImageWithName(getActivity(), "button_register");
        int cancelButtonImage = ImageUtilities.getAlertImageWithName(getActivity(), "button_return");

        registerButtonImageView.setImageResource(registerButtonImage);
        cancelButtonImageView.setImageResource(cancelButtonImage);
    }

    private void validateAndSubmit() {
        // Password and phone are not required.
        if (emailEditText.getText().toString().equals("")
            || firstNameEditText.getText().toString().equals("")
            || lastNameEditText.getText().toString().equals("")) {
            SnackBarFactory.getInstance().createSnackbar(getView(), getResources().getString(R.string.fields_required), Color.RED, Color.WHITE).show();
        } else if (!ConnectedRegex.checkEmailEntry(emailEditText.getText().toString())) {
            SnackBarFactory.getInstance().createSnackbar(getView(), getResources().getString(R.string.invalid_email_format), Color.RED, Color.WHITE).show();
        } else if (!emailEditText.getText().toString().equals(confirmEmailEditText.getText().toString())) {
            SnackBarFactory.getInstance().createSnackbar(getView(), getResources().getString(R.string.email_not_identical), Color.RED, Color.WHITE).show();
        } else if (!passwordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString())) {
            SnackBarFactory.getInstance().createSnackbar(getView(), getResources().getString(R.string.password_not_identical), Color.RED, Color.WHITE).show();
        } else {
            createAccount();
        }
    }

    private void createAccount() {
        CreateAccountQuery query = new CreateAccountQuery();
        // Only the primary fields are sent; the confirmation fields serve the local checks alone.
        query.setCredentials(emailEditText.getText().toString(), passwordEditText.getText().toString());
        query.setFirstName(firstNameEditText.getText().toString());
        query.setLastName(lastNameEditText.getText().toString());
        // The phone text includes any separators the formatting watcher inserted, and may be
        // empty.
        query.setPhoneNumber(phoneEditText.getText().toString());

        AuthenticationManager.getInstance().onCreateAccount(getSmartControlActivity(), query);
    }

    private void registerListeners() {
        registerButtonImageView.setOnClickListener(this);
        cancelButtonImageView.setOnClickListener(this);

        // Reformats the number as the user types, following the device locale's conventions.
        phoneEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_button_image_view:
                validateAndSubmit();
                break;
            case R.id.cancel_button_image_view:
                // The broadcast is sent only while the fragment is attached to its activity.
                if (isAdded()) {
                    // Receivers match on this action string, so it must stay the same as the one
                    // they filter for.
                    Intent cancelIntent = new Intent("smartcontrol.action.account.creation.cancelled");
                    getSmartControlActivity().sendBroadcast(cancelIntent);
                }
                break;
        }
    }
}
