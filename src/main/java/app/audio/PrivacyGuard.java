package app.audio;

import android.Manifest;
import android.content.pm.PackageManager;

import com.seltenex.spectrolizer.App;

/**
 * Checked before other apps' playback is captured: the user must have granted audio recording.
 */
public abstract class PrivacyGuard {
    public static void check() {
        // Reads the grant on every call, so a permission revoked since an earlier check also
        // throws.
        if (App.getAppContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Audio recording is not permitted");
    }
}
