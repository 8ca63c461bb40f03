/*
 * Parses a JSON array of trim entries into VehicleTrim objects, each holding model year, vehicle
 * id and trim name.
 */
package app.com.lightwave.connected.services.callbacks;

import app.com.lightwave.connected.models.VehicleTrim;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleTrimListResponse extends GenericResponse<List<VehicleTrim>> {

    @Override
    public void build( String jsonString, int responseCode ) {
        super.build( jsonString, responseCode );

        // Created before parsing so getData is non-null after build; the first element missing
        // ModelYear, VehicleId or Trim ends the loop, keeping earlier entries.
        data = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray( jsonString );
            for( int i = 0; i < jsonArray.length(); i++ ) {

                JSONObject jsonObject = jsonArray.getJSONObject( i );
                VehicleTrim vehicleTrim = new VehicleTrim();

                vehicleTrim.setYear( jsonObject.getInt( "ModelYear" ) );
                // VehicleId is read as a string, unlike the integer year.
                vehicleTrim.setVehicleId( jsonObject.getString( "VehicleId" ) );
                vehicleTrim.setTrim(jsonObject.getString("Trim"));

                data.add( vehicleTrim );
            }

        } catch( JSONException e ) {

            e.printStackTrace();
        }
    }
}
