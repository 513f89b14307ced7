/*
 * Runs playback as a Media3 library service and keeps the service in or out of the foreground as
 * the app's shared player changes state. onCreate takes the player manager and its notifier from
 * AppManager and builds a MediaLibrarySession around a PlayerAdapter. Player events reach
 * playerEventListener, which forwards them to that adapter and then calls onPaused, onStopped or
 * onPlaying to start or stop the foreground notification and the service. onStartCommand uses the
 * intent action to choose between promoting the service now, retrying through a posted runnable,
 * or re-checking state one second later. All delayed work runs on one Handler and holds a short
 * wake lock; onDestroy cancels that work before it nulls the shared fields.
 */
package com.seltenex.spectrolizer.service;

import app.res.StringIds;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import app.audio.AudioPlayer;
import app.audio.MediaItem;
import app.playback.MediaSource;
import app.playback.PlayerAdapter;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.MediaHelper;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import androidx.media3.common.Player;
import androidx.media3.common.Rating;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaLibraryService.LibraryParams;
import androidx.media3.session.MediaLibraryService.MediaLibrarySession;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;

public class Media3PlaybackLibService extends MediaLibraryService implements MediaSource {

    /**
     * The Player handed to the session, wrapping the player manager; playerEventListener pushes
     * every player event into it. It is created in onCreate and nulled in onDestroy.
     */
    PlayerAdapter sessionListener;
    private MediaNotificationManager notifier;
    private MediaPlayerManager player;
    /**
     * Returned to every controller by onGetSession; null before onCreate finishes and after
     * onDestroy, which stopCheckRunnable checks before it touches the player.
     */
    MediaLibrarySession mediaSession;
    /**
     * Created lazily once and reused for every acquire, each with its own timeout.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * True after any start on API 26+ other than the two background actions, until startForeground
     * succeeds; while true, stopPlaybackService restarts the service with a background action
     * instead of calling stopSelf.
     */
    private boolean startInBackground;
    /**
     * Set only when startForeground succeeds and cleared by stopForegroundService, so it reflects
     * the last promotion attempt rather than the platform's view.
     */
    private boolean isForeground;
    /**
     * The item whose metadata failed; clearCurrentItem acts only if the current track still holds
     * this same object, compared by reference.
     */
    private MediaItem pendingItem;
    private final Handler handler = new Handler();

