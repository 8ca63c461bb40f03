package app.com.lightwave.connected.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MenuItem;
import android.widget.FrameLayout;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.SmartControlApplication;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.FlavorApp.FlavorAppFactory;
import app.com.lightwave.connected.models.UserAccount;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.ui.fragment.SmartControlFragment;
import app.com.lightwave.connected.utils.AlertDialogHelper;
import app.com.lightwave.connected.utils.AuthenticationManager;
import app.com.lightwave.connected.utils.VehicleCommandManager;

import ca.rallador.mybrandedapplib.Activities.MBAActivity;
import ca.rallador.mybrandedapplib.managers.MBAThemeManager;
import ca.rallador.mybrandedapplib.models.ApplicationSkin;

import java.io.Serializable;
import java.util.Observable;
import java.util.Observer;

/**
 * Base of every activity of the app.
 *
 * Before super.onCreate, subclasses may clear requestForTheme (they set their own theme) and
 * requestForCustomActionBar (they have no action bar, or install their own toolbar); before
 * super.onStart, shouldRegister (screens that must not ask for the PIN, like the PIN screens
 * themselves). Subclasses may set upGoesBack (the up button acts as back) and
 * modeColorsOnResume (the bars take the system's mode colours on every resume).
 */
public class SmartControlActivity extends MBAActivity implements Observer {

    private static final String LOG_TAG = SmartControlActivity.class.getSimpleName();

    /**
     * Request code of the "enable Bluetooth" system dialog; subclasses test it in
     * onActivityResult.
     */
    public static final int REQUEST_ENABLE_BLUETOOTH = 873;

    /**
     * Bar colour while the system is in installer mode, so the installer sees the mode at once.
     */
    private static final int INSTALLER_MODE_COLOR = Color.rgb(0xE6, 0x51, 0x00);

    /**
     * The system the screen works on, from the intent extra "system" (null when there is none).
     */
    protected BleSystem system;

    /**
     * The fragment the screen shows; snackbars and the PIN callbacks use its view.
     */
    protected SmartControlFragment fragment;

    protected boolean requestForTheme = true;
    protected boolean requestForCustomActionBar = true;
    protected boolean shouldRegister = true;
    protected boolean upGoesBack = false;
    protected boolean modeColorsOnResume = false;

    private AlertDialog currentlyShowingDialog;

    //region Life Cycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before super.onCreate, so the theme is in force before any view is made.
        if (requestForTheme) {
            setTheme(R.style.AutomobilityTheme);
        }

        super.onCreate(savedInstanceState);

        // An absent extra gives null, which fails instanceof, so system stays null.
        Serializable extra = getIntent().getSerializableExtra("system");
        if (extra instanceof BleSystem) {
            system = (BleSystem) extra;
        }

        // After super.onCreate, so the support action bar exists; a theme without one leaves
        // nothing to install.
        if (requestForCustomActionBar) {
            installCustomActionBar();
        }

