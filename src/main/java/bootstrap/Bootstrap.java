package bootstrap;

import com.seltenex.spectrolizer.App;

/**
 * Prepares the native layer at process start. This build ships no native library: the spectrum
 * analyzer is Java and the licence verifier a refusing stand-in, so there is nothing to load and
 * nothing here fails for that.
 */
public final class Bootstrap {
    private Bootstrap() {
    }

    public static void initialize() {
    }

    /**
     * A null app is the only failure. Apart from that check nothing is done, and initialize() does
     * nothing at all.
     */
    public static void initializeWith(App app) {
        if (app == null) {
            throw new IllegalStateException("No application context");
        }
    }
}
