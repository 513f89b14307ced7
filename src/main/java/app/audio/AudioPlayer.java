/*
 * A local audio player with a queue, repeat, shuffle, speed, volume and a sleep timer, which also
 * feeds decoded PCM to a listener's pool. Public methods and every listener callback run on the
 * handler's thread; a Session's decoder thread only writes volatile fields and posts its events
 * (prepared, wrote a buffer, completed, failed) back through the handler. Each event handler
 * ignores a Session that is no longer the current one, so a released session cannot change state.
 * Queue changes close the current Session and open a new one for the newly selected item when one
 * was open.
 */
package app.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import app.imagecache.PlaylistParser;
import app.res.ChunkPool;
import app.res.ErrorHolder;

import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's own player. Each item of the queue (a PlaylistStore: an ordered and a shuffled list of
 * the same items) is read by a MediaExtractor, decoded to PCM by a MediaCodec and written to an
 * AudioTrack on the audio-effects session; each decoded buffer is also copied into the analyzer's
 * ChunkPool, stamped with the time it was written. All state changes and listener calls happen on
 * the thread that created the player; one decoder thread runs per opened item.
 */
public class AudioPlayer {

    /**
     * Transition is reported while one item has been closed and the next is being opened.
     */
    public enum PlaybackState {Stopped, Starting, Connecting, Buffering, Playing, Paused, Transition}

    /** Values equal media3's Player.REPEAT_MODE_OFF, _ONE and _ALL. */
    public enum RepeatMode {
        Off(0), One(1), All(2);

        public final int value;
        /** Position in the order the repeat button cycles through. */
        public final int index;

        RepeatMode(int value) {
            this.value = value;
            this.index = ordinal();
        }

        /**
         * Any value not listed, such as 5, gives Off.
         */
        public static RepeatMode fromValue(int value) {
            for (RepeatMode mode : values()) {
                if (mode.value == value) return mode;
            }
            return Off;
        }

        /**
         * Wraps in both directions: with three modes, 3 gives Off and -1 gives All, so the repeat
         * button can step with index + 1.
         */
        public static RepeatMode fromIndex(int index) {
            final RepeatMode[] modes = values();
            return modes[Math.floorMod(index, modes.length)];
        }
    }

    /**
     * Reasons given with onTrackChanged, as media3's MEDIA_ITEM_TRANSITION_REASON_*; onTrackUpdated
     * gives 0 when the item opened and 2 when it failed.
     */
    public static final int REASON_REPEAT = 0, REASON_AUTO = 1, REASON_SEEK = 2, REASON_PLAYLIST = 3;

