/*
 * Robolectric tests of VehicleCommandManager's wire format. They check that request frames are
 * built and checksummed, and that protocol codes from the config packet map back to the same code.
 * They also check that answers are applied to VehicleStatusManager, AlarmStatusManager and the
 * connected BleSystem, and that an unanswered command times out. Results arrive through the
 * manager's observer as Pair notifications collected in results, and main-looper tasks are run by
 * hand with idle and idleFor before each check.
 */
package app.com.lightwave.connected.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.models.VehicleCommand.CommandsTypes;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;

/**
 * The frame rules the remote commands rest on: request framing and checksum, the protocol code
 * round trip with the config packet, and how answers are parsed, ignored or timed out.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleCommandManagerTest {

    /**
     * Commands reported by the manager, in order. Only the second element of a Pair is kept; other
     * notification data is ignored.
     */
    private final List<VehicleCommand> results = new ArrayList<>();
    private VehicleCommandManager manager;

    @Before
    public void setUp() {
        // Four singletons are cleared before the manager is created, so the queue, status, alarm
        // and system all start empty and the observer below joins a new manager.
        SmartControlBluetoothManager.setInstance(null);
        VehicleCommandManager.setInstance(null);
        VehicleStatusManager.setInstance(null);
        AlarmStatusManager.setInstance(null);
        manager = VehicleCommandManager.getInstance();
        manager.addObserver((observable, data) -> {
            if (data instanceof Pair) {
                results.add((VehicleCommand) ((Pair<?, ?>) data).second);
            }
        });
    }

    @Test
    public void requestFramesCarryLengthUserProtocolPayloadAndXorChecksum() {
        // A frame with a user id and no payload is 8 bytes long: start byte 0xA5, the length,
        // three id bytes, the code, the protocol, then the checksum. The checksum 0x0F is the XOR
        // of the seven bytes before it: A5^08=AD, ^12=BF, ^34=8B, ^56=DD, ^10=CD, ^C2=0F.
        byte[] start = VehicleCommandManager.buildRequestFrame(new byte[]{0x12, 0x34, 0x56}, 0x10, (byte) 0xC2, null);
        assertArrayEquals(bytes(0xA5, 0x08, 0x12, 0x34, 0x56, 0x10, 0xC2, 0x0F), start);

        // With no user id, three bytes are still counted, as the length shows: 1 + 1 + 3 + 1 + 1 +
        // 5 payload + 1 checksum = 13.
        byte[] frame = VehicleCommandManager.buildRequestFrame(null, VehicleCommandManager.getCommandCode(CommandsTypes.IO),
                VehicleCommandManager.PROTOCOL_NONE, new byte[]{1, 2, 3, 0x12, 0x34});
        assertEquals(13, frame[1]);
        // checksum(frame, 12) covers the first twelve bytes, so it must equal the last one.
        assertEquals(VehicleCommandManager.checksum(frame, 12), frame[12]);
        // Code 0x26 maps to ERASE_USER_ID. OUT_OF_RANGE has no wire code and gives -1.
        assertEquals(CommandsTypes.ERASE_USER_ID, VehicleCommandManager.getCommandType(0x26));
        assertEquals(-1, VehicleCommandManager.getCommandCode(CommandsTypes.OUT_OF_RANGE));
    }

    @Test
    public void theProtocolOfTheConfigPacketIsSentBackUnchanged() {
        // Every code listed must survive the round trip from packet byte 9, to the manufacturer,
        // and back to the same byte.
        String[] codes = {"00", "01", "02", "03", "A0", "A1", "A2", "A3", "B0", "B1", "C0", "C1", "C2", "C3",
                "D0", "D1", "D2", "D3", "D4", "D5", "E0", "E1"};
        for (String code : codes) {
            BleSystem system = new BleSystem("C0:FF:EE:00:00:01");
            byte[] packet = new byte[16];
            packet[9] = (byte) Integer.parseInt(code, 16);
            system.initCommunicationProtocol(packet);
            // The code string is the failure message, naming the code that did not come back.
            assertEquals(code, packet[9], VehicleCommandManager.findProtocolCode(system.getManufacturer()));
        }
        // With no manufacturer, the lookup falls back to PROTOCOL_NONE.
        assertEquals(VehicleCommandManager.PROTOCOL_NONE, VehicleCommandManager.findProtocolCode(null));
    }

    @Test
    public void answersAreAppliedOnlyWithAGoodChecksum() {
        BleSystem system = new BleSystem("C0:FF:EE:00:00:01");
        // The answers below update this system, so it must be set before they arrive.
        SmartControlBluetoothManager.getInstance().setSystem(system);

        // An unsolicited lock answer with its status block (doors locked, alarm 3 reported).
        byte[] lock = answer(VehicleCommandManager.ANSWER_SUCCESS, 0x12, 0x00, 0x80, 0x00, 0x83, 0x00, 0x00);
        // Flipping the lowest bit of the checksum must make the whole frame be dropped: no status
        // change and no reported result.
        lock[lock.length - 1] ^= 0x01;
        manager.onResponseReceived(lock);
        // The effects are checked only after the main-looper tasks queued so far have run.
        idle();
        assertFalse(VehicleStatusManager.getInstance().areDoorsLocked());
        assertTrue(results.isEmpty());

        // Restoring the bit makes the same frame valid. Even though no command was sent, the lock
        // answer is applied and reported as a DOOR_LOCK success.
        lock[lock.length - 1] ^= 0x01;
        manager.onResponseReceived(lock);
        idle();
        assertTrue(VehicleStatusManager.getInstance().areDoorsLocked());
        assertTrue(AlarmStatusManager.getInstance().isAlarmTriggered());
        assertEquals(3, AlarmStatusManager.getInstance().getAlarmCode());
        assertEquals(CommandsTypes.DOOR_LOCK, results.get(0).getType());
        assertEquals(VehicleCommand.Status.SUCCESS, results.get(0).getStatus());

        // Runtime, then a learned remote's MAC, which joins the connected system.
        manager.onResponseReceived(answer(VehicleCommandManager.ANSWER_SUCCESS, 0x1A, 0x02, 0x58));
        // The answer above carries runtime 0x0258 = 512 + 88 = 600. This one carries six MAC
        // bytes, read back as colon-separated upper-case hex and added as the system's first
        // remote.
        manager.onResponseReceived(answer(VehicleCommandManager.ANSWER_SUCCESS, 0x23, 0xC0, 0xFF, 0xEE, 0x00, 0x00, 0xA1));
        idle();
        assertEquals(600, VehicleStatusManager.getInstance().getRuntime());
        assertEquals("C0:FF:EE:00:00:A1", system.getBleRemotes().get(0).getMacAddress());
    }

    @Test
    public void aCommandNobodyAnswersFailsAsOutOfRange() {
        // Nothing answers this unlock, so the link timeout is the only way it can end.
        manager.pushCommand(null, new VehicleCommand(CommandsTypes.DOOR_UNLOCK), VehicleCommandManager.COMMAND_CHARACTERISTIC_UUID);
        // Time is advanced in two steps around LINK_TIMEOUT_MS. At 100 ms short of it nothing is
        // reported; at 100 ms past it the failure has arrived, which pins the timeout inside that
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VehicleCommandManager.LINK_TIMEOUT_MS - 100));
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The timeout is reported as an OUT_OF_RANGE command with FAILED status, not as the
        // unlock, and the queue is left empty.
        assertEquals(CommandsTypes.OUT_OF_RANGE, results.get(0).getType());
        assertEquals(VehicleCommand.Status.FAILED, results.get(0).getStatus());
        assertTrue(manager.isQueueEmpty());
    }

    /**
     * Builds an answer frame with a valid checksum appended after the values. For example, three
     * values give a four-byte frame whose last byte is checksum(frame, 3).
     */
    private static byte[] answer(int... values) {
        byte[] frame = new byte[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
        }
        frame[values.length] = VehicleCommandManager.checksum(frame, values.length);
        return frame;
    }

    /**
     * Casts each int to a byte so frames can be written as 0xA5 and so on; values above 0x7F
     * become negative bytes, as the frame holds them.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * Runs the main-looper tasks already due without moving the clock, so it never triggers a
     * delayed timeout.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
