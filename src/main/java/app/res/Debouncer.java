/*
 * Runs onDebounced on the main thread every periodMs while active, with the first call one period
 * after activation. Setting the same state again is ignored and does not restart the period.
 */
package app.res;

import android.os.Handler;
import android.os.Looper;

/**
 * A repeating timer on the main thread: while active it calls onDebounced once every period.
 */
public abstract class Debouncer {
    private final long periodMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean active;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!active) {
                return;
            }
            onDebounced();
            handler.postDelayed(this, periodMs);
        }
    };

    public Debouncer(long periodMs) {
        this.periodMs = periodMs;
    }

    protected abstract void onDebounced();

    public void setActive(boolean active) {
        if (this.active == active) {
            return;
        }
        this.active = active;
        // Drops any queued tick, so toggling off and on never leaves two repeating chains.
        handler.removeCallbacks(tick);
        if (active) {
            handler.postDelayed(tick, periodMs);
        }
    }
}
