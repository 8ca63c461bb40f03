/*
 * Describes a vehicle by id, make, year, model and trim, and serialises it under the keys
 * VehicleId, Make, ModelYear, Model and Trim. The setters and getters only store and read fields,
 * and queryString is the JSON as text.
 */
package app.com.lightwave.connected.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleColorQuery implements IQuery {

    // Interface

    public void setMake(String make) {
        this.make = make;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getTrim() {
        return trim;
    }

    public void setTrim(String trim) {
        this.trim = trim;
    }







    // Private

    private String vehicleId;
    private String make;
    /**
     * An int defaults to 0 and can't be null, so ModelYear is always in the JSON, as 0 if setYear
     * was never called. Unset string fields are dropped instead.
     */
    private int year;
    private String model;
    private String trim;



    // IQuery

    @Override
    public String queryString() {
        return queryJson().toString();
    }

    @Override
    public JSONObject queryJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("VehicleId", vehicleId);
            jsonObject.put("Make", make);
            jsonObject.put("ModelYear", year);
            jsonObject.put("Model", model);
            jsonObject.put("Trim", trim);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

}