    /**
     * Every override below returns the Media3 default result unchanged, except
     * onPlaybackResumption, which answers from the live player.
     */
    private final MediaLibrarySession.Callback sessionCallback = new MediaLibrarySession.Callback() {

        @Override
        public ListenableFuture onGetItem(MediaLibrarySession session, MediaSession.ControllerInfo browser, String id) {
            return MediaLibrarySession.Callback.super.onGetItem(session, browser, id);
        }

        @Override
        public ListenableFuture onSubscribe(MediaLibrarySession session, MediaSession.ControllerInfo browser, String id, LibraryParams params) {
            return MediaLibrarySession.Callback.super.onSubscribe(session, browser, id, params);
        }

        @Override
        public ListenableFuture onSearch(MediaLibrarySession session, MediaSession.ControllerInfo browser, String id, LibraryParams params) {
            return MediaLibrarySession.Callback.super.onSearch(session, browser, id, params);
        }

        @Override
        public ListenableFuture onGetLibraryRoot(MediaLibrarySession session, MediaSession.ControllerInfo browser, LibraryParams params) {
            return MediaLibrarySession.Callback.super.onGetLibraryRoot(session, browser, params);
        }

        @Override
        public ListenableFuture onGetChildren(MediaLibrarySession session, MediaSession.ControllerInfo browser, String id, int page, int pageSize, LibraryParams params) {
            return MediaLibrarySession.Callback.super.onGetChildren(session, browser, id, page, pageSize, params);
        }

        @Override
        public ListenableFuture onGetSearchResult(MediaLibrarySession session, MediaSession.ControllerInfo browser, String id, int page, int pageSize, LibraryParams params) {
            return MediaLibrarySession.Callback.super.onGetSearchResult(session, browser, id, page, pageSize, params);
        }

        @Override
        public ListenableFuture onUnsubscribe(MediaLibrarySession session, MediaSession.ControllerInfo browser, String id) {
            return MediaLibrarySession.Callback.super.onUnsubscribe(session, browser, id);
        }

        @Override public MediaSession.ConnectionResult onConnect(MediaSession session, MediaSession.ControllerInfo controller) {
            MediaSession.ConnectionResult result = MediaLibrarySession.Callback.super.onConnect(session, controller);
            return result;
        }

        @Override public void onPostConnect(MediaSession session, MediaSession.ControllerInfo controller) {
            MediaLibrarySession.Callback.super.onPostConnect(session, controller);
        }

        @Override
        public void onPlayerInteractionFinished(MediaSession session, MediaSession.ControllerInfo controller, Player.Commands playerCommands) {
            MediaLibrarySession.Callback.super.onPlayerInteractionFinished(session, controller, playerCommands);
        }

        @Override public boolean onMediaButtonEvent(MediaSession session, MediaSession.ControllerInfo controller, Intent mediaButtonIntent) {
            boolean result = MediaLibrarySession.Callback.super.onMediaButtonEvent(session, controller, mediaButtonIntent);
            return result;
        }

        @Override public void onDisconnected(MediaSession session, MediaSession.ControllerInfo controller) {
            MediaLibrarySession.Callback.super.onDisconnected(session, controller);
        }

        @Override public ListenableFuture onSetMediaItems(
                MediaSession session,
                MediaSession.ControllerInfo controller,
                List mediaItems,
                int startIndex,
                long startPositionMs) {
            ListenableFuture result = MediaLibrarySession.Callback.super.onSetMediaItems(
                    session, controller, mediaItems, startIndex, startPositionMs);

                return result;
        }

        @Override
        public ListenableFuture onSetRating(MediaSession session, MediaSession.ControllerInfo controller, String query, Rating params) {
            ListenableFuture result = MediaLibrarySession.Callback.super.onSetRating(session, controller, query, params);
            return result;
        }

        @Override public ListenableFuture onSetRating(MediaSession session, MediaSession.ControllerInfo controller, Rating params) {
            ListenableFuture result = MediaLibrarySession.Callback.super.onSetRating(session, controller, params);
            return result;
        }

        @Override
        public int onPlayerCommandRequest(MediaSession session, MediaSession.ControllerInfo controller, int currentRatingStyle) {
            int result = MediaLibrarySession.Callback.super.onPlayerCommandRequest(session, controller, currentRatingStyle);
            return result;
        }

        @Override public ListenableFuture onAddMediaItems(
                MediaSession session,
                MediaSession.ControllerInfo controller,
                List mediaItems) {

            ListenableFuture result =
                    MediaLibrarySession.Callback.super.onAddMediaItems(session, controller, mediaItems);

            return result;
        }

        @Override public ListenableFuture onCustomCommand(
                MediaSession session,
                MediaSession.ControllerInfo controller,
                SessionCommand customCommand,
                Bundle args) {

            ListenableFuture result =
                    MediaLibrarySession.Callback.super.onCustomCommand(session, controller, customCommand, args);
             return result;
        }

        // The future is completed at once with the player's current item and position.
        @Override
        public ListenableFuture onPlaybackResumption(MediaSession session, MediaSession.ControllerInfo controller) {
            SettableFuture result = SettableFuture.create();

            completeWithCurrentItem(session, result);

            return result;
        }

        // Resolves the future with the player's current item and position
        private void completeWithCurrentItem(MediaSession session, SettableFuture result) {
            // The list holds one entry, so start index 0 selects it and playback resumes at the
            // player's current position in milliseconds.
            List mediaItems = new ArrayList<>();
            Player player = session.getPlayer();
            mediaItems.add(player.getCurrentMediaItem());
            result.set(
                    new MediaSession.MediaItemsWithStartPosition(mediaItems,
                            0,
                            player.getCurrentPosition()));
        }
    };

