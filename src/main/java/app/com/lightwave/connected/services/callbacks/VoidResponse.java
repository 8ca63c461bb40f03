/*
 * Response with no payload: the inherited build stores only text and code, so getData returns
 * null.
 */
package app.com.lightwave.connected.services.callbacks;

public class VoidResponse extends GenericResponse<Void> {
}
