/*
 * Builds and drives the vehicle settings screen for one BleSystem passed in the fragment arguments
 * under "system". onCreateView finds the views, loads saved preferences into switches and seek
 * bars and attaches listeners. onResume fills in the name, vehicle image, temperature unit, aux
 * rows and protocol row, and attaches the protocol-row touch handling. Every row tap goes through
 * onRowSelected, which asks the host CarControlActivity to open the matching sub-screen. The host
 * activity calls back into saveSelectedAuxConfig and setVehicleIconConfig to change the shared
 * system field, and the save menu item persists it through updateVehicle.
 */
package app.com.lightwave.connected.ui.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.AuxConfiguration;
import app.com.lightwave.connected.models.BleRemote;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.FlavorApp.FlavorAppFactory;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.models.protocols.AntennaProtocol;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.services.notifications.MarketingChannelNotificationManager;
import app.com.lightwave.connected.ui.TableRowListener;
import app.com.lightwave.connected.ui.activity.CarControlActivity;
import app.com.lightwave.connected.utils.AlertDialogHelper;
import app.com.lightwave.connected.utils.AuthenticationManager;
import app.com.lightwave.connected.utils.ConnectedImageManager;
import app.com.lightwave.connected.utils.ConnectedSoundManager;
import app.com.lightwave.connected.utils.SnackBarFactory;
import app.com.lightwave.connected.utils.VehicleCommandManager;

import ca.rallador.mybrandedapplib.managers.MBAManager;
import ca.rallador.mybrandedapplib.managers.MBAThemeManager;
import ca.rallador.mybrandedapplib.models.ApplicationSkin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The fragment registers itself as its own TableRowListener, so row clicks and the hidden tap
 * gesture all go through onRowSelected.
 */
public class CarControlFragment extends SmartControlFragment implements TableRowListener {

	private static final String logTag = "CarControlFragment";

	private View rootView;
	private EditText carNameEditText;
	private ImageView carNameIcon;
	private ImageView protocolIcon;
	private RadioButton radioFahrenheit;
	private RadioButton radioCelsius;
	private TableRow vehicleIconRow;
	private TableRow deviceProtocolRow;
	private SwitchCompat startSoundSwitch;
	private SwitchCompat communicationSwitch;
	private ImageView communicationIcon;
	private SeekBar volumeControlSeekBar;
	private View separator;
	private View secondSeparator;
	private View thirdSeparator;
	private String previousImageName;
	private TableRow shockSensorTableRow;
	private TableRow shockSensorHeaderRow;
	private TextView shockSensorText;
	private ImageView shockSensorIcon;
	private SeekBar shockSensorSeekBar;
	/**
	 * Shock sensor level 0 to 9, taken from the seek bar when the drag ends and read later when
	 * the confirm dialog's OK button sends the command.
	 */
	private int shockSensorLevel;
	private TableRowListener rowListener;
	/**
	 * The vehicle being edited; it is replaced by setVehicleIconConfig and setCurrentManufacturer,
	 * and saved by updateVehicle.
	 */
	private BleSystem system;

	/**
	 * Id of the last row that led to openAuxConfig; it is static, so it is shared by every
	 * instance of this fragment.
	 */
	public static int rowSelected;
	private TableRow ioTableRow;
	private TableRow ioHeaderRow;
	private ImageView ioIcon;
	private TextView ioTextView;
	private TableRow softwareUpdateHeaderRow;
	private TableRow softwareUpdateTableRow;
	/**
	 * Tap counter and the time of the first tap in the current window, for the software update
	 * header gesture.
	 */
	private int touchCount = 0;
	private long lastTouchTime = 0;
	private ImageView softwareUpdateIcon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Kept as a field so the click lambdas can call onRowSelected through the listener
		// interface.
		rowListener = this;
		// Reads the system before any view exists, because onResume and the configure methods
		// dereference it without a null check.
		system = (BleSystem) getArguments().getSerializable("system");
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment manager attaches the returned view
		// itself.
		rootView = inflater.inflate(R.layout.fragment_car_control, container, false);
		carNameIcon = rootView.findViewById(R.id.car_name_icon);
		protocolIcon = rootView.findViewById(R.id.protocol_icon);
		separator = rootView.findViewById(R.id.separator);
		secondSeparator = rootView.findViewById(R.id.second_separator);
		thirdSeparator = rootView.findViewById(R.id.third_separator);
		radioFahrenheit = rootView.findViewById(R.id.radio_fahrenheit);
		radioCelsius = rootView.findViewById(R.id.radio_celsius);
		communicationSwitch = rootView.findViewById(R.id.communication_switch);
		communicationIcon = rootView.findViewById(R.id.communication_icon);

