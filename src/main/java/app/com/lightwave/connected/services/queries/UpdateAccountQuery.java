/*
 * Builds the JSON for editing a profile, with first name, last name and phone under FirstName,
 * LastName and PhoneNumber. The constructor seeds all three from a UserAccount, and the setters
 * can override them before queryJson or queryString is called. Any value still null is left out of
 * the JSON.
 */
package app.com.lightwave.connected.services.queries;

import app.com.lightwave.connected.models.UserAccount;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAccountQuery implements IQuery {

    // INTERFACE

    public UpdateAccountQuery(UserAccount userAccount) {
        setFirstName(userAccount.getFirstName());
        setLastName(userAccount.getLastName());
        // Phone is sent as PhoneNumber, the same key the account-creation JSON uses.
        setPhone(userAccount.getPhone());
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }



    // PRIVATE

    private String firstName;
    private String lastName;
    private String phone;



    // IQuery

    @Override
    public String queryString() {
        return queryJson().toString();
    }

    @Override
    public JSONObject queryJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("FirstName", firstName);
            jsonObject.put("LastName", lastName);
            jsonObject.put("PhoneNumber", phone);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

}
