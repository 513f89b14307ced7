package app.res;

/**
 * Receives the result of background work. A callback overrides onResult, or handleResult when it
 * narrows the result's type itself.
 */
public interface ResultCallback {
    /**
     * A callback that overrides neither method drops the result.
     */
    default void onResult(Object result) {
        handleResult(result);
    }

    default void handleResult(Object result) {
    }
}
