/*
 * Loads one banner-sized ad for a slot by walking a chain of ad-network providers, starting at the
 * last configured index and moving backwards. The host supplies the provider count, class, slot
 * id, context and name. Providers are created lazily into a fixed array and replaced when the host
 * reports a different class for an index. Each provider's SDK callbacks report back through
 * setLoadResult and the handle methods, which log analytics events prefixed with the host name and
 * forward outcomes to the AdSlotListener. load(req) must come first, because the request decides
 * the NPA flag and AdMob builds its ad request from it.
 */
package ads;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.MediaHelper;
import com.my.target.ads.MyTargetView;
import com.my.target.common.models.IAdLoadingError;

public class AdSession {
    /**
     * Receives load, failure, click, show and dismiss notifications, and each call passes this
     * session itself so the owner can tell sessions apart.
     */
    private final AdSlotListener listener;
    private final InterstitialProvider host;
    /**
     * Provider cache indexed like the host's provider list; it is sized once at construction, so a
     * later change in getProviderCount is not reflected.
     */
    private final AdProvider[] providers;
    /**
     * Set by load and cleared by reset; while it is null, isNonPersonalized returns false and
     * reset returns early when nothing is loaded.
     */
    private AdManager.AdRequestHolder request;
    /**
     * Provider whose load is in flight; it is cleared when the session reports final success or
     * failure.
     */
    private AdProvider current;
    /**
     * Epoch milliseconds when load was issued; MrecAdManager compares it against two minutes to
     * abandon a hung load.
     */
    private long loadTime;
    /**
     * Epoch milliseconds of the first impression of the current load; zero means not yet shown and
     * lets handleImpression run.
     */
    private long impressionTime = 0;
    /**
     * Network name of the provider that produced the last result, sent as the Provider analytics
     * parameter.
     */
    private String providerName;
    /**
     * Last load error, converted to the Google LoadAdError type for all three networks so one type
     * is stored.
     */
    private com.google.android.gms.ads.LoadAdError error;
    /**
     * Provider holding the loaded view; it is null after a failure or reset.
     */
    private AdProvider loadedAd;
    /**
     * Epoch milliseconds of the latest load result, success or failure; it stays zero until a
     * result arrives, which makes isExpired report true.
     */
    private long lastLoadTime;

    public AdSession(InterstitialProvider host, AdSlotListener facade) {
        this.host = host;
        this.listener = facade;
        // The array length fixes the index load starts from: a count of 3 starts at index 2, then
        // falls back to 1 and 0.
        providers = new AdProvider[host.getProviderCount()];
    }

    /**
     * Maps a provider class to a new instance; any class other than the two checked here, null
     * included, yields an AdMobProvider.
     */
    private AdProvider createProvider(int index, Class cls) {
        if (cls == MyTargetProvider.class)
            return new MyTargetProvider(index);

        if (cls == AppLovinProvider.class)
            return new AppLovinProvider(index);

        return new AdMobProvider(index);
    }

    /**
     * Returns the cached provider for the index, building a new one when the slot is empty or the
     * host now maps that index to another class. A negative index returns null, which ends the
     * fallback chain; an index at or past the array length throws.
     */
    private AdProvider getOrCreateProvider(int index) {
        if (index < 0)
            return null;
        AdProvider ad = providers[index];
        Class target = host.getProviderClass(index);
        if (ad == null || target != ad.getClass()) {
            ad = createProvider(index, target);
            providers[index] = ad;
        }
        return ad;
    }

    /**
     * With a provider count of 1 this is index 0, so no fallback exists; with a count of 0 the
     * index is -1 and null is returned.
     */
    private AdProvider getLastProvider() {
        return getOrCreateProvider(providers.length - 1);
    }

    /**
     * Returns the provider before backup in the chain: a failure at index 2 yields index 1, and a
     * failure at index 0 yields -1 and so null. It reads the host's flag, not the request's, so
     * fallback follows the host's current mode.
     */
    private AdProvider getProvider(int backup) {
        // Fallbacks are only used in non-personalized sessions
        return host.isNonPersonalized() ? getOrCreateProvider(backup - 1) : null;
    }

    /**
     * Records the provider as in flight before loading, so current is set even when load returns
     * false for lack of a context.
     */
    private boolean startProvider(AdProvider provider) {
        current = provider;
        return provider.load();
    }

