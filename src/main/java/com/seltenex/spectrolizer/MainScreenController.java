/*
 * Ties the main activity's OpenGL spectrum view to playback, external displays, storage volume
 * changes, sharing and on-screen messages. The activity drives it through its lifecycle: onCreate
 * builds the GLSurfaceView and renderer, then attachToActivity reads the routed display, places
 * the GL view, starts building a MediaController and registers a listener; onResume and onPause
 * start and stop rendering; onDestroy detaches everything. Route changes run through
 * onRouteChanged, setRouteDisplay, updatePresentation and setPresentationDisplay to
 * refreshPresentation. That method moves the GL view between the activity's content frame and a
 * Presentation on a second display. The shared rendering flag controls the analyzer and decides
 * whether the GL view and sensor session are resumed after each move.
 */
package com.seltenex.spectrolizer;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import local.LocalFileProvider;

import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import app.browse.RadioBrowserProvider;
import app.colorpicker.PreferenceProvider;
import ads.AdManager;
import imagecache.GistPreferenceAdapter;
import app.imagecache.ImageCache;
import app.imagecache.MediaLibrary;
import app.imagecache.MediaSource;
import app.imagecache.PlaybackActions;
import app.imagecache.PlaybackQueue;
import app.library.MediaStorePlaylist2;
import app.library.MediaStoreProvider;
import app.library.MediaStoreFavorites;
import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;
import app.settings2.AnalyzerOptions;
import app.settings2.GlPlotRenderer;
import app.settings2.MirrorRenderer10;
import app.settings2.MirrorRenderer20;
import app.settings2.PixelReader;
import app.settings2.Gles10Renderer;
import app.settings2.PreferenceSettings;
import app.settings2.PresetManager;
import app.settings2.RenderContext;
import app.settings2.Gles20Renderer;
import app.settings2.SpectrumRenderer2;
import app.settings2.ViewerSettings;

import android.app.Presentation;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaRouter;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.seltenex.spectrolizer.service.MediaPlayerManager;
import com.seltenex.spectrolizer.ui.MainActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One controller serves one MainActivity. registerController publishes it through
 * AppManager.INSTANCE.setCurrentScreen, and detachFromActivity reports it back with
 * onScreenDetached.
 */
public class MainScreenController {
    public final AdManager mediaRepository;
    public final AppSettings preferences;
    public final MediaPlayerManager playerService;
    public final PresetManager sessionManager;
    private final SensorOrientation screenSession;
    /**
     * Holds three libraries in a fixed order: local files, MediaStore, radio browser.
     * collectItemSources queries them in this order, so its results keep that order.
     */
    private MediaLibrary[] mSources;
    /**
     * Null when the app's external display mode is 0; every use checks for null first, so routing
     * is simply off in that case.
     */
    private final MediaRouter mediaRouter;
    public final AppStore store;
    /**
     * Keyed by each library's getSourceName. findSource looks libraries up here by URI authority,
     * and uses the "FileSystem" key as its fallback. If two libraries shared a name, the later put
     * would win.
     */
    private final HashMap<String, MediaLibrary> sourcesByAuthority = new HashMap<>();
    private final ImageCache appState;
    private MainActivity mActivity;
    private RenderContext renderer;
    private GLSurfaceView glView;
    private SecondaryDisplayPresentation presentation;
    private VolumeWatcher volumeWatcher;
    /**
     * Built lazily by getControlPanel and set back to null by resetControlPanel, so the next call
     * rebuilds it from the current storage volumes.
     */
    private MediaHelper.StoragePathMap controlPanel;
    /**
     * Changed only through setActive, which calls refreshPlaybackState only when the value
     * actually flips.
     */
    private boolean active = false;
    /**
     * True between resumeRendering and pauseRendering. setRendering keeps it in step with the
     * analyzer having been started.
     */
    private boolean rendering = false;
    private View snackbarAnchor;
    /**
     * An indefinite snackbar created in setupGlView and reused whenever showSnackbar or
     * showMessageText is called with modify true. It is null until setupGlView runs.
     */
    private Snackbar snackbar;
    private View rootView;
    /**
     * Adding or removing a route is ignored. Selection, unselection and a change of a route's
     * presentation display all re-read the selected live video route.
     */
    private final MediaRouter.SimpleCallback routeCallback = new MediaRouter.SimpleCallback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {}

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {}

