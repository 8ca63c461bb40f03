/*
 * Callback for account actions started from a SmartControlActivity: login, logout, account
 * creation, password change, temporary-password request and fetching user info. Every action
 * except logout passes the matching query object, whose queryJson or queryString gives the request
 * body. Login and user-info retrieval both take a LoginQuery.
 */
package app.com.lightwave.connected.ui;

import app.com.lightwave.connected.services.queries.CreateAccountQuery;
import app.com.lightwave.connected.services.queries.LoginQuery;
import app.com.lightwave.connected.services.queries.RequestTemporaryPasswordQuery;
import app.com.lightwave.connected.services.queries.UpdatePasswordQuery;
import app.com.lightwave.connected.ui.activity.SmartControlActivity;

public interface AuthenticationListener {

    void onLogin(SmartControlActivity activity, LoginQuery query);
    void onLogout(SmartControlActivity activity);
    void onCreateAccount(SmartControlActivity activity, CreateAccountQuery query);
    void onChangePassword(SmartControlActivity activity, UpdatePasswordQuery query);
    void onRequestTemporaryPassword(SmartControlActivity activity, RequestTemporaryPasswordQuery query);
    void retrieveUserInfo(SmartControlActivity activity, LoginQuery query);
}
