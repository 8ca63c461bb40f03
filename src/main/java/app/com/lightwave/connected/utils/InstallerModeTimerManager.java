package app.com.lightwave.connected.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.SmartControlApplication;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;

import java.util.Observable;
import java.util.concurrent.TimeUnit;

/**
 * Countdown of the installer mode. StarterModelSelectionFragment puts a system in installer mode
 * (and stops the countdown while the protocol is chosen); StarterModelSelectionActivity starts the
 * countdown once the protocol is confirmed, and RemoteControlScreenActivity restarts it for a
 * system still in installer mode. Observers are notified every second (no argument) and show
 * getTimeRemainingFormatted. When the countdown expires, the system goes back to
 * SYSTEM_MODES.NORMAL and is saved: nothing else returns a system to the normal mode.
 */
public class InstallerModeTimerManager extends Observable {

    private static final String TAG = "InstallerModeTimer";

    /**
     * How long the installer mode lasts once the protocol is confirmed.
     */
    static final long INSTALLER_MODE_DURATION_MS = TimeUnit.MINUTES.toMillis(30);

    private static InstallerModeTimerManager instance;

    private BleSystem systemInInstallerMode;
    private CountDownTimer countDownTimer;
    private long remainingMillis;

    private InstallerModeTimerManager() {
    }

    public static InstallerModeTimerManager getInstance() {
        if (instance == null) {
            instance = new InstallerModeTimerManager();
        }

        return instance;
    }

    @VisibleForTesting
    public static void setInstance(InstallerModeTimerManager instance) {
        InstallerModeTimerManager.instance = instance;
    }

    public void setSystemInInstallerMode(BleSystem system) {
        systemInInstallerMode = system;
    }

    public BleSystem getSystemInInstallerMode() {
        return systemInInstallerMode;
    }

    /**
     * Starts a new countdown for the system (any running one is cancelled). A system whose saved
     * copy is already back in the normal mode is a stale copy of an expired installer mode: it is
     * set back to NORMAL and no countdown starts.
     */
    public void startCountdown(BleSystem system) {
        if (system == null) {
            return;
        }
        BleSystem savedSystem = findSavedSystem(system);
        if (savedSystem != null && !savedSystem.isInInstallerMode()) {
            Log.d(TAG, "[startCountdown] - Installer mode already over for " + system.getMacAddress());
            system.setCurrentMode(BleSystem.SYSTEM_MODES.NORMAL);
            return;
        }

        synchronized (this) {
            cancelTimer();
            systemInInstallerMode = system;
            remainingMillis = INSTALLER_MODE_DURATION_MS;
        }
        // CountDownTimer needs a Looper; the main one is used whatever the calling thread.
        new Handler(Looper.getMainLooper()).post(this::startTimer);
    }

    private synchronized void startTimer() {
        if (countDownTimer != null || remainingMillis <= 0) {
            return;
        }
        countDownTimer = new CountDownTimer(remainingMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remainingMillis = millisUntilFinished;
                setChanged();
                notifyObservers();
            }

            @Override
            public void onFinish() {
                onCountdownExpired();
            }
        };
        countDownTimer.start();
        setChanged();
        notifyObservers();
    }

    /**
     * Stops the countdown without leaving the installer mode (logout, deleted system, protocol
     * being chosen again).
     */
    public void stopCountdown() {
        cancelTimer();
        setChanged();
        notifyObservers();
    }

    private synchronized void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // A start posted but not run yet is dropped by startTimer seeing remainingMillis at 0.
        remainingMillis = 0;
    }

    public synchronized boolean isTimerStopped() {
        return countDownTimer == null && remainingMillis <= 0;
    }

    /**
     * The time left as minutes and seconds (R.string.timer_format_units); the minutes include the
     * hours.
     */
    public String getTimeRemainingFormatted(Context context) {
        long[] times = ConnectedDateManager.getInstance()
                .getDiffDataFromSeconds(TimeUnit.MILLISECONDS.toSeconds(remainingMillis));
        long minutes = times[2] * 60 + times[1];
        return String.format(context.getString(R.string.timer_format_units), minutes, times[0]);
    }

    /**
     * The installer mode is over: the system returns to the normal mode, in memory (the copy
     * the countdown was started with and the one connected) and in the saved systems list.
     */
    private void onCountdownExpired() {
        BleSystem system = systemInInstallerMode;
        synchronized (this) {
            countDownTimer = null;
            remainingMillis = 0;
        }

        if (system != null) {
            Log.d(TAG, "[onCountdownExpired] - Installer mode over for " + system.getMacAddress());
            system.setCurrentMode(BleSystem.SYSTEM_MODES.NORMAL);

            BleSystem connectedSystem = SmartControlBluetoothManager.getInstance().getCurrentSystem();
            if (connectedSystem != null && connectedSystem != system
                    && system.getMacAddress().equals(connectedSystem.getMacAddress())) {
                connectedSystem.setCurrentMode(BleSystem.SYSTEM_MODES.NORMAL);
            }

            // The saved copy is updated rather than replaced by ours, which may be older.
            BleSystem savedSystem = findSavedSystem(system);
            if (savedSystem != null) {
                savedSystem.setCurrentMode(BleSystem.SYSTEM_MODES.NORMAL);
                SystemsListManager.getInstance().updateSystem(SmartControlApplication.getContext(), savedSystem);
            }
        }
        systemInInstallerMode = null;

        setChanged();
        notifyObservers();
    }

    private static BleSystem findSavedSystem(BleSystem system) {
        Context context = SmartControlApplication.getContext();
        if (context == null || system.getMacAddress() == null) {
            return null;
        }
        for (BleSystem savedSystem : SystemsListManager.getInstance().getSystemsList(context)) {
            if (system.getMacAddress().equals(savedSystem.getMacAddress())) {
                return savedSystem;
            }
        }
        return null;
    }
}
