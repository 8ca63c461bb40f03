/*
 * Parses a login reply into a single Boolean taken from its MustChangePassword field.
 */
package app.com.lightwave.connected.services.callbacks;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse extends GenericResponse<Boolean> {
    @Override
    public void build(String jsonString, int responseCode) {
        super.build(jsonString, responseCode);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
            // If the text is not a JSON object, or the field is absent or cannot be read as a
            // boolean, the trace is printed and data stays null.
            data = jsonObject.getBoolean("MustChangePassword");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
