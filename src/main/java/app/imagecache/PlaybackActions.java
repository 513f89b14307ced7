/*
 * Declares operations that build PendingIntents to play a queue, a single item or a position, plus
 * calls to enqueue items, check player state and move the playback position.
 */
package app.imagecache;

import android.app.PendingIntent;

import java.util.List;

public interface PlaybackActions {

    // ---------------- Core intent builders ----------------

    PendingIntent buildQueueIntent(List<? extends MediaSource> queue, boolean shuffle);

    PendingIntent buildPlayIntent(MediaSource item, boolean startNow);

    PendingIntent buildSeekIntent(long position, boolean startNow);

    // ---------------- Queue access ----------------

    boolean enqueueAll(List<? extends MediaSource> items, boolean shuffle);

    // ---------------- Player state ----------------

    boolean isActive();

    boolean canPlay(MediaSource item, boolean startNow);

    // ---------------- Commands ----------------

    boolean setPosition(long filePosition, boolean startNow);

    /**
     * Takes only a position, while setPosition also takes the startNow flag used by the intent
     * builders.
     */
    boolean seekTo(long filePosition);
}
