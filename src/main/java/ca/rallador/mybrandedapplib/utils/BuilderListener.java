/*
 * Receives either the built object or the failing call, exception and code.
 */
package ca.rallador.mybrandedapplib.utils;

import okhttp3.Call;

public interface BuilderListener<T> {
    void built(T object);
    void error(Call call, Exception e, int responseCode);
}
