/*
 * Drives the main remote-control screen for one selected vehicle system. It turns button presses
 * into queued vehicle commands, shows vehicle, Bluetooth, temperature and timer state as icons and
 * texts, and leads the user through dialogs for switching and pairing remotes. State arrives two
 * ways: singleton status managers call update() as Observers between onResume and onPause, and
 * command outcomes arrive through the VehicleCommandListener callbacks, which move to the main
 * thread before touching views. Warning and error images share one main-looper Handler that hides
 * them after a delay. Retailer branding and marketing communications are fetched through
 * MBAManager callbacks on resume and stored per user email and system id.
 */
package app.com.lightwave.connected.ui.fragment;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.SmartControlApplication;
import app.com.lightwave.connected.models.AuxConfiguration;
import app.com.lightwave.connected.models.BleRemote;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.FlavorApp.FlavorAppFactory;
import app.com.lightwave.connected.models.UserAccount;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.other.Constants;
import app.com.lightwave.connected.services.BluetoothKillerService;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.services.notifications.MarketingChannelNotificationManager;
import app.com.lightwave.connected.ui.VehicleCommandButton;
import app.com.lightwave.connected.ui.VehicleCommandListener;
import app.com.lightwave.connected.ui.activity.CommunicationsListActivity;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.ui.activity.SmartControlActivity;
import app.com.lightwave.connected.ui.adapter.CommunicationAdapter;
import app.com.lightwave.connected.ui.adapter.DetailsRemoteListAdapter;
import app.com.lightwave.connected.utils.AlarmNotificationHelper;
import app.com.lightwave.connected.utils.AlarmStatusManager;
import app.com.lightwave.connected.utils.AlertDialogHelper;
import app.com.lightwave.connected.utils.AuthenticationManager;
import app.com.lightwave.connected.utils.ConnectedDateManager;
import app.com.lightwave.connected.utils.ConnectedImageManager;
import app.com.lightwave.connected.utils.ConnectedSoundManager;
import app.com.lightwave.connected.utils.EngineRuntimeCountdownTimer;
import app.com.lightwave.connected.utils.ImageUtilities;
import app.com.lightwave.connected.utils.InstallerModeTimerManager;
import app.com.lightwave.connected.utils.SecurityStatusManager;
import app.com.lightwave.connected.utils.ShutdownStatusManager;
import app.com.lightwave.connected.utils.StartFailedStatusManager;
import app.com.lightwave.connected.utils.TemperatureManager;
import app.com.lightwave.connected.utils.VehicleCommandManager;
import app.com.lightwave.connected.utils.VehicleStatusManager;

import ca.rallador.mybrandedapplib.managers.MBAConstants;
import ca.rallador.mybrandedapplib.managers.MBAManager;
import ca.rallador.mybrandedapplib.managers.MBAThemeManager;
import ca.rallador.mybrandedapplib.models.AlreadyLinkedToRetailerResponse;
import ca.rallador.mybrandedapplib.models.ApplicationSkin;
import ca.rallador.mybrandedapplib.models.Communication;
import ca.rallador.mybrandedapplib.models.LinkWithDealer;
import ca.rallador.mybrandedapplib.models.MobileUser;
import ca.rallador.mybrandedapplib.queries.LinkUserToDealerQuery;
import ca.rallador.mybrandedapplib.responses.ApplicationSkinBuilder;
import ca.rallador.mybrandedapplib.utils.Utilities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements four listener roles. OnClickListener routes taps on command buttons to the button's
 * performPress, OnPressListener queues the button's command, VehicleCommandListener receives
 * command results, and Observer receives status-manager notifications. Most view work is guarded
 * by isAdded() because results and notifications can arrive after the fragment has left its
 * activity.
 */
