/*
 * A form for requesting a temporary password. An email passed in the arguments under "user_email"
 * prefills the field. The send button checks the address format and then hands a query to
 * AuthenticationManager, showing a red snackbar instead when the format is rejected. The return
 * button broadcasts a cancel action for another component to handle.
 */
package app.com.lightwave.connected.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.services.queries.RequestTemporaryPasswordQuery;
import app.com.lightwave.connected.utils.AuthenticationManager;
import app.com.lightwave.connected.utils.ConnectedRegex;
import app.com.lightwave.connected.utils.ImageUtilities;
import app.com.lightwave.connected.utils.SnackBarFactory;

public class ForgottenPasswordFragment extends SmartControlFragment implements View.OnClickListener {
    private EditText emailEditText;
    /**
     * Read once in onCreate and copied into the field in onCreateView; later edits in the field
     * are not written back here.
     */
    private String email;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // With no arguments or no "user_email" entry, the field starts empty.
        if (args != null)
            email = args.getString("user_email", null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.form_forgotten_password, container, false);
        emailEditText = view.findViewById(R.id.account_email_edit_text);

        int sendButtonImage = ImageUtilities.getAlertImageWithName(getActivity(), "button_send");
        int cancelButtonImage = ImageUtilities.getAlertImageWithName(getActivity(), "button_return");

        ImageView sendButtonImageView = view.findViewById(R.id.send_temp_password_button_image_view);
        ImageView cancelButtonImageView = view.findViewById(R.id.return_button_image_view);

        sendButtonImageView.setImageResource(sendButtonImage);
        cancelButtonImageView.setImageResource(cancelButtonImage);

        if (email != null) emailEditText.setText(email);

        cancelButtonImageView.setOnClickListener(this);
        sendButtonImageView.setOnClickListener(this);

        return view;
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.return_button_image_view:
                Intent cancelIntent = new Intent("smartcontrol.action.password.request.cancelled");
                getActivity().sendBroadcast(cancelIntent);
                break;
            case R.id.send_temp_password_button_image_view:
                // What is sent is the current text of the field, which may differ from the
                // prefilled argument.
                if (!ConnectedRegex.checkEmailEntry(emailEditText.getText().toString())) {
                    SnackBarFactory.getInstance().createSnackbar(getView(), getResources().getString(R.string.invalid_email_format), Color.RED, Color.WHITE).show();
                } else {
                    requestTemporaryPassword(emailEditText.getText().toString());
                }
                break;
        }
    }

    private void requestTemporaryPassword(String emailAddress) {
        RequestTemporaryPasswordQuery query = new RequestTemporaryPasswordQuery();
        query.setEmail(emailAddress);

        AuthenticationManager.getInstance().onRequestTemporaryPassword(getSmartControlActivity(), query);
    }
}
