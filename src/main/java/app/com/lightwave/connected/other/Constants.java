package app.com.lightwave.connected.other;

import android.util.SparseArray;
import android.util.SparseIntArray;

import app.com.lightwave.connected.R;

/**
 * Static configuration of the app: the web service endpoint paths, and the tables that turn the
 * status codes reported by the module (shutdown, start failed, alarm) into texts and images.
 */
public class Constants {

    /**
     * Only static members, so no instance is ever made.
     */
    private Constants() {
    }

    /* ----- SERVER ADDRESSES ----- */
    // Each address is a setting, read here only: a system property whose default is the
    // production address.

    public static String accountApiUrl() {
        // A property set before the call takes effect at once, because nothing here caches the
        // value.
        return System.getProperty("connected.account.url", "https://api.service.example/");
    }

    public static String brandedAppServerUrl() {
        return System.getProperty("connected.brandedapp.url", "https://branded-app.example/api/");
    }

    public static String vehicleListServiceUrl() {
        return System.getProperty("connected.vehiclelist.url", "https://vlapi3.rallador.ca/VehicleListService.svc/");
    }

    /* ----- ACCOUNT SERVICE ----- */
    // Paths are relative: AuthenticationManager appends them to its account service base URL.

    public static String buildCreateAccount() {
        return "Account/Create";
    }

    public static String buildLogin() {
        return "Account/Login";
    }

    public static String buildUserInfo() {
        return "Account/UserInfo";
    }

    public static String buildChangePassword() {
        return "Account/ChangePassword";
    }

    public static String buildRequestTemporaryPassword() {
        return "Account/RequestTemporaryPassword";
    }

    public static String buildUpdateUser() {
        return "Account/Update";
    }

    /* ----- VEHICLE LIST SERVICE ----- */
    // Paths are relative: VehicleIconFragment appends them to the vehicle list service base URL.

    public static String buildVehicleMakeList(int year) {
        // Locale.US keeps the digits ASCII whatever the device language: year 2018 gives
        // "Makes/2018".
        return String.format(java.util.Locale.US, "Makes/%d", year);
    }

    public static String buildVehicleModelList() {
        return "Models";
    }

    public static String buildVehicleTrimList() {
        return "Trims";
    }

    public static String buildVehicleColorList() {
        return "Colors";
    }

    /* ----- STATUS CODES ----- */

    /**
     * The module reports shutdown, start-failed and alarm codes in the low nibble of a status
     * byte, so every code is in 0..15.
     */
    public static final int STATUS_CODE_COUNT = 16;

    /**
     * Shutdown code to the text shown in the notification. Every code 0..15 has an entry, because
     * callers pass the result straight to getString.
     */
    public static final SparseIntArray ShutdownStrings = new SparseIntArray();

    /**
     * Start-failed code to the text shown in the notification.
     */
    public static final SparseIntArray StartFailedStrings = new SparseIntArray();

    /**
     * Alarm code to the text shown in the notification.
     */
    public static final SparseIntArray AlarmStrings = new SparseIntArray();

    /**
     * Code to image tables, per language (_e English, _f French). They hold only the codes that
     * have their own image (drawables named shutdown_&lt;code&gt;_e, start_failed_&lt;code&gt;_f,
     * alarm_&lt;code&gt;_e...); callers fall back to shutdown_generic, start_failed_generic and
     * alarm_detection for the others.
     */
    public static final SparseIntArray ShutdownImagesEn = new SparseIntArray();
    public static final SparseIntArray ShutdownImagesFr = new SparseIntArray();
    public static final SparseIntArray StartFailedImagesEn = new SparseIntArray();
    public static final SparseIntArray StartFailedImagesFr = new SparseIntArray();
    public static final SparseIntArray AlarmImagesEn = new SparseIntArray();
    public static final SparseIntArray AlarmImagesFr = new SparseIntArray();

