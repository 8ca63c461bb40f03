/*
 * Parses a JSON array of model entries into VehicleModel objects, each holding make, model and the
 * year read from ModelYear.
 */
package app.com.lightwave.connected.services.callbacks;

import app.com.lightwave.connected.models.VehicleModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleModelListResponse extends GenericResponse<List<VehicleModel>> {

    @Override
    public void build( String jsonString, int responseCode ) {
        super.build( jsonString, responseCode );

        // Created up front so a parse failure yields an empty or partial list, never null; parsing
        // stops at the first element lacking Make, Model or an integer ModelYear.
        data = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray( jsonString );
            for( int i = 0; i < jsonArray.length(); i++ ) {

                JSONObject jsonObject = jsonArray.getJSONObject( i );
                VehicleModel vehicleModel = new VehicleModel();

                vehicleModel.setMake( jsonObject.getString( "Make" ) );
                vehicleModel.setModel( jsonObject.getString( "Model" ) );
                vehicleModel.setYear( jsonObject.getInt( "ModelYear" ) );

                data.add( vehicleModel );
            }

        } catch( JSONException e ) {

            e.printStackTrace();
        }
    }
}
