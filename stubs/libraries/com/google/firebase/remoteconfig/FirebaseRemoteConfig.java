// Stand-in replacement for the Firebase Remote Config library, written for this project from its
// callers. There is no config server: values are the in-app defaults read from the XML resource
// given to setDefaults (<defaultsMap><entry><key/><value/></entry>...), fetch completes at once
// with nothing new, and activateFetched has nothing to apply.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class FirebaseRemoteConfig {

    private static final String LOG_TAG = "FirebaseRemoteConfig";

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new HashMap<>();
    private FirebaseRemoteConfigSettings configSettings =
            new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        configSettings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(configSettings);
    }

    /**
     * Reads the default values from an XML resource of the application.
     */
    public void setDefaults(int xmlResourceId) {
        Context context = applicationContext();
        if (context == null) {
            Log.w(LOG_TAG, "No application context: defaults not loaded");
            return;
        }
        Map<String, String> defaults = new HashMap<>();
        XmlResourceParser parser = context.getResources().getXml(xmlResourceId);
        try {
            String key = null;
            String value = null;
            String tag = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag)) {
                        value = parser.getText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value != null ? value : "");
                    }
                    tag = null;
                }
                event = parser.next();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot read defaults", e);
        } finally {
            parser.close();
        }
        synchronized (values) {
            values.clear();
            values.putAll(defaults);
        }
    }

    /**
     * There is no server to ask, so the returned task is already successful.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        // Succeeds at once with nothing fetched; Firebase asks its server and completes the task
        // later.
        return Tasks.forResult(null);
    }

    /**
     * @return false: nothing is ever fetched, so there is nothing to activate
     */
    public boolean activateFetched() {
        // Always false here; Firebase returns true when fetched values were activated.
        return false;
    }

    /**
     * @return true for "true", "1", "yes" or "on" (any case), false otherwise or when unset
     */
    public boolean getBoolean(String key) {
        // Firebase also reads "t" and "y" (any case) as true; here they give false.
        String value = getString(key).toLowerCase(java.util.Locale.US);
        return value.equals("true") || value.equals("1") || value.equals("yes") || value.equals("on");
    }

    /**
     * @return the value, or "" when unset
     */
    private String getString(String key) {
        synchronized (values) {
            String value = values.get(key);
            return value != null ? value : "";
        }
    }

    /**
     * The real library gets its Context at start-up from a content provider of its own; this
     * stand-in asks the running process for its Application instead.
     */
    private static Context applicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot find the application", e);
            return null;
        }
    }
}
