package app.com.lightwave.connected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.services.notifications.MarketingChannelNotificationManager;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.ui.activity.SplashActivity;
import app.com.lightwave.connected.ui.activity.WelcomeActivity;
import app.com.lightwave.connected.utils.AlarmStatusManager;
import app.com.lightwave.connected.utils.EngineRuntimeCountdownTimer;
import app.com.lightwave.connected.utils.ImageUtilities;
import app.com.lightwave.connected.utils.InstallerModeTimerManager;
import app.com.lightwave.connected.utils.SecurityStatusManager;
import app.com.lightwave.connected.utils.ShutdownStatusManager;
import app.com.lightwave.connected.utils.StartFailedStatusManager;
import app.com.lightwave.connected.utils.TemperatureManager;
import app.com.lightwave.connected.utils.VehicleCommandManager;
import app.com.lightwave.connected.utils.VehicleStatusManager;
import standin.StandInModule;
import standin.StandInServer;

/**
 * Test-side steps shared by the Bluetooth job tests: a user logged in through the welcome screen
 * against the account stand-in, a system added as AddDeviceActivity adds one, the stand-in module
 * answering for its MAC, and the remote control screen opened from the launcher.
 */
final class ModuleJobs {

    static final String MAC = "C0:FF:EE:00:00:01";
    static final String REMOTE = "C0:FF:EE:00:00:A1";
    static final String EMAIL = "owner@example.com";
    static final String PASSWORD = "secret-1";

    private ModuleJobs() {
    }

    /** The app's singletons outlive a test: they start over, the application observing again. */
    static void resetSingletons() {
        Application app = RuntimeEnvironment.getApplication();
        SmartControlBluetoothManager.setInstance(null);
        MarketingChannelNotificationManager.setInstance(null);
        InstallerModeTimerManager.setInstance(null);
        SecurityStatusManager.setInstance(null);
        TemperatureManager.setInstance(null);
        VehicleCommandManager.setInstance(null);
        VehicleStatusManager.setInstance(null);
        AlarmStatusManager.setInstance(null);
        ShutdownStatusManager.setInstance(null);
        StartFailedStatusManager.setInstance(null);
        EngineRuntimeCountdownTimer.setInstance(null);
        SmartControlApplication application = (SmartControlApplication) app;
        ShutdownStatusManager.getInstance().addObserver(application);
        StartFailedStatusManager.getInstance().addObserver(application);
        AlarmStatusManager.getInstance().addObserver(application);
        VehicleStatusManager.getInstance().addObserver(application);
        EngineRuntimeCountdownTimer.getInstance().addObserver(application);
        VehicleCommandManager.getInstance().addObserver(application);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The host's part: a media player for the command sounds (Robolectric plays no files).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** Logs in as a user would, through the welcome screen's form. */
    static void logIn(StandInServer server) {
        server.accounts.add(EMAIL, PASSWORD, "Sam", "Owner");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class)
                .putExtra("shouldLogin", true);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        idle();
        ((EditText) welcome.findViewById(R.id.account_email_edit_text)).setText(EMAIL);
        ((EditText) welcome.findViewById(R.id.account_password_edit_text)).setText(PASSWORD);
        welcome.findViewById(R.id.login_button).performClick();
        Intent home = waitFor(() -> shadowOf(welcome).getNextStartedActivity());
        assertEquals(RemoteControlScreenActivity.class.getName(), home.getComponent().getClassName());
    }

    /** The system added as AddDeviceActivity adds it (the first becomes the default). */
    static BleSystem addSystem(BleSystem system) {
        SystemsListManager.getInstance().addSystem(RuntimeEnvironment.getApplication(), system);
        idle();
        return system;
    }

    /** Starts the launcher and opens the remote control screen it leads to. */
    static ActivityController<RemoteControlScreenActivity> openFromLauncher() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<RemoteControlScreenActivity> controller =
                Robolectric.buildActivity(RemoteControlScreenActivity.class, next).setup();
        idle();
        return controller;
    }

    /** Logged in, a system added, the module installed, the screen open and connected. */
    static RemoteControlScreenActivity connectedScreen(StandInServer server, StandInModule module) {
        logIn(server);
        addSystem(new BleSystem(module.getMacAddress()));
        return connect();
    }

    /** Opens the screen from the launcher and waits for the connection. */
    static RemoteControlScreenActivity connect() {
        RemoteControlScreenActivity screen = openFromLauncher().get();
        waitFor(() -> SmartControlBluetoothManager.getInstance().getCurrentRemote() != null);
        idle();
        return screen;
    }

    /** Whether the latest dialog is showing the app's alert with this image name. */
    static boolean alertShown(Activity activity, String image) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView header = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.alert_image_view);
        return header != null && shadowOf(header.getDrawable()).getCreatedFromResId()
                == ImageUtilities.getAlertImageWithName(activity, image);
    }

    /** Presses a button (R.id.alert_button_image_top, _middle, _bottom) of the latest dialog. */
    static void pressAlertButton(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        idle();
    }

    /** The latest notification's text. */
    static String latestNotificationText() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1).extras.getString(Notification.EXTRA_TEXT);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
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
