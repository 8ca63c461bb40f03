package app.com.lightwave.connected.utils;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.VisibleForTesting;
import android.util.Log;
import android.util.Pair;

import app.com.lightwave.connected.SmartControlApplication;
import app.com.lightwave.connected.models.BleRemote;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.models.VehicleCommand.CommandsTypes;
import app.com.lightwave.connected.models.VehicleCommand.Status;
import app.com.lightwave.connected.models.protocols.AntennaProtocol;
import app.com.lightwave.connected.models.protocols.PosseProtocol;
import app.com.lightwave.connected.other.ResponseAppendedData;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.VehicleCommandButton;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Observable;
import java.util.UUID;

/**
 * The engine every remote command goes through: a FIFO queue of VehicleCommands written one at a
 * time to the module over Bluetooth LE (through SmartControlBluetoothManager's GATT client), whose
 * answers come back as notifications (SmartControlBluetoothManager.onCharacteristicChanged calls
 * onResponseReceived). Observers get a {@code Pair<VehicleCommandButton, VehicleCommand>} when a
 * command is ACCEPTED (engine start/stop only), SUCCESS or FAILED, and a ResponseAppendedData for
 * the remote battery level.
 *
 * <pre>
 * ======================================== FRAME LAYOUT ========================================
 * Both characteristics of service 0bd51666-e7cb-469b-8e4d-...: COMMAND_CHARACTERISTIC_UUID (e7add780-...,
 * vehicle commands) and CONFIG_CHARACTERISTIC_UUID (e8add780-..., module configuration). A request is
 * written to the characteristic the caller names; the module answers with a notification (on either
 * one). All multi-byte numbers are big-endian (most significant byte first).
 *
 * REQUEST (app -> module), 8 bytes + payload:
 *   [0]      0xA5                   FRAME_START
 *   [1]      total frame length     (header + payload + checksum)
 *   [2..4]   user id, 3 bytes       initCommandsFrame(remote.getRemoteId()), the id the app derives from
 *                                   the account at the config read; the current remote's id when not set
 *   [5]      command code           table below
 *   [6]      starter protocol code  initProtocolFrame: the code the config packet reports in its byte 9
 *                                   (BleSystem.initCommunicationProtocol): 00-03, A0-A3, B0-B1, C0-C3,
 *                                   D0-D5, E0-E1; 0xFF = no protocol (the default)
 *   [7..n-2] payload                per command, below
 *   [n-1]    checksum               XOR of bytes 0 to n-2
 *
 * Command codes (VehicleCommand.CommandsTypes):
 *   0x01 REMOTE_BATTERY_LEVEL  0x02 REMOTE_FIND_ME  0x03 QUERY  0x04 SPECIAL_QUERY
 *   0x10 START_ENGINE  0x11 STOP_ENGINE  0x12 DOOR_LOCK  0x13 DOOR_UNLOCK  0x14 Aux1Activate
 *   0x15 Aux2Activate  0x16 Aux3Activate  0x17 Aux4Activate  0x18 TrunkRelease  0x19 FindCar
 *   0x1A REMAINING_TIME  0x1B SHOCK_SENSOR  0x1C IO
 *   0x20 SET_PROTOCOL  0x21 PGM_ON  0x22 PGM_OFF  0x23 GET_HHU_ID  0x24 RESET_SYSTEM
 *   0x25 ERASE_HHU_ID  0x26 ERASE_USER_ID
 *   (OUT_OF_RANGE and SECURITY are never sent: OUT_OF_RANGE is made here when nothing answers,
 *   SECURITY is an answer status.)
 * Request payloads (empty for every other command):
 *   SHOCK_SENSOR  [level 0-10]                                   (initShockSensorCommand)
 *   IO            [input function, input sub-function, output function, value hi, value lo]
 *                                                                (initInputOutputCommand)
 *   SET_PROTOCOL  none: the protocol is header byte 6 (0xFF resets the module to the default)
 *
 * ANSWER (module -> app), 3 bytes + payload:
 *   [0]      status   0x01 ACCEPTED  the command is under way, the final answer follows
 *                     0x02 SUCCESS
 *                     0x03 FAILED
 *                     0x04 SECURITY  refused: vehicle in ignition or armed; payload [security byte]:
 *                                    bit 7 ignition, bit 6 armed (SecurityStatusManager)
 *                     0x05 EVENT     unsolicited report; byte 1 is 0x00, payload [STATUS BLOCK]
 *   [1]      command code of the request answered
 *   [2..n-2] payload: the command's own fields (below), then optionally a STATUS BLOCK
 *   [n-1]    checksum XOR of bytes 0 to n-2 (a frame whose checksum is wrong is ignored)
 * Command fields of a SUCCESS payload (none for other commands, and for ACCEPTED and FAILED):
 *   START_ENGINE          [runtime hi, runtime lo]  seconds of runtime (VehicleStatusManager.updateRuntime;
 *                                                   SmartControlApplication starts its countdown with it)
 *   REMAINING_TIME        [runtime hi, runtime lo]  seconds left; 0 when the engine is off (a FAILED answer
 *                                                   makes the remote screen ask again every 500 ms)
 *   SPECIAL_QUERY         [temp hi, temp lo, battery]  temp: raw temperature reading (0 to 1023), on the
 *                                                   scale of the config packet's bytes 12-13 (+512), converted with the
 *                                                   system's calibration (VehicleStatusManager.updateTemperature,
 *                                                   then TemperatureManager); battery: raw byte for
 *                                                   VehicleStatusManager.updateBatteryVoltage (e.g. 220 = 12.0 V)
 *   GET_HHU_ID            [6 bytes MAC]  of the remote just learned (sent while in PGM mode, also on its own):
 *                                        added to SmartControlBluetoothManager.getCurrentSystem() and saved
 *   ERASE_HHU_ID          none: the current system's remotes are cleared and it is saved
 *   REMOTE_BATTERY_LEVEL  [level hi, level lo]  the whole answer frame goes to observers as
 *                                        ResponseAppendedData: data[1] == 0x01, level in data[2..3], length 5
 *                                        (decodeRemoteBatteryLevel; low below 445, or below 67 with a divider);
 *                                        only when it answers the queued REMOTE_BATTERY_LEVEL
 * STATUS BLOCK, 6 bytes, optional after the command fields of SUCCESS and FAILED answers, and in EVENTs:
 *   [0] status byte 1  bit 7 passive, bit 6 ignition lock               \
 *   [1] status byte 2  doors locked, opened, trunk, hood, ignition,      } VehicleStatusManager.updateStatus
 *                      engine, remote started, valet (bits 7 to 0)      /
 *   [2] status byte 3  panic, unable to start, siren, shock sensor, auto door, timer, cold start, turbo
 *   [3] alarm          bit 7 set = alarm triggered now, low nibble = alarm code (AlarmStatusManager)
 *   [4] shutdown       bit 7 set = shutdown reported now, low nibble = code (ShutdownStatusManager)
 *   [5] start failed   bit 7 set = start failure reported now, low nibble = code (StartFailedStatusManager)
 *   Bytes 3 to 5 reach their manager only when bit 7 is set; codes 0-15 key Constants' tables.
 * Example: START_ENGINE with user id 12 34 56 and protocol C2:  A5 08 12 34 56 10 C2 0F
 *          answers  01 10 11  (ACCEPTED)  then  02 10 02 58 [status block] chk  (SUCCESS, 600 s)
 *
 * CONFIG PACKET (what reading CONFIG_CHARACTERISTIC_UUID returns; SmartControlBluetoothManager parses
 * it at connection, it is not a frame), at least 16 bytes: [4..5] remote battery level (bit 7 of
 * byte 4 set = no voltage divider), [9] starter protocol code (as header byte 6 above), [11] supported
 * protocols bits, [12] and [13] raw temperature readings at 30 and 90 degrees F, minus 512, [14] and
 * [15] version major and minor. The user id is the last six hex digits of the account id.
 *
 * QUEUE AND TIME-OUTS. Commands are sent one at a time, in order. A command waits for the link (a
 * GATT client, a remote whose config was read, the characteristic) up to LINK_TIMEOUT_MS (20 s), then
 * for an answer ANSWER_TIMEOUT_MS (5 s) after the write; when nothing answers it fails as OUT_OF_RANGE (a new
 * VehicleCommand of that type, FAILED, paired with the button), unless the app closed the link meanwhile
 * (onLinkClosed: it ends with no result). After ACCEPTED the final answer may
 * take COMPLETION_TIMEOUT_MS (30 s), after which the command itself is FAILED. A SECURITY answer ends the
 * command with a VehicleCommand SECURITY, status SUCCESS (what StarterModelSelectionActivity and
 * RemoteControlScreenActivity expect). An answer that does not match the command in flight is
 * unsolicited: its data is applied, and a SUCCESS is reported as Pair(null, new command of that type).
 * Answers are handled, and observers notified, on the main thread.
 * </pre>
 */
