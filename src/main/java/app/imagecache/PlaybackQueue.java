package app.imagecache;

import android.app.PendingIntent;

import java.util.List;

/**
 * A named queue that can report its contents, its shuffle and repeat flags, and the intent that
 * opens it.
 */
public interface PlaybackQueue {
    Playlist    getQueue();
    PendingIntent getPendingIntent();
    String      getName();
    boolean isShuffled();
    boolean isRepeating();
    boolean contains(MediaSource item);
    /**
     * Returns an int count of items; the play flag is passed along with the list.
     */
    int addItems(List<MediaSource> items, boolean play);
}
