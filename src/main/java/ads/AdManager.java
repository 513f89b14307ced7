package ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.AppStore;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The ad hub (AppManager's "data cache"): reads the ad configuration from remote config (AppStore
 * sets its defaults), owns the consent wrapper, the player-banner native pool and the browser-list
 * native cache, builds ad requests, keeps the player panel's credits and score, and serves the
 * placements' hosts.
 */
public class AdManager implements AdManager2.ConsentChangeListener {
    /** Providers of a placement, in the order their units are tried. */
    private static final int ADMOB = 0, APPLOVIN = 1, MYTARGET = 2;
    /** Countries where ad consent applies (EEA, UK, Switzerland); getCountryIndex is -1 elsewhere. */
    private static final List<String> CONSENT_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY",
            "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL",
            "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH");

    public static class AdRequestHolder {
        public final boolean nonPersonalized;
        public final AdRequest.Builder requestBuilder;

        public AdRequestHolder(boolean nonPersonalized) {
            this.nonPersonalized = nonPersonalized;
            requestBuilder = new AdRequest.Builder();
            if (nonPersonalized) {
                Bundle extras = new Bundle();
                // The "npa" = "1" extra asks AdMob for non-personalized ads. Personalized requests
                // carry no extras at all.
                extras.putString("npa", "1");
                requestBuilder.addNetworkExtras(extras);
            }
        }
    }

    public interface AdReadyListener {
        void onReady();
    }

    /** Ad lifetime in ms: AdExpirationTimeoutI (minutes) before an impression, else AdExpirationTimeout. */
    public static long getExpirationTimeout(boolean noImpressionYet) {
        // The remote value is in minutes, so 30 gives 1,800,000 ms.
        return TimeUnit.MINUTES.toMillis(remote().getLong(noImpressionYet ? "AdExpirationTimeoutI" : "AdExpirationTimeout"));
    }

    /** The same instance AppManager holds; AdManager is built inside AppManager's constructor, before INSTANCE is set. */
    private static FirebaseRemoteConfig remote() {
        return FirebaseRemoteConfig.getInstance();
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final AdManager2 consent;
    /**
     * Both native placements use the myTarget key "N", so AdUseMT_N switches myTarget for both at
     * once.
     */
    private final Placement playerNative = new Placement("AdPlayerNative", "N");
    private final Placement browserNative = new Placement("AdBrowserNative", "N");
    private final Placement interstitial = new Placement("AdInterstitial", "I");
    private final Placement rewarded = new Placement("AdRewarded", "R");
    private final Placement fullscreen = new Placement("AdFullscreen", "B");
    private final NativeAdPool playerPool;
    private final InterstitialAd2 listCache;
    private boolean maxOnly = false;
    private boolean ready = false;
    private AdReadyListener readyListener;
    private String countryCode = "";
    private int credits;
    private int score;
    private int rewardedCount;
    private long creditsILT;
    private boolean retryMode = false;

    public AdManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("AdManager", Context.MODE_PRIVATE);
        // With nothing stored yet, credits start full at AdCreditsMax.
        credits = prefs.getInt("Credits", getCreditsMax());
        score = prefs.getInt("Score", 0);
        creditsILT = prefs.getLong("CreditsILT", 0);
        // This runs while consent is still null. With false it only reads the country and never
        // touches the consent wrapper.
        refreshConfig(false);
        consent = new AdManager2(context, prefs, this);
        // Asked once AppManager is up; isReady asks again while no answer has come.
        new Handler(Looper.getMainLooper()).post(consent::requestConsentInfo);
        // The placements are field-initialized before this body runs, so their configs already
        // exist here.
        playerPool = new NativeAdPool(playerNative.adConfig, (int) remote().getLong("AdNativeReusing"));
        playerPool.setTrimFactor((int) remote().getLong("AdNativeReusingLimit"));
        listCache = new InterstitialAd2(browserNative.adConfig);
    }

    @Override
    public void onConsentChanged() {
        // Every consent answer calls the listener again, not just the first one.
        ready = true;
        if (readyListener != null) {
            readyListener.onReady();
        }
    }

    /** Ready once consent info has been answered; asks for it again while it is not. */
    public boolean isReady() {
        if (!ready) {
            consent.requestConsentInfo();
        }
        return ready;
    }

    /** MainScreenController's names: a granted permission makes the consent answer stale until it is asked again. */
    public void markPendingShow() {
        ready = false;
    }

    public boolean isExpired() {
        return !ready;
    }

    public void load(Activity activity) {
        consent.requestConsentInfo();
    }

    public void setReadyListener(AdReadyListener listener) {
        readyListener = listener;
    }

    /**
     * Reads the country again; with resetChanged a consent given in another country, or older than
     * AdCP days, is reset.
     */
    public void refreshConfig(boolean resetChanged) {
        String code = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // The network's country comes first, then the SIM's, then the locale's. The code stays
            // empty when all three are empty.
            code = tm.getNetworkCountryIso();
            if (TextUtils.isEmpty(code)) code = tm.getSimCountryIso();
        }
        if (TextUtils.isEmpty(code)) code = Locale.getDefault().getCountry();
        // The code is upper-cased so it matches CONSENT_COUNTRIES: "de" becomes "DE".
        countryCode = code == null ? "" : code.toUpperCase(Locale.ROOT);
        if (resetChanged && consent != null) {
            String given = consent.getConsentCountry();
            if (!TextUtils.isEmpty(given) && !given.equals(countryCode)) {
                consent.showConsent(AdManager2.AdSource.CountryChanged, false);
            } else if (consent.isConsentExpired((int) remote().getLong("AdCP"))) {
                consent.showConsent(AdManager2.AdSource.Expired, false);
            }
        }
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getCountryIndex() {
        // This is also -1 for an empty country code.
        return CONSENT_COUNTRIES.indexOf(countryCode);
    }

    public int getCf() {
        return (int) remote().getLong("AdCF");
    }

    public boolean isCu() {
        return remote().getBoolean("AdCU");
    }

    public AdManager2 getConsent() {
        return consent;
    }

    public AdManager2 getAdConsent() {
        return consent;
    }

    public AdManager2 getAdManager() {
        return consent;
    }

    /** A request holder, non-personalized when remote AdUseNPA says so or consent does not allow personalized ads. */
    public AdRequestHolder loadNativeRequest() {
        return new AdRequestHolder(remote().getBoolean("AdUseNPA") || !consent.canShowPersonalizedAds());
    }

    public AdRequestHolder getAdRequest() {
        return loadNativeRequest();
    }

    /** The player banner's native pool. */
    public NativeAdPool getRewardedAd() {
        return playerPool;
    }

    /** The browser lists' native cache. */
    public InterstitialAd2 getAdStore() {
        return listCache;
    }

    public InterstitialAdLoader.AdHost getInterstitialAdUnit() {
        return interstitial.adHost;
    }

    public AdSession.InterstitialProvider getMrecAdUnit() {
        return fullscreen.provider;
    }

    public RewardedAdRequest.AdRequestHost getRewardedAdUnit() {
        return rewarded.requestHost;
    }

    public AdManager getInterstitialAd() {
        return this;
    }

    /** Shows the store's interstitial (or full-screen MREC) when one is loaded, else loads one when due. */
    public void show() {
        // AppManager.INSTANCE must be set, so this cannot run from AdManager's constructor.
        AppManager.INSTANCE.getAppStore().updateInterstitial(true, true);
    }

    /** Every placement then loads through AppLovin MAX alone (a debug switch of the settings). */
    public void switchToMaxOnlyMode() {
        maxOnly = true;
    }

    public long getMrecCloseDelay() {
        return remote().getLong("AdFullscreenCloseInterval");
    }

    public int getNativeRefreshInterval() {
        return (int) remote().getLong("AdNativeRefreshInterval");
    }

    public int getNativeCloseInterval() {
        return (int) remote().getLong("AdNativeCloseInterval");
    }

    public int getNativeClickLockInterval() {
        return (int) remote().getLong("AdNativeClickLockInterval");
    }

    public int getNativeDelayOnCloseMode() {
        return (int) remote().getLong("AdNativeDelayOnCloseMode");
    }

    public boolean isReloadOnResume() {
        return remote().getBoolean("AdNativeReloadIfClosed");
    }

    public boolean isNativeKeepClicked() {
        return remote().getBoolean("AdNativeKeepClicked");
    }

    public boolean isNativeRedisplay() {
        return remote().getBoolean("AdNativeRedisplay");
    }

    public boolean isNativeSmAdmob() {
        return remote().getBoolean("AdN_SM_AM");
    }

    public boolean isNativeSmMyTarget() {
        return remote().getBoolean("AdN_SM_MT");
    }

    public boolean isNativeSmAppLovin() {
        return remote().getBoolean("AdN_SM_AL");
    }

    /** Nothing in the app sets a bonus level. */
    public boolean getBonusLevelSetting() {
        return false;
    }

    private int getCreditsMax() {
        return (int) remote().getLong("AdCreditsMax");
    }

    public int getCredits() {
        return credits;
    }

    /** The time the credits last ran out. */
    public long getCreditsILT() {
        return creditsILT;
    }

    public int getRetryCount() {
        return (int) remote().getLong("AdCR");
    }

    /** Minutes. */
    public long getRetryInterval() {
        return remote().getLong("AdReinitTimeout");
    }

    public boolean isRetryMode() {
        return retryMode;
    }

    public int getScore() {
        return score;
    }

    public int getRewardedCount() {
        return rewardedCount;
    }

    /** The player panel showed an ad: credits are full again. */
    public void recordInterstitialShown() {
        // The score changes before setCredits, because setCredits is what writes Score to the
        // preferences.
        score++;
        retryMode = false;
        setCredits(getCreditsMax());
    }

    /** The panel found no ad while audio was being captured. */
    public void recordFailure() {
        score--;
        retryMode = true;
        // Credits may go below zero: 3 credits with a fail cost of 5 leave -2.
        setCredits(credits - (int) remote().getLong("AdCreditsFailCost"));
    }

    /** The panel had no ad to show. */
    public void consumeCredit() {
        setCredits(credits - 1);
    }

    /** A full-screen ad was closed. */
    public void onAdClosed() {
        // rewardedCount is never saved, so it starts at 0 with each AdManager.
        rewardedCount++;
        retryMode = false;
        setCredits(getCreditsMax());
    }

    private void setCredits(int value) {
        // The time is taken only when credits cross from above zero to zero or below. Going from 0
        // to -2 keeps the old time.
        if (credits > 0 && value <= 0) {
            creditsILT = System.currentTimeMillis();
        }
        credits = value;
        prefs.edit().putInt("Credits", credits).putInt("Score", score).putLong("CreditsILT", creditsILT).apply();
    }

    /**
     * One placement: its remote keys are name+"Unit" (the unit number) and name+"Mode" (0 AdMob,
     * 1 AppLovin MAX, 2 AdMob then AppLovin MAX, negative off), with myTarget as the last fallback
     * when AdUseMT_+mtKey is set. The loaders walk units from the last index down to 0, so index 0
     * holds the last fallback.
     */
    private class Placement {
        final String name;
        final String mtKey;

        Placement(String name, String mtKey) {
            this.name = name;
            this.mtKey = mtKey;
        }

        int[] providers() {
            // Max-only mode forces mode 1 and drops myTarget, whatever the remote values say.
            long mode = maxOnly ? 1 : remote().getLong(name + "Mode");
            boolean mt = !maxOnly && remote().getBoolean("AdUseMT_" + mtKey);
            // Index 0 is the last fallback. Mode 2 with myTarget gives {MYTARGET, APPLOVIN,
            // ADMOB}, so AdMob at index 2 is tried first and myTarget last.
            if (mode == 1) return mt ? new int[]{MYTARGET, APPLOVIN} : new int[]{APPLOVIN};
            if (mode == 2) return mt ? new int[]{MYTARGET, APPLOVIN, ADMOB} : new int[]{APPLOVIN, ADMOB};
            // Mode 0, a negative mode and any unknown mode all give AdMob alone.
            return mt ? new int[]{MYTARGET, ADMOB} : new int[]{ADMOB};
        }

        int count() {
            return providers().length;
        }

        int provider(int index) {
            int[] p = providers();
            // An index outside the list is treated as AdMob.
            return index >= 0 && index < p.length ? p[index] : ADMOB;
        }

        /** myTarget slots are numbers; the other networks take the placement's name with the unit. */
        String unitId(int index) {
            long unit = remote().getLong(name + "Unit");
            // All units of a placement share one number. Unit 3 of "AdInterstitial" gives
            // "AdInterstitial3" for AdMob and AppLovin, and "3" for myTarget.
            return provider(index) == MYTARGET ? String.valueOf(unit) : name + unit;
        }

        boolean enabled() {
            AppStore store = AppManager.INSTANCE.getAppStore();
            // Mode is read without the max-only override, so a negative mode keeps the placement
            // off in max-only mode too. AppManager.INSTANCE must be set when this runs.
            return remote().getLong(name + "Mode") >= 0 && store.isAdsEnabled();
        }

        Class pick(int index, Class admob, Class applovin, Class mytarget) {
            int p = provider(index);
            return p == MYTARGET ? mytarget : p == APPLOVIN ? applovin : admob;
        }

        final InterstitialAdLoader.AdHost adHost = new InterstitialAdLoader.AdHost() {
            public Activity getActivity() { return AppManager.getMainActivity(); }
            public boolean isEnabled() { return enabled(); }
            public int getAdUnitCount() { return count(); }
            public String getAdUnitId(int i) { return unitId(i); }
            public String getEventPrefix() { return name; }
            public Class getAdapterClass(int i) { return pick(i, InterstitialAdLoader.AdMobAttempt.class, InterstitialAdLoader.AppLovinAttempt.class, InterstitialAdLoader.MyTargetAttempt.class); }
        };

        /** isNonPersonalized is read as "enabled" by MrecAdManager and AdSession. */
        final AdSession.InterstitialProvider provider = new AdSession.InterstitialProvider() {
            public Context getContext() { return context; }
            public Class getProviderClass(int i) { return pick(i, AdSession.AdMobProvider.class, AdSession.AppLovinProvider.class, AdSession.MyTargetProvider.class); }
            public String getSlotId(int i) { return unitId(i); }
            public String getName() { return name; }
            public int getProviderCount() { return count(); }
            public boolean isNonPersonalized() { return enabled(); }
        };

        final RewardedAdRequest.AdRequestHost requestHost = new RewardedAdRequest.AdRequestHost() {
            public String getName() { return name; }
            public boolean isEnabled() { return enabled(); }
            public int getLoaderCount() { return count(); }
            public Class getLoaderClass(int i) { return pick(i, RewardedAdRequest.AdMobLoader.class, RewardedAdRequest.AppLovinLoader.class, RewardedAdRequest.MyTargetLoader.class); }
            public String getUnitId(int i) { return unitId(i); }
            public Activity getActivity() { return AppManager.getMainActivity(); }
        };

        /**
         * getMaxLoaded is the lowest unit index whose ads are reused: none without AdNativeReusing,
         * all with AdNativeReusingAll, else only the first-tried unit's.
         */
        final NativeAdPool.AdConfig adConfig = new NativeAdPool.AdConfig() {
            public Context getContext() { return context; }
            // Take three providers as an example. AdNativeReusing 0 gives 3, so no unit is reused.
            // AdNativeReusingAll gives 0. Otherwise the result is 2, so only index 2, the unit
            // tried first, is reused.
            public int getMaxLoaded() { return remote().getLong("AdNativeReusing") <= 0 ? count() : remote().getBoolean("AdNativeReusingAll") ? 0 : count() - 1; }
            public int getProviderCount() { return count(); }
            public Class getProviderClass(int i) { return pick(i, NativeAdPool.AdMobFactory.class, NativeAdPool.AppLovinFactory.class, NativeAdPool.MyTargetFactory.class); }
            public String getUnitId(int i) { return unitId(i); }
            public boolean isEnabled() { return enabled(); }
            public NativeAdOptions getAdOptions() { return new NativeAdOptions.Builder().build(); }
            public String getPlacementPrefix() { return name; }
        };
    }
}
