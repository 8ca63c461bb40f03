/*
 * Stand-in for the firmware-update side of the remote-start module, for Robolectric tests. It plugs
 * into StandInModule's GATT links (it does not change the module): install(module, mac) puts its
 * own connection interceptor in front of the module's one on that device, adds the OAD service to
 * every link and sees the app's writes before the module does. Answers are notifications posted to
 * the main looper, like the module's: idle it while the app works.
 *
 * USE
 *   StandInModule module = StandInModule.install(antennaMac);  module.learnRemote(remoteMac);
 *   StandInBootloader hhu = StandInBootloader.install(module, remoteMac);   // or antennaMac
 *
 * OAD (TI over-the-air download; the HHU's BLE image), service f000ffc0-0451-4000-b000-000000000000:
 *   ffc1 image identify (read/write/notify, CCCD 00002902) and ffc2 image block (write, write
 *   without response). The device runs image B (odd version) until told to switch.
 *   - ffc2, 4 bytes (image switch): the module restarts in its image A: the link drops.
 *   - ffc1, 12 bytes (image header: version LE, length LE in 4-byte words, uid 4, 2 reserved
 *     words): accepted when the header's slot (odd version = B) is not the running one; then
 *     length * 4 / 16 blocks are expected.
 *   - ffc2, 18 bytes (block: index LE, 16 bytes of image): stored at index * 16. When every block
 *     has come and the image CRC (CRC-16 0x1021 over bytes 4.., then two zero bytes, kept LE in
 *     bytes 0..1) holds, the module restarts in the new image (the link drops ~1 s later).
 * PIC bootloader (the IVU's vehicle interface), through the UART bridge of the command
 * characteristic (e7add780-...), answers in notifications of at most 20 bytes:
 *   - [user id 3] EA E7 B1 00 00 00: bootloader mode; the 9 bytes are echoed.
 *   - then frames 55 <board/cmd> ...: 10 bytes, 74 for a write (55 02 40):
 *       55 00        version -> 26 bytes, [10] minor, [11] major (VERSION_MAJOR.VERSION_MINOR)
 *       55 03 B8     erase (all words 0x3FFF) -> 11-byte ack, [9] 00 [10] 01
 *       55 02 40     64 bytes at word address [6..7] LE, from [10] -> ack
 *       55 08        sum of the 16-bit words in [2..3] LE bytes from word address [6..7] LE ->
 *                    12 bytes, the sum LE at [10..11]
 *       55 09        end: the new program runs (bootloader mode left)
 *   - [user id 3] 0B 00 ...: PIC reset, recorded.
 *   refuseWritesAfterErase(): once the erase is answered the link refuses the app's writes
 *   (writeCharacteristic returns false), so no program block reaches the bootloader.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

import app.com.lightwave.connected.utils.VehicleCommandManager;

public class StandInBootloader {

    public static final UUID OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public static final UUID IMAGE_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID IMAGE_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID COMMAND = UUID.fromString(VehicleCommandManager.COMMAND_CHARACTERISTIC_UUID);

    public static final int VERSION_MAJOR = 1;
    public static final int VERSION_MINOR = 0;
    private static final int PIC_FIRST_WORD = 0x200;
    private static final int PIC_WORDS = 0x2000;

    private final String mac;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;

    private char runningImage = 'B';
    private int expectedBlocks;
    private byte[] image;
    private boolean[] blocksReceived;
    private int imageVersion = -1;
    private int restarts;

    private boolean picBootloader;
    private final ByteArrayOutputStream uart = new ByteArrayOutputStream();
    private final int[] picMemory = new int[PIC_WORDS];
    private boolean picProgrammed;
    private boolean picReset;
    private boolean refuseWritesAfterErase;

    private StandInBootloader(String mac) {
        this.mac = mac;
        Arrays.fill(picMemory, 0x3FFF);
    }

    /** Serves the firmware updates of this device (the module's antenna or one of its remotes). */
    public static StandInBootloader install(StandInModule module, String mac) {
        StandInBootloader bootloader = new StandInBootloader(mac);
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = shadowOf(device);
        ShadowBluetoothDevice.BluetoothGattConnectionInterceptor moduleSide =
                ReflectionHelpers.getField(shadow, "bluetoothGattConnectionInterceptor");
        shadow.setGattConnectionInterceptor(newGatt -> {
            bootloader.onNewGattConnection(newGatt);
            if (moduleSide != null) {
                moduleSide.onNewGattConnection(newGatt);
            }
        });
        return bootloader;
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(OAD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic identify = new BluetoothGattCharacteristic(IMAGE_IDENTIFY,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        identify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        // IMAGE_BLOCK is marked notify, but unlike IMAGE_IDENTIFY it gets no 0x2902 descriptor,
        // which a BLE server must give every notifying characteristic; looking the descriptor up
        // here finds none.
        BluetoothGattCharacteristic block = new BluetoothGattCharacteristic(IMAGE_BLOCK,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(identify);
        service.addCharacteristic(block);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(identify);
        shadow.allowCharacteristicNotification(block);

        BluetoothGattCallback callback = shadow.getGattCallback();
        synchronized (this) {
            gatt = newGatt;
            appCallback = callback;
        }
        shadow.setGattCallback(new BootloaderSide(callback));
    }

    /* ----- OAD ----- */

    private synchronized void onImageWrite(BluetoothGatt target, UUID uuid, byte[] value) {
        if (IMAGE_BLOCK.equals(uuid) && value.length == 4) {
            runningImage = 'A';
            restart(target, 0);
        } else if (IMAGE_IDENTIFY.equals(uuid) && value.length == 12) {
            int version = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
            int words = (value[2] & 0xFF) | (value[3] & 0xFF) << 8;
            char slot = (version & 1) == 1 ? 'B' : 'A';
            if (slot != runningImage && words > 0) {
                imageVersion = version;
                expectedBlocks = words * 4 / 16;
                image = new byte[words * 4];
                blocksReceived = new boolean[expectedBlocks];
            }
        } else if (IMAGE_BLOCK.equals(uuid) && value.length == 18 && image != null) {
            int index = (value[0] & 0xFF) | (value[1] & 0xFF) << 8;
            if (index < expectedBlocks) {
                System.arraycopy(value, 2, image, index * 16, 16);
                blocksReceived[index] = true;
                if (allBlocksReceived() && crcHolds(image)) {
                    runningImage = (imageVersion & 1) == 1 ? 'B' : 'A';
                    restart(target, 1000);
                }
            }
        }
    }

    private boolean allBlocksReceived() {
        for (boolean received : blocksReceived) {
            if (!received) {
                return false;
            }
        }
        return true;
    }

    static boolean crcHolds(byte[] image) {
        int crc = 0;
        for (int i = 4; i < image.length; i++) {
            crc = crc16(crc, image[i] & 0xFF);
        }
        crc = crc16(crc16(crc, 0), 0);
        return crc == ((image[0] & 0xFF) | (image[1] & 0xFF) << 8);
    }

    private static int crc16(int crc, int value) {
        for (int bit = 0; bit < 8; bit++) {
            boolean msb = (crc & 0x8000) != 0;
            crc = (crc << 1) & 0xFFFF;
            if ((value & 0x80) != 0) {
                crc |= 1;
            }
            if (msb) {
                crc ^= 0x1021;
            }
            value = (value << 1) & 0xFF;
        }
        return crc;
    }

    /** The module restarts: the link drops (after delayMs of wall-clock time, on the main looper). */
    private void restart(BluetoothGatt target, long delayMs) {
        restarts++;
        Runnable drop = () -> ForwardingGattCallback.dropLink(target);
        if (delayMs == 0) {
            handler.post(drop);
        } else {
            new Thread(() -> {
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    return;
                }
                handler.post(drop);
            }).start();
        }
    }

    /* ----- PIC BOOTLOADER ----- */

    private synchronized void onCommandWrite(BluetoothGatt target, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (!picBootloader) {
            if (value.length == 9 && (value[3] & 0xFF) == 0xEA && (value[4] & 0xFF) == 0xE7 && (value[5] & 0xFF) == 0xB1) {
                picBootloader = true;
                uart.reset();
                reply(target, characteristic, value.clone());
            } else if (value.length == 9 && value[3] == 0x0B) {
                picReset = true;
            }
            return;
        }
        uart.write(value, 0, value.length);
        byte[] pending = uart.toByteArray();
        while (pending.length >= 10) {
            if ((pending[0] & 0xFF) != 0x55) {
                pending = Arrays.copyOfRange(pending, 1, pending.length);
                continue;
            }
            int length = pending[1] == 0x02 ? 74 : 10;
            if (pending.length < length) {
                break;
            }
            onPicFrame(target, characteristic, Arrays.copyOf(pending, length));
            pending = Arrays.copyOfRange(pending, length, pending.length);
        }
        uart.reset();
        uart.write(pending, 0, pending.length);
    }

    private void onPicFrame(BluetoothGatt target, BluetoothGattCharacteristic characteristic, byte[] frame) {
        byte[] answer;
        switch (frame[1]) {
            case 0x00:
                answer = new byte[26];
                answer[10] = VERSION_MINOR;
                answer[11] = VERSION_MAJOR;
                break;
            case 0x03:
                Arrays.fill(picMemory, 0x3FFF);
                if (refuseWritesAfterErase) {
                    shadowOf(target).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
                }
                answer = ack(frame);
                break;
            case 0x02:
                int address = (frame[6] & 0xFF) | (frame[7] & 0xFF) << 8;
                for (int i = 0; i < 32; i++) {
                    picMemory[address + i] = (frame[10 + 2 * i] & 0xFF) | (frame[11 + 2 * i] & 0xFF) << 8;
                }
                answer = ack(frame);
                break;
            case 0x08:
                int bytes = (frame[2] & 0xFF) | (frame[3] & 0xFF) << 8;
                int from = (frame[6] & 0xFF) | (frame[7] & 0xFF) << 8;
                int sum = 0;
                for (int word = from; word < from + bytes / 2; word++) {
                    sum = (sum + picMemory[word]) & 0xFFFF;
                }
                answer = new byte[12];
                answer[10] = (byte) sum;
                answer[11] = (byte) (sum >> 8);
                break;
            case 0x09:
                picBootloader = false;
                picProgrammed = true;
                return;
            default:
                return;
        }
        answer[0] = 0x55;
        answer[1] = frame[1];
        reply(target, characteristic, answer);
    }

    private static byte[] ack(byte[] frame) {
        byte[] ack = new byte[11];
        ack[2] = frame[2];
        ack[9] = 0x00;
        ack[10] = 0x01;
        return ack;
    }

    /** Notifies the bytes on the characteristic, 20 at most per notification. */
    private void reply(BluetoothGatt target, BluetoothGattCharacteristic characteristic, byte[] answer) {
        BluetoothGattCallback callback = target == gatt ? appCallback : null;
        if (callback == null) {
            return;
        }
        for (int offset = 0; offset < answer.length; offset += 20) {
            byte[] part = Arrays.copyOfRange(answer, offset, Math.min(answer.length, offset + 20));
            ForwardingGattCallback.notifyApp(handler, 0, target, callback, characteristic, part);
        }
    }

    /* ----- API ----- */

    public String getMacAddress() {
        return mac;
    }

    /** 'B' until an image switch, then the slot of the last complete image. */
    public synchronized char getRunningImage() {
        return runningImage;
    }

    /** The image the app sent (null before an accepted header). */
    public synchronized byte[] getReceivedImage() {
        return image == null ? null : image.clone();
    }

    public synchronized int getRestarts() {
        return restarts;
    }

    /** A PIC program word (word address, 0x3FFF when erased or never written). */
    public synchronized int readPicWord(int wordAddress) {
        return picMemory[wordAddress];
    }

    public synchronized boolean isPicProgrammed() {
        return picProgrammed;
    }

    public synchronized boolean wasPicReset() {
        return picReset;
    }

    public synchronized void refuseWritesAfterErase() {
        refuseWritesAfterErase = true;
    }

    /** In front of the module's side of the link: sees the writes, forwards every callback. */
    private class BootloaderSide extends ForwardingGattCallback {

        BootloaderSide(BluetoothGattCallback next) {
            super(next);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            super.onCharacteristicWrite(g, c, status);
            byte[] value = c.getValue();
            if (status != BluetoothGatt.GATT_SUCCESS || value == null) {
                return;
            }
            if (OAD_SERVICE.equals(c.getService() == null ? null : c.getService().getUuid())) {
                onImageWrite(g, c.getUuid(), value.clone());
            } else if (COMMAND.equals(c.getUuid())) {
                onCommandWrite(g, c, value.clone());
            }
        }
    }
}
