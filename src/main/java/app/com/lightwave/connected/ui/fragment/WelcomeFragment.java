/*
 * Shows the welcome screen with login and register buttons. Each button hands a new form fragment
 * to the hosting WelcomeActivity and expands the sliding-up panel 200 ms later. While the fragment
 * is started, a broadcast receiver listens for six password, login and account actions: every one
 * collapses the panel, and three of them then open the forgotten-password or login form. The panel
 * listener blurs the main view when the panel opens from collapsed and removes the blur on the
 * reverse change, and a tap on the main view collapses the panel.
 */
package app.com.lightwave.connected.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.activity.WelcomeActivity;
import app.com.lightwave.connected.utils.ImageUtilities;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class WelcomeFragment extends SmartControlFragment implements View.OnClickListener{

    private ImageView registerButtonImage, loginButtonImage;
    private SlidingUpPanelLayout slidingPanel;
    private ViewGroup mainView;

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action != null) {
                // Every named action collapses the panel. The success action and the two
                // account-creation actions stop there, with no form shown.
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                if (action.equals("smartcontrol.action.password.request")) {
                    showForgotPasswordForm();
                } else if (action.equals("smartcontrol.action.password.request.cancelled") || action.equals("smartcontrol.action.login.failure")) {
                    showLoginForm();
                }
            }

        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, parent, false);

        int loginButtonImageId = ImageUtilities.getAlertImageWithName(getSmartControlActivity(), "button_login");
        int registerButtonImageId = ImageUtilities.getAlertImageWithName(getSmartControlActivity(), "button_register");

        loginButtonImage = view.findViewById(R.id.login_button_image_view);
        loginButtonImage.setImageResource(loginButtonImageId);

        registerButtonImage = view.findViewById(R.id.register_button_image_view);
        registerButtonImage.setImageResource(registerButtonImageId);

        mainView = view.findViewById(R.id.welcome_page_main_view);
        slidingPanel = view.findViewById(R.id.sliding_welcome_layout);
        // Starting collapsed makes the first opening a change from COLLAPSED to EXPANDED, which is
        // what the panel listener needs to blur the main view.
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        setupListeners();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered in onStart and unregistered in onStop, so it also hears the
        // broadcasts while the screen is only paused.
        getSmartControlActivity().registerReceiver(actionReceiver, createIntentFilter());
    }

    @Override
    public void onStop() {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered,
        // and the exception is swallowed here so onStop always completes.
        try {
            getSmartControlActivity().unregisterReceiver(actionReceiver);
        } catch (Exception e) {

        }
    }

    private void showLoginForm() {
        // The host activity must be a WelcomeActivity, or this cast throws ClassCastException, and
        // the same holds for the other two form methods.
        WelcomeActivity welcomeActivity = (WelcomeActivity) getSmartControlActivity();
        welcomeActivity.displayLoginForm(new LoginFragment());
        scheduleExpandPanel();
    }

    private void showRegisterForm() {
        WelcomeActivity welcomeActivity = (WelcomeActivity) getSmartControlActivity();
        welcomeActivity.displayRegisterForm(new CreateAccountFragment());
        scheduleExpandPanel();
    }

    private void showForgotPasswordForm() {
        WelcomeActivity welcomeActivity = (WelcomeActivity) getSmartControlActivity();
        welcomeActivity.displayForgotPasswordForm(new ForgottenPasswordFragment());
        scheduleExpandPanel();
    }

    private void scheduleExpandPanel() {
        // Handler() binds to the calling thread's looper, here the UI thread from onClick or
        // onReceive, and runs expandPanel 200 ms after the form is handed over rather than in the
        // same step.
        new Handler().postDelayed(() -> expandPanel(), 200);
    }

    private void expandPanel() {
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    private void setupListeners() {
        setupPanelListener(slidingPanel);
        loginButtonImage.setOnClickListener(this);
        registerButtonImage.setOnClickListener(this);
        mainView.setOnClickListener(this);
    }

    private void setupPanelListener(SlidingUpPanelLayout panel) {
        panel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Only a change straight from COLLAPSED to EXPANDED blurs, and only a change
                // straight back unblurs. Changes to or from other states, such as DRAGGING, leave
                // the blur as it is.
                if(previousState == SlidingUpPanelLayout.PanelState.COLLAPSED && newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    blurOn(mainView);
                }

                if(previousState == SlidingUpPanelLayout.PanelState.EXPANDED && newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    blurOff(mainView);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_button_image_view:
                showLoginForm();
                break;
            case R.id.register_button_image_view:
                showRegisterForm();
                break;
            // The main view is registered as a click target too, so tapping it collapses the
            // panel.
            case R.id.welcome_page_main_view:
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                break;
        }
    }

    /**
     * Lists six actions, only three of which make actionReceiver open a form.
     */
    private IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("smartcontrol.action.password.request");
        filter.addAction("smartcontrol.action.password.request.cancelled");
        filter.addAction("smartcontrol.action.login.failure");
        filter.addAction("smartcontrol.action.password.request.success");
        filter.addAction("smartcontrol.action.account.creation.cancelled");
        filter.addAction("smartcontrol.action.account.creation.failure");
        return filter;

    }
}
