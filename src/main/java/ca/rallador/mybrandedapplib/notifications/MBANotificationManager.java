/*
 * Records per-vehicle, per-device notification choices as booleans in the
 * "MyBrandedAppPreferences" shared preferences file, one key per channel type. A process-wide
 * singleton also remembers in memory which channel types were enabled since it was created, and
 * disableAllNotifications works only from that set. Reading a key gives one of three states,
 * because a missing key is told apart from a stored false.
 */
package ca.rallador.mybrandedapplib.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class MBANotificationManager {
    private static MBANotificationManager instance = null;
    /**
     * Channel types passed to enableNotifications in this process; never persisted, and not
     * touched by disableNotifications or removeNotificationPreference.
     */
    private Set<String> notificationKeys;

    private MBANotificationManager() {
        notificationKeys = new HashSet<>();
    }

    public static MBANotificationManager getInstance() {
        if (instance == null) {
            instance = new MBANotificationManager();
        }
        return instance;
    }

    public void enableNotifications(Context context, @NonNull String channelType, @NonNull String vin, @NonNull String mobileId) {
        notificationKeys.add(channelType);
        // Every method builds the same key shape: vin "V1", mobileId "M2" and channel "push" give
        // "V1-M2-push-notificationsEnabled".
        String key = String.format("%s-%s-%s-notificationsEnabled", vin, mobileId, channelType);
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyBrandedAppPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, true);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public void disableNotifications(Context context, @NonNull String channelType, @NonNull String vin, @NonNull String mobileId) {
        Log.d("MCNotificationManager", "[disableNotifications] - Unsubscribing from ca.rallador.mybrandedapplib.notifications for " + channelType);
        String key = String.format("%s-%s-%s-notificationsEnabled", vin, mobileId, channelType);
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyBrandedAppPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, false);
        editor.apply();
    }

    public void removeNotificationPreference(Context context, @NonNull String channelType, @NonNull String vin, @NonNull String mobileId) {
        Log.d("MCNotificationManager", "[removeNotificationPreference] - Deleting notifications key for " + channelType);
        String key = String.format("%s-%s-%s-notificationsEnabled", vin, mobileId, channelType);
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyBrandedAppPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removing the key, unlike storing false, makes areNotificationsEnabled report
        // NOTIFICATIONS_NOT_SET again.
        editor.remove(key);
        editor.apply();
    }

    public void disableAllNotifications(Context context, @NonNull String vin, @NonNull String mobileId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyBrandedAppPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Covers only channel types held in notificationKeys, so a channel enabled in an earlier
        // process run keeps its stored true value here.
        for (String channelType: notificationKeys) {
            Log.d("MCNotificationManager", "[disableNotifications] - Unsubscribing from ca.rallador.mybrandedapplib.notifications for " + channelType);
            String key = String.format("%s-%s-%s-notificationsEnabled", vin, mobileId, channelType);
            editor.putBoolean(key, false);
            editor.apply();
        }
        // After clearing, a second call does nothing until enableNotifications adds channels
        // again.
        notificationKeys.clear();
    }

    public enum NotificationsPresence {
        NOTIFICATIONS_NOT_SET,
        NOTIFICATIONS_ENABLED,
        NOTIFICATIONS_DISABLED
    }

    public NotificationsPresence areNotificationsEnabled(Context context, @NonNull String channelType, @NonNull String vin, @NonNull String mobileId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyBrandedAppPreferences", Context.MODE_PRIVATE);
        String key = String.format("%s-%s-%s-notificationsEnabled", vin, mobileId, channelType);
        if (!sharedPreferences.contains(key)) {
            return NotificationsPresence.NOTIFICATIONS_NOT_SET;
        }
        // The default of true is never used, since contains() already confirmed the key exists.
        boolean notificationsEnabled = sharedPreferences.getBoolean(key, true);
        return notificationsEnabled ? NotificationsPresence.NOTIFICATIONS_ENABLED : NotificationsPresence.NOTIFICATIONS_DISABLED;
    }
}
