/*
 * Exposes the app's MediaPlayerManager as a Media3 Player. Reads such as position, duration,
 * shuffle and repeat go to the service, transport calls (play, pause, skip, seek) are forwarded to
 * it, and many playlist, volume and video methods are empty or return fixed values. The service
 * side drives updates through the public on and update methods, which refresh cached metadata or
 * state, queue events on a ListenerSet and then flush them, so each listener gets one onEvents
 * batch per flush. Playback state, loading, playing and the command set are cached and change only
 * in applyPlayerState. The current media item is a single item built only from metadata and is
 * returned for every index.
 */
package app.playback;

import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import app.audio.AudioPlayer;
import app.audio.MediaItem;
import app.imagecache.MediaInfoManager;
import app.imagecache.MetadataBundle;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.MediaHelper;
import com.seltenex.spectrolizer.service.MediaPlayerManager;

import java.util.List;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.FlagSet;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.HandlerWrapper;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.util.Size;
import androidx.media3.common.util.Util;

public class PlayerAdapter implements Player {
    /**
     * The source of every read and the target of every forwarded command; the adapter keeps no
     * playback position of its own.
     */
    private final MediaPlayerManager service;

    /**
     * Holds the Media3 listeners. The notify methods only queue events here; a flushEvents call
     * delivers them and then calls dispatchEvents once per listener with the flags of the whole
     * batch.
     */
    private final ListenerSet<Player.Listener> listenerSet;
    /**
     * Bound to the same looper as the listener set and used only to post the first refreshState.
     */
    private final HandlerWrapper handler;
    private final Looper looper;
    /**
     * Fixed audio attributes returned by getAudioAttributes; setAudioAttributes does not change
     * them.
     */
    private AudioAttributes mediaInfo;
    private Player.Commands availableCommands;
    /**
     * Single media item carrying only mediaMetadata. refreshPlaylistMetadata rebuilds it, and it
     * is returned as the current item and for every index.
     */
    private androidx.media3.common.MediaItem playlistMetadata = androidx.media3.common.MediaItem.EMPTY;
    private MediaMetadata mediaMetadata = MediaMetadata.EMPTY;

    /**
     * Cumulative command sets, each containing the previous one. applyPlayerState compares them by
     * reference, so these instances must not be rebuilt after initAvailableCommands.
     */
    private Player.Commands stoppedCommands, bufferingCommands, playingCommands;
    private PowerManager.WakeLock wakeLock;

    /**
     * Starts at 1, a value applyPlayerState never assigns (it uses 2, 3 or 4), so the first
     * applied state always queues a state-change event.
     */
    private int playbackState = 1;
    private boolean loading = false;
    private boolean playing = false;

    public PlayerAdapter(Looper looper, MediaPlayerManager service) {
        this(looper, Clock.DEFAULT, service);
    }

