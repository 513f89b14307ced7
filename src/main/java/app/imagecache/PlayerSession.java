/*
 * Pairs a session's PreferenceProvider with a check on int command codes.
 */
package app.imagecache;

import app.colorpicker.PreferenceProvider;

public interface PlayerSession {
    PreferenceProvider getMediaSession();
    boolean isCommandSupported(int command);
}
