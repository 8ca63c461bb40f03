/*
 * Feeds small Intel HEX images to HexLoader and checks every frame it sends to an in-process
 * bootloader. HexLoader sends through uartSend, reads each answer through uartReceive and reports
 * through updateStartProgress and picProgressUpdate, so the Bootloader subclass's lists record the
 * whole exchange in order. Reply bytes 10 and 11 set the bootloader version that HexLoader sees:
 * 0.8 ends the upload with repeated end frames, and 1.0 gets a checksum frame whose answer decides
 * success. A reply of zero bytes refuses a frame.
 */
package app.com.lightwave.connected.services.bluetooth.OTA.IVU_Pic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the PIC update rests on: Intel HEX records become 64-byte blocks at word addresses,
 * gaps are filled with erased words, the record at 14848 and above ends the image, and the
 * bootloader's answers (version, acks, checksum) decide how the upload goes on or stops.
 */
@RunWith(RobolectricTestRunner.class)
public class HexLoaderTest {

    /**
     * Record addresses are bytes, twice the word address: 0x0400 gives word 0x200, 0x0408 gives
     * 0x204 and 0x0440 gives 0x220. A 64-byte block holds 32 words, so 0x220 starts the second
     * block.
     */
    private static final String HEX = ":020000040000FA\n"
            + ":040400000123456728\n"      // words 0x200-0x201
            + ":02040800ABCD7A\n"          // word 0x204: words 0x202-0x203 stay erased
            + ":02044000EF01CA\n"          // word 0x220: the next block
            + ":043A00000134023457\n"      // version words at byte 14848: the end
            + ":00000001FF\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** PicLoader with the bootloader answering in-process: records frames, progress and stages. */
    static class Bootloader extends PicLoader {
        /**
         * Each frame is copied at its sent length, so a recorded frame keeps the bytes as sent
         * even if the buffer is reused.
         */
        final List<byte[]> frames = new ArrayList<>();
        final List<String> stages = new ArrayList<>();
        final List<Integer> progress = new ArrayList<>();
        /**
         * These are written into bytes 11 and 10 of every reply.
         */
        int major;
        int minor;
        /**
         * This is the index of the sent frame whose reply comes back empty; the default -1 matches
         * no frame.
         */
        int nakAtFrame = -1;

        @Override
        public int uartSend(byte[] sendBuffer, int sendBufferLength) {
            frames.add(Arrays.copyOf(sendBuffer, sendBufferLength));
            return sendBufferLength;
        }

        @Override
        public int uartReceive(byte[] receiveBuffer, int receiveBufferLength) {
            // frames.size() - 1 is the index of the frame just sent, so with nakAtFrame 2 the
            // reply to the third frame, the first block, has 0 bytes.
            if (frames.size() - 1 == nakAtFrame) {
                return 0;
            }
            // The version goes into every reply whatever frame it answers; the other bytes stay as
            // the loader passed them.
            receiveBuffer[10] = (byte) minor;
            receiveBuffer[11] = (byte) major;
            return receiveBufferLength;
        }

        @Override
        public void updateStartProgress(String stage) {
            stages.add(stage);
        }

        @Override
        public void picProgressUpdate(int size, int written) {
            progress.add(written);
        }
    }

    private int process(Bootloader bootloader) throws Exception {
        return process(bootloader, HEX);
    }

    private int process(Bootloader bootloader, String image) throws Exception {
        // The file name is fixed, and newFile throws if the file already exists, so each test can
        // process only one image.
        File hex = folder.newFile("LWT_IVU_PIC_OTA_2_5.hex");
        Files.write(hex.toPath(), image.getBytes(StandardCharsets.US_ASCII));
        // processHex gives 0 for a finished upload and -1 for one that stops.
        return new HexLoader(bootloader).processHex(hex.getAbsolutePath());
    }

