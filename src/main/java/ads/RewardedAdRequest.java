/*
 * Loads one rewarded ad through a fallback chain of provider loaders (MyTarget, AppLovin MAX,
 * Google AdMob), with the host choosing the loader type for each index. Each load, show and reward
 * event is reported both to analytics and to one AdRequestListener. load stores the options, logs
 * a request event and starts the last loader; when a loader fails, its callback starts the loader
 * one index lower. A load failure is reported once no lower loader exists, the host is disabled,
 * or a fallback cannot start. A successful loader stores the provider name, ad and time through
 * setLoadResult, and show then picks its path from the ad's runtime type. destroy releases the ad
 * and clears the per-load state so the same object can load again.
 */
package ads;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.MediaHelper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.my.target.ads.Reward;
import com.my.target.ads.RewardedAd;
import com.my.target.common.models.IAdLoadingError;

public class RewardedAdRequest
{
    public interface AdRequestHost
    {
        String getName();
        boolean isEnabled();
        int getLoaderCount();
        /**
         * The class named for each index picks the loader type, and it can differ between calls,
         * which getLoader checks.
         */
        Class getLoaderClass(int index);
        String getUnitId(int index);
        Activity getActivity();
    }

    protected interface AdLoader2
    {
        /**
         * Returns false when loading cannot begin, such as with no activity, and true once a
         * provider load is under way.
         */
        boolean start();
    }

    public interface AdRequestListener
    {
        void onDismissed(RewardedAdRequest rewardedAdRequest);
        void onFailedToShow(RewardedAdRequest rewardedAdRequest);
        void onFailedToLoad(RewardedAdRequest rewardedAdRequest);
        void onInteraction(RewardedAdRequest rewardedAdRequest);
        void onRevenue(RewardedAdRequest rewardedAdRequest);
        void onRewarded(RewardedAdRequest rewardedAdRequest, Object reward);
        void onLoaded(RewardedAdRequest rewardedAdRequest);
    }

    /**
     * Holds the loaded provider object: an AdMob RewardedAd, a MyTarget RewardedAd or a
     * MaxRewardedAd. It is null before a load succeeds, after a failure, and after destroy.
     */
    private                 Object                  ad;
    private                 String                  provider;
    /**
     * Wall-clock millis of the last load call, read by the manager for its load timeout; destroy
     * sets it to 0.
     */
    private                 long                    requestTime;
    /**
     * Stamped when any loader finishes, success or failure, and read by isExpired.
     */
    private                 long                    loadTime;
    /**
     * MyTarget and AppLovin errors are wrapped as AdMob LoadAdError, with the provider name as
     * domain, so this field has one type.
     */
    private                 LoadAdError             loadError;

    private void reportRevenue()
    {
        listener.onRevenue(this);
    }

    private void reportReward(Object rewardItem)
    {
        Bundle params = new Bundle();
        params.putString("Provider", provider);
        // NPA reflects the options passed to load; with no options, as after destroy, it reads No.
        params.putString("NPA", isNonPersonalized() ? "Yes" : "No");
        // Event names are the host name plus a suffix, so each host keeps separate analytics
        // counts.
        AppManager.INSTANCE.getAnalytics().logEvent(host.getName() + "_Rewarded", params);
        // The reward is forwarded in the provider's own type: RewardItem, MaxReward or MyTarget
        // Reward.
        listener.onRewarded(this, rewardItem);
    }

    public boolean isNonPersonalized()
    {
        if (options == null)
            return false;
        return options.nonPersonalized;
    }

    private void reportDismiss()
    {
        listener.onDismissed(this);
    }

    private void setLoadResult(String p, Object ad1, LoadAdError err)
    {
        loadTime = System.currentTimeMillis();
        provider = p;
        ad = ad1;
        loadError = err;
    }

    /**
     * Set by load and cleared by destroy. AdMob loading builds its request from requestBuilder, so
     * load must run before any AdMob start.
     */
    private AdManager.AdRequestHolder        options;

    /**
     * One slot per host loader index, filled on first use by getLoader.
     */
    private final AdLoader2[]               loaders;
    private final AdRequestHost             host;
    private final AdRequestListener         listener;

    public RewardedAdRequest(AdRequestHost host, AdRequestListener listener)
    {
        this.host = host;
        this.listener = listener;
        int n = host.getLoaderCount();
        loaders = new AdLoader2[n];
    }

    /**
     * When loadTime is 0 (never loaded, or cleared by destroy), any positive timeout is exceeded,
     * so an unloaded request counts as expired.
     */
    public boolean isExpired()
    {
        return (System.currentTimeMillis() - loadTime > AdManager.getExpirationTimeout(true));
    }


    protected             void                  clearLoader() {
        this.loader = null;
    }

    /**
     * The loader last started by startLoader; it is cleared when a load succeeds or finally fails.
     */
    private               AdLoader2               loader;

