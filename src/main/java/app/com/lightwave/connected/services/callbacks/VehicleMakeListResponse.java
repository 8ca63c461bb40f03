/*
 * Parses a JSON array of make entries into VehicleMake objects holding the make name and the year
 * read from MakeYear.
 */
package app.com.lightwave.connected.services.callbacks;

import app.com.lightwave.connected.models.VehicleMake;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleMakeListResponse extends GenericResponse<List<VehicleMake>> {

    @Override
    public void build( String jsonString, int responseCode ) {
        super.build( jsonString, responseCode );

        // Built before parsing so getData is never null after build; a bad element at index 2
        // leaves entries 0 and 1 in the list and skips everything after it.
        data = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray( jsonString );
            for( int i = 0; i < jsonArray.length(); i++ ) {

                JSONObject jsonObject = jsonArray.getJSONObject( i );
                VehicleMake vehicleMake = new VehicleMake();

                vehicleMake.setMake( jsonObject.getString( "Make" ) );
                vehicleMake.setYear( jsonObject.getInt( "MakeYear" ) );

                data.add( vehicleMake );
            }
        } catch( JSONException e ) {

            e.printStackTrace();
        }
    }
}
