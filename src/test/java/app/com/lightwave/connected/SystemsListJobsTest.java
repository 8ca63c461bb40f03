/*
 * Drives the systems-list screen under Robolectric, with a fresh server and session for each test
 * from UserSession.freshSession, stopped after it. Each test logs in, follows the launcher's
 * hand-over to the list screen and stores systems through UserSession.addSystem. It then rebuilds
 * the list to see them, and checks rows, started intents and SystemsListManager's stored list. The
 * cases cover listing and opening a system, the installer countdown's timer observers, adding by
 * QR code or typed MAC address with malformed and duplicate input, choosing the default with the
 * star, and deleting by swipe.
 */
package app.com.lightwave.connected;

import static app.com.lightwave.connected.UserSession.confirmDialog;
import static app.com.lightwave.connected.UserSession.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.activity.AddDeviceActivity;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.ui.activity.SystemsListActivity;
import app.com.lightwave.connected.utils.InstallerModeTimerManager;
import standin.StandInServer;

/**
 * The systems-list jobs (C1-C5), each run as the user does: log in through the welcome screen
 * against the account stand-in, start the launcher, land on the systems list (a new account has
 * no systems) and use its controls.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemsListJobsTest {

    /**
     * A new server is made for each test, unlike the retailer tests, which share one.
     */
    private StandInServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Starts the server and a fresh session before each test.
        server = UserSession.freshSession();
    }

    @After
    public void stopServer() {
        // Stops this test's server.
        server.stop();
    }

    @Test
    public void newAccountLandsOnEmptyListAndARowOpensItsSystem() throws Exception {
        // A new account has no systems, so the empty layout shows and the list is gone.
        SystemsListActivity list = logInAndLand();
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_list_layout).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.vehicles_list).getVisibility());

        // The systems are stored after the list was built, so they only appear in a rebuilt list.
        addSystems("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02");
        list = reopenList();
        ListView rows = list.findViewById(R.id.vehicles_list);
        // Two stored systems give two rows.
        assertEquals(2, rows.getChildCount());
        // Systems stored with a MAC address only show the default name.
        assertEquals(app.getString(R.string.default_system_name),
                ((TextView) rows.getChildAt(1).findViewById(R.id.vehicle_name_text_view)).getText().toString());

        // A row's click opens the remote control screen for that row's system.
        rows.getChildAt(1).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(RemoteControlScreenActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("AA:BB:CC:DD:EE:02", ((BleSystem) next.getSerializableExtra("system")).getMacAddress());
    }

    @Test
    public void anInstallerRowShowsItsCountdownAndARefillKeepsOneTimerObserver() throws Exception {
        logInAndLand();
        // A system in installer mode gets a countdown on its row.
        BleSystem installing = new BleSystem("AA:BB:CC:DD:EE:03");
        installing.setCurrentMode(BleSystem.SYSTEM_MODES.INSTALLER);
        UserSession.addSystem(installing);
        ListView rows = reopenList().findViewById(R.id.vehicles_list);
        // Row 0 is the only row, and its timer view shows.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.vehicle_installer_timer).getVisibility());
        // Rebinding a row to its own recycled view must not register another observer with the
        // timer manager, so the count before and after is the same.
        int observers = InstallerModeTimerManager.getInstance().countObservers();
        rows.getAdapter().getView(0, rows.getChildAt(0), rows); // refilled, as on a refresh or a scroll
        assertEquals(observers, InstallerModeTimerManager.getInstance().countObservers());
    }

    @Test
    public void addByScannedQrCodeStoresTheSystemAndOpensIt() throws Exception {
        SystemsListActivity list = logInAndLand();
        // The add button opens a dialog, whose scan button starts AddDeviceActivity.
        list.findViewById(R.id.add_vehicle_linear_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.scan_qr_code_button).performClick();
        Intent scan = shadowOf(list).getNextStartedActivity();
        assertEquals(AddDeviceActivity.class.getName(), scan.getComponent().getClassName());

        // The host's camera, and the user's CAMERA grant.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // A back-facing camera at index 0.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Set up only after the camera and grant exist.
        AddDeviceActivity scanner = Robolectric.buildActivity(AddDeviceActivity.class, scan).setup().get();

        // The reader library hands each decoded text to the activity's listener.
        scanner.onQRCodeRead("not a device code", null);
        // A text that is not a device code starts nothing.
        assertNull(shadowOf(scanner).getNextStartedActivity());
        // Presses the positive button of the dialog shown for the bad code.
        UserSession.pressPositive();
        scanner.onQRCodeRead("blx2200-ivu-aa-bb-cc-dd-ee-ff", null);

        // A valid code sends the scanner back to the list and finishes it.
        Intent back = shadowOf(scanner).getNextStartedActivity();
        assertTrue(scanner.isFinishing());
        // The list built from that intent opens the new system at once.
        ActivityController<SystemsListActivity> reopened = Robolectric.buildActivity(SystemsListActivity.class, back).setup();
        Intent control = shadowOf(reopened.get()).getNextStartedActivity();
        assertEquals(RemoteControlScreenActivity.class.getName(), control.getComponent().getClassName());
        // Recreating the list, as on rotation, does not open the system again.
        assertNull(shadowOf(reopened.recreate().get()).getNextStartedActivity()); // rotated: opened once
        BleSystem stored = SystemsListManager.getInstance().getDefaultSystem(app);
        // The address in the code, "aa-bb-cc-dd-ee-ff", is stored upper-cased with colons.
        assertEquals("AA:BB:CC:DD:EE:FF", stored.getMacAddress());
        assertEquals(stored.getId(), ((BleSystem) control.getSerializableExtra("system")).getId());
    }

    @Test
    public void addByMacAddressRefusesAMalformedOneAndADuplicate() throws Exception {
        SystemsListActivity list = logInAndLand();
        list.findViewById(R.id.add_vehicle_linear_layout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The manual entry is hidden until the QR image is long-pressed.
        View manual = dialog.findViewById(R.id.manual_mac_layout);
        assertEquals(View.GONE, manual.getVisibility());
        dialog.findViewById(R.id.scan_qr_code_imageview).performLongClick();
        assertEquals(View.VISIBLE, manual.getVisibility());

        EditText mac = dialog.findViewById(R.id.mac_address_edit_text);
        // 'G' is not a hex digit, so the address is refused with a toast, the field is cleared and
        // nothing is stored.
        mac.setText("AA:BB:CC:DD:EE:G1");
        dialog.findViewById(R.id.confirm_mac_address_button).performClick();
        assertEquals(app.getString(R.string.alert_mac_address_invalid_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("", mac.getText().toString());
        assertFalse(SystemsListManager.getInstance().hasSystemsInAccount(app));

        // A lower-case address is accepted, stored upper-cased, and the dialog closes.
        mac.setText("aa:bb:cc:dd:ee:01");
        dialog.findViewById(R.id.confirm_mac_address_button).performClick();
        assertFalse(dialog.isShowing());
        // The new system is opened from the list.
        Intent control = shadowOf(list).getNextStartedActivity();
        assertEquals("AA:BB:CC:DD:EE:01", ((BleSystem) control.getSerializableExtra("system")).getMacAddress());
        assertEquals(1, SystemsListManager.getInstance().getSystemsList(app).size());

        // The same address again: the duplicate alert stays on the list, nothing is opened.
        list.findViewById(R.id.add_vehicle_linear_layout).performClick();
        // A new dialog is opened for the second attempt.
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.scan_qr_code_imageview).performLongClick();
        ((EditText) dialog.findViewById(R.id.mac_address_edit_text)).setText("AA:BB:CC:DD:EE:01");
        dialog.findViewById(R.id.confirm_mac_address_button).performClick();
        // The duplicate alert's message view holds the already-stored text.
        TextView alert = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.error_add_system_already_stored_message), alert.getText().toString());
        assertNull(shadowOf(list).getNextStartedActivity());
        // The stored list still holds only one system.
        assertEquals(1, SystemsListManager.getInstance().getSystemsList(app).size());
    }

    @Test
    public void starMakesTheSystemTheOnlyDefault() throws Exception {
        logInAndLand();
        addSystems("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02");
        SystemsListActivity list = reopenList();
        ListView rows = list.findViewById(R.id.vehicles_list);

        // Starring row 1 makes its system the default.
        rows.getChildAt(1).findViewById(R.id.vehicle_favorite_icon).performClick();
        idle();

        assertEquals("AA:BB:CC:DD:EE:02", SystemsListManager.getInstance().getDefaultSystem(app).getMacAddress());
        List<BleSystem> stored = SystemsListManager.getInstance().getSystemsList(app);
        // The first system loses its default flag, so only one default remains.
        assertFalse(stored.get(0).isDefault());
        // Row 1 shows the full star and row 0 the empty one.
        assertEquals(R.drawable.ic_star_full, starOf(rows, 1));
        assertEquals(R.drawable.ic_star_empty, starOf(rows, 0));
    }

    @Test
    public void swipeDeleteConfirmRemovesTheSystem() throws Exception {
        logInAndLand();
        addSystems("AA:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE:02");
        SystemsListActivity list = reopenList();
        ListView rows = list.findViewById(R.id.vehicles_list);

        // Row 0's swipe layout opens to show its delete button.
        SwipeLayout row = rows.getChildAt(0).findViewById(R.id.system_swipe_layout);
        swipeLeft(row);
        assertEquals(SwipeLayout.Status.Open, row.getOpenStatus());
        row.findViewById(R.id.delete_system_button).performClick();
        // Confirming the dialog deletes the system.
        confirmDialog();

        List<BleSystem> stored = SystemsListManager.getInstance().getSystemsList(app);
        // Only the second system is left, both in storage and in the list.
        assertEquals(1, stored.size());
        assertEquals("AA:BB:CC:DD:EE:02", stored.get(0).getMacAddress());
        assertEquals(1, rows.getChildCount());
    }

    // Helpers

    /** Logs in through the welcome screen's login form, then starts the launcher. */
    private SystemsListActivity logInAndLand() {
        // Logs in, then follows the launcher's hand-over, which must lead to the list screen.
        UserSession.logIn(server);
        Intent listIntent = UserSession.handOver(UserSession.launcherHome());
        assertEquals(SystemsListActivity.class.getName(), listIntent.getComponent().getClassName());
        // Started-activity records are kept app-wide: forget any left.
        while (shadowOf(app).getNextStartedActivity() != null) {
            continue;
        }
        // The list is built from the hand-over intent.
        return Robolectric.buildActivity(SystemsListActivity.class, listIntent).setup().get();
    }

    /** Systems the user paired earlier, stored the way the add screens store them. */
    private void addSystems(String... macs) {
        // Each address becomes a stored BleSystem, in the given order.
        for (String mac : macs) {
            UserSession.addSystem(new BleSystem(mac));
        }
    }

    /** The list as the drawer's "cars" entry opens it. */
    private SystemsListActivity reopenList() {
        // A plain intent to the list screen; the looper is idled so rows are bound before the
        // caller reads them.
        SystemsListActivity list = Robolectric.buildActivity(SystemsListActivity.class,
                new Intent(app, SystemsListActivity.class)).setup().get();
        idle();
        return list;
    }

    /** A finger dragged from the row's right edge to its left edge. */
    private static void swipeLeft(View row) {
        // For a 200 px wide row, right is 190 and each of the ten moves goes 18 px left, ending at
        // x = 10.
        float right = row.getWidth() - 10;
        float y = row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The down, move and up events are 20 ms apart, so the up event comes at 220 ms.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        for (int step = 1; step <= 10; step++) {
            float x = right - step * (right - 10) / 10;
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 10, y, 0));
        // Idles for 1000 ms so the swipe finishes opening before its status is read.
        UserSession.idleFor(1000);
    }

    private static int starOf(ListView rows, int position) {
        ImageView star = rows.getChildAt(position).findViewById(R.id.vehicle_favorite_icon);
        // Gives the resource id the star's drawable was created from, which the test compares with
        // the star drawables.
        return shadowOf(star.getDrawable()).getCreatedFromResId();
    }
}
