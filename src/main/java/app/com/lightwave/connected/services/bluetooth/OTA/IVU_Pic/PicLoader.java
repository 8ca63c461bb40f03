/*
 * Drives a firmware update of a PIC over a BLE link. enterFirmwareUpdate puts the Bluetooth
 * manager into upload mode and sends a bootloader-entry frame. It then hands the hex file path to
 * a HexLoader built with this object, leaves upload mode and sends a reset frame. uartSend splits
 * outgoing bytes into 20-byte characteristic writes and waits on uartWriteSemaphore, which
 * dataBlockSent or dataBlockNotSent release. dataReceived appends incoming bytes to incomingBuffer
 * under uartReceiveLock and releases uartReadSemaphore so uartReceive can copy them out. All three
 * semaphores are first created in uartSend, so it must run before any receive.
 */
package app.com.lightwave.connected.services.bluetooth.OTA.IVU_Pic;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import app.com.lightwave.connected.models.BleRemote;
import app.com.lightwave.connected.services.bluetooth.IUploaderDelegate;
import app.com.lightwave.connected.services.bluetooth.OTA.IPicUploaderDelegate;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class PicLoader {
    private static final String TAG = PicLoader.class.getSimpleName();
    /**
     * Receives progress updates; it must be set before enterFirmwareUpdate, because
     * switchPicToBootLoader calls it without a null check.
     */
    IPicUploaderDelegate picDelegate;
    private IUploaderDelegate uploaderDelegate;
    /**
     * Starts with zero permits; each release from dataBlockSent or dataBlockNotSent lets one chunk
     * waiting in uartSend continue.
     */
    private Semaphore uartWriteSemaphore = null;
    /**
     * Counts pending notifications: dataReceived releases one permit per call and uartReceive
     * takes one per pass.
     */
    private Semaphore uartReadSemaphore = null;
    /**
     * Single-permit mutex that guards incomingBuffer and incomingDataLength between dataReceived
     * and uartReceive.
     */
    private Semaphore uartReceiveLock = null;
    /**
     * Largest payload of one characteristic write; uartSend cuts longer buffers into pieces of
     * this size.
     */
    private final int maxChunkSize = 20;
    private BluetoothGatt gatt = null;
    private BluetoothGattService gattService = null;
    private List<BluetoothGattCharacteristic> characteristics = null;
    private BluetoothGattCharacteristic commandCharacteristic = null;
    private BluetoothGattCharacteristic configCharacteristic = null;
    /**
     * Number of valid bytes at the start of incomingBuffer; dataReceived adds to it and
     * uartReceive sets it back to zero after each copy.
     */
    private int incomingDataLength = 0;
    private int receivedByteCount = 0;
    /**
     * Holds notification bytes not yet consumed; dataReceived drops any bytes beyond its 32-byte
     * capacity.
     */
    private byte[] incomingBuffer = new byte[32];
    /**
     * Set by dataBlockSent and dataBlockNotSent just before they release uartWriteSemaphore, and
     * read by uartSend right after it acquires that semaphore.
     */
    private boolean blockNotSent;

    public PicLoader() {
    }

    /**
     * Runs the whole update on the calling thread and blocks through fixed sleeps and semaphore
     * waits. Exceptions from processHex are caught, so exitPicUpload and resetBle still run after
     * a failed load. The 1000 ms pause follows the bootloader-entry frame before the hex file is
     * handled, and the 500 ms pause separates leaving upload mode from sending the reset frame.
     */
    public void enterFirmwareUpdate(String hexFilePath) {
        SmartControlBluetoothManager.getInstance().enterPicUpload();
        switchPicToBootLoader();

        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HexLoader hexLoader = new HexLoader(this);

        try {
            hexLoader.processHex(hexFilePath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SmartControlBluetoothManager.getInstance().exitPicUpload();

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        resetBle();
    }


    /**
     * Builds a 9-byte frame of up to three remote ID bytes, a three-byte command and zero padding,
     * sends it with uartSend and waits for a 9-byte reply with uartReceive. Returns false when
     * fewer bytes go out or come back. With no connected remote, the command starts at index 0 and
     * indices 6 to 8 keep their default zero.
     */
    private boolean switchPicToBootLoader() {
        Log.d(TAG, "[switchPicToBootLoader] - start ...");
        picDelegate.updateStartProgress(0.0f, "pic - enter bootloader", "--/--", "--/--");
        byte[] sendBuffer = new byte[9];
        byte[] receiveBuffer = new byte[9];

        int bufferIdx = 0;

        BleRemote remote = SmartControlBluetoothManager.getInstance().getConnectedRemote();

        if (remote != null) {
            byte[] id = remote.getRemoteId();
            // The log reads id[0] to id[2], so a remote ID shorter than three bytes throws here.
            Log.d(TAG, "remote ID in hex: " + toHexString(id[0]) + " / " +toHexString(id[1]) + " / " +toHexString(id[2]) );
            Log.d(TAG,  "remote ID: "+ Arrays.toString(id));
            for (byte b: id) {
                sendBuffer[bufferIdx] = b;
                bufferIdx++;
                if(bufferIdx == 3) {
                    // only the first 3 bytes of the remote ID are sent
                    break;
                }
            }
        }

        // After three ID bytes bufferIdx is 3, so these six writes fill indices 3 to 8 exactly.
        sendBuffer[bufferIdx++] = (byte) 0xea;
        sendBuffer[bufferIdx++] = (byte) 0xe7;
        sendBuffer[bufferIdx++] = (byte) 0xB1;
        sendBuffer[bufferIdx++] = 0;
        sendBuffer[bufferIdx++] = 0;
        sendBuffer[bufferIdx++] = 0;

        int sent = uartSend(sendBuffer, sendBuffer.length);
        if (sent == sendBuffer.length) {
            Log.d(TAG, "[switchPicToBootLoader] - [uartSend] data sent out");
        } else {
            Log.d(TAG, "[switchPicToBootLoader] - [uartSend] couldn't send out data");
            return false;
        }

        // uartReceive gives up after 20 seconds without a notification, so a silent device makes
        // this method return false.
        sent = uartReceive(receiveBuffer, receiveBuffer.length);
        if (sent == receiveBuffer.length) {
            Log.d(TAG, "[switchPicToBootLoader] - received correct size of data: " + Arrays.toString(receiveBuffer) + " size of: " + receiveBuffer.length);
        } else {
            Log.d(TAG, "[switchPicToBootLoader] - received wrong size of data");
            return false;
        }
        return true;
    }

    /**
     * public int uartSend(byte[] sendBuffer, final int sendBufferLength) "sendBuffer" is what to send. "sendBufferLength" is the number of bytes to send
     * public int uartReceive(final byte[] receiveBuffer, final int receiveBufferLength) - "receiveBuffer" is place where receive data goes. "receiveBufferLength" is number of bytes to receive. Note:
     * must return number of bytes actually receiverd
     */
    public int uartSend(byte[] sendBuffer, final int sendBufferLength) {

        // offset counts bytes whose write was confirmed. Each pass writes what remains, capped at
        // 20 bytes, so a 45-byte buffer goes out as 20, 20 and 5. The return value equals
        // sendBufferLength only when every chunk is confirmed.
        int offset = 0;
        int sendLength = 0;

        // The three semaphores are created here on the first send and kept afterwards. uartReceive
        // uses the read semaphore and the lock without null checks, and dataReceived uses the lock
        // without one.
        if (uartWriteSemaphore == null) {
            uartWriteSemaphore = new Semaphore(0);
        }

        if (uartReadSemaphore == null) {
            uartReadSemaphore = new Semaphore(0);
        }

        if (uartReceiveLock == null) {
            uartReceiveLock = new Semaphore(1);
        }

        while (offset < sendBufferLength) {
            sendLength = sendBufferLength - offset;

            if (sendLength > maxChunkSize) {
                sendLength = maxChunkSize;
            }

            try {
                // An 80 ms pause comes before every chunk, including the first, so a 45-byte
                // buffer spends at least 240 ms in sleeps.
                Thread.sleep(80);
            } catch (Exception e) {
                e.printStackTrace();
            }

            byte[] tmpBuffer = new byte[sendLength];
            System.arraycopy(sendBuffer, offset, tmpBuffer, 0, tmpBuffer.length);
            // A write that is refused brings no write callback: the bytes sent so far are returned.
            if (!writeDataToUart(tmpBuffer, sendLength)) {
                return offset;
            }

            Log.d(TAG, "-->");
            for (int i = 0; i < sendLength; i++) {
                // Logs from sendBuffer at offset, which holds the same bytes just copied into
                // tmpBuffer.
                Log.d(TAG, String.format("[uartSend] - 0x%02X ", sendBuffer[i + offset]));
            }

            Log.d(TAG, "[uartSend] - finished send\n");

            try {
                // The wait has no timeout. If neither dataBlockSent nor dataBlockNotSent releases
                // a permit, this thread blocks for good. A failed write also releases the permit.
                uartWriteSemaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // A chunk whose write failed is lost: the bytes sent before it are returned.
            if (blockNotSent) {
                return offset;
            }

            // offset advances only after a chunk is confirmed.
            offset += sendLength;
            Log.d(TAG, "[uartSend] - data sent out \n");

        }

        // Every chunk was written.
        return sendBufferLength;
    }

    /**
     * Copies the first length bytes and writes them only while the manager reports STATE_CONNECTED
     * and supplies both a command characteristic and a GATT handle. It walks every discovered
     * service whose UUID, with the last 12 characters cut off, matches a fixed prefix. It writes
     * when one of that service's characteristics has the command characteristic's UUID. Returns
     * false if nothing matched; if several matched, the result of the last write is returned.
     */
    private boolean writeDataToUart(byte[] data, int length) {

        List<BluetoothGattService> services = null;
        boolean result = false;
        byte[] sendBuffer = new byte[length];
        System.arraycopy(data, 0, sendBuffer, 0, length);

        if (SmartControlBluetoothManager.getInstance().getConnectionState() == BluetoothProfile.STATE_CONNECTED) {

            commandCharacteristic = SmartControlBluetoothManager.getInstance().getCommandCharacteristic();

            if (commandCharacteristic == null) {
                Log.d(TAG, "[writeDataToUart] - no valid command characteristic");
            } else {
                Log.d(TAG, "[writeDataToUart] - write data to uart" + Arrays.toString(sendBuffer));
                gatt = SmartControlBluetoothManager.getInstance().getBluetoothGatt();

                if (gatt != null ) {
                    result = false;
                    services = gatt.getServices();

                    for (BluetoothGattService service : services) {
                        String uuidStr = service.getUuid().toString();
                        // A UUID string is 36 characters, so this keeps the first 24: four
                        // hyphen-separated groups plus the trailing hyphen, compared against the
                        // literal below.
                        String uuidPrefix = uuidStr.substring(0, uuidStr.length() - 12);

                        if (uuidPrefix.equals("0bd51666" + "-" + "e7cb" + "-" + "469b" + "-" + "8e4d" + "-")) {
                            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {

                                if (characteristic.getUuid().toString().equals(commandCharacteristic.getUuid().toString())) {
                                    Log.d(TAG, "[writeDataToUart] - found command characteristic -- write to it");
                                    commandCharacteristic.setValue(sendBuffer);
                                    // WRITE_TYPE_DEFAULT asks for an acknowledged write, which
                                    // Android reports through onCharacteristicWrite once the peer
                                    // responds.
                                    commandCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                    result = gatt.writeCharacteristic(commandCharacteristic);
                                    if (result) {
                                        Log.d(TAG, "[writeDataToUart] - command characteristic successfully written");
                                    } else {
                                        Log.d(TAG, "[writeDataToUart] - failed to write command characteristic");
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "[writeDataToUart] - BT gatt is null");
                }
            }
        } else {
            Log.d(TAG, "[writeDataToUart] - not connected to system");
        }
        return result;
    }

    /**
     * Clears the failure flag before releasing, so uartSend, which reads blockNotSent only after
     * acquiring, sees this chunk as delivered. If uartSend has not run yet, the semaphore is null
     * and the call only logs.
     */
    public void dataBlockSent() {
        blockNotSent = false;
        Log.d(TAG, "[dataBlockSent] - data block sent");
        if (uartWriteSemaphore != null) {
            Log.d(TAG, "[dataBlockSent] - uartWriteSyncSemaphore is not null, release it");
            uartWriteSemaphore.release();
        } else {
            Log.d(TAG, "[dataBlockSent] - uartWriteSyncSemaphore is null");
        }
    }

    /**
     * Same handshake as dataBlockSent, but it sets the flag, so uartSend returns the count of
     * bytes delivered before this chunk.
     */
    public void dataBlockNotSent() {
        blockNotSent = true;
        Log.d(TAG, "[dataBlockNotSent] - data block did not sent");
        if (uartWriteSemaphore != null) {
            Log.d(TAG, "[dataBlockNotSent] - uartWriteSyncSemaphore is not null, release it");
            uartWriteSemaphore.release();
        } else {
            Log.d(TAG, "[dataBlockNotSent] - uartWriteSyncSemaphore is null");
        }
    }

    /**
     * public int uartSend(byte[] sendBuffer, final int sendBufferLength) "sendBuffer" is what to send. "sendBufferLength" is the number of bytes to send
     * public int uartReceive(final byte[] receiveBuffer, final int receiveBufferLength) - "receiveBuffer" is place where receive data goes. "receiveBufferLength" is number of bytes to receive. Note:
     * must return number of bytes actually receiverd
     */
    public int uartReceive(final byte[] receiveBuffer, final int receiveBufferLength) {

        // Collects notifications until receiveBufferLength bytes are counted or a wait times out.
        // Each pass takes one permit, then under uartReceiveLock copies the pending bytes into the
        // caller's buffer and clears incomingDataLength. For a 9-byte buffer, notifications of 5
        // and 4 bytes take the second branch and then the first, and end with a count of 9.
        int receiveDataCount = 0;

        Log.d(TAG, "[uartReceive] - incomingDataLength: " + incomingDataLength + " expectedBytes: " + receiveBufferLength);

        receivedByteCount = 0;
        receiveDataCount = 0;
        boolean hasPermits = false;

        // Each pass waits up to 20 seconds for a notification. On timeout the bytes received so far
        // are returned.
        while (receiveDataCount < receiveBufferLength) {

            try {
                hasPermits = uartReadSemaphore.tryAcquire(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.d(TAG, e.toString());
            } finally {
                if (hasPermits) {
                    Log.d(TAG, "[uartReceive] - uartReadSyncSemaphore has permits - receiveDataCount: " + receiveDataCount);
                } else {
                    Log.d(TAG, "[uartReceive] - uartReadSyncSemaphore has no permits ");
                }
            }

            if (!hasPermits) {
                break;
            }


            try {
                uartReceiveLock.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // When the pending bytes reach or pass the expected total, only the room left in
            // receiveBuffer is filled.
            if (incomingDataLength + receiveDataCount >= receiveBufferLength) {
                Log.d(TAG, "[uartReceive] - incoming data length more than expected bytes - : " + incomingDataLength + receiveDataCount + " expected bytes: " + receiveBufferLength);
                System.arraycopy(incomingBuffer, 0, receiveBuffer, receiveDataCount, receiveBufferLength - receiveDataCount);
                receiveDataCount += incomingDataLength;
            } else {
                Log.d(TAG, "[uartReceive] - incoming data length less than expected bytes - : " + incomingDataLength + receiveDataCount + " expected bytes: " + receiveBufferLength);
                System.arraycopy(incomingBuffer, 0, receiveBuffer, receiveDataCount, incomingDataLength);
                receiveDataCount += (incomingDataLength);
            }

            Log.d(TAG, "[uartReceive] - - receiveDataCount: " + receiveDataCount);
            incomingDataLength = 0;
            Log.d(TAG, "[uartReceive] - releasing uartReceiveLockSemaphore");
            uartReceiveLock.release();

        }

        // This log reads indices 0 to 7, so callers must pass a buffer of at least 8 bytes.
        Log.d(TAG, String.format("[uartReceive] - Bootloader reply: 0x%02X 0x%02X 0x%02X 0x%02X 0x%02X 0x%02X 0x%02X 0x%02X ", receiveBuffer[0], receiveBuffer[1], receiveBuffer[2], receiveBuffer[3], receiveBuffer[4], receiveBuffer[5], receiveBuffer[6], receiveBuffer[7]));
        // An 11-byte count is kept only when bytes 9 and 10 are 0x00 and 0x01; otherwise 0 is
        // returned. A 12-byte count is only logged.
        if (receiveDataCount == 11) {
            if (receiveBuffer[9] != (byte) 0X00 || receiveBuffer[10] != (byte) 0X01) {
                receiveDataCount = 0;
            }
            Log.d(TAG, String.format("[uartReceive] - BootLoader reply: 0x%02X 0x%02X 0x%02X", receiveBuffer[8], receiveBuffer[9], receiveBuffer[10]));
        } else if (receiveDataCount == 12) {
            Log.d(TAG, String.format("[uartReceive] - BootLoader reply: 0x%02X 0x%02X 0x%02X 0x%02X", receiveBuffer[8], receiveBuffer[9], receiveBuffer[10], receiveBuffer[11]));
        }

        Log.d(TAG, String.format("[uartReceive] - received %d bytes", receiveDataCount));

        try {
            // A 50 ms pause follows every receive, whether it succeeded or not, before control
            // returns.
            Thread.sleep(50);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return receiveDataCount;
    }

    /**
     * Appends a notification to incomingBuffer under uartReceiveLock, then releases one read
     * permit so a waiting uartReceive wakes. The lock is created in uartSend, so a notification
     * that arrives before the first send throws here.
     */
    public void dataReceived(byte[] data, int length) {
        Log.d(TAG, "[dataReceived] - data received from BT GATT call back " + Arrays.toString(data) + " Length: " + length);
        try {
            uartReceiveLock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Limits the copy to the given length (a negative length counts as 0), to the size of data
        // and to the space left in the 32-byte buffer. With 20 bytes pending and a 20-byte
        // notification, only 12 bytes are kept.
        int copyLength = Math.min(Math.max(length, 0), Math.min(data.length, incomingBuffer.length - incomingDataLength));
        System.arraycopy(data, 0, incomingBuffer, incomingDataLength, copyLength);
        incomingDataLength += copyLength;
        Log.d(TAG, "[dataReceived] - incomingDataLength: " + incomingDataLength);
        uartReceiveLock.release();

        if (uartReadSemaphore != null) {
            Log.d(TAG, "[dataReceived] - release semaphore");
            uartReadSemaphore.release();
        }
    }

    /**
     * Sends a 9-byte frame of up to three remote ID bytes, the value 0x0b and zero padding through
     * writeDataToConfig, and waits for no acknowledgement or reply. The write result is ignored,
     * so this method always returns true.
     */
    boolean resetBle() {
        Log.d(TAG, "[resetBle] - start");

        byte[] sendBuffer = new byte[9];
        int bufferIdx = 0;
        BleRemote remote = SmartControlBluetoothManager.getInstance().getConnectedRemote();

        if (remote != null) {
            byte[] id = remote.getRemoteId();
            Log.d(TAG, "remote ID in hex: " + toHexString(id[0]) + " / " +toHexString(id[1]) + " / " +toHexString(id[2]) );
            Log.d(TAG,  "remote ID: "+ Arrays.toString(id));
            for (byte b: id) {
                sendBuffer[bufferIdx] = b;
                bufferIdx++;
                if(bufferIdx == 3) {
                    // only the first 3 bytes of the remote ID are sent
                    break;
                }
            }
        }

        sendBuffer[bufferIdx++] = 0x0b;
        sendBuffer[bufferIdx++] = 0;
        sendBuffer[bufferIdx++] = 0;
        sendBuffer[bufferIdx++] = 0;
        sendBuffer[bufferIdx++] = 0;
        sendBuffer[bufferIdx++] = 0;

        writeDataToConfig(sendBuffer, sendBuffer.length);
        return true;
    }

    /**
     * Same connection check, service search and write as writeDataToUart, with the characteristic
     * held in configCharacteristic; only resetBle calls it.
     */
    private boolean writeDataToConfig(byte[] data, int length) {

        List<BluetoothGattService> services = null;
        boolean result = false;
        byte[] sendBuffer = new byte[length];
        System.arraycopy(data, 0, sendBuffer, 0, length);

        if (SmartControlBluetoothManager.getInstance().getConnectionState() == BluetoothProfile.STATE_CONNECTED) {

            configCharacteristic = SmartControlBluetoothManager.getInstance().getCommandCharacteristic();

            if (configCharacteristic == null) {
                Log.d(TAG, "[writeDataToConfig] - no valid config characteristic");
            } else {
                Log.d(TAG, "[writeDataToConfig] - write data to uart" + Arrays.toString(sendBuffer));
                gatt = SmartControlBluetoothManager.getInstance().getBluetoothGatt();

                if (gatt != null) {
                    result = false;
                    services = gatt.getServices();

                    for (BluetoothGattService service : services) {
                        String uuidStr = service.getUuid().toString();
                        String uuidPrefix = uuidStr.substring(0, uuidStr.length() - 12);

                        if (uuidPrefix.equals("0bd51666" + "-" + "e7cb" + "-" + "469b" + "-" + "8e4d" + "-")) {
                            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {

                                if (characteristic.getUuid().toString().equals(configCharacteristic.getUuid().toString())) {
                                    Log.d(TAG, "[writeDataToConfig] - found config characteristic -- write to it");
                                    configCharacteristic.setValue(sendBuffer);
                                    configCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                    result = gatt.writeCharacteristic(configCharacteristic);
                                    if (result) {
                                        Log.d(TAG, "[writeDataToConfig] - config characteristic successfully written");
                                    } else {
                                        Log.d(TAG, "[writeDataToConfig] - failed to write config characteristic");
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "[writeDataToConfig] - BT gatt is null");
                }
            }
        } else {
            Log.d(TAG, "[writeDataToConfig] - not connected to system");
        }
        return result;
    }

    /**
     * Java formats a byte with %x as unsigned, so (byte) 0xEA gives "ea" rather than a
     * sign-extended value.
     */
    private String toHexString(byte data) {
        return String.format("%02x", data);
    }

    public void setUploaderDelegate(IUploaderDelegate uploaderDelegate) {
        this.uploaderDelegate = uploaderDelegate;
    }

    public void setPicDelegate(IPicUploaderDelegate picDelegate) {
        this.picDelegate = picDelegate;
    }

    /**
     * Forwards a stage label with zero progress and placeholder counts, the same form
     * switchPicToBootLoader uses.
     */
    public void updateStartProgress(String stage) {
        picDelegate.updateStartProgress(0.0f, stage, "--/--", "--/--");
    }

    public void picProgressUpdate(int totalBlocks, int sentBlocks) {
        picDelegate.picProgressUpdate(totalBlocks, sentBlocks);
    }
}