    /**
     * Stores one outcome: a non-null ad with a null error on success, or a null ad with an error
     * on failure. It also stamps lastLoadTime, which isExpired measures from.
     */
    private void setLoadResult(String provider, AdProvider ad, com.google.android.gms.ads.LoadAdError error) {
        lastLoadTime = System.currentTimeMillis();
        this.providerName = provider;
        loadedAd = ad;
        this.error = error;
    }

    /**
     * Logs the host-prefixed Clicked event with the network name and NPA flag, then notifies the
     * listener.
     */
    private void handleClick() {
        Bundle p = new Bundle();
        p.putString("Provider", providerName);
        p.putString("NPA", isNonPersonalized() ? "Yes" : "No");
        AppManager.INSTANCE.getAnalytics().logEvent(host.getName() + "_Clicked", p);
        listener.onClicked(this);
    }

    /**
     * Runs only when a failure has no fallback or the fallback could not start. For a personalized
     * request it also asks the consent data to check its no-ad configuration, then clears current
     * before reporting failure.
     */
    private void handleFailure() {
        Bundle p = new Bundle();
        p.putString("NPA", isNonPersonalized() ? "Yes" : "No");
        AppManager.INSTANCE.getAnalytics().logEvent(host.getName() + "_FailedToLoad", p);
        if (!isNonPersonalized())
            AppManager.INSTANCE.getDataCache().getConsent().checkAndResetNoAdConfig();

        clearCurrent();
        listener.onFailed(this);
    }

    /**
     * The impressionTime guard drops repeats within one load, so AppLovin's display and revenue
     * callbacks together log a single Impression event.
     */
    private void handleImpression() {
        if (impressionTime > 0)
            return;

        impressionTime = System.currentTimeMillis();
        Bundle p = new Bundle();
        p.putString("Provider", providerName);
        p.putString("NPA", isNonPersonalized() ? "Yes" : "No");
        AppManager.INSTANCE.getAnalytics().logEvent(host.getName() + "_Impression", p);
        listener.onClicked(this);
    }

    /**
     * setLoadResult has to run before this, so providerName and loadedAd are already set when the
     * Loaded event is logged and the listener is told.
     */
    private void handleLoaded() {
        Bundle p = new Bundle();
        p.putString("Provider", providerName);
        p.putString("NPA", isNonPersonalized() ? "Yes" : "No");
        AppManager.INSTANCE.getAnalytics().logEvent(host.getName() + "_Loaded", p);

        clearCurrent();
        listener.onLoaded(this);
    }

    private void notifyDismissed() {
        listener.onDismissed(this);
    }

    private void notifyShown() {
        listener.onShown(this);
    }

    /**
     * Marks the slot as "Shown"
     */
    public void onShow() {
        notifyShown();
    }

    // Internal use
    protected void clearCurrent() {
        current = null;
    }

    /**
     * Gets the start time of this load
     *
     * @return load time in epoch milliseconds
     */
    public long getLoadTime() {
        return loadTime;
    }

    /**
     * Destroys the loaded provider's view if there is one; with no loaded view and no request it
     * returns without touching anything. Otherwise it clears the request, timestamps, error and
     * in-flight provider, so afterwards isNonPersonalized is false and isExpired is true. Other
     * cached providers are left as they are.
     */
    public void reset() {
        if (loadedAd != null) {
            loadedAd.destroy();
            loadedAd = null;
        } else if (request == null)
            return;

        current = null;
        request = null;
        loadTime = 0;
        lastLoadTime = 0;
        error = null;
        impressionTime = 0;
    }

    public AdProvider getLoadedAd() {
        return loadedAd;
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the loaded view when the session is garbage-collected without an explicit
        // reset.
        reset();
        super.finalize();
    }

    public View getView() {
        // Null until a provider reports success, and also null while that provider runs a new
        // load, because getReadyView only returns views in state 2 or above.
        if (loadedAd == null)
            return null;
        return loadedAd.getReadyView();
    }

    /**
     * @return time of the first impression in epoch milliseconds
     */
    public long getShowTime() {
        return impressionTime;
    }