    private void reportImpression()
    {
        Bundle params = new Bundle();
        params.putString("Provider", provider);
        params.putString("NPA", isNonPersonalized() ? "Yes" : "No");
        AppManager.INSTANCE.getAnalytics().logEvent(host.getName() + "_Impression", params);
        // Impressions reach the listener through onInteraction, the same callback as clicks.
        listener.onInteraction(this);
    }

    private void reportFailedToShow()
    {
        listener.onFailedToShow(this);
    }

    private void reportFailedToLoad()
    {
        Bundle params = new Bundle();
        params.putString("NPA", isNonPersonalized() ? "Yes" : "No");
        AppManager.INSTANCE.getAnalytics().logEvent(host.getName() + "_FailedToLoad", params);
        // A failure under personalized options asks the consent data to re-check its no-ad
        // configuration.
        if (!isNonPersonalized())
            AppManager.INSTANCE.getDataCache().getConsent().checkAndResetNoAdConfig();
        clearLoader();
        listener.onFailedToLoad(this);
    }

    private void reportClick()
    {
        Bundle params = new Bundle();
        params.putString("Provider", provider);
        params.putString("NPA", isNonPersonalized() ? "Yes" : "No");
        AppManager.INSTANCE.getAnalytics().logEvent(host.getName() + "_Clicked", params);
        listener.onInteraction(this);
    }

    private void reportLoaded()
    {
        Bundle params = new Bundle();
        params.putString("Provider", provider);
        params.putString("NPA", isNonPersonalized() ? "Yes" : "No");
        AppManager.INSTANCE.getAnalytics().logEvent(host.getName() + "_Loaded", params);
        clearLoader();
        listener.onLoaded(this);
    }

    private AdLoader2 createLoader(int n, Class loaderClass)
    {
        // Any class other than the MyTarget and AppLovin loaders, null included, yields an AdMob
        // loader.
        if (loaderClass == MyTargetLoader.class)
            return new MyTargetLoader(n);
        if (loaderClass == AppLovinLoader.class)
            return new AppLovinLoader(n);
        return new AdMobLoader(n);
    }

    private AdLoader2 getLoader(int n)
    {
        // A negative index ends the fallback chain.
        if (n < 0)
            return null;
        AdLoader2 ad = loaders[n];
        Class cls = host.getLoaderClass(n);
        // A cached loader is reused only while the host still names the same class at that index.
        // Example: if index 1 switches from AppLovinLoader to MyTargetLoader, a fresh
        // MyTargetLoader replaces the cached one.
        if ((ad == null) || (cls != ad.getClass()))
        {
            ad = createLoader(n, cls);
            loaders[n] = ad;
        }
        return ad;
    }

    public class MyTargetLoader implements RewardedAd.RewardedAdListener, AdLoader2
    {
        private final int           index;
        private RewardedAd          rewardedAd;

        MyTargetLoader(int n)
        {
            index = n;
        }

        @Override
        public boolean start()
        {
            Activity activity = host.getActivity();
            if (activity == null)
                return false;
            // MyTarget takes a numeric slot id, so the host's unit id must parse as an int;
            // parseInt throws NumberFormatException otherwise.
            this.rewardedAd = new RewardedAd(Integer.parseInt(host.getUnitId(index)), activity);
            this.rewardedAd.setListener(this);
            this.rewardedAd.load();
            return true;
        }

        @Override
        public void onLoad(@NonNull RewardedAd ad)
        {
            setLoadResult("MyTarget", ad, null);
            // The loaded ad now lives in the request's ad field, so the loader drops its own
            // reference.
            rewardedAd = null;
            reportLoaded();
        }

        @Override
        public void onNoAd(@NonNull IAdLoadingError iAdLoadingError, @NonNull RewardedAd ad)
        {
            setLoadResult("MyTarget", null, new LoadAdError(iAdLoadingError.getCode(), iAdLoadingError.getMessage(), "MyTarget", null, null));
            rewardedAd = null;
            Bundle params = new Bundle();
            params.putString("NPA", isNonPersonalized() ? "Yes" : "No");
            params.putString("ErrorCodeMT", String.valueOf(iAdLoadingError.getCode()));
            params.putString("ErrorMessageMT", MediaHelper.scrubLogText(iAdLoadingError.getMessage()));
            AppManager.INSTANCE.getAnalytics().logEvent(host.getName() + "_FailedToLoad_MT", params);
            // Example with three loaders: a failure at index 2 tries index 1, then 0. A failure at
            // 0 asks for index -1, gets null, and reports the load as failed.
            AdLoader2 loader = getLoaderAtIndex(index);
            if ((loader == null) || !startLoader(loader))
                reportFailedToLoad();
        }

        @Override
        public void onClick(@NonNull RewardedAd ad)
        {
            reportClick();
        }