public class VehicleCommandManager extends Observable {

    private static final String TAG = "VehicleCommandManager";

    public static final String COMMAND_CHARACTERISTIC_UUID = "e7add780-b042-4876-aae1-112855353cc1";
    public static final String CONFIG_CHARACTERISTIC_UUID = "e8add780-b042-4876-aae1-112855353cc1";

    public static final byte FRAME_START = (byte) 0xA5;
    /** Request bytes around the payload: start, length, 3 user id bytes, command, protocol, checksum. */
    public static final int REQUEST_OVERHEAD = 8;
    public static final byte PROTOCOL_NONE = (byte) 0xFF;

    public static final byte ANSWER_ACCEPTED = 0x01;
    public static final byte ANSWER_SUCCESS = 0x02;
    public static final byte ANSWER_FAILED = 0x03;
    public static final byte ANSWER_SECURITY = 0x04;
    public static final byte ANSWER_EVENT = 0x05;

    public static final int STATUS_BLOCK_LENGTH = 6;
    /** Bit 7 of the alarm, shutdown and start-failed bytes: the event is reported in this frame. */
    private static final int EVENT_REPORTED = 0x80;

    static final long LINK_TIMEOUT_MS = 20000L;
    static final long ANSWER_TIMEOUT_MS = 5000L;
    static final long COMPLETION_TIMEOUT_MS = 30000L;
    /**
     * Delay between tries when a write cannot be issued. Retries go on until the link time-out
     * armed at the first try fails the command.
     */
    private static final long WRITE_RETRY_DELAY_MS = 500L;

