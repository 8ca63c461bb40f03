/*
 * Acts as the application object: it sets up logging, lifecycle tracking and remote config at
 * startup, then turns vehicle status changes into user notifications and drives the engine runtime
 * countdown. Each status and command manager reports to the single update method, which dispatches
 * on the sender's type to a handler. Each handler reads the latest value back from its manager,
 * picks a localized string and a French or English image, and calls showNotification. The class
 * also serves as the PinListener, storing the user PIN and the time of its last entry in a
 * separate preferences file and acting on the activity last passed to setCurrentActivity.
 */
package app.com.lightwave.connected;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.util.Log;
import android.util.Pair;

import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.other.Constants;
import app.com.lightwave.connected.services.RemoteConfigManager;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.ui.PinListener;
import app.com.lightwave.connected.ui.activity.PinManagementActivity;
import app.com.lightwave.connected.ui.activity.SmartControlActivity;
import app.com.lightwave.connected.ui.activity.UserPinActivity;
import app.com.lightwave.connected.utils.AlarmNotificationHelper;
import app.com.lightwave.connected.utils.AlarmStatusManager;
import app.com.lightwave.connected.utils.AlertDialogHelper;
import app.com.lightwave.connected.utils.ConnectedDateManager;
import app.com.lightwave.connected.utils.ConnectedLogs;
import app.com.lightwave.connected.utils.EngineRuntimeCountdownTimer;
import app.com.lightwave.connected.utils.ShutdownStatusManager;
import app.com.lightwave.connected.utils.SmartControlLifecycleHelper;
import app.com.lightwave.connected.utils.SnackBarFactory;
import app.com.lightwave.connected.utils.StartFailedStatusManager;
import app.com.lightwave.connected.utils.VehicleCommandManager;
import app.com.lightwave.connected.utils.VehicleStatusManager;

