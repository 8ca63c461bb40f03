package ca.rallador.mybrandedapplib.utils;

import java.util.Locale;

/**
 * Returns the default locale's language code, for example "fr" or "en".
 */
public class Utilities {
    public static String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Keeps the first three of a server date's fraction digits, for example
     * "2020-01-02T03:04:05.1234567" gives "2020-01-02T03:04:05.123": the "SSSSSSS" pattern reads
     * the fraction as a count of milliseconds.
     */
    public static String toMilliseconds(String serverDate) {
        return serverDate.replaceFirst("(\\.\\d{3})\\d+", "$1");
    }
}
