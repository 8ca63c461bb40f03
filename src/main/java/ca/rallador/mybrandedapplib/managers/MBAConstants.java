package ca.rallador.mybrandedapplib.managers;

import java.util.UUID;

/**
 * Static configuration, plus relative endpoint paths that are filled in with String.format.
 */
public class MBAConstants {

    /**
     * Must be set before fetchDefaultApplicationSkin or isVehicleLinkedToDealer runs, because both
     * call getBytes on it.
     */
    public static String APPLICATION_ID;

    public static final UUID EMPTY_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
    public static final String INTENT_ACTION_IMAGES_DOWNLOAD = "my_branded_app.skin.logos.downloaded";

    public static final String DEALER_INFORMATION_URL = "Dealer/%s";
    public static final String DEFAULT_SKIN_URL = "MobileApplicationSkin/Default/%s";
    public static final String APPLICATION_SKIN_URL = "MobileApplicationSkin/%s";
    public static final String SKIN_UPDATED_DATE_URL = "MobileApplicationSkin/UpdatedDate/%s";
    public static final String COMMUNICATIONS_LIST_URL = "Communication/%s";
    public static final String LINK_USER_WITH_DEALER_URL = "MobileUser/new";
    /**
     * The email and bundleId slots receive URL-safe Base64 values, which are not percent-encoded
     * here.
     */
    public static final String IS_VEHICLE_LINKED_TO_DEALER = "MobileUser/Exists?email=%s&bundleId=%s&vehicleId=%s";
    /**
     * Update and delete use the same path, so only the HTTP method tells them apart.
     */
    public static final String UPDATE_LINK_USER_WITH_DEALER_URL = "MobileUser/%s";
    public static final String DELETE_DEALER_URL = "MobileUser/%s";


    /**
     * Address of the my branded app server
     */
    public static String MY_BRANDED_APP_SERVER_URL;

    /**
     * Name of the file in which data is stored
     */
    public static final String PREFERENCES_FILE = "MyBrandedAppPreferences";

    /**
     * Date format to be used for translation between Date objects and Date string objects.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSS";

    /**
     * Key format for storing and retrieving, from shared preferences, an entry that indicates
     * whether or not push notifications are currently enabled for a specific dealer
     */
    public static final String PUSH_NOTIFICATIONS_ENABLED_KEY = "%s-%s-%s-notificationsEnabled";

    /**
     * Key format for storing and retrieving information about dealers, from shared preferences
     */
    public static final String DEALER_INFORMATION_KEY = "%s-%s-dealerInformation";
}