import ca.rallador.mybrandedapplib.Activities.MBAApplication;
import ca.rallador.simpleandroidkeystore.util.SimpleAndroidKeystore;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class SmartControlApplication extends MBAApplication implements PinListener, Observer {
    /**
     * Request code passed with the PIN entry activity, so the calling activity can match the
     * result it gets back.
     */
    public static final int REQUEST_PIN = 1;
    private static final String TAG = SmartControlApplication.class.getSimpleName();

    /**
     * Assigned in onCreate, so getContext returns null until the application has been created.
     */
    private static SmartControlApplication instance;
    /**
     * Shared by all PIN callbacks, which finish, go back from or show dialogs on this activity, so
     * it must be set before any of them runs.
     */
    private static SmartControlActivity currentActivity;
    private static SimpleAndroidKeystore keystore = null;


    public static SmartControlApplication getContext() { return instance; }

    public void setCurrentActivity(SmartControlActivity _currentActivity) { currentActivity = _currentActivity; }
    public static SmartControlActivity getCurrentActivity() { return currentActivity; }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Logging is set up first so the steps after it can already write to the log.
        ConnectedLogs.getInstance().init("connected_logs", "debug_logs");

        // Builds the log path under the external cache directory from the folder and file names
        // just given to ConnectedLogs.
        File logFile = new File(getApplicationContext().getExternalCacheDir() + "/" + ConnectedLogs.getInstance().getFolderName() + "/" + ConnectedLogs.getInstance().getFileName());
        try {
            // A missing log file only prints a stack trace; startup carries on either way.
            ConnectedLogs.getInstance().clearOldLogs(logFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Registered once here, so one lifecycle helper sees every activity of the process.
        this.registerActivityLifecycleCallbacks(new SmartControlLifecycleHelper());

        registerStatusObservers();

        // The remote config instance is initialized before activateFetched, which works on that
        // instance.
        RemoteConfigManager.getInstance().initializeInstance();
        RemoteConfigManager.getInstance().activateFetched();
    }

    /**
     * Registers this object with all six managers whose changes update dispatches on; a manager
     * left out here produces no notification.
     */
    private void registerStatusObservers()
    {
        ShutdownStatusManager.getInstance().addObserver(this);
        StartFailedStatusManager.getInstance().addObserver(this);
        AlarmStatusManager.getInstance().addObserver(this);
        VehicleStatusManager.getInstance().addObserver(this);
        EngineRuntimeCountdownTimer.getInstance().addObserver(this);
        VehicleCommandManager.getInstance().addObserver(this);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        Log.d(TAG, "[onLowMemory] - Low memory, be careful!");
    }

    /**
     * Created on the first call and reused by later calls.
     */
    public static SimpleAndroidKeystore getKeystore()
    {
        if(keystore ==null)
            keystore = new SimpleAndroidKeystore("com.lightwavetechnology.carlink");

        return keystore;
    }

    @Override
    public String getApplicationId() {
        return "com.lightwavetechnology.carlink";
    }

    @Override
    public String getServerUrl() {
        return Constants.brandedAppServerUrl();
    }

    @Override
    public void update(Observable observable, Object arg)
    {
        // Command updates carry a Pair whose second element is the VehicleCommand; an argument of
        // any other type from this manager is ignored.
        if (observable instanceof VehicleCommandManager && arg instanceof Pair)
        {
            onVehicleCommand((VehicleCommand)((Pair)arg).second);
        }
        else if (observable instanceof VehicleStatusManager)
        {

            // Arguments from VehicleStatusManager are cast straight to its update enum, so that
            // manager must notify with one of those values.
            VehicleStatusManager.VehicleStatusUpdate updateType = (VehicleStatusManager.VehicleStatusUpdate)arg;

            switch (updateType)
            {
                case RUNTIME_UPDATE:
                    onRuntimeUpdate();

                    break;
                case BATTERY_UPDATE:
                    onBatteryUpdate();

                    break;
                case ENGINE_ON_UPDATE:
                    // Only a switch to engine on schedules the remaining time query; an engine off
                    // update does nothing here.
                    if (VehicleStatusManager.getInstance().isEngineOn())
                    {
                        onEngineOnUpdate();
                    }

                    break;
            }
        }
        else if (observable instanceof ShutdownStatusManager)
        {
            onShutdownStatus();
        }
        else if (observable instanceof StartFailedStatusManager)
        {
            onStartFailedStatus();
        }
        else if (observable instanceof AlarmStatusManager)
        {
            onAlarmStatus();
        }
    }


    private void onShutdownStatus()
    {
        int shutdownCode = ShutdownStatusManager.getInstance().getShutdownCode();

        // Code 3 is shown only when shouldShowShutdownAlert allows it; every other code is always
        // shown.
        if (shutdownCode != 3 || shouldShowShutdownAlert())
        {
            String code_string = this.getString(Constants.ShutdownStrings.get(shutdownCode));
            boolean isFrench = Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage());

            int drawableID;

            if (isFrench)
            {
                // indexOfKey returns a negative value for a code with no image of its own, which
                // selects the generic shutdown image instead.
                drawableID = Constants.ShutdownImagesFr.indexOfKey(shutdownCode) > -1 ? Constants.ShutdownImagesFr.get(shutdownCode) : R.drawable.shutdown_generic_f;
            }
            else
            {
                drawableID = Constants.ShutdownImagesEn.indexOfKey(shutdownCode) > -1 ? Constants.ShutdownImagesEn.get(shutdownCode) : R.drawable.shutdown_generic_e;
            }

            showNotification(code_string, false, drawableID);
        }

        // stop the countdown when a shutdown code is received
        EngineRuntimeCountdownTimer.getInstance().cancelRuntime();
    }

    private void onStartFailedStatus()
    {
        int startFailedCode = StartFailedStatusManager.getInstance().getStartFailedCode();

        String code_string = this.getString(Constants.StartFailedStrings.get(startFailedCode));
        boolean isFrench = Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage());

        int drawableID;

        if (isFrench)
        {
            // Codes without their own start failed image fall back to the generic image for the
            // language.
            drawableID = Constants.StartFailedImagesFr.indexOfKey(startFailedCode) > -1 ? Constants.StartFailedImagesFr.get(startFailedCode) : R.drawable.start_failed_generic_f;
        }
        else
        {
            drawableID = Constants.StartFailedImagesEn.indexOfKey(startFailedCode) > -1 ? Constants.StartFailedImagesEn.get(startFailedCode) : R.drawable.start_failed_generic_e;
        }

        showNotification(code_string, false, drawableID);

        // stop the countdown when a start failed code is received
        EngineRuntimeCountdownTimer.getInstance().cancelRuntime();
    }

    private void onAlarmStatus()
    {
        int alarmCode = AlarmStatusManager.getInstance().getAlarmCode();

        String code_string = this.getString(Constants.AlarmStrings.get(alarmCode));
        boolean isFrench = Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage());

        int drawableID;

        if (isFrench)
        {
            // Codes without their own image fall back to the general alarm detection image for the
            // language.
            drawableID = Constants.AlarmImagesFr.indexOfKey(alarmCode) > -1 ? Constants.AlarmImagesFr.get(alarmCode) : R.drawable.alarm_detection_f;
        }
        else
        {
            drawableID = Constants.AlarmImagesEn.indexOfKey(alarmCode) > -1 ? Constants.AlarmImagesEn.get(alarmCode) : R.drawable.alarm_detection_e;
        }

        // The only handler that passes true for isAlarm, which selects the alarm title in
        // showNotification.
        showNotification(code_string, true, drawableID);
    }

    private void onVehicleCommand(VehicleCommand command)
    {
        if(command.getType() == VehicleCommand.CommandsTypes.STOP_ENGINE)
        {
            // The expiry notice needs all three: a successful stop, an expired runtime poll sent
            // by the countdown timer, and an engine now reported off.
            if(command.getStatus() == VehicleCommand.Status.SUCCESS && EngineRuntimeCountdownTimer.getInstance().isExpiredRuntimePollSent() && !VehicleStatusManager.getInstance().isEngineOn())
            {
                boolean isFrench = Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage());

                int drawableID =  isFrench ? R.drawable.run_time_f : R.drawable.run_time_e;

                showNotification(getString(R.string.alert_runtime_expired), false, drawableID);
            }

            // stop the countdown after any stop engine command
            EngineRuntimeCountdownTimer.getInstance().cancelRuntime();
        }
        else if(command.getType() == VehicleCommand.CommandsTypes.START_ENGINE)
        {
            // A failed start changes nothing, so no countdown begins and no query is scheduled.
            if (command.getStatus() == VehicleCommand.Status.SUCCESS)
            {
                // Posted to the main looper so the countdown always starts on the main thread,
                // whatever thread delivered the command.
                new Handler(Looper.getMainLooper()).post(() -> startRuntime());
                scheduleSpecialQuery();
            }
        }
    }

    /**
     * Seeds the countdown with the runtime last reported by VehicleStatusManager.
     */
    private static void startRuntime()
    {
        // start a new countdown timer
       EngineRuntimeCountdownTimer.getInstance().startNewRuntime(VehicleStatusManager.getInstance().getRuntime());
    }


    private void onRuntimeUpdate()
    {
        EngineRuntimeCountdownTimer countdownTimer = EngineRuntimeCountdownTimer.getInstance();
        long remainingTime = countdownTimer.getRemainingTime();

        // The one minute warning needs an active timer, between 1 and 59 left, a remote start, and
        // no warning yet for this countdown; with 45 left on a fresh countdown it shows once and
        // the flag stops it from repeating.
        if (countdownTimer.isTimerActive() && remainingTime < 60 && remainingTime > 0 && !countdownTimer.getOneMinuteWarningShown() && VehicleStatusManager.getInstance().isRemoteStarted())
        {
            boolean isFrench = Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage());
            int drawableID =  isFrench ? R.drawable.runtime_min_left_f : R.drawable.runtime_min_left_e;
            showNotification(getString(R.string.alert_runtime_one_minute_left), false, drawableID);

            countdownTimer.setOneMinuteWarningShown();
        }
        else if(VehicleStatusManager.getInstance().getRuntime() == 0)
        {
            // stop the logic when we detect a runtime of 0
            countdownTimer.cancelRuntime();
        }
        else if(VehicleStatusManager.getInstance().getRuntime() > 0)
        {
            // update the countdown timer to base it on the new runtime
            new Handler(Looper.getMainLooper()).post(() -> restartRuntime());
        }
    }

    private static void restartRuntime()
    {
        // restarting the runtime
        EngineRuntimeCountdownTimer.getInstance().startNewRuntime(VehicleStatusManager.getInstance().getRuntime());
    }

    /**
     * Waits 5000 ms so the engine state and timer can settle before sendRemainingTimeQuery checks
     * them.
     */
    private void onEngineOnUpdate()
    {
        new Handler(Looper.getMainLooper()).postDelayed(() -> sendRemainingTimeQuery(), 5000);
    }

    private static void sendRemainingTimeQuery()
    {
        // Rechecked after the delay: if the engine turned off or a countdown started meanwhile, no
        // query is sent.
        if (VehicleStatusManager.getInstance().isEngineOn() && !EngineRuntimeCountdownTimer.getInstance().isTimerActive())
        {
            VehicleCommand vehicleCommand = new VehicleCommand(VehicleCommand.CommandsTypes.REMAINING_TIME);
            // A null first argument to pushCommand is used for these background queries.
            VehicleCommandManager.getInstance().pushCommand(null, vehicleCommand, VehicleCommandManager.COMMAND_CHARACTERISTIC_UUID);
        }
    }

    private void scheduleSpecialQuery()
    {
        // Sends the special query 30000 ms after a successful start.
        new Handler(Looper.getMainLooper()).postDelayed(() -> sendSpecialQuery(), 30000);
    }

    private static void sendSpecialQuery() {
        //send special query
        VehicleCommand specialVehicleCommand = new VehicleCommand(VehicleCommand.CommandsTypes.SPECIAL_QUERY);
        VehicleCommandManager.getInstance().pushCommand(null, specialVehicleCommand, VehicleCommandManager.COMMAND_CHARACTERISTIC_UUID);
    }

    private void onBatteryUpdate()
    {
        // The current system's id keys the stored warning time, so each system has its own battery
        // warning throttle.
        String currentBleSystemId = SmartControlBluetoothManager.getInstance().getCurrentSystem().getId();
        double batteryVoltage = VehicleStatusManager.getInstance().getBatteryVoltage();

        // 12.0 V shows nothing, 11.0 V gives the low battery warning and 10.2 V gives the critical
        // one, since 10.5 V and below counts as critical.
        if(batteryVoltage <= 11.5)
        {
            SharedPreferences sharedPref = getSharedPreferences();

            if (AlarmNotificationHelper.canPresentBatteryWarning(sharedPref, currentBleSystemId, true))
            {
                // The warning time is saved before the notification is shown, so the next battery
                // update is checked against this warning by canPresentBatteryWarning.
                AlarmNotificationHelper.saveBatteryWarningTime(getSharedPreferencesEditor(), currentBleSystemId, true);

                boolean isCritical = batteryVoltage <= 10.5;

                int resourceID;

                if(isCritical)
                {
                    resourceID = Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage()) ? R.drawable.critical_low_level_f : R.drawable.critical_low_level_e;
                }
                else
                {
                    resourceID = Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage()) ? R.drawable.low_batt_f : R.drawable.low_batt_e;
                }

                showNotification(getString(isCritical ? R.string.alert_low_battery_critical : R.string.alert_low_battery), false, resourceID);
            }
        }
    }

    private void showNotification(String content, boolean isAlarm, @DrawableRes int drawableId)
    {
        // The title is a format string filled with the app's own label, in its alarm or warning
        // form as isAlarm selects.
        AlarmNotificationHelper.createNotification(this,
                                                   getString(isAlarm ? R.string.alert_notification_title_alarm : R.string.alert_notification_title_warning, getString(getApplicationInfo().labelRes)),
                                                   content, isAlarm, drawableId);
    }

    /**
     * Returns true when no countdown is active or when start time minus remaining time is under
     * 30; with a start time of 600, 580 left gives 20 and shows the alert, while 500 left gives
     * 100 and hides it.
     */
    private boolean shouldShowShutdownAlert()
    {
        if(!EngineRuntimeCountdownTimer.getInstance().isTimerActive() || (EngineRuntimeCountdownTimer.getInstance().getStartTime() - EngineRuntimeCountdownTimer.getInstance().getRemainingTime() < 30))
        {
            return true;
        }

        return false;
    }

    /**
     * The main preferences file, named by a string resource, holds the battery warning times; PIN
     * data lives in a separate file.
     */
    public SharedPreferences getSharedPreferences()
    {
        return getSharedPreferences(getResources().getString(R.string.prefs_name), Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor getSharedPreferencesEditor()
    {
        return getSharedPreferences(getResources().getString(R.string.prefs_name), Context.MODE_PRIVATE).edit();
    }

    @Override
    public void onCorrectPin()
    {
        Log.d(TAG, "[onCorrectPin] - PIN correct");
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.prefs_pin), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Recording the entry time resets the interval that shouldRequestPin measures.
        editor.putString("lastPinDate", new Date().toString());
        editor.apply();

        // Closing the current activity returns the user to the screen that asked for the PIN.
        currentActivity.finish();
    }

    @Override
    public void onIncorrectPin()
    {
        Log.d(TAG, "[onIncorrectPin] - PIN incorrect");
        // Needs the current activity's fragment to have a view to attach the snackbar to.
        SnackBarFactory.getInstance().createSnackbar(currentActivity.getFragment().getView(), "PIN incorrect. Please try again.", Color.RED, Color.WHITE).show();
    }

    @Override
    public boolean shouldRequestPin(BleSystem system)
    {
        SharedPreferences pinPref = getSharedPreferences(getString(R.string.prefs_pin), Context.MODE_PRIVATE);

        // With no PIN stored the user is never asked, whatever the last entry date is.
        if (!hasPin())
        {
            return false;
        }

        String lastPinDateStr = pinPref.getString("lastPinDate", null);

        // A PIN with no recorded entry time, or one whose time fails to parse below, always asks
        // again.
        if (lastPinDateStr == null)
        {
            return true;
        }

        // lastPinDate is stored with Date.toString() and parsed back in that same format; the zone
        // name is read as the device's zone first (Date(String) knows only the US zone names).
        Date lastPinDate;
        try {
            lastPinDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(lastPinDateStr);
        } catch (ParseException e) {
            return true;
        }
        Date today = new Date();

        long[] diff = ConnectedDateManager.getInstance().getDiffDataFromDates(today, lastPinDate);

        // Asks again once the second value of the difference array from ConnectedDateManager
        // reaches 1.
        return diff[1] >= 1;
    }

    @Override
    public void requestPin()
    {
        // The dialog is built on the current activity; cancelling just closes it and no PIN screen
        // opens.
        new AlertDialog.Builder(currentActivity)
                .setTitle("PIN requested")
                .setMessage("You need to provide your PIN")
                .setPositiveButton(getString(android.R.string.ok), (dialog, which) -> {

                    // The ENTER_PIN action makes the PIN screen check a PIN rather than set one,
                    // and the result comes back under REQUEST_PIN.
                    Intent intent = new Intent(currentActivity, UserPinActivity.class);
                    intent.setAction(PinManagementActivity.ActionPin.ENTER_PIN.toString());
                    currentActivity.startActivityForResult(intent, REQUEST_PIN);

                    AlertDialogHelper.safeDialogDismiss(dialog);
                })
                .setNegativeButton(getString(android.R.string.cancel), null)
                .create()
                .show();
    }

    @Override
    public void onPinInput(String pin)
    {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.prefs_pin), Context.MODE_PRIVATE);
        String currentPin = sharedPref.getString("userPin", null);

        // When no PIN is stored, currentPin is null and the comparison fails, so the input counts
        // as incorrect.
        if (pin.equals(currentPin))
        {
            onCorrectPin();
        }
        else
        {
            onIncorrectPin();
        }
    }

    @Override
    public boolean hasPin()
    {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.prefs_pin), Context.MODE_PRIVATE);

        // Only the presence of the key counts, not what value it holds.
        return sharedPref.contains("userPin");
    }

    @Override
    public void onNewPin(String pin)
    {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.prefs_pin), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Writing the entry time together with the PIN keeps shouldRequestPin from asking again
        // straight after a PIN is set.
        editor.putString("userPin", pin);
        editor.putString("lastPinDate", new Date().toString());
        editor.apply();

        currentActivity.onBackPressed();
    }

    @Override
    public void onPinRemoved()
    {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.prefs_pin), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Both keys are removed, so hasPin turns false and no stale entry time is left behind.
        editor.remove("userPin");
        editor.remove("lastPinDate");
        editor.apply();

        currentActivity.onBackPressed();
    }
}