    /** Playback speeds selected by the speed index; index 2 is normal speed. */
    public static final float[] SPEEDS = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f};
    public static final int NORMAL_SPEED_INDEX = 2;

    public interface PlayerListener {
        /** Play was requested (true) or withdrawn (false). */
        void onPlayingChanged(boolean isPlaying);

        /** The queue or its order changed. */
        void onLevelChanged(int level);

        void onStateChanged(PlaybackState state);

        void onTrackChanged(MediaItem media, int position);

        void onTrackFailed(MediaItem item, String errorMsg);

        void onTrackUpdated(Track track, int position);

        /** Shuffle (1), repeat (2) or both (any other value) changed. */
        void onBufferChanged(int position);
    }

    /**
     * holdWakeLock asks for a 60000 ms lock each time it renews.
     */
    public interface WakeLockProvider {
        PowerManager.WakeLock acquireWakeLock(long timeout);
    }

    /** Told the output latency in ms (the analyzer's lead time) whenever it changes. */
    public interface ProgressListener {
        void onProgress(int msOffset);
    }

    /** Told the new position after a seek. */
    public interface PositionListener {
        void onPositionChanged(long positionMs);
    }

    /** The item being played, with the stream address it resolved to. */
    public static class Track {
        private final MediaItem item;
        private final boolean network;
        /**
         * Volatile because the decoder thread replaces it with each address it plays (a playlist
         * entry or an HLS segment) while the UI thread reads it.
         */
        volatile Uri streamUri;
        volatile MediaFormat streamFormat;

        Track(MediaItem item) {
            this.item = item;
            this.streamUri = item.getUri();
            // Only http and https count as network streams; these get the Connecting and Buffering
            // states and may be resolved as playlists.
            final String scheme = streamUri.getScheme();
            network = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        }

        public MediaItem getMediaItem() {
            return item;
        }

        public boolean isNetworkStream() {
            return network;
        }

        public Uri getStreamUri() {
            return streamUri;
        }

        /** The text followed by the stream's codec, sample rate and channels once it is open. */
        public String format(String text) {
            final MediaFormat f = streamFormat;
            if (f == null) return text;
            // For example "audio/mpeg" at 44100 Hz with 2 channels gives "MPEG 44.1 kHz 2 ch", and
            // text "Song" becomes "Song · MPEG 44.1 kHz 2 ch".
            final String info = String.format(java.util.Locale.US, "%s %.1f kHz %d ch",
                    f.getString(MediaFormat.KEY_MIME).replace("audio/", "").toUpperCase(java.util.Locale.US),
                    f.getInteger(MediaFormat.KEY_SAMPLE_RATE) / 1000f, f.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            return text == null || text.isEmpty() ? info : text + " \u00b7 " + info;
        }
    }

    private final Context context;
    private final PlayerListener listener;
    private final WakeLockProvider wakeLockProvider;
    private final AudioSource effects;
    /**
     * Events from decoder threads and the sleep timer are posted to the creating thread's looper,
     * or to the main looper when that thread has none.
     */
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();

    private PlaylistStore playlist;
    private MediaItem currentItem;
    /**
     * Index into the list played now; selectIndex keeps it within that list's bounds.
     */
    private int currentIndex;
    private boolean shuffle;
    private RepeatMode repeatMode = RepeatMode.Off;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean playWhenReady;
    /**
     * Chooses between Transition and Stopped when setPlaylist or pauseInternal closes an open
     * item.
     */
    private boolean keepPlaying;
    /**
     * Start position for the next openSession while no item is open; openSession clears it after
     * handing it to the Session.
     */
    private long pendingPositionMs;
    private Session session;
    /**
     * Consecutive failed items; cleared when an item is prepared or a stopped player is started.
     */
    private int failedInRow;

    /**
     * These settings are volatile because the decoder thread reads them on every buffer it writes.
     */
    private volatile float volume = 1f;
    private volatile int speedIndex = NORMAL_SPEED_INDEX;
    private volatile int bufferOffset;
    private volatile int volumeOffset;
    private volatile ChunkPool chunkPool;
    /**
     * Written only on the player's thread, from the value each openOutput posts.
     */
    private int outputLatencyMs;
    private ProgressListener progressListener;
    private PositionListener positionListener;

    /**
     * elapsedRealtime when the timer fires; 0 means no timer is set.
     */
    private long sleepDeadline;
    private boolean sleepAtTrackEnd;
    /**
     * Set when the timer fired during an item that should finish first; onCompleted then stops
     * instead of advancing.
     */
    private boolean sleepPending;
    private final Runnable sleepTask = this::onSleepTimer;

    public AudioPlayer(Context context, PlayerListener listener, WakeLockProvider wakeLockProvider,
                       AudioSource effects) {
        this.context = context;
        this.listener = listener;
        this.wakeLockProvider = wakeLockProvider;
        this.effects = effects;
        if (effects != null) {
            // Effect settings changed: the running track re-reads the aux effect and send level.
            effects.pushChunk(() -> handler.post(() -> {
                if (session != null) session.effectsChanged = true;
            }));
        }
    }

    //region queue

    public void setPlaylist(PlaylistStore store) {
        if (store == playlist) return;
        final boolean wasActive = session != null;
        // Closed without Transition: the new queue's first item is selected but not opened here.
        if (wasActive) closeSession(false);
        playlist = store;
        currentItem = null;
        currentIndex = 0;
        pendingPositionMs = 0;
        selectIndex(0);
        listener.onLevelChanged(REASON_PLAYLIST);
        if (currentItem != null) listener.onTrackChanged(currentItem, REASON_PLAYLIST);
        if (wasActive) changeState(keepPlaying ? PlaybackState.Transition : PlaybackState.Stopped);
    }

    public PlaylistStore getPlaylistRef() {
        return playlist;
    }

    private List activeList() {
        // An empty list stands in for a missing playlist so that callers can use size and isEmpty
        // without null checks.
        return playlist == null ? new ArrayList() : playlist.getList(shuffle);
    }

    public int getPlaylistSize() {
        return activeList().size();
    }

    public MediaItem getCurrentItem() {
        // Selects the item at currentIndex, within the list's bounds, whenever none is held.
        if (currentItem == null) selectIndex(currentIndex);
        return currentItem;
    }

    /** Index of the current item in the list that is played now (ordered or shuffled). */
    public int getCurrentIndex() {
        return indexIn(shuffle);
    }

    public int indexIn(boolean random) {
        if (playlist == null) return -1;
        final MediaItem item = getCurrentItem();
        // Gives -1 when there is no playlist, no item, or the item is not in that list.
        return item == null ? -1 : playlist.getList(random).indexOf(item);
    }

    /** Index in the list shown to the user (the played one) or, when false, in the ordered list. */
    public int indexOfCurrent(boolean fromDisplayPov) {
        return indexIn(fromDisplayPov && shuffle);
    }

    private void selectIndex(int index) {
        final List list = activeList();
        if (list.isEmpty()) {
            currentItem = null;
            currentIndex = 0;
            return;
        }
        // Out-of-range indexes are clamped: in a five-item list 7 selects index 4 and -3 selects
        // index 0.
        currentIndex = Math.max(0, Math.min(index, list.size() - 1));
        currentItem = (MediaItem) list.get(currentIndex);
    }

    /** Selects an item of the played list; the playing item is replaced at once. */
    public void setItemIndexInternal(int index) {
        moveTo(index, REASON_SEEK);
    }

    /** Selects an item of the played list; an open item is replaced, a stopped player stays stopped. */
    public void setItemIndex(int index) {
        // An open item is replaced through moveTo, which reopens the newly selected item.
        if (session != null) {
            moveTo(index, REASON_SEEK);
            return;
        }
        final MediaItem previous = currentItem;
        selectIndex(index);
        pendingPositionMs = 0;
        // A stopped player only reports a selection that actually changed.
        if (currentItem != previous) listener.onTrackChanged(currentItem, REASON_PLAYLIST);
    }

    /** Selects the item at the index of the ordered (false) or shuffled (true) list. */
    public void setItemIndexWithShuffle(int index, boolean random) {
        if (playlist == null) return;
        final List list = playlist.getList(random);
        // An index outside the chosen list falls back to the first item of the played list.
        if (index < 0 || index >= list.size()) {
            setItemIndex(0);
            return;
        }
        // The item is looked up in the played list; if it is missing there, indexOf gives -1,
        // which selectIndex clamps to 0.
        setItemIndex(activeList().indexOf(list.get(index)));
    }

    /** Steps through the played list: +1 next, -1 previous; wraps only when repeating all. */
    public void seekRelative(int direction) {
        final int size = getPlaylistSize();
        if (size == 0) return;
        int index = getCurrentIndex() + direction;
        if (index >= size || index < 0) {
            // Without repeat-all, "previous" on the first item restarts it from 0 and "next" on
            // the last item does nothing.
            if (repeatMode != RepeatMode.All) {
                if (index < 0) setSeekPositionMs(0);
                return;
            }
            // Wraps under repeat-all: previous from index 0 of 5 gives 4, next from 4 gives 0.
            index = Math.floorMod(index, size);
        }
        moveTo(index, REASON_SEEK);
    }

    private void moveTo(int index, int reason) {
        final boolean wasActive = session != null;
        // Closing with a transition reports Transition until the next item opens.
        if (wasActive) closeSession(true);
        selectIndex(index);
        pendingPositionMs = 0;
        listener.onTrackChanged(currentItem, reason);
        // Only an item that was open is reopened; a stopped player just moves its selection.
        if (wasActive && currentItem != null) {
            openSession();
        }
    }

    public boolean isShuffleFlag() {
        return shuffle;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public void setShuffleEnabled(boolean on) {
        setShuffle(on);
    }

    /** Plays from the shuffled list (true) or the ordered one; the current item stays. */
    public void setShuffle(boolean on) {
        if (shuffle == on) return;
        final MediaItem item = currentItem;
        shuffle = on;
        if (item != null) {
            final int index = activeList().indexOf(item);
            // currentIndex is moved so it still points at the same item in the newly played list.
            if (index >= 0) currentIndex = index;
        }
        listener.onLevelChanged(REASON_PLAYLIST);
        listener.onBufferChanged(1);
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (mode == null || mode == repeatMode) return;
        repeatMode = mode;
        listener.onBufferChanged(2);
    }

    //endregion

    //region transport

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** An item is open (playing, paused or loading). */
    public boolean isActive() {
        return session != null;
    }

    /** Play is requested. */
    public boolean isStarted() {
        return playWhenReady;
    }

    public boolean isPlaying() {
        return session != null && playWhenReady;
    }

    public void start() {
        if (getCurrentItem() == null) return;
        setPlayWhenReady(true);
        // A fresh start clears the failure count so that every item of the queue may fail once
        // before playback stops.
        if (session == null) {
            failedInRow = 0;
            openSession();
        } else {
            session.setPaused(false);
            // An unprepared item gets Playing or Buffering from onPrepared instead.
            if (session.prepared) changeState(PlaybackState.Playing);
        }
    }

    public void pause() {
        if (session == null) return;
        setPlayWhenReady(false);
        session.setPaused(true);
        changeState(PlaybackState.Paused);
    }

    /** Closes the open item; its position is kept for the next start when savePos is set. */
    public void pauseInternal(boolean savePos) {
        // Read before the session is closed, because getPositionOrDefault then falls back to
        // pendingPositionMs.
        final long position = getPositionOrDefault();
        setPlayWhenReady(false);
        // Set before the state change, whose listeners save the position.
        pendingPositionMs = savePos ? position : 0;
        if (session != null) {
            closeSession(false);
            changeState(keepPlaying ? PlaybackState.Transition : PlaybackState.Stopped);
        }
    }

    public void stopPlayback() {
        pauseInternal(false);
    }

    /** Stops and drops the sleep timer. */
    public void stopAll() {
        setSleepTimerMs(0);
        pauseInternal(true);
    }

    /** While set, closing an item for a queue switch reports Transition instead of Stopped. */
    public void markKeepPlaying() {
        keepPlaying = true;
    }

    public void resetKeepPlaying() {
        keepPlaying = false;
    }

    public long getPositionOrDefault() {
        // While a seek is pending, Session.getPositionMs gives its target, so the shown position
        // moves at once.
        return session != null ? session.getPositionMs() : pendingPositionMs;
    }

    public void setSeekPositionMs(long positionMs) {
        final long position = Math.max(0, positionMs);
        if (session != null) {
            session.seekTo(position);
        } else {
            pendingPositionMs = position;
        }
        if (positionListener != null) positionListener.onPositionChanged(position);
    }

    /** Duration of the open item in ms, 0 while unknown. */
    public long getDuration() {
        return session != null ? session.durationMs : 0;
    }

    /** The furthest position a seek may reach: the duration, or the position of a live stream. */
    public long getSeekLimit() {
        final long duration = getDuration();
        // A live stream has no duration, so the limit is where playback has reached.
        return duration > 0 ? duration : getPositionOrDefault();
    }

    public Track getCurrentTrack() {
        return session != null ? session.track : null;
    }

    private void setPlayWhenReady(boolean value) {
        if (playWhenReady != value) {
            playWhenReady = value;
            listener.onPlayingChanged(value);
        }
    }

    private void changeState(PlaybackState newState) {
        if (state != newState) {
            state = newState;
            listener.onStateChanged(newState);
        }
    }

    private void openSession() {
        final MediaItem item = getCurrentItem();
        if (item == null) return;
        // The Session takes the saved start position, and the decoder seeks to it before the first
        // buffer.
        session = new Session(new Track(item), pendingPositionMs);
        pendingPositionMs = 0;
        changeState(session.track.isNetworkStream() ? PlaybackState.Connecting : PlaybackState.Starting);
        // Set before the thread starts so that a paused open blocks before any audio is written.
        session.setPaused(!playWhenReady);
        session.thread.start();
    }

    private void closeSession(boolean transition) {
        final Session s = session;
        // Cleared first so that events this session has already posted fail the s != session
        // checks.
        session = null;
        if (s != null) {
            // The decoder thread stops at its next check and posts nothing after a release.
            s.release();
            if (transition) changeState(PlaybackState.Transition);
        }
    }

    //endregion

    //region session events (on the player's thread)

    private void onPrepared(Session s) {
        if (s != session) return;
        failedInRow = 0;
        listener.onTrackUpdated(s.track, 0);
        if (progressListener != null) progressListener.onProgress(getBufferLatency());
        // A network stream stays in Buffering until its first buffer is written, which onWriting
        // turns into Playing.
        changeState(playWhenReady ? (s.track.isNetworkStream() ? PlaybackState.Buffering : PlaybackState.Playing)
                : PlaybackState.Paused);
    }

    private void onWriting(Session s) {
        // Called after every written buffer; only the first one after Buffering changes the state.
        if (s == session && playWhenReady && state == PlaybackState.Buffering) {
            changeState(PlaybackState.Playing);
        }
    }

    private void onCompleted(Session s) {
        if (s != session) return;
        closeSession(true);
        if (sleepPending) {
            sleepPending = false;
            finishSleep();
            return;
        }
        final int size = getPlaylistSize();
        int index = getCurrentIndex();
        int reason = REASON_AUTO;
        // Repeat-one reopens the same index, reported with REASON_REPEAT.
        if (repeatMode == RepeatMode.One) {
            reason = REASON_REPEAT;
        } else if (++index >= size) {
            // For example, three items at index 2 with repeat off: index becomes 3, so the player
            // returns to item 0 and stops; with repeat-all it opens item 0.
            if (repeatMode != RepeatMode.All || size == 0) {
                // End of the queue: back to the first item, stopped.
                selectIndex(0);
                pendingPositionMs = 0;
                setPlayWhenReady(false);
                listener.onTrackChanged(currentItem, REASON_AUTO);
                changeState(PlaybackState.Stopped);
                return;
            }
            index = 0;
        }
        selectIndex(index);
        pendingPositionMs = 0;
        listener.onTrackChanged(currentItem, reason);
        openSession();
    }

    private void onFailed(Session s, String message) {
        if (s != session) return;
        listener.onTrackUpdated(s.track, 2);
        listener.onTrackFailed(s.track.getMediaItem(), message);
        // Skips to the next item unless every item of the queue failed in a row.
        if (++failedInRow >= getPlaylistSize()) {
            closeSession(false);
            setPlayWhenReady(false);
            changeState(PlaybackState.Stopped);
        } else {
            onCompleted(s);
        }
    }

    //endregion

    //region sleep timer

    /** Playback stops this many ms from now; 0 cancels. */
    public void setSleepTimerMs(long durationMs) {
        // Any earlier timer and any pending stop at the end of an item are dropped first.
        handler.removeCallbacks(sleepTask);
        sleepPending = false;
        sleepDeadline = durationMs > 0 ? SystemClock.elapsedRealtime() + durationMs : 0;
        if (durationMs > 0) handler.postDelayed(sleepTask, durationMs);
    }

    /** Time left until the sleep timer stops playback, 0 when it is off. */
    public long getSleepTimerMs() {
        return sleepDeadline == 0 ? 0 : Math.max(0, sleepDeadline - SystemClock.elapsedRealtime());
    }

    /** When set, the sleep timer lets the playing item finish before it stops. */
    public void setSleepTimerFired(boolean atTrackEnd) {
        sleepAtTrackEnd = atTrackEnd;
    }

    public boolean isSleepTimerFired() {
        return sleepAtTrackEnd;
    }

    private void onSleepTimer() {
        sleepDeadline = 0;
        // The end-of-item option only defers the stop while something plays; otherwise playback
        // stops at once.
        if (sleepAtTrackEnd && isPlaying()) {
            sleepPending = true;
        } else {
            finishSleep();
        }
    }

    private void finishSleep() {
        if (session != null) {
            // The position is kept so that the next start resumes where sleep stopped.
            pauseInternal(true);
        } else {
            setPlayWhenReady(false);
            changeState(PlaybackState.Stopped);
        }
    }

    //endregion

    //region output settings

    public AudioAttributes getAudioAttributes() {
        return audioAttributes;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        final Session s = session;
        if (s != null) s.applyVolume();
    }

    public float getVolume() {
        return volume;
    }

    public int getSpeedIndex() {
        return speedIndex;
    }

    public void setSpeedIndex(int index) {
        // Clamped to the SPEEDS table: 9 gives index 6 (2x) and -1 gives index 0 (0.5x).
        speedIndex = Math.max(0, Math.min(index, SPEEDS.length - 1));
        final Session s = session;
        // Applied by the decoder thread at its next write.
        if (s != null) s.speedChanged = true;
    }

    /** Extra delay in ms added to the analyzer's lead time. */
    public void setBufferOffset(int offsetMs) {
        bufferOffset = offsetMs;
        if (progressListener != null) progressListener.onProgress(getBufferLatency());
    }

    public int getBufferOffset() {
        return bufferOffset;
    }

    /** Audio/video offset in ms added to the lead time. */
    public void setVolumeOffset(int offsetMs) {
        volumeOffset = offsetMs;
        if (progressListener != null) progressListener.onProgress(getBufferLatency());
    }

    public int getVolumeOffset() {
        return volumeOffset;
    }

    /** Time in ms from writing PCM to hearing it, plus the offsets: the analyzer's lead time. */
    public int getBufferLatency() {
        // For example, a 250 ms output buffer with a buffer offset of 0 and a volume offset of 40
        // gives 290 ms.
        return outputLatencyMs + bufferOffset + volumeOffset;
    }

    /** The analyzer's pool that receives a copy of each decoded buffer; null detaches it. */
    public void setMediaSourceFactory(ChunkPool pool) {
        chunkPool = pool;
    }

    public void setUpdateListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void setPositionListener(PositionListener listener) {
        positionListener = listener;
    }

    //endregion

    /** One opened item: extractor, decoder and output track, run on a thread of its own. */
    private final class Session implements Runnable {
        final Track track;
        /**
         * Started by openSession; run ends when the item plays out, fails, or release is called.
         */
        final Thread thread = new Thread(this, "AudioPlayer");
        /**
         * Used only for wait and notify between the player's thread and a paused decoder.
         */
        private final Object lock = new Object();
        private volatile boolean released;
        private volatile boolean paused;
        /**
         * -1 means no seek is pending; a value of 0 or more is a target in ms that the decode loop
         * takes up.
         */
        private volatile long seekRequestMs;
        private volatile long positionMs;
        volatile long durationMs;
        volatile boolean prepared;
        volatile boolean effectsChanged;
        volatile boolean speedChanged;
        private AudioTrack audioTrack;
        private PowerManager.WakeLock wakeLock;
        private long wakeLockTime;

        Session(Track track, long startMs) {
            this.track = track;
            // A start at 0 needs no seek, so it is stored as -1.
            this.seekRequestMs = startMs > 0 ? startMs : -1;
            this.positionMs = Math.max(0, startMs);
        }

        long getPositionMs() {
            final long seek = seekRequestMs;
            return seek >= 0 ? seek : positionMs;
        }

        void seekTo(long ms) {
            seekRequestMs = ms;
            // Wakes a paused decoder so that it performs the seek while still paused.
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        void setPaused(boolean value) {
            paused = value;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        void release() {
            released = true;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        void applyVolume() {
            final AudioTrack t = audioTrack;
            if (t != null) {
                try {
                    t.setVolume(volume);
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public void run() {
            // Stays null on a normal end, so the handler chooses between onFailed and onCompleted.
            String error = null;
            try {
                final List<Uri> sources = resolveSources();
                if (sources == null) {
                    error = "The playlist of the stream could not be read.";
                } else {
                    for (int i = 0; i < sources.size() && !released; i++) {
                        track.streamUri = sources.get(i);
                        // A stream of HLS segments is fetched again after its last segment.
                        if (!play(track.streamUri) && i == sources.size() - 1 && hlsUri != null) {
                            final List<Uri> more = fetchPlaylist(hlsUri, 0);
                            // Segments already queued are removed, so a repeated refetch adds only
                            // new ones; when nothing new comes, the stream ends.
                            if (more != null) more.removeAll(sources);
                            if (more == null || more.isEmpty()) break;
                            sources.addAll(more);
                        }
                    }
                }
            } catch (Exception err) {
                error = err.getMessage() != null ? err.getMessage() : err.toString();
            } finally {
                releaseOutput();
            }
            final String message = error;
            // A released session posts nothing, because its player has already moved on.
            if (!released) {
                handler.post(() -> {
                    if (message != null) onFailed(this, message);
                    else onCompleted(this);
                });
            }
        }

        private Uri hlsUri;

        /** The addresses to play: the item itself, or the entries of the stream playlist it names. */
        private List<Uri> resolveSources() {
            final Uri uri = track.getStreamUri();
            final List<Uri> list = new ArrayList<>();
            // Only network addresses with a playlist extension are fetched and parsed; everything
            // else is played directly.
            if (track.isNetworkStream() && PlaylistParser.hasPlaylistExtension(uri.getLastPathSegment())) {
                return fetchPlaylist(uri, 0);
            }
            list.add(uri);
            return list;
        }

        /** Follows links to other playlists (three deep at most); HLS gives its segments. */
        private List<Uri> fetchPlaylist(Uri uri, int depth) {
            try {
                final List<Uri> entries = new ArrayList<>();
                final List<Map<String, String>> meta = new ArrayList<>();
                if (!PlaylistParser.fetchRemotePlaylist(new URL(uri.toString()), entries, meta, new ErrorHolder())
                        || entries.isEmpty()) {
                    return null;
                }
                switch (PlaylistParser.detectPlaylistType(entries, meta)) {
                    case LinkToAnotherPlaylist:
                        // Links are followed at depths 0, 1 and 2; a link found at depth 3 gives
                        // null, which run reports as an unreadable playlist.
                        return depth < 3 ? fetchPlaylist(entries.get(0), depth + 1) : null;
                    case HLSSegmentsPlaylist:
                        // Remembered so that run can fetch this playlist again for further
                        // segments.
                        hlsUri = uri;
                        return entries;
                    case UnsupportedHLSSegmentsPlaylist:
                        return null;
                    default:
                        // Any other playlist type plays only its first entry.
                        final List<Uri> first = new ArrayList<>();
                        first.add(entries.get(0));
                        return first;
                }
            } catch (Exception err) {
                // Any fetch or parse error gives null, which run reports as a failed item.
                return null;
            }
        }

        private void openSource(MediaExtractor extractor, Uri uri) throws Exception {
            final String scheme = uri.getScheme();
            // A URI with no scheme or a file scheme is opened by path, content URIs through the
            // context, and anything else as a URL with a User-Agent header.
            if (scheme == null || "file".equalsIgnoreCase(scheme)) {
                extractor.setDataSource(uri.getPath());
            } else if ("content".equalsIgnoreCase(scheme)) {
                extractor.setDataSource(context, uri, null);
            } else {
                final Map<String, String> headers = new HashMap<>();
                headers.put("User-Agent", "Spectrolizer/1.0");
                extractor.setDataSource(uri.toString(), headers);
            }
        }

        /** Plays one address to its end; returns false when it ended without being released. */
        private boolean play(Uri uri) throws Exception {
            final MediaExtractor extractor = new MediaExtractor();
            MediaCodec codec = null;
            try {
                openSource(extractor, uri);
                MediaFormat inputFormat = null;
                // Only the first audio track is decoded; other tracks are ignored.
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    final MediaFormat format = extractor.getTrackFormat(i);
                    final String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("audio/")) {
                        extractor.selectTrack(i);
                        inputFormat = format;
                        break;
                    }
                }
                if (inputFormat == null) throw new IllegalStateException("No audio track found.");
                track.streamFormat = inputFormat;
                if (inputFormat.containsKey(MediaFormat.KEY_DURATION)) {
                    // The duration key is in microseconds, so it is divided by 1000 to give the ms
                    // used by getDuration.
                    durationMs = inputFormat.getLong(MediaFormat.KEY_DURATION) / 1000;
                }
                codec = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
                codec.configure(inputFormat, null, null, 0);
                codec.start();
                decode(extractor, codec, inputFormat);
                // Read after decode returns, so it tells apart a release from a natural end of the
                // stream.
                return released;
            } finally {
                // stop may throw on a codec in an error state; release is still called, and the
                // extractor is always freed.
                if (codec != null) {
                    try {
                        codec.stop();
                    } catch (Exception ignored) {
                    }
                    codec.release();
                }
                extractor.release();
            }
        }

        private void decode(MediaExtractor extractor, MediaCodec codec, MediaFormat inputFormat) {
            final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            AudioFormatInfo format = null;
            boolean inputDone = false;
            long baseUs = 0;
            long framesWritten = 0;
            byte[] pcm = new byte[0];
            while (!released) {
                final long seek = seekRequestMs;
                if (seek >= 0) {
                    // The extractor lands on the sync sample at or before the target, and the
                    // flushes drop the decoder's and the track's queued audio from the old
                    // position.
                    extractor.seekTo(seek * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    codec.flush();
                    if (audioTrack != null) {
                        audioTrack.pause();
                        audioTrack.flush();
                        if (!paused) audioTrack.play();
                    }
                    final long sampleUs = extractor.getSampleTime();
                    // The position is measured from the sample actually reached, or from the
                    // request when the extractor gives no positive time.
                    baseUs = sampleUs > 0 ? sampleUs : seek * 1000;
                    framesWritten = 0;
                    inputDone = false;
                    positionMs = baseUs / 1000;
                    seekRequestMs = -1;
                }
                // Blocks here while paused, so no input is read and no output is written.
                if (!waitWhilePaused()) break;
                if (!inputDone) {
                    // Both dequeues wait at most 10 ms, so released, paused and seek requests are
                    // checked often.
                    final int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        final int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                        if (size < 0) {
                            // A negative read size means the input is used up, which is signalled
                            // as end of stream so the decoder empties itself.
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(in, 0, size, Math.max(0, extractor.getSampleTime()), 0);
                            extractor.advance();
                        }
                    }
                }
                final int out = codec.dequeueOutputBuffer(info, 10000);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The output is reopened with the new format when the next buffer arrives.
                    format = null;
                    continue;
                }
                if (out < 0) continue;
                if (format == null) {
                    format = outputFormat(codec, inputFormat);
                    openOutput(format);
                }
                // Buffers decoded before a newly requested seek are dropped, not played.
                if (info.size > 0 && seekRequestMs < 0) {
                    final ByteBuffer buffer = codec.getOutputBuffer(out);
                    if (pcm.length < info.size) pcm = new byte[info.size];
                    buffer.position(info.offset);
                    buffer.get(pcm, 0, info.size);
                    write(pcm, info.size, format);
                    framesWritten += info.size / Math.max(1, format.frameSize);
                    final long playedUs = baseUs + framesWritten * 1000000L / format.sampleRate;
                    // Reports what is being heard, not what was written: at baseUs 10000000 with
                    // 44100 frames written at 44100 Hz and 250 ms latency, playedUs is 11000000
                    // and the position 10750 ms, never below baseUs.
                    positionMs = Math.max(baseUs / 1000, playedUs / 1000 - outputLatencyMs);
                }
                codec.releaseOutputBuffer(out, false);
                // The end-of-stream flag arrives on the last output buffer, which has already been
                // written by this point.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    drain();
                    break;
                }
            }
        }

        /** Lets the output play what it holds before the item ends. */
        private void drain() {
            if (audioTrack == null || released) return;
            try {
                // Stopping a streaming track lets it play what it already holds; the sleep gives
                // it up to the buffer's latency, capped at one second.
                audioTrack.stop();
                Thread.sleep(Math.min(outputLatencyMs, 1000));
            } catch (Exception ignored) {
            }
        }

        private AudioFormatInfo outputFormat(MediaCodec codec, MediaFormat inputFormat) {
            MediaFormat format;
            try {
                format = codec.getOutputFormat();
            } catch (Exception err) {
                format = inputFormat;
            }
            // A format without a sample rate cannot configure an AudioTrack, so the input format
            // is used instead.
            if (format == null || !format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) format = inputFormat;
            return new AudioFormatInfo(format);
        }

        /** Blocks while paused; false when released meanwhile. */
        private boolean waitWhilePaused() {
            if (paused) {
                if (audioTrack != null) audioTrack.pause();
                synchronized (lock) {
                    // Waits in one-second slices and wakes for resume, release, or a seek.
                    while (paused && !released && seekRequestMs < 0) {
                        try {
                            lock.wait(1000);
                        } catch (InterruptedException err) {
                            return false;
                        }
                    }
                }
                // The track resumes only when paused was cleared, not when the wait ended for a
                // release or a seek.
                if (!paused && audioTrack != null) audioTrack.play();
            }
            return !released;
        }

        private void openOutput(AudioFormatInfo format) {
            if (audioTrack != null) {
                releaseTrack();
            }
            // effects.stop is called before each new output track is created.
            if (effects != null) effects.stop();
            final int channelMask = format.getLayoutSize();
            final int encoding = format.encoding != 0 ? format.encoding : AudioFormat.ENCODING_PCM_16BIT;
            final int minSize = AudioTrack.getMinBufferSize(format.sampleRate, channelMask, encoding);
            // The track holds at least 250 ms of audio, or more when the platform's minimum is
            // larger.
            final int bufferSize = Math.max(minSize, format.bytesForMillis(250));
            final AudioFormat audioFormat = new AudioFormat.Builder()
                    .setSampleRate(format.sampleRate)
                    .setChannelMask(channelMask)
                    .setEncoding(encoding)
                    .build();
            // A positive value from effects.getSampleRate is used as the track's audio session id;
            // otherwise the platform generates one.
            final int sessionId = effects != null ? effects.getSampleRate() : 0;
            audioTrack = new AudioTrack(audioAttributes, audioFormat, bufferSize, AudioTrack.MODE_STREAM,
                    sessionId > 0 ? sessionId : AudioManager.AUDIO_SESSION_ID_GENERATE);
            attachEffects();
            // Forces the current speed onto the new track at the first write.
            speedChanged = true;
            applyVolume();
            // The latency is the duration of the whole buffer; it is posted so that
            // outputLatencyMs and onPrepared change only on the player's thread.
            final int latency = format.millisForBytes(bufferSize);
            handler.post(() -> {
                outputLatencyMs = latency;
                prepared = true;
                onPrepared(this);
            });
            if (!paused) audioTrack.play();
        }

        private void attachEffects() {
            // Cleared before attaching, so a change made during the attach triggers another one.
            effectsChanged = false;
            if (effects == null || audioTrack == null) return;
            try {
                final int effectId = effects.getBufferSize();
                audioTrack.attachAuxEffect(effectId);
                // An id of 0 detaches the effect, so a send level is set only for a real effect.
                if (effectId != 0) audioTrack.setAuxEffectSendLevel(effects.getGain());
            } catch (Exception ignored) {
            }
        }

        private void write(byte[] pcm, int size, AudioFormatInfo format) {
            if (effectsChanged) attachEffects();
            if (speedChanged) {
                speedChanged = false;
                // PlaybackParams needs API 23; older devices play at normal speed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try {
                        audioTrack.setPlaybackParams(new PlaybackParams().setSpeed(SPEEDS[speedIndex]));
                    } catch (Exception ignored) {
                    }
                }
            }
            holdWakeLock();
            final ChunkPool pool = chunkPool;
            if (pool != null) {
                // A pooled chunk is reused when obtain gives one; the copy is stamped with the
                // write time so that the analyzer can line it up with getBufferLatency.
                AudioChunk chunk = (AudioChunk) pool.obtain();
                final long now = SystemClock.elapsedRealtime();
                if (chunk != null) chunk.reset(format, size, now);
                else chunk = new AudioChunk(format, size, now);
                chunk.buffer.put(pcm, 0, size);
                pool.enqueue(chunk);
            }
            int offset = 0;
            // AudioTrack.write may take part of the data, so the loop continues from the offset;
            // it stops on release or on a new seek, so stale audio is dropped.
            while (offset < size && !released && seekRequestMs < 0) {
                final int written = audioTrack.write(pcm, offset, size - offset);
                if (written < 0) throw new IllegalStateException("AudioTrack write failed: " + written);
                // A paused track that is full accepts nothing, so the thread waits instead of
                // spinning.
                if (written == 0 && paused) {
                    if (!waitWhilePaused()) return;
                }
                offset += written;
            }
            handler.post(() -> onWriting(this));
        }

        /** The lock is taken for a minute at a time and renewed every half minute while writing. */
        private void holdWakeLock() {
            final long now = SystemClock.elapsedRealtime();
            // The lock is renewed once it is older than 30 s, well inside its 60 s timeout, so
            // continuous playback keeps the device awake.
            if (wakeLockProvider != null && (wakeLock == null || now - wakeLockTime > 30000)) {
                wakeLockTime = now;
                wakeLock = wakeLockProvider.acquireWakeLock(60000);
            }
        }

        private void releaseTrack() {
            try {
                audioTrack.stop();
            } catch (Exception ignored) {
            }
            // stop may throw on a track that never started; release still follows.
            audioTrack.release();
            audioTrack = null;
        }

        private void releaseOutput() {
            if (audioTrack != null) releaseTrack();
            // Called from run's finally block, so output and wake lock are freed on every exit,
            // including errors.
            final PowerManager.WakeLock lockHeld = wakeLock;
            wakeLock = null;
            if (lockHeld != null) {
                try {
                    if (lockHeld.isHeld()) lockHeld.release();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
