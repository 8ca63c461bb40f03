/*
 * Checked exception that stores an integer error code next to its message, read back through
 * getErrorCode.
 */
package ca.rallador.mybrandedapplib.exceptions;

public class HttpErrorException extends Exception{

    private int errorCode;

    public HttpErrorException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
