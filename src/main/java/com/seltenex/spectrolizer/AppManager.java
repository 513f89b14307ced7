/*
 * Keeps one process-wide controller that ties the music player, app store, settings, ads,
 * analytics and remote config to whichever main screen is attached. It follows the default network
 * and tells registered listeners when connectivity is gained or lost. It also runs an
 * automatic-exit cycle. A screen detaching records a stop time and starts an alarm. The alarm
 * later calls requestTerminateCheck, and checkTerminate either kills the process or re-arms the
 * alarm. Attaching a screen cancels that cycle, and remote-config values set the timeout and which
 * media-info mode is used.
 */
package com.seltenex.spectrolizer;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import ads.AdManager;
import bootstrap.Bootstrap;
import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceProvider;
import app.imagecache.ImageCache;
import app.imagecache.MediaInfoManager;
import app.playback.ExitAlarmReceiver;
import res.InitFailureScreen;
import app.settings.AboutSection;
import app.settings.AvSyncSettingsPage;
import app.settings.PlayerSettingsPage;
import app.settings.SpectrolizerPreferences;
import app.settings.StoreStatusSection;
import app.settings2.ColorPresetSettings;
import app.settings2.PresetManager;
import app.settings2.SettingsScreen;

import com.seltenex.spectrolizer.service.MediaPlayerManager;
import com.seltenex.spectrolizer.ui.MainActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Iterator;

public class AppManager {
    /**
     * The single instance, built when the class loads; both public fields refer to the same
     * object.
     */
    public static final AppManager INSTANCE = new AppManager();
    public static final AppManager instance = INSTANCE;
    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class.
     * Network callbacks, posted exits and terminate checks all run there.
     */
    private final Handler h = new Handler();
    private final FirebaseAnalytics analytics;
    private final FirebaseRemoteConfig remoteConfig;
    private final ConnectivityManager connectivityManager;
    private final AppSettings preferences;
    private final StorageAccess playbackState;
    private final MediaPlayerManager playerService;
    private final PresetManager uiState;
    private final AdManager dataCache;
    private final NotificationChannelCompat notification;
    private final AppStore appStore;
    /**
     * Holds AvailabilityListener objects with no duplicates; addListener and removeListener
     * maintain it and notifyListeners walks it.
     */
    private final ArrayList listens = new ArrayList();
    private boolean isTelevision;
    private String launchDataString;
    private String resumeDataString;
    /**
     * Holds a Network on API 29 and later, or a NetworkInfo on older systems, and null when there
     * is no usable connection.
     */
    private Object activeNetwork;
    /**
     * Wall-clock milliseconds of the last screen detach, and 0 until one happens. Both terminate
     * timing and the grace period measure from it.
     */
    private long lastStopTime = 0;
    /**
     * Created by startTerminateTimer and dropped by cancelTerminate, so scheduleTerminateAfter
     * does nothing while it is null.
     */
    private ExitAlarmReceiver terminateTimer;
    private MainScreenController currentScreen;
    /**
     * The last runnable posted to h by the terminate logic, kept so cancelTerminate can remove it
     * before it runs.
     */
    private Runnable pendingTask;
    /**
     * Created lazily and reused for every acquisition, so several acquireWakeLock calls share one
     * lock object.
     */
    private PowerManager.WakeLock wakeLock;

    static {
        // Runs after the constructor has finished and both static fields are set. Code reached
        // from init, such as App.onManagerInitialized, can therefore read INSTANCE, while code
        // inside the constructor would still see null.
        INSTANCE.init();
    }

