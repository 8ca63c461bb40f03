/*
 * Parses a JSON array of color entries into a list of VehicleColor objects, one per element, each
 * with id, image name and image URL.
 */
package app.com.lightwave.connected.services.callbacks;

import app.com.lightwave.connected.models.VehicleColor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleColorListResponse extends GenericResponse<List<VehicleColor>> {

    @Override
    public void build( String jsonString, int responseCode ) {
        super.build( jsonString, responseCode );

        // The list exists before parsing, so a failure leaves it empty or partial rather than
        // null: if element 3 has no Id, elements 0 to 2 are kept and the rest are dropped.
        data = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray( jsonString );

            for( int i = 0; i < jsonArray.length(); i++ ) {

                JSONObject jsonObject = jsonArray.getJSONObject( i );
                VehicleColor vehicleColor = new VehicleColor();

                vehicleColor.setId( jsonObject.getInt( "Id" ) );
                vehicleColor.setImageName( jsonObject.getString( "ImageName" ) );
                vehicleColor.setImageUrl( jsonObject.getString( "ImageURL" ) );
                // The color value is the same string just stored as the image URL.
                vehicleColor.setColor( vehicleColor.getImageUrl() );

                data.add( vehicleColor );
            }

        } catch( JSONException e ) {

            e.printStackTrace();
        }
    }
}