		if (isAdded()) {
			if (getArguments() != null) {
				// Re-reads the system from the arguments so that the dealer lookup below uses the
				// same object the screen shows.
				system = (BleSystem) getArguments().getSerializable("system");
				if (system != null) {
					Log.d(logTag, "System is not null");
					String userName = AuthenticationManager.getInstance().getCurrentUser().getEmail();
					String systemId = system.getId();
					// The dealer id depends on both the signed-in user's email and this system's
					// id; when it is null, the switch keeps its layout default and the listener
					// below does nothing.
					String dealerId = MBAManager.getInstance().getDealerId(getSmartControlActivity(), userName, systemId);
					final MarketingChannelNotificationManager notificationManager = MarketingChannelNotificationManager
							.getInstanceWithUserName(userName);
					if (dealerId != null) {
						boolean subscribed = MarketingChannelNotificationManager.getInstanceWithUserName(userName)
								.areNotificationEnabled(dealerId);
						// Syncs the switch to the stored subscription, then calls enable or
						// disable again to re-assert that state with the notification manager. The
						// listener is attached after this, so the initial setChecked does not
						// trigger updateNotificationSubscription.
						communicationSwitch.setChecked(subscribed);

						if (communicationSwitch.isChecked()) {
							notificationManager.enableNotifications(dealerId);
						} else {
							notificationManager.disableNotifications(dealerId);
						}
					}

					communicationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> updateNotificationSubscription(dealerId, notificationManager, buttonView, isChecked));
				}
			}

