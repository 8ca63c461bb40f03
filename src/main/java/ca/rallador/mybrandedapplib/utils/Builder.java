/*
 * Turns a raw JSON string into a T, reporting through the listener.
 */
package ca.rallador.mybrandedapplib.utils;

public interface Builder<T> {
    void build(String value, BuilderListener<T> listener);
}
