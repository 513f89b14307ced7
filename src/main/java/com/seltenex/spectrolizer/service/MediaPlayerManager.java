/*
 * Drives an internal AudioPlayer and keeps audio focus, the headphone-unplug receiver, optional
 * audio capture for a spectrum analyzer and a history of saved playlists consistent around it.
 * Player events arrive through playerListener, which first updates local state (focus, receiver
 * registration, album art, saved playlist state) and then fans each event out in three tiers: an
 * early list, playerListeners, then a late list. Pauses from commands, focus loss and noisy audio
 * go through scheduleStop, which pauses at once and posts delayedStop to do a full pause later;
 * requestPlayback and the stop methods cancel that pending stop. The current Playlist plus
 * previousStack and nextStack form the playlist history; each switch saves index and position to
 * files in a private directory before the player is pointed at another store. initPlayer must run
 * once before most methods, because settings and the analyzer are created there.
 */
package com.seltenex.spectrolizer.service;

import app.res.ChunkPool;
import app.res.StringIds;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.audio.AnalyzerController;
import app.audio.AudioCapture;
import app.audio.AudioFormatInfo;
import app.audio.AudioPlayer;
import app.audio.AudioPlayer.PlaybackState;
import app.audio.AudioPlayer.RepeatMode;
import app.audio.IcyMetadata;
import app.audio.MediaItem;
import app.audio.PlaylistStore;
import app.browse.RadioBrowserProvider;
import app.imagecache.ImageCache;
import app.imagecache.MediaInfoManager;
import app.imagecache.MetadataBundle;
import app.imagecache.PlaylistParser;
import app.playback.AudioEffectsManager;
import app.playback.MediaSource;
import app.settings2.AnalyzerOptions;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.AppSettings;
import com.seltenex.spectrolizer.AppStore;
import com.seltenex.spectrolizer.MediaHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/*
 * Manages the internal player, audio capture, audio focus and the playlist history.
 * */
public class MediaPlayerManager {
    /**
     * Random id for the current session; releaseSession replaces it with a new UUID.
     */
    private String sessionId = UUID.randomUUID().toString();
    private final Context appContext;
    /**
     * Private app directory named "MediaPlayerManager"; each Playlist keeps its ".pl" list file
     * and ".ps" state file here.
     */
    private final File cacheDir;
    private final AudioPlayer player;   // internal player
    /**
     * Effects manager handed to the player; the AudioManager used for focus and fixed-volume
     * checks is taken from it.
     */
    private final AudioEffectsManager analyzerOf;

    private final AudioManager audioManager;
    /**
     * Built by initFocusRequest only on API 26 and up; older releases use the listener-based focus
     * calls, so this stays null there.
     */
    private AudioFocusRequest focusRequest;
    /**
     * Non-null while audio capture exists; startCapture refuses to run again until releaseStream
     * clears it.
     */
    private AudioCapture captureSession;
    /**
     * Attached external source; while set, requestPlayback starts the internal player directly
     * instead of starting the foreground service.
     */
    private MediaSource currentSource;
    /**
     * Null until initPlayer runs; initPlayer also uses a non-null value as its guard against
     * running twice.
     */
    private AppSettings settings = null;
    private IcyListener icyListener;
    private StreamTitleReader titleReader;
    private MediaNotificationManager notificationManager;
    /**
     * Projection grant for capture; startCapture sets it back to null once a MediaProjection was
     * obtained from it.
     */
    private StartRequest projectionRequest;

    private AnalyzerController analyzer;
    /**
     * Options that currently hold the analyzer; non-null makes hasStream true, which lets
     * releaseStream hand the analyzer back to the player.
     */
    private AnalyzerOptions activeAnalyzerTask;

