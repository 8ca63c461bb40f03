/*
 * Drives the retailer screens under Robolectric against a local HTTP server whose
 * BrandedAppService logs every request as "METHOD path", holds dealer links and vehicle dealers,
 * and can be switched offline. One server serves the whole class. The @Before method clears the
 * service's state, the app's singletons and the Firebase topic subscriptions so that no test sees
 * another's links or requests. Tests reach the screens as a user does: log in, open the remote
 * screen from the launcher intent, then click through to the hub or settings. They wait with
 * polling helpers because answers arrive on HTTP threads. The later tests check the rules
 * underneath: skin building and caching, opening hours, undelivered errors and dealer pushes.
 */
package app.com.lightwave.connected;

import static app.com.lightwave.connected.UserSession.EMAIL;
import static app.com.lightwave.connected.UserSession.idle;
import static app.com.lightwave.connected.UserSession.pressPositive;
import static app.com.lightwave.connected.UserSession.tapFiveTimes;
import static app.com.lightwave.connected.UserSession.text;
import static app.com.lightwave.connected.UserSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.firebase.messaging.FirebaseMessaging;

import io.reactivex.plugins.RxJavaPlugins;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.services.notifications.MarketingChannelNotificationManager;
import app.com.lightwave.connected.services.notifications.SmartControlFirebaseMessagingService;
import app.com.lightwave.connected.ui.activity.CarControlActivity;
import app.com.lightwave.connected.ui.activity.CommunicationsListActivity;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.ui.activity.RetailerHubActivity;
import app.com.lightwave.connected.ui.activity.SplashActivity;
import app.com.lightwave.connected.ui.activity.VehicleConfigurationActivity;
import app.com.lightwave.connected.ui.fragment.RetailerChangeFragment;
import app.com.lightwave.connected.ui.fragment.RetailerHubFragment;
import app.com.lightwave.connected.ui.fragment.RetailerOpeningHoursFragment;
import ca.rallador.mybrandedapplib.Activities.CommunicationWebViewActivity;
import ca.rallador.mybrandedapplib.exceptions.NullOpeningHourException;
import ca.rallador.mybrandedapplib.managers.MBAManager;
import ca.rallador.mybrandedapplib.managers.MBAThemeManager;
import ca.rallador.mybrandedapplib.managers.SkinManager;
import ca.rallador.mybrandedapplib.models.ApplicationSkin;
import ca.rallador.mybrandedapplib.models.DealerInformation;
import ca.rallador.mybrandedapplib.models.DealerOpeningHour;
import ca.rallador.mybrandedapplib.responses.ApplicationSkinBuilder;
import ca.rallador.mybrandedapplib.utils.BuilderListener;
import ca.rallador.mybrandedapplib.utils.HttpClient;
import standin.BrandedAppService;
import standin.StandInServer;

