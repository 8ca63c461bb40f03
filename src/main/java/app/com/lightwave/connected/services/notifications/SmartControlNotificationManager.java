/*
 * Turns an incoming Firebase message into a system notification. Only messages with a data payload
 * are shown: Title and Body become the text, a dealer id taken from the sender topic or a dealerId
 * field is saved to preferences, and tapping opens SplashActivity with a fromNotification extra.
 * Every notification uses the same id, so a new one replaces the previous one, and posting it also
 * creates the high-importance channel on Android O and later and wakes the screen.
 */
package app.com.lightwave.connected.services.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.ui.activity.SplashActivity;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class SmartControlNotificationManager {

    private static SmartControlNotificationManager instance;

    /**
     * Lazy creation without locking; callers share one instance.
     */
    public static SmartControlNotificationManager getInstance() {
        if (instance == null) {
            instance = new SmartControlNotificationManager();
        }
        return instance;
    }

    public void processNotification(Context context, RemoteMessage remoteMessage) {
        Log.d("SCNotificationManager", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        Map<String, String> messageData = null;
        // An empty data map leaves messageData null, so the message produces no notification.
        if (remoteMessage.getData().size() > 0) {
            Log.d("SCNotificationManager", "Message data payload: " + remoteMessage.getData());

            messageData = remoteMessage.getData();
        }

        // Only messages with a data payload are shown.
        if (messageData != null) {
            String notificationTitle = messageData.get("Title");
            String notificationMessage = messageData.get("Body");

            String dealerId = null;
            try {
                // A sender of /topics/d9-com.lightwavetechnology.carlink-android yields that whole
                // topic name, suffix included, unless the payload has a dealerId field; a sender
                // without /topics/ throws, the exception is swallowed and dealerId stays null.
                dealerId = remoteMessage.getFrom().split("/topics/")[1];
                if (messageData.containsKey("dealerId")) {
                    dealerId = messageData.get("dealerId");
                }
            } catch (Exception e) { }

            Intent remoteIntent = new Intent(context, SplashActivity.class);
            remoteIntent.putExtra("fromNotification", true);

            SharedPreferences.Editor preferencesEditor = context.getSharedPreferences(
                    context.getResources().getString(R.string.prefs_name), Context.MODE_PRIVATE).edit();
            // Overwrites any earlier value in the prefs_name file, even with null.
            preferencesEditor.putString("notification-dealerId", dealerId);
            preferencesEditor.apply();

            // If SplashActivity is already on top it receives the intent instead of a new
            // instance, and activities above an existing instance are cleared.
            remoteIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A fixed id, so each notification replaces the one still showing.
            int notificationId = 42;

            // Request code 0 with FLAG_CANCEL_CURRENT cancels the existing matching PendingIntent,
            // so only the newest notification's intent stays valid.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,0, remoteIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            showNotification(
                    context,
                    buildNotification(context, notificationTitle, notificationMessage, pendingIntent),
                    notificationId
            );
        }
    }

    private Notification buildNotification(Context context,
                                           String notificationTitle, String notificationMessage,
                                           PendingIntent resultPendingIntent) {
        // The channel id must match the one created in showNotification; PRIORITY_MAX and
        // DEFAULT_ALL set urgency, sound and vibration on devices before O, where channels do not
        // exist.
        return new NotificationCompat
                .Builder(context, "SMARTCONTROL_NOTIFICATIONS")
                .setSmallIcon(R.drawable.logo_white)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
    }

    private void showNotification(Context context, Notification notification, int notificationId) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            acquireWakeLock(context);

            // Creating the channel on every post is harmless because an existing channel with the
            // same id is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel channel = new NotificationChannel(
                        "SMARTCONTROL_NOTIFICATIONS",
                        "SMARTCONTROL_NOTIFICATIONS",
                        NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);

            }
            notificationManager.notify(notificationId, notification);
        }
    }

    private void acquireWakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // Turns the screen on for the notification; the 15000 ms timeout releases the lock
            // automatically, and ON_AFTER_RELEASE keeps the screen on briefly afterwards.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "SCNotificationManager"
            );
            wakeLock.acquire(15000L);
        }
    }
}
