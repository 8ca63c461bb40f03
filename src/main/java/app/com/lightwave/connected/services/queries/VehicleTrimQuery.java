/*
 * Serialises a make, a model and a model year as JSON under Make, Model and ModelYear, and
 * queryString gives the same JSON as text. The year is an int, so it is always present and is 0 if
 * setModelYear was never called. A null make or model is dropped.
 */
package app.com.lightwave.connected.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleTrimQuery implements IQuery {

    // Interface

    public void setModelYear(int modelYear) {
        this.modelYear = modelYear;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setMake(String make) {
        this.make = make;
    }



    // Private

    private int modelYear;
    private String model;
    private String make;



    // IQuery

    @Override
    public String queryString() {
        return queryJson().toString();
    }

    @Override
    public JSONObject queryJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ModelYear", modelYear);
            jsonObject.put("Model", model);
            jsonObject.put("Make", make);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

}
