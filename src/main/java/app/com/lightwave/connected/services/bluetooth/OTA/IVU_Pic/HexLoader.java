/*
 * Uploads an Intel HEX image to a device through picLoader's UART calls, packing data records into
 * 64-byte blocks addressed by 16-bit word. processHex reads the file twice through nextOutRecord.
 * The first pass only counts blocks for progress reporting. After a version query and erase in
 * sendStartSequence, the second pass sends each block with sendOutRecord and copies it into
 * memoryMap. When the device version allows it, verifyCrc checks both halves of memoryMap against
 * the device's own sums, and sendEndSequence finishes; the reader, the pending currentRecord, the
 * reused outRecord and lastBlockIndex carry state between these calls.
 */
package app.com.lightwave.connected.services.bluetooth.OTA.IVU_Pic;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class HexLoader {

    private final String tag                   = HexLoader.class.getSimpleName();
    /**
     * Open on the hex file between openHexFile and the close calls in processHex; each open
     * replaces it.
     */
    BufferedReader   reader;
    /**
     * Word address of the previous block returned by nextOutRecord, set by processHex after each
     * call; 0 means no previous block, and it is also the value the first pass leaves for the
     * second.
     */
    int lastBlockIndex = 0;
    private PicLoader picLoader;
    /**
     * Record read but not yet placed in a block; length 0 with null data, as set by resetRecord,
     * means none is pending and the next line must be read.
     */
    private Record currentRecord = new Record();
    /**
     * Single block buffer returned by every nextOutRecord call, so each call overwrites the block
     * the caller got before.
     */
    private OutRecord outRecord = new OutRecord();
    private final int  bufferLength     = 64;
    /**
     * Byte count of the device's acknowledgement to the block-write and erase commands; the block
     * frame is a 10-byte header plus 64 data bytes, written as 64 + ackLength - 1 = 74.
     */
    private final int  ackLength        = 11;
    private final int  versionReplyLength      = 26;
    /**
     * Blocks acknowledged during the send pass, reported against totalBlocks for progress.
     */
    private int        writtenCount     = 0;
    private int totalBlocks = 0;
    private final int  pageLimit        = 236;
    private final int  dataBlockSize    = 64;
    /**
     * Bytes per device word: a hex byte address divided by it gives the word address the blocks
     * use, and a word address times it gives a byte offset.
     */
    private final int  sequenceStep     = 2;
    /**
     * Local copy of the sent image for the checksum checks; word address a sits at index a*2 -
     * 1024, so the 15104 bytes cover word addresses 512 to 8063.
     */
    private byte[]     memoryMap        = new byte[15104];
    private int        writtenSize      = 0;
    /**
     * Set by sendStartSequence from the device version; it gates the CRC checks and picks the
     * frame sendEndSequence sends.
     */
    private boolean    crcEnabled       = true;
    /**
     * 16383 is 0x3FFF, stored as bytes 0xFF, 0x3F, the same pair nextOutRecord writes as -1, 63
     * for padding.
     */
    private final short MEM_INIT_VALUE  = 16383;
    /**
     * Word address that maps to memoryMap index 0.
     */
    private final int firstCrcAddress = 512;
    private final byte padding = 0;

    public HexLoader(PicLoader picLoader) {
        this.picLoader = picLoader;
    }

    /**
     * Fills memoryMap with the value as little-endian words: shortToBytes is big-endian, so the
     * low byte valueBytes[1] goes to each even index and the high byte to the odd index after it.
     */
    private void fillMemoryWith(short value) {

        byte[] valueBytes = shortToBytes(value);

        Log.d(tag, "MEM_INIT_VALUE: " + String.format(" 0x%02x%02x ", valueBytes[1], valueBytes[0]));

        for (int i = 0; i < memoryMap.length; i = i + 2) {
            memoryMap[i] = valueBytes[1];
            memoryMap[i + 1] = valueBytes[0];
        }
    }

    /**
     * Adds the little-endian words in memoryMap from startIndex for size bytes and keeps the sum
     * to 16 bits, e.g. two words FF 3F give 0x3FFF + 0x3FFF = 0x7FFE.
     */
    private int calculateCRC(int startIndex, int size) {

        int result = 0;
        for(int i = startIndex; i < startIndex + size; i = i + 2) {
            // Masks undo the sign extension of the signed bytes, so 0x3F at i + 1 and 0xFF at i
            // give 0x3F00 + 0x00FF.
            result = result + ((memoryMap[i + 1] << 8) & 0xFF00) + (memoryMap[i] & 0xFF);
            result = result & 0x0FFFF;

            Log.d(tag, String.format("[calculateCRC] - result: 0x%04x ", result));
        }

        return result;
    }

    /**
     * Marks that no record is pending, so nextOutRecord reads a fresh line before using
     * currentRecord.
     */
    private void resetRecord() {
        currentRecord.length = 0;
        currentRecord.address = 0;
        currentRecord.type = 0;
        currentRecord.data = null;
    }

    /**
     * Opens the file and clears any pending record; it returns false when ready() reports nothing
     * to read, while a missing file throws FileNotFoundException to the caller.
     */
    private boolean openHexFile(String fileName) throws IOException {

        reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName)));

        if (reader.ready()) {
            resetRecord();
            Log.d(tag, "[openHexFile] - file is found and ready, file name: " + fileName);
            return true;
        }

        Log.d(tag, "[openHexFile] - problem reading the hex file");

        return false;
    }

    /**
     * Decodes one Intel HEX line: after the colon each hex pair becomes a byte, then byte 0 is the
     * data count, bytes 1-2 the big-endian byte address, byte 3 the type, and the data follows.
     * For ":02008000FF3F" plus its checksum pair this gives length 2, address 0x0080, type 0 and
     * data FF 3F; the checksum byte is decoded but neither copied nor checked. An odd count of
     * characters after the colon, or a non-hex pair, throws.
     */
    private Record parseRecord(String string_record) throws Exception {

        if (string_record.startsWith(":") == false) {
            Log.d(tag, "[parseRecord] - No : ");
            return null;
        }

        Record record = new Record();

        if ((string_record.length() - 1) % 2 != 0) {
            throw new Exception("IN File Format Error");
        }

        byte[] byte_array = new byte[(string_record.length() - 1) / 2];

        for (int i = 0; i < byte_array.length; i++) {
            byte_array[i] = (byte) (Integer.parseInt(string_record.substring(1 + i * 2, 1 + i * 2 + 2), 16) & 0xFF);
        }

        record.length = byte_array[0];
        record.address = ((byte_array[1] << 8) & 0xFF00) | (byte_array[2] & 0xFF);
        record.type = byte_array[3];
        record.data = new byte[record.length];

        for (int i = 0; i < record.data.length; i++) {
            record.data[i] = byte_array[4 + i];
        }

        return record;
    }

    /**
     * Any read or parse failure is printed and turned into null, as is the end of the file.
     */
    private Record readOneRecord() {

        try {
            String string_record = "";

            string_record = reader.readLine();

            if (string_record == null) {
                return null;
            }

            Log.d(tag, "[readOneRecord] - line: " + string_record);
            return parseRecord(string_record);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sends one block as a 74-byte frame, with the word address low byte first at offsets 6-7 and
     * the 64 data bytes from offset 10, then waits for an 11-byte acknowledgement. Only after that
     * does it count the block, report progress and copy the data into memoryMap, so the checksums
     * cover acknowledged blocks only. The copy throws for a word address below 512 or above 8032,
     * where the block would fall outside memoryMap.
     */
    private boolean sendOutRecord(OutRecord record) {
        byte startMarker = (byte) 0x55;
        byte boardIdent = 0x02;
        byte cmd = 0x40;
        int len = 64;
        byte[] receiveBuffer = new byte[32];
        byte[] sendBuffer = new byte[64 + ackLength - 1];

        sendBuffer[0] = startMarker;
        sendBuffer[1] = boardIdent;
        sendBuffer[2] = cmd;
        sendBuffer[3] = 0x00;
        sendBuffer[4] = (byte) 0x55;
        sendBuffer[5] = (byte) 0xAA;
        sendBuffer[6] = (byte) record.address;
        sendBuffer[7] = (byte) (record.address >> 8);
        sendBuffer[8] = 0;
        sendBuffer[9] = 0;

        for (int i = 0; i < len; i++) {
            sendBuffer[i + 10] = record.data[i];
        }

        Log.d(tag, "[printOurRecord] - uartSend ...");
        picLoader.uartSend(sendBuffer, sendBuffer.length);

        String strTmp = "";
        for (int i = 0; i < sendBuffer.length; i++) {
            strTmp += String.format("%02X ", sendBuffer[i]);
        }
        Log.d(tag, "send buffer: " + strTmp);

        if (picLoader.uartReceive(receiveBuffer, ackLength) != ackLength) {
            Log.d(tag, "[printOurRecord] - data received is not normal answer size");
            return false;
        }

        writtenCount++;
        picLoader.picProgressUpdate(totalBlocks, writtenCount);

        Log.d(tag, "[printOurRecord] - writing to picMemeoryMap - destination position " + (record.address * sequenceStep - sequenceStep * 512) + " - count: " + recordCount++);
        Log.d(tag, "[printOurRecord] - writing to picMemeoryMap - destination value: " + Arrays.toString(record.data));

        // dma data to memory map
        System.arraycopy(record.data, 0, memoryMap, (record.address * sequenceStep - sequenceStep * 512), dataBlockSize);

        Log.d(tag, String.format("written address: *** 0x%04X\n", record.address * sequenceStep));

        // Byte offset just past this block in memoryMap; for word address 0x0220 that is 0x0440 -
        // 0x0400 + 64 = 0x80.
        writtenSize = (record.address * sequenceStep - sequenceStep * 512) + dataBlockSize;

        Log.d(tag, String.format("written size: *** 0x%04X\n", writtenSize));

        return true;
    }

    /**
     * Queries the version, then erases, sleeping one second between; a false return stops
     * processHex before any block is sent. It also sets crcEnabled, so it must run before
     * verifyCrc and sendEndSequence.
     */
    private boolean sendStartSequence() {
        byte[] sendBuffer = new byte[] { (byte) 0x55, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        byte[] receiveBuffer = new byte[32];
        int receiverLength = 0;
        picLoader.updateStartProgress("Getting version...");
        Log.d(tag, "[printOutStartSequence] - starting uartSend ...");
        picLoader.uartSend(sendBuffer, sendBuffer.length);

        // get version
        Log.d(tag, "[printOutStartSequence] - uartReceive ...");
        // The version reply must be exactly 26 bytes; the minor and major numbers are bytes 10 and
        // 11.
        receiverLength = picLoader.uartReceive(receiveBuffer, versionReplyLength);

        if (receiverLength != versionReplyLength) {
            Log.d(tag, "[printOutStartSequence] - error getting version");
            return false;
        }

        Log.d(tag, "[printOutStartSequence] - getting version");

        byte minor = receiveBuffer[10];
        byte major = receiveBuffer[11];

        crcEnabled = true;

        // Versions 0.0 to 0.8 get no CRC check, e.g. 0.8 turns it off while 0.9 or 1.0 leaves it
        // on.
        if (major == 0) {
            if (minor <= 8)
                crcEnabled = false;
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        final String versionString = String.format(Locale.getDefault(), "Erasing... %d.%d", major, minor);
        picLoader.updateStartProgress(versionString);

        // Erase
        sendBuffer[0] = (byte) 0x55; // START CHAR
        sendBuffer[1] = (byte) 0x03; // BOARD IDENT
        sendBuffer[2] = (byte) 0xb8; // CMD

        sendBuffer[3] = 0x00; //  length
        sendBuffer[4] = (byte) 0x55; // ERASE START
        sendBuffer[5] = (byte) 0xAA;
        sendBuffer[6] = (byte) 0x00; // ADDR
        sendBuffer[7] = (byte) 0x01; // address

        sendBuffer[8] = padding;
        sendBuffer[9] = padding;

        Log.d(tag, "[printOutStartSequence] - uartSend ...");
        picLoader.uartSend(sendBuffer, sendBuffer.length);

        // The erase must be acknowledged with the same 11-byte length as a block write.
        receiverLength = picLoader.uartReceive(receiveBuffer, ackLength);

        if(receiverLength != ackLength) {
            Log.d(tag, "[printOutStartSequence] - error: erase\n");
            return false;
        }

        return true;
    }

    /**
     * Asks the device for its checksum over length bytes from word address crcAddress and compares
     * it with calculateCRC over memoryMap from startIndex. The request carries length and address
     * big-endian at offsets 2-3 and 6-7, unlike the block frame's low-first address, and the
     * 12-byte reply holds the sum low byte at 10 and high byte at 11. Both sides are compared as
     * shorts, so only the low 16 bits matter; a match sleeps 500 ms before returning true.
     */
    private boolean verifyCrc(int startIndex, short crcAddress, short length) {

        int crcReplyLength = 12;
        int receiverLength  = 0;
        byte[] sendBuffer = new byte[] { (byte) 0x55, 0x08, 0, 0, 0, 0, 0, 0, 0, 0 };   // 0x08 --> verification crc
        byte[] receiveBuffer = new byte[32];
        byte[] lengthBytes = shortToBytes(length);

        Log.d(tag, String.format("[crcSequence] - size: %02x", length));
        sendBuffer[2] = lengthBytes[1];
        sendBuffer[3] = lengthBytes[0];
        byte[] startIndexBytes = shortToBytes(crcAddress);
        Log.d(tag, String.format("[crcSequence] - address: %02x", crcAddress));
        sendBuffer[6] = startIndexBytes[1];
        sendBuffer[7] = startIndexBytes[0];
        Log.d(tag, "[crcSequence] - sending ... ->\n");

        for (int i = 0; i < sendBuffer.length; i++) {
            Log.d(tag, String.format("[crcSequence] - %02x", sendBuffer[i]));
        }

        Log.d(tag, "[crcSequence] ...<--\n");
        Log.d(tag, "[crcSequence] ...uartSend ...");
        picLoader.uartSend(sendBuffer, sendBuffer.length);

        receiverLength = picLoader.uartReceive(receiveBuffer, crcReplyLength);

        if (receiverLength != crcReplyLength) {
            Log.d(tag, "[crcSequence] - error: checksum\n");
            return false;
        }

        // Swapped into high-first order because ByteBuffer reads big-endian by default.
        byte[] crcArray = {receiveBuffer[11], receiveBuffer[10]};
        ByteBuffer crcByteBuffer = ByteBuffer.wrap(crcArray);
        short recCRC = crcByteBuffer.getShort();
        int crc = calculateCRC(startIndex, length);
        Log.d(tag, String.format("[crcSequence] - recCRC: ... 0x%04x, crc: ... 0x%04x\n", recCRC, crc));
        Log.d(tag, "[crcSequence] - crc values: recCRC: " + recCRC + " CRC: " + (short) crc);

        if (recCRC != (short) crc) {
                return false;
        }

        Log.d(tag, "[crcSequence] - both CRC are equal");
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * With crcEnabled it sends the 0x09 end frame once; otherwise it sends the prepared 0x08
     * frame, laid out like a verifyCrc request, three times (i runs 0 to 2) and never the 0x09
     * frame. Each send is followed by a 500 ms sleep and nothing is read back, so it always
     * returns true.
     */
    private boolean sendEndSequence() {

        byte[] sendBuffer = new byte[] { (byte) 0x55, 0x09, 0, 0, 0, 0, 0, 0, 0, 0 };   // 0x09 --> end
        byte[] sendBufferCRC = new byte[] { (byte) 0x55, 0x08, 0, 0x2e, 0, 0, 0, 0x01, 0, 0 };
        int startSequence = 0;

        if(crcEnabled == true) {
            // Points both names at the end frame, so the loop below sends it.
            sendBufferCRC = sendBuffer;
        } else {
            startSequence = 2;
        }

        for(int i = 0; i <= startSequence; i++) {
            Log.d(tag, "[printOutEndSequence] - sending... ->");

            for (int j= 0; j < sendBuffer.length; j++) {
                Log.d(tag, String.format("[printOutEndSequence] - %02X ", sendBufferCRC[j]));
            }

            Log.d(tag, "[printOutEndSequence] - \n");
            Log.d(tag, "[printOutEndSequence] uartSend ...");
            // The length comes from sendBuffer; both arrays are 10 bytes.
            picLoader.uartSend(sendBufferCRC, sendBuffer.length);

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Returns the value big-endian, high byte at index 0; callers take index 1 for the low byte.
     */
    private byte[] shortToBytes(short s) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.putShort(s);
        return buffer.array();
    }

    /**
     * Builds one 64-byte block from consecutive data records, filling address gaps with erased
     * words; returns with address 0 when no block is left, and null when no record could be read.
     */
    private OutRecord nextOutRecord() {

        OutRecord outPtr = outRecord;

        // Address 0 tells processHex the image has ended; a return before any data record sets it
        // keeps that value.
        outPtr.address = 0;

        // Byte offset of the next free slot in outPtr.data, 0 to 64.
        byte dataOutPtr = 0;
        // Word address the next byte pair in the block belongs to, used to pad up to a record's
        // start.
        int registerAddress = 0;

        while (true) {
            Record record = currentRecord;

            // A record kept from the previous call, one that did not fit its block, is used first;
            // only the reset marker forces a read.
            if (currentRecord != null && currentRecord.length == 0 && currentRecord.data == null) {
                record = readOneRecord();
                currentRecord = record;

                Log.d(tag, "[sendOutTheRecord] - one record: " + record);
            }

            // A line that is no record, a read error, or the file's end before the image's end.
            if (record == null) {
                return null;
            }

            // An extended-address record with a nonzero upper address (its data; the address field
            // is always 0) ends the image: pad the block and stop.
            if (record.type == Record.EXTENDED_LINEAR_ADDRESS_TYPE && (record.data[0] != 0 || record.data[1] != 0)) {
                // Padding writes byte pairs, so dataOutPtr stays even and stops at 64; with
                // nothing added yet the whole block is padding.
                while(dataOutPtr < dataBlockSize) {
                    outPtr.data[dataOutPtr++] = -1;
                    outPtr.data[dataOutPtr++] = 63;
                }

                // The record stays pending, so the next call ends again at once with address 0,
                // which stops the processHex loop.
                return outPtr;
            }

            // data at 14.5 KB and above: pad the block and stop
            if (record.type == Record.DATA_TYPE && record.address >= 14848) {

                while(dataOutPtr < dataBlockSize) {
                    outPtr.data[dataOutPtr++] = -1;
                    outPtr.data[dataOutPtr++] = 63;
                }

                return outPtr;
            }

            // can be a new record for the same address ...
            if (record.type == Record.DATA_TYPE) {
                // first record of the block, address not set yet
                if (outPtr.address == 0) {

                    // A gap of more than one block after the previous block: when the record starts
                    // inside the next block, that block starts right after the previous one with
                    // padding, else at the record's own address.
                    if (lastBlockIndex != 0 && (record.address / 2) > lastBlockIndex + (dataBlockSize/sequenceStep)) {
                        // Example: with lastBlockIndex 512, a record at word 560 lies in 544..575,
                        // so the block starts at 544 with 16 padding words (32 bytes) before the
                        // record, while a record at word 608 starts its own block at 608.
                        if ((record.address / 2) < (lastBlockIndex + dataBlockSize)) {

                            registerAddress = lastBlockIndex + (dataBlockSize/sequenceStep);

                            while((record.address / 2) > registerAddress) {
                                outPtr.data[dataOutPtr++] = -1;
                                outPtr.data[dataOutPtr++] = 63;

                                registerAddress++;
                            }

                            outPtr.address = lastBlockIndex + (dataBlockSize/sequenceStep);

                            for (int i = 0; i < record.length; i++) {
                                outPtr.data[dataOutPtr + i] = record.data[i];
                            }

                            dataOutPtr += record.length;

                            // registerAddress now points past the record's last word.
                            registerAddress += (record.length / 2);
                        }
                        else {
                            outPtr.address = record.address / 2;

                            for (int i = 0; i < record.length; i++) {
                                outPtr.data[dataOutPtr + i] = record.data[i];
                            }

                            dataOutPtr += record.length;

                            registerAddress = outPtr.address;

                            registerAddress += record.length / 2;
                        }
                    }
                    else {    // no previous block, or only a small gap to it
                        // Here the block may start at any word, not only 32 words after the
                        // previous one.
                        outPtr.address = record.address / 2;

                        for (int i = 0; i < record.length; i++) {
                            outPtr.data[dataOutPtr + i] = record.data[i];
                        }

                        dataOutPtr += record.length;
                        registerAddress = outPtr.address;
                        registerAddress += record.length / 2;
                    }
                }
                // others
                else {
                    // The record starts inside this block's 32 words.
                    if (((record.address) / 2) < outPtr.address + (dataBlockSize/sequenceStep)) {
                        // add to outptr
                        while (((record.address) / 2) > registerAddress) {
                            outPtr.data[dataOutPtr++] = -1; // mem init
                            outPtr.data[dataOutPtr++] = 63;
                            registerAddress++;
                        }

                        // Padding can fill the block before the record; then the record stays
                        // pending and starts the next block.
                        if (dataOutPtr < dataBlockSize) {
                            for (int i = 0; i < record.length; i++) {
                                outPtr.data[dataOutPtr + i] = record.data[i];
                            }

                            dataOutPtr += record.length;
                            registerAddress += record.length / 2;
                        }
                        else {
                            return outPtr;
                        }
                    }
                    else {
                        // A record beyond this block closes it with padding and stays pending for
                        // the next call.
                        while(dataOutPtr < dataBlockSize) {
                            outPtr.data[dataOutPtr++] = -1;
                            outPtr.data[dataOutPtr++] = 63;
                        }

                        lastBlockIndex = 0;

                        return outPtr;
                    }
                }
            }

            // Reached after a record was used or skipped; records of other types, and
            // extended-address records with upper address 0, fall through to here.
            record = readOneRecord();
            currentRecord = record;
            Log.d(tag, "[sendOutTheRecord] - one record: " + record);
        }
    }

    /**
     * Runs the whole upload and returns 0 on success or -1 on a failed open, read, send or check;
     * an IOException from opening the file is thrown on.
     */
    public int processHex(String hexFilePath) throws IOException {
        // 7552 bytes is half of memoryMap: the two checks cover indexes 0 to 7551 (word addresses
        // 512 to 4287) and 7552 to 15103, which starts at word 4288 since 2 * 4288 - 1024 = 7552.
        int firstCrcSize = 7552;
        int secondCrcAddress = 4288;
        writtenCount = 0;
        totalBlocks = 0;
        // Words that no block covers count in the checksums as 0x3FFF.
        fillMemoryWith (MEM_INIT_VALUE);

        if (!openHexFile(hexFilePath)) {
            Log.d(tag, "[processHex] - unable to open file: " + hexFilePath);
            return -1;
        }

        OutRecord rec = null;

        // First pass: it only counts blocks, so totalBlocks is known before any progress report.
        for(;;) {
            rec = nextOutRecord();
            if (rec == null) {
                Log.d(tag, "[processHex] - unable to read the image from: " + hexFilePath);
                return -1;
            }
            // nextOutRecord uses this to detect gaps; the final 0 also resets it for the next
            // pass.
            lastBlockIndex = rec.address;

            if (rec.address == 0) {
                break;
            }

            totalBlocks++;
            Log.d(tag, "[processHex] - output record: " + rec);
        }

        reader.close();
        resetRecord();

        Log.d(tag, "[processHex] - total number of blocks: " + totalBlocks);
        Log.d(tag, "[processHex] - printOutStartSequence --- starting ...");

        if (!sendStartSequence()) {
            Log.d(tag, "[processHex] - start sequence quitting\n");
            return -1;
        }

        Log.d(tag, "[processHex] - start sequence printed\n");

        // re-read page info
        if (!openHexFile(hexFilePath)) {
            Log.d(tag, "[processHex] - re-assign buffer unable to open file: " + hexFilePath);
            return -1;
        }

        Log.d(tag, "[processHex] - managed to open the file again");

        // The shown version is the file name part between "OTA_" and the next dot, with
        // underscores as dots, e.g. OTA_1_4.hex gives 1.4.
        String version = StringUtils.substringBetween(hexFilePath, "OTA_", ".");
        version = version.replace('_', '.');
        String versionString = String.format(Locale.getDefault(), "pic image: %s", version);
        picLoader.updateStartProgress(versionString);

        // Second pass: the same blocks as the first, now sent one by one; the first failed send
        // stops the upload.
        while(true) {
            rec = nextOutRecord();
            if (rec == null) {
                Log.d(tag, "[processHex] - unable to read the image again");
                picLoader.updateStartProgress("upload error!");
                return -1;
            }
            lastBlockIndex = rec.address;

            if (rec.address == 0)  {
                Log.d(tag, "[processHex] - outPtr.address = 0");
                break;
            }

            Log.d(tag, "[processHex] - outPtr: " + rec);

            if (!sendOutRecord(rec)) {
                Log.d(tag, "[processHex] - block sending error\n");
                picLoader.updateStartProgress("upload error!");
                return -1;
            }

            Log.d(tag, "[processHex] - [printOurRecord] block sending");
        }

        Log.d(tag, "[processHex] - checking CRC start...");

        // The checks run only after every block is sent, each after an 80 ms sleep.
        if (crcEnabled) {
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!verifyCrc(0, (short) firstCrcAddress, (short) firstCrcSize)) {
                Log.d(tag, "[processHex] - CRC are not equal");
                picLoader.updateStartProgress("CRC error!");
                return -1;
            }

            picLoader.updateStartProgress("first CRC");

            Log.d(tag, "[processHex] - first CRC calculations passed");

            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!verifyCrc(firstCrcSize, (short) secondCrcAddress, (short) firstCrcSize)) {
                picLoader.updateStartProgress("CRC error!");
                Log.d(tag, "[processHex] - second CRC failed");
                return -1;
            }

            picLoader.updateStartProgress("second CRC");

            Log.d(tag, "[processHex] - second CRC passes");
        }

        reader.close();

        resetRecord();

        if (!sendEndSequence()) {
            Log.d(tag, "[processHex] - end sequence, quitting\n");
            return -1;
        }

        picLoader.updateStartProgress("end sequence");

        // This progress call passes -1 instead of a block count, made only after the end sequence.
        picLoader.picProgressUpdate(totalBlocks, -1);
        return 0;
    }

    /**
     * Counts blocks for a log line in sendOutRecord; it is only incremented, never reset.
     */
    int recordCount = 0;
}
