package ca.rallador.mybrandedapplib.utils;

import java.util.Locale;

/**
 * Returns the default locale's language code, for example "fr" or "en".
 */
public class Utilities {
    public static String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
