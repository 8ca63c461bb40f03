/*
 * Posts the app's alarm and warning notifications and keeps the records around them.
 * createNotification picks an alarm sound from the connected system's remote starter model, makes
 * sure the matching channel exists on Android 8.0 and later, builds the notification, wakes the
 * screen, posts it and saves its icon in the app preferences. The battery warning pair reads and
 * writes a timestamp keyed by account and system, which limits that warning to once a day; both
 * calls must get the same flag to share a key.
 */
package app.com.lightwave.connected.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.DrawableRes;
import android.support.v4.app.NotificationCompat;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.ui.activity.SplashActivity;

import java.util.Date;

public class AlarmNotificationHelper {

    /**
     * Alarms and warnings use separate channels, because from Android 8.0 sound, vibration and
     * lights belong to the channel rather than to each notification.
     */
    private static final String ALARM_CHANNEL_ID        = "SMART_CONTROL_CHANNEL_ALARM_ID_VIBRATE";
    private static final String WARNING_CHANNEL_ID      = "SMART_CONTROL_CHANNEL_WARNING_ID_VIBRATE";

    /**
     * Every notification posted here uses this id, so an alarm replaces a warning that is still
     * shown, and a warning replaces an alarm.
     */
    private static final int NOTIFICATION_ID            = 10;

    /**
     * iconResourceId is used as the large icon and is also the value saved afterwards: under the
     * error key for alarms and under the warning key otherwise.
     */
    public static void createNotification(Context context,
                                          String header,
                                          String footer,
                                          boolean isAlarmNotification,
                                          @DrawableRes int iconResourceId) {
        // Tapping the notification starts the splash screen with the same action and category the
        // launcher icon uses.
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                Intent.FLAG_ACTIVITY_NEW_TASK);

        // Stays empty when no system is connected or it has no protocol, which selects the siren
        // sound below.
        String remoteStarterModelName = "";

        if (SmartControlBluetoothManager.getInstance().getCurrentSystem() != null
                && SmartControlBluetoothManager.getInstance().getCurrentSystem().getManufacturer() != null) {
            remoteStarterModelName = SmartControlBluetoothManager.getInstance().getCurrentSystem().getManufacturer().getCurrentRemoteStarterModel();
        }

