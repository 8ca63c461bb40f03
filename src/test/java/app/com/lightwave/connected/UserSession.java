package app.com.lightwave.connected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.services.notifications.MarketingChannelNotificationManager;
import app.com.lightwave.connected.services.bluetooth.OTA.BLE.BleLoader;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.ui.activity.SplashActivity;
import app.com.lightwave.connected.ui.activity.WelcomeActivity;
import app.com.lightwave.connected.utils.EngineRuntimeCountdownTimer;
import app.com.lightwave.connected.utils.VehicleCommandManager;
import app.com.lightwave.connected.utils.VehicleStatusManager;
import standin.StandInServer;

/**
 * Test-side helpers shared by the issue-10 job tests: a signed-in user, obtained through the
 * welcome screen's login form against the stand-in account service, and polling of the main looper.
 */
final class UserSession {

    static final String EMAIL = "driver@example.com";
    static final String PASSWORD = "secret-1";

    private UserSession() {
    }

    /** The app's singletons outlive a test: they start over, the application observing again. */
    static void resetSingletons() {
        SmartControlApplication app = (SmartControlApplication) RuntimeEnvironment.getApplication();
        SmartControlBluetoothManager.setInstance(null);
        MarketingChannelNotificationManager.setInstance(null);
        BleLoader.setInstance(null);
        VehicleCommandManager.setInstance(null);
        VehicleStatusManager.setInstance(null);
        EngineRuntimeCountdownTimer.setInstance(null);
        VehicleCommandManager.getInstance().addObserver(app);
        VehicleStatusManager.getInstance().addObserver(app);
        EngineRuntimeCountdownTimer.getInstance().addObserver(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Starts the launcher and opens the remote control screen it leads to (it connects). */
    static ActivityController<RemoteControlScreenActivity> openFromLauncher() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ActivityController<RemoteControlScreenActivity> controller = Robolectric.buildActivity(
                RemoteControlScreenActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        idle();
        return controller;
    }

    /** Logs in as a user would and returns the intent of the home screen the app opens next. */
    static Intent logIn(StandInServer server) {
        server.accounts.add(EMAIL, PASSWORD, "Dana", "Driver");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class)
                .putExtra("shouldLogin", true);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        idle();
        ((EditText) welcome.findViewById(R.id.account_email_edit_text)).setText(EMAIL);
        ((EditText) welcome.findViewById(R.id.account_password_edit_text)).setText(PASSWORD);
        welcome.findViewById(R.id.login_button).performClick();
        Intent home = waitFor(() -> shadowOf(welcome).getNextStartedActivity());
        assertEquals(RemoteControlScreenActivity.class.getName(), home.getComponent().getClassName());
        return home;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    interface Probe<T> {
        T get() throws Exception;
    }

    /** Idles the main looper until the probe gives a non-null (or true) value, for up to 15 s. */
    static <T> T waitFor(Probe<T> probe) {
        long deadline = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < deadline) {
                idle();
                T value = probe.get();
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
        return null;
    }
}
