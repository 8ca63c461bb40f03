/*
 * Starts a fresh session, installs a module at ANTENNA that has learned REMOTE, logs in and
 * registers a system holding that remote. The test taps the help hub's service row, confirming a
 * dialog each time, and checks the service starts and stops that the application's shadow records.
 * Robolectric records a started service without running it, so the started intent is run by hand
 * through a ServiceController. The test checks the idle foreground notification after create,
 * waits for the Bluetooth manager to connect after startCommand, checks the connected
 * notification, then turns the service off and checks the stored preference.
 */
package app.com.lightwave.connected;

import static app.com.lightwave.connected.UserSession.confirmDialog;
import static app.com.lightwave.connected.UserSession.idle;
import static app.com.lightwave.connected.UserSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.com.lightwave.connected.models.BleRemote;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.backgroundservice.ConnectedBackgroundService;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.ui.activity.HelpHubActivity;
import standin.StandInModule;
import standin.StandInServer;

/**
 * The background service (E3, F10): turned on from the help hub's switch, it shows its foreground
 * notification, scans for the default system's remote and connects to it; the switch stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceJobsTest {

    /**
     * ANTENNA links the module installed in setUp to the BleSystem the test registers; REMOTE
     * links the learned remote to its BleRemote in the same way.
     */
    private static final String ANTENNA = "C0:FF:EE:00:20:01";
    private static final String REMOTE = "C0:FF:EE:00:20:02";

    private StandInServer server;
    private StandInModule module;
    private Application app;

    /**
     * Runs before each test; app is the Robolectric application whose shadow records service
     * starts and stops.
     */
    @Before
    public void setUp() throws Exception {
        server = UserSession.freshSession();
        module = UserSession.installModule(ANTENNA);
        module.learnRemote(REMOTE);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs even when the test fails, so no server outlives its test.
     */
    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void helpHubSwitchRunsTheServiceWhichConnectsToTheDefaultSystemsRemote() {
        UserSession.logIn(server);
        BleSystem system = new BleSystem(ANTENNA);
        system.addBleRemote(new BleRemote(REMOTE));
        UserSession.addSystem(system);

        Activity help = Robolectric.buildActivity(HelpHubActivity.class).setup().get();
        TextView switchText = help.findViewById(R.id.toggle_background_service_text_view);
        // At first the row offers to disable the service, so the first tap records a stop and the
        // second a start.
        assertEquals(help.getString(R.string.disable_background_service_menu), switchText.getText().toString());
        toggle(help);
        // getNextStoppedService takes the entry off the queue, so the later stop check sees only
        // the stop from the third tap.
        assertEquals(ConnectedBackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        toggle(help);
        assertEquals(help.getString(R.string.disable_background_service_menu), switchText.getText().toString());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ConnectedBackgroundService.class.getName(), started.getComponent().getClassName());

        // create alone posts the idle foreground notification, so it is checked before
        // startCommand.
        ServiceController<ConnectedBackgroundService> service =
                Robolectric.buildService(ConnectedBackgroundService.class, started).create();
        Notification idleNotification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.background_service_idle_text), idleNotification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Connected_Service", idleNotification.getChannelId());

        // Flags 0, start id 1; the scan and the connection end on other threads, hence the polling
        // waitFor.
        service.startCommand(0, 1);
        waitFor(() -> SmartControlBluetoothManager.getInstance().getCurrentRemote() != null);
        assertEquals(REMOTE, SmartControlBluetoothManager.getInstance().getCurrentRemote().getMacAddress());
        // The connected text is read from the notification manager's shadow, under the id the
        // service posts with.
        Notification connected = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(982347);
        assertEquals(app.getString(R.string.background_service_connected_text), connected.extras.getString(Notification.EXTRA_TEXT));

        toggle(help);
        assertEquals(help.getString(R.string.enable_background_service_menu), switchText.getText().toString());
        assertEquals(ConnectedBackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The key is the literal text, "%s-" included; with a default of true the check passes
        // only when false was written.
        assertFalse(help.getSharedPreferences(help.getString(R.string.prefs_name), 0).getBoolean("%s-backgroundServiceEnabledKey", true));
        // Ends the lifecycle of the service that was started by hand.
        service.destroy();
    }

    /** Taps the switch row and confirms. */
    private static void toggle(Activity help) {
        help.findViewById(R.id.toggle_background_service_row).performClick();
        // The tap opens a confirm dialog; idling lets it show before confirmDialog answers it.
        idle();
        confirmDialog();
    }
}
