/*
 * Lazily created singleton around Firebase Remote Config. initializeInstance must run before fetch
 * or activateFetched, because both use the remoteConfig field it sets. fetch normally lets cached
 * values live for cacheExpirationSeconds. A one-shot flag stored in shared preferences by
 * specialFetch forces the next fetch to use an expiry of zero, and reading the flag clears it.
 * activateFetched applies values from an earlier fetch and then starts another fetch, whose values
 * are applied by a later activation.
 */
package app.com.lightwave.connected.services;

import android.content.SharedPreferences;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.SmartControlApplication;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class RemoteConfigManager {
    public static final String LOG_TAG = "REMOTE_CONFIG_MANAGER";
    private static RemoteConfigManager instance;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Cache lifetime in seconds passed to fetch; zero makes the fetch bypass cached values.
     */
    private long cacheExpirationSeconds = 3600;

    private RemoteConfigManager(){
    }

    /**
     * Lets tests replace the singleton, including with null to force a fresh one.
     */
    @VisibleForTesting
    public static void setInstance(RemoteConfigManager newInstance) {
        instance = newInstance;
    }

    public static RemoteConfigManager getInstance(){
        if (instance == null) {
            synchronized (RemoteConfigManager.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null) {
                    instance = new RemoteConfigManager();
                }
            }
        }
        return instance;
    }

    public void specialFetch() {
        SharedPreferences.Editor preferenceEditor = SmartControlApplication.getContext().getSharedPreferencesEditor();
        preferenceEditor.putBoolean("REMOTE_CONFIG_SPECIAL_FETCH", true).apply();
    }

    public void initializeInstance() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        // Developer mode drops the cache expiry to zero so that every fetch goes to the server.
        if (remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpirationSeconds = 0;
        }
    }

    /**
     * Reads the flag and removes it, so only one fetch after specialFetch skips the cache.
     */
    private boolean consumeSpecialFetchFlag() {
        SharedPreferences prefs = SmartControlApplication.getContext().getSharedPreferences();
        boolean specialFetch = prefs.getBoolean("REMOTE_CONFIG_SPECIAL_FETCH", false);

        if (specialFetch) {
            SharedPreferences.Editor editor = SmartControlApplication.getContext().getSharedPreferencesEditor();
            editor.remove("REMOTE_CONFIG_SPECIAL_FETCH").apply();
        }

        return specialFetch;
    }

    public void fetch()  {
        // With the flag set this fetches with an expiry of 0; otherwise it uses
        // cacheExpirationSeconds, normally 3600.
        remoteConfig.fetch(consumeSpecialFetchFlag() ? 0 : cacheExpirationSeconds)
                .addOnCompleteListener(task -> logFetchResult(task));
    }

    /**
     * The outcome is only logged; callers are not told whether the fetch succeeded.
     */
    private static void logFetchResult(Task<Void> task) {
        Log.d(LOG_TAG, String.format("[fetch] - Fetch %s", task.isSuccessful() ? "successful" : "FAILED"));
    }

    public void activateFetched(){
        remoteConfig.activateFetched();
        fetch();
    }

}
