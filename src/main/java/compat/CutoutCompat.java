package compat;

import android.os.Build;
import android.view.WindowManager;

/**
 * Sets a window's display-cutout mode where the platform has one (API 28 and above).
 */
public final class CutoutCompat {
    private CutoutCompat() {
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int mode) {
        // The field exists only from API 28, so older versions leave params unchanged.
        if (Build.VERSION.SDK_INT >= 28) {
            params.layoutInDisplayCutoutMode = mode;
        }
    }
}
