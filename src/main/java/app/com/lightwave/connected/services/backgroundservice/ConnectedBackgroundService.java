/*
 * Keeps a foreground service running that reconnects the app to its default Bluetooth LE remote
 * whenever no connection is open. The persistent notification's text follows the connection state
 * of SmartControlBluetoothManager, which the service observes, and a broadcast receiver reacts
 * when the adapter turns on or off. A BackgroundScanThread object holds the scan state. Its
 * startScanning runs scheduledScan once a minute, and each cycle picks the default system and
 * remote and runs a low-power scan filtered to that remote's address. The scan is stopped after 30
 * seconds unless the scan callback has matched the device and asked the manager to connect.
 * onStartCommand replaces that object, and onDestroy shuts down its executors and scan.
 */
package app.com.lightwave.connected.services.backgroundservice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleRemote;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.activity.SplashActivity;
import app.com.lightwave.connected.utils.AuthenticationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements Observer so that update() runs when SmartControlBluetoothManager notifies a change;
 * the observer is added in onCreate and removed in onDestroy.
 */
public class ConnectedBackgroundService extends Service implements Observer {
    /**
     * Refers to the service itself; buildNotification and findDefaultSystem use it as the Context.
     */
    Context context = this;
    MessageHandler messageHandler;
    BluetoothStateReceiver stateReceiver;
    /**
     * Replaced on every onStartCommand and created lazily by showIdleNotification; the receiver
     * and observer callbacks reach the current scan object through this field, so their null
     * checks cover callbacks arriving before the first start command.
     */
    BackgroundScanThread scanThread;

    /**
     * Returning null means clients cannot bind; the service only runs through start commands.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("ConnectedBGService", "Connected background service bound");
        return null;
    }

    @Override
    public void onCreate() {
        final String idleText = getString(R.string.background_service_idle_text);
        Notification notification;
        // Picks the starting text from the current connection state, so a service created while
        // already connected shows the connected text at once.
        if (SmartControlBluetoothManager.getInstance().getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
            final String connectedText = getString(R.string.background_service_connected_text);
            notification = buildNotification(connectedText);
        } else {
            notification = buildNotification(idleText);
        }
        // Every later notify call passes the same id, which replaces this notification in place
        // instead of posting a second one.
        startForeground(982347, notification);

        // Gives messageHandler a looper on its own background-priority thread rather than the main
        // thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper looper = thread.getLooper();
        messageHandler = new MessageHandler(looper);

        // Add filter & register receiver for Bluetooth state listener.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        stateReceiver = new BluetoothStateReceiver(ConnectedBackgroundService.this);
        // Paired with unregisterReceiver in onDestroy; only adapter state changes reach
        // BluetoothStateReceiver.
        registerReceiver(stateReceiver, filter);
        SmartControlBluetoothManager.getInstance().addObserver(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any earlier scan thread is stopped before it is replaced, so its scan callback is not
        // left registered with the LE scanner and its repeating scan ends.
        if (scanThread != null) {
            if (scanThread.executor != null) {
                scanThread.executor.shutdownNow();
            }
            scanThread.stopScan();
            scanThread.interrupt();
        }
        // The fresh object has no executor, so startScanning below sets up a new 60-second
        // schedule instead of skipping it.
        scanThread = new BackgroundScanThread(this);
        // Scanning starts only if an adapter exists and is on; otherwise the STATE_ON broadcast
        // starts it later.
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                scanThread.startScanning();
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // argument is not read here, so a null intent on restart changes nothing.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removing the observer first stops update() from restarting scanning while the service
        // tears down.
        SmartControlBluetoothManager.getInstance().deleteObserver(this);
        // The catch covers a receiver that is not registered, for which unregisterReceiver throws
        // IllegalArgumentException, and an executor field still null because no scan cycle created
        // it.
        try {
            unregisterReceiver(stateReceiver);
            if (scanThread != null) {
                scanThread.executor.shutdownNow();
                scanThread.checkExecutor.shutdownNow();
                scanThread.stopScan();
                scanThread.interrupt();
            }
        } catch (NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Log.d("ConnectedBGService", "Connected service destroyed");
        super.onDestroy();
    }

    final class MessageHandler extends Handler {

        MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }

    /**
     * Acts on adapter power changes: turning off closes the connection manager and halts scanning,
     * turning on restarts the scan schedule, and other states are ignored.
     */
    final class BluetoothStateReceiver extends BroadcastReceiver {
        ConnectedBackgroundService service;

