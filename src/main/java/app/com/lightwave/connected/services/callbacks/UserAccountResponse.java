/*
 * Parses an account reply into a UserAccount holding first and last name, phone number and account
 * id.
 */
package app.com.lightwave.connected.services.callbacks;

import app.com.lightwave.connected.models.UserAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAccountResponse extends GenericResponse<UserAccount> {
    @Override
    public void build(String jsonString, int responseCode) {
        super.build(jsonString, responseCode);
        // Created before parsing, so getData is non-null even when parsing fails; fields are read
        // in order, so if PhoneNumber is missing the names are set but phone and account id stay
        // unset.
        data = new UserAccount();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            data.setFirstName(jsonObject.getString("FirstName"));
            data.setLastName (jsonObject.getString ("LastName"));
            data.setPhone    (jsonObject.getString ("PhoneNumber"));
            data.setAccountId(jsonObject.getString ("AccountId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
