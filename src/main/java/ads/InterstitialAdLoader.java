/*
 * Loads one interstitial ad by walking a chain of ad units from the highest index down, with each
 * index served by an AdMob, AppLovin or MyTarget attempt chosen by the host's adapter class. load
 * records the request and starts the attempt for the last index. When an attempt fails to load, it
 * logs a provider-specific event and starts the attempt one index lower; the chain stops when the
 * index drops below zero, the host is disabled or an attempt cannot start, and the failure is then
 * reported. A successful attempt hands its ad to the shared ad field through setLoadResult, which
 * also stamps the load time used for expiry. show and reset act on that shared ad, and SDK
 * callbacks are logged under the host's event prefix and forwarded to the AdLoaderListener.
 */
package ads;

import android.app.Activity;
import android.os.Bundle;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.MediaHelper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.my.target.ads.InterstitialAd;
import com.my.target.common.models.IAdLoadingError;

/**
 * Interstitial Ad Loader based on Admob (Google), AppLovin and MyTarget
 */
public class InterstitialAdLoader {
    /**
     * One cached attempt per ad unit index, sized from the host's ad unit count at construction;
     * slots are filled lazily and replaced when the host's adapter class for that index changes.
     */
    private final AdAttempt[] attempts;
    private final AdHost host;
    private final AdLoaderListener listener;

    /**
     * Its nonPersonalized flag labels every analytics event as NPA Yes or No, and AdMob attempts
     * build their request from it, so load must set it before any attempt starts.
     */
    private AdManager.AdRequestHolder request; // Load request holder during ad load
    private AdAttempt currentAttempt; // Current ad load attempt

    /**
     * InterstitialAdManager compares this with the clock to abandon loads that stay pending longer
     * than 120000 ms.
     */
    private long requestTime; // Request time of current load request
    /**
     * Stamped by setLoadResult on both success and failure; load and reset set it back to zero.
     */
    private long loadTime; // Load time after a successful load
    /**
     * Provider of the last result, success or failure; sent with the click, impression and loaded
     * events.
     */
    private String providerName;
    /**
     * The loaded SDK interstitial, held by the loader once an attempt succeeds; attempts drop
     * their own reference, so reset is where it gets destroyed.
     */
    private Object ad;
    /**
     * AppLovin and MyTarget errors are wrapped into LoadAdError with the provider name as domain,
     * so every failure is kept in one type.
     */
    private LoadAdError loadError; // AdMob error on last failed attempt. Might be a dummy error.


    /**
     * The attempts array length is fixed here; if the host later reports a different ad unit
     * count, the chain still uses this length.
     */
    public InterstitialAdLoader(AdHost host, AdLoaderListener listener) {
        this.host = host;
        this.listener = listener;
        int length = host.getAdUnitCount();
        attempts = new AdAttempt[length];
    }

    /**
     * Any adapter class other than the MyTarget and AppLovin attempt classes, including null,
     * yields an AdMob attempt.
     */
    private AdAttempt createAttempt(int adUnitIndex, Class aClass) {
        if (aClass == MyTargetAttempt.class)
            return new MyTargetAttempt(adUnitIndex);
        if (aClass == AppLovinAttempt.class)
            return new AppLovinAttempt(adUnitIndex);
        return new AdMobAttempt(adUnitIndex);
    }

    /**
     * A negative index returns null, which ends the fallback chain; e.g. with three units the
     * chain visits indexes 2, 1, 0 and then gets null.
     */
    private AdAttempt getOrCreateAttempt(int adUnitIndex) {
        if (adUnitIndex < 0)
            return null;
        AdAttempt attempt = attempts[adUnitIndex];
        Class aClass = host.getAdapterClass(adUnitIndex);
        // Compares the adapter class with the cached attempt's runtime class, so a host that
        // switches provider for this index gets a fresh attempt.
        if (attempt == null || aClass != attempt.getClass()) {
            attempt = createAttempt(adUnitIndex, aClass);
            attempts[adUnitIndex] = attempt;
        }
        return attempt;
    }