    @Test
    public void recordsBecomePaddedBlocksAtWordAddressesAndAnOldBootloaderGetsTheEndFrames() throws Exception {
        Bootloader bootloader = new Bootloader();
        // With major left at 0, the bootloader answers as version 0.8.
        bootloader.minor = 8;

        assertEquals(0, process(bootloader));

        // Seven frames: two opening frames, two blocks and three end frames.
        assertEquals(7, bootloader.frames.size());
        assertArrayEquals(new byte[]{0x55, 0, 0, 0, 0, 0, 0, 0, 0, 0}, bootloader.frames.get(0));
        assertArrayEquals(new byte[]{0x55, 0x03, (byte) 0xB8, 0, 0x55, (byte) 0xAA, 0, 0x01, 0, 0}, bootloader.frames.get(1));
        byte[] first = bootloader.frames.get(2);
        // 74 bytes is a 10-byte header followed by a 64-byte block.
        assertEquals(74, first.length);
        // Bytes 6 and 7 hold the word address low byte first: 0x00, 0x02 is word 0x200.
        assertArrayEquals(new byte[]{0x55, 0x02, 0x40, 0, 0x55, (byte) 0xAA, 0x00, 0x02, 0, 0}, Arrays.copyOf(first, 10));
        // Record data keeps its file order, and the missing words 0x202 and 0x203 are filled with
        // the erased word 0x3FFF, sent low byte first as 0xFF, 0x3F.
        assertArrayEquals(new byte[]{0x01, 0x23, 0x45, 0x67, (byte) 0xFF, 0x3F, (byte) 0xFF, 0x3F, (byte) 0xAB, (byte) 0xCD,
                (byte) 0xFF, 0x3F}, Arrays.copyOfRange(first, 10, 22));
        // The block's last byte is the high byte of a filler word.
        assertEquals(0x3F, first[73]);
        byte[] second = bootloader.frames.get(3);
        // This is word 0x220, the start of the next 32-word block.
        assertArrayEquals(new byte[]{0x20, 0x02}, Arrays.copyOfRange(second, 6, 8));
        assertArrayEquals(new byte[]{(byte) 0xEF, 0x01, (byte) 0xFF, 0x3F}, Arrays.copyOfRange(second, 10, 14));
        // Bootloader 0.8 has no checksum: the old end frame goes out three times.
        for (int i = 4; i < 7; i++) {
            assertArrayEquals(new byte[]{0x55, 0x08, 0, 0x2E, 0, 0, 0, 0x01, 0, 0}, bootloader.frames.get(i));
        }
        // One entry is recorded per block sent, then -1 once the end frames are done.
        assertEquals(Arrays.asList(1, 2, -1), bootloader.progress);
        assertTrue(bootloader.stages.contains("pic image: 2.5"));
    }

    @Test
    public void aChecksumOtherThanTheImagesStopsTheUpload() throws Exception {
        Bootloader bootloader = new Bootloader();
        // Major 1 makes the bootloader version 1.0, so a checksum frame replaces the end frames.
        bootloader.major = 1;

        assertEquals(-1, process(bootloader));

        // Sum of 7552 bytes from word 0x200, answered with another sum.
        assertArrayEquals(new byte[]{0x55, 0x08, (byte) 0x80, 0x1D, 0, 0, 0x00, 0x02, 0, 0},
                bootloader.frames.get(bootloader.frames.size() - 1));
        assertEquals("CRC error!", bootloader.stages.get(bootloader.stages.size() - 1));
        // Both blocks were accepted before the checksum answer stopped the upload, so no final -1
        // is recorded.
        assertEquals(Arrays.asList(1, 2), bootloader.progress);
    }

    @Test
    public void aRefusedBlockStopsTheUpload() throws Exception {
        Bootloader bootloader = new Bootloader();
        bootloader.major = 1;
        // The first block is refused.
        bootloader.nakAtFrame = 2;

        assertEquals(-1, process(bootloader));

        // Nothing is sent after the refused block.
        assertEquals(3, bootloader.frames.size());
        assertEquals("upload error!", bootloader.stages.get(bootloader.stages.size() - 1));
        assertTrue(bootloader.progress.isEmpty());
    }

    @Test
    public void aBlockAfterASkippedOneStartsAtItsRecordAndAnUpperAddressEndsTheImage() throws Exception {
        Bootloader bootloader = new Bootloader();
        bootloader.minor = 8;

        assertEquals(0, process(bootloader, ":020000040000FA\n"
                + ":10040000002A01340234033404340534063407343A\n"   // words 0x200-0x207
                + ":040480001234567864\n"       // word 0x240: the block at 0x220 is skipped
                + ":020000040001F9\n"           // upper address 1: configuration, not program
                + ":02000E00F23FBF\n"
                + ":00000001FF\n"));

        // The configuration record under upper address 1 adds no frame, so the count stays at two
        // blocks plus the end frames.
        assertEquals(7, bootloader.frames.size());
        assertArrayEquals(new byte[]{0x00, 0x02}, Arrays.copyOfRange(bootloader.frames.get(2), 6, 8));
        byte[] second = bootloader.frames.get(3);
        // The second block starts at its own record's word 0x240, not at 0x220, which follows the
        // first block.
        assertArrayEquals(new byte[]{0x40, 0x02}, Arrays.copyOfRange(second, 6, 8));
        // The four data bytes are followed by erased filler.
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0xFF, 0x3F, (byte) 0xFF, 0x3F},
                Arrays.copyOfRange(second, 10, 18));
    }

    @Test
    public void aFileThatEndsBeforeTheImageFailsBeforeTheErase() throws Exception {
        Bootloader bootloader = new Bootloader();

        // This image has neither the record at byte 14848 nor an end-of-file record, so it never
        // ends.
        assertEquals(-1, process(bootloader, ":020000040000FA\n:040400000123456728\n"));

        // No frame at all goes out, not even the opening ones.
        assertTrue(bootloader.frames.isEmpty());
    }
}
