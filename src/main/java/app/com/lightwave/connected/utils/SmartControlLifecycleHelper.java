package app.com.lightwave.connected.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.com.lightwave.connected.SmartControlApplication;
import app.com.lightwave.connected.ui.activity.SmartControlActivity;

/**
 * Keeps SmartControlApplication's current activity up to date: the PIN callbacks, dialogs and
 * snackbars of the application act on it.
 */
public class SmartControlLifecycleHelper implements Application.ActivityLifecycleCallbacks {

    /**
     * Created, started and resumed all set it. The activity that comes back to the front when the
     * one above it finishes takes over again.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        setCurrent(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        setCurrent(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        setCurrent(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // A destroyed activity must not stay current, unless another one has already taken its
        // place.
        if (activity == SmartControlApplication.getCurrentActivity()) {
            SmartControlApplication.getContext().setCurrentActivity(null);
        }
    }

    private void setCurrent(Activity activity) {
        // Other activities never become current and leave the current one in place.
        if (activity instanceof SmartControlActivity) {
            SmartControlApplication.getContext().setCurrentActivity((SmartControlActivity) activity);
        }
    }
}