    /**
     * Starts loading the ad (async)
     *
     * @return true, if load was successfully issued. Note that it will still trigger an async
     * callback with fallback options on failures
     */
    public boolean load(AdManager.AdRequestHolder req) {
        // Clears the previous outcome but does not destroy an earlier loadedAd here, so owners
        // call reset first, as MrecAdManager's loadSlot does.
        request = req;
        loadTime = System.currentTimeMillis();
        error = null;
        lastLoadTime = 0;
        impressionTime = 0;

        // Starts at the last provider; on failure, earlier providers are tried in turn
        Bundle p = new Bundle();
        p.putString("NPA", isNonPersonalized() ? "Yes" : "No");
        AppManager.INSTANCE.getAnalytics().logEvent(host.getName() + "_Request", p);

        // Returns false only when the last provider cannot start, for example with no context;
        // later failures arrive asynchronously through onFailed.
        return startProvider(getLastProvider());
    }

    /**
     * Queries whether this session is resolved to non-personalized options.
     * (it is not personalized)
     *
     * @return true, if the slot is only loading non personalized options
     */
    public boolean isNonPersonalized() {
        // A session with no request counts as personalized, so analytics report NPA No and
        // handleFailure runs the consent check.
        if (request == null)
            return false;
        return request.nonPersonalized;
    }

    /**
     * Checks if this slot has timed out and needs to be reloaded
     *
     * @return true, if the slot timed out
     */
    public boolean isExpired() {
        // The age is measured from the last result, not from the load start; with lastLoadTime 0
        // the age equals the current epoch time in milliseconds, so a session without a result
        // reads as expired.
        long slotAge = System.currentTimeMillis() - lastLoadTime;
        return slotAge > AdManager.getExpirationTimeout(true);
    }

    public void destroy() {
        // Frees nothing itself; it reports dismissal, and MrecAdManager's listener then resets the
        // session.
        notifyDismissed();
    }

    // #MARKER Interfaces

    public interface AdSlotListener {
        /**
         * MrecAdManager.show calls this directly when starting the activity throws.
         */
        void onExpired(AdSession slot);

        void onDismissed(AdSession slot);

        void onClicked(AdSession slot);

        void onShown(AdSession slot);

        void onLoaded(AdSession loadedSlot);

        void onFailed(AdSession failedSlot);
    }

    /**
     * Each network wrapper keeps this contract: load returns false only when it cannot start, and
     * getReadyView returns null until an ad has loaded.
     */
    public interface AdProvider {
        boolean load();

        void destroy();

        View getReadyView();
    }

    public interface InterstitialProvider {
        /**
         * Gets the context to Initiate ads with
         */
        Context getContext();

        /**
         * The returned class is compared by identity in getOrCreateProvider, so a change swaps the
         * wrapper on the next lookup.
         */
        Class getProviderClass(int provider);

        /**
         * MyTargetProvider parses this value with Integer.parseInt, so it must be numeric for that
         * network.
         */
        String getSlotId(int provider);

        String getName();

        int getProviderCount();

        /**
         * Gates the fallback chain, separate from the per-request flag used in analytics and in
         * the consent check.
         */
        boolean isNonPersonalized();
    }

    /**
     * Wraps a MyTarget banner view. state runs -1 failed, 0 idle, 1 loading, 2 loaded, 3 shown and
     * 4 clicked; the other two providers use the same scheme.
     */
    public class MyTargetProvider implements MyTargetView.MyTargetViewListener, AdProvider {
        private MyTargetView adView;
        private int state = 0;
        private final int index;

        MyTargetProvider(int index) {
            this.index = index;
        }

        @Override
        public boolean load() {

            if (state > 2) {
                // Shown or clicked views are recreated instead of reused
                destroy();
            }

            // Only a missing view is built; an idle, failed or loaded wrapper reuses its existing
            // view.
            if (adView == null) {
                Context context = host.getContext();
                // Returns false while current already points here, and the caller treats the start
                // as failed.
                if (context == null)
                    return false;

                adView = new MyTargetView(context);
                // Integer.parseInt throws NumberFormatException for a slot id that is not a
                // number.
                adView.setSlotId(Integer.parseInt(AdSession.this.host.getSlotId(this.index)));
                adView.setAdSize(MyTargetView.AdSize.ADSIZE_300x250);
                adView.setListener(this);

                adView.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                ));

            }else if (state == 2) {
                // A view that is already loaded is reported as loaded again at once, and a fresh
                // load is still issued below.
                AdSession.this.setLoadResult("MyTarget", this, null);
                AdSession.this.handleLoaded();
            }

            // Set before the load call so getReadyView returns null while the request is in
            // flight.
            state = 1;
            adView.load();

