/*
 * Wraps an OkHttpClient that sends JSON requests to paths under
 * MBAConstants.MY_BRANDED_APP_SERVER_URL. Each method builds one request and enqueues it, so it
 * returns at once and the callback runs later on an OkHttp worker thread.
 */
package ca.rallador.mybrandedapplib.utils;

import ca.rallador.mybrandedapplib.managers.MBAConstants;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OkHttpManager {
    final private static MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Each OkHttpManager owns its own client, and HttpClient creates a new one per request.
     */
    private OkHttpClient client;

    public OkHttpManager() {
        // Default certificate and hostname verification
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        client = builder.build();
    }

    public void Get(String uri, Callback callback) {
        // uri is appended as is to the server URL, with no separator added.
        Request request = new Request.Builder()
                .url(MBAConstants.MY_BRANDED_APP_SERVER_URL + uri)
                .get()
                .build();

        client.newCall(request).enqueue(callback);
    }

    public void Post(String uri, String json, Callback callback) {
        // Both POST and PUT send the json string as the body with an application/json UTF-8
        // content type.
        RequestBody requestBody = RequestBody.create(jsonMediaType, json);
        Request request = new Request.Builder()
                .url(MBAConstants.MY_BRANDED_APP_SERVER_URL + uri)
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(callback);
    }

    public void Put(String uri, String json, Callback callback) {
        RequestBody requestBody = RequestBody.create(jsonMediaType, json);
        Request request = new Request.Builder()
                .url(MBAConstants.MY_BRANDED_APP_SERVER_URL + uri)
                .put(requestBody)
                .build();

        client.newCall(request).enqueue(callback);
    }

    public void Delete(String uri, Callback callback) {
        Request request = new Request.Builder()
                .url(MBAConstants.MY_BRANDED_APP_SERVER_URL + uri)
                .delete()
                .build();

        client.newCall(request).enqueue(callback);
    }
}
