/*
 * Lets the user edit the first name, last name and phone number of a UserAccount passed in the
 * fragment arguments under "user", then sends the edited account to
 * AuthenticationManager.updateUser. onCreate must run first so the account is loaded. onCreateView
 * then builds the view once, fills the fields from that account, and wires Save to
 * saveUserInformation and Cancel to finishing the host activity. applyTheme tints the inputs,
 * icons and buttons with the main colour of the skin chosen for the current system.
 */
package app.com.lightwave.connected.ui.fragment;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.FlavorApp.FlavorAppFactory;
import app.com.lightwave.connected.models.UserAccount;
import app.com.lightwave.connected.utils.AuthenticationManager;

import ca.rallador.mybrandedapplib.managers.MBAThemeManager;
import ca.rallador.mybrandedapplib.models.ApplicationSkin;

public class ModifyUserInformationFragment extends SmartControlFragment {

    /**
     * Cached inflated layout; once set, later onCreateView calls reuse it and its views instead of
     * inflating and filling them again.
     */
    private View mRootView;

    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private EditText mPhoneEditText;

    private ImageView mNameIcon;
    private ImageView mPhoneIcon;

    private Button mSaveButton;
    private Button mCancelButton;

    private UserAccount userAccount;
    /**
     * Assigned the same object as userAccount in onCreate, so the setters in saveUserInformation
     * change that object too; no copy is made here.
     */
    private UserAccount tempUserAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments that carry a serializable UserAccount under "user". With no arguments
        // the call on args throws, and a missing key leaves userAccount null, which fails later
        // when onCreateView reads the names.
        Bundle args = this.getArguments();
        userAccount = (UserAccount) args.getSerializable("user");
        tempUserAccount = userAccount;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the first call inflates and fills the fields, so text already typed survives a view
        // re-creation; theming below still runs every time.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_modify_user_information, container, false);

            mNameIcon = mRootView.findViewById(R.id.name_icon);
            mPhoneIcon = mRootView.findViewById(R.id.phone_icon);

            mFirstNameEditText = mRootView.findViewById(R.id.first_name_edit_text);
            mLastNameEditText = mRootView.findViewById(R.id.last_name_edit_text);
            mPhoneEditText = mRootView.findViewById(R.id.account_phone_edit_text);

            mFirstNameEditText.setText(userAccount.getFirstName());
            mLastNameEditText.setText(userAccount.getLastName());
            mPhoneEditText.setText(userAccount.getPhone());
            // Attached after setText, so it reformats the number only as the user edits it, not
            // the stored value loaded just above.
            mPhoneEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

            mSaveButton = mRootView.findViewById(R.id.save_modifications_button);

            mSaveButton.setOnClickListener(this::onSaveClicked);

            mCancelButton = mRootView.findViewById(R.id.cancel_button);
            mCancelButton.setOnClickListener(this::onCancelClicked);
        }

        applyTheme();

        return mRootView;
    }

    private void onSaveClicked(View view) {
        saveUserInformation();
    }

    /**
     * Closes the whole host activity without saving, so any edits in the fields are dropped.
     */
    private void onCancelClicked(View view) {
        getSmartControlActivity().finish();
    }

    /**
     * Writes the raw field text into the account, empty strings included, then hands it to
     * AuthenticationManager together with the host activity; this method does not close the
     * screen.
     */
    private void saveUserInformation() {
        tempUserAccount.setFirstName(mFirstNameEditText.getText().toString());
        tempUserAccount.setLastName(mLastNameEditText.getText().toString());
        tempUserAccount.setPhone(mPhoneEditText.getText().toString());

        AuthenticationManager.getInstance().updateUser(getSmartControlActivity(), tempUserAccount);
    }

    private void applyTheme() {
        // Skip theming while the fragment is not attached to its activity
        if (!isAdded()) {
            return;
        }


        // Skin lookup order: if a system id is stored, use the skin for the signed-in user's email
        // and that system, otherwise the library default. If either lookup returns null, the
        // flavor's default skin is used. getCurrentUser() must be non-null whenever a system id is
        // stored.
        ApplicationSkin applicationSkin = null;
        String systemId = getSmartControlActivity().getSharedPreferences().getString("currentSystemId", null);
        if (systemId != null) {
            applicationSkin = MBAThemeManager.getInstance().getApplicationSkin(getSmartControlActivity(),
                    AuthenticationManager.getInstance().getCurrentUser().getEmail(),
                    systemId);
        } else {
            applicationSkin = MBAThemeManager.getInstance().getDefaultSkin(getSmartControlActivity());
        }

        if (applicationSkin == null) {
            applicationSkin = FlavorAppFactory.makeFlavorApp().defaultApplicationSkin(getSmartControlActivity());
        }

        int mainColor = applicationSkin.getMainColor();

        // mutate() gives each field its own background drawable state, so the tint does not spread
        // to other views that share the same drawable; SRC_IN keeps the shape's alpha and replaces
        // its colour.
        mFirstNameEditText.getBackground().mutate().setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        mLastNameEditText.getBackground().mutate().setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        mPhoneEditText.getBackground().mutate().setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);

        mFirstNameEditText.setTextColor(mainColor);
        mLastNameEditText.setTextColor(mainColor);
        mPhoneEditText.setTextColor(mainColor);

        mNameIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        mPhoneIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);

        mSaveButton.setBackgroundColor(mainColor);
        mCancelButton.setBackgroundColor(mainColor);
    }
}
