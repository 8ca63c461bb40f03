package app.com.lightwave.connected.services.bluetooth;

/**
 * Receives upload progress for block- and pack-level transfers; the block and pack counters are
 * passed through as given.
 */
public interface IUploaderDelegate {
    void bleProgressUpdates(float percent, String message, int currentBlock, int totalBlocks, int currentPack, int totlPack);
}
