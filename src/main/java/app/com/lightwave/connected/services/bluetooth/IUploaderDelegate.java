package app.com.lightwave.connected.services.bluetooth;

/**
 * Receives upload progress counted in blocks and in bytes; the block and byte counters are
 * passed through as given.
 */
public interface IUploaderDelegate {
    void bleProgressUpdates(float percent, String fileName, int currentBlock, int totalBlocks, int bytesSent, int totalBytes);
}
