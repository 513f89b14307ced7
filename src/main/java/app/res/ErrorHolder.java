package app.res;

/**
 * Carries the exception of a failed file or network operation back to its caller.
 */
public class ErrorHolder {
    /**
     * Both fields start null until something stores a failure in them.
     */
    public Exception error;
    public String message;
}