        @Override
        public void onDismiss(@NonNull RewardedAd ad)
        {
            reportDismiss();
        }

        @Override
        public void onDisplay(@NonNull RewardedAd ad)
        {
            // MyTarget's display callback drives both the revenue report and the impression
            // report.
            reportRevenue();
            reportImpression();
        }

        @Override
        public void onReward(@NonNull Reward reward, @NonNull RewardedAd ad)
        {
            reportReward(reward);
        }

        @Override
        public void onFailedToShow(@NonNull RewardedAd interstitialAd)
        {
            reportFailedToShow();
        }
    }

    public class AppLovinLoader implements MaxRewardedAdListener, MaxAdRevenueListener, AdLoader2
    {
        private final int           index;
        private MaxRewardedAd       rewardedAd;

        public AppLovinLoader(int n)
        {
            index = n;
        }

        @Override
        public void onAdRevenuePaid(@NonNull MaxAd ad)
        {
            // AppLovin's impression report is tied to its paid-revenue callback, while its display
            // callback drives the revenue report.
            reportImpression();
        }

        @Override
        public boolean start()
        {
            Activity activity = host.getActivity();
            if (activity == null)
                return false;

            AppLovinSdk sdk = AppLovinSdk.getInstance(App.getContext());
            // Unmuting here and again in show keeps the shared SDK setting unmuted even when
            // another caller changed it in between.
            sdk.getSettings().setMuted(false);
            // getInstance may return a shared object per unit id, so destroy destroying it
            // affects every holder of that unit id.
            MaxRewardedAd rd = MaxRewardedAd.getInstance(host.getUnitId(index), activity);
            // Kept only until the load callback, which moves the wrapper into the request's ad
            // field.
            rewardedAd = rd;
            rd.setListener(this);
            rd.setRevenueListener(this);
            rd.loadAd();
            return true;
        }

        @Override
        public void onAdLoaded(@NonNull MaxAd ad)
        {
            // The stored ad is the MaxRewardedAd wrapper, not the MaxAd argument, because show
            // and destroy act on the wrapper.
            setLoadResult("AppLovin", rewardedAd, null);
            rewardedAd = null;
            reportLoaded();
        }

        @Override
        public void onAdLoadFailed(@NonNull String adUnitId, @NonNull MaxError error)
        {
            setLoadResult("AppLovin", null, new LoadAdError(error.getCode(), error.getMessage(), "AppLovin", null, null));
            rewardedAd = null;
            Bundle params = new Bundle();
            params.putString("NPA", isNonPersonalized() ? "Yes" : "No");
            params.putString("ErrorCodeAL", String.valueOf(error.getCode()));
            params.putString("ErrorMessageAL", MediaHelper.scrubLogText(error.getMessage()));
            AppManager.INSTANCE.getAnalytics().logEvent(host.getName() + "_FailedToLoad_AL", params);
            AdLoader2 loader = getLoaderAtIndex(index);
            if ((loader == null) || !startLoader(loader))
                reportFailedToLoad();
        }

        @Override
        public void onAdDisplayed(@NonNull MaxAd ad)
        {
            reportRevenue();
        }

        @Override
        public void onAdHidden(@NonNull MaxAd ad)
        {
            reportDismiss();
        }

        @Override
        public void onAdClicked(@NonNull MaxAd ad)
        {
            reportClick();
        }

        @Override
        public void onAdDisplayFailed(@NonNull MaxAd ad, @NonNull MaxError error)
        {
            reportFailedToShow();
        }

        @Override
        public void onUserRewarded(@NonNull MaxAd ad, @NonNull MaxReward maxReward)
        {
            reportReward(maxReward);
        }
    }

    public class AdMobLoader extends RewardedAdLoadCallback implements AdLoader2
    {
        private final int           index;
        /**
         * True between start and either load callback.
         */
        private boolean             loading;

        AdMobLoader(int n)
        {
            index = n;
        }

        @Override
        public boolean start()
        {
            Activity activity = host.getActivity();
            if (activity == null)
                return false;
            loading = true;
            // App audio is unmuted before loading, and show unmutes again before displaying.
            MobileAds.setAppMuted(false);
            // Reads options set by load; the ad or the error comes back to this object's
            // callbacks.
            com.google.android.gms.ads.rewarded.RewardedAd.load(activity, host.getUnitId(index), options.requestBuilder.build(), this);
            return true;
        }

