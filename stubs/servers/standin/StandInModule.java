/*
 * Stand-in for the remote-start module (the antenna the app talks to over Bluetooth LE), for
 * Robolectric tests. It works through Robolectric's Bluetooth shadows: the app's own
 * SmartControlBluetoothManager scans, connects, discovers the service, reads the config packet and
 * writes VehicleCommandManager's frames; this module answers them with notifications, by the frame
 * layout documented at the top of app.com.lightwave.connected.utils.VehicleCommandManager.
 *
 * USE
 *   StandInModule module = StandInModule.install("AA:BB:CC:DD:EE:FF");
 *       turns the Bluetooth adapter on, advertises the MAC (a scan result) and answers every GATT
 *       connection to it (install it before the app connects; install again in each test, since
 *       Robolectric resets its shadows between tests). Answers and connections are posted to the
 *       main looper: call shadowOf(Looper.getMainLooper()).idle() after the app acts.
 *   State (all answers carry it in their STATUS BLOCK):
 *       setProtocol(0xC2) / getProtocol()   starter protocol code (config byte 9); 0xFF = none, the
 *                                           default of a fresh module; SET_PROTOCOL changes it
 *       setRuntimeSeconds(s)                runtime given by START_ENGINE (default 600)
 *       isEngineRunning(), getRemainingSeconds()  run time counts down on the looper clock
 *                                           (SystemClock.uptimeMillis; ShadowLooper.idleFor), whole
 *                                           seconds left; at the end the module reports the stop
 *                                           (an unsolicited STOP_ENGINE SUCCESS)
 *       setAnswerDelayMs(ms)                link latency of the answers (default 0). When idling the
 *                                           clock through a run's last minute set it to 1100: the
 *                                           app's countdown asks REMAINING_TIME at 60 s and restarts
 *                                           itself on an answer that beats its next tick (skipping
 *                                           the one-minute warning; with 0 it restarts for ever)
 *       areDoorsLocked(), setDoorsOpened(b), setTemperatureFahrenheit(f) (default 70),
 *       setBatteryRaw(raw) (default 220 = 12.0 V)
 *   Remotes (hand-held units, device name "HHU"):
 *       learnRemote(mac)    a remote the module already knows; the app can connect to it
 *       pressRemote(mac)    the user presses a remote: while programming (after PGM_ON, before
 *                           PGM_OFF) the module learns it and notifies GET_HHU_ID with its MAC
 *       getLearnedRemotes(), isProgramming(); ERASE_HHU_ID forgets them all
 *   Faults and codes:
 *       setSilent(true)     out of range: no connection completes, no command is answered
 *       failNextCommand()   the next command answers FAILED
 *       failNextStart(code) the next START_ENGINE is ACCEPTED, then FAILED with start-failed code
 *       alarm(code), shutdown(code) (stops the engine): reported at once as an EVENT when
 *                           connected, else in the next answer (code 0-15, Constants' tables)
 *   Looking at what the app sent: getCommands() (command codes, in order), getLastFrame();
 *   getGatt() is the latest GATT client (e.g. shadowOf(module.getGatt()).isClosed()).
 * The app's Bluetooth and status singletons outlive a test: reset them in @Before (see
 * src/test/.../UserSession.resetSingletons; it also gives MediaPlayer a media info for the command
 * sounds, which Robolectric cannot play).
 *
 * Config packet (16 bytes): [4..5] remote battery 500, [9] protocol, [11] 0xFF (all protocols
 * supported), [12..13] 0x40 0xA0 (raw readings at 30 and 90 F, minus 512), [14..15] version 3.1.
 * RESET_SYSTEM (sent while the app closes the link) is recorded, not answered. SET_PROTOCOL 0xFF (the
 * reset to the default protocol) restarts the module: RESTART_DELAY_MS after its answer the link drops,
 * and the app's next scan finds the module again.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import app.com.lightwave.connected.utils.VehicleCommandManager;

public class StandInModule {

    public static final String SERVICE_UUID = "0bd51666-e7cb-469b-8e4d-5a17c0de0001";
    public static final String ANTENNA_NAME = "BLX2200-IVU";
    public static final String REMOTE_NAME = "BLX-HHU";

    private static final int CAL_30F = 0x40;
    private static final int CAL_90F = 0xA0;
    private static final long RESTART_DELAY_MS = 500;

    private final String mac;
    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic commandCharacteristic;

    private boolean silent;
    private long answerDelayMs;
    private final Runnable expiry = this::onRunExpired;
    private boolean failNext;
    private int failNextStartCode = -1;

    private int protocol = 0xFF;
    private int runtimeSeconds = 600;
    private boolean engineRunning;
    private long engineStopsAt;
    private boolean doorsLocked;
    private boolean doorsOpened;
    private int temperatureFahrenheit = 70;
    private int batteryRaw = 220;
    private int alarmCode = -1;
    private int shutdownCode = -1;
    private int startFailedCode = -1;
    private boolean programming;
    private final List<String> learnedRemotes = new ArrayList<>();
    private final List<Integer> commands = new ArrayList<>();
    private byte[] lastFrame;

    private StandInModule(String mac) {
        this.mac = mac;
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
    }

    /** Installs a module answering for this MAC (upper case, as the app stores it). */
    public static StandInModule install(String mac) {
        StandInModule module = new StandInModule(mac);
        shadowOf(module.adapter).setEnabled(true);
        module.makeReachable(mac, ANTENNA_NAME);
        return module;
    }

    /** Advertises the device and answers the GATT connections to it. */
    private void makeReachable(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        if (adapter.getBluetoothLeScanner() != null) {
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                    new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos()));
        }
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int properties = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int permissions = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
        // Both characteristics are marked notify yet get no 0x2902 descriptor, which a BLE server
        // must give each notifying characteristic; answers reach the app whether or not it enabled
        // notifications.
        BluetoothGattCharacteristic config = new BluetoothGattCharacteristic(
                UUID.fromString(VehicleCommandManager.CONFIG_CHARACTERISTIC_UUID), properties, permissions);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(
                UUID.fromString(VehicleCommandManager.COMMAND_CHARACTERISTIC_UUID), properties, permissions);
        service.addCharacteristic(config);
        service.addCharacteristic(command);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(config);
        shadow.allowCharacteristicNotification(command);

        BluetoothGattCallback callback = shadow.getGattCallback();
        synchronized (this) {
            gatt = newGatt;
            appCallback = callback;
            commandCharacteristic = command;
        }
        shadow.setGattCallback(new ModuleSide(callback));
        handler.post(() -> {
            if (!isSilent() && !shadow.isClosed()) {
                shadow.notifyConnection(newGatt.getDevice().getAddress());
            }
        });
    }

    private synchronized byte[] configPacket() {
        byte[] packet = new byte[16];
        packet[4] = 0x01;
        packet[5] = (byte) 0xF4;
        packet[9] = (byte) protocol;
        packet[11] = (byte) 0xFF;
        packet[12] = (byte) CAL_30F;
        packet[13] = (byte) CAL_90F;
        packet[14] = 3;
        packet[15] = 1;
        return packet;
    }

    /* ----- ANSWERS ----- */

    private void onFrameWritten(BluetoothGatt written, BluetoothGattCharacteristic characteristic) {
        byte[] frame = characteristic.getValue();
        if (frame == null || frame.length < VehicleCommandManager.REQUEST_OVERHEAD
                || frame[0] != VehicleCommandManager.FRAME_START || (frame[1] & 0xFF) != frame.length
                || xor(frame, frame.length - 1) != frame[frame.length - 1]) {
            return;
        }
        int code = frame[5] & 0xFF;
        List<byte[]> answers;
        synchronized (this) {
            commands.add(code);
            lastFrame = frame.clone();
            if (silent) {
                return;
            }
            answers = answer(code, frame);
        }
        for (byte[] answer : answers) {
            notifyApp(written, characteristic, answer);
        }
        if (code == 0x20 && (frame[6] & 0xFF) == 0xFF) {
            handler.postDelayed(() -> ForwardingGattCallback.dropLink(written), getAnswerDelayMs() + RESTART_DELAY_MS);
        }
    }

    private List<byte[]> answer(int code, byte[] frame) {
        List<byte[]> answers = new ArrayList<>();
        if (code == 0x24) {
            return answers;
        }
        if (failNext) {
            failNext = false;
            answers.add(frame(VehicleCommandManager.ANSWER_FAILED, code, statusBlock()));
            return answers;
        }
        byte[] fields = new byte[0];
        switch (code) {
            case 0x10:
                answers.add(frame(VehicleCommandManager.ANSWER_ACCEPTED, code));
                if (failNextStartCode >= 0) {
                    startFailedCode = failNextStartCode;
                    failNextStartCode = -1;
                    answers.add(frame(VehicleCommandManager.ANSWER_FAILED, code, statusBlock()));
                    return answers;
                }
                engineRunning = true;
                engineStopsAt = SystemClock.uptimeMillis() + runtimeSeconds * 1000L;
                handler.removeCallbacks(expiry);
                handler.postAtTime(expiry, engineStopsAt);
                fields = twoBytes(runtimeSeconds);
                break;
            case 0x11:
                answers.add(frame(VehicleCommandManager.ANSWER_ACCEPTED, code));
                engineRunning = false;
                handler.removeCallbacks(expiry);
                break;
            case 0x12:
                doorsLocked = true;
                break;
            case 0x13:
                doorsLocked = false;
                break;
            case 0x1A:
                fields = twoBytes(getRemainingSeconds());
                break;
            case 0x04:
                int raw = CAL_30F + 512 + Math.round((temperatureFahrenheit - 30) * (CAL_90F - CAL_30F) / 60f);
                fields = new byte[]{(byte) (raw >> 8), (byte) raw, (byte) batteryRaw};
                break;
            case 0x01:
                answers.add(frame(VehicleCommandManager.ANSWER_SUCCESS, code, twoBytes(500)));
                return answers;
            case 0x20:
                protocol = frame[6] & 0xFF;
                break;
            case 0x21:
                programming = true;
                break;
            case 0x22:
                programming = false;
                break;
            case 0x23:
                if (learnedRemotes.isEmpty()) {
                    answers.add(frame(VehicleCommandManager.ANSWER_FAILED, code, statusBlock()));
                    return answers;
                }
                fields = macBytes(learnedRemotes.get(learnedRemotes.size() - 1));
                break;
            case 0x25:
                learnedRemotes.clear();
                break;
            default:
                break;
        }
        answers.add(frame(VehicleCommandManager.ANSWER_SUCCESS, code, concat(fields, statusBlock())));
        return answers;
    }

    /** The STATUS BLOCK; pending codes are reported once. */
    private byte[] statusBlock() {
        boolean running = isEngineRunning();
        byte[] block = new byte[VehicleCommandManager.STATUS_BLOCK_LENGTH];
        block[1] = (byte) ((doorsLocked ? 0x80 : 0) | (doorsOpened ? 0x40 : 0) | (running ? 0x06 : 0));
        block[3] = reported(alarmCode);
        block[4] = reported(shutdownCode);
        block[5] = reported(startFailedCode);
        alarmCode = shutdownCode = startFailedCode = -1;
        return block;
    }

    private static byte reported(int code) {
        return code < 0 ? 0 : (byte) (0x80 | (code & 0x0F));
    }

    private static byte[] frame(byte status, int code, byte... payload) {
        byte[] frame = new byte[3 + payload.length];
        frame[0] = status;
        frame[1] = (byte) code;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        frame[frame.length - 1] = xor(frame, frame.length - 1);
        return frame;
    }

    private void notifyApp(BluetoothGatt target, BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGattCallback callback;
        synchronized (this) {
            callback = target == gatt ? appCallback : null;
        }
        if (callback != null) {
            ForwardingGattCallback.notifyApp(handler, getAnswerDelayMs(), target, callback, characteristic, value);
        }
    }

    /** The run ends: the module reports the engine stop (an unsolicited STOP_ENGINE SUCCESS). */
    private void onRunExpired() {
        synchronized (this) {
            engineRunning = false;
        }
        report(VehicleCommandManager.ANSWER_SUCCESS, 0x11);
    }

    /** An EVENT now when connected, else the code waits for the next answer. */
    private void sendEvent() {
        report(VehicleCommandManager.ANSWER_EVENT, 0);
    }

    /** A frame carrying the STATUS BLOCK, sent unasked when connected. */
    private void report(byte status, int code) {
        BluetoothGatt target;
        BluetoothGattCharacteristic characteristic;
        byte[] report;
        synchronized (this) {
            if (gatt == null || silent || !shadowOf(gatt).isConnected()) {
                return;
            }
            target = gatt;
            characteristic = commandCharacteristic;
            report = frame(status, code, statusBlock());
        }
        notifyApp(target, characteristic, report);
    }

    /* ----- API ----- */

    public synchronized void setSilent(boolean silent) {
        this.silent = silent;
    }

    public synchronized boolean isSilent() {
        return silent;
    }

    /** Link latency of every answer (default 0: answers run on the next idle()). */
    public synchronized void setAnswerDelayMs(long delayMs) {
        answerDelayMs = delayMs;
    }

    private synchronized long getAnswerDelayMs() {
        return answerDelayMs;
    }

    public synchronized void failNextCommand() {
        failNext = true;
    }

    public synchronized void failNextStart(int startFailedCode) {
        failNextStartCode = startFailedCode;
    }

    public void alarm(int code) {
        synchronized (this) {
            alarmCode = code;
        }
        sendEvent();
    }

    public void shutdown(int code) {
        synchronized (this) {
            engineRunning = false;
            handler.removeCallbacks(expiry);
            shutdownCode = code;
        }
        sendEvent();
    }

    public synchronized void setProtocol(int code) {
        protocol = code;
    }

    public synchronized int getProtocol() {
        return protocol;
    }

    public synchronized void setRuntimeSeconds(int seconds) {
        runtimeSeconds = seconds;
    }

    public synchronized boolean isEngineRunning() {
        if (engineRunning && SystemClock.uptimeMillis() >= engineStopsAt) {
            engineRunning = false;
        }
        return engineRunning;
    }

    /** Seconds left of the run, 0 when the engine is off. */
    public synchronized int getRemainingSeconds() {
        return isEngineRunning() ? (int) ((engineStopsAt - SystemClock.uptimeMillis()) / 1000) : 0;
    }

    public synchronized boolean areDoorsLocked() {
        return doorsLocked;
    }

    public synchronized void setDoorsOpened(boolean opened) {
        doorsOpened = opened;
    }

    public synchronized void setTemperatureFahrenheit(int fahrenheit) {
        temperatureFahrenheit = fahrenheit;
    }

    public synchronized void setBatteryRaw(int raw) {
        batteryRaw = raw;
    }

    public void learnRemote(String remoteMac) {
        synchronized (this) {
            if (!learnedRemotes.contains(remoteMac)) {
                learnedRemotes.add(remoteMac);
            }
        }
        makeReachable(remoteMac, REMOTE_NAME);
    }

    /** A remote pressed while programming is learned and reported (GET_HHU_ID). */
    public void pressRemote(String remoteMac) {
        BluetoothGatt target;
        BluetoothGattCharacteristic characteristic;
        synchronized (this) {
            if (!programming || silent || gatt == null) {
                return;
            }
            target = gatt;
            characteristic = commandCharacteristic;
        }
        learnRemote(remoteMac);
        byte[] answer;
        synchronized (this) {
            answer = frame(VehicleCommandManager.ANSWER_SUCCESS, 0x23, concat(macBytes(remoteMac), statusBlock()));
        }
        notifyApp(target, characteristic, answer);
    }

    public synchronized List<String> getLearnedRemotes() {
        return new ArrayList<>(learnedRemotes);
    }

    public synchronized boolean isProgramming() {
        return programming;
    }

    /** Command codes received, in order (VehicleCommandManager's table). */
    public synchronized List<Integer> getCommands() {
        return new ArrayList<>(commands);
    }

    public synchronized byte[] getLastFrame() {
        return lastFrame == null ? null : lastFrame.clone();
    }

    public String getMacAddress() {
        return mac;
    }

    /** The GATT client of the latest connection (for helpers that need more of the link). */
    public synchronized BluetoothGatt getGatt() {
        return gatt;
    }

    /* ----- BYTES ----- */

    private static byte xor(byte[] data, int length) {
        byte checksum = 0;
        for (int i = 0; i < length; i++) {
            checksum ^= data[i];
        }
        return checksum;
    }

    private static byte[] twoBytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    private static byte[] macBytes(String address) {
        String[] parts = address.split(":");
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    /** The module's side of the link: sees the app's writes, forwards every callback to the app. */
    private class ModuleSide extends ForwardingGattCallback {

        ModuleSide(BluetoothGattCallback app) {
            super(app);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(UUID.fromString(SERVICE_UUID));
            if (service != null) {
                service.getCharacteristic(UUID.fromString(VehicleCommandManager.CONFIG_CHARACTERISTIC_UUID))
                        .setValue(configPacket());
            }
            if (!isSilent()) {
                super.onServicesDiscovered(g, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            super.onCharacteristicWrite(g, c, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onFrameWritten(g, c);
            }
        }
    }
}