    /** Starter protocol codes, in the order BleSystem.findProtocol lists them. */
    private static final String[] PROTOCOL_CODES = {"00", "01", "02", "03", "A0", "A1", "A2", "A3",
            "B0", "B1", "C0", "C1", "C2", "C3", "D0", "D1", "D2", "D3", "D4", "D5", "E0", "E1"};

    private static VehicleCommandManager instance;

    /** A queued command, with the protocol and payload primed when it was pushed. */
    private static final class QueuedCommand {
        final VehicleCommandButton button;
        final VehicleCommand command;
        final String characteristicUuid;
        final byte protocolCode;
        final byte[] payload;
        /**
         * Set once the link time-out is armed. Retries after a failed write do not arm it again.
         */
        boolean waiting;
        /**
         * True while a write is issued and its answer or time-out is awaited. It is reset when the
         * write could not be issued.
         */
        boolean written;
        /**
         * Set by an ACCEPTED answer. A time-out then fails the command itself rather than
         * reporting OUT_OF_RANGE.
         */
        boolean accepted;

        QueuedCommand(VehicleCommandButton button, VehicleCommand command, String characteristicUuid,
                      byte protocolCode, byte[] payload) {
            this.button = button;
            this.command = command;
            this.characteristicUuid = characteristicUuid;
            this.protocolCode = protocolCode;
            this.payload = payload;
        }
    }

    private final LinkedList<QueuedCommand> queue = new LinkedList<>();
    /**
     * Timers, retries and answers all run on the main thread through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * At most one timer exists, for the head of the queue. Arming a new one removes the previous
     * one.
     */
    private Runnable timeoutRunnable;
    private final Runnable processQueueRunnable = this::processQueue;

    /**
     * Null until initCommandsFrame is called. write then uses the current remote's id.
     */
    private byte[] userId;
    private byte protocolCode = PROTOCOL_NONE;
    private byte[] inputOutputPayload = new byte[5];
    private byte shockSensorLevel;
    private int lastCommandId;

    private VehicleCommandManager() {
    }

    public static VehicleCommandManager getInstance() {
        if (instance == null) {
            instance = new VehicleCommandManager();
        }

        return instance;
    }

    @VisibleForTesting
    public static void setInstance(VehicleCommandManager instance) {
        VehicleCommandManager.instance = instance;
    }

    /**
     * Removes every observer but the application: StarterModelSelectionActivity clears the screens
     * observing, while SmartControlApplication (registered once, at start-up) must keep receiving
     * the engine start/stop results for the runtime countdown.
     */
    @Override
    public synchronized void deleteObservers() {
        // The monitor guarding the queue is this Observable's own, so observer bookkeeping and
        // queue changes share one lock.
        super.deleteObservers();
        SmartControlApplication application = SmartControlApplication.getContext();
        if (application != null) {
            // The null check matters because addObserver throws on null.
            addObserver(application);
        }
    }

    /* ----- FRAME PRIMING ----- */

    /**
     * Sets the user id (3 bytes, BleRemote.getRemoteId of the connected remote) of the next frames,
     * and sends a command that was waiting for the link.
     */
    public void initCommandsFrame(byte[] remoteId) {
        synchronized (this) {
            // Arrays.copyOf pads a shorter id with zeros and cuts a longer one. For example 12 34
            // becomes 12 34 00.
            userId = remoteId == null ? null : Arrays.copyOf(remoteId, 3);
        }
        // A head that failed to write for lack of a link can go out as soon as the id is known.
        requestProcessing();
    }

    /**
     * Sets the starter protocol of the next pushed commands; null is the default protocol (0xFF).
     */
    public synchronized void initProtocolFrame(AntennaProtocol protocol) {
        protocolCode = findProtocolCode(protocol);
    }