			startSoundSwitch = rootView.findViewById(R.id.start_sound_switch);
			SharedPreferences sharedPreferences = getSmartControlActivity().getSharedPreferences();
			// Restores the switch before attaching its listener so that opening the screen does
			// not play the engine sound preview.
			startSoundSwitch.setChecked(sharedPreferences.getBoolean("realEngineSound", false));
			startSoundSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> toggleRealEngineSound(buttonView, isChecked));

			volumeControlSeekBar = rootView.findViewById(R.id.volume_control_seekbar);
			// Volume is stored as a float from 0 to 1 and shown as progress from 0 to 100; the
			// default 0.5 becomes 50.
			volumeControlSeekBar.setProgress(Math.round(sharedPreferences.getFloat("volumeControl", 0.5f) * 100));
			volumeControlSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Saves only when the drag ends, as progress divided by 100 (progress 73 is
					// stored as 0.73).
					SharedPreferences.Editor sharedPreferencesEditor = getSmartControlActivity().getSharedPreferencesEditor();
					sharedPreferencesEditor.putFloat("volumeControl", seekBar.getProgress() / 100.0f);
					sharedPreferencesEditor.apply();
					// Stops the unlock-doors sound before playing it, so a copy that is still
					// playing restarts as a sample.
					ConnectedSoundManager.getInstance().stop(ConnectedSoundManager.CommandSound.UNLOCK_DOORS);
					ConnectedSoundManager.getInstance().play(ConnectedSoundManager.CommandSound.UNLOCK_DOORS);
				}
			});

			shockSensorHeaderRow = rootView.findViewById(R.id.shock_sensor_header_row);
			shockSensorTableRow = rootView.findViewById(R.id.shock_sensor_table_row);
			shockSensorText = rootView.findViewById(R.id.shockSensorTextView);
			shockSensorText.setText(R.string.shock_sensor_config_device_remote);
			shockSensorIcon = rootView.findViewById(R.id.shock_sensor_icon);
			shockSensorSeekBar = rootView.findViewById(R.id.shock_sensor_seekbar);
			configureShockSensorControl();
			shockSensorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Integer division maps progress to a level: 0 to 9 gives 0 and opens the
					// disable dialog, while 45 gives level 4 and opens the enable dialog. The
					// level is stored before the dialog opens because the OK handler reads it.
					if ((seekBar.getProgress() / 10) == 0) {
						shockSensorLevel = 0;
						showShockSensorDisableDialog();
					} else {
						shockSensorLevel = seekBar.getProgress() / 10;
						showShockSensorEnableDialog();
					}
				}

			});

			ioHeaderRow = rootView.findViewById(R.id.io_header_row);
			ioTableRow = rootView.findViewById(R.id.io_table_row);
			ioIcon = rootView.findViewById(R.id.ioIcon);
			ioTextView = rootView.findViewById(R.id.io_text_view);
			configureIoControl();
			// The io row passes 5 as its argument, but onRowSelected ignores the argument for this
			// row id.
			ioTableRow.setOnClickListener(this::onIoRowClicked);

			softwareUpdateHeaderRow = rootView.findViewById(R.id.software_update_header_row);
			softwareUpdateTableRow = rootView.findViewById(R.id.software_update_table_row);
			softwareUpdateIcon = rootView.findViewById(R.id.softwareUpdate_icon);

			configureSoftwareUpdateControl();
			softwareUpdateTableRow.setOnClickListener(this::onSoftwareUpdateRowClicked);
		}

		// The four aux rows are numbered 0 to 3 in layout order; this index is what openAuxConfig
		// receives.
		List<TableRow> auxRows = new ArrayList<>();
		auxRows.add(rootView.findViewById(R.id.first_aux_table_row));
		auxRows.add(rootView.findViewById(R.id.second_aux_table_row));
		auxRows.add(rootView.findViewById(R.id.third_aux_table_row));
		auxRows.add(rootView.findViewById(R.id.fourth_aux_table_row));
		deviceProtocolRow = rootView.findViewById(R.id.device_protocol_table_row);

		for (int i = 0; i < auxRows.size(); i++) {
			final int auxIndex = i;
			// auxIndex is copied into a final local so each lambda captures its own index and not
			// the loop variable.
			auxRows.get(i).setOnClickListener(v -> onAuxRowClicked(auxIndex, v));
		}

		vehicleIconRow = rootView.findViewById(R.id.vehicle_icon_table_row);
		vehicleIconRow.setOnClickListener(this::onVehicleIconRowClicked);

		carNameEditText = rootView.findViewById(R.id.car_name_edit_text);
		// Runs last because it tints views found both inside and outside the isAdded block.
		applyThemeColors();
		return rootView;
	}

	private void updateNotificationSubscription(String dealerId, MarketingChannelNotificationManager notificationManager, CompoundButton buttonView, boolean isChecked) {
		// Does nothing when no dealer id was found, so toggling the switch then changes only the
		// switch.
		if (isAdded() && dealerId != null) {
			if (isChecked) {
				notificationManager.enableNotifications(dealerId);
			} else {
				notificationManager.disableNotifications(dealerId);
			}
		}
	}

	/**
	 * Saves the choice, then stops the engine sound of the other setting and plays the newly
	 * chosen one as a preview.
	 */
	private void toggleRealEngineSound(CompoundButton buttonView, boolean isChecked) {
		if (isAdded()) {
			SharedPreferences.Editor sharedPreferencesEditor = getSmartControlActivity().getSharedPreferencesEditor();
			sharedPreferencesEditor.putBoolean("realEngineSound", isChecked);
			sharedPreferencesEditor.apply();
			ConnectedSoundManager.getInstance().stop(isChecked ? ConnectedSoundManager.CommandSound.START_ENGINE_SUCCESS : ConnectedSoundManager.CommandSound.START_ENGINE_SUCCESS_REAL);
			ConnectedSoundManager.getInstance().play(isChecked ? ConnectedSoundManager.CommandSound.START_ENGINE_SUCCESS_REAL : ConnectedSoundManager.CommandSound.START_ENGINE_SUCCESS);
		}
	}

	private void onIoRowClicked(View view) {
		rowListener.onRowSelected(view.getId(), 5);
	}

	private void onSoftwareUpdateRowClicked(View view) {
		// The -2 is ignored; the row id alone routes to goToSoftwareUpdate.
		rowListener.onRowSelected(view.getId(), -2);
	}

	private void onAuxRowClicked(int auxIndex, View v) {
		rowListener.onRowSelected(v.getId(), auxIndex);
	}

	private void onVehicleIconRowClicked(View view) {
		// The -1 is ignored; the vehicle icon row id routes to openIconConfig.
		rowListener.onRowSelected(view.getId(), -1);
	}

	private void showShockSensorDisableDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.alert_bypassprotocol_alreadyset_title))
				.setMessage(getString(R.string.disable_shock_sensor_alert_msg))
				.setPositiveButton(android.R.string.ok, this::onDisableShockSensorConfirmed)
				.setNegativeButton(android.R.string.cancel, this::onDisableShockSensorCancelled)
				.create().show();
	}

	private void onDisableShockSensorConfirmed(DialogInterface dialog, int which) {
		// OK sends shockSensorLevel, which is 0 here, so the sensor is turned off.
		sendShockSensorCommand();
	}

	private void onDisableShockSensorCancelled(DialogInterface dialog, int which) {
		// Cancel puts the seek bar back to the saved level, under the key
		// "<systemId>-shockSensorControl". The saved value is the level divided by 10, so a saved
		// 0.7 gives progress 70; with nothing saved, the 0.5 default gives 50.
		SharedPreferences sharedPreferences = getSmartControlActivity().getSharedPreferences();
		shockSensorSeekBar.setProgress(Math.round(sharedPreferences.getFloat(String.format("%s-shockSensorControl", system.getId()), 0.5f) * 100));
		AlertDialogHelper.safeDialogDismiss(dialog);
	}

	private void showShockSensorEnableDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.shock_sensor_text_view))
				.setMessage(getString(R.string.shock_sensor_alert_msg))
				.setPositiveButton(android.R.string.ok, this::onEnableShockSensorConfirmed)
				.setNegativeButton(android.R.string.cancel, this::onEnableShockSensorCancelled)
				.create().show();
	}

	private void onEnableShockSensorConfirmed(DialogInterface dialog, int which) {
		sendShockSensorCommand();
	}

	private void onEnableShockSensorCancelled(DialogInterface dialog, int which) {
		SharedPreferences sharedPreferences = getSmartControlActivity().getSharedPreferences();
		shockSensorSeekBar.setProgress(Math.round(sharedPreferences.getFloat(String.format("%s-shockSensorControl", system.getId()), 0.5f) * 100));
		AlertDialogHelper.safeDialogDismiss(dialog);
	}

	private void sendShockSensorCommand() {
		// Passes the level to the command manager before the SHOCK_SENSOR command is pushed on the
		// command characteristic.
		VehicleCommandManager.getInstance().initShockSensorCommand(shockSensorLevel);
		VehicleCommand shockSensorCommand = new VehicleCommand(VehicleCommand.CommandsTypes.SHOCK_SENSOR);
		VehicleCommandManager.getInstance().pushCommand(null, shockSensorCommand, VehicleCommandManager.COMMAND_CHARACTERISTIC_UUID);

		SharedPreferences.Editor sharedPreferencesEditor = getSmartControlActivity().getSharedPreferencesEditor();
		// The level is saved divided by 10, which matches the multiply by 100 that the cancel
		// handlers use to rebuild the progress.
		sharedPreferencesEditor.putFloat(String.format("%s-shockSensorControl", system.getId()), shockSensorLevel / 10.0f);
		sharedPreferencesEditor.apply();
		Toast.makeText(getContext(), getString(R.string.shock_sensor_value) + " " + shockSensorLevel, Toast.LENGTH_SHORT).show();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the screen on every resume, so changes made on sub-screens appear when the
		// user returns here.
		updateTemperatureUnitSelection();
		displayVehicle(system);
		updateAuxRows(system.getAuxConfigurations());

		final TableRow row = rootView.findViewById(R.id.device_protocol_table_row);
		final BleRemote remote = SmartControlBluetoothManager.getInstance().getCurrentRemote();
		// The protocol row reacts to touch only when the phone's current remote has the same MAC
		// address as this system's antenna.
		if (remote != null && remote.getMacAddress().equals(system.getAntenna().getMacAddress())) {
			if (system.isInInstallerMode()) {
				// In installer mode the touch listener returns false, so the event continues to
				// the click listener and a normal tap opens the protocol config.
				row.setOnTouchListener(CarControlFragment::ignoreTouch);
				row.setOnClickListener(v -> onDeviceProtocolClicked(row, v));
			} else {
				// Outside installer mode, the row opens the protocol config only after a press
				// held for three seconds.
				final Handler handler = new Handler();
				final Runnable mLongPressed = () -> onDeviceProtocolLongPressed(row);
				row.setOnTouchListener((v, event) -> handleLongPressTouch(handler, mLongPressed, v, event));
			}
		}
	}

	private void onDeviceProtocolClicked(TableRow row, View v) {
		rowListener.onRowSelected(row.getId(), 4);
	}

	private void onDeviceProtocolLongPressed(TableRow row) {
		rowListener.onRowSelected(row.getId(), 4);
	}

	/**
	 * Static, so it keeps no fragment reference apart from what the runnable captures.
	 */
	private static boolean handleLongPressTouch(Handler handler, Runnable mLongPressed, View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// ACTION_DOWN schedules the runnable to run in 3000 ms; lifting the finger earlier
				// removes it, so nothing opens.
				handler.postDelayed(mLongPressed, 3000);
				break;

			case MotionEvent.ACTION_UP:
				Log.d(logTag, "[onTouch] - User has moved up his finger. Event interrupted");
				handler.removeCallbacks(mLongPressed);
				break;
		}
		// Always consumes the event, so the row's click listener does not fire in this mode.
		return true;
	}

	private void applyThemeColors() {
		if (isAdded()) {
			ApplicationSkin applicationSkin = null;
			SharedPreferences sharedPreferences = getSmartControlActivity().getSharedPreferences();
			// The skin is looked up in order: the skin for the saved current system id, then the
			// default skin, then the flavor's built-in skin, so mainColor comes from whichever
			// returns a skin first.
			String currentSystemId = sharedPreferences.getString("currentSystemId", null);
			if (currentSystemId != null) {
				applicationSkin = MBAThemeManager.getInstance().getApplicationSkin(getSmartControlActivity(), AuthenticationManager.getInstance().getCurrentUser().getEmail(), currentSystemId);
			} else {
				applicationSkin = MBAThemeManager.getInstance().getDefaultSkin(getSmartControlActivity());
			}

			if (applicationSkin == null) {
				applicationSkin = FlavorAppFactory.makeFlavorApp().defaultApplicationSkin(getSmartControlActivity());
			}
			int mainColor = applicationSkin.getMainColor();
			final BleRemote remote = SmartControlBluetoothManager.getInstance().getCurrentRemote();
			carNameIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
			protocolIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
			communicationIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
			softwareUpdateIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
			// The io icon gets the theme color only when the current remote's MAC matches this
			// system's antenna; otherwise it is drawn grey.
			if (remote != null && system.getAntenna().getMacAddress().equals(remote.getMacAddress())) {
				ioIcon.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
			} else {
				ioIcon.setColorFilter(0xFFCCCCCC, PorterDuff.Mode.SRC_IN);
			}
			// mutate() gives this EditText its own background drawable, so the color filter does
			// not spread to other views that share the same drawable.
			carNameEditText.getBackground().mutate().setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
			carNameEditText.setTextColor(mainColor);
			communicationSwitch.setTextColor(mainColor);
			separator.setBackgroundColor(mainColor);
			secondSeparator.setBackgroundColor(mainColor);
			thirdSeparator.setBackgroundColor(mainColor);
			ImageView auxIcon1 = rootView.findViewById(R.id.aux1_icon);
			auxIcon1.setColorFilter(mainColor);
			ImageView auxIcon2 = rootView.findViewById(R.id.aux2_icon);
			auxIcon2.setColorFilter(mainColor);
			ImageView auxIcon3 = rootView.findViewById(R.id.aux3_icon);
			auxIcon3.setColorFilter(mainColor);
			ImageView auxIcon4 = rootView.findViewById(R.id.aux4_icon);
			auxIcon4.setColorFilter(mainColor);
			// Both the enabled and disabled states map to mainColor, so the tinted controls keep
			// the theme color when disabled.
			ColorStateList colorStateList = new ColorStateList(
					new int[][]{
							new int[]{-android.R.attr.state_enabled}, //disabled
							new int[]{android.R.attr.state_enabled} //enabled
					},
					new int[]{mainColor, mainColor}
			);
			radioFahrenheit.setButtonTintList(colorStateList);
			radioCelsius.setButtonTintList(colorStateList);
			startSoundSwitch.setThumbTintList(colorStateList);
			communicationSwitch.setThumbTintList(colorStateList);
			volumeControlSeekBar.setProgressTintList(colorStateList);
			volumeControlSeekBar.setThumbTintList(colorStateList);

			shockSensorSeekBar.setProgressTintList(colorStateList);
			shockSensorSeekBar.setThumbTintList(colorStateList);
		}
	}

	private void updateTemperatureUnitSelection() {
		SharedPreferences prefs = getSmartControlActivity().getSharedPreferences();
		// When nothing is saved, the flavor's default unit is used.
		String settingsUnitOfTemp = prefs.getString("TemperatureUnit", FlavorAppFactory.makeFlavorApp().getDefaultTemperatureUnit());

		switch (settingsUnitOfTemp) {
			case "Fahrenheit":
				radioFahrenheit.setChecked(true);
				break;
			case "Celsius":
				radioCelsius.setChecked(true);
				break;
			// Any value other than the two exact strings leaves both radio buttons as the layout
			// set them.
			default:
				break;
		}
	}

	private void updateAuxRows(HashMap<Integer, AuxConfiguration> auxConfigurations) {
		// A null map leaves every aux row unchanged; keys other than 0 to 3 are skipped.
		if (auxConfigurations != null) {
			Set<Map.Entry<Integer, AuxConfiguration>> entrySet = auxConfigurations.entrySet();
			for (Map.Entry<Integer, AuxConfiguration> entry : entrySet) {
				AuxConfiguration auxConfiguration = entry.getValue();
				switch (entry.getKey()) {
					case 0:
						updateAuxRow(auxConfiguration, R.id.first_aux_table_row);
						break;
					case 1:
						updateAuxRow(auxConfiguration, R.id.second_aux_table_row);
						break;
					case 2:
						updateAuxRow(auxConfiguration, R.id.third_aux_table_row);
						break;
					case 3:
						updateAuxRow(auxConfiguration, R.id.fourth_aux_table_row);
						break;
				}
			}
		}
	}

	private void updateAuxRow(AuxConfiguration auxConfiguration, int id) {
		TableRow auxRow = rootView.findViewById(id);
		// Relies on the row layout order: child 1 is the icon and child 2 is the label.
		ImageView auxIcon = (ImageView) auxRow.getChildAt(1);
		TextView auxText = (TextView) auxRow.getChildAt(2);
		if (auxConfiguration.getAuxLabel() != null && !auxConfiguration.getAuxLabel().equals("")) {
			auxIcon.setImageResource(auxConfiguration.getDrawable(getSmartControlActivity()));
			// The aux label is a string resource name, turned into a resource id through
			// getIdentifier in the app's package.
			auxText.setText(getResources().getIdentifier(auxConfiguration.getAuxLabel(), "string", getSmartControlActivity().getPackageName()));
			auxText.setTextColor(ContextCompat.getColor(getSmartControlActivity(), R.color.tuatara));
		} else {
			// With an empty or null label, the row shows the default text in grey and clears its
			// icon.
			auxText.setText(getResources().getString(R.string.default_text_view));
			auxText.setTextColor(ContextCompat.getColor(getSmartControlActivity(), R.color.friarGrayColor));
			auxIcon.setImageBitmap(null);
		}
	}

	private void displayVehicle(BleSystem system) {
		// A null name leaves whatever text the field already holds.
		String name = system.getName();

		if (name != null) {
			carNameEditText.setText(name);
		}

		TextView carColorTextView = (TextView) vehicleIconRow.getChildAt(1);
		ImageView vehicleIcon = (ImageView) vehicleIconRow.getChildAt(0);
		ConnectedImageManager.getInstance().getVehicleImage(getSmartControlActivity(), system, vehicleIcon, false);
		carColorTextView.setText(system.getColor());
		// Also refreshes the protocol row, and as a side effect assigns the system field again.
		setCurrentManufacturer(system);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_car_control, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.save_car_control) {
			updateVehicle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRowSelected(int id, int arg) {
		// Any row id not in this list is treated as an aux row: the id is recorded and arg is
		// passed on as the aux index. The four other listed ids go to their own screens below,
		// where arg is not used.
		if (id != R.id.car_name_table_row && id != R.id.vehicle_icon_table_row
				&& id != R.id.device_protocol_table_row && id != R.id.io_table_row && id != R.id.software_update_table_row) {
			rowSelected = id;
			((CarControlActivity) getSmartControlActivity()).openAuxConfig(arg);
		}

		if (id == R.id.device_protocol_table_row) {
			((CarControlActivity) getSmartControlActivity()).openDeviceProtocolConfig();
		} else if (id == R.id.vehicle_icon_table_row) {
			((CarControlActivity) getSmartControlActivity()).openIconConfig();
		} else if (id == R.id.io_table_row) {
			((CarControlActivity) getSmartControlActivity()).goToIOConfiguration();
		} else if (id == R.id.software_update_table_row) {
			((CarControlActivity) getSmartControlActivity()).goToSoftwareUpdate();
		}
	}

	public void updateVehicle() {
		// Takes the name from the edit field, because that field's edits are not stored anywhere
		// else before saving.
		system.setName(carNameEditText.getText().toString());

		SystemsListManager.getInstance().updateSystem(getSmartControlActivity(), system);
		// Deletes the image that setVehicleIconConfig marked as replaced; the name field is not
		// cleared afterwards.
		if (previousImageName != null && !previousImageName.equals("")) {
			ConnectedImageManager.getInstance().deleteImage(getSmartControlActivity(), previousImageName);
		}

		if (system.getImageName() != null) {
			// Saves the image manager's downloaded image under the system's image name.
			ConnectedImageManager.getInstance().saveImage(getSmartControlActivity(), system.getImageName(), ConnectedImageManager.getInstance().getDownloadedImage());
		}

		SnackBarFactory.getInstance()
				.createSnackbar(getView(), "Vehicle updated.", 0xFF00FF00, 0xFFFFFFFF)
				.show();
		((CarControlActivity) getSmartControlActivity()).goToVehicleConfiguration(system);
	}

	public void saveSelectedAuxConfig(AuxConfiguration auxConfiguration) {
		// Changes the system in memory only; updateVehicle persists it.
		system.setAuxConfiguration(auxConfiguration);
	}

	public void setVehicleIconConfig(BleSystem system) {
		// previousImageName is the current system's image, which the incoming one replaces.
		if (this.system.getImageUrl() != null && !this.system.getImageUrl().equals(system.getImageUrl())) {
			previousImageName = this.system.getImageName();
		}
		this.system = system;
		displayVehicle(system);
	}

	public void setCurrentManufacturer(BleSystem system) {
		// Finds the same row as the deviceProtocolRow field; the text view is taken from this
		// lookup, while the enabled state is set on the field.
		TableRow protocolRow = rootView.findViewById(R.id.device_protocol_table_row);
		TextView deviceProtocolTextView = protocolRow.findViewById(R.id.device_protocol_text_view);
		this.system = system;

		final BleRemote remote = SmartControlBluetoothManager.getInstance().getCurrentRemote();
		if (remote != null && system.getAntenna().getMacAddress().equals(remote.getMacAddress())) {
			AntennaProtocol manufacturerProtocol = system.getManufacturer();
			String manufacturer = null;
			if (manufacturerProtocol == null) {
				manufacturer = getString(R.string.default_text_view);
			} else {
				// Shows the manufacturer name and remote starter model joined by " - ", for
				// example "Name - Model".
				manufacturer = String.format(Locale.getDefault(), "%s - %s", manufacturerProtocol.getManufacturerName(), manufacturerProtocol.getCurrentRemoteStarterModel());
			}
			deviceProtocolTextView.setText(manufacturer);
			deviceProtocolTextView.setTextColor(ContextCompat.getColor(getSmartControlActivity(), R.color.tuatara));
			deviceProtocolRow.setEnabled(true);
		} else {
			// When not connected to this antenna, the row is disabled and greyed, and its text is
			// replaced with a prompt string.
			deviceProtocolRow.setEnabled(false);
			ImageView protocolRowIcon = (ImageView) deviceProtocolRow.getVirtualChildAt(0);
			protocolRowIcon.setColorFilter(0xFFCCCCCC, PorterDuff.Mode.SRC_IN);
			((TextView) deviceProtocolRow.getVirtualChildAt(1)).setTextColor(0xFFCCCCCC);
			((TextView) deviceProtocolRow.getVirtualChildAt(1)).setText(R.string.protocol_config_device_remote);
		}
	}

	public void configureShockSensorControl() {
		system.isInInstallerMode();
		// Both shock sensor rows are hidden, so the seek bar and its dialogs cannot be reached.
		shockSensorTableRow.setVisibility(View.GONE);
		shockSensorHeaderRow.setVisibility(View.GONE);
	}

	public void configureSoftwareUpdateControl() {
		// The header stays visible and carries the five-tap gesture, while the row itself is
		// hidden.
		softwareUpdateHeaderRow.setVisibility(View.VISIBLE);
		system.isInInstallerMode();
		softwareUpdateTableRow.setVisibility(View.GONE);
		attachSoftwareUpdateTouchListener(softwareUpdateHeaderRow);
	}

	private void configureIoControl() {
		system.isInInstallerMode();
		// Both io rows are hidden.
		ioHeaderRow.setVisibility(View.GONE);
		ioTableRow.setVisibility(View.GONE);
	}

	private void attachSoftwareUpdateTouchListener(View view) {
		view.setOnTouchListener((v, event) -> onSoftwareUpdateTouch(view, v, event));
	}

	// Five taps within three seconds on the header open the software update screen
	private boolean onSoftwareUpdateTouch(View view, View v, MotionEvent event) {
		// Calls performClick for every touch event, to keep accessibility behaviour consistent
		// with the custom touch handling.
		view.performClick();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			long currentTimeMillis = System.currentTimeMillis();
			// The window starts at the first tap and is not moved by later taps, so all five taps
			// must land within 3000 ms of the first. For example, taps at 0, 500, 1000, 1500 and
			// 2000 ms open the screen.
			if (lastTouchTime == 0 || (currentTimeMillis - lastTouchTime) > 3000) {
				touchCount = 1;
				lastTouchTime = currentTimeMillis;
			} else {
				touchCount++;
			}
			// Opens the screen only when the count reaches exactly 5; a sixth tap in the same
			// window does nothing, because the count has passed 5.
			if (touchCount == 5) {
				onRowSelected(R.id.software_update_table_row, 0);
			}
			// Consuming ACTION_DOWN keeps later events of the same gesture coming to this
			// listener.
			return true;
		} else {
			return false;
		}
	}

	private static boolean ignoreTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unhandled, so the row's click listener still handles
		// taps.
		return false;
	}
}