        public BluetoothStateReceiver(ConnectedBackgroundService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // BluetoothAdapter.ERROR is the default when the extra is missing, and it matches
                // no case below, so such a broadcast does nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Closes the manager's connection, posts the idle text under the
                        // foreground id and stops any active scan.
                        SmartControlBluetoothManager.getInstance().close();
                        Log.d("ConnectedBGService", "BT is disabled");
                        if (notificationManager != null) {
                            notificationManager.notify(982347, buildNotification(getString(R.string.background_service_idle_text)));
                        }
                        if (scanThread != null) {
                            scanThread.stopScan();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d("ConnectedBGService", "BT is turning off");
                        if (scanThread != null) {
                            scanThread.stopScan();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (scanThread != null) {
                            // startScanning creates a schedule only when the scan object has none,
                            // so a later ON broadcast does not add a second 60-second task.
                            scanThread.startScanning();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Tapping the notification launches SplashActivity as the launcher entry in a new task;
     * request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
     */
    private Notification buildNotification(String text) {
        Intent notificationIntent = new Intent(context, SplashActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getChannelId());
        // setOnlyAlertOnce keeps a re-post under the same id, made only to change the text, from
        // sounding or peeking again.
        notificationBuilder.setOngoing(true)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        return notificationBuilder.build();
    }

    /**
     * On Android O and later the channel must exist before posting, so it is created on every
     * call; creating an existing channel id again does not change its importance. Earlier versions
     * ignore the returned id.
     */
    private String getChannelId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "Background Service";
            String description = "This channel displays the persistent notification for the background mode.";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("Connected_Service", name, importance);
            channel.setDescription(description);
            channel.enableLights(false);
            channel.enableVibration(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        return "Connected_Service";
    }

    /**
     * Holds all scan state; its methods are called from the service, the receiver and both
     * executors' threads, so deviceFound and scanStopped are shared across threads.
     */
    class BackgroundScanThread extends Thread {
        ConnectedBackgroundService service;
        private BleSystem defaultSystem;
        private BleRemote connectingRemote;
        /**
         * executor runs scheduledScan every 60 seconds and is created once per object;
         * checkExecutor is recreated each scan cycle to run one 30-second timeout.
         */
        ScheduledExecutorService executor, checkExecutor;
        private BluetoothManager bluetoothManager = null;
        private BluetoothAdapter bluetoothAdapter = null;
        /**
         * Reset to false at the start of each cycle and set true when already connected or when
         * the callback sees the remote, which tells checkScanCallback to leave the scan alone.
         */
        private boolean deviceFound = false;
        /**
         * True after stopScan has stopped the scanner and false again once startFilteredScan
         * starts it, so a repeated stopScan call does nothing.
         */
        private Boolean scanStopped = false;

        BackgroundScanThread(ConnectedBackgroundService service) {
            this.service = service;
        }

        /**
         * Takes the first system marked default from the signed-in account's list. With no user,
         * no account id, an empty list or no default system, defaultSystem keeps its earlier
         * value, which is null before any success. A caught exception also leaves it unchanged.
         */
        private void findDefaultSystem(Context context) {
            try {
                Log.d("BackgroundThread", "[retrieveDefaultSystem] - check if user account");
                if ((AuthenticationManager.getInstance().getCurrentUser() == null) ||
                        (AuthenticationManager.getInstance().getCurrentUser().getAccountId() == null)) {
                    Log.d("BackgroundThread", "[retrieveDefaultSystem] - Account ID is null");
                    return;
                }
                ArrayList<BleSystem> systemList = SystemsListManager.getInstance().getSystemsList(context);
                if (systemList.size() == 0) {
                    Log.d("BackgroundThread", "[retrieveDefaultSystem] - no system is account");
                    return;
                }
                for (BleSystem system : systemList) {
                    if (system.isDefault()) {
                        Log.d("BackgroundThread", "[retrieveDefaultSystem] - found default system");
                        defaultSystem = system;
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void loadDefaultSystem() {
            Log.d("BackgroundThread", "retrieveDefaultSystem");
            findDefaultSystem(context);
        }

        /**
         * The loop does not stop at a match, so the last remote marked default wins, else the
         * first remote. For remotes A, B default, C default it picks C; for A, B it picks A; with
         * no system or no remotes it is null.
         */
        private void findConnectingRemote() {
            if (defaultSystem != null) {
                connectingRemote = null;
                Log.d("BackgroundThread", "[getConnectingRemote] - reading remotes");
                if (defaultSystem.getBleRemotes().size() == 0) {
                    Log.d("BackgroundThread", "[getConnectingRemote] - no remote found");
                    return;
                } else {
                    Log.d("BackgroundThread", "[getConnectingRemote] - found remote");
                    for (BleRemote remote : defaultSystem.getBleRemotes()) {
                        if (remote.isDefault()) {
                            Log.d("BackgroundThread", "[getConnectingRemote] - getting default remote");
                            connectingRemote = remote;
                        }
                    }
                    if (connectingRemote == null) {
                        connectingRemote = defaultSystem.getBleRemotes().get(0);
                    }
                }
            } else {
                Log.d("BackgroundThread", "[getConnectingRemote] - system is null");
                connectingRemote = null;
            }
        }

        /**
         * Looks up the manager and its adapter once and caches both; returns false while either is
         * unavailable, so the caller skips scanning.
         */
        private boolean ensureBluetoothAdapter() {
            if (bluetoothManager == null) {
                bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    return false;
                }
            }
            if (bluetoothAdapter == null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
            return bluetoothAdapter != null;
        }

        private void startFilteredScan() {
            // connectingRemote must be non-null here; scheduledScan returns before this call when
            // it is null.
            if (ensureBluetoothAdapter() && connectingRemote.getMacAddress() != null) {
                ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
                // Low-power mode with a single address filter limits scanning to the one remote.
                scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
                ScanFilter scanFilter = new ScanFilter.Builder()
                        .setDeviceAddress(connectingRemote.getMacAddress())
                        .build();
                List<ScanFilter> scanFilters = new ArrayList<>();
                scanFilters.add(scanFilter);

                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    Log.d("BackgroundThread", "[startFilteredScan] - Start scanning");
                    // Cleared before starting so that a later stopScan acts on this scan.
                    scanStopped = false;
                    bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSettingsBuilder.build(), scanCallback);
                }
            }
        }

        private void stopScan() {
            // The adapter must be on to reach its LE scanner; when it is off or the scan is
            // already stopped, nothing is called.
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && !scanStopped) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                scanStopped = true;
            }
        }

        /**
         * Synchronized on the scan object so two callers cannot both see a null executor and
         * schedule two repeating tasks. The first run happens right away at delay 0, then every 60
         * seconds.
         */
        synchronized void startScanning() {
            try {
                // Goes through the service's scanThread field, not this object; a
                // NullPointerException from it is caught and printed.
                scanThread.stopScan();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (executor == null) {
                executor = Executors.newScheduledThreadPool(1);
                executor.scheduleAtFixedRate(this::scheduledScan, 0, 60, TimeUnit.SECONDS);
            }
        }

        /**
         * Connected means nothing to do. Disconnected or disconnecting reloads the system and
         * remote, starts the scan and arms a 30-second timeout, while connecting does nothing.
         * Example: a cycle at 0 s starts scanning, the check at 30 s stops it if nothing matched,
         * and the cycle at 60 s tries again.
         */
        private void scheduledScan() {
            if (BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                Log.d("BackgroundThread", "[start service] - BT is disabled");
            } else {
                Log.d("BackgroundThread", "[startService] - Start scanning scheduled task " + executor.toString());
                deviceFound = false;
                if (SmartControlBluetoothManager.getInstance().getConnectionState() == BluetoothProfile.STATE_CONNECTED) {
                    deviceFound = true;
                    Log.d("BackgroundThread", "[startService] - Already connected  no need to scan");
                } else if (SmartControlBluetoothManager.getInstance().getConnectionState() == BluetoothProfile.STATE_DISCONNECTED || SmartControlBluetoothManager.getInstance().getConnectionState() == BluetoothProfile.STATE_DISCONNECTING) {
                    loadDefaultSystem();
                    findConnectingRemote();
                    // No default system, or no remote learned yet: nothing to scan for this cycle.
                    if (connectingRemote == null) {
                        return;
                    }

                    Log.d("BackgroundThread", "Scanning: " + connectingRemote.getMacAddress());
                    startFilteredScan();

                    // A new single-thread executor per cycle; checkScanCallback shuts it down
                    // after its one run.
                    checkExecutor = Executors.newScheduledThreadPool(1);
                    checkExecutor.schedule(this::checkScanCallback, 30, TimeUnit.SECONDS);
                }
            }
        }

        /**
         * Runs 30 seconds after a scan starts; if the callback has not matched the remote by then,
         * the scan stops until the next cycle.
         */
        private void checkScanCallback() {
            Log.d("BackgroundThread", "[startService] - Check scanning callback task");
            if (!deviceFound) {
                Log.d("BackgroundThread", "[startService] Scanning didn't return anything in 30 seconds - stop scanning");
                BackgroundScanThread.this.stopScan();
            }
            // shutdown lets this running task finish and then releases the executor's thread.
            checkExecutor.shutdown();
        }

        /**
         * Only starts the scan schedule; the repeating work runs on the executor, not on this
         * thread.
         */
        @Override
        public void run() {
            try {
                Log.d("BackgroundThread", "Starting service");
                startScanning();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * A result whose address equals the remote's marks the device found and stops scanning. It
         * then passes the system, then the remote, to SmartControlBluetoothManager before calling
         * connect. Batch results and scan failures are ignored.
         */
        private ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                Log.d("BackgroundThread", "scanning callback");
                if (result.getDevice().getAddress().equals(connectingRemote.getMacAddress())) {
                    Log.d("BackgroundThread", "getting scanning callback - found correct device ");
                    deviceFound = true;
                    stopScan();
                    SmartControlBluetoothManager.getInstance().initConnectionForSystem(defaultSystem);
                    SmartControlBluetoothManager.getInstance().initConnectionForRemote(connectingRemote);
                    SmartControlBluetoothManager.getInstance().connect();
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
            }

            @Override
            public void onScanFailed(int errorCode) {
            }
        };

    }
    /**
     * Reads the state from the singleton rather than from args. Connected switches the
     * notification to the connected text, disconnected may restart scanning, and other states
     * leave the notification as it is.
     */
    @Override
    public void update(Observable observable, Object args) {
        if (observable instanceof SmartControlBluetoothManager) {
            final int connectionState = SmartControlBluetoothManager.getInstance().getConnectionState();
            switch (connectionState) {
                case BluetoothProfile.STATE_CONNECTED:
                    updateConnectedNotification();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    showIdleNotification();
                    break;
            }
        }
    }

    /**
     * Re-posts under the foreground id so the existing notification's text changes in place.
     */
    private void updateConnectedNotification() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            final String connectedText = getString(R.string.background_service_connected_text);
            notificationManager.notify(982347, buildNotification(connectedText));
        }
    }

    /**
     * Restarts scanning and shows idle text only when the adapter is on and at least one system is
     * stored; otherwise the notification keeps its previous text. A scan object created here has
     * no executor, so startScanning sets up the 60-second schedule for it.
     */
    private void showIdleNotification() {
        ArrayList<BleSystem> systems = SystemsListManager
                .getInstance()
                .getSystemsList(context);
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && systems.size() > 0) {
            if (scanThread == null) {
                scanThread = new BackgroundScanThread(this);
            }
            scanThread.startScanning();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                String idleText = getString(R.string.background_service_idle_text);
                notificationManager.notify(982347, buildNotification(idleText));
            }
        }
    }
}
