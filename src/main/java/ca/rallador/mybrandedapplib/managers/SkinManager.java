package ca.rallador.mybrandedapplib.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import ca.rallador.mybrandedapplib.exceptions.HttpErrorException;
import ca.rallador.mybrandedapplib.listeners.ApplicationSkinListener;
import ca.rallador.mybrandedapplib.models.ApplicationSkin;
import ca.rallador.mybrandedapplib.utils.BuilderListener;
import ca.rallador.mybrandedapplib.utils.HttpClient;

import java.text.ParseException;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves an application skin for a site or for the generic case, answering first from the stored
 * copy or the default and then refreshing from the server in the background. Subclasses supply the
 * default skin used when nothing is stored.
 */
public abstract class SkinManager {
    //region Definitions
    private HttpClient<ApplicationSkin> httpClient = new HttpClient<>();
    /**
     * Set only for site-specific skins, from a stored copy or a fetched one; resetLastRetailerSkin
     * clears it.
     */
    private ApplicationSkin lastRetailerSkin;
    /**
     * The skin most recently handed to a listener, or read by getLastRetailerSkin or
     * getDefaultApplicationSkin.
     */
    private ApplicationSkin lastSkin;

    public abstract ApplicationSkin getDefaultSkin(Context context);
    //endregion

    //region Local storage
    private void storeSkin(Context context, ApplicationSkin skin, String siteId) {
        Log.d("SkinManager", "[storeSkin] - " + siteId);
        // Every method here reads and writes the same preferences file, so the key scheme must
        // stay identical across them.
        SharedPreferences prefs = context.getSharedPreferences(
                "MyBrandedAppPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        JSONObject skinJson = skin.toJson();

        // toJson returns null when serialization fails, and then nothing is written and the
        // previous cached copy stays.
        if (skinJson != null) {
            if (siteId != null) { // Dealer skin
                // Site skins are keyed as "<siteId>-currentSkin", and the generic skin as plain
                // "currentSkin".
                editor.putString(siteId + "-currentSkin", skinJson.toString());
            } else { // Generic skin
                editor.putString("currentSkin", skinJson.toString());
            }

            // apply() writes asynchronously, so an immediate read in the same process still sees
            // the new value from memory.
            editor.apply();
        }
    }

    private ApplicationSkin getStoredSkin(Context context, String siteId) {
        Log.d("SkinManager", "[getStoredSkin] - " + siteId);
        SharedPreferences prefs = context.getSharedPreferences(
                "MyBrandedAppPreferences",
                Context.MODE_PRIVATE);
        String skinString = null;

        if (siteId != null) { // Dealer skin
            skinString = prefs.getString(siteId + "-currentSkin", null);
        } else { // Generic skin
            skinString = prefs.getString("currentSkin", null);
        }

        // The literal text "null" is treated the same as a missing entry.
        if (skinString != null && !skinString.equals("null")) {
            try {
                JSONObject jsonObject = new JSONObject(skinString);
                ApplicationSkin applicationSkin = new ApplicationSkin();
                applicationSkin.initFromJson(jsonObject);

                return applicationSkin;
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
            }
        }

        return null;

    }

    /**
     * Downloads the full skin with images, then publishes it on the main thread, notifies the
     * listener and caches it. Fetch errors are only logged, so the listener keeps whatever skin it
     * already received.
     */
    private void fetchSkin(Context context, String siteId, ApplicationSkinListener listener) {
        BuilderListener<ApplicationSkin> skinListener = new BuilderListener<ApplicationSkin>() {
            @Override
            public void built(ApplicationSkin skin) {
                handleBuiltSkin(skin);
            }

            public void handleBuiltSkin(ApplicationSkin skin) {
                Log.d("SkinManager", "[fetchSkin]  - Skin built");
                // The builder may call back on a background thread; posting keeps the field writes
                // and the cache write on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    applySkin(siteId, skin, listener, context);
                });
            }

            private void applySkin(String siteId, ApplicationSkin skin, ApplicationSkinListener listener, Context context) {
                if (siteId != null) {
                    lastRetailerSkin = skin;
                }

                // The listener is notified before caching, so the user sees the skin even if
                // storing it fails.
                notifyListener(skin, listener);

                // Cache the skin in the shared preferences
                storeSkin(context, skin, siteId);
            }

            @Override
            public void error(Call call, Exception e, int errorCode) {
                Log.d("SkinManager", "[fetchSkin] - Error during fetch of skin - " + e.getMessage() + " - Error code: " + errorCode);
            }
        };

