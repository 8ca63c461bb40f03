/*
 * Serialises a make and a year as JSON, with the year under the key MakeYear rather than the
 * ModelYear used by the colour and trim queries. The year is always sent, as 0 when never set,
 * while a null make is left out.
 */
package app.com.lightwave.connected.services.queries;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleModelQuery implements IQuery {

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



    // Private

    private String make;
    private int year;



    // IQuery

    @Override
    public String queryString() {
        return queryJson().toString();
    }

    @Override
    public JSONObject queryJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MakeYear", year);
            jsonObject.put("Make", make);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

}
