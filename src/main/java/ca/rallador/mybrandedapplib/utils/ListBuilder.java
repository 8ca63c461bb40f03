/*
 * Marker type: HttpClient parses responses as JSON arrays for these builders.
 */
package ca.rallador.mybrandedapplib.utils;

public interface ListBuilder<T> extends Builder<T> {
}
