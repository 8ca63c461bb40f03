/*
 * Builds the JSON body that links a user and vehicle to a dealer, marked as coming from Android
 * and carrying the application id. Whether a mobile user id was given decides between sending the
 * given ids and sending the empty UUID for them.
 */
package ca.rallador.mybrandedapplib.queries;

import ca.rallador.mybrandedapplib.managers.MBAConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkUserToDealerQuery implements IQuery {
    private String vehicleId;
    private String username;
    private String firstName;
    private String lastName;
    private String dealerPhoneNumber;
    private String androidBundleId;
    private String mobileUserId;
    private String dealerId;
    private boolean removeVehicle;

    /**
     * This form leaves mobileUserId and dealerId null and removeVehicle false, so queryString
     * takes its empty UUID branch.
     */
    public LinkUserToDealerQuery (String vehicleId, String username, String firstName, String lastName, String dealerPhoneNumber) {
        this.vehicleId = vehicleId;
        this.username = username;
        this.firstName = firstName;
        this.lastName = lastName;
        this.dealerPhoneNumber = dealerPhoneNumber;
        this.androidBundleId = MBAConstants.APPLICATION_ID;
    }

    public LinkUserToDealerQuery(String vehicleId, String username, String firstName, String lastName, String dealerPhoneNumber, String mobileUserId, String dealerId, boolean removeVehicle) {
        this(vehicleId, username, firstName, lastName, dealerPhoneNumber);
        this.mobileUserId = mobileUserId;
        this.dealerId = dealerId;
        this.removeVehicle = removeVehicle;
    }

    public String getMobileUserId() {
        return this.mobileUserId;
    }
    public String getDealerId() {
        return this.dealerId;
    }
    public String getVehicleId() {
        return this.vehicleId;
    }
    public String getUsername() {
        return this.username;
    }

    @Override
    public String queryString() {
        JSONObject parameters = new JSONObject();
        String uuidString = MBAConstants.EMPTY_UUID.toString();
        try {
            parameters.put("firstName", this.firstName);
            parameters.put("lastName", this.lastName);
            // The username is sent under the "email" key.
            parameters.put("email", this.username);
            parameters.put("dealerPhoneNumber", this.dealerPhoneNumber);
            parameters.put("androidBundleId", this.androidBundleId);
            parameters.put("isIOS", false);
            parameters.put("isAndroid", true);
            parameters.put("vehicleId", vehicleId);
            // With a mobile user id, dealerId is sent as given, and org.json drops the key when
            // that value is null. Without one, id, mobileApplicationId and dealerId all carry the
            // empty UUID string.
            if (this.mobileUserId != null) {
                parameters.put("id", this.mobileUserId);
                parameters.put("dealerId", this.dealerId);
            } else {
                parameters.put("id", uuidString);
                parameters.put("mobileApplicationId", uuidString);
                parameters.put("dealerId", uuidString);
            }
            parameters.put("removeVehicle", removeVehicle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parameters.toString();
    }
}
