package app.com.lightwave.connected.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.fragment.CreateAccountFragment;
import app.com.lightwave.connected.ui.fragment.ForgottenPasswordFragment;
import app.com.lightwave.connected.ui.fragment.LoginFragment;
import app.com.lightwave.connected.ui.fragment.SmartControlFragment;
import app.com.lightwave.connected.ui.fragment.WelcomeFragment;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * Entry screen of a logged-out user. It hosts WelcomeFragment, whose sliding panel shows the
 * login, register or forgotten-password form; the form on display is the activity's fragment, so
 * AuthenticationManager's messages appear over it.
 *
 * With the extra "shouldLogin" (after a logout) the login form opens straight away.
 */
public class WelcomeActivity extends SmartControlActivity {

    private boolean loginFormPending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestForTheme = false;
        requestForCustomActionBar = false;
        setTheme(R.style.AutomobilityTheme_NoActionBar);
        // No PIN before login.
        shouldRegister = false;
        // The screen starts over when it is recreated: the form fragments live in the welcome
        // view's panel, which has no saved id to restore them into.
        super.onCreate(null);

        hostFragment(new WelcomeFragment(), null, null, null);
        loginFormPending = getIntent().getBooleanExtra("shouldLogin", false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The welcome view exists from here on.
        if (loginFormPending) {
            loginFormPending = false;
            displayLoginForm(new LoginFragment());
            final SlidingUpPanelLayout panel = getSlidingPanel();
            if (panel != null) {
                panel.postDelayed(() -> panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED), 200);
            }
        }
    }

    @Override
    public void onBackPressed() {
        SlidingUpPanelLayout panel = getSlidingPanel();
        if (panel != null && panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    public void displayLoginForm(LoginFragment loginFragment) {
        displayForm(loginFragment);
    }

    public void displayRegisterForm(CreateAccountFragment createAccountFragment) {
        displayForm(createAccountFragment);
    }

    public void displayForgotPasswordForm(ForgottenPasswordFragment forgottenPasswordFragment) {
        displayForm(forgottenPasswordFragment);
    }

    /**
     * Puts the form in the sliding panel of the welcome view (the panel's content replaces the
     * previous form) and makes it the activity's fragment.
     */
    private void displayForm(SmartControlFragment form) {
        ViewGroup formContainer = getFormContainer();
        if (formContainer == null) {
            return;
        }

        getSupportFragmentManager().beginTransaction().replace(formContainer.getId(), form).commit();
        fragment = form;
    }

    private SlidingUpPanelLayout getSlidingPanel() {
        return findViewById(R.id.sliding_welcome_layout);
    }

    /**
     * The panel of SlidingUpPanelLayout is its second child.
     */
    private ViewGroup getFormContainer() {
        SlidingUpPanelLayout slidingPanel = getSlidingPanel();
        if (slidingPanel == null || slidingPanel.getChildCount() < 2 || !(slidingPanel.getChildAt(1) instanceof ViewGroup)) {
            return null;
        }

        ViewGroup panel = (ViewGroup) slidingPanel.getChildAt(1);
        if (panel.getId() == View.NO_ID) {
            panel.setId(View.generateViewId());
        }
        return panel;
    }
}
