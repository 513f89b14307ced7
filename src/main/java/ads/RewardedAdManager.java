/*
 * Keeps one rewarded ad ready through a small state machine and passes its events to the app's
 * listener. Each load goes through a RewardedAdRequest, and that request's callbacks come back
 * through eventListener. eventListener compares the calling request with the current request2: it
 * forwards events from the current one and destroys any other. getState re-checks the current
 * request before answering. It resets a load that has run too long, or a loaded ad that is missing
 * or expired. State changes go to an optional AdStateCallback only when the state actually
 * differs.
 */
package ads;

import android.app.Activity;

import com.seltenex.spectrolizer.AppManager;

public class RewardedAdManager implements InterstitialController {
    /**
     * Supplies the enabled flag and the loader setup, and is handed to every replacement request.
     */
    private final RewardedAdRequest.AdRequestHost host;

    public interface AdManagerListener {
        void onDismissed();
        void onFailedToShow();
        void onRewarded(Object reward);
        void onRevenue();
    }
    /**
     * The app-facing listener; eventListener forwards to it only for events from the current
     * request2.
     */
    private final AdManagerListener     request;
    /**
     * The current request. It is replaced only on a load timeout; otherwise the same object is
     * destroyed and reloaded.
     */
    private               RewardedAdRequest request2;

    public RewardedAdManager(RewardedAdRequest.AdRequestHost host, AdManagerListener request) {
        this.host = host;
        // Field initializers run before the constructor body, so eventListener is already set when
        // it is handed to the first request.
        this.request2 = new RewardedAdRequest(host, eventListener);
        this.request = request;
    }

    private void refreshState() {
        switch (state) {
            case Initial: {

            }
            break;
            case Loading: {
                // Example: a load started 360000 ms ago exceeds the 300000 ms limit. The request
                // is destroyed and swapped for a fresh one, and any late callback from the old one
                // then fails the identity check in eventListener.
                long t = System.currentTimeMillis() - request2.getRequestTime();
                if (t > 5 * 60 * 1000) {
                    reset();
                    request2 = new RewardedAdRequest(host, eventListener);
                }
            }
            break;
            case Loaded:
                // A Loaded state with no ad, or with an ad past its expiration timeout, drops back
                // to Initial so the next load starts over.
                if (request2.getAd() == null)
                    reset();
                else if (request2.isExpired())
                    reset();
                break;
            case Failed:
            case Shown: {

            }
            break;
        }
    }

    private boolean startRequest()
    {
        AdManager cache = AppManager.INSTANCE.getDataCache();
        loadCount++;
        // The request object is reused, so destroying it first clears the previous ad, options and
        // timestamps.
        request2.destroy();
        // The result tells whether the first loader could start, not whether an ad arrived.
        return request2.load(cache.loadNativeRequest());
    }

    private final RewardedAdRequest.AdRequestListener eventListener = new RewardedAdRequest.AdRequestListener() {
        @Override
        public void onDismissed(RewardedAdRequest rewardedAdRequest) {
            // On dismissal the listener hears first, then reset destroys the ad and returns to
            // Initial.
            if (request2 == rewardedAdRequest) {
                request.onDismissed();
                reset();
            } else
                rewardedAdRequest.destroy();
        }

        @Override
        public void onFailedToShow(RewardedAdRequest rewardedAdRequest) {
            if (request2 == rewardedAdRequest) {
                request.onFailedToShow();
                reset();
            } else
                rewardedAdRequest.destroy();
        }

        @Override
        public void onFailedToLoad(RewardedAdRequest rewardedAdRequest) {
            // Only the state changes here, because the app listener has no load-failure callback.
            if (request2 == rewardedAdRequest)
                setState(AdState.Failed);
            else
                rewardedAdRequest.destroy();
        }

        @Override
        public void onInteraction(RewardedAdRequest rewardedAdRequest) {
        }

        @Override
        public void onRevenue(RewardedAdRequest rewardedAdRequest) {
            if (request2 == rewardedAdRequest)
                request.onRevenue();
            else
                rewardedAdRequest.destroy();
        }

        @Override
        public void onRewarded(RewardedAdRequest rewardedAdRequest, Object reward) {
            if (request2 == rewardedAdRequest)
                request.onRewarded(reward);
            else
                rewardedAdRequest.destroy();
        }

        @Override
        public void onLoaded(RewardedAdRequest rewardedAdRequest) {
            if (request2 == rewardedAdRequest)
                setState(AdState.Loaded);
            else
                rewardedAdRequest.destroy();
        }
    };

    @Override
    public boolean isEnabled() {
        return host.isEnabled();
    }

    @Override
    public void reset() {
        request2.destroy();
        setState(AdState.Initial);
    }

    private int loadCount = 0;

    @Override
    public boolean load() {
        // getState refreshes first, so a stale Loading or Loaded is reset before this check; a
        // still-valid one returns true without a new request.
        switch (this.getState()) {
            case Loading:
            case Loaded: {

            }
            return true;
        }
        if (!isEnabled()) {
            setState(AdState.Failed);
            return false;
        }
        // Failed and Shown reach this point just like Initial and start a new request.
        if (startRequest()) {
            setState(AdState.Loading);
            return true;
        }
        setState(AdState.Failed);
        return false;
    }

    @Override
    public AdState getState() {
        refreshState();
        return this.state;
    }

    @Override
    public void setStateListener(AdStateCallback listener) {
        this.listener = listener;
    }

    @Override
    public boolean show(Activity activity) {
        try {
            // Any exception from the provider's show is printed and sent down the same
            // failed-to-show path the provider callbacks use, which notifies the listener and
            // resets.
            request2.show(activity);
            setState(AdState.Shown);
            return true;
        } catch (Exception err) {
            err.printStackTrace();
        }
        eventListener.onFailedToShow(request2);
        return false;
    }

    private void notifyState() {
        if (this.listener != null)
            this.listener.onStateChanged(this.state);
    }

    private void setState(AdState newState) {
        // Setting the same state again sends no notification.
        if (this.state == newState)
            return;
        this.state = newState;
        notifyState();
    }

    private AdState state = AdState.Initial;
    private AdStateCallback listener;
}
