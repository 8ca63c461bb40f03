/*
 * Checked exception whose only state is the message given to Exception.
 */
package ca.rallador.mybrandedapplib.exceptions;

public class NullOpeningHourException extends Exception{
    public NullOpeningHourException(String message) {
        super(message);
    }
}