        applySkin();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The application's current activity is this one by now (SmartControlLifecycleHelper), so
        // the PIN dialog and screen open over it.
        if (shouldRegister) {
            // Runs on every start, so returning to a screen can ask for the PIN again.
            SmartControlApplication application = getSmartControlApplication();
            if (application.shouldRequestPin(system)) {
                application.requestPin();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (modeColorsOnResume) {
            // getSupportActionBar may be null, and applyModeColors then colours only the status
            // bar.
            applyModeColors(getSupportActionBar(), system);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without upGoesBack, the home item is left to the default handling.
        if (upGoesBack && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog does not outlive its window.
        if (currentlyShowingDialog != null) {
            AlertDialogHelper.safeDialogDismiss(currentlyShowingDialog);
            currentlyShowingDialog = null;
        }
        super.onDestroy();
    }

    //endregion

    //region Fragment host

    /**
     * Makes a container built in code (id R.id.container) the content and shows the screen's
     * fragment in it. On a first start newFragment, with these arguments (may be null), is added
     * under the tag (may be null); after recreation the fragment manager has restored the
     * fragment, and the reference is taken from there (newFragment is then unused).
     */
    protected void hostFragment(SmartControlFragment newFragment, Bundle arguments, Bundle savedInstanceState, String tag) {
        // Built in code, not from a layout. R.id.container is the id that loadFragment replaces
        // into and findFragmentById searches.
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.container);
        setContentView(container);

        if (savedInstanceState == null) {
            fragment = newFragment;
            if (arguments != null) {
                fragment.setArguments(arguments);
            }
            // commit runs the transaction later, so the fragment has no view yet when this
            // returns.
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, tag).commit();
        } else {
            // Found by container id, so the tag plays no part here. The cast throws if another
            // fragment class is there, and the result is null if there is none.
            fragment = (SmartControlFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    /**
     * The arguments {"system": the screen's system} of fragments that work on it.
     */
    protected Bundle systemArguments() {
        Bundle bundle = new Bundle();
        // With no system, the fragment gets "system" as null.
        bundle.putSerializable("system", system);
        return bundle;
    }

    //endregion

    //region Theme and action bar

    /**
     * The action_bar_custom view (centred R.id.action_bar_title, which subclasses set) as the
     * action bar's custom view, with the up arrow.
     */
    private void installCustomActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Themes without an action bar get no custom bar.
        if (actionBar == null) {
            return;
        }

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_custom);
        // This class handles the up arrow only when upGoesBack is set.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Applies the skin of the current system (the logged-in user's dealer skin), else the default
     * skin, else the flavor's default skin, to the bars.
     */
    public void applySkin() {
        ApplicationSkin skin = null;
        String currentSystemId = getSharedPreferences().getString("currentSystemId", null);
        UserAccount user = AuthenticationManager.getInstance().getCurrentUser();

        // The dealer skin needs both a current system and a signed-in user.
        if (currentSystemId != null && user != null) {
            skin = MBAThemeManager.getInstance().getApplicationSkin(this, user.getEmail(), currentSystemId);
        }
        if (skin == null) {
            skin = MBAThemeManager.getInstance().getDefaultSkin(this);
        }
        if (skin == null) {
            skin = FlavorAppFactory.makeFlavorApp().defaultApplicationSkin(this);
        }

        onApplicationSkinReceived(skin);
    }

    /**
     * Colours the action bar and the status bar for the system's mode: the installer-mode colour
     * while the system is in installer mode, the skin's main colour otherwise.
     */
    void applyModeColors(ActionBar actionBar, BleSystem system) {
        // If it is still null and the system is not in installer mode, nothing is coloured.
        if (applicationSkin == null) {
            applySkin();
        }

        int color;
        // Installer mode wins over the skin colour.
        if (system != null && system.isInInstallerMode()) {
            color = INSTALLER_MODE_COLOR;
        } else if (applicationSkin != null) {
            color = applicationSkin.getMainColor();
        } else {
            return;
        }

        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
            actionBar.setStackedBackgroundDrawable(new ColorDrawable(color));
        }

        // Window.setStatusBarColor exists from API 21; older versions keep their status bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }

    //endregion

    //region Accessors

    public SmartControlApplication getSmartControlApplication() {
        return (SmartControlApplication) getApplication();
    }

    /**
     * The app preferences (file named by R.string.prefs_name).
     */
    public SharedPreferences getSharedPreferences() {
        return getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor getSharedPreferencesEditor() {
        // A new editor on every call; nothing is saved until the caller applies or commits it.
        return getSharedPreferences().edit();
    }

    public SmartControlFragment getFragment() {
        return fragment;
    }

    /**
     * Remembers the dialog on screen so that it is dismissed with the activity.
     */
    public void setCurrentlyShowingDialog(AlertDialog dialog) {
        // Only one dialog is remembered; a new one replaces the reference without dismissing the
        // earlier dialog.
        this.currentlyShowingDialog = dialog;
    }

    //endregion

    //region Bluetooth

    /**
     * False when the device has no Bluetooth service or adapter, not only when Bluetooth is
     * switched off.
     */
    public boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager != null && bluetoothManager.getAdapter() != null && bluetoothManager.getAdapter().isEnabled();
    }

    /**
     * Asks the user to switch Bluetooth on; the answer comes to onActivityResult with
     * REQUEST_ENABLE_BLUETOOTH.
     */
    public void requestForBluetooth() {
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
    }

    //endregion

    //region Navigation

    /**
     * Sets the result for the calling screen: the extras keys[i] = values[i] (both may be null)
     * and the result code. The caller then finishes.
     */
    public void goBack(String[] keys, Serializable[] values, int resultCode) {
        Intent intent = new Intent();
        if (keys != null && values != null) {
            // Pairs stop at the shorter array: two keys and one value give one extra.
            for (int i = 0; i < keys.length && i < values.length; i++) {
                intent.putExtra(keys[i], values[i]);
            }
        }
        // Only sets the result; the activity stays open.
        setResult(resultCode, intent);
    }

    //endregion

    //region Module commands

    /**
     * Makes the module forget every learned remote (hand-held unit).
     */
    public void unlearnRemotes() {
        VehicleCommand command = new VehicleCommand(VehicleCommand.CommandsTypes.ERASE_HHU_ID);
        VehicleCommandManager.getInstance().pushCommand(null, command, VehicleCommandManager.CONFIG_CHARACTERISTIC_UUID);
    }

    /**
     * Makes the module forget the user ids it has registered.
     */
    public void resetUserIDs() {
        VehicleCommand command = new VehicleCommand(VehicleCommand.CommandsTypes.ERASE_USER_ID);
        VehicleCommandManager.getInstance().pushCommand(null, command, VehicleCommandManager.CONFIG_CHARACTERISTIC_UUID);
    }

    //endregion

    /**
     * Observer of VehicleCommandManager in the subclasses that register; they handle the
     * payloads themselves.
     */
    @Override
    public void update(Observable observable, Object data) {
        // Logs only; a null observable is logged as null.
        Log.d(LOG_TAG, "[update] - " + getClass().getSimpleName() + " notified by " + (observable != null ? observable.getClass().getSimpleName() : null));
    }
}
