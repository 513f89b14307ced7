/*
 * Copies a string onto the system clipboard through the application's clipboard service. It does
 * nothing when that service is unavailable.
 */
package util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.seltenex.spectrolizer.App;

/** Puts plain text on the system clipboard. */
public final class Clipboard {
    private Clipboard() {
    }

    public static void copy(String text) {
        ClipboardManager clipboard =
                (ClipboardManager) App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The same text serves as both the clip's label and its content.
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        }
    }
}
