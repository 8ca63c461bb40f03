package app.com.lightwave.connected.services;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.com.lightwave.connected.SmartControlApplication;
import app.com.lightwave.connected.services.callbacks.IResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

/**
 * Worker thread that sends one web service request and hands the result to its listener on the
 * main thread.
 *
 * After each delivery the thread waits on itself. The listener (WebProxy) decides what happens
 * next: it calls mustTerminate(true) and notifies to end the request, or mustTerminate(false) and
 * notifies (retry) to send it again. A request left waiting (e.g. after a 401) ends when the
 * thread is interrupted.
 */
public class HttpPostMan<T> extends Thread {

    private static final String LOG_TAG = HttpPostMan.class.getSimpleName();

    /**
     * Both are in milliseconds: 15 s to connect, 30 s between reads.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Without a network the request is tried this many times, NO_CONNECTION_RETRY_DELAY apart,
     * before it gives up.
     */
    private static final int NO_CONNECTION_MAX_TRIES = 3;
    /**
     * In milliseconds. Three failed tries sleep twice, 10 s in all; the third ends the thread
     * without sleeping.
     */
    private static final long NO_CONNECTION_RETRY_DELAY = 5000;

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public enum HTTPMethod {
        GET,
        POST,
        PUT
    }

    public interface ResponseListener<T> {
        void onResponse(IResponse<T> response);

        void onError(Exception e);
    }

    private final String url;
    private final String credentials;
    private final IResponse<T> responseHandler;
    private final HTTPMethod method;
    private final String body;

    /**
     * Results run on the main thread whichever thread called execute.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;

    ResponseListener listener;
    IResponse response;
    volatile boolean terminated;

    private volatile boolean mustTerminate;

    /**
     * @param credentials Base64 "email:password" sent as basic authorization, or null
     * @param body        JSON body for POST and PUT, null for GET
     */
    public HttpPostMan(String url, String credentials, IResponse<T> responseHandler, HTTPMethod method, String body) {
        super("HttpPostMan");
        this.url = url;
        this.credentials = credentials;
        this.responseHandler = responseHandler;
        this.method = method;
        this.body = body;
        // A daemon thread does not keep the process alive.
        setDaemon(true);
    }

    /**
     * Starts the request. The listener is called on the main thread.
     */
    public void execute(Activity activity, ResponseListener<T> listener) {
        // The application context, so this thread does not hold on to the activity.
        this.context = activity != null ? activity.getApplicationContext() : SmartControlApplication.getContext();
        this.listener = listener;
        // Thread.start, so a second execute on the same object throws IllegalThreadStateException.
        start();
    }

    public void mustTerminate(boolean mustTerminate) {
        this.mustTerminate = mustTerminate;
    }

    @Override
    public void run() {
        // Counted over the whole request; a successful try in between does not reset it.
        int triesWithoutConnection = 0;

        while (!terminated && !isInterrupted()) {
            boolean connected = isConnected();

            Runnable result;
            if (!connected) {
                triesWithoutConnection++;
                result = noConnection(new NetworkErrorException("No connection"));
            } else {
                try {
                    send();
                    result = deliverResponse();
                } catch (ConnectException | UnknownHostException e) {
                    // The server cannot be reached: reported and retried like having no network.
                    connected = false;
                    // Marked as not connected so the code after the wait sleeps and counts this
                    // try toward the limit.
                    triesWithoutConnection++;
                    result = noConnection(new NetworkErrorException("No connection"));
                } catch (IOException e) {
                    Log.d(LOG_TAG, "[run] - " + method + " " + url + " failed: " + e.getMessage());
                    result = deliverError(e);
                } catch (RuntimeException e) {
                    // A malformed URL or body the response handler cannot parse fails the request.
                    Log.d(LOG_TAG, "[run] - " + method + " " + url + " failed: " + e);
                    result = deliverError(new IOException(e));
                }
            }

            // The monitor is held from the post until wait() so that the listener's notify, which
            // needs it, cannot come before this thread waits.
            synchronized (this) {
                mainHandler.post(result);
                try {
                    wait();
                } catch (InterruptedException e) {
                    // Interrupted while waiting, the thread ends without delivering anything more.
                    return;
                }
            }

            // Set by the listener before it notifies.
            if (mustTerminate) {
                break;
            }

            if (!connected) {
                // With 3 tries, the listener gets onError three times, once per try, and then the
                // thread ends.
                if (triesWithoutConnection >= NO_CONNECTION_MAX_TRIES) {
                    break;
                }
                try {
                    Thread.sleep(NO_CONNECTION_RETRY_DELAY);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Sends the request and builds the response handler with the body and status code. Server
     * errors (5xx) are reported as failures.
     */
    private void send() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod(method.name());
            connection.setRequestProperty("Accept", "application/json");
            if (credentials != null) {
                // Surrounding whitespace, such as a trailing line break, is left out of the
                // header.
                connection.setRequestProperty("Authorization", "Basic " + credentials.trim());
            }

            // A GET never sends a body, even when one was given.
            if (body != null && method != HTTPMethod.GET) {
                byte[] bytes = body.getBytes(UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length is in bytes, not characters: "é" counts 2. It must match what is
                // written below.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }

            int code = connection.getResponseCode();
            if (code >= 500) {
                throw new IOException("Server error " + code);
            }

            // 4xx responses are read from the error stream and still go to the handler with their
            // code. They reach onResponse, not onError.
            String responseBody = readBody(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            Log.d(LOG_TAG, "[send] - " + method + " " + url + " : " + code);

            responseHandler.build(responseBody, code);
            // Set only once build has succeeded.
            response = responseHandler;
        } finally {
            connection.disconnect();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        // getErrorStream gives null when there is no error body, and that becomes an empty body.
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            // Decoded once at the end, so a multi-byte character split across two reads stays
            // whole.
            return new String(bytes.toByteArray(), UTF_8);
        } finally {
            in.close();
        }
    }

    private boolean isConnected() {
        // Without a context or a connectivity service, the network is assumed up and the request
        // is tried.
        if (context == null) {
            return true;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return true;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Hands the stored response to the listener.
     */
    private Runnable deliverResponse() {
        return new Runnable() {
            public void run()
            {
                listener.onResponse(response);
            }
        };
    }

    /**
     * Reports the error, marks the request terminated and wakes any thread waiting on this
     * runnable's monitor.
     */
    private Runnable deliverError(final IOException error) {
        return new Runnable() {
            public void run() {
                listener.onError(error);
                terminated = true;
                synchronized (this) {
                    terminated = true;
                    this.notify();
                }
            }
        };
    }

    /**
     * Forwards a network error to the listener without setting terminated or notifying any waiter.
     */
    private Runnable noConnection(final NetworkErrorException error) {
        return new Runnable() {
            public void run() {
                listener.onError(error);
            }
        };
    }
}
