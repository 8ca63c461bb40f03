/*
 * Checks the log screen and the drawer pages against the running app under Robolectric. The log
 * test reaches LogActivity from a home screen that has a vehicle, checks that the login's account
 * actions were logged, then sends the log and resets it. The page test goes through the vehicle
 * list, because a home screen without a vehicle hands over to it, and opens help, installer
 * manual, about and terms. Each page screen is first recreated, and every loaded page is checked
 * through the WebView's last loaded URL.
 */
package app.com.lightwave.connected;

import static app.com.lightwave.connected.UserSession.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import app.com.lightwave.connected.models.BleSystem;
import app.com.lightwave.connected.ui.activity.AboutAppActivity;
import app.com.lightwave.connected.ui.activity.HelpHubActivity;
import app.com.lightwave.connected.ui.activity.LogActivity;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.ui.activity.SystemsListActivity;
import app.com.lightwave.connected.utils.ConnectedLogs;
import standin.StandInServer;

/**
 * The log screen (long press on the drawer header image) and the help, installer manual, about and
 * terms pages reached from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class LogAndHelpJobsTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server session, which tearDown stops again.
        server = UserSession.freshSession();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logScreenShowsTheAccountActionsAndSendsAndClearsThem() {
        Intent home = UserSession.logIn(server);
        // Adding a system keeps the user on the remote control screen instead of handing over to
        // the vehicle list.
        UserSession.addSystem(new BleSystem("AA:BB:CC:00:00:01"));
        Activity remote = Robolectric.buildActivity(RemoteControlScreenActivity.class, home).setup().get();
        idle();

        NavigationView drawer = remote.findViewById(R.id.nav_view);
        // A long press, not a tap, on the drawer header image opens the log screen, which is
        // started for a result.
        drawer.getHeaderView(0).findViewById(R.id.menu_header_image_view).performLongClick();
        Intent logIntent = shadowOf(remote).getNextStartedActivityForResult().intent;
        assertEquals(LogActivity.class.getName(), logIntent.getComponent().getClassName());

        Activity log = Robolectric.buildActivity(LogActivity.class, logIntent).setup().visible().get();
        String shown = ((TextView) log.findViewById(R.id.logs_text_view)).getText().toString();
        // The log must hold both the user-information action and its HTTP 200 answer, written
        // during the login above; the shown text serves as the failure message.
        assertTrue(shown, shown.contains("RETRIEVE USER INFORMATION") && shown.contains("HTTP response code = 200"));

        ((EditText) log.findViewById(R.id.recipient_email_edit_text)).setText("support@example.com");
        log.findViewById(R.id.send_to_recipient_button).performClick();
        Intent send = shadowOf(log).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The mail intent's body must equal the shown log exactly, so the text sent is the text
        // the user saw.
        assertEquals(shown, send.getStringExtra(Intent.EXTRA_TEXT));

        log.findViewById(R.id.reset_log_file_button).performClick();
        // After the reset the view shows the no-logs text and the log file under the external
        // cache directory is gone.
        assertEquals(log.getString(R.string.no_logs), ((TextView) log.findViewById(R.id.logs_text_view)).getText().toString());
        assertFalse(new File(log.getExternalCacheDir(), ConnectedLogs.getInstance().getFolderName() + "/"
                + ConnectedLogs.getInstance().getFileName()).exists());
    }

    @Test
    public void helpManualAboutAndTermsLoadTheirPages() {
        Intent home = UserSession.logIn(server);
        // Without a vehicle the home screen hands over to the vehicle list, whose drawer is used.
        Intent listIntent = UserSession.handOver(home);
        assertEquals(SystemsListActivity.class.getName(), listIntent.getComponent().getClassName());
        Activity list = Robolectric.buildActivity(SystemsListActivity.class, listIntent).setup().get();
        NavigationView drawer = list.findViewById(R.id.nav_view);

        // Fires the drawer's help item as a tap would, and the started intent is then taken from
        // the list screen.
        drawer.getMenu().performIdentifierAction(R.id.nav_help, 0);
        Activity help = recreated(Robolectric.buildActivity(HelpHubActivity.class, shadowOf(list).getNextStartedActivity()).setup());
        help.findViewById(R.id.app_help_row).performClick();
        idle();
        // The help row loads the help URL into help_web_view; each click is followed by an idle so
        // the load has run before the URL is read.
        assertEquals(help.getString(R.string.url_help), lastUrl(help, R.id.help_web_view));
        // Back is pressed after the help page, and the installer manual row must then be found on
        // the same hub for the next click.
        help.onBackPressed();
        idle();
        help.findViewById(R.id.installer_manual_row).performClick();
        idle();
        assertEquals(help.getString(R.string.url_installer_manual_carlink), lastUrl(help, R.id.installer_manual_web_view));

        drawer.getMenu().performIdentifierAction(R.id.nav_about, 0);
        Activity about = recreated(Robolectric.buildActivity(AboutAppActivity.class, shadowOf(list).getNextStartedActivity()).setup());
        // The about screen must show the app's version name as exactly this text.
        assertEquals("3.3.75", ((TextView) about.findViewById(R.id.app_version_text_view)).getText().toString());
        // The terms entry is found by its visible text anywhere in the window's view tree.
        TextView termsButton = UserSession.findText(about.getWindow().getDecorView(), about.getString(R.string.terms_and_conditions));
        termsButton.performClick();
        idle();
        assertEquals(about.getString(R.string.url_terms_and_conditions), lastUrl(about, R.id.terms_conditions_web_view));
        about.onBackPressed();
        idle();
        // Back from the terms page must leave the about screen open with its version view, not
        // finish the activity.
        assertTrue(about.findViewById(R.id.app_version_text_view) != null && !about.isFinishing());
    }

    /** The screen recreated, as on a rotation: it shows its one restored page. */
    private static Activity recreated(ActivityController<? extends Activity> screen) {
        // recreate takes the activity through destroy and create again, as a configuration change
        // does.
        Activity activity = screen.recreate().get();
        // Exactly one child in the container means the restored page was not added a second time
        // on recreation.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.container)).getChildCount());
        return activity;
    }

    private static String lastUrl(Activity activity, int webViewId) {
        // Reads the URL that Robolectric's WebView shadow recorded as last loaded.
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }
}
