package app.com.lightwave.connected.utils;

import android.os.CountDownTimer;
import android.support.annotation.VisibleForTesting;

import app.com.lightwave.connected.models.VehicleCommand;

import java.util.Observable;
import java.util.concurrent.TimeUnit;

/**
 * Complete information about the timer for running the engine.
 */
public class EngineRuntimeCountdownTimer extends Observable {

    private static EngineRuntimeCountdownTimer instance;

    private RuntimeCountdown runtimeTimer;
    private long startTime;
    private long remainingTime;
    private boolean remainingTimeSent, oneMinuteWarningShown;
    private boolean expiredRuntimePollSent;

    /**
     * Returns the instance of the class.
     * @return instance
     */
    public static EngineRuntimeCountdownTimer getInstance() {
        if (instance == null) {
            instance = new EngineRuntimeCountdownTimer();
        }

        return instance;
    }

    /**
     * Sets the instance of the class.
     *
     * @param countdownTimer instance
     */
    @VisibleForTesting
    public static void setInstance(EngineRuntimeCountdownTimer countdownTimer) {
        instance = countdownTimer;
    }

    /**
     * Private constructor.
     */
    private EngineRuntimeCountdownTimer() {
    }

    /**
     * Starts new runtime.
     * @param seconds runtime in seconds
     */
    public void startNewRuntime(long seconds) {
        // cancel any current timer
        if (runtimeTimer != null) {
            runtimeTimer.cancel();
        }

        // For example 600 makes a 600000 ms countdown.
        runtimeTimer = new RuntimeCountdown(TimeUnit.SECONDS.toMillis(seconds));
        runtimeTimer.start();

        // set the new start time
        startTime = seconds;
        remainingTime = startTime;

        // with less than a minute, the remaining time command is not sent
        remainingTimeSent = seconds < 60L;

        expiredRuntimePollSent = false;

        oneMinuteWarningShown = seconds < 60L;
    }

    /**
     * Cancels engine runtime.
     */
    public void cancelRuntime() {
        if (runtimeTimer != null) {
            runtimeTimer.cancel();
        }
        runtimeTimer = null;
        remainingTimeSent = false;
        expiredRuntimePollSent = false;
        oneMinuteWarningShown = false;
        remainingTime = 0;
        setChanged();
        // Observers receive 0 on cancel, the same value as on finish.
        notifyObservers(remainingTime);
    }

    /**
     * Checker for timer activity.
     * @return returns true if active, otherwise false
     */
    public boolean isTimerActive() {
        return runtimeTimer != null;
    }

    /**
     * Returns the start time of the engine runtime.
     * @return start time
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Returns the remaining time of the engine runtime.
     * @return remaining time
     */
    public long getRemainingTime() {
        return remainingTime;
    }

    public boolean getOneMinuteWarningShown() { return oneMinuteWarningShown; }

    public void setOneMinuteWarningShown() { oneMinuteWarningShown = true; }

    /**
     * Flag indicating that the remaining time command was sent.
     */
    private void markRemainingTimeSent() {
        remainingTimeSent = true;
    }

    /**
     * Checks if the expired runtime poll was sent.
     *
     * @return true if the expired runtime poll was sent; otherwise, false
     */
    public boolean isExpiredRuntimePollSent() {
        return expiredRuntimePollSent;
    }

    /**
     * Flag indicating that the expired runtime poll was sent.
     */
    private void markExpiredRuntimePollSent() {
        expiredRuntimePollSent = true;
    }

    /**
     * Sends the remaining time command when a minute or less is left,
     * and marks the expired runtime poll near the end.
     */
    private void checkWarnings() {
        // Sends the remaining time command once, at the first tick at or below 60 seconds; after
        // it is sent, ticks at or below 10 seconds mark the expired runtime poll.
        if (isTimerActive() && !remainingTimeSent && remainingTime <= 60) {
            markRemainingTimeSent();
            VehicleCommand remainingTimeCommand = new VehicleCommand(VehicleCommand.CommandsTypes.REMAINING_TIME);
            VehicleCommandManager.getInstance().pushCommand(null, remainingTimeCommand, VehicleCommandManager.COMMAND_CHARACTERISTIC_UUID);
        } else if (remainingTime <= 10) {
            markExpiredRuntimePollSent();
        }
    }

    /**
     * Wrapper for the runtime countdown.
     */
    final class RuntimeCountdown extends CountDownTimer {

        /**
         * Constructor.
         *
         * @param millis runtime
         */
        RuntimeCountdown(long millis) {
            // Ticks every 1000 ms.
            super(millis, 1000);
        }

        /**
         * Callback for the time every second.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            long[] times = ConnectedDateManager.getInstance().getDiffDataFromMillis(millisUntilFinished);
            // Rebuilds total seconds from the parts, assuming times holds seconds, minutes and
            // hours in that order; for example {5, 2, 1} gives 5 + 120 + 3600 = 3725.
            remainingTime = TimeUnit.SECONDS.toSeconds(times[0]) + TimeUnit.MINUTES.toSeconds(times[1]) +
                    TimeUnit.HOURS.toSeconds(times[2]);

            setChanged();
            notifyObservers(remainingTime);

            checkWarnings();
        }

        /**
         * Callback for the completion of the countdown timer.
         */
        @Override
        public void onFinish() {
            remainingTime = 0;

            setChanged();
            notifyObservers(remainingTime);

            // On finish remainingTime is 0, so the poll flag is set here unless the remaining time
            // command is still unsent.
            checkWarnings();
        }
    }

}
