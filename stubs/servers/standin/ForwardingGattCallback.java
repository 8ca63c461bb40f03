/*
 * A stand-in's side of a GATT link (StandInModule, StandInBootloader): put in front of the app's
 * callback on a Robolectric GATT client, it forwards every callback to the next one; a stand-in
 * overrides the callbacks it acts on. notifyApp posts a notification of the device to the app.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Callbacks not overridden here (onReliableWriteCompleted, onPhyUpdate, onPhyRead,
 * onServiceChanged) keep BluetoothGattCallback's empty bodies, so the next callback never receives
 * them.
 */
class ForwardingGattCallback extends BluetoothGattCallback {
    private final BluetoothGattCallback next;

    ForwardingGattCallback(BluetoothGattCallback next) {
        this.next = next;
    }

    /** Notifies the value on the characteristic after delayMs, while the link is still up. */
    static void notifyApp(Handler handler, long delayMs, BluetoothGatt target, BluetoothGattCallback callback,
            BluetoothGattCharacteristic characteristic, byte[] value) {
        handler.postDelayed(() -> {
            ShadowBluetoothGatt shadow = shadowOf(target);
            if (shadow.isConnected() && !shadow.isClosed()) {
                characteristic.setValue(value);
                callback.onCharacteristicChanged(target, characteristic, value);
            }
        }, delayMs);
    }

    /** The device drops the link (it restarts), when the link is still up. */
    static void dropLink(BluetoothGatt target) {
        ShadowBluetoothGatt shadow = shadowOf(target);
        if (shadow.isConnected() && !shadow.isClosed()) {
            shadow.notifyDisconnection(target.getDevice().getAddress());
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        next.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        next.onServicesDiscovered(g, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
        next.onCharacteristicRead(g, c, value, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        next.onCharacteristicRead(g, c, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        next.onCharacteristicWrite(g, c, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
        next.onCharacteristicChanged(g, c, value);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
        next.onCharacteristicChanged(g, c);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        next.onDescriptorWrite(g, d, status);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
        next.onDescriptorRead(g, d, status, value);
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        next.onMtuChanged(g, mtu, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
        next.onReadRemoteRssi(g, rssi, status);
    }
}