    private AdAttempt getLastAttempt() {
        return getOrCreateAttempt(attempts.length - 1);
    }

    /**
     * Disabling the host mid-load stops further fallbacks, so the current failure becomes final.
     */
    private AdAttempt getNextAttempt(int lastAdUnitIndex) {
        if (!host.isEnabled())
            return null;
        return getOrCreateAttempt(lastAdUnitIndex - 1);
    }

    /**
     * Records the attempt before starting it, so currentAttempt points at it even when start
     * returns false.
     */
    private boolean beginAttempt(AdAttempt attempt) {
        currentAttempt = attempt;
        return attempt.start();
    }

    public boolean isNonPersonalized() {
        if (request == null)
            return false;
        return request.nonPersonalized;
    }

    /**
     * A load older than the AdManager timeout counts as stale; the manager resets when this is
     * true while its state is Loaded.
     */
    public boolean isLoadExpired() {
        return System.currentTimeMillis() - loadTime > AdManager.getExpirationTimeout(true);
    }

    /**
     * Shared by both outcomes: success passes the ad with a null error, failure passes a null ad
     * with the wrapped error, and both stamp loadTime.
     */
    private void setLoadResult(String providerName, Object ad, LoadAdError error) {
        loadTime = System.currentTimeMillis();
        this.providerName = providerName;
        this.ad = ad;
        this.loadError = error;
    }

    /**
     * Click and impression both log their own event and then report engagement to the listener.
     */
    private void trackClick() {
        Bundle params = new Bundle();
        params.putString("Provider", providerName);
        params.putString("NPA", isNonPersonalized() ? "Yes" : "No");
        AppManager.INSTANCE.getAnalytics().logEvent(host.getEventPrefix() + "_Clicked", params);
        listener.onAdEngaged(this);
    }

    private void onDismissed() {
        listener.onDismissed(this);
    }

    /**
     * Final failure once the chain is exhausted: logs the generic FailedToLoad event, lets the
     * consent data reset its no-ad config for personalized requests, and clears the current
     * attempt before notifying the listener.
     */
    private void handleFailure() {
        Bundle params = new Bundle();
        params.putString("NPA", isNonPersonalized() ? "Yes" : "No");

        AppManager manager = AppManager.INSTANCE;
        manager.getAnalytics().logEvent(host.getEventPrefix() + "_FailedToLoad", params);
        if (!isNonPersonalized())
            manager.getDataCache().getConsent().checkAndResetNoAdConfig();

        clearAttempt();
        listener.onLoadFailed(this);
    }

    private void trackImpression() {
        Bundle params = new Bundle();
        params.putString("Provider", providerName);
        params.putString("NPA", isNonPersonalized() ? "Yes" : "No");
        AppManager.INSTANCE.getAnalytics().logEvent(host.getEventPrefix() + "_Impression", params);

        listener.onAdEngaged(this);
    }

    /**
     * Clears the current attempt before notifying the listener, since the load is complete.
     */
    private void trackLoaded() {
        Bundle params = new Bundle();
        params.putString("Provider", providerName);
        params.putString("NPA", isNonPersonalized() ? "Yes" : "No");
        AppManager.INSTANCE.getAnalytics().logEvent(host.getEventPrefix() + "_Loaded", params);
        clearAttempt();
        listener.onLoaded(this);
    }

    private void onShown() {
        listener.onShown(this);
    }


    protected void clearAttempt() {
        currentAttempt = null;
    }

    public long getRequestTime() {
        return requestTime;
    }

    /**
     * Returns early only when there is neither an ad nor a request, so nothing was loaded or
     * requested since the last reset.
     */
    public void reset() {
        if (ad != null) {
            try {
                // Only MyTarget and AppLovin ads are destroyed, and an AdMob interstitial is just
                // dropped; exceptions from destroy are ignored so the fields below are still
                // cleared.
                if (ad instanceof InterstitialAd)
                    ((InterstitialAd) ad).destroy();
                else if (ad instanceof MaxInterstitialAd)
                    ((MaxInterstitialAd) ad).destroy();
            } catch (Exception ignore) {
            }
            ad = null;
        } else if (request == null)
            return;

        currentAttempt = null;
        request = null;
        requestTime = 0;
        loadTime = 0;
        loadError = null;
    }

