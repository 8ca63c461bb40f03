/*
 * Base for parsed responses: build keeps the raw JSON text and response code, and subclasses
 * override build, call super.build first, then fill the protected data field that getData returns.
 */
package app.com.lightwave.connected.services.callbacks;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GenericResponse<T> implements IResponse<T> {

    private String jsonString;
    private int responseCode;
    protected JSONObject jsonData;

    protected T data;

    @Override
    public void build( String jsonString, int responseCode ) {
        this.jsonString = jsonString;
        this.responseCode = responseCode;
    }

    public String getJSONString() {
        return jsonString;
    }

    @Override
    public JSONObject getJsonData() {
        try {
            // Parses jsonString again on every call; on a JSONException the trace is printed and
            // the previous jsonData is returned, which is null if no earlier call parsed
            // successfully.
            jsonData = new JSONObject( jsonString );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonData;
    }

    @Override
    public T getData(){
        return data;
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public void setResponseCode( int responseCode ) {
        this.responseCode = responseCode;
    }
}
