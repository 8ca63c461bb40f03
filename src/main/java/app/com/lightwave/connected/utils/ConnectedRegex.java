package app.com.lightwave.connected.utils;

import java.util.regex.Pattern;

/**
 * Format checks for user entries.
 */
public class ConnectedRegex {

    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");

    /**
     * Upper-case hexadecimal pairs separated by colons, e.g. "00:1A:7D:DA:71:13".
     */
    private static final Pattern MAC_ADDRESS = Pattern.compile("^([0-9A-F]{2}:){5}[0-9A-F]{2}$");

    private ConnectedRegex() {
    }

    public static boolean checkEmailEntry(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    public static boolean checkMacAddressEntry(String macAddress) {
        return macAddress != null && MAC_ADDRESS.matcher(macAddress).matches();
    }
}
