/*
 * Receiver for a request's outcome: onResult gets the built response, onError an integer error
 * code.
 */
package app.com.lightwave.connected.services.callbacks;

public interface ICallback<T> {

    void onResult( IResponse<T> data );

    void onError( int callbackError );
}
