package app.com.lightwave.connected;

import static app.com.lightwave.connected.UserSession.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import app.com.lightwave.connected.services.notifications.SmartControlFirebaseMessagingService;
import standin.StandInServer;

/**
 * Push token kept, and the remote-config default that names the dealer topics. (A dealer's push and
 * its tap through the launcher to the communication: RetailerJobsTest, whose server is up before
 * the application reads its branded-app address.)
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationJobsTest {

    private static final String SUFFIXED_TOPIC = "D7-com.lightwavetechnology.carlink-android";

    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = UserSession.freshSession();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newTokenIsKeptEncrypted() throws Exception {
        // A token arriving through the service must be kept without any login.
        Robolectric.buildService(SmartControlFirebaseMessagingService.class).create().get().onNewToken("token-42");

        String stored = prefs().getString("notificationToken", null);
        // Stored as ciphertext, so the raw token must never be what the preferences hold.
        assertNotEquals("token-42", stored);
        assertEquals("token-42", SmartControlApplication.getKeystore().decrypt(stored));
    }

    @Test
    public void remoteConfigDefaultReadAtStartNamesTopicsAfterTheDealer() {
        // Left by a session whose remote config asked for the suffixed topic names.
        prefs().edit().putStringSet("DEALERS_ID", Collections.singleton("D7"))
                .putStringSet("MBA_TOPICS", Collections.singleton(SUFFIXED_TOPIC)).commit();
        // Subscribing first lets the test see the suffixed topic dropped at login.
        FirebaseMessaging.getInstance().subscribeToTopic(SUFFIXED_TOPIC);

        // Logging in starts the app, which reads the remote-config default and resubscribes the
        // dealer topics.
        UserSession.logIn(server);

        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("D7"));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains(SUFFIXED_TOPIC));
        // The stored topic set is replaced by the plain dealer ids, not merged with the old names.
        assertEquals(new HashSet<>(Arrays.asList("D7")), prefs().getStringSet("MBA_TOPICS", null));
    }
}
