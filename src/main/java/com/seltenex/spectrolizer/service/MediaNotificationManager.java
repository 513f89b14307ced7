/*
 * Builds the app's media playback notification and gives it both to the media3 session service
 * through createNotification and directly to the system under one fixed id. Each
 * updateNotification call refreshes media info from the shared MediaPlayerManager and starts a
 * fresh builder. It draws the current bitmap into one reusable square artwork bitmap and picks
 * transport actions by whether a MediaSession is attached. setMediaController switches between a
 * session-bound MediaStyle and a detached state. While detached, a track listener on the player
 * reposts the notification on track or volume changes. updateProgress reuses the builder field, so
 * it only acts after an updateNotification call.
 */
package com.seltenex.spectrolizer.service;

import app.res.DrawableIds;
import app.res.StringIds;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.audio.MediaItem;

import com.seltenex.spectrolizer.MediaHelper;
import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.ui.MainActivity;

import app.imagecache.MediaInfoManager;

import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaNotification;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaStyleNotificationHelper;

import com.google.common.collect.ImmutableList;

/**
 * Builds and posts the media notification (id 1) from MediaPlayerManager state and the current
 * MediaSession.
 */
public class MediaNotificationManager implements MediaNotification.Provider {

    /**
     * Public PendingIntent that opens MainActivity; it is set as the content intent on every
     * build.
     */
    public final PendingIntent contentIntent;
    private final PendingIntent previousIntent;
    private final PendingIntent stopIntent;
    private final PendingIntent playPauseIntent;
    private final PendingIntent pauseIntent;
    private final PendingIntent nextIntent;
    private final PendingIntent playIntent;
    private final NotificationManagerCompat notificationManager;
    /**
     * The same id is used for notify, cancel and the MediaNotification returned to media3, so each
     * post replaces the previous one.
     */
    private final int notificationId = 1;
    private final MediaPlayerManager audioController;
    private final Context context;
    /**
     * Registered with the player only while detached (see updateCallbackRegistration). Each track
     * or volume change makes sure some style exists and then reposts.
     */
    private final MediaPlayerManager.TrackListener callback = new MediaPlayerManager.TrackListener() {
        @Override
        public void onVolumeChanged(int volume) {
            ensureMediaStyle();
            updateNotification(true);
        }

        @Override
        public void onTrackChanged(MediaItem item, int position) {
            ensureMediaStyle();
            updateNotification(true);
        }
    };
    /**
     * Replaced on every updateNotification and cleared by setMediaController. updateProgress
     * returns early while it is null.
     */
    private NotificationCompat.Builder builder;
    /**
     * Holds the session-bound MediaStyle while a controller is attached. It is null right after
     * detaching, or holds the cached dummy style once ensureMediaStyle has run.
     */
    private NotificationCompat.Style mediaStyle;
    private MediaActions actions;
    private final Bundle extras;
    private final int iconSize;
    private final Rect bounds;
    /**
     * A single square bitmap reused as the large icon. canvas draws into it, and bounds is the
     * fitted target rectangle inside it.
     */
    private final Bitmap artwork;
    private final Canvas canvas;
    /**
     * The last source bitmap drawn, compared by reference so that unchanged artwork is not
     * redrawn.
     */
    private Bitmap largeIcon = null;
    private MediaSession mediaController;
    private boolean showsProgress = false;
    private boolean detached = false;
    /**
     * Keeps the session dropped on detach until takePreviousController hands it out, once.
     */
    private MediaSession previousController;
    private NotificationCompat.Style dummyStyle;