            return true;
        }

        @Override
        public void destroy() {
            if (adView != null) {
                try {
                    adView.setListener(null);
                    adView.destroy();
                } catch (Exception err) {
                    err.printStackTrace();
                }
                adView = null;
            }
            state = 0;
        }

        @Override
        public View getReadyView() {
            // The loaded, shown and clicked states expose the view; idle, loading and failed
            // return null.
            if (state > 1)
                return adView;
            return null;
        }

        @Override
        public void onClick(MyTargetView view) {
            // State 4 exceeds 2, so the next load destroys and rebuilds this view.
            state = 4;
            AdSession.this.handleClick();
        }

        @Override
        public void onLoad(MyTargetView view) {
            // The result is stored first so that handleLoaded logs this network's name.
            AdSession.this.setLoadResult("MyTarget", this, null);
            state = 2;
            AdSession.this.handleLoaded();
        }

        @Override
        public void onNoAd(IAdLoadingError loadError, MyTargetView view) {
            // MyTarget errors are converted to the Google error type with code 0 so the session
            // stores a single error type.
            AdSession.this.setLoadResult("MyTarget", null, new com.google.android.gms.ads.LoadAdError(
                    0, loadError.getMessage(), "MyTarget", null, null
            ));
            state = -1;
            Bundle p = new Bundle();
            p.putString("NPA", isNonPersonalized() ? "Yes" : "No");
            p.putString("ErrorCodeMT", String.valueOf(loadError.getCode()));
            p.putString("ErrorMessageMT", MediaHelper.maskDigits(loadError.getMessage()));
            AppManager.INSTANCE.getAnalytics().logEvent(AdSession.this.host.getName() + "_FailedToLoad_MT", p);
            // When a fallback exists and starts, the failure is not reported and the fallback's
            // callbacks finish the session. At index 0, or when the host is personalized,
            // handleFailure runs instead.
            AdProvider fallback = AdSession.this.getProvider(this.index);
            if (fallback != null && AdSession.this.startProvider(fallback))
                return;

            AdSession.this.handleFailure();
        }

        @Override
        public void onShow(MyTargetView view) {
            // Marks the view as shown so the next load rebuilds it rather than reusing it.
            state = 3;
            AdSession.this.handleImpression();
        }
    }

    /**
     * Follows the same flow as MyTargetProvider with an MREC-format AppLovin view, and also counts
     * the revenue callback as an impression.
     */
    public class AppLovinProvider implements MaxAdViewAdListener, MaxAdRevenueListener, AdProvider {
        private MaxAdView adView;
        private int state = 0;
        private final int index;

        public AppLovinProvider(int index) {
            this.index = index;
        }

        @Override
        public boolean load() {

            if (state > 2) {
                // Shown or clicked views are recreated instead of reused
                destroy();
            }

            if (adView == null) {
                Context context = host.getContext();
                if (context == null)
                    return false;

                // The slot id is passed as a string here, unlike MyTarget's integer id.
                adView = new MaxAdView(AdSession.this.host.getSlotId(index), MaxAdFormat.MREC, context);
                adView.setListener(this);
                adView.setRevenueListener(this);

                adView.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                ));

            } else if (state == 2) {
                AdSession.this.setLoadResult("AppLovin", this, null);
                state = 2;
                AdSession.this.handleLoaded();
            }

            state = 1;
            adView.loadAd();

            return true;
        }

        @Override
        public void destroy() {
            if (adView != null) {
                try {
                    adView.setListener(null);
                    adView.setRevenueListener(null);
                    adView.destroy();
                } catch (Exception err) {
                    err.printStackTrace();
                }
                adView = null;
            }
            state = 0;
        }

        @Override
        public View getReadyView() {
            if (state > 1)
                return adView;
            return null;
        }

        @Override
        public void onAdClicked(MaxAd maxAd) {
            state = 4;
            AdSession.this.handleClick();
        }

        @Override
        public void onAdCollapsed(MaxAd maxAd) {
            // NA
        }

        @Override
        public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
            // NA
        }

        @Override
        public void onAdDisplayed(MaxAd maxAd) {
            state = 3;
            AdSession.this.handleImpression();
        }

        @Override
        public void onAdExpanded(MaxAd maxAd) {
            // NA
        }

        @Override
        public void onAdHidden(MaxAd maxAd) {
            // NA
        }

        @Override
        public void onAdLoadFailed(String loc, MaxError error) {
            // The AppLovin error code and message are kept in the converted error.
            AdSession.this.setLoadResult("AppLovin", null, new com.google.android.gms.ads.LoadAdError(
                    error.getCode(), error.getMessage(), "AppLovin", null, null
            ));
            state = -1;
            Bundle p = new Bundle();
            p.putString("NPA", isNonPersonalized() ? "Yes" : "No");
            p.putString("ErrorCodeAL", String.valueOf(error.getCode()));
            p.putString("ErrorMessageAL", MediaHelper.maskDigits(error.getMessage()));
            AppManager.INSTANCE.getAnalytics().logEvent(AdSession.this.host.getName() + "_FailedToLoad_AL", p);
            AdProvider fallback = AdSession.this.getProvider(this.index);
            if (fallback != null && AdSession.this.startProvider(fallback))
                return;

            AdSession.this.handleFailure();
        }

        @Override
        public void onAdLoaded(MaxAd maxAd) {
            AdSession.this.setLoadResult("AppLovin", this, null);
            state = 2;
            AdSession.this.handleLoaded();
        }

        @Override
        public void onAdRevenuePaid(MaxAd maxAd) {
            // Revenue may arrive alongside onAdDisplayed; handleImpression's guard keeps the event
            // single.
            state = 3;
            AdSession.this.handleImpression();
        }
    }

    /**
     * Extends the Google AdListener so the view reports directly to this wrapper; the view uses
     * the medium-rectangle size.
     */
    public class AdMobProvider extends com.google.android.gms.ads.AdListener implements AdProvider {
        private com.google.android.gms.ads.AdView adView;
        private int state = 0;
        private final int index;

        AdMobProvider(int index) {
            this.index = index;
        }

        @Override
        public boolean load() {

            if (state > 2) {
                // Shown or clicked views are recreated instead of reused
                destroy();
            }

            if (adView == null) {
                Context context = host.getContext();
                if (context == null)
                    return false;

                adView = new com.google.android.gms.ads.AdView(context);
                adView.setAdUnitId(AdSession.this.host.getSlotId(index));
                adView.setAdSize(com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE);
                adView.setAdListener(this);

                adView.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                ));

            } else if (state == 2) {
                AdSession.this.setLoadResult("AdMob", this, null);
                AdSession.this.handleLoaded();
            }

            state = 1;
            // Needs load(req) to have set request, since the ad request is built from the
            // session's builder on every load.
            adView.loadAd(AdSession.this.request.requestBuilder.build());

            return true;
        }

        @Override
        public void destroy() {
            if (adView != null) {
                try {
                    adView.setAdListener(null);
                    adView.destroy();
                } catch (Exception err) {
                    err.printStackTrace();
                }
                adView = null;
            }
            state = 0;
        }

        @Override
        public View getReadyView() {
            if (state > 1)
                return adView;
            return null;
        }

        @Override
        public void onAdClicked() {
            state = 4;
            AdSession.this.handleClick();
        }

        @Override
        public void onAdClosed() {
            //NA
        }

        @Override
        public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadError) {
            AdSession.this.setLoadResult("AdMob", null, loadError);
            state = -1;
            int code = loadError.getCode();
            String message = MediaHelper.scrubLogText(loadError.getMessage());
            Bundle p = new Bundle();
            p.putString("NPA", isNonPersonalized() ? "Yes" : "No");
            p.putString("ErrorCodeAM", String.valueOf(code));
            p.putString("ErrorMessageAM", message);
            AppManager.INSTANCE.getAnalytics().logEvent(AdSession.this.host.getName() + "_FailedToLoad_AM", p);
            AdProvider fallback = AdSession.this.getProvider(this.index);
            if (fallback != null) {
                // Code 3 is the Google Mobile Ads no-fill code. On the fallback path it triggers
                // the consent check only when this session's request is personalized.
                if (code == 3 && !AdSession.this.isNonPersonalized())
                    AppManager.INSTANCE.getDataCache().getConsent().checkAndResetNoAdConfig();
                if (AdSession.this.startProvider(fallback))
                    return;
            }

            AdSession.this.handleFailure();
        }

        @Override
        public void onAdImpression() {
            // Marks the view as shown so the next load rebuilds it.
            state = 3;
            AdSession.this.handleImpression();
        }

        @Override
        public void onAdLoaded() {
            AdSession.this.setLoadResult("AdMob", this, null);
            state = 2;
            AdSession.this.handleLoaded();
        }

        @Override
        public void onAdOpened() {
            //NA
        }
    }
}