public class RemoteControlScreenFragment extends SmartControlFragment implements View.OnClickListener,
        VehicleCommandButton.OnPressListener, VehicleCommandListener, Observer {
    
    // Constants
    private static final String LOG_TAG = "RemoteControlScreenFragment";
    
    /**
     * Minimum gap in milliseconds between two stop-engine sounds played from displayEngineStopped.
     * lastStopSoundTime holds when the last one played; it starts at 0, so the first stop always
     * sounds because the current clock time is far past 6000.
     */
    private long stopSoundIntervalMs = 6000; // 6 seconds
    private long lastStopSoundTime = 0;
    
    // Remote management fields
    private BleSystem selectedSystem;
    /**
     * Set from the fromNotification argument. loadCommunications opens the first communication's
     * description once when it is true, clearing it before doing so.
     */
    private boolean isFromNotification;
    /**
     * Raised when the device switcher dialog is built and cleared by its dismiss, cancel and show
     * listeners; bleButtonClick ignores taps while it is set.
     */
    private boolean deviceSwitcherDisplayed;
    /**
     * Set by checkMyRetailer when the vehicle has no linked dealer and the system was never
     * opened. onSmartControlBluetoothManagerConnected reads it, opens the retailer screen in
     * installer mode, marks the system opened and clears it.
     */
    private boolean shouldOpenRetailer;
    /**
     * True only while connectToNewRemote runs its close, init and connect calls;
     * displayBleDisconnected skips its automatic reconnect while it is set.
     */
    private boolean isConnectingToNewRemote;
    /**
     * Written from outside through setHasPgmModeSucceeded. Learning advances to the detected
     * dialog, or on to a second remote, only when it is true.
     */
    private boolean hasPGMRequestSucceeded;
    /**
     * remotesToLearn counts down within a learning round, and totalRemotesToLearn holds the choice
     * of 1 or 2 from the number selector. Both start at 0, and remotesToLearn returns to 0 when a
     * round ends.
     */
    private int remotesToLearn = 0;
    private int totalRemotesToLearn = 0;
    /**
     * Number of remotes already confirmed in the current round. showRemoteDetectedDialog treats a
     * remote list longer than this count as proof that a new remote was learned.
     */
    private int learnedRemotesCount;
    /**
     * True between sending PGM_ON in learnRemotes and sending PGM_OFF in endRemoteLearning;
     * onLearnedHHU ignores learn events outside that window.
     */
    private boolean shouldStartLearningRemote;
    /**
     * Limits the device switcher tutorial to one showing per fragment instance, on top of the
     * persisted do-not-show flag.
     */
    private boolean deviceSwitcherTutoShown;
    /**
     * Set when a security status arrives and consumed by onSpecialQueryEngine, which then shows
     * the ignition-off dialog before the remote association step.
     */
    private boolean securityStatusReceived;
    /**
     * Records a learn event that came in while the programming request had not succeeded; cleared
     * each time the user presses Ready.
     */
    private boolean isRemoteLearnRequested;
    
    // Broadcast receiver
    private BroadcastReceiver skinLogosBroadcastReceiver;
    
    // Views
    private View auxiliariesGroupMain;
    private View noAuxiliariesGroupMain;
    private ViewGroup commandsFrameRootView;
    private SlidingUpPanelLayout slidingLayout;
    private View auxiliariesPanel;
    private ImageView arrow;
    /**
     * Maps an aux slot key from the system's aux configurations to one of the four aux buttons.
     * updateAuxiliaryButtons rebuilds it and updateAuxiliaryCommandButtons reads it, so the second
     * depends on the first having run.
     */
    private SparseArray<VehicleCommandButton> auxCommandButtons = new SparseArray<>();
    private ImageView myRetailerImageView;
    private ImageView retailerImageView;
    private VehicleCommandButton startEngineCommandButton;
    private VehicleCommandButton stopEngineCommandButton;
    private VehicleCommandButton lockDoorsCommandButton;
    private VehicleCommandButton unlockDoorsCommandButton;
    private VehicleCommandButton myRetailerButton;
    private VehicleCommandButton myRetailerButton2;
    private ImageView doorStatusImageView;
    private TextView doorStatusTextView;
    private ImageView engineStatusImageView;
    private ImageView warningImageView;
    private ImageView errorImageView;
    private TextView timerTextView;
    private VehicleCommandButton auxCommand1;
    private VehicleCommandButton auxCommand2;
    private VehicleCommandButton auxCommand3;
    private VehicleCommandButton auxCommand4;
    private TextView voltageTextView;
    private ImageView batteryLifeImageView;
    private TextView temperatureTextView;
    private ImageView bleImageView;
    private ImageView remoteCarImageView;
    private ImageView communicationBanner;
    private ImageView settingsMenuButton;
    
    /**
     * Main-looper handler shared by the hide, runtime-poll, stop-poll and learn-timeout runnables,
     * so each of them runs on the UI thread whatever thread posted it. removeHandlerCallbacks
     * clears all of them in onPause.
     */
    private final Handler errorAndWarningHandler = new Handler(Looper.getMainLooper());
    /**
     * Hides the warning image once its delay runs out, then shows again the timer and temperature
     * texts that showWarningImage hid in its place.
     */
    private final Runnable warningHideRunnable = new Runnable() {
        @Override
        public void run() {
            // Fade out the warning image, then show the timer and temperature again
            warningImageView.animate()
                    .alpha(0f)
                    .setDuration(1000) // 1 second for smooth fade
                    .withEndAction(() -> {
                        // Alpha goes back to 1 after the fade, so the next showWarningImage
                        // displays the image fully opaque instead of at the faded value.
                        warningImageView.setAlpha(1f);
                        warningImageView.setVisibility(View.GONE);
                        timerTextView.setVisibility(View.VISIBLE);
                        temperatureTextView.setVisibility(View.VISIBLE);
                    })
                    .start();
        }
    };

    /**
     * Counterpart for the error image; it shows again the door status text that shares the same
     * spot.
     */
    private final Runnable errorHideRunnable = new Runnable() {
        @Override
        public void run() {
            // Fade out the error image, then show the door status again
            errorImageView.animate()
                    .alpha(0f)
                    .setDuration(1000) // 1 second for smooth fade
                    .withEndAction(() -> {
                        // Restored to opaque for the same reason as the warning image.
                        errorImageView.setAlpha(1f);
                        errorImageView.setVisibility(View.GONE);
                        doorStatusTextView.setVisibility(View.VISIBLE);
                    })
                    .start();
        }
    };

    /**
     * Asks the activity for the remaining runtime and posts itself again every 5000 ms. The chain
     * stops once the fragment is no longer added, or when cancelCommandButtonTimer or
     * removeHandlerCallbacks removes the pending post.
     */
    private final Runnable updateRuntimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                ((RemoteControlScreenActivity) getSmartControlActivity()).retrieveRemainingRuntime();
                errorAndWarningHandler.postDelayed(this, 5000);
            }
        }
    };
    
    /**
     * Stops the runtime polling chain when the handler runs it.
     */
    private final Runnable removeRunnableCallbackRuntime = new Runnable() {
        @Override
        public void run() {
        	cancelCommandButtonTimer();
        }
    };
    
    /**
     * Runs only if no learn event removed it within 15000 ms of showRemoteLearningDialog, and then
     * offers retry or cancel through the no-remote dialog.
     */
    private final Runnable hhuLearnTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
        	showNoLearntHHUAlertDialog();
        }
    };
    
    /**
     * Removes only the queued runtime poll; the hide and timeout runnables on the shared handler
     * stay scheduled.
     */
    private void cancelCommandButtonTimer(){
    	 errorAndWarningHandler.removeCallbacks(updateRuntimeRunnable);
    }

    public void setHasPgmModeSucceeded(boolean hasPGMRequestSucceeded) {
        this.hasPGMRequestSucceeded = hasPGMRequestSucceeded;
    }

    /**
     * Needs the view: slidingLayout is null until getWidgets runs, and the call throws before
     * then.
     */
    public boolean isSlidingPanelExpanded() {
        return slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Arguments are optional. Without them selectedSystem stays null; onCreateView then sends
        // the user to the systems list and onResume returns at once.
        Bundle args = getArguments();
        if (args != null) {
        	// The "system" entry must hold a BleSystem; any other serializable type throws
        	// ClassCastException here.
        	selectedSystem = (BleSystem) args.getSerializable("system");
        	isFromNotification = args.getBoolean("fromNotification");
        }
        
        // The service is started on every creation of the fragment; startService on a running
        // service delivers another start request to it rather than creating a second instance.
        Intent intent = new Intent(getSmartControlActivity(), BluetoothKillerService.class);
        getSmartControlActivity().startService(intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog appears only when neither fine nor coarse location is granted; having either
        // one is enough to skip it.
        if (ActivityCompat.checkSelfPermission(getSmartControlActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getSmartControlActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Dismissing the dialog, by OK or any other way, reaches requestAccessFineLocation
            // through the dismiss listener.
            showLocationAccessDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a system the screen has handed over to the systems list in onCreateView.
        if (selectedSystem == null) return;

        // Register observers
        addObservers();
        
        // Register skin logos broadcast receiver
        registerSkinLogosBroadcastReceiver();
        
        // Update branding
        updateRetailerBranding();
        // Branding is first applied from stored skins; checkMyRetailer may then download a newer
        // skin or relink the dealer, and loadCommunications refreshes the banner from the stored
        // dealer data.
        checkMyRetailer();
        loadCommunications();

        // Handle sliding panel state
        if (isSlidingPanelExpanded()) {
            // A panel left expanded before the pause is collapsed and the blur lifted, so the
            // screen comes back showing the command buttons.
            collapseAuxPanel();
            postBlurOff(commandsFrameRootView);
        }

        // Check Bluetooth state
        BluetoothManager bluetoothManager = (BluetoothManager) getSmartControlActivity()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        // Connection handling is skipped when the device reports no Bluetooth adapter, since there
        // is nothing to enable or connect to.
        if (bluetoothManager != null && bluetoothManager.getAdapter() != null) {
            // Enabled Bluetooth starts or resumes a connection through launchConnectionProcess;
            // disabled Bluetooth closes any link. The settings icon follows whether this system is
            // connected.
            bluetoothStateHasChanged(isBluetoothEnabled());
            setSettingsMenuButtonVisibility(SmartControlBluetoothManager.getInstance()
                    .isConnectedToSystem(selectedSystem));
        }

        // Displays restart from stored or neutral values: temperature from TemperatureManager, the
        // installer timer, doors and voltage as the NA text until fresh status arrives, then any
        // warning or error saved while the screen was away.
        updateTemperatureStatus();
        updateViewsForInstaller(InstallerModeTimerManager.getInstance());
        initDoorLockStatus();
        refreshVoltageStatus(-1.0);
        showSavedWarningErrorNotifications();

    }

    /**
     * Undoes onResume: observers go first so no update() call reaches the views during teardown,
     * then the receiver, then every pending handler post so no hide, poll or timeout runs against
     * a paused screen.
     */
    @Override
    public void onPause() {
        // Unregister observers
        deleteObservers();
        
        // Unregister broadcast receiver
        unregisterSkinLogosBroadcastReceiver();
        
        // Remove handler callbacks
        removeHandlerCallbacks();
        
        super.onPause();
    }

    /**
     * Subscribes to the nine singleton managers that update() dispatches on. Each add is matched
     * in deleteObservers, otherwise the singletons would keep notifying this fragment.
     * java.util.Observable ignores a second add of the same observer, so repeated resumes do not
     * double the notifications.
     */
    private void addObservers() {
        VehicleStatusManager.getInstance().addObserver(this);
        StartFailedStatusManager.getInstance().addObserver(this);
        ShutdownStatusManager.getInstance().addObserver(this);
        AlarmStatusManager.getInstance().addObserver(this);
        SecurityStatusManager.getInstance().addObserver(this);
        InstallerModeTimerManager.getInstance().addObserver(this);
        TemperatureManager.getInstance().addObserver(this);
        SmartControlBluetoothManager.getInstance().addObserver(this);
        EngineRuntimeCountdownTimer.getInstance().addObserver(this);
    }

    private void deleteObservers() {
        VehicleStatusManager.getInstance().deleteObserver(this);
        StartFailedStatusManager.getInstance().deleteObserver(this);
        ShutdownStatusManager.getInstance().deleteObserver(this);
        AlarmStatusManager.getInstance().deleteObserver(this);
        SecurityStatusManager.getInstance().deleteObserver(this);
        InstallerModeTimerManager.getInstance().deleteObserver(this);
        TemperatureManager.getInstance().deleteObserver(this);
        SmartControlBluetoothManager.getInstance().deleteObserver(this);
        EngineRuntimeCountdownTimer.getInstance().deleteObserver(this);
    }

    /**
     * Clears all five runnables this fragment posts on the shared handler.
     */
    private void removeHandlerCallbacks() {
    	errorAndWarningHandler.removeCallbacks(warningHideRunnable);
    	errorAndWarningHandler.removeCallbacks(errorHideRunnable);
    	errorAndWarningHandler.removeCallbacks(updateRuntimeRunnable);
        errorAndWarningHandler.removeCallbacks(removeRunnableCallbackRuntime);
        errorAndWarningHandler.removeCallbacks(hhuLearnTimeoutRunnable);
    }

    /**
     * Replays warning or error images saved as drawable ids under these two keys. showWarningImage
     * and showErrorNotification each remove the key they display, so a saved image is shown once.
     */
    private void showSavedWarningErrorNotifications() {
        if (isAdded()) {
            SharedPreferences preferences = getSmartControlActivity().getSharedPreferences();
            if (preferences.contains("SavedWarningNotification")) {
            	// A restored warning always hides after 30000 ms.
            	showWarningImage(preferences.getInt("SavedWarningNotification", 0), true);
            }
            if (preferences.contains("SavedErrorNotification")) {
                showErrorNotification(preferences.getInt("SavedErrorNotification", 0));
            }
        }
    }

    /**
     * Widgets are found before the system check, so the fields and the settings listener exist
     * even when the method returns early.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout
    	View view = inflater.inflate(R.layout.fragment_remote_control_screen, container, false);

        // Initialize widgets
        getWidgets(view);

        // Set up event listeners
        settingsMenuButton.setOnClickListener(this::carControlButtonClick);

        // Check if system is selected
        if (selectedSystem == null && isAdded()) {
            ((RemoteControlScreenActivity) getSmartControlActivity()).openSystemsList(true, null);
            // Returns the bare layout: command buttons, aux buttons and the skin receiver stay
            // unset, matching the early return in onResume for a null system.
            return view;
        }

        // Initialize views
        updateAuxiliaryButtons();
        // updateAuxiliaryButtons must come first, because updateCommandButtons ends in
        // updateAuxiliaryCommandButtons, which walks only the slots that updateAuxiliaryButtons
        // put into auxCommandButtons.
        updateCommandButtons();
        ConnectedImageManager.getInstance().getVehicleImage(getSmartControlActivity(), selectedSystem, remoteCarImageView, true);
        setPanelChangeListener(slidingLayout);

        // Set up Bluetooth icon listener
        bleImageView.setOnClickListener(this::bleButtonClick);

        // Create broadcast receiver for skin updates
        skinLogosBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the logos-downloaded action leads to a branding refresh; an intent without
                // an action is ignored.
                if (intent.getAction() != null && intent.getAction().equals("my_branded_app.skin.logos.downloaded")) {
                    updateRetailerBranding();
                }
            }
        };

        return view;
    }

    /**
     * The settings icon opens car control through the activity; the icon is visible only while a
     * connection is reported.
     */
    private void carControlButtonClick(View view) {
        ((RemoteControlScreenActivity) getSmartControlActivity()).goToCarControl();
    }

    /**
     * With Bluetooth on, a connection still in progress (state 1) is closed and its reconnect
     * cancelled, so the switcher opens on an idle link; with Bluetooth off, the activity asks the
     * user to enable it. Taps while the switcher is flagged as displayed do nothing.
     */
    private void bleButtonClick(View view) {
        if (!deviceSwitcherDisplayed) {
            if (isBluetoothEnabled()) {
                // Connection in progress
                if (SmartControlBluetoothManager.getInstance().getConnectionState() == 1) {
                    SmartControlBluetoothManager.getInstance().close();
                    SmartControlBluetoothManager.getInstance().cancelReconnect();
                }
                showDeviceSwitcherDialog();
            } else {
                getSmartControlActivity().requestForBluetooth();
            }
        }
    }

    @Override
    protected void getWidgets(View view) {
        commandsFrameRootView = view.findViewById(R.id.vehicle_commands_main_view);
        slidingLayout = view.findViewById(R.id.sliding_aux_layout);
        auxiliariesPanel = view.findViewById(R.id.sliding_panel_auxiliaries);
        arrow = view.findViewById(R.id.arrow_state_icon);
        retailerImageView = view.findViewById(R.id.retailer_background_image_view);
        myRetailerImageView = view.findViewById(R.id.retailer_logo_image_view);
        startEngineCommandButton = view.findViewById(R.id.start_engine_button);
        stopEngineCommandButton = view.findViewById(R.id.stop_engine_button);
        timerTextView = view.findViewById(R.id.timer_status_textview);
        lockDoorsCommandButton = view.findViewById(R.id.lock_doors_button);
        unlockDoorsCommandButton = view.findViewById(R.id.unlock_doors_button);
        doorStatusTextView = view.findViewById(R.id.doors_status_textview);
        doorStatusImageView = view.findViewById(R.id.doors_status_icon);
        engineStatusImageView = view.findViewById(R.id.engine_status_icon);
        warningImageView = view.findViewById(R.id.warning_image_view);
        errorImageView = view.findViewById(R.id.error_image_view);
        batteryLifeImageView = view.findViewById(R.id.battery_life_icon);
        voltageTextView = view.findViewById(R.id.voltage_text_view);
        temperatureTextView = view.findViewById(R.id.temperature_text_view);
        bleImageView = view.findViewById(R.id.bluetooth_icon);
        remoteCarImageView = view.findViewById(R.id.vehicle_image_view);
        communicationBanner = view.findViewById(R.id.communication_banner);
        myRetailerButton = view.findViewById(R.id.my_retailer_button);
        myRetailerButton2 = view.findViewById(R.id.my_retailer_button2);
        auxCommand1 = view.findViewById(R.id.first_aux_button);
        auxCommand2 = view.findViewById(R.id.second_aux_button);
        auxCommand3 = view.findViewById(R.id.third_aux_button);
        auxCommand4 = view.findViewById(R.id.fourth_aux_button);
        auxiliariesGroupMain = view.findViewById(R.id.auxiliaries_group);
        noAuxiliariesGroupMain = view.findViewById(R.id.no_auxiliaries_group);
        settingsMenuButton = view.findViewById(R.id.settings_icon);
    }

    /**
     * Registers with the same action string that the receiver built in onCreateView checks.
     */
    private void registerSkinLogosBroadcastReceiver() {
        getSmartControlActivity().registerReceiver(skinLogosBroadcastReceiver, 
                new IntentFilter("my_branded_app.skin.logos.downloaded"));
    }

    private void unregisterSkinLogosBroadcastReceiver() {
        try {
            getSmartControlActivity().unregisterReceiver(skinLogosBroadcastReceiver);
        } catch (Exception e) {
            // BroadcastReceiver not registered
        }
    }

    /**
     * Gives each fixed button its normal, pending, success and failure drawables. These four pass
     * -1 in the fifth slot, where aux buttons pass their gray drawable.
     */
    private void updateCommandButtons() {
        startEngineCommandButton.setDrawables(R.drawable.ic_button_start_white,
                R.drawable.ic_button_start_pending,
                R.drawable.ic_button_start_success,
                R.drawable.ic_button_start_failure, -1);

        stopEngineCommandButton.setDrawables(R.drawable.ic_button_stop_white,
                R.drawable.ic_button_stop_pending,
                R.drawable.ic_button_stop_success,
                R.drawable.ic_button_stop_failure, -1);

        lockDoorsCommandButton.setDrawables(R.drawable.ic_button_lock_white,
                R.drawable.ic_button_lock_pending,
                R.drawable.ic_button_lock_success,
                R.drawable.ic_button_lock_failure, -1);

        unlockDoorsCommandButton.setDrawables(R.drawable.ic_button_unlock_white,
                R.drawable.ic_button_unlock_pending,
                R.drawable.ic_button_unlock_success,
                R.drawable.ic_button_unlock_failure, -1);

        // Both listener kinds are set: a tap goes to onClick, which calls performPress on the
        // button, and onPress is the handler that queues the command.
        startEngineCommandButton.setOnPressListener(this);
        stopEngineCommandButton.setOnPressListener(this);
        lockDoorsCommandButton.setOnPressListener(this);
        unlockDoorsCommandButton.setOnPressListener(this);
        startEngineCommandButton.setOnClickListener(this);
        stopEngineCommandButton.setOnClickListener(this);
        lockDoorsCommandButton.setOnClickListener(this);
        unlockDoorsCommandButton.setOnClickListener(this);
        myRetailerButton.setOnClickListener(this);
        myRetailerButton2.setOnClickListener(this);

        // Each button carries the command it sends; onPress reads it back through getCommand.
        startEngineCommandButton.setCommand(new VehicleCommand(VehicleCommand.CommandsTypes.START_ENGINE));
        stopEngineCommandButton.setCommand(new VehicleCommand(VehicleCommand.CommandsTypes.STOP_ENGINE));
        lockDoorsCommandButton.setCommand(new VehicleCommand(VehicleCommand.CommandsTypes.DOOR_LOCK));
        unlockDoorsCommandButton.setCommand(new VehicleCommand(VehicleCommand.CommandsTypes.DOOR_UNLOCK));

        updateAuxiliaryCommandButtons();
    }

    /**
     * Builds a drawable name from the aux name and the state and looks it up in this package; e.g.
     * name x and state pending give x_pending. getIdentifier returns 0 when no drawable has that
     * name.
     */
    private int getDrawableResourceForAux(AuxConfiguration auxConfig, String state) {
        return getSmartControlActivity().getResources().getIdentifier(auxConfig.getAuxName() + "_" + state, "drawable", getSmartControlActivity().getPackageName());
    }

    /**
     * Rebuilds the slot-to-button map from the system's aux configurations and shows either the
     * aux group or the no-aux group. Config keys index the four-button array directly, so only
     * keys 0 to 3 are valid; any other key throws ArrayIndexOutOfBoundsException.
     */
    private void updateAuxiliaryButtons() {
        if (selectedSystem == null) {
            return;
        }

        HashMap<Integer, AuxConfiguration> auxConfigs = selectedSystem.getAuxConfigurations();
        if (auxConfigs == null || auxConfigs.size() == 0) {
            auxiliariesGroupMain.setVisibility(View.GONE);
            noAuxiliariesGroupMain.setVisibility(View.VISIBLE);
            return;
        }

        auxiliariesGroupMain.setVisibility(View.VISIBLE);
        noAuxiliariesGroupMain.setVisibility(View.GONE);

        VehicleCommandButton[] auxButtons = { auxCommand1, auxCommand2, auxCommand3, auxCommand4 };

        // Old slots lose their command and listeners before the map is cleared, so a button whose
        // slot vanished from the new configuration stops sending its previous command.
        if (auxCommandButtons.size() > 0) {
            for (int i = 0; i < auxCommandButtons.size(); i++) {
                int key = auxCommandButtons.keyAt(i);
                VehicleCommandButton commandButton = auxCommandButtons.get(key);
                commandButton.setCommand(null);
                commandButton.setOnClickListener(null);
                commandButton.setOnPressListener(null);
            }
            auxCommandButtons.clear();
        }

        for (Map.Entry<Integer, AuxConfiguration> entry : auxConfigs.entrySet()) {
            auxCommandButtons.put(entry.getKey(), auxButtons[entry.getKey()]);
            AuxConfiguration config = entry.getValue();
            // A slot with an empty or null label or name, or a detached fragment, gets no image;
            // the button still stays mapped and can get a command in
            // updateAuxiliaryCommandButtons.
            if (config.getAuxLabel() == null || config.getAuxLabel().isEmpty() || config.getAuxName() == null || config.getAuxName().isEmpty() || !isAdded()) {
                auxButtons[entry.getKey()].setImageDrawable(null);
            } else {
                auxButtons[entry.getKey()].setImageDrawable(ContextCompat.getDrawable(getSmartControlActivity(), config.getDrawable(getSmartControlActivity())));
            }
        }
    }

    /**
     * Gives each mapped aux button its command, listeners and five state drawables. Slots without
     * a config or with an empty command are skipped and keep what updateAuxiliaryButtons left
     * them, which after a rebuild is no command.
     */
    private void updateAuxiliaryCommandButtons() {
        if (selectedSystem == null) {
            return;
        }

        for (int i = 0; i < auxCommandButtons.size(); i++) {
            int key = auxCommandButtons.keyAt(i);
            VehicleCommandButton commandButton = auxCommandButtons.get(key);
            AuxConfiguration config = selectedSystem.getAuxConfigurations().get(key);
            if (config == null) {
            	continue;
            }
            String command = config.getAuxCommand();
            if (command == null || command.isEmpty()) {
                continue;
            }
            // valueOf needs the stored text to equal a CommandsTypes constant name exactly; any
            // other text throws IllegalArgumentException.
            commandButton.setCommand(new VehicleCommand(VehicleCommand.CommandsTypes.valueOf(command)));
            commandButton.setOnPressListener(this);
            commandButton.setOnClickListener(this);
            commandButton.setDrawables(getDrawableResourceForAux(config, "white"),
                    getDrawableResourceForAux(config, "pending"),
                    getDrawableResourceForAux(config, "success"),
                    getDrawableResourceForAux(config, "failure"),
                    getDrawableResourceForAux(config, "gray"));
        }
    }

    /**
     * Resets the door indicator to the NA text and icon until a door status arrives.
     */
    public void initDoorLockStatus() {
        doorStatusTextView.setText(R.string.NA);
        doorStatusImageView.setImageResource(R.drawable.ic_doors_na);
    }

    public boolean isAuxPanelExpanded() {
        return slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    public void collapseAuxPanel() {
        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift; the null
     * check allows calls before getWidgets has run.
     */
    public void setSettingsMenuButtonVisibility(boolean visible) {
        if (settingsMenuButton != null) {
            settingsMenuButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * May be called from any thread; the update itself runs on the UI thread. A value of -1 means
     * no reading and shows the NA text with a gray battery.
     */
    public void refreshVoltageStatus(final double voltage) {
        if (isAdded()) {
            getSmartControlActivity().runOnUiThread(() -> updateVoltageStatus(voltage));
        }
    }

    /**
     * Readings map to a colour by threshold: 10.5 or less is red with the critical error image, up
     * to 11.5 is yellow with the low-battery warning, anything above is green. E.g. 11.0 gives
     * yellow and 12.6 gives green. 1000 is shown with the high-voltage text in a smaller font and,
     * being above 11.5, also gets green. The text size is reset to 12 first so the smaller size
     * does not stick.
     */
    private void updateVoltageStatus(double voltage) {
    	voltageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        if (voltage == -1f) {
            voltageTextView.setText(R.string.NA);
            batteryLifeImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_gray, null));
            return;
        }
        if(voltage == 1000f){
        	voltageTextView.setText(getString(R.string.default_voltage_value_high));
        	voltageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        }else {
         // Locale.ENGLISH keeps a dot as decimal separator whatever the device locale; e.g. 12.56
         // shows as 12.6.
         voltageTextView.setText(String.format(Locale.ENGLISH, "%.1f", (float) voltage));	
        }

        if (voltage <= 10.5) {
        	batteryLifeImageView.setImageDrawable(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.ic_battery_red));
            // canPresentBatteryWarning is checked before, and saveBatteryWarningTime called after,
            // each battery image, so AlarmNotificationHelper decides per system id when the image
            // may appear again; in between only the icon changes.
            if (AlarmNotificationHelper.canPresentBatteryWarning(getSmartControlActivity().getSharedPreferences(), selectedSystem.getId(), false)) {
                // A French device language picks the French image and any other language the
                // English one; every localized image in this class is chosen the same way.
                showErrorNotification(Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage()) ?
                        R.drawable.critical_low_level_f : R.drawable.critical_low_level_e);
                AlarmNotificationHelper.saveBatteryWarningTime(getSmartControlActivity().getSharedPreferencesEditor(), selectedSystem.getId(), false);
            }
        } else if (voltage <= 11.5) {
        	batteryLifeImageView.setImageDrawable(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.ic_battery_yellow));
            if (AlarmNotificationHelper.canPresentBatteryWarning(getSmartControlActivity().getSharedPreferences(), selectedSystem.getId(), false)) {
                showWarningImage(Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage()) ?
                                R.drawable.low_batt_f : R.drawable.low_batt_e, true);
                AlarmNotificationHelper.saveBatteryWarningTime(getSmartControlActivity().getSharedPreferencesEditor(), selectedSystem.getId(), false);
            }
        } else {
        	batteryLifeImageView.setImageDrawable(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.ic_battery_green));
        }
    }

    /**
     * Reads the unit preference, falling back to the flavor default, and formats value and unit;
     * e.g. 21 in Celsius shows 21°C. -500 marks no reading: it stays when TemperatureManager
     * returns it or when the unit is neither Fahrenheit nor Celsius, and then the NA text is shown
     * with a degree sign and no unit.
     */
    private void updateTemperatureStatus() {
        if (isAdded()) {
            String temperatureUnit = getSmartControlActivity().getSharedPreferences().getString(
                    "TemperatureUnit",
                    FlavorAppFactory.makeFlavorApp().getDefaultTemperatureUnit());

            long temperature = -500L;
            String unit = "F";

            switch (temperatureUnit) {
                case "Fahrenheit":
                    unit = "F";
                    temperature = TemperatureManager.getInstance().getTemperatureInFahrenheit(getSmartControlActivity());
                    break;
                case "Celsius":
                    unit = "C";
                    temperature = TemperatureManager.getInstance().getTemperatureInCelsius(getSmartControlActivity());
                    break;
            }

            temperatureTextView.setText(String.format(Locale.getDefault(), "%s°%s",
                    temperature != -500 ? temperature : getString(R.string.NA),
                    temperature != -500 ? unit : ""));
        }
    }

    /**
     * The dialog is registered through setCurrentlyShowingDialog before show(). The OK button has
     * no handler of its own; the dismiss listener does the work for every way of closing.
     */
    private void showLocationAccessDialog() {
        if (isAdded()) {
            AlertDialog locationDialog = new AlertDialog.Builder(getSmartControlActivity())
                    .setTitle(R.string.alert_location_access_title)
                    .setMessage(R.string.alert_location_access_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(dialogInterface -> requestAccessFineLocation(dialogInterface))
                    .create();
            setCurrentlyShowingDialog(locationDialog);
            locationDialog.show();
        }
    }

    /**
     * Runtime permission requests exist only from API level M; below it nothing is asked. Request
     * code 1 ties the answer to onRequestPermissionsResult.
     */
    private void requestAccessFineLocation(DialogInterface dialogInterface) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }
    }

    /**
     * Only logs a grant of fine location; a denial changes nothing here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(LOG_TAG, "[onRequestPermissionsResult] Fine location permission granted");
            }
        }
    }

    /**
     * Finds the installer timer in the activity's view tree rather than the fragment's; the local
     * variable shadows the timerTextView field, which is the engine runtime timer. The installer
     * timer shows only while the system is in installer mode.
     */
    private void updateViewsForInstaller(InstallerModeTimerManager installerModeTimerManager) {
        TextView timerTextView = getSmartControlActivity().findViewById(R.id.installer_mode_timer);
        if (selectedSystem.isInInstallerMode()) {
            timerTextView.setText(installerModeTimerManager.getTimeRemainingFormatted(getSmartControlActivity()));
            timerTextView.setVisibility(View.VISIBLE);
        } else {
            timerTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns all eight command buttons to NEUTRAL, aux buttons included even when their slot has
     * no command.
     */
    public void enableCommandsButtons() {
    	startEngineCommandButton.changeState(VehicleCommandButton.ButtonState.NEUTRAL);
    	stopEngineCommandButton.changeState(VehicleCommandButton.ButtonState.NEUTRAL);
        lockDoorsCommandButton.changeState(VehicleCommandButton.ButtonState.NEUTRAL);
        unlockDoorsCommandButton.changeState(VehicleCommandButton.ButtonState.NEUTRAL);
        auxCommand1.changeState(VehicleCommandButton.ButtonState.NEUTRAL);
        auxCommand2.changeState(VehicleCommandButton.ButtonState.NEUTRAL);
        auxCommand3.changeState(VehicleCommandButton.ButtonState.NEUTRAL);
        auxCommand4.changeState(VehicleCommandButton.ButtonState.NEUTRAL);
    }

    /**
     * Shows the connected icon fading with animation_fade while a connection is in progress;
     * changeBLEImageView and displayNoneRemoteFound clear the animation.
     */
    private void animateBleImageView() {
        Animation anim = AnimationUtils.loadAnimation(getSmartControlActivity(), R.anim.animation_fade);
        bleImageView.setImageDrawable(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.ic_connected_bt_icon));
        bleImageView.startAnimation(anim);
    }

    /**
     * Picks the icon from the current remote: a MAC equal to the system antenna's gives the
     * antenna icon, a device name containing HHU the remote icon, anything else the card icon.
     * Without a current remote the not-connected icon is shown even when isConnected is true.
     */
    private void changeBLEImageView(boolean isConnected) {
        BleRemote bleRemoteConnected = SmartControlBluetoothManager.getInstance().getCurrentRemote();
        bleImageView.clearAnimation();
        if (isConnected && bleRemoteConnected != null) {
            boolean isAntenna = bleRemoteConnected.getMacAddress().equals(selectedSystem.getAntenna().getMacAddress());

            int image;
            if (isAntenna) {
                image = R.drawable.ic_connected_antenna_icon;
            } else if (bleRemoteConnected.getDeviceName().contains("HHU")) {
                image = R.drawable.ic_connected_remote_icon;
            } else {
                image = R.drawable.ic_connected_creditcard_icon;
            }

            bleImageView.setImageDrawable(ContextCompat.getDrawable(getSmartControlActivity(), image));
            setSettingsMenuButtonVisibility(true);
        } else {
            bleImageView.setImageDrawable(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.ic_not_connected_icon));
        }
    }

    /**
     * Replaces the held system with the one from the protocol change and asks the user whether to
     * add remotes.
     */
    public void onProtocolChanged(BleSystem selectedSystem) {
        this.selectedSystem = selectedSystem;
        showOwnSystemAlertDialog();
    }

    /**
     * Arrow and backing follow the panel: pulling up from collapsed, or reaching expanded, gives
     * the down arrow and dark backing; pulling down from expanded, or reaching collapsed, gives
     * the up arrow and a transparent backing. Blur changes only on the settled states, on at
     * expanded and off at collapsed.
     */
    private void setPanelChangeListener(SlidingUpPanelLayout slidingLayout) {
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                if (auxiliariesPanel != null) {
                    if ((previousState == SlidingUpPanelLayout.PanelState.COLLAPSED && newState == SlidingUpPanelLayout.PanelState.DRAGGING) || newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        arrow.setImageResource(R.drawable.arrow_down_icon);
                        auxiliariesPanel.setBackgroundColor(getResources().getColor(R.color.very_black_transparent));
                    }

                    if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        blurOn(commandsFrameRootView);
                    } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        blurOff(commandsFrameRootView);
                    }

                    if ((previousState == SlidingUpPanelLayout.PanelState.EXPANDED && newState == SlidingUpPanelLayout.PanelState.DRAGGING) || newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        arrow.setImageResource(R.drawable.arrow_up_icon);
                        auxiliariesPanel.setBackgroundColor(getResources().getColor(R.color.transparent));
                    }
                }
            }

            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }
        });
    }

    /**
     * Plays the press sound, then queues the button's command on the command characteristic. When
     * not connected to the selected system the command is queued only into an empty queue; e.g. a
     * press while disconnected with one command already waiting plays the sound and does nothing
     * else. The button shows PENDING before the push.
     */
    @Override
    public void onPress(View view) {
        playCommandPressSound();
        VehicleCommandButton button = (VehicleCommandButton) view;
        if (SmartControlBluetoothManager.getInstance().isConnectedToSystem(selectedSystem) ||
                VehicleCommandManager.getInstance().isQueueEmpty()) {
            button.changeState(VehicleCommandButton.ButtonState.PENDING);
            VehicleCommandManager.getInstance().pushCommand(button,
                    button.getCommand(),
                    VehicleCommandManager.COMMAND_CHARACTERISTIC_UUID);
        }
    }

    /**
     * Retailer buttons open the retailer screen; every command button, fixed or aux, is routed to
     * performPress on the button. Other ids are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_retailer_button:
            case R.id.my_retailer_button2:
                if (isAdded()) {
                    ((RemoteControlScreenActivity) getSmartControlActivity()).openRetailerActivity();
                }
                break;
            case R.id.start_engine_button:
            case R.id.stop_engine_button:
            case R.id.lock_doors_button:
            case R.id.unlock_doors_button:
            case R.id.first_aux_button:
            case R.id.second_aux_button:
            case R.id.third_aux_button:
            case R.id.fourth_aux_button:
                ((VehicleCommandButton) v).performPress();
                break;
        }
    }

    /**
     * Dispatches on the type of the notifying manager. Only VehicleStatusManager and
     * EngineRuntimeCountdownTimer use the data argument, as a VehicleStatusUpdate and a Long; for
     * the others the values are read back from the observable or its singleton.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof VehicleStatusManager) {
            VehicleStatusManager vehicleStatusManager = (VehicleStatusManager) observable;
            // data must be a VehicleStatusUpdate here; update kinds not listed are ignored.
            switch ((VehicleStatusManager.VehicleStatusUpdate) data) {
                case DOORS_LOCKED_UPDATE:
                    onLockStatusChanged(vehicleStatusManager.areDoorsLocked());
                    break;
                case RUNTIME_UPDATE:
                	checkRemainingTimeRuntimeAndDisplayWarningSignal();
                    break;
                case BATTERY_UPDATE:
                    refreshVoltageStatus(vehicleStatusManager.getBatteryVoltage());
                    break;
            }
        } else if (observable instanceof StartFailedStatusManager) {
            onStartFailedCommand(((StartFailedStatusManager) observable).getStartFailedCode());
        } else if (observable instanceof ShutdownStatusManager) {
            onShutdownStatus(((ShutdownStatusManager) observable).getShutdownCode());
        } else if (observable instanceof AlarmStatusManager) {
            onAlarmStatus(((AlarmStatusManager) observable).getAlarmCode());
        } else if (observable instanceof SecurityStatusManager) {
        	onSecurityStatusCommand((SecurityStatusManager) observable);
        } else if (observable instanceof InstallerModeTimerManager) {
            onInstallerTimerTimeChanged((InstallerModeTimerManager) observable);
        } else if (observable instanceof TemperatureManager) {
        	updateTemperatureDisplayNormal();
        } else if (observable instanceof EngineRuntimeCountdownTimer) {
        	onTimerTimeUpdated(((Long) data).longValue());
        } else if (observable instanceof SmartControlBluetoothManager) {
            // The state is read from the singleton when update() runs, not from data; values
            // outside 0 to 3 are ignored.
            switch (SmartControlBluetoothManager.getInstance().getConnectionState()) {
                case 0: // disconnected
                    onSmartControlBluetoothManagerDisconnected();
                    break;
                case 1: // connecting
                    onSmartControlBluetoothManagerScanStarting();
                    break;
                case 2: // connected
                    onSmartControlBluetoothManagerConnected();
                    break;
                case 3: // no remote found
                    onSmartControlBluetoothManagerNoneFound();
                    break;
            }
        }
    }
    
    /**
     * Shows the one-minute image only when the countdown is active, the remaining value is between
     * 1 and 59, the timer's shown flag is unset, and VehicleStatusManager reports a remote start.
     * E.g. 45 with every flag right shows it, while 0 or 60 do not.
     */
    private void checkRemainingTimeRuntimeAndDisplayWarningSignal(){
    	EngineRuntimeCountdownTimer runtimeCountdownTimer = EngineRuntimeCountdownTimer.getInstance();
    	long remainingTime = runtimeCountdownTimer.getRemainingTime();
        if (runtimeCountdownTimer.isTimerActive() && remainingTime < 60 &&
        		remainingTime > 0 &&
        		!runtimeCountdownTimer.getOneMinuteWarningShown() &&
        		VehicleStatusManager.getInstance().isRemoteStarted()) {
            showWarningImage(Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage()) ?
                            R.drawable.runtime_min_left_f : R.drawable.runtime_min_left_e,
                   true);
        }
    }

    /**
     * Splits the value with ConnectedDateManager, reading seconds, minutes and hours from indexes
     * 0, 1 and 2, then formats on the UI thread; the view work is skipped when detached.
     */
    private void onTimerTimeUpdated(long seconds) {
        if (!isAdded()) return;

        long[] timeUnits = ConnectedDateManager.getInstance().getDiffDataFromSeconds(seconds);

        long displaySeconds = timeUnits[0];
        long displayMinutes = timeUnits[1];
        long hours = timeUnits[2];

        getSmartControlActivity().runOnUiThread(() -> {
            updateTimerDisplay(hours, displayMinutes, displaySeconds, seconds);
        });
    }

    /**
     * Any nonzero hour shows dashes instead of a value; otherwise minutes and seconds go through
     * the timer_format_units pattern. A positive total tints the engine icon and timer text opaque
     * green, while zero or less restores white text and an unfiltered icon.
     */
    private void updateTimerDisplay(long hours, long minutes, long seconds, long totalSeconds) {
        if (hours > 0) {
            timerTextView.setText("--:--:--");
        } else {
        	timerTextView.setText(String.format(
                    SmartControlApplication.getContext().getResources().getString(R.string.timer_format_units),
                    minutes, seconds));
        }

        if (totalSeconds > 0) {
        	engineStatusImageView.setColorFilter(0xFF00FF00);
        	timerTextView.setTextColor(0xFF00FF00);
        } else {
        	engineStatusImageView.clearColorFilter();
        	timerTextView.setTextColor(0xFFFFFFFF);
        }
    }

    /**
     * Moves the door update to the UI thread; the update also stops both alarm sounds on any lock
     * status report.
     */
    private void onLockStatusChanged(boolean locked) {
        if (!isAdded()) return;
        getSmartControlActivity().runOnUiThread(() -> updateUiLockStatus(locked));
    }

    private void updateUiLockStatus(boolean areDoorsLocked) {
        int resId = areDoorsLocked ? R.drawable.ic_doors_locked : R.drawable.ic_doors_unlocked;
        int textResId = areDoorsLocked ? R.string.doors_lock_text_view : R.string.doors_unlock_text_view;

        doorStatusTextView.setVisibility(View.VISIBLE);
        doorStatusTextView.setText(textResId);
        doorStatusImageView.setVisibility(View.VISIBLE);
        doorStatusImageView.setImageResource(resId);
        
        ConnectedSoundManager.getInstance().stop(ConnectedSoundManager.CommandSound.ALARM_PRESTIGE);
        ConnectedSoundManager.getInstance().stop(ConnectedSoundManager.CommandSound.ALARM_SIREN);
    }

    /**
     * Picks the start-failed image for the code from the locale's table, falling back to the
     * generic image when indexOfKey reports the code absent by a negative index. Code 10 is shown
     * without auto-hide, every other code hides after 30000 ms. The start button is marked ERROR
     * and the stop sound is requested.
     */
    private void onStartFailedCommand(int startFailedCode) {
        int imageResId;
        if (Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage())) {
            imageResId = Constants.StartFailedImagesFr.indexOfKey(startFailedCode) > -1 ?
                    Constants.StartFailedImagesFr.get(startFailedCode) :
                    R.drawable.start_failed_generic_f;
        } else {
            imageResId = Constants.StartFailedImagesEn.indexOfKey(startFailedCode) > -1 ?
                    Constants.StartFailedImagesEn.get(startFailedCode) :
                    R.drawable.start_failed_generic_e;
        }
        showWarningImage(imageResId, startFailedCode != 10);

        if (isAdded()) {
            getSmartControlActivity().runOnUiThread(this::displayErrorOnStartEngineButton);
        }
        playCommandStopSound();
    }

    private void displayErrorOnStartEngineButton() {
    	startEngineCommandButton.changeState(VehicleCommandButton.ButtonState.ERROR);
    }

    /**
     * Shows the shutdown image unless all three hold: the code is 3, the runtime timer is active,
     * and start time minus remaining time is at least 30. E.g. with code 3, start 600 and
     * remaining 580 the difference 20 is below 30 and the image shows; with remaining 500 the
     * difference is 100 and nothing is shown or played.
     */
    private void onShutdownStatus(int shutdownCode) {
    	if (shutdownCode != 3 || 
    			!EngineRuntimeCountdownTimer.getInstance().isTimerActive() ||
    			EngineRuntimeCountdownTimer.getInstance().getStartTime() - 
    			EngineRuntimeCountdownTimer.getInstance().getRemainingTime() < 30) {
    		int imageResId = Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage()) ?
                    Constants.ShutdownImagesFr.indexOfKey(shutdownCode) > -1 ?
                            Constants.ShutdownImagesFr.get(shutdownCode) :
                            R.drawable.shutdown_generic_f :
                    Constants.ShutdownImagesEn.indexOfKey(shutdownCode) > -1 ?
                            Constants.ShutdownImagesEn.get(shutdownCode) :
                            R.drawable.shutdown_generic_e;
            showWarningImage(imageResId, true);

            playCommandStopSound();
    	}
    	
    }

    /**
     * Alarm codes map to images the same way; unknown codes fall back to the generic detection
     * image, shown in the error spot rather than the warning spot.
     */
    private void onAlarmStatus(int alarmCode) {
        int imageResId = Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage()) ?
                Constants.AlarmImagesFr.indexOfKey(alarmCode) > -1 ?
                        Constants.AlarmImagesFr.get(alarmCode) :
                        R.drawable.alarm_detection_f :
                Constants.AlarmImagesEn.indexOfKey(alarmCode) > -1 ?
                        Constants.AlarmImagesEn.get(alarmCode) :
                        R.drawable.alarm_detection_e;
        showErrorNotification(imageResId);
    }

    /**
     * Wraps the show step in a runnable so it runs on the UI thread. The saved-warning key is
     * removed first, so a restored warning is not restored again on the next resume. Each call
     * cancels a pending hide; with shouldAutoDisappear false the image stays until a hide runs or
     * a later warning replaces it.
     */
    private void showWarningImage(@DrawableRes int resId, boolean shouldAutoDisappear) {
        Runnable showWarning = () -> {
            warningImageView.setImageResource(resId);
            timerTextView.setVisibility(View.GONE);
            temperatureTextView.setVisibility(View.GONE);
            warningImageView.setVisibility(View.VISIBLE);
            
            // Cancel previous timer and start new 30-second timer
            errorAndWarningHandler.removeCallbacks(warningHideRunnable);
            if (shouldAutoDisappear) {
            	// E.g. warnings at 0 s and at 20 s leave the second one visible until 50 s,
            	// because the first hide was cancelled.
            	errorAndWarningHandler.postDelayed(warningHideRunnable, 30000); // 30 seconds
            }
        };
        
        if (isAdded()) {
            // Remove any saved warning notification
            getSmartControlActivity().getSharedPreferences().edit().remove("SavedWarningNotification").apply();
            getSmartControlActivity().runOnUiThread(showWarning);
        }
    }

    /**
     * Same pattern for the error image, except that the 30000 ms hide is always scheduled.
     */
    private void showErrorNotification(@DrawableRes int resId) {
        Runnable showError = () -> {
            errorImageView.setImageResource(resId);
            errorImageView.setVisibility(View.VISIBLE);
            
            // Cancel previous timer and start new 30-second timer
            errorAndWarningHandler.removeCallbacks(errorHideRunnable);
            errorAndWarningHandler.postDelayed(errorHideRunnable, 30000); // 30 seconds
        };
        
        if (isAdded()) {
            // Remove any saved error notification
            getSmartControlActivity().getSharedPreferences().edit().remove("SavedErrorNotification").apply();
            getSmartControlActivity().runOnUiThread(showError);
        }
    }

    /**
     * Result callbacks may come from any thread; each one moves its view work to the UI thread and
     * skips it when the fragment is detached.
     */
    @Override
    public void onDoorsLocked() {
        if (isAdded()) {
            getSmartControlActivity().runOnUiThread(this::displayDoorLocked);
        }
    }

    private void displayDoorLocked() {
        // Marks lock as succeeded and returns unlock to NEUTRAL, so the two door buttons do not
        // both keep a finished state.
        lockDoorsCommandButton.changeState(VehicleCommandButton.ButtonState.SUCCESS);
        playCommandLockSound();
        resetOtherDoorButton(true);
        
        // Clear any existing warnings or errors when door is locked
        clearWarningErrorNotifications();
    }

    @Override
    public void onDoorsUnlocked() {
        if (isAdded()) {
            getSmartControlActivity().runOnUiThread(this::displayDoorUnlocked);
        }
    }

    private void displayDoorUnlocked() {
        unlockDoorsCommandButton.changeState(VehicleCommandButton.ButtonState.SUCCESS);
        playCommandUnlockSound();
        resetOtherDoorButton(false);
        
        // Clear any existing warnings or errors when door is unlocked
        clearWarningErrorNotifications();
    }
    
    /**
     * Clear any existing warning or error notifications
     */
    private void clearWarningErrorNotifications() {
        // Hide any visible warning or error images
    	errorHideRunnable.run();
    	// Both hide runnables run directly rather than through the handler, so this method must be
    	// called on the UI thread, as both door display methods are.
    	warningHideRunnable.run();
        
        // cancelAll removes every notification this app has posted, not only alarm ones.
        if (isAdded()) {
            // Clear all notifications
            NotificationManager notificationManager = (NotificationManager) getSmartControlActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        }
    }

    /**
     * The start button goes to ACCEPTED here and to SUCCESS later in displayEngineStarted; the
     * stop button returns to NEUTRAL.
     */
    @Override
    public void engineWillStart() {
        if (isAdded()) {
            getSmartControlActivity().runOnUiThread(this::displayEngineWillStart);
        }
    }

    private void displayEngineWillStart() {
        startEngineCommandButton.changeState(VehicleCommandButton.ButtonState.ACCEPTED);
        playEngineWillStartSound();
        resetOtherEngineButton(true);
    }

    /**
     * Posting warningHideRunnable through the handler runs the hide on the UI thread whatever
     * thread delivered this callback, and the post happens even when the fragment is detached.
     */
    @Override
    public void onEngineStarted() {
        if (isAdded()) {
            getSmartControlActivity().runOnUiThread(this::displayEngineStarted);
        }
        
        // Hide any existing warning when engine starts
        errorAndWarningHandler.post(warningHideRunnable);
    }

    private void displayEngineStarted() {
        startEngineCommandButton.changeState(VehicleCommandButton.ButtonState.SUCCESS);
        playEngineStartSound();
    }
    
    /**
     * When the expired-runtime poll has been sent and the engine is reported off, the run_time
     * image is shown before the stop is displayed.
     */
    @Override
    public void onEngineStopped() {
        if (isAdded()) {
        	if(EngineRuntimeCountdownTimer.getInstance().isExpiredRuntimePollSent()) {
        		if (!VehicleStatusManager.getInstance().isEngineOn()) {
        			showWarningImage(Locale.getDefault().getLanguage().equals(Locale.FRENCH.getLanguage()) ?
        					R.drawable.run_time_f : R.drawable.run_time_e,
        					true);
        		}
        	}
            getSmartControlActivity().runOnUiThread(this::displayEngineStopped);
        }
    }

    /**
     * Marks stop as succeeded, plays the stop sound at most once per stopSoundIntervalMs and
     * resets the start button. E.g. stops at 0 ms and 4000 ms sound once; a third at 7000 ms
     * sounds again, since 7000 minus 0 exceeds 6000.
     */
    private void displayEngineStopped() {
        stopEngineCommandButton.changeState(VehicleCommandButton.ButtonState.SUCCESS);
        
        // Only play stop sound if enough time passed
        long currentTime = Calendar.getInstance().getTimeInMillis();
        if ((currentTime - lastStopSoundTime) > stopSoundIntervalMs) {
            playCommandStopSound();
            lastStopSoundTime = currentTime;
        }
        resetOtherEngineButton(false);
    }

    /**
     * The button comes with the result, so an aux result updates whichever aux button sent the
     * command.
     */
    @Override
    public void onAuxiliaryActivated(final VehicleCommandButton vehicleCommandButton, VehicleCommand.CommandsTypes commandsTypes) {
        getSmartControlActivity().runOnUiThread(() -> displayAuxActivated(vehicleCommandButton));
    }

    private void displayAuxActivated(VehicleCommandButton vehicleCommandButton) {
    	vehicleCommandButton.changeState(VehicleCommandButton.ButtonState.SUCCESS);
        playCommandTrunkOpenSound();
    }

    /**
     * Every command sound goes through the same gate; only the press sound plays unconditionally.
     */
    private void playCommandTrunkOpenSound() {
		playCommandSoundIfRightSoundAlreadyPlaying(ConnectedSoundManager.CommandSound.TRUNK_OPEN);
	}

	private void playCommandStopSound() {
		playCommandSoundIfRightSoundAlreadyPlaying(ConnectedSoundManager.CommandSound.STOP_ENGINE);
	}

	private void playEngineStartSound() {
		playCommandSoundIfRightSoundAlreadyPlaying(ConnectedSoundManager.CommandSound.START_ENGINE_SUCCESS);
	}

	private void playCommandUnlockSound() {
		playCommandSoundIfRightSoundAlreadyPlaying(ConnectedSoundManager.CommandSound.UNLOCK_DOORS);
	}

	private void playCommandLockSound() {
		playCommandSoundIfRightSoundAlreadyPlaying(ConnectedSoundManager.CommandSound.LOCK_DOORS);
	}

	private void playEngineWillStartSound() {
		playCommandSoundIfRightSoundAlreadyPlaying(ConnectedSoundManager.CommandSound.START_ENGINE_ACCEPTED);
	}

	private void playCommandPressSound() {
		ConnectedSoundManager.getInstance().play(ConnectedSoundManager.CommandSound.BUTTON_PRESSED);
	}
	
	/**
	 * Plays commandSound only when nothing, or just the press sound, is currently playing. The
	 * other two clauses are false only when commandSound and the last played sound are both
	 * START_ENGINE_SUCCESS, or both STOP_ENGINE, so those two sounds are not replayed right after
	 * themselves. E.g. last STOP_ENGINE with request STOP_ENGINE is skipped, while last
	 * STOP_ENGINE with request LOCK_DOORS plays.
	 */
	private void playCommandSoundIfRightSoundAlreadyPlaying(ConnectedSoundManager.CommandSound commandSound) {
		
		ConnectedSoundManager.CommandSound currentlyPlayingSound = ConnectedSoundManager.getInstance().getCurrentlyPlayingSound();
		ConnectedSoundManager.CommandSound lastPlayedSound = ConnectedSoundManager.getInstance().getLastPlayedSound();
		
		if((currentlyPlayingSound == null || currentlyPlayingSound == ConnectedSoundManager.CommandSound.BUTTON_PRESSED) &&
				(lastPlayedSound != ConnectedSoundManager.CommandSound.START_ENGINE_SUCCESS || lastPlayedSound != commandSound) &&
				(lastPlayedSound != ConnectedSoundManager.CommandSound.STOP_ENGINE || lastPlayedSound != commandSound)) {
			ConnectedSoundManager.getInstance().play(commandSound);
		}
		
	}

    /**
     * With a security status received since the last query, the ignition-off dialog comes first
     * and its Continue leads to the association step; otherwise the association step runs at once.
     * The flag is consumed, so the dialog appears once per security status.
     */
    @Override
    public void onSpecialQueryEngine() {
    	if (isAdded() && securityStatusReceived) {
    		securityStatusReceived = false;
    		
    		AlertDialogHelper.displayAlertDialogWithImage(getSmartControlActivity(),
    						"ic_ignition_off",
    						"ic_button_continue",
    						this::onIgnitionOffContinueClick);    		
    	} else {
    		handleNewRemoteVehicleAssociation();
    	}
    }
    
    /**
     * Dismisses the dialog, returns the buttons to NEUTRAL and goes on to remote association.
     */
    private void onIgnitionOffContinueClick(View v) {
    	AlertDialogHelper.dismiss();
    	enableCommandsButtons();
    	handleNewRemoteVehicleAssociation();
    }
 

    /**
     * Chooses the message from ignition and arming: equal values, both true or both false, give
     * the first-time-connect text; ignition alone gives the ignition text and arming alone the
     * disarm text. Retry asks the activity for status again, cancel returns to the systems list.
     */
    private void onSecurityStatusCommand(SecurityStatusManager securityStatusManager) {
    	Log.d(LOG_TAG, "[onSecurity] - Security response received");
        if (isAdded()) {
        	securityStatusReceived = true;
        	
        	boolean vehicleInIgnition = securityStatusManager.isIgnition();
            boolean vehicleArmed = securityStatusManager.isArming();
            boolean isPopUpFirstTimeConnect = vehicleInIgnition == vehicleArmed;
            
            Log.d(LOG_TAG, String.format("[onSecurity] - Ignition: %s, Armed: %s", vehicleInIgnition, vehicleArmed));
            
            String messageId = isPopUpFirstTimeConnect ? "first_time_connect_error" :
                        vehicleInIgnition ? "security_ignition" : "security_disarm";
            
            AlertDialogHelper.displayAlertDialogWithTwoButtons(getSmartControlActivity(),
            				messageId,
            				"ic_button_retry",
            				"ic_button_cancel",
                            this::onSecurityChoiceRetryButtonClick,
                            this::onSecurityCancelButtonClick);
        }
    }

    private void onSecurityChoiceRetryButtonClick(View v) {
        AlertDialogHelper.dismiss();
        ((RemoteControlScreenActivity) getSmartControlActivity()).retrieveVehicleTemperatureVoltageStatus();
    }

    private void onSecurityCancelButtonClick(View v) {
    	AlertDialogHelper.dismiss();
        ((RemoteControlScreenActivity) getSmartControlActivity()).openSystemsList(false, null);
    }

    private void onInstallerTimerTimeChanged(InstallerModeTimerManager installerModeTimerManager) {
        if (isAdded()) {
        	updateViewsForInstaller(installerModeTimerManager);
        }
    }

    private void updateTemperatureDisplayNormal(){
    	updateTemperatureStatus();
    }

    @Override
    public void onError(VehicleCommandButton vehicleCommandButton, VehicleCommand.CommandsTypes commandsTypes) {
    	if (isAdded()) {
    		getSmartControlActivity().runOnUiThread(() -> onCommandErrorNormal(commandsTypes,vehicleCommandButton));
    	}
    }
    private void onCommandErrorNormal(VehicleCommand.CommandsTypes commandsTypes, VehicleCommandButton vehicleCommandButton){
		if(commandsTypes == VehicleCommand.CommandsTypes.QUERY){
            refreshVoltageStatus(-1 );
        }else if(vehicleCommandButton != null && commandsTypes != null ){
        	vehicleCommandButton.changeState(VehicleCommandButton.ButtonState.ERROR);
        }
    }

    /**
     * Resets the opposite door button, so it drops the state it showed for the previous door
     * command.
     */
    private void resetOtherDoorButton(boolean isDoorLocked) {
        if (isDoorLocked) {
        	unlockDoorsCommandButton.changeState(VehicleCommandButton.ButtonState.NEUTRAL);
        } else {
        	lockDoorsCommandButton.changeState(VehicleCommandButton.ButtonState.NEUTRAL);
        }
    }

    private void resetOtherEngineButton(boolean isEngineStarting) {
        if (isEngineStarting) {
        	stopEngineCommandButton.changeState(VehicleCommandButton.ButtonState.NEUTRAL);
        } else {
        	startEngineCommandButton.changeState(VehicleCommandButton.ButtonState.NEUTRAL);
        }
    }

    /*  ----- Bluetooth ----- */
    private void handleNewRemoteVehicleAssociation() {
        // When connected through the system's antenna and not yet asked, the asked flag is set and
        // saved before the add-remote prompt, so the prompt appears once per system. Every other
        // case falls through to the device switcher tutorial, which has its own show-once checks.
        BleRemote bleRemoteConnected = SmartControlBluetoothManager.getInstance().getCurrentRemote();
        if (isAdded() && bleRemoteConnected != null && 
        		selectedSystem.getAntenna().getMacAddress().equals(bleRemoteConnected.getMacAddress()) && 
        		!selectedSystem.getAskedToAddRemotes()) {
        	selectedSystem.setAskedToAddRemotes(true);
        	SystemsListManager.getInstance().updateSystem(getSmartControlActivity(), selectedSystem);
            showOwnSystemAlertDialog();
        } else {
            showDeviceSwitcherAlertDialog();
        }
    }

    private void onSmartControlBluetoothManagerScanStarting() {
        Log.d(LOG_TAG, "[scanWillBegin] - Refresh UI for pending connection");
        if (isAdded()) {
            animateBleImageView();
        }
    }

    private void onSmartControlBluetoothManagerNoneFound() {
        Log.d(LOG_TAG, "[onNoneRemoteFound] - None remote found. Stop animating bluetooth icon.");
        // A null activity makes runOnUiThread throw NullPointerException, which is printed and
        // dropped here instead of leaving update().
        try {
            getSmartControlActivity().runOnUiThread(this::displayNoneRemoteFound);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the refresh icon, hides settings, and offers retry, switch device or cancel.
     */
    private void displayNoneRemoteFound() {
        bleImageView.clearAnimation();
        bleImageView.setImageDrawable(ContextCompat.getDrawable(getSmartControlActivity(), R.drawable.ic_unconnected_refresh_icon));
        setSettingsMenuButtonVisibility(false);
        AlertDialogHelper.displayAlertDialogWithImageAndThreeButtons(getSmartControlActivity(),
        				"ic_ble_connection_fail",
        				"ic_button_retry_connection",
        				"ic_button_switch_device",
        				"ic_button_cancel",
                        RemoteControlScreenFragment::onDeviceNotFoundLayoutFirstButtonClickRetryConnection,
                        this::onDeviceNotFoundLayoutSecondButtonClick,
                        this::onDeviceNotFoundCancelButtonClickNormal);
    }

    /**
     * Static because it uses only singletons: it drops the current attempt and its reconnect, then
     * starts a fresh connect.
     */
    private static void onDeviceNotFoundLayoutFirstButtonClickRetryConnection(View view) {
        AlertDialogHelper.dismiss();
        SmartControlBluetoothManager.getInstance().close();
        SmartControlBluetoothManager.getInstance().cancelReconnect();
        SmartControlBluetoothManager.getInstance().connect();
    }

    /**
     * Close and cancelReconnect run before the switcher opens, so the link is idle while the user
     * picks a device.
     */
    private void onDeviceNotFoundLayoutSecondButtonClick(View view) {
        AlertDialogHelper.dismiss();
        SmartControlBluetoothManager.getInstance().close();
        SmartControlBluetoothManager.getInstance().cancelReconnect();
        showDeviceSwitcherDialog();
    }

    /**
     * Cancel stops connecting altogether and shows the not-connected icon.
     */
    private void onDeviceNotFoundCancelButtonClickNormal(View view) {
        SmartControlBluetoothManager.getInstance().close();
        SmartControlBluetoothManager.getInstance().cancelReconnect();
        changeBLEImageView(false);
        AlertDialogHelper.dismiss();
    }

    /**
     * Runs on a connection: icon and buttons update on the UI thread, the system is bound to the
     * Bluetooth manager, the current remote is stored in it unless it is the antenna, and the
     * system is saved. Command and protocol frames are set up from the remote id and the
     * manufacturer. Then one path runs: starter model selection when a protocol must be chosen and
     * supported ones are listed, the retailer screen in installer mode when shouldOpenRetailer is
     * set, or a status request with an optional remote battery alert.
     */
    private void onSmartControlBluetoothManagerConnected() {
        try {
            getSmartControlActivity().runOnUiThread(this::displayBleConnected);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        final BleRemote currentBleRemote = SmartControlBluetoothManager.getInstance().getCurrentRemote();
        if (currentBleRemote != null) {

        	boolean isAntenna = currentBleRemote.getMacAddress().equals(selectedSystem.getAntenna().getMacAddress());

            SmartControlBluetoothManager.getInstance().setSystem(selectedSystem);
            Log.d(LOG_TAG, "[onRemoteReady] Current remote: " +
            		currentBleRemote.getDeviceName());
            
            // Update the current remote in the system
            if (!isAntenna) {
                selectedSystem.updateBleRemote(currentBleRemote);
            }

            SystemsListManager.getInstance().updateSystem(getSmartControlActivity(), selectedSystem);

            VehicleCommandManager.getInstance().initCommandsFrame(currentBleRemote.getRemoteId());
            VehicleCommandManager.getInstance().initProtocolFrame(selectedSystem.getManufacturer());

            // Check the protocol. If the system has no protocol set, ask the user to select one

            if (SmartControlBluetoothManager.getInstance().shouldAskToSetProtocol(selectedSystem) && selectedSystem.getSupportedProtocols() != null) {
                ((RemoteControlScreenActivity) getSmartControlActivity()).openStarterModelSelection();
            } else if (shouldOpenRetailer && selectedSystem.isInInstallerMode()){
                ((RemoteControlScreenActivity)getSmartControlActivity()).openRetailerActivity();
                selectedSystem.setOpenedOnce(true);
                SystemsListManager.getInstance().updateSystem(getSmartControlActivity(), selectedSystem);
                shouldOpenRetailer = false;
            } else {
                ((RemoteControlScreenActivity) getSmartControlActivity()).retrieveVehicleTemperatureVoltageStatus();

                if(isAdded() && !isAntenna && currentBleRemote.getDeviceName().contains("HHU")) {
                    // The HHU battery alert uses two scales. Without a voltage divider a reading
                    // of 445 or less alerts, e.g. 445 alerts and 446 does not; with a divider the
                    // limit is below 67, e.g. 66 alerts and 67 does not.
                    if((currentBleRemote.getBatteryStatus() <= 445 &&
                            !currentBleRemote.hasVoltageDivider()) ||
                            (currentBleRemote.getBatteryStatus() < 67 &&
                             currentBleRemote.hasVoltageDivider())) {
                        getSmartControlActivity().runOnUiThread(this::showLowBatteryAlertForHHU);
                    }
                }
            }
        }
    }

    private void displayBleConnected() {
        changeBLEImageView(true);
        setSettingsMenuButtonVisibility(true);
        enableCommandsButtons();
    }

    private void showLowBatteryAlertForHHU(){
        AlertDialogHelper.displayAlertDialogWithImage(getSmartControlActivity(),
                "ic_low_batt_remote", "ic_button_understand",
                null);
    }

    private void onSmartControlBluetoothManagerDisconnected() {
        if (isAdded()) {
            getSmartControlActivity().runOnUiThread(this::displayBleDisconnected);
        }
    }

    private void displayBleDisconnected() {
        setSettingsMenuButtonVisibility(false);
        // Reconnect right away if the bluetooth is enabled and the user is not connecting to another
        // HHU from the list.
        if (getSmartControlActivity().isBluetoothEnabled() && !isConnectingToNewRemote) {
            SmartControlBluetoothManager.getInstance().initConnectionForSystem(selectedSystem);
            SmartControlBluetoothManager.getInstance().connect();
        }
    }

    /**
     * The add-remote prompt checks the asked flag of the system held before the swap; then the new
     * system replaces it, and the aux map, aux commands and vehicle image are rebuilt from it, map
     * before commands as in onCreateView.
     */
    public void onDeviceUpdate(BleSystem selectedSystem) {
    	if(!this.selectedSystem.getAskedToAddRemotes()) {
    		showOwnSystemAlertDialog();
    	}
        this.selectedSystem = selectedSystem;
        updateAuxiliaryButtons();
        updateAuxiliaryCommandButtons();
        ConnectedImageManager.getInstance().getVehicleImage(getSmartControlActivity(), selectedSystem, remoteCarImageView, false);

    }
    /* ----- END Bluetooth ----- */

    
    /* ----- DEVICE SWITCHER ----- */

    
    private boolean shouldDeviceSwitcherTutoBeVisible() {
        // The tutorial needs both conditions: not yet shown by this fragment instance, and not
        // turned off through the do-not-show button.
        boolean dialogDoNotShowAgain = getSmartControlActivity().getSharedPreferences().getBoolean("deviceSwitcherDialog", false);
        return !deviceSwitcherTutoShown && !dialogDoNotShowAgain;
    }

    /**
     * Sets the shown flag before displaying, so a second call during the same screen does nothing.
     */
    private void showDeviceSwitcherAlertDialog() {
    	if (isAdded() && shouldDeviceSwitcherTutoBeVisible()) {
	        deviceSwitcherTutoShown = true;
	        AlertDialogHelper.displayAlertDialogWithTwoButtons(getSmartControlActivity(), "device_switch_tuto",
	        			"ic_button_do_not_show",
	        			"ic_button_understand",
	        			this::onDeviceSwitcherDialogDoNotShowAgainButtonClick,
	        			RemoteControlScreenFragment::onDeviceSwitcherDialogUnderstandButtonClick);
    	}
    }

    /**
     * Writes the deviceSwitcherDialog key into the preferences file named by R.string.prefs_name,
     * opened in MODE_PRIVATE.
     */
    private void onDeviceSwitcherDialogDoNotShowAgainButtonClick(View view) {
        AlertDialogHelper.dismiss();
        SharedPreferences.Editor editor = getSmartControlActivity().getSharedPreferences(getSmartControlActivity().getResources().getString(R.string.prefs_name), Context.MODE_PRIVATE).edit();
        editor.putBoolean("deviceSwitcherDialog", true);
        editor.apply();
    }

    private static void onDeviceSwitcherDialogUnderstandButtonClick(View view) {
        AlertDialogHelper.dismiss();
    }

    /**
     * Builds the switcher as a vertical RecyclerView of the system's remotes. Add and delete work
     * only when the current remote is the system antenna; otherwise both are disabled and keep
     * their default text colour. Their colour comes from the account skin for a system with an id,
     * else the default skin, else the flavor skin.
     */
    private void showDeviceSwitcherDialog() {
    	deviceSwitcherDisplayed = true;

        LayoutInflater inflater = LayoutInflater.from(getSmartControlActivity());
        // Inflate layout
        View dialogView = inflater.inflate(R.layout.alert_device_switcher, null);
        // Create alert dialog
        final AlertDialog deviceSwitcher = new AlertDialog.Builder(getSmartControlActivity())
                .setView(dialogView)
                .create();
        // Create adapter for the list
        final DetailsRemoteListAdapter deviceSwitcherListAdapter = new DetailsRemoteListAdapter(deviceSwitcher, this, selectedSystem);
        // Layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getSmartControlActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        RecyclerView recyclerView = dialogView.findViewById(R.id.alert_remotes_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(deviceSwitcherListAdapter);

        Button addRemoteButton = dialogView.findViewById(R.id.add_remote_button);
        Button deleteRemotesButton = dialogView.findViewById(R.id.delete_remotes_button);

        BleRemote bleRemoteConnected = SmartControlBluetoothManager.getInstance().getCurrentRemote();
        // A null current remote also disables both buttons, so managing remotes needs a live link
        // to the antenna.
        if (bleRemoteConnected == null || !bleRemoteConnected.getMacAddress().equals(selectedSystem.getAntenna().getMacAddress())) {
            addRemoteButton.setEnabled(false);
            deleteRemotesButton.setEnabled(false);
        } else {
            addRemoteButton.setOnClickListener(v -> onDeviceSwitcherDialogAddRemoteButtonClick(deviceSwitcher, v));
            deleteRemotesButton.setOnClickListener(v -> onDeviceSwitcherDialogDeleteRemotesButtonClick(deviceSwitcher, v));

            if (isAdded()) {
                ApplicationSkin skin;
                if (selectedSystem.getId() != null) {
                    skin = MBAThemeManager.getInstance().getApplicationSkin(getSmartControlActivity(), AuthenticationManager.getInstance().getCurrentUser().getEmail(), selectedSystem.getId());
                } else {
                    skin = MBAThemeManager.getInstance().getDefaultSkin(getSmartControlActivity());
                }
                if (skin == null) {
                    skin = FlavorAppFactory.makeFlavorApp().defaultApplicationSkin(getSmartControlActivity());
                }
                int mainColor = skin.getMainColor();
                addRemoteButton.setTextColor(mainColor);
                deleteRemotesButton.setTextColor(mainColor);
            }
        }

        // Listeners are attached after show(); each of them clears deviceSwitcherDisplayed, and a
        // cancel also offers the tutorial.
        setCurrentlyShowingDialog(deviceSwitcher);
        deviceSwitcher.show();

        deviceSwitcher.setOnDismissListener(this::onDeviceSwitcherViewDismiss);

        deviceSwitcher.setOnCancelListener(this::onDeviceSwitcherViewCancel);

        deviceSwitcher.setOnShowListener(this::onDeviceSwitcherViewShow);
    }

    private void onDeviceSwitcherDialogAddRemoteButtonClick(AlertDialog deviceSwitcher, View v) {
        dismissOldDialogAndShowNumberSelector(deviceSwitcher);
    }

    /**
     * Asks for confirmation; Yes closes both the confirmation and the switcher, then sends
     * ERASE_HHU_ID, while No closes only the confirmation.
     */
    private void onDeviceSwitcherDialogDeleteRemotesButtonClick(AlertDialog deviceSwitcher, View v) {
        AlertDialogHelper.displayAlertDialogWithTwoButtons(getSmartControlActivity(), "ic_delete_remotes",
        				"ic_button_yes",
        				"ic_button_no_rounded",
        				v1 -> onDeviceSwitcherDeleteDeviceButtonClick(deviceSwitcher, v1),
                        RemoteControlScreenFragment::onDeviceSwitcherDeleteDeviceCancelButtonClick);
    }

    private void onDeviceSwitcherDeleteDeviceButtonClick(AlertDialog deviceSwitcher, View v) {
        AlertDialogHelper.dismiss();
        AlertDialogHelper.safeDialogDismiss(deviceSwitcher);
        // Unlearn all remotes
        unlearnRemotes();
    }

    private static void onDeviceSwitcherDeleteDeviceCancelButtonClick(View v) {
        AlertDialogHelper.dismiss();
    }

    private void onDeviceSwitcherViewDismiss(DialogInterface dialogInterface) {
        deviceSwitcherDisplayed = false;
    }

    /**
     * Cancel, unlike a plain dismiss, goes on to the device switcher tutorial.
     */
    private void onDeviceSwitcherViewCancel(DialogInterface dialogInterface) {
        deviceSwitcherDisplayed = false;
        showDeviceSwitcherAlertDialog();
    }

    private void onDeviceSwitcherViewShow(DialogInterface dialogInterface) {
        deviceSwitcherDisplayed = false;
    }

    /**
     * Targets one remote rather than the whole system: close, reset the try counter, set up the
     * remote and connect.
     */
    public void connectToNewRemote(BleRemote remote) {
        isConnectingToNewRemote = true;
        SmartControlBluetoothManager.getInstance().close();
        SmartControlBluetoothManager.getInstance().resetConnectionTries();
        SmartControlBluetoothManager.getInstance().initConnectionForRemote(remote);
        SmartControlBluetoothManager.getInstance().connect();
        isConnectingToNewRemote = false;
    }

    private void dismissOldDialogAndShowNumberSelector(@Nullable AlertDialog oldAlertDialog) {
        if (oldAlertDialog != null) {
            AlertDialogHelper.safeDialogDismiss(oldAlertDialog);
        }
        showNumberSelectorAlertDialog();
    }

    /* ----- END DEVICE SWITCHER ----- */

    
    /* ----- NEW SYSTEM, ADD REMOTES ----- */
    private void showOwnSystemAlertDialog() {
        // Starts the pairing flow: Yes goes to the number selector, No to the device switcher
        // tutorial.
        AlertDialogHelper.displayAlertDialogWithTwoButtons(getSmartControlActivity(), "device_add",
                "ic_button_yes",
                "ic_button_no_rounded",
                this::onAddRemoteYes,
                this::onAddRemoteNo);
    }

    private void onAddRemoteYes(View view) {
        AlertDialogHelper.dismiss();
        showNumberSelectorAlertDialog();
    }

    private void onAddRemoteNo(View view) {
        AlertDialogHelper.dismiss();
        showDeviceSwitcherAlertDialog();
    }
    
    /* ----- END NEW SYSTEM, ADD REMOTES ----- */
    
    
    /* ----- NUMBER OF REMOTES ----- */
    private void showNumberSelectorAlertDialog() {
        // One or two remotes set both counters and lead to the get-ready dialog; cancel leads to
        // the tutorial.
        AlertDialogHelper.displayAlertDialogWithImageAndThreeButtons(getSmartControlActivity(), "ic_remotes_number",
        				"ic_button_one_remote",
        				"ic_button_two_remotes",
        				"ic_button_cancel",
                        this::onNumberSelectorDialogSelectOneRemoteButtonClick,
                        this::onNumberSelectorDialogSelectTwoRemotesButtonClick,
                        this::onNumberSelectorDialogCancelOnClick);
    }

    /**
     * remotesToLearn starts equal to totalRemotesToLearn; with 2 it is 2 while the first remote is
     * learned and 1 for the second.
     */
    private void onNumberSelectorDialogSelectOneRemoteButtonClick(View v) {
        totalRemotesToLearn = 1;
        remotesToLearn = totalRemotesToLearn;
        AlertDialogHelper.dismiss();
        showRemoteIsReadyToLearnDialog();
    }

    private void onNumberSelectorDialogSelectTwoRemotesButtonClick(View v) {
        totalRemotesToLearn = 2;
        remotesToLearn = totalRemotesToLearn;
        AlertDialogHelper.dismiss();
        showRemoteIsReadyToLearnDialog();
    }

    private void onNumberSelectorDialogCancelOnClick(View v) {
        AlertDialogHelper.dismiss();
        showDeviceSwitcherAlertDialog();
    }
    
    /* ----- END NUMBER OF REMOTES ----- */
    
    
    /* ----- GET READY TO LEARN ----- */
    private void showRemoteIsReadyToLearnDialog() {
        // Reset for each new round, so showRemoteDetectedDialog compares against a fresh count.
        learnedRemotesCount = 0;
        AlertDialogHelper.displayAlertDialogWithTwoButtons(getSmartControlActivity(), "ic_get_ready",
                "ic_button_ready",
                "ic_button_cancel",
                this::onRemoteIsReadyToLearnDialogReadyButtonOnClick,
                this::onRemoteIsReadyToLearnDialogCancelButtonOnClick);
    }

    /**
     * Sends PGM_ON, clears any learn event recorded before this round, then shows the progress
     * dialog and starts the timeout.
     */
    private void onRemoteIsReadyToLearnDialogReadyButtonOnClick(View v) {
        learnRemotes();
        isRemoteLearnRequested = false;
        showRemoteLearningDialog();
    }

    private void onRemoteIsReadyToLearnDialogCancelButtonOnClick(View v) {
        AlertDialogHelper.dismiss();
        showDeviceSwitcherAlertDialog();
    }
    /* ----- END GET READY TO LEARN ----- */

    
    /* ----- LEARN REMOTES ----- */
    private void showRemoteLearningDialog() {
    	// Binds the system to the Bluetooth manager, replaces the current dialog with a 15000 ms
    	// progress dialog and posts the timeout for the same span. onLearnedHHU removes the
    	// timeout; if no learn event arrives, the no-remote dialog appears.
    	SmartControlBluetoothManager.getInstance().setSystem(selectedSystem);
        AlertDialogHelper.dismiss();
        AlertDialogHelper.displayAlertDialogWithProgressBar(getSmartControlActivity(), "ic_press_remote", 15000);
        errorAndWarningHandler.postDelayed(hhuLearnTimeoutRunnable, 15000);
    }

    public void showRemoteDetectedDialog() {
        // The remote count is compared with learnedRemotesCount, which
        // showRemoteIsReadyToLearnDialog resets to 0. A list that has not grown past the count
        // means no new remote was learned in this round.
        if (selectedSystem.getBleRemotes().size() > learnedRemotesCount) {
            final SmartControlActivity activity = getSmartControlActivity();
            // Continue is shown only for the first of two remotes, with total 2 and remotesToLearn
            // still 2; a single remote, or the second of two, gets Done.
            String buttonTextKey = totalRemotesToLearn == 2 && remotesToLearn == 2 ?
                            "ic_button_continue" :
                            "ic_button_done";

            AlertDialogHelper.displayAlertDialogWithImage(activity,
            			"ic_remote_added",
            			buttonTextKey,
            			this::onDeviceAddedDialogSelectRemoteSelectionViewForAnotherRemote);
        } else {
            showNoLearntHHUAlertDialog();
        }
    }

    /**
     * Continue on the first of two, with a succeeded programming request, counts the remote and
     * restarts the learning dialog. Otherwise the round ends: the list is trimmed from the front,
     * programming mode is turned off, and in NORMAL mode the last remote in the list is connected.
     * E.g. a list of 3 with total 2 loses its first entry and keeps the last two.
     */
    private void onDeviceAddedDialogSelectRemoteSelectionViewForAnotherRemote(View v) {
        // remotesToLearn - 1 > 0 means remotesToLearn is at least 2, which with total 2 holds only
        // for the first remote.
        if (hasPGMRequestSucceeded && totalRemotesToLearn == 2 && remotesToLearn - 1 > 0) {
        	remotesToLearn--;
        	learnedRemotesCount++;

            showRemoteLearningDialog();
            Log.d(LOG_TAG, "[onLearnedHHU] - Calling showDeviceLearningProgressDialog()");

        } else {
            AlertDialogHelper.dismiss();
            // There are remotes in the system
            if (selectedSystem.getBleRemotes().size() > 0) {
            	if(selectedSystem.getBleRemotes().size() > totalRemotesToLearn) {
            		// Removes at most two entries from the front; a list still longer than the
            		// total after that is saved as it is. PGM_OFF is sent only when the system has
            		// remotes.
            		selectedSystem.removeBleRemote(0);
            		if(selectedSystem.getBleRemotes().size() > totalRemotesToLearn) {
            			// If there are still too many remotes in the system, remove the first one again
            			selectedSystem.removeBleRemote(0);
            		}
            		SystemsListManager.getInstance().updateSystem(getSmartControlActivity(), selectedSystem);
            		SmartControlBluetoothManager.getInstance().setSystem(selectedSystem);
            	}

                // Turn programming mode off
                endRemoteLearning();

                // Connect to the last learned remote
            	List<BleRemote> learnedRemotes = selectedSystem.getBleRemotes();
            	if(selectedSystem.getCurrentMode() == BleSystem.SYSTEM_MODES.NORMAL) {
            		// The last list entry is connected, e.g. the second of two learned remotes.
            		connectToNewRemote(learnedRemotes.get(learnedRemotes.size() - 1));
            	}
                
            } else {
                // In any other case display the no learned HHU dialog
                showNoLearntHHUAlertDialog();
            }

            // Reset the remoteToLearn var to 0
            remotesToLearn = 0;
        }
    }

    /**
     * Every learn event removes the timeout, even outside a round. Within a round the detected
     * dialog follows only when the programming request succeeded; otherwise the event is only
     * recorded in isRemoteLearnRequested.
     */
    public void onLearnedHHU() {
    	errorAndWarningHandler.removeCallbacks(hhuLearnTimeoutRunnable);
    	if (shouldStartLearningRemote) {
    		if (hasPGMRequestSucceeded) {
    			showRemoteDetectedDialog();
    		} else if (!isRemoteLearnRequested) {
    			isRemoteLearnRequested = true;
    		}
    	}
    }

    /**
     * Retry returns to the number selector to restart the round; cancel leads to the tutorial.
     */
    private void showNoLearntHHUAlertDialog() {
        Log.d(LOG_TAG, "[onLearnedHHU] - Showing no remote learned");
        AlertDialogHelper.displayAlertDialogWithTwoButtons(getSmartControlActivity(), "ic_no_remote_added",
                "ic_button_retry",
                "ic_button_cancel",
                this::onNoLearntHHUAlertDialogSelectNumberSelectionDialog,
                this::onNoLearntHHUAlertDialogCancelButtonOnClick);
    }

    private void onNoLearntHHUAlertDialogSelectNumberSelectionDialog(View v) {
        AlertDialogHelper.dismiss();
        showNumberSelectorAlertDialog();
    }

    private void onNoLearntHHUAlertDialogCancelButtonOnClick(View v) {
        AlertDialogHelper.dismiss();
        showDeviceSwitcherAlertDialog();
    }

    /* ----- END LEARN REMOTES ----- */
    
    
    /* ----- COMMUNICATION ----- */
    private void updateRetailerBranding() {
        // Background and logo each fall back from the account skin for this system, to the default
        // skin, to the flavor skin. The logo has one more step, the bundled logo_white. A null
        // left at the end is skipped in applyRetailerBranding, so the view keeps its previous
        // image.
        if (isAdded()) {
            Bitmap backgroundImageBitmap = null;
            Bitmap retailerLogoBitmap = null;

            ApplicationSkin appSkin = MBAThemeManager.getInstance().getApplicationSkin(getSmartControlActivity(), AuthenticationManager.getInstance().getCurrentUser().getEmail(), selectedSystem.getId());
            ApplicationSkin defaultSkin = MBAThemeManager.getInstance().getDefaultSkin(getSmartControlActivity());
            ApplicationSkin flavorSkin = FlavorAppFactory.makeFlavorApp().defaultApplicationSkin(getSmartControlActivity());

            if (appSkin != null && appSkin.getBackgroundImage() != null) {
                backgroundImageBitmap = appSkin.getBackgroundImage();
            } else {
                if (defaultSkin != null && defaultSkin.getBackgroundImage() != null) {
                    backgroundImageBitmap = defaultSkin.getBackgroundImage();
                } else {
                    if (flavorSkin != null) {
                        backgroundImageBitmap = flavorSkin.getBackgroundImage();
                    }
                }
            }

            if (appSkin != null && appSkin.getDealerLogo() != null) {
                retailerLogoBitmap = appSkin.getDealerLogo();
            } else {
                if (defaultSkin != null && defaultSkin.getDealerLogo() != null) {
                    retailerLogoBitmap = defaultSkin.getDealerLogo();
                } else {
                    if (flavorSkin != null) {
                        retailerLogoBitmap = flavorSkin.getDealerLogo();
                    } else {
                        // decodeResource runs only when no flavor skin exists at all; a flavor
                        // skin with a null logo leaves the logo image unchanged.
                        retailerLogoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo_white);
                    }
                }
            }

            final Bitmap finalBackgroundImageBitmap = backgroundImageBitmap;
            final Bitmap finalRetailerLogoBitmap = retailerLogoBitmap;

            getSmartControlActivity().runOnUiThread(() -> applyRetailerBranding(finalBackgroundImageBitmap, finalRetailerLogoBitmap));
        }
    }

    private void applyRetailerBranding(Bitmap finalBackgroundImageBitmap, Bitmap finalRetailerLogoBitmap) {
        if (finalBackgroundImageBitmap != null) {
        	retailerImageView.setImageBitmap(finalBackgroundImageBitmap);
        }
        if (finalRetailerLogoBitmap != null) {
        	myRetailerImageView.setImageBitmap(finalRetailerLogoBitmap);
        }
    }

    /**
     * Check if the mobile user has a dealer that is linked with the vehicle.
     * If true, update or download its skin.
     * If false, remove the dealer data and reset to the default skin.
     */
    private void checkMyRetailer() {
        // Request to check if this vehicle is linked with a dealer
        MBAManager.getInstance().isVehicleLinkedToDealer(AuthenticationManager.getInstance().getCurrentUser().getEmail(), selectedSystem.getId(), new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(okhttp3.Call call, final Response response) throws IOException {
                if (isAdded()) {
                    // Only a 200 reply is parsed for the linked dealer; any other code takes the
                    // reset branch below. Nothing is done once the fragment is detached.
                    if (response.code() == 200) {
                        final String myResponse = response.body().string();
                        Gson gson = new Gson();
                        final AlreadyLinkedToRetailerResponse alreadyLinkedToRetailerResponse = gson.fromJson(myResponse, AlreadyLinkedToRetailerResponse.class);
                        try {
                            String mobileUserId = MBAManager.getInstance().getMobileUserId(getSmartControlActivity(), AuthenticationManager.getInstance().getCurrentUser().getEmail(), selectedSystem.getId());
                            // A stored mobile user id equal to the reply id leads only to a skin
                            // freshness check; a different id, no stored id, or the empty UUID in
                            // the reply leads to a skin download and a relink.
                            if (mobileUserId != null && !alreadyLinkedToRetailerResponse.getId().equals(MBAConstants.EMPTY_UUID.toString())) {
                                if (mobileUserId.equals(alreadyLinkedToRetailerResponse.getId())) {
                                    checkSkinUpdate(mobileUserId);
                                } else {
                                    downloadSkin(alreadyLinkedToRetailerResponse.getId());
                                    linkUserToDealer(alreadyLinkedToRetailerResponse);
                                }
                            } else {
                                downloadSkin(alreadyLinkedToRetailerResponse.getId());
                                linkUserToDealer(alreadyLinkedToRetailerResponse);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A non-200 reply clears the stored branded-app and dealer data and resets
                        // the skin for this user and system; shouldOpenRetailer is set only if the
                        // system was never opened.
                        MBAManager.getInstance().removeMyBrandedAppData(getSmartControlActivity(), AuthenticationManager.getInstance().getCurrentUser().getEmail(), selectedSystem.getId());
                        MBAManager.getInstance().removeDealerInformation(getSmartControlActivity(), AuthenticationManager.getInstance().getCurrentUser().getEmail(), selectedSystem.getId());
                        MBAThemeManager.getInstance().resetToDefaultSkin(getSmartControlActivity(), AuthenticationManager.getInstance().getCurrentUser().getEmail(), selectedSystem.getId());
                        shouldOpenRetailer = !selectedSystem.isOpenedOnce();
                    }
                }
            }
        });
    }

    /**
     * Link the mobile user with the dealer we received as param.
     *
     * @param alreadyLinkedToRetailerResponse Response from fetching the dealer id that is linked with the vehicle.
     */
    private void linkUserToDealer(final AlreadyLinkedToRetailerResponse alreadyLinkedToRetailerResponse) {
        // A non-empty reply id updates the existing link and, on 204, stores the dealer id, that
        // reply id as mobile user id, and the dealer phone. The empty UUID creates a new link
        // instead and, on 201, stores the dealer and link ids from the parsed LinkWithDealer.
        // Failures of either request are dropped silently.
        final UserAccount user = AuthenticationManager.getInstance().getCurrentUser();
        if (!alreadyLinkedToRetailerResponse.getId().equals(MBAConstants.EMPTY_UUID.toString())) {
            LinkUserToDealerQuery linkUserToDealerQuery = new LinkUserToDealerQuery(
                    selectedSystem.getId(),
                    user.getEmail(),
                    user.getFirstName(),
                    user.getLastName(),
                    alreadyLinkedToRetailerResponse.getDealerPhoneNumber(),
                    alreadyLinkedToRetailerResponse.getId(),
                    alreadyLinkedToRetailerResponse.getDealerId(),
                    false);

            MBAManager.getInstance().updateUserDealerLink(linkUserToDealerQuery, alreadyLinkedToRetailerResponse.getId(), new Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {

                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) {
                    if (response.code() == 204) {
                        if (isAdded()) {
                            storeDealerData(alreadyLinkedToRetailerResponse.getDealerId(), alreadyLinkedToRetailerResponse.getId(), alreadyLinkedToRetailerResponse.getDealerPhoneNumber());
                        }
                    }
                }
            });
        } else {
            LinkUserToDealerQuery linkUserToDealerQuery = new LinkUserToDealerQuery(
                    selectedSystem.getId(),
                    user.getEmail(),
                    user.getFirstName(),
                    user.getLastName(),
                    alreadyLinkedToRetailerResponse.getDealerPhoneNumber());

            MBAManager.getInstance().linkUserToDealer(linkUserToDealerQuery, new Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    if (response.code() == 201 && isAdded()) {
                        final String myResponse = response.body().string();
                        Gson gson = new Gson();
                        final LinkWithDealer linkWithDealer = gson.fromJson(myResponse, LinkWithDealer.class);
                        storeDealerData(linkWithDealer.getDealerId(), linkWithDealer.getLinkId(), alreadyLinkedToRetailerResponse.getDealerPhoneNumber());
                    }
                }
            });
        }
    }

    /**
     * Saves dealer id, mobile user id and phone for this user and system, then enables marketing
     * notifications for this dealer unless they were turned off, and reloads communications when
     * it enabled them.
     */
    private void storeDealerData(String retailerId, String mobileUserId, String retailerPhoneNumber) {
        MobileUser mobileUser = new MobileUser();
        mobileUser.setDealerId(retailerId);
        mobileUser.setMobileUserId(mobileUserId);
        mobileUser.setDealerPhone(retailerPhoneNumber);

        String currentEmail = AuthenticationManager.getInstance().getCurrentUser().getEmail();

        try {
            MBAManager.getInstance().storeMobileUserData(getSmartControlActivity(), mobileUser, currentEmail, selectedSystem.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MarketingChannelNotificationManager notificationManager = MarketingChannelNotificationManager.getInstanceWithUserName(currentEmail);

        MarketingChannelNotificationManager.NotificationsPresence presence = notificationManager.getNotificationPresenceStatus(retailerId);

        // NOTIFICATIONS_NOT_SET is treated like NOTIFICATIONS_ENABLED, so a dealer with no stored
        // choice gets notifications enabled.
        if (presence == MarketingChannelNotificationManager.NotificationsPresence.NOTIFICATIONS_ENABLED
                || presence == MarketingChannelNotificationManager.NotificationsPresence.NOTIFICATIONS_NOT_SET) {
            notificationManager.enableNotifications(retailerId);
            // This runs on the network callback's thread; the banner is changed on the main one.
            getSmartControlActivity().runOnUiThread(this::loadCommunications);
        }
    }

    /**
     * Check if the current skin is the last one available or it needs to be updated.
     *
     * @param mobileUserId UUID of the mobile user, necessary for fetching the update date for the skin.
     */
    private void checkSkinUpdate(@NonNull final String mobileUserId) {
        // A 200 reply's value field holds the server's update date; a non-200 reply resets to the
        // default skin and redraws the branding. JSON or date parse errors are printed and nothing
        // changes.
        MBAManager.getInstance().isSkinUpToDate(mobileUserId, new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                try {
                    if (isAdded()) {
                        if (response.code() == 200) {
                            final JSONObject jsonObject = new JSONObject(response.body().string());

                            // Parses the server's seven-digit fractional seconds; SimpleDateFormat
                            // reads that field as milliseconds, so only the first three are kept.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS", Locale.US);
                            Date updateDate = simpleDateFormat.parse(Utilities.toMilliseconds(jsonObject.get("value").toString()));
                            ApplicationSkin skin = MBAThemeManager.getInstance().getApplicationSkin(getSmartControlActivity(), AuthenticationManager.getInstance().getCurrentUser().getEmail(), selectedSystem.getId());
                            // The skin is downloaded when there is no local skin, no local date,
                            // or an older local date. E.g. a local date one day before the server
                            // date downloads; an equal date does not, since before() is strict.
                            if (skin == null || skin.getUpdatedDate() == null || skin.getUpdatedDate().before(updateDate)) {
                                downloadSkin(mobileUserId);
                            }
                        } else {
                            MBAThemeManager.getInstance().resetToDefaultSkin(getSmartControlActivity(), AuthenticationManager.getInstance().getCurrentUser().getEmail(), selectedSystem.getId());
                            updateRetailerBranding();
                        }
                    }
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Download the skin (images and color) based on the uuid.
     *
     * @param mobileUserId UUID used for fetching the skin.
     */
    private void downloadSkin(@NonNull String mobileUserId) {
        // Parses the reply and hands it to ApplicationSkinBuilder for this user and system; a body
        // that is not JSON ends in the printed JSONException.
        MBAManager.getInstance().fetchApplicationSkin(mobileUserId, new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    ApplicationSkinBuilder.build(jsonObject, getSmartControlActivity(), AuthenticationManager.getInstance().getCurrentUser().getEmail(), selectedSystem.getId(), false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The banner is hidden first and shown again only if a fetch returns communications. Fetching
     * needs notifications enabled for the stored dealer and a stored mobile user id; otherwise the
     * banner stays hidden.
     */
    private void loadCommunications() {
        hideCommunicationBanner();
        String email = AuthenticationManager.getInstance().getCurrentUser().getEmail();
        String dealerId = MBAManager.getInstance().getDealerId(getSmartControlActivity(), email, selectedSystem.getId());
        if (MarketingChannelNotificationManager.getInstanceWithUserName(email).areNotificationEnabled(dealerId)) {
            try {
                String mobileUserId = MBAManager.getInstance().getMobileUserId(getSmartControlActivity(), email, selectedSystem.getId());
                if (mobileUserId != null) {
                    MBAManager.getInstance().fetchCommunicationsList(mobileUserId, new Callback() {
                        @Override
                        public void onFailure(okhttp3.Call call, IOException e) {
                        }

                        @Override
                        public void onResponse(okhttp3.Call call, Response response) throws IOException {
                            if (isAdded()) {
                                final String myResponse = response.body().string();
                                Gson gson = new Gson();
                                Type listType = new TypeToken<ArrayList<Communication>>() {
                                }.getType();
                                // Gson returns null for an empty body; showCommunicationBanner and
                                // showCommunicationDescription both skip a null or empty list.
                                final ArrayList<Communication> comList = gson.fromJson(myResponse, listType);
                                // Update the UI
                                getSmartControlActivity().runOnUiThread(() -> showCommunicationBanner(comList));
                                // The notification path opens the first communication once per
                                // fragment, since the flag is cleared before the description is
                                // shown.
                                if (isFromNotification) {
                                    isFromNotification = false;
                                    showCommunicationDescription(comList);
                                }
                            }
                        }

                        // Shows the banner with a 300 ms fade that starts after 5000 ms, and posts
                        // hideBanner after the same 5000 ms, which sets the banner INVISIBLE.
                        private void showCommunicationBanner(final ArrayList<Communication> communications) {
                        	if (communications != null && !communications.isEmpty()) {
	                            communicationBanner.setImageResource(ImageUtilities.getAlertImageWithName(getSmartControlActivity(), "ic_communication_banner"));
	                            communicationBanner.setVisibility(View.VISIBLE);
	                            communicationBanner.setOnClickListener(v -> onBannerClick(communications, v));
	                            // Hide the banner after 5 seconds
	                            Animation animation = new AlphaAnimation(1.0f, 0.0f);
	                            animation.setInterpolator(new AccelerateInterpolator());
	                            long delay = 5000;
	                            animation.setStartOffset(delay);
	                            animation.setDuration(300);
	                            communicationBanner.setAnimation(animation);
	                            animation.start();
	                            new Handler(Looper.getMainLooper()).postDelayed(this::hideBanner, delay);
                        	}
                        }

                        // A tap opens the list screen on the first communication of this fetch.
                        private void onBannerClick(final ArrayList<Communication> communications, View v) {
                            getSmartControlActivity().runOnUiThread(() -> openCommunicationDescription(communications));
                        }

                        private void openCommunicationDescription(ArrayList<Communication> communications) {
                            // The list screen opens the communication named by "communicationToOpen".
                            getSmartControlActivity().getSharedPreferencesEditor()
                                    .putString("communicationToOpen", communications.get(0).getId()).apply();
                            startActivity(new Intent(getSmartControlActivity(), CommunicationsListActivity.class));
                        }

                        private void hideBanner() {
                            hideCommunicationBanner();
                        }
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void hideCommunicationBanner() {
        if (communicationBanner != null) {
        	communicationBanner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the description of the first communication through a CommunicationAdapter built on the
     * list.
     */
    private void showCommunicationDescription(ArrayList<Communication> communications) {
        if (isAdded() && communications != null && !communications.isEmpty()) {
        	CommunicationAdapter communicationAdapter = new CommunicationAdapter(getSmartControlActivity(), communications);
            communicationAdapter.displayCommunicationDescription(getSmartControlActivity(), communications.get(0).getId());
        }
    }
    /* ----- END COMMUNICATION ----- */

    /* ----- PROGRAM AND UNPROGRAM ----- */
    public void learnRemotes() {
        // Programming commands go to the config characteristic with a null button;
        // onCommandErrorNormal changes button state only for a non-null button.
        VehicleCommand command = new VehicleCommand(VehicleCommand.CommandsTypes.PGM_ON);
        VehicleCommandManager.getInstance().pushCommand(null, command, VehicleCommandManager.CONFIG_CHARACTERISTIC_UUID);
        shouldStartLearningRemote = true;
    }
    
    public void endRemoteLearning() {
 	   VehicleCommand command = new VehicleCommand(VehicleCommand.CommandsTypes.PGM_OFF);
 	   VehicleCommandManager.getInstance().pushCommand(null, command, VehicleCommandManager.CONFIG_CHARACTERISTIC_UUID);
	   // Closes the window in which onLearnedHHU reacts to learn events.
	   shouldStartLearningRemote = false;
    }

    public void retrieveRemotes() {
        VehicleCommand command = new VehicleCommand(VehicleCommand.CommandsTypes.GET_HHU_ID);
        VehicleCommandManager.getInstance().pushCommand(null, command, VehicleCommandManager.CONFIG_CHARACTERISTIC_UUID);
    }

    public void unlearnRemotes() {
        VehicleCommand command = new VehicleCommand(VehicleCommand.CommandsTypes.ERASE_HHU_ID);
        VehicleCommandManager.getInstance().pushCommand(null, command, VehicleCommandManager.CONFIG_CHARACTERISTIC_UUID);
    }

    /* ----- END PROGRAM AND UNPROGRAM ----- */

    /**
     * Launches the process of connection with the smart control.
     */
    public void launchConnectionProcess() {
        // Chooses by connection state: disconnected connects; connecting to this system shows the
        // animation; any other state with this system, e.g. connected, runs the connected handler
        // again; a link to another system, e.g. state 2 with a different system, is replaced by a
        // connection to this one.
        int connectionState = SmartControlBluetoothManager.getInstance().getConnectionState();
        boolean isConnectedToInitialSystem = SmartControlBluetoothManager.getInstance().isConnectedToSystem(selectedSystem);
        if (connectionState == 0) {
            // If the current state is disconnected, we can connect to the predefined system
            Log.d(LOG_TAG, "[launchConnectionProcess] - Not connected yet. Will connect to the system");
            connectToSystem();
        } else if (connectionState == 1 && isConnectedToInitialSystem) {
            onSmartControlBluetoothManagerScanStarting();
        } else if (isConnectedToInitialSystem) {
            onSmartControlBluetoothManagerConnected();
        } else {
            Log.d(LOG_TAG, "[launchConnectionProcess] - Connected to another system. Will connect to the new system");
            connectToSystem();
        }
    }
    
    private void connectToSystem() {
        // In both installer modes initConnectionForRemote with the antenna is called after
        // initConnectionForSystem and before connect().
        SmartControlBluetoothManager.getInstance().initConnectionForSystem(selectedSystem);
        if (selectedSystem.getCurrentMode() == BleSystem.SYSTEM_MODES.INSTALLER ||
        		selectedSystem.getCurrentMode() == BleSystem.SYSTEM_MODES.INSTALLER_FIRST_TIME) {
        	SmartControlBluetoothManager.getInstance().initConnectionForRemote(selectedSystem.getAntenna());
        }
        SmartControlBluetoothManager.getInstance().connect();
    }
    
    /**
     * Entry point for Bluetooth on and off; onResume calls it with the current adapter state.
     */
    public void bluetoothStateHasChanged(boolean isEnabled) {
        if (isEnabled) {
            launchConnectionProcess();
        } else {
            SmartControlBluetoothManager.getInstance().close();
        }
    }
    
    
}
