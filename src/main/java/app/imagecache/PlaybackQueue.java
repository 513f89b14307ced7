package app.imagecache;

import android.app.PendingIntent;

import java.util.List;

/**
 * A named queue that can report its contents, its shuffle and repeat flags, and the intent that
 * opens it, and that items can be added to.
 */
public interface PlaybackQueue {
    Playlist    getQueue();
    PendingIntent getPendingIntent();
    String      getName();
    boolean isShuffled();
    boolean isRepeating();
    /**
     * Adds the item at the end and saves; returns whether that worked.
     */
    boolean addItem(MediaSource item);
    /**
     * Adds the items at the end, emptying the queue first when clear is set, and saves. Returns
     * the number added, or 0 or less when nothing was added or saved.
     */
    int addItems(List<MediaSource> items, boolean clear);
}
