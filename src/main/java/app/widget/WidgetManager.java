/*
 * Keeps every home-screen widget of WidgetProvider in step with the media player service. Entries
 * are built from each widget's size options, kept in a map by widget id, and re-keyed or dropped
 * as the host reports changes. updateConnection then connects to the player while any widget
 * exists and disconnects otherwise. While connected and not suspended, player listeners edit each
 * entry's RemoteViews and call scheduleUpdate, which merges a burst of events into one push to
 * AppWidgetManager 100 ms later. Deferred work runs on one Handler, and most public methods hold a
 * shared wake lock for up to five seconds while they work.
 */
package app.widget;

import app.res.LayoutIds;
import app.res.ViewIds;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.SizeF;
import android.widget.RemoteViews;

import androidx.collection.ArrayMap;

import app.audio.AudioPlayer;
import app.audio.MediaItem;
import app.imagecache.TrackInfo;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.MediaHelper;
import com.seltenex.spectrolizer.service.MediaKeyReceiver;
import com.seltenex.spectrolizer.service.MediaPlayerManager;
import com.seltenex.spectrolizer.ui.MainActivity;
import com.seltenex.spectrolizer.widget.WidgetProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class WidgetManager {
    private final Context context;
    private final int layoutMode = LayoutIds.normal;
    private final String packageName;
    private final ComponentName widgetComponent;
    private final AppWidgetManager appWidgetManager;
    /**
     * Pushes every entry's current views under a short wake lock; it is posted only through
     * scheduleUpdate, so it runs at most once per quiet 100 ms window.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            PowerManager.WakeLock wakeLock = acquireWakeLock(5000);
            pushAllWidgets();
            MediaHelper.releaseWakeLock(wakeLock);
        }
    };
    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * builds this manager; that thread must have one, and every posted runnable runs there.
     */
    private final Handler handler = new Handler();
    // Heights below this use the compact layout
    private final int compactHeight = Build.VERSION.SDK_INT >= 31 ? 86 : 78;
    /**
     * Raw map from Integer widget id to WidgetEntry; int keys are autoboxed on get, put and
     * remove, so lookups match by value.
     */
    private HashMap widgets = null;
    /**
     * Initial scan posted by the constructor; it is nulled when it runs, and addWidgets cancels it
     * if widgets arrive first.
     */
    private Runnable pendingRunnable;
    /**
     * Null while disconnected; every listener and applyPlayerState return early on null, and
     * WidgetEntry methods that read the player need it set.
     */
    private MediaPlayerManager player = null;

    /**
     * Uses the application context rather than a caller's, and defers the first scan of existing
     * widget ids to the handler, so construction itself does no widget work.
     */
    public WidgetManager(AppWidgetManager appWidgetManager) {

        this.context = App.getAppContext();
        this.packageName = this.context.getPackageName();
        this.widgetComponent = new ComponentName(this.context, WidgetProvider.class);

        this.appWidgetManager = appWidgetManager;

        widgets = new HashMap();

        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock wakeLock = acquireWakeLock(5000);
                pendingRunnable = null;
                updateAllWidgets();
                MediaHelper.releaseWakeLock(wakeLock);
            }
        };

        handler.post(pendingRunnable);
    }

    private PendingIntent openAppIntent;
    /**
     * When true, connect skips attaching listeners and applyPlayerState removes them, so widgets
     * stop changing until resumed.
     */
    private boolean suspended = false;

    private PendingIntent createOpenAppIntent() {
        Intent openAppIntent = new Intent(context, MainActivity.class);
        // FLAG_IMMUTABLE exists only from API 23; older releases get no flags.
        int flagImmutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, openAppIntent, flagImmutable);
        return openPendingIntent;
    }

    /**
     * Adds entries for any ids the host already lists for WidgetProvider; with none it does
     * nothing, leaving the player disconnected.
     */
    private void updateAllWidgets() {

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);

        if (appWidgetIds.length > 0) {
            addWidgets(appWidgetIds);
        }
    }

    /**
     * Rebuilds the layouts of a known widget after the host reports new size options and pushes
     * them at once; unknown ids are ignored, so this never creates an entry.
     */
    public void updateWidget(int id, Bundle options) {

        PowerManager.WakeLock wakeLock = acquireWakeLock(5000);

        WidgetEntry widgetEntry = (WidgetEntry) widgets.get(id);
        if (widgetEntry == null) {
            MediaHelper.releaseWakeLock(wakeLock);
            return;
        }

        widgetEntry.applyOptions(options);

        appWidgetManager.updateAppWidget(id, widgetEntry.getViews());

        MediaHelper.releaseWakeLock(wakeLock);
    }


    /**
     * Drops the entries for deleted ids, skipping any not in the map, then lets updateConnection
     * decide whether the player is still needed. A null array only re-checks the connection.
     */
    public void removeWidgets(int[] ids) {

        PowerManager.WakeLock wakeLock = acquireWakeLock(5000);

        if (ids == null) {

            updateConnection();

            MediaHelper.releaseWakeLock(wakeLock);

            return;
        }

        for (int index = 0; index < ids.length; index++) {
            WidgetEntry widgetEntry = (WidgetEntry) widgets.get(ids[index]);
            if (widgetEntry != null) {
                widgets.remove(ids[index]);
            }
        }

        updateConnection();

        MediaHelper.releaseWakeLock(wakeLock);
    }

    /**
     * Re-keys entries after the host restores widgets under new ids. The arrays are paired by
     * position, so newIds must be at least as long as oldIds wherever an old id has an entry. For
     * example, oldIds {5, 7} and newIds {12, 13} with only 5 in the map leave one entry, now keyed
     * 12.
     */
    public void onWidgetIdsChanged(int[] oldIds, int[] newIds) {

        PowerManager.WakeLock wakeLock = acquireWakeLock(5000);

        if (oldIds == null || newIds == null) {

            updateConnection();

            MediaHelper.releaseWakeLock(wakeLock);

            return;
        }

        int index = 0;

        ArrayList<WidgetEntry> mapped = new ArrayList();

        for (int oldId : oldIds) {
            WidgetEntry widgetEntry = (WidgetEntry) widgets.get(oldId);
            if (widgetEntry != null) {
                int newId = newIds[index];
                widgetEntry.setWidgetId(newId);
                widgets.remove(oldId);
                mapped.add(widgetEntry);
            }
            index++;
        }

        // Clearing drops every entry whose id was absent from oldIds, so afterwards the map holds
        // only the re-keyed entries.
        widgets.clear();

        for (WidgetEntry entry : mapped) {
            widgets.put(entry.getWidgetId(), entry);
        }

        updateConnection();

        MediaHelper.releaseWakeLock(wakeLock);
    }

    /**
     * Builds a fresh entry from each id's current options and pushes it immediately; an id already
     * present is replaced.
     */
    public void addWidgets(int[] ids) {

        PowerManager.WakeLock wakeLock = acquireWakeLock(5000);

        if (ids == null) {

            updateConnection();

            MediaHelper.releaseWakeLock(wakeLock);

            return;
        }

        // Must run before entries are built: WidgetEntry's constructor reaches applyClicks, which
        // reads the player and the intents and artwork that connect prepares through initBitmaps.
        if (player == null) {
            connect();
        }

        for (int id : ids) {
            Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(id);
            WidgetEntry widgetEntry = new WidgetEntry(id, appWidgetOptions);
            widgets.put(id, widgetEntry);

            appWidgetManager.updateAppWidget(id, widgetEntry.getViews());
        }

        updateConnection();

        // The widgets have now been handled, so the constructor's initial scan, if still pending,
        // would only repeat this work.
        if (pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }

        MediaHelper.releaseWakeLock(wakeLock);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }


    /**
     * A second call while connected returns at once. Bitmaps and intents are built on the first
     * connect only, because initBitmaps checks artwork. Listeners are attached only when not
     * suspended, leaving applyPlayerState to attach them later.
     */
    protected void connect() {

        if (player != null) {
            return;
        }

        player = AppManager.INSTANCE.getPlayerService();

        initBitmaps();

        if (!suspended) {
            player.addActiveListener(playerStateListener);
            player.addStateListener(trackListener);
            player.addTrackListener(progressListener);
            player.addVolumeListener(volumeListener);
        }
    }

    /**
     * Detaches all four listeners and clears player; the artwork bitmap and intents are kept for a
     * later connect.
     */
    protected void disconnect() {

        if (player == null) {
            return;
        }

        player.removeActiveListener(playerStateListener);
        player.removeStateListener(trackListener);
        player.removeTrackListener(progressListener);
        player.removeVolumeListener(volumeListener);

        player = null;
    }

    /**
     * Created once on first need and reused by every caller.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Returns the shared lock after acquiring it for timeout milliseconds, so it releases itself
     * even if a caller never does. Returns null when wake locks are disabled or acquire throws;
     * with a timeout of 0 or less the lock is returned unacquired. Callers pass the result,
     * possibly null, to MediaHelper.releaseWakeLock.
     */
    protected PowerManager.WakeLock acquireWakeLock(long timeout) {
        if (App.isWakeLockDisabled()) {
            return null;
        }

        if (wakeLock == null) {
            wakeLock = App.newWakeLock("WidgetManager");
        }

        if ((wakeLock != null) && (timeout > 0L)) {
            try {
                wakeLock.acquire(timeout);
            } catch (Exception e) {
                return null;
            }
        }

        return wakeLock;
    }

    /**
     * Each listener below edits the entries' views in place and only schedules the push; returning
     * early on a null player or an empty map avoids touching state after disconnect.
     */
    private final MediaPlayerManager.ActiveListener playerStateListener = new MediaPlayerManager.ActiveListener() {
        @Override
        public void onActiveChanged(boolean active) {
            if (player == null) {
                return;
            }

            Collection<WidgetEntry> list = widgets.values();

            if (list.isEmpty()) {
                return;
            }

            for (WidgetEntry entry : list) {
                entry.setShuffleIcon(active);
            }

            scheduleUpdate();
        }
    };

    private final MediaPlayerManager.StateListener trackListener = new MediaPlayerManager.StateListener() {
        @Override
        public void onStateChanged(AudioPlayer.PlaybackState state) {

            if (player == null) {
                return;
            }

            Collection<WidgetEntry> list = widgets.values();

            if (list.isEmpty()) {
                return;
            }

            for (WidgetEntry entry : list) {
                entry.updateLoadingState(state);
            }

            scheduleUpdate();
        }
    };

    private final MediaPlayerManager.TrackListener progressListener = new MediaPlayerManager.TrackListener() {
        @Override
        public void onTrackChanged(MediaItem mediaItem, int reason) {

            if (player == null) {
                return;
            }

            Collection<WidgetEntry> list = widgets.values();

            if (list.isEmpty()) {
                return;
            }

            TrackInfo info = mediaItem != null ? mediaItem.getInfo() : null;

            // Redrawn before the text loop because, on Android 12 and later, setTrackText also
            // sets the icon field that updateArtwork rebuilds.
            updateArtwork();

            for (WidgetEntry entry : list) {
                entry.setTrackText(info);
            }

            scheduleUpdate();
        }

        @Override
        public void onVolumeChanged(int bufferedLevel) {

            if (player == null) {
                return;
            }

            // Treats this event as a track change for the current item with reason 0, refreshing
            // artwork and text.
            onTrackChanged(player.getCurrentItem(), 0);
        }
    };

    private final MediaPlayerManager.VolumeListener volumeListener = new MediaPlayerManager.VolumeListener() {
        @Override
        public void onBufferChanged(int bufferedLevel) {

            if (player == null) {
                return;
            }

            Collection<WidgetEntry> list = widgets.values();

            if (list.isEmpty()) {
                return;
            }

            // The level picks which controls updatePlayState refreshes: 1 only the shuffle button,
            // 2 only the stop button, anything else both.
            for (WidgetEntry entry : list) {
                entry.updatePlayState(bufferedLevel);
            }

            scheduleUpdate();
        }
    };

    /**
     * Runs its body once per manager, as artwork stays set after the first call. Needs player
     * already set, because the final updateArtwork reads it; connect assigns player before calling
     * this.
     */
    protected void initBitmaps() {
        if (artwork != null) {
            return;
        }

        artwork = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);

        canvas = new Canvas(artwork);

        bounds = new Rect(0, 0, 512, 512);

        paint = new Paint();

        paint.setFilterBitmap(true);

        // Cleared so the updateArtwork call below draws into the new bitmap.
        lastBitmap = null;

        openAppIntent = createOpenAppIntent();

        ComponentName mediaReceiverComponent = MediaKeyReceiver.getReceiverComponent(context);

        // Each control gets its own media-button PendingIntent, told apart only by the code passed
        // here; the click targets are wired in WidgetEntry.applyClicks.
        shuffleIntent = MediaKeyReceiver.buildMediaButtonPendingIntent(context, mediaReceiverComponent, 47);
        previousIntent = MediaKeyReceiver.buildMediaButtonPendingIntent(context, mediaReceiverComponent, 88);
        playPauseIntent = MediaKeyReceiver.buildMediaButtonPendingIntent(context, mediaReceiverComponent, 85);
        nextIntent = MediaKeyReceiver.buildMediaButtonPendingIntent(context, mediaReceiverComponent, 87);
        stopIntent = MediaKeyReceiver.buildMediaButtonPendingIntent(context, mediaReceiverComponent, 46);

        updateArtwork();
    }

    /**
     * Re-attaches or detaches listeners to match the suspended flag. On resume every widget is
     * refreshed immediately, because events may have been missed while suspended. The state
     * listener is handled the same way.
     */
    public void applyPlayerState() {

        if (player == null) {
            return;
        }

        PowerManager.WakeLock wakeLock = acquireWakeLock(5000);

        if (suspended) {
            player.removeActiveListener(playerStateListener);
            player.removeStateListener(trackListener);
            player.removeTrackListener(progressListener);
            player.removeVolumeListener(volumeListener);
        } else {
            player.addActiveListener(playerStateListener);
            player.addStateListener(trackListener);
            player.addTrackListener(progressListener);
            player.addVolumeListener(volumeListener);

            boolean active = player.isPlayingNow();

            MediaItem currentTrack = player.getCurrentItem();

            TrackInfo trackInfo = currentTrack != null ? currentTrack.getInfo() : null;

            updateArtwork();

            Collection<WidgetEntry> list = widgets.values();

            // Unlike the listeners, this pushes each widget right away instead of going through
            // scheduleUpdate, since it is a one-off resync.
            for (WidgetEntry entry : list) {

                entry.setShuffleIcon(active);
                entry.setTrackText(trackInfo);
                entry.updateVolume();
                // Level 0 falls to the default case, refreshing both the shuffle and stop button
                // levels.
                entry.updatePlayState(0);

                appWidgetManager.updateAppWidget(entry.getWidgetId(), entry.getViews());
            }
        }

        MediaHelper.releaseWakeLock(wakeLock);
    }

    /**
     * Does nothing when the flag is unchanged, so repeated calls do not re-add listeners.
     */
    public void setSuspended(boolean suspended) {
        if (this.suspended != suspended) {
            this.suspended = suspended;
            applyPlayerState();
        }
    }

    /**
     * Drawing state for the shared 512×512 artwork bitmap; one copy serves every widget.
     */
    private Rect bounds;
    private Bitmap artwork;
    private Canvas canvas;
    private Paint paint;
    /**
     * Source bitmap last drawn, compared by identity, so a repeated event with the same Bitmap
     * object skips redrawing.
     */
    private Bitmap lastBitmap = null;
    private PendingIntent shuffleIntent;
    private PendingIntent previousIntent;
    private PendingIntent playPauseIntent;
    private PendingIntent nextIntent;
    private PendingIntent stopIntent;
    /**
     * Wraps artwork for Android 12 and later, where setTrackText sets it on the image view; older
     * releases get the bitmap itself in applyClicks.
     */
    private Icon icon;

    /**
     * Draws the player's artwork, or its fallback image when there is none, into the shared
     * bitmap. Needs player to be non-null.
     */
    protected void updateArtwork() {
        Bitmap bitmap = player.getBitmap();

        boolean fallback = bitmap == null;

        if (fallback) {
            bitmap = player.getShellImage();
        }

        if (lastBitmap == bitmap) {
            return;
        }

        lastBitmap = bitmap;

        // Recomputes bounds from the source size and the 512-pixel side, then the source is drawn
        // scaled into that rectangle with bitmap filtering.
        MediaHelper.computeFitRect(lastBitmap.getWidth(), lastBitmap.getHeight(), 512, bounds);

        // Real artwork gets a translucent black backdrop, the fallback image a transparent one
        artwork.eraseColor(fallback ? 0 : 0x3f000000);

        canvas.drawBitmap(lastBitmap, null, bounds, paint);

        // A new Icon is made after each redraw; entries pick it up only on their next
        // setTrackText.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            icon = Icon.createWithBitmap(artwork);
        }
    }

    /**
     * Failures are caught per widget, so one rejected update does not stop the rest.
     */
    protected void pushAllWidgets() {
        Collection<WidgetEntry> list = widgets.values();
        for (WidgetEntry entry : list) {
            try {
                appWidgetManager.updateAppWidget(entry.getWidgetId(), entry.getViews());
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Removing the pending runnable first means events arriving 30 ms and 80 ms apart still yield
     * one push, 100 ms after the last of them.
     */
    protected void scheduleUpdate() {
        handler.removeCallbacks(updateRunnable);
        handler.postDelayed(updateRunnable, 100);
    }

    /**
     * Stays connected while the host lists any WidgetProvider id or the map still holds entries;
     * it disconnects only when both are empty.
     */
    protected void updateConnection() {
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);

        if (appWidgetIds.length > 0 || !widgets.isEmpty()) {
            connect();
        } else {
            disconnect();
        }
    }

    /**
     * One widget instance: views is what gets pushed to the host, while viewList holds every
     * concrete layout behind it, so each setter updates all size variants alike.
     */
    private class WidgetEntry {

        private final ArrayList viewList = new ArrayList();
        private RemoteViews views;
        private int widgetId;

        public WidgetEntry(int widgetId, Bundle options) {
            this.widgetId = widgetId;

            applyOptions(options);
        }

        /**
         * Height below compactHeight picks compact, except that 0x0 (no size known) uses the
         * normal layout. Heights of 128 or more pick wide when width/height ≥ 2. Otherwise they
         * pick tall when (height−56)/width > 0.6. For example, 200x250 gives (250−56)/200 = 0.97,
         * so tall.
         */
        private int chooseLayout(float width, float height) {
            // Heights from compactHeight up to 127 fall through both branches and keep layoutMode.
            int layout = layoutMode;

            if (height < compactHeight) {
                layout = LayoutIds.compact;

                // Sizes that are all zero, as from options with no size keys, are treated as
                // unknown rather than tiny.
                if ((height == 0) && (width == 0.0f)){
                    layout = layoutMode;
                }

            } else if (height >= 128) {

                // For example, 300×140 gives 2.14, so wide; 250×200 gives 1.25 and then
                // (200−56)/250 = 0.58, which is not above 0.6, so large.
                float aspect = width / height;

                if (aspect < 2) {
                    float v = (height - 56) / width;
                    if (v > 0.6) {
                        layout = LayoutIds.tall;
                    } else {
                        layout = LayoutIds.large;
                    }
                } else {
                    layout = LayoutIds.wide;
                }
            }

            return layout;
        }

        /**
         * Wires every click target on each variant, then pulls all displayed state from the
         * player, so it needs a connected player and the intents from initBitmaps.
         */
        private void applyClicks() {

            for (Object view1 : viewList) {
                RemoteViews views = (RemoteViews) view1;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    views.setImageViewBitmap(ViewIds.artworkImage, artwork);
                }

                views.setOnClickPendingIntent(ViewIds.artworkImage, openAppIntent);
                views.setOnClickPendingIntent(ViewIds.infoPanel, openAppIntent);
                views.setOnClickPendingIntent(ViewIds.shuffleButton, shuffleIntent);
                views.setOnClickPendingIntent(ViewIds.previousButton, previousIntent);
                views.setOnClickPendingIntent(ViewIds.playPauseButton, playPauseIntent);
                views.setOnClickPendingIntent(ViewIds.nextButton, nextIntent);
                views.setOnClickPendingIntent(ViewIds.stopButton, stopIntent);
            }

            updateShuffleState();
            updateVolume();
            updateTrack();
            updatePlayState(0);
        }

        /**
         * Replaced on each applyOptions, so callers must fetch it again after a resize instead of
         * keeping an old reference.
         */
        RemoteViews getViews() {
            return views;
        }

        public int getWidgetId() {
            return widgetId;
        }

        public void setWidgetId(int id) {
            widgetId = id;
        }

        /**
         * Shows the current item's text, or empty text when nothing is loaded.
         */
        public void updateTrack() {

            MediaItem currentTrack = player.getCurrentItem();

            TrackInfo info = currentTrack != null ? currentTrack.getInfo() : null;

            setTrackText(info);
        }

        /**
         * A null info writes empty strings, clearing any previous track's text.
         */
        public void setTrackText(TrackInfo info) {
            CharSequence artist = "";
            CharSequence album = "";
            CharSequence title = "";

            if (info != null) {
                artist = info.getHeading();
                album = info.getSubtitle();
                title = info.getDescription();
            }

            for (Object view1 : viewList) {
                RemoteViews view = (RemoteViews) view1;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    view.setImageViewIcon(ViewIds.artworkImage, icon);
                }

                view.setTextViewText(ViewIds.artistText, artist);
                view.setTextViewText(ViewIds.albumText, album);
                view.setTextViewText(ViewIds.titleText, title);
            }
        }

        public void updatePlayState(int backgroundLevel) {
            switch (backgroundLevel) {
                case 1: {
                    // 1 when muted, else 0, set as the shuffle button's image level.
                    int i = player.isMuted() ? 1 : 0;
                    for (Object view1 : viewList) {
                        RemoteViews view = (RemoteViews) view1;

                        view.setInt(ViewIds.shuffleButton, "setImageLevel", i);
                    }
                    break;
                }
                case 2: {
                    // Uses the repeat mode's value field directly as the stop button's image
                    // level.
                    int bufferLevel = player.getRepeatMode().value;
                    for (Object view1 : viewList) {
                        RemoteViews view = (RemoteViews) view1;

                        view.setInt(ViewIds.stopButton, "setImageLevel", bufferLevel);
                    }
                    break;
                }
                default: {
                    int i = player.isMuted() ? 1 : 0;
                    int bufferLevel = player.getRepeatMode().value;

                    for (Object view1 : viewList) {
                        RemoteViews view = (RemoteViews) view1;

                        view.setInt(ViewIds.shuffleButton, "setImageLevel", i);
                        view.setInt(ViewIds.stopButton, "setImageLevel", bufferLevel);
                    }

                    break;
                }
            }
        }

        public void updateShuffleState() {
            setShuffleIcon(player.isPlayingNow());
        }

        /**
         * Sets the play/pause button's image level on every variant: 1 when active, 0 otherwise.
         */
        public void setShuffleIcon(boolean active) {
            for (Object view1 : viewList) {
                RemoteViews views = (RemoteViews) view1;

                views.setInt(ViewIds.playPauseButton, "setImageLevel", active ? 1 : 0);
            }
        }

        /**
         * Rebuilds every RemoteViews from scratch, so any state set earlier is lost until
         * applyClicks at the end re-reads the player.
         */
        public void applyOptions(Bundle options) {
            viewList.clear();

            if (options != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On Android 12 and later the host may list exact sizes. Each size gets its
                    // own layout, and a list with more than one size becomes a size-mapped
                    // RemoteViews.
                    List<SizeF> sizes = options.getParcelableArrayList("appWidgetSizes");

                    if (sizes != null && !sizes.isEmpty()) {

                        int count = sizes.size();

                        if (count > 1) {

                            ArrayMap map = new ArrayMap();

                            for (SizeF size : sizes) {
                                int layout = chooseLayout(size.getWidth(), size.getHeight());
                                RemoteViews remoteViews = new RemoteViews(packageName, layout);
                                viewList.add(remoteViews);
                                map.put(size, remoteViews);
                            }

                            views = RemoteViewsHelper.createRemoteViews(map);

                        } else {
                            SizeF size = sizes.get(0);
                            int layout = chooseLayout(size.getWidth(), size.getHeight());
                            views = new RemoteViews(packageName, layout);
                            viewList.add(views);
                        }

                        // Returns here so the min/max path below is skipped once the size list has
                        // been used.
                        applyClicks();

                        return;
                    }
                }

                // Missing keys read as 0; with all four at 0 the sizes match and chooseLayout(0,
                // 0) yields layoutMode.
                int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
                int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

                // Equal min and max mean one fixed size, so one layout is enough.
                if ((maxWidth == minWidth) && (maxHeight == minHeight)) {

                    int layout = chooseLayout(maxWidth, maxHeight);

                    views = new RemoteViews(packageName, layout);
                    viewList.add(views);

                } else {

                    // Landscape uses max width / min height, portrait min width / max height
                    int layout1 = chooseLayout(maxWidth, minHeight);

                    // For example, with min 180×110 and max 300×180, landscape 300×110 is under
                    // 128 high and keeps layoutMode, while portrait 180×180 gives (180−56)/180 =
                    // 0.69 and so tall; the two differ.
                    int layout2 = chooseLayout(minWidth, maxHeight);

                    if (layout2 == layout1) {
                        views = new RemoteViews(packageName, layout2);
                        viewList.add(views);
                    } else {
                        RemoteViews views1 = new RemoteViews(packageName, layout1);
                        RemoteViews views2 = new RemoteViews(packageName, layout2);

                        viewList.add(views1);
                        viewList.add(views2);

                        // The two-argument RemoteViews shows views1 in landscape and views2 in
                        // portrait.
                        views = new RemoteViews(views1, views2);
                    }
                }
            } else {
                // Null options fall back to a single layoutMode layout.
                views = new RemoteViews(packageName, layoutMode);

                viewList.add(views);
            }

            applyClicks();
        }

        /**
         * Refreshes the loading indicator from the player's current playback state.
         */
        public void updateVolume() {

            AudioPlayer.PlaybackState playbackState = player.getPlaybackState();

            updateLoadingState(playbackState);
        }

        public void updateLoadingState(AudioPlayer.PlaybackState state) {

            // 0 and 8 are View.VISIBLE and View.GONE. The indicator shows only while Starting,
            // Connecting or Buffering; any other state, null included, hides it.
            int visibility = state != AudioPlayer.PlaybackState.Starting && state != AudioPlayer.PlaybackState.Connecting && state != AudioPlayer.PlaybackState.Buffering ? 8 : 0;

            for (Object view1 : viewList) {
                RemoteViews view = (RemoteViews) view1;

                view.setViewVisibility(ViewIds.loadingIndicator, visibility);
            }
        }
    }
}
