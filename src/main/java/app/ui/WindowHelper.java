package app.ui;

import android.os.Build;
import android.view.WindowManager;

/** Window attribute helpers for the activities. */
public final class WindowHelper {
    private WindowHelper() {
    }

    /** Sets how the window is laid out around display cutouts (API 28 and up). */
    public static void setCutoutMode(WindowManager.LayoutParams attrs, int mode) {
        // The field exists only from API 28. On older releases the call does nothing, so callers
        // need no version check of their own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            attrs.layoutInDisplayCutoutMode = mode;
        }
    }
}
