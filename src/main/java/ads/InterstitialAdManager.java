/*
 * Wraps one InterstitialAdLoader in a small state machine (Initial, Loading, Loaded, Failed,
 * Shown) that callers drive through load, getState, show and reset. Loader events arrive through
 * eventListener, which changes state or notifies the controller listener only for the current
 * loader and resets any other loader that calls back. getState re-checks the state on each read:
 * it drops missing or expired ads and replaces a loader that has been loading too long, so stale
 * states are resolved before callers act on them.
 */
package ads;

import android.app.Activity;

import com.seltenex.spectrolizer.AppManager;

public class InterstitialAdManager implements InterstitialController {
    private final InterstitialAdLoader.AdHost host;
    /**
     * Callbacks from a loader other than the current one come from a loader replaced after a load
     * timeout; that loader is reset so its ad is released.
     */
    private final InterstitialAdLoader.AdLoaderListener eventListener = new InterstitialAdLoader.AdLoaderListener() {
        @Override
        public void onDisplayFailed(InterstitialAdLoader adLoader) {
            // A display failure of the current ad is reported to the controller as expired, and
            // the manager returns to Initial.
            if (loader == adLoader) {
                controllerListener.onExpired();
                reset();
            } else
                adLoader.reset();
        }

        @Override
        public void onAdEngaged(InterstitialAdLoader adLoader) {
        }

        @Override
        public void onLoaded(InterstitialAdLoader adLoader) {
            if (loader == adLoader) {
                changeState(AdState.Loaded);
            } else adLoader.reset();
        }

        @Override
        public void onShown(InterstitialAdLoader adLoader) {
            if (loader == adLoader)
                controllerListener.onShown();
            else
                adLoader.reset();
        }

        @Override
        public void onDismissed(InterstitialAdLoader adLoader) {
            if (loader == adLoader) {
                controllerListener.onDismissed();
                reset();
            } else
                adLoader.reset();
        }

        @Override
        public void onLoadFailed(InterstitialAdLoader adLoader) {
            if (loader == adLoader)
                changeState(AdState.Failed);
            else
                adLoader.reset();
        }
    };
    private final ControllerListener controllerListener;
    private AdStateCallback stateListener;
    private InterstitialAdLoader loader;
    private AdState state = AdState.Initial;
    private int requestCount = 0;

    public InterstitialAdManager(InterstitialAdLoader.AdHost host, ControllerListener controllerListener) {
        this.host = host;
        loader = new InterstitialAdLoader(host, eventListener);
        this.controllerListener = controllerListener;
    }

    /**
     * Loaded falls back to Initial when the ad is gone or expired; e.g. Loading with a request
     * 121000 ms old is abandoned and a new loader takes over, so the old loader's late callbacks
     * hit the stale branch.
     */
    private void updateState() {
        switch (state) {
            case Loaded:
                if (loader.getAd() == null)
                    reset();
                else if (loader.isLoadExpired())
                    reset();
                break;
            case Loading:
                if (System.currentTimeMillis() - loader.getRequestTime() > 120000) {
                    reset();
                    loader = new InterstitialAdLoader(host, eventListener);
                }
                break;
        }
    }

    /**
     * Resets the loader before each request, so a previous ad is destroyed and its request
     * cleared; returns false if the first attempt cannot start.
     */
    private boolean requestLoad() {
        AdManager manager = AppManager.INSTANCE.getDataCache();
        requestCount++;

        loader.reset();
        AdManager.AdRequestHolder requestHolder = manager.loadNativeRequest();
        return loader.load(requestHolder);
    }

    /**
     * Copies the field to a local before the null check, so the same reference is checked and
     * called.
     */
    private void notifyStateListener() {
        AdStateCallback callback = stateListener;
        if (callback != null)
            callback.onStateChanged(state);
    }

    /**
     * Listeners are notified only on an actual change, so repeated calls with the same state stay
     * silent.
     */
    private void changeState(AdState newState) {
        if (state != newState) {
            state = newState;
            notifyStateListener();
        }
    }

    @Override
    public boolean isEnabled() {
        return host.isEnabled();
    }

    @Override
    public void reset() {
        loader.reset();
        changeState(AdState.Initial);
    }

    @Override
    public boolean load() {
        // getState runs updateState first, so an expired Loaded state or a timed-out Loading state
        // is cleared before deciding whether to load again.
        switch (getState()) {
            case Loaded:
            case Loading:
                return true;
        }
        // A disabled host or an attempt that cannot start leaves the state Failed; a later load
        // may retry, since Failed is not short-circuited.
        if (!isEnabled() || !requestLoad()) {
            changeState(AdState.Failed);
            return false;
        }
        changeState(AdState.Loading);
        return true;
    }

    @Override
    public AdState getState() {
        updateState();
        return state;
    }

    @Override
    public void setStateListener(AdStateCallback stateCallback) {
        stateListener = stateCallback;
    }

    /**
     * An exception thrown while showing goes through the display-failure path, which reports
     * expiry and resets.
     */
    @Override
    public boolean show(Activity activity) {
        try {
            loader.show(activity);
            changeState(AdState.Shown);
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            eventListener.onDisplayFailed(loader);
            return false;
        }
    }
}
