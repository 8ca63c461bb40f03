package app.com.lightwave.connected.other;

/**
 * Data bytes appended to a module response, passed to the VehicleCommandManager observers.
 * Byte 1 is the type of the data (0x01 = remote battery level, in bytes 2 and 3).
 */
public class ResponseAppendedData {

    private final byte[] data;

    public ResponseAppendedData(byte[] data) {
        // The array is kept as passed, not copied, and getData hands back that same array.
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
