/*
 * Robolectric tests that feed raw status, runtime, battery, temperature and alarm bytes to
 * VehicleStatusManager and AlarmStatusManager and check the decoded values. Each test starts from
 * freshly reset singletons. Temperature is read against the BleSystem held by
 * SmartControlBluetoothManager. The alarm test also checks the notification that appears through
 * the shadow NotificationManager.
 */
package app.com.lightwave.connected.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.com.lightwave.connected.SmartControlApplication;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.other.Constants;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;

/**
 * How the module's status bytes are read (VehicleStatusManager, AlarmStatusManager) and what an
 * alarm gives when the system has no starter protocol yet.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusParsingTest {

    private VehicleStatusManager status;

    @Before
    public void setUp() {
        // The singletons are cleared before status is fetched, so each test gets a new
        // VehicleStatusManager with no flags or observers left from an earlier test; the Bluetooth
        // manager is cleared too because later tests put a BleSystem in it.
        SmartControlBluetoothManager.setInstance(null);
        VehicleStatusManager.setInstance(null);
        AlarmStatusManager.setInstance(null);
        status = VehicleStatusManager.getInstance();
    }

    @Test
    public void statusBitsRuntimeAndBatteryBands() {
        // Three status bytes go in at once, and the asserts below are the exact flag set these
        // values must decode to. Set and clear flags are mixed, so a shifted mask or swapped byte
        // fails.
        status.updateStatus((byte) 0x40, (byte) 0x86, (byte) 0x41);
        assertFalse(status.isPassiveActivated());
        assertTrue(status.isIgnitionLockActivated());
        assertTrue(status.areDoorsLocked() && status.isEngineOn() && status.isRemoteStarted());
        assertFalse(status.areDoorsOpened() || status.isValetActivated());
        assertTrue(status.isUnableToStart() && status.isTurboActivated());

        // Runtime is two bytes, high first: 0x01 * 256 + 0xF4 = 256 + 244 = 500.
        status.updateRuntime((byte) 0x01, (byte) 0xF4);
        assertEquals(500, status.getRuntime());

        // Each pair is a raw battery byte and ten times the expected volts, placed on both sides
        // of band edges: 90 gives 5.0 V but 91 gives 5.5 V, and 195 gives 10.5 V but 196 gives
        // 11.0 V.
        int[][] bands = {{90, 50}, {91, 55}, {195, 105}, {196, 110}, {220, 120}, {245, 130}, {246, 10000}};
        for (int[] band : bands) {
            status.updateBatteryVoltage((byte) band[0]);
            // The raw value is the failure message, so a failing band names itself.
            assertEquals("raw " + band[0], band[1] / 10.0, status.getBatteryVoltage(), 0.001);
        }
    }

    @Test
    public void temperatureFollowsTheCalibrationOfTheConfigPacket() {
        BleSystem system = new BleSystem("C0:FF:EE:00:00:01");
        byte[] packet = new byte[16];
        // Bytes 12 and 13 of the 16-byte config packet set the calibration; every other byte stays
        // zero.
        packet[12] = 0x40;
        packet[13] = (byte) 0xA0;
        system.initTemperatureThreshold(packet);
        // The conversion uses the system set here, so it must be in place before updateTemperature
        // is called.
        SmartControlBluetoothManager.getInstance().setSystem(system);

        // A reading of byte 12 plus 512 must give 30, and byte 13 plus 512 must give 90, so the
        // two packet bytes anchor those two temperatures.
        status.updateTemperature(0x40 + 512);
        assertEquals(30, status.getTemperature());
        status.updateTemperature(0xA0 + 512);
        assertEquals(90, status.getTemperature());
    }

    @Test
    public void anAlarmIsReadFromItsByteAndNotifiedWithoutAProtocol() {
        // The application context is registered as an alarm observer, so the alarm reaches the app
        // and the notification check below has something to find.
        AlarmStatusManager.getInstance().addObserver(SmartControlApplication.getContext());
        // A fresh BleSystem has no starter protocol set from a config packet, which is the case
        // this test covers.
        SmartControlBluetoothManager.getInstance().setSystem(new BleSystem("C0:FF:EE:00:00:01"));

        // One byte carries both facts: 0x85 must read as triggered with code 5, and code 5 also
        // selects the notification text.
        AlarmStatusManager.getInstance().updateStatus((byte) 0x85);
        assertTrue(AlarmStatusManager.getInstance().isAlarmTriggered());
        assertEquals(5, AlarmStatusManager.getInstance().getAlarmCode());

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) takes the first posted notification; if none was posted the test fails with an
        // index exception rather than a mismatch.
        Notification alarm = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(RuntimeEnvironment.getApplication().getString(Constants.AlarmStrings.get(5)),
                alarm.extras.getString(Notification.EXTRA_TEXT));
    }
}
