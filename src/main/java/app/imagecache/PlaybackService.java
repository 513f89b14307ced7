/*
 * Groups the engine's operations into playback control, queue editing over lists of MediaSource,
 * shuffle and repeat state, session and PendingIntent creation, and track details. Callers can
 * register a Callback through notifyItemChanged, which reports readiness, an int progress value
 * and the new queue list. Queue methods take either single items or whole lists, and several take
 * a PlaybackQueue alongside the items.
 */
package app.imagecache;

import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

import java.util.List;

/**
 * PlaybackService defines the contract for the media playback engine:
 * playback control, queue management and session handling.
 */
public interface PlaybackService {

    /**
     * Listener for service state updates and queue changes.
     */
    interface Callback {
        void onReady();
        void onProgress(int progressPercent);
        void onQueueChanged(List<MediaSource> queueItems);
    }

    // ====== Playback Controls ======
    boolean isPlaying();
    boolean isPaused();
    void stop();
    void release();

    void playUri(Uri audioUri);
    void playItem(MediaSource item);
    void prepareItem(MediaSource item, PlaybackQueue queue);
    /**
     * Both take an int index into the queue and return text for that entry.
     */
    String describeIndex(int position);
    String getLabel(int position);
    String getCurrentTitle();
    Uri getPlaybackUri();

    // ====== Queue Management ======
    void setQueue(List<MediaSource> items);
    List<MediaSource> getQueueItems();
    void addItem(MediaSource item);
    void replaceQueue(List<MediaSource> queue);
    void updateQueue(List<MediaSource> queue,boolean shuffle);
    /**
     * Takes the items together with the PlaybackQueue they belong to, as prepareItem does for a
     * single item.
     */
    void loadQueue(List<MediaSource> items, PlaybackQueue queue);
    void addToQueue(List<MediaSource> items);
    void removeItem(MediaSource item);
    void removeFromQueue(List<MediaSource> items);
    void shuffleQueue(List<MediaSource> items);
    void clearQueue();
    void refreshItem(MediaSource item);
    boolean hasNext();
    void skipToNext();
    void skipToPrevious();

    // ====== Shuffle & Repeat ======
    boolean isShuffleEnabled();
    boolean isRepeatEnabled();
    int getRepeatMode();

    // ====== Media Session & Notifications ======
    boolean isConnected();
    void setSessionId(String source);
    String getCurrentSessionId();
    /**
     * Two accessors that both return a PlayerSession, one for the holder and one for the current
     * session.
     */
    PlayerSession getSessionHolder();
    PlayerSession getCurrentSession();
    PendingIntent buildResumeIntent(MediaSource item);
    PendingIntent buildActionIntent();
    PendingIntent createActionIntent(MediaSource item, boolean playImmediately);
    PendingIntent createQueueIntent(List<MediaSource> queueItems);
    PendingIntent createServiceIntent(List<MediaSource> queueItems,boolean replaceQueue);
    void notifyItemChanged(Callback callback);
    void clearNotifications();
    void selectItem(MediaSource item);
    /**
     * Looks an entry up by a String id and returns an int index.
     */
    int indexOf(String sourceId);
    void attachContext(Context context);
    Context getContext();

    // ====== Misc ======
    void setItemState(MediaSource item, boolean current);
    void markPlayed(MediaSource item);
    void playCompleted();
    void switchTrack();
    void setDataSource(String dataSource);
    /**
     * Returns a SongDetails, whose getMetadata gives the item's TrackInfo.
     */
    SongDetails getSongDetails();
}
