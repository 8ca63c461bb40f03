/*
 * Sends OAD images straight through BleLoader, with no screen involved, to a StandInBootloader
 * that answers for the remote. setUp connects the Bluetooth manager to a system holding that
 * remote and waits for the connection. startUpload writes a built image to a temporary file and
 * runs uploadImg on its own thread inside a FutureTask, so the test thread can wait on the task
 * and on the bootloader's state. The tests then check what the bootloader received and what
 * uploadImg returned.
 */
package app.com.lightwave.connected;

import static app.com.lightwave.connected.UserSession.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import app.com.lightwave.connected.models.BleRemote;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.bluetooth.OTA.BLE.BleLoader;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import standin.StandInBootloader;
import standin.StandInModule;
import standin.StandInServer;

/**
 * The OAD rules BleLoader rests on: the identify header carries the image's version and length
 * (in 4-byte words) from the file's header, the device takes only an image for its other slot, and
 * blocks are numbered from 0, low byte first, past 255.
 */
@RunWith(RobolectricTestRunner.class)
public class OadImageRulesTest {

    private static final String ANTENNA = "C0:FF:EE:00:30:01";
    private static final String REMOTE = "C0:FF:EE:00:30:02";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    private StandInBootloader hhu;

    @Before
    public void setUp() throws Exception {
        server = UserSession.freshSession();
        // The module is installed directly and learns the remote, so the bootloader can sit on the
        // remote's address.
        StandInModule module = StandInModule.install(ANTENNA);
        module.learnRemote(REMOTE);
        hhu = StandInBootloader.install(module, REMOTE);
        UserSession.logIn(server);
        BleSystem system = new BleSystem(ANTENNA);
        system.addBleRemote(new BleRemote(REMOTE));
        SmartControlBluetoothManager.getInstance().initConnectionForSystem(system);
        // The connection is made through the manager with no screen, and the wait ends once the
        // manager reports a current remote.
        SmartControlBluetoothManager.getInstance().connect();
        waitFor(() -> SmartControlBluetoothManager.getInstance().getCurrentRemote() != null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void imageForTheOtherSlotGoesOutBlockByBlockPastBlock255() throws Exception {
        // 260 blocks of 16 bytes make 4160 bytes, so block numbers run past 255 and need both
        // bytes of the block index.
        byte[] image = image(2, 260);

        upload(image);

        assertArrayEquals(image, hhu.getReceivedImage());
    }

    @Test
    public void imageForTheRunningSlotIsRefused() throws Exception {
        // Version 3 is odd, which makes this an image for slot B; the bootloader refuses it, so no
        // image is received.
        upload(image(3, 4));

        assertNull(hhu.getReceivedImage());
    }

    @Test
    public void aLinkLostDuringTheUploadEndsItAsFailed() throws Exception {
        FutureTask<Boolean> upload = startUpload(image(2, 4));
        // The header is taken; the link drops before the first block.
        waitFor(() -> hhu.getReceivedImage() != null);
        // The disconnection is reported for the remote's address on the manager's GATT, as when
        // the link drops.
        shadowOf(SmartControlBluetoothManager.getInstance().getBluetoothGatt()).notifyDisconnection(REMOTE);

        waitFor(upload::isDone);
        // The loader must notice the lost link and return false, and waitFor returns once the task
        // is done.
        assertFalse(upload.get());
    }

    /** An image file: version (even = slot A), length in words, uid, then counting bytes. */
    private static byte[] image(int version, int blocks) {
        // Each block is 16 bytes, and the i*7 fill wraps at 256, so neighbouring blocks differ and
        // a misplaced block shows up in the comparison.
        byte[] image = new byte[blocks * 16];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        int words = image.length / 4;
        // The version and the word count are written little endian at bytes 4 to 7; for image(2,
        // 260) that gives 02 00, then 1040 words as 10 04.
        image[4] = (byte) version;
        image[5] = (byte) (version >> 8);
        image[6] = (byte) words;
        image[7] = (byte) (words >> 8);
        return image;
    }

    private void upload(byte[] image) throws Exception {
        FutureTask<Boolean> upload = startUpload(image);
        waitFor(upload::isDone);
        assertTrue(upload.get());
    }

    private FutureTask<Boolean> startUpload(byte[] image) throws Exception {
        // TemporaryFolder.newFile fails if the name already exists, so each test can start only
        // one upload.
        File file = folder.newFile("LWT_HHU_TEST_BLE_OTA.bin");
        Files.write(file.toPath(), image);
        BleLoader loader = new BleLoader();
        loader.setBleFile(file);
        FutureTask<Boolean> upload = new FutureTask<>(loader::uploadImg);
        new Thread(upload).start();
        return upload;
    }
}
