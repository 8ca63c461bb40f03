/*
 * Presses the remote control buttons and feeds module events through a StandInModule connected by
 * the app's Bluetooth code, then checks both sides: the module's state and command log, and the
 * screen's texts, images, notifications and alerts. Most tests get the connected screen from
 * UserSession.connectedScreen. The others first build a system with auxes, a remote or installer
 * mode and connect it. idleFor advances time so that countdowns, answer delays and timeouts can
 * pass within a test.
 */
package app.com.lightwave.connected;

import static app.com.lightwave.connected.UserSession.alertShown;
import static app.com.lightwave.connected.UserSession.idle;
import static app.com.lightwave.connected.UserSession.idleFor;
import static app.com.lightwave.connected.UserSession.latestNotificationText;
import static app.com.lightwave.connected.UserSession.pressAlertButton;
import static app.com.lightwave.connected.UserSession.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.com.lightwave.connected.models.AuxConfiguration;
import app.com.lightwave.connected.models.BleRemote;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.other.Constants;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.utils.EngineRuntimeCountdownTimer;
import standin.StandInModule;
import standin.StandInServer;

/**
 * The remote commands (D1-D5) and the module's reports (E1-E2), pressed on the remote control
 * screen of a system whose module is the stand-in, connected through the app's own Bluetooth code.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteCommandJobsTest {

    private StandInServer server;
    private StandInModule module;

    @Before
    public void setUp() throws Exception {
        server = UserSession.freshSession();
        // Each test starts with a fresh server and a module at UserSession.MAC, the address every
        // system here is built on.
        module = UserSession.installModule(UserSession.MAC);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startAndStopTheEngineThenARunEndsWithItsNotifications() {
        RemoteControlScreenActivity screen = UserSession.connectedScreen(server, module);
        View start = screen.findViewById(R.id.start_engine_button);
        TextView timer = screen.findViewById(R.id.timer_status_textview);

        start.performClick();
        idle();
        assertTrue(module.isEngineRunning());
        // Matches 10:00 or 09:50 to 09:59, which allows a few seconds between the start and the
        // read.
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("(10:00|09:5\\d)"));
        screen.findViewById(R.id.stop_engine_button).performClick();
        idle();
        assertFalse(module.isEngineRunning());
        // Stopping the engine must also stop the countdown.
        assertFalse(EngineRuntimeCountdownTimer.getInstance().isTimerActive());

        // A 90 s run, with the link's latency; the countdown asks the time left at one minute.
        module.setRuntimeSeconds(90);
        // Each answer from the module is delayed by 100 ms.
        module.setAnswerDelayMs(100);
        start.performClick();
        idleFor(1000);
        // Idles in half-second steps until the countdown shows at most 61 s left; from a 90 s run
        // that is about 29 s of idling.
        while (EngineRuntimeCountdownTimer.getInstance().getRemainingTime() > 61) {
            idleFor(500);
        }
        // A slow link: the time left comes back after the countdown's next tick.
        module.setAnswerDelayMs(1100);
        // Three seconds gives the delayed reply time to arrive, and both the notification and the
        // warning image must then reflect it.
        idleFor(3000);
        assertEquals(string(R.string.alert_runtime_one_minute_left), latestNotificationText());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.warning_image_view).getVisibility());

        // Another 61 s takes the run past its end: the module stops the engine, the expired
        // notification is posted and the timer reads 00:00.
        idleFor(61_000);
        assertFalse(module.isEngineRunning());
        assertEquals(string(R.string.alert_runtime_expired), latestNotificationText());
        assertEquals("00:00", timer.getText().toString());
    }

    @Test
    public void lockUnlockAuxTrunkAndTheStatusQuery() {
        UserSession.logIn(server);
        BleSystem system = new BleSystem(UserSession.MAC);
        system.setAuxConfiguration(aux(0, "trunk", "TrunkRelease"));
        system.setAuxConfiguration(aux(1, "aux1", "Aux1Activate"));
        UserSession.addSystem(system);
        // 41 °F is what the module reports to the status query made on connection.
        module.setTemperatureFahrenheit(41);
        RemoteControlScreenActivity screen = UserSession.connect();

        // The status query made on connection: battery voltage and temperature.
        assertEquals("12.0", ((TextView) screen.findViewById(R.id.voltage_text_view)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.temperature_text_view)).getText().toString().contains("41"));

        TextView doors = screen.findViewById(R.id.doors_status_textview);
        screen.findViewById(R.id.lock_doors_button).performClick();
        idle();
        assertTrue(module.areDoorsLocked());
        assertEquals(string(R.string.doors_lock_text_view), doors.getText().toString());
        screen.findViewById(R.id.unlock_doors_button).performClick();
        idle();
        assertFalse(module.areDoorsLocked());
        assertEquals(string(R.string.doors_unlock_text_view), doors.getText().toString());

        // Both aux buttons are pressed before any idle, so both commands must go out back to back;
        // containsAll accepts the two codes in any order.
        screen.findViewById(R.id.first_aux_button).performClick();
        screen.findViewById(R.id.second_aux_button).performClick();
        idle();
        assertTrue(module.getCommands().containsAll(Arrays.asList(0x18, 0x14)));
    }

    @Test
    public void noAnswerFromTheModuleGivesOutOfRange() {
        UserSession.logIn(server);
        BleSystem system = new BleSystem(UserSession.MAC);
        system.addBleRemote(new BleRemote(UserSession.REMOTE));
        UserSession.addSystem(system);
        module.learnRemote(UserSession.REMOTE);
        RemoteControlScreenActivity screen = UserSession.connect();

        // The silent module answers nothing, so the lock goes unanswered through the 6 s idled
        // below.
        module.setSilent(true);
        screen.findViewById(R.id.lock_doors_button).performClick();
        idleFor(6_000);
        assertTrue(alertShown(screen, "out_of_range"));
        assertFalse(module.areDoorsLocked());

        // Retry: the status query goes out again and is answered.
        module.setSilent(false);
        // The command count taken before the retry marks where the retry's first command lands in
        // the module's log.
        int queries = module.getCommands().size();
        pressAlertButton(R.id.alert_button_image_top);
        // get throws if the retry sent nothing; otherwise the retry's first command must be 0x04.
        assertEquals(Integer.valueOf(0x04), module.getCommands().get(queries));
    }

    @Test
    public void aFailureOffersRetryAndTheDiagnosticSteps() {
        RemoteControlScreenActivity screen = UserSession.connectedScreen(server, module);
        // Only the next command fails, so the lock is the command that is refused.
        module.failNextCommand();
        screen.findViewById(R.id.lock_doors_button).performClick();
        idle();
        assertTrue(alertShown(screen, "unable_communicate"));

        // The middle button leads into the diagnostic steps, and each step's image button moves on
        // to the next, five in all.
        pressAlertButton(R.id.alert_button_middle);
        for (int step = 1; step <= 5; step++) {
            assertTrue("step " + step, alertShown(screen, "diagnostic_step" + step));
            pressAlertButton(R.id.alert_button_image);
        }
    }

    @Test
    public void alarmShutdownAndStartFailedCodesGiveTheirNotificationAndImage() {
        RemoteControlScreenActivity screen = UserSession.connectedScreen(server, module);
        ImageView error = screen.findViewById(R.id.error_image_view);
        ImageView warning = screen.findViewById(R.id.warning_image_view);

        module.alarm(2);
        idle();
        // The alarm code selects both the notification text from Constants.AlarmStrings and the
        // error image drawable with the same number.
        assertEquals(string(Constants.AlarmStrings.get(2)), latestNotificationText());
        assertEquals(R.drawable.alarm_2_e,
                shadowOf(error.getDrawable()).getCreatedFromResId());

        // The engine is started first, so the shutdown below has a run to end and the countdown
        // can be checked as stopped.
        screen.findViewById(R.id.start_engine_button).performClick();
        idle();
        module.shutdown(4);
        idle();
        assertEquals(string(Constants.ShutdownStrings.get(4)), latestNotificationText());
        assertEquals(R.drawable.shutdown_4_e,
                shadowOf(warning.getDrawable()).getCreatedFromResId());
        assertFalse(EngineRuntimeCountdownTimer.getInstance().isTimerActive());

        // The next start fails with code 6, so the engine stays off and the start-failed text and
        // image for code 6 are shown.
        module.failNextStart(6);
        screen.findViewById(R.id.start_engine_button).performClick();
        idle();
        assertFalse(module.isEngineRunning());
        assertEquals(string(Constants.StartFailedStrings.get(6)), latestNotificationText());
        assertEquals(R.drawable.start_failed_6_e,
                shadowOf(warning.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theInstallerModeCountdownShows() {
        UserSession.logIn(server);
        BleSystem system = new BleSystem(UserSession.MAC);
        // In installer mode the screen shows its own countdown once it is connected.
        system.setCurrentMode(BleSystem.SYSTEM_MODES.INSTALLER);
        UserSession.addSystem(system);
        RemoteControlScreenActivity screen = UserSession.connect();

        TextView countdown = screen.findViewById(R.id.installer_mode_timer);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        String before = countdown.getText().toString();
        idleFor(61_000);
        // After 61 s the shown text must differ, which proves the countdown is ticking and not
        // fixed.
        assertFalse(before.equals(countdown.getText().toString()));
    }

    private static AuxConfiguration aux(int position, String name, String command) {
        // Builds an aux at the given position, with name and label set to the same value and the
        // given command string.
        AuxConfiguration aux = new AuxConfiguration(position);
        aux.setAuxName(name);
        aux.setAuxLabel(name);
        aux.setAuxCommand(command);
        return aux;
    }
}