    /**
     * Primes the payload of the next IO command. The value takes two bytes (0 to 65535).
     */
    public synchronized void initInputOutputCommand(int inputFunction, int inputSubFunction, int outputFunction, int outputValue) {
        // Example: 600 gives 02 58, and 70000 is clamped to 65535, giving FF FF. The three
        // function values keep only their low 8 bits.
        int value = Math.max(0, Math.min(0xFFFF, outputValue));
        inputOutputPayload = new byte[]{(byte) inputFunction, (byte) inputSubFunction, (byte) outputFunction,
                (byte) (value >> 8), (byte) value};
    }

    /**
     * Primes the level (0 to 10) of the next SHOCK_SENSOR command.
     */
    public synchronized void initShockSensorCommand(int level) {
        // Example: -3 gives 0 and 15 gives 10.
        shockSensorLevel = (byte) Math.max(0, Math.min(10, level));
    }

    /* ----- QUEUE ----- */

    /**
     * Queues the command for the characteristic with this uuid; its result reaches the observers
     * paired with the button (which may be null).
     */
    public void pushCommand(VehicleCommandButton button, VehicleCommand command, String characteristicUuid) {
        synchronized (this) {
            // Ids increase across pushCommand and sendCommand. The status is cleared so the
            // command carries no result from an earlier run.
            command.setId(++lastCommandId);
            command.setStatus(null);
            queue.add(new QueuedCommand(button, command, characteristicUuid, protocolCode, payloadFor(command.getType())));
            Log.d(TAG, "[pushCommand] - " + command.getType() + " queued, " + queue.size() + " in queue");
        }
        requestProcessing();
    }

    /**
     * Writes the command at once, outside the queue, with no time-out nor result (the reset sent
     * by SmartControlBluetoothManager.close just before the link closes).
     */
    public void sendCommand(VehicleCommandButton button, VehicleCommand command, String characteristicUuid) {
        QueuedCommand queuedCommand;
        synchronized (this) {
            command.setId(++lastCommandId);
            queuedCommand = new QueuedCommand(button, command, characteristicUuid, protocolCode, payloadFor(command.getType()));
        }
        // Called on the caller's thread, outside the lock, and never retried. A failed write is
        // only logged.
        if (!write(queuedCommand)) {
            Log.d(TAG, "[sendCommand] - " + command.getType() + " could not be written");
        }
    }

    /**
     * Drops every queued command, the one in flight included, without notifying; a late answer to
     * it is then handled as unsolicited.
     */
    public void flushCommandsQueue() {
        synchronized (this) {
            // Cancelled under the lock, so the removed head's timer cannot fire and report it.
            queue.clear();
            cancelTimeout();
        }
        // Removes a pending retry or the next processing run. An empty queue makes a later run
        // return anyway.
        handler.removeCallbacks(processQueueRunnable);
    }

    /**
     * The app closes the link (SmartControlBluetoothManager.close): the command written on it gets
     * no answer, so it ends without a result (no OUT_OF_RANGE); the commands waiting go out on the
     * next link.
     */
    public void onLinkClosed() {
        synchronized (this) {
            QueuedCommand head = queue.peek();
            // A head not yet written stays queued, and its link time-out keeps running. If no link
            // comes back in time, it still fails as OUT_OF_RANGE.
            if (head == null || !head.written) {
                return;
            }
            queue.poll();
            cancelTimeout();
        }
        // Posted, so the next command is tried from a later main-thread run. With the link gone it
        // retries every 500 ms.
        handler.post(processQueueRunnable);
    }

    public synchronized boolean isQueueEmpty() {
        return queue.isEmpty();
    }

