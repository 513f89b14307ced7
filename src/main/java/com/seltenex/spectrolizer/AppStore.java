package com.seltenex.spectrolizer;

import ads.InterstitialAdManager;
import ads.InterstitialController;
import ads.MrecAdManager;
import ads.NativeAdManager;
import ads.RewardedAdManager;
import app.res.StringIds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.ArrayMap;
import android.widget.Toast;

import com.seltenex.spectrolizer.service.MediaPlayerManager;
import com.seltenex.spectrolizer.ui.MainActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@SuppressLint("SyntheticAccessor, UnknownNullness")
public abstract class AppStore {

    /**
     * Level and rate of the size in use, written only by recalculateLimits; a change to either of
     * them fires onLimitsChanged and so reaches the refresh listeners.
     */
    private int activeBannerCount;
    private int activeRewardPercent;
    /**
     * Set by recalculateLimits when the stored user choice or a penalty cap had to be lowered;
     * setBonusLevelEnabled reads it to decide whether to recalculate again.
     */
    private boolean limitReached;
    /**
     * Upper bounds used by setBannerCount and setRewardPercent, set in initLimits; until
     * loadSettings runs they stay 0, so those setters then clamp to 0 and to 60.
     */
    private int maxBannerCount;
    private int rewardPercentLimit;
    public NativeAdManager nativeAdManager;
    /**
     * Interstitial or MREC loader, built on first use by getOrCreateAdLoader; dropStaleAdLoader
     * and resetLoaders set it to null so the next call builds one that matches the current
     * AdFullscreenMREC value.
     */
    private InterstitialController adLoader;
    /**
     * Kept in memory only, unlike the two load times stored in preferences; getLastAdLoadTime
     * takes the latest of the three.
     */
    private long lastAdFailTime;
    private ActionListener actionListener;
    /**
     * Rewarded video loader, built on first use by getVideoAdLoader with its state callback wired
     * to videoAdStatusListener.
     */
    private InterstitialController videoAdLoader;
    /**
     * The one running offer countdown, or null; setActiveTimer stops the previous one before
     * another starts, so two countdowns do not tick at once.
     */
    private CountdownTask activeTimer;
    /**
     * Prompt chosen by the UI; its type (1 for banner removal, 2 for unlock) decides what
     * applyPurchase grants, and it stays set after a grant.
     */
    private PromptItem pendingPrompt;
    /**
     * Mirrors whether a BannerTimer is running: its start and stop set this through
     * setOfferActiveFromTimer, which tells flagListener.
     */
    private boolean offerActive;
    private FlagListener flagListener;
    /**
     * Set by OfferTimer.start and cleared by its stop; while set, recalculateLimits takes level
     * and rate from it instead of the stored choices.
     */
    private OfferTimer offerTimer;
    private ModeListener modeListener;
    private boolean activated;
    private PreferenceListener preferenceListener;
    /**
     * Replaced by setFlagListenerBody, which compares array references, not contents.
     */
    private String[] confirmedPurchases;
    public boolean restrictionNotified;
    /**
     * Built without a Looper argument, so it binds to the Looper of the constructing thread, which
     * must have one; countdown ticks, the delayed ad check and the video reload all run there.
     */
    private final Handler mHandler = new Handler();
    private boolean started = false;
    private boolean reinstallReported = false;
    private int attempts = 0;
    private int retries = 0;
    private final ArrayList<Observer> listeners = new ArrayList<>();
    private int pendingCount = 0;
    private final ArrayList<Object> pendingItems = new ArrayList<>();
    public boolean updateDismissed = false;
    /**
     * Limits the Time_Cheat event to one report per backwards clock; cleared once the clock moves
     * past the stored time again.
     */
    private boolean timeCheatReported = false;
    /**
     * 0 means no restriction; any other value turns the penalty on, and values above 1 also log
     * Restriction_Max.
     */
    private int restrictionLevel = 0;
    private boolean isPenaltyActive = false;
    /**
     * While true both ad interval getters return 1 minute; it is entered when a penalty ends with
     * a low enough score and left on an ad dismissal once no penalty is active.
     */
    private boolean frequentAdsMode = false;
    /**
     * Set when a penalty begins; Penalties_End reports the minutes since then, and the bonus path
     * of shouldShowRatePrompt requires it to be 0, meaning no penalty began in this instance.
     */
    private long penaltyStartTime = 0L;
    /**
     * Read from the data cache in loadSettings; on a licensed install it adds one level above the
     * edition in recalculateLimits.
     */
    private boolean bonusLevelEnabled = false;
    private final ArrayList<RefreshListener> refreshListeners = new ArrayList<>();
    public boolean userFlag = false;
    public boolean welcomeShown = false;
    public boolean trialNoticeShown = false;
    public boolean bonusDismissed = false;
    public boolean bonusNoticeShown = false;
    public ads.AdSession mrecAd;
    private boolean ready = false;
    private final Connectivity connectivity = new Connectivity();

    /**
     * Reacts to a full-screen ad being shown and closed: keeps playback in step with the overlay,
     * restarts the interval clock and turns on the timer flag that makes gift minutes available.
     */
    private final InterstitialController.ControllerListener interstitialCallback = new InterstitialController.ControllerListener() {
        // Playback state captured when the ad shows, so dismissal resumes only what was playing
        // before.
        private boolean wasPlaying;

        @Override
        public void onShown() {
            MediaPlayerManager player = AppManager.INSTANCE.getPlayer();
            player.onAdOverlayShown();
            wasPlaying = player.isPlaying();
            // Outside frequent-ads mode a shown ad turns on the timer flag, which lets
            // getPromoGiftCount return the PromoG minutes instead of 0.
            if (!isFrequentAdsMode()) {
                setTimerActive(true);
            }
            // Restarts the clock read by getMinutesSinceListTime, so the next load waits a full
            // interval from this showing.
            saveListTimestamp(System.currentTimeMillis());
            // At promo level -1 an activated user loses any standing gift offer once an ad has
            // been seen.
            if (getPromoLevel() < 0 && isActivated()) {
                setGiftOffer(false);
            }
        }

        @Override
        public void onDismissed() {
            AppManager appManager = AppManager.INSTANCE;
            MediaPlayerManager player = appManager.getPlayer();
            player.onAdOverlayHidden();
            if (wasPlaying) {
                player.playAfterFocus();
            }
            // Frequent-ads mode covers a single shown ad: dismissal ends it unless a penalty is
            // still active, and the timer flag is not raised in that case.
            if (!isFrequentAdsMode()) {
                setTimerActive(true);
            } else {
                resetFrequentAdsMode();
            }
            // Stamped again at dismissal so the interval counts from when the ad was closed rather
            // than when it opened.
            saveListTimestamp(System.currentTimeMillis());
            if (getPromoLevel() < 0 && isActivated()) {
                setGiftOffer(false);
            }
            // Lets the data cache react to the closed ad, as the rewarded listener also does on
            // its dismissal.
            appManager.getDataCache().onAdClosed();
        }

        @Override
        public void onExpired() {
        }
    };

    /**
     * Tracks the interstitial loader: a fresh load may be offered as a gift and is stamped in
     * preferences, while a failure of an enabled loader is stamped in memory.
     */
    private final InterstitialController.AdStateCallback interstitialStatusListener = new InterstitialController.AdStateCallback() {
        @Override
        public void onStateChanged(InterstitialController.AdState state) {
            if (state == InterstitialController.AdState.Loaded) {
                // The gift is offered only when no countdown runs; notifyLoaderReady repeats this
                // check when a countdown is cleared.
                if (!hasActiveTimer()) {
                    setGiftOffer(true);
                }
                saveLastInterstitialLoadTime(System.currentTimeMillis());
            } else if (state == InterstitialController.AdState.Failed && adLoader.isEnabled()) {
                // Only failures of an enabled loader count, so a disabled loader does not push
                // back getLastAdLoadTime.
                setLastAdFailTime(System.currentTimeMillis());
            }
        }
    };

    /**
     * Wall-clock time of the first checkVideoAdAvailability call, 0 until then; scheduleAdCheck
     * stops checking a few minutes after it.
     */
    private long checkStartMillis = 0L;
    /**
     * Once set by scheduleAdCheck, further checks are skipped until toggleAdChecks flips it back.
     */
    private boolean adChecksStopped = false;
    /**
     * Raised when an interstitial shows or closes outside frequent-ads mode; cleared by a grant,
     * by entering frequent-ads mode and when a penalty begins. While false, getPromoGiftCount is 0
     * and gift grants return early.
     */
    private boolean timerActive = false;
    /**
     * Whether a loaded interstitial is on offer as a gift; changes reach the preference listener
     * as SetGiftUnlockOfferExistChanged.
     */
    private boolean giftOffer = false;
    public boolean videoAdPending = false;
    /**
     * Remembers a reported failure so the first later non-failure state sends one recovery notice.
     */
    private boolean videoAdFailed = false;

    /**
     * Rewarded loader states go to the registered video status listeners first, then drive the
     * pending and failed flags.
     */
    private final InterstitialController.AdStateCallback videoAdStatusListener = new InterstitialController.AdStateCallback() {
        @Override
        public void onStateChanged(InterstitialController.AdState state) {
            notifyVideoStatusListeners(state);
            // Any state whose code is Failed's or higher counts as a failure, so this relies on
            // the order of the codes in AdState.
            if (state.code >= InterstitialController.AdState.Failed.code) {
                if (videoAdLoader.isEnabled()) {
                    // As on the interstitial path, only failures of an enabled loader are stamped,
                    // here in preferences.
                    saveLastVideoLoadTime(System.currentTimeMillis());
                }
                videoAdPending = false;
                videoAdFailed = true;
                notifyPreferenceListener("VideoAdLoaderStatusChanged");
            } else if (videoAdFailed) {
                videoAdFailed = false;
                notifyPreferenceListener("VideoAdLoaderStatusChanged");
            }
        }
    };

    private final ArrayList<InterstitialController.AdStateCallback> videoStatusListeners = new ArrayList<>();

    /**
     * One shared instance, so scheduleVideoReload and reloadVideoAd can cancel a pending reload
     * with removeCallbacks.
     */
    private final Runnable videoReloadRunnable = new Runnable() {
        @Override
        public void run() {
            reloadVideoAd();
        }
    };

    /**
     * Told about every countdown change through onStarted and every tick through onStopped.
     */
    private final ArrayList<LifecycleListener> lifecycleListeners = new ArrayList<>();
    private boolean secondaryNotified = false;
    /**
     * A skip for this instance only; while true getFullscreenIssue reports 0.
     */
    private boolean skipFullscreenFlag = false;
    private final Context context;
    private final FirebaseRemoteConfig remoteConfig;
    /**
     * Null when the package manager records no installer; isLicensed, getVersionValue and the
     * analytics properties branch on it.
     */
    private final String installerPackage;
    /**
     * Stays null if the lookup in the constructor throws; read later for the version code and the
     * install and update times.
     */
    protected PackageInfo packageInfo;
    /**
     * Setters put into this one shared editor; since apply writes everything buffered, a put left
     * unapplied, as by setNoticeCount with commit false, is written by the next setter's apply.
     */
    protected final SharedPreferences mainPrefs;
    protected final SharedPreferences.Editor mainPrefsEditor;
    /**
     * Exposed to subclasses; nothing in this class reads or writes it.
     */
    protected final SharedPreferences updatePrefs;
    protected final SharedPreferences.Editor updatePrefsEditor;
    /**
     * Holds the trusted time; its editor is applied only in commitUsageState, so the updates made
     * by getTrustedTime wait for that call.
     */
    private final SharedPreferences usagePrefs;
    private final SharedPreferences.Editor usagePrefsEditor;

