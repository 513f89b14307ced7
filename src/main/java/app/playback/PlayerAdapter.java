package app.playback;

import android.media.MediaMetadata;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Surface;

import app.audio.AudioPlayer;
import app.audio.MediaItem;
import app.imagecache.MediaInfoManager;
import app.imagecache.MetadataBundle;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.MediaHelper;
import com.seltenex.spectrolizer.service.MediaPlayerManager;

import java.util.List;

import n0.A_2;
import n0.G_2;
import n0.M_2;
import n0.N_2;
import n0.O_2;
import n0.Y_2;
import n0.d0_2;
import n0.h0_2;
import n0.l0_2;
import n0.n_2;

import q0.V_2;
import q0.m_2;

/**
 * Exposes the media service as a player to listeners, reading live values from the service and
 * caching only the playback state, the loading and playing flags, the command set and the
 * metadata.
 */
public class PlayerAdapter implements O_2 {
    private final MediaPlayerManager service;

    private final q0.p_2<O_2.d_2> listenerSet;
    private final m_2 handler;
    private final Looper looper;
    private n0.b_2 mediaInfo;
    private O_2.b_2 availableCommands;
    private A_2 playlistMetadata = A_2.i;
    private G_2 mediaMetadata = G_2.K;

    private O_2.b_2 stoppedCommands, bufferingCommands, playingCommands;
    private PowerManager.WakeLock wakeLock;

    private int playbackState = 1;
    private boolean loading = false;
    private boolean playing = false;

    public PlayerAdapter(Looper looper, MediaPlayerManager service) {
        this(looper, q0.e_2.a, service);
    }