    public PlayerAdapter(Looper looper, Clock clock, MediaPlayerManager service) {
        this.service = service;
        this.looper = looper;
        this.handler = clock.createHandler(looper, null);
        this.listenerSet =
                new ListenerSet<>(
                        looper,
                        clock,
                        (listener, flags) -> dispatchEvents(listener, flags));

        // The command sets must exist before the posted refresh runs, because applyPlayerState
        // picks one of them by reference.
        initMediaInfo();
        initAvailableCommands();
        // Posted rather than called, so the first refresh runs on the looper thread after the
        // constructor returns, and listeners added right after construction receive the first
        // state events.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshState();
            }
        });
    }

    private void initMediaInfo() {
        mediaInfo = new AudioAttributes.Builder()
                .setUsage(1)
                .setContentType(2)
                .build();
    }

    /**
     * Builds three nested sets of 9, 10 and 14 commands. The stopped set is the starting value, so
     * isCommandAvailable answers from it until the first state is applied.
     */
    private void initAvailableCommands() {
        Player.Commands.Builder builder = new Player.Commands.Builder();
        builder.add(21);
        builder.add(16);
        builder.add(18);
        builder.add(14);
        builder.add(15);
        builder.add(1);
        builder.add(7);
        builder.add(9);
        builder.add(32);
        stoppedCommands = builder.build();

        builder = new Player.Commands.Builder();
        builder.addAll(stoppedCommands);
        builder.add(3);
        bufferingCommands = builder.build();

        builder = new Player.Commands.Builder();
        builder.addAll(bufferingCommands);
        builder.add(5);
        builder.add(4);
        builder.add(11);
        builder.add(12);
        playingCommands = builder.build();
        availableCommands = stoppedCommands;
    }

    /**
     * Artwork order: embedded bytes under the ART_DATA key win, then a non-empty art URI string,
     * then the placeholder URI none:. With null or empty extras no artwork is set at all.
     */
    private MediaMetadata buildMediaMetadata() {
        final MediaMetadata.Builder builder = new MediaMetadata.Builder();
        try {
            final MediaInfoManager.MediaInfo mediaInfo = service.getCurrentMediaInfo();
            if (mediaInfo != null) {
                mediaInfo.fillMetadata(builder);

                final MetadataBundle metadata = mediaInfo.getExtras();
                if (metadata != null && metadata.size() > 0) {
                    byte[] data = metadata.getByteArray("aicore.media.metadata.ART_DATA");
                    if (data != null)
                        builder.setArtworkData(data, 6);
                    else {
                        String artUri = metadata.getString(android.media.MediaMetadata.METADATA_KEY_ART_URI);
                        if (!TextUtils.isEmpty(artUri)) {
                            Uri uri = Uri.parse(artUri);
                            builder.setArtworkUri(uri);
                        } else
                            builder.setArtworkUri(Uri.parse("none:"));
                    }
                }
            }
        } catch (Exception ex) {
            // A failure anywhere still returns a built object holding whatever fields were filled
            // before the exception; with no current media info the result is empty metadata.
            ex.printStackTrace();
        }
        return builder.build();
    }

    protected void refreshState() {
        // The lock has a 5000 ms timeout, so it lapses on its own. It may be null when wake locks
        // are disabled or acquire fails.
        PowerManager.WakeLock wl = acquireWakeLock(5000L);

        // Metadata is rebuilt first so the current item is up to date before any state events are
        // queued; the rebuild itself queues no event.
        refreshPlaylistMetadata();
        // Flush only when some field changed; otherwise nothing was queued.
        if (applyPlayerState(service.getPlaybackState()))
            listenerSet.flushEvents();

        MediaHelper.releaseWakeLock(wl);
    }

    /**
     * Maps the service state to a Media3 state, a command set and the loading and playing flags,
     * then queues one event per field that differs. Example: from the initial values (1, stopped
     * set, false, false), Paused gives state 3 and the playing set, so two events are queued and
     * true is returned.
     */
    protected boolean applyPlayerState(AudioPlayer.PlaybackState pState) {
        int psState;
        Player.Commands cp;
        boolean newPlaying, newLoading;
        switch (pState) {
            case Playing:
                psState = 3;
                cp = playingCommands;
                newLoading = false;
                newPlaying = true;
                break;
            case Paused:
                psState = 3;
                cp = playingCommands;
                newLoading = false;
                newPlaying = false;
                break;
            case Transition:
                psState = 3;
                cp = bufferingCommands;
                newLoading = true;
                // Transition keeps the current playing flag, so isPlaying does not flip during a
                // track change.
                newPlaying = playing;
                break;
            case Stopped:
                psState = 4;
                cp = stoppedCommands;
                newLoading = false;
                newPlaying = false;
                break;
            default:
                // Any other service state counts as loading with no playback, with state 2 and the
                // buffering set.
                psState = 2;
                cp = bufferingCommands;
                newLoading = true;
                newPlaying = false;
                break;
        }
        // Each change is only queued on the listener set; the caller must flush with
        // listenerSet.flushEvents() when this returns true.
        boolean notify = false;
        if (playbackState != psState) {
            playbackState = psState;
            notifyPlaybackStateChanged(playbackState);
            notify = true;
        }
        if (loading != newLoading) {
            loading = newLoading;
            notifyLoadingChanged(loading);
            notify = true;
        }
        if (playing != newPlaying) {
            playing = newPlaying;
            notifyPlayingChanged(playing);
            notify = true;
        }
        // The reference comparison works because cp is always one of the three shared instances.
        if (availableCommands != cp) {
            availableCommands = cp;
            notifyCommandsChanged();
            notify = true;
        }
        return notify;
    }

    /**
     * Called by the listener set after a flush, once per listener, with the flags of every event
     * in that flush.
     */
    private void dispatchEvents(Player.Listener listener, FlagSet events) {
        listener.onEvents(this, new Player.Events(events));
    }

    /**
     * Always returns the empty constant, unlike getMediaMetadata, which returns the metadata built
     * from the service.
     */
    @Override
    public MediaMetadata getPlaylistMetadata() {
        return MediaMetadata.EMPTY;
    }

    ////////////////////////////
    // Listeners.
    ///////////////////////////

    public void onMetadataUpdated() {
        // Metadata is rebuilt and the change event is queued and flushed even when nothing
        // differs. The current item is not rebuilt here, so getCurrentMediaItem keeps older
        // metadata until refreshPlaylistMetadata runs.
        refreshMediaMetadata();
        notifyMediaMetadataChanged();
        listenerSet.flushEvents();
    }

    public void onPlaylistRefreshed() {
        // Same steps as onMetadataUpdated, with the same effect on the current item.
        refreshMediaMetadata();
        notifyMediaMetadataChanged();
        listenerSet.flushEvents();
    }

    public void onMediaItemChanged(MediaItem item, int reason) {
        // The item is rebuilt before the transition is queued, so listeners receive the new
        // metadata item. A reason of 0 becomes transition reason 1, and any other value becomes 2.
        refreshPlaylistMetadata();
        notifyMediaItemTransition(reason != 0 ? 2 : 1);
        listenerSet.flushEvents();
    }

    public void onSourceLoaded(MediaItem mediaItem, String uri) {
    }

    public void onPositionReset() {
        // Queues discontinuity reason 1 and delivers it at once.
        notifyPositionDiscontinuity(1);
        listenerSet.flushEvents();
    }

    public void updateRepeatMode(int mode) {
        // Mode 1 reports shuffle only, mode 2 reports repeat only, and any other value reports
        // both. The values sent are read from the service, not taken from mode.
        switch (mode) {
            case 1:
                notifyShuffleModeChanged(service.isShuffleEnabled());
                break;
            case 2:
                notifyRepeatModeChanged(service.getRepeatMode().value);
                break;
            default:
                notifyShuffleModeChanged(service.isShuffleEnabled());
                notifyRepeatModeChanged(service.getRepeatMode().value);
                break;
        }
        listenerSet.flushEvents();
    }

    public void updatePlayWhenReady(boolean playing) {
        // When playing is false, the reason sent is read from the service pause reason at queue
        // time.
        notifyPlayWhenReadyChanged(playing);
        listenerSet.flushEvents();
    }

    public void onPlayerStateChanged(AudioPlayer.PlaybackState pState) {
        // Same state handling as refreshState, but without the metadata rebuild or the wake lock.
        if (applyPlayerState(pState))
            listenerSet.flushEvents();
    }

    ////////////////////////////
    // notifications
    ///////////////////////////

    protected void notifyPlaybackStateChanged(int state) {
        // The first argument of each queueEvent is the event flag that dispatchEvents later passes
        // inside Player.Events.
        listenerSet.queueEvent(4, l -> l.onPlaybackStateChanged(state));
    }

    protected void notifyPlayWhenReadyChanged(boolean playing) {
        // Playing always reports reason 1. When paused, service pause reason 0 gives 1, 3 gives 3
        // and any other value gives 2; for example, pause reason 5 reports 2.
        int mode = 1;

        if (!playing) {
            switch (service.getPauseReason()) {
                case 0:
                    mode = 1;
                    break;
                case 3:
                    mode = 3;
                    break;
                default:
                    mode = 2;
                    break;
            }
        }

        // The copy is needed because the lambda can only capture an effectively final variable,
        // and mode is reassigned above.
        int value = mode;
        listenerSet.queueEvent(5, l -> l.onPlayWhenReadyChanged(playing, value));
    }

    protected void notifyMediaItemTransition(int reason) {
        // The lambda reads playlistMetadata when the event is delivered, not when it is queued.
        listenerSet.queueEvent(1, l -> l.onMediaItemTransition(playlistMetadata, reason));
    }

    protected void notifyPositionDiscontinuity(int reason) {
        // The old position has no known time, and the new one holds the service position read now.
        // Both point at index 0 and the single metadata item.
        final Player.PositionInfo oldPosition = new Player.PositionInfo(null, 0, playlistMetadata, null, -1, -9223372036854775807L, -9223372036854775807L, -1, -1);
        final Player.PositionInfo newPosition = new Player.PositionInfo(null, 0, playlistMetadata, null, -1, service.getPositionMs(), -9223372036854775807L, -1, -1);
        listenerSet.queueEvent(11, l -> l.onPositionDiscontinuity(oldPosition, newPosition, reason));
    }

    protected void notifyRepeatModeChanged(int mode) {
        listenerSet.queueEvent(8, l -> l.onRepeatModeChanged(mode));
    }

    protected void notifyShuffleModeChanged(boolean enabled) {
        listenerSet.queueEvent(9, l -> l.onShuffleModeEnabledChanged(enabled));
    }

    protected void notifyLoadingChanged(boolean isLoading) {
        listenerSet.queueEvent(3, l -> l.onIsLoadingChanged(isLoading));
    }

    protected void notifyMediaMetadataChanged() {
        // mediaMetadata is read at delivery, so listeners see any rebuild made before the flush.
        listenerSet.queueEvent(14, l -> l.onMediaMetadataChanged(mediaMetadata));
    }

    protected void notifyCommandsChanged() {
        // Likewise, availableCommands is read at delivery time.
        listenerSet.queueEvent(13, l -> l.onAvailableCommandsChanged(availableCommands));
    }

    protected void notifyPlayingChanged(boolean playing) {
        listenerSet.queueEvent(7, l -> l.onIsPlayingChanged(playing));
    }

    protected PowerManager.WakeLock acquireWakeLock(long timeout) {
        // Returns null when wake locks are disabled, so callers hold no lock.
        if (App.isWakeLockDisabled()) {
            return null;
        }

        // Created on first need and reused by later calls; a null result is tried again next time.
        if (wakeLock == null)
            wakeLock = App.createWakeLock("Media3SessionPlayer");

        // A timeout of 0 or less returns the lock without acquiring it, and a failing acquire
        // returns null instead of the lock.
        if (wakeLock != null && timeout > 0)
            try {
                wakeLock.acquire(timeout);
            } catch (Exception ex) {
                return null;
            }
        return wakeLock;
    }

    ////////////////////////////
    // unsupported/unused
    ///////////////////////////

    @Override
    public void setMediaItems(List<androidx.media3.common.MediaItem> list, int i, long l) {

    }

    @Override
    public void setPlaybackParameters(PlaybackParameters parameters) {

    }

    @Override
    public void setPlaybackSpeed(float v) {

    }

    @Override
    public void removeMediaItem(int i) {

    }

    @Override
    public void increaseDeviceVolume(int i) {

    }

    @Override
    public void setMediaItems(List<androidx.media3.common.MediaItem> list) {

    }

    @Override
    public void addMediaItems(int i, List<androidx.media3.common.MediaItem> list) {

    }

    @Override
    public void setDeviceVolume(int i, int j) {

    }

    @Override
    public float getVolume() {
        return 1.0F;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return DeviceInfo.UNKNOWN;
    }

    @Override
    public int getBufferedPercentage() {
        // Here getBufferedPosition returns the unset sentinel, so the result is 0. Otherwise the
        // formula turns, for example, 30000 buffered of 60000 into 50, clamps to 0..100, and maps
        // a zero duration to 100.
        long bufferedPosition = getBufferedPosition();
        long duration = getDuration();
        return bufferedPosition == -9223372036854775807L || duration == -9223372036854775807L
                ? 0
                : duration == 0
                ? 100
                : Util.constrainValue(
                (int) ((bufferedPosition * 100) / duration),
                /* min= */ 0,
                /* max= */ 100);
    }

    @Override
    public long getBufferedPosition() {
        return -9223372036854775807L;
    }

    @Override
    public long getContentPosition() {
        return -1L;
    }

    @Override
    public int getCurrentAdGroupIndex() {
        return -1;
    }

    @Override
    public int getCurrentAdIndexInAdGroup() {
        return -1;
    }

    @Override
    public int getCurrentPeriodIndex() {
        return -1;
    }

    @Override
    public Timeline getCurrentTimeline() {
        return Timeline.EMPTY;
    }

    @Override
    public long getDuration() {
        // Zero or negative durations from the service become the unset sentinel; for example, 0
        // reads as unknown.
        long duration = service.getDurationMs();
        return duration <= 0 ? -9223372036854775807L : duration;
    }

    @Override
    public boolean isPlayingAd() {
        return false;
    }

    @Override
    public boolean getShuffleModeEnabled() {
        return service.isShuffleEnabled();
    }

    @Override
    public int getRepeatMode() {
        return service.getRepeatMode().value;
    }

    @Override
    public boolean getPlayWhenReady() {
        // Reports the service's live playing flag, which can differ from the cached playing field
        // until the next applied state.
        return service.isPlayingNow();
    }

    @Override
    public long getCurrentPosition() {
        return service.getPositionMs();
    }

    @Override
    public AudioAttributes getAudioAttributes() {
        return mediaInfo;
    }

    @Override
    public int getNextMediaItemIndex() {
        return -1;
    }

    @Override
    public void seekTo(long positionMs) {
        service.seekToPosition(positionMs);
    }

    @Override
    public boolean canAdvertiseSession() {
        return true;
    }

    @Override
    public CueGroup getCurrentCues() {
        return CueGroup.EMPTY_TIME_ZERO;
    }

    @Override
    public void prepare() {
    }

    @Override
    public MediaMetadata getMediaMetadata() {
        return mediaMetadata;
    }

    @Override
    public void seekToDefaultPosition() {
        // Seeks to 0 only when the service reports a positive duration; otherwise it does nothing.
        if (service.getDurationMs() > 0)
            service.seekToPosition(0);
    }

    @Override
    public void moveMediaItem(int i, int j) {

    }

    @Override
    public long getContentBufferedPosition() {
        return -9223372036854775807L;
    }

    @Override
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean b) {

    }

    @Override
    public boolean isDeviceMuted() {
        return false;
    }

    @Override
    public void setDeviceMuted(boolean b, int i) {

    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return PlaybackParameters.DEFAULT;
    }

    public void release() {
        // Releases the listener set, after which queued and later events are no longer delivered.
        listenerSet.release();
    }

    @Override
    public final void addListener(Player.Listener listener) {
        listenerSet.add(Assertions.checkNotNull(listener));
    }

    @Override
    public final void removeListener(Player.Listener listener) {
        // Removal must happen on the looper thread, or checkPlaybackThread throws.
        checkPlaybackThread();
        listenerSet.remove(listener);
    }

    protected final void checkPlaybackThread() {
        // Compares against the looper's thread; the exception message names both threads.
        if (Thread.currentThread() != looper.getThread()) {
            String message =
                    String.format(
                            "Player is accessed on the wrong thread.\n"
                                    + "Current thread: '%s'\n"
                                    + "Expected thread: '%s'\n",
                            Thread.currentThread().getName(), looper.getThread().getName());
            throw new IllegalStateException(message);
        }
    }

    @Override
    public void setPlayWhenReady(boolean b) {
        // Routes to play or pause, so the wake-lock handling in play also applies here.
        if (b)
            play();
        else
            pause();
    }

    @Override
    public void setTrackSelectionParameters(TrackSelectionParameters playbackParameters) {
    }

    @Override
    public void seekTo(int whichElement, long positionMs) {
    }

    @Override
    public void seekToDefaultPosition(int b) {
    }

    @Override
    public int getDeviceVolume() {
        return 1;
    }

    @Override
    public int getPlaybackSuppressionReason() {
        // Only service pause reason 1 reports suppression reason 1; any other reason reports 0.
        return service.getPauseReason() != 1 ? 0 : 1;
    }

    @Override
    public void setVolume(float volume) {
    }

    @Override
    public void seekToPreviousMediaItem() {
    }

    @Override
    public void seekForward() {
        service.fastForward();
    }

    @Override
    public void seekBack() {
        service.rewind();
    }

    @Override
    public int getPlaybackState() {
        // Cached value from applyPlayerState; it is 1 until the first refresh runs.
        return playbackState;
    }

    @Override
    public void decreaseDeviceVolume(int i) {

    }

    @Override
    public PlaybackException getPlayerError() {
        return null;
    }

    @Override
    public boolean isCurrentMediaItemDynamic() {
        return false;
    }

    @Override
    public void removeMediaItems(int i, int j) {

    }

    @Override
    public void seekToNextMediaItem() {

    }

    @Override
    public Tracks getCurrentTracks() {
        return Tracks.EMPTY;
    }

    @Override
    public void clearMediaItems() {
    }

    @Override
    public TrackSelectionParameters getTrackSelectionParameters() {
        return TrackSelectionParameters.DEFAULT_WITHOUT_CONTEXT;
    }

    @Override
    public boolean isPlaying() {
        // Cached flag from applyPlayerState, not a live service read.
        return playing;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setMediaItem(androidx.media3.common.MediaItem playlist, boolean resetPosition) {
    }

    @Override
    public VideoSize getVideoSize() {
        return VideoSize.UNKNOWN;
    }

    @Override
    public long getTotalBufferedDuration() {
        return -1L;
    }

    @Override
    public long getCurrentLiveOffset() {
        return -9223372036854775807L;
    }

    @Override
    public long getContentDuration() {
        return -9223372036854775807L;
    }

    @Override
    public long getSeekBackIncrement() {
        // Fixed values reported to callers; seekForward and seekBack leave the actual step to the
        // service.
        return 1000L;
    }

    @Override
    public long getSeekForwardIncrement() {
        return 1000L;
    }

    @Override
    public Looper getApplicationLooper() {
        return looper;
    }

    @Override
    public void increaseDeviceVolume() {
        increaseDeviceVolume(1);
    }

    @Override
    public Player.Commands getAvailableCommands() {
        return availableCommands;
    }

    @Override
    public void replaceMediaItems(int i, int j, List<androidx.media3.common.MediaItem> list) {

    }

    @Override
    public boolean isCurrentMediaItemLive() {
        return false;
    }

    @Override
    public int getMediaItemCount() {
        // One item is reported, yet hasNextMediaItem and hasPreviousMediaItem still return true.
        return 1;
    }

    @Override
    public boolean hasNextMediaItem() {
        return true;
    }

    @Override
    public void setPlaylistMetadata(MediaMetadata metadata) {
    }

    @Override
    public void decreaseDeviceVolume() {
        decreaseDeviceVolume(1);
    }

    @Override
    public boolean hasPreviousMediaItem() {
        return true;
    }

    @Override
    public void setMediaItems(List<androidx.media3.common.MediaItem> list, boolean b) {
    }

    @Override
    public long getMaxSeekToPreviousPosition() {
        return 3000L;
    }

    @Override
    public boolean isCommandAvailable(int i) {
        // Answers from the set chosen by the last applied state.
        return availableCommands.contains(i);
    }

    @Override
    public boolean isCurrentMediaItemSeekable() {
        return true;
    }

    @Override
    public void pause() {
        service.pause();
    }

    @Override
    public void setDeviceVolume(int i) {
        setDeviceVolume(i, 1);
    }

    @Override
    public void play() {
        // The 5000 ms wake lock covers the playAfterFocus call and is released right after.
        PowerManager.WakeLock wl = acquireWakeLock(5000L);
        service.playAfterFocus();
        MediaHelper.releaseWakeLock(wl);
    }

    @Override
    public void setMediaItem(androidx.media3.common.MediaItem timeline, long position) {
    }

    @Override
    public void stop() {
        service.stop(false);
    }

    @Override
    public void addMediaItem(int i, androidx.media3.common.MediaItem timeline) {

    }

    @Override
    public void setRepeatMode(int repeatMode) {
        // The Media3 int is converted through RepeatMode.fromValue before reaching the service.
        service.setRepeatMode(AudioPlayer.RepeatMode.fromValue(repeatMode));
    }

    @Override
    public void moveMediaItems(int i, int j, int k) {

    }

    @Override
    public void setDeviceMuted(boolean b) {
        setDeviceMuted(b, 1);
    }

    @Override
    public androidx.media3.common.MediaItem getCurrentMediaItem() {
        // Returns the metadata-only item, which is MediaItem.EMPTY until the first refresh.
        return this.playlistMetadata;
    }

    @Override
    public void setVideoSurface(Surface surface) {
    }

    @Override
    public void seekToPrevious() {
        PowerManager.WakeLock wl = acquireWakeLock(5000L);
        service.skipToPrevious();
        MediaHelper.releaseWakeLock(wl);
    }

    @Override
    public void setShuffleModeEnabled(boolean shuffleEnabled) {
        service.setShuffleEnabled(shuffleEnabled);
    }

    @Override
    public void seekToNext() {
        PowerManager.WakeLock wl = acquireWakeLock(5000L);
        // Same wake-lock bracket as play.
        service.skipToNext();
        MediaHelper.releaseWakeLock(wl);
    }

    ////////////////////////////
    // Player methods an audio-only adapter answers from the same live state
    ///////////////////////////

    @Override
    public void setMediaItem(androidx.media3.common.MediaItem mediaItem) {
    }

    @Override
    public void addMediaItem(androidx.media3.common.MediaItem mediaItem) {
    }

    @Override
    public void addMediaItems(List<androidx.media3.common.MediaItem> list) {
    }

    @Override
    public void replaceMediaItem(int i, androidx.media3.common.MediaItem mediaItem) {
    }

    @Override
    public Object getCurrentManifest() {
        return null;
    }

    @Override
    public androidx.media3.common.MediaItem getMediaItemAt(int index) {
        // Every index returns the same single item.
        return this.playlistMetadata;
    }

    @Override
    public int getCurrentMediaItemIndex() {
        return 0;
    }

    @Override
    public int getPreviousMediaItemIndex() {
        return -1;
    }

    @Override
    public int getCurrentWindowIndex() {
        return getCurrentMediaItemIndex();
    }

    @Override
    public int getNextWindowIndex() {
        return getNextMediaItemIndex();
    }

    @Override
    public int getPreviousWindowIndex() {
        return getPreviousMediaItemIndex();
    }

    @Override
    public boolean hasNext() {
        return hasNextMediaItem();
    }

    @Override
    public boolean hasNextWindow() {
        return hasNextMediaItem();
    }

    @Override
    public void next() {
        seekToNextMediaItem();
    }

    @Override
    public void seekToNextWindow() {
        seekToNextMediaItem();
    }

    @Override
    public void seekToPreviousWindow() {
        seekToPreviousMediaItem();
    }

    @Override
    public boolean isCurrentWindowDynamic() {
        return isCurrentMediaItemDynamic();
    }

    @Override
    public boolean isCurrentWindowLive() {
        return isCurrentMediaItemLive();
    }

    @Override
    public boolean isCurrentWindowSeekable() {
        return isCurrentMediaItemSeekable();
    }

    @Override
    public Size getSurfaceSize() {
        return Size.UNKNOWN;
    }

    @Override
    public void clearVideoSurface() {
    }

    @Override
    public void clearVideoSurface(Surface surface) {
    }

    @Override
    public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void clearVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void setVideoSurfaceView(SurfaceView surfaceView) {
    }

    @Override
    public void clearVideoSurfaceView(SurfaceView surfaceView) {
    }

    @Override
    public void setVideoTextureView(TextureView textureView) {
    }

    @Override
    public void clearVideoTextureView(TextureView textureView) {
    }

    void refreshPlaylistMetadata() {
        // Rebuilds mediaMetadata first, then wraps it in a new item. No events are queued here;
        // callers queue them.
        refreshMediaMetadata();

        androidx.media3.common.MediaItem.Builder builder = new androidx.media3.common.MediaItem.Builder();
        builder.setMediaMetadata(mediaMetadata);
        this.playlistMetadata = builder.build();
    }

    void refreshMediaMetadata() {
        // Each call asks the service again, and a failure yields partial or empty metadata rather
        // than an exception.
        this.mediaMetadata = buildMediaMetadata();
    }
}
