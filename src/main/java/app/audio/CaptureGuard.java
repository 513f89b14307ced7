package app.audio;

import android.os.Build;

/**
 * Checked before a playback-capture recorder is built: capturing other apps' playback needs
 * Android 10 (API 29).
 */
public abstract class CaptureGuard {
    /**
     * Throws rather than returning a flag, so no recorder is built below API 29.
     */
    public static void check() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            throw new UnsupportedOperationException("Playback capture needs Android 10");
    }
}
