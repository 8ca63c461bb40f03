/*
 * Carries a login credentials string, copied from a UserAccount or set directly. Unlike the other
 * queries, queryString returns the raw credentials rather than JSON text, while queryJson wraps
 * them under a credentials key. With the no-argument constructor and no setter call, that JSON is
 * empty.
 */
package app.com.lightwave.connected.services.queries;

import app.com.lightwave.connected.models.UserAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginQuery implements IQuery {

    // INTERFACE

    public LoginQuery() {}

    public LoginQuery(UserAccount userAccount) {
        credentials = userAccount.getCredentials();
    }

    public String getCredentials() {
        return credentials;
    }

    public void setCredentials(String credentials) {
        this.credentials = credentials;
    }



    // PRIVATE

    private String credentials;



    // IQUERY

    @Override
    public String queryString() {
        return credentials;
    }

    @Override
    public JSONObject queryJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("credentials", credentials);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

}
