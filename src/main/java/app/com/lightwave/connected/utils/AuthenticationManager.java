/*
 * Handles the account lifecycle against the account web service: creating an account, logging in,
 * fetching the profile, changing or resetting the password, updating the profile and logging out.
 * Login takes two requests. onLogin sends the credentials and records whether the server demands a
 * password change, then retrieveUserInfo fetches the profile. That profile becomes currentUser, is
 * cached in shared preferences through Java serialization, and its credentials are stored
 * encrypted by the application keystore. Account creation and a successful password change both
 * end by calling onLogin again, so they reuse that same persistence path. The singleton shares
 * currentUser, loginQuery and mustChangePassword across requests, and results reach the UI through
 * snackbars, broadcasts and started activities.
 */
package app.com.lightwave.connected.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.SmartControlApplication;
import app.com.lightwave.connected.models.UserAccount;
import app.com.lightwave.connected.other.Constants;
import app.com.lightwave.connected.services.WebProxy;
import app.com.lightwave.connected.services.bluetooth.SmartControlBluetoothManager;
import app.com.lightwave.connected.services.callbacks.ICallback;
import app.com.lightwave.connected.services.callbacks.IResponse;
import app.com.lightwave.connected.services.callbacks.LoginResponse;
import app.com.lightwave.connected.services.callbacks.UserAccountResponse;
import app.com.lightwave.connected.services.callbacks.VoidResponse;
import app.com.lightwave.connected.services.notifications.MarketingChannelNotificationManager;
import app.com.lightwave.connected.services.queries.CreateAccountQuery;
import app.com.lightwave.connected.services.queries.LoginQuery;
import app.com.lightwave.connected.services.queries.RequestTemporaryPasswordQuery;
import app.com.lightwave.connected.services.queries.UpdateAccountQuery;
import app.com.lightwave.connected.services.queries.UpdatePasswordQuery;
import app.com.lightwave.connected.ui.AuthenticationListener;
import app.com.lightwave.connected.ui.activity.AccountConfigurationActivity;
import app.com.lightwave.connected.ui.activity.ModifyUserInformationActivity;
import app.com.lightwave.connected.ui.activity.RemoteControlScreenActivity;
import app.com.lightwave.connected.ui.activity.SmartControlActivity;
import app.com.lightwave.connected.ui.activity.WelcomeActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class AuthenticationManager implements AuthenticationListener {

    /**
     * The signed-in account. It is set from the profile response or by updateUser and cleared on
     * logout. getCurrentUser overwrites it with the copy deserialized from preferences on every
     * call.
     */
    private UserAccount currentUser;
    private static AuthenticationManager instance;
    /**
     * Credentials of the most recent request. Most request methods reassign it before building
     * their proxy, so it only reflects the latest call.
     */
    private LoginQuery loginQuery;
    /** The last login's answer: the password is a temporary one and must be changed. */
    private boolean mustChangePassword;

    /**
     * Created lazily on the first call and kept for the life of the process, so every screen
     * shares the fields above.
     */
    public static AuthenticationManager getInstance() {
        if (instance == null) {
            instance = new AuthenticationManager();
        }
        return instance;
    }

    /* Cloud request methods */

    @Override
    public void onCreateAccount(final SmartControlActivity activity, final CreateAccountQuery query) {
        // Endpoints are built by appending the path from Constants to the account service URL setting.
        String url = String.format("%s%s", Constants.accountApiUrl(), Constants.buildCreateAccount());
        // No query string is given, so the creation request carries no credentials in its URL; the
        // account data travels in the POST body.
        WebProxy<Void> proxy = new WebProxy<>(activity, url);

        proxy.Post(query, new ICallback<Void>() {
            @Override
            public void onResult(IResponse<Void> response) {
                Log.d("AuthenticationManager", "[onResult] - Account created, storing data locally");

                // The new account is logged in straight away. A fresh UserAccount holding only the
                // submitted credentials is wrapped in a LoginQuery and sent through onLogin.
                UserAccount userAccount = new UserAccount();
                userAccount.setCredentials(query.getCredentials());
               loginQuery = new LoginQuery(userAccount);
              onLogin(activity, loginQuery);
            }

            @Override
            public void onError(int statusCode) {
                // The failure broadcast goes out before any view check, so listeners hear of the
                // failure even when no snackbar can be shown.
                activity.sendBroadcast(new Intent("smartcontrol.action.account.creation.failure"));

                Fragment container = activity.getSupportFragmentManager().findFragmentById(R.id.container);
                // A snackbar needs a view; when the container fragment or its view is missing, the
                // method returns after the broadcast only.
                if (container == null || container.getView() == null) {
                    return;
                }
                // 409 (conflict) shows the "user already exists" text; every other status shows
                // the generic creation error.
                if (statusCode == 409) {
                    SnackBarFactory.getInstance().createSnackbar(container.getView(), activity.getString(R.string.user_already_exists), Color.RED, Color.WHITE).show();
                } else {
                    SnackBarFactory.getInstance().createSnackbar(container.getView(), activity.getString(R.string.create_account_generic_error), Color.RED, Color.WHITE).show();
                }
            }
        }, new VoidResponse());
    }

    @Override
    public void onLogin(final SmartControlActivity activity, final LoginQuery query) {
        String url = String.format("%s%s", Constants.accountApiUrl(), Constants.buildLogin());
        // Stored so that later requests built from loginQuery reuse these credentials.
        loginQuery = query;
        // The credentials travel as the GET query string, not as a body.
        WebProxy<Boolean> proxy = new WebProxy<>(activity, url, loginQuery.queryString());

        proxy.Get(new ICallback<Boolean>() {
            @Override
            public void onResult(IResponse<Boolean> response) {
                // Boolean.TRUE.equals treats null or absent data as false, so only an explicit
                // true from the server forces a password change.
                mustChangePassword = Boolean.TRUE.equals(response.getData());
                // The login call only validates the credentials; the profile is fetched by a
                // second request with the same query.
                retrieveUserInfo(activity, query);
            }

            @Override
            public void onError(int statusCode) {
                // As in account creation, the broadcast is sent before the message is chosen by
                // status code.
                activity.sendBroadcast(new Intent("smartcontrol.action.login.failure"));

                // -500 means no network connection
                if (statusCode == -500) {

                    Log.d("AuthenticationManager", "[onError] - No connection. Attempt to log user offline");

                    SnackBarFactory.getInstance().createSnackbar(activity.getFragment().getView(),
                            "It seems you're not connected to Internet. Please try again.",
                            Color.RED, Color.WHITE).show();

                } else if (statusCode == 401) {
                    // 401 means the server rejected the credentials; any other status shows the
                    // generic login failure text.
                    SnackBarFactory.getInstance().createSnackbar(activity.getFragment().getView(),
                            "Invalid credentials. Please try again.", Color.RED, Color.WHITE).show();
                } else {
                    SnackBarFactory.getInstance().createSnackbar(activity.getFragment().getView(),
                            "Unable to log you in. Please try again.", Color.RED, Color.WHITE).show();
                }
            }
        }, new LoginResponse());
    }

    @Override
    public void onLogout(final SmartControlActivity activity) {
        // Disconnect ble
        SmartControlBluetoothManager.getInstance().close();

        // The Bluetooth connection and the installer countdown are stopped before any user state
        // is cleared.
        InstallerModeTimerManager.getInstance().stopCountdown();
        // Disable marketing channels
        MarketingChannelNotificationManager.getInstanceWithUserName(currentUser.getEmail()).disableAllNotifications();
        // Log Logout
        ConnectedLogs.getInstance().log(null, 0, ConnectedLogs.LogType.LOGOUT);
        currentUser = null;

        // Clear user credentials keys
        SmartControlApplication.getKeystore().removeKeys("com.lightwavetechnology.carlink");

        SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getString(R.string.prefs_users), Context.MODE_PRIVATE).edit();
        editor.remove("lastLoggedUser");
        editor.apply();

        editor = activity.getSharedPreferences(activity.getString(R.string.prefs_name), Context.MODE_PRIVATE).edit();
        // Removing the serialized user makes getCurrentUser return null from now on.
        editor.remove("user.logged_in");
        editor.apply();

        Intent welcomeIntent = new Intent(activity, WelcomeActivity.class);
        // NEW_TASK with CLEAR_TASK drops the whole back stack, so Back cannot return to a
        // signed-in screen.
        welcomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        welcomeIntent.putExtra("shouldLogin", true);
        activity.startActivity(welcomeIntent);
    }

    @Override
    public void retrieveUserInfo(final SmartControlActivity activity, final LoginQuery query) {
        // Get the user's information from the webservice
        String url = String.format("%s%s", Constants.accountApiUrl(), Constants.buildUserInfo());
        WebProxy<UserAccount> proxy = new WebProxy<>(activity, url, query.queryString());

        proxy.Get(new ICallback<UserAccount>() {
            @Override
            public void onResult(IResponse<UserAccount> response) {
                // Every response is logged with its status, including ones that are not 200.
                ConnectedLogs.getInstance().log(query.queryJson(), response.getResponseCode(), ConnectedLogs.LogType.RETRIEVE_USER_INFO);
                // Only 200 is handled. Any other success status is logged but shows nothing and
                // does not navigate.
                if (response.getResponseCode() == 200) {
                    currentUser = response.getData();

                    // Now that we have the user info we store it locally for next login
                    currentUser.setCredentials(query.getCredentials());

                    // A storage failure is only printed; the login still completes, and
                    // credentialsExistLocally may then depend on the in-memory fallback.
                    try {
                        storeCredentials(activity, query);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs after the credentials are set, so the serialized copy includes them.
                    persistLoggedInUser(activity);

                    // Enable marketing channels notifications
                    MarketingChannelNotificationManager.getInstanceWithUserName(currentUser.getEmail());

                    // The profile-edit screen logs in again to reload its fragment with fresh
                    // data, instead of going to the home screen.
                    if (activity instanceof ModifyUserInformationActivity) {
                        ((ModifyUserInformationActivity) activity).loadFragment(currentUser);
                    } else {
                        activity.sendBroadcast(new Intent("smartcontrol.action.login.successful"));
                        Intent homeIntent = new Intent(activity, RemoteControlScreenActivity.class);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // The flag comes from the onLogin call that started this fetch.
                        if (mustChangePassword) {
                            // The account screen opens on top of the home screen and leads to the
                            // password change.
                            Intent accountIntent = new Intent(activity, AccountConfigurationActivity.class);
                            accountIntent.putExtra("mustChangePassword", true);
                            // The home screen sits at the bottom of the new task and the account
                            // screen on top, so Back from the account screen lands on home.
                            activity.startActivities(new Intent[]{homeIntent, accountIntent});
                        } else {
                            activity.startActivity(homeIntent);
                        }
                        // The login screen is closed so it does not stay behind the new task.
                        activity.finish();
                    }
                }
            }

            @Override
            public void onError(int statusCode) {
                ConnectedLogs.getInstance().log(query.queryJson(), statusCode, ConnectedLogs.LogType.RETRIEVE_USER_INFO);

                // As in onLogin, 401 maps to the invalid-credentials text and every other status
                // to the generic one.
                if (statusCode == 401) {

                    SnackBarFactory.getInstance().createSnackbar(activity.getFragment().getView(),
                            "Invalid credentials. Please try again.", Color.RED, Color.WHITE).show();
                } else {
                    SnackBarFactory.getInstance().createSnackbar(activity.getFragment().getView(),
                            "Unable to log you in. Please try again.", Color.RED, Color.WHITE).show();
                }
            }
        }, new UserAccountResponse());
    }

    @Override
    public void onChangePassword(final SmartControlActivity activity, final UpdatePasswordQuery query) {
        String url = String.format("%s%s", Constants.accountApiUrl(), Constants.buildChangePassword());
        // Built from currentUser, so the request authenticates with the stored, still-old
        // password.
        loginQuery = new LoginQuery(currentUser);
        WebProxy<Void> proxy = new WebProxy<>(activity, url, loginQuery.queryString());

        proxy.Post(query, new ICallback<Void>() {
            @Override
            public void onResult(IResponse<Void> response) {
                ConnectedLogs.getInstance().log(null, response.getResponseCode(), ConnectedLogs.LogType.CHANGE_PASSWORD);
                // Only 204 counts as success; any other status, including 200, shows the error
                // text.
                if (response.getResponseCode() == 204) {
                    SnackBarFactory.getInstance().createSnackbar(activity.getFragment().getView(),
                            "Your password has been updated successfully", Color.GREEN, Color.WHITE).show();

                    // The local credentials switch to the new password first, so the onLogin below
                    // re-runs the full login with it. That login refetches the profile, stores the
                    // new encrypted credentials and persists the user.
                    currentUser.updateCredentials(query.getNewPassword());
                    loginQuery = new LoginQuery(currentUser);

                    // Ensure the new credentials will be saved in storage
                    onLogin(activity, loginQuery);

                    // Runs at once, before the asynchronous login answers.
                    activity.onBackPressed();
                } else {
                    SnackBarFactory.getInstance().createSnackbar(activity.getFragment().getView(),
                            "An error occurs. Please try again", Color.RED, Color.WHITE).show();
                }
            }

            @Override
            public void onError(int statusCode) {
                // Errors are only logged here; the user sees no message.
                ConnectedLogs.getInstance().log(null, statusCode, ConnectedLogs.LogType.CHANGE_PASSWORD);
            }
        }, new VoidResponse());
    }

    @Override
    public void onRequestTemporaryPassword(final SmartControlActivity activity, final RequestTemporaryPasswordQuery query) {
        String url = String.format("%s%s", Constants.accountApiUrl(), Constants.buildRequestTemporaryPassword());
        // The temporary-password request is built without a credential query string.
        WebProxy<Void> proxy = new WebProxy<>(activity, url);

        proxy.Post(query, new ICallback<Void>() {
            @Override
            public void onResult(IResponse<Void> response) {
                ConnectedLogs.getInstance().log(null, response.getResponseCode(), ConnectedLogs.LogType.TEMPORARY_PASSWORD);

                // Unlike the update calls, this endpoint counts 200 as success.
                if (response.getResponseCode() == 200) {
                    SnackBarFactory.getInstance().createSnackbar(activity.getFragment().getView(),
                            activity.getString(R.string.success_password_reset),
                            Color.GREEN, Color.WHITE).show();

                    activity.sendBroadcast(new Intent("smartcontrol.action.password.request.success"));
                } else {
                    SnackBarFactory.getInstance().createSnackbar(activity.getFragment().getView(),
                            activity.getString(R.string.error_occurred), Color.RED, Color.WHITE).show();
                    activity.sendBroadcast(new Intent("smartcontrol.action.password.request.failure"));
                }
            }

            @Override
            public void onError(int statusCode) {
                ConnectedLogs.getInstance().log(null, statusCode, ConnectedLogs.LogType.TEMPORARY_PASSWORD);

                // A transport or HTTP error gets the same message and failure broadcast as a
                // non-200 result.
                SnackBarFactory.getInstance().createSnackbar(activity.getFragment().getView(),
                        activity.getString(R.string.error_occurred), Color.RED, Color.WHITE).show();
                activity.sendBroadcast(new Intent("smartcontrol.action.password.request.failure"));
            }
        }, new VoidResponse());
    }

    public void updateUser(final SmartControlActivity activity, final UserAccount user) {
        // The passed user both authenticates the request, through its credentials, and carries the
        // new profile data.
        loginQuery = new LoginQuery(user);

        final UpdateAccountQuery query = new UpdateAccountQuery(user);
        String url = String.format("%s%s", Constants.accountApiUrl(), Constants.buildUpdateUser());
        WebProxy<Void> proxy = new WebProxy<>(activity, url, loginQuery.queryString());

        proxy.Post(query, new ICallback<Void>() {
            @Override
            public void onResult(IResponse<Void> response) {
                ConnectedLogs.getInstance().log(query.queryJson(), response.getResponseCode(), ConnectedLogs.LogType.UPDATE_USER);
                // On 204 the passed object replaces currentUser and is persisted. Any other status
                // in onResult is logged but does nothing else.
                if (response.getResponseCode() == 204) {
                    SnackBarFactory.getInstance().createSnackbar(activity.getFragment().getView(),
                            "Your account has been successfully updated.", Color.GREEN, Color.WHITE).show();
                    currentUser = user;
                    persistLoggedInUser(activity);
                    activity.onBackPressed();
                }
            }

            @Override
            public void onError(int statusCode) {
                ConnectedLogs.getInstance().log(query.queryJson(), statusCode, ConnectedLogs.LogType.UPDATE_USER);
                SnackBarFactory.getInstance().createSnackbar(activity.getFragment().getView(),
                        "Unable to update your account. Please try again.", Color.RED, Color.WHITE).show();
            }
        }, new VoidResponse());
    }

    /**
     * Persist credentials for further login
     */
    private void storeCredentials(Context context, LoginQuery query) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Encrypt credentials with the application keystore
        String encryptedCredentials = SmartControlApplication.getKeystore().encrypt(context, query.getCredentials());

        // Written to the same preferences file as "user.logged_in". apply() writes asynchronously.
        context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE).edit().putString("user.credentials", encryptedCredentials).apply();
    }

    /**
     * Persist the current user
     */
    private void persistLoggedInUser(Context context) {
        // Store current user locally
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE).edit();
        // currentUser is serialized with ObjectOutputStream and stored as a Base64 string. A null
        // user writes a null reference, which loads back as null.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(currentUser);
            oos.flush();
            editor.putString("user.logged_in", new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT)));
            editor.apply();
        } catch (IOException e) {
            // If serialization fails (for example NotSerializableException), nothing is written
            // and the previous stored copy stays.
            e.printStackTrace();
        }
    }

    private UserAccount loadLoggedInUser(Context context) {
        // Load the current user
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.prefs_name), Context.MODE_PRIVATE);

        // Defaults to null when no user was ever persisted or after logout.
        String serializedUserAccount = sharedPreferences.getString("user.logged_in", null);

        if (serializedUserAccount != null) {
            // Reverses persistLoggedInUser: Base64 decode, then Java deserialization.
            byte[] base64Data = Base64.decode(serializedUserAccount.getBytes(), Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(base64Data);
            ObjectInputStream oi;

            try {
                oi = new ObjectInputStream(bais);
                return (UserAccount) oi.readObject();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Returns null when nothing is stored or the stored data cannot be read.
        return null;
    }

    public boolean credentialsExistLocally() {
        // True when decryption gives a value, or, if decryption throws, when the cached user has
        // credentials.
        return getStoredCredentials() != null;
    }

    private String getStoredCredentials() {
        // Uses the application context, so it can run without an activity.
        SharedPreferences sharedPreferences = SmartControlApplication.getContext().getSharedPreferences(SmartControlApplication.getContext().getString(R.string.prefs_name), Context.MODE_PRIVATE);
        String encrCredentials = sharedPreferences.getString("user.credentials", null);

        String credentials = null;
        try {
            // If decrypt throws for any reason, the catch returns the in-memory user's
            // credentials; with no user loaded the result stays null.
            credentials = SmartControlApplication.getKeystore().decrypt(encrCredentials);
        } catch (Exception ignored) {
            // In this case we get the current cached user
            // logged will have the same credentials
            if (currentUser != null) {
                return currentUser.getCredentials();
            }
        }

        return credentials;
    }

    public UserAccount getCurrentUser() {
        // Each call reloads from preferences and replaces the in-memory user, so the persisted
        // copy is authoritative.
        currentUser = loadLoggedInUser(SmartControlApplication.getContext());
        return currentUser;
    }

}
