/*
 * Drives one AdSession through the states Initial, Loading, Failed, Loaded and Shown for a
 * medium-rectangle ad shown in its own activity. Session callbacks change state only when they
 * come from the current session; callbacks from a replaced session just reset that session.
 * getState refreshes first: a loaded ad that is missing or expired resets to Initial, and a load
 * older than two minutes is abandoned for a new session. show passes the session through a shared
 * app field and starts MRECActivity.
 */
package ads;

import android.app.Activity;
import android.content.Intent;

import ads.AdSession.AdSlotListener;
import ads.AdSession.InterstitialProvider;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.ui.MRECActivity;

public class MrecAdManager implements InterstitialController {
    private final InterstitialProvider host;
    private final ControllerListener listener;
    private final AdSlotListener callbacks = new AdSlotListener() {
        @Override
        public void onExpired(AdSession slot) {
            // Expiry or dismissal of the current session notifies the controller's listener and
            // returns to Initial, so the next load starts over.
            if (getSlot() == slot) {
                getListener().onExpired();
                reset();
            } else
                slot.reset();
        }

        @Override
        public void onDismissed(AdSession slot) {
            if (getSlot() == slot) {
                getListener().onDismissed();
                reset();
            } else
                slot.reset();
        }

        @Override
        public void onClicked(AdSession session) {
        }

        @Override
        public void onShown(AdSession slot) {
            if (getSlot() == slot)
                getListener().onShown();
            else
                slot.reset();
        }

        @Override
        public void onLoaded(AdSession slot) {
            if (getSlot() == slot)
                updateState(AdState.Loaded);
            else
                slot.reset();
        }

        @Override
        public void onFailed(AdSession slot) {
            if (getSlot() == slot) {
                // Failed is not retried automatically; the next load call retries, because only
                // Loaded and Loading short-circuit it.
                updateState(AdState.Failed);
            }else
                slot.reset();
        }
    };
    private AdSession slot;
    private int attempts = 0;
    private AdStateCallback stateListener;
    private AdState state = AdState.Initial;

    public MrecAdManager(InterstitialProvider host, ControllerListener listener) {
        this.host = host;
        slot = new AdSession(host, callbacks);
        this.listener = listener;
    }

    private AdSession getSlot() {
        return slot;
    }

    private ControllerListener getListener() {
        return listener;
    }

    private void refreshState() {
        switch (state) {
            case Loaded:
                // Both cases return to Initial so that the next load requests a new ad.
                if (slot.getLoadedAd() == null)
                    reset();
                else if (slot.isExpired())
                    reset();
                break;
            case Loading:
                // Loading for more than 2 minutes: start over with a new session
                if (System.currentTimeMillis() - slot.getLoadTime() > (2 * 60000)) {
                    // Resetting before the swap sets the state to Initial; callbacks from the
                    // abandoned session still arrive but only reset it.
                    reset();
                    slot = new AdSession(host, callbacks);
                }
                break;
        }
    }

    private boolean loadSlot() {
        AdManager manager = AppManager.INSTANCE.getDataCache();
        attempts++;
        // Destroys any previously loaded view before the session starts again.
        slot.reset();
        return slot.load(manager.loadNativeRequest());
    }

    private void notifyState() {
        if (stateListener != null)
            stateListener.onStateChanged(state);
    }

    private void updateState(AdState newState) {
        // The listener fires only on real transitions, so repeated Failed updates notify once.
        if (state != newState) {
            state = newState;
            notifyState();
        }
    }

    @Override
    public boolean isEnabled() {
        // Loading is allowed only while the host reports non-personalized mode.
        return host.isNonPersonalized();
    }

    @Override
    public void reset() {
        slot.reset();
        updateState(AdState.Initial);
    }

    /**
     * Starts a new ad request if necessary
     *
     * @return true, if an ad is loaded or loading
     */
    @Override
    public boolean load() {
        // getState refreshes first, so a stale Loaded or a hung Loading state is cleared before
        // this check.
        switch (getState()) {
            case Loaded:
            case Loading:
                return true;
        }

        if (!isEnabled() || !loadSlot()) {
            updateState(AdState.Failed);
            return false;
        }

        updateState(AdState.Loading);
        return true;
    }

    @Override
    public AdState getState() {
        refreshState();
        return state;
    }

    @Override
    public void setStateListener(AdStateCallback listener) {
        stateListener = listener;
    }

    public static void showActivity(Activity context, AdSession slot) {
        // The session reaches the activity through this shared app-store field rather than through
        // the intent.
        AppManager.INSTANCE.getAppStore().mrecAd = slot;
        context.startActivity(new Intent(context, MRECActivity.class));
    }

    @Override
    public boolean show(Activity context) {
        try {
            showActivity(context, slot);
            // Shown is set as soon as the activity is requested; the session's own onShown
            // callback is separate.
            updateState(AdState.Shown);

            return true;
        } catch (Exception err) {
            err.printStackTrace();
            // When starting the activity throws, the session is treated as expired: the listener
            // hears onExpired and the controller resets to Initial.
            callbacks.onExpired(slot);
            return false;
        }
    }
}
