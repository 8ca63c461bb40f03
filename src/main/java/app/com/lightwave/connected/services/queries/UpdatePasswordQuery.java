/*
 * Builds the JSON for a password change, with the old password under OldPassword and the new one
 * under Password. Values are stored and sent as given, without the Base64 encoding the
 * account-creation query applies. getNewPassword returns the stored new value.
 */
package app.com.lightwave.connected.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePasswordQuery implements IQuery {

    // INTERFACE

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }



    // PRIVATE

    private String oldPassword;
    private String newPassword;



    // IQUERY

    @Override
    public String queryString() {
        return queryJson().toString();
    }

    @Override
    public JSONObject queryJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("OldPassword", oldPassword);
            jsonObject.put("Password", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

}
