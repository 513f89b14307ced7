/*
 * Returns zero as the default flags for every native ad config.
 */
package ads;

public abstract class AdSessionDefaults {

    public static int getDefaultFlags(NativeAdPool.AdConfig config) {
        return 0;
    }
}