        @Override
        public void onAdLoaded(@NonNull com.google.android.gms.ads.rewarded.RewardedAd rewardedAd)
        {
            setLoadResult("AdMob", rewardedAd, null);
            loading = false;
            // Full-screen callbacks are attached at load time so show, dismiss, impression and
            // click events go through the report methods.
            rewardedAd.setFullScreenContentCallback(contentCallback);
            reportLoaded();
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError)
        {
            setLoadResult("AdMob", null, loadAdError);
            loading = false;
            int code = loadAdError.getCode();
            String text = MediaHelper.sanitizeText(loadAdError.getMessage());
            Bundle params = new Bundle();
            params.putString("NPA", isNonPersonalized() ? "Yes" : "No");
            params.putString("ErrorCodeAM", String.valueOf(code));
            params.putString("ErrorMessageAM", text);
            AppManager.INSTANCE.getAnalytics().logEvent(host.getName() + "_FailedToLoad_AM", params);
            AdLoader2 loader = getLoaderAtIndex(index);
            if (loader != null) {
                // A no-fill under personalized options triggers the consent re-check before
                // falling back. With no fallback loader, reportFailedToLoad runs its own check
                // instead.
                if ((code == AdRequest.ERROR_CODE_NO_FILL) && !isNonPersonalized())
                    AppManager.INSTANCE.getDataCache().getConsent().checkAndResetNoAdConfig();
                // A started fallback takes over; failure is reported only if it cannot start.
                if (startLoader(loader))
                    return;
            }
            reportFailedToLoad();
        }

        private final FullScreenContentCallback contentCallback = new FullScreenContentCallback()
        {
            @Override
            public void onAdShowedFullScreenContent()
            {
                reportRevenue();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError)
            {
                reportFailedToShow();
            }

            @Override
            public void onAdDismissedFullScreenContent()
            {
                reportDismiss();
            }

            @Override
            public void onAdImpression()
            {
                reportImpression();
            }

            @Override
            public void onAdClicked()
            {
                reportClick();
            }
        };
    }

    public void destroy()
    {
        // MyTarget and MAX ads are destroyed explicitly, while an AdMob ad is only dropped.
        // Exceptions are swallowed so the options and timestamps still get cleared.
        if (ad != null)
        {
            try
            {
                Object obj = ad;
                if (obj instanceof RewardedAd)
                    ((RewardedAd)obj).destroy();
                else if (obj instanceof MaxRewardedAd)
                    ((MaxRewardedAd)obj).destroy();
            }
            catch (Exception ignored) {
            }
            ad = null;
        }
        else if (options == null)
            return;
        this.loader = null;
        options = null;
        requestTime = 0;
        loadTime = 0;
        loadError = null;
    }

    // Loaders are tried from the last one down; this returns the fallback after the loader at n.
    private AdLoader2 getLoaderAtIndex(int n)
    {
        // A disabled host stops the fallback chain at once, which leads the caller to report a
        // load failure.
        if (!host.isEnabled())
            return null;
        return getLoader(n - 1);
    }

    private AdLoader2 getLastLoader()
    {
        return getLoader(loaders.length - 1);
    }

    private boolean startLoader(AdLoader2 ld)
    {
        // The loader is recorded before start, so the field names the attempted loader even when
        // start returns false.
        loader = ld;
        if (ld.start())
            return true;
        return false;
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Releases provider ads if the request is garbage-collected without an explicit destroy.
        destroy();
        super.finalize();
    }

    /**
     * AdMob rewards arrive through this listener, which show passes to the ad, not through the
     * load callback.
     */
    private final OnUserEarnedRewardListener rewardListener = new OnUserEarnedRewardListener()
    {
        @Override
        public void onUserEarnedReward(@NonNull RewardItem rewardItem)
        {
            reportReward(rewardItem);
        }
    };

    public Object getAd()
    {
        return this.ad;
    }

    public void show(Activity activity)
    {
        // The path is chosen by the stored ad's runtime type; with no ad loaded, nothing is shown
        // and no callback fires.
        if (ad instanceof com.google.android.gms.ads.rewarded.RewardedAd)
        {
            MobileAds.setAppMuted(false);
            ((com.google.android.gms.ads.rewarded.RewardedAd)ad).show(activity, rewardListener);
        }
        else if (ad instanceof RewardedAd)
            ((RewardedAd)ad).show(activity);
        else if (ad instanceof MaxRewardedAd)
        {
            AppLovinSdk sdk = AppLovinSdk.getInstance(App.getContext());
            sdk.getSettings().setMuted(false);
            ((MaxRewardedAd)ad).showAd(activity);
        }
    }

    public boolean load(AdManager.AdRequestHolder options)
    {
        this.options = options;
        // Resetting loadTime to 0 keeps isExpired true until a loader reports back.
        requestTime = System.currentTimeMillis();
        loadError = null;
        loadTime = 0;
        Bundle params = new Bundle();
        params.putString("NPA", isNonPersonalized() ? "Yes" : "No");
        AppManager.INSTANCE.getAnalytics().logEvent(host.getName() + "_Request", params);
        // The chain starts at the highest index and falls back downward.
        return startLoader(getLastLoader());
    }

    public long getRequestTime()
    {
        return requestTime;
    }
}
