/*
 * Runs GET, POST and PUT requests against the app server and turns each successful JSON response
 * into a T through a Builder. Each verb has a listener form and an RxJava Observable form that
 * wraps it. A fresh OkHttpManager sends the request. The shared callback then checks the status
 * and parses the body as an object or an array, depending on whether the builder is a ListBuilder.
 * Results and errors are posted to the main thread.
 */
package ca.rallador.mybrandedapplib.utils;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import ca.rallador.mybrandedapplib.exceptions.HttpErrorException;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpClient<T> {

    public void Get(BuilderListener<T> listener, String uri, Builder<T> builder) {
        Log.d("HttpClient", "[Get] - " + uri);

        OkHttpManager client = new OkHttpManager();
        // Checking for ListBuilder here is the only thing that makes the response parse as a JSON
        // array instead of an object.
        client.Get(uri, getCallBack(uri, listener, builder, builder instanceof ListBuilder));
    }

    public Observable<T> Get(String uri, Builder<T> builder) {
        // The request starts only when the Observable is subscribed, and again for each new
        // subscriber; built values reach the subscriber through onNext.
        return Observable.create(observer -> {
            Get(new BuilderListener<T>() {
                @Override
                public void built(T object) {
                    observer.onNext(object);
                }

                @Override
                public void error(Call call, Exception e, int responseCode) {
                    // Codes -1 and -500 pass the original exception on; any other code, such as
                    // 404, is wrapped in an HttpErrorException that carries it. tryOnError drops
                    // the error instead of throwing if the subscriber has already gone.
                    switch (responseCode) {
                        case -1:
                        case -500:
                            observer.tryOnError(e);
                            break;
                        default:
                            observer.tryOnError(new HttpErrorException("Http error", responseCode));
                    }
                }
            }, uri, builder);
        });
    }

    public void Post(BuilderListener<T> listener, String uri, String json, Builder<T> builder) {
        Log.d("HttpClient", "[Post] - " + uri + " - " + json);

        OkHttpManager client = new OkHttpManager();
        client.Post(uri, json, getCallBack(uri, listener, builder, builder instanceof ListBuilder));
    }

    public Observable<T> Post(String uri, String json, Builder<T> builder) {
        return Observable.create(observer -> {
            Post(new BuilderListener<T>() {
                @Override
                public void built(T object) {
                    observer.onNext(object);
                }

                @Override
                public void error(Call call, Exception e, int responseCode) {
                    switch (responseCode) {
                        case -1:
                        case -500:
                            observer.tryOnError(e);
                            break;
                        default:
                            observer.tryOnError(new HttpErrorException("Http error", responseCode));
                    }
                }
            }, uri, json, builder);
        });
    }

    public void Put(BuilderListener<T> listener, String uri, String json, Builder<T> builder) {
        Log.d("HttpClient", "[Put] - " + uri + " - " + json);

        OkHttpManager client = new OkHttpManager();
        client.Put(uri, json, getCallBack(uri, listener, builder, builder instanceof ListBuilder));
    }

    public Observable<T> Put(String uri, String json, Builder<T> builder) {
        return Observable.create(observer -> {
            Put(new BuilderListener<T>() {
                @Override
                public void built(T object) {
                    observer.onNext(object);
                }

                @Override
                public void error(Call call, Exception e, int responseCode) {
                    switch (responseCode) {
                        case -1:
                        case -500:
                            observer.tryOnError(e);
                            break;
                        default:
                            observer.tryOnError(new HttpErrorException("Http error", responseCode));
                    }
                }
            }, uri, json, builder);
        });
    }

    /**
     * Builds the OkHttp callback shared by all three verbs; OkHttp calls it on a background
     * thread, so every listener and builder call is posted to the main looper.
     */
    private Callback getCallBack(final String uri, final BuilderListener<T> listener, final Builder<T> builder, final boolean asList) {
        return new Callback() {

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d("HttpClient", "[getCallBack] - [onError]");

                new Handler(Looper.getMainLooper()).post(() -> {
                    // -1 marks a failure with no HTTP status, here a network IOException.
                    listener.error(call, e, -1);
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                Log.d("HttpClient", "[getCallBack] - [onResponse]");

                // Only 2xx codes other than 204 count as success; a 204 No Content goes to
                // listener.error with code 204.
                if (response.code() >= 200 && response.code() < 300 && response.code() != 204) {

                    if (asList) {
                        handleArrayResponse(call, response, uri, listener, builder);
                    } else {
                        handleObjectResponse(call, response, uri, listener, builder);
                    }

                } else {
                    // Closing the unread response releases its connection before the error is
                    // reported.
                    response.close();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        listener.error(call, new HttpErrorException("Http error", response.code()), response.code());
                    });
                }
            }
        };
    }

    private void handleObjectResponse(Call call, Response response, String uri, BuilderListener<T> listener, Builder<T> builder) {
        JSONObject jsonObject;
        try {
            // string() reads the whole body and closes it; an IOException here, or malformed JSON,
            // is reported with code -1.
            String rawJson = response.body().string();
            Log.d("HttpClient", "[handleResponse] - " + uri + " - " + rawJson);

            jsonObject = new JSONObject(rawJson);
        } catch (Exception e) {
            Log.d("HttpClient", "[handleResponse] - [ERROR] - " + e.getMessage());

            new Handler(Looper.getMainLooper()).post(() -> {
                listener.error(call, e, -1);
            });
            return;
        }

        // The parsed object is serialized again and handed to the builder on the main thread, so
        // the builder receives JSON already checked to be an object.
        new Handler(Looper.getMainLooper()).post(() -> {
            builder.build(jsonObject.toString(), listener);
        });
    }

    private void handleArrayResponse(Call call, Response response, String uri, BuilderListener<T> listener, Builder<T> builder) {
        JSONArray jsonArray;
        try {
            String rawJson = response.body().string();
            Log.d("HttpClient", "[handleResponse] - " + uri + " - " + rawJson);

            jsonArray = new JSONArray(rawJson);
        } catch (Exception e) {
            Log.d("HttpClient", "[handleResponse] - [ERROR] - " + e.getMessage());

            new Handler(Looper.getMainLooper()).post(() -> {
                listener.error(call, e, -1);
            });
            return;
        }

        // Same as the object path, except the body must parse as a JSON array.
        new Handler(Looper.getMainLooper()).post(() -> {
            builder.build(jsonArray.toString(), listener);
        });
    }

}
