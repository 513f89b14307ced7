/*
 * Defines the contract for a loadable, showable ad slot: callers load, poll getState, optionally
 * register a state callback, then show. AdState codes run from 0 for Initial to 4 for Shown.
 */
package ads;

import android.app.Activity;

public interface InterstitialController {
    boolean isEnabled();

    void reset();

    boolean load();

    AdState getState();

    void setStateListener(AdStateCallback stateListener);

    boolean show(Activity context);

    enum AdState {
        Initial(0), Loading(1), Failed(2), Loaded(3), Shown(4);

        public final int code;

        AdState(int code) {
            this.code = code;
        }
    }

    interface AdStateCallback {
        void onStateChanged(AdState state);
    }

    public interface ControllerListener {
        void onShown();

        void onDismissed();

        void onExpired();
    }
}
