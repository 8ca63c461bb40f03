package app.com.lightwave.connected;

import static app.com.lightwave.connected.UserSession.EMAIL;
import static app.com.lightwave.connected.UserSession.findText;
import static app.com.lightwave.connected.UserSession.text;
import static app.com.lightwave.connected.UserSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;

import app.com.lightwave.connected.ui.activity.AccountConfigurationActivity;
import app.com.lightwave.connected.ui.activity.ModifyPasswordActivity;
import app.com.lightwave.connected.ui.activity.ModifyUserInformationActivity;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.ui.activity.SmartControlActivity;
import app.com.lightwave.connected.ui.activity.SystemsListActivity;
import app.com.lightwave.connected.ui.activity.WelcomeActivity;
import app.com.lightwave.connected.ui.fragment.SmartControlFragment;
import app.com.lightwave.connected.utils.AuthenticationManager;
import standin.AccountService;
import standin.StandInServer;

/**
 * The account jobs, each from the launcher (or the screen reached from it), against the account
 * stand-in: create an account, log in, forgotten password, edit the profile, change the password,
 * log out, stay logged in; then the error paths they rest on (no connection, 401, 409).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The same password serves for the accounts put on the server and for the typed forms.
     */
    private static final String PASSWORD = "secret1";

    private StandInServer server;
    private AccountService accounts;

    @Before
    public void startServer() throws Exception {
        server = UserSession.freshSession();
        accounts = server.accounts;
    }

    @After
    public void stopServer() {
        server.stop();
        // Requests left waiting (a 401 is never released, no connection retries) end with the test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The app's request threads run under this name. awaitAnswers and the 409 test watch
            // for it too.
            if (thread.getName().equals("HttpPostMan")) {
                thread.interrupt();
            }
        }
    }

    @Test
    public void createAccountRefusesAnEmptyLastNameAndAnInvalidEmailThenOpensTheSystemsList() {
        WelcomeActivity welcome = (WelcomeActivity) launch();
        click(welcome, R.id.register_button_image_view);
        type(welcome, R.id.email_edit_text, "driver-at-example");
        type(welcome, R.id.confirm_email_edit_text, "driver-at-example");
        type(welcome, R.id.password_edit_text, PASSWORD);
        type(welcome, R.id.confirm_password_edit_text, PASSWORD);
        type(welcome, R.id.first_name_edit_text, "Dana");
        click(welcome, R.id.register_button_image_view);
        // The email is also invalid at this point, yet the empty field is reported first.
        await(() -> shows(welcome, welcome.getString(R.string.fields_required)));
        UserSession.idleFor(3_000); // the message's time on screen

        type(welcome, R.id.last_name_edit_text, "Driver");
        click(welcome, R.id.register_button_image_view);
        await(() -> shows(welcome, welcome.getString(R.string.invalid_email_format)));
        // Neither refused form reached the server.
        assertTrue(accounts.accounts.isEmpty());

        type(welcome, R.id.email_edit_text, EMAIL);
        type(welcome, R.id.confirm_email_edit_text, EMAIL);
        click(welcome, R.id.register_button_image_view);
        followHome(welcome);
        assertEquals(PASSWORD, accounts.accounts.get(EMAIL).password);
        assertEquals("Dana", AuthenticationManager.getInstance().getCurrentUser().getFirstName());
    }

    @Test
    public void loginShowsTheWrongPasswordMessageThenReachesTheSystemsList() {
        accounts.add(EMAIL, PASSWORD, "Dana", "Driver");
        WelcomeActivity welcome = openLoginForm();
        login(welcome, "wrong");
        await(() -> shows(welcome, "Invalid credentials. Please try again."));
        // A failed login starts no screen.
        assertNull(shadowOf(welcome).getNextStartedActivity());

        login(welcome, PASSWORD);
        SystemsListActivity systems = followHome(welcome);
        assertEquals(EMAIL, text(systems, R.id.account_email_text_view));
        assertNull(shadowOf(welcome).getNextStartedActivity()); // no password change asked
    }

    @Test
    public void forgottenPasswordGivesATemporaryPasswordThatLeadsToThePasswordChange() {
        accounts.add(EMAIL, PASSWORD, "Dana", "Driver");
        WelcomeActivity forgotten = openLoginForm();
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(forgotten); // a dialog over it
        // Resuming brings the form back to the front before its button is clicked.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(forgotten);
        click(forgotten, R.id.forgot_password_button);
        // This lets the forgotten-password form come up before typing into it.
        advance();
        type(forgotten, R.id.account_email_edit_text, EMAIL);
        click(forgotten, R.id.send_temp_password_button_image_view);
        await(() -> shows(forgotten, forgotten.getString(R.string.success_password_reset)));
        String temporary = accounts.accounts.get(EMAIL).temporaryPassword;
        assertNotNull(temporary);

        // A new welcome screen is used for the login with the temporary password.
        WelcomeActivity welcome = openLoginForm();
        login(welcome, temporary);
        await(() -> shadowOf(welcome).peekNextStartedActivity() != null);

        // The account screen, on top of the home screen (the latest started comes first), opens
        // the password screen once.
        Intent accountIntent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(AccountConfigurationActivity.class.getName(), accountIntent.getComponent().getClassName());
        assertEquals(RemoteControlScreenActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        ActivityController<AccountConfigurationActivity> account =
                Robolectric.buildActivity(AccountConfigurationActivity.class, accountIntent).setup();
        ModifyPasswordActivity modify = start(account.get(), ModifyPasswordActivity.class);
        // Pausing, resuming and recreating must not open the password screen a second time. The
        // null check below proves it.
        account.pause().resume();
        account.recreate(); // as on a rotation: the one restored account page
        assertEquals(1, ((ViewGroup) account.get().findViewById(R.id.container)).getChildCount());
        assertNull(shadowOf(account.get()).getNextStartedActivity());
        // The dialog over the account screen names the password as temporary.
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Temporary password"));
        // The old password field comes filled with the temporary password.
        assertEquals(temporary, text(modify, R.id.old_password_edit_text));
        type(modify, R.id.new_password_edit_text, "newSecret2");
        type(modify, R.id.confirmation_password_edit_text, "newSecret2");
        modify.findViewById(R.id.change_password_button).performClick();
        // The screen finishes once the change has been answered. The server then holds the new
        // password and no temporary one.
        await(modify::isFinishing);
        assertEquals("newSecret2", accounts.accounts.get(EMAIL).password);
        assertNull(accounts.accounts.get(EMAIL).temporaryPassword);

        // The next login, with the new password, opens no password screen again.
        followHome(modify);
        assertNull(shadowOf(modify).getNextStartedActivity());
    }

    @Test
    public void editProfileFromTheDrawerSavesTheNewNameOnTheServer() {
        SystemsListActivity systems = loggedIn();
        AccountConfigurationActivity account = next(systems, AccountConfigurationActivity.class, R.id.nav_account);
        click(account, R.id.modify_information_table_row);
        ModifyUserInformationActivity modify = start(account, ModifyUserInformationActivity.class);
        awaitAnswers(); // the profile refreshed from the server

        type(modify, R.id.first_name_edit_text, "Alex");
        modify.findViewById(R.id.save_modifications_button).performClick();
        await(modify::isFinishing);
        assertEquals("Alex", accounts.accounts.get(EMAIL).firstName);
        // The session's user changes too, not only the server's record.
        assertEquals("Alex", AuthenticationManager.getInstance().getCurrentUser().getFirstName());
    }

    @Test
    public void changePasswordFromTheAccountScreenSavesTheNewPassword() {
        SystemsListActivity systems = loggedIn();
        AccountConfigurationActivity account = next(systems, AccountConfigurationActivity.class, R.id.nav_account);
        click(account, R.id.modify_password_table_row);
        ModifyPasswordActivity modify = start(account, ModifyPasswordActivity.class);
        type(modify, R.id.old_password_edit_text, PASSWORD);
        type(modify, R.id.new_password_edit_text, "newSecret2");
        type(modify, R.id.confirmation_password_edit_text, "newSecret2");
        modify.findViewById(R.id.change_password_button).performClick();
        await(modify::isFinishing);
        assertEquals("newSecret2", accounts.accounts.get(EMAIL).password);

        // The app logs in again with the new password and goes home.
        followHome(modify);
    }

    @Test
    public void logoutFromTheDrawerReturnsToTheWelcomeScreen() {
        SystemsListActivity systems = loggedIn();
        WelcomeActivity welcome = next(systems, WelcomeActivity.class, R.id.nav_disconnect);
        advance();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.login_button).getVisibility());
        assertNull(AuthenticationManager.getInstance().getCurrentUser());
        // A later start with no session goes to the welcome screen again.
        assertTrue(launch() instanceof WelcomeActivity);
    }

    @Test
    public void aLoggedInUserStaysLoggedInWhenTheAppStartsAgain() throws Exception {
        loggedIn();
        // A new process: nothing of the session is left in memory, only what the app stored.
        Field instance = AuthenticationManager.class.getDeclaredField("instance");
        // Clearing the private singleton leaves only stored data for the next launch to go by.
        instance.setAccessible(true);
        instance.set(null, null);
        assertTrue(launch() instanceof SystemsListActivity);
    }

    /* Error paths */

    @Test
    public void loginWithoutConnectionShowsTheOfflineMessage() throws Exception {
        accounts.add(EMAIL, PASSWORD, "Dana", "Driver");
        int closedPort;
        // Port 0 lets the system pick a free port. Closing the socket right away leaves a port
        // where connections are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // The account URL is pointed at the closed port before the login is sent.
        System.setProperty(StandInServer.ACCOUNT_URL_PROPERTY,
                "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closedPort + "/account/");
        WelcomeActivity welcome = openLoginForm();
        login(welcome, PASSWORD);
        await(() -> shows(welcome, "It seems you're not connected to Internet. Please try again."));
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void creatingAnExistingAccountShowsThatTheUserExists() {
        accounts.add(EMAIL, PASSWORD, "Dana", "Driver");
        WelcomeActivity welcome = (WelcomeActivity) launch();
        click(welcome, R.id.register_button_image_view);
        type(welcome, R.id.email_edit_text, EMAIL);
        type(welcome, R.id.confirm_email_edit_text, EMAIL);
        type(welcome, R.id.first_name_edit_text, "Other");
        type(welcome, R.id.last_name_edit_text, "Driver");
        click(welcome, R.id.register_button_image_view);
        await(() -> shows(welcome, welcome.getString(R.string.user_already_exists)));
        // The existing account keeps its password.
        assertEquals(PASSWORD, accounts.accounts.get(EMAIL).password);
        assertNull(shadowOf(welcome).getNextStartedActivity());

        // Sent again, and the screen is gone when the answer comes: the answer is dropped.
        awaitAnswers();
        // This clicks directly rather than through click(), so no looper time runs and the answer
        // cannot be handled before the screen goes.
        view(welcome, R.id.register_button_image_view).performClick();
        // Spin until a request thread is waiting, so that the destroy comes while the request is
        // still open.
        while (Thread.getAllStackTraces().keySet().stream().noneMatch(thread ->
                thread.getName().equals("HttpPostMan") && thread.getState() == Thread.State.WAITING)) {
            Thread.yield();
        }
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(welcome);
        // No assertion follows. The test holds as long as handling the late answer throws nothing.
        awaitAnswers();
    }

    /* Helpers */

    /** The launcher, then the remote control screen it opens; returns the screen that one leads to. */
    private static Activity launch() {
        Activity next = start(UserSession.handOver(UserSession.launcherHome()), null);
        advance();
        return next;
    }

    private static WelcomeActivity openLoginForm() {
        WelcomeActivity welcome = (WelcomeActivity) launch();
        click(welcome, R.id.login_button_image_view);
        return welcome;
    }

    private static void login(WelcomeActivity welcome, String password) {
        type(welcome, R.id.account_email_edit_text, EMAIL);
        type(welcome, R.id.account_password_edit_text, password);
        click(welcome, R.id.login_button);
    }

    private SystemsListActivity loggedIn() {
        accounts.add(EMAIL, PASSWORD, "Dana", "Driver");
        WelcomeActivity welcome = openLoginForm();
        login(welcome, PASSWORD);
        return followHome(welcome);
    }

    /** Waits for the home screen the activity opens; a new account has no systems: the list opens. */
    private static SystemsListActivity followHome(Activity from) {
        // The remote control screen comes first, then the systems list it opens.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Activity remote = start(from, RemoteControlScreenActivity.class);
        return start(remote, SystemsListActivity.class);
    }

    /** Picks the drawer item and returns the screen it opens. */
    private static <T extends Activity> T next(SystemsListActivity systems, Class<T> screen, int item) {
        ((NavigationView) systems.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        advance();
        return start(systems, screen);
    }

    /** Starts the screen the activity opened (of this class). */
    private static <T extends Activity> T start(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent, so each started screen can be taken only
        // once.
        return start(shadowOf(from).getNextStartedActivity(), screen);
    }

    /** Starts the screen of this intent (of this class when given). */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent, Class<T> screen) {
        String name = intent.getComponent().getClassName();
        if (screen != null) {
            // A different screen fails here with both class names shown.
            assertEquals(screen.getName(), name);
        }
        try {
            // The cast rests on the intent's class name, which the assertion above checks whenever
            // a class is given.
            Class<T> target = (Class<T>) Class.forName(name);
            ActivityController<T> controller = Robolectric.buildActivity(target, intent).create();
            // A screen that finishes in onCreate runs no later lifecycle step.
            if (!controller.get().isFinishing()) {
                // The screen is started without saved state.
                controller.start().postCreate(null).resume().visible();
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void click(Activity activity, int id) {
        // Advancing before the click lets pending fragment changes put the view in place.
        // Advancing after it runs the work the click posted.
        advance();
        view(activity, id).performClick();
        advance();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) view(activity, id)).setText(text);
    }

    /** The view in the screen's fragment first: the welcome forms reuse the welcome view's ids. */
    private static View view(Activity activity, int id) {
        // Every screen passed here must be a SmartControlActivity, or the cast throws.
        SmartControlFragment fragment = ((SmartControlActivity) activity).getFragment();
        View view = fragment != null && fragment.getView() != null ? fragment.getView().findViewById(id) : null;
        return view != null ? view : activity.findViewById(id);
    }

    /** Waits until every request has had its answer handled. */
    private static void awaitAnswers() {
        // This is done only when no request thread is left at all.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("HttpPostMan")));
        advance();
    }

    /** The forms' steps run on the looper's clock (their fragments, the snackbars). */
    private static void advance() {
        // Each step gives the looper 250 ms of its clock.
        UserSession.idleFor(250);
    }

    /** Lets the main looper and its clock run (server answers come through it) until the probe holds. */
    private static void await(UserSession.Probe<Boolean> condition) {
        waitFor(20, condition);
    }

    /** True when a view of the activity's window shows this text (a snackbar's message). */
    private static boolean shows(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text) != null;
    }
}