        // Only the exact names Prestige and Pursuit get the Prestige alarm, and any other model
        // gets the siren. The resource id becomes an android.resource URI because both the channel
        // and the builder take a sound URI.
        int ringtoneId = remoteStarterModelName.equals("Prestige") || remoteStarterModelName.equals("Pursuit")
                ? ConnectedSoundManager.CommandSound.ALARM_PRESTIGE.resId
                : ConnectedSoundManager.CommandSound.ALARM_SIREN.resId;
        Uri ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + ringtoneId);

        // The builder needs the channel id, so this runs first; below Android 8.0 the id is only
        // passed along.
        String channelId = ensureNotificationChannel(context, isAlarmNotification, ringtoneUri);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconResourceId))
                .setContentTitle(header)
                .setContentText(footer)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_ERROR);

        // These settings on the notification itself only apply below Android 8.0; from 8.0 the
        // channel's settings apply.
        if (isAlarmNotification) {
            notificationBuilder.setLights(Color.RED, 1500, 1500);
            notificationBuilder.setSound(ringtoneUri);
            notificationBuilder.setVibrate(buildVibrationPattern());
        } else {
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The wake lock is taken only when the notification can be posted, so the screen turns on
        // as it appears.
        if (notificationManager != null) {
            acquireWakeLock(context);
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }

        if (isAlarmNotification)
            saveErrorNotification(context, iconResourceId);
        else
            saveWarningNotification(context, iconResourceId);
    }

    /**
     * On Android, registering an existing channel id again only updates its name and description.
     * The ringtone first set on the alarm channel therefore stays, even if a different model is
     * connected later.
     */
    private static String ensureNotificationChannel(Context context, boolean isAlarmNotification, Uri ringtoneUri) {
        String channelId = isAlarmNotification ? ALARM_CHANNEL_ID : WARNING_CHANNEL_ID;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(isAlarmNotification ? R.string.notification_channel_name_alarm : R.string.alert_notification_title_warning);
            String description = name.toString();
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setVibrationPattern(buildVibrationPattern());

            if (isAlarmNotification) {
                channel.setLightColor(Color.RED);
                AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                        .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                        .build();
                channel.setSound(ringtoneUri, attributes);
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        return channelId;
    }

    /**
     * Build a vibration pattern to obtain a pulse alternating between off and
     * on.
     *
     * @return A vibration pattern.
     */
    private static long [] buildVibrationPattern() {
        long [] partialPattern = new long[2];
        partialPattern[0] = 1000L;
        partialPattern[1] = 3000L;
        // ceil(30000 * 2 / 3000) = 20 values follow the initial delay, so the pattern holds 21
        // entries.
        int alarmCycles = (int) Math.ceil(30000L * 2.0 / 3000L);
        long [] pattern = new long[alarmCycles + 1];
        // Android reads the array as wait, on, off, on and so on; a zero first entry starts
        // vibrating at once.
        pattern[0] = 0;
        // i runs 1, 3, ..., 19, and each pair becomes 1000 ms on and 3000 ms off: ten one-second
        // pulses over about 40 seconds.
        for (int i = 1; i < alarmCycles; i += partialPattern.length) {
            pattern[i] = partialPattern[0];
            pattern[i + 1] = partialPattern[1];
        }
        return pattern;
    }

    /**
     * This wakeLock should be acquired whenever alarm/warning notification is shown
     */
    private static void acquireWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            @SuppressLint("InvalidWakeLockTag")
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK |
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                    PowerManager.ON_AFTER_RELEASE,
                    "AlarmNotificationHelper");
            // The timeout releases the lock after 5 seconds. ACQUIRE_CAUSES_WAKEUP turns the
            // screen on, and ON_AFTER_RELEASE keeps it on briefly after release.
            wakeLock.acquire(5000L);
        }
    }

    /**
     * The result of getCurrentUser() is used without a check, so a user must be signed in. A
     * missing key reads as 0, so a warning never shown before is always allowed.
     */
    public static boolean canPresentBatteryWarning(SharedPreferences preferences, String systemUniqueId, boolean wasShownWithNotification) {
        long lastShownWarning = preferences.getLong(String.format(wasShownWithNotification ? "%s-%s-lastTimeBatteryWarningWithNotification" : "%s-%s-lastTimeBatteryWarning",
                AuthenticationManager.getInstance().getCurrentUser().getAccountId(), systemUniqueId), 0L);

        // Example: a warning saved at time T is allowed again only when now is greater than T +
        // 86400000 ms (24 hours), so exactly 24 hours later is still refused.
        long currentTimeMillis = new Date().getTime();

        // A warning may be presented again once a day has passed
        return (currentTimeMillis > lastShownWarning + 86400000L);
    }

    /**
     * Writes the timestamp that canPresentBatteryWarning reads, so shownWithNotification must
     * match the flag used there. apply() also commits any other edits pending on the caller's
     * editor.
     */
    public static void saveBatteryWarningTime(SharedPreferences.Editor editor, String systemUniqueId, boolean shownWithNotification) {
        editor.putLong(String.format(shownWithNotification ? "%s-%s-lastTimeBatteryWarningWithNotification" : "%s-%s-lastTimeBatteryWarning",
                AuthenticationManager.getInstance().getCurrentUser().getAccountId(), systemUniqueId),
                new Date().getTime())
                .apply();
    }

    /**
     * Only the latest warning icon is kept, since each call overwrites the previous id.
     */
    private static void saveWarningNotification(Context context, @DrawableRes int imageResId) {
        context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE).edit().putInt("SavedWarningNotification", imageResId).apply();
    }

    /**
     * Only the latest alarm icon is kept under its own key.
     */
    private static void saveErrorNotification(Context context, @DrawableRes int imageResId) {
        context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE).edit().putInt("SavedErrorNotification", imageResId).apply();
    }
}
