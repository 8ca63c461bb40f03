/*
 * Firebase messaging entry point: each incoming message is handed with the application context to
 * the SmartControlNotificationManager singleton, and each new registration token is encrypted with
 * the app keystore and saved under notificationToken in the preferences file named by prefs_name.
 */
package app.com.lightwave.connected.services.notifications;

import android.content.SharedPreferences;
import android.util.Log;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.SmartControlApplication;

import ca.rallador.simpleandroidkeystore.util.SimpleAndroidKeystore;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class SmartControlFirebaseMessagingService extends FirebaseMessagingService {

    private static final String logTag = "SmartControlFirebaseMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // The application context is passed rather than the service, and the manager decides
        // whether anything is shown.
        SmartControlNotificationManager.getInstance().processNotification(
                SmartControlApplication.getContext(),
                remoteMessage
        );
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        if (token != null) {
            Log.d(logTag, "[onTokenRefresh] - Refreshed token received");
            // Store the token encrypted in the preferences
            SimpleAndroidKeystore keystore = SmartControlApplication.getKeystore();
            String encryptedToken = null;
            try {
                // If encryption throws, the trace is printed and encryptedToken stays null, and
                // that null is what gets written below.
                encryptedToken = keystore.encrypt(SmartControlApplication.getContext(), token);
            } catch (Exception e) {
                e.printStackTrace();
            }

            SharedPreferences.Editor preferencesEditor = SmartControlApplication.getContext().getSharedPreferences(
                    SmartControlApplication.getContext().getString(R.string.prefs_name), MODE_PRIVATE).edit();
            preferencesEditor.putString("notificationToken", encryptedToken);
            preferencesEditor.apply();

        } else {
            // A null token writes nothing, so any previously stored token remains.
            Log.d(logTag, "[onTokenRefresh] - Refreshed token null");
        }
    }
}
