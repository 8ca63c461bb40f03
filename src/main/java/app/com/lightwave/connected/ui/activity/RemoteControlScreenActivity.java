/*
 * Hosts the remote-control screen for one vehicle system. On creation it checks that the user is
 * signed in, picks a system from the intent or the saved default, hands it to a
 * RemoteControlScreenFragment and may start the background service. While resumed it observes
 * VehicleCommandManager. update() routes each finished command, a Pair of button and command, to
 * handleCommandResult on the UI thread, and routes appended response bytes to handleResponseData.
 * Results update the fragment, chain follow-up queries or show dialogs. The inherited system and
 * fragment fields are the state every method here shares, and child screens started with request
 * codes 1, 2 and 3 report back through onActivityResult.
 */
package app.com.lightwave.connected.ui.activity;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleRemote;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.models.VehicleCommand.CommandsTypes;
import app.com.lightwave.connected.models.VehicleCommand.Status;
import app.com.lightwave.connected.other.ResponseAppendedData;
import app.com.lightwave.connected.services.backgroundservice.ConnectedBackgroundService;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.VehicleCommandButton;
import app.com.lightwave.connected.ui.VehicleCommandButton.ButtonState;
import app.com.lightwave.connected.ui.fragment.RemoteControlScreenFragment;
import app.com.lightwave.connected.utils.AlertDialogHelper;
import app.com.lightwave.connected.utils.AuthenticationManager;
import app.com.lightwave.connected.utils.InstallerModeTimerManager;
import app.com.lightwave.connected.utils.VehicleCommandManager;

import java.util.Observable;

