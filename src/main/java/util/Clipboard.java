package util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.seltenex.spectrolizer.App;

/**
 * Copies plain text to the system clipboard.
 */
public class Clipboard {
    public static void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) App.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null)
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }
}