        // Fetch the site's skin (or the default one when there is no site) with its images
        requestSkin(siteId, skinListener, true);

    }

    /**
     * Only site keys are removed; a null siteId removes "null-currentSkin" and leaves the generic
     * skin in place.
     */
    public void removeStoredSkin(Context context, String siteId) {
        Log.d("SkinManager", "[removeStoredSkin] - " + siteId);
        SharedPreferences prefs = context.getSharedPreferences(
                "MyBrandedAppPreferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(siteId + "-currentSkin");
        editor.apply();


    }

    /**
     * A null context counts as nothing stored, so callers fall through to the default skin.
     */
    private boolean isSkinStored(Context context, String siteId) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "MyBrandedAppPreferences",
                    Context.MODE_PRIVATE);

            String key = (siteId != null) ? siteId + "-currentSkin" : "currentSkin";

            Log.d("SkinManager", "[isSkinStored] - " + siteId + " - " + prefs.contains(key));
            return prefs.contains(key);
        } else {
            Log.d("SkinManager", "[isSkinStored] - " + siteId + " - false");
            return false;
        }
    }

    /**
     * Fetches only the skin metadata, without images, and downloads the full skin only when the
     * server's updatedDate is strictly later than the stored one, or the stored one could not be
     * read. Equal dates cause no download.
     */
    private void updateStoredSkin(Context context, String siteId, ApplicationSkin currentSkin, ApplicationSkinListener listener) {
        BuilderListener<ApplicationSkin> skinListener = new BuilderListener<ApplicationSkin>() {
            @Override
            public void built(ApplicationSkin applicationSkin) {
                checkForUpdate(applicationSkin);
            }

            public void checkForUpdate(ApplicationSkin applicationSkin) {
                // Lets check if there is an updated skin from our server. If there is, or the
                // stored skin could not be read, let's get the updated skin
                if (currentSkin == null || applicationSkin.getUpdatedDate().after(currentSkin.getUpdatedDate())) {
                    fetchSkin(context, siteId, listener);
                }
            }

            @Override
            public void error(Call call, Exception e, int errorCode) {
                // -1 is the code the skin builders pass on a parse failure, so this branch covers
                // transport or HTTP errors with a real code. It falls back to the stored generic
                // skin.
                if (errorCode != -1) {
                    notifyListener(getStoredSkin(context, null), listener);
                } else if (e instanceof HttpErrorException) {
                    // A builder failure that is an HttpErrorException drops the cached site skin
                    // so it is fetched again next time.
                    removeStoredSkin(context, siteId);
                }
            }
        };

        requestSkin(siteId, skinListener, false);
    }

    //endregion

    //region True work
    public void getApplicationSkin(Context context, String siteId, ApplicationSkinListener listener) {
        Log.d("SkinManager", "[getApplicationSkin] - " + siteId);
        // The lookup order is stored site skin, then stored generic skin, then the subclass
        // default. The listener may therefore be called twice, once with the cached or default
        // skin and once with the fresh one.
        if (siteId != null && isSkinStored(context, siteId)) {
            Log.d("SkinManager", "[getApplicationSkin] - Dealer - " + siteId);
            /*
            We are dealing with a Retailer skin
             */
            ApplicationSkin storedSkin = getStoredSkin(context, siteId);

            // Send back the stored skin to the listener
            notifyListener(storedSkin, listener);

            lastRetailerSkin = storedSkin;

            // Update stored skin in background, if there is something to update
            updateStoredSkin(context, siteId, storedSkin, listener);

        } else if (isSkinStored(context, null)) {
            Log.d("SkinManager", "[getApplicationSkin] - Generic - " + siteId);
            /*
            Lets display cached generic skin
             */
            ApplicationSkin storedSkin = getStoredSkin(context, null);

            // Send back the stored skin to the listener
            notifyListener(storedSkin,listener);

            // The generic skin is only a placeholder here, so the site skin is always fetched in
            // full rather than checked for an update.
            if (siteId != null) { // We still have to fetch the site specific skin
                fetchSkin(context, siteId, listener);
            } else { // Update the stored generic skin in background
                updateStoredSkin(context, null, storedSkin, listener);
            }
        } else {
            Log.d("SkinManager", "[getApplicationSkin] - Default - " + siteId);
            /*
            Example:
                The app has just been launched for the first time and it's the first time skin data is requested
             */
            ApplicationSkin defaultSkin = getDefaultSkin(context);

            // Set default visual
            notifyListener(defaultSkin, listener);

            // Fetch the site's skin from our server, or the default one when there is no site
            fetchSkin(context, siteId, listener);
        }
    }

    public void resetLastRetailerSkin() {
        lastRetailerSkin = null;
    }

    /**
     * Returning the retailer skin also makes it the last skin, so getLastSkin reflects it
     * afterwards.
     */
    public ApplicationSkin getLastRetailerSkin() {
        if (lastRetailerSkin != null) {
            Log.d("SkinManager", "[getLastRetailerSkin] - Returning last retailer skin");
            lastSkin = lastRetailerSkin;
            return lastSkin;
        } else {
            Log.d("SkinManager", "[getLastRetailerSkin] - Returning null");
            return null;
        }
    }

    public ApplicationSkin getLastSkin() {
        if (lastSkin != null) {
            Log.d("SkinManager", "[getLastSkin] - Returning last skin");
            return lastSkin;
        } else {
            Log.d("SkinManager", "[getLastSkin] - Returning null");
            return null;
        }
    }

    /**
     * Returns null rather than the subclass default when no generic skin is cached or the context
     * is null.
     */
    public ApplicationSkin getDefaultApplicationSkin(Context context) {
        if (context != null && isSkinStored(context, null)) {
            lastSkin = getStoredSkin(context, null);

            return lastSkin;
        }

        return null;
    }
    //endregion

    //region Helpers

    private void requestSkin(String siteId, BuilderListener<ApplicationSkin> listener, boolean getImages) {
        Log.d("SkinManager", "[fetchSkin] - Fetching skin - " + siteId);
        String urlSubPath;
        if (siteId != null) {
            urlSubPath = String.format("MobileApplicationSkin/%s", siteId);
        } else {
            // The generic endpoint is addressed by the application id, Base64-encoded URL-safe
            // without line breaks so it fits in one path segment.
            urlSubPath = String.format("MobileApplicationSkin/Default/%s", Base64.encodeToString(MBAConstants.APPLICATION_ID.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
        }

        if (getImages) {
            httpClient.Get(listener, urlSubPath, ApplicationSkin.getBuilder());
        } else {
            httpClient.Get(listener, urlSubPath, ApplicationSkin.getBuilderWithoutImages());
        }
    }

    /**
     * Null skins and null listeners are ignored, so a failed cache read never reaches the
     * listener.
     */
    private void notifyListener(ApplicationSkin skin, ApplicationSkinListener listener) {
        if (skin != null && listener != null) {
            lastSkin = skin;
            Log.d("SkinManager", "[sendSkinToListener]");
            //Send skin back  to the Main Thread
            // The delivery hands over the skin passed in, even if a later notify changes
            // lastSkin before the post runs.
            new Handler(Looper.getMainLooper()).post(() -> deliverSkin(skin, listener));
        }
    }

    private void deliverSkin(ApplicationSkin skin, ApplicationSkinListener listener) {
        listener.onApplicationSkinReceived(skin);
    }

    /**
     * Never returns null as long as getDefaultSkin does not.
     */
    public ApplicationSkin getLastSkinOrDefault(Context context) {
        ApplicationSkin lastSkin = this.getLastSkin();

        // get the current global skin
        return lastSkin == null ? this.getDefaultSkin(context) : lastSkin;
    }
    //endregion
}
