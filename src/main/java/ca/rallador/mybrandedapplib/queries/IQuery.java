/*
 * Contract for request payloads that serialize themselves into a string body.
 */
package ca.rallador.mybrandedapplib.queries;

public interface IQuery {
    String queryString();
}
