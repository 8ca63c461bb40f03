/*
 * Sends requests to one fixed URL, with optional credentials. Get, Post and Put each build a new
 * HttpPostMan with the matching method and, for Post and Put, the query string from the IQuery.
 * sendRequest runs that HttpPostMan with the activity and a listener that turns responses into
 * ICallback calls. The listener sets the HttpPostMan's terminate flag and notifies any thread
 * waiting on that object. The most recent HttpPostMan is kept in a field, so retry and getPostMan
 * always refer to the latest request.
 */
package app.com.lightwave.connected.services;

import android.util.Log;

import app.com.lightwave.connected.services.callbacks.ICallback;
import app.com.lightwave.connected.services.callbacks.IResponse;
import app.com.lightwave.connected.services.queries.IQuery;
import app.com.lightwave.connected.ui.activity.SmartControlActivity;

import java.net.HttpURLConnection;

public class WebProxy<T>
{
    protected final String LOG_TAG = WebProxy.class.getSimpleName();

    private HttpPostMan postMan;
    private  String url;
    /**
     * Null when the two-argument constructor is used.
     */
    private String credentials;
    private SmartControlActivity activity;

    public WebProxy(SmartControlActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    public WebProxy(SmartControlActivity activity, String url, String credentials) {
        this.activity = activity;
        this.url = url;
        this.credentials = credentials;
    }

    public void Get(final ICallback<T> callback, IResponse responseHandler)
    {
        Log.d(LOG_TAG, "[Get] - url : " + url);
        postMan = new HttpPostMan<>(url, credentials, responseHandler, HttpPostMan.HTTPMethod.GET, null);
        sendRequest(postMan, callback);
    }

    public void Post(IQuery data, final ICallback<T> callback, IResponse responseHandler)
    {
        String queryString = data.queryString();
        Log.d(LOG_TAG, "[Post] - data : " + queryString);
        Log.d(LOG_TAG, "[Post] - url : " + url);
        postMan = new HttpPostMan<>(url, credentials, responseHandler, HttpPostMan.HTTPMethod.POST, queryString);
        sendRequest(postMan, callback);
    }

    public void Put(IQuery data, final ICallback<T> callback, IResponse responseHandler)
    {
        String queryString = data.queryString();
        postMan = new HttpPostMan<>(url, credentials, responseHandler, HttpPostMan.HTTPMethod.PUT, queryString);
        sendRequest(postMan, callback);
    }

    private <T> void sendRequest(final HttpPostMan postMan, final ICallback<T> callback) {
        // The listener reads the postMan parameter, which is the same object the field holds when
        // this request starts.
        postMan.execute(activity, new HttpPostMan.ResponseListener<T>(){
            @Override
            public void onResponse(IResponse<T> response) {
                int code = response.getResponseCode();
                // On a 2xx code the terminate flag is set, the result is delivered, and any thread
                // waiting on postMan is woken.
                if (code >= 200 && code < 300) {
                    postMan.mustTerminate(true);
                    callback.onResult(response);
                    synchronized (postMan) {
                        postMan.notify();
                    }
                }

                // Codes 300 to 499 are reported through onError. A 401 skips the notify, so a
                // thread waiting on postMan stays blocked until retry notifies it. Codes below 200
                // or from 500 up match neither branch and produce no callback.
                if (code >= 300 && code < 500) {
                    postMan.mustTerminate(true);
                    callback.onError(code);
                    if (code != HttpURLConnection.HTTP_UNAUTHORIZED) {
                        synchronized (postMan) {
                            postMan.notify();
                        }
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // A "No connection" failure is reported as -500 without setting the terminate
                // flag. Any other exception sets the flag and is reported as 400. Both paths
                // notify the waiter.
                if ("No connection".equals(e.getMessage())) {
                    callback.onError(-500);
                }
                else {
                    postMan.mustTerminate(true);
                    callback.onError(400);
                }
                synchronized (postMan) {
                    postMan.notify();
                }
            }
        });
    }

    /**
     * Clears the terminate flag and wakes the thread waiting on the latest request. A request must
     * have been sent first, because postMan is null until then.
     */
    public void retry() {
        postMan.mustTerminate(false);
        synchronized (postMan) {
            postMan.notify();
        }
    }

    public HttpPostMan getPostMan() {
        return postMan;
    }
}