    /**
     * On the main thread the first command goes out at once (so a command pushed by an observer is
     * written before that observer can flush the queue); from other threads it is posted.
     */
    private void requestProcessing() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            processQueue();
        } else {
            handler.post(processQueueRunnable);
        }
    }

    /**
     * Sends the first command when it is not sent yet; runs on the main thread.
     */
    private void processQueue() {
        QueuedCommand head;
        synchronized (this) {
            head = queue.peek();
            // A written head is already awaiting its answer or time-out, so a second call does not
            // write it twice.
            if (head == null || head.written) {
                return;
            }
            // The link time-out is armed only at the first try, so its 20 s count from the first
            // attempt and not from each retry.
            if (!head.waiting) {
                head.waiting = true;
                armTimeout(head, LINK_TIMEOUT_MS);
            }
            // Marked before the write, so an answer arriving meanwhile finds it in flight.
            head.written = true;
        }

        // The Bluetooth write is issued outside the lock.
        if (write(head)) {
            synchronized (this) {
                // The head may have left the queue during the write, through a flush or a link
                // close from another thread. Its answer time-out is then not armed.
                if (queue.peek() == head) {
                    // Replaces the link time-out: from now on, 5 s without an answer fail the
                    // command as OUT_OF_RANGE.
                    armTimeout(head, ANSWER_TIMEOUT_MS);
                }
            }
        } else {
            synchronized (this) {
                // Reset so the retry writes it again.
                head.written = false;
            }
            // Removed first, so failed writes never pile up several pending retries.
            handler.removeCallbacks(processQueueRunnable);
            handler.postDelayed(processQueueRunnable, WRITE_RETRY_DELAY_MS);
        }
    }

    private void armTimeout(QueuedCommand queuedCommand, long delay) {
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
        // The runnable keeps its command, and onTimeout ignores it unless that command is still at
        // the head.
        timeoutRunnable = () -> onTimeout(queuedCommand);
        handler.postDelayed(timeoutRunnable, delay);
    }

    /** Called holding the lock. */
    private void cancelTimeout() {
        if (timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    private void onTimeout(QueuedCommand queuedCommand) {
        VehicleCommand result;
        synchronized (this) {
            // A timer for a command that already left the queue reports nothing.
            if (queue.peek() != queuedCommand) {
                return;
            }
            queue.poll();
            timeoutRunnable = null;
            // After ACCEPTED the command itself fails. Before it, nothing answered, so a new
            // OUT_OF_RANGE command reports the failure with the same button.
            if (queuedCommand.accepted) {
                result = queuedCommand.command;
            } else {
                result = new VehicleCommand(CommandsTypes.OUT_OF_RANGE);
            }
            result.setStatus(Status.FAILED);
        }
        Log.d(TAG, "[onTimeout] - " + queuedCommand.command.getType() + " failed as " + result.getType());
        notifyResult(queuedCommand.button, result);
        // The next command starts from a later handler run, after the observers have been called.
        handler.post(processQueueRunnable);
    }

    /**
     * Ends the command in flight: takes it off the queue and notifies the result.
     */
    private void complete(QueuedCommand queuedCommand, VehicleCommand result) {
        synchronized (this) {
            // The head may already have been flushed. The result is still reported.
            if (queue.peek() == queuedCommand) {
                queue.poll();
            }
            cancelTimeout();
        }
        notifyResult(queuedCommand.button, result);
        handler.post(processQueueRunnable);
    }

    private void notifyResult(VehicleCommandButton button, VehicleCommand command) {
        // notifyObservers only calls observers when setChanged was called just before, and it
        // clears the flag again.
        setChanged();
        notifyObservers(new Pair<>(button, command));
    }

    /* ----- WRITING ----- */

    private boolean write(QueuedCommand queuedCommand) {
        int commandCode = getCommandCode(queuedCommand.command.getType());
        // Types without a code (OUT_OF_RANGE, SECURITY, null) are never written. Queued, such a
        // command is retried until the link time-out fails it as OUT_OF_RANGE.
        if (commandCode < 0) {
            Log.d(TAG, "[write] - " + queuedCommand.command.getType() + " is not a command of the module");
            return false;
        }

        SmartControlBluetoothManager bluetoothManager = SmartControlBluetoothManager.getInstance();
        BluetoothGatt gatt = bluetoothManager.getBluetoothGatt();
        BleRemote remote = bluetoothManager.getCurrentRemote();
        // No link yet. Returning false makes processQueue retry after WRITE_RETRY_DELAY_MS.
        if (gatt == null || remote == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = findCharacteristic(bluetoothManager, gatt, queuedCommand.characteristicUuid);
        if (characteristic == null) {
            return false;
        }

        byte[] frameUserId;
        synchronized (this) {
            frameUserId = userId;
        }
        // The current remote's id is used until initCommandsFrame sets one.
        if (frameUserId == null) {
            frameUserId = remote.getRemoteId();
        }

        byte[] frame = buildRequestFrame(frameUserId, commandCode, queuedCommand.protocolCode, queuedCommand.payload);
        Log.d(TAG, "[write] - " + queuedCommand.command.getType() + " " + BinaryOperationHelper.bytesToHex(frame));
        characteristic.setValue(frame);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // Returns false when the stack does not issue the write, for instance while another GATT
        // operation is pending. The queue then retries.
        return gatt.writeCharacteristic(characteristic);
    }

    private static BluetoothGattCharacteristic findCharacteristic(SmartControlBluetoothManager bluetoothManager,
                                                                  BluetoothGatt gatt, String uuid) {
        if (uuid == null) {
            return null;
        }
        BluetoothGattCharacteristic command = bluetoothManager.getCommandCharacteristic();
        // Compared ignoring case, because UUID.toString gives lower case while callers may pass
        // upper case.
        if (command != null && command.getUuid().toString().equalsIgnoreCase(uuid)) {
            return command;
        }
        BluetoothGattCharacteristic config = bluetoothManager.getConfigCharacteristic();
        if (config != null && config.getUuid().toString().equalsIgnoreCase(uuid)) {
            return config;
        }
        try {
            // Throws IllegalArgumentException for a malformed string. The first service holding
            // the characteristic wins.
            UUID characteristicUuid = UUID.fromString(uuid);
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
                if (characteristic != null) {
                    return characteristic;
                }
            }
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "[findCharacteristic] - Invalid uuid " + uuid);
        }
        return null;
    }

    /**
     * Builds a request frame (see the layout above).
     */
    static byte[] buildRequestFrame(byte[] userId, int commandCode, byte protocolCode, byte[] payload) {
        int payloadLength = payload == null ? 0 : payload.length;
        byte[] frame = new byte[REQUEST_OVERHEAD + payloadLength];
        frame[0] = FRAME_START;
        // With payloadFor's payloads of 0, 1 or 5 bytes, the length byte is 8, 9 or 13.
        frame[1] = (byte) frame.length;
        for (int i = 0; i < 3; i++) {
            // Missing user id bytes are sent as 0, and bytes past the third are ignored.
            frame[2 + i] = userId != null && i < userId.length ? userId[i] : 0;
        }
        frame[5] = (byte) commandCode;
        frame[6] = protocolCode;
        if (payloadLength > 0) {
            System.arraycopy(payload, 0, frame, 7, payloadLength);
        }
        // Example from the layout: A5^08^12^34^56^10^C2 = 0F, the last byte of the START_ENGINE
        // frame.
        frame[frame.length - 1] = checksum(frame, frame.length - 1);
        return frame;
    }

    /**
     * XOR of the first length bytes.
     */
    static byte checksum(byte[] data, int length) {
        byte checksum = 0;
        for (int i = 0; i < length; i++) {
            // The compound assignment keeps the result a byte. XOR is order-free, so the bytes'
            // signs do not matter.
            checksum ^= data[i];
        }
        return checksum;
    }

    private synchronized byte[] payloadFor(CommandsTypes type) {
        switch (type) {
            case IO:
                // A clone, so priming the next IO command does not change a queued frame.
                return inputOutputPayload.clone();
            case SHOCK_SENSOR:
                return new byte[]{shockSensorLevel};
            default:
                return new byte[0];
        }
    }

    /**
     * @return the command code of the type, or -1 for the types that are never sent
     */
    static int getCommandCode(CommandsTypes type) {
        if (type == null) {
            return -1;
        }
        switch (type) {
            case REMOTE_BATTERY_LEVEL: return 0x01;
            case REMOTE_FIND_ME: return 0x02;
            case QUERY: return 0x03;
            case SPECIAL_QUERY: return 0x04;
            case START_ENGINE: return 0x10;
            case STOP_ENGINE: return 0x11;
            case DOOR_LOCK: return 0x12;
            case DOOR_UNLOCK: return 0x13;
            case Aux1Activate: return 0x14;
            case Aux2Activate: return 0x15;
            case Aux3Activate: return 0x16;
            case Aux4Activate: return 0x17;
            case TrunkRelease: return 0x18;
            case FindCar: return 0x19;
            case REMAINING_TIME: return 0x1A;
            case SHOCK_SENSOR: return 0x1B;
            case IO: return 0x1C;
            case SET_PROTOCOL: return 0x20;
            case PGM_ON: return 0x21;
            case PGM_OFF: return 0x22;
            case GET_HHU_ID: return 0x23;
            case RESET_SYSTEM: return 0x24;
            case ERASE_HHU_ID: return 0x25;
            case ERASE_USER_ID: return 0x26;
            case OUT_OF_RANGE:
            case SECURITY:
            default:
                return -1;
        }
    }

    static CommandsTypes getCommandType(int commandCode) {
        for (CommandsTypes type : CommandsTypes.values()) {
            // Codes from a frame are 0 to 255, so the -1 of OUT_OF_RANGE and SECURITY never
            // matches, and unknown codes give null.
            if (getCommandCode(type) == commandCode) {
                return type;
            }
        }
        return null;
    }

    /**
     * The starter protocol code, the inverse of the config packet's byte 9 decoding
     * (BleSystem.findProtocol and AntennaProtocol.getCurrentRemoteStarterModel).
     */
    static byte findProtocolCode(AntennaProtocol protocol) {
        if (protocol == null || protocol.getCurrentRemoteStarterModel() == null) {
            return PROTOCOL_NONE;
        }
        String model = protocol.getCurrentRemoteStarterModel();
        for (String code : PROTOCOL_CODES) {
            // "Code Systems" is both D0 (PosseProtocol) and D1 (AdsTelematicsVoxxProtocol).
            if (code.equals("D0") && !(protocol instanceof PosseProtocol)) {
                continue;
            }
            // The first code whose model name equals the current one wins. For example C2 parses
            // to 194, sent as the byte 0xC2.
            if (model.equals(protocol.getCurrentRemoteStarterModel(code))) {
                return (byte) Integer.parseInt(code, 16);
            }
        }
        Log.d(TAG, "[findProtocolCode] - No code for " + protocol.getManufacturerName() + " " + model);
        return PROTOCOL_NONE;
    }

    /* ----- ANSWERS ----- */

    /**
     * An answer notified by the module; it is handled on the main thread.
     */
    public void onResponseReceived(byte[] data) {
        // Copied because the frame is read later on the main thread. Later changes to the caller's
        // array do not reach it.
        final byte[] frame = data.clone();
        handler.post(() -> handleAnswer(frame));
    }

    private void handleAnswer(byte[] frame) {
        Log.d(TAG, "[handleAnswer] - " + BinaryOperationHelper.bytesToHex(frame));
        // Three bytes is the minimum: status, command code and checksum. Example: 01 10 11 passes,
        // since 01 ^ 10 = 11.
        if (frame.length < 3 || checksum(frame, frame.length - 1) != frame[frame.length - 1]) {
            Log.d(TAG, "[handleAnswer] - Not an answer frame, ignored");
            return;
        }

        byte status = frame[0];
        // Masked so codes above 0x7F compare as positive ints.
        int commandCode = frame[1] & 0xFF;
        // The payload is without status, code and checksum. It is empty for a 3-byte answer.
        byte[] payload = Arrays.copyOfRange(frame, 2, frame.length - 1);

        // An EVENT is handled before matching, so it never ends the command in flight.
        if (status == ANSWER_EVENT) {
            applyStatusBlock(payload, 0);
            return;
        }

        CommandsTypes type = getCommandType(commandCode);
        QueuedCommand head;
        synchronized (this) {
            head = queue.peek();
            // Only a written head with the same command code is answered. Any other answer is
            // treated as unsolicited.
            if (head != null && !(head.written && getCommandCode(head.command.getType()) == commandCode)) {
                head = null;
            }
        }

        switch (status) {
            case ANSWER_ACCEPTED:
                if (head != null) {
                    synchronized (this) {
                        head.accepted = true;
                        // Replaces the answer time-out: the final answer now has 30 s.
                        armTimeout(head, COMPLETION_TIMEOUT_MS);
                    }
                    head.command.setStatus(Status.ACCEPTED);
                    // Only the engine commands act on ACCEPTED; StarterModelSelectionActivity
                    // takes any status but SUCCESS for a failure.
                    if (type == CommandsTypes.START_ENGINE || type == CommandsTypes.STOP_ENGINE) {
                        notifyResult(head.button, head.command);
                    }
                }
                break;
            case ANSWER_SUCCESS:
                // The data is applied first: observers of the result read it (runtime, engine).
                applySuccessData(type, payload, frame, head != null);
                if (head != null) {
                    head.command.setStatus(Status.SUCCESS);
                    complete(head, head.command);
                } else if (type != null) {
                    VehicleCommand unsolicited = new VehicleCommand(type);
                    unsolicited.setStatus(Status.SUCCESS);
                    notifyResult(null, unsolicited);
                }
                break;
            case ANSWER_FAILED:
                // A FAILED answer has no command fields, so its status block, if any, starts at
                // offset 0.
                applyStatusBlock(payload, 0);
                if (head != null) {
                    head.command.setStatus(Status.FAILED);
                    complete(head, head.command);
                }
                break;
            case ANSWER_SECURITY:
                // The security byte is optional. Without it, SecurityStatusManager keeps its last
                // values.
                if (payload.length > 0) {
                    SecurityStatusManager.getInstance().updateStatus(payload[0]);
                }
                VehicleCommand security = new VehicleCommand(CommandsTypes.SECURITY);
                security.setStatus(Status.SUCCESS);
                // The SECURITY result replaces the queued command, whose own status stays as it
                // was.
                if (head != null) {
                    complete(head, security);
                } else {
                    notifyResult(null, security);
                }
                break;
            default:
                Log.d(TAG, "[handleAnswer] - Unknown status " + status);
                break;
        }
    }

    /**
     * Applies the fields of a SUCCESS answer (see the layout above) to the status managers.
     */
    private void applySuccessData(CommandsTypes type, byte[] payload, byte[] frame, boolean answersQueuedCommand) {
        if (type == null) {
            return;
        }
        // Types not listed carry no fields, so their status block starts at offset 0.
        int fieldsLength = 0;
        switch (type) {
            case START_ENGINE:
            case REMAINING_TIME:
                fieldsLength = 2;
                break;
            case SPECIAL_QUERY:
                fieldsLength = 3;
                break;
            case GET_HHU_ID:
                fieldsLength = 6;
                break;
            case REMOTE_BATTERY_LEVEL:
                fieldsLength = 2;
                break;
        }

        // Applied before the fields. For START_ENGINE, a payload of 02 58 followed by 6 bytes has
        // its status block at offset 2.
        applyStatusBlock(payload, fieldsLength);

        // Too short for the fields: only a status block that fits is applied, and the fields are
        // skipped.
        if (payload.length < fieldsLength) {
            return;
        }
        switch (type) {
            case START_ENGINE:
            case REMAINING_TIME:
                VehicleStatusManager.getInstance().updateRuntime(payload[0], payload[1]);
                break;
            case SPECIAL_QUERY:
                // Big-endian and unsigned, for example 01 F4 gives 500.
                updateTemperature(((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF));
                VehicleStatusManager.getInstance().updateBatteryVoltage(payload[2]);
                break;
            case GET_HHU_ID:
                addLearnedRemote(Arrays.copyOf(payload, 6));
                break;
            case ERASE_HHU_ID:
                // Has no fields, so it always runs on an ERASE_HHU_ID SUCCESS, unsolicited ones
                // included.
                eraseLearnedRemotes();
                break;
            case REMOTE_BATTERY_LEVEL:
                // Only to the screen that asked (RemoteControlScreenActivity): other observers
                // take every payload for a Pair.
                if (answersQueuedCommand) {
                    setChanged();
                    notifyObservers(new ResponseAppendedData(frame));
                }
                break;
        }
    }

    /**
     * Applies a STATUS BLOCK found at offset, when the payload holds one.
     */
    private static void applyStatusBlock(byte[] payload, int offset) {
        // Too short to hold the whole block from offset: no manager is updated.
        if (payload.length < offset + STATUS_BLOCK_LENGTH) {
            return;
        }
        VehicleStatusManager.getInstance().updateStatus(payload[offset], payload[offset + 1], payload[offset + 2]);
        // Bytes are signed, so bit 7 is tested with the mask rather than by sign. Without the
        // flag, the manager keeps its last code.
        if ((payload[offset + 3] & EVENT_REPORTED) != 0) {
            AlarmStatusManager.getInstance().updateStatus(payload[offset + 3]);
        }
        if ((payload[offset + 4] & EVENT_REPORTED) != 0) {
            ShutdownStatusManager.getInstance().updateStatus(payload[offset + 4]);
        }
        if ((payload[offset + 5] & EVENT_REPORTED) != 0) {
            StartFailedStatusManager.getInstance().updateStatus(payload[offset + 5]);
        }
    }

    /**
     * The raw reading needs the calibration of the connected system.
     */
    private static void updateTemperature(int rawTemperature) {
        // Without a connected system there is no calibration, so neither manager is updated.
        if (SmartControlBluetoothManager.getInstance().getCurrentSystem() == null) {
            return;
        }
        VehicleStatusManager.getInstance().updateTemperature(rawTemperature);
        // Order matters: VehicleStatusManager converts first, then its value is read back.
        TemperatureManager.getInstance().updateTemperature(VehicleStatusManager.getInstance().getTemperature());
    }

    /**
     * Adds the remote just learned to the connected system (the one RemoteControlScreenFragment
     * set before learning) and saves it.
     */
    private static void addLearnedRemote(byte[] macBytes) {
        BleSystem system = SmartControlBluetoothManager.getInstance().getCurrentSystem();
        if (system == null) {
            Log.d(TAG, "[addLearnedRemote] - No current system");
            return;
        }
        // Formatter prints a negative Byte as its unsigned value, so 0xAB gives AB and not
        // FFFFFFAB.
        String macAddress = String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X",
                macBytes[0], macBytes[1], macBytes[2], macBytes[3], macBytes[4], macBytes[5]);
        // Saved only when addBleRemote reports the remote as added.
        if (system.addBleRemote(new BleRemote(macAddress))) {
            SystemsListManager.getInstance().updateSystem(SmartControlApplication.getContext(), system);
        }
    }

    /**
     * The module forgot its remotes: so does the connected system, saved the same way.
     */
    private static void eraseLearnedRemotes() {
        BleSystem system = SmartControlBluetoothManager.getInstance().getCurrentSystem();
        if (system == null) {
            Log.d(TAG, "[eraseLearnedRemotes] - No current system");
            return;
        }
        system.getBleRemotes().clear();
        SystemsListManager.getInstance().updateSystem(SmartControlApplication.getContext(), system);
    }

    /**
     * The remote battery level: two bytes, big-endian unsigned, as in the config packet's bytes 4
     * and 5.
     */
    public static int decodeRemoteBatteryLevel(byte[] data) {
        // Needs at least two bytes. Example: 01 BD gives 445.
        return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
    }
}
