package app.com.lightwave.connected.ui.fragment;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import app.com.lightwave.connected.ui.activity.SmartControlActivity;
import app.com.lightwave.connected.utils.AlertDialogHelper;

import ca.rallador.mybrandedapplib.Activities.MBAFragment;

import jp.wasabeef.blurry.Blurry;

/**
 * Base fragment for the Connected Mobile Application.
 *
 * Provides shared helpers: activity and context access, bluetooth state, background blur
 * and tracking of the currently showing dialog.
 */

public class SmartControlFragment extends MBAFragment {

    private Context appContext;

    /**
     * --- ATTRIBUTES---------------------------------------------------------------------
     */
    private boolean blurred;
    private Runnable blurOffRunnable;
    private Runnable blurOnRunnable;

    private AlertDialog dialog;

    /**
     * --- LIFE CYCLE ---------------------------------------------------------------------
     */

    @Override
    public void onAttach(Context context) {
        // Holding the application context keeps a usable context after the fragment detaches,
        // without holding on to the activity.
        appContext = context.getApplicationContext();
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        // Dismisses the last dialog registered through setCurrentlyShowingDialog so it does not
        // outlive the fragment.
        if (dialog != null) {
            AlertDialogHelper.safeDialogDismiss(dialog);
        }

        super.onDestroy();
    }

    /**
     * Returns the activity
     *
     * @return smartControlActivity
     */
    public SmartControlActivity getSmartControlActivity() {
        return (SmartControlActivity) getActivity();
    }

    public Context getApplicationContext() {
        return appContext;
    }

    /**
     * False when the device has no Bluetooth service or adapter, not only when Bluetooth is
     * switched off.
     */
    protected boolean isBluetoothEnabled() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSmartControlActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager != null && bluetoothManager.getAdapter() != null && bluetoothManager.getAdapter().isEnabled();
    }

    /**
     * Method to blur the background of a view
     */
    protected void blurOn(ViewGroup view) {

        // The runnables are created once and capture the first view passed in; later calls with
        // another view still blur or unblur that first view.
        initBlurRunnables(view);

        // blurred changes only when the delayed runnable runs, so calls within the 50 ms window
        // pass this check and rely on the callback removal below. Already blurred, a pending
        // unblur is dropped so that this newest request stands.
        if (blurred) {
            view.removeCallbacks(blurOffRunnable);
            return;
        }

        // Removing both pending runnables makes the newest blurOn or blurOff request the only one
        // that runs.
        view.removeCallbacks(blurOnRunnable);
        view.removeCallbacks(blurOffRunnable);

        view.postDelayed(blurOnRunnable, 50);
    }

    /**
     * Method to remove blur from the background of a view
     */
    protected void blurOff(ViewGroup view) {

        initBlurRunnables(view);

        if (!blurred) {
            view.removeCallbacks(blurOnRunnable);
            return;
        }

        view.removeCallbacks(blurOnRunnable);
        view.removeCallbacks(blurOffRunnable);

        view.postDelayed(blurOffRunnable, 50);
    }


    private void runBlurOff(ViewGroup view) {
        blurOff(view);
    }

    /**
     * Defers the request to the view's message queue, for example until after layout.
     */
    protected void postBlurOff(ViewGroup view) {
        view.post(() -> runBlurOff(view));
    }


    private void runBlurOn(ViewGroup view) {
        blurOn(view);
    }

    protected void postBlurOn(ViewGroup view) {
        view.post(() -> runBlurOn(view));
    }

    private void initBlurRunnables(ViewGroup view) {
        if (blurOnRunnable == null) {
            blurOnRunnable = () -> applyBlur(view);
        }

        if (blurOffRunnable == null) {
            blurOffRunnable = () -> removeBlur(view);
        }
    }

    private void applyBlur(ViewGroup view) {
        Blurry.with(getSmartControlActivity())
                .radius(5)
                .sampling(2)
                .onto(view);
        blurred = true;
    }

    private void removeBlur(ViewGroup view) {
        Blurry.delete(view);
        blurred = false;
    }

    protected void getWidgets(View fragmentView) {

    }

    public AlertDialog getCurrentlyShowingDialog() {
        return dialog;
    }

    public void setCurrentlyShowingDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }
}