    /**
     * The one outstanding retry posted by postDelayedStart, or null when no retry is queued.
     */
    private Runnable pendingStartRunnable = null;
    /**
     * Posted one second after a start that is not a play request; it re-runs updateServiceState so
     * the service leaves or keeps the foreground according to the player's state by then.
     */
    private final Runnable stopCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (mediaSession != null) {
                PowerManager.WakeLock wakeLock = acquireWakeLock(5000);
                updateServiceState();
                MediaHelper.releaseWakeLock(wakeLock);
            }
        }
    };

    /**
     * Registered in onCreate and removed in onDestroy; each handler first updates the session
     * adapter, then adjusts the service.
     */
    private final AudioPlayer.PlayerListener playerEventListener = new AudioPlayer.PlayerListener() {
        @Override
        public void onPlayingChanged(boolean playWhenReady) {
            sessionListener.updatePlayWhenReady(playWhenReady);
        }

        @Override
        public void onLevelChanged(int sourceIndex) {
            sessionListener.onPlaylistRefreshed();
        }

        @Override
        public void onStateChanged(AudioPlayer.PlaybackState state) {

            sessionListener.onPlayerStateChanged(state);
            // Transition leaves the foreground state untouched, and any state other than Paused,
            // Stopped or Transition is treated as playing.
            switch (state) {
                case Paused:
                    onPaused();
                    break;
                case Stopped:
                    onStopped();
                    break;
                case Transition: break;
                default:
                    onPlaying();
                    break;
            }
        }

        @Override
        public void onTrackChanged(MediaItem item, int reason) {
            // A new track cancels a pending clear, so a metadata failure on the previous item
            // cannot reset the new one.
            cancelClearItem();
            sessionListener.onMediaItemChanged(item, reason);
        }

        @Override
        public void onTrackUpdated(AudioPlayer.Track track, int reason) {
            // 0: metadata prepared, 2: metadata failed
            if (reason == 0) {
                cancelClearItem();
                sessionListener.onMetadataUpdated();
            } else if (reason == 2) {
                // The reset waits one second; a prepared update in that second calls
                // cancelClearItem and the reset never runs.
                scheduleClearItem(track.getMediaItem());
            }
        }

        @Override
        public void onBufferChanged(int newOption) {
            sessionListener.updateRepeatMode(newOption);
        }

        @Override
        public void onTrackFailed(MediaItem item, String message) {
            sessionListener.onSourceLoaded(item, message);
        }

    };
    /**
     * Runs one second after scheduleClearItem unless cancelled, holding a 5-second wake lock while
     * it resets the position.
     */
    private final Runnable clearItemRunnable = new Runnable() {
        @Override
        public void run() {
            PowerManager.WakeLock wakeLock = acquireWakeLock(5000);
            clearCurrentItem();
            MediaHelper.releaseWakeLock(wakeLock);
        }
    };

    /**
     * Starts this service through ContextCompat.startForegroundService and returns false if that
     * throws. The error tag shows the API level: "Playback SF" on API 26+ and "Playback SD" below.
     */
    public static boolean startPlayService(Context context, String action) {
        Intent intent = new Intent(
                context.getApplicationContext(),
                Media3PlaybackLibService.class);

        // A null action becomes StartPlay, which onStartCommand treats as a play request.
        intent.setAction(action != null? action : "StartPlay");
        try {
            ContextCompat.startForegroundService(context, intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            AppManager.instance.getPlayerService().reportStartError("Playback S"
                    + (Build.VERSION.SDK_INT >= 26? "F" : "D"),
                    StringIds.playbackStartError);
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    /**
     * Uses a plain startService so the StartBackground or StartBackgroundAndStop action reaches
     * onStartCommand, which clears startInBackground without calling startForeground.
     */
    private boolean startBackgroundService(String action) {
        Intent intent = new Intent(
                getApplicationContext(),
                Media3PlaybackLibService.class);

        intent.setAction(action != null? action : "StartBackground");
        try {
            startService(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            player.reportStartError("Playback SB", StringIds.playbackStartError);
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    protected void cancelClearItem() {
        handler.removeCallbacks(clearItemRunnable);
        pendingItem = null;
    }
    /**
     * Retry for a failed startForeground. If the service is already foreground it only
     * re-evaluates state. If a second attempt fails while startInBackground holds, it reports and
     * restarts itself with StartBackground so onStartCommand clears the flag; otherwise it only
     * reports.
     */
    protected void runPendingStart() {
        pendingStartRunnable = null;
        if (isForeground)
            updateServiceState();
        else if (!startForegroundNotification(true)) {

            if (startInBackground) {
                player.reportServiceError("Playback E", StringIds.playbackStartError, true);
                startBackgroundService("StartBackground");
            } else player.reportServiceError("Playback H", StringIds.playbackStartError, false);
        } else updateServiceState();
    }

    /**
     * On API 24+, DETACH keeps the notification visible but no longer bound to the service, and
     * REMOVE dismisses it; older APIs take the boolean form. The notifier is cancelled as well
     * only when removing.
     */
    protected void stopForegroundService(boolean removeNotification) {
        if (Build.VERSION.SDK_INT >= 24)
            stopForeground(removeNotification?
                    STOP_FOREGROUND_REMOVE : STOP_FOREGROUND_DETACH);
        else stopForeground(removeNotification);
        isForeground = false;

        if (removeNotification) notifier.cancelNotification();
    }

    /**
     * Reports under "Playback C" or "Playback H" depending on startInBackground, but schedules no
     * retry.
     */
    protected void ensureForeground() {
        if (!startForegroundNotification(true)) {
            if (startInBackground)
                player.reportServiceError("Playback C", StringIds.playbackStartError, false);
            else player.reportServiceError("Playback H", StringIds.playbackStartError, false);
        }
    }

    /**
     * The notification comes from notifier.updateNotification(false) before promotion; on API 29+
     * the media playback foreground type is declared. Success clears startInBackground, so later
     * stops call stopSelf directly. reportCrash decides whether the exception goes to Crashlytics.
     */
    protected boolean startForegroundNotification(boolean reportCrash ) {
        Notification notification = notifier.updateNotification(false);
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ServiceCompat.startForeground(this,
                        notifier.getNotificationId(),
                        notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else startForeground(notifier.getNotificationId(), notification);
            isForeground = true;
            startInBackground = false;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (reportCrash) FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    /**
     * Returns null when wake locks are disabled or acquire throws; callers pass the result
     * straight to MediaHelper.releaseWakeLock. A timeout of zero or less returns the lock without
     * acquiring it, and a positive timeout, 5000 ms at every call site, lets the lock lapse on its
     * own.
     */
    protected PowerManager.WakeLock acquireWakeLock(long timeout) {
        if (App.isWakeLockDisabled())
            return null;
        if (wakeLock == null)
            wakeLock = App.createWakeLock(
                    "Media3PlaybackLibService");

        if (wakeLock != null && timeout > 0)
            try { wakeLock.acquire(timeout); } catch (Exception e) { return null; }

        return wakeLock;
    }
    /**
     * Resets the session position only when the failed item is still the current track, and
     * refreshes the notification only if it shows progress; pendingItem is cleared in every case.
     */
    protected void clearCurrentItem() {
        AudioPlayer.Track track = player.getCurrentTrack();
        if (track != null && track.getMediaItem() == pendingItem) {

            sessionListener.onPositionReset();
            if (notifier.isProgressShown())
                notifier.updateNotification(true);
        }
        pendingItem = null;
    }

    /**
     * Reposting replaces any earlier clear. For example, two failures 500 ms apart give one clear,
     * one second after the second failure, for the second item.
     */
    protected void scheduleClearItem(MediaItem item) {
        pendingItem = item;
        handler.removeCallbacks(clearItemRunnable);
        handler.postDelayed(clearItemRunnable, 1000);
    }

    public boolean isCurrentService() {
        return player != null && player.getCurrentSource() == this;
    }


    @Override
    public MediaLibrarySession onGetSession(MediaSession.ControllerInfo controller) {
        return mediaSession;
    }

    /**
     * Stays foreground while paused unless the player can request focus; in that case the
     * notification is detached, not removed.
     */
    protected void onPaused() {
        if (player.canRequestFocus()) {
            stopForegroundService(false);
        }
    }

    protected void onStopped() {
        stopForegroundService(false);
        stopPlaybackService();
        if (isCurrentService())
            player.onSourceStopped(this);
    }

    /**
     * If another source is current, a play start is sent through onStartCommand as StartPlay,
     * because a null action defaults to it.
     */
    protected void onPlaying() {
        if (!isCurrentService())
            startPlayback(null);

        if (!isForeground)
            ensureForeground();
    }

    /**
     * Replaces any queued retry and posts with no delay, so it runs after the current message,
     * such as onStartCommand, has returned.
     */
    protected void postDelayedStart() {
        if (pendingStartRunnable != null)
            handler.removeCallbacks(pendingStartRunnable);

        pendingStartRunnable = new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock wakeLock = acquireWakeLock(5000);
                runPendingStart();
                MediaHelper.releaseWakeLock(wakeLock);
            }
        };
        handler.post(pendingStartRunnable);
    }

    public boolean startPlayback(String action) {
        return startPlayService(this, action);
    }

    protected void cancelPendingStart() {
        if (pendingStartRunnable != null) {
            handler.removeCallbacks(pendingStartRunnable);
            pendingStartRunnable = null;
        }
    }
    /**
     * Streaming and Paused with focus available leaves the foreground. Streaming in any other
     * state promotes the service if it is not already foreground. Not streaming stops the service
     * and tells the player if this service is its current source.
     */
    protected void updateServiceState() {
        if (player.isStreamingNow()) {
            if (player.getPlaybackState() == AudioPlayer.PlaybackState.Paused
                    && player.canRequestFocus()) {

                if (isForeground)
                    stopForegroundService(false);
            }

            else if (!isForeground)
                ensureForeground();

        } else {
            stopForegroundService(false);
            stopPlaybackService();
            if (isCurrentService())
                player.onSourceStopped(this);
        }
    }


    @Override
    public boolean isAttached() {
        return player != null;
    }

    /**
     * While startInBackground holds, the service restarts itself with StartBackgroundAndStop so
     * that command clears the flag and calls stopSelf. If that restart fails, it stops directly
     * only when AppManager allows it.
     */
    @Override
    public void stopPlaybackService() {
        if (startInBackground) {
            if (!startBackgroundService("StartBackgroundAndStop")
                    && AppManager.instance.shouldStopFsPendingService())
                stopSelf();
        } else stopSelf();
    }

    @Override
    public boolean requestPlay() {
        return startPlayback("StartPlay");
    }

    @Override
    public void onCreate() {
        // The notifier must be registered through setMediaNotificationProvider before
        // super.onCreate, and the session is built after it.
        PowerManager.WakeLock wakeLock = acquireWakeLock(5000);

        player = AppManager.instance.getPlayerService();
        notifier = player.getSessionHelper();
        setMediaNotificationProvider(notifier);

        super.onCreate();

        sessionListener = new PlayerAdapter(getMainLooper(), player);
        // If the first build throws, the earlier session is released, either the one the notifier
        // holds or else the player's, and the build is retried once with the same id. A second
        // failure is not caught.
        try {
            mediaSession = new MediaLibrarySession.Builder(
                    this, sessionListener, sessionCallback)
                        .setId(player.getSessionId())
                    .build();
        } catch (Exception e) {
            if (App.isDebugBuild())
                e.printStackTrace();
            MediaSession session = notifier.takePreviousController();
            if (session != null) {
                session.release();
            } else player.releaseSession();

            mediaSession = new MediaLibrarySession.Builder(
                    this, sessionListener, sessionCallback)
                    .setId(player.getSessionId())
                    .build();
        }
        mediaSession.setSessionActivity(notifier.contentIntent);

        notifier.setMediaController(mediaSession);

        // The player listener and source attachment come last, so player events only arrive once
        // the session and notifier are wired.
        addSession(mediaSession);
        player.addPlayerListener(playerEventListener);
        player.attachSource(this);
        MediaHelper.releaseWakeLock(wakeLock);
    }

    @Override
    public void onDestroy() {
        PowerManager.WakeLock wakeLock = acquireWakeLock(5000);

        // Pending handler work is cancelled first so no runnable runs against the fields nulled
        // below.
        cancelPendingStart();
        cancelClearItem();
        handler.removeCallbacks(stopCheckRunnable);
        player.detachSource(this);
        player.removePlayerListener(playerEventListener);
        player = null;

        sessionListener.release();
        mediaSession.release();
        notifier.setMediaController(null);

        sessionListener = null;
        mediaSession = null;
        notifier = null;

        super.onDestroy();
        MediaHelper.releaseWakeLock(wakeLock);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        handler.removeCallbacks(stopCheckRunnable);
        // Assumed true on API 26+ until a background action or a successful startForeground clears
        // it.
        startInBackground = Build.VERSION.SDK_INT >= 26;

        boolean startPlay = false;
        if (intent != null) {
            String action = intent.getAction();
            if ("StartPlay".equals(action)) {
                startPlay = true;
            }
            else if ("StartBackground".equals(action)) {
                startInBackground = false;
                updateServiceState();
                return START_NOT_STICKY;
            }
            else if ("StartBackgroundAndStop".equals(action)) {
                startInBackground = false;
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        PowerManager.WakeLock wakeLock = acquireWakeLock(5000);


        // For example, on API 26+ with StartPlay: promotion is tried now; if it fails, an error is
        // reported and postDelayedStart queues a retry, then the player is told a play start
        // happened.
        if (startInBackground) {
            if (!startForegroundNotification(AppManager.instance.shouldRecordAllFsExceptions())) {
                player.reportServiceError("Playback", 0, false);
                postDelayedStart();
            }
        }

        player.onSourceStarted(this, startPlay);
        // Non-play starts, including a null intent after a sticky restart, go to the library's own
        // handling and get a state re-check one second later.
        if (!startPlay) {
            super.onStartCommand(intent, flags, startId);
            handler.postDelayed(stopCheckRunnable, 1000);
        }
        MediaHelper.releaseWakeLock(wakeLock);
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Player player = mediaSession.getPlayer();
        // Stop when not playing, nothing is queued or playback has ended (state 4)
        if (!player.getPlayWhenReady()
                || player.getMediaItemCount() == 0
                || player.getPlaybackState() == 4) {

            stopPlaybackService();
        }
    }

    /**
     * Replaces Media3's notification update without calling super. It updates only while the
     * notifier exists and the user has not stopped playback, unless the player is still streaming.
     */
    @Override
    public void onUpdateNotification(MediaSession session, boolean startInFgService) {
        if (notifier != null &&
        (!player.isStoppedByUser() || player.isStreamingNow())) {

            PowerManager.WakeLock wakeLock = acquireWakeLock(5000);
            notifier.updateNotification(true);
            MediaHelper.releaseWakeLock(wakeLock);
        }
    }


}