    private AppManager() {
        App applicationContext = App.getInstance();

        // Bootstrap runs before any other service is built; a failure dialog it returns is only
        // made visible at the end of the constructor.
        InitFailureScreen dialog = attemptInit(applicationContext);
        analytics = FirebaseAnalytics.getInstance(applicationContext);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Tracks the default network through callbacks delivered on h rather than a binder
                // thread.
                connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(@NonNull Network network) {
                        super.onAvailable(network);
                        setActiveNetwork(network);
                    }

                    @Override
                    public void onUnavailable() {
                        super.onUnavailable();
                        setActiveNetwork(null);
                    }

                    @Override
                    public void onLost(@NonNull Network network) {
                        super.onLost(network);
                        // Only the network currently held is cleared; losing some other network
                        // leaves the state as it is.
                        if (network.equals(activeNetwork)) {
                            setActiveNetwork(null);
                        }
                    }

                    @Override
                    public void onBlockedStatusChanged(@NonNull Network network, boolean blocked) {
                        super.onBlockedStatusChanged(network, blocked);
                        // A block clears the state only if it hits the held network, and an
                        // unblock adopts this network only if none is held. For example, if
                        // network A is held and B becomes unblocked, nothing changes.
                        if (blocked ? network.equals(activeNetwork) : activeNetwork == null) {
                            setActiveNetwork(blocked ? null : network);
                        }
                    }
                }, h);
            } else {
                // Before API 29, every connectivity broadcast re-reads the active NetworkInfo and
                // stores it only when it reports connected.
                applicationContext.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                        setActiveNetwork((info == null || !info.isConnected()) ? null : info);
                    }
                }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
        preferences = new AppSettings(applicationContext);
        appStore = applicationContext.getAppStore();
        // Trusted hosts are enabled for debug builds or when the app store reports a license.
        MediaHelper.setTrustedHostsEnabled((App.isDebugBuild()) || appStore.isLicensed());

        playbackState = new StorageAccess(applicationContext);
        playerService = new MediaPlayerManager(applicationContext);
        this.uiState = new PresetManager();
        dataCache = new AdManager(applicationContext);
        NotificationManagerCompat nm = NotificationManagerCompat.from(applicationContext);
        // An existing "Spectrolizer" channel is reused as it stands. Only on first run is it
        // created with default importance and no launcher badge.
        NotificationChannelCompat n = nm.getNotificationChannelCompat("Spectrolizer");

        if (n == null) {
            NotificationChannelCompat.Builder b = new NotificationChannelCompat.Builder("Spectrolizer", NotificationManager.IMPORTANCE_DEFAULT);
            b.setName("Spectrolizer");
            b.setDescription("Spectrolizer Music Player");
            b.setShowBadge(false);
            n = b.build();
            nm.createNotificationChannel(n);
        }
        this.notification = n;
        // Resolves settings-page names to the objects that back them. Most names get a new page
        // each call; the store, offers, view-config and audio-effects names return existing
        // objects. Any unlisted name yields null.
        PreferenceHost.setSourceProvider(new PreferenceHost.SourceProvider() {
            @Override
            public PreferenceProvider provideSource(String name) {
                switch (name) {
                    case "ColorPresetEditorUIProxy":
                        return new ColorPresetSettings();
                    case "AppAboutUIProxy":
                        return new AboutSection();
                    case "AppStoreUIProxy":
                        return App.getInstance().getAppStoreUIProxy();
                    case "OffersUIProxy":
                        return App.getInstance().getOffersUIProxy();
                    case "QualitySettingsUIProxy":
                        return new PlayerSettingsPage();
                    case "AVSyncSettingsUIProxy":
                        return new AvSyncSettingsPage();
                    case "LayoutPresetEditorUIProxy":
                        return new SettingsScreen();
                    case "AppSettingsUIProxy":
                        return new SpectrolizerPreferences();
                    case "BonusProgramsUIProxy":
                        return new StoreStatusSection();
                    case "ViewConfig":
                        // Read when the page is requested, so it reflects the preset manager's
                        // current view config rather than the one at construction.
                        return uiState.getCurrentViewConfig();
                    case "AudioFxManager":
                        return getPlayerService().getAudioEffects();
                    default:
                        return null;
                }
            }
        });

        UiModeManager uiModeManager = (UiModeManager) applicationContext.getSystemService(Context.UI_MODE_SERVICE);
        // A device counts as a television when the UI mode says so or when it has no touchscreen
        // at all.
        isTelevision = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION ||
                !applicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);

        // Only before the start dialog has been shown once are these two touch-oriented settings
        // switched off for television devices. Later changes by the user are left alone.
        if (!preferences.isStartDialogDisplayed() && isTelevision) {
            preferences.setAltBackToBrowserMode(false);
            preferences.setRemovingItemsBySwiping(false);
        }

        if (dialog != null) dialog.setVisible(true);
    }

    /**
     * Tries Bootstrap.initialize, then Bootstrap.initializeWith(app). If both fail on an
     * unverified install or a rooted device, it shows a toast and posts a process kill to h. It
     * then returns a hidden failure screen. Otherwise it waits 100 ms and calls initializeWith
     * once more, letting any exception from that last try leave the constructor.
     */
    private InitFailureScreen attemptInit(App app) {
        InitFailureScreen dialog = null;
        try {
            Bootstrap.initialize();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                Bootstrap.initializeWith(app);
            } catch (Exception e2) {
                e2.printStackTrace();
                if (AppStore.isUnverifiedInstall(app) || MediaHelper.isDeviceRooted()) {
                    dialog = new InitFailureScreen();
                    dialog.setVisible(false);
                    Toast.makeText(app, "App initialization failed!", Toast.LENGTH_LONG).show();
                    // Posted rather than run at once, so the kill happens after the current work
                    // on h's looper returns.
                    this.h.post(new Runnable() {
                        @Override
                        public void run() {
                            Process.killProcess(Process.myPid());
                            System.exit(1);
                        }
                    });
                    return dialog;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e3) {
                    throw new RuntimeException(e3);
                }
                Bootstrap.initializeWith(app);
            }
        }
        return dialog;
    }

    /**
     * Listeners are called in registration order on the calling thread. A listener that adds or
     * removes listeners during the callback changes the list under the live iterator.
     */
    private void notifyListeners(boolean available) {
        Iterator it = this.listens.iterator();
        while (it.hasNext()) {
            ((AvailabilityListener) it.next()).onAvailabilityChanged(available);
        }
    }

    protected static void finishApp() {
        // getMainActivity returns null when no screen is attached, so callers must first check one
        // is attached, as forceExit does.
        getMainActivity().finishAffinity();
    }


    public static void showToastRes(int stringResId, int duration) {
        showToastResOpt(stringResId, duration, false);
    }

    /**
     * Prefers the attached screen's snackbar. Without a screen, a plain toast is shown unless
     * showExpediteWarning is set, in which case nothing appears. Toast errors are swallowed.
     */
    public static void showToastResOpt(int stringResId, int duration, boolean showExpediteWarning) {
        MainScreenController displayBox = getCurrentScreen();
        if (displayBox != null) {
            displayBox.showSnackbar(stringResId, duration, showExpediteWarning);
        } else if (!showExpediteWarning) {
            try {
                // The toast gets duration + 1; with Toast's constants, a caller passing 0 gets
                // LENGTH_LONG (1).
                Toast.makeText(App.getInstance(), stringResId, duration + 1).show();
            } catch (Exception ignored) {
            }
        }
        return;
    }

    public static void showToastText(CharSequence text, int duration) {
        showToastTextOpt(text, duration, false);
    }

    /**
     * Same routing as showToastResOpt, but for literal text.
     */
    public static void showToastTextOpt(CharSequence text, int duration, boolean showExpediteWarning) {
        MainScreenController displayBox = getCurrentScreen();
        if (displayBox != null) {
            displayBox.showMessageText(text, duration, showExpediteWarning);
        } else if (!showExpediteWarning) {
            try {
                Toast.makeText(App.getInstance(), text, duration + 1).show();
            } catch (Exception ignored) {
            }
        }
        return;
    }

    /**
     * Notifies only on a real change. Going from null to a network sends true, from a network to
     * null sends false. Receiving an equal network again sends nothing.
     */
    private void setActiveNetwork(Object network) {
        if (this.activeNetwork != null && network != null) {
            // Networks are compared by their string form, not by identity
            if (!this.activeNetwork.toString().equals(network.toString())) {
                this.activeNetwork = network;
                notifyNetworkChanged();
            }
        } else if (this.activeNetwork != network) {
            this.activeNetwork = network;
            notifyNetworkChanged();
        }
    }

    private void scheduleTerminateAfter(int seconds) {
        if (terminateTimer != null) {
            terminateTimer.scheduleExit(seconds);
        }
    }

    /**
     * Runs on h's looper. When auto-terminate is off or the timeout is 0, it cancels everything.
     * When the timeout has passed, the player is idle, and either TerminateATSO is set or the task
     * was removed, it releases resources and posts a process kill. Otherwise it re-arms the alarm.
     */
    private void checkTerminate() {
        App app = App.getInstance();

        if (!app.isAutoTerminateEnabled()) {
            cancelTerminate();
        } else {
            long currentTime = System.currentTimeMillis();
            long delta = currentTime - this.lastStopTime;
            long terminationInterval = getTerminateTimeoutMs();

            if (terminationInterval == 0) {
                cancelTerminate();
            } else if (delta > terminationInterval && playerService.isIdle() && (shouldTerminateAtSo() || app.isTaskRemoved())) {
                if (playerService.hasActiveStream()) {
                    playerService.releaseStream();
                }
                if (App.getInstance().getActiveTaskCount() > 0) {
                    App.getInstance().cancelActiveTasks();
                }
                // Cancelling comes before pendingTask is set, so the kill runnable posted below is
                // not removed by it.
                cancelTerminate();
                // The 5-second wake lock keeps the device awake until the posted kill runs and
                // releases it.
                final PowerManager.WakeLock wl = this.acquireWakeLock(5000);
                Runnable terminate = new Runnable() {
                    @Override
                    public void run() {
                        pendingTask = null;
                        MediaHelper.releaseWakeLock(wl);
                        try {
                            Process.killProcess(Process.myPid());
                        } catch (Exception ee) {
                            System.exit(0);
                        }
                    }
                };
                pendingTask = terminate;
                h.post(terminate);
            } else if (delta >= terminationInterval) {
                // The timeout has passed but the player is busy or the exit condition is not met,
                // so the check is retried in 600 seconds.
                scheduleTerminateAfter(600);
            } else {
                // Schedules the remaining time in seconds, never less than 600. With a 30-minute
                // timeout (1,800,000 ms) and 10 minutes elapsed, 1,200,000 / 1000 gives 1200 s.
                // With 25 minutes elapsed, it gives 300, which is raised to 600.
                long sinceLast = (terminationInterval - delta) / 1000L;
                if (sinceLast <= 600) {
                    sinceLast = 600;
                }
                scheduleTerminateAfter((int) sinceLast);
            }
        }
    }

    public static MainActivity getMainActivity() {
        return INSTANCE.getActivity();
    }

    public static MainScreenController getCurrentScreen() {
        return INSTANCE.getScreen();
    }

    public static Resources getResources2() {
        return INSTANCE.getActivityResources();
    }

    /**
     * Runs once from the static initializer, after every field is set, and finishes by telling the
     * App the manager is ready.
     */
    private void init() {
        appStore.refreshOnStart();
        playerService.initPlayer();
        MediaInfoManager.getInstance().setMode(getMediaInfoMode());
        App.getInstance().onManagerInitialized();
    }


    /**
     * Queries the ConnectivityManager directly instead of the tracked activeNetwork field; API
     * level 29 is Android Q.
     */
    public boolean isNetworkAvailable() {
        if (Build.VERSION.SDK_INT >= 29) {
            return connectivityManager.getActiveNetwork() != null;
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
    }


    public boolean isTelevision() {
        return this.isTelevision;
    }

    protected void updateMediaInfo() {
        // Needed whenever currentScreen changes, because getMediaInfoMode picks its remote-config
        // key from whether a screen is attached.
        MediaInfoManager.getInstance().setMode(getMediaInfoMode());
    }

    protected void notifyNetworkChanged() {
        notifyListeners(activeNetwork != null);
    }

    public MediaPlayerManager getPlayerService() {
        return playerService;
    }

    /**
     * First cancels any pending idle stop and terminate cycle, because a screen is in use again.
     * It then swaps the active flag from the old screen to the new one. Repeating the same screen
     * skips the swap, but cleanup is still scheduled.
     */
    public void setCurrentScreen(MainScreenController newScreen) {
        shutdownPlayer();
        getAppStore().noOpHook();
        if (currentScreen != newScreen) {
            if (currentScreen != null) {
                currentScreen.setActive(false);
            }
            this.currentScreen = newScreen;
            if (newScreen != null) {
                newScreen.setActive(true);
            }
            updateMediaInfo();
        }
        ImageCache.getInstance().scheduleCleanup(false);
    }

    /**
     * Duplicates are ignored. A new listener is told true at once if a network is already held,
     * but gets no call when none is.
     */
    public void addListener(AvailabilityListener lsner) {
        if (!listens.contains(lsner)) {
            listens.add(lsner);
            if (activeNetwork != null) {
                lsner.onAvailabilityChanged(true);
            }
        }
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    public void recreateActivity() {
        Activity activity = getMainActivity();
        if (activity != null) {
            // Presets are reset only when an activity exists to be recreated; without one, nothing
            // happens.
            uiState.resetPresets();
            activity.recreate();
        }
    }

    public AppSettings getPreferences() {
        return preferences;
    }

    /**
     * True only when the data string differs from both the stored launch and resume strings.
     * TextUtils.equals treats two nulls as equal, so with no stored launch data, an intent without
     * data is not new.
     */
    public boolean isNewDataIntent(Intent intent) {
        String newStr = intent.getDataString();
        return !TextUtils.equals(newStr, launchDataString) && !TextUtils.equals(newStr, resumeDataString);
    }

    public boolean shouldRecordAllFsExceptions() {
        return remoteConfig.getBoolean("RecordAllFSExceptions");
    }

    public boolean shouldStopFsPendingService() {
        return remoteConfig.getBoolean("StopFSPendingService");
    }

    /**
     * Does nothing when the timeout is 0 or negative. Otherwise it arms the alarm for the time
     * left until the timeout, at least 60 seconds. With a 30-minute timeout, 10 minutes elapsed
     * gives 1200 s, and an already-passed timeout gives 60 s.
     */
    public void startTerminateTimer(boolean waitLonger) {
        long terminationInterval = getTerminateTimeoutMs();
        if (terminationInterval <= 0) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        long delta = currentTime - this.lastStopTime;
        int sinceLast = 60;
        if (delta < terminationInterval) {
            long temp = (terminationInterval - delta) / 1000L;
            if (temp > sinceLast) {
                sinceLast = (int) temp;
            }
        }

        if (terminateTimer == null) {
            // The alarm calls requestTerminateCheck when it fires; the receiver is created once
            // and reused until cancelTerminate drops it.
            terminateTimer = new ExitAlarmReceiver(App.getInstance(), this::requestTerminateCheck);
        }

        App.getInstance().setTerminateScheduled(true);
        terminateTimer.scheduleExit(sinceLast);
    }

    public StorageAccess getPlaybackState() {
        return playbackState;
    }

    public void setLaunchDataString(Intent intent) {
        this.launchDataString = intent.getDataString();
    }

    public void setResumeDataString(Intent intent) {
        this.resumeDataString = intent.getDataString();
    }


    public boolean shouldTerminateAtSo() {
        return remoteConfig.getBoolean("TerminateATSO");
    }


    /**
     * Remote config gives minutes, converted here to milliseconds: 15 gives 15 × 60 × 1000 =
     * 900,000.
     */
    public long getTerminateTimeoutMs() {
        return remoteConfig.getLong("TerminateTimeout") * 60L * 1000L;
    }


    /**
     * Acts only when the detaching screen is the current one. It records the stop time, then shuts
     * down unless the activity is only changing configuration, such as on rotation. That way a
     * rotation never starts the exit timer.
     */
    public void onScreenDetached(MainScreenController displayBox) {
        if (currentScreen == displayBox) {
            currentScreen.setActive(false);
            lastStopTime = System.currentTimeMillis();
            currentScreen = null;
            if (!displayBox.getActivity().isChangingConfigurations()) {
                shutDown(displayBox.getActivity().isExitRequested());
            }
            updateMediaInfo();
        }
    }

    public void removeListener(AvailabilityListener lsner) {
        listens.remove(lsner);
    }


    public PresetManager getUiProxies() {
        return uiState;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }


    public AdManager getDataCache() {
        return dataCache;
    }


    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }


    public AppStore getAppStore() {
        return appStore;
    }

    /**
     * Runs when the main screen goes away for real. It schedules an idle stop of the player and a
     * full image-cache cleanup, then arms the terminate alarm.
     */
    public void shutDown(boolean exitRequested) {
        appStore.clearFullscreenSkip();
        playerService.scheduleIdleStop();
        ImageCache.getInstance().scheduleCleanup(true);
        startTerminateTimer(exitRequested);
    }

    /**
     * True once 2000 ms have passed since the last detach. It is also true before any detach,
     * since lastStopTime starts at 0.
     */
    public boolean isGracePeriodOver() {
        long currentTime = System.currentTimeMillis();
        long delta = currentTime - this.lastStopTime;
        return delta >= 2000;

    }

    /**
     * Removes any posted runnable, stops and unregisters the alarm, and clears the App's scheduled
     * flag. A later startTerminateTimer must build a new receiver.
     */
    public void cancelTerminate() {
        if (pendingTask != null) {
            h.removeCallbacks(pendingTask);
        }
        if (terminateTimer != null) {
            terminateTimer.cancelAlarm();
            terminateTimer.unregister();
            terminateTimer = null;
        }
        App.getInstance().setTerminateScheduled(false);
    }


    /**
     * Called by the alarm. On the main looper, the check runs at once under a 5-second wake lock.
     * From any other thread, it is posted to h and the lock is released after the check runs.
     */
    public void requestTerminateCheck() {
        PowerManager.WakeLock wl;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            wl = this.acquireWakeLock(5000);
            checkTerminate();
            MediaHelper.releaseWakeLock(wl);
        } else {
            wl = this.acquireWakeLock(5000);
            final PowerManager.WakeLock lock = wl;
            Runnable terminate = new Runnable() {
                @Override
                public void run() {
                    pendingTask = null;
                    checkTerminate();
                    MediaHelper.releaseWakeLock(lock);
                }
            };
            pendingTask = terminate;
            this.h.post(terminate);
        }
    }


    public void shutdownPlayer() {
        this.playerService.cancelIdleStop();
        cancelTerminate();
    }

    public MainActivity getActivity() {
        if (currentScreen != null) {
            return currentScreen.getActivity();
        } else {
            return null;
        }
    }

    public MainScreenController getScreen() {
        return currentScreen;
    }

    public Resources getActivityResources() {
        if (currentScreen != null) {
            return currentScreen.getActivity().getResources();
        } else {
            return null;
        }
    }

    /**
     * Returns null when wake locks are disabled or acquiring throws. With a duration of 0 or less,
     * it returns the lock without acquiring it. A timed acquire releases itself after the given
     * milliseconds even if nobody releases it.
     */
    protected PowerManager.WakeLock acquireWakeLock(long duration) {
        if (App.isWakeLockDisabled()) {
            return null;
        }
        if (wakeLock == null) {
            wakeLock = App.newWakeLock("AppManager");
        }
        if (wakeLock != null && duration > 0) {
            try {
                wakeLock.acquire(duration);
            } catch (Exception e) {
                return null;
            }
        }
        return wakeLock;
    }

    public int getMediaInfoMode() {
        // Uses "MediaInfoModeF" while a screen is attached and "MediaInfoModeB" otherwise; the
        // long from remote config is cast to int.
        return (int) remoteConfig.getLong((currentScreen == null) ? "MediaInfoModeB" : "MediaInfoModeF");
    }

    public interface AvailabilityListener {
        void onAvailabilityChanged(boolean z);
    }

    /** An availability listener that hears the change as a permission result. */
    public interface PermissionResultListener extends AvailabilityListener {
        void onPermissionResult(boolean allowed);

        @Override
        default void onAvailabilityChanged(boolean z) {
            onPermissionResult(z);
        }
    }

    // The names other parts of the app call these members by.

    public static void showMessage(int stringResId, int duration) {
        // These aliases forward without change to the methods above, so they show the same routing
        // and duration handling.
        showToastRes(stringResId, duration);
    }

    public static void showMessageRes(int stringResId, int duration) {
        showToastRes(stringResId, duration);
    }

    public static void showToast(int stringResId, int duration) {
        showToastRes(stringResId, duration);
    }

    public static void showMessage(CharSequence text, int duration) {
        showToastText(text, duration);
    }

    public static void showToast(CharSequence text, int duration) {
        showToastText(text, duration);
    }

    public static void logDebug(String message, int duration) {
        // Shows the message to the user through showToastText; it writes nothing to a log.
        showToastText(message, duration);
    }

    public static MainScreenController getScreenController() {
        return getCurrentScreen();
    }

    public static MainActivity getCurrentActivity() {
        return getMainActivity();
    }

    /** Ends the app at once: the activities are finished and the process is killed. */
    public static void forceExit() {
        if (getMainActivity() != null) {
            finishApp();
        }
        // Runs after the activities have been asked to finish, on h's looper, once the current
        // message returns.
        INSTANCE.h.post(new Runnable() {
            @Override
            public void run() {
                App.getInstance().terminate();
            }
        });
    }

    public MediaPlayerManager getPlayer() {
        return playerService;
    }

    public MediaPlayerManager getService() {
        return playerService;
    }

    public PresetManager getPresetManager() {
        return uiState;
    }

    public PresetManager getStatus() {
        return uiState;
    }

    public AppStore getStore() {
        return appStore;
    }

    /**
     * Returns the same AppStore as getAppStore and getStore.
     */
    public AppStore getInterstitialManager() {
        return appStore;
    }

    public AdManager getAdsController() {
        return dataCache;
    }

    public AppSettings getSettings() {
        return preferences;
    }

    public boolean isReady() {
        return appStore.isStarted();
    }

    public boolean isRestricted() {
        // Any restriction level above 0 counts as restricted.
        return appStore.getRestrictionLevel() > 0;
    }

    public void applyReset() {
        // Resets presets and recreates the main activity; with no screen attached, it does
        // nothing.
        recreateActivity();
    }

    public boolean shouldHandleIntent(Intent intent) {
        // Compare with the two data strings stored by processLaunchIntent and processNewIntent.
        return isNewDataIntent(intent);
    }

    public void processLaunchIntent(Intent intent) {
        setLaunchDataString(intent);
    }

    public void processNewIntent(Intent intent) {
        setResumeDataString(intent);
    }
}
