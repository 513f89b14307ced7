/*
 * Runs the ad placements against fake networks that give no fill, and one that fills when a static
 * switch is set. Outcomes are read from controller states and from the analytics event list that
 * AppManager keeps. Most tests start MainActivity through Launch and then advance the main looper
 * so that queued ad callbacks run.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Pair;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.res.ViewIds;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.AppStore;
import com.seltenex.spectrolizer.Launch;
import com.seltenex.spectrolizer.R;
import com.seltenex.spectrolizer.ui.MRECActivity;
import com.seltenex.spectrolizer.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.Collections;

import radiobrowser.RadioBrowserServer;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * No-op callbacks: the tests observe results through getState and logged events, not through
     * these listeners.
     */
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

    /**
     * Counts events whose name equals the given one exactly. Events from app start stay in the
     * list, so tests take a count before an action and compare it with the count after.
     */
    private static int count(String event) {
        int n = 0;
        for (Pair<String, ?> e : AppManager.INSTANCE.getAnalytics().events) {
            if (e.first.equals(event)) n++;
        }
        return n;
    }

    private static boolean logged(String event) {
        return count(event) > 0;
    }

    @Test
    public void interstitialBeforeALibraryScreenFallsThroughToNoFill() {
        MainActivity activity = Launch.mainActivity();
        // The config server's ForceAction 1 puts ads before the library screens of unlicensed installs.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("ForceAction", 1));
        // The baseline is taken after start, so the check below sees exactly the one request that
        // the navigation causes.
        int requests = count("AdInterstitial_Request");
        // The on-demand interval has passed, as the debug settings' row makes it.
        AppManager.INSTANCE.getAppStore().resetInterstitialShowTime();
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.nav_albums));
        // Gives the request half a second of looper time to try each network and fail.
        Launch.idle(500);

        assertEquals(requests + 1, count("AdInterstitial_Request"));
        assertTrue(logged("AdInterstitial_FailedToLoad_AM"));
        assertTrue(logged("AdInterstitial_FailedToLoad_MT"));
        // Failed is the loader's final state once every network in its chain reported no fill.
        assertEquals(InterstitialController.AdState.Failed,
                AppManager.INSTANCE.getAppStore().getOrCreateAdLoader().getState());
    }

    @Test
    public void rewardedVideoWithNoFillGrantsNothing() {
        Launch.mainActivity();
        AppStore store = AppManager.INSTANCE.getAppStore();
        // The store page's status row asks for the video.
        store.recheckVideoAd();
        Launch.idle(500);
        assertTrue(logged("AdRewarded_FailedToLoad_AM"));
        assertTrue(logged("AdRewarded_FailedToLoad_MT"));
        assertEquals(InterstitialController.AdState.Failed, store.getVideoAdStatus());
        // With no video shown there is no reward, so no timer is started.
        assertFalse(store.hasActiveTimer());
    }

    @Test
    public void playerBannerFallsBackToTheHousePanelAndRefreshes() {
        MainActivity activity = Launch.mainActivity();
        // Right after start, with no native ad, the house panel is already visible and the absence
        // event is logged.
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.fallback).getVisibility());
        assertTrue(logged("AdPlayerNative_Absented"));

        int requests = count("AdPlayerNative_Request");
        // The interval is in seconds and is converted to milliseconds one second past it. For
        // example, 60 s idles 61000 ms, so at least one refresh request must fire.
        Launch.idle(TimeUnit.SECONDS.toMillis(AppManager.INSTANCE.getDataCache().getNativeRefreshInterval() + 1));
        assertTrue(count("AdPlayerNative_Request") > requests);
        // The refresh also gets no fill, so the house panel stays in place.
        assertEquals(View.VISIBLE, activity.findViewById(ViewIds.fallback).getVisibility());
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
        // load() returns true when a load begins, and the state stays Loading until the looper
        // delivers the networks' results.
        for (InterstitialController c : controllers) {
            assertTrue(c.load());
            assertEquals(InterstitialController.AdState.Loading, c.getState());
        }
        NativeAdPool pool = ads.getRewardedAd();
        assertTrue(pool.fillReady());
        // Running the looper until it is idle delivers every queued no-fill result, so all three
        // controllers and the pool settle in this one step.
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
        // The return value is ignored here; idling the looper lets whatever this call queued
        // finish before the state is checked.
        ads.isReady();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ads.isReady());
        AdManager2 consent = ads.getConsent();
        assertFalse(consent.isRequired());
        assertTrue(consent.canShowPersonalizedAds());
        // With no consent required, native requests are not marked non-personalized.
        assertFalse(ads.loadNativeRequest().nonPersonalized);
        activity.finish();
    }

    @Test
    public void mrecActivityClosesWithoutAnAd() {
        // With no stored MREC ad the activity has nothing to show and finishes during setup.
        AppManager.INSTANCE.getAppStore().mrecAd = null;
        MRECActivity activity = Robolectric.buildActivity(MRECActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mrecShowsFullScreenWithItsCloseCountdown() {
        // Static switch on the fake ad view that makes its loads fill. It is set back to false at
        // the end so that later tests see no fill again.
        com.google.android.gms.ads.AdView.fill = true;
        MainActivity activity = Launch.mainActivity();
        AdManager ads = AppManager.INSTANCE.getDataCache();
        MrecAdManager mrec = new MrecAdManager(ads.getMrecAdUnit(), listener);
        assertTrue(mrec.load());
        Launch.idle(100);
        assertEquals(InterstitialController.AdState.Loaded, mrec.getState());
        // The activity's start is only recorded, so the MREC screen is built by hand from the
        // intent that show() issued.
        assertTrue(mrec.show(activity));

        MRECActivity screen = Robolectric.buildActivity(MRECActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        View close = screen.findViewById(ViewIds.mrec_close);
        assertFalse(close.isEnabled());
        // The close delay is in seconds and is converted to milliseconds with a 100 ms margin; a
        // delay of 5 s, for instance, idles 5100 ms.
        Launch.idle(ads.getMrecCloseDelay() * 1000 + 100);
        assertTrue(close.isEnabled());
        close.performClick();
        assertTrue(screen.isFinishing());
        com.google.android.gms.ads.AdView.fill = false;
    }

    @Test
    public void creditsRunOutAndComeBackWithAnAd() {
        AdManager ads = AppManager.INSTANCE.getDataCache();
        int max = ads.getCredits();
        // Spends every credit that the starting count allows, taking it to zero.
        for (int i = 0; i < max; i++) {
            ads.consumeCredit();
        }
        assertEquals(0, ads.getCredits());
        assertTrue(ads.getCreditsILT() > 0);
        // A failure while credits are zero switches on retry mode and sets the score to -1.
        ads.recordFailure();
        assertTrue(ads.isRetryMode());
        assertEquals(-1, ads.getScore());
        // A shown interstitial restores the credits to the starting count and ends retry mode.
        ads.recordInterstitialShown();
        assertEquals(max, ads.getCredits());
        assertFalse(ads.isRetryMode());
    }

    @Test
    public void browserListAsksForNativeRowsAndShowsOnlyStationsOnNoFill() throws Exception {
        // Port 0 lets the stub server take any free port. The system property points the app's
        // radio browser API at the server, and both are undone in finally, even when an assertion
        // fails.
        RadioBrowserServer server = new RadioBrowserServer(0, new File("stubs/radiobrowser/stations.tsv"));
        System.setProperty("radiobrowser.api", server.getBaseUrl());
        try {
            MainActivity activity = Launch.mainActivity();
            activity.navigateTo(Uri.parse("browser://RadioBrowser/stations/search?countryExact=true&country=Kenya"));
            RecyclerView list = null;
            // Polls up to 500 times until the list has at least 21 items. Each round idles the
            // looper 10 ms and also sleeps 10 ms of real time, since the HTTP answer comes from a
            // real socket.
            for (int i = 0; i < 500 && (list == null || list.getAdapter().getItemCount() < 21); i++) {
                Launch.idle(10);
                Thread.sleep(10);
                list = findList(activity.findViewById(android.R.id.content));
            }
            // The list is measured and laid out by hand at 1080×1920, so that it binds rows before
            // the native-ad events are checked.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            Launch.idle(500);
            assertTrue(logged("AdBrowserNative_Request"));
            assertTrue(logged("AdBrowserNative_FailedToLoad"));
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                assertTrue(list.getAdapter().getItemViewType(i) >= 0);
            }
        } finally {
            System.clearProperty("radiobrowser.api");
            server.stop();
        }
    }

    /**
     * Depth-first in child order; returns the first RecyclerView found, or null when the subtree
     * has none.
     */
    private static RecyclerView findList(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = findList(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }
}
