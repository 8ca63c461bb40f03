/*
 * Exercises opening a system over Bluetooth under Robolectric, against a StandInServer and a
 * StandInModule created for each test. The tests cover asking to enable a switched-off adapter,
 * learning a remote through the app's alert sequence, switching between the antenna and the
 * remote, erasing remotes, and closing the link when the task is removed. Assertions read both the
 * app's SmartControlBluetoothManager singleton and the state the module records.
 */
package app.com.lightwave.connected;

import static app.com.lightwave.connected.UserSession.alertShown;
import static app.com.lightwave.connected.UserSession.idle;
import static app.com.lightwave.connected.UserSession.pressAlertButton;
import static app.com.lightwave.connected.UserSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.BluetoothKillerService;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import standin.StandInModule;
import standin.StandInServer;

/**
 * Opening a system and its Bluetooth link (C6-C11): the remote control screen connects to the
 * stand-in module through the app's own Bluetooth code, learns, switches and erases remotes.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {

    private StandInServer server;
    private StandInModule module;

    @Before
    public void setUp() throws Exception {
        server = UserSession.freshSession();
        // The module is installed for every test; some tests log in and add the system themselves,
        // others get a connected screen from UserSession.connectedScreen.
        module = UserSession.installModule(UserSession.MAC);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void bluetoothOffAsksToEnableItThenTheSystemConnects() {
        UserSession.logIn(server);
        UserSession.addSystem(new BleSystem(UserSession.MAC));
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is disabled before the screen opens, so the screen has to ask the user to
        // enable it.
        shadowOf(adapter).setEnabled(false);

        RemoteControlScreenActivity screen = UserSession.openFromLauncher().get();
        // The enable request is taken from the shadow's queue of activities started for a result.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(873, request.requestCode);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertNull(SmartControlBluetoothManager.getInstance().getCurrentRemote());

        // The adapter is switched on before RESULT_OK is delivered, so it reports enabled when the
        // screen handles the result.
        shadowOf(adapter).setEnabled(true);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        // Connecting is asynchronous, so the test polls until the manager holds a current remote.
        waitFor(() -> SmartControlBluetoothManager.getInstance().getCurrentRemote() != null);
        assertEquals(UserSession.MAC, SmartControlBluetoothManager.getInstance().getCurrentRemote().getMacAddress());
        assertTrue(SmartControlBluetoothManager.getInstance().getCurrentSystem().getManufacturer().isInitialized());
    }

    @Test
    public void learnARemoteSwitchDevicesAndEraseTheRemotes() {
        RemoteControlScreenActivity screen = UserSession.connectedScreen(server, module);

        // A new system offers to add remotes: one remote, ready, then the user presses it.
        assertTrue(alertShown(screen, "device_add"));
        pressAlertButton(R.id.alert_button_image_top);
        assertTrue(alertShown(screen, "ic_remotes_number"));
        pressAlertButton(R.id.alert_button_image_top);
        assertTrue(alertShown(screen, "ic_get_ready"));
        pressAlertButton(R.id.alert_button_image_top);
        // After the third confirmation the module is in programming mode, ready to learn a pressed
        // remote.
        assertTrue(module.isProgramming());
        module.pressRemote(UserSession.REMOTE);
        idle();
        assertTrue(alertShown(screen, "ic_remote_added"));
        pressAlertButton(R.id.alert_button_image);

        // Programming ends, the learned remote is kept with the system and the app uses it.
        assertFalse(module.isProgramming());
        BleSystem stored = SystemsListManager.getInstance().getSystemsList(screen).get(0);
        assertEquals(UserSession.REMOTE, stored.getBleRemotes().get(0).getMacAddress());
        waitFor(() -> SmartControlBluetoothManager.getInstance().getCurrentRemote() != null);
        assertEquals(UserSession.REMOTE, SmartControlBluetoothManager.getInstance().getCurrentRemote().getMacAddress());
        // The app closed the link that programming ended on: no out-of-range alert follows.
        UserSession.idleFor(6_000);
        // Checks every dialog shown so far, not only the latest one.
        assertFalse(ShadowDialog.getShownDialogs().stream()
                .anyMatch(dialog -> UserSession.isAlert(screen, dialog, "out_of_range")));

        // The device switcher lists the antenna and the remote; the antenna is picked.
        RecyclerView devices = openDeviceSwitcher(screen);
        assertEquals(2, devices.getAdapter().getItemCount());
        // View holders exist only because openDeviceSwitcher laid out the list.
        devices.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> SmartControlBluetoothManager.getInstance().getCurrentRemote() != null);
        assertEquals(UserSession.MAC, SmartControlBluetoothManager.getInstance().getCurrentRemote().getMacAddress());

        // Through the antenna the remotes can be erased.
        openDeviceSwitcher(screen);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_remotes_button).performClick();
        idle();
        assertTrue(alertShown(screen, "ic_delete_remotes"));
        pressAlertButton(R.id.alert_button_image_top);
        // Gives the erase exchange with the module time to finish.
        UserSession.idleFor(6_000);
        assertEquals(Collections.emptyList(), module.getLearnedRemotes());
        assertEquals(Collections.emptyList(), SystemsListManager.getInstance().getSystemsList(screen).get(0).getBleRemotes());
        // Only the antenna is left in the switcher.
        assertEquals(1, openDeviceSwitcher(screen).getAdapter().getItemCount());
    }

    @Test
    public void swipingTheAppAwayClosesTheLink() {
        UserSession.logIn(server);
        UserSession.addSystem(new BleSystem(UserSession.MAC));
        ActivityController<RemoteControlScreenActivity> screen = UserSession.openFromLauncher();
        waitFor(() -> SmartControlBluetoothManager.getInstance().getCurrentRemote() != null);
        // The screen is backgrounded first, as when the user leaves the app before swiping it
        // away.
        screen.pause().stop();
        BluetoothKillerService service = Robolectric.buildService(BluetoothKillerService.class).create().get();
        // onTaskRemoved is called directly, because no real task exists here.
        service.onTaskRemoved(new Intent());
        idle();
        assertNull(SmartControlBluetoothManager.getInstance().getBluetoothGatt());
        assertTrue(shadowOf(module.getGatt()).isClosed());
    }

    /**
     * Opens the switcher dialog from the Bluetooth icon and returns its list.
     */
    private static RecyclerView openDeviceSwitcher(RemoteControlScreenActivity screen) {
        screen.findViewById(R.id.bluetooth_icon).performClick();
        idle();
        RecyclerView devices = ShadowDialog.getLatestDialog().findViewById(R.id.alert_remotes_list);
        // Measures with unspecified sizes and lays the list out at 480×800, so the RecyclerView
        // creates view holders; without a layout, findViewHolderForAdapterPosition would find
        // none.
        devices.measure(0, 0);
        devices.layout(0, 0, 480, 800);
        return devices;
    }
}
