/*
 * Keeps a list of user profiles in the SharedPreferences file named by R.string.prefs_users,
 * stored as one JSON string under the key 'loggedUsers' shaped as {'loggedUsers': [{accountId,
 * firstName, lastName, phoneNumber, credentials}, ...]}. A user is identified by its credentials
 * value, and its position in that array is the index that updateUser and decodeUser take.
 * storeUser is the combined entry point: it looks the user up by credentials, appends a new entry
 * or overwrites the existing one, then records the credentials under 'lastLoggedUser'. Each change
 * to the list parses and re-serializes the whole string and saves it with apply(); JSON errors are
 * printed and otherwise swallowed.
 */
package app.com.lightwave.connected.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.com.lightwave.connected.R;
import app.com.lightwave.connected.models.UserAccount;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The manager of the user.
 */
public class ConnectedUserManager {

    /**
     * Created lazily by getInstance; the class has no instance fields, since all data lives in
     * SharedPreferences.
     */
    private static ConnectedUserManager instance;

    /**
     * Instance supplier.
     *
     * @return instance
     */
    public static ConnectedUserManager getInstance() {
        if (instance == null) {
            instance = new ConnectedUserManager();
        }

        return instance;
    }

    /**
     * Checks if user is stored.
     *
     * @param context context
     * @param email user email
     * @return index of the stored user, or -1 if the user is not stored
     */
    public int indexOfStoredUser(Context context, String email) {

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_users), Context.MODE_PRIVATE);

        // A missing key and a null stored value both mean no list exists yet, and both are
        // reported as -1.
        if (!prefs.contains("loggedUsers")) {
            return -1;
        }

        String loggedUsersJson = prefs.getString("loggedUsers", null);
        if (loggedUsersJson == null) {
            return -1;
        }

        try {
            // Malformed JSON or a missing inner array lands in the catch below and also yields -1.
            JSONArray usersArray = new JSONObject(loggedUsersJson).getJSONArray("loggedUsers");

            for (int i = 0; i < usersArray.length(); i++) {
                JSONObject user = usersArray.getJSONObject(i);
                // Returns the first position whose credentials equal email exactly, case included;
                // email must not be null because equals is called on it. With entries [a@x, b@x],
                // 'b@x' gives 1 and 'B@x' gives -1.
                if (email.equals(user.getString("credentials"))) {
                    return i;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Encodes the user.
     *
     * @param context context
     * @param account newly created user.
     */
    public void encodeUser(Context context, UserAccount account) {

        // Duplicates are not checked here; storeUser calls indexOfStoredUser first to choose
        // between this and updateUser.
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_users), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // check if an object array already exists
        if (prefs.contains("loggedUsers")) {
            // append user!
            appendUser(prefs, editor, account);
        }
        else {
            // create an array
            JSONObject root = new JSONObject();
            // First user ever: a one-element array wrapped in a root object, so the stored shape
            // matches what appendUser, updateUser and decodeUser parse.
            JSONArray users = new JSONArray();

            // create user object
            JSONObject userObject = new JSONObject();
            try {
                userObject.put("accountId", account.getAccountId());
                userObject.put("firstName", account.getFirstName());
                userObject.put("lastName", account.getLastName());
                userObject.put("phoneNumber", account.getPhone());
                userObject.put("credentials", account.getCredentials());

                users.put(userObject);

                root.put("loggedUsers", users);

                // apply() updates the in-memory preferences at once and writes to disk
                // asynchronously, so an immediate lookup already sees the new user.
                editor.putString("loggedUsers", root.toString());
                editor.apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Appends the user to the list of users.
     * @param prefs user preferences
     * @param editor preferences editor
     * @param account user account data
     */
    private void appendUser(SharedPreferences prefs, SharedPreferences.Editor editor, UserAccount account) {

        // Reached only when the key exists; a null value returns without writing, so the user is
        // not stored.
        String loggedUsersJson = prefs.getString("loggedUsers", null);
        if (loggedUsersJson == null) {
            return;
        }

        try {
            JSONObject root = new JSONObject(loggedUsersJson);
            JSONArray users = root.getJSONArray("loggedUsers");

            // create user object
            JSONObject userObject = new JSONObject();

            userObject.put("accountId", account.getAccountId());
            userObject.put("firstName", account.getFirstName());
            userObject.put("lastName", account.getLastName());
            userObject.put("phoneNumber", account.getPhone());
            userObject.put("credentials", account.getCredentials());

            // Putting at index length() appends: a list of 2 users receives the new one at index
            // 2, which indexOfStoredUser will then report for its credentials.
            users.put(users.length(), userObject);

            root.put("loggedUsers", users);

            editor.putString("loggedUsers", root.toString());
            editor.apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates user account.
     * @param context context
     * @param account user account
     * @param index user index
     */
    public void updateUser(Context context, UserAccount account, int index) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_users), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String loggedUsersJson = prefs.getString("loggedUsers", null);
        if (loggedUsersJson == null) {
            return;
        }

        try {
            JSONObject root = new JSONObject(loggedUsersJson);
            JSONArray users = root.getJSONArray("loggedUsers");

            // fetch the stored user object
            JSONObject userObject = users.getJSONObject(index);

            // All five fields are overwritten on the parsed object, including credentials, so a
            // changed email also changes the lookup key of this slot.
            userObject.put("accountId", account.getAccountId());
            userObject.put("firstName", account.getFirstName());
            userObject.put("lastName", account.getLastName());
            userObject.put("phoneNumber", account.getPhone());
            userObject.put("credentials", account.getCredentials());

            users.put(index, userObject);

            root.put("loggedUsers", users);

            editor.remove("loggedUsers");
            editor.putString("loggedUsers", root.toString());
            editor.apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Decodes user.
     * @param context context
     * @param index user index
     * @return user account
     */
    public UserAccount decodeUser(Context context, int index) {
        // Returns null when nothing is stored, the JSON is malformed, the index is out of range,
        // or any of the five fields is missing.
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_users), Context.MODE_PRIVATE);

        String loggedUsersJson = prefs.getString("loggedUsers", null);
        if (loggedUsersJson == null) {
            return null;
        }

        try {
            JSONObject root = new JSONObject(loggedUsersJson);
            JSONArray users = root.getJSONArray("loggedUsers");

            JSONObject userObject = users.getJSONObject(index);
            UserAccount account = new UserAccount();

            account.setAccountId(userObject.getString("accountId"));
            account.setFirstName(userObject.getString("firstName"));
            account.setLastName(userObject.getString("lastName"));
            account.setPhone(userObject.getString("phoneNumber"));
            account.setCredentials(userObject.getString("credentials"));

            return account;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sets the last logged user.
     * @param context context
     * @param email user email
     */
    public void setLastLoggedUser(Context context, String email) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.prefs_users), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Kept as a separate key beside 'loggedUsers' and holds the email itself, not an array
        // index.
        editor.putString("lastLoggedUser", email);
        editor.apply();
    }

    /**
     * Stores user details.
     * @param context context
     * @param account user account
     */
    public void storeUser(Context context, UserAccount account) {

        // The lookup by credentials decides between append and in-place update, which keeps one
        // entry per credentials value as long as writes go through this method.
        int index = indexOfStoredUser(context, account.getCredentials());
        if (index == -1) {
            Log.d("ConnectedUserManager", "[storeUser] - User does not exist, storing it");
            encodeUser(context, account);
        }
        else {
            Log.d("ConnectedUserManager", "[storeUser] - User already exists, updating it");
            updateUser(context, account, index);
        }

        // Runs after either branch, so the last logged user is recorded even when the list write
        // failed and its JSONException was swallowed.
        setLastLoggedUser(context, account.getCredentials());
    }

}
