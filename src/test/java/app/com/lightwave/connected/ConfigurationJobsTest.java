/*
 * Drives the vehicle-configuration screens end to end under Robolectric. Each test logs in with
 * one stored BleSystem, opens the remote screen, walks through child activities, and checks what
 * ends up in the stored system, the shared preferences, the image files or the frames the
 * StandInModule received. The framework never launches activities here: startNext takes the intent
 * the parent asked for, builds the child with its own ActivityController and backgrounds the
 * parent. returnResult restarts that parent and hands it the finished child's result code and
 * intent. The controllers and requests maps link these two helpers, so a parent must have been
 * opened with open or startNext before returnResult is called for it.
 */
package app.com.lightwave.connected;

import static app.com.lightwave.connected.UserSession.confirmDialog;
import static app.com.lightwave.connected.UserSession.idle;
import static app.com.lightwave.connected.UserSession.idleFor;
import static app.com.lightwave.connected.UserSession.pressAlertButton;
import static app.com.lightwave.connected.UserSession.prefs;
import static app.com.lightwave.connected.UserSession.text;
import static app.com.lightwave.connected.UserSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.HashMap;
import java.util.Map;

import app.com.lightwave.connected.models.AuxConfiguration;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.ui.activity.AccountConfigurationActivity;
import app.com.lightwave.connected.ui.activity.AuxiliaryPickerActivity;
import app.com.lightwave.connected.ui.activity.CarControlActivity;
import app.com.lightwave.connected.ui.activity.IOActivity;
import app.com.lightwave.connected.ui.activity.PinManagementActivity;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.ui.activity.StarterModelSelectionActivity;
import app.com.lightwave.connected.ui.activity.SystemsListActivity;
import app.com.lightwave.connected.ui.activity.UserPinActivity;
import app.com.lightwave.connected.ui.activity.VehicleConfigurationActivity;
import app.com.lightwave.connected.ui.activity.VehicleIconActivity;
import app.com.lightwave.connected.ui.adapter.AuxiliaryAdapter;
import app.com.lightwave.connected.utils.InstallerModeTimerManager;
import fr.castorflex.android.verticalviewpager.VerticalViewPager;
import standin.StandInModule;
import standin.StandInServer;

