/*
 * Runs an over-the-air firmware update screen for the Bluetooth unit connected when the fragment
 * is created. It unpacks a bundled zip of images from assets and picks a BLE image, plus a PIC hex
 * image for "IVU", by matching file names against the connected type. Pressing the update button
 * writes the BLE image at once when the device reports image 'A'; for 'B' it first switches images
 * and waits on two semaphores that didDisconnect and didConnect release. Loader callbacks reach
 * the views by starting a short thread that posts to the main-thread Handler. The flags
 * connectedAsOta, updateFinished and waitingAfterPic steer handleConnectedState after each
 * reconnection, which chains an IVU BLE update into the PIC update and ends a finished PIC upload
 * with a reset command.
 */
package app.com.lightwave.connected.ui.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleRemote;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.FlavorApp.FlavorAppFactory;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.services.bluetooth.IUploaderDelegate;
import app.com.lightwave.connected.services.bluetooth.OTA.BLE.BleLoader;
import app.com.lightwave.connected.services.bluetooth.OTA.IOnBackPressed;
import app.com.lightwave.connected.services.bluetooth.OTA.IPicUploaderDelegate;
import app.com.lightwave.connected.services.bluetooth.OTA.ISoftwareUpdate;
import app.com.lightwave.connected.services.bluetooth.OTA.IVU_Pic.PicLoader;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.utils.AlertDialogHelper;
import app.com.lightwave.connected.utils.AuthenticationManager;
import app.com.lightwave.connected.utils.UnzipFiles;
import app.com.lightwave.connected.utils.VehicleCommandManager;

import ca.rallador.mybrandedapplib.managers.MBAThemeManager;
import ca.rallador.mybrandedapplib.models.ApplicationSkin;

import java.io.File;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Serves as delegate for both loaders and for the Bluetooth manager, so connection events, upload
 * progress and PIC transfer events all arrive through the overrides below; the view changes they
 * cause go through handler or runOnUiThread.
 */
public class SoftwareUpdateFragment extends SmartControlFragment implements IUploaderDelegate, IOnBackPressed, IPicUploaderDelegate, ISoftwareUpdate {

    private static final String logTag = SoftwareUpdateFragment.class.getSimpleName();
    /**
     * Built with no looper argument, so it binds to the looper of the thread that constructs the
     * fragment; every handler.post below relies on that being the main thread.
     */
    private Handler handler = new Handler();
    private View rootView;
    private Button updateButton;
    private TextView versionTextView, lengthTextView;

    private TextView blocksTextView, bytesTextView, percentageTextView, progressDescriptionTextView, modeTextView;
    /**
     * These per-fragment loaders carry out the uploads; onCreateView also gives this delegate to
     * BleLoader.getInstance().
     */
    BleLoader bleLoader = new BleLoader();
    PicLoader picLoader = new PicLoader();
    /**
     * True while an upload is marked in progress: onGoingBack returns it, and handleConnectedState
     * ignores connection events while it is set. onStop and onDestroy clear it.
     */
    public Boolean connectedAsOta = false;
    private ProgressBar progressBar;
    /**
     * Both stay null until the first BLE update, and didConnect and didDisconnect only release
     * them when they are non-null. startBleUpdate replaces them with zero-permit semaphores, so
     * only events after the button press count.
     */
    private Semaphore connectedSemaphore, disconnectedSemaphore;
    /**
     * updateFinished is set when BLE progress reaches its last block and is read on the next
     * connection; inSoftwareUpdate must be true for handleConnectedState to act.
     */
    private boolean connected, updateFinished = false, inSoftwareUpdate = false;
    private File bleImageFile, picImageFile;
    /**
     * Image letter read from the Bluetooth manager; only 'A' and 'B' are treated as known, and any
     * other value blocks the BLE update.
     */
    private char deviceImage;
    private AlertDialog finishedDialog;
    private TableRow reconnectRow, progressRow, progressDescriptionRow, blocksRow, bytesRow;
    /**
     * Set when a PIC upload ends while the system is not connected; the next IVU connection
     * consumes it and sends the reset command.
     */
    private boolean waitingAfterPic = false;
    private BleSystem system;
    /**
     * Compared against "HHU" and "IVU" throughout; it stays null when nothing was connected at
     * creation, and then checkUpdatesAvailable returns false.
     */
    private String systemType = null;

    private BleRemote remote;

    private UnzipFiles unzipper = new UnzipFiles();
    private List<String> otaFileNames;
    private List<File> otaFiles;
    private File otaFolder;
    /**
     * tapCount and lastTapTime track the five-tap gesture on the mode label that flips testMode,
     * which picks the archive unzipOtaFiles extracts.
     */
    private int tapCount = 0;
    private long lastTapTime = 0L;
    private boolean testMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The arguments must hold a BleSystem under "system"; it is used to resolve the remote and
        // to check the connection before writing.
        system = (BleSystem) getArguments().getSerializable("system");