    public Object getAd() {
        return ad;
    }

    /**
     * Does nothing when no ad is loaded or the ad is none of the three types; AdMob and AppLovin
     * are muted first, and display results arrive later through the attempt callbacks.
     */
    public void show(Activity activity) {
        if (ad instanceof com.google.android.gms.ads.interstitial.InterstitialAd) {
            MobileAds.setAppMuted(true);
            ((com.google.android.gms.ads.interstitial.InterstitialAd) ad).show(activity);
        } else if (ad instanceof com.my.target.ads.InterstitialAd) {
            InterstitialAd mtAd = (InterstitialAd) ad;
            mtAd.show(activity);
        } else if (ad instanceof com.applovin.mediation.ads.MaxInterstitialAd) {
            AppLovinSdk.getInstance(App.getContext()).getSettings().setMuted(true);
            ((MaxInterstitialAd) ad).showAd(activity);
        }
    }

    /**
     * reset also runs when the loader is garbage-collected, so a loaded MyTarget or AppLovin ad
     * gets destroyed even if no caller reset it.
     */
    @Override
    protected void finalize() throws Throwable {
        reset();
        super.finalize();
    }

    /**
     * Start loading ad.
     */
    public boolean load(AdManager.AdRequestHolder request) {
        this.request = request;
        requestTime = System.currentTimeMillis();
        // Clears the previous result's error and load time, so an expiry check made while loading
        // treats the loader as expired.
        loadError = null;
        loadTime = 0;

        Bundle params = new Bundle();
        params.putString("NPA", isNonPersonalized() ? "Yes" : "No");
        AppManager.INSTANCE.getAnalytics().logEvent(host.getEventPrefix() + "_Request", params);

        // Starts at the highest ad unit index; false means that first attempt could not start,
        // e.g. because the host has no activity, and no fallback is tried in that case.
        return beginAttempt(getLastAttempt());
    }

    public void handleDisplayFailed() {
        listener.onDisplayFailed(this);
    }

    /**
     * Each callback carries the loader, so a listener serving several loaders can tell stale ones
     * apart.
     */
    public interface AdLoaderListener {
        void onLoaded(InterstitialAdLoader adLoader);

        void onShown(InterstitialAdLoader adLoader);

        void onDismissed(InterstitialAdLoader adLoader);

        void onDisplayFailed(InterstitialAdLoader adLoader);

        void onLoadFailed(InterstitialAdLoader adLoader);

        void onAdEngaged(InterstitialAdLoader adLoader);
    }

    /**
     * Supplies the chain: the ad unit count, the ID and adapter class for each index, the activity
     * that attempts load into, and the prefix for analytics event names.
     */
    public interface AdHost {
        Activity getActivity();

        boolean isEnabled();

        int getAdUnitCount();

        String getAdUnitId(int adUnitIndex);

        String getEventPrefix();

        Class getAdapterClass(int adUnitIndex);
    }

    /**
     * start returns false when it cannot begin a load; during fallback that ends the chain in
     * handleFailure, and from load it becomes load's return value.
     */
    protected interface AdAttempt {
        boolean start();
    }

    // Use AppLovin SDK to manage the selected AppLovin adapter
    public class AppLovinAttempt implements MaxAdListener, MaxAdRevenueListener, AdAttempt {
        /**
         * Each attempt keeps its own SDK ad object only while it is loading.
         */
        private final int adUnitIndex;
        private MaxInterstitialAd ad;

        public AppLovinAttempt(int adUnitIndex) {
            this.adUnitIndex = adUnitIndex;
        }