public class RemoteControlScreenActivity extends NavigationDrawerActivity{
	private final static String logTag = RemoteControlScreenActivity.class.getSimpleName();
	/**
	 * Cleared after the first Bluetooth enable prompt, so onResume asks at most once per activity
	 * instance even if Bluetooth stays off.
	 */
	private boolean bluetoothPromptPending = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navigation_drawer);
		// A long press on the drawer header image opens the log screen (request 3).
		((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.menu_header_image_view)
				.setOnLongClickListener(this::onMenuHeaderLongClick);

		// When true, the systems list is shown instead of the control screen even if the account
		// already has systems.
		boolean openSystemsList = getIntent().getBooleanExtra("openSystemsList", false);

		if(!isUserAuthenticated()) {
			// Unauthenticated users go to the welcome screen, which also finishes this activity,
			// so no fragment is built and no service is started.
			openWelcomeScreen();
		}else {
			if (SystemsListManager.getInstance().hasSystemsInAccount(this) && !openSystemsList) {
				//Normal case
				system = (BleSystem) getIntent().getSerializableExtra("system");

				// If the system in the intent is null, then use the default system.
				// If the default system is also null, then show the systems list.
				if (system == null) {
					// The system from the intent wins, and the stored default is only the
					// fallback.
					system = SystemsListManager.getInstance().getDefaultSystem(this);
					if (system == null) {
						openSystemsList(true, null);
						// Returning here also skips startBackgroundService below, since there is
						// no system to run it for.
						return;
					}
				}

				Log.d(logTag, "[onCreate] - Using system " + system.getName() + " - " + system.getAntenna().getMacAddress());

				// Keep current system id locally.
				getSharedPreferences().edit().putString("currentSystemId", system.getId()).apply();

				boolean fromNotification = getIntent().getBooleanExtra("fromNotification", false);
				// The fragment gets the chosen system and the notification flag through its
				// arguments, so it can rebuild its state from them.
				fragment = new RemoteControlScreenFragment();
				Bundle bundle = new Bundle();
				bundle.putSerializable("system", system);
				bundle.putBoolean("fromNotification", fromNotification);
				fragment.setArguments(bundle);
				getSupportFragmentManager().beginTransaction().replace(R.id.content_menu, fragment).commit();
			} else {
				// system is not assigned on this path, so the null check below decides whether the
				// service starts.
				openSystemsList(true, null);
			}

			// Sanity check to ensure system != null just in case.
			if (system != null) {
					startBackgroundService();
			}
		}
	}

	/**
	 * Starts ConnectedBackgroundService only when all of these hold: a system exists, it is not in
	 * installer mode, the stored flag allows it, and this app's copy of the service is not already
	 * running. From Android O (API 26) on it must be started with startForegroundService, and
	 * below that with startService.
	 */
	private void startBackgroundService() {
		// The key is read exactly as written, and an absent entry counts as enabled because the
		// default is true.
		final Boolean shouldStartService = getSharedPreferences().getBoolean("%s-backgroundServiceEnabledKey", true);
		// Not re-starting the service if the system is in "installer mode" or the user disabled the background service.
		// Android O or higher needs a foreground service
		if (system != null && !system.isInInstallerMode() && shouldStartService && !isServiceRunning(ConnectedBackgroundService.class)) {
			Log.d(logTag, "[onCreate] - Starting background service");

			Intent service = new Intent(getSmartControlApplication(), ConnectedBackgroundService.class);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				getSmartControlApplication().startForegroundService(service);
			} else {
				getSmartControlApplication().startService(service);
			}
		} else {
			Log.d(logTag, "[onCreate] - Background service already running or disabled");
		}
	}

	// Making sure package name is also checked
	private boolean isServiceRunning(Class<?> serviceClass) {
		// A match needs both the service class name and this app's package name, so a same-named
		// service from another package does not count. If the ActivityManager is unavailable the
		// method reports false.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null) {
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (serviceClass.getName().equals(service.service.getClassName())
					&& getPackageName().equals(service.service.getPackageName())) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Registered in onStart and unregistered in onStop, so Bluetooth on/off changes reach the
		// fragment only while the screen is visible.
		IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(bluetoothStateReceiver, intentFilter);
	}

	@Override
	public void onResume(){
		super.onResume();
		// Added here and removed in onPause, so command results and appended data are handled only
		// while this screen is in the foreground.
		VehicleCommandManager.getInstance().addObserver(this);

		if(!isBluetoothEnabled() && bluetoothPromptPending) {
			bluetoothPromptPending = false;
			requestForBluetooth();
		}

		applyModeColors(getSupportActionBar(), system);
		// Every time the screen comes to the front it clears all notifications this app has
		// posted.
		cancelNotifications();
	}

	@Override
	public void onPause() {
		VehicleCommandManager.getInstance().deleteObserver(this);
		super.onPause();
	}

	/**
	 * Before the base coloring runs, this restarts the installer-mode countdown when the system is
	 * in installer mode and the timer is stopped, so returning to the screen resumes the
	 * countdown.
	 */
	@Override
	void applyModeColors(ActionBar actionBar, BleSystem system) {
		// Restart the installer mode countdown if "installer mode" is activated and the timer is stopped
		if(system.isInInstallerMode() && InstallerModeTimerManager.getInstance().isTimerStopped())
			InstallerModeTimerManager.getInstance().startCountdown(system);

		super.applyModeColors(actionBar, system);
	}

	@Override
	public void onStop() {
		// Queued commands are dropped when the screen stops, so they are not sent while it is
		// hidden.
		VehicleCommandManager.getInstance().flushCommandsQueue();
		// Any exception from unregistering is swallowed; Android throws, for instance, if the
		// receiver is not currently registered.
		try {
			unregisterReceiver(bluetoothStateReceiver);
		} catch (Exception ignored) {
		}

		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_vehicle_configuration) {
			goToCarControl();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Request 1 is vehicle configuration: RESULT_OK (-1) brings back an updated system for the
	 * fragment, and -2 leaves this screen too. Request 3 is the log screen, which needs no action.
	 * Request 2 is starter model selection. Bluetooth enabling relaunches the connection only if
	 * Bluetooth is now on.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == -1) {//From Vehicle Configuration screen
			system = (BleSystem) data.getSerializableExtra("system");
			((RemoteControlScreenFragment) fragment).onDeviceUpdate(system);
		} else if (requestCode == 1 && resultCode == -2) {
			onBackPressed();
		} else if (requestCode == 3 && resultCode == -2) {
			Log.d(logTag, "[onActivityResult] - Returning from log screen, no need to do anything");
		} else if (requestCode == 2) {//From Starter Model selection
			if (resultCode == -1) {
				system = (BleSystem) data.getSerializableExtra("system");
				((RemoteControlScreenFragment) fragment).onProtocolChanged(system);
				((RemoteControlScreenFragment) fragment).enableCommandsButtons();
			} else {
				startActivity(new Intent(getApplicationContext(), SystemsListActivity.class));
				onBackPressed();
			}
		} else if (requestCode == REQUEST_ENABLE_BLUETOOTH && isBluetoothEnabled()) {
			((RemoteControlScreenFragment) fragment).launchConnectionProcess();
		}
	}

	/**
	 * The first back press only collapses an expanded auxiliary panel, and a later press leaves
	 * the screen.
	 */
	@Override
	public void onBackPressed() {
		if(((RemoteControlScreenFragment) fragment).isAuxPanelExpanded()){
			((RemoteControlScreenFragment) fragment).collapseAuxPanel();
		}else{
			super.onBackPressed();
		}
	}
    
    /**
     * Only STATE_ON and STATE_OFF reach the fragment; turning-on, turning-off and the ERROR
     * default fall through the switch. An intent with no action is treated as Bluetooth off.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {

		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
						case BluetoothAdapter.STATE_ON:
							((RemoteControlScreenFragment) fragment).bluetoothStateHasChanged(true);
							break;
						case BluetoothAdapter.STATE_OFF:
							((RemoteControlScreenFragment) fragment).bluetoothStateHasChanged(false);
							break;
					}
				}
            } else {
				((RemoteControlScreenFragment) fragment).bluetoothStateHasChanged(false);
            }
        }
    };

	private void cancelNotifications() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
	}

	public void goToCarControl() {
		Intent intent = new Intent(this, VehicleConfigurationActivity.class);
		intent.putExtra("system", system);
		intent.putExtra("goToCarControl", true);
		startActivityForResult(intent,1);
	}

	private boolean onMenuHeaderLongClick(View view) {
		startActivityForResult(new Intent(this, LogActivity.class), 3);
		return true;
	}

	public void openStarterModelSelection() {
		Intent intent = new Intent(this, StarterModelSelectionActivity.class);
		intent.putExtra("system", system);
		startActivityForResult(intent,2);
	}
	
	private void openWelcomeScreen() {
		Intent intent = new Intent(this, WelcomeActivity.class);
		startActivity(intent);
		finish();
	}

	public void openRetailerActivity(){
		Intent intent = new Intent(getApplicationContext(), RetailerHubActivity.class);
		intent.putExtra("system", system);
		startActivity(intent);
	}

	/**
	 *		This method is used to handle the specific command response.
	 *
	 *		@param	data	The data returned from the module.
	 */
	private void handleResponseData(byte[] data){

		// Prints the bytes as hex to standard output; for example, bytes 0x00 and 0x01 print as
		// "[0X00 0X01 ]".
		System.out.print("data *Data:[");

		for(byte b : data) {
			System.out.print(String.format("0X%02X ", b));
		}
		System.out.println("]");

		if (data.length > 1) {
			BleRemote remote = SmartControlBluetoothManager.getInstance().getCurrentRemote();

			// Byte 1 holds the response type, and only 0x01, the remote battery level, is acted
			// on.
			byte commandType = data[1];

			switch(commandType){
				case 0x01:

					// The check requires more than 4 bytes, though only bytes 2 and 3 are decoded
					// into the level.
					if(data.length > 4) {
						byte[] batteryData = new byte[2];
						batteryData[0] = data[2];
						batteryData[1] = data[3];
						int batteryLevel = VehicleCommandManager.decodeRemoteBatteryLevel(batteryData);
						Log.d(logTag, "bat level: " + batteryLevel);

						// The low threshold depends on the remote: without a voltage divider a
						// level of 445 or less is low, and with one, below 67. For example, 440
						// without a divider shows the dialog, while 70 with a divider does not.
						if(remote != null && ((!remote.hasVoltageDivider() && batteryLevel <= 445) ||(remote.hasVoltageDivider() && batteryLevel < 67))) {
							runOnUiThread(this::showLowBatteryRemoteDialog);
						}

					}

			}
		}
	}

	private void showLowBatteryRemoteDialog() {
		AlertDialogHelper.displayAlertDialogWithImage(this, "ic_low_batt_remote", "ic_button_understand", null);
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		Log.d(logTag, "[update]");
		if (observable instanceof VehicleCommandManager) {
			Log.d(logTag, "[update] - From VehicleCommandManager ");
			if (data instanceof Pair) {
				// Unchecked cast: first is the button that sent the command, which is null for
				// commands pushed by the retrieve methods below, and second is the command with
				// its final status.
				Pair<VehicleCommandButton, VehicleCommand> vehicleCommand = ((Pair<VehicleCommandButton, VehicleCommand>) data);
				onCommandCompleted(vehicleCommand.first, vehicleCommand.second);
			}else if (data instanceof ResponseAppendedData){
				Log.d(logTag, "[update] Getting appended data");
				handleResponseData(((ResponseAppendedData) data).getData());
			}
		}
	}
	/**
	Used to retrieve the vehicle remaining runtime.
	 */
	public void retrieveRemainingRuntime() {
		VehicleCommand command = new VehicleCommand(CommandsTypes.REMAINING_TIME);
		// Pushed with no button, so the result only drives fragment updates and dialogs, not a
		// button state.
		VehicleCommandManager.getInstance().pushCommand(null, command, VehicleCommandManager.COMMAND_CHARACTERISTIC_UUID);
	}

	/**
	 Used to retrieve the vehicle temperature and battery voltage.
	 */
	public void retrieveVehicleTemperatureVoltageStatus() {
		VehicleCommand command = new VehicleCommand(CommandsTypes.SPECIAL_QUERY);
		VehicleCommandManager.getInstance().pushCommand(null, command, VehicleCommandManager.COMMAND_CHARACTERISTIC_UUID);
	}

	public void retrieveRemoteBatteryLevel() {
		VehicleCommand command = new VehicleCommand(VehicleCommand.CommandsTypes.REMOTE_BATTERY_LEVEL);
		// Unlike the two queries above, this command goes to the configuration characteristic
		// instead of the command characteristic.
		VehicleCommandManager.getInstance().pushCommand(null, command, VehicleCommandManager.CONFIG_CHARACTERISTIC_UUID);
	}

	public void onCommandCompleted(final VehicleCommandButton button, final VehicleCommand command){
		// Results that arrive after the activity is destroyed are dropped, and the rest are moved
		// to the UI thread because they touch views and dialogs.
		if (!isDestroyed()) {
			runOnUiThread(() -> handleCommandResult(command, button));
		}
	}

	/**
	 * Handles three cases in order: SUCCESS updates the button and fragment, ACCEPTED marks
	 * pending engine changes, and any other status is treated as failure.
	 */
	private void handleCommandResult(final VehicleCommand command, final VehicleCommandButton button) {
		if(command.getStatus() == Status.SUCCESS){
			if(button != null){
				button.changeState(ButtonState.SUCCESS);
			}

			// Let's make sure to retrieve System Information only once if
			// it hasn't been retrieved before during this session.
			TextView voltageTextView = findViewById(R.id.voltage_text_view);
			if(voltageTextView != null) {
				// After any successful command, the temperature/voltage query is sent while the
				// voltage label is empty or shows NA. SPECIAL_QUERY is excluded because it is that
				// query itself, and SECURITY is also excluded. Once the label holds a value, no
				// further queries are triggered this way.
				if ((voltageTextView.getText().equals("") || voltageTextView.getText().equals(getString(R.string.NA)))// If voltage not retrieved yet
						&& command.getType() != CommandsTypes.SPECIAL_QUERY// and the special query is not triggered
						&& command.getType() != CommandsTypes.SECURITY) { // and the command is not security
					retrieveVehicleTemperatureVoltageStatus();
				}

			}

			switch(command.getType()){
			case DOOR_LOCK:
				((RemoteControlScreenFragment) fragment).onDoorsLocked();
				break;
			case DOOR_UNLOCK:
				((RemoteControlScreenFragment) fragment).onDoorsUnlocked();
				break;
			case START_ENGINE:
				((RemoteControlScreenFragment) fragment).onEngineStarted();
				break;
			case STOP_ENGINE:
				((RemoteControlScreenFragment) fragment).onEngineStopped();
				break;
			// The four auxiliary outputs and trunk release share one fragment handler, which
			// receives the button and the exact type.
			case Aux1Activate:
			case Aux2Activate:
			case Aux3Activate:
			case Aux4Activate:
			case TrunkRelease:
				((RemoteControlScreenFragment) fragment).onAuxiliaryActivated(button, command.getType());
				break;
			case SPECIAL_QUERY:
				((RemoteControlScreenFragment) fragment).onSpecialQueryEngine();
				break;
			case PGM_ON:
				((RemoteControlScreenFragment) fragment).setHasPgmModeSucceeded(true);
				break;
			case GET_HHU_ID:
				((RemoteControlScreenFragment) fragment).onLearnedHHU();
				break;
			case REMOTE_BATTERY_LEVEL:
				BleRemote remote = SmartControlBluetoothManager.getInstance().getCurrentRemote();

				// This check covers only remotes with a voltage divider, using the stored battery
				// status below 67.
				if(remote != null && remote.hasVoltageDivider() && remote.getBatteryStatus() < 67) {
					runOnUiThread(this::showRemoteBatteryWarning);
				}

				break;
			}
		}
		else if(command.getStatus() == Status.ACCEPTED){
			// ACCEPTED means the command is still in progress: a start shows the engine as about
			// to start, while a stop is already treated as stopped.
			switch(command.getType()){
			case START_ENGINE:
				((RemoteControlScreenFragment) fragment).engineWillStart();
				break;
			case STOP_ENGINE:
				((RemoteControlScreenFragment) fragment).onEngineStopped();
				break;
			}
		}
		else{
			// The failure path: the fragment shows the error on the button when there is one.
			if(button != null){
				((RemoteControlScreenFragment) fragment).onError(button, command.getType());
			}

			BleRemote remote = SmartControlBluetoothManager.getInstance().getCurrentRemote();
			// Failed START_ENGINE, PGM_OFF and RESET_SYSTEM commands, or a missing current remote,
			// show no dialog. PGM_ON reaches the inner check only through the null-remote case.
			if(command.getType() == CommandsTypes.START_ENGINE
					|| command.getType() == CommandsTypes.PGM_OFF
					|| command.getType() == CommandsTypes.RESET_SYSTEM
					|| remote == null ) {
				if(command.getType() == CommandsTypes.PGM_ON){
					((RemoteControlScreenFragment) fragment).setHasPgmModeSucceeded(false);
				}
			}else{
				// When the current remote is this system's antenna, a three-button dialog appears:
				// retry resends the voltage query, diagnostic walks through the help steps, and
				// understand dismisses.
				if(system.getAntenna().getMacAddress().equals(remote.getMacAddress())) {
					AlertDialogHelper.displayAlertDialogWithImageAndThreeButtons(
							this, "unable_communicate",
							"ic_button_retry", "ic_button_diagnostic_mode", "ic_button_understand",
							this::onRetryClicked,
							this::onDiagnosticClicked,
							RemoteControlScreenActivity::onUnderstandClicked);
				}else {
					// For another remote, OUT_OF_RANGE resets the door lock display and the
					// voltage (passed as -1) and offers a retry. A failed REMAINING_TIME query is
					// resent after 500 ms, and other types fail silently.
					if (command.getType() == CommandsTypes.OUT_OF_RANGE) {
						((RemoteControlScreenFragment) fragment).initDoorLockStatus();
						//Refresh voltage
						((RemoteControlScreenFragment) fragment).refreshVoltageStatus(-1);

						AlertDialogHelper.displayAlertDialogWithTwoButtons(
								this, "out_of_range", "ic_button_retry", "ic_button_understand",
								this::onOutOfRangeRetryClicked,
								RemoteControlScreenActivity::onOutOfRangeUnderstoodClicked);
					} else if (command.getType() == CommandsTypes.REMAINING_TIME) {
						// Each failed runtime query schedules another one, with no retry limit
						// here.
						new Handler(Looper.getMainLooper()).postDelayed(this::retrieveRemainingRuntime, 500);
					}
				}
			}

		}
	}

	private void showRemoteBatteryWarning() {
		AlertDialogHelper.displayAlertDialogWithImage(this, "ic_low_batt_remote", "ic_button_understand", null);
	}

	private void onRetryClicked(View view){
		AlertDialogHelper.dismiss();
		retrieveVehicleTemperatureVoltageStatus();
	}

	private void onDiagnosticClicked(View view){
		AlertDialogHelper.dismiss();
		showDiagnosticSteps();
	}

	private static void onUnderstandClicked(View view){
		AlertDialogHelper.dismiss();
	}

	private void onOutOfRangeRetryClicked(View view){
		AlertDialogHelper.dismiss();
		retrieveVehicleTemperatureVoltageStatus();
	}

	private static void onOutOfRangeUnderstoodClicked(View view){
		AlertDialogHelper.dismiss();
	}

	/**
	 * The listener keeps its own stepIndex starting at 1. Clicks one to three show steps 2 to 4,
	 * the fourth click shows step 5 and changes the button to done, and the fifth click dismisses.
	 * stepIndex then becomes 6, which matches no case.
	 */
	private void showDiagnosticSteps() {
    	AlertDialogHelper.displayAlertDialogWithImage(this, "diagnostic_step1", "ic_button_continue",
				new View.OnClickListener() {
					int stepIndex = 1;

					@Override
					public void onClick(View v) {
						switch (stepIndex) {
							case 1:
								AlertDialogHelper.updateAlertImage(RemoteControlScreenActivity.this, "diagnostic_step2");
								break;
							case 2:
								AlertDialogHelper.updateAlertImage(RemoteControlScreenActivity.this, "diagnostic_step3");
								break;
							case 3:
								AlertDialogHelper.updateAlertImage(RemoteControlScreenActivity.this, "diagnostic_step4");
								break;
							case 4:
								AlertDialogHelper.updateAlertImage(RemoteControlScreenActivity.this, "diagnostic_step5");
								AlertDialogHelper.updateUniqueButton(RemoteControlScreenActivity.this, "ic_button_done");
								break;
							case 5:
								AlertDialogHelper.dismiss();
								break;
						}

						stepIndex++;
					}
				});
	}

    /**
     * Both locally stored credentials and a non-null current user are required.
     */
    private boolean isUserAuthenticated(){
		return AuthenticationManager.getInstance().credentialsExistLocally() &&
                AuthenticationManager.getInstance().getCurrentUser() != null;
	}
}