        // Only when the manager reports a connection are the type, remote and image letter
        // captured; otherwise connected stays false and systemType null until the view code runs.
        if (SmartControlBluetoothManager.getInstance().whatIsConnected() != null) {
            systemType = SmartControlBluetoothManager.getInstance().whatIsConnected();
            connected = true;
            inSoftwareUpdate = true;
            resolveRemote(system);
            bleLoader.getImgInfo();
            deviceImage = SmartControlBluetoothManager.getInstance().getDeviceImage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Delegates are attached again on every resume, so both loaders report to the currently
        // resumed fragment.
        bleLoader.setUploaderDelegate(this);
        picLoader.setUploaderDelegate(this);
        picLoader.setPicDelegate(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag here lets back navigation and handleConnectedState work normally for a
        // later instance.
        connectedAsOta = false;

    }

    @Override
    public void onStop() {
        super.onStop();
        connectedAsOta = false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_software_update, container, false);

        // Versions
        versionTextView = rootView.findViewById(R.id.software_version_textView);
        lengthTextView = rootView.findViewById(R.id.software_length_textView);

        //Button
        updateButton = rootView.findViewById(R.id.btnUpdate);
        // The button label is filled from systemType, which is the type name captured in onCreate.
        String updateBtnText = String.format(getString(R.string.update_txt), systemType);
        updateButton.setText(updateBtnText);

        // Progress
        blocksTextView = rootView.findViewById(R.id.software_blocks_textView);
        bytesTextView = rootView.findViewById(R.id.software_bytes_textView);
        percentageTextView = rootView.findViewById(R.id.percentage_textView);
        progressDescriptionTextView = rootView.findViewById(R.id.progressDescription_textView);
        progressBar = rootView.findViewById(R.id.software_update_progressBar);

        //Rows
        reconnectRow = rootView.findViewById(R.id.reconnectTableRow);
        progressRow = rootView.findViewById(R.id.progressTableRow);
        progressDescriptionRow = rootView.findViewById(R.id.progressDescriptionTableRow);
        blocksRow = rootView.findViewById(R.id.blocksTableView);
        bytesRow = rootView.findViewById(R.id.bytesTableRow);
        modeTextView = rootView.findViewById(R.id.software_mode_text_view);
        // The mode label gets the five-tap listener that switches between the production and test
        // archives.
        attachTouchListener(rootView.findViewById(R.id.software_mode_text_view));

        // didConnect is called in both branches, so connected becomes true either way and a
        // handleConnectedState pass is posted; with updateFinished and waitingAfterPic still
        // false, that pass at most reapplies the theme colour.
        if (connected) {
            didConnect();
            if (deviceImage == 'A' || deviceImage == 'B') {
                // A known image letter is shown in brackets, for example "[A]"; the length is
                // always shown as unknown here.
                versionTextView.setText("[" + String.valueOf(deviceImage) + "]");
            } else {
                versionTextView.setText(getResources().getString(R.string.unknown_txt));
            }
            lengthTextView.setText(getResources().getString(R.string.unknown_txt));
        } else {
            didConnect();
        }

        applyThemeColor();
        setUpdateClickListener();
        // Registering with the manager routes connection events and PIC transfer events to this
        // fragment from now on.
        SmartControlBluetoothManager.getInstance().setSoftwareUpdater(this);
        SmartControlBluetoothManager.getInstance().setPicUploader(this);
        BleLoader.getInstance().setUploaderDelegate(this);
        inSoftwareUpdate = true;

        // checkUpdatesAvailable also extracts the archive, so the file list exists only after it
        // returns true; otherwise the unavailable dialog leaves the screen when dismissed.
        if (checkUpdatesAvailable()) {
            otaFiles = unzipper.getFileList();
            findUpdateFiles();
        } else {
            showUnavailableDialog();
        }

        return rootView;
    }

    /**
     * The colour comes from the skin for the current user's email and the stored
     * "currentSystemId", or the default skin when no id is stored; a null skin falls back to the
     * flavor app's default. The isAdded check is needed because connection callbacks can call
     * this.
     */
    private void applyThemeColor() {
        /**
         * Get the applicationSkin
         */
        if (isAdded()) {
            ApplicationSkin applicationSkin;

            String systemIdentifier = getSmartControlActivity().getSharedPreferences().getString("currentSystemId", null);

            if (systemIdentifier != null) {
                applicationSkin = MBAThemeManager.getInstance().getApplicationSkin(getSmartControlActivity(), AuthenticationManager.getInstance().getCurrentUser().getEmail(), systemIdentifier);
            } else {
                applicationSkin = MBAThemeManager.getInstance().getDefaultSkin(getSmartControlActivity());
            }

            int themeColor;
            if (applicationSkin == null) {
                themeColor = FlavorAppFactory.makeFlavorApp().defaultApplicationSkin(getSmartControlActivity()).getMainColor();
            } else {
                themeColor = applicationSkin.getMainColor();
            }
            updateButton.setBackgroundColor(themeColor);
        }
    }

