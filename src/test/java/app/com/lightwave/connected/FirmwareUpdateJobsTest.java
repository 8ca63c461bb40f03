/*
 * Drives both firmware updates end to end on SoftwareUpdateActivity. softwareUpdateScreen logs in,
 * connects through the launcher's remote screen, opens the vehicle settings and taps the header to
 * reach the update screen, whose button names HHU when the system has a remote and IVU when it has
 * none. Each test then taps that button and waits, through dialogWithText, for the closing dialog
 * before it checks what StandInBootloader received. setUp gives every test a fresh server and a
 * module at ANTENNA, and tearDown stops the server.
 */
package app.com.lightwave.connected;

import static app.com.lightwave.connected.UserSession.idle;
import static app.com.lightwave.connected.UserSession.text;
import static app.com.lightwave.connected.UserSession.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import app.com.lightwave.connected.models.BleRemote;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.ui.activity.CarControlActivity;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.ui.activity.SoftwareUpdateActivity;
import standin.StandInBootloader;
import standin.StandInModule;
import standin.StandInServer;

/**
 * Firmware update (G1), reached by five taps on the software-update header of the vehicle
 * settings: the HHU's BLE image over OAD and the IVU's PIC image through the UART bridge, against
 * the stand-in module and its bootloader.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateJobsTest {

    /**
     * The module's address: every system built here uses it, and the IVU bootloader is installed
     * on it.
     */
    private static final String ANTENNA = "C0:FF:EE:00:10:01";
    /**
     * The remote's address, learned by the module and added to the system only in the HHU test.
     */
    private static final String REMOTE = "C0:FF:EE:00:10:02";

    private StandInServer server;
    private StandInModule module;

    @Before
    public void setUp() throws Exception {
        server = UserSession.freshSession();
        module = UserSession.installModule(ANTENNA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void hhuImageGoesOverOadAndTheRemoteComesBackOnIt() throws Exception {
        module.learnRemote(REMOTE);
        // Installing on REMOTE makes the bootloader answer for the remote, so the HHU image is
        // what it receives.
        StandInBootloader hhu = StandInBootloader.install(module, REMOTE);
        Activity screen = softwareUpdateScreen(REMOTE);
        assertEquals(screen.getString(R.string.update_txt, "HHU"), text(screen, R.id.btnUpdate));

        screen.findViewById(R.id.btnUpdate).performClick();
        // The module restarts on its new image and the app connects to it again.
        waitFor(() -> dialogWithText(screen.getString(R.string.ble_update_completed_alert_text)));
        String finished = screen.getString(R.string.ble_update_finished_alert_text, "HHU");
        // The finished text may sit in any shown dialog, not only the latest, so all shown dialogs
        // are searched for the view.
        assertTrue(ShadowDialog.getShownDialogs().stream().map(d -> d.findViewById(R.id.updateFinishedTextView))
                .anyMatch(view -> view != null && finished.contentEquals(((TextView) view).getText())));
        // The progress bar's range as the update screen set it for this image.
        assertEquals(16, ((ProgressBar) screen.findViewById(R.id.software_update_progressBar)).getMax());
        // The file the app stored under its files directory is compared byte for byte with what
        // the bootloader received, so no byte was dropped, reordered or added.
        byte[] sent = Files.readAllBytes(new File(screen.getFilesDir(), "LWT_OTA/LWT_HHU_V1_BLE_OTA.bin").toPath());
        assertArrayEquals(sent, hhu.getReceivedImage());
        // After the update the bootloader reports slot B as running and two restarts.
        assertEquals('B', hhu.getRunningImage());
        assertEquals(2, hhu.getRestarts());
    }

    @Test
    public void ivuPicImageGoesThroughTheUartBridge() throws Exception {
        // Installing on ANTENNA makes the bootloader answer at the module's own address, which is
        // where the IVU update goes when the system has no remote.
        StandInBootloader ivu = StandInBootloader.install(module, ANTENNA);
        Activity screen = softwareUpdateScreen(null);
        assertEquals(screen.getString(R.string.update_txt, "IVU"), text(screen, R.id.btnUpdate));

        screen.findViewById(R.id.btnUpdate).performClick();
        waitFor(() -> dialogWithText(screen.getString(R.string.pic_update_finished_alert_text)));
        // Programming alone does not pass the test: the PIC must also have been reset.
        assertTrue(ivu.isPicProgrammed());
        assertTrue(ivu.wasPicReset());
        // Words read back at three PIC addresses must hold these exact values.
        assertEquals(0x2A00, ivu.readPicWord(0x200));
        assertEquals(0x3401, ivu.readPicWord(0x201));
        assertEquals(0x3FFF, ivu.readPicWord(0x240));
    }

    @Test
    public void ivuPicUploadWhoseBlocksTheLinkRefusesEndsInAnUploadError() throws Exception {
        StandInBootloader ivu = StandInBootloader.install(module, ANTENNA);
        // From here on the bootloader erases but refuses every later write, so the first block
        // gets no answer.
        ivu.refuseWritesAfterErase();
        Activity screen = softwareUpdateScreen(null);

        screen.findViewById(R.id.btnUpdate).performClick();
        // Waits until the description shows the PIC image line, so the sleep below starts only
        // once the upload is under way.
        waitFor(() -> "pic image: 1.0".equals(text(screen, R.id.progressDescription_textView)));
        // The first block is refused; no answer comes within the 20 s the upload waits for one.
        Thread.sleep(20000);
        // The sleep above is real time, not looper idling, so this test takes at least 20 s;
        // afterwards the error text must appear and nothing may be programmed.
        waitFor(() -> "upload error!".equals(text(screen, R.id.progressDescription_textView)));
        assertFalse(ivu.isPicProgrammed());
    }

    @Test
    public void withNoModuleConnectedNoUpdateIsOffered() {
        UserSession.logIn(server);
        BleSystem system = UserSession.addSystem(new BleSystem(ANTENNA));
        // The system goes to the update screen directly, without a visit to the remote screen, so
        // the app has no connection to the module installed in setUp.
        Intent update = new Intent(RuntimeEnvironment.getApplication(), SoftwareUpdateActivity.class).putExtra("system", system);
        Robolectric.buildActivity(SoftwareUpdateActivity.class, update).setup().visible();
        idle();
        // The latest alert dialog's title must be the OTA-unavailable title, and no update button
        // is pressed.
        assertEquals(UserSession.string(R.string.alert_ota_unavailable_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** Logged in, connected from the remote screen, then five taps on the settings' header. */
    private Activity softwareUpdateScreen(String remoteMac) {
        UserSession.logIn(server);
        BleSystem system = new BleSystem(ANTENNA);
        // A remote is added only when one is given, and that decides whether the update targets
        // the HHU or the IVU.
        if (remoteMac != null) {
            system.addBleRemote(new BleRemote(remoteMac));
        }
        UserSession.addSystem(system);
        ActivityController<RemoteControlScreenActivity> home = UserSession.openFromLauncher();
        // Blocks until the Bluetooth manager has a current remote, so the update screen starts on
        // a live connection.
        waitFor(() -> SmartControlBluetoothManager.getInstance().getCurrentRemote() != null);
        // The home screen is moved out of the foreground, as when the user leaves it, before the
        // settings open.
        home.pause().stop();

        Intent settings = new Intent(RuntimeEnvironment.getApplication(), CarControlActivity.class).putExtra("system", system);
        Activity carControl = Robolectric.buildActivity(CarControlActivity.class, settings).setup().get();
        UserSession.tapFiveTimes(carControl.findViewById(R.id.software_update_header_row));
        // The next activity started for a result must be SoftwareUpdateActivity, and its intent is
        // used to build the screen.
        Intent update = shadowOf(carControl).getNextStartedActivityForResult().intent;
        assertEquals(SoftwareUpdateActivity.class.getName(), update.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SoftwareUpdateActivity.class, update).setup().visible().get();
        // Idling lets the screen's posted work run before the test reads the button text.
        idle();
        return screen;
    }

    /**
     * Returns the latest alert dialog when it is showing and its text equals message, and null
     * otherwise, so it can serve as a waitFor condition.
     */
    private static AlertDialog dialogWithText(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView text = dialog.findViewById(R.id.updateFinishedTextView);
        // Update dialogs with their own layout hold the text in updateFinishedTextView, and plain
        // alerts fall back to the dialog's message.
        CharSequence shown = text != null ? text.getText() : shadowOf(dialog).getMessage();
        // contentEquals compares characters, so a styled CharSequence still matches, while a shown
        // "done" checked against "done!" gives null.
        return shown != null && message.contentEquals(shown) ? dialog : null;
    }
}
