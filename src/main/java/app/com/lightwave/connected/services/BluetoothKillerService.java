/*
 * When the app's task is removed, this started service first checks shared preferences for a
 * pending "changingProtocol" flag. If the flag is set, it queues a SET_PROTOCOL command and clears
 * the flag. It then closes the shared SmartControlBluetoothManager under the condition given below
 * and stops itself.
 */
package app.com.lightwave.connected.services;

import android.app.Service;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.BleRemote;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.models.VehicleCommand;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.utils.VehicleCommandManager;

public class BluetoothKillerService extends Service {


    public BluetoothKillerService() {};

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        SharedPreferences preferences = getSharedPreferences(this.getResources().getString(R.string.prefs_name), MODE_PRIVATE);
        boolean changingProtocolFlag = preferences.getBoolean("changingProtocol", false);
        // The flag is removed only after the command is queued, so the SET_PROTOCOL command is
        // sent once per pending protocol change.
        if (changingProtocolFlag) {
            // The protocol frame is prepared before the command that uses it is created and
            // pushed; both calls pass null where a context-like argument is expected.
            VehicleCommandManager.getInstance().initProtocolFrame(null);
            VehicleCommand command = new VehicleCommand(VehicleCommand.CommandsTypes.SET_PROTOCOL);
            VehicleCommandManager.getInstance().pushCommand(null, command, VehicleCommandManager.COMMAND_CHARACTERISTIC_UUID);
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove("changingProtocol");
            editor.apply();
        }
        SmartControlBluetoothManager manager = SmartControlBluetoothManager.getInstance();
        BleRemote remote = manager.getCurrentRemote();
        BleSystem system = manager.getCurrentSystem();
        // Closes while connecting, or when the current remote and system share a MAC
        // address; otherwise the link is left open.
        if (manager.getConnectionState() == BluetoothProfile.STATE_CONNECTING || (remote != null && system != null && remote.getMacAddress().equals(system.getMacAddress()))) {
            manager.close();
        }
        // The service stops itself whether or not the Bluetooth link was closed.
        stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service; it only runs when started.
        return null;
    }

}
