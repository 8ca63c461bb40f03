/*
 * Each request exposes its body both as a string and as a JSON object.
 */
package app.com.lightwave.connected.services.queries;

import org.json.JSONObject;

public interface IQuery {

    String queryString();
    JSONObject queryJson();

}
