package app.com.lightwave.connected.services.bluetooth.OTA;

/**
 * Builds the unsigned little-endian header fields of an OAD image from their two bytes.
 */
public class Conversion {

    private Conversion() {
    }

    /**
     * @return the 16-bit value hi:lo, as a short (0xFFFF gives -1)
     */
    public static short buildUint16(byte hi, byte lo) {
        // Masking with 0xFF stops a negative byte from sign-extending: hi 0x12 and lo 0xFF give
        // 0x12FF.
        return (short) (((hi & 0xFF) << 8) | (lo & 0xFF));
    }

    /**
     * @return the 16-bit value hi:lo as a non-negative int (0xFFFF gives 65535)
     */
    public static int buildUint32(byte hi, byte lo) {
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }
}
