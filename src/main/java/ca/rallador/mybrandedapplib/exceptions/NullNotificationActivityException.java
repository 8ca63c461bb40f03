/*
 * Checked exception holding only a message, passed to Exception's constructor.
 */
package ca.rallador.mybrandedapplib.exceptions;

public class NullNotificationActivityException extends Exception {

    public NullNotificationActivityException(String message) {
        super(message);
    }
}
