package ads;

/**
 * The name AppStore gives its (unused) native ad field: a browser-list native cache.
 */
public class NativeAdManager extends InterstitialAd2 {
    /**
     * It takes the same config as InterstitialAd2 and adds nothing of its own.
     */
    public NativeAdManager(NativeAdPool.AdConfig config) {
        super(config);
    }
}
