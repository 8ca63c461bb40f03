/*
 * Holds an email and a bundle id for a temporary-password request. The JSON body carries only the
 * Email key, which is left out entirely if no email was set. queryString returns that JSON as
 * text.
 */
package app.com.lightwave.connected.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestTemporaryPasswordQuery implements IQuery {

    // INTERFACE

    public void setEmail(String email) {
        this.email = email;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }



    // PRIVATE

    private String email;
    private String bundleId;



    // IQUERY

    @Override
    public String queryString() {
        return queryJson().toString();
    }

    @Override
    public JSONObject queryJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

}
