/*
 * Converts byte arrays to lowercase hex text, or to a char array of '0' and '1' bits with eight
 * per byte, highest bit first.
 */
package app.com.lightwave.connected.utils;

import android.util.Log;

public class BinaryOperationHelper {

    static String toHex(byte b) {
        return String.format("%02x", b);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }

        return sb.toString();
    }

    /**
     * This method take bytes and turn them in a char array
     * that represent their hex to binary value
     */
    public static char[] bytesToBitsString(byte[] bytes) {
        String[] tempHex = new String[bytes.length];
        int i = 0;
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            tempHex[i++] = toHex(b);
            hexString.append(tempHex[i-1]);
        }

        StringBuilder bitsString = new StringBuilder();
        for (String hex : tempHex) {

            // "%02x" formats a negative byte as unsigned, e.g. -1 → "ff" → 255. The parsed value
            // therefore lies in 0..255 and toBinaryString never sees a sign-extended int.
            int unsignedValue = Integer.parseInt(hex, 16);

            StringBuilder binaryRepr = new StringBuilder(Integer.toBinaryString(unsignedValue));
            int binaryReprLength = binaryRepr.length();

            // Left-pads to eight bits, e.g. 5 → "101" → "00000101", so each byte fills exactly
            // eight positions.
            if (binaryReprLength < 8) {
                for (int j = 0; j < (8 - binaryReprLength); j++) {
                    binaryRepr.insert(0, "0");
                }
            }
            bitsString.append(binaryRepr);
        }

        Log.d("BinaryOperationHelper", "[bytesToBitsString] - data hex: " + hexString);
        Log.d("BinaryOperationHelper", "[bytesToBitsString] - data bits: " + bitsString);

        return bitsString.toString().toCharArray();
    }

}
