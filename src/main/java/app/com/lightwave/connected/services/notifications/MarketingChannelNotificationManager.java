/*
 * Keeps the device's Firebase Cloud Messaging topic subscriptions in step with the
 * marketing-channel dealers a user has enabled. A shared instance is fetched with a user name; a
 * different name reloads the stored dealer ids and topic names from preferences and resubscribes
 * them all. enableNotifications and disableNotifications change one dealer, updating the in-memory
 * lists, the persisted sets and a per-user, per-dealer flag that getNotificationPresenceStatus
 * reads back.
 */
package app.com.lightwave.connected.services.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import app.com.lightwave.connected.SmartControlApplication;
import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.bluetooth.SystemsListManager;

import ca.rallador.mybrandedapplib.managers.MBAManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MarketingChannelNotificationManager {
    private static String logTag = "MarketingChannelNotificationManager";
    /**
     * Starts empty; changeUser compares against it to decide whether to reload the lists and
     * resubscribe.
     */
    private String userName = "";
    private static MarketingChannelNotificationManager instance;
    /**
     * In-memory copies of the DEALERS_ID and MBA_TOPICS preference sets; each change to them is
     * written back by persistSubscriptions.
     */
    private ArrayList<String> dealerIds, topicNames;

    private MarketingChannelNotificationManager () {}

    /**
     * Replaces the shared instance from tests; setting null makes the next getInstanceWithUserName
     * build a new one.
     */
    @VisibleForTesting
    public static void setInstance(MarketingChannelNotificationManager instance) {
        MarketingChannelNotificationManager.instance = instance;
    }

    public enum NotificationsPresence {
        NOTIFICATIONS_NOT_SET,
        NOTIFICATIONS_ENABLED,
        NOTIFICATIONS_DISABLED
    }

    /**
     * Double-checked creation under the class lock; the given name is then applied on every call,
     * so any caller passing a new name switches the user for all holders of the instance.
     */
    public static MarketingChannelNotificationManager getInstanceWithUserName (@NonNull String userName) {
        if (instance == null) {
            synchronized (MarketingChannelNotificationManager.class) {
                if (instance == null) {
                    instance = new MarketingChannelNotificationManager();
                }
            }
        }
        instance.changeUser(userName);
        return instance;
    }

    /**
     * A repeated name does nothing. The list keys are not per user, so the reload reads the same
     * sets for any name; the name only selects the legacy and flag keys.
     */
    private void changeUser(String newUserName) {
        if (!this.userName.equals(newUserName)) {
            this.userName = newUserName;

            this.dealerIds = loadDealerIds();
            this.topicNames = loadTopicNames();

            resubscribeAll();
        }
    }

    private void resubscribeAll() {
        // Runs first because enableNotifications adds migrated dealers to dealerIds, so the loop
        // below subscribes them too.
        migrateLegacyDealers();

        // Topics subscribed in this pass; stored topics missing from it are unsubscribed. With the
        // Remote Config flag on, dealerIds [d9] and topicNames [d9, x] give an unsubscribe from
        // d9, a subscribe to the suffixed d9, then unsubscribes from d9 and x, leaving only the
        // suffixed name.
        ArrayList<String> madeSubs = new ArrayList<>();
        for (String dealerId: dealerIds) {
            String topicName = buildTopicName(dealerId);

            // The bare dealerId topic is replaced by the built topic name
            if (!topicName.equals(dealerId)) {
                Log.d(logTag, String.format("[MarketingChannelNotificationManager] - Unsubscribing from %s", dealerId));
                FirebaseMessaging.getInstance().unsubscribeFromTopic(dealerId);
            }

            Log.d(logTag, String.format("[MarketingChannelNotificationManager] - Subscribing to %s", topicName));
            FirebaseMessaging.getInstance().subscribeToTopic(topicName);
            madeSubs.add(topicName);
        }

        for (String topicName: topicNames) {
            if (!madeSubs.contains(topicName)) {
                Log.d(logTag, String.format("[MarketingChannelNotificationManager] - Unsubscribing from %s", topicName));
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName);
            }
        }
        topicNames.clear(); topicNames.addAll(madeSubs);
        persistSubscriptions();
    }

    /**
     * Moves legacy per-system dealer flags into the current scheme, removing each legacy key
     * whether it was true or false so it is migrated at most once; with no application context
     * nothing is migrated.
     */
    private void migrateLegacyDealers() {
        Context context = SmartControlApplication.getContext();
        if (context == null) { return; }

        ArrayList<BleSystem> systems = SystemsListManager.getInstance().getSystemsList(context);
        for (BleSystem system: systems) {
            String dealerId = MBAManager.getInstance().getDealerId(context, userName, system.getId());
            if (dealerId != null) {
                SharedPreferences prefs = context.getSharedPreferences("MyBrandedAppPreferences", Context.MODE_PRIVATE);
                // Legacy key from user, system id and dealer id, e.g.
                // u1-s1-d9-notificationsEnabled; a missing key counts as false, so only a stored
                // true triggers a move.
                String notificationsEnabledKey = String.format("%s-%s-%s-notificationsEnabled", userName, system.getId(), dealerId);
                if (prefs.getBoolean(notificationsEnabledKey, false)) {
                    // Move the legacy subscription from the bare dealerId topic to the built topic name
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(dealerId);
                    enableNotifications(dealerId);
                }
                prefs.edit().remove(notificationsEnabledKey).apply();
            }
        }
    }

    public void enableNotifications(@NonNull String dealerId) {
        String topicName = buildTopicName(dealerId);
        Log.d(logTag, String.format ("[enableNotifications] - Subscribing to notifications for %s", topicName));

        // Enabling an enabled dealer again adds nothing.
        addSubscription(dealerId, topicName);
        FirebaseMessaging.getInstance().subscribeToTopic(topicName);
        storeNotificationFlag(dealerId, true);
    }

    public void disableNotifications(@NonNull String dealerId) {
        String topicName = buildTopicName(dealerId);
        Log.d(logTag, String.format ("[disableNotifications] - Unsubscribing from notifications for %s", topicName));

        removeSubscription(dealerId, topicName);
        // ArrayList.remove drops one occurrence, so the unsubscribe is skipped only if the topic
        // was listed more than once.
        if (!topicNames.contains(topicName)) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName);
        }
        storeNotificationFlag(dealerId, false);
    }

    private void storeNotificationFlag(@NonNull String dealerId, boolean value) {
        if (userName == null) {
            return;
        }

        // User u1 and dealer d9 give u1-d9-marketingChannelNotificationsEnabled, the same key
        // getNotificationPresenceStatus builds.
        String notificationsKey = userName + "-" + dealerId + "-marketingChannelNotificationsEnabled";
        SharedPreferences.Editor editor = SmartControlApplication.getContext().getSharedPreferencesEditor();
        editor.putBoolean(notificationsKey, value);
        editor.apply();
    }

    /**
     * Unsubscribes every listed topic, then empties both lists; the per-dealer flags are left
     * untouched, so getNotificationPresenceStatus keeps reporting earlier choices.
     */
    public void disableAllNotifications() {
        for (String topicName: topicNames) {
            Log.d(logTag, String.format ("[disableNotifications] - Unsubscribing from notifications for %s", topicName));
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName);
        }
        clearSubscriptions();
    }

    public NotificationsPresence getNotificationPresenceStatus(@NonNull String dealerId) {
        String notificationsKey = userName + "-" + dealerId + "-marketingChannelNotificationsEnabled";
        SharedPreferences prefs = SmartControlApplication.getContext().getSharedPreferences();
        // A missing key means NOT_SET; otherwise the stored boolean picks ENABLED or DISABLED, and
        // the default true is never used.
        if (prefs.contains(notificationsKey)) {
            return prefs.getBoolean(notificationsKey, true) ?
                    NotificationsPresence.NOTIFICATIONS_ENABLED :
                    NotificationsPresence.NOTIFICATIONS_DISABLED;
        }
        return NotificationsPresence.NOTIFICATIONS_NOT_SET;
    }

    public boolean areNotificationEnabled(@NonNull String dealerId) {
        return getNotificationPresenceStatus(dealerId) == NotificationsPresence.NOTIFICATIONS_ENABLED;
    }

    private void addSubscription(String dealerId, String topicName) {
        // Contains checks keep both lists free of duplicates; the lists are persisted even when
        // nothing changed.
        if (!dealerIds.contains(dealerId)) dealerIds.add(dealerId);
        if (!topicNames.contains(topicName)) topicNames.add(topicName);
        persistSubscriptions();
    }

    private void removeSubscription(String dealerId, String topicName) {
        dealerIds.remove(dealerId);
        topicNames.remove(topicName);
        persistSubscriptions();
    }

    private void clearSubscriptions() {
        dealerIds.clear();
        topicNames.clear();
        persistSubscriptions();
    }

    private void persistSubscriptions() {
        // Copies into new HashSets, which drops order; commit writes synchronously, so the sets
        // are stored before the method returns.
        Set<String> dealerIdsSet = new HashSet<String>(dealerIds);
        Set<String> topicNamesSet = new HashSet<String>(topicNames);
        SharedPreferences.Editor editor = SmartControlApplication.getContext().getSharedPreferencesEditor();
        editor.putStringSet("DEALERS_ID", dealerIdsSet);
        editor.putStringSet("MBA_TOPICS", topicNamesSet);
        editor.commit();
    }

    @NonNull
    private ArrayList<String> loadDealerIds() {
        return readStoredSet("DEALERS_ID");
    }

    @NonNull
    private ArrayList<String> loadTopicNames() {
        return readStoredSet("MBA_TOPICS");
    }

    @NonNull
    private ArrayList<String> readStoredSet(String prefName) {
        SharedPreferences prefs = SmartControlApplication.getContext().getSharedPreferences();
        Set<String> set = prefs.getStringSet(prefName, null);
        // A missing key gives an empty list; otherwise the stored set is copied so later list
        // edits do not touch it.
        return set == null ? new ArrayList<>() : new ArrayList<>(set);
    }

    private String buildTopicName(String dealerId) {
        // With ANDROID_TOPIC true, d9 becomes d9-com.lightwavetechnology.carlink-android,
        // otherwise the bare id; resubscribeAll reconciles a change on the next user switch.
        return FirebaseRemoteConfig.getInstance().getBoolean ("ANDROID_TOPIC") ?
                dealerId + "-com.lightwavetechnology.carlink-android" : dealerId;
    }
}