    /**
     * Pending capture release posted by scheduleIdleStop; cancelIdleStop removes it and sets this
     * back to null.
     */
    private Runnable stopTask;
    /**
     * Set by onAdOverlayShown and cleared by onAdOverlayHidden, by a focus gain that restores
     * volume, and by requestPlayback.
     */
    private boolean focusDucked = false;
    /**
     * Volume from before ducking, or -1 when nothing is ducked; every restore path checks for >= 0
     * and then resets it to -1.
     */
    private float savedVolume = -1;    // saved volume for focus loss
    /**
     * The no-argument Handler binds to the looper of the thread that builds the manager; delayed
     * stops, navigation, playlist saves and toasts are all posted through it.
     */
    private final Handler handler = new Handler();

    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(final int focusChange) {
                    // Focus callbacks that come in off the main thread are reposted through
                    // handler, so handleFocusChange runs on the handler's thread with the rest of
                    // the posted work.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        handler.post(() -> handleFocusChange(focusChange));
                    } else {
                        handleFocusChange(focusChange);
                    }
                }
            };
    private final Runnable delayedStop = new Runnable() {
        @Override
        public void run() {
            // The wake lock keeps the CPU awake for up to 5000 ms while the pause and position
            // save run, and is released right after.
            final PowerManager.WakeLock lock = acquireWakeLock(5000);
            // pausePlayback also resets stopDelayMode to 0, so once this fires a later focus gain
            // no longer triggers an auto-resume.
            pausePlayback(true);
            MediaHelper.releaseWakeLock(lock);
        }
    };
    // 0=paused by command
    // 1=paused due to transient focus loss
    // 2=paused due to focus loss
    // 3=paused because audio became noisy
    private int stopDelayMode = 0;
    /**
     * True after stopPlaybackNow or stop(true); skip, index and play calls set it back to false.
     */
    private boolean stoppedByUser = false;

    /**
     * Art for the current item as resolved by updateAlbumArt; null when the item has none or
     * nothing is loaded yet.
     */
    private Bitmap albumArt = null;
    /**
     * Holds PlaybackListener objects added through addPlaybackListener; notifyVolumeListeners
     * tells them when capture starts or stops. The lists are raw, so each notify loop casts its
     * entries.
     */
    private final ArrayList volumeListeners = new ArrayList<>();

    /**
     * Info handle of the current item, taken from MediaItem.obtainHandle; listeners compare
     * against it by reference.
     */
    private MediaInfoManager.MediaInfo currentMedia = null;
    /**
     * Listeners that get every player event; each notify method calls them between its early list
     * and its late list.
     */
    private final ArrayList playerListeners = new ArrayList<>();
    private final ArrayList stateListeners = new ArrayList<>();
    private final ArrayList lateStateListeners = new ArrayList<>();
    private final ArrayList activeListeners = new ArrayList<>();
    private final ArrayList lateActiveListeners = new ArrayList<>();
    private final ArrayList sourceListeners = new ArrayList<>();
    private final ArrayList lateSourceListeners = new ArrayList<>();
    private final ArrayList errorHooks = new ArrayList<>();
    private final ArrayList lateErrorHooks = new ArrayList<>();
    private final ArrayList trackListeners = new ArrayList<>();
    private final ArrayList lateTrackListeners = new ArrayList<>();
    private final ArrayList bufferListeners = new ArrayList<>();
    private final ArrayList lateBufferListeners = new ArrayList<>();
    /**
     * Matches only ACTION_AUDIO_BECOMING_NOISY, sent when audio output is about to move to the
     * speaker.
     */
    private final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Tracks whether noisyReceiver is registered, so setNoisyReceiverRegistered registers or
     * unregisters only on a real change.
     */
    private boolean receiverRegistered = false;
    /**
     * Callback given to the internal player; each handler updates this manager first and then
     * forwards the event to the registered listeners.
     */
    private final AudioPlayer.PlayerListener playerListener = new AudioPlayer.PlayerListener() {
        @Override
        public void onPlayingChanged(boolean isPlaying) {
            notifyPlaylistListeners(isPlaying);
        }

        @Override
        public void onLevelChanged(int level) {
            notifyErrorListeners(level);
        }

        @Override
        public void onStateChanged(AudioPlayer.PlaybackState state) {
            // Stopped gives up focus and the noisy receiver, Paused drops only the receiver, and
            // every other state except Transition registers it again. Stop and pause both save
            // index and position, so a restart resumes at the same spot.
            switch (state) {
                case Stopped:
                    onPlaybackStopped();
                    savePlaylist();
                    break;
                case Transition:
                    break;
                case Paused:
                    onPlaybackPaused();
                    savePlaylist();
                    break;
                default:
                    onPlaybackStarted();
                    break;
            }
            // Listeners run after the local handling above, so queries made from inside them
            // already see the new receiver and focus state.
            notifyStateListeners(state);
        }

        @Override
        public void onTrackChanged(MediaItem media, int position) {
            // Track state is refreshed before listeners run, so getCurrentMediaInfo and getBitmap
            // already return the new item's values.
            handleTrackChange(media, position);
            notifyItemChanged(media, position);
            // Posted to the handler rather than run inline, so the save happens after this
            // callback returns.
            schedulePlaylistSave();
        }

        @Override
        public void onTrackFailed(MediaItem item, String errorMsg) {
            // Builds the message from the item's heading, e.g. heading "Song" and error "timeout"
            // give: Failed to play "Song"! timeout.
            final String str = String.format("Failed to play \"%1$s\"! %2$s",
                    item.getInfo().getHeading(), errorMsg);
            AppManager.showToastTextOpt(str, 0, true);
            notifyFailure(item, errorMsg);
        }

        @Override
        public void onTrackUpdated(AudioPlayer.Track track, int position) {
            // Counts a station click only for updates with position 0; listeners are told for
            // every position.
            handleMetadata(track, position);
            notifyTrackListeners(track, position);

        }

        @Override
        public void onBufferChanged(int position) {
            notifyBufferListeners(position);
        }
    };
    /**
     * Pauses when output becomes noisy while the player is playing; it is registered only while
     * playback runs.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            //pause playback when noisy is received. i.e. if earphones are disconnected
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())
                    && player.isPlaying()) {
                // Mode 3 takes the default branch of scheduleStop: a 10-minute delay, or 5 minutes
                // for items with source type -1.
                scheduleStop(3);
            }
        }
    };


    /**
     * Both stacks hold Playlist objects; the top of previousStack is the most recently left
     * playlist and the top of nextStack the next one forward.
     */
    private final Stack previousStack = new Stack<>();
    private final Stack nextStack = new Stack<>();
    /**
     * The playlist whose store the player is playing; the stepping methods swap it with stack
     * entries.
     */
    private Playlist currentPlaylist;
    private final ArrayList queueListeners = new ArrayList<>();

    /**
     * Builds the player and the "default" playlist only; preferences, focus request and analyzer
     * wait for initPlayer.
     */
    public MediaPlayerManager(Context context) {
        appContext = context;
        // getDir creates the directory when it does not exist yet.
        cacheDir = context.getDir("MediaPlayerManager", Context.MODE_PRIVATE);
        analyzerOf = new AudioEffectsManager(context, false);
        audioManager = analyzerOf.getAudioManager();
        player = new AudioPlayer(context, playerListener, wakeLockProvider, analyzerOf);
        currentPlaylist = new Playlist("default");
    }

    /**
     * Re-attaching the same source does nothing; a change stores the new source and then calls
     * onStreamReset.
     */
    public void attachSource(final MediaSource source) {
        if (currentSource != source) {
            final MediaSource oldNote = currentSource;
            currentSource = source;
            // The old source's playback service is stopped only when another non-null source
            // replaces it; detaching with null leaves it running.
            if (oldNote != null && source != null) {
                oldNote.stopPlaybackService();
            }
            onStreamReset();
        }
    }

    /**
     * Uses the player's audio attributes and the shared focusListener, so both API paths report
     * focus changes the same way.
     */
    private void initFocusRequest() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(
                    player.getAudioAttributes()).setOnAudioFocusChangeListener(
                    focusListener).build();
        }
    }

    /**
     * Only position 0 counts; for an item with a non-empty station uuid a click is recorded with
     * RadioBrowserProvider.
     */
    private void handleMetadata(final AudioPlayer.Track track, final int position) {
        if (position != 0) {
            return;
        }
        final String id = MediaInfoManager.getStationUuid(track.getMediaItem());
        if (!TextUtils.isEmpty(id)) {
            RadioBrowserProvider.recordClick(id);
        }
    }

    /**
     * Swaps currentMedia to the new item's handle and re-resolves art; a null item leaves
     * currentMedia null.
     */
    private void handleTrackChange(final MediaItem item, final int position) {
        if (currentMedia != null) {
            // Clears the extras of the outgoing item's info before the handle is replaced.
            currentMedia.clearExtras();
        }
        currentMedia = item != null ? (MediaInfoManager.MediaInfo) item.obtainHandle(true) : null;
        // null means no freshly loaded image; art comes from the new item's extras or from the
        // image cache.
        updateAlbumArt(null);
        // For positions 1 and 2 the session helper is marked detached when it has no media
        // controller and is not detached yet.
        if (position == 2 ||
                position == 1) {
            final MediaNotificationManager noteMgr = this.getSessionHelper();
            if (noteMgr.getMediaController() == null && !noteMgr.isDetached()) {
                noteMgr.setDetached(true);
            }
        }
    }

    private void handleFocusChange(int focusChange) {
        // While an ad overlay is shown (onAdOverlayShown), a plain transient loss is treated as a duckable
        // one. The player then lowers its volume instead of pausing.
        if (focusDucked && focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            focusChange = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
        }
        // Full loss gives mode 2, a 30-second delayed stop; transient loss gives mode 1, which a
        // later gain can resume. Neither does anything when the player is not playing.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            if (player.isPlaying()) {
                scheduleStop(2);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (player.isPlaying()) {
                scheduleStop(1);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // duck the volume
            if (player.isPlaying() && settings.isDuckingEnabled()) {
                // Ducks to a quarter of the current volume, e.g. 0.8 becomes 0.2; 0.8 is saved and
                // put back on the next focus gain.
                savedVolume = player.getVolume();
                player.setVolume(savedVolume * 0.25f);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // restore the ducked volume
            if (savedVolume >= 0) {
                player.setVolume(savedVolume);
                savedVolume = -1;
                focusDucked = false;
            }
            // resume only after a transient focus loss
            if (stopDelayMode == 1 && settings.isAutoResumeEnabled()) {
                playAfterFocus();
            }
        }
    }

    /**
     * Halves the delay for items with source type -1, e.g. 600000 ms (10 min) becomes 300000 ms.
     */
    private long adjustPosition(long playPos) {
        final MediaItem item = getCurrentItem();
        if (item != null && item.getSourceType() == -1) {
            playPos /= 2; // for radios, shorter time
        }
        return playPos;
    }

    /**
     * Creates one lock lazily and reuses it; returns null when wake locks are disabled or
     * acquiring throws, and a timeout of 0 or less returns the lock without acquiring it.
     */
    private final AudioPlayer.WakeLockProvider wakeLockProvider = new AudioPlayer.WakeLockProvider() {
        private PowerManager.WakeLock wakeLock;

        @Override
        public PowerManager.WakeLock acquireWakeLock(long timeout) {
            if (App.isWakeLockDisabled()) {
                return null;
            }
            if (wakeLock == null) {
                wakeLock = App.newWakeLock("MediaPlayer");
            }
            PowerManager.WakeLock l = wakeLock;
            if (l != null && timeout > 0) {
                try {
                    l.acquire(timeout);
                } catch (Exception err) {
                    return null;
                }
            }
            return wakeLock;
        }
    };

    /**
     * Removes the oldest entries from the bottom of the stack, e.g. size 7 and min 5 give cnt 2,
     * so indices 0 and 1 go and the 5 newest stay on top. Stack is a Vector, so clearing the
     * subList changes the stack itself.
     */
    private void trimStack(final Stack st, final int min) {
        int cnt = st.size() - min;
        if (cnt > 0) {
            st.subList(0, cnt).clear();
        }
    }

    /**
     * Level 2 is sent only if the loaded bitmap really became albumArt, i.e. no album art in the
     * item's extras took precedence.
     */
    private void onAlbumArtLoaded(final Bitmap image) {
        updateAlbumArt(image);
        if (albumArt == image) {
            notifyErrorListeners(2);
        }
    }

    /**
     * Called when metadata for currentMedia becomes ready (see initPlayer): re-resolves art, syncs
     * station metadata into the playlist and sends level 1 to listeners.
     */
    private void onTrackEnded() {
        updateAlbumArt(null);
        fetchStationMetadata();
        notifyErrorListeners(1);
    }

    /**
     * Priority: ALBUM_ART bitmap in the extras, then ART, then loadedImage, then an image cache
     * request for the item's image key. With no current media info, albumArt becomes null.
     */
    private void updateAlbumArt(final Bitmap loadedImage) {
        Bitmap bmp = null;
        final MediaInfoManager.MediaInfo mi = getCurrentMediaInfo();
        if (mi != null) {
            final MetadataBundle info = mi.getExtras();
            if (info != null) {
                bmp = info.getBitmap("android.media.metadata.ALBUM_ART");
                if (bmp == null) {
                    bmp = info.getBitmap("android.media.metadata.ART");
                }
            }
            if (bmp == null) {
                bmp = loadedImage;
                if (bmp == null) {
                    final String uri = mi.getImageKey();
                    // Empty keys and keys starting with "#" are never passed to requestBitmap.
                    if (!TextUtils.isEmpty(uri) && !uri.startsWith("#")) {
                        bmp = ImageCache.getInstance().requestBitmap(uri);
                    }
                }
            }
        }
        albumArt = bmp;
    }

    /**
     * Works only when the current item's info is currentMedia; it needs a station uuid and extras
     * on that info.
     */
    private void fetchStationMetadata() {
        final MediaItem item = getCurrentItem();
        if (item.getInfo() == currentMedia) {
            final String id = MediaInfoManager.getStationUuid(item);
            final MetadataBundle md = currentMedia.getExtras();
            if (!TextUtils.isEmpty(id) && md != null) {
                final String url = md.getString("aicore.station.metadata.URL");
                final String title = MediaInfoManager.encodeStationMetadata(md);
                // The playlist entry is rewritten only when both the station URL and the encoded
                // title are present and at least one differs from the item, so unchanged metadata
                // causes no playlist write.
                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(title) && (
                        !url.equals(item.getUri().toString()) ||
                                !title.equals(item.getTitle()))) {
                    final PlaylistStore pl = getPlaylistSnapshotA();
                    pl.updateEntry(item, Uri.parse(url), title, false);
                }
            }
        }
    }


    /**
     * Returns an empty playlist store that new items can be appended to; any started playback is
     * paused first while saving its position.
     */
    public PlaylistStore getPlaylistSnapshot() {
        if (player.getPlaybackState() != AudioPlayer.PlaybackState.Stopped) {
            player.pauseInternal(true);
        }
        // isMuted reports the shuffle flag, which selects the list view to check; an empty current
        // playlist is reused as it is.
        if (currentPlaylist.store.getList(isMuted()).isEmpty()) {
            return currentPlaylist.store;
        } else {
            // The non-empty playlist is saved and pushed onto previousStack, so stepBack or
            // findPlaylist can return to it later.
            savePlaylist();
            previousStack.push(currentPlaylist);
            currentPlaylist = new Playlist("default");
            player.setPlaylist(currentPlaylist.store);
            // Keeps both stacks within the history size from settings and tells queue listeners.
            trimHistory();
        }
        return currentPlaylist.store;
    }

    /**
     * Returns the mode last given to scheduleStop (0 command, 1 transient loss, 2 loss, 3 noisy),
     * or 0 after any stop, pause or play reset it.
     */
    public int getPauseReason() {
        return stopDelayMode;
    }

    public void setInputLatency(final int lag) {
        // The lag is scaled by ten for the analyzer, but the raw value is stored. initPlayer
        // applies the same scale to the stored value.
        analyzer.setLagTime(lag * 10);
        settings.setAnalyzerLag(lag);
    }

    public int getBufferOffset() {
        return player.getBufferOffset();
    }

    /**
     * Plays without an external source, so with no attached source it starts the foreground
     * playback service.
     */
    public boolean playAfterFocus() {
        return requestPlayback(null);
    }

    public void setIcyListener(final IcyListener listener) {
        icyListener = listener;
    }

    public int getVolumeOffset() {
        return player.getVolumeOffset();
    }

    /**
     * Checks the queue, gets focus, clears every pending pause state and then starts playback by
     * one of three routes; returns false without changing state when the queue is empty or focus
     * is refused.
     */
    public boolean requestPlayback(MediaSource externalSource) {
        if (player.getPlaylistSize() == 0) {
            AppManager.showToastText(appContext.getText(StringIds.playlistEmpty), 0);
            return false;
        }
        // With no AudioManager the focus request is skipped and playback goes on.
        if (audioManager != null) {
            final int focusResult;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusResult = audioManager.requestAudioFocus(focusRequest);
            } else {
                focusResult = audioManager.requestAudioFocus(focusListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                AppManager.showToastText("Failed to Play! Failed to " +
                        "receive audio focus!", 0);
                return false;
            }
        }
        // restore the ducked volume
        if (savedVolume >= 0) {
            player.setVolume(savedVolume);
            savedVolume = -1;
        }
        // remove the pending stop
        handler.removeCallbacks(delayedStop);
        // Clearing the pause reason here keeps a later focus gain from resuming playback a second
        // time.
        stopDelayMode = 0;
        focusDucked = false;
        stoppedByUser = false;
        // An attached source uses the internal player; otherwise an attached external source is
        // asked to play; otherwise the foreground service is started.
        if (currentSource != null) {
            player.start();
        } else if (externalSource != null && externalSource.isAttached()) {
            externalSource.requestPlay();
        } else {
            startForegroundPlayback();
        }
        App.getInstance().refreshPlaybackState();
        return true;
    }

    /**
     * Same as {@link #playAfterFocus()} except with delay.
     */
    public void playAfterDelay() {
        // Waits 100 ms on the handler before calling playAfterFocus.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        playAfterFocus();
                    }
                }, 100);
    }

    public MediaItem getCurrentItem() {
        return player.getCurrentItem();
    }


    /**
     * The value is passed unchanged to the player as a seek position in milliseconds.
     */
    public void seekToPosition(long latency) {
        player.setSeekPositionMs(latency);
    }

    public Bitmap getBitmap() {
        return albumArt;
    }

    public MediaInfoManager.MediaInfo getCurrentMediaInfo() {
        return currentMedia;
    }

    /** Loads the current item's media info when no track change has set it yet. */
    public void refreshMediaInfo() {
        final MediaItem item = getCurrentItem();
        // Only fills currentMedia when it is still null, using obtainHandle(false); an already set
        // handle is kept.
        if (currentMedia == null && item != null) {
            currentMedia = (MediaInfoManager.MediaInfo) item.obtainHandle(false);
        }
    }

    /**
     * Like requestPlayback but without the queue check or focus request: it restores ducked
     * volume, cancels the pending stop and starts the internal player.
     */
    protected void resetPlayback() {
        if (savedVolume >= 0) {
            player.setVolume(savedVolume);
            savedVolume = -1;
        }
        // remove the pending stop
        handler.removeCallbacks(delayedStop);
        stopDelayMode = 0;
        player.start();
    }

    /**
     * Applies the mode to the player and stores its numeric value in the settings.
     */
    public void setRepeatMode(RepeatMode mode) {
        player.setRepeatMode(mode);
        settings.setRepeatMode(mode.value);
    }

    public Bitmap getActiveStationImage() {
        String imageUrl;
        final MediaItem item = getCurrentItem();
        // Source type -1 picks the station image name, anything else (or no item) the track image
        // name; only the image cache's stored bitmap is returned.
        if (item != null && item.getSourceType() == -1) {
            imageUrl = "#ActiveStationImage"; // radio, internet
        } else {
            imageUrl = "#ActiveTrackImage"; // tracks
        }
        return ImageCache.getInstance().getCachedBitmap(imageUrl);
    }

    public boolean isPlayingNow() {
        return player.isStarted();
    }

    /**
     * Turns shuffle on or off and stores it; turning it on first reshuffles when settings ask for
     * a refresh on shuffle.
     */
    public void setMuted(boolean isOn) {
        if (isOn && settings.isRefreshOnShuffle()) {
            reshuffle();
        }
        player.setShuffle(isOn);
        settings.setShuffle(isOn);
    }

    public Bitmap getShellImage() {
        String imageUrl;
        final MediaItem item = getCurrentItem();
        if (item != null && item.getSourceType() == -1) {
            imageUrl = "#ShellStationImage"; // radio, internet
        } else {
            imageUrl = "#ShellTrackImage"; // tracks
        }
        return ImageCache.getInstance().getCachedBitmap(imageUrl);
    }

    public PlaybackState getPlaybackState() {
        return player.getPlaybackState();
    }

    public int getCurrentIndex() {
        return player.getCurrentIndex();
    }

    public long getPositionMs() {
        return player.getPositionOrDefault();
    }

    public void setSwitchEnabled(boolean value) {
        player.setSleepTimerFired(value);
    }

    public void setDelay(long duration) {
        player.setSleepTimerMs(duration);
    }

    /**
     * Returns "" when there is no current item, otherwise its URI as a string.
     */
    public String getCurrentId() {
        final MediaItem item = player.getCurrentItem();
        return item == null ? "" : item.getUri().toString();
    }

    /**
     * Sets the volume offset and stores it in the settings.
     */
    public void setAvOffset(int volume) {
        // The player gets ten times the stored value, e.g. 5 is stored as 5 and applied as 50;
        // initPlayer applies the same scale.
        player.setVolumeOffset(volume * 10);
        settings.setVolumeOffset(volume);
    }

    /**
     * Detaches the player, the capture and the active options from the analyzer, then stops it and
     * empties its chunk pool; needs initPlayer to have created the analyzer.
     */
    public void stopAnalyzer() {
        // detach the analyzer from all producers
        player.setMediaSourceFactory(null);
        if (captureSession != null) {
            captureSession.setChunkPool(null);
        }
        if (activeAnalyzerTask != null) {
            activeAnalyzerTask.setAnalyzerSource(null);
            activeAnalyzerTask = null;
        }
        analyzer.stop();
        analyzer.getChunkPool().clear();
    }

    /**
     * The volume is stored in the settings only when the device volume is fixed, matching what
     * initPlayer restores.
     */
    public void setVolume(float volume) {
        player.setVolume(volume);
        final AudioManager mgr = audioManager;
        if (mgr.isVolumeFixed()) {
            settings.setVolume(volume);
        }
    }

    /**
     * Action -1 skips back, 1 skips forward, any other value toggles pause and play; the work is
     * posted to run on the handler's thread.
     */
    public void navigate(final int action) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (action) {
                    case -1:
                        skipToPrevious();
                        break;
                    case 1:
                        skipToNext();
                        break;
                    default:
                        if (isPlayingNow()) {
                            pause();
                        } else {
                            playAfterFocus();
                        }
                        break;
                }
            }
        });
    }

    /**
     * True when either the release is below Android 12 or the store does not keep the foreground
     * on pause, and playback is not paused by a transient loss that auto-resume would undo. E.g.
     * mode 1 with auto-resume on gives false.
     */
    public boolean canRequestFocus() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                !AppManager.instance.getAppStore().keepForegroundOnPause()
        ) && (stopDelayMode != 1
                || !settings.isAutoResumeEnabled());
    }

    public int getOutputLatency() {
        return settings.getBufferOffset();
    }

    public void handleSearchIntent(Intent intent) {
        final String focus = intent.getStringExtra(MediaStore.EXTRA_MEDIA_FOCUS);
        final String query = intent.getStringExtra(SearchManager.QUERY);
        final String title = intent.getStringExtra(MediaStore.EXTRA_MEDIA_TITLE);
        final String album = intent.getStringExtra(MediaStore.EXTRA_MEDIA_ALBUM);
        final String artist = intent.getStringExtra(MediaStore.EXTRA_MEDIA_ARTIST);
        final String genre = intent.getStringExtra(MediaStore.EXTRA_MEDIA_GENRE);
        final String playlist = intent.getStringExtra(MediaStore.EXTRA_MEDIA_PLAYLIST);
    }

    /**
     * Returns the player's shuffle flag, not an audio mute state.
     */
    public boolean isMuted() {
        return player.isShuffleFlag();
    }

    public int getInputLatency() {
        return settings.getAnalyzerLag();
    }

    //region MediaPlayerApi
    public void handleViewIntent(final Intent intent) {
        openUri(intent.getData());
    }


    /**
     * Going back while playing more than 3 s into a track longer than 3 s restarts it, e.g.
     * position 5000 seeks to 0; at 2000 it moves to the previous item.
     */
    public void skipTrack(int direction) {
        stoppedByUser = false;
        if (direction == -1 &&
                player.getPlaybackState() == PlaybackState.Playing &&
                player.getPositionOrDefault() > 3000 && player.getDuration() > 3000) {
            // restart the current track
            player.setSeekPositionMs(0);
        } else {
            player.seekRelative(direction);
        }
    }

    /**
     * Switches the player to the history playlist whose timestamp equals position; returns null
     * when history is empty or nothing matches, and otherwise the new current store.
     */
    public PlaylistStore findPlaylist(long position, boolean rePlay) {
        if (previousStack.isEmpty() && nextStack.isEmpty()) {
            return null;
        }
        int direction = findPlaylistOffset(position);
        if (direction == 0) {
            return null;
        }
        PlaybackState state = player.getPlaybackState();
        if (state != PlaybackState.Stopped) {
            // With rePlay the player is marked to keep playing before the internal pause that
            // saves the position.
            if (rePlay) {
                player.markKeepPlaying();
            }
            player.pauseInternal(true);
        }
        savePlaylist();
        // store current playlist and restore the target playlist
        if (direction < 0) {
            // A negative offset moves back that many steps, e.g. -2 pushes the current playlist
            // onto nextStack and pops previousStack twice.
            for (int i = 0; i > direction; i--) { // backward
                nextStack.push(currentPlaylist);
                currentPlaylist = (Playlist) previousStack.pop();
            }
        } else {
            for (int i = 0; i < direction; i++) { // forward
                previousStack.push(currentPlaylist);
                currentPlaylist = (Playlist) nextStack.pop();
            }
        }
        // set restored values
        player.setPlaylist(currentPlaylist.store);
        // Restores the saved index and seek position of the newly current playlist.
        player.setItemIndexWithShuffle(currentPlaylist.getIndex(), false);
        player.setSeekPositionMs(currentPlaylist.getPosition());
        trimHistory();

        // Playback is restarted only with rePlay and when it was not stopped; a previously paused
        // player is paused again after the restart.
        if (rePlay && state != PlaybackState.Stopped) {
            player.start();
            player.resetKeepPlaying();
            // if was paused, pause again
            if (state == PlaybackState.Paused) {
                player.pause();
            }
        }
        return currentPlaylist.store;
    }

    /**
     * Ignores a null URI; otherwise loads the file or playlist into a fresh playlist snapshot and
     * starts playback.
     */
    public void openUri(Uri uri) {
        if (null == uri) return;

        String path = null;
        try {
            path = MediaHelper.getPathFromUri(App.getInstance(), uri);
        } catch (Exception err) {
            err.printStackTrace();
        }
        List list = null;
        // When no file path can be resolved the URI's string form is used as the path.
        if (null == path) path = uri.toString();
        list = PlaylistParser.readPlaylistItems(path);
        PlaylistStore sip = getPlaylistSnapshot();
        // A null result from the playlist parser means the path is treated as one media item.
        if (null == list) {
            sip.getList(isMuted()).appendEntry(new MediaItem(path));
        } else {
            sip.getList(isMuted()).addAll(list);
        }
        // This timestamp is what findPlaylistOffset matches when returning to this playlist later.
        sip.setTimestamp(SystemClock.elapsedRealtime());
        playAfterFocus();
    }

    public void setCurrentIndex(int index) {
        stoppedByUser = false;
        // Clears the user-stop flag and lets the player change the item with its internal method.
        player.setItemIndexInternal(index);
    }

    //endregion

    public int findPlaylistOffset(final long timetag) {
        // Searches previousStack from top down counting -1, -2, …, then nextStack from top down
        // counting 1, 2, …; e.g. a match at index 1 of a 3-entry previousStack returns -2. Returns
        // 0 when nothing matches.
        int direction = 0;
        if (previousStack.isEmpty() && nextStack.isEmpty()) {
            return 0;
        }
        // go from last to first
        for (int j = previousStack.size() - 1; j >= 0; j--) {
            direction--;
            if (((Playlist) previousStack.elementAt(j)).store.getTimestamp() == timetag) {
                return direction;
            }
        }
        direction = 0;
        for (int j = nextStack.size() - 1; j >= 0; j--) {
            direction++;
            if (((Playlist) nextStack.elementAt(j)).store.getTimestamp() == timetag) {
                return direction;
            }
        }
        return 0;
    }

    public StartRequest getCaptureSource() {
        return projectionRequest;
    }

    public void setProjectionRequest(StartRequest request) {
        projectionRequest = request;
    }

    public void skipToNext() {
        stoppedByUser = false;
        player.seekRelative(1);
    }

    /**
     * Returns the store the player holds now, without pausing or creating a new playlist.
     */
    public PlaylistStore getPlaylistSnapshotA() {
        return player.getPlaylistRef();
    }

    /**
     * Moves one playlist forward in history, keeping play or pause state; returns false when there
     * is nothing forward.
     */
    public boolean stepForward() {
        if (nextStack.isEmpty()) {
            return false;
        }
        final PlaybackState state = player.getPlaybackState();
        if (state != PlaybackState.Stopped) {
            player.markKeepPlaying();
            player.pauseInternal(true);
        }
        // The current index and position are saved before the playlist is pushed, so stepping back
        // restores the same spot.
        savePlaylist();
        previousStack.push(currentPlaylist);
        currentPlaylist = (Playlist) nextStack.pop();
        // set restored values
        player.setPlaylist(currentPlaylist.store);
        player.setItemIndexWithShuffle(currentPlaylist.getIndex(), false);
        player.setSeekPositionMs(currentPlaylist.getPosition());
        trimHistory();
        // A player that was playing or paused is restarted on the new playlist and paused again if
        // it had been paused.
        if (state != PlaybackState.Stopped) {
            player.start();
            player.resetKeepPlaying();
            // if was paused, pause again
            if (state == PlaybackState.Paused) {
                player.pause();
            }
        }
        return true;
    }

    public int getPlaybackOrderIndex(boolean fromDisplayPov) {
        return player.indexOfCurrent(fromDisplayPov);
    }

    public int getPreviousCount() {
        return previousStack.size();
    }

    public void skipToPrevious() {
        stoppedByUser = false;
        player.seekRelative(-1);
    }

    /**
     * Separate lazy lock named "MediaPlayerManager" used by delayedStop and schedulePlaylistSave;
     * returns null when wake locks are disabled or acquiring throws.
     */
    protected PowerManager.WakeLock acquireWakeLock(long timeout) {
        if (App.isWakeLockDisabled()) {
            return null;
        }
        if (playWakeLock == null) {
            playWakeLock = App.newWakeLock("MediaPlayerManager");
        }
        if (playWakeLock != null && timeout > 0) {
            try {
                playWakeLock.acquire(timeout);
            } catch (Exception err) {
                return null;
            }
        }
        return playWakeLock;
    }


    public int getNextCount() {
        return nextStack.size();
    }

    /**
     * Mirror of stepForward: pushes the current playlist onto nextStack and restores the top of
     * previousStack; returns false when there is no history back.
     */
    public boolean stepBack() {
        if (previousStack.isEmpty()) {
            return false;
        }
        final PlaybackState state = player.getPlaybackState();
        if (state != PlaybackState.Stopped) {
            player.markKeepPlaying();
            player.pauseInternal(true);
        }
        savePlaylist();
        nextStack.push(currentPlaylist);
        currentPlaylist = (Playlist) previousStack.pop();
        // set restored values
        player.setPlaylist(currentPlaylist.store);
        player.setItemIndexWithShuffle(currentPlaylist.getIndex(), false);
        player.setSeekPositionMs(currentPlaylist.getPosition());
        trimHistory();
        if (state != PlaybackState.Stopped) {
            player.start();
            player.resetKeepPlaying();
            // if was paused, pause again
            if (state == PlaybackState.Paused) {
                player.pause();
            }
        }
        return true;
    }

    /**
     * Created on first use with the application context and reused afterwards.
     */
    public MediaNotificationManager getSessionHelper() {
        if (notificationManager == null) {
            notificationManager = new MediaNotificationManager(appContext);
        }
        return notificationManager;
    }

    public int getQueueSize() {
        return player.getPlaylistSize();
    }

    // Audio capture Methods //
    public boolean startCapture() {
        // Returns false when a capture already exists; otherwise starts capture and tells playback
        // listeners.
        if (captureSession != null) {
            return false;
        }
        captureSession = new AudioCapture();
        // Projection capture needs API 29 or up, the setting turned on and a stored projection
        // request; a failure is only printed, and capture goes on without a projection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (settings.isProjectionCaptureEnabled()) {
                final MediaProjectionManager mpm = (MediaProjectionManager) appContext
                        .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                if (null != mpm && projectionRequest != null) {
                    try {
                        captureSession.setProjection(
                                mpm.getMediaProjection(
                                        projectionRequest.startId,
                                        projectionRequest.intent));
                        projectionRequest = null;
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
        }
        captureSession.setAudioSource(settings.getAudioSource());
        // 44100 Hz; with a projection two channels are used, otherwise the channel count from
        // settings.
        captureSession.setFormat(new AudioFormatInfo(44100,
                captureSession.getProjection() == null ?
                        settings.getChannelCount() : 2,
                2));
        final int byteCount = captureSession.getFormat().getBufferSize(120);
        captureSession.setChunkBytes(byteCount);
        captureSession.setErrorListener(errorListener);
        // The player stops feeding the analyzer and the capture feeds its chunk pool instead,
        // which is null until initPlayer has run.
        player.setMediaSourceFactory(null);
        captureSession.setChunkPool(getPlayerHistory());
        captureSession.start();
        notifyVolumeListeners(true);
        return true;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isStoppedByUser() {
        return stoppedByUser;
    }

    /**
     * Asks the service class for "StartPlay"; if starting it throws, reports "Playback PF" on API
     * 26 and up or "Playback PD" below, records the exception with Crashlytics and returns false.
     */
    protected boolean startForegroundPlayback() {
        final Intent play = new Intent(appContext,
                App.getInstance().getServiceClass());
        play.setAction("StartPlay");
        try {
            ContextCompat.startForegroundService(appContext, play);
            return true;
        } catch (Exception err) {
            err.printStackTrace();
            final String method = "Playback P" + (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.O ? "F" : "D");
            reportStartError(method, StringIds.playbackStartFailed);
            FirebaseCrashlytics.getInstance().recordException(err);
        }
        return false;
    }

    /**
     * Returns 2 while capturing through a projection, otherwise 0 when shuffle is enabled and 1
     * when it is not.
     */
    public int getSyncMode() {
        if (captureSession != null && captureSession.getProjection() != null) {
            return 2;
        }
        return isShuffleEnabled() ? 0 : 1;
    }

    public void releaseSession() {
        sessionId = UUID.randomUUID().toString();
    }

    public MediaSource getCurrentSource() {
        return currentSource;
    }

    /**
     * One-time setup; later calls return at once because settings is already set.
     */
    public void initPlayer() {
        if (settings != null) {
            return;
        }
        final AppManager appManager = AppManager.instance;
        settings = appManager.getPreferences();
        final AppStore prefs = appManager.getAppStore();
        // The store listener reconfigures the analyzer to the banner size whenever the app store
        // refreshes.
        prefs.addRefreshListener(storeListener);

        // Reacts only when the info that became ready is the current media, compared by reference.
        MediaInfoManager.getInstance().addListener(new MediaInfoManager.MetadataListener() {
            @Override
            public void onInfoReady(MediaInfoManager.MediaInfo mi) {
                if (mi == currentMedia) {
                    onTrackEnded();
                }
            }
        });
        // Reacts only to an image whose key equals the current media's image key.
        ImageCache.getInstance().addListener(new ImageCache.ImageListener() {
            @Override
            public void onImageLoaded(String uri, Bitmap bitmap) {
                if (currentMedia != null &&
                        uri.equals(currentMedia.getImageKey())) {
                    onAlbumArtLoaded(bitmap);
                }
            }
        });
        // The focus request needs the player's audio attributes and is built before any playback
        // request can use it.
        initFocusRequest();
        analyzerOf.setUseControlPanel(settings.useControlPanel());
        player.setPlaylist(currentPlaylist.store);
        final AudioManager m = audioManager;
        if (m.isVolumeFixed()) {
            player.setVolume(settings.getVolume());
        }
        player.setSpeedIndex(settings.getSpeedIndex());
        player.setShuffleEnabled(settings.isShuffleEnabled());
        // Stored offsets are scaled by ten for the player, e.g. a stored 3 becomes 30, the same
        // scale used by setOutputLatency and setAvOffset.
        int leadTime = settings.getBufferOffset();
        player.setBufferOffset(leadTime * 10);
        leadTime = settings.getVolumeOffset();
        player.setVolumeOffset(leadTime * 10);
        player.setShuffle(settings.isShuffle());
        player.setRepeatMode(RepeatMode.fromValue(
                settings.getRepeatMode()));
        // restore player state
        currentPlaylist.restoreState();
        player.setItemIndexWithShuffle(currentPlaylist.getIndex(), false);
        player.setSeekPositionMs(currentPlaylist.getPosition());
        // The analyzer's lead time starts from the player's buffer latency and is later updated by
        // progressListener; its lag uses the same ten-fold scale.
        analyzer = new AnalyzerController(
                prefs.getBannerHeight(),
                prefs.getBannerWidth(), 1);
        analyzer.setLeadTime(player.getBufferLatency());
        analyzer.setLagTime(settings.getAnalyzerLag() * 10);
        analyzer.setListener(analyzerListener);
        player.setUpdateListener(progressListener);
    }

    /**
     * Adding a listener that is already registered does nothing.
     */
    public void addTrackListener(TrackListener listener) {
        if (trackListeners.contains(listener)) {
            return;
        }
        trackListeners.add(listener);
    }

    /**
     * Stops playback, records whether the user asked for it and cancels any pending delayed stop.
     */
    public void stop(boolean byUser) {
        stoppedByUser = byUser;
        player.stopPlayback();
        handler.removeCallbacks(delayedStop);
        stopDelayMode = 0;
    }

    public void onAdOverlayShown() {
        focusDucked = true;
    }

    public void addLateTrackListener(TrackListener listener) {
        if (lateTrackListeners.contains(listener)) {
            return;
        }
        lateTrackListeners.add(listener);
    }

    /**
     * Pauses the player right away, passing savePos on, and cancels the pending delayed stop with
     * its reason.
     */
    public void pausePlayback(boolean savePos) {
        player.pauseInternal(savePos);
        handler.removeCallbacks(delayedStop);
        stopDelayMode = 0;
    }

    /**
     * Calls sourceListeners, then playerListeners, then lateSourceListeners; the int passed on is
     * the track position from onTrackUpdated.
     */
    protected void notifyTrackListeners(AudioPlayer.Track t, int errorCode) {
        for (Object listener : sourceListeners) {
            ((SourceListener) listener).onSourceUpdate(t, errorCode);
        }
        for (Object listener : playerListeners) {
            ((AudioPlayer.PlayerListener) listener).onTrackUpdated(t, errorCode);
        }
        for (Object listener : lateSourceListeners) {
            ((SourceListener) listener).onSourceUpdate(t, errorCode);
        }
    }

    public void addSourceListener(SourceListener listener) {
        if (sourceListeners.contains(listener)) {
            return;
        }
        sourceListeners.add(listener);
    }

    public boolean isSwitchEnabled() {
        return player.isSleepTimerFired();
    }

    /**
     * Calls trackListeners, then playerListeners, then lateTrackListeners with the item and
     * position of the change.
     */
    protected void notifyItemChanged(MediaItem mi, int errorCode) {
        for (Object listener : trackListeners) {
            ((TrackListener) listener).onTrackChanged(mi, errorCode);
        }
        for (Object listener : playerListeners) {
            ((AudioPlayer.PlayerListener) listener).onTrackChanged(mi, errorCode);
        }
        for (Object listener : lateTrackListeners) {
            ((TrackListener) listener).onTrackChanged(mi, errorCode);
        }
    }

    public void addPlayerListener(AudioPlayer.PlayerListener listener) {
        if (playerListeners.contains(listener)) {
            return;
        }
        playerListeners.add(listener);
    }

    /**
     * Always marks a user stop, but pauses and cancels the delayed stop only while the player is
     * active.
     */
    public void stopPlaybackNow() {
        stoppedByUser = true;
        if (player.isActive()) {
            player.pauseInternal(true);
            handler.removeCallbacks(delayedStop);
            stopDelayMode = 0;
        }
    }

    /**
     * Forwards a level to trackListeners, playerListeners and lateTrackListeners; besides the
     * player's levels, this class sends 1 when metadata is ready and 2 when art has loaded.
     */
    protected void notifyErrorListeners(int err) {
        for (Object listener : trackListeners) {
            ((TrackListener) listener).onVolumeChanged(err);
        }
        for (Object listener : playerListeners) {
            ((AudioPlayer.PlayerListener) listener).onLevelChanged(err);
        }
        for (Object listener : lateTrackListeners) {
            ((TrackListener) listener).onVolumeChanged(err);
        }
    }

    /**
     * VolumeListener objects are kept in bufferListeners and get onBufferChanged calls from
     * notifyBufferListeners.
     */
    public void addVolumeListener(VolumeListener listener) {
        if (bufferListeners.contains(listener)) {
            return;
        }
        bufferListeners.add(listener);
    }

    /**
     * Tears down capture and notifies playback listeners; does nothing when no capture exists.
     */
    public void releaseStream() {
        if (captureSession == null) {
            return;
        }
        captureSession.setErrorListener(null);
        if (captureSession.isRunning()) {
            captureSession.stop();
        }
        captureSession.setChunkPool(null);
        captureSession = null;
        // While an analyzer task is active, the player takes over feeding the analyzer once
        // capture is gone.
        if (hasStream()) {
            player.setMediaSourceFactory(getPlayerHistory());
        }
        notifyVolumeListeners(false);
    }

    protected void notifyFailure(final MediaItem mi, String err) {
        for (Object listener : errorHooks) {
            throw new NullPointerException();
        }
        for (Object listener : playerListeners) {
            ((AudioPlayer.PlayerListener) listener).onTrackFailed(mi, err);
        }
        for (Object listener : lateErrorHooks) {
            throw new NullPointerException();
        }
    }

    public void addLateBufferListener(VolumeListener listener) {
        if (lateBufferListeners.contains(listener)) {
            return;
        }
        lateBufferListeners.add(listener);
    }

    public long getDelay() {
        return player.getSleepTimerMs();
    }

    /**
     * Calls bufferListeners, then playerListeners, then lateBufferListeners with the buffer
     * position.
     */
    protected void notifyBufferListeners(int position) {
        for (Object listener : bufferListeners) {
            ((VolumeListener) listener).onBufferChanged(position);
        }
        for (Object listener : playerListeners) {
            ((AudioPlayer.PlayerListener) listener).onBufferChanged(position);
        }
        for (Object listener : lateBufferListeners) {
            ((VolumeListener) listener).onBufferChanged(position);
        }
    }

    public void addPlaybackListener(PlaybackListener listener) {
        if (volumeListeners.contains(listener)) {
            return;
        }
        volumeListeners.add(listener);
    }

    /**
     * Cycles the repeat mode value 0, 1, 2 and back to 0, and stores it through setRepeatMode.
     */
    public void handleKeyR() {
        int v = player.getRepeatMode().value + 1;
        if (v > 2) v = 0;
        setRepeatMode(RepeatMode.fromValue(v));
    }

    /**
     * Logs the failure origin; with kill it marks the fullscreen as skipped and, on the handler,
     * shows the message when err is non-zero and terminates the app.
     */
    public void reportServiceError(final String origin,
                                             final int err,
                                             final boolean kill) {
        final Bundle bundle = new Bundle();
        bundle.putString("Reason", origin);
        final AppManager appManager = AppManager.instance;
        appManager.getAnalytics().logEvent("startForeground_Exception", bundle);
        if (kill) {
            appManager.getAppStore().setFullscreenSkipped(true);
            if (err != 0) {
                handler.post(() -> {
                    AppManager.showToastRes(err, 0);
                    App.getInstance().terminate();
                });
            } else {
                handler.post(() ->
                        App.getInstance().terminate());
            }
        } else if (err != 0) {
            handler.post(() -> AppManager.showToastRes(err, 0));
        }
    }

    /**
     * Tells PlaybackListener objects whether capture is now running.
     */
    protected void notifyVolumeListeners(boolean isPlaying) {
        for (final Object listener : volumeListeners) {
            ((PlaybackListener) listener).onPlayingChanged(isPlaying);
        }
    }

    public void addActiveListener(ActiveListener listener) {
        if (activeListeners.contains(listener))
            return;
        activeListeners.add(listener);
    }

    /**
     * Toggles shuffle through setMuted, so the reshuffle setting applies here too.
     */
    public void handleKeyS() {
        setMuted(!player.isShuffleFlag());
    }

    /**
     * Calls activeListeners, then playerListeners, then lateActiveListeners with the playing flag.
     */
    protected void notifyPlaylistListeners(boolean isActivated) {
        for (Object listener : activeListeners) {
            ((ActiveListener) listener).onActiveChanged(isActivated);
        }
        for (Object listener : playerListeners) {
            ((AudioPlayer.PlayerListener) listener).onPlayingChanged(isActivated);
        }
        for (Object listener : lateActiveListeners) {
            ((ActiveListener) listener).onActiveChanged(isActivated);
        }
    }

    public void addLateActiveListener(ActiveListener listener) {
        if (lateActiveListeners.contains(listener)) {
            return;
        }
        lateActiveListeners.add(listener);
    }

    /**
     * Calls stateListeners, then playerListeners, then lateStateListeners with the new playback
     * state.
     */
    protected void notifyStateListeners(PlaybackState state) {
        for (Object listener : stateListeners) {
            ((StateListener) listener).onStateChanged(state);
        }
        for (Object listener : playerListeners) {
            ((AudioPlayer.PlayerListener) listener).onStateChanged(state);
        }
        for (Object listener : lateStateListeners) {
            ((StateListener) listener).onStateChanged(state);
        }
    }

    public void addStateListener(StateListener listener) {
        if (stateListeners.contains(listener)) {
            return;
        }
        stateListeners.add(listener);
    }

    public void removeTrackListener(TrackListener listener) {
        trackListeners.remove(listener);

    }

    @Override
    protected void finalize() throws Throwable {
        // stop possible runnables
        handler.removeCallbacks(delayedStop);
        super.finalize();
    }

    public boolean isIcySupported() {
        final AudioPlayer.Track t = getCurrentTrack();
        // ICY metadata is offered only for a current track that is a network stream.
        return t != null && t.isNetworkStream();
    }

    public void addLateStateListener(StateListener listener) {
        if (lateStateListeners.contains(listener)) {
            return;
        }
        lateStateListeners.add(listener);
    }

    public void removeLateTrackListener(TrackListener listener) {
        lateTrackListeners.remove(listener);

    }

    public boolean isIdle() {
        // Idle means no attached source and an inactive internal player.
        return currentSource == null && !player.isActive();
    }

    /**
     * Unlike the other add methods, this does not check for duplicates.
     */
    public void addQueueListener(QueueListener listener) {
        queueListeners.add(listener);
    }

    public void removeSourceListener(SourceListener listener) {
        sourceListeners.remove(listener);
    }

    public boolean hasActiveStream() {
        return captureSession != null;
    }

    public RepeatMode getRepeatMode() {
        return player.getRepeatMode();
    }

    public void removePlayerListener(AudioPlayer.PlayerListener listener) {
        playerListeners.remove(listener);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void removeVolumeListener(VolumeListener listener) {
        bufferListeners.remove(listener);
    }

    public boolean isStreamingNow() {
        return player.isActive();
    }

    public void reportStartError(final String origin, final int err) {
        // Logs the failure origin to analytics and posts a toast when a message resource is given;
        // unlike reportServiceError it never terminates the app.
        final Bundle bundle = new Bundle();
        bundle.putString("Reason", origin);
        AppManager.instance.getAnalytics().logEvent("startService_Exception", bundle);
        if (err != 0) {
            handler.post(() -> AppManager.showToastRes(err, 0));
        }
    }

    public void removeLateBufferListener(VolumeListener listener) {
        lateBufferListeners.remove(listener);
    }

    public boolean hasStream() {
        // True between startAnalyzer and stopAnalyzer.
        return activeAnalyzerTask != null;
    }

    public void clearStoppedFlag() {
        stoppedByUser = false;
    }

    public void removeQueueListener(QueueListener listener) {
        queueListeners.remove(listener);
    }

    public void removePlaybackListener(PlaybackListener listener) {
        volumeListeners.remove(listener);
    }

    public void onAdOverlayHidden() {
        focusDucked = false;
    }

    public void removeActiveListener(ActiveListener listener) {
        activeListeners.remove(listener);
    }

    public void reshuffle() {
        // With a non-empty queue, asks the player's store to refresh the current item.
        if (player.getPlaylistSize() > 0) {
            player.getPlaylistRef().refreshItem(getCurrentItem());
        }
    }

    public AudioPlayer.Track getCurrentTrack() {
        return player.getCurrentTrack();
    }

    public void removeLateActiveListener(ActiveListener listener) {
        lateActiveListeners.remove(listener);
    }

    public void onSourceStopped(MediaSource source) {
        // Ignores sources other than the attached one; a non-stopped player is paused with its
        // position saved before detaching.
        if (currentSource != source)
            return;
        PlaybackState state = getPlaybackState();
        if (state != PlaybackState.Stopped) {
            pausePlayback(true);
        }
        attachSource(null);
    }

    public void onNoOp(MediaSource source) {

    }

    protected void showIcyMessage(String msg) {
        // null means the server gave no ICY headers and "" means no StreamTitle; a non-empty title
        // goes to icyListener when one is set, otherwise every case ends in a toast.
        if (msg == null) {
            msg = "Icy Meta Data is not supported by server.";
        } else if (msg.isEmpty()) {
            msg = "Icy Meta Data is not broadcast.";
        } else if (icyListener != null) {
            icyListener.onIcyMessage(msg);
            return;
        }
        AppManager.showToastTextOpt(msg, 0, true);
    }

    /**
     * For a network stream, reuses one reader, points it at the current stream URI and starts a
     * background fetch.
     */
    public void requestIcyTitle() {
        final AudioPlayer.Track t = getCurrentTrack();
        if (t != null && t.isNetworkStream()) {
            if (titleReader == null) {
                titleReader = new StreamTitleReader(t.getStreamUri());
            } else {
                titleReader.setStreamUri(t.getStreamUri());
            }
            titleReader.start();
        }
    }

    public void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public long getDurationMs() {
        return player.getDuration();
    }

    public void scheduleIdleStop() {
        // Does nothing without a capture; otherwise replaces any pending release with a new one.
        if (!hasActiveStream()) {
            return;
        }
        // start delayed release of the capture
        cancelIdleStop();
        stopTask = new Runnable() {
            @Override
            public void run() {
                releaseStream();
            }
        };
        // The setting is in seconds, e.g. 30 gives a 30000 ms delay before releaseStream runs.
        long time = settings.getIdleStopDelay() * 1000L;
        handler.postDelayed(stopTask, time);
    }

    public void removeLateStateListener(StateListener listener) {
        lateStateListeners.remove(listener);
    }

    public long getBufferLength() {
        // Returns the furthest position the player allows a seek to reach, which forwardBy also
        // uses as its limit.
        return player.getSeekLimit();
    }

    public void detachSource(MediaSource source) {
        // Same handling as onSourceStopped: only the attached source counts, and a non-stopped
        // player is paused with its position saved.
        if (currentSource != source)
            return;
        PlaybackState state = getPlaybackState();
        if (state != PlaybackState.Stopped) {
            pausePlayback(true);
        }
        attachSource(null);
    }

    public void rewind() {
        // Moves back one second, stopping at the start.
        rewindBy(1000);
    }

    public void jumpToStart() {
        player.setSeekPositionMs(0);
    }

    /** Seeks to the end of the current track, so that the next one follows. */
    public void jumpToEnd() {
        if (isSeekable()) {
            // Only local tracks with a known duration are seekable; network streams are left
            // untouched.
            player.setSeekPositionMs(player.getDuration());
        }
    }

    public boolean isSeekable() {
        final AudioPlayer.Track t = getCurrentTrack();
        return t != null && !t.isNetworkStream() && player.getDuration() > 0;
    }

    public ChunkPool getPlayerHistory() {
        // Null until initPlayer has created the analyzer.
        return analyzer == null ? null : analyzer.getChunkPool();
    }

    public void onSourceStarted(MediaSource source, boolean forceResume) {
        // Attaches the source and, with forceResume, restarts the internal player without asking
        // for focus.
        attachSource(source);
        if (forceResume) {
            resetPlayback();
        }
    }

    public void rewindBy(int offset) {
        // Clamps at the start, e.g. position 600 minus 1000 gives 0.
        long position = player.getPositionOrDefault();
        position -= offset;
        if (position < 0) {
            position = 0;
        }
        player.setSeekPositionMs(position);
    }

    public void fastForward() {
        forwardBy(1000);
    }

    public int getSpeedIndex() {
        return player.getSpeedIndex();
    }

    /**
     * Feeds the analyzer from the capture or the player and hands it to the given options.
     *
     * @param task Options that receive the analyzer.
     */
    public void startAnalyzer(AnalyzerOptions task) {
        // Whichever producer exists feeds the analyzer: the capture when it is running, otherwise
        // the player. Needs initPlayer to have created the analyzer.
        if (captureSession != null) {
            captureSession.setChunkPool(analyzer.getChunkPool());
        } else {
            player.setMediaSourceFactory(analyzer.getChunkPool());
        }
        analyzer.start();
        task.setAnalyzerSource(analyzer);
        activeAnalyzerTask = task;
    }

    public void forwardBy(int offset) {
        // E.g. position 59500 plus 1000 with a seek limit of 60000 seeks to 60000.
        long seekTime = player.getPositionOrDefault();
        long aggregate = seekTime + offset;
        long max = player.getSeekLimit();
        // The forward seek is clamped to the furthest position a seek may reach.
        if (aggregate > max) {
            aggregate = max;
        }
        player.setSeekPositionMs(aggregate);
    }

    public void release() {
        player.stopAll();
    }

    public AudioEffectsManager getAudioEffects() {
        return analyzerOf;
    }

    protected void onPlaybackPaused() {
        // Pausing drops the noisy receiver but keeps audio focus.
        setNoisyReceiverRegistered(false);
    }

    /**
     * Stopping drops the noisy receiver and gives up audio focus with the call matching the API
     * used to request it.
     */
    protected void onPlaybackStopped() {
        setNoisyReceiverRegistered(false);
        final AudioManager mgr = audioManager;
        if (mgr != null) {
            if (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.O) {
                mgr.abandonAudioFocusRequest(focusRequest);
            } else {
                mgr.abandonAudioFocus(focusListener);
            }
        }
    }

    public void setNoisyReceiverRegistered(final boolean reg) {
        if (reg != receiverRegistered) {
            if (reg) {
                // From API 33 a runtime receiver must say whether it is exported;
                // RECEIVER_NOT_EXPORTED is given here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    appContext.registerReceiver(noisyReceiver,
                            noisyFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    appContext.registerReceiver(noisyReceiver,
                            noisyFilter);
                }
            } else {
                appContext.unregisterReceiver(noisyReceiver);
            }
            // Updated only after a successful register or unregister call.
            receiverRegistered = reg;
        }
    }

    public int getAvOffset() {
        return settings.getVolumeOffset();
    }

    public AudioManager getAudioManager() {
        return audioManager;
    }

    protected void onPlaybackStarted() {
        // Registered when playback starts, so unplugging headphones can pause it.
        setNoisyReceiverRegistered(true);
    }

    public void setSpeedIndex(int index) {
        // Applies the speed index to the player and stores it in the settings.
        player.setSpeedIndex(index);
        settings.setSpeedIndex(index);
    }

    public float getVolume() {
        return player.getVolume();
    }

    public boolean isShuffleEnabled() {
        return player.isShuffle();
    }

    /**
     * Trims each stack separately to the history size from settings and notifies queue listeners
     * every time, even when nothing was removed.
     */
    protected void trimHistory() {
        int count = settings.getHistorySize();
        trimStack(previousStack, count);
        trimStack(nextStack, count);
        for (Object listener : queueListeners) {
            ((QueueListener) listener).onQueueChanged();
        }
    }

    public void setPositionListener(AudioPlayer.PositionListener listener) {
        player.setPositionListener(listener);
    }

    public void cancelIdleStop() {
        if (stopTask != null) {
            handler.removeCallbacks(stopTask);
            stopTask = null;
        }
    }

    /**
     * Does nothing in this class; attachSource calls it after each change of source.
     */
    protected void onStreamReset() {

    }

    public void setItemIndexInternal(int index) {
        // Uses the player's plain setItemIndex, unlike setCurrentIndex, and leaves the user-stop
        // flag as it is.
        player.setItemIndex(index);
    }

    public void savePlaylist() {
        // Passes the player's index and position to the current playlist, which writes its files
        // only when something changed.
        currentPlaylist.update(player.indexIn(false), player.getPositionOrDefault());
    }

    public void pause() {
        // Mode 0 pauses now and posts a full pause after 10 minutes (5 for source type -1).
        scheduleStop(0);
    }

    public void setShuffleEnabled(boolean isOn) {
        player.setShuffleEnabled(isOn);
        settings.setShuffleEnabled(isOn);
    }

    public void schedulePlaylistSave() {
        // Runs on the handler's thread under a 5-second wake lock, so the save can finish before
        // the device sleeps.
        handler.post(new Runnable() {
            @Override
            public void run() {
                final PowerManager.WakeLock wl = acquireWakeLock(5000);
                savePlaylist();
                MediaHelper.releaseWakeLock(wl);
            }
        });
    }

    public void scheduleStop(int mode) {
        // Does nothing unless the player is started; otherwise it pauses at once and replaces any
        // earlier pending stop.
        if (!player.isStarted()) {
            return;
        }
        player.pause();
        // place the stop timer
        stopDelayMode = mode;
        handler.removeCallbacks(delayedStop);
        long playPos;
        // Mode 1 waits 20 minutes with auto-resume on and 10 without, mode 2 waits 30 seconds and
        // every other mode 10 minutes; source type -1 halves all but mode 2, e.g. mode 1 with
        // auto-resume gives 10 minutes for a radio.
        switch (stopDelayMode) {
            default:
                playPos = adjustPosition(TimeUnit.MINUTES.toMillis(10));
                handler.postDelayed(delayedStop, playPos);
                break;
            case 1:    // pause due to transient focus loss
                playPos = adjustPosition(TimeUnit.MINUTES.toMillis(
                        settings.isAutoResumeEnabled() ? 20 : 10));
                handler.postDelayed(delayedStop, playPos);
                break;
            case 2:    // pause due to focus loss
                handler.postDelayed(delayedStop, TimeUnit.SECONDS.toMillis(30));
                break;
        }
    }

    public void setOutputLatency(int offset) {
        // Stored as given and applied to the player times ten, e.g. 4 becomes 40.
        player.setBufferOffset(offset * 10);
        settings.setBufferOffset(offset);
    }

    public interface PlaybackListener {
        /**
         * Notified when audio capture starts or stops.
         */
        void onPlayingChanged(boolean isPlaying);
    }

    public interface TrackListener {
        void onVolumeChanged(int errorCode);

        void onTrackChanged(MediaItem note, int errorCode);
    }

    public interface SourceListener {
        void onSourceUpdate(AudioPlayer.Track track, int position);
    }

    public interface StateListener {
        /**
         * For notifying clients of playback state changes.
         *
         * @param state The state of playback
         */
        void onStateChanged(PlaybackState state);
    }

    public interface ActiveListener {
        void onActiveChanged(boolean active);
    }

    public interface VolumeListener {
        void onBufferChanged(int position);
    }

    public interface IcyListener {
        void onIcyMessage(String msg);
    }

    public interface QueueListener {
        void onQueueChanged();
    }

    /**
     * Holds the result code and data intent that startCapture passes to getMediaProjection.
     */
    public static class StartRequest {
        public final int startId;
        public final Intent intent;

        public StartRequest(int startId, Intent intent) {
            this.startId = startId;
            this.intent = intent;
        }
    }

    /**
     * Fetches ICY headers on a background thread and posts the stream title to the handler, which
     * shows it via showIcyMessage.
     */
    private class StreamTitleReader {
        private Uri streamUri;
        private Thread readerThread = null;
        private final Runnable readerTask = new Runnable() {

            private void postTitle(final String summary) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showIcyMessage(summary);
                    }
                });
            }

            @Override
            public void run() {
                String title = null;
                final Map response = IcyMetadata.fetchIcyHeaders(streamUri);
                if (response != null) {
                    // A null response leaves title null ("not supported"); a response without
                    // StreamTitle gives "" ("not broadcast").
                    title = (String) response.get("StreamTitle");
                    title = title == null ? "" : title;
                }
                postTitle(title);
                // Cleared when the fetch ends so start can launch another one.
                readerThread = null; // so ready to re-activate
            }
        };

        StreamTitleReader(Uri remoteSource) {
            streamUri = remoteSource;
        }

        public void start() {
            // A call made while a fetch is still running is ignored, not queued.
            if (readerThread != null) {
                return;
            }
            readerThread = new Thread(readerTask);
            readerThread.start();
        }

        public void setStreamUri(Uri streamUri) {
            this.streamUri = streamUri;
        }
    }

    /**
     * A playlist file with its saved index and position.
     */
    private class Playlist {
        /**
         * List file "<name>.pl" in cacheDir; loaded by restoreState and written by update when
         * modified.
         */
        public final PlaylistStore store;
        /**
         * State file "<name>.ps" holding an int index followed by a long position, 12 bytes in
         * all.
         */
        private final String stateFilePath;
        private int index;
        private long position;

        public Playlist(String name) {
            store = new PlaylistStore(cacheDir.getAbsolutePath()
                    + File.separator
                    + name + ".pl");
            stateFilePath = cacheDir.getAbsolutePath()
                    + File.separator
                    + name + ".ps";
        }

        /**
         * Writes index and then position; restoreState must read them in this same order. Errors
         * are printed and reported as false.
         */
        private boolean saveState() {
            try (final DataOutputStream fos =
                         new DataOutputStream(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                                 Files.newOutputStream(Paths.get(stateFilePath)) :
                                 new FileOutputStream(stateFilePath))) {
                // save current index and position to stateFilePath
                fos.writeInt(index);
                fos.writeLong(position);
            } catch (Exception error) {
                error.printStackTrace();
                return false;
            }
            return true;
        }

        /**
         * Rewrites the state file when the list is modified or index or position changed; the list
         * file itself is saved only when modified.
         */
        public void update(int i, long pos) {
            // save state and playlist if changed
            if (store.isModified() || index != i || position != pos) {
                index = i;
                position = pos;
                saveState();
            }
            if (store.isModified()) {
                store.save();
            }
        }

        public int getIndex() {
            return index;
        }

        public long getPosition() {
            return position;
        }

        public boolean restoreState() {
            // The list is loaded before the state file is checked, so a missing state file still
            // restores the items with index and position left as they were.
            store.load();
            File file = new File(stateFilePath);

            if (!file.exists()) {
                return false;
            }
            try (final DataInputStream fis = new DataInputStream(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                            Files.newInputStream(file.toPath()) :
                            new FileInputStream(file))) {
                index = fis.readInt();
                position = fis.readLong();
            } catch (Exception error) {
                error.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * Lazy wake lock behind acquireWakeLock, separate from the one the player's wakeLockProvider
     * holds.
     */
    private PowerManager.WakeLock playWakeLock;

    /**
     * Re-sizes the analyzer to the store's banner height and width on each refresh.
     */
    private final AppStore.RefreshListener storeListener = new AppStore.RefreshListener() {
        @Override
        public void onRefresh() {
            final AppStore ap = AppManager.instance.getAppStore();
            analyzer.configure(ap.getBannerHeight(),
                    ap.getBannerWidth(), 1);
        }
    };
    /**
     * On a stall, toasts an overrun message and logs the analyzer's smoothing and band count, e.g.
     * "4 X 64".
     */
    private final AnalyzerController.Listener analyzerListener = new AnalyzerController.Listener() {
        @Override
        public void onStalled() {
            AppManager.showToastRes(StringIds.analyzerOverrun, 0);
            final Bundle bundle = new Bundle();
            bundle.putString("resolution", String.format("%1$s X %2$s",
                    analyzer.getSmoothing(), analyzer.getBandCount()));
            AppManager.instance.getAnalytics().logEvent("Analyzer_Overrun", bundle);
        }
    };
    /**
     * Keeps the analyzer's lead time equal to the offset the player reports with each progress
     * update.
     */
    private final AudioPlayer.ProgressListener progressListener = new AudioPlayer.ProgressListener() {

        @Override
        public void onProgress(int msOffset) {
            analyzer.setLeadTime(msOffset);
        }
    };

    /**
     * A capture error releases the capture and shows the message when one is given.
     */
    private final AudioCapture.ErrorListener errorListener = new AudioCapture.ErrorListener() {


        @Override
        public void onError(String text) {
            releaseStream();
            if (text != null) {
                AppManager.showToastText(text, 0);
            }
        }
    };

}
