package app.internal;

import android.util.Log;

/**
 * Writes the review client's trace messages to the log under one tag.
 */
public class Logger {
    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    /**
     * Every message is logged at info level under the tag given at construction.
     */
    public void log(String message) {
        Log.i(tag, message);
    }
}