/**
 * The vehicle configuration jobs (issue 9): from the remote screen's settings icon to the vehicle
 * settings (with the stand-in module where the job needs it), and the PIN screens, for a user
 * logged in against the account stand-in with one system.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationJobsTest {

    /**
     * The single system added before each test is created with this MAC, and the module tests
     * install their module under it, so storedSystem's entry at index 0 is always this system.
     */
    static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * Created fresh by UserSession.freshSession for each test and stopped in stopServer; some
     * tests also stop it part-way so that later downloads or lookups fail.
     */
    private StandInServer server;
    private Application app;

    /**
     * Each test starts from a new session, logged in against the server, with exactly one
     * BleSystem stored.
     */
    @Before
    public void logInWithASystem() throws Exception {
        // Kept for the external files directory and the PIN preferences, both read after the
        // activities have written them.
        app = RuntimeEnvironment.getApplication();
        server = UserSession.freshSession();
        UserSession.logIn(server);
        UserSession.addSystem(new BleSystem(MAC));
    }

    /**
     * Stops the server after every test, including those that already stopped it.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void renameTheVehicleAndSave() {
        // openRemote registers the remote screen's controller, which openCarControl's startNext
        // needs in order to pause and stop it.
        RemoteControlScreenActivity remote = openRemote();
        CarControlActivity carControl = openCarControl(remote);
        ((EditText) carControl.findViewById(R.id.car_name_edit_text)).setText("Blue truck");
        // Saving goes through the menu item the user would tap; idle lets the save work queued on
        // the main looper finish before the checks.
        shadowOf(carControl).clickMenuItem(R.id.save_car_control);
        idle();

        // Reads the name back through SystemsListManager, so the assertion covers what was
        // persisted, not just the text field.
        assertEquals("Blue truck", storedSystem().getName());
        assertTrue(carControl.isFinishing());
    }

    @Test
    public void temperatureUnitAndEngineSoundAreKept() {
        // Each of these three settings is written to the default preferences as soon as it
        // changes, with no save action.
        CarControlActivity carControl = openCarControl(openRemote());
        carControl.findViewById(R.id.radio_celsius).performClick();
        carControl.findViewById(R.id.start_sound_switch).performClick();
        SeekBar volume = carControl.findViewById(R.id.volume_control_seekbar);
        // The assertion below expects progress 80 to be stored as 0.8f, which is the progress
        // divided by 100.
        volume.setProgress(80);
        // setProgress called from code does not fire onStopTrackingTouch, so the listener is
        // called by hand, as when a user lifts their finger.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);

        assertEquals("Celsius", prefs().getString("TemperatureUnit", null));
        assertTrue(prefs().getBoolean("realEngineSound", false));
        assertEquals(0.8f, prefs().getFloat("volumeControl", 0), 0.001f);
    }

    @Test
    public void auxConfigurationIsValidatedOrCancelledAndShownOnTheRemoteScreen() {
        // The aux rows are checked through a cancel, then a validate, then the return to the
        // remote screen, which must show the chosen aux.
        RemoteControlScreenActivity remote = openRemote();
        CarControlActivity carControl = openCarControl(remote);

        // Cancel leaves the aux unset.
        carControl.findViewById(R.id.second_aux_table_row).performClick();
        // Clicking the second aux row starts the picker for a result.
        AuxiliaryPickerActivity picker = startNext(carControl, AuxiliaryPickerActivity.class);
        // recreate destroys the picker and builds a new instance from the same controller; the
        // test continues with the new instance, so its cancel button is tested after the rebuild.
        picker = (AuxiliaryPickerActivity) controllers.get(picker).recreate().get(); // as on a rotation
        picker.findViewById(R.id.cancel_button).performClick();
        returnResult(picker, carControl);
        // After a cancel the configurations stay null, not an empty list.
        assertEquals(null, storedSystem().getAuxConfigurations());

        // Validate: the defrost icon on the second command.
        carControl.findViewById(R.id.first_aux_table_row).performClick();
        picker = startNext(carControl, AuxiliaryPickerActivity.class);
        // This second opening of the picker shows a dialog, which must be confirmed before the
        // pager and the number picker are used.
        confirmDialog();
        ((VerticalViewPager) picker.findViewById(R.id.vertical_view_pager))
                .setCurrentItem(Arrays.asList(AuxiliaryAdapter.CONTENT).indexOf("defrost"));
        ((NumberPicker) picker.findViewById(R.id.aux_command_picker)).setValue(1);
        picker.findViewById(R.id.validate_aux_button).performClick();
        returnResult(picker, carControl);

        // Only the validated entry is stored, so it is at index 0 even though the second row was
        // tried first.
        AuxConfiguration aux = storedSystem().getAuxConfigurations().get(0);
        assertEquals("defrost", aux.getAuxName());
        assertEquals("Aux2Activate", aux.getAuxCommand());
        // The row's third child shows the capitalised name.
        assertEquals("Defrost", ((TextView) ((TableRow)
                carControl.findViewById(R.id.first_aux_table_row)).getChildAt(2)).getText().toString());

        // Back to the remote screen, which shows the aux button.
        carControl.onBackPressed();
        // carControl's result goes through VehicleConfigurationActivity before it reaches the
        // remote screen.
        backToRemote(carControl, remote);
        assertEquals(View.VISIBLE, remote.findViewById(R.id.auxiliaries_group).getVisibility());
        assertNotNull(((ImageView) remote.findViewById(R.id.first_aux_button)).getDrawable());
    }

    @Test
    public void vehicleIconAndColourAreSavedAndShownOnTheSystemsList() throws Exception {
        RemoteControlScreenActivity remote = openRemote();
        CarControlActivity carControl = openCarControl(remote);
        // Returns only after the first year's trims are listed, so the year change below starts
        // from a known state.
        VehicleIconActivity icon = openVehiclePick(carControl);
        NumberPicker trim = icon.findViewById(R.id.vehicle_trim_number_picker);
        pick(icon.findViewById(R.id.vehicle_year_number_picker), "2001");
        // The year change reloads the lists asynchronously, so the test polls until the trim
        // picker's highest index drops from 2 (as in openVehiclePick) to 1.
        waitFor(() -> trim.getMaxValue() == 1); // 2001: Civic LX only
        assertEquals("Civic", shown(icon.findViewById(R.id.vehicle_model_number_picker)));
        pick(trim, "LX");
        VerticalViewPager colours = icon.findViewById(R.id.vehicle_color_vertical_pager);
        // The colour pager appears only once a trim is chosen and its colours have loaded.
        waitFor(() -> colours.getVisibility() == View.VISIBLE);
        // Page 1 is the colour that is later expected to be saved as "Blue".
        colours.setCurrentItem(1);
        // Back finishes the pick screen with a result that the settings screen then applies.
        icon.onBackPressed();
        returnResult(icon, carControl);
        ImageView shown = (ImageView) ((TableRow) carControl.findViewById(R.id.vehicle_icon_table_row)).getChildAt(0);
        // Waits until the settings row holds the cropped bitmap, 540 pixels wide, rather than the
        // default icon.
        waitFor(() -> CROPPED_WIDTH == width(shown));
        shadowOf(carControl).clickMenuItem(R.id.save_car_control);
        idle();

        BleSystem saved = storedSystem();
        assertEquals("2001 Honda Civic LX", saved.getYear() + " " + saved.getMake() + " " + saved.getModel() + " " + saved.getTrim());
        assertEquals("Blue", saved.getColor());
        // The saved image file is named by getImageName, under the app's external files directory.
        assertTrue(new File(app.getExternalFilesDir(null), saved.getImageName()).exists());

        // Built separately, not with startNext, because no result needs to flow back.
        Activity list = Robolectric.buildActivity(SystemsListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.vehicles_list);
        // getView with a null convertView inflates a row directly, without laying out the
        // ListView.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(CROPPED_WIDTH, width(row.findViewById(R.id.list_vehicle_icon)));

        // The file is gone and the download fails: no file is kept, so a later list downloads it.
        File image = new File(app.getExternalFilesDir(null), saved.getImageName());
        assertTrue(image.delete());
        // With the server stopped, the download for the missing file cannot succeed.
        server.stop();
        // A fresh getView call starts a new load, because the file no longer exists.
        ImageView failed = rows.getAdapter().getView(0, null, rows).findViewById(R.id.list_vehicle_icon);
        // The row still gets a bitmap drawable (not the cropped image) once the failed load is
        // handled.
        waitFor(() -> failed.getDrawable() instanceof BitmapDrawable);
        assertFalse(image.exists());
    }

    @Test
    public void hiddenRowsStayHidden() {
        CarControlActivity carControl = openCarControl(openRemote());
        // Both rows are GONE; the I/O test later reaches its screen through goToIOConfiguration
        // for this reason.
        assertEquals(View.GONE, carControl.findViewById(R.id.io_table_row).getVisibility());
        assertEquals(View.GONE, carControl.findViewById(R.id.shock_sensor_table_row).getVisibility());
        // Built on its own, because only its layout's visibility is checked.
        Activity account = Robolectric.buildActivity(AccountConfigurationActivity.class).setup().get();
        assertEquals(View.GONE, account.findViewById(R.id.pin_management_table_row).getVisibility());
    }

    @Test
    public void pinIsCreatedModifiedAskedForAndRemoved() {
        PinManagementActivity pins = open(PinManagementActivity.class);
        pins.findViewById(R.id.set_pin_linear_layout).performClick();
        // Creating a PIN takes it twice, the second time as a confirmation.
        enterPins(startNext(pins, UserPinActivity.class), "1234", "1234");
        assertEquals("1234", pinPrefs().getString("userPin", null));

        pins.findViewById(R.id.modify_pin_linear_layout).performClick();
        // Modifying a PIN takes the current one, then the new one twice.
        enterPins(startNext(pins, UserPinActivity.class), "1234", "5678", "5678");
        assertEquals("5678", pinPrefs().getString("userPin", null));

        // Some minutes later, a screen starting asks for the PIN.
        pinPrefs().edit().putString("lastPinDate", new Date(System.currentTimeMillis() - 5 * 60_000).toString()).commit();
        RemoteControlScreenActivity remote = openRemote();
        // The remote screen first shows a dialog; confirming it is what starts the PIN screen.
        confirmDialog();
        UserPinActivity enter = startNext(remote, UserPinActivity.class);
        enterPins(enter, "5678");
        assertTrue(enter.isFinishing());
        // A correct entry resets the PIN timing, so shouldRequestPin turns false.
        assertFalse(SmartControlApplication.getContext().shouldRequestPin(null));

        pins = open(PinManagementActivity.class);
        pins.findViewById(R.id.remove_pin_linear_layout).performClick();
        UserPinActivity remove = startNext(pins, UserPinActivity.class);
        // A wrong PIN leaves the stored PIN in place, and the same screen accepts another try.
        enterPins(remove, "1111");
        assertTrue(pinPrefs().contains("userPin"));
        enterPins(remove, "5678");
        assertFalse(pinPrefs().contains("userPin"));
    }

    // region rules the jobs rest on

    @Test
    public void leavingTheVehiclePickUnfinishedSavesNoVehicleAndNoConnectionIsReported() {
        CarControlActivity carControl = openCarControl(openRemote());
        VehicleIconActivity icon = openVehiclePick(carControl);
        // Finishing here still returns a result, which must not fill in any vehicle field.
        icon.onBackPressed(); // the trim still "--"
        returnResult(icon, carControl);
        BleSystem saved = storedSystem();
        // If any of these five getters returned null, the concatenation would contain "null", so
        // this checks that each one is an empty string.
        assertEquals("", saved.getYear() + saved.getMake() + saved.getModel() + saved.getTrim() + saved.getImageUrl());
        assertFalse(saved.hasImage());

        // With the server stopped, fetching the vehicle lists fails.
        server.stop();
        carControl.findViewById(R.id.vehicle_icon_table_row).performClick();
        VehicleIconActivity offline = startNext(carControl, VehicleIconActivity.class);
        pick(offline.findViewById(R.id.vehicle_year_number_picker), "2001"); // no vehicle: the user picks a year
        ArrayList<View> error = new ArrayList<>();
        // Polls the whole window for a view showing the no-connection string, because the error
        // may appear in a dialog or in the layout.
        waitFor(() -> {
            offline.getWindow().getDecorView().findViewsWithText(error, offline.getString(R.string.no_connection_error), View.FIND_VIEWS_WITH_TEXT);
            return !error.isEmpty();
        });
    }

    @Test
    public void aTrimWithNoColoursIsSavedWithoutAnImage() {
        CarControlActivity carControl = openCarControl(openRemote());
        VehicleIconActivity icon = openVehiclePick(carControl);
        NumberPicker trim = icon.findViewById(R.id.vehicle_trim_number_picker);
        // Changing the make reloads the models and trims asynchronously.
        pick(icon.findViewById(R.id.vehicle_make_number_picker), "Toyota");
        waitFor(() -> Arrays.asList(trim.getDisplayedValues()).contains("CE"));
        pick(trim, "CE");
        VerticalViewPager colours = icon.findViewById(R.id.vehicle_color_vertical_pager);
        // The pager becomes visible even for this trim, but no colour page is chosen before
        // leaving.
        waitFor(() -> colours.getVisibility() == View.VISIBLE);
        icon.onBackPressed();
        returnResult(icon, carControl);
        shadowOf(carControl).clickMenuItem(R.id.save_car_control);
        idle();
        assertEquals("Toyota Corolla CE", storedSystem().getMake() + " " + storedSystem().getModel() + " " + storedSystem().getTrim());
        // A trim with no colours is saved with its names but without an image.
        assertFalse(storedSystem().hasImage());
    }

    @Test
    public void aPinWhoseConfirmationDiffersIsNotKept() {
        PinManagementActivity pins = open(PinManagementActivity.class);
        pins.findViewById(R.id.set_pin_linear_layout).performClick();
        UserPinActivity create = startNext(pins, UserPinActivity.class);
        // The confirmation differs, so nothing is stored.
        enterPins(create, "1234", "4321");
        assertFalse(pinPrefs().contains("userPin"));
        // The screen stays open and keeps the first entry, so a single matching confirmation on
        // the next line completes the PIN.
        assertFalse(create.isFinishing());
        // The previous default zone is restored in finally, so other tests are not affected even
        // when an assertion fails.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/Halifax")); // the date is kept with "AST" or "ADT"
        try {
            enterPins(create, "1234");
            assertEquals("1234", pinPrefs().getString("userPin", null));
            assertFalse("just set: not asked again yet", SmartControlApplication.getContext().shouldRequestPin(null));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // endregion

    // region jobs with the module

    @Test
    public void starterModelAndProtocolAreSetInInstallerModeThenReset() {
        // The module is installed before the remote screen opens, so the screen's connection
        // attempt finds it.
        StandInModule module = StandInModule.install(MAC);
        RemoteControlScreenActivity remote = openRemote();
        // The connection is asynchronous; idle then lets the screen handle the connected state.
        waitFor(() -> SmartControlBluetoothManager.getInstance().getCurrentRemote() != null);
        idle();

        // Connected and no protocol: the remote screen opens the starter model screen.
        StarterModelSelectionActivity starter = startNext(remote, StarterModelSelectionActivity.class);
        // Opening the starter screen puts the stored system into installer mode.
        assertTrue(storedSystem().isInInstallerMode());
        pressAlertButton(R.id.alert_button_image);          // enter_installer_mode: understood
        pressAlertButton(R.id.alert_button_image);          // reset_protocol: understood
        pressAlertButton(R.id.alert_button_image_bottom);   // installer_manual: no
        NumberPicker manufacturers = starter.findViewById(R.id.manufacturer_picker);
        // Uses whatever name the picker lists at index 1, so the test does not depend on the exact
        // catalogue.
        String manufacturer = manufacturers.getDisplayedValues()[1];
        pick(manufacturers, manufacturer);
        starter.findViewById(R.id.confirm_button).performClick();
        // Six seconds of looper time let the protocol exchange with the module and the progress
        // dialog finish.
        idleFor(6_000);
        ShadowDialog.getLatestDialog().findViewById(R.id.progress_button).performClick(); // Done
        returnResult(starter, remote);

        // The protocol must differ from 0xFF, the value the reset below is expected to restore.
        assertTrue(module.getProtocol() != 0xFF);
        assertEquals(manufacturer, storedSystem().getManufacturer().getManufacturerName());
        assertFalse(InstallerModeTimerManager.getInstance().isTimerStopped()); // the installer countdown runs

        // Reset, from the vehicle settings' protocol row (a click in installer mode).
        CarControlActivity carControl = openCarControl(remote);
        // In installer mode, clicking the protocol row asks for confirmation and then opens the
        // starter screen.
        carControl.findViewById(R.id.device_protocol_table_row).performClick();
        confirmDialog();
        starter = startNext(carControl, StarterModelSelectionActivity.class);
        // clickToolbarAction requires exactly one view with this text or content description.
        clickToolbarAction(starter, "Reset");
        pressAlertButton(R.id.alert_button_image_top);      // reset_confirm: yes
        // Captured before idling, because later dialogs would become the latest one.
        Dialog progressDialog = ShadowDialog.getLatestDialog();
        idleFor(2_000);

        assertEquals(0xFF, module.getProtocol());
        assertTrue(module.getCommands().containsAll(Arrays.asList(0x25, 0x26))); // remotes and user ids erased
        assertEquals(null, storedSystem().getManufacturer());
        // The module restarts; the app's reconnect confirms the reset.
        TextView progress = progressDialog.findViewById(R.id.progress_textview);
        String done = starter.getString(R.string.alert_protocol_progress_6);
        // Polls until the progress text shows the final step, which arrives only after the module
        // restarts and the app reconnects.
        waitFor(500, () -> done.equals(progress.getText().toString()));
        progressDialog.findViewById(R.id.progress_button).performClick(); // Done
        // Cancel finishes the starter screen, so returnResult can deliver its result to the
        // settings screen.
        clickToolbarAction(starter, starter.getString(R.string.cancel));
        returnResult(starter, carControl);
        // After the reset, the protocol row falls back to the default text.
        assertEquals(starter.getString(R.string.default_text_view),
                ((TextView) carControl.findViewById(R.id.device_protocol_text_view)).getText().toString());
    }

    @Test
    public void aProtocolConfirmedByADoorUnlockIsSet() {
        // Same path as the test above, but with a fixed manufacturer, model and protocol; each
        // pick idles so that the next picker is filled before it is used.
        StandInModule.install(MAC);
        RemoteControlScreenActivity remote = openRemote();
        waitFor(() -> SmartControlBluetoothManager.getInstance().getCurrentRemote() != null);
        idle();
        StarterModelSelectionActivity starter = startNext(remote, StarterModelSelectionActivity.class);
        pressAlertButton(R.id.alert_button_image);
        pressAlertButton(R.id.alert_button_image);
        pressAlertButton(R.id.alert_button_image_bottom);
        pick(starter.findViewById(R.id.manufacturer_picker), "Voxx");
        pick(starter.findViewById(R.id.model_picker), "Code Systems");
        pick(starter.findViewById(R.id.protocol_picker), "VOXX TEL");
        starter.findViewById(R.id.confirm_button).performClick();
        idleFor(6_000);
        // text reads the progress text view from the dialog's decor view.
        assertEquals(starter.getString(R.string.alert_protocol_progress_6), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.progress_textview));
        assertEquals("VOXX TEL", storedSystem().getManufacturer().getProtocolSelection());
    }

    @Test
    public void ioConfigurationAndShockSensorLevelAreSentToTheModule() {
        StandInModule module = UserSession.installModule(MAC);
        // Settings opened before the link is up: the protocol row is off until a resume finds it up.
        ActivityController<CarControlActivity> early = Robolectric.buildActivity(CarControlActivity.class,
                new Intent(app, CarControlActivity.class).putExtra("system", storedSystem())).setup();
        assertFalse(early.get().findViewById(R.id.device_protocol_table_row).isEnabled());
        CarControlActivity carControl = openCarControl(openRemote());
        waitFor(() -> SmartControlBluetoothManager.getInstance().getCurrentRemote() != null);
        // Pausing and resuming makes the activity check the link again, now that it is up.
        early.pause().resume();
        assertTrue(early.get().findViewById(R.id.device_protocol_table_row).isEnabled());

        // The hidden shock sensor row's seek bar: level 7, confirmed.
        SeekBar shock = carControl.findViewById(R.id.shock_sensor_seekbar);
        // Progress 70 is expected to become level 7 at frame[7], which is the progress divided by
        // 10.
        shock.setProgress(70);
        shadowOf(shock).getOnSeekBarChangeListener().onStopTrackingTouch(shock);
        confirmDialog();
        // Byte 5 of the last frame the module received identifies the command, checked against the
        // expected value.
        assertEquals(0x1B, module.getLastFrame()[5]);
        assertEquals(7, module.getLastFrame()[7]);

        // The I/O screen (its row is hidden): output function 1 with the value 200.
        carControl.goToIOConfiguration();
        Activity io = startNext(carControl, IOActivity.class);
        ((Spinner) io.findViewById(R.id.output_functions_spinner)).setSelection(1);
        // The spinner's selection callback is posted, so idle runs it before the value is typed.
        idle();
        ((EditText) io.findViewById(R.id.output_value)).setText("200");
        io.findViewById(R.id.btnConfirm).performClick();
        controllers.get(io).pause().stop().destroy(); // left before the "sent" message is due
        idleFor(1_000);
        byte[] frame = module.getLastFrame();
        assertEquals(0x1C, frame[5]);
        assertEquals(1, frame[9]);
        // Java bytes are signed, so 200 is held as -56; masking with 0xFF gives back 200.
        assertEquals(200, frame[11] & 0xFF);
    }

    // endregion

    // region helpers

    private RemoteControlScreenActivity openRemote() {
        return open(RemoteControlScreenActivity.class);
    }

    /**
     * setup takes the activity through create, start, resume and visible. Registering the
     * controller lets startNext and returnResult pause or restart the activity later.
     */
    private <T extends Activity> T open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** The vehicle settings' pick screen, once the first year's list (Civic: LX, Sport) has come. */
    private VehicleIconActivity openVehiclePick(CarControlActivity carControl) {
        carControl.findViewById(R.id.vehicle_icon_table_row).performClick();
        VehicleIconActivity icon = startNext(carControl, VehicleIconActivity.class);
        NumberPicker trim = icon.findViewById(R.id.vehicle_trim_number_picker);
        // A highest index of 2 means three entries are listed for the first year.
        waitFor(() -> trim.getMaxValue() == 2);
        return icon;
    }

    /** settings_icon → VehicleConfigurationActivity → CarControlActivity. */
    private CarControlActivity openCarControl(RemoteControlScreenActivity remote) {
        remote.findViewById(R.id.settings_icon).performClick();
        // Kept in a field because backToRemote must return carControl's result through this same
        // instance.
        configurations = startNext(remote, VehicleConfigurationActivity.class);
        return startNext(configurations, CarControlActivity.class);
    }

    /**
     * Set only by openCarControl, so backToRemote works only after openCarControl has run in the
     * same test.
     */
    private VehicleConfigurationActivity configurations;

    /** The CarControl result through VehicleConfigurationActivity to the remote screen. */
    private void backToRemote(CarControlActivity carControl, RemoteControlScreenActivity remote) {
        returnResult(carControl, configurations);
        returnResult(configurations, remote);
    }

    /**
     * Keyed by activity instance; open and startNext add entries, and returnResult and the tests
     * look up controllers here to drive lifecycles.
     */
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    /** The intent each parent started last through startNext. */
    private final Map<Activity, Intent> requests = new HashMap<>();

    /** Starts the screen the parent asked for (of the given class); the parent goes to the background. */
    private <T extends Activity> T startNext(Activity parent, Class<T> type) {
        Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
        // Started intents with no component, or for another class, are popped from the queue and
        // dropped until the wanted one is found.
        while (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(parent).getNextStartedActivityForResult().intent; // passes the Bluetooth request
        }
        // Remembered so that returnResult can pass the same intent to receiveResult, which uses it
        // to find the request code.
        requests.put(parent, intent);
        ActivityController<T> child = Robolectric.buildActivity(type, intent).setup();
        controllers.put(child.get(), child);
        // The parent is backgrounded only if its controller is known, as a real child launch would
        // do.
        if (controllers.containsKey(parent)) {
            controllers.get(parent).pause().stop();
        }
        idle();
        return child.get();
    }

    /** The finished child's result to its parent, which comes back to the foreground. */
    private void returnResult(Activity child, Activity parent) {
        // The child must have called finish, otherwise no result would exist.
        assertTrue(child.isFinishing());
        ActivityController<?> controller = controllers.get(parent);
        // The parent is restarted before the result arrives, matching Android's order, where
        // onActivityResult comes before onResume.
        controller.restart();
        shadowOf(parent).receiveResult(requests.remove(parent), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // A parent that finished itself while handling the result is not resumed.
        if (!parent.isFinishing()) {
            controller.resume();
        }
        idle();
    }

    /** Turns the picker to the value the way a user's scroll does (the change is notified). */
    private static void pick(NumberPicker picker, String value) {
        // The value's index is used as the picker value, which holds only for pickers whose
        // minimum value is 0.
        int index = Arrays.asList(picker.getDisplayedValues()).indexOf(value);
        assertTrue(value, index >= 0);
        // setValueInternal with true notifies the value-change listener, which the public setValue
        // does not, so the app reacts as it would to a scroll.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ReflectionHelpers.ClassParameter.from(int.class, index),
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        idle();
    }

    /** The width of a vehicle image once the app has cropped it (the default icon has another). */
    private static final int CROPPED_WIDTH = 540;

    /**
     * Returns 0 while no bitmap is loaded, so a comparison with CROPPED_WIDTH keeps failing until
     * the cropped image is shown.
     */
    private static int width(ImageView image) {
        return image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null
                ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
    }

    /**
     * Returns null when there are no displayed values or the current value is past their end.
     */
    private static String shown(NumberPicker picker) {
        String[] values = picker.getDisplayedValues();
        return values == null || picker.getValue() >= values.length ? null : values[picker.getValue()];
    }

    /**
     * Each digit is clicked through the pad's child tagged with that digit. The looper idles after
     * each full PIN, so the screen handles one entry before the next one starts.
     */
    private static void enterPins(Activity pinScreen, String... pins) {
        for (String pin : pins) {
            View pad = pinScreen.findViewById(R.id.pin_lock_view);
            for (char digit : pin.toCharArray()) {
                pad.findViewWithTag(String.valueOf(digit)).performClick();
            }
            idle();
        }
    }

    /** Presses the toolbar's action button with this title. */
    private static void clickToolbarAction(Activity activity, String title) {
        // Matches on both text and content description, so an icon-only action is found too.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, title,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(title, 1, found.size());
        found.get(0).performClick();
        idle();
    }

    private BleSystem storedSystem() {
        return SystemsListManager.getInstance().getSystemsList(app).get(0);
    }

    /**
     * The PIN preferences file is named by the prefs_pin string resource.
     */
    private SharedPreferences pinPrefs() {
        return app.getSharedPreferences(app.getString(R.string.prefs_pin), Context.MODE_PRIVATE);
    }

    // endregion
}
