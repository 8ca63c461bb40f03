package app.com.lightwave.connected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.bluetooth.OTA.BLE.BleLoader;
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
 * Test-side steps shared by the job tests: a fresh app state against the stand-in servers, a user
 * logged in through the welcome screen's form, the launcher and the screens it leads to, the
 * stand-in module connected, the app's alerts and notifications, and polling of the main looper.
 */
final class UserSession {

    static final String EMAIL = "driver@example.com";
    static final String PASSWORD = "secret-1";
    /** The stand-in module's antenna and a remote of it. */
    static final String MAC = "C0:FF:EE:00:00:01";
    static final String REMOTE = "C0:FF:EE:00:00:A1";

    private UserSession() {
    }

    /* ----- Session ----- */

    /** The app's singletons outlive a test: they start over, the application observing again. */
    static void resetSingletons() {
        SmartControlApplication app = (SmartControlApplication) RuntimeEnvironment.getApplication();
        // Each instance is dropped so that the next getInstance call gives one without the
        // previous test's state.
        SmartControlBluetoothManager.setInstance(null);
        MarketingChannelNotificationManager.setInstance(null);
        BleLoader.setInstance(null);
        InstallerModeTimerManager.setInstance(null);
        SecurityStatusManager.setInstance(null);
        TemperatureManager.setInstance(null);
        VehicleCommandManager.setInstance(null);
        VehicleStatusManager.setInstance(null);
        AlarmStatusManager.setInstance(null);
        ShutdownStatusManager.setInstance(null);
        StartFailedStatusManager.setInstance(null);
        EngineRuntimeCountdownTimer.setInstance(null);
        // The snackbar queue is process-wide: one left showing by an ended test (its time-out went
        // with that test's looper) would hold every later snackbar back.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(app.getClassLoader(),
                "android.support.design.widget.SnackbarManager"), "sSnackbarManager", null);
        // The observers must be added after the instances are cleared; added before, they would
        // sit on instances that were thrown away.
        ShutdownStatusManager.getInstance().addObserver(app);
        StartFailedStatusManager.getInstance().addObserver(app);
        AlarmStatusManager.getInstance().addObserver(app);
        VehicleStatusManager.getInstance().addObserver(app);
        EngineRuntimeCountdownTimer.getInstance().addObserver(app);
        VehicleCommandManager.getInstance().addObserver(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The host's part: a media player for the command sounds (Robolectric plays no files).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** The singletons start over and the stand-in servers answer: where a job test starts. */
    static StandInServer freshSession() throws IOException {
        resetSingletons();
        return new StandInServer().start();
    }

    /** The stand-in module answering for this MAC, its starter protocol set (C2). */
    static StandInModule installModule(String mac) {
        StandInModule module = StandInModule.install(mac);
        module.setProtocol(0xC2);
        return module;
    }

    /** Logs in as a user would and returns the intent of the home screen the app opens next. */
    static Intent logIn(StandInServer server) {
        // The account must exist on this server before the form is sent, or the login is refused.
        server.accounts.add(EMAIL, PASSWORD, "Dana", "Driver");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class)
                .putExtra("shouldLogin", true);
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        // Lets the welcome screen's posted work finish before the fields are filled.
        idle();
        ((EditText) welcome.findViewById(R.id.account_email_edit_text)).setText(EMAIL);
        ((EditText) welcome.findViewById(R.id.account_password_edit_text)).setText(PASSWORD);
        welcome.findViewById(R.id.login_button).performClick();
        // The login answer arrives asynchronously, so the next started activity is polled rather
        // than read once.
        Intent home = waitFor(() -> shadowOf(welcome).getNextStartedActivity());
        assertEquals(RemoteControlScreenActivity.class.getName(), home.getComponent().getClassName());
        assertTrue("logged in", welcome.isFinishing());
        return home;
    }

    /** The system added as AddDeviceActivity adds it (the first becomes the default). */
    static BleSystem addSystem(BleSystem system) {
        // Fails the test when the address is already stored, because addSystem then gives 0.
        assertEquals(1, SystemsListManager.getInstance().addSystem(RuntimeEnvironment.getApplication(), system));
        idle();
        return system;
    }

    static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.prefs_name), Context.MODE_PRIVATE);
    }

    /* ----- Screens ----- */

    /** Starts the launcher; returns the intent of the remote control screen it opens. */
    static Intent launcherHome() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // This is read without idling, so the splash screen must start its next screen during
        // setup; otherwise home is null and the assert throws.
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(RemoteControlScreenActivity.class.getName(), home.getComponent().getClassName());
        return home;
    }

    /** Starts the launcher and opens the remote control screen it leads to (it connects). */
    static ActivityController<RemoteControlScreenActivity> openFromLauncher() {
        ActivityController<RemoteControlScreenActivity> controller =
                Robolectric.buildActivity(RemoteControlScreenActivity.class, launcherHome()).setup();
        idle();
        return controller;
    }

    /**
     * The remote control screen for this intent finishes in onCreate when it has nothing to show
     * (logged out, no system): Android runs none of its later steps. The intent it hands over to.
     */
    static Intent handOver(Intent home) {
        // Only create() runs, because the activity has already finished by then.
        Activity remote = Robolectric.buildActivity(RemoteControlScreenActivity.class, home).create().get();
        return shadowOf(remote).getNextStartedActivity();
    }

    /** Logged in, a system added for the module, the screen open and connected. */
    static RemoteControlScreenActivity connectedScreen(StandInServer server, StandInModule module) {
        logIn(server);
        addSystem(new BleSystem(module.getMacAddress()));
        return connect();
    }

    /** Opens the screen from the launcher and waits for the connection. */
    static RemoteControlScreenActivity connect() {
        RemoteControlScreenActivity screen = openFromLauncher().get();
        // A non-null current remote is what marks the connection as made.
        waitFor(() -> SmartControlBluetoothManager.getInstance().getCurrentRemote() != null);
        idle();
        return screen;
    }

    /** Five quick taps (the hidden entries behind a header or a logo). */
    static void tapFiveTimes(View view) {
        for (int i = 0; i < 5; i++) {
            long now = SystemClock.uptimeMillis();
            // Each tap is a single ACTION_DOWN at the current uptime with no ACTION_UP. The event
            // is recycled only after dispatch and must not be used afterwards.
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
            view.dispatchTouchEvent(down);
            down.recycle();
        }
        idle();
    }

    /** The text of this view of the activity ("" when it has none). */
    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // A missing view gives "" so that callers can compare text without a null check.
        return view == null ? "" : view.getText().toString();
    }

    /** The text view under root showing exactly this text (a snackbar's message, a button), or null. */
    static TextView findText(View root, String text) {
        // contentEquals compares by characters, so a styled (Spanned) text matches as well. The
        // search is depth-first and the first match is the one returned.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /* ----- Alerts and notifications ----- */

    /** Whether the latest dialog is showing the app's alert with this image name. */
    static boolean alertShown(Activity activity, String image) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && isAlert(activity, dialog, image);
    }

    /** Whether the dialog is the app's alert with this image name. */
    static boolean isAlert(Activity activity, Dialog dialog, String image) {
        ImageView header = dialog.findViewById(R.id.alert_image_view);
        // The header is null when the dialog does not use the app's alert layout. The image is
        // matched by the resource id the drawable was created from.
        return header != null && shadowOf(header.getDrawable()).getCreatedFromResId()
                == ImageUtilities.getAlertImageWithName(activity, image);
    }

    /** Presses a button (R.id.alert_button_image_top, _middle, _bottom) of the latest dialog. */
    static void pressAlertButton(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        idle();
    }

    /** Presses the positive button of the dialog on screen (support or framework AlertDialog). */
    static void pressPositive() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Any other dialog type throws ClassCastException here.
        View button = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        // There is no idle here, so the click's posted work has not run yet; confirmDialog adds
        // the idle.
        button.performClick();
    }

    /** Confirms the dialog on screen and lets the app act on it. */
    static void confirmDialog() {
        pressPositive();
        idle();
    }

    /** The latest notification's text. */
    static String latestNotificationText() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Gives null when there are no notifications; the last one in the list is the latest.
        return all.isEmpty() ? null : all.get(all.size() - 1).extras.getString(Notification.EXTRA_TEXT);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /* ----- The main looper ----- */

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's clock forward. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    interface Probe<T> {
        T get() throws Exception;
    }

    /** Idles the main looper until the probe gives a non-null (or true) value, for up to 15 s. */
    static <T> T waitFor(Probe<T> probe) {
        return waitFor(0, probe);
    }

    /** The same, the looper's clock moving on clockStepMs each round (delayed steps of the app run). */
    static <T> T waitFor(long clockStepMs, Probe<T> probe) {
        // The deadline is in wall-clock time, not looper time. At about 20 ms a round there are at
        // most some 750 rounds, so a 100 ms clock step can move the looper's clock up to about 75
        // s.
        long deadline = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < deadline) {
                if (clockStepMs > 0) {
                    idleFor(clockStepMs);
                } else {
                    idle();
                }
                T value = probe.get();
                // A Boolean false counts as not yet, so a probe can return either a value or a
                // condition.
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Exceptions from the probe, and interruption of the sleep, become test failures.
            throw new AssertionError(e);
        }
        fail("timed out");
        // fail throws, so this return is only there for the compiler.
        return null;
    }
}
