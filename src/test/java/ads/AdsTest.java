package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Pair;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.Launch;
import com.seltenex.spectrolizer.ui.MRECActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final InterstitialController.ControllerListener listener = new InterstitialController.ControllerListener() {
        public void onShown() { }
        public void onDismissed() { }
        public void onExpired() { }
    };

    private final RewardedAdManager.AdManagerListener rewardListener = new RewardedAdManager.AdManagerListener() {
        public void onDismissed() { }
        public void onFailedToShow() { }
        public void onRewarded(Object reward) { }
        public void onRevenue() { }
    };

    private static boolean logged(String event) {
        for (Pair<String, ?> e : AppManager.INSTANCE.getAnalytics().events) {
            if (e.first.equals(event)) return true;
        }
        return false;
    }

    @Test
    public void eachPlacementFallsThroughItsNetworksToNoFill() {
        // The full-screen networks load against the main activity.
        Launch.mainActivity();
        AdManager ads = AppManager.INSTANCE.getDataCache();
        InterstitialController[] controllers = {
                new InterstitialAdManager(ads.getInterstitialAdUnit(), listener),
                new MrecAdManager(ads.getMrecAdUnit(), listener),
                new RewardedAdManager(ads.getRewardedAdUnit(), rewardListener)};
        for (InterstitialController c : controllers) {
            assertTrue(c.load());
            assertEquals(InterstitialController.AdState.Loading, c.getState());
        }
        NativeAdPool pool = ads.getRewardedAd();
        assertTrue(pool.fillReady());
        shadowOf(Looper.getMainLooper()).idle();

        for (InterstitialController c : controllers) {
            assertEquals(InterstitialController.AdState.Failed, c.getState());
        }
        // The player's banner listens to the pool and shows the failed entry (its house panel).
        NativeAdPool.AdEntry entry = pool.getShown();
        assertNotNull(entry.getError());
        // Both networks of the default chain were asked: myTarget, the last fallback, after AdMob.
        assertEquals("MyTarget", entry.getError().getDomain());
        assertTrue(logged("AdInterstitial_FailedToLoad_MT"));
        assertTrue(logged("AdPlayerNative_FailedToLoad"));
    }

    @Test
    public void consentAnswersNotRequired() {
        Activity activity = Launch.mainActivity();
        AdManager ads = AppManager.INSTANCE.getDataCache();
        ads.isReady();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ads.isReady());
        AdManager2 consent = ads.getConsent();
        assertFalse(consent.isRequired());
        assertTrue(consent.canShowPersonalizedAds());
        assertFalse(ads.loadNativeRequest().nonPersonalized);
        activity.finish();
    }

    @Test
    public void mrecActivityClosesWithoutAnAd() {
        AppManager.INSTANCE.getAppStore().mrecAd = null;
        MRECActivity activity = Robolectric.buildActivity(MRECActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void creditsRunOutAndComeBackWithAnAd() {
        AdManager ads = AppManager.INSTANCE.getDataCache();
        int max = ads.getCredits();
        for (int i = 0; i < max; i++) {
            ads.consumeCredit();
        }
        assertEquals(0, ads.getCredits());
        assertTrue(ads.getCreditsILT() > 0);
        ads.recordFailure();
        assertTrue(ads.isRetryMode());
        assertEquals(-1, ads.getScore());
        ads.recordInterstitialShown();
        assertEquals(max, ads.getCredits());
        assertFalse(ads.isRetryMode());
    }
}