    public MediaNotificationManager(Context context) {

        this.context = context;

        // The player service must already be available from AppManager when this manager is
        // constructed.
        audioController = AppManager.INSTANCE.getPlayerService();
        notificationManager = NotificationManagerCompat.from(context);


        // All transport intents target the media key receiver component with a key code.
        // stopIntent becomes the delete intent while paused.
        ComponentName component = MediaKeyReceiver.getReceiverComponent(context);
        previousIntent = MediaKeyReceiver.buildMediaButtonPendingIntent(context, component, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        playIntent = MediaKeyReceiver.buildMediaButtonPendingIntent(context, component, KeyEvent.KEYCODE_MEDIA_PLAY);
        pauseIntent = MediaKeyReceiver.buildMediaButtonPendingIntent(context, component, KeyEvent.KEYCODE_MEDIA_PAUSE);
        nextIntent = MediaKeyReceiver.buildMediaButtonPendingIntent(context, component, KeyEvent.KEYCODE_MEDIA_NEXT);
        stopIntent = MediaKeyReceiver.buildMediaButtonPendingIntent(context, component, 67);


        // Carries the play key through App; only the single action shown while detached or without
        // a session uses it.
        playPauseIntent = App.getInstance().createMediaKeyIntent(context, KeyEvent.KEYCODE_MEDIA_PLAY);
        // FLAG_IMMUTABLE exists from API 23, so older versions pass no flags.
        contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        extras = new Bundle();
        // Put into the extras of every built notification.
        extras.putBoolean("android.reduced.images", true);
        // Square bitmap sized for the notification's large icon
        Bitmap icon = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        // Scales the 512x512 bitmap to the system large-icon limit. A null result falls back to
        // the full-size bitmap.
        Bitmap smallIcon = NotificationCompat.reduceLargeIconSize(context, icon);
        if (smallIcon == null) {
            smallIcon = icon;
        }
        // A square result is used directly. Otherwise a new square with the shorter side is made,
        // so a 256x192 result gives 192x192 artwork with iconSize 192.
        if (smallIcon.getWidth() == smallIcon.getHeight()) {
            artwork = smallIcon;
            iconSize = artwork.getWidth();
        } else {
            iconSize = Math.min(smallIcon.getWidth(), smallIcon.getHeight());
            artwork = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
        }
        bounds = new Rect(0, 0, iconSize, iconSize);
        canvas = new Canvas(artwork);


    }

    /**
     * Builds once, then caches, a MediaStyle tied to a throwaway session's token, and releases
     * that session right away. Detached notifications keep media styling with compact action 0 and
     * no live session.
     */
    private NotificationCompat.Style createDummyStyle() {
        if (dummyStyle == null) {
            MediaSessionCompat dummySession = new MediaSessionCompat(context, "DummySession");
            androidx.media.app.NotificationCompat.MediaStyle dummyStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            this.dummyStyle = dummyStyle.setMediaSession(dummySession.getSessionToken()).setShowActionsInCompactView(0);
            dummySession.release();
        }
        return dummyStyle;
    }

    /**
     * A null argument falls back to the player's shell image. A redraw happens only when the
     * source reference changes: computeFitRect refits bounds within iconSize, artwork is cleared
     * to transparent, and the source is scaled into bounds.
     */
    private void updateArtwork(Bitmap value) {
        if (value == null) {
            value = audioController.getShellImage();
        }
        if (largeIcon != value) {
            largeIcon = value;
            MediaHelper.computeFitRect(largeIcon.getWidth(), largeIcon.getHeight(), iconSize, bounds);
            artwork.eraseColor(0);
            canvas.drawBitmap(largeIcon, null, bounds, null);
        }

    }

    /**
     * Below API 30 the chronometer base is now minus the playback position, so it counts up from
     * the current position. For example, position 90000 ms at time T sets when to T-90000, which
     * shows 1:30. It posts only when notify is true.
     */
    private void updateProgress(boolean visible, boolean notify) {

        if (builder == null) {
            return;
        }


        if (Build.VERSION.SDK_INT >= 30) {
            // Chronometer and timestamp stay hidden on API 30 and later
            builder.setUsesChronometer(false);
            builder.setShowWhen(false);
        } else {
            builder.setUsesChronometer(visible);
            long time = System.currentTimeMillis();
            if (visible) {
                time = time - audioController.getPositionMs();
            }

            builder.setWhen(time);
            builder.setShowWhen(visible);
            if (notify) {
                try {
                    notificationManager.notify(notificationId, builder.build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Falls back to the cached dummy style only when no style is set, so an attached session style
     * is never replaced.
     */
    private void ensureMediaStyle() {
        if (mediaStyle == null) {
            mediaStyle = createDummyStyle();
        }
    }

    /**
     * No custom commands are handled; every event is declined.
     */
    @Override
    public boolean handleCustomCommand(MediaSession controller, String event, Bundle extras) {
        return false;
    }

    /**
     * The media3 service asks for its notification here; it gets the one this manager builds.
     */
    @Override
    public MediaNotification createNotification(MediaSession session, ImmutableList<CommandButton> customLayout,
                                                MediaNotification.ActionFactory actionFactory, Callback onNotificationChangedCallback) {
        // post is false, so this only builds; customLayout and actionFactory are not used.
        return new MediaNotification(notificationId, updateNotification(false));
    }

    public void cancelNotification() {
        notificationManager.cancel(notificationId);
    }

    /**
     * refreshMediaInfo must run before getCurrentMediaInfo reads the info. The built notification
     * is returned whether or not it was posted, and errors from posting are printed and swallowed.
     */
    public Notification updateNotification(boolean post) {

        audioController.refreshMediaInfo();
        Notification notification = null;
        builder = new NotificationCompat.Builder(context, "Spectrolizer");

        // 1 is NotificationCompat.VISIBILITY_PUBLIC, so full content shows on the lock screen.
        builder.setVisibility(1);
        builder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
        builder.setSilent(true);
        builder.setSmallIcon(DrawableIds.notificationIcon);
        MediaInfoManager.MediaInfo mediaInfo = audioController.getCurrentMediaInfo();
        if (mediaInfo != null) {
            builder.setContentTitle(mediaInfo.getHeading());
            builder.setContentText(mediaInfo.getSubtitle());
            builder.setSubText(mediaInfo.getDescription());
            updateArtwork(audioController.getBitmap());
        } else {

            builder.setContentTitle(context.getString(StringIds.noMediaTitle));
            // With an empty queue the idle text is shown; otherwise a fixed background-running
            // message is shown.
            builder.setContentText(audioController.getQueueSize() == 0 ? context.getText(StringIds.idleText) : "Media Service is running in the background");
            updateArtwork(audioController.getBitmap());
        }
        builder.setLargeIcon(artwork);
        builder.setContentIntent(contentIntent);

        // With no session, or while detached, only the single play action appears, the
        // notification can be dismissed, and progress is off.
        if (detached || mediaController == null) {
            MediaActions actions = getActions();
            builder.addAction(actions.playPauseAction);
            builder.setOngoing(false);
            showsProgress = false;
        } else {
            MediaActions actions = getActions();
            boolean isPlayingNow = audioController.isPlayingNow();
            if (detached) {
                builder.addAction(actions.playAction);
                builder.setOngoing(false);

            } else {
                // Previous, play/pause and next fill indices 0, 1 and 2, which match the compact
                // view set in setMediaController.
                builder.addAction(actions.previousAction);
                if (isPlayingNow) {
                    // playback state 2 is buffering
                    builder.addAction(mediaController.getPlayer().getPlaybackState() == 2 ? actions.pauseIconAction : actions.pauseAction);
                    // Ongoing while playing, so the user cannot swipe it away.
                    builder.setOngoing(true);
                } else {
                    builder.addAction(actions.playAction);
                    builder.setOngoing(false);
                    // While paused, dismissing the notification sends the stop key intent.
                    builder.setDeleteIntent(stopIntent);
                }
                builder.addAction(actions.nextAction);
            }
            // A chronometer appears only when playing and the duration is positive; a duration of
            // 0 gets none.
            showsProgress = isPlayingNow && audioController.getDurationMs() > 0;
            // notify is false because the whole notification is posted below.
            updateProgress(showsProgress, false);

        }
        // This may be null after setMediaController(null) unless ensureMediaStyle ran first.
        builder.setStyle(mediaStyle);
        builder.setExtras(extras);
        notification = builder.build();
        if (post) {
            try {
                notificationManager.notify(notificationId, notification);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return notification;
    }

    /**
     * Built lazily on first use and reused for every later build.
     */
    protected MediaActions getActions() {
        if (actions == null) {
            actions = new MediaActions();
        }
        return actions;
    }

    public boolean isDetached() {
        return detached;
    }

    public MediaSession getMediaController() {
        return mediaController;
    }

    /**
     * Recomputed from live player state instead of showsProgress, using the same API 30 cutoff as
     * updateProgress.
     */
    public boolean isProgressShown() {
        return Build.VERSION.SDK_INT < 30 && audioController.isPlayingNow() && audioController.getDurationMs() > 0L;
    }

    public int getNotificationId() {
        return notificationId;
    }

    /**
     * The listener is added only while detached and removed while attached.
     */
    protected void updateCallbackRegistration() {
        if (detached) {
            audioController.addTrackListener(callback);
        } else {
            audioController.removeTrackListener(callback);
        }
    }

    /**
     * Acts only on a real change, so the listener is never added or removed twice in a row.
     */
    protected void setDetached(boolean detach) {
        if (detached != detach) {
            detached = detach;
            updateCallbackRegistration();
        }
    }

    /**
     * builder is cleared first so that updateProgress cannot touch a stale builder. A non-null
     * session gets a MediaStyle with three compact actions and is marked attached. Null while a
     * session is held marks detached and may post a last notification, then moves the session to
     * previousController and drops the style. Null with no session held only clears the builder.
     */
    public void setMediaController(MediaSession mediaController) {


        builder = null;
        showsProgress = false;

        if (mediaController != null) {
            this.mediaController = mediaController;
            mediaStyle = new MediaStyleNotificationHelper.MediaStyle(mediaController).setShowActionsInCompactView(0, 1, 2);
            setDetached(false);
        } else if (this.mediaController != null) {
            setDetached(true);
            // The final notification is posted unless the user stopped playback and nothing is
            // streaming.
            if (!audioController.isStoppedByUser() || audioController.isStreamingNow()) {
                mediaStyle = new MediaStyleNotificationHelper.MediaStyle(this.mediaController).setShowActionsInCompactView(0);
                updateNotification(true);
            }

            previousController = this.mediaController;
            this.mediaController = null;
            mediaStyle = null;
        }
    }

    /**
     * Returns the stored session and clears it, so each detached session is handed out at most
     * once.
     */
    public MediaSession takePreviousController() {
        MediaSession value = previousController;
        previousController = null;
        return value;
    }

    /**
     * An inner class that reads the outer context and intents. pauseIconAction shares pauseIntent
     * but uses the buffering icon. playPauseAction has the play label but sends playPauseIntent.
     */
    protected class MediaActions {
        public final NotificationCompat.Action previousAction;
        public final NotificationCompat.Action playAction;
        public final NotificationCompat.Action pauseIconAction;
        public final NotificationCompat.Action pauseAction;
        public final NotificationCompat.Action nextAction;
        public final NotificationCompat.Action playPauseAction;

        MediaActions() {
            previousAction = new NotificationCompat.Action.Builder(DrawableIds.previousIcon, context.getString(StringIds.previous), previousIntent).build();
            playAction = new NotificationCompat.Action.Builder(DrawableIds.playIcon, context.getString(StringIds.play), playIntent).build();
            pauseAction = new NotificationCompat.Action.Builder(DrawableIds.pauseIcon, context.getString(StringIds.pause), pauseIntent).build();
            pauseIconAction = new NotificationCompat.Action.Builder(DrawableIds.bufferingPauseIcon, context.getString(StringIds.pause), pauseIntent).build();
            nextAction = new NotificationCompat.Action.Builder(DrawableIds.nextIcon, context.getString(StringIds.next), nextIntent).build();
            playPauseAction = new NotificationCompat.Action.Builder(DrawableIds.playIcon, context.getString(StringIds.play), playPauseIntent).build();
        }
    }


}