        /**
         * Start request ad
         *
         * @return false if the attempt cannot start
         */
        public boolean start() {
            // Without an activity no load is started, and the attempt reports that it could not
            // start.
            Activity activity = host.getActivity();
            if (activity == null)
                return false;

            AppLovinSdk.getInstance(App.getContext()).getSettings().setMuted(true);
            // A new MaxInterstitialAd is created on every start, so repeated attempts on this
            // index never reuse an earlier one.
            ad = new MaxInterstitialAd(host.getAdUnitId(adUnitIndex), activity);
            ad.setListener(this);
            ad.setRevenueListener(this);
            ad.loadAd();
            return true;
        }

        /**
         * Called when an ad is clicked.
         */
        @Override
        public void onAdClicked(MaxAd maxAd) {
            trackClick();
        }

        /**
         * AppLovin impressions are counted when revenue is paid, not when the ad is displayed.
         */
        @Override
        public void onAdRevenuePaid(MaxAd maxAd) {
            trackImpression();
        }

        /**
         * Called when the interstitial ad failed to display.
         */
        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
            handleDisplayFailed();
        }

        /**
         * Called when an interstitial is displayed.
         */
        @Override
        public void onAdDisplayed(MaxAd maxAd) {
            onShown();
        }

        /**
         * Called when an interstitial is hidden.
         */
        @Override
        public void onAdHidden(MaxAd maxAd) {
            onDismissed();
        }

        /**
         * Called when an interstitial ad failed to load; falls back to the next ad unit.
         */
        @Override
        public void onAdLoadFailed(String adUnitId, MaxError maxError) {
            // The MaxError code and message are wrapped in a LoadAdError, so loadError holds one
            // type for all providers.
            setLoadResult("AppLovin", null, new LoadAdError(maxError.getCode(), maxError.getMessage(), "AppLovin", null, null));
            ad = null;

            Bundle params = new Bundle();
            params.putString("NPA", isNonPersonalized() ? "Yes" : "No");
            params.putString("ErrorCodeAL", String.valueOf(maxError.getCode()));
            // Digits in the message are masked before logging.
            params.putString("ErrorMessageAL", MediaHelper.maskDigits(maxError.getMessage()));
            AppManager.INSTANCE.getAnalytics().logEvent(host.getEventPrefix() + "_FailedToLoad_AL", params);

            // Falls back to the next lower index; if there is none, or it cannot start, the whole
            // load fails.
            AdAttempt next = getNextAttempt(adUnitIndex);
            if (next == null || !beginAttempt(next))
                handleFailure();
        }

