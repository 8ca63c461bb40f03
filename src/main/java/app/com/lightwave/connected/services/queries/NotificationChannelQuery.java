/*
 * Builds the JSON that registers a device for notifications from a platform name, a token and a
 * device identifier, under the keys Platform, Token and IdentifierForVendor. Each setter only
 * stores its value. Fields left null are dropped from the JSON, and queryString is that JSON as
 * text.
 */
package app.com.lightwave.connected.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationChannelQuery implements IQuery {

    // INTERFACE

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setTokenID(String tokenId) {
        this.tokenId = tokenId;
    }

    public void setIdentifierForVendor(String uuid) {
        this.identifierForVendor = uuid;
    }



    // PRIVATE

    private String platform;
    private String tokenId;
    private String identifierForVendor;



    // IQUERY

    public String queryString() {
        return queryJson().toString();
    }

    public JSONObject queryJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Platform", platform);
            jsonObject.put("Token", tokenId);
            jsonObject.put("IdentifierForVendor", identifierForVendor);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

}
