package app.res;

/**
 * Out-parameter for a call that can fail: the callee leaves the reason here, a String text or the
 * Exception it caught, and the caller casts it back.
 */
public class ErrorHolder {
    public Object message;
}
