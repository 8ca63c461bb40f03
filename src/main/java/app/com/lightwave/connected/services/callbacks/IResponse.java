/*
 * Contract for a response object: build takes the raw JSON text and code, after which the getters
 * expose the parsed result.
 */
package app.com.lightwave.connected.services.callbacks;

import org.json.JSONObject;

public interface IResponse<T> {

    void build( String jsonString, int responseCode );

    JSONObject getJsonData();

    T getData();

    int getResponseCode();

    void setResponseCode( int errorCode );
}
