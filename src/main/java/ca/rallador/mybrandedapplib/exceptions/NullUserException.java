/*
 * Checked exception carrying just a message, handed to the Exception constructor.
 */
package ca.rallador.mybrandedapplib.exceptions;

public class NullUserException extends  Exception{
    public NullUserException(String message) {
        super(message);
    }
}
