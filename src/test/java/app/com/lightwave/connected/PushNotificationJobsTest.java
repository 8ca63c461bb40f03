package app.com.lightwave.connected;

import static app.com.lightwave.connected.UserSession.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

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

import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.notifications.SmartControlFirebaseMessagingService;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.ui.activity.SplashActivity;
import ca.rallador.mybrandedapplib.managers.MBAManager;
import ca.rallador.mybrandedapplib.models.MobileUser;
import standin.StandInServer;

/**
 * Push messages (notification, tap through the launcher to the dealer's vehicle, token kept) and
 * the remote-config default that names the dealer topics.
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
    public void dealerPushShowsANotificationWhoseTapOpensTheDealersVehicle() throws Exception {
        UserSession.logIn(server);
        UserSession.addSystem(new BleSystem("AA:BB:CC:00:00:01"));
        BleSystem dealerSystem = UserSession.addSystem(new BleSystem("AA:BB:CC:00:00:02"));
        MobileUser link = new MobileUser();
        link.setDealerId("D7");
        link.setMobileUserId("MU-1");
        MBAManager.getInstance().storeMobileUserData(app, link, UserSession.EMAIL, dealerSystem.getId());

        Intent push = new Intent(app, SmartControlFirebaseMessagingService.class)
                .putExtra("from", "/topics/D7").putExtra("Title", "Spring offer").putExtra("Body", "Oil change -20%");
        Robolectric.buildService(SmartControlFirebaseMessagingService.class, push).create().startCommand(0, 1);

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(42);
        assertEquals("Spring offer", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Oil change -20%", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("SMARTCONTROL_NOTIFICATIONS", notification.getChannelId());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Activity splash = Robolectric.buildActivity(SplashActivity.class, tap).create().get();
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(RemoteControlScreenActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("fromNotification", false));
        assertEquals(dealerSystem.getId(), ((BleSystem) home.getSerializableExtra("system")).getId());
        assertFalse(prefs().contains("notification-dealerId"));

        Robolectric.buildActivity(RemoteControlScreenActivity.class, home).create();
        assertEquals(dealerSystem.getId(), prefs().getString("currentSystemId", null));
    }

    @Test
    public void newTokenIsKeptEncrypted() throws Exception {
        Robolectric.buildService(SmartControlFirebaseMessagingService.class).create().get().onNewToken("token-42");

        String stored = prefs().getString("notificationToken", null);
        assertNotEquals("token-42", stored);
        assertEquals("token-42", SmartControlApplication.getKeystore().decrypt(stored));
    }

    @Test
    public void remoteConfigDefaultReadAtStartNamesTopicsAfterTheDealer() {
        // Left by a session whose remote config asked for the suffixed topic names.
        prefs().edit().putStringSet("DEALERS_ID", Collections.singleton("D7"))
                .putStringSet("MBA_TOPICS", Collections.singleton(SUFFIXED_TOPIC)).commit();
        FirebaseMessaging.getInstance().subscribeToTopic(SUFFIXED_TOPIC);

        UserSession.logIn(server);

        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("D7"));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains(SUFFIXED_TOPIC));
        assertEquals(new HashSet<>(Arrays.asList("D7")), prefs().getStringSet("MBA_TOPICS", null));
    }
}
