/*
 * Pushes a firmware image file to a connected Bluetooth LE device in 16-byte blocks, reporting
 * progress to an IUploaderDelegate. A caller gives it the file with setBleFile, then calls
 * uploadImg (or sharedInstance, which also parses the header). getCurrentImg reads the file's
 * header into currentImage and the static version and length fields. uploadFile rereads the file,
 * writes a 12-byte identify header to the characteristic ending ffc1, then loops over sendBlock,
 * which writes indexed packets to the characteristic ending ffc2. Each write looks up the GATT,
 * service and characteristic again through SmartControlBluetoothManager, and progress and
 * imageBuffer are shared instance state across these calls.
 */
package app.com.lightwave.connected.services.bluetooth.OTA.BLE;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Environment;
import android.util.Log;

import app.com.lightwave.connected.services.bluetooth.IUploaderDelegate;
import app.com.lightwave.connected.services.bluetooth.OTA.Conversion;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BleLoader {
    private static BleLoader instance = null;
    private BluetoothGatt gatt;
    private BluetoothGattService service;
    private List<BluetoothGattCharacteristic> characteristics;
    private BluetoothGattCharacteristic activeCharacteristic = null;
    private BluetoothGattCharacteristic dataCharacteristic = null;
    private BluetoothGattCharacteristic imgIdentifyCharacteristic = null;

    private final static String downloadsDirectory = Environment.DIRECTORY_DOWNLOADS;
    /**
     * Upper bound on the image bytes held in memory: 262144 bytes, which is 16384 blocks of 16
     * bytes, so a block index always fits in the short counter.
     */
    private final static int FIRMWARE_SIZE = 262144;
    private final byte[] imageBuffer = new byte[FIRMWARE_SIZE];
    /**
     * One block packet: a 2-byte block index followed by 16 data bytes.
     */
    private final byte[] packetBuffer = new byte[18];
    private ImageHeader currentImage = new ImageHeader();
    private ImageHeader otherImage = new ImageHeader();

    private Timer timer = null;
    private UploadProgress progress = new UploadProgress();
    private TimerTask timerTask = null;
    private String filePath;
    private boolean running = false;
    private File file;
    /**
     * Static, so getVersion and getLen return the values from the last getCurrentImg call on any
     * instance.
     */
    private static short imageVersion;
    private static int imageLength;

    public void setBleFile(File file) {
        this.file = file;
    }



    private IUploaderDelegate uploaderDelegate;
    /**
     * Total payload bytes for the running upload, set in uploadFile before the block loop and used
     * as the divisor for the percentage in sendBlock.
     */
    int totalBytes;

    public void setUploaderDelegate(IUploaderDelegate uploaderDelegate) {
        this.uploaderDelegate = uploaderDelegate;
    }

    /**
     * @return bleFile name
     */
    public String fileName() {
        return file.getName();
    }

    /**
     * Fields parsed from the first 12 bytes of the image: type, revision, version and length as
     * 16-bit pairs at offsets 0, 2, 4 and 6, then a 4-byte uid at offsets 8 to 11.
     */
    class ImageHeader {
        short type;
        short revision;
        short version;
        Character imageSlot;
        byte[] uid = new byte[4];
        int length;
        byte[] reserved = new byte[4];

        private ImageHeader() {
        }
    }

    class UploadProgress {
        /**
         * bytesSent and blockIndex only advance on a write the stack accepted, so together they
         * mark the next block to send.
         */
        int bytesSent = 0;
        short blockIndex = 0;
        int blockTotal = 0;
        int counter = 0;

        private UploadProgress() {
        }
    }

    /**
     * Null constructor
     */
    public BleLoader() {
    }

    /**
     * @param newInstance sets BleLoader instance
     */
    public static void setInstance(BleLoader newInstance) {
        instance = newInstance;
    }

    /**
     * @return the singleton instance
     */
    public static BleLoader getInstance() {
        // Created lazily on first use; setInstance(null) makes the next call build a fresh loader.
        if (instance == null)
            instance = new BleLoader();
        return instance;
    }

    /**
     * @param bluetoothGatt
     * @param activeCharacteristic
     * @param dataCharacteristic
     * @return the singleton instance
     */
    public static BleLoader sharedInstance(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic activeCharacteristic, BluetoothGattCharacteristic dataCharacteristic) {
        if (instance == null)
            instance = new BleLoader();

        // These fields are set before getCurrentImg runs, so setBleFile must already have been
        // called; with no file set, getAbsolutePath throws NullPointerException.
        instance.activeCharacteristic = activeCharacteristic;
        instance.dataCharacteristic = dataCharacteristic;
        instance.gatt = bluetoothGatt;
        instance.getCurrentImg();
        return instance;
    }

    public static short getVersion() {
        return imageVersion;
    }

    public static int getLen() {
        return imageLength;
    }
    /**
     * @return the uploader delegate
     */
    private IUploaderDelegate getUploaderDelegate() {
        return uploaderDelegate;
    }

    private void sendBlock(byte[] data) {
        final byte[] packetBuffer = new byte[18];
        // Block index in little-endian order: block 258 (0x0102) gives bytes 0x02 then 0x01.
        packetBuffer[0] = (byte)(progress.blockIndex&0xFF);
        packetBuffer[1] = (byte)((progress.blockIndex>>8)&0xFF);
        System.arraycopy(data, 0, packetBuffer, 2, 16);

        // The GATT, service and characteristic list are fetched again for every block, so the link
        // the manager currently holds is the one used.
        gatt = SmartControlBluetoothManager.getInstance().getBluetoothGatt();
        service = gatt.getService(UUID.fromString("f000ffc0-0451-4000-b000-000000000000"));
        characteristics = service.getCharacteristics();
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (characteristic != null && characteristic.getUuid().toString().equals("f000ffc2-0451-4000-b000-000000000000")) {
                characteristic.setValue(packetBuffer);
                // Write without response lets blocks go out back to back; uploadFile spaces them
                // with a 20 ms sleep.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                boolean status = gatt.writeCharacteristic(characteristic);
                if (status) {
                    // Counters move only when writeCharacteristic returns true; on false they stay
                    // put, so the next loop pass in uploadFile resends the same 16 bytes under the
                    // same index.
                    progress.bytesSent += 16;
                    progress.blockIndex++;

                    Log.d("BleLoader", "sending one block - Bytes: " + progress.bytesSent + " from total: " + Math.abs((imageLength * 4)));
                    Log.d("BleLoader", "send block No. " + progress.blockIndex + " from total: " + Math.abs(progress.blockTotal));


                    Log.d("BleLoader", "send block - Successfully write Characteristic: " + Arrays.toString(characteristic.getValue()));
                    // Integer percent: with totalBytes 65536, after 32768 bytes sent this gives
                    // 3276800 / 65536 = 50.
                    int percentsProgress = (progress.bytesSent * 100) / totalBytes;
                    if (getUploaderDelegate() != null) {
                        getUploaderDelegate().bleProgressUpdates(percentsProgress, file.getName(), progress.blockIndex, progress.blockTotal, progress.bytesSent, totalBytes);
                    } else {
                        Log.d("BleLoader", "••••••••••••••••••••••••••• software uploader delegate is null •••••••••••••••••••••••••••");
                    }
                } else {
                    Log.d("BleLoader", "send block - failed to write characteristic "+ Arrays.toString(characteristic.getValue()));
                }

            }
        }
    }

    public void switchImg() {
        // values is overwritten with currentImage.uid and only logged; the bytes actually written
        // are resultArray, a copy of data below.
        byte[] values = {4, 0, 0x10, 0x10};
        byte[] resultArray = new byte[4];
        System.arraycopy(currentImage.uid, 0, values, 0, values.length);
        Log.d("BleLoader", "value1: "+values[0]+" value2: "+values[1]+" value3: "+values[2]+" value4: "+values[3]);

        byte[] data = {4, 0, 0x10, 0x10};

        System.arraycopy(data, 0, resultArray, 0, data.length);
        Log.d("BleLoader", "value1: "+data[0]+" value2: "+data[1]+" value3: "+data[2]+" value4: "+data[3]);
        Log.d("BleLoader","data1: "+resultArray[0]+" data2: "+resultArray[1]+" data3: "+resultArray[2]+" data4: "+resultArray[3]);
        // Reuses the stored GATT when present and only asks the manager for one when none is
        // stored.
        if (gatt == null) {
            gatt = SmartControlBluetoothManager.getInstance().getBluetoothGatt();
        }
        service = gatt.getService(UUID.fromString("f000ffc0-0451-4000-b000-000000000000"));
        characteristics = service.getCharacteristics();
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (characteristic != null && characteristic.getUuid().toString().equals("f000ffc2-0451-4000-b000-000000000000")) {
                Log.d("BleLoader", "switch image - write characteristic");
                // Unlike block writes, this one uses the default write type, which waits for a
                // response from the device.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                characteristic.setValue(resultArray);
                activeCharacteristic = characteristic;
                boolean status = gatt.writeCharacteristic(characteristic);
                if (status) {
                    Log.d("BleLoader", "switch image - characteristic  written");

                } else {
                    Log.d("BleLoader", "switch image - failed to write characteristic");
                }
            }
        }
    }

    /**
     * Reads up to 262144 bytes with a single read call, then decodes the header from the start of
     * imageBuffer. Returns true after parsing and false on an IOException.
     */
    public boolean getCurrentImg() {
        InputStream fin = null;
        filePath = file.getAbsolutePath();

        try {
            if (filePath != null) {
                fin = new FileInputStream(file);
                Log.d("BleLoader", "read file: " + filePath);
                fin.read(imageBuffer, 0, imageBuffer.length);
                fin.close();
                currentImage.type = Conversion.buildUint16(imageBuffer[1], imageBuffer[0]);
                currentImage.revision = Conversion.buildUint16(imageBuffer[3], imageBuffer[2]);
                currentImage.version = Conversion.buildUint16(imageBuffer[5], imageBuffer[4]);
                imageVersion = currentImage.version;
                // Only bytes 6 and 7 feed the length, which counts 4-byte units; the upload sends
                // length * 4 bytes.
                currentImage.length = Conversion.buildUint32(imageBuffer[7], imageBuffer[6]);
                imageLength = currentImage.length;

                currentImage.imageSlot = 'B';
                // An odd version maps to slot B and an even one to slot A; for example, version 3
                // gives 'B'.
                if ((currentImage.version & 1) == 1) {
                    currentImage.imageSlot = 'B';
                } else currentImage.imageSlot = 'A';

                System.arraycopy(imageBuffer, 8, currentImage.uid, 0, 4);

                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Builds the 12-byte header the device gets before any block: version in bytes 0 to 1 and the
     * low 16 bits of length in bytes 2 to 3, both low byte first, uid in bytes 4 to 7, then fixed
     * bytes 12, 0, 15, 0. Returns the result of the last write to the characteristic ending ffc1,
     * or false if the service lists none.
     */
    private boolean sendIdentify(ImageHeader image) {
        byte[] headerBuffer = new byte[12];
        headerBuffer[0] = (byte) (image.version & 0xff);
        headerBuffer[1] = (byte) ((image.version >> 8) & 0xff);

        // Blocks are 16 bytes and length counts 4-byte units: a length of 4096 gives 16384 bytes
        // and 1024 blocks.
        int blocksToUpload = (image.length * 4) / 16;
        progress.blockTotal = blocksToUpload;
        String slot = ((image.version & 1) == 0) ? "A" : "B";
        Log.d("BleLoader", "image : " + slot);
        headerBuffer[2] = (byte) (image.length & 0xff);
        headerBuffer[3] = (byte) ((image.length >> 8) & 0xff);
        System.arraycopy(image.uid, 0, headerBuffer, 4, 4);


        headerBuffer[8] = 12;
        headerBuffer[9] = 0x00;
        headerBuffer[10] = 15;
        headerBuffer[11] = 0x00;


        boolean status = false;
        gatt = SmartControlBluetoothManager.getInstance().getBluetoothGatt();
        service = gatt.getService(UUID.fromString("f000ffc0-0451-4000-b000-000000000000"));
        characteristics = service.getCharacteristics();
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (characteristic != null && characteristic.getUuid().toString().equals("f000ffc1-0451-4000-b000-000000000000")) {
                Log.d("BleLoader", "sendIdentify: write characteristic");
                characteristic.setValue(headerBuffer);
                activeCharacteristic = characteristic;
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                status = gatt.writeCharacteristic(characteristic);
                if (status) {
                    Log.d("BleLoader", "sendIdentify - characteristic  written");
                    Log.d("BleLoader", "sendIdentify - Successfully write Characteristic: "+ Arrays.toString(characteristic.getValue()));
                } else {
                    Log.d("BleLoader", "sendIdentify - failed to write characteristic");
                }
            }
        }
        return status;
    }

    /**
     * Collects the whole stream in 1024-byte reads until read returns -1; an empty stream yields
     * an empty array.
     */
    private byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count = 0;

        while ((count = in.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Sends the identify header, waits one second, then streams 16-byte blocks until length * 4
     * bytes are sent. It returns true once they are sent, and false when the link is lost first or
     * on an IOException.
     */
    private boolean uploadFile(String filePath) {
        InputStream fin = null;
        try {
            fin = new FileInputStream(filePath);
            byte[] bytes = readStream(fin);
            Log.d("BleLoader", "*** file length: " + bytes.length + " ***");
            // Only the first 262144 bytes of a larger file are kept.
            System.arraycopy(bytes, 0, imageBuffer, 0, Math.min(bytes.length, imageBuffer.length));
            fin.close();

            // Resets progress so that each upload starts from block 0 and byte 0.
            progress.blockIndex = 0;
            progress.bytesSent = 0;
            // The header is parsed again into a new ImageHeader here, leaving currentImage as
            // getCurrentImg set it.
            ImageHeader imageHeader = new ImageHeader();
            imageHeader.type = Conversion.buildUint16(imageBuffer[1], imageBuffer[0]);
            imageHeader.revision = Conversion.buildUint16(imageBuffer[3], imageBuffer[2]);
            imageHeader.version = Conversion.buildUint16(imageBuffer[5], imageBuffer[4]);
            imageHeader.length = Conversion.buildUint32(imageBuffer[7], imageBuffer[6]);

            imageHeader.imageSlot = 'B';
            if ((currentImage.version & 1) == 1) {
                imageHeader.imageSlot = 'B';
            } else imageHeader.imageSlot = 'A';

            System.arraycopy(imageBuffer, 8, imageHeader.uid, 0, 4);

            // The result of the identify write is not checked here; the upload proceeds and the
            // one-second sleep gives the device time to handle the header.
            sendIdentify(imageHeader);
            try {
                // These sleeps block the calling thread for at least one second plus 20 ms per
                // block sent.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            int blocksToUpload = (imageHeader.length * 4) / 16;
            progress.blockTotal = blocksToUpload;

            // A length of 0 makes this 0, so the loop below does not run and the method returns
            // true without sending blocks.
            int totalBytesToSend = Math.abs(imageHeader.length * 4);
            totalBytes = totalBytesToSend;

            // The loop exits once bytesSent reaches the target, or with false as soon as the
            // manager reports a state other than connected.
            while (progress.bytesSent < totalBytesToSend) {
                // The connection state is checked before every block, so a dropped link ends the
                // upload with false at the next pass.
                if (SmartControlBluetoothManager.getInstance().getConnectionState() == BluetoothGatt.STATE_CONNECTED){
                    byte[] dataBuffer = new byte[16];

                    // Reads from offset bytesSent, so a block whose write failed is taken again
                    // from the same place.
                    System.arraycopy(imageBuffer, progress.bytesSent, dataBuffer, 0, dataBuffer.length);
                    sendBlock(dataBuffer);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.d("BleLoader", "upload failed");
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Succeeds only when the header parse and the full block upload both succeed, both using the
     * path of the file given to setBleFile.
     */
    public boolean uploadImg() {
        if (getCurrentImg()) {
            if (filePath != null && uploadFile(filePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the device for its image identity by writing the single byte 1, with the default write
     * type, to the characteristic in the fixed service whose UUID matches the one the manager
     * reports; if the manager reports none, it only logs.
     */
    public void getImgInfo(){
        imgIdentifyCharacteristic = SmartControlBluetoothManager.getInstance().getImgIdentifyCharacteristic();
        if (imgIdentifyCharacteristic != null) {
            Log.d("BleLoader","[getImgInfo]: image characteristic UUID: "+ imgIdentifyCharacteristic.getUuid());
            Log.d("BleLoader","[getImgInfo]: image characteristic value: "+ Arrays.toString(imgIdentifyCharacteristic.getValue()));

            // =============== write to get image identify data ================
            byte[] data = {1};
            Log.d("BleLoader","[getImgInfo]: write : "+Arrays.toString(data));

            gatt = SmartControlBluetoothManager.getInstance().getBluetoothGatt();
            service = gatt.getService(UUID.fromString("f000ffc0-0451-4000-b000-000000000000"));
            characteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                if (characteristic != null && characteristic.getUuid().toString().equals(imgIdentifyCharacteristic.getUuid().toString())) {
                    Log.d("BleLoader", "[getImgInfo]: write characteristic");
                    characteristic.setValue(data);
                    activeCharacteristic = characteristic;
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    boolean status = gatt.writeCharacteristic(characteristic);
                    if (status) {
                        Log.d("BleLoader", "[getImgInfo] - characteristic  written");
                        Log.d("BleLoader", "[getImgInfo] - Successfully write Characteristic: "+ Arrays.toString(characteristic.getValue()));
                    } else {
                        Log.d("BleLoader", "[getImgInfo] - failed to write characteristic");
                    }
                }
            }
        } else {
            Log.d("BleLoader","[getImgInfo]: image characteristic is null");
        }
    }
    /**
     * Requires activeCharacteristic to be set by sharedInstance or by an earlier write in
     * switchImg, sendIdentify or getImgInfo; if it is null, this throws NullPointerException. It
     * sets only the local value of otherImage.uid and sends nothing.
     */
    public void imgInfoArrived(){
        activeCharacteristic.setValue(otherImage.uid);
        Log.d("BleLoader","ver: "+otherImage.version);
        Log.d("BleLoader","len:" +otherImage.length);
        Log.d("BleLoader","uid[0]:" +otherImage.uid[0]);
        Log.d("BleLoader","uid[1]:" +otherImage.uid[1]);
        Log.d("BleLoader","uid[2]:" +otherImage.uid[2]);
        Log.d("BleLoader","uid[3]:" +otherImage.uid[3]);
    }
}
