/*
 * Shows the PIN options of the host PinManagementActivity: only "set" when the application has no
 * PIN, otherwise "modify" and "remove" with a separator between them. onCreateView inflates the
 * rows, sends each click to the matching open method of the activity, and tints the icons and
 * separator with the skin's main colour. onResume then reads the PIN state from the application
 * and switches which rows are visible. Because onResume runs after onCreateView and again whenever
 * the screen returns to the foreground, the visible options follow PIN changes made in the screens
 * it opens.
 */
package app.com.lightwave.connected.ui.fragment;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.FlavorApp.FlavorAppFactory;
import app.com.lightwave.connected.ui.activity.PinManagementActivity;
import app.com.lightwave.connected.utils.AuthenticationManager;

import ca.rallador.mybrandedapplib.managers.MBAThemeManager;
import ca.rallador.mybrandedapplib.models.ApplicationSkin;

public class PinManagementFragment extends SmartControlFragment {

    private ImageView setPinIcon;
    private ImageView modifyPinIcon;
    private ImageView removePinIcon;

    private LinearLayout setPinLayout;
    private LinearLayout modifyPinLayout;
    private LinearLayout removePinLayout;

    private LinearLayout separator;

    /**
     * Cached PIN state, refreshed on every onResume; updatePinOptionVisibility reads only this
     * field.
     */
    private boolean hasPin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rechecked on each resume rather than once, so coming back after creating or removing a
        // PIN shows the right rows.
        if (getSmartControlActivity().getSmartControlApplication().hasPin()) {
            hasPin = true;
        } else {
            hasPin = false;
        }

        // The row views exist at this point because onCreateView completes before onResume.
        updatePinOptionVisibility();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_pin_management, container, false);

        setPinLayout = rootView.findViewById(R.id.set_pin_linear_layout);
        modifyPinLayout = rootView.findViewById(R.id.modify_pin_linear_layout);
        removePinLayout = rootView.findViewById(R.id.remove_pin_linear_layout);

        separator = rootView.findViewById(R.id.separator);

        setPinIcon = rootView.findViewById(R.id.set_pin_icon);
        modifyPinIcon = rootView.findViewById(R.id.modify_pin_icon);
        removePinIcon = rootView.findViewById(R.id.remove_pin_icon);

        // The casts in these listeners require the host to be a PinManagementActivity; any other
        // host throws ClassCastException on click.
        setPinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PinManagementActivity)getActivity()).openCreatePin();
            }
        });

        modifyPinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PinManagementActivity)getActivity()).openModifyPin();
            }
        });

        removePinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PinManagementActivity)getActivity()).openRemovePin();
            }
        });

        applyTheme();

        return rootView;
    }

    private void applyTheme() {
        // Skip theming while the fragment is not attached to its activity
        if (!isAdded()) {
            return;
        }


        // Uses the per-user skin for the stored system id, or the library default when no id is
        // stored. A null result from either falls back to the flavor's default skin.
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

        setPinIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        modifyPinIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        removePinIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        
        // The separator is tinted even while hidden, so it already has the right colour when a PIN
        // exists and it becomes visible.
        separator.setBackgroundColor(mainColor);
    }

    private void updatePinOptionVisibility() {
        // Exactly one of two groups is visible. With no PIN only the set row shows; with a PIN the
        // set row is hidden and the modify row, separator and remove row appear.
        if (!hasPin) {
            setPinLayout.setVisibility(View.VISIBLE);
            modifyPinLayout.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
            removePinLayout.setVisibility(View.GONE);
        } else {
            setPinLayout.setVisibility(View.GONE);
            modifyPinLayout.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
            removePinLayout.setVisibility(View.VISIBLE);
        }
    }
}
