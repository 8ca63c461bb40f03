package ca.rallador.mybrandedapplib.managers;

import android.content.Context;
import android.content.SharedPreferences;

import ca.rallador.mybrandedapplib.models.ApplicationSkin;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Skin storage in the shared preferences file, with one entry per application and dealer plus a
 * single default entry.
 */
public class MBAThemeManager {

    private static MBAThemeManager instance;

    /**
     * Lazily created without synchronization.
     */
    public static MBAThemeManager getInstance() {
        if (instance == null) {
            instance = new MBAThemeManager();
        }

        return instance;
    }

    /**
     * Saves application skin information to shared preferences
     *
     * @param context         context from which this method is called
     * @param applicationSkin an object containing information about the application's final skin to apply
     * @param applicationId   id of the application the skin belongs to
     * @param dealerId        id of the dealer for whom skin information is being stored
     */
    public void storeApplicationSkin(Context context, ApplicationSkin applicationSkin, String applicationId, String dealerId) {
        SharedPreferences prefs = context.getSharedPreferences(MBAConstants.PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        JSONObject json = applicationSkin.toJson();
        // When toJson returns null, nothing is written and any earlier stored skin is kept.
        if (json != null) {
            // The key is "<applicationId>-<dealerId>-currentApplicationSkin"; getStoredDealerSkin,
            // isDealerSkinStored and resetToDefaultSkin use the same key.
            editor.putString(String.format("%s-%s-currentApplicationSkin", applicationId, dealerId), json.toString());
            editor.apply();
        }

    }

    /**
     * Retrieves, from shared preferences, the skin that is associated with a specific dealer
     *
     * @param context       context from which this method is called
     * @param applicationId id of the application the skin belongs to
     * @param dealerId      id of the dealer whose skin is to be retrieved
     * @return Dealer skin if there is an associated record of it in {@link android.content.SharedPreferences} and the default skin if
     * there is not
     */
    public ApplicationSkin getApplicationSkin(Context context, String applicationId, String dealerId) {

        // A null id skips the lookup; the default is used, and it may be null.
        if (dealerId != null && applicationId != null && isDealerSkinStored(context, applicationId, dealerId)) {
            return getStoredDealerSkin(context, applicationId, dealerId);
        }

        return getDefaultSkin(context);
    }


    /**
     * Stores the default skin for the application
     *
     * @param context         context from which this method is called
     * @param applicationSkin skin information to store
     */
    public void storeDefaultApplicationSkin(Context context, ApplicationSkin applicationSkin) {
        SharedPreferences prefs = context.getSharedPreferences(MBAConstants.PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        JSONObject json = applicationSkin.toJson();
        if (json != null) {
            // There is one default skin per preferences file, and it is not keyed by application.
            editor.putString("defaultApplicationSkin", json.toString());
            editor.apply();
        }
    }

    /**
     * Gets the locally stored default skin for the application
     *
     * @param context context from which the application's skin is being fetched
     * @return The default skin as saved by a call to
     * {@link #storeDefaultApplicationSkin(Context, ApplicationSkin)}, or null if there is none
     */
    public ApplicationSkin getDefaultSkin(Context context) {
        return getStoredDefaultSkin(context);
    }

    /**
     * Checks if a record containing application skin information has been stored locally for
     * the given application id and dealer id
     *
     * @param context       context from which this method is called
     * @param applicationId application id specific to the MBA application calling this method
     * @param dealerId      id of the dealer whose skin information we are looking in local
     *                      storage
     * @return true if skin information has been stored to local storage, false
     * in any other case
     */
    public boolean isDealerSkinStored(Context context, String applicationId, String dealerId) {
        SharedPreferences prefs = context.getSharedPreferences(MBAConstants.PREFERENCES_FILE, Context.MODE_PRIVATE);
        String key = String.format("%s-%s-currentApplicationSkin", applicationId, dealerId);
        // True for any stored string, even one that later fails to parse.
        return prefs.getString(key, null) != null;
    }

    /**
     * Checks if the default skin has been stored into local storage
     *
     * @param context context from which this method is called
     * @return True if the default skin has been stored locally, false otherwise
     */
    public boolean isDefaultSkinStored(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MBAConstants.PREFERENCES_FILE, Context.MODE_PRIVATE);
        return prefs.getString("defaultApplicationSkin", null) != null;
    }

    private ApplicationSkin getStoredDealerSkin(Context context, String applicationId, String dealerId) {
        SharedPreferences prefs = context.getSharedPreferences(MBAConstants.PREFERENCES_FILE, Context.MODE_PRIVATE);
        String key = String.format("%s-%s-currentApplicationSkin", applicationId, dealerId);
        String skinJsonString = prefs.getString(key, null);
        ApplicationSkin storedSkin;
        if (skinJsonString != null) {
            try {
                JSONObject skinJson = new JSONObject(skinJsonString);
                storedSkin = new ApplicationSkin();
                storedSkin.initFromJson(skinJson);
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
                // An unparsable dealer skin falls back to the default, which can itself be null.
                storedSkin = getDefaultSkin(context);
            }
        } else {
            storedSkin = getDefaultSkin(context);
        }

        return storedSkin;
    }

    private ApplicationSkin getStoredDefaultSkin(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MBAConstants.PREFERENCES_FILE, Context.MODE_PRIVATE);
        String skinJsonString = prefs.getString("defaultApplicationSkin", null);
        ApplicationSkin defaultSkin = null;
        if (skinJsonString != null) {
            try {
                JSONObject skinJson = new JSONObject(skinJsonString);
                defaultSkin = new ApplicationSkin();
                defaultSkin.initFromJson(skinJson);
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
                // Resets to null because initFromJson may have thrown after the object was
                // created.
                defaultSkin = null;
            }
        }

        return defaultSkin;
    }

    /**
     * Only the dealer's entry is removed, so getApplicationSkin then returns the stored default.
     */
    public void resetToDefaultSkin(Context context, String applicationId, String dealerId) {
        SharedPreferences prefs = context.getSharedPreferences(MBAConstants.PREFERENCES_FILE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.remove(String.format("%s-%s-currentApplicationSkin", applicationId, dealerId));
        edit.apply();
    }
}
