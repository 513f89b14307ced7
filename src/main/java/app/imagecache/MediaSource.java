package app.imagecache;

import android.net.Uri;

/**
 * The common contract for anything that can be queued or played.
 */
public interface MediaSource {
    boolean isExplicit();
    boolean isFavorite();
    boolean isDownloaded();

    void setTag(Object tag);
    Object getTag();

    // ---------- Identity ----------
    boolean isAvailable();
    Uri getUri();               // playable / openable Uri
    String getTitle();             // display name
    /**
     * Must agree with MediaItem.detectSourceType, which uses the same numbers.
     */
    byte getSourceType();       // 1 = local file, 2 = content Uri, -1 = other

    // ---------- Capabilities ----------
    boolean isSeekable();
    boolean isRemote();

    // ---------- Optional ----------
    TrackInfo getInfo();
    /**
     * For MediaItem this holds the value loaded by loadTimestamps, not a playback offset.
     */
    long getPosition();
}