/**
 * The retailer jobs against the branded-app stand-in, from the remote control screen that the
 * launcher opens for a logged-in user on a paired system (Bluetooth absent): the dealer check and
 * its skin, the retailer hub and its contacts, linking, changing and removing the retailer by
 * phone number, the communications and the dealer notifications switch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RetailerJobsTest {

    /**
     * Address of the one system that every test pairs; the push test compares the id derived from
     * it with the one the launcher forwards.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /** The first dealer's skin: main colour (also its logo) and the "Today" hours, Sunday first. */
    private static final int NORTH_COLOR = 0xFF1E5AA8;
    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, because DAY_OF_WEEK runs from 1 (Sunday) to 7
     * (Saturday): on a Wednesday (4) the hub is expected to show index 3, "8:00 - 18:00".
     */
    private static final String[] NORTH_TODAY = {"Closed", "8:00 - 18:00", "8:00 - 18:00", "8:00 - 18:00",
            "8:00 - 20:00", "8:00 - 17:00", "9:00 - 13:00"};

    // Started before the application is created: the app reads its branded-app address then.
    private static StandInServer server;
    /**
     * The server's service; its requests, links, vehicleDealers and offline fields outlive each
     * test and are reset in freshState.
     */
    private static BrandedAppService branded;
    /**
     * Dealer ids 0 and 1 of the service, read once; the hub tests expect north's phone to be
     * 514-555-0101 and lakeside's to be 438-555-0201.
     */
    private static String north;
    private static String lakeside;
    /**
     * The Robolectric application; preferences, the notification manager and the started-activity
     * records are all read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once per class, so everything a test changes on it has to be undone in
        // freshState rather than by restarting.
        server = new StandInServer().start();
        branded = server.branded;
        north = branded.dealerId(0);
        lakeside = branded.dealerId(1);
    }

    @AfterClass
    public static void stopServer() {
        // Shuts the server down after the last test of the class.
        server.stop();
    }

    @Before
    public void freshState() {
        // Tests that start with no link, such as the link-then-change job and the
        // known-vehicle-dealer rule, depend on these maps being empty.
        branded.links.clear();
        branded.vehicleDealers.clear();
        branded.offline = false;
        UserSession.resetSingletons();
        // Each subscribed topic is dropped so that topics().contains(north) starts false; the
        // switch and removal tests rely on this.
        for (String topic : topics()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
        // Cleared last, so that assertions on requests only see what the test itself triggers.
        branded.requests.clear();
    }

    @Test
    public void remoteScreenChecksTheDealerStoresItAndShowsItsSkin() throws Exception {
        // No link exists until the next line, so the remote screen's dealer check finds north
        // through the server's link.
        BleSystem system = loggedInWithSystem();
        BrandedAppService.Link link = branded.link(EMAIL, system.getId(), north);
        RemoteControlScreenActivity remote = openRemote();
        // Polls until the logo bitmap carries north's colour; logoColor returns 0 while no bitmap
        // is set, so the wait keeps going.
        await(() -> logoColor(remote.findViewById(R.id.retailer_logo_image_view)) == NORTH_COLOR);
        // The subscription to the dealer's topic follows the dealer check, so it is awaited
        // separately from the logo.
        await(() -> topics().contains(north));
        // Both the dealer id and the link id are stored per email and system id, and are read back
        // with that same pair.
        assertEquals(north, MBAManager.getInstance().getDealerId(app, EMAIL, system.getId()));
        assertEquals(link.id, MBAManager.getInstance().getMobileUserId(app, EMAIL, system.getId()));

        // Opened again: the stored skin is as new as the server's, so only its date is asked.
        branded.requests.clear();
        RemoteControlScreenActivity again = openRemote();
        // The date query is awaited, then 300 ms are idled so that a full-skin request, had one
        // followed, would be in the log before its absence is asserted.
        awaitRequest("GET MobileApplicationSkin/UpdatedDate/" + link.id);
        settle(300);
        assertFalse(branded.requests.contains("GET MobileApplicationSkin/" + link.id));
        // The status bar takes its colour from the stored skin without a fresh download.
        assertEquals(NORTH_COLOR, again.getWindow().getStatusBarColor());
        // So does the retailer hub.
        branded.requests.clear();
        // The hub opened from the second remote screen checks the skin date the same way.
        openHub(again);
        awaitRequest("GET MobileApplicationSkin/UpdatedDate/" + link.id);
        settle(300);
        assertFalse(branded.requests.contains("GET MobileApplicationSkin/" + link.id));
    }

    @Test
    public void retailerHubShowsTheDealerAndEachRowOpensItsContact() throws Exception {
        // linkedRemote returns only after the dealer id is stored, so the hub opens with a dealer.
        RetailerHubActivity hub = openHub(linkedRemote(north));
        // The phone text is the last field to arrive from the dealer answer, so the other fields
        // are read after it.
        await(() -> text(hub, R.id.retailer_phone_number_text).equals("514-555-0101"));
        assertEquals("120 Harbour Road, Springfield, ON K1A 0B1", text(hub, R.id.retailer_address_text));
        // Only the current day's hours are shown, prefixed with "Today: ".
        assertEquals("Today: " + NORTH_TODAY[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1],
                text(hub, R.id.retailer_opening_hours_text));
        assertEquals("info@northshore.example", text(hub, R.id.retailer_email_text));

        // opens clicks a row and returns the next started intent; for phone and email rows only
        // the data URI's scheme-specific part, the text after the scheme's colon, is compared.
        assertEquals("514-555-0101", opens(hub, R.id.retailer_phone_number_row).getData().getSchemeSpecificPart());
        assertEquals("514-555-0102", opens(hub, R.id.retailer_service_phone_number_row).getData().getSchemeSpecificPart());
        assertEquals("514-555-0103", opens(hub, R.id.retailer_roadside_assistance_phone_number_row).getData().getSchemeSpecificPart());
        assertEquals("info@northshore.example", opens(hub, R.id.retailer_email_row).getData().getSchemeSpecificPart());
        // Web and social rows are compared as whole URIs.
        assertEquals("http://www.northshore.example", opens(hub, R.id.retailer_website_row).getData().toString());
        assertEquals("https://instagram.example/northshore", opens(hub, R.id.retailer_instagram_row).getData().toString());
        assertEquals("https://facebook.example/northshore", opens(hub, R.id.retailer_facebook_row).getData().toString());
        // Only the street is checked, as it appears URL-encoded in the URI (spaces as %20).
        assertTrue(opens(hub, R.id.retailer_address_row).getData().toString().contains("120%20Harbour%20Road"));

        // The opening hours row swaps the hub's fragment rather than starting a screen, so idle()
        // is enough before checking it.
        hub.findViewById(R.id.retailer_opening_hours_row).performClick();
        idle();
        assertTrue(hub.getFragment() instanceof RetailerOpeningHoursFragment);
        assertEquals("Closed", text(hub, R.id.opening_hours_sunday_text));
        assertEquals("8:00 - 18:00", text(hub, R.id.opening_hours_monday_text));
        assertEquals("9:00 - 13:00", text(hub, R.id.opening_hours_saturday_text));
        // Closing the hours fragment brings back the hub fragment within the same activity.
        hub.findViewById(R.id.opening_hours_close).performClick();
        idle();
        assertTrue(hub.getFragment() instanceof RetailerHubFragment);
    }

    @Test
    public void offlineTheHubShowsTheStoredDealer() throws Exception {
        // The first, online opening of the hub stores the dealer's details locally.
        RemoteControlScreenActivity remote = linkedRemote(north);
        RetailerHubActivity first = openHub(remote);
        await(() -> text(first, R.id.retailer_phone_number_text).equals("514-555-0101"));

        // With the service offline, the second hub has only the stored dealer to show.
        branded.offline = true;
        RetailerHubActivity hub = openHub(remote);
        await(() -> text(hub, R.id.retailer_phone_number_text).equals("514-555-0101"));
        assertEquals("info@northshore.example", text(hub, R.id.retailer_email_text));
        // An alert with the local-load message is shown even though the details appear.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.network_error_message_local_load), dialogText(ShadowDialog.getLatestDialog(), android.R.id.message));
    }

    @Test
    public void linkThenChangeTheRetailerByPhoneNumber() throws Exception {
        // No link is made here, so the hub opens on the change fragment.
        BleSystem system = loggedInWithSystem();
        RetailerHubActivity hub = openHub(openRemote());
        await(() -> hub.getFragment() instanceof RetailerChangeFragment);

        // Types the number, clicks change and confirms the dialog; the dealer is found by its
        // phone number.
        confirmPhone(hub, "514-555-0101");
        await(() -> text(hub, R.id.retailer_phone_number_text).equals("514-555-0101"));
        // The link the server created for this user and system, which must now point to north.
        BrandedAppService.Link link = branded.linkOf(EMAIL, system.getId());
        assertEquals(north, link.dealerId);
        assertEquals(link.id, MBAManager.getInstance().getMobileUserId(app, EMAIL, system.getId()));
        assertTrue(topics().contains(north));

        // The dealer's skin comes in an answer of its own (on the HTTP thread): it is in before the screen changes.
        await(() -> MBAThemeManager.getInstance().isDealerSkinStored(app, EMAIL, system.getId()));
        // Five taps on the logo open the change screen again; the link itself moves to the new dealer.
        tapFiveTimes(hub.findViewById(R.id.retailer_logo));
        // Asserted without waiting: the taps swap the fragment synchronously.
        assertTrue(hub.getFragment() instanceof RetailerChangeFragment);
        // Lakeside's phone number.
        confirmPhone(hub, "438-555-0201");
        await(() -> text(hub, R.id.retailer_phone_number_text).equals("438-555-0201"));
        // The same link id now points to lakeside, and the PUT request shows it was updated rather
        // than replaced.
        assertEquals(lakeside, branded.links.get(link.id).dealerId);
        assertTrue(branded.requests.contains("PUT MobileUser/" + link.id));
    }

    @Test
    public void removingTheLinkTurnsOffTheDealersNotificationsAndBringsBackTheDefaultSkin() throws Exception {
        RemoteControlScreenActivity remote = linkedRemote(north);
        // The system id is read back from the remote screen's preferences, since linkedRemote does
        // not return the system.
        String systemId = remote.getSharedPreferences().getString("currentSystemId", null);
        RetailerHubActivity hub = openHub(remote);
        await(() -> text(hub, R.id.retailer_phone_number_text).equals("514-555-0101"));
        // The five taps open the change fragment; its reset button is awaited because it shows
        // only once that fragment has laid it out.
        tapFiveTimes(hub.findViewById(R.id.retailer_logo));
        await(() -> hub.findViewById(R.id.retailer_change_reset_button).getVisibility() == View.VISIBLE);
        hub.findViewById(R.id.retailer_change_reset_button).performClick();
        // Confirming the removal ends with the hub finishing.
        pressPositive();
        await(hub::isFinishing);

        // The server side, the topic and both local stores are checked: the link, the
        // subscription, the dealer id and the dealer skin are all gone.
        assertTrue(branded.links.isEmpty());
        assertFalse(topics().contains(north));
        assertNull(MBAManager.getInstance().getDealerId(app, EMAIL, systemId));
        assertFalse(MBAThemeManager.getInstance().isDealerSkinStored(app, EMAIL, systemId));
        RemoteControlScreenActivity again = openRemote();
        // The reopened remote screen asks whether a mobile user exists; once it has, neither the
        // logo nor the status bar may carry north's colour.
        awaitRequest("GET MobileUser/Exists");
        assertNotEquals(NORTH_COLOR, logoColor(again.findViewById(R.id.retailer_logo_image_view)));
        assertNotEquals(NORTH_COLOR, again.getWindow().getStatusBarColor());
    }

    @Test
    public void communicationsBannerOpensTheDetailsOrTheLinkedWebPage() throws Exception {
        // The banner becomes visible once north's communications have been fetched.
        RemoteControlScreenActivity remote = linkedRemote(north);
        View banner = remote.findViewById(R.id.communication_banner);
        await(() -> banner.getVisibility() == View.VISIBLE);
        banner.performClick();
        idle();
        // Tapping the banner opens the communications list, which is then built from that very
        // intent.
        Intent next = startedScreen(remote, CommunicationsListActivity.class);
        CommunicationsListActivity list = Robolectric.buildActivity(CommunicationsListActivity.class, next).setup().visible().get();
        // The list screen shows the first communication's details in a dialog; the test waits
        // until that dialog holds a title view.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.communication_title) != null);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Winter tyres", dialogText(details, R.id.communication_title));
        assertEquals("Book your winter tyre change before the first snow.", dialogText(details, R.id.communication_details));
        // The dismiss button closes the details dialog.
        details.findViewById(R.id.dismiss_button).performClick();
        assertFalse(details.isShowing());

        // The second one links to a web page, which opens in the web view screen.
        ListView rows = list.findViewById(R.id.communications_list_view);
        // getView(1, null, rows) builds the second row without a recycled view, and clicking it
        // starts that row's action.
        rows.getAdapter().getView(1, null, rows).performClick();
        Intent web = startedScreen(list, CommunicationWebViewActivity.class);
        // The web page's address travels in the "external_url" extra.
        assertEquals("https://www.northshore.example/open-house", web.getStringExtra("external_url"));
    }

    @Test
    public void dealerNotificationsSwitchSubscribesAndUnsubscribesTheDealerTopic() throws Exception {
        RemoteControlScreenActivity remote = linkedRemote(north);
        // A linked dealer starts subscribed, and the switch below is expected to reflect that.
        await(() -> topics().contains(north));
        // The settings icon shows once the module is connected; its screen opens car control.
        remote.findViewById(R.id.settings_icon).performClick();
        // From the remote screen's settings icon to the configuration screen, then on to car
        // control, each built from the intent the previous one started.
        Intent settings = startedScreen(remote, VehicleConfigurationActivity.class);
        Activity configuration = Robolectric.buildActivity(VehicleConfigurationActivity.class, settings).setup().get();
        Intent carControlIntent = startedScreen(configuration, CarControlActivity.class);
        CarControlActivity carControl = Robolectric.buildActivity(CarControlActivity.class, carControlIntent).setup().get();
        CompoundButton communications = carControl.findViewById(R.id.communication_switch);
        // The switch starts on, matching the subscription.
        assertTrue(communications.isChecked());

        // Turning it off drops the topic at once, with no wait.
        communications.performClick();
        assertFalse(topics().contains(north));
        // Switched off, the remote screen no longer fetches the dealer's communications.
        branded.requests.clear();
        openRemote();
        awaitRequest("GET MobileUser/Exists");
        assertFalse(branded.requests.toString().contains("GET Communication/"));

        // Turning it on again subscribes the topic again, also at once.
        communications.performClick();
        assertTrue(topics().contains(north));
    }

    // The rules the jobs rest on

    @Test
    public void aDealerKnownForTheVehicleButNotLinkedGetsANewLinkNotAnUpdate() throws Exception {
        // The vehicle has a dealer on the server, but no link exists for this user.
        BleSystem system = loggedInWithSystem();
        branded.vehicleDealers.put(system.getId(), lakeside);
        openRemote();
        // Waits until the dealer check has stored a dealer for the system.
        await(() -> MBAManager.getInstance().getDealerId(app, EMAIL, system.getId()) != null);
        BrandedAppService.Link link = branded.linkOf(EMAIL, system.getId());
        assertEquals(lakeside, link.dealerId);
        assertEquals(link.id, MBAManager.getInstance().getMobileUserId(app, EMAIL, system.getId()));
        // A new mobile user is POSTed; no PUT is made to the empty link id.
        assertTrue(branded.requests.contains("POST MobileUser/new"));
        assertFalse(branded.requests.contains("PUT MobileUser/" + BrandedAppService.EMPTY_ID));
    }

    @Test
    public void aNewerSkinOnTheServerIsDownloadedAgain() throws Exception {
        RemoteControlScreenActivity remote = linkedRemote(north);
        // The link id, read from the stored mobile user of the remote screen's current system.
        String link = MBAManager.getInstance().getMobileUserId(app, EMAIL, remote.getSharedPreferences().getString("currentSystemId", null));
        // The background image is the last part of the first skin download, so waiting for it
        // means that skin is fully stored.
        awaitRequest("GET images/" + north + "/background.png");
        // An hour after the first one (09:30:00.9000000, seven fraction digits as the server sends).
        branded.updateSkin(north, "2024-03-01T10:30:00.0000000");
        // Only the reopened screen's requests are checked below.
        branded.requests.clear();
        openRemote();
        // With a newer date on the server, the full skin is fetched after the date query.
        awaitRequest("GET MobileApplicationSkin/" + link);
        assertTrue(branded.requests.contains("GET MobileApplicationSkin/UpdatedDate/" + link));
    }

    @Test
    public void skinBuildingStoresTheColoursAndSkipsMissingImagesButNotABadDate() throws Exception {
        // A skin whose images are all null, so building it downloads nothing.
        JSONObject skin = new JSONObject("{updatedDate: '2024-03-01T09:30:00.0000000',"
                + " colors: {main: '#1E5AA8', text: {main: '#FFFFFF', secondary: '#C8D7EE'}},"
                + " images: {logos: {main: null, inverted: null}, backgroundImage: null}}");
        // Stored under the email and "system-1"; it is read back with that same pair.
        ApplicationSkinBuilder.build(skin, app, EMAIL, "system-1", false);
        ApplicationSkin stored = MBAThemeManager.getInstance().getApplicationSkin(app, EMAIL, "system-1");
        // '#1E5AA8' is parsed with full alpha, giving 0xFF1E5AA8, which is NORTH_COLOR; '#C8D7EE'
        // becomes 0xFFC8D7EE in the same way.
        assertEquals(NORTH_COLOR, stored.getMainColor());
        assertEquals(0xFFC8D7EE, stored.getSecondaryTextColor());
        // A null logo stays null rather than failing the build.
        assertNull(stored.getDealerLogo());
        // Building the skin sent no broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // A date without a time part is rejected, and nothing is stored for system-2.
        skin.put("updatedDate", "2024-03-01");
        ApplicationSkinBuilder.build(skin, app, EMAIL, "system-2", false);
        assertFalse(MBAThemeManager.getInstance().isDealerSkinStored(app, EMAIL, "system-2"));
    }

    @Test
    public void aSkinWithAnInvalidColourIsAParseErrorNotACrash() throws Exception {
        String skin = "{updatedDate: '2024-03-01T09:30:00.0000000',"
                + " colors: {main: 'navy blue', text: {main: '#FFFFFF', secondary: '#C8D7EE'}},"
                + " images: {logos: {main: null, inverted: null}, backgroundImage: null}}";
        // Gets 0 for each successful build and the error code for each failure, so the order of
        // outcomes can be compared.
        List<Integer> errors = new ArrayList<>();
        BuilderListener<ApplicationSkin> listener = new BuilderListener<ApplicationSkin>() {
            @Override
            public void built(ApplicationSkin built) {
                errors.add(0);
            }

            @Override
            public void error(okhttp3.Call call, Exception e, int code) {
                errors.add(code);
            }
        };
        // Both builders report the unparseable colour through error with code -1 instead of
        // throwing, giving [-1, -1].
        ApplicationSkin.getBuilder().build(skin, listener);
        ApplicationSkin.getBuilderWithoutImages().build(skin, listener);
        assertEquals(Arrays.asList(-1, -1), errors);

        // Building through ApplicationSkinBuilder with the same colour stores nothing.
        ApplicationSkinBuilder.build(new JSONObject(skin), app, EMAIL, "system-3", false);
        assertFalse(MBAThemeManager.getInstance().isDealerSkinStored(app, EMAIL, "system-3"));
    }

    @Test
    public void skinManagerGivesEachListenerItsSkinAndFetchesAgainAStoredSkinItCannotRead() throws Exception {
        // The default skin is null, so whatever reaches a listener comes from the stored skins or
        // the server.
        SkinManager skins = new SkinManager() {
            @Override
            public ApplicationSkin getDefaultSkin(Context context) {
                return null;
            }
        };
        // Left open after "mainColor: ", so appending "1}" or "2}" yields two complete skins whose
        // main colours are 1 and 2.
        String stored = "{updatedDate: '2099-01-01T00:00:00.0000000', mainTextColor: 0, secondaryTextColor: 0, mainColor: ";
        // Keys are "<dealerId>-currentSkin" for a dealer's skin and "currentSkin" for the generic
        // one; north's stored value cannot be parsed.
        app.getSharedPreferences("MyBrandedAppPreferences", Context.MODE_PRIVATE).edit()
                .putString(lakeside + "-currentSkin", stored + "1}").putString("currentSkin", stored + "2}")
                .putString(north + "-currentSkin", "not a skin").commit();
        List<Integer> colours = new ArrayList<>();
        // The stored dealer skin is on its way to the listener when the generic one is read.
        skins.getApplicationSkin(app, lakeside, skin -> colours.add(skin.getMainColor()));
        skins.getDefaultApplicationSkin(app);
        idle();
        // Exactly one colour arrived, and it was lakeside's.
        assertEquals(Arrays.asList(1), colours);

        // North's stored skin cannot be read, so it is fetched from the server; the server's skin
        // carries NORTH_COLOR.
        skins.getApplicationSkin(app, north, skin -> colours.add(skin.getMainColor()));
        await(() -> colours.contains(NORTH_COLOR));
    }

    @Test
    public void aRequestThatFailsAfterItsSubscriberLeftReportsNothing() throws Exception {
        // RxJava hands any error with no subscriber left to deliver it to to this global handler.
        List<Throwable> undelivered = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(undelivered::add);
        try {
            // Disposed straight after subscribing, while the request to an unknown path is still
            // going out.
            new HttpClient<ApplicationSkin>().Get("MobileApplicationSkin/none", ApplicationSkin.getBuilder())
                    .subscribe(skin -> { }, error -> { }).dispose();
            awaitRequest("GET MobileApplicationSkin/none");
            // The request did reach the server, yet its failure produced no undelivered error.
            assertEquals(0, undelivered.size());
        } finally {
            // Restored in finally so that a failed assertion does not leave this handler in place
            // for other tests.
            RxJavaPlugins.setErrorHandler(null);
        }
    }

    @Test
    public void openingHoursRunSundayToSaturdayAndTellClosedFromMissingDays() throws Exception {
        // A one-element array lets the anonymous listener pass the built object out; built has to
        // run before build returns, since the result is read on the next line.
        DealerInformation[] dealer = new DealerInformation[1];
        // Monday and Tuesday are given with and without minutes, Wednesday with empty strings, and
        // the other days are absent.
        DealerInformation.getBuilder().build("{openinghoursMondayOpen: '9', openinghoursMondayClose: '6',"
                + " openinghoursTuesdayOpen: '9:30', openinghoursTuesdayClose: '6:00',"
                + " openinghoursWednesdayOpen: '', openinghoursWednesdayClose: ''}", new BuilderListener<DealerInformation>() {
            @Override
            public void built(DealerInformation built) {
                dealer[0] = built;
            }

            @Override
            public void error(okhttp3.Call call, Exception e, int code) {
            }
        });
        // The week list runs from Sunday at index 0 to Saturday, whose ordinal is 6.
        List<DealerOpeningHour> week = dealer[0].getOpeningHours();
        assertEquals("SUNDAY", week.get(0).getDay().getDay());
        assertEquals(6, week.get(6).getDay().getOrdinal());
        // Index 1 is Monday: "9" and "6" become "9AM - 6PM", while "9:30" and "6:00" on Tuesday
        // keep their minutes: "9:30 AM - 6:00 PM".
        assertEquals("9AM - 6PM", week.get(1).toFormattedString());
        assertEquals("9:30 AM - 6:00 PM", week.get(2).toFormattedString());
        // An empty Wednesday is reported as CLOSED, while Sunday, which is absent, is reported as
        // NULL; both come through the exception message.
        assertEquals(DealerOpeningHour.CLOSED, failureOf(week.get(3)));
        assertEquals(DealerOpeningHour.NULL, failureOf(week.get(0)));
    }

    // Helpers

    private static String failureOf(DealerOpeningHour hour) {
        // A day that formats without throwing returns text with a "formatted " prefix, which keeps
        // it apart from the exception messages.
        try {
            return "formatted " + hour.toFormattedString();
        } catch (NullOpeningHourException e) {
            return e.getMessage();
        }
    }

    /** A dealer's push: its notification, tapped, goes through the launcher to the communication. */
    @Test
    public void dealerPushTappedOpensTheDealersVehicleAndItsCommunication() throws Exception {
        // The dealer is linked and stored first, so the push from its topic can be matched to a
        // system.
        linkedRemote(north);

        // The service receives the dealer's topic as "/topics/<dealerId>" along with the title and
        // body extras.
        Intent push = new Intent(app, SmartControlFirebaseMessagingService.class).putExtra("from", "/topics/" + north)
                .putExtra("Title", "Winter tyres").putExtra("Body", "Book your change");
        // Creating the service and starting it with the intent makes it post its notification.
        Robolectric.buildService(SmartControlFirebaseMessagingService.class, push).create().startCommand(0, 1);
        // The notification is posted under id 42.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(42);
        assertEquals("Winter tyres", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Book your change", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("SMARTCONTROL_NOTIFICATIONS", notification.getChannelId());

        // The tap is simulated by building SplashActivity from the intent saved in the
        // notification's content PendingIntent.
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).create().get();
        // The launcher forwards the system, flagged as coming from a notification.
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertTrue(home.getBooleanExtra("fromNotification", false));
        assertEquals(new BleSystem(MAC).getId(), ((BleSystem) home.getSerializableExtra("system")).getId());
        // The forwarded notification's dealer id is no longer kept in the preferences.
        assertFalse(UserSession.prefs().contains("notification-dealerId"));

        // The remote screen opened from that intent shows the communication's details in a dialog.
        Robolectric.buildActivity(RemoteControlScreenActivity.class, home).setup().visible();
        await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.communication_title) != null);
        assertEquals("Winter tyres", dialogText(ShadowDialog.getLatestDialog(), R.id.communication_title));
    }

    /**
     * Logs in and stores one system, which becomes the one the launcher opens.
     */
    private BleSystem loggedInWithSystem() throws Exception {
        UserSession.logIn(server); // home, opened below through the launcher
        return UserSession.addSystem(new BleSystem(MAC));
    }

    /** The remote screen once its dealer check has stored the dealer the user linked elsewhere. */
    private RemoteControlScreenActivity linkedRemote(String dealerId) throws Exception {
        // The link is made on the server before the screen opens, so the dealer check finds it.
        BleSystem system = loggedInWithSystem();
        branded.link(EMAIL, system.getId(), dealerId);
        RemoteControlScreenActivity remote = openRemote();
        // Returns only after the dealer id is stored, which is what the callers' next steps rely
        // on.
        await(() -> MBAManager.getInstance().getDealerId(app, EMAIL, system.getId()) != null);
        return remote;
    }

    /** The launcher, which opens the remote control screen on the default system. */
    private RemoteControlScreenActivity openRemote() {
        // The looper is idled so the launcher finishes handing over before the screen is built.
        Intent home = UserSession.launcherHome();
        idle();
        // Built visible so its views can be clicked and its dialogs shown.
        return Robolectric.buildActivity(RemoteControlScreenActivity.class, home).setup().visible().get();
    }

    private RetailerHubActivity openHub(RemoteControlScreenActivity remote) {
        // The my-retailer button starts the hub, which is then built from that intent.
        remote.findViewById(R.id.my_retailer_button).performClick();
        Intent intent = startedScreen(remote, RetailerHubActivity.class);
        return Robolectric.buildActivity(RetailerHubActivity.class, intent).setup().visible().get();
    }

    private static void confirmPhone(RetailerHubActivity hub, String phone) {
        ((EditText) hub.findViewById(R.id.retailer_phone_input)).setText(phone);
        // Clicks change and presses the confirmation dialog's positive button.
        hub.findViewById(R.id.retailer_change_button).performClick();
        pressPositive();
    }

    /** The screen started next, passing over the remote screen's Bluetooth requests. */
    private static Intent startedScreen(Activity activity, Class<?> screen) {
        // Fails the test when the started screen is not the expected class.
        Intent next = started(activity);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static Intent started(Activity activity) {
        // Each poll consumes one started intent, so a Bluetooth enable request is dropped and the
        // poll goes on to the next intent.
        return await(() -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            return next != null && !BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(next.getAction()) ? next : null;
        });
    }

    private static Intent opens(Activity activity, int rowId) {
        // Clicks a row and returns whatever it starts next.
        activity.findViewById(rowId).performClick();
        return started(activity);
    }

    private static String dialogText(Dialog dialog, int id) {
        // Dialog views are looked up from the window's decor view.
        return UserSession.text(dialog.getWindow().getDecorView(), id);
    }

    private static int logoColor(ImageView view) {
        // Without a bitmap the result is 0, fully transparent, which never equals NORTH_COLOR.
        Drawable drawable = view.getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return 0;
        }
        // The colour of the top-left pixel stands for the whole logo.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(0, 0);
    }

    private static Set<String> topics() {
        // The Firebase instance is the one the app subscribes through, so this set shows the app's
        // subscriptions.
        return FirebaseMessaging.getInstance().getSubscribedTopics();
    }

    private static void awaitRequest(String request) throws InterruptedException {
        // After the request appears, 200 ms are idled so the app can handle its answer.
        await(() -> branded.requests.contains(request));
        settle(200);
    }

    /** Waits for the probe, then lets the app finish what the answer started. */
    private static <T> T await(UserSession.Probe<T> probe) {
        // waitFor polls the probe until it returns a value; the looper is then idled once more.
        T value = waitFor(probe);
        idle();
        return value;
    }

    /** Idles the main looper for this much wall-clock time: answers still on their way come in. */
    private static void settle(long millis) throws InterruptedException {
        // Idles every 20 ms until the wall-clock deadline, because answers come in on other
        // threads during that time.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
    }
}
