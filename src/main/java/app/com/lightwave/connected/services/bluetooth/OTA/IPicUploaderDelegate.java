package app.com.lightwave.connected.services.bluetooth.OTA;

/**
 * Delegate of the pic uploader process.
 * It is notified of the different operations performed during an OTA.
 */
public interface IPicUploaderDelegate {
    /**
     * Pic just received some data
     *
     * @param data      contains the values received
     * @param dataCount is the length of the values array
     */
    void dataReceived(byte[] data, int dataCount);

    /**
     * First step of uploading the pic,
     * sends data to the app to tell it is ready to send the file
     *
     * @param percent percent of completion 0 - 100
     */
    void updateStartProgress(float percent, String title, String detail, String message);

    /**
     * During upload data can be sent asynchronously to its target.
     * This notification lets the uploader know that data has been successfully sent.
     */
    void dataBlockSent();

    /**
     * Counterpart of dataBlockSent, called when a block could not be delivered to its target.
     */
    void dataBlockNotSent();

    /**
     * GUI notification of the blocks sent during OTA
     *
     * @param totalBlocks number of blocks in the image
     * @param sentBlocks  blocks sent so far, or -1 once the upload is complete
     */
    void picProgressUpdate(int totalBlocks, int sentBlocks);
}
