/*
 * Adds a device by scanning a QR code with the camera. Once camera permission is granted, the
 * scanner layout is set up and each code read is parsed into a Bluetooth address. A new system
 * built from that address is stored through the shared systems list manager. Decoding is switched
 * off on each read and only switched back on by a dialog's OK button, so one scan gives one
 * outcome. Success opens the systems list on the new system and closes this screen, and Cancel in
 * any error dialog leaves through back.
 */
package app.com.lightwave.connected.ui.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;
import app.com.lightwave.connected.utils.AlertDialogHelper;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

public class AddDeviceActivity extends SmartControlActivity implements QRCodeReaderView.OnQRCodeReadListener{

    /**
     * Null until permission is granted and setupQrCodeReader runs, which is why the lifecycle and
     * torch methods check it.
     */
    private QRCodeReaderView qrCodeReaderView;
    /**
     * Written by isValidQrCode while it parses, and read by onQRCodeRead only after that check
     * passes.
     */
    private String macAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Before Android 6.0 camera permission is granted at install, so only newer versions ask
        // at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                requestCameraPermission();
            }
        }
        // When permission is still missing this check fails and setup waits for
        // onRequestPermissionsResult, which sets the same layout. Until then the activity has no
        // content view.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            setContentView(R.layout.activity_qr_code_reader);
            setupQrCodeReader();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        if(qrCodeReaderView != null) {
            qrCodeReaderView.startCamera();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        if(qrCodeReaderView != null) {
            qrCodeReaderView.stopCamera();
        }
    }

    private void setupQrCodeReader() {
        qrCodeReaderView = findViewById(R.id.qr_code_reader_view);
        qrCodeReaderView.setOnQRCodeReadListener(this);
        qrCodeReaderView.setQRDecodingEnabled(true);
        // Autofocus is retriggered every 2000 ms.
        qrCodeReaderView.setAutofocusInterval(2000L);
        qrCodeReaderView.setBackCamera();

        CheckBox flashLightCheckbox = findViewById(R.id.flashlight_checkbox);
        // The checkbox state drives the torch directly: on when checked, off when unchecked.
        flashLightCheckbox.setOnCheckedChangeListener(this::toggleTorch);
    }

    private void toggleTorch(CompoundButton buttonView, boolean isChecked) {
        if(qrCodeReaderView != null) {
            qrCodeReaderView.setTorchEnabled(isChecked);
        }
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // Switched off first so that later frames of the same code fire no more reads while a
        // dialog or the next screen is showing.
        qrCodeReaderView.setQRDecodingEnabled(false);
        if (!isValidQrCode(text)) {
            showInvalidQrDialog();
        } else {
            BleSystem system = new BleSystem(macAddress);
            // 0: system already stored, -1: system could not be added
            int result = SystemsListManager.getInstance().addSystem(this, system);
            if (result == 0) {
                showAlreadyStoredDialog();
            } else if (result == -1) {
                showAddFailedDialog();
            } else {
                // The system and the openSystem flag go to the list screen. finish() removes the
                // scanner so back does not return to it.
                Intent intent = new Intent(this, SystemsListActivity.class);
                intent.putExtra("system",system);
                intent.putExtra("openSystem",true);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Accepts text containing the model prefix followed by six dash-separated parts. For example,
     * "<prefix>-01-23-45-67-89-AB" gives "01-23-45-67-89-AB", which has six parts. That becomes
     * "01:23:45:67:89:AB" and passes the platform's address check, which expects uppercase hex
     * pairs joined by colons. The whole text is uppercased first, so lowercase codes also pass.
     */
    private boolean isValidQrCode(String qrCode) {
        qrCode = qrCode.toUpperCase();
        if (qrCode.contains("BLX2200-IVU")) {
            String[] mac;
            mac = qrCode.split("BLX2200-IVU-");
            // There are fewer than two parts when the prefix ends the text, because split drops
            // trailing empty strings. Any text before the prefix is ignored.
            if (mac.length < 2) {
                return false;
            } else {
                // Only the text after the first prefix is used. Anything with extra dashes, such
                // as a suffix, gives more than six parts and is rejected.
                String macCandidate = mac[1];
                mac = macCandidate.split("-");
                if (mac.length != 6) {
                    return false;
                } else {
                    // The field is assigned here as part of validation, before the address check
                    // runs.
                    macAddress = macCandidate.replace("-",":");
                    macAddress = macAddress.toUpperCase();
                    return BluetoothAdapter.checkBluetoothAddress(macAddress);
                }
            }
        } else return false;
    }

 // ==========================================================
 // Permissions related methods
 // ==========================================================

    private void requestCameraPermission() {
        // Request code 1 must match the check in onRequestPermissionsResult.
        final String permission = Manifest.permission.CAMERA;

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
        } else {
            // Request the permission. The callback method gets the
            // result of the request.
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.CAMERA }, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Make sure it's our original CAMERA request
        if (requestCode == 1) {
            // An empty grant array, which the platform passes when the request is interrupted, or
            // a denial leaves the activity without the scanner layout.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setContentView(R.layout.activity_qr_code_reader);
                setupQrCodeReader();
            }
        }
    }

 // ==========================================================
 // End of permissions related methods
 // ==========================================================

    private void showAlreadyStoredDialog() {
        // OK turns decoding back on so the user can scan again, and Cancel leaves through
        // onBackPressed. The other two dialogs follow the same pattern with different texts.
        AlertDialog alertDialog =
                new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert)
                .setTitle(R.string.error_add_system_already_stored_title)
                .setMessage(R.string.error_add_system_already_stored_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    AlertDialogHelper.safeDialogDismiss(dialog);
                    qrCodeReaderView.setQRDecodingEnabled(true); })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    AlertDialogHelper.safeDialogDismiss(dialog);
                    onBackPressed(); })
                .create();

        setCurrentlyShowingDialog(alertDialog);

        alertDialog.show();
    }

    private void showAddFailedDialog() {
        AlertDialog alertDialog =
                new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert)
                        .setTitle(R.string.error_add_system_fail_title)
                        .setMessage(R.string.error_add_device_fail_message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            AlertDialogHelper.safeDialogDismiss(dialog);
                            qrCodeReaderView.setQRDecodingEnabled(true); })
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                            AlertDialogHelper.safeDialogDismiss(dialog);
                            onBackPressed(); })
                        .create();

        setCurrentlyShowingDialog(alertDialog);

        alertDialog.show();
    }

    private void showInvalidQrDialog() {
        AlertDialog alertDialog =
                new AlertDialog.Builder(this, R.style.Theme_AppCompat_Dialog_Alert)
                        .setTitle(R.string.error_add_device_qr_code_invalid_title)
                        .setMessage(R.string.error_add_device_qr_code_invalid_message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            AlertDialogHelper.safeDialogDismiss(dialog);
                            qrCodeReaderView.setQRDecodingEnabled(true); })
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                            AlertDialogHelper.safeDialogDismiss(dialog);
                            onBackPressed(); })
                        .create();

        setCurrentlyShowingDialog(alertDialog);

        alertDialog.show();
   }
}
