/*
 * Keeps one app-wide Bluetooth LE link to a system's antenna or remote and reports each connection
 * state change to its Observable observers. A caller picks the target with initConnectionForSystem
 * or initConnectionForRemote and then calls connect(). connect() either scans for the device's
 * address or opens GATT directly, and arms a 20-second timeout. The GATT callback discovers
 * services and then reads the config characteristic; that read fills in the remote's data and
 * promotes it from connecting to connected. Failed links are retried through main-looper delays,
 * and notifications are routed to VehicleCommandManager or to the picture uploader.
 */
package app.com.lightwave.connected.services.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.SmartControlApplication;
import app.com.lightwave.connected.models.BleRemote;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.UserAccount;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.services.bluetooth.OTA.IPicUploaderDelegate;
import app.com.lightwave.connected.services.bluetooth.OTA.ISoftwareUpdate;
import app.com.lightwave.connected.utils.AlertDialogHelper;
import app.com.lightwave.connected.utils.AuthenticationManager;
import app.com.lightwave.connected.utils.BinaryOperationHelper;
import app.com.lightwave.connected.utils.EngineRuntimeCountdownTimer;
import app.com.lightwave.connected.utils.VehicleCommandManager;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.UUID;

/**
 * A lazily created singleton; observers get notifyObservers() with no argument and must call
 * getConnectionState() to learn the new state.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SmartControlBluetoothManager extends Observable {


    /**
     * Created on first getInstance() call, or replaced through setInstance in tests.
     */
    private static SmartControlBluetoothManager instance;

    private static final String TAG = "SmartControlBluetooth";

    // connection states reported to observers
    private static final int STATE_DISCONNECTED = 0;
    /**
     * Set by connect() and observed until the link comes up or the 20-second timeout fires.
     */
    private static final int STATE_CONNECTING = 1;
    /**
     * Set twice per successful link: once when GATT connects, and again after the config read
     * completes.
     */
    private static final int STATE_CONNECTED = 2;
    /**
     * Reported after the timeout, or after a connected remote drops; observers see
     * STATE_DISCONNECTED just before it.
     */
    private static final int STATE_CONNECTED_FAIL = 3;

    /**
     * The system chosen by initConnectionForSystem or setSystem; its antenna decides how the
     * config read names a remote.
     */
    private BleSystem system;
    /**
     * Non-null only after a successful config read; close(), disconnect() and closeConnection()
     * clear it.
     */
    private BleRemote connectedRemote;
    /**
     * Target of the pending attempt; cleared when the config read promotes it to connectedRemote.
     */
    private BleRemote connectingRemote;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set when connectGatt is called, and nulled by closeConnection after close(); disconnect()
     * keeps it so the later disconnect callback can close it.
     */
    private BluetoothGatt bluetoothGatt;

    private BluetoothGattCharacteristic configCharacteristic;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic imgIdentifyCharacteristic;
    /**
     * While true, notifications skip VehicleCommandManager, and write and command results go to
     * the picture uploader.
     */
    private boolean picUploadActive;

    private ISoftwareUpdate softwareUpdater;

    private Handler handler;
    private Runnable timeoutRunnable;
    private Runnable reconnectRunnable;

    /**
     * Holds one of the STATE_ constants above; it is only changed through setConnectionState.
     */
    private int connectionState;
    /**
     * Counts reconnects made by retryConnection; it reaches at most 3 before being reset to 0.
     */
    private int connectionTries = 0;

    private boolean bluetoothDisabledByApp = false;

    private boolean connecting = false;
    /**
     * True after initConnectionForRemote, so that initConnectionForSystem keeps the explicit
     * choice; connect() clears it again.
     */
    private boolean remoteChosen = false;
    /**
     * Taken from the software updater on each connect(); when true, config parsing and command
     * routing are skipped.
     */
    private Boolean otaConnected = false;

    /**
     * 'B' when the config read returned 16 or more bytes, 'A' when it returned fewer; it is the
     * null char until the first read.
     */
    private char deviceImage;

    public ISoftwareUpdate getSoftwareUpdater() {
        return softwareUpdater;
    }

    public void setSoftwareUpdater(ISoftwareUpdate softwareUpdater) {
        this.softwareUpdater = softwareUpdater;
    }

    public BluetoothGattCharacteristic getImgIdentifyCharacteristic() {
        return imgIdentifyCharacteristic;
    }

    public BluetoothGattCharacteristic getCommandCharacteristic(){return commandCharacteristic;}

    public BluetoothGattCharacteristic getConfigCharacteristic(){return configCharacteristic;}

    /**
     * Switches notification and write routing to the picture uploader until exitPicUpload is
     * called.
     */
    public void enterPicUpload(){ picUploadActive = true; }

    public void exitPicUpload(){ picUploadActive = false; }

    private IPicUploaderDelegate getPicUploader(){
        return picUploader;
    }

    public void setPicUploader(IPicUploaderDelegate delegate){
        picUploader = delegate;
    }

    private IPicUploaderDelegate picUploader;


    @VisibleForTesting
    public static void setInstance(SmartControlBluetoothManager instance) {
        SmartControlBluetoothManager.instance = instance;
    }

    /**
     * Creates the instance on first use, with no locking, so the first call is expected on one
     * thread.
     */
    public static SmartControlBluetoothManager getInstance() {
        if (instance == null) {
            instance = new SmartControlBluetoothManager();
        }
        return instance;
    }

    /**
     * bluetoothAdapter stays null when the system has no Bluetooth service; scanLeDevice checks
     * for that, but connect() uses the adapter directly.
     */
    private SmartControlBluetoothManager() {
        BluetoothManager bluetoothManager =
                (BluetoothManager) SmartControlApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    @Nullable
    public BleRemote getCurrentRemote() {
        return connectedRemote;
    }


    public BleSystem getCurrentSystem() {
        return system;
    }

    public BluetoothGatt getBluetoothGatt() {
        return this.bluetoothGatt;
    }

    public void resetConnectionTries() {
        connectionTries = 0;
    }


    /**
     * Observers are notified only when triggerListeners is true; the silent form lets
     * initConnectionForSystem reset the state without firing a callback.
     */
    private void setConnectionState(int connectionState, boolean triggerListeners) {
        this.connectionState = connectionState;
        if (triggerListeners) {
            setChanged();
            notifyObservers();
        }

    }

    /**
     * Initializes connection with BLE12V device.
     *
     * @param bleSystem - the system which should be connected, and for which we should find remote
     */

    public void initConnectionForSystem(BleSystem bleSystem) {
        // The remote is reselected only when no explicit remote is pending; a system with no
        // remotes connects to its antenna, and connection tries are reset for the new target.
        system = bleSystem;
        setConnectionState(STATE_DISCONNECTED, false);

        if (!remoteChosen || connectingRemote == null) {
            if (system.getBleRemotes().size() == 0) {
                connectingRemote = system.getAntenna();
            } else {
                //if there is a remote with a default setting, that will be connected.
                for (BleRemote remote : system.getBleRemotes()) {
                    // The loop does not stop at the first match, so when several remotes are
                    // default the last one in the list wins.
                    if (remote.isDefault()) {
                        connectingRemote = remote;
                    }
                }

                //if there is no default remote, choose the first
                if (connectingRemote == null) {
                    // Used only when connectingRemote is still null after the loop; a remote left
                    // over from an earlier attempt is kept otherwise.
                    connectingRemote = system.getBleRemotes().get(0);
                }
            }
            resetConnectionTries();
        }
    }

    /**
     * Initializes the connection for the given remote
     *
     * @param remote the remote to connect to
     */

    public void initConnectionForRemote(BleRemote remote) {
       // Only records the choice; connect() must be called afterwards to start the link.
       Log.d(TAG, "[initConnectionForRemote] - init connection for remote: " + remote.getMacAddress());
       connectingRemote = remote;
       remoteChosen = true;
    }


    /**
     * Scanning uses no filters, so every advertising device arrives here and is matched by MAC
     * address.
     */
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            BluetoothDevice device = result.getDevice();

            Log.d(TAG, "[onScanResult] - Scanned device " + device.getAddress());
            // The pending target was cleared, for example by a finished connection, so scanning
            // stops without connecting.
            if (connectingRemote == null) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                return;
            }

            // Scanning is stopped before connectGatt is posted, so the scan does not keep running
            // while the link is made.
            if (device.getAddress().equals(connectingRemote.getMacAddress())) {
                Log.d(TAG, "[onScanResult] - Found correct device ");
                scanLeDevice(false);
                // Posted to the main-looper handler that connect() created, which keeps
                // connectGatt off the scan callback thread.
                handler.post(() -> connectToDevice(device));
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {}

        @Override
        public void onScanFailed(int errorCode) {}

        // Sets connecting so that close() and reconnectIfIdle treat an attempt as in flight.
        private void connectToDevice(BluetoothDevice device) {
            bluetoothGatt = device.connectGatt(SmartControlApplication.getContext(), false,
                    gattCallback);
            connecting = true;
        }
    };

    /**
     * Does nothing when there is no adapter or scanner, or when Bluetooth is off; start and stop
     * both use the same scanCallback.
     */
    private void scanLeDevice(final boolean enable) {
        if (bluetoothAdapter != null) {
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner == null) {
                return;
            }
            if (enable) {
                Log.d(TAG, "[scanLeDevice] - Start Scanning");
                ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
                scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Low-latency mode is used so that the target is found well within the
                    // 20-second timeout.
                    scanner.startScan(null, scanSettingsBuilder.build(), scanCallback);
                }
            } else {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    scanner.stopScan(scanCallback);
                }
            }
        }
    }

    /**
     * Connects to initConnectionFor"One of them"() selected device
     */
    public void connect() {
       // Any current or pending link is torn down first; close() also sends a reset command and
       // cancels the engine runtime timer.
       if (connectedRemote != null || connecting) {
            close();
        }
        // Clearing this lets the next initConnectionForSystem choose the remote again.
        remoteChosen = false;

        // otaConnected is sampled here, so switching the updater mid-link has no effect until the
        // next connect().
        if(getSoftwareUpdater() != null){
            otaConnected = getSoftwareUpdater().connectedAsOta();
            Log.d(TAG, "[connect] - connected from OTA software update -- connected as OTA: " + otaConnected.toString());
        }
        else{
            otaConnected = false;
        }

        // With no target selected, connect() does nothing after the teardown, and no state change
        // or timeout happens.
        if (connectingRemote != null) {
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(connectingRemote.getMacAddress());
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }

            final BluetoothManager bluetoothManager =
                    (BluetoothManager)SmartControlApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);

            // A device the system reports as disconnected is scanned for first; otherwise,
            // including when no BluetoothManager exists, connectGatt is called straight away.
            if (bluetoothManager != null
                    && bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "[connect] - The device is not connected, scanning it");
                scanLeDevice(true);

            } else {
                // Posted to the main looper, the same as the scan path, so both paths open GATT on
                // one thread.
                handler.post(() -> {
                    Log.d(TAG, "[connect] - The device is connected, connecting to it");
                    bluetoothGatt = device.connectGatt(SmartControlApplication.getContext(), false,
                            gattCallback);
                    connecting = true;
                });
            }

            Log.d(TAG, "Trying to create a new connection with " + device.getAddress());
            // Observers hear CONNECTING before any callback can report CONNECTED or FAIL.
            setConnectionState(STATE_CONNECTING, true);

            //stop the scanning after the period of time
            if (timeoutRunnable == null) {
                timeoutRunnable = this::onNoneDeviceFound;
            }

            // After 20000 ms onNoneDeviceFound fails the attempt, unless the GATT connect, service
            // discovery, disconnect() or close() removes it first.
            handler.postDelayed(timeoutRunnable, 20000L);

            Log.d(TAG, "[connect] - Scan started");
        }

    }

    /**
     * Disconnects from the currently connected device
     */
    public void disconnect() {
        // Unlike close(), no reset command is sent and the GATT object is only disconnected; the
        // later STATE_DISCONNECTED callback runs close() to release it.
        connecting = false;
        setConnectionState(STATE_DISCONNECTED, true);
        scanLeDevice(false);
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
        }

        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The link drops asynchronously; gattCallback then sees STATE_DISCONNECTED.
        bluetoothGatt.disconnect();
        connectedRemote = null;
        configCharacteristic = null;
    }

    /**
     * Disconnects from the remote and closes the gatt connection to release resources
     */
    public void close() {
        // The reset command is sent through VehicleCommandManager before the link is dropped, and
        // then onLinkClosed tells it the link is gone.
        VehicleCommand resetCommand = new VehicleCommand(VehicleCommand.CommandsTypes.RESET_SYSTEM);
        VehicleCommandManager.getInstance().sendCommand(null, resetCommand, VehicleCommandManager.CONFIG_CHARACTERISTIC_UUID);
        VehicleCommandManager.getInstance().onLinkClosed();

        EngineRuntimeCountdownTimer.getInstance().cancelRuntime();

        scanLeDevice(false);
        connecting = false;
        configCharacteristic = null;
        Log.d(TAG, "[close] - Closing the current connection");
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
        }

        // Clears connectedRemote, notifies DISCONNECTED and releases the GATT object.
        closeConnection();
    }

    /**
     * close gatt connection
     * important to use for retries
     */
    private void closeConnection() {
        // Used directly by the retry path, which skips close()'s reset command and timer cancel
        // between attempts.
        connecting = false;
        Log.d(TAG, "[close] - Closing the current connection");
        connectedRemote = null;
        setConnectionState(STATE_DISCONNECTED, true);
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        bluetoothGatt = null;
    }

    /**
     * Needs the handler that connect() creates; every GATT callback that reaches this follows a
     * connect() call.
     */
    private void scheduleReconnect() {
        handler.post(this::reconnectWithDelay);
    }

    /**
     * The old GATT object is closed at once, and the new attempt waits 1000 ms.
     */
    private void reconnectWithDelay() {
        closeConnection();
        if (reconnectRunnable == null) {
            reconnectRunnable = this::reconnectIfIdle;
        }
        // A single runnable instance is reused so that cancelReconnect can remove it.
        handler.postDelayed(reconnectRunnable, 1000);
    }

    /**
     * Skips the reconnect if another attempt already set connecting during the delay.
     */
    private void reconnectIfIdle() {
        if (!connecting) {
            connect();
        }
    }

    /**
     * Removes both the pending reconnect and the 20-second timeout, so neither fires later.
     */
    public void cancelReconnect() {
        handler.removeCallbacks(reconnectRunnable);
        handler.removeCallbacks(timeoutRunnable);
    }


    /**
     * Runs from the 20-second timeout: the attempt is closed, tries are reset for the next
     * connect(), and FAIL is reported after the DISCONNECTED notice that close() sends.
     */
    private void onNoneDeviceFound() {
        BluetoothManager bluetoothManager =
                (BluetoothManager) SmartControlApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            close();
            resetConnectionTries();
            Log.d(TAG, "[onNoneDeviceFound] - No remote available for connection.");
            setConnectionState(STATE_CONNECTED_FAIL, true);
        }
    }

    /**
     * Handles bluetooth connection state changes
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Counts failed characteristic reads on this callback object; reaching maxRetries
        // schedules a reconnect instead of another read.
        private int retryCount = 0;
        private final int maxRetries = 10;
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {

            Log.d(TAG, "[onConnectionStateChange] - State : " + newState);
            // A non-success status with any other value falls through to the newState switch
            // below.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // Gives the callback's thread a Looper if it has none before the retry path runs.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                // Status 133 goes to retryConnection, which reconnects at most three times and
                // then resets the count.
                if (status == 0x85) {  //133
                    retryConnection();
                    return;
                }
            }

            boolean triggerConnectionListeners = false;

            switch (newState) {



                // The timeout is removed here because the link is up; discovery then continues in
                // onServicesDiscovered.
                case BluetoothProfile.STATE_CONNECTED: // 2
                    if (handler != null) {
                        handler.removeCallbacks(timeoutRunnable);
                    }
                    connecting = false;
                    Log.d(TAG, "[onConnectionStateChange] - STATE_CONNECTED");
                    setConnectionState(STATE_CONNECTED, true);
                    // Discovery results arrive in onServicesDiscovered, which requests the config
                    // read that completes the connection.
                    gatt.discoverServices();
                    break;
                // Reached both after disconnect() and when the peripheral drops the link
                // unexpectedly.
                case BluetoothProfile.STATE_DISCONNECTED: //0
                    connecting = false;
                    Log.d(TAG, "[onConnectionStateChange] - STATE_DISCONNECTED");
                    // Read before close(), because close() nulls connectedRemote; FAIL is reported
                    // only if a fully connected remote was lost.
                    triggerConnectionListeners = connectedRemote != null;
                    close();
                    if (triggerConnectionListeners) {
                        // Observers see DISCONNECTED from close() and then FAIL.
                        setConnectionState(STATE_CONNECTED_FAIL, true);
                    }
                    try{
                        if(getSoftwareUpdater() != null){
                            getSoftwareUpdater().didDisconnect();
                        }
                    }catch (Exception e){e.printStackTrace();}


                    break;
                default:
                    Log.d(TAG, "STATE_OTHER / State: " + newState);
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // Removed again in case discovery finishes through a path that skipped the CONNECTED
            // case.
            if (handler != null) {
                handler.removeCallbacks(timeoutRunnable);
            }

            List<BluetoothGattService> serviceList = gatt.getServices();

            // An empty list with status 129 retries the connection; an empty list with any other
            // status is ignored.
            if(serviceList.size() > 0) {
                for (BluetoothGattService service : serviceList) {
                    UUID uuid = service.getUuid();
                    // Drops the last 12 hex digits of the 36-character UUID string, leaving the
                    // 24-character prefix up to the final dash; any service whose first four
                    // groups match is accepted.
                    String uuidSubstring = uuid.toString().substring(0, uuid.toString().length() - 12);

                    //enable config service
                    if (uuidSubstring.equals("0bd51666-e7cb-469b-8e4d-")) {
                        Log.d(TAG, "[onServicesDiscovered] - Discovered service UUID: " + uuid);
                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            Log.d(TAG, "[onServicesDiscovered] - Discovered characteristic UUID: " + characteristic.getUuid());
                            // Enables local notifications for every characteristic of this
                            // service, not only the command characteristic.
                            gatt.setCharacteristicNotification(characteristic, true);

                            if (characteristic.getUuid().toString().equals(VehicleCommandManager.CONFIG_CHARACTERISTIC_UUID)) {
                                Log.d(TAG, "[onServicesDiscovered] - Discovered config characteristic UUID: " + characteristic.getUuid());

                                // This read's callback finishes the connection;
                                // configCharacteristic is kept for later readStatusData calls.
                                gatt.readCharacteristic(characteristic);
                                configCharacteristic = characteristic;

                            } else if (characteristic.getUuid().toString().equals(VehicleCommandManager.COMMAND_CHARACTERISTIC_UUID)) {

                                Log.d(TAG, "[onServicesDiscovered] - Discovered command characteristic UUID: " + characteristic.getUuid());
                                gatt.setCharacteristicNotification(characteristic, true);

                                commandCharacteristic = characteristic;
                            }
                        }
                    } else if(uuid.toString().equals("f000ffc0-0451-4000-b000-000000000000")){
                        Log.d(TAG, "[onServicesDiscovered] - Discovered service OAD UUID: " + uuid);

                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            Log.d(TAG, "[onServicesDiscovered] - Discovered characteristic OAD UUID: " + characteristic.getUuid());

                            // The identify characteristic is read, and its notifications are
                            // enabled both locally and by writing the peripheral's descriptor.
                            if(characteristic.getUuid().toString().equals("f000ffc1-0451-4000-b000-000000000000")){
                                Log.d(TAG, "[onServicesDiscovered] - Discovered identify characteristic " + Arrays.toString(characteristic.getValue()));
                                // The descriptor write is attempted only if local notification
                                // setup succeeded.
                                boolean successStatus = gatt.setCharacteristicNotification(characteristic, true);
                                imgIdentifyCharacteristic = characteristic;
                                gatt.readCharacteristic(characteristic);

                                if(successStatus){
                                    Log.d(TAG, "set imageIdentifyCharacteristic notification true ");
                                    // 0x2902 is the standard client characteristic configuration
                                    // descriptor; writing ENABLE_NOTIFICATION_VALUE to it makes
                                    // the peripheral send notifications.
                                    String UUID_ClientConfig = "00002902-0000-1000-8000-00805f9b34fb";
                                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(UUID_ClientConfig));
                                    if(descriptor != null){
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        boolean descriptorWritten = gatt.writeDescriptor(descriptor);
                                        Log.d(TAG, "write to descriptor: " + descriptorWritten);
                                    }
                                    else{
                                        Log.d(TAG, "descriptor is null");
                                    }


                                }

                            }
                        }

                    }
                    // This sits inside the service loop, so the updater's didConnect runs once for
                    // each discovered service.
                    if (getSoftwareUpdater() != null) {
                        getSoftwareUpdater().didConnect();
                    }

                }
            } else {
                // Only status 129 triggers a retry here.
                if (status == 129) {
                    retryConnection();
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // On success, only a config read made while an attempt is pending does anything; after
            // connectingRemote is cleared, later readStatusData results pass through this branch
            // unused.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "[onCharacteristicRead] - Did read data");

                if (characteristic.getUuid().toString().equals(VehicleCommandManager.CONFIG_CHARACTERISTIC_UUID) && connectingRemote != null) {
                    byte[] data = characteristic.getValue();

                    Log.d(TAG, "[onCharacteristicRead] - characteristic value: " + Arrays.toString(data) + "length: " + data.length );

                    // For devices whose name contains "CCU", each byte is printed as 0X-prefixed
                    // two-digit hex to standard output.
                    if(gatt.getDevice().getName() != null && gatt.getDevice().getName().contains("CCU")){
                        System.out.print("Data Read: [");
                        for(int i = 0; i < data.length; i++){
                            System.out.print(String.format("0X%02X",data[i]) + " " );
                        }
                        System.out.println("]");
                    }

                    // Without a signed-in user the connection is closed and never promoted to
                    // connected.
                    UserAccount user = AuthenticationManager.getInstance().getCurrentUser();
                    if(user == null){
                        close();
                        return;
                    }
                    String originalUserId = user.getAccountId();
                    // Takes the last six characters of the account id; an id shorter than six
                    // characters throws here.
                    String shortUserId = originalUserId.substring(originalUserId.length()-6);

                    Log.d(TAG, "[onCharacteristicRead] - User ID: " + shortUserId );


                    // Splits the six characters into three bytes parsed as hex. For "a1b2c3" this
                    // gives 0xA1 and 0xB2, and "2c3" parses to 0x2C3, whose byte cast keeps 0xC3.
                    byte[] userIdBytes = {
                            (byte)Integer.parseInt(shortUserId.substring(0,2), 16),
                            (byte)Integer.parseInt(shortUserId.substring(2,4), 16),
                            (byte)Integer.parseInt(shortUserId.substring(3), 16)};

                    Log.d(TAG, String.format("[onCharacteristicRead] - User ID: 0x%02X 0x%02X 0x%02X ",
                            userIdBytes[0], userIdBytes[1], userIdBytes[2]));


                    // The three-byte id is stored on the remote before the data-length check, so
                    // both image kinds get it.
                    connectingRemote.setRemoteId(userIdBytes);

                    // At least 16 bytes keeps the fixed offsets the parse methods use, up to byte
                    // 15, in range.
                    if (data.length >= 16) {

                        Log.d(TAG, "[onCharacteristicRead] - can read device data - image B");
                        deviceImage = 'B';

                        // Version, battery and divider values are parsed only when not connected
                        // as OTA; the updater's didConnect runs here as well.
                        if(!otaConnected){
                            connectingRemote.setVersionMajor(parseVersionMajor(data));
                            connectingRemote.setVersionMinor(parseVersionMinor(data));
                            connectingRemote.setBatteryStatus(parseBatteryStatus(data));
                            connectingRemote.setVoltageDivider(parseVoltageDivider(data));
                            if(getSoftwareUpdater()!= null){
                                getSoftwareUpdater().didConnect();
                            }
                        }

                        connectingRemote.setDeviceName(gatt.getDevice().getName());

                        // When the remote is the system's antenna, the system also reads its
                        // protocol and temperature threshold from the same value.
                        if (connectingRemote.getMacAddress().equals(system.getAntenna().getMacAddress())) {
                            system.initCommunicationProtocol(characteristic.getValue());
                            system.initTemperatureThreshold(characteristic.getValue());
                            connectingRemote.setName(SmartControlApplication.getContext()
                                    .getString(R.string.default_antenna_name));
                        } else {
                            connectingRemote.setName(SmartControlApplication.getContext()
                                    .getString(R.string.default_remote_name));

                        }

                    }
                    else {
                        Log.d(TAG, "[onCharacteristicRead] - can not read device data - image A");

                        // With fewer than 16 bytes no fields are parsed, and the remote gets no
                        // device name, so whatIsConnected returns null for it.
                        deviceImage = 'A';
                    }

                    // The promotion ends the pending attempt; afterwards getConnectedRemote and
                    // whatIsConnected fall back to connectedRemote.
                    connectedRemote = connectingRemote;
                    connectingRemote = null;
                    // This is a second CONNECTED notification, after the one sent when GATT came
                    // up, and it marks the remote as ready.
                    setConnectionState(STATE_CONNECTED, true);
                    AlertDialogHelper.dismiss();
                }
            } else {
                // Failed reads of any characteristic are retried: reads 1 to 9 are reissued, and
                // the 10th failure schedules a reconnect instead.
                retryCount++;

                Log.d(TAG, "[onCharacteristicRead] - Retry " + retryCount + " for " + characteristic.getUuid());
                if (retryCount < maxRetries) {
                    gatt.readCharacteristic(characteristic);  // retry
                } else {
                    Log.d(TAG, "[onCharacteristicRead] - Max retries reached, giving up");
                    scheduleReconnect();
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            //characteristics which receive data goes here
            Log.d(TAG, "[onCharacteristicChanged] - Did receive data");
            Log.d(TAG, "[onCharacteristicChanged] - characteristic value: " + Arrays.toString(characteristic.getValue()));
            Log.d(TAG, "[onCharacteristicChanged] - characteristic UUID: " + characteristic.getUuid().toString());

            // During a picture upload or an OTA link, the value is not routed to
            // VehicleCommandManager; a NullPointerException from it is logged as an already
            // completed command.
            if(!picUploadActive && !otaConnected) {
                try {
                    VehicleCommandManager.getInstance().onResponseReceived(characteristic.getValue());
                } catch (NullPointerException exception) {
                    exception.printStackTrace();
                    Log.d(TAG, "[onCharacteristicChanged] - Command already completed");
                }
            }


            // In a picture upload, command-characteristic notifications go to the uploader
            // together with their length.
            if (characteristic.getUuid().toString().equals(VehicleCommandManager.COMMAND_CHARACTERISTIC_UUID)) {

                try{
                    if (picUploadActive && getPicUploader() != null) {
                        Log.d(TAG, "[onCharacteristicChanged] - [command characteristic] -- data received: " + Arrays.toString(characteristic.getValue()) + " data length: " + characteristic.getValue().length);
                        getPicUploader().dataReceived(characteristic.getValue(), characteristic.getValue().length);
                    }
                }catch (Exception e){e.printStackTrace();}
            }

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "[onDescriptorWrite] - Descriptor write status : " + status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "[onDescriptorRead] - Descriptor read status : " + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "[onCharacteristicWrite] - characteristic write status : " + status + " characteristic UUID: " + characteristic.getUuid() + " characteristic value: " + Arrays.toString(characteristic.getValue()));
            try{
                // Write results drive the uploader's block flow control: any status other than
                // success (GATT_FAILURE, 133, ...) is a block not sent.
                if (getPicUploader() != null && picUploadActive) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        getPicUploader().dataBlockSent();
                    } else {
                        getPicUploader().dataBlockNotSent();
                    }
                }
            }catch (Exception e){e.printStackTrace();}
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Log.d(TAG, "[onReliableWriteCompleted] - reliable write status : " + status);}
    };

    private void retryConnection() {
        // Tries 1 to 3 each schedule a reconnect; the call after the third only resets the count
        // to 0, so the next failure starts a new round of three.
        if (connectionTries < 3) {
            connectionTries++;
            Log.d(TAG, String.format("[retryConnection] - Connection tries: %d", connectionTries));
            Log.d(TAG, "[retryConnection] - Retrying connection");
            scheduleReconnect();

        } else if (connectionTries == 3) {
            // No reconnect is scheduled here, so this failure ends the retry round.
            resetConnectionTries();
        }
    }

    /**
     * The result arrives in onCharacteristicRead; it is processed only if an attempt is pending.
     */
    public void readStatusData() {
        if (configCharacteristic != null) {
            // Called only when configCharacteristic is set, which happens during service discovery
            // on a live GATT link.
            bluetoothGatt.readCharacteristic(configCharacteristic);
        }
    }

    private int parseVersionMajor(byte[] characteristicValue) {
        String bytesAsHex = BinaryOperationHelper.bytesToHex(characteristicValue);
        // Parses hex characters 28 and 29 of the hex form as base 16; with two characters per byte
        // that is byte 14.
        return Integer.valueOf(bytesAsHex.substring(28, 30), 16);
    }

    private int parseVersionMinor(byte[] characteristicValue) {
        String bytesAsHex = BinaryOperationHelper.bytesToHex(characteristicValue);
        // Parses hex characters 30 and 31, byte 15 with two characters per byte, so the 16-byte
        // check before the call covers it.
        return Integer.valueOf(bytesAsHex.substring(30, 32), 16);
    }

    private int parseBatteryStatus(byte[] characteristicValue) {
        String bytesAsHex = BinaryOperationHelper.bytesToHex(characteristicValue);
        // Hex characters 8 to 11 are read as one big-endian 16-bit value; bytes 0x01 0x2C give
        // "012C", which is 300.
        String rawBatteryStatus = bytesAsHex.substring(8, 12);
        Log.d(TAG, String.format("Raw battery Level: 0X%04X", Integer.valueOf(rawBatteryStatus, 16)));
        return Integer.valueOf(rawBatteryStatus, 16);
    }

    private boolean parseVoltageDivider(byte[] characteristicValue) {
        System.out.println(String.format("voltage divider:  %02X", characteristicValue[4] & ~0x7f));
        // Masks everything except the top bit of byte 4: 0x45 gives 0 and so true, while 0x85 is
        // sign-extended and leaves that bit set, so it gives false.
        if( (characteristicValue[4] & ~0x7f) == 0){
            return true;
        }
        else{
            return false;
        }
    }

    public int getConnectionState() {
        return connectionState;
    }

    public boolean getBluetoothDisabledByApp() {
        return this.bluetoothDisabledByApp;
    }

    public void setBluetoothDisabledByApp(boolean bluetoothDisabledByApp) {
        this.bluetoothDisabledByApp = bluetoothDisabledByApp;
    }

    public boolean isConnectedToSystem(BleSystem bleSystem) {
        // A null argument or no current system counts as not connected.
        if (bleSystem == null || this.system == null) {
            return false;
        }
        BleRemote currentMainRemote = null;
        BleRemote selectedMainRemote = null;

        currentMainRemote = this.system.getAntenna();
        selectedMainRemote = bleSystem.getAntenna();

        // Compares the two systems' antennas by MAC; it is true from the first CONNECTED
        // notification, before the config read completes.
        return connectionState == STATE_CONNECTED && currentMainRemote.getMacAddress()
                .equals(selectedMainRemote.getMacAddress());
    }

    public boolean isConnectedToAntenna() {
        // Compares the current remote's MAC with the system's own MAC, and is false while no
        // remote is connected.
        return getCurrentRemote() != null && getCurrentSystem() != null
                && getCurrentRemote().getMacAddress().equals(getCurrentSystem().getMacAddress());
    }

    public boolean shouldAskToSetProtocol(BleSystem bleSystem) {
        // Dereferences connectedRemote, so it is to be called only after a connection completes;
        // it asks when the antenna is connected and the manufacturer is missing or not
        // initialized.
        boolean remoteIsAntenna =
                bleSystem.getAntenna().getMacAddress().equals(connectedRemote.getMacAddress());
        return remoteIsAntenna && (bleSystem.getManufacturer() == null || !bleSystem.getManufacturer()
                .isInitialized());
    }

    public void setSystem(BleSystem system) {
        this.system = system;
    }

    public String whatIsConnected() {

        BleRemote connectingOrConnectedRemote;
        // A pending attempt takes precedence over the connected remote.
        if (connectingRemote != null) {
            connectingOrConnectedRemote = connectingRemote;
        } else {
            connectingOrConnectedRemote = connectedRemote;
        }

        if (connectingOrConnectedRemote == null) {
            Log.d(TAG, "Nothing is connected");
            return null;
        }

        // The device name is set only after a config read of at least 16 bytes. Before that, it
        // may be null, and no kind is known yet.
        if (connectingOrConnectedRemote.getDeviceName() == null) {
            return null;
        }
        // "IVU" is checked first, so a name containing both markers reports "IVU"; any other name
        // gives null.
        if (connectingOrConnectedRemote.getDeviceName().contains("IVU")) {
            Log.d(TAG, "IVU is connected");
            return "IVU";
        } else if (connectingOrConnectedRemote.getDeviceName().contains("HHU")) {
            Log.d(TAG, "HHU is connected");
            return "HHU";
        }

        return null;
    }

    public BleRemote getConnectedRemote(){
        BleRemote referenceRemote;
        // Returns the pending remote while an attempt is in progress, and the connected remote
        // otherwise.
        if(connectingRemote != null){
            referenceRemote = connectingRemote;
        }else{
            referenceRemote = connectedRemote;
        }

        return referenceRemote;
    }

    /**
     * Holds the null char until a config read has set it to 'A' or 'B'.
     */
    public char getDeviceImage(){return deviceImage;}
}
