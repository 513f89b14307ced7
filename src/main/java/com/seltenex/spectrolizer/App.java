package com.seltenex.spectrolizer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

import app.colorpicker.PreferenceProvider;
import app.settings.OutputDevicePage;

import com.seltenex.spectrolizer.service.Media3PlaybackLibService;
import com.seltenex.spectrolizer.service.MediaKeyReceiver;

/**
 * The Application. It is the process-wide Context, the wake-lock factory and the answer to the
 * licence and feature questions of the screens. Those answers come from the store: unpaid and
 * unlicensed give the free level 0.
 */
public class App extends Application {
    /**
     * Set in onCreate and never cleared. Before that the static getters return null.
     */
    private static App instance;
    private AppStore appStore;
    private boolean terminateScheduled;
    private boolean managerReady;
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is set before anything reaches AppManager.INSTANCE, whose constructor reads it.
        instance = this;
        // The callbacks are registered only from API 24. Below it, this class never calls the
        // store's onStart and onStop.
        if (Build.VERSION.SDK_INT >= 24) {
            registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStarted(Activity activity) {
                    // startedActivities counts started minus stopped activities, and only the 0 to
                    // 1 and 1 to 0 edges call back. Two starts and one stop leave it at 1, so no
                    // background call is made.
                    if (startedActivities++ == 0) onForeground();
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    if (--startedActivities == 0) onBackground();
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle state) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle state) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
        // The process start: the manager creates settings, store, storage, player and the rest.
        AppManager.INSTANCE.getAppStore();
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    /** The context handed to native code (Xt) and the ad views. */
    public static App C() {
        return instance;
    }

    public static App getSettings() {
        return instance;
    }

    public static App getLicense() {
        return instance;
    }

    public static App getFeatures() {
        return instance;
    }

    /** A debuggable build: the manifest's android:debuggable. */
    public static boolean isDebugBuild() {
        // Null-safe, so it can be asked before onCreate; it then answers false.
        return instance != null && (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebug() {
        return isDebugBuild();
    }

    public static boolean isDebugEnabled() {
        return isDebugBuild();
    }

    public static boolean isTestBuild() {
        return isDebugBuild();
    }

    /** Ad debugging flags. */
    public static boolean i() {
        return isDebugBuild();
    }

    public static boolean I() {
        return isDebugBuild();
    }

    public static boolean isUnlocked() {
        // Before onCreate this is false. Any tier above 0 counts as unlocked.
        return instance != null && instance.getTier() > 0;
    }

    public static boolean isWakeLockDisabled() {
        // Counts as disabled before onCreate or without a power service. newWakeLock has no such
        // guard and would throw in those cases.
        return instance == null || instance.getSystemService(Context.POWER_SERVICE) == null;
    }

    public static PowerManager.WakeLock newWakeLock(String tag) {
        PowerManager pm = (PowerManager) instance.getSystemService(Context.POWER_SERVICE);
        // The tag gets the app prefix. A partial lock keeps the CPU running while the screen may
        // turn off.
        return pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Spectrolizer:" + tag);
    }

    public static PowerManager.WakeLock createWakeLock(String tag) {
        return newWakeLock(tag);
    }

    /** The one store of the app; it has no billing, so every purchase query answers unpaid. */
    public AppStore getAppStore() {
        // Created on first use and then kept for the life of the process.
        if (appStore == null) {
            appStore = new ReviewPrompt(this);
        }
        return appStore;
    }

    /** AppManager.INSTANCE is set and its start-up work done: it may be reached from here on. */
    public void onManagerInitialized() {
        // Set once and never reset. refreshPlaybackState checks it so that AppManager.INSTANCE is
        // not reached before start-up is done.
        managerReady = true;
    }

    public void onForeground() {
        getAppStore().onStart();
    }

    public void onBackground() {
        getAppStore().onStop();
    }

    /** The licence tier: the store's effective level, 0 when unpaid. */
    public int getTier() {
        return getAppStore().getEffectiveLevel();
    }

    public boolean isPro() {
        // Tier 4 and up counts as pro. With an unpaid store the tier is 0, so this is false.
        return getTier() >= 4;
    }

    public int getPurchaseCount() {
        String[] purchases = getAppStore().getConfirmedPurchases();
        // A null purchase list counts as none.
        return purchases == null ? 0 : purchases.length;
    }

    public int getRemainingCount() {
        return getTier();
    }

    public int getBonusResolutionCount() {
        return getTier();
    }

    public int getFeatureLevel() {
        return getTier();
    }

    public int getLevel() {
        return getTier();
    }

    public int getAdvancedOptions() {
        return getTier();
    }

    public int getDeviceClass() {
        return getTier();
    }

    public int getVariant() {
        return getTier();
    }

    public int getAppMode() {
        return getTier();
    }

    public int getVolumeStepCount() {
        return getTier();
    }

    public int d() {
        return getTier();
    }

    /** The sum of the APK's dex CRCs, as native code reads it through Xt. */
    public int getVersionHash() {
        // The long sum is cut to int and wraps. For example, two CRCs of 0xFFFFFFFF sum to
        // 0x1FFFFFFFE, which becomes -2.
        return (int) MediaHelper.getDexChecksum(getApplicationInfo().publicSourceDir);
    }

    /** 0 for a light theme, 1 for night mode. */
    public int getThemeType() {
        // An undefined night mode counts as light (0).
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? 1 : 0;
    }

    /** 0 when there is no media router for a second display. */
    public int getExternalDisplayMode() {
        return getSystemService(Context.MEDIA_ROUTER_SERVICE) != null ? 1 : 0;
    }

    public boolean isBackgroundRestricted() {
        // Background restriction exists only from API 28. Earlier releases always answer false.
        return Build.VERSION.SDK_INT >= 28 && ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).isBackgroundRestricted();
    }

    public boolean hasOverlayPermission() {
        // Before API 23 the overlay permission comes with the install, so the answer there is
        // true.
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this);
    }

    public PreferenceProvider getAppStoreUIProxy() {
        return new OutputDevicePage(true);
    }

    public PreferenceProvider getOffersUIProxy() {
        return new OutputDevicePage(false);
    }

    public ComponentName getPlaybackServiceComponent() {
        return new ComponentName(this, Media3PlaybackLibService.class);
    }

    public Class<?> getServiceClass() {
        return Media3PlaybackLibService.class;
    }

    public PendingIntent createMediaKeyIntent(Context context, int keyCode) {
        return MediaKeyReceiver.createMediaButtonPendingIntent(context, keyCode);
    }

    /** Playback (re)started: a pending idle termination no longer applies. */
    public void refreshPlaybackState() {
        // Cancels only when a termination is pending, and only once the manager exists.
        if (managerReady && terminateScheduled) {
            AppManager.INSTANCE.cancelTerminate();
        }
    }

    public boolean isAutoTerminateEnabled() {
        // Debug builds never terminate themselves when idle.
        return !isDebugBuild();
    }

    public void setTerminateScheduled(boolean scheduled) {
        terminateScheduled = scheduled;
    }

    /** No task of the app is left, e.g. after the user swiped it away. */
    public boolean isTaskRemoved() {
        // getAppTasks lists only this app's tasks, so 0 means none of its tasks is left.
        return getActiveTaskCount() == 0;
    }

    public int getActiveTaskCount() {
        return ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getAppTasks().size();
    }

    public void cancelActiveTasks() {
        for (ActivityManager.AppTask task : ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getAppTasks()) {
            task.finishAndRemoveTask();
        }
    }

    public void terminate() {
        Process.killProcess(Process.myPid());
        // Runs only if killProcess returns.
        System.exit(0);
    }
}
