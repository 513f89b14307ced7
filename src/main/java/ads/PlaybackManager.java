/*
 * Supplies empty start and end notification hooks for native ad pool handles.
 */
package ads;

public abstract class PlaybackManager {

    public static void notifyStart(NativeAdPool.PoolListener listener, NativeAdPool pool, NativeAdPool.AdHandle handle) {
    }

    public static void notifyEnd(NativeAdPool.PoolListener listener, NativeAdPool pool, NativeAdPool.AdHandle handle) {
    }
}