    public PlayerAdapter(Looper looper, q0.e_2 clock, MediaPlayerManager service) {
        this.service = service;
        this.looper = looper;
        this.handler = clock.createHandler(looper, null);
        this.listenerSet =
                new q0.p_2<>(
                        looper,
                        clock,
                        (listener, flags) -> dispatchEvents(listener, flags));

        initMediaInfo();
        initAvailableCommands();
        // The first refresh is posted rather than run here, so it happens on the looper thread
        // after construction, once listeners can be added.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshState();
            }
        });
    }

    private void initMediaInfo() {
        mediaInfo = new n0.b_2.e_2()
                .f(1)
                .c(2)
                .a();
    }

    private void initAvailableCommands() {
        O_2.b_2.a_2 builder = new O_2.b_2.a_2();
        builder.a(21);
        builder.a(16);
        builder.a(18);
        builder.a(14);
        builder.a(15);
        builder.a(1);
        builder.a(7);
        builder.a(9);
        builder.a(32);
        // Each set contains the one before it: buffering adds command 3 to the stopped set, and
        // playing adds 5, 4, 11 and 12 to the buffering set.
        stoppedCommands = builder.f();

        builder = new O_2.b_2.a_2();
        builder.b(stoppedCommands);
        builder.a(3);
        bufferingCommands = builder.f();

        builder = new O_2.b_2.a_2();
        builder.b(bufferingCommands);
        builder.a(5);
        builder.a(4);
        builder.a(11);
        builder.a(12);
        playingCommands = builder.f();
        // The player starts with the smallest command set until the first state refresh.
        availableCommands = stoppedCommands;
    }

    private G_2 buildMediaMetadata() {
        final G_2.b_2 builder = new G_2.b_2();
        try {
            final MediaInfoManager.MediaInfo mediaInfo = service.getCurrentMediaInfo();
            if (mediaInfo != null) {
                mediaInfo.fillMetadata(builder);

                final MetadataBundle metadata = mediaInfo.getMetadata();
                // Artwork is set only when the metadata bundle is not empty; embedded bytes take
                // priority over an art URI.
                if (metadata != null && metadata.size() > 0) {
                    byte[] data = metadata.getByteArray("aicore.media.metadata.ART_DATA");
                    if (data != null)
                        builder.R(data, 6);
                    else {
                        String artUri = metadata.getString(MediaMetadata.METADATA_KEY_ART_URI);
                        if (!TextUtils.isEmpty(artUri)) {
                            Uri uri = Uri.parse(artUri);
                            builder.S(uri);
                        } else
                            builder.S(Uri.parse("none:"));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return builder.J();
    }

    /**
     * Holds a 5-second wake lock while the service is queried, so the device is kept awake during
     * the refresh; events are flushed only when applyPlayerState saw a change.
     */
    protected void refreshState() {
        PowerManager.WakeLock wl = acquireWakeLock(5000L);

        refreshPlaylistMetadata();
        if (applyPlayerState(service.getPlaybackState()))
            listenerSet.f();

        MediaHelper.releaseWakeLock(wl);
    }

    protected boolean applyPlayerState(AudioPlayer.PlaybackState pState) {
        int psState;
        O_2.b_2 cp;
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
                // During a transition the playing flag is kept as it was, so a track change does
                // not make listeners see playback stop and restart.
                newPlaying = playing;
                break;
            case Stopped:
                psState = 4;
                cp = stoppedCommands;
                newLoading = false;
                newPlaying = false;
                break;
            // Any state not listed above is reported as buffering, state 2, with loading set.
            default:
                psState = 2;
                cp = bufferingCommands;
                newLoading = true;
                newPlaying = false;
                break;
        }
        // Each change is only queued on the listener set; the caller must flush with
        // listenerSet.f() when this returns true.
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
        // The command sets are compared by reference, which works only because cp is always one of
        // the three prebuilt instances.
        if (availableCommands != cp) {
            availableCommands = cp;
            notifyCommandsChanged();
            notify = true;
        }
        return notify;
    }

    private void dispatchEvents(O_2.d_2 listener, n0.q_2 events) {
        listener.onEvents(this, new O_2.c_2(events));
    }

    /**
     * Always returns the empty constant, unlike f0, which returns the metadata built from the
     * service.
     */
    @Override
    public G_2 S() {
        return G_2.K;
    }

    ////////////////////////////
    // Listeners.
    ///////////////////////////

    public void onMetadataUpdated() {
        notifyMediaMetadataChanged();
        listenerSet.f();
    }

    /**
     * The metadata is rebuilt before notifying, since the lambda in notifyMediaMetadataChanged
     * reads the mediaMetadata field.
     */
    public void onPlaylistRefreshed() {
        refreshMediaMetadata();
        notifyMediaMetadataChanged();
        listenerSet.f();
    }

    public void onMediaItemChanged(MediaItem item, int reason) {
        refreshPlaylistMetadata();
        // A nonzero service reason maps to transition reason 2, and zero maps to 1.
        notifyMediaItemTransition(reason != 0 ? 2 : 1);
        listenerSet.f();
    }

    public void onSourceLoaded(MediaItem mediaItem, String uri) {
    }

    public void onPositionReset() {
        notifyPositionDiscontinuity(1);
        listenerSet.f();
    }

    /**
     * Mode 1 reports only shuffle, mode 2 only repeat, and any other value reports both.
     */
    public void updateRepeatMode(int mode) {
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
        listenerSet.f();
    }

    public void updatePlayWhenReady(boolean playing) {
        notifyPlayWhenReadyChanged(playing);
        listenerSet.f();
    }

    public void onPlayerStateChanged(AudioPlayer.PlaybackState pState) {
        if (applyPlayerState(pState))
            listenerSet.f();
    }

    ////////////////////////////
    // notifications
    ///////////////////////////

    protected void notifyPlaybackStateChanged(int state) {
        listenerSet.i(4, l -> l.onPlaybackStateChanged(state));
    }

    protected void notifyPlayWhenReadyChanged(boolean playing) {
        // Pause reason 0 maps to 1, reason 3 to 3, and any other reason to 2; when playing, the
        // value is always 1.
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

        // An effectively final copy is needed because mode is reassigned and cannot be captured by
        // the lambda.
        int value = mode;
        listenerSet.i(5, l -> l.onPlayWhenReadyChanged(playing, value));
    }

    protected void notifyMediaItemTransition(int reason) {
        listenerSet.i(1, l -> l.onMediaItemTransition(playlistMetadata, reason));
    }

    protected void notifyPositionDiscontinuity(int reason) {
        // The old position is unknown, so C.TIME_UNSET-style sentinels are used; only the new
        // position carries the service position in milliseconds.
        final O_2.e_2 oldPosition = new O_2.e_2(null, 0, playlistMetadata, null, -1, -9223372036854775807L, -9223372036854775807L, -1, -1);
        final O_2.e_2 newPosition = new O_2.e_2(null, 0, playlistMetadata, null, -1, service.getPositionMs(), -9223372036854775807L, -1, -1);
        listenerSet.i(11, l -> l.onPositionDiscontinuity(oldPosition, newPosition, reason));
    }

    protected void notifyRepeatModeChanged(int mode) {
        listenerSet.i(8, l -> l.onRepeatModeChanged(mode));
    }

    protected void notifyShuffleModeChanged(boolean enabled) {
        listenerSet.i(9, l -> l.onShuffleModeEnabledChanged(enabled));
    }

    protected void notifyLoadingChanged(boolean isLoading) {
        listenerSet.i(3, l -> l.onIsLoadingChanged(isLoading));
    }

    protected void notifyMediaMetadataChanged() {
        listenerSet.i(14, l -> l.onMediaMetadataChanged(mediaMetadata));
    }

    protected void notifyCommandsChanged() {
        listenerSet.i(13, l -> l.onAvailableCommandsChanged(availableCommands));
    }

    protected void notifyPlayingChanged(boolean playing) {
        listenerSet.i(7, l -> l.onIsPlayingChanged(playing));
    }

    /**
     * Returns null when wake locks are disabled or acquiring fails, and the same lock object is
     * reused across calls. Releasing it is left to the caller, and the timeout bounds how long it
     * can be held.
     */
    protected PowerManager.WakeLock acquireWakeLock(long timeout) {
        if (App.isWakeLockDisabled()) {
            return null;
        }

        if (wakeLock == null)
            wakeLock = App.createWakeLock("Media3SessionPlayer");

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
    public void P(List<A_2> list, int i, long l) {

    }

    @Override
    public void c(N_2 parameters) {

    }

    @Override
    public void b(float v) {

    }

    @Override
    public void l(int i) {

    }

    @Override
    public void j(int i) {

    }

    @Override
    public void X(List<A_2> list) {

    }

    @Override
    public void R(int i, List<A_2> list) {

    }

    @Override
    public void L(int i, int j) {

    }

    @Override
    public float I() {
        return 1.0F;
    }

    @Override
    public n_2 K() {
        return n_2.e;
    }

    @Override
    public int getBufferedPercentage() {
        long bufferedPosition = getBufferedPosition();
        long duration = getDuration();
        // An unknown buffered position or duration gives 0, and a zero duration gives 100. For
        // example, 30000 ms buffered of 120000 ms gives 25, clamped to the range 0 to 100. As
        // written, the buffered position is always unknown.
        return bufferedPosition == -9223372036854775807L || duration == -9223372036854775807L
                ? 0
                : duration == 0
                ? 100
                : V_2.t(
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
    public Y_2 getCurrentTimeline() {
        return Y_2.a;
    }

    @Override
    public long getDuration() {
        long duration = service.getDurationMs();
        // A zero or negative duration from the service is reported as unknown.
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
        return service.isPlayingNow();
    }

    @Override
    public long getCurrentPosition() {
        return service.getPositionMs();
    }

    @Override
    public n0.b_2 J() {
        return mediaInfo;
    }

    @Override
    public int T() {
        return -1;
    }

    @Override
    public void seekTo(long positionMs) {
        service.seekToPosition(positionMs);
    }

    @Override
    public boolean u() {
        return true;
    }

    @Override
    public p0.d_2 v() {
        return p0.d_2.c;
    }

    @Override
    public void prepare() {
    }

    @Override
    public G_2 f0() {
        return mediaMetadata;
    }

    /**
     * Seeks to the start only when the media has a known positive duration.
     */
    @Override
    public void seekToDefaultPosition() {
        if (service.getDurationMs() > 0)
            service.seekToPosition(0);
    }

    @Override
    public void o(int i, int j) {

    }

    @Override
    public long a0() {
        return -9223372036854775807L;
    }

    @Override
    public void b0(n0.b_2 audioAttributes, boolean b) {

    }

    @Override
    public boolean m0() {
        return false;
    }

    @Override
    public void e(boolean b, int i) {

    }

    @Override
    public N_2 getPlaybackParameters() {
        return N_2.d;
    }

    public void release() {
        listenerSet.j();
    }

    @Override
    public final void O(O_2.d_2 listener) {
        listenerSet.c(q0.a_2.f(listener));
    }

    /**
     * Removing a listener must happen on the looper thread; adding one does not check the thread.
     */
    @Override
    public final void n(O_2.d_2 listener) {
        checkPlaybackThread();
        listenerSet.k(listener);
    }

    protected final void checkPlaybackThread() {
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
        if (b)
            play();
        else
            pause();
    }

    @Override
    public void N(d0_2 playbackParameters) {
    }

    @Override
    public void seekTo(int whichElement, long positionMs) {
    }

    @Override
    public void seekToDefaultPosition(int b) {
    }

    @Override
    public int C() {
        return 1;
    }

    @Override
    public int y() {
        // Only pause reason 1 is reported as suppression 1; every other reason is reported as 0.
        return service.getPauseReason() != 1 ? 0 : 1;
    }

    @Override
    public void setVolume(float volume) {
    }

    @Override
    public void g() {
    }

    @Override
    public void d0() {
        service.fastForward();
    }

    @Override
    public void e0() {
        service.rewind();
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void s(int i) {

    }

    @Override
    public M_2 q() {
        return null;
    }

    @Override
    public boolean Y() {
        return false;
    }

    @Override
    public void V(int i, int j) {

    }

    @Override
    public void r() {

    }

    @Override
    public h0_2 t() {
        return h0_2.b;
    }

    @Override
    public void f() {
    }

    @Override
    public d0_2 A() {
        return d0_2.C;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void U(A_2 playlist, boolean resetPosition) {
    }

    @Override
    public l0_2 H() {
        return l0_2.e;
    }

    @Override
    public long G() {
        return -1L;
    }

    @Override
    public long D() {
        return -9223372036854775807L;
    }

    @Override
    public long d() {
        return -9223372036854775807L;
    }

    @Override
    public long Q() {
        return 1000L;
    }

    @Override
    public long h0() {
        return 1000L;
    }

    @Override
    public Looper n0() {
        return looper;
    }

    @Override
    public void z() {
        j(1);
    }

    @Override
    public O_2.b_2 E() {
        return availableCommands;
    }

    @Override
    public void k(int i, int j, List<A_2> list) {

    }

    @Override
    public boolean p0() {
        return false;
    }

    @Override
    public int k0() {
        return 1;
    }

    @Override
    public boolean M() {
        return true;
    }

    @Override
    public void Z(G_2 metadata) {
    }

    @Override
    public void i() {
        s(1);
    }

    @Override
    public boolean j0() {
        return true;
    }

    @Override
    public void h(List<A_2> list, boolean b) {
    }

    @Override
    public long F() {
        return 3000L;
    }

    @Override
    public boolean l0(int i) {
        return availableCommands.c(i);
    }

    @Override
    public boolean o0() {
        return true;
    }

    @Override
    public void pause() {
        service.pause();
    }

    @Override
    public void c0(int i) {
        L(i, 1);
    }

    @Override
    public void play() {
        // The wake lock keeps the device awake while the service starts playback.
        PowerManager.WakeLock wl = acquireWakeLock(5000L);
        service.playAfterFocus();
        MediaHelper.releaseWakeLock(wl);
    }

    @Override
    public void g0(A_2 timeline, long position) {
    }

    /**
     * The false argument is passed to setStopped as it stands.
     */
    @Override
    public void stop() {
        service.stop(false);
    }

    @Override
    public void x(int i, A_2 timeline) {

    }

    @Override
    public void setRepeatMode(int repeatMode) {
        service.setRepeatMode(AudioPlayer.RepeatMode.fromValue(repeatMode));
    }

    @Override
    public void W(int i, int j, int k) {

    }

    @Override
    public void w(boolean b) {
        e(b, 1);
    }

    @Override
    public A_2 i0() {
        return this.playlistMetadata;
    }

    @Override
    public void setVideoSurface(Surface surface) {
    }

    @Override
    public void p() {
        PowerManager.WakeLock wl = acquireWakeLock(5000L);
        service.skipToPrevious();
        MediaHelper.releaseWakeLock(wl);
    }

    @Override
    public void setShuffleModeEnabled(boolean shuffleEnabled) {
        service.setShuffleEnabled(shuffleEnabled);
    }

    @Override
    public void B() {
        PowerManager.WakeLock wl = acquireWakeLock(5000L);
        service.skipToNext();
        MediaHelper.releaseWakeLock(wl);
    }

    /**
     * Rebuilds mediaMetadata first, so the playlist item wraps the current metadata.
     */
    void refreshPlaylistMetadata() {
        refreshMediaMetadata();

        A_2.c_2 builder = new A_2.c_2();
        builder.d(mediaMetadata);
        this.playlistMetadata = builder.a();
    }

    void refreshMediaMetadata() {
        this.mediaMetadata = buildMediaMetadata();
    }
}