    /**
     * Hidden between an IVU BLE update and the PIC update, when the reconnect row is shown
     * instead.
     */
    private void setRowsVisible(boolean visible) {
        if (visible) {
            progressRow.setVisibility(View.VISIBLE);
            progressDescriptionRow.setVisibility(View.VISIBLE);
            blocksRow.setVisibility(View.VISIBLE);
            bytesRow.setVisibility(View.VISIBLE);
        } else {
            progressRow.setVisibility(View.GONE);
            progressDescriptionRow.setVisibility(View.GONE);
            blocksRow.setVisibility(View.GONE);
            bytesRow.setVisibility(View.GONE);
        }
    }

    private void setUpdateClickListener() {
        updateButton.setOnClickListener(this::onUpdateClicked);
    }

    /**
     * A BLE image takes precedence. For IVU with both images, the PIC upload is started later by
     * handleConnectedState once the device reconnects after the BLE update. When neither image was
     * found, a press does nothing.
     */
    private void onUpdateClicked(View view) {
        if (bleImageFile != null) {
            bleLoader.setBleFile(bleImageFile);
            startBleUpdate();
        } else if (picImageFile != null) {
            // The flag is set before the PIC thread starts so that connection events arriving
            // during the upload are ignored.
            connectedAsOta = true;
            runButtonStateOnUi(true, true);
            startPicUpdate();
        }
    }