    /**
     * Reads the installer and package info once, opens the three preference files, registers
     * remote defaults and seeds the interval clock on first run; remote values are fetched later
     * by startSession.
     */
    protected AppStore(Context ctx) {
        context = ctx;
        remoteConfig = FirebaseRemoteConfig.getInstance();

        String myPackageName = ctx.getPackageName();

        PackageManager myPackageMgr = ctx.getPackageManager();

        installerPackage = myPackageMgr.getInstallerPackageName(myPackageName);

        try {
            packageInfo = myPackageMgr.getPackageInfo(myPackageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Mode 0 keeps the file private to the app; the same holds for the two files below.
        mainPrefs = this.context.getSharedPreferences("SPJ", 0);
        mainPrefsEditor = mainPrefs.edit();

        updatePrefs = this.context.getSharedPreferences("SPS", 0);
        updatePrefsEditor = updatePrefs.edit();

        usagePrefs = this.context.getSharedPreferences("SPU", 0);
        usagePrefsEditor = usagePrefs.edit();

        // Registered before startSession fetches, so keys without a fetched value fall back to
        // these.
        setRemoteDefaults();

        // On first run the clock is set 7,080,000 ms (118 minutes) back: with the default
        // on-demand interval of 120 minutes the first interstitial may load about two minutes
        // later.
        if (this.getLastCheckTime() == 0L) {
            this.saveListTimestamp(System.currentTimeMillis() - 7080000L);
        }
    }

    /**
     * Levels 1 to 4 give (level + 1) * 120 by (level + 1) * 100, so 3 gives "480x400"; any other
     * value, including 0, 5 and negatives, gives 120x100, the first step of the same pattern.
     */
    public static String getAdSizeForLevel(int level) {
        switch (level) {
            case 1:
                return "240x200";
            case 2:
                return "360x300";
            case 3:
                return "480x400";
            case 4:
                return "600x500";

            default:
                return "120x100";
        }
    }

    /**
     * Shares the store page link from getStoreUrl as plain text through a chooser; false means no
     * activity could take the chooser.
     */
    public static boolean shareApp(Context ctx) {
        Uri uri = Uri.parse(getStoreUrl(ctx));
        String title = ctx.getString(StringIds.shareSubject);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, uri.toString());
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        // A null title leaves the chooser's heading to the system.
        Intent chooser = Intent.createChooser(shareIntent, null);
        try {
            ctx.startActivity(chooser);
            return true;
        } catch (android.content.ActivityNotFoundException ex) {
            return false;
        }
    }

    /**
     * Called from BannerTimer start and stop; flagListener hears only real changes.
     */
    private void setOfferActiveFromTimer(boolean active) {
        if (this.offerActive != active) {
            this.offerActive = active;
            FlagListener listener = this.flagListener;
            if (listener != null) {
                listener.onFlagChanged(active);
            }
        }
    }

    /**
     * Order matters: the old countdown stops first (an OfferTimer then clears offerTimer and
     * recalculates), listeners and the gift check see the new value, and only then does the new
     * one start. Passing the running timer again does nothing.
     */
    private void setActiveTimer(CountdownTask ticker) {
        if (ticker != activeTimer) {
            if (activeTimer != null) {
                activeTimer.stop();
            }
            activeTimer = ticker;
            notifyLoaderReady();
            if (activeTimer != null) {
                activeTimer.start();
            }
        }
    }

    /**
     * Listeners hear ConfirmedPurchases only when a different array reference is set;
     * clearConfirmedPurchases passes null.
     */
    private void setFlagListenerBody(String[] confirmedPurchases) {
        if (this.confirmedPurchases != confirmedPurchases) {
            this.confirmedPurchases = confirmedPurchases;
            notifyPreferenceListener("ConfirmedPurchases");
        }
    }

    /**
     * A negative PromoF (default -1) turns this off. Otherwise due when whole hours since the last
     * banner removal reach PromoF: with 24, a removal 30 hours ago gives 30 >= 24, due; no removal
     * yet reads 0, counts from the epoch and is due.
     */
    private boolean isPromoTimeDue() {
        int promoFrequency = getPromoFrequency();

        return promoFrequency >= 0 && (TimeUnit.MILLISECONDS.toHours(getTrustedTime() - getRemoveBannerTime())) >= promoFrequency;
    }

    /**
     * When the remote CleanupVersion differs from the stored target, the target is updated;
     * installs at most 7 days old also get their current version set to it, so the two match for
     * them.
     */
    private void updateCleanupVersion() {
        SharedPreferences cleanupPrefs = context.getSharedPreferences("cleanup", 0);
        int version = getCleanupVersion();
        if (cleanupPrefs.getInt("TargetVersion", 0) != version) {
            SharedPreferences.Editor editor = cleanupPrefs.edit();
            editor.putInt("TargetVersion", version);
            if (getDaysSinceInstall() <= 7L) {
                editor.putInt("CurrentVersion", version);
            }
            editor.apply();
        }
    }

    /**
     * Called when a penalty ends with a low score: clears the timer flag, lifts promo level -1 to
     * 0 and asks for an interstitial load, which with the 1-minute interval happens if a minute
     * has passed since the last stamp and the loader is idle.
     */
    private void enterFrequentAdsMode() {
        frequentAdsMode = true;
        setTimerActive(false);
        if (getPromoLevel() < 0) {
            setPromoLevel(0);
        }
        updateInterstitial(true, false);
    }

    // Drops an idle interstitial loader whose type no longer matches the remote setting
    private void dropStaleAdLoader() {
        if (adLoader == null) {
            return;
        }
        if (useFullscreenMrec()) {
            if (adLoader instanceof MrecAdManager) {
                return;
            }
        } else if (adLoader instanceof InterstitialAdManager) {
            return;
        }
        // Initial or Failed loaders are dropped; a loader that is loading, loaded or showing is
        // left alone.
        InterstitialController.AdState state = adLoader.getState();
        if (state == InterstitialController.AdState.Initial || state == InterstitialController.AdState.Failed) {
            adLoader = null;
        }
    }

    private void onLimitsChanged() {
        notifyRefreshListeners();
    }

    /**
     * Listeners hear SetGiftUnlockOfferExistChanged only on an actual change.
     */
    private void setGiftOffer(boolean offerGift) {
        if (giftOffer != offerGift) {
            giftOffer = offerGift;
            notifyPreferenceListener("SetGiftUnlockOfferExistChanged");
        }
    }

    /**
     * Runs on each countdown change: informs lifecycle listeners and, when no countdown remains
     * and an interstitial is already loaded, offers it as a gift again. Building the loader here
     * is a side effect of the check.
     */
    private void notifyLoaderReady() {
        notifyTimerChanged();
        if (activeTimer == null && getOrCreateAdLoader().getState() == InterstitialController.AdState.Loaded) {
            setGiftOffer(true);
        }
    }

    private void setSecondaryNotified(boolean notified) {
        if (this.secondaryNotified != notified) {
            this.secondaryNotified = notified;
            notifyPreferenceListener("HasSecondaryDisplayNotification");
        }
    }

    /**
     * The penalty follows the level (0 off, otherwise on); restrictionNotified resets so the UI
     * can report the new level.
     */
    private void onRestrictionLevelChanged() {
        setPenaltyActive(restrictionLevel != 0);
        if (restrictionLevel > 1) {
            AppManager.INSTANCE.getAnalytics().logEvent("Restriction_Max", null);
        }
        restrictionNotified = false;
        notifyPreferenceListener("RestrictionLevel");
    }

    /**
     * Stamped with trusted time; isPromoTimeDue measures the promo frequency from it.
     */
    private void saveRemoveBannerTime(long time) {
        mainPrefsEditor.putLong("rabut", time);
        mainPrefsEditor.apply();
    }

    private int getCleanupVersion() {
        return (int) remoteConfig.getLong("CleanupVersion");
    }

    private void setLastAdFailTime(long time) {
        lastAdFailTime = time;
    }

    private void onVideoAdFailed() {
        AppManager.showMessage(StringIds.videoAdIncomplete, 0);
        applyRemovalPurchase();
    }

    private void saveLastInterstitialLoadTime(long time) {
        mainPrefsEditor.putLong("lilt", time);
        mainPrefsEditor.apply();
    }

    private void onVideoAdDismissed() {
        AppManager.showMessage(StringIds.videoAdIncomplete, 0);
        applyRemovalPurchase();
    }

    /**
     * Start point of both ad intervals; saved at each interstitial show and close, and moved by
     * the constructor and resetListTime.
     */
    private void saveListTimestamp(long time) {
        mainPrefsEditor.putLong("list", time);
        mainPrefsEditor.apply();
    }

    /**
     * Purchase type 0 takes the default branch in applyBannerRemoval and applyUnlock, granting
     * PromoD plus gift minutes and logging a Started event rather than a Gifted one.
     */
    private void onVideoAdRewarded(int choiceIndex) {
        applyPurchase(0);
        markUserActivated();
    }

    /**
     * Stamped with trusted time whenever an unlock is granted.
     */
    private void saveUnlockTime(long time) {
        mainPrefsEditor.putLong("lnqut", time);
        mainPrefsEditor.apply();
    }

    public static boolean openAppSettings(Context ctx) {
        String myPackageName = ctx.getPackageName();
        try {
            ctx.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + myPackageName)));
            return true;
        } catch (android.content.ActivityNotFoundException ex) {
            return false;
        }
    }

    private void saveLastVideoLoadTime(long time) {
        mainPrefsEditor.putLong("lvlt", time);
        mainPrefsEditor.apply();
    }

    /**
     * Clearing through setActiveTimer runs the timer's stop hook before the expiry message
     * appears.
     */
    private void onOfferExpired() {
        setActiveTimer(null);
        AppManager.showMessage(StringIds.offerExpired, 0);
    }

    /**
     * Tries the market scheme first; with no app for it, falls back to the web page from
     * getStoreUrl. False only when neither opens.
     */
    public static boolean openStoreListing(Context ctx) {
        String myPackageName = ctx.getPackageName();
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + Uri.encode(myPackageName))));
            return true;
        } catch (android.content.ActivityNotFoundException anfe1) {
            try {
                ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getStoreUrl(ctx))));
                return true;
            } catch (android.content.ActivityNotFoundException anfe2) {
                return false;
            }
        }
    }

    /**
     * Stored flag read by isPurchasePausedPref; while true, isGiftEnabled is false, so new unlocks
     * get no extra rate range.
     */
    private void setPurchasePausedFromTimer(boolean paused) {
        mainPrefsEditor.putBoolean("lrpst", paused);
        mainPrefsEditor.apply();
    }

    private int getPenaltyRecoveryScore() {
        return (int) remoteConfig.getLong("AR_FLI");
    }

    /**
     * Before API 23 there is no battery optimization to ask about, so the result is true. Where no
     * activity answers the request intent, the app details settings open instead.
     */
    public static boolean requestBatteryExemption(Context ctx) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        String myPackageName = ctx.getPackageName();

        Intent tryIntent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + myPackageName));

        if (ctx.getPackageManager().resolveActivity(tryIntent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            return openAppSettings(ctx);
        }

        try {
            ctx.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + myPackageName)));

            return true;

        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static boolean openWebsite(Context ctx) {
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.product-site.example")));
            return true;
        } catch (android.content.ActivityNotFoundException anfe) {
            return false;
        }
    }

    /**
     * Lifecycle listeners' onStarted runs on every countdown change, including when it is cleared.
     */
    private void notifyTimerChanged() {
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onStarted();
        }
    }

    public static boolean openFaq(Context ctx) {
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.product-site.example/FAQ")));
            return true;
        } catch (android.content.ActivityNotFoundException anfe) {
            return false;
        }
    }

    private void setPenaltyActive(boolean active) {
        if (isPenaltyActive != active) {
            isPenaltyActive = active;
            onPenaltyChanged();
        }
    }

    /**
     * onStopped runs on every tick and once more when the countdown expires.
     */
    private void notifyTimerTick() {
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onStopped();
        }
    }

    public static boolean sendFeedbackEmail(Context ctx) {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "support@product-site.example", null));
        try {
            ctx.startActivity(Intent.createChooser(intent, "Send email..."));
            return true;
        } catch (ActivityNotFoundException ex) {
            return false;
        }
    }

    /**
     * Set after a video gift grant and cleared when a rewarded ad starts; while set,
     * shouldAskVideoQuestion is false.
     */
    private void setVideoGiftAvailable(boolean giftReceived) {
        mainPrefsEditor.putBoolean("PVAG", giftReceived);
        mainPrefsEditor.apply();
    }

    /**
     * Picks the store page by installer, compared case-insensitively: two known installers get
     * their own store's page, and a null or any other installer gets the Play store page.
     */
    private static String getStoreUrl(Context ctx) {

        String myPackageName = ctx.getPackageName();

        String installerPackageName = ctx.getPackageManager().getInstallerPackageName(myPackageName);

        if (installerPackageName != null && "com.xiaomi.mipicks".equalsIgnoreCase(installerPackageName)) {
            return "https://global.app.mi.com/details?id=" + Uri.encode(myPackageName);
        } else if (installerPackageName != null && "com.sec.android.app.samsungapps".equalsIgnoreCase(installerPackageName)) {
            return "https://galaxystore.samsung.com/detail/" + Uri.encode(myPackageName);
        } else {
            return "https://play.google.com/store/apps/details?id=" + Uri.encode(myPackageName);
        }
    }

    private boolean isVideoGiftAvailable() {
        return mainPrefs.getBoolean("PVAG", false);
    }

    /**
     * Five outcomes: no installer on a debug build gives "ND"; no installer and unverified gives
     * "TR"; no installer but verified, or an installer on a release build, gives the version hash
     * as 8 uppercase hex digits; an installer on a debug build gives "UD". A hash of 0x1A2B
     * becomes "00001A2B".
     */
    private String getVersionValue() {
        return installerPackage == null ? (App.isDebugBuild() ? "ND" : (NativeVerify(null, null) ? String.format("%08X", App.getInstance().getVersionHash()) : "TR")) :
                (App.isDebugBuild() ? "UD" : String.format("%08X", App.getInstance().getVersionHash()));
    }

    /**
     * Listeners run in registration order.
     */
    private void notifyVideoStatusListeners(InterstitialController.AdState state) {
        for (InterstitialController.AdStateCallback listener : videoStatusListeners) {
            listener.onStateChanged(state);
        }
    }

    /**
     * Types 1 and 2 grant gift minutes, any other type grants PromoD plus gift minutes, and time
     * left on a running countdown carries over. With PromoG 5 and 90 seconds left, type 1 gives 5
     * * 60 + 90 = 390 seconds and the toast shows ceil(390 / 60) = 7 minutes.
     */
    private void applyBannerRemoval(int pType) {

        int durationSeconds;

        switch (pType) {
            case 1: {
                // Gift minutes are 0 while the timer flag is off, so this returns without
                // granting; applyPurchase still clears the flag and the gift offer afterwards.
                int duration = getPromoGiftCount();
                if (duration <= 0) {
                    return;
                }
                // The remaining time is read before setActiveTimer stops the old countdown, which
                // is what lets it carry over.
                durationSeconds = duration * 60 + getActiveTimerRemaining();
                setActiveTimer(new BannerTimer(durationSeconds));
                saveRemoveBannerTime(getTrustedTime());
                Bundle bun = new Bundle();
                bun.putInt("duration", duration);
                AppManager.INSTANCE.getAnalytics().logEvent("RemoveBanner_Gifted", bun);
            }
            break;

            case 2: {
                int duration = getPromoGiftCount();
                if (duration <= 0) {
                    return;
                }
                durationSeconds = duration * 60 + getActiveTimerRemaining();
                setActiveTimer(new BannerTimer(durationSeconds));
                saveRemoveBannerTime(getTrustedTime());
                // Schedules a video reload after half the granted minutes in seconds: 5 minutes
                // gives 150 seconds.
                scheduleVideoReload(duration * 30);
                setVideoGiftAvailable(true);
                Bundle bun = new Bundle();
                bun.putInt("duration", duration);
                AppManager.INSTANCE.getAnalytics().logEvent("RemoveBanner_Gifted", bun);
            }
            break;

            default: {
                // Defaults PromoD 10 and PromoG 5 give 15 minutes with the timer flag on, or 10
                // with it off.
                int duration = getTotalPromoCount();
                if (duration <= 0) {
                    return;
                }
                durationSeconds = duration * 60 + getActiveTimerRemaining();
                setActiveTimer(new BannerTimer(durationSeconds));
                saveRemoveBannerTime(getTrustedTime());
                Bundle bun = new Bundle();
                bun.putInt("duration", duration);
                AppManager.INSTANCE.getAnalytics().logEvent("RemoveBanner_Started", bun);
            }
        }

        // The confirmation toast needs a current screen; without one the grant still stands.
        MainScreenController ctx = AppManager.getCurrentScreen();
        if (ctx != null) {
            Resources res = ctx.getActivity().getResources();
            ctx.showToast(String.format(res.getString(StringIds.offerActivatedFormat),
                    res.getString(StringIds.removeBannersTitle),
                    (int) Math.ceil(durationSeconds / 60f)), Toast.LENGTH_SHORT);
        }
    }

    /**
     * True with no recorded installer or when verification fails.
     */
    public static boolean isUnverifiedInstall(Context ctx) {
        String myPackageName = ctx.getPackageName();

        String installerPackageName = ctx.getPackageManager().getInstallerPackageName(myPackageName);
        return (installerPackageName == null || !NativeVerify(null, null));
    }

    /**
     * Needs a pending prompt; type 1 routes to banner removal, 2 to unlock, and others return
     * false. Afterwards the timer flag and the gift offer clear, so another gift waits for the
     * next shown interstitial.
     */
    private boolean applyPurchase(int purchaseType) {

        PromptItem prompt = this.pendingPrompt;

        if (prompt == null) {
            return false;
        }

        switch (prompt.type) {
            case 1: applyBannerRemoval(purchaseType); break;
            case 2: applyUnlock(purchaseType); break;
            default: return false;
        }

        setTimerActive(false);
        setGiftOffer(false);

        return true;
    }

    /**
     * Only when activation actually changed values is the loader checked against AdFullscreenMREC
     * again.
     */
    private void fetchRemoteConfig() {
        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful() && task.getResult()) {
                    dropStaleAdLoader();
                }
            }
        });
    }

    private boolean applyRemovalPurchase() {
        return applyPurchase(1);
    }

    /**
     * Minutes checkVideoAdAvailability waits since the last stamp: 1 in frequent-ads mode,
     * otherwise by promo level: -1 gives RFC_N (default 1440), 1 gives RFC_P (120), others RFC_Z
     * (720).
     */
    private long getRepeatAdInterval() {
        if (frequentAdsMode) {
            return 1L;
        }
        int promoLevel = getPromoLevel();
        if (promoLevel == -1) {
            return getRepeatIntervalMin();
        }
        if (promoLevel == 1) {
            return getRepeatIntervalMax();
        }
        return getRepeatIntervalDefault();
    }

    /**
     * Fallbacks for the remote keys read here and by other classes; numeric defaults are read back
     * through getLong, and ensureCapacity sizes the map once up front.
     */
    private void setRemoteDefaults() {
        ArrayMap<String, Object> defaults = new ArrayMap<>();
        defaults.ensureCapacity(85);
        defaults.put("AdPlayerNativeUnit", 0);
        defaults.put("AdBrowserNativeUnit", 0);
        defaults.put("AdInterstitialUnit", 0);
        defaults.put("AdRewardedUnit", 0);
        defaults.put("AdFullscreenUnit", 0);
        defaults.put("ActualAppVersion", 0);
        defaults.put("MinAppVersion", 0);
        defaults.put("InstanceReject", Boolean.FALSE);
        defaults.put("TimeCheatPurchasePenalties", Boolean.FALSE);
        defaults.put("AdUIContextInit", Boolean.FALSE);
        defaults.put("AdNativeUIContextLoader", Boolean.FALSE);
        defaults.put("AdExpirationTimeout", 50);
        defaults.put("AdExpirationTimeoutI", 50);
        defaults.put("AdModeRadioBrowser", 2);
        defaults.put("AdModeOtherBrowser", 1);
        defaults.put("AdNativeRefreshInterval", 60);
        defaults.put("AdNativeReusing", 1);
        defaults.put("AdNativeReusingAll", Boolean.TRUE);
        defaults.put("AdNativeReusingLimit", 0);
        defaults.put("AdNativeCloseInterval", 5);
        defaults.put("AdNativeClickLockInterval", 100);
        defaults.put("AdNativeDelayOnCloseMode", 1);
        defaults.put("AdNativeReloadIfClosed", Boolean.TRUE);
        defaults.put("AdNativeKeepClicked", Boolean.TRUE);
        defaults.put("AdNativeRedisplay", Boolean.TRUE);
        defaults.put("AdFullscreenMREC", 0);
        defaults.put("AdFullscreenCloseInterval", 3);
        // Interval values are minutes: the OFC entries feed getOnDemandAdInterval and the RFC
        // entries getRepeatAdInterval, with N, Z and P picked by promo level -1, other and 1.
        defaults.put("AdInterstitialOFC_N", 240L);
        defaults.put("AdInterstitialOFC_Z", 120L);
        defaults.put("AdInterstitialOFC_P", 60L);
        defaults.put("AdInterstitialRFC_N", 1440L);
        defaults.put("AdInterstitialRFC_Z", 720L);
        defaults.put("AdInterstitialRFC_P", 120L);
        defaults.put("AdInterstitialFS", Boolean.FALSE);
        defaults.put("AdCreditsMax", 5);
        defaults.put("AdCreditsFailCost", 1);
        defaults.put("AdUpdateSettingsAlways", Boolean.TRUE);
        defaults.put("AdReinitTimeout", 30);
        defaults.put("AdN_SM_AM", Boolean.TRUE);
        defaults.put("AdN_SM_MT", Boolean.FALSE);
        defaults.put("AdN_SM_AL", Boolean.FALSE);
        defaults.put("AdUseMT_N", Boolean.TRUE);
        defaults.put("AdUseMT_B", Boolean.TRUE);
        defaults.put("AdUseMT_I", Boolean.TRUE);
        defaults.put("AdUseMT_R", Boolean.TRUE);
        defaults.put("AdUseNPA", Boolean.FALSE);
        defaults.put("AdPlayerMode", 0);
        defaults.put("AdBrowserMode", 0);
        defaults.put("AdFullscreenMode", 0);
        defaults.put("AdInterstitialMode", 0);
        defaults.put("AdRewardedMode", 0);
        defaults.put("RateVersionAllowed", Boolean.FALSE);
        defaults.put("RateTime", 24);
        defaults.put("RateAppFlt", 0);
        defaults.put("MediaInfoModeB", 1);
        defaults.put("MediaInfoModeF", 1);
        defaults.put("VA_QS_Ask", Boolean.TRUE);
        defaults.put("VA_QS_Default", Boolean.TRUE);
        // PromoD and PromoG are minutes granted by offers; PromoF at -1 turns off the hourly
        // promotion schedule in isPromoTimeDue.
        defaults.put("PromoS", 1);
        defaults.put("PromoD", 10);
        defaults.put("PromoG", 5);
        defaults.put("PromoF", -1);
        defaults.put("PromoP", Boolean.TRUE);
        defaults.put("ShowOffers", Boolean.FALSE);
        defaults.put("CleanupVersion", 0);
        defaults.put("AR_C", 10);
        defaults.put("AR_I", 1500);
        defaults.put("AR_M", Boolean.TRUE);
        defaults.put("AR_RIF", 5);
        defaults.put("AR_FLI", 15);
        defaults.put("AdCP", 28);
        defaults.put("AdCR", 2);
        defaults.put("AdCF", 0);
        defaults.put("AdCU", Boolean.TRUE);
        defaults.put("TerminateTimeout", 0);
        defaults.put("TerminateATSO", Boolean.FALSE);
        defaults.put("NotEndForegroundOnPause", Boolean.FALSE);
        defaults.put("StopFSPendingService", Boolean.FALSE);
        defaults.put("RecordAllFSExceptions", Boolean.FALSE);
        defaults.put("ForceAction", 0);
        defaults.put("ReviewFlowDelay", -1);
        defaults.put("ReviewFlowRepetition", 28);
        defaults.put("CountryFlagsSource", "http://www.product-site.example/images/flags128j/*.jpg");
        remoteConfig.setDefaultsAsync(defaults);
    }

    /**
     * Minutes updateInterstitial waits since the last stamp: 1 in frequent-ads mode, otherwise -1
     * gives OFC_N (240), 1 gives OFC_P (60), others OFC_Z (120).
     */
    private long getOnDemandAdInterval() {
        if (frequentAdsMode) {
            return 1L;
        }
        int promoLevel = getPromoLevel();
        if (promoLevel == -1) {
            return getOnDemandIntervalMin();
        }
        if (promoLevel == 1) {
            return getOnDemandIntervalMax();
        }
        return getOnDemandIntervalDefault();
    }

    /**
     * Same duration rules as applyBannerRemoval, but the countdown is an UnlockTimer at edition
     * min(5, effective level + 2): level 0 gives 2, and an evaluation (level 4) gives 6, capped to
     * 5.
     */
    private void applyUnlock(int pType) {

        int durationSeconds;
        final int edition = Math.min(5, getUnlockLevel());

        switch (pType) {
            case 1: {
                int duration = getPromoGiftCount();
                if (duration <= 0) {
                    return;
                }
                durationSeconds = duration * 60 + getActiveTimerRemaining();

                setActiveTimer(new UnlockTimer(durationSeconds, edition, false));
                saveUnlockTime(getTrustedTime());
                Bundle bun = new Bundle();
                bun.putInt("duration", duration);
                bun.putString("resolution", String.valueOf(edition));
                AppManager.INSTANCE.getAnalytics().logEvent("Unlock_Gifted", bun);
                break;
            }
            case 2: {
                int duration = getPromoGiftCount();
                if (duration <= 0) {
                    return;
                }
                durationSeconds = duration * 60 + getActiveTimerRemaining();
                setActiveTimer(new UnlockTimer(durationSeconds, edition, false));
                saveUnlockTime(getTrustedTime());
                scheduleVideoReload(duration * 30);
                setVideoGiftAvailable(true);
                Bundle bun = new Bundle();
                bun.putInt("duration", duration);
                bun.putString("resolution", String.valueOf(edition));
                AppManager.INSTANCE.getAnalytics().logEvent("Unlock_Gifted", bun);
                break;
            }
            default: {
                int duration = getTotalPromoCount();
                if (duration <= 0) {
                    return;
                }
                durationSeconds = duration * 60 + getActiveTimerRemaining();
                // Only this branch passes isGiftEnabled, so gifted unlocks keep the rate fixed at
                // its lower bound.
                setActiveTimer(new UnlockTimer(durationSeconds, edition, isGiftEnabled()));
                saveUnlockTime(getTrustedTime());
                Bundle bun = new Bundle();
                bun.putInt("duration", duration);
                bun.putString("resolution", String.valueOf(edition));
                AppManager.INSTANCE.getAnalytics().logEvent("Unlock_Started", bun);
                break;
            }
        }
        MainScreenController ctx = AppManager.getCurrentScreen();
        if (ctx != null) {
            Resources res = ctx.getActivity().getResources();
            ctx.showToast(String.format(res.getString(StringIds.offerActivatedFormat),
                    res.getString(StringIds.unlockTitle),
                    (int) Math.ceil(durationSeconds / 60f)), Toast.LENGTH_SHORT);
        }
    }

    /**
     * The count bound is effective level + 1, leaving room for the bonus level, while the rate
     * bound uses the level before that step: edition 2 gives rate limit 300 and count bound 3.
     * Stored choices are clamped without recalculating, then recalculateLimits runs once.
     */
    private void initLimits() {
        maxBannerCount = getEffectiveLevel();
        rewardPercentLimit = getMaxRateForCount(maxBannerCount);

        ++maxBannerCount;

        setBannerCount(Math.min(Math.max(getBannerCount(), 0), maxBannerCount), false);
        setRewardPercent(Math.min(Math.max(getRewardPercent(), 60), rewardPercentLimit), false);

        recalculateLimits();
    }

    /**
     * The prompt lines use unlock level (effective + 2) times 120 and, when gifts are enabled,
     * times 100: effective level 1 gives 360 and 300. The title carries the timer when it is above
     * 0.
     */
    private PromptItem buildUnlockPrompt(Resources res, int timer) {
        int unlockLevel = getUnlockLevel();

        StringBuilder offer = new StringBuilder("\r\n\u2022 ").append(
                String.format(res.getString(StringIds.unlockResolutionFormat), unlockLevel * 120));

        if (isGiftEnabled()) {
            offer.append("\r\n\u2022 ").append(
                    String.format(res.getString(StringIds.unlockExtraFormat), unlockLevel * 100));
        }

        offer.append("\r\n\u2022 ").append(res.getString(StringIds.unlockFeatureNote));

        return new PromptItem(
                2,
                timer > 0 ?
                        String.format(res.getString(StringIds.unlockTitleFormat), timer) : res.getString(StringIds.unlockTitle),
                offer.toString());
    }

    private long getRemoveBannerTime() {
        return mainPrefs.getLong("rabut", 0L);
    }

    /**
     * Maps fixed keys to localized store texts; a new map is built on each call.
     */
    public static Map<String, String> getStoreStrings(Context ctx) {
        HashMap<String, String> locStr = new HashMap<>();

        Resources res = ctx.getResources();

        locStr.put("cusy", res.getString(StringIds.storeTextCusy));
        locStr.put("csre", res.getString(StringIds.storeTextCsre));

        locStr.put("psr1", res.getString(StringIds.storeTextPsr1));
        locStr.put("psr2", res.getString(StringIds.storeTextPsr2));
        locStr.put("psr3", res.getString(StringIds.storeTextPsr3));
        locStr.put("psr4", res.getString(StringIds.storeTextPsr4));

        return locStr;
    }

    /**
     * Kept while a penalty is active, so frequent ads continue across dismissals until it ends.
     */
    private void resetFrequentAdsMode() {
        if (!isPenaltyActive) {
            frequentAdsMode = false;
        }
    }

    /**
     * Replaces any pending reload; the long multiplier keeps large second counts from overflowing
     * int.
     */
    private void scheduleVideoReload(int seconds) {
        mHandler.removeCallbacks(videoReloadRunnable);
        mHandler.postDelayed(videoReloadRunnable, seconds * 1000L);
    }

    /**
     * Type 1 prompt with one note line; the title carries the timer when it is above 0.
     */
    private PromptItem buildRemovePrompt(Resources res, int timer) {

        StringBuilder offer = new StringBuilder("\r\n\u2022 ").append(res.getString(StringIds.removeBannersNote));

        return new PromptItem(
                1,
                timer > 0 ?
                        String.format(res.getString(StringIds.removeBannersTitleFormat), timer) : res.getString(StringIds.removeBannersTitle),
                offer.toString());
    }

    private boolean isPurchasePausedPref() {
        return mainPrefs.getBoolean("lrpst", false);
    }

    /**
     * Width 0 or below becomes 60, others width * 120; height goes through unchanged. (2, 300)
     * gives "240x300".
     */
    public static String formatSize(int width, int height) {
        return String.format("%1$dx%2$d", width <= 0 ? 60 : width * 120, height);
    }

    public int getActiveRewardPercent() {
        return activeRewardPercent;
    }

    /**
     * Cancels a scheduled reload, clears the pending flag and either reports an already loaded ad
     * or starts a load.
     */
    public void reloadVideoAd() {
        mHandler.removeCallbacks(videoReloadRunnable);
        InterstitialController loader = getVideoAdLoader();
        videoAdPending = false;
        if (loader.getState() == InterstitialController.AdState.Loaded) {
            notifyPreferenceListener("VideoAdLoaderStatusChanged");
        } else {
            loader.load();
        }
    }

    /**
     * Presentation modes are 1 on, -1 off and 0 unset, as setPresentationMode stores them; the
     * result says whether native ads need a reload. Gifts off: the cached mode resets to 0 and
     * false returns. Gifts on: secondary -1 reloads if cached is 1; secondary 1 reloads if cached
     * is 0 or 1; unset secondary reloads if cached is 1 and raises the secondary notice if cached
     * is 0.
     */
    public boolean updateGiftState(boolean giftsActivated) {
        AppSettings prefs = AppManager.INSTANCE.getPreferences();

        boolean nativeNeedReload = false;

        if (!giftsActivated) {
            prefs.setCachedPresentationMode(0);
            setSecondaryNotified(false);
        } else {
            int nativePreviousState = prefs.getSecondaryDisplayPresentationMode();
            int loadedPreviousState = prefs.getCachedPresentationMode();

            switch (nativePreviousState) {
                case -1:
                    nativeNeedReload = (loadedPreviousState == 1);
                    break;

                case 1:
                    nativeNeedReload = (loadedPreviousState >= 0);
                    break;

                default:
                    if (loadedPreviousState == 0) {
                        setSecondaryNotified(true);
                    }
                    nativeNeedReload = (loadedPreviousState == 1);
                    break;
            }
        }

        return nativeNeedReload;
    }

    /**
     * At promo level 0 or below checking stops until toggleAdChecks once more than 2 minutes have
     * passed since the first check, or 5 for installs under two days: installed 3 days, first
     * check 3 minutes ago gives 3 > 2, stopped. Otherwise a check runs 2 seconds later.
     */
    protected void scheduleAdCheck(boolean enabled) {
        if (adChecksStopped) {
            return;
        }
        if (getPromoLevel() <= 0) {
            int limit = getDaysSinceInstall() > 1L ? 2 : 5;
            if (getMinutesSinceCheck() > limit) {
                adChecksStopped = true;
                return;
            }
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkVideoAdAvailability();
            }
        }, 2000L);
    }

    protected int getActualAppVersion() {
        return (int) remoteConfig.getLong("ActualAppVersion");
    }

    /**
     * 0 without a countdown, 1 for banner removal, 2 for unlock.
     */
    public int getActiveTimerKind() {
        CountdownTask timer = this.activeTimer;
        if (timer == null) {
            return 0;
        }
        return timer.getKind();
    }

    protected int getMinAppVersion() {
        return (int) remoteConfig.getLong("MinAppVersion");
    }

    /**
     * Unlicensed installs (debug builds excepted when a paid level exists) get a mode from
     * ForceAction: 0 gives -1, 1 gives 2, and other values force an exit and return 0. Licensed
     * ones get AdModeOtherBrowser, one higher at promo level -1: default 1 becomes 2.
     */
    public int getOtherBrowserAdMode() {
        if (!isLicensed() && (!App.isDebugBuild() || getEffectiveLevel() <= 0)) {
            int action = (int) remoteConfig.getLong("ForceAction");
            if (action == 0) {
                return -1;
            }
            if (action == 1) {
                return 2;
            }
            AppManager.forceExit();
            return 0;
        }
        if (getPromoLevel() < 0) {
            return (int) remoteConfig.getLong("AdModeOtherBrowser") + 1;
        }
        return (int) remoteConfig.getLong("AdModeOtherBrowser");
    }

    /**
     * Built once; the listener pauses playback and fixes the orientation while a rewarded ad
     * plays, restores both on dismissal, then grants or reports depending on whether a reward
     * arrived.
     */
    public InterstitialController getVideoAdLoader() {
        if (videoAdLoader == null) {
            (videoAdLoader = new RewardedAdManager(AppManager.INSTANCE.getDataCache().getRewardedAdUnit(), new RewardedAdManager.AdManagerListener() {
                private boolean wasPlaying;
                // -2 marks that no orientation was saved
                private int savedOrientation;
                private Object reward;

                @Override
                public void onRevenue() {
                    // Clears any earlier reward so only a reward from this showing counts.
                    reward = null;
                    setVideoGiftAvailable(false);
                    MediaPlayerManager player = AppManager.INSTANCE.getPlayer();
                    if (wasPlaying = player.isPlaying()) {
                        player.pause();
                    }
                    Activity activity = AppManager.getMainActivity();
                    if (activity != null) {
                        savedOrientation = activity.getRequestedOrientation();
                        // The previous orientation is kept so dismissal can put it back.
                        activity.setRequestedOrientation(3);
                    } else {
                        savedOrientation = -2;
                    }
                }

                @Override
                public void onDismissed() {
                    if (wasPlaying) {
                        AppManager.INSTANCE.getPlayer().playAfterFocus();
                    }
                    Activity activity = AppManager.getMainActivity();
                    if (activity != null) {
                        int orientation = savedOrientation;
                        if (orientation != -2) {
                            // A saved value equal to the one set here (3) is restored as -1
                            // instead.
                            if (orientation == 3) {
                                savedOrientation = -1;
                            }
                            activity.setRequestedOrientation(savedOrientation);
                        }
                    }
                    // onRewarded fills reward during the showing; its presence decides between the
                    // grant and the incomplete-video path.
                    if (reward != null) {
                        onVideoAdRewarded(1);
                    } else {
                        onVideoAdDismissed();
                    }
                    reward = null;
                    AppManager.INSTANCE.getDataCache().onAdClosed();
                }

                @Override
                public void onFailedToShow() {
                    onVideoAdFailed();
                }

                @Override
                public void onRewarded(Object rewardItem) {
                    reward = rewardItem;
                }
            })).setStateListener(videoAdStatusListener);
        }
        return videoAdLoader;
    }

    /**
     * Whole minutes since the first check; 0 until checkVideoAdAvailability has run.
     */
    public long getMinutesSinceCheck() {
        if (checkStartMillis == 0L) {
            return 0L;
        }
        long currentTime = System.currentTimeMillis();
        return (currentTime - checkStartMillis) / (60 * 1000);
    }

    /**
     * Same unlicensed gating as getOtherBrowserAdMode; licensed installs get AdModeRadioBrowser
     * without the promo-level step.
     */
    public int getRadioBrowserAdMode() {
        if (!isLicensed() && (!App.isDebugBuild() || getEffectiveLevel() <= 0)) {
            int action = (int) remoteConfig.getLong("ForceAction");
            if (action == 0) {
                return -1;
            }
            if (action == 1) {
                return 2;
            }
            AppManager.forceExit();
            return 0;
        }
        return (int) remoteConfig.getLong("AdModeRadioBrowser");
    }

    public boolean isTimerActive() {
        return timerActive;
    }

    /**
     * A stamp in the future is clamped to now, giving 0; resetListTime's stamp of 1 ms gives a
     * huge value, so any interval is met at once.
     */
    public long getMinutesSinceListTime() {
        long currentTime = System.currentTimeMillis();
        return (currentTime - Math.min(getLastCheckTime(), currentTime)) / 60000L;
    }

    public void setFlagListener(FlagListener flagListener) {
        this.flagListener = flagListener;
    }

    public InterstitialController.AdState getVideoAdStatus() {
        return videoAdLoader == null ? InterstitialController.AdState.Initial : videoAdLoader.getState();
    }

    /**
     * False for versions below MinAppVersion. Eligible users are ad-free, or have the bonus level
     * on a licensed install with no penalty begun in this instance. RateAppFlt 1 also needs
     * isActivated and 2 needs activation in this instance; flt true skips both.
     */
    public boolean shouldShowRatePrompt(boolean flt) {

        if (isPurchasePausedFlag()) {
            return false;
        }

        switch (flt ? 0 : (int) remoteConfig.getLong("RateAppFlt")) {
            case 1:
                return ((hasAdFree() || bonusLevelEnabled && isLicensed() && penaltyStartTime == 0L) && isActivated());
            case 2:
                return ((hasAdFree() || bonusLevelEnabled && isLicensed() && penaltyStartTime == 0L) && isUserActivated());
            default:
                return (hasAdFree() || bonusLevelEnabled && isLicensed() && penaltyStartTime == 0L);
        }
    }

    public boolean hasGiftOffer() {
        return giftOffer;
    }

    /**
     * The stored answer counts only while asking is enabled remotely; otherwise the remote default
     * applies.
     */
    public boolean getVideoQuestionAnswer() {
        return isVideoQuestionEnabled() ? mainPrefs.getBoolean("avqs", isVideoQuestionDefault()) : isVideoQuestionDefault();
    }

    public String getVersionName() {
        return packageInfo.versionName;
    }

    /**
     * With the default ActualAppVersion of 0 no installed version counts as outdated.
     */
    public boolean isOutdated() {
        return packageInfo.versionCode < getActualAppVersion();
    }

    public void onResume() {
    }

    public boolean isVideoQuestionEnabled() {
        return remoteConfig.getBoolean("VA_QS_Ask");
    }

    public boolean isSecondaryNotified() {
        return secondaryNotified;
    }

    public boolean keepForegroundOnPause() {
        return remoteConfig.getBoolean("NotEndForegroundOnPause");
    }

    /**
     * Delegates to the running UnlockTimer, which clamps and may set the paused flag; 0 without
     * one.
     */
    public int clampOfferValue(int offerPriceSeconds) {
        OfferTimer timer = this.offerTimer;
        return timer == null ? 0 : timer.setCurrentPercent(offerPriceSeconds);
    }

    public boolean isVideoQuestionDefault() {
        return remoteConfig.getBoolean("VA_QS_Default");
    }

    /**
     * PromoD plus gift minutes, the latter 0 while the timer flag is off.
     */
    public int getTotalPromoCount() {
        return getPromoDays() + getPromoGiftCount();
    }

    /**
     * The bonus flag is read first because initLimits ends in recalculateLimits, which uses it.
     */
    protected void loadSettings() {
        bonusLevelEnabled = AppManager.INSTANCE.getDataCache().getBonusLevelSetting();
        initLimits();
    }

    /**
     * Logged once per instance.
     */
    public void logReinstallNote() {
        if (!reinstallReported) {
            Bundle prop = new Bundle();
            prop.putString("Installed", installerPackage != null ? "Yes" : "No");
            prop.putString("Verified", NativeVerify(null, null) ? "Yes" : "No");
            AppManager.INSTANCE.getAnalytics().logEvent("ReinstallNote", prop);

            reinstallReported = true;
        }
    }

    /**
     * Storing true also clears this instance's skip, so the warning can show again.
     */
    public void setFullscreenSkipped(boolean skip) {
        mainPrefsEditor.putBoolean("sffm", skip);
        mainPrefsEditor.apply();

        if (skip) {
            skipFullscreenFlag = false;
        }
    }

    /**
     * Needs a value above 1, while useFullscreenMrec needs above 0: a value of 1 selects the MREC
     * loader without this preference.
     */
    public boolean isFullscreenMrecPreferred() {
        return remoteConfig.getLong("AdFullscreenMREC") > 1L;
    }

    /**
     * 0 while the timer flag is off, otherwise the remote PromoG value.
     */
    public int getPromoGiftCount() {
        return !isTimerActive() ? 0 : getPromoGifts();
    }

    public int getRestrictionLevel() {
        return restrictionLevel;
    }

    /**
     * The action listener hears only real changes.
     */
    protected void setTimerActive(boolean isActive) {
        if (timerActive != isActive) {
            timerActive = isActive;
            notifyActionListener();
        }
    }

    /**
     * Ask only when promotions are on, the stored answer is yes, no video gift is outstanding and
     * no rewarded ad is loaded.
     */
    public boolean shouldAskVideoQuestion() {
        return isPromoEnabled() && getVideoQuestionAnswer() && !isVideoGiftAvailable()
                && getVideoAdStatus() != InterstitialController.AdState.Loaded;
    }

    public boolean isPenaltyActive() {
        return isPenaltyActive;
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    public void start() {
        startSession();
    }

    /**
     * Background restriction is checked first, from API 28; the overlay case needs API 23, the
     * stored skip flag set and no overlay permission. This instance's skip hides both.
     */
    public int getFullscreenIssue() {
        if (!skipFullscreenFlag && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && App.getInstance().isBackgroundRestricted()) {
            return 1;
        } else if (!skipFullscreenFlag && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isFullscreenSkipped() && !App.getInstance().hasOverlayPermission()) {
            return 2;
        }

        return 0;
    }

    /**
     * Started is set only without a pending restart; fetching config and notifying the mode
     * listener happen either way.
     */
    protected void startSession() {
        if (!isRestartPending()) {
            started = true;
            logUserProperties();
        }
        fetchRemoteConfig();
        notifyModeListener();
    }

    public boolean hasDisabledAds() {
        return isDisabledAd() || isDisabledReward();
    }

    public boolean isStarted() {
        return started;
    }

    protected void notifyActionListener() {
        ActionListener listener = actionListener;
        if (listener != null) {
            listener.onAction();
        }
    }

    public void setModeListener(ModeListener listener) {
        modeListener = listener;
    }

    public boolean shouldShowUpdate() {
        if (updateDismissed) {
            return false;
        }
        return isOutdated();
    }

    protected String getInstallerPackage() {
        return installerPackage;
    }

    protected void notifyModeListener() {
        ModeListener listener = modeListener;
        if (listener != null) {
            listener.onModeChanged();
        }
    }

    /**
     * -1, 0 and 1 are the groups logUserProperties reports as Min, Default and Max.
     */
    public void setPromoLevel(int promoLevel) {
        mainPrefsEditor.putInt("ilfc", promoLevel);
        mainPrefsEditor.apply();
    }

    protected boolean isInstanceRejected() {
        return remoteConfig.getBoolean("InstanceReject");
    }

    public int getPromoLevel() {
        return mainPrefs.getInt("ilfc", 0);
    }

    /**
     * Limits are recalculated first so penalty caps apply or lift before the rest runs.
     */
    protected void onPenaltyChanged() {
        recalculateLimits();
        if (isPenaltyActive) {
            setTimerActive(false);
            penaltyStartTime = System.currentTimeMillis();
            AppManager.INSTANCE.getAnalytics().logEvent("Penalties_Begin", null);
        } else {
            AppManager appManager = AppManager.INSTANCE;
            // A score at or below minus AR_FLI (default 15, so -15 or lower) ends the penalty in
            // frequent-ads mode.
            if (appManager.getDataCache().getScore() * -1 >= getPenaltyRecoveryScore()) {
                enterFrequentAdsMode();
            }
            Bundle bundle = new Bundle();
            // Minutes since penaltyStartTime, truncated.
            bundle.putInt("duration", (int) ((System.currentTimeMillis() - penaltyStartTime) / 60000));
            appManager.getAnalytics().logEvent("Penalties_End", bundle);
        }
    }

    public String[] getConfirmedPurchases() {
        return confirmedPurchases;
    }

    public long getOnDemandIntervalMin() {
        return remoteConfig.getLong("AdInterstitialOFC_N");
    }

    // Returns the newest of the current and stored times and reports clocks set back by more than 12 hours
    public long getTrustedTime() {
        long currentTime = System.currentTimeMillis();
        long storedTime = usagePrefs.getLong("cvt", 0L);
        // The put waits in the usage editor until commitUsageState applies it.
        if (currentTime > storedTime) {
            usagePrefsEditor.putLong("cvt", currentTime);
            if (timeCheatReported) {
                timeCheatReported = false;
            }
            return currentTime;
        }
        // Example: stored 20:00 and the clock reads 06:00 the same day, 14 hours back, so
        // Time_Cheat logs once; smaller gaps return the stored time without a report.
        if (currentTime < storedTime && TimeUnit.MILLISECONDS.toHours(storedTime - currentTime) > 12L && !timeCheatReported) {
            timeCheatReported = true;
            AppManager.INSTANCE.getAnalytics().logEvent("Time_Cheat", null);
        }
        return storedTime;
    }

    public long getOnDemandIntervalMax() {
        return remoteConfig.getLong("AdInterstitialOFC_P");
    }

    public void restoreFullscreenWarning() {
        skipFullscreenFlag = false;
    }

    public long getOnDemandIntervalDefault() {
        return remoteConfig.getLong("AdInterstitialOFC_Z");
    }

    /**
     * Clears the stored flag and hides the warning for the rest of this instance.
     */
    public void dismissFullscreenWarning() {
        setFullscreenSkipped(false);
        skipFullscreenFlag = true;
    }

    public long getRepeatIntervalMin() {
        return remoteConfig.getLong("AdInterstitialRFC_N");
    }

    public long getRepeatIntervalMax() {
        return remoteConfig.getLong("AdInterstitialRFC_P");
    }

    public long getRepeatIntervalDefault() {
        return remoteConfig.getLong("AdInterstitialRFC_Z");
    }

    public void setPreferenceListener(PreferenceListener listener) {
        this.preferenceListener = listener;
    }

    public boolean isFullscreenSkipped() {
        return mainPrefs.getBoolean("sffm", false);
    }

    protected void notifyRefreshListeners() {
        for (RefreshListener listener : refreshListeners) {
            listener.onRefresh();
        }
    }

    /**
     * A changed level triggers onRestrictionLevelChanged, which notifies; notify true sends
     * RestrictionLevel again even when unchanged. Afterwards, during a penalty at promo level -1
     * with a low enough score, the promo level lifts to 0.
     */
    public void setRestrictionLevel(int level, boolean notify) {
        if (this.restrictionLevel != level) {
            this.restrictionLevel = level;
            onRestrictionLevelChanged();
        }
        if (notify) {
            restrictionNotified = false;
            notifyPreferenceListener("RestrictionLevel");
        }
        if (isPenaltyActive && getPromoLevel() < 0 && AppManager.INSTANCE.getDataCache().getScore() * -1 >= getPenaltyRecoveryScore()) {
            setPromoLevel(0);
        }
    }

    /**
     * Level 0 is shown as 60 wide, others as level * 120, with the rate as height: level 2 and
     * rate 300 give "240x300".
     */
    public String getActiveSize() {
        int level = activeBannerCount;
        return String.format("%1$dx%2$d", level == 0 ? 60 : level * 120, activeRewardPercent);
    }

    protected void notifyPreferenceListener(String flagName) {
        PreferenceListener listener = this.preferenceListener;
        if (listener != null) {
            listener.onChanged(flagName);
        }
    }

    /**
     * The in-instance flag is set on every call, but user properties are logged only when
     * activation is first stored.
     */
    protected void markUserActivated() {
        activated = true;
        boolean activeBefore = isUserActivatedPref();
        mainPrefsEditor.putBoolean("uact", true);
        mainPrefsEditor.apply();

        if (!activeBefore) {
            logUserProperties();
        }
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    /**
     * Clamped to 0..maxBannerCount; stored only when it differs, and limits recalculated only if
     * updateStats. Returns the clamped count for the caller to show.
     */
    public int setBannerCount(int count, boolean updateStats) {
        if (count > maxBannerCount) {
            count = maxBannerCount;
        }
        if (count < 0) {
            count = 0;
        }

        if (getBannerCount() != count) {
            mainPrefsEditor.putInt("UBPC", count);
            mainPrefsEditor.apply();

            if (updateStats) {
                recalculateLimits();
            }
        }

        return count;
    }

    /**
     * No prompts for unlicensed installs unless a test build, or a debug build with a paid level.
     * Unlock is offered below effective level 4; removal when the level is above 0 or promotion is
     * due, and the user is not ad-free. Level 4 without ad-free gives only removal.
     */
    public PromptItem[] buildPrompts(Resources res, int timer) {
        int promoLevel = getEffectiveLevel();

        if (!isLicensed() && !App.isTestBuild() && (!App.isDebugBuild() || promoLevel <= 0)) {
            return new PromptItem[0];
        }

        boolean hasOffer = promoLevel < 4;
        boolean hasPromo = !(promoLevel <= 0 && !isPromoTimeDue() || hasAdFree());

        return hasOffer && hasPromo ? new PromptItem[] {
                buildUnlockPrompt(res, timer),
                buildRemovePrompt(res, timer)} :
                hasOffer ? new PromptItem[] {
                        buildUnlockPrompt(res, timer)} :
                        hasPromo ? new PromptItem[] {
                                buildRemovePrompt(res, timer)} : new PromptItem[0];
    }

    public boolean isBonusLevelEnabled() {
        return bonusLevelEnabled;
    }

    public void setPendingPrompt(PromptItem pendingItem) {
        pendingPrompt = pendingItem;
    }

    /**
     * Clamped to rewardPercentLimit and then raised to 60, so 60 wins when the limit is lower:
     * with limit 300, 20 gives 60 and 350 gives 300.
     */
    public int setRewardPercent(int percent, boolean updateStats) {
        if (percent > rewardPercentLimit) {
            percent = rewardPercentLimit;
        }
        if (percent < 60) {
            percent = 60;
        }

        if (getRewardPercent() != percent) {
            mainPrefsEditor.putInt("URPS", percent);
            mainPrefsEditor.apply();

            if (updateStats) {
                recalculateLimits();
            }
        }
        return percent;
    }

    /**
     * Prompts without a timer in the title; unknown types give null.
     */
    public PromptItem getPromptForType(int type, Resources res) {
        switch (type) {
            case 1:
                return buildRemovePrompt(res, 0);
            case 2:
                return buildUnlockPrompt(res, 0);
            default:
                return null;
        }
    }

    /**
     * False only for effective level 4 together with ad-free.
     */
    public boolean canShowOffer() {
        return getEffectiveLevel() != 4 || !hasAdFree();
    }

    public PromptItem getPendingPrompt() {
        return pendingPrompt;
    }

    public void setVideoQuestionAnswer(boolean answer) {
        if (isVideoQuestionEnabled()) {
            mainPrefsEditor.putBoolean("avqs", answer);
            mainPrefsEditor.apply();
        }
    }

    public int getActiveTimerRemaining() {
        CountdownTask timer = this.activeTimer;
        if (timer == null) {
            return 0;
        }
        return timer.getRemainingSeconds();
    }

    public boolean isOfferActive() {
        return offerActive;
    }

    public int getPromoFrequency() {
        return (int) remoteConfig.getLong("PromoF");
    }

    /**
     * Checks the interstitial loader: true when it is loaded, the user is not ad-free and no
     * countdown runs.
     */
    public boolean canShowVideoAd() {
        return adLoader != null && !hasAdFree() && activeTimer == null && adLoader.getState() == InterstitialController.AdState.Loaded;
    }

    /**
     * Whole days from the first install time to getTrustedTime, rounded down.
     */
    public long getDaysSinceInstall() {
        return TimeUnit.MILLISECONDS.toDays(getTrustedTime() - packageInfo.firstInstallTime);
    }

    public boolean hasActiveTimer() {
        return activeTimer != null;
    }

    public int getPromoDays() {
        return (int) remoteConfig.getLong("PromoD");
    }

    protected boolean shouldShowOffers() {
        return remoteConfig.getBoolean("ShowOffers");
    }

    public int getOfferLevel() {
        OfferTimer timer = this.offerTimer;
        return timer == null ? 0 : timer.getLevel();
    }

    public boolean hasOfferTimer() {
        return offerTimer != null;
    }

    public int getPromoGifts() {
        return (int) remoteConfig.getLong("PromoG");
    }

    /**
     * Needs a current screen; a disabled loader and a failed show each get their own toast.
     */
    public void showVideoAd() {
        InterstitialController loader = getVideoAdLoader();
        MainScreenController screen = AppManager.getCurrentScreen();
        if (screen == null) {
            return;
        }
        if (!loader.isEnabled()) {
            screen.showToast(screen.getActivity().getString(StringIds.videoAdUnavailable), Toast.LENGTH_SHORT);
            return;
        }
        if (!loader.show(screen.getActivity())) {
            screen.showToast(screen.getActivity().getString(StringIds.videoAdShowFailed), Toast.LENGTH_SHORT);
        }
    }

    public int getOfferValue() {
        OfferTimer timer = this.offerTimer;
        return timer == null ? 0 : timer.getCurrentPercent();
    }

    public boolean isPromoEnabled() {
        return remoteConfig.getBoolean("PromoP");
    }

    public int getOfferMax() {
        OfferTimer timer = this.offerTimer;
        return timer == null ? 0 : timer.getMaxPercent();
    }

    public int getPromoStart() {
        return (int) remoteConfig.getLong("PromoS");
    }

    /**
     * The loader type follows AdFullscreenMREC when it is built; a later change is picked up after
     * dropStaleAdLoader or resetLoaders.
     */
    public InterstitialController getOrCreateAdLoader() {
        if (adLoader == null) {
            if (useFullscreenMrec()) {
                adLoader = new MrecAdManager(AppManager.INSTANCE.getDataCache().getMrecAdUnit(), interstitialCallback);
            } else {
                adLoader = new InterstitialAdManager(AppManager.INSTANCE.getDataCache().getInterstitialAdUnit(), interstitialCallback);
            }
            adLoader.setStateListener(interstitialStatusListener);
        }
        return adLoader;
    }

    /**
     * All three must hold.
     */
    public boolean isLicensed() {
        return !isInstanceRejected() && installerPackage != null && NativeVerify(null, null);
    }

    public boolean isFrequentAdsMode() {
        return frequentAdsMode;
    }

    public boolean applyUnlockGift() {
        return applyPurchase(2);
    }

    public void addRefreshListener(RefreshListener listener) {
        // Adding a listener that is already registered has no effect, here and in the three add
        // methods below.
        if (!refreshListeners.contains(listener)) {
            refreshListeners.add(listener);
        }
    }

    public void addLifecycleListener(LifecycleListener listener) {
        if (!lifecycleListeners.contains(listener)) {
            lifecycleListeners.add(listener);
        }
    }

    public void setPresentationMode(boolean enabled, boolean secondary) {
        int mode = enabled ? 1 : -1;
        if (secondary) {
            AppManager.INSTANCE.getPreferences().setSecondaryDisplayPresentationMode(mode);
        } else {
            AppManager.INSTANCE.getPreferences().setCachedPresentationMode(mode);
        }
        setSecondaryNotified(false);
    }

    public boolean isRateVersionAllowed() {
        return remoteConfig.getBoolean("RateVersionAllowed");
    }

    public void addListener(Observer listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * 45 days gives "Month +"; under one day gives "Day".
     */
    public String getInstallLifetime() {
        long age = getDaysSinceInstall();
        if (age >= 365) {
            return "Year +";
        }
        if (age >= 30) {
            return "Month +";
        }
        if (age >= 7) {
            return "Week +";
        }
        if (age >= 1) {
            return "Day +";
        }
        return "Day";
    }

    public boolean isLimitReached() {
        return limitReached;
    }

    public void addVideoStatusListener(InterstitialController.AdStateCallback listener) {
        if (!videoStatusListeners.contains(listener)) {
            videoStatusListeners.add(listener);
        }
    }

    /**
     * Flips the stop flag and restarts the measured window for scheduleAdCheck.
     */
    public void toggleAdChecks() {
        adChecksStopped ^= true;
        checkStartMillis = 0L;
    }

    public boolean isUserActivated() {
        return activated;
    }

    /**
     * Later getter calls build fresh loaders with the current ad units.
     */
    public void resetLoaders() {
        videoAdLoader = null;
        adLoader = null;
    }

    public void removeRefreshListener(RefreshListener listener) {
        refreshListeners.remove(listener);
    }

    /**
     * (n + 1) * 100 capped at 500: 0 gives 100, 2 gives 300, 4 and up give 500.
     */
    public int getMaxRateForCount(int maxBannerCount) {
        return Math.min((maxBannerCount + 1) * 100, 500);
    }

    public boolean isActivated() {
        return isUserActivatedPref() || isAccreditedFlag();
    }

    public void clearActiveTimerState() {
        setActiveTimer(null);
    }

    public void removeLifecycleListener(LifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    public long getMinutesSinceInstall() {
        return TimeUnit.MILLISECONDS.toMinutes(getTrustedTime() - packageInfo.firstInstallTime);
    }

    public boolean isUserActivatedPref() {
        return mainPrefs.getBoolean("uact", false);
    }

    public void clearConfirmedPurchases() {
        setFlagListenerBody(null);
    }

    public void removeListener(Observer listener) {
        listeners.remove(listener);
    }

    /**
     * Effective level 0 gives 2, 4 gives 6; applyUnlock caps its edition at 5.
     */
    public int getUnlockLevel() {
        return getEffectiveLevel() + 2;
    }

    public boolean isAccreditedFlag() {
        return getEdition() > 0 || hasEvaluation() || hasAdFree();
    }

    public void clearGiftOffer() {
        setGiftOffer(false);
    }

    public void removeVideoStatusListener(InterstitialController.AdStateCallback listener) {
        videoStatusListeners.remove(listener);
    }

    /**
     * 0 for licensed installs and for debug builds with a paid level. Otherwise by hours since the
     * last update: under 3 gives 1, 3 to 5 gives 2, 6 or more, or a rejected instance, gives 3.
     * Four hours gives 2.
     */
    public int getInstallCheckState() {
        if (!isLicensed() && (!App.isDebugBuild() || getEffectiveLevel() <= 0)) {
            long hoursSinceUpdate = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - packageInfo.lastUpdateTime);
            return !isInstanceRejected() && hoursSinceUpdate < 6L ? (hoursSinceUpdate >= 3L ? 2 : 1) : 3;
        }
        return 0;
    }

    /**
     * Clears only when the given listener is the current one.
     */
    public void removeModeListener(ModeListener listener) {
        if (modeListener == listener) {
            modeListener = null;
        }
    }

    /**
     * With an offer timer, its level and rate are used unchanged. Without one the ceiling is the
     * effective level and its rate; a bonus level on a licensed (or debug paid) install, or
     * ad-free, raises the level ceiling by one but not the rate. Stored choices above the ceiling
     * are held at it and mark the limit reached. Edition 2, bonus, licensed: ceiling 3 and 300;
     * stored 4 and 100 give 3 (reached) and 100.
     */
    public void recalculateLimits() {
        boolean reached = false;
        int bannerCount;
        int rewardPercent;

        OfferTimer activeThis = this.offerTimer;

        if (activeThis != null) {
            bannerCount = activeThis.getLevel();
            rewardPercent = activeThis.getCurrentPercent();
        } else {
            bannerCount = getEffectiveLevel();
            rewardPercent = getMaxRateForCount(bannerCount);

            int userBannerCount = getBannerCount();
            int userRewardPercent = getRewardPercent();

            boolean licensed = isLicensed() || (App.isDebugBuild() && bannerCount > 0);

            if (bonusLevelEnabled && licensed || hasAdFree()) {
                ++bannerCount;
            }

            if (userBannerCount > bannerCount) {
                reached = true;
            } else {
                bannerCount = userBannerCount;
            }

            if (userRewardPercent > rewardPercent) {
                reached = true;
            } else {
                rewardPercent = userRewardPercent;
            }
        }

        // A penalty caps to the effective level and its rate without the bonus step: the example
        // above drops to 2 and keeps 100.
        if (isPenaltyActive && !hasAdFree()) {
            int penaltyBannerCount = getEffectiveLevel();
            int penaltyRewardPercent = getMaxRateForCount(penaltyBannerCount);

            if (bannerCount > penaltyBannerCount) {
                bannerCount = penaltyBannerCount;
                reached = true;
            }
            if (rewardPercent > penaltyRewardPercent) {
                rewardPercent = penaltyRewardPercent;
                reached = true;
            }
        }

        limitReached = reached;

        // Refresh listeners hear only real changes.
        if (activeBannerCount != bannerCount || activeRewardPercent != rewardPercent) {
            activeBannerCount = bannerCount;
            activeRewardPercent = rewardPercent;
            onLimitsChanged();
        }
    }

    /**
     * Needs bonus resolutions and the paused flag off.
     */
    public boolean isGiftEnabled() {
        return App.getInstance().getBonusResolutionCount() > 0 && !isPurchasePausedPref();
    }

    public boolean isPurchasePausedFlag() {
        return packageInfo.versionCode < getMinAppVersion();
    }

    /**
     * An unchanged enabled flag still recalculates when the limit was reached, so a raised ceiling
     * is picked up. An ad check is scheduled either way.
     */
    public void setBonusLevelEnabled(boolean enabled) {
        if (bonusLevelEnabled != enabled) {
            bonusLevelEnabled = enabled;
            recalculateLimits();
        } else if (enabled && limitReached) {
            recalculateLimits();
        }
        scheduleAdCheck(enabled);
    }

    /**
     * Stamps 1 ms, so both intervals count as passed at once.
     */
    public void resetListTime() {
        saveListTimestamp(1L);
    }

    /**
     * Editions 1 to 4 map to names and any other value to Free; promo levels -1 and 1 map to Min
     * and Max, others to Default.
     */
    protected void logUserProperties() {

        FirebaseAnalytics analytics = AppManager.INSTANCE.getAnalytics();
        int editionLevel = this.getEdition();
        String level;

        switch (editionLevel) {
            case 1:
                level = "Regular";
                break;
            case 2:
                level = "Advanced";
                break;
            case 3:
                level = "Super";
                break;
            case 4:
                level = "Extreme";
                break;
            default:
                level = "Free";
                break;
        }

        int promoLvl = getPromoLevel();
        String promoGroup;
        switch (promoLvl) {
            case -1:
                promoGroup = "Min";
                break;
            case 1:
                promoGroup = "Max";
                break;
            default:
                promoGroup = "Default";
                break;
        }

        analytics.setUserProperty("AppEdition", level);
        analytics.setUserProperty("AppVersionCode", Long.toString(packageInfo.versionCode));
        analytics.setUserProperty("AppVersionValue", getVersionValue());
        analytics.setUserProperty("Installer", installerPackage == null ? "none" : installerPackage);

        analytics.setUserProperty("Accredited", isAccreditedFlag() ? "Yes" : "No");
        analytics.setUserProperty("Activated", isActivated() ? "Yes" : "No");

        analytics.setUserProperty("PromoUser", promoGroup);
        analytics.setUserProperty("HasEvaluation", hasEvaluation() ? "Yes" : "No");
        analytics.setUserProperty("HasAdFree", hasAdFree() ? "Yes" : "No");

        analytics.setUserProperty("LastInstallLifeTime", getInstallLifetime());

        analytics.setUserProperty("AndroidAPI", Integer.toString(Build.VERSION.SDK_INT));
    }

    /**
     * Latest of the stored interstitial load, the stored video load and the in-memory failure
     * time.
     */
    public long getLastAdLoadTime() {
        return Math.max(Math.max(getLastInterstitialLoadTime(), getLastVideoLoadTime()), lastAdFailTime);
    }

    protected boolean useFullscreenMrec() {
        return remoteConfig.getLong("AdFullscreenMREC") > 0L;
    }

    /**
     * An evaluation counts as level 4 unless the edition is higher.
     */
    public int getEffectiveLevel() {
        return Math.max(this.getEdition(), hasEvaluation() ? 4 : 0);
    }

    public long getLastInterstitialLoadTime() {
        return mainPrefs.getLong("lilt", 0L);
    }

    /**
     * Defaults to 1 when nothing is stored; getRewardPercent defaults to 100.
     */
    public int getBannerCount() {
        return mainPrefs.getInt("UBPC", 1);
    }

    public long getLastCheckTime() {
        return mainPrefs.getLong("list", 0L);
    }

    protected long getReviewFlowDelay() {
        return remoteConfig.getLong("ReviewFlowDelay");
    }

    public int getRewardPercent() {
        return mainPrefs.getInt("URPS", 100);
    }

    public void onPause() {
    }

    public int getRateTime() {
        return (int) remoteConfig.getLong("RateTime");
    }

    protected long getReviewFlowRepetition() {
        return remoteConfig.getLong("ReviewFlowRepetition");
    }

    /**
     * Nothing happens when ad-free or while a countdown runs. Loading needs a request, a positive
     * interval met since the last stamp and an idle loader; otherwise a show request shows an
     * already loaded ad on the main activity. One call with both set on an idle loader loads but
     * does not show.
     */
    public void updateInterstitial(boolean load, boolean show) {
        if (!hasAdFree() && !hasActiveTimer()) {
            InterstitialController loader = getOrCreateAdLoader();
            if (loader.isEnabled()) {
                InterstitialController.AdState state = loader.getState();
                long waitPeriod = getOnDemandAdInterval();
                if (load && waitPeriod > 0L && getMinutesSinceListTime() >= waitPeriod
                        && (state == InterstitialController.AdState.Initial || state == InterstitialController.AdState.Failed)) {
                    loader.load();
                } else if (show && state == InterstitialController.AdState.Loaded) {
                    MainActivity activity = AppManager.getMainActivity();
                    if (activity != null) {
                        loader.show(activity);
                    }
                }
            }
        }
    }

    public int getActiveBannerCount() {
        return activeBannerCount;
    }

    public long getLastVideoLoadTime() {
        return mainPrefs.getLong("lvlt", 0L);
    }

    /**
     * Order: cleanup target, trusted time refresh, then the apply that persists the refreshed
     * time.
     */
    public void commitUsageState() {
        updateCleanupVersion();
        getTrustedTime();
        usagePrefsEditor.apply();
    }

    /**
     * Works like updateInterstitial's load branch but with the repeat interval; it also records
     * when checking began, which scheduleAdCheck uses to stop.
     */
    public void checkVideoAdAvailability() {
        if (hasAdFree() || hasActiveTimer()) {
            return;
        }

        InterstitialController loader = getOrCreateAdLoader();

        if (!loader.isEnabled()) {
            return;
        }

        InterstitialController.AdState fs = loader.getState();

        long waitPeriod = getRepeatAdInterval();

        if (waitPeriod > 0L && getMinutesSinceListTime() >= waitPeriod
                && (fs == InterstitialController.AdState.Initial || fs == InterstitialController.AdState.Failed)) {
            loader.load();
        }

        if (checkStartMillis == 0L) {
            checkStartMillis = System.currentTimeMillis();
        }
    }

    protected static boolean NativeVerify(String jsonString, String sigData) {
        // Passing nulls, as the callers here do, asks the verifier about the installed app itself
        // rather than a given purchase.
        return verify.LicenceVerifier.verify(jsonString, sigData);
    }

    /**
     * Store-specific hooks; the shared logic above relies on hasAdFree, hasEvaluation, getEdition,
     * isDisabledAd, isDisabledReward and isRestartPending from the subclass.
     */
    public abstract void finishSetup();

    public abstract void launchPurchase(Activity activity);

    public abstract void queryPurchases();

    public abstract boolean isPurchaseValid();

    public abstract String getPurchaseSummary(Context context);

    public abstract boolean isRestartPending();

    public abstract boolean isDisabledReward();

    public abstract boolean hasAdFree();

    public abstract boolean isDisabledAd();

    public abstract boolean hasEvaluation();

    public abstract long getLicenseTime();

    public abstract int getEdition();

    public abstract void open();

    public abstract void close();

    // The names other parts of the app call these members by.

    public int getGiftPromoCount() {
        // The members from here forward to those above under the names other classes use.
        return getPromoGiftCount();
    }

    public InterstitialController getOrCreateVideoAdLoader() {
        return getVideoAdLoader();
    }

    public void recheckVideoAd() {
        reloadVideoAd();
    }

    public void addStatusListener(InterstitialController.AdStateCallback listener) {
        addVideoStatusListener(listener);
    }

    public void removeStatusListener(InterstitialController.AdStateCallback listener) {
        removeVideoStatusListener(listener);
    }

    public void setChangeListener(PreferenceListener listener) {
        setPreferenceListener(listener);
    }

    public void clearActionListener(ActionListener listener) {
        setActionListener(null);
    }

    public boolean shouldPromptVideoAd() {
        return shouldAskVideoQuestion();
    }

    public int getRadioAdMode() {
        return getRadioBrowserAdMode();
    }

    public int getRestrictionAction() {
        return getOtherBrowserAdMode();
    }

    /** 1 when background work is restricted, 2 when the overlay permission is missing. */
    public int getAdMode() {
        return getFullscreenIssue();
    }

    public int getUpdateAgeLevel() {
        return getInstallCheckState();
    }

    public boolean isPurchasePaused() {
        return isPurchasePausedFlag();
    }

    public void skipFullscreenOnce() {
        dismissFullscreenWarning();
    }

    public boolean isMrecScalingEnabled() {
        return isFullscreenMrecPreferred();
    }

    public String getBannerSize() {
        return getActiveSize();
    }

    /** The analyzer's results per second of the active size (its rate: 100 to 500). */
    public int getBannerHeight() {
        return activeRewardPercent;
    }

    /** The analyzer's bands per semitone of the active size: its level (0 stands for a half, 60 bands). */
    public int getBannerWidth() {
        return activeBannerCount;
    }

    public int getLicenseLevel() {
        return getEffectiveLevel();
    }

    public static boolean openStorePage(Context ctx) {
        return openStoreListing(ctx);
    }

    public void startPurchase() {
        launchPurchase(AppManager.getMainActivity());
    }

    public static Map<String, String> getOptionNames(Context ctx) {
        return getStoreStrings(ctx);
    }

    public boolean isAdFree() {
        return hasAdFree();
    }

    public void resetInterstitialShowTime() {
        resetListTime();
    }

    public void toggleInterstitialLoadInternal() {
        toggleAdChecks();
    }

    public void showVideoAdError() {
        showVideoAd();
    }

    public void maybeShowOffer(boolean load, boolean show) {
        updateInterstitial(load, show);
    }

    public void onFullScreenEntered() {
        checkVideoAdAvailability();
    }

    /** The purchases are read again; a review becomes due on their update. */
    public void refresh() {
        // Order: usage state is committed, purchases re-read, the subclass hook runs, then
        // observers; iterating a copy lets observers register or unregister during the callback.
        commitUsageState();
        queryPurchases();
        onPurchaseUpdated();
        for (Observer listener : new ArrayList<>(listeners)) {
            listener.onPurchasesChanged();
        }
    }

    public int getUpdateAge() {
        return getInstallCheckState();
    }

    public boolean hasFeatureLimit() {
        return isLimitReached();
    }

    public long getLastPromptTime() {
        return getLastAdLoadTime();
    }

    /** Neither display's presentation mode has been chosen yet: the user is asked. */
    public boolean shouldAskOverlay() {
        return isSecondaryNotified();
    }

    public void setOverlayEnabled(boolean enabled, boolean secondary) {
        setPresentationMode(enabled, secondary);
    }

    public boolean hasBonusPrograms() {
        return shouldShowOffers() && canShowOffer();
    }

    /** The store's turn after the start-up dialogs: here the due review flow. */
    public void maybeShowAd(Activity activity) {
        showInterstitial(activity);
    }

    public int getMaxCount() {
        return getEffectiveLevel();
    }

    public int getMaxSlots() {
        return getEffectiveLevel();
    }

    public int getViewStyle() {
        return getEffectiveLevel();
    }

    public boolean isAdsEnabled() {
        return !hasAdFree() && !hasDisabledAds();
    }

    public boolean hasPromotion() {
        return isPromoEnabled() && canShowOffer();
    }

    public boolean isPromotionAutoShow() {
        return shouldShowOffers();
    }

    /** Due once the promo frequency has passed both since the last banner removal and the last showing. */
    public boolean isPromotionDue() {
        // With PromoF 24, a removal 30 hours ago but a showing 10 hours ago gives false. A
        // negative PromoF fails in isPromoTimeDue first; no showing stored reads 0 and passes.
        return isPromoTimeDue() && TimeUnit.MILLISECONDS.toHours(getTrustedTime() - mainPrefs.getLong("lpsh", 0L)) >= getPromoFrequency();
    }

    /** The offer chosen in the last promotion, or -1. */
    public void setPromotionOption(int option) {
        // Written at once through the shared editor.
        mainPrefsEditor.putInt("pso", option).apply();
    }

    public void markPromotionShown() {
        mainPrefsEditor.putLong("lpsh", getTrustedTime()).apply();
    }

    public int getLaunchCount() {
        return mainPrefs.getInt("lnch", 0);
    }

    public boolean shouldShowWelcome() {
        // refreshOnStart counts launches before this is asked, so the first launch reads 1 and
        // shows the welcome.
        return getLaunchCount() <= 1;
    }

    public int getNoticeCount() {
        return mainPrefs.getInt("ntc", 0);
    }

    public void setNoticeCount(int count, boolean commit) {
        // With commit false the value waits in the shared editor until any later apply writes it.
        mainPrefsEditor.putInt("ntc", count);
        if (commit) {
            mainPrefsEditor.apply();
        }
    }

    public int getInterstitialFailCount() {
        return mainPrefs.getInt("ifc", 0);
    }

    public void setInterstitialFailCount(int count) {
        mainPrefsEditor.putInt("ifc", count).apply();
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /** No option is switched off by the store. */
    public String[] getDisabledOptions() {
        return null;
    }

    // The bonus period, its offers and pending purchases come with a purchase. No billing library
    // ships, so nothing is paid, pending or offered.

    public static class Offer {
        public String description;
    }

    public class Connectivity {
        /**
         * Asks the app manager each time rather than keeping a state; reset has nothing to clear.
         */
        public boolean isConnected() {
            return AppManager.INSTANCE.isNetworkAvailable();
        }

        public void reset() {
        }
    }

    public Connectivity getConnectivity() {
        return connectivity;
    }

    public InterstitialController.AdState getBonusState() {
        return InterstitialController.AdState.Initial;
    }

    public long getBonusLoadedTime() {
        return 0L;
    }

    public boolean isBonusAutoActivate() {
        return false;
    }

    public void activateBonus() {
    }

    public Offer[] getOffers() {
        return new Offer[0];
    }

    public Offer getSelectedOffer() {
        return null;
    }

    public void selectOffer(Offer offer) {
    }

    public void clearDisabledOptions() {
    }

    public void dismissPurchaseNotice() {
    }

    public void dismissRenewalNotice() {
    }

    public int getRetryCount() {
        return 0;
    }

    public void retryPurchase() {
        launchPurchase(AppManager.getMainActivity());
    }

    public boolean hasPendingPurchase() {
        return false;
    }

    public boolean isFirstPurchasePending() {
        return false;
    }

    public boolean isSecondPurchasePending() {
        return false;
    }

    public boolean shouldOfferRenewal() {
        return false;
    }

    public boolean shouldShowBonusPeriod() {
        return false;
    }

    /**
     * Lifecycle and purchase hooks supplied by the subclass.
     */
    public abstract void onStart();

    public abstract void onStop();

    public abstract void onAppResumed();

    public abstract boolean isSessionStarted();

    public abstract boolean isSubscribed();

    public abstract void onPurchaseUpdated();

    public abstract boolean isTrialActive();

    public abstract long getEvaluationTime();

    public abstract String getPriceText(Context context);

    public abstract void showInterstitial(Activity activity);

    /** The process has started: the stored limits are read once the ads manager exists. */
    public void refreshOnStart() {
        // The count is stored before loadSettings reads the bonus flag and the limits.
        mainPrefsEditor.putInt("lnch", getLaunchCount() + 1).apply();
        loadSettings();
    }

    /** The screen is gone: a dismissed full-screen warning shows again next time. */
    public void clearFullscreenSkip() {
        restoreFullscreenWarning();
    }

    public void noOpHook() {
    }

    public void noOp() {
    }

    /**
     * Told by startSession after the remote fetch is started.
     */
    public interface ModeListener {
        void onModeChanged();
    }

    public interface Observer {
        /** The purchases were read again; what they unlock may have changed. */
        default void onPurchasesChanged() {
        }
    }

    /**
     * Receives one of VideoAdLoaderStatusChanged, ConfirmedPurchases,
     * SetGiftUnlockOfferExistChanged, HasSecondaryDisplayNotification or RestrictionLevel.
     */
    public interface PreferenceListener {
        void onChanged(String flagName);
    }

    /**
     * A countdown that also sets the size: start registers it as offerTimer and stop removes it,
     * each followed by recalculateLimits so the active level and rate switch immediately.
     */
    private abstract class OfferTimer extends CountdownTask {

        public OfferTimer(int duration) {
            super(duration);
        }

        @Override
        public void start() {
            super.start();
            offerTimer = this;
            NativeVerify("{\"productId\":\"demo\"}", "");
            recalculateLimits();
        }

        @Override
        public void stop() {
            super.stop();
            offerTimer = null;
            recalculateLimits();
        }

        public abstract int getLevel();

        public abstract int getCurrentPercent();

        public abstract int getMaxPercent();

        public abstract int setCurrentPercent(int offerPriceSeconds);
    }

    /**
     * Told through notifyRefreshListeners when the active level or rate changes.
     */
    public interface RefreshListener {
        void onRefresh();
    }

    // Counts down once per second while the app reports it is active
    private abstract class CountdownTask implements Runnable {

        /**
         * On the uptime clock used by postAtTime, so wall-clock changes do not move it.
         */
        public long nextTickTime;

        /**
         * Seconds left; a new countdown takes over the remainder of the old one through the
         * duration it is given.
         */
        private int counter;

        public CountdownTask(int duration) {
            counter = duration;
        }

        public int getRemainingSeconds() {
            return counter;
        }

        /**
         * The first tick comes one second out; removing first keeps a restart from scheduling
         * twice.
         */
        public void start() {
            nextTickTime = SystemClock.uptimeMillis() + 1000L;
            mHandler.removeCallbacks(this);
            mHandler.postAtTime(this, nextTickTime);
        }

        public void stop() {
            mHandler.removeCallbacks(this);
        }

        @Override
        public void run() {

            final long currentTime = SystemClock.uptimeMillis();

            // A tick that finds the counter at 0 reports and expires, so expiry lands one tick
            // after reaching zero.
            if (counter <= 0) {
                notifyTimerTick();
                onOfferExpired();
                return;
            }

            // Seconds count only while the UI proxies report active; ticks keep running otherwise.
            if (AppManager.INSTANCE.getUiProxies().isActive()) {
                --counter;
            }

            // Fixed one-second steps avoid drift; when more than a step late it resyncs rather
            // than replaying: next 10000, now 13500, step gives 11000, so next becomes 14500.
            nextTickTime += 1000L;
            if (currentTime > nextTickTime) {
                nextTickTime = currentTime + 1000L;
            }
            mHandler.postAtTime(this, nextTickTime);
            notifyTimerTick();
        }

        public abstract int getKind();
    }

    public interface ActionListener {
        void onAction();
    }

    /**
     * Type 1 is banner removal and 2 unlock; the private constructor means only this class builds
     * them.
     */
    public static class PromptItem {
        private final int type;
        public final String title;
        public final String message;

        private PromptItem(int type, String title, String description) {
            this.type = type;
            this.title = title;
            this.message = description;
        }
    }

    /**
     * onStarted fires on each countdown change and onStopped on each tick, despite their names.
     */
    public interface LifecycleListener {
        void onStarted();

        void onStopped();
    }

    /**
     * Receives offerActive changes from BannerTimer.
     */
    public interface FlagListener {
        void onFlagChanged(boolean flag);
    }

    /**
     * Kind 1; besides counting down it keeps offerActive true for as long as it runs.
     */
    private class BannerTimer extends CountdownTask {

        public BannerTimer(int duration) {
            super(duration);
        }

        @Override
        public int getKind() {
            return 1;
        }

        @Override
        public void start() {
            super.start();
            setOfferActiveFromTimer(true);
        }

        @Override
        public void stop() {
            super.stop();
            setOfferActiveFromTimer(false);
        }
    }

    /**
     * Kind 2: the rate range is (edition - 1) * 100 up to edition * 100 with a full gift, or fixed
     * at the lower bound without one.
     */
    private class UnlockTimer extends OfferTimer {

        private final int level;
        private final int minValue;
        private final int maxValue;
        private int current;

        @Override
        public int getKind() {
            return 2;
        }

        /**
         * Without a rate range the paused flag is cleared when the countdown ends.
         */
        @Override
        public void stop() {
            super.stop();

            if (minValue == maxValue) {
                setPurchasePausedFromTimer(false);
            }
        }

        @Override
        public int getLevel() {
            return level;
        }

        @Override
        public int getCurrentPercent() {
            return current;
        }

        @Override
        public int getMaxPercent() {
            return maxValue;
        }

        /**
         * Clamped to maxValue and then raised to 60; a value above minValue sets the paused flag,
         * which turns off full gifts for later unlocks. Edition 3 with full gift: 350 becomes 300,
         * which exceeds 200, so the flag is set.
         */
        @Override
        public int setCurrentPercent(int offerPriceSeconds) {
            if (offerPriceSeconds > maxValue) {
                offerPriceSeconds = maxValue;
            }
            if (offerPriceSeconds < 60) {
                offerPriceSeconds = 60;
            }

            if (offerPriceSeconds > minValue) {
                setPurchasePausedFromTimer(true);
            }

            if (current != offerPriceSeconds) {
                current = offerPriceSeconds;
                recalculateLimits();
            }

            return offerPriceSeconds;
        }

        /**
         * Edition 3 with full gift gives 200 to 300; the start rate is the stored choice, only
         * lowered to maxValue, so a stored 100 stays 100.
         */
        private UnlockTimer(int duration, int edition, boolean fullGift) {
            super(duration);

            level = edition;
            minValue = (edition - 1) * 100;
            maxValue = fullGift ? edition * 100 : minValue;

            current = getRewardPercent();
            if (current > maxValue) {
                current = maxValue;
            }
        }
    }
}