        /**
         * Called when an ad is loaded.
         */
        @Override
        public void onAdLoaded(MaxAd maxAd) {
            // Moves the ad into the loader's shared field and clears the attempt's reference,
            // leaving the loader as its only holder.
            setLoadResult("AppLovin", ad, null);
            ad = null;
            trackLoaded();
        }
    }

    // Use MyTarget sdk to manage the selected MyTarget adapter
    public class MyTargetAttempt implements InterstitialAd.InterstitialAdListener, AdAttempt {
        private final int adUnitIndex;
        private InterstitialAd ad;

        MyTargetAttempt(int adUnitIndex) {
            this.adUnitIndex = adUnitIndex;
        }


        /**
         * Start request ad
         *
         * @return false if the attempt cannot start
         */
        @Override
        public boolean start() {

            Activity activity = host.getActivity();
            if (activity == null)
                return false;

            // MyTarget takes a numeric slot ID, so the host's ad unit ID for this index must parse
            // as a decimal integer, or Integer.parseInt throws NumberFormatException.
            ad = new InterstitialAd(Integer.parseInt(host.getAdUnitId(adUnitIndex)), activity);
            ad.setListener(this);
            ad.load();
            return true;
        }

        // MyTarget Events

        @Override
        public void onClick(InterstitialAd ad) {
            trackClick();
        }

        @Override
        public void onDismiss(InterstitialAd ad) {
            onDismissed();
        }

        @Override
        public void onDisplay(InterstitialAd ad) {
            // MyTarget has no separate impression callback, so display reports both shown and
            // impression.
            onShown();
            trackImpression();
        }

        @Override
        public void onFailedToShow(InterstitialAd ad) {
            handleDisplayFailed();
        }

        @Override
        public void onLoad(InterstitialAd ad) {
            // Stores the ad passed to the callback as the loaded ad, then clears the attempt's own
            // reference.
            setLoadResult("MyTarget", ad, null);
            this.ad = null;
            trackLoaded();
        }

        @Override
        public void onNoAd(IAdLoadingError error, InterstitialAd ad) {
            // Same wrapping as the AppLovin path, using the MyTarget error's code and message.
            setLoadResult("MyTarget", null, new LoadAdError(error.getCode(), error.getMessage(), "MyTarget", null, null));
            this.ad = null;

            Bundle params = new Bundle();
            params.putString("NPA", isNonPersonalized() ? "Yes" : "No");
            params.putString("ErrorCodeMT", String.valueOf(error.getCode()));
            params.putString("ErrorMessageMT", MediaHelper.maskDigits(error.getMessage()));
            AppManager.INSTANCE.getAnalytics().logEvent(host.getEventPrefix() + "_FailedToLoad_MT", params);

            AdAttempt next = getNextAttempt(adUnitIndex);
            if (next == null || !beginAttempt(next))
                handleFailure();
        }

        @Override
        public void onVideoCompleted(InterstitialAd ad) {

        }
    }

    // A Receiver that adapts Admob callbacks
    public class AdMobAttempt extends InterstitialAdLoadCallback implements AdAttempt {
        private final int adUnitIndex;

        private boolean loading;

        AdMobAttempt(int adUnitIndex) {
            this.adUnitIndex = adUnitIndex;
        }

        /**
         * Start request ad
         *
         * @return false if the attempt cannot start
         */
        @Override
        public boolean start() {
            Activity activity = host.getActivity();
            if (activity == null)
                return false;

            loading = true;
            MobileAds.setAppMuted(true);
            // Builds the AdMob request from the holder set by load, so start must not run before
            // load.
            com.google.android.gms.ads.interstitial.InterstitialAd.load(activity, host.getAdUnitId(adUnitIndex), request.requestBuilder.build(), this);
            return true;
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            setLoadResult("AdMob", null, loadAdError);
            loading = false;
            int errorCode = loadAdError.getCode();
            // The error message is scrubbed before it is logged.
            String message = MediaHelper.scrubLogText(loadAdError.getMessage());

            Bundle params = new Bundle();
            params.putString("NPA", isNonPersonalized() ? "Yes" : "No");
            params.putString("ErrorCodeAM", String.valueOf(errorCode));
            params.putString("ErrorMessageAM", message);
            AppManager manager = AppManager.INSTANCE;
            manager.getAnalytics().logEvent(host.getEventPrefix() + "_FailedToLoad_AM", params);

            AdAttempt next = getNextAttempt(adUnitIndex);
            if (next != null) {
                // For a personalized request failing with error code 3, the consent data may reset
                // its no-ad config before the next unit is tried; if the chain ends, handleFailure
                // makes the same consent call for any personalized failure.
                if (errorCode == 3 && !isNonPersonalized())
                    manager.getDataCache().getConsent().checkAndResetNoAdConfig();
                if (beginAttempt(next))
                    return;
            }
            handleFailure();
        }

        @Override
        public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
            setLoadResult("AdMob", interstitialAd, null);
            loading = false;
            // Attaches this attempt's full-screen callback, so the show, dismiss, click and
            // impression events of this ad reach the listener.
            interstitialAd.setFullScreenContentCallback(callback);
            trackLoaded();
        }

        /**
         * One callback instance per attempt, reused for every ad this attempt loads.
         */
        private final FullScreenContentCallback callback = new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                trackClick();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                onDismissed();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                handleDisplayFailed();
            }

            @Override
            public void onAdImpression() {
                trackImpression();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                onShown();
            }
        };
    }
}