    @Override
    public void didConnect() {
        Log.d(logTag, "*********** connected **********");
        connected = true;

        new Thread(this::runConnectedCheck).start();

        if (connectedSemaphore != null) {
            try {
                connectedSemaphore.release();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    private void runConnectedCheck() {
        handler.post(this::handleConnectedState);
    }

    /**
     * Acts only when no upload is marked in progress. Case one: a BLE update finished for HHU, or
     * for IVU without a PIC image, so the finished dialog is swapped for a completion alert and
     * the new image letter is shown. Case two: an IVU BLE update finished and a PIC image exists,
     * so the PIC upload starts. Case three: a PIC upload finished while disconnected, so the
     * system is reset. Cancelling the finished dialog clears updateFinished, which skips the first
     * two cases.
     */
    private void handleConnectedState() {
        if (connectedAsOta == false && inSoftwareUpdate == true) {
            applyThemeColor();

            if ((updateFinished && systemType.equals("HHU")) || (updateFinished && systemType.equals("IVU") && picImageFile == null)) {
                // finishedDialog was created by showFinishedDialog when the BLE progress reached
                // its end, and it cannot be cancelled by touch, so this dismissal is the normal
                // way it closes.
                finishedDialog.dismiss();
                updateFinished = false;
                deviceImage = SmartControlBluetoothManager.getInstance().getDeviceImage();
                versionTextView.setText("[" + String.valueOf(deviceImage) + "]");

                //connected after update
                AlertDialog alert = new AlertDialog.Builder(getSmartControlActivity())
                        .setTitle(getResources().getString(R.string.ble_update_finished_alert_title))
                        .setMessage(R.string.ble_update_completed_alert_text)
                        .setNegativeButton(getString(android.R.string.ok), null)
                        .create();
                alert.show();
            } else if (updateFinished && systemType.equals("IVU") && picImageFile != null) {
                //do pic update
                updateFinished = false;
                //hide reconnect row
                reconnectRow.setVisibility(View.GONE);
                //wait for rows to be hidden
                try {
                    // This method runs from the handler, so the sleep holds the main thread for
                    // 100 ms between hiding the reconnect row and showing the progress rows.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //show progress rows
                setRowsVisible(true);
                //start pic
                connectedAsOta = true;
                runButtonStateOnUi(true, true);
                deviceImage = SmartControlBluetoothManager.getInstance().getDeviceImage();
                versionTextView.setText("[" + String.valueOf(deviceImage) + "]");

                startPicUpdate();
            } else if (waitingAfterPic && systemType.equals("IVU")) {
                waitingAfterPic = false;
                Log.d(logTag, "[didConnect] - connected after pic finished - will reset system");
                resetSystem();
            }
        } else {
            Log.d(logTag, "connectedAsOta " + connectedAsOta + " inSoftwareUpdate " + inSoftwareUpdate);
        }
    }

    @Override
    public void didDisconnect() {
        Log.d(logTag, "*********** disconnected **********");
        connected = false;
        new Thread(this::postDisconnectedUi).start();

        if (disconnectedSemaphore != null) {
            try {
                disconnectedSemaphore.release();
                if (getSmartControlActivity().isBluetoothEnabled()) {
                    Log.d(logTag, "[didDisconnect] - init connection for remote: " + remote.getMacAddress());
                    SmartControlBluetoothManager.getInstance().initConnectionForRemote(remote);
                    SmartControlBluetoothManager.getInstance().connect();
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else {
            Log.d(logTag, "disconnectedSemaphore is null");
        }
    }

    private void postDisconnectedUi() {
        handler.post(this::disableUpdateButton);
    }

    private void disableUpdateButton() {
        updateButton.setEnabled(false);
    }

    @Override
    public Boolean connectedAsOta() {
        return connectedAsOta;
    }

    /**
     * The button is disabled first and fresh zero-permit semaphores are created before any write
     * or switch, so events from earlier updates cannot satisfy the waits. 'A' writes immediately;
     * 'B' asks the device to switch and writes after it disconnects and reconnects; any other
     * letter shows an error and re-enables the button.
     */
    private void startBleUpdate(){
        runButtonStateOnUi(true, false);
        connectedAsOta = true;
        connectedSemaphore = new Semaphore(0);
        disconnectedSemaphore = new Semaphore(0);

        if (deviceImage == 'A'){
            Log.d(logTag, "ImgVersion is A ");
            writeImage();

        } else if (deviceImage == 'B'){
            Log.d(logTag, "ImgVersion is B ");

            new Thread(this::postPreparingUi).start();
            switchImageAndWait();
        } else {
            new Thread(this::postIncorrectImageUi).start();
            // Nothing is written: the update can be tried again.
            connectedAsOta = false;
            runButtonStateOnUi(false, true);
        }
    }

    /**
     * The sleep only holds this short-lived worker thread; the text is already queued on the
     * handler.
     */
    private void postPreparingUi() {
        handler.post(this::showPreparingText);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void showPreparingText(){
        progressDescriptionTextView.setText(getResources().getString(R.string.software_update_ui_text_preparing));
    }

    private void postIncorrectImageUi() {
        handler.post(this::showIncorrectImageText);
    }

    private void showIncorrectImageText() {
        progressDescriptionTextView.setText(getResources().getString(R.string.software_update_incorrect_image));
    }

    /**
     * Called on the main thread for image 'A' and from the waiting thread for 'B'. The upload only
     * starts when the manager reports a connection to this system; otherwise the flag is cleared
     * and the button re-enabled.
     */
    private void writeImage(){
        /*----------------------------*/
        // CHECK HERE IF THERE IS A SYSTEM
        /*----------------------------*/
        if (SmartControlBluetoothManager.getInstance().isConnectedToSystem(system)){
            Log.d(logTag, "Connected and ready to write [B]");
            new Thread(this::uploadImageAsync).start();
        } else {
            Log.d(logTag, "not connected to system");
            connectedAsOta = false;
            runButtonStateOnUi(false, true);
        }
    }

    /**
     * uploadImg runs on this worker thread and is only attempted when the manager reports a
     * connection. A false result shows an error and re-enables the button; on success, completion
     * is detected by updateProgressUi when the last block is reported.
     */
    private void uploadImageAsync() {
        new Thread(this::postImageNameUi).start();
        Boolean result = false;

        if (SmartControlBluetoothManager.getInstance().whatIsConnected() != null) {
            result = bleLoader.uploadImg();
        }

        if (!result) {
            handler.post(() -> progressDescriptionTextView.setText("error uploading!"));
            // The update can be tried again, or the screen left.
            connectedAsOta = false;
            runButtonStateOnUi(false, true);
        }
    }

    private void postImageNameUi() {
        handler.post(this::showImageNameText);

    }

    private void showImageNameText() {
        // Strips the file suffix and tag, so a loader file named "IVU_BLE_OTA.bin" is shown as
        // "Image: IVU".
        String name = bleLoader.fileName().replace(".bin", "").replace("_BLE_OTA", "");
        progressDescriptionTextView.setText("Image: " + name);
    }

    /**
     * The semaphore waits run on their own thread because this is reached from the button click on
     * the main thread, and they can last up to 50 seconds.
     */
    private void switchImageAndWait(){
        Log.d(logTag, "Switching image");
        switchImage();

        new Thread(this::waitForDisconnectAndConnect).start();
    }

    /**
     * Waits up to 30 s for didDisconnect and then up to 20 s for didConnect before writing. A
     * disconnect timeout shows the failure dialog and returns without writing, but a connect
     * timeout is only logged and the write is still attempted, since writeImage checks the
     * connection itself. For example, a drop after 5 s and a reconnect 8 s later end both waits,
     * then 1 s passes before writeImage.
     */
    private void waitForDisconnectAndConnect() {
        boolean disconnected = false;
        try {
            Log.d(logTag, "disconnectedSemaphore permits: " + disconnectedSemaphore.availablePermits());
            Log.d(logTag, "*********waiting to be disconnected**********");
            // A permit released before this call, for example by a disconnect that came first,
            // makes tryAcquire return at once.
            disconnected = disconnectedSemaphore.tryAcquire(30, TimeUnit.SECONDS);

            if (disconnected) {
                Log.d(logTag, "------------------------------DisconnectedSemaphore has permits------------------------------ ");
                new Thread(this::postDisconnectingUi).start();

            } else {
                Log.d(logTag, "------------------------------DisconnectedSemaphore doesn't have permits------------------------------ ");
                new Thread(this::showDisconnectFailure).start();
                return;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.d(logTag, e.toString());
        }

        try {
            Log.d(logTag, "ConnectedSemaphore permits: " + connectedSemaphore.availablePermits());
            Log.d(logTag, "*********waiting to be connected**********");
            // This local shadows the field of the same name; only the log and status text depend
            // on it.
            boolean connected = connectedSemaphore.tryAcquire(20, TimeUnit.SECONDS);

            if (connected) {
                Log.d(logTag, "------------------------------ConnectedSemaphore has permits------------------------------");
                new Thread(this::postConnectingUi).start();
            } else {
                Log.d(logTag, "***************************ConnectedSemaphore does not have permits ****************************");
                Log.d(logTag, "***************************StackTrace ****************************");
                Log.d(logTag, Log.getStackTraceString(new Exception()));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.d(logTag, e.toString());
            // When this wait is interrupted, the branch is chosen by the earlier disconnect
            // result, since no connect result exists.
            if (disconnected) {
                Log.d(logTag, "------------------------------ConnectedSemaphore has permits------------------------------");
                new Thread(this::postConnectingUi).start();
            } else {
                Log.d(logTag, "***************************ConnectedSemaphore does not have permits ****************************");
                Log.d(logTag, "***************************StackTrace ****************************");
                Log.d(logTag, Log.getStackTraceString(new Exception()));
            }
        }

        try {
            // Pause after reconnection before the image name is shown and the write starts.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        new Thread(this::postImageNameDelayed).start();

        Log.d(logTag, "***************************write image here ****************************");
        writeImage();
    }

    private void postDisconnectingUi() {
        handler.post(this::showDisconnectingText);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void showDisconnectingText() {
        progressDescriptionTextView.setText(getResources().getString(R.string.software_update_ui_text_disconnecting));
    }

    /**
     * Runs on a worker thread; the button and alert are posted to the main thread, and clearing
     * the flag lets connection events and back navigation act again.
     */
    private void showDisconnectFailure() {
        handler.post(this::showDisconnectErrorText);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        connectedAsOta = false;

        // views and dialogs must be touched on the main thread
        handler.post(() -> {
            updateButton.setEnabled(true);

            AlertDialog alert = new AlertDialog.Builder(getSmartControlActivity())
                    .setTitle(getResources().getString(R.string.ble_update_fail_disconnect_alert_title))
                    .setMessage(getResources().getString(R.string.alert_ble_error_disconnect_message))
                    .setNegativeButton(getString(android.R.string.ok), null)
                    .create();
            alert.show();
        });
    }

    private void showDisconnectErrorText() {
        progressDescriptionTextView.setText("error disconnecting ..");
    }

    private void postConnectingUi() {
        handler.post(this::showConnectingText);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void showConnectingText() {
        progressDescriptionTextView.setText(getResources().getString(R.string.software_update_ui_text_connecting));
    }

    /**
     * Same text as postImageNameUi; the 500 ms sleep only delays the end of this worker thread.
     */
    private void postImageNameDelayed() {
        handler.post(this::showImageNameDelayed);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void showImageNameDelayed() {
        String name = bleLoader.fileName().replace(".bin", "").replace("_BLE_OTA", "");
        progressDescriptionTextView.setText("Image: " + name);
    }

    private void switchImage() {
        bleLoader.switchImg();
    }

    /**
     * enterFirmwareUpdate runs off the main thread with the path of picImageFile, which every
     * caller checks or sets beforehand.
     */
    private void startPicUpdate(){
        new Thread(this::enterPicFirmwareUpdate).start();
    }

    private void enterPicFirmwareUpdate(){
        picLoader.enterFirmwareUpdate(picImageFile.getAbsolutePath());
    }

    @Override
    public void bleProgressUpdates(float progress, String imgName, int currentBlock, int numberOfBlocks, int currentByte, int numberOfBytes) {
        Log.d(logTag, "* * * * * * * * * * * * updating the UI * * * * * * * * * * * * * ");
        new Thread(() -> postProgressUpdate(progress, imgName, currentBlock, numberOfBlocks, currentByte, numberOfBytes)).start();

    }

    private void postProgressUpdate(float progress, String imgName, int currentBlock, int numberOfBlocks, int currentByte, int numberOfBytes) {
        handler.post(() -> updateProgressUi(progress, imgName, currentBlock, numberOfBlocks, currentByte, numberOfBytes));
    }

    /**
     * The percentage is truncated, so 42.7 shows "42%", and the bar is scaled in blocks. Reaching
     * the last block or the last byte, for example 120/120 blocks, marks the BLE update finished
     * and clears the flag so the next connection is handled.
     */
    private void updateProgressUi(float progress, String imgName, int currentBlock, int numberOfBlocks, int currentByte, int numberOfBytes) {
        Log.d(logTag, "updating runnable: Progress " + progress +
                " imgName: " + imgName +
                " bock: " + currentBlock + " nBlocks: " + numberOfBlocks +
                " byte: " + currentByte + " nBytes: " + numberOfBytes);

        percentageTextView.setText(String.valueOf((int) progress) + "%");
        progressBar.setMax(numberOfBlocks);
        progressBar.setProgress(currentBlock);
        blocksTextView.setText(String.valueOf(currentBlock) + "/" + String.valueOf(numberOfBlocks));
        bytesTextView.setText(String.valueOf(currentByte) + "/" + String.valueOf(numberOfBytes));

        if (currentBlock == numberOfBlocks || currentByte == numberOfBytes) {
            updateFinished = true;
            connectedAsOta = false;
            // HHU, or IVU without a PIC image, ends here with the finished dialog; IVU with a PIC
            // image resets the progress display and shows the reconnect row, and the PIC upload
            // begins on the next connection.
            if (systemType.equals("HHU") || (systemType.equals("IVU") && picImageFile == null)) {
                showFinishedDialog(String.format(getResources().getString(R.string.ble_update_finished_alert_text), systemType), false);
            } else if (systemType.equals("IVU") && picImageFile != null) {
                updateStartProgress(0, "", "--/--", "--/--");
                percentageTextView.setText("00%");
                setRowsVisible(false);

                reconnectRow.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Does nothing when the fragment has no activity, so button changes requested after detaching
     * are dropped.
     */
    private void runButtonStateOnUi(boolean disableButton, boolean disableButtonWithTint) {
        if (getSmartControlActivity() != null) {
            getSmartControlActivity().runOnUiThread(() -> applyButtonState(disableButton, disableButtonWithTint));
        }
    }

    /**
     * Outcomes by argument: (true, any) disables the button and fades its background to alpha 150;
     * (false, true) enables it and reapplies the theme colour; (false, false) leaves it disabled
     * and faded, which is how a finished BLE update leaves it.
     */
    private void applyButtonState(boolean disableButton, boolean disableButtonWithTint) {
        updateButton.setEnabled(disableButton ? false : true);
        if (disableButton) {
            updateButton.getBackground().setAlpha(150);
        } else {
            if (disableButtonWithTint) {
                applyThemeColor();
            } else {
                updateButton.setEnabled(false);
                updateButton.getBackground().setAlpha(150);
            }
        }
    }

    @Override
    public void updateStartProgress(float value, String description, String blocksString, String bytesString) {
        if(getSmartControlActivity() != null) {
            getSmartControlActivity().runOnUiThread(() -> {
                setStartProgressUi(value, description, blocksString, bytesString);
            });
        }
    }

    private void setStartProgressUi(float value, String description, String blocksString, String bytesString) {
        progressBar.setProgress((int)value);
        progressDescriptionTextView.setText(description);
        blocksTextView.setText(blocksString);
        bytesTextView.setText(bytesString);
    }

    private void postPicProgress(int size, int received){
        handler.post(() -> updatePicProgressUi(size, received));
    }

    @Override
    public void picProgressUpdate(int size, int received) {
        new Thread(() -> postPicProgress(size, received)).start();
    }

    /**
     * Percent uses integer division, so 512 of 2048 gives 25; size must be nonzero, as a size of 0
     * throws ArithmeticException. A received value of -1 marks the end of the PIC upload, and with
     * a size of 100 or more it shows "0%", since -100 divided by such a size truncates to 0.
     */
    private void updatePicProgressUi(int size, int received) {
        progressBar.setMax(size);
        progressBar.setProgress(received);

        int progress = received*100/size;

        percentageTextView.setText(String.valueOf(progress) + "%");

        // Runs on the main thread, so both sleeps in this block pause the UI. After the upload, a
        // system still connected is reset at once; otherwise waitingAfterPic is set and a
        // reconnect is started, and handleConnectedState sends the reset when it connects.
        if (received == -1) {
            connectedAsOta = false;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            //connect after pic
            if (getSmartControlActivity().isBluetoothEnabled()) {
                int connectionState = SmartControlBluetoothManager.getInstance().getConnectionState();
                boolean connectedToSystem = SmartControlBluetoothManager.getInstance().isConnectedToSystem(system);

                if (connectionState != BluetoothProfile.STATE_DISCONNECTED && connectedToSystem) {
                    Log.d(logTag, "[connectAfterPic] - connected to system " + remote.getMacAddress() + " - will reset");
                    resetSystem();
                } else {
                    waitingAfterPic = true;

                    Log.d(logTag, "[connectAfterPic] - init connection for remote: " + remote.getMacAddress());
                    SmartControlBluetoothManager.getInstance().initConnectionForRemote(remote);
                    SmartControlBluetoothManager.getInstance().connect();
                }
            }
            //show dialog
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // With isPic true the button is re-enabled with the theme colour, unlike the BLE path.
            showFinishedDialog(getResources().getString(R.string.pic_update_finished_alert_text), true);
        }
    }

    private void resetSystem() {
        // The reset command goes through the shared command manager on the config characteristic.
        VehicleCommand command = new VehicleCommand(VehicleCommand.CommandsTypes.RESET_SYSTEM);
        // pushCommand receives a null first argument and the config characteristic, as the command
        // manager expects here.
        VehicleCommandManager.getInstance().pushCommand(null, command, VehicleCommandManager.CONFIG_CHARACTERISTIC_UUID);
    }

    /**
     * The manager's transfer events are passed straight to picLoader, which advances its PIC
     * upload from them.
     */
    @Override
    public void dataBlockSent() {
        picLoader.dataBlockSent();
    }

    @Override
    public void dataBlockNotSent() {
        picLoader.dataBlockNotSent();
    }

    @Override
    public void dataReceived(byte[] received, int size) {
        picLoader.dataReceived(received, size);
    }

    /**
     * The BLE dialog cannot be cancelled by touch and is kept in finishedDialog so that
     * handleConnectedState or its cancel button can close it. Its text and button are looked up
     * after show(), since the custom view is only inflated by then. Both dialog types then reset
     * the progress display.
     */
    private void showFinishedDialog(String alertText, boolean isPic) {
        if (!isPic) {
            finishedDialog = new AlertDialog.Builder(getSmartControlActivity())
                    .setView(R.layout.alert_ble_finished)
                    .setCancelable(false)
                    .create();
            finishedDialog.show();

            TextView finishedText = finishedDialog.findViewById(R.id.updateFinishedTextView);
            if(finishedText != null){
                finishedText.setText(alertText);
            }

            Button cancelButton = finishedDialog.findViewById(R.id.btnCancel);
            if(cancelButton != null){
                cancelButton.setOnClickListener(this::onDialogCancel);
            }

        } else {
            new AlertDialog.Builder(getSmartControlActivity())
                    .setTitle(getResources().getString(R.string.ble_update_finished_alert_title))
                    .setMessage(alertText)
                    .setNegativeButton(getString(android.R.string.ok), null)
                    .create()
                    .show();
        }

        runButtonStateOnUi(false, isPic);
        progressBar.setProgress(0);
        percentageTextView.setText("00%");
        progressDescriptionTextView.setText("");
        blocksTextView.setText("--/--");
        bytesTextView.setText("--/--");
    }

    /**
     * Clearing updateFinished also stops the next connection from showing the completion alert or
     * starting the PIC upload.
     */
    private void onDialogCancel(View view){
        updateFinished = false;
        AlertDialogHelper.safeDialogDismiss(finishedDialog);
    }

    /**
     * IVU uses the system's antenna. HHU takes the last remote marked default, because the loop
     * does not stop at the first match, or else the first remote, which throws
     * IndexOutOfBoundsException when the list is empty. Any other type leaves remote null.
     */
    private void resolveRemote(BleSystem system) {
        if(system != null && systemType != null) {
            if (systemType.equals("IVU")) {
                remote = system.getAntenna();
                Log.d(logTag, "[getWhatIsConnected] - antenna is connected: " + remote.getDeviceName());
            }
            else if (systemType.equals("HHU")) {
                for (BleRemote r : system.getBleRemotes()) {
                    if (r.isDefault()) {
                        remote = r;
                    }
                }
                if (remote == null) {
                    remote = system.getBleRemotes().get(0);
                }

                Log.d(logTag, "[getWhatIsConnected] - Remote is connected: " + remote.getDeviceName());
            }
        }
    }

    @Override
    public boolean onGoingBack() {
        return connectedAsOta;
    }

    /**
     * The images are extracted into an "LWT_OTA" folder under the app's private files directory.
     */
    private boolean prepareOtaFolder() {
        otaFolder = new File(getSmartControlActivity().getFilesDir(), "LWT_OTA");

        return unzipper.createDestinationFolder(otaFolder);
    }

    private boolean unzipOtaFiles() {
        // The && keeps extraction from running when the folder cannot be created; testMode chooses
        // the test or production archive.
        return prepareOtaFolder() && unzipper.unzipFromAssets(getSmartControlActivity(), testMode ? "ota/LWT_OTA_TEST.zip" : "ota/LWT_OTA.zip", otaFolder);
    }

    /**
     * Returns true at the first extracted name containing systemType, for example "IVU" matching
     * "IVU_BLE_OTA.bin". It returns false for a null systemType, an empty list or a failed
     * extraction.
     */
    private boolean checkUpdatesAvailable() {
        //first unzip files
        if (unzipOtaFiles()) {
            //get all file names
            otaFileNames = unzipper.getFileNames();
            //check if files contain file name to "systemType"
            if (otaFileNames.size() > 0) {
                for (String name : otaFileNames) {
                    if (systemType != null && name.contains(systemType)) {
                        Log.d(logTag, "updates are available to :" + systemType + " - " + name);

                        return true;
                    } else {
                        Log.d(logTag, "updates are not available to :" + systemType);
                    }
                }
            }
        }

        return false;
    }

    private void showUnavailableDialog() {
        //show no available updates dialog
        AlertDialog.Builder updatesAvailableAlert = new AlertDialog.Builder(getSmartControlActivity());
        updatesAvailableAlert.setTitle(R.string.alert_ota_unavailable_title);

        String updatesAvailableTxt = String.format(getString(R.string.alert_ota_unavailable_message), systemType);
        updatesAvailableAlert.setMessage(updatesAvailableTxt);
        updatesAvailableAlert.setPositiveButton(android.R.string.ok, null);

        // Any dismissal, OK included, runs the listener, so this dialog always leaves the screen.
        updatesAvailableAlert.setOnDismissListener(this::onUnavailableDismissed);
        updatesAvailableAlert.show();
    }

    /**
     * Going back returns to the vehicle details screen.
     */
    private void onUnavailableDismissed(DialogInterface dialogInterface) {
        //return to vehicle details
        getSmartControlActivity().onBackPressed();
    }

    private void findUpdateFiles() {
        // Each match is rebuilt as a path under otaFolder from the file's name. Neither image
        // field is cleared first, so a rescan after a mode toggle keeps an earlier match when the
        // new list has none of that kind.
        otaFiles = unzipper.getFileList();

        if (otaFiles.size() > 0) {
            for (File file : otaFiles) {
                // Get update for system
                if (systemType.equals("HHU")) {
                    if (file.getName().contains("HHU") && file.getName().endsWith("bin")) {
                        bleImageFile = new File(otaFolder.getAbsolutePath(), file.getName());

                        break;
                    }
                } else if (systemType.equals("IVU")) {
                    // IVU scans the whole list, so the last matching BLE image and the last "PIC"
                    // hex image win.
                    if (file.getName().contains("IVU") && file.getName().endsWith("bin")) {
                        bleImageFile = new File(otaFolder.getAbsolutePath(), file.getName());
                    } else if (file.getName().contains("PIC") && file.getName().endsWith("hex")) {
                        picImageFile = new File(otaFolder.getAbsolutePath(), file.getName());
                    }
                }
            }
        }
    }

    private void attachTouchListener(View view) {
        view.setOnTouchListener((View v, MotionEvent event) -> onModeTouch(view, v, event));
    }

    /**
     * performClick runs for every touch event. Taps are counted on ACTION_DOWN within 3 s of the
     * first tap of a series, because lastTapTime only moves when a series restarts. Taps at 0,
     * 0.5, 1, 2 and 2.8 s toggle the mode on the fifth; a tap at 3.5 s would start a new series.
     */
    private boolean onModeTouch(View view, View touchedView, MotionEvent event) {
        view.performClick();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            //get current time
            long currentTapTime = System.currentTimeMillis();

            if (lastTapTime == 0 || currentTapTime - lastTapTime > 3 * 1000) { //tap started over
                tapCount = 1;
                lastTapTime = currentTapTime;
            } else {
                tapCount++;
            }

            // The count keeps growing past 5 within the window, so a sixth quick tap does not
            // toggle back; another toggle needs a new series.
            if (tapCount == 5) { //Toggle mode
                testMode = !testMode;
                modeTextView.setText(testMode ? R.string.software_update_mode_test : R.string.software_update_mode_production);

                // The archive for the new mode is extracted and the image fields rescanned;
                // checkUpdatesAvailable is not run again here.
                if (unzipOtaFiles()) {
                    findUpdateFiles();
                }
            }

            // Consuming ACTION_DOWN makes the rest of the gesture come to this listener; other
            // actions return false.
            return true;
        }

        return false;
    }
}