        @Override
        public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo route) {
            MainScreenController.this.onRouteChanged();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo route) {
            MainScreenController.this.onRouteChanged();
        }

        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router,
                MediaRouter.RouteInfo route) {
            MainScreenController.this.onRouteChanged();
        }
    };
    MediaController player;
    /**
     * Set by updateOrientation when stereoscopic mode 1 forced a locked orientation.
     * handleKeyEvent takes volume keys only while this is true.
     */
    private boolean orientationLocked = false;
    /**
     * The display actually used for output. It can stay null while routeDisplay is set, when
     * store.updateGiftState refuses external output.
     */
    private Display presentationDisplay = null;
    /**
     * The validated presentation display of the selected live video route, or null.
     */
    private Display routeDisplay = null;
    private PlaybackActions storageSource;
    /**
     * Registered in attachToActivity and removed in detachFromActivity. An allowed result calls
     * markPendingShow and resumes the store; a refused one only calls store.noOp.
     */
    private final AppManager.PermissionResultListener screenStateListener =
            new AppManager.PermissionResultListener() {
                @Override
                public void onPermissionResult(boolean allowed) {
                    if (allowed) {
                        mediaRepository.markPendingShow();
                        store.onAppResumed();
                    }
                    else
                        store.noOp();
                }
            };
    /**
     * Raw future from MediaController.Builder.buildAsync; onPlayerReady casts its result to
     * MediaController.
     */
    ListenableFuture playerFuture;

    /**
     * Takes the shared services from AppManager.INSTANCE and builds the library list, its index
     * and the sensor orientation helper. glView, renderer, rootView and the snackbar stay null
     * until setupGlView, so onCreate must run before any rendering or message call.
     */
    public MainScreenController(MainActivity activity) {
        mActivity = activity;

        AppManager manager = AppManager.INSTANCE;
        preferences = manager.getPreferences();
        mediaRepository = manager.getDataCache();
        store = manager.getAppStore();
        playerService = manager.getPlayerService();
        sessionManager = manager.getUiProxies();

        App app = App.getInstance();
        mSources = new MediaLibrary[3];
        mSources[0] = new LocalFileProvider(app);
        mSources[1] = new MediaStoreProvider(app);
        mSources[2] = new RadioBrowserProvider(app);
        // Indexes each library by its own source name; findSource depends on one of them being
        // registered as "FileSystem".
        for (MediaLibrary provider : mSources) {
            sourcesByAuthority.put(provider.getSourceName(), provider);
        }
        screenSession = new SensorOrientation(mActivity);

        // The system MediaRouter is only requested when external display mode is nonzero;
        // otherwise the route callback is never registered.
        mediaRouter = (app.getExternalDisplayMode() != 0) ?
                (MediaRouter) mActivity.getSystemService(Context.MEDIA_ROUTER_SERVICE) :
                null;
        appState = ImageCache.getInstance();

        sessionManager.initialize();
    }

    private void registerScreenListener() {
        AppManager.INSTANCE.addListener(screenStateListener);
    }

    /**
     * Creates the watcher at most once. From API 30 it uses StorageManager volume callbacks; below
     * that it uses mount broadcasts. Either way, a mount change calls resetControlPanel.
     */
    private void ensureVolumeWatcher() {
        if (volumeWatcher != null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            volumeWatcher = new StorageVolumeWatcher(
                    AppManager.INSTANCE.getPlaybackState().getStorageManager());
        }
        else {
            volumeWatcher = new MediaMountWatcher();
        }
        volumeWatcher.start();
    }

    private void setPlayer(MediaController player) {
        this.player = player;
    }

    /**
     * Compares by reference, so passing the same display again does nothing. Only a real change
     * rebuilds the presentation and recomputes window brightness.
     */
    private void setPresentationDisplay(Display display) {
        if (presentationDisplay != display) {
            presentationDisplay = display;
            onPresentationChanged();
        }
    }

    /**
     * A real change recomputes the presentation display from the new route display through
     * updatePresentation.
     */
    private void setRouteDisplay(Display display) {
        if (routeDisplay != display) {
            routeDisplay = display;
            onRouteDisplayChanged();
        }
    }

    /**
     * Starts the analyzer with the current render options only on a false-to-true change and stops
     * it only on true-to-false. Repeated calls are no-ops, so start and stop stay paired.
     */
    private void setRendering(boolean enabled) {
        if (rendering != enabled) {
            rendering = enabled;
            if (enabled)
                playerService.startAnalyzer(getSessionState());
            else
                playerService.stopAnalyzer();
        }
    }

    /**
     * Rendering is paused first so the GL thread, analyzer and sensors stop before the view loses
     * its parent. Then the presentation is dismissed and the view detached.
     */
    private void releasePresentation() {
        if (rendering)
            pauseRendering();
        if (presentation != null) {
            presentation.dismiss();
            presentation = null;
        }
        MediaHelper.removeFromParent(glView);
    }

    private void unregisterScreenListener() {
        AppManager.INSTANCE.removeListener(screenStateListener);
    }

    private void releaseVolumeWatcher() {
        if (volumeWatcher == null) return;

        volumeWatcher.stop();
        volumeWatcher = null;
    }

    /**
     * GLSurfaceView must have its renderer set before onPause or onResume is called on it, which
     * is why prepareRenderer comes first.
     */
    private void refreshPresentation() {
        // Ensure renderer is prepared before anything else
        prepareRenderer();

        // If we were rendering, pause everything first
        if (rendering) {
            // Only the GL view and sensors pause here, not setRendering(false). The analyzer keeps
            // running and the rendering flag stays true across the move.
            glView.onPause();
            screenSession.onPause();
        }

        // Clean up old presentation
        if (presentation != null) {
            presentation.dismiss();
            presentation = null;
        }

        // Always remove glView from its current parent first
        MediaHelper.removeFromParent(glView);

        // A null display means local output. With a display, the GL view goes into the
        // presentation instead of the content frame.
        Display targetDisplay = getPresentationDisplay();
        final FrameLayout panel = mActivity.getContentFrameView();
        final View root = mActivity.getCoordinator();

        if (targetDisplay != null) {
            // External display
            root.setBackground(new AspectFitDrawable(
                    ResourcesCompat.getDrawable(mActivity.getResources(),
                            DrawableIds.viewBackground, null)));
            panel.setBackground(ResourcesCompat.getDrawable(mActivity.getResources(),
                    ColorRes.layoutBackground, null));

            // SecondaryDisplayPresentation.onCreate adds glView and resumes it when rendering. If
            // show throws InvalidDisplayException, its message is shown in a snackbar.
            presentation = new SecondaryDisplayPresentation(mActivity, targetDisplay);
            try {
                presentation.show();
            } catch (WindowManager.InvalidDisplayException exception) {
                showToast(exception.getLocalizedMessage(), Snackbar.LENGTH_LONG);
            }
        } else {
            // Normal mode - back to content frame
            root.setBackground(null);
            panel.setBackground(null);

            // Add glView directly to the frame
            panel.addView(glView, 0, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            panel.requestLayout();

            // Restart the rendering loop
            if (rendering) {
                glView.onResume();
                screenSession.onResume();
            }
        }
    }

    /**
     * store.updateGiftState learns whether a routed display exists; a false result forces local
     * output. With noMessage the field is set without triggering refreshPresentation, which
     * attachToActivity then calls itself.
     */
    private void updatePresentationDisplay(boolean noMessage) {
        Display display = getRouteDisplay();
        if (!store.updateGiftState(display != null))
            display = null;
        if (noMessage) {
            presentationDisplay = display;
        }
        else {
            setPresentationDisplay(display);
        }
    }

    private void updateRouteDisplay(boolean noMessage) {
        if (mediaRouter == null) return;

        // Only the live video route is considered. A route without a presentation display yields
        // null.
        MediaRouter.RouteInfo route = mediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);

        Display display = (route != null) ?
                route.getPresentationDisplay() :
                null;

        if (display != null) {
            int state = display.getState();
            int flags = display.getFlags();

            // The display id must be above 0, so the built-in default display 0 never counts. The
            // display must also be valid, flagged for presentation, not private, and ON or VR. For
            // example, a private display, or one whose state is OFF, is rejected and becomes null.
            boolean isValid =
                    display.getDisplayId() > 0 &&
                            display.isValid() &&
                            (flags & Display.FLAG_PRESENTATION) != 0 &&
                            (flags & Display.FLAG_PRIVATE) == 0 &&
                            (state == Display.STATE_ON ||
                                    state == Display.STATE_VR);

            if (!isValid) display = null;
        }

        // With noMessage the field is set silently, which attachToActivity uses; otherwise
        // setRouteDisplay reacts to any change.
        if (noMessage) {
            routeDisplay = display;
        }
        else {
            setRouteDisplay(display);
        }
    }

    /**
     * bind runs on every call. setRenderer runs only once, guarded by isReady, because
     * GLSurfaceView throws if setRenderer is called a second time.
     */
    private void prepareRenderer() {
        renderer.bind();
        if (!renderer.isReady()) {
            renderer.setReady();
            glView.setRenderer(renderer);
        }
    }

    /**
     * Runs on whichever thread completes the future, since the listener uses a direct executor. A
     * failed build is rethrown unchecked.
     */
    private void onPlayerReady() {
        try {
            setPlayer((MediaController) playerFuture.get());
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Stops the sensor session and drops the activity reference. Methods that reach mActivity must
     * not run after this.
     */
    public void detachActivity() {
        screenSession.stop();
        mActivity = null;
    }

    /** MainActivity.onCreate, after its content view: the GL view is built and joins the activity. */
    public void onCreate() {
        setupGlView();
        attachToActivity();
    }

    /**
     * onStart publishes this controller; onRestart reloads the repository only when it reports
     * expiry.
     */
    public void onStart() {
        registerController();
    }

    public void onRestart() {
        refreshMediaLibrary();
    }

    public void onResume() {
        resumeRendering();
    }

    public void onPause() {
        pauseRendering();
    }

    public void onStop() {
    }

    /**
     * detachFromActivity still needs mActivity, for example to unregister the mount receiver, so
     * it must run before detachActivity clears it.
     */
    public void onDestroy() {
        detachFromActivity();
        detachActivity();
    }

    public void refreshMediaLibrary() {
        // Reloads only when the repository reports it has expired, unlike setupGlView, which
        // always loads.
        if (mediaRepository.isExpired())
            mediaRepository.load(mActivity);
    }

    public void registerController() {
        AppManager.INSTANCE.setCurrentScreen(this);
    }

    /**
     * The activity context goes to the image cache first; detachFromActivity clears it with null.
     */
    public void attachToActivity() {
        appState.setContext(mActivity);

        if (mediaRouter != null)
            mediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, routeCallback);
        // Get the current route display after adding the callback
        updateRouteDisplay(true);
        // Both updates run silently so that refreshPresentation builds the view once, explicitly,
        // below.
        updatePresentationDisplay(true);
        refreshPresentation();

        final MainScreenController self = this;
        // The controller connects to the playback service component named by the App instance. The
        // result arrives later through onPlayerReady, so player is null until then.
        SessionToken key = new SessionToken(mActivity, App.getInstance().getPlaybackServiceComponent());
        playerFuture = new MediaController.Builder(mActivity, key).buildAsync();
        playerFuture.addListener(
                () -> {
                    self.onPlayerReady();
                }, MoreExecutors.directExecutor());

        registerScreenListener();
    }

    /**
     * Releasing the controller future can throw; the exception is only printed in debug builds,
     * and teardown carries on.
     */
    public void detachFromActivity() {
        try {
            MediaController.releaseFuture(playerFuture);
        } catch (Exception e) {
            if (App.isDebug())
                e.printStackTrace();
        }
        AppManager.INSTANCE.onScreenDetached(this);

        appState.setContext(null);

        if (mediaRouter != null)
            mediaRouter.removeCallback(routeCallback);

        // Order of the remaining teardown: stop listening for screen results, drop the storage map
        // and its watcher, pause and remove the GL output, then reset the session, finish store
        // setup and release the player service.
        unregisterScreenListener();
        resetControlPanel();
        releasePresentation();

        stopPlayback();
    }

    /**
     * Becoming active only re-initialises the theme; becoming inactive pauses rendering. Nothing
     * here resumes rendering.
     */
    protected void refreshPlaybackState() {
        if (active) {
            sessionManager.initTheme();
        }
        else {
            if (rendering)
                pauseRendering();
        }
    }

    /**
     * In SensorsAndVR mode, a nonzero stereoscopic mode is applied as split mode only when active
     * and in landscape; otherwise split mode is 0. Example: active, landscape, stereo mode 2 gives
     * split mode 2 without an override, so the orientation locks only if force-landscape is on.
     * Stereo mode 1 always locks.
     */
    public void updateOrientation(boolean active) {
        int orientation = App.getInstance().getResources().getConfiguration().orientation;
        boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);

        boolean orientationOverride = false;
        if (sessionManager.getViewMode() == PresetManager.ViewMode.SensorsAndVR) {
            ViewerSettings pref =
                    (ViewerSettings) sessionManager.getCurrentViewConfig();
            if (active && isLandscape && pref.getStereoscopicMode() > 0) {
                renderer.getSceneRenderer().setSplitMode(pref.getStereoscopicMode());
                orientationOverride = pref.getStereoscopicMode() == 1;
            }
            else {
                renderer.getSceneRenderer().setSplitMode(0);
            }
            if (active)
                screenSession.requestRecenter();
        }
        // A requested orientation of SCREEN_ORIENTATION_BEHIND is left alone; any other is
        // replaced by a locked or an unspecified one.
        if (mActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_BEHIND) {
            int requestedOrientation;
            if ((active && preferences.isForceLandscape()) || orientationOverride) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
            }
            else {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            }
            mActivity.setRequestedOrientation(requestedOrientation);
        }
        // Recorded so handleKeyEvent knows that volume keys adjust the stereo view.
        orientationLocked = orientationOverride;
    }

    /**
     * Brightness is recomputed because getWindowBrightness returns -1 whenever a presentation
     * exists.
     */
    protected void onPresentationChanged() {
        refreshPresentation();
        mActivity.updateBrightness();
    }

    protected void onRouteDisplayChanged() {
        updatePresentation();
    }

    /**
     * getWindowBrightness depends on isAutoRotate, so brightness is refreshed after each toggle.
     */
    public void exitVrMode() {
        sessionManager.setAutoRotate(false);
        mActivity.updateBrightness();
    }

    /**
     * Order: the GL thread pauses, then the analyzer stops, then the sensors pause. A call while
     * already paused returns at once.
     */
    public void pauseRendering() {
        if (!rendering)
            return;

        glView.onPause();
        setRendering(false);
        screenSession.onPause();
    }

    public Display getPresentationDisplay() {
        return presentationDisplay;
    }

    /**
     * Volume keys are taken only while SensorsAndVR mode is on and stereo mode 1 has locked the
     * orientation. Adjustment mode 1 moves the interpupillary offset by one step, and mode 2 moves
     * the vertical offset. Other keys or modes return false so the activity handles them normally.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (!orientationLocked ||
                sessionManager.getViewMode() !=
                        PresetManager.ViewMode.SensorsAndVR) return false;
        ViewerSettings pref = (ViewerSettings)
                sessionManager.getCurrentViewConfig();
        switch(pref.getInteractiveAdjustment()) {
            case 1 -> {
                if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                    pref.adjustInterpupillaryOffset(1);
                    return true;
                }
                else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    pref.adjustInterpupillaryOffset(-1);
                    return true;
                }
            }
            case 2 -> {
                if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                    pref.adjustVerticalOffset(1);
                    return true;
                }
                else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    pref.adjustVerticalOffset(-1);
                    return true;
                }
            }
        }
        return false;
    }

    public void notifyScreenChanged() {
        screenSession.requestRecenter();
    }

    /**
     * Also called from both volume watchers. A mount change therefore stops the watcher as well,
     * and getControlPanel recreates both later.
     */
    public void resetControlPanel() {
        controlPanel = null;
        releaseVolumeWatcher();
    }

    /**
     * Mirror of exitVrMode: auto-rotate on, then brightness recomputed.
     */
    public void enterVrMode() {
        sessionManager.setAutoRotate(true);
        mActivity.updateBrightness();
    }

    /**
     * prepareRenderer must come before glView.onResume, and the analyzer starts before the GL
     * thread resumes. A call while already rendering returns at once.
     */
    public void resumeRendering() {
        if (rendering)
            return;

        prepareRenderer();
        setRendering(true);
        glView.onResume();
        screenSession.onResume();
    }

    /**
     * Resets session state, finishes store setup and releases the player service, in that order.
     */
    public void stopPlayback() {
        sessionManager.resetState();
        store.finishSetup();
        playerService.release();
    }

    public Display getRouteDisplay() {
        return routeDisplay;
    }

    public boolean shareItem(MediaSource item) {
        if (item.isAvailable() && item.isSeekable() && !item.isExplicit()) {
            switch (item.getSourceType()) {
                case 1 -> {
                    Uri uri;
                    // A positive position is used as a MediaStore audio id. Otherwise the item's
                    // path is shared as a file.
                    if (item.getPosition() > 0) {
                        uri = ContentUris.withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                item.getPosition());
                    } else {
                        uri = Uri.fromFile(new File(item.getUri().getPath()));
                    }
                    return shareAudio(uri, item.getInfo().getDescription().toString());
                }
                case 2 -> {
                    return shareAudio(item.getUri(), item.getInfo().getDescription().toString());
                }
                case -1 -> {
                    return shareLink(item.getUri(), item.getInfo().getDescription().toString());
                }
            }
        }
        showMessage(StringIds.shareUnsupported, Snackbar.LENGTH_LONG);
        return false;
    }

    /**
     * Uses the same filter as shareItem, but only types 1 and 2 are collected; links are skipped.
     * Example: one link, one explicit track and one type 2 track give one URI, and 1 is returned.
     * The count is returned even if the chooser failed to start; only the success toast depends on
     * that.
     */
    public int shareItems(List<MediaSource> selection) {
        ArrayList<Uri> files = new ArrayList<>();
        files.ensureCapacity(selection.size());

        for (MediaSource item : selection) {
            if (item.isAvailable() && item.isSeekable() && !item.isExplicit()) {
                Uri uri;
                switch (item.getSourceType()) {
                    case 1 -> {
                        if (item.getPosition() > 0) {
                            uri = ContentUris.withAppendedId(
                                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    item.getPosition());
                        } else {
                            uri = Uri.fromFile(new File(item.getUri().getPath()));
                        }
                        files.add(uri);
                    }
                    case 2 -> files.add(item.getUri());
                }
            }
        }
        if (files.isEmpty()) {
            showMessage(StringIds.nothingToShare, Snackbar.LENGTH_SHORT);
            return 0;
        }
        else {
            if (shareFiles(files, "")) {
                showToast(String.format(mActivity.getString(StringIds.sharedFilesFormat),
                        files.size()), Snackbar.LENGTH_SHORT);
            }
            return files.size();
        }
    }

    /**
     * Only a real change reaches refreshPlaybackState.
     */
    public void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            refreshPlaybackState();
        }
    }

    public void setSnackbarAnchor(View anchor) {
        snackbarAnchor = anchor;
    }

    /**
     * File URIs are converted by exposedUri. A failure to start the chooser shows a toast and
     * returns false.
     */
    public boolean shareAudio(Uri uri, String title) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("audio/*");
        sendIntent.putExtra(Intent.EXTRA_STREAM, exposedUri(uri));
        if (title != null)
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        Intent shareIntent = Intent.createChooser(sendIntent, null);
        try {
            mActivity.startActivity(shareIntent);
            return true;
        } catch (Exception exception) {
            showToast("Share file operation failed!", Snackbar.LENGTH_SHORT);
        }
        return false;
    }

    // Another app may not open a file URI, so a file is shared through the FileProvider.
    private Uri exposedUri(Uri uri) {
        // getUriForFile needs a FileProvider declared with the authority formed here from the
        // package name plus ".fileprovider".
        return "file".equals(uri.getScheme()) ? FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider", new File(uri.getPath())) : uri;
    }

    public MainActivity getActivity() {
        return mActivity;
    }

    /**
     * Rewrites the caller's list in place, so any file URIs in it become provider URIs.
     */
    public boolean shareFiles(ArrayList<Uri> files, String title) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType("audio/*");
        files.replaceAll(this::exposedUri);
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        if (title != null)
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        Intent shareIntent = Intent.createChooser(sendIntent, null);
        try {
            mActivity.startActivity(shareIntent);
            return true;
        } catch (Exception exception) {
            showToast("Share files operation failed!", Snackbar.LENGTH_SHORT);
        }
        return false;
    }

    public int runBatchAction(List<MediaSource> selection, PlaybackQueue queue,
                               boolean reset) {
        // addItems returns how many items were added, and a positive count appears in the
        // formatted toast.
        int added = queue.addItems(selection, reset);
        if (added > 0) {
            showToast(String.format(mActivity.getString(StringIds.addedToPlaylistFormat),
                    added), Snackbar.LENGTH_SHORT);
        }
        else {
            showMessage(StringIds.nothingAdded, Snackbar.LENGTH_SHORT);
        }
        return added;
    }

    /**
     * Sends the URI as plain text, so the receiving app gets a link rather than a stream.
     */
    public boolean shareLink(Uri uri, String title) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, uri.toString());
        if (title != null)
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        Intent shareIntent = Intent.createChooser(sendIntent, null);
        try {
            mActivity.startActivity(shareIntent);
            return true;
        } catch (Exception exception) {
            showToast("Share link operation failed.", Snackbar.LENGTH_SHORT);
        }
        return false;
    }

    /**
     * Appends the item to the end of the current play queue; playback is not changed.
     */
    public void enqueue(MediaSource item) {
        // The target list is chosen by the manager's isMuted flag.
        MediaPlayerManager mgr = AppManager.INSTANCE.getPlayerService();
        mgr.getPlaylistSnapshotA().getList(mgr.isMuted()).appendEntry(new app.audio.MediaItem(item));
    }

    /**
     * Plays the item in a fresh play queue, as opening a URI does; the current queue goes to the
     * history.
     */
    public void play(MediaSource item) {
        MediaPlayerManager mgr = AppManager.INSTANCE.getPlayerService();
        // This local store shadows the AppStore field. The entry is appended, then the timestamp
        // is set from elapsedRealtime before playAfterFocus starts playback.
        app.audio.PlaylistStore store = mgr.getPlaylistSnapshot();
        store.getList(mgr.isMuted()).appendEntry(new app.audio.MediaItem(item));
        store.setTimestamp(android.os.SystemClock.elapsedRealtime());
        mgr.playAfterFocus();
    }

    /**
     * Appends the items, in order, to the end of the current play queue.
     */
    public void enqueueAll(List<MediaSource> items) {
        // Each item goes through enqueue, which fetches the playlist snapshot again every time.
        for (MediaSource item : items) {
            enqueue(item);
        }
    }

    /**
     * Adds the item to the given queue and shows whether that worked.
     */
    public boolean runItemAction(MediaSource item, PlaybackQueue queue) {
        // The message reports only the boolean result of addItem.
        boolean result = queue.addItem(item);
        if (result) {
            showMessage(StringIds.addedToPlaylist, Snackbar.LENGTH_SHORT);
        }
        else {
            showMessage(StringIds.addFailed, Snackbar.LENGTH_SHORT);
        }
        return result;
    }

    public void showMessage(int id, int duration) {
        showSnackbar(id, duration, false);
    }

    /**
     * In SensorsAndVR mode, the tracking modes are set before the sensor session starts, and
     * stereo mode 0 clears split mode. Nonzero split modes are applied later by updateOrientation.
     * Any other mode stops the sensors.
     */
    public void onSensorModeChanged(PresetManager.ViewMode mode, PreferenceSettings pref) {
        if (mode == PresetManager.ViewMode.SensorsAndVR) {
            ViewerSettings vrPref = (ViewerSettings) pref;
            screenSession.setModes(vrPref.getPositionTrackingMode(),
                    vrPref.getPositionTrackingMethod());
            screenSession.start();
            if (vrPref.getStereoscopicMode() == 0) {
                renderer.getSceneRenderer().setSplitMode(0);
            }
        }
        else {
            screenSession.stop();
        }
    }

    /**
     * With modify false, a new snackbar is made on rootView. With modify true, the indefinite
     * snackbar from setupGlView is reused with new text and duration. Both need setupGlView to
     * have run.
     */
    public void showSnackbar(int id, int duration, boolean modify) {
        if (!modify) {
            Snackbar snackbar = Snackbar.make(rootView, id, duration);
            snackbar.setAnchorView(snackbarAnchor);
            snackbar.show();
        }
        else {
            snackbar.setText(id);
            snackbar.setDuration(duration);
            snackbar.setAnchorView(snackbarAnchor);
            snackbar.show();
        }
    }

    public void showToast(CharSequence message, int duration) {
        showMessageText(message, duration, false);
    }

    public SensorOrientation getScreenSession() {
        return screenSession;
    }

    /**
     * Text version of showSnackbar, with the same split between a new snackbar and the reused one.
     */
    public void showMessageText(CharSequence text, int duration, boolean modify) {
        if (!modify) {
            Snackbar snackbar = Snackbar.make(rootView, text, duration);
            snackbar.setAnchorView(snackbarAnchor);
            snackbar.show();
        }
        else {
            snackbar.setText(text);
            snackbar.setDuration(duration);
            snackbar.setAnchorView(snackbarAnchor);
            snackbar.show();
        }
    }

    /**
     * SensorsAndVR counts as VR only while split mode is nonzero, and never before a renderer
     * exists. Both reflective projection modes always count, and every other mode returns false.
     */
    public boolean isVrActive() {
        switch (sessionManager.getViewMode()) {
            case SensorsAndVR -> {
                return (renderer != null) && (renderer.getSceneRenderer().getSplitMode() != 0);
            }
            case ReflectiveProjectionPyramid,
                 ReflectiveProjectionScreen -> {
                return true;
            }
        }
        return false;
    }

    public PlaybackActions getStorageSource() {
        return storageSource;
    }

    public RenderContext getRenderer() {
        return renderer;
    }

    public MediaHelper.StoragePathMap getControlPanel() {
        // Also starts the volume watcher, so a later mount change clears this map.
        if (controlPanel == null) {
            controlPanel = new MediaHelper.StoragePathMap(mActivity);
            ensureVolumeWatcher();
        }
        return controlPanel;
    }

    /**
     * Runs with messages enabled, so a real change rebuilds the presentation.
     */
    public void updatePresentation() {
        updatePresentationDisplay(false);
    }

    /**
     * -1 means no brightness override. An override is chosen only without a presentation and while
     * auto-rotate is on. Mode 1 gives full brightness only for an exactly black background, mode 2
     * for any background except exactly white, and mode 3 always. For example, mode 2 with a grey
     * background gives 1.
     */
    public float getWindowBrightness() {
        float brightness = -1;
        if ((presentation == null) && sessionManager.isAutoRotate()) {
            switch (preferences.getBrightnessMode()) {
                case 1 -> {
                    brightness = (getBackgroundColor() == Color.BLACK) ? 1f : -1f;
                }
                case 2 -> {
                    brightness = (getBackgroundColor() != Color.WHITE) ? 1f : -1f;
                }
                case 3 -> {
                    brightness = 1f;
                }
            }
        }
        return brightness;
    }

    public PreferenceProvider createItemSource(MediaSource item) {
        return new GistPreferenceAdapter(item);
    }

    /**
     * Called from routeCallback for selection, unselection and presentation display changes.
     */
    public void onRouteChanged() {
        updateRouteDisplay(false);
    }

    /**
     * file and content URIs always go to the "FileSystem" library. Other schemes use the
     * authority, falling back to "FileSystem" when no library carries that name. The result is
     * null only if no library is registered under "FileSystem".
     */
    public MediaLibrary findSource(Uri packageName) {
        String scheme = packageName.getScheme();
        MediaLibrary provider;
        if ("file".equalsIgnoreCase(scheme) || "content".equalsIgnoreCase(scheme)) {
            provider = sourcesByAuthority.get("FileSystem");
        }
        else {
            String authority = packageName.getAuthority();
            provider = sourcesByAuthority.get(authority);
            if (provider == null)
                provider = sourcesByAuthority.get("FileSystem");
        }
        return provider;
    }

    public List<MediaSource> findItemSources(MediaSource item) {
        return collectItemSources(item, null);
    }

    /**
     * Each library returns its matches for the item and optional path, and null lists are skipped.
     * An empty result comes back as null, not an empty list, so callers must check for null.
     */
    public List<MediaSource> collectItemSources(MediaSource item, Uri path) {
        ArrayList<MediaSource> results = new ArrayList<>();
        for (MediaLibrary source : mSources) {
            List<MediaSource> source_files = source.queryTracks(item, path, mActivity);
            if (source_files != null) {
                results.ensureCapacity(results.size() + source_files.size());
                results.addAll(source_files);
            }
        }
        return results.isEmpty() ? null : results;
    }

    public AnalyzerOptions getSessionState() {
        return sessionManager.getRenderOptions();
    }

    /**
     * getWindowBrightness compares this value with Color.BLACK and Color.WHITE.
     */
    public int getBackgroundColor() {
        return sessionManager.getRenderer().getScrollPosition();
    }

    /**
     * Below API 30 one MediaStore-backed class is used, otherwise another. Both take the
     * application context so they do not hold the activity.
     */
    public void createStorageSource() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            storageSource = new MediaStorePlaylist2(mActivity.getApplicationContext());
        } else {
            storageSource = new MediaStoreFavorites(mActivity.getApplicationContext());
        }
    }

    public PixelReader createRenderSource(PixelReader.Callback callback) {
        return renderer.createPixelReader(callback);
    }

    public ImageCache getAppState() {
        return appState;
    }

    public MediaLibrary[] getSources() {
        return mSources;
    }

    /**
     * Always reloads the media repository, unlike refreshMediaLibrary. Both paths request 8-bit
     * RGB with no alpha, depth or stencil buffer. The casts need sessionManager to hold the types
     * that match the chosen GLES version, or a ClassCastException follows.
     */
    public void setupGlView() {
        mediaRepository.load(mActivity);

        // Initialize the GLSurfaceView
        glView = new GLSurfaceView(mActivity);
        if (preferences.isLegacyOGLES()) {
            glView.setEGLContextClientVersion(1);
            glView.setEGLConfigChooser(8, 8, 8, 0, 0, 0);
            renderer = new Gles10Renderer(
                    (GlPlotRenderer) sessionManager.getRenderOptions(),
                    (MirrorRenderer10) sessionManager.getRenderer(),
                    mActivity.getAppFrame(),
                    sessionManager.getRenderSettings());
        }
        else {
            glView.setEGLContextClientVersion(2);
            glView.setEGLConfigChooser(8, 8, 8, 0, 0, 0);
            renderer = new Gles20Renderer(
                    (SpectrumRenderer2) sessionManager.getRenderOptions(),
                    (MirrorRenderer20) sessionManager.getRenderer(),
                    mActivity.getAppFrame(),
                    sessionManager.getRenderSettings());
        }
        // rootView must be a CoordinatorLayout for this cast. The empty indefinite snackbar is
        // shown only through the modify paths.
        rootView = mActivity.getCoordinator();
        snackbar = Snackbar.make(mActivity, (CoordinatorLayout) rootView, "", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAnchorViewLayoutListenerEnabled(true);
    }

    /**
     * Started by ensureVolumeWatcher and stopped by releaseVolumeWatcher; both implementations
     * ignore a repeated start.
     */
    private interface VolumeWatcher {
        void start();
        void stop();
    }

    /**
     * Callbacks run on the activity's main executor. Mounted, read-only mounted and unmounted
     * states reset the control panel, which in turn stops this watcher.
     */
    private class StorageVolumeWatcher implements VolumeWatcher {
        final StorageManager storageManager;
        private StorageManager.StorageVolumeCallback volumeCallback;

        StorageVolumeWatcher(StorageManager m) {
            storageManager = m;
        }

        @Override
        public void stop() {
            if (volumeCallback == null) return;

            storageManager.unregisterStorageVolumeCallback(volumeCallback);
        }

        @Override
        public void start() {
            if (volumeCallback != null) return;

            volumeCallback = new StorageManager.StorageVolumeCallback() {
                @Override
                public void onStateChanged(@NonNull StorageVolume volume) {
                    final String state = volume.getState();
                    if (Environment.MEDIA_MOUNTED.equals(state) ||
                            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ||
                            Environment.MEDIA_UNMOUNTED.equals(state)) {
                        resetControlPanel();
                    }
                }
            };
            storageManager.registerStorageVolumeCallback(mActivity.getMainExecutor(),
                    volumeCallback);
        }
    }

    /**
     * Mount broadcasts carry a file URI, so the filter needs the file data scheme to match them.
     * From API 33 the receiver is registered as not exported.
     */
    private class MediaMountWatcher implements VolumeWatcher {
        private BroadcastReceiver mountReceiver;

        @Override
        public void stop() {
            if (mountReceiver == null) return;

            mActivity.unregisterReceiver(mountReceiver);
            mountReceiver = null;
        }

        @Override
        public void start() {
            if (mountReceiver != null) return;

            mountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    if (Intent.ACTION_MEDIA_MOUNTED.equals(action) ||
                            Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                        resetControlPanel();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addDataScheme("file");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mActivity.registerReceiver(mountReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mActivity.registerReceiver(mountReceiver, filter);
            }
        }
    }

    /**
     * Shown by refreshPresentation, and builds its content when shown. Without ad-free status, it
     * uses a layout whose label text is a sixteenth of the display's shorter side in pixels: a
     * 1920 by 1080 display gives 67.5 px, with the GL view behind it at index 0. With ad-free
     * status, the GL view fills the whole window.
     */
    private final class SecondaryDisplayPresentation extends Presentation {
        public SecondaryDisplayPresentation(Context context, Display display) {
            super(context, display);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (!store.hasAdFree()) {
                setContentView(LayoutIds.presentationLayout);

                FrameLayout frame = findViewById(ViewIds.presentationFrame);

                Point point = new Point();
                getDisplay().getRealSize(point);
                TextView label = frame.findViewById(ViewIds.sizeLabel);
                float size = Math.min(point.x, point.y) / 16f;
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

                // Add the GLSurfaceView to the FrameLayout container
                frame.addView(glView, 0, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            }
            else {
                setContentView(glView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            }

            // Start rendering immediately if we're already rendering
            if (rendering) {
                glView.onResume();
                screenSession.onResume();
            }
        }
    }
}