    static {
        // This block must stay below the table fields it fills: static initializers run in text
        // order, and above them the tables are still null. Each array needs exactly
        // STATUS_CODE_COUNT entries, in code order, or the loop below fails the class
        // initialization.
        int[] shutdownStrings = {
                R.string.shutdown_0, R.string.shutdown_1, R.string.shutdown_2, R.string.shutdown_3,
                R.string.shutdown_4, R.string.shutdown_5, R.string.shutdown_6, R.string.shutdown_7,
                R.string.shutdown_8, R.string.shutdown_9, R.string.shutdown_10, R.string.shutdown_11,
                R.string.shutdown_12, R.string.shutdown_13, R.string.shutdown_14, R.string.shutdown_15};
        int[] startFailedStrings = {
                R.string.start_failed_0, R.string.start_failed_1, R.string.start_failed_2, R.string.start_failed_3,
                R.string.start_failed_4, R.string.start_failed_5, R.string.start_failed_6, R.string.start_failed_7,
                R.string.start_failed_8, R.string.start_failed_9, R.string.start_failed_10, R.string.start_failed_11,
                R.string.start_failed_12, R.string.start_failed_13, R.string.start_failed_14, R.string.start_failed_15};
        int[] alarmStrings = {
                R.string.alarm_0, R.string.alarm_1, R.string.alarm_2, R.string.alarm_3,
                R.string.alarm_4, R.string.alarm_5, R.string.alarm_6, R.string.alarm_7,
                R.string.alarm_8, R.string.alarm_9, R.string.alarm_10, R.string.alarm_11,
                R.string.alarm_12, R.string.alarm_13, R.string.alarm_14, R.string.alarm_15};

        // Every code 0..15 gets a text, so a lookup in the string tables never falls back to
        // SparseIntArray's default of 0.
        for (int code = 0; code < STATUS_CODE_COUNT; code++) {
            ShutdownStrings.put(code, shutdownStrings[code]);
            StartFailedStrings.put(code, startFailedStrings[code]);
            AlarmStrings.put(code, alarmStrings[code]);

            // Code 3, for example, looks for shutdown_3_e and shutdown_3_f.
            putDrawable(ShutdownImagesEn, code, "shutdown_" + code + "_e");
            putDrawable(ShutdownImagesFr, code, "shutdown_" + code + "_f");
            putDrawable(StartFailedImagesEn, code, "start_failed_" + code + "_e");
            putDrawable(StartFailedImagesFr, code, "start_failed_" + code + "_f");
            putDrawable(AlarmImagesEn, code, "alarm_" + code + "_e");
            putDrawable(AlarmImagesFr, code, "alarm_" + code + "_f");
        }
    }

    /**
     * Adds the drawable with this name to the table when the app has one; a code without its own
     * image stays out of the table, so the caller's generic image is used. The id is read off
     * R.drawable, which needs no context: this runs when Constants is first loaded, before the
     * application has set its context.
     */
    private static void putDrawable(SparseIntArray table, int code, String drawableName) {
        try {
            // getInt(null) reads the static field. An absent name throws NoSuchFieldException, a
            // ReflectiveOperationException, which is caught below.
            table.put(code, R.drawable.class.getField(drawableName).getInt(null));
        } catch (ReflectiveOperationException e) {
            // No image of its own for this code.
        }
    }

    /* ----- LOGS ----- */

    /**
     * Log section headers by code (ConnectedLogs). Response headers hold one %s for the response
     * type; a code without its own header gets the generic BLE header, which has none, so it can
     * also be printed as is (GATT state, BLE device logs).
     */
    public static final SparseArray<String> LOG_HEADER_BLE = new SparseArray<String>() {
        @Override
        public String get(int key) {
            // The two-argument get is not overridden, so this does not recurse, and get never
            // returns null.
            return get(key, "----------- BLE -----------");
        }
    };

    static {
        // This block must stay below LOG_HEADER_BLE: static initializers run in text order, and
        // above the field it is still null.
        LOG_HEADER_BLE.put(200, "----------- BLE response %s : OK -----------");
        LOG_HEADER_BLE.put(202, "----------- BLE response %s : accepted -----------");
        LOG_HEADER_BLE.put(205, "----------- BLE response %s : with data -----------");
        LOG_HEADER_BLE.put(400, "----------- BLE response %s : failed -----------");
        LOG_HEADER_BLE.put(408, "----------- BLE response %s : timeout -----------");
    }
}
