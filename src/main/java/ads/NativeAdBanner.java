/*
 * Shows native ads from a shared NativeAdPool inside one inflated banner frame, and falls back to
 * a built-in default view when no creative is available. The pool reports load results through
 * loaderListener. onLoadFinished then resets the banner state, promotes the next pool entry and
 * calls populate, which creates a provider-specific AdHolder (AdMob, AppLovin or MyTarget). That
 * holder swaps its own view into the content slot, binds the creative and attaches it. A single
 * Handler drives the auto-refresh timer, the close-button activation, the placeholder reveal and
 * the default-view label switch. resume() must come before any refresh, because refresh() does
 * nothing while paused; hide() detaches the pool listener and stops the refresh timer, and
 * release() also cancels every other posted task and destroys the holder.
 */
package ads;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.AppStore;
import com.seltenex.spectrolizer.MediaHelper;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.my.target.common.models.Disclaimer;
import com.my.target.common.models.ImageData;
import com.my.target.nativeads.NativeAdViewBinder;
import com.my.target.nativeads.banners.NativePromoBanner;
import com.my.target.nativeads.views.IconAdView;
import com.my.target.nativeads.views.MediaAdView;
import com.my.target.nativeads.views.NativeAdContainer;
import com.my.target.nativeads.views.PromoCardRecyclerView;
import com.my.target.s5;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class NativeAdBanner {

    /**
     * Values of the close-mode setting read from the cache; scheduleNextLoad uses them to decide
     * how a user close moves the refresh timer.
     */
    private static final int MODE_CYCLE = 0;
    private static final int MODE_SEQUENTIAL = 1;
    private static final int MODE_REGULAR = 2;

    /**
     * Decoration styles for the default view, set through setStyleType; updateStyle builds
     * gradient backgrounds for the three non-zero values and passes null backgrounds for
     * STYLE_NONE, which clears them.
     */
    private static final int STYLE_NONE = 0;
    private static final int STYLE_DYNAMIC = 1;
    private static final int STYLE_BUTTON = 2;
    private static final int STYLE_CAPTION = 3;

    /**
     * Fired after the analytics event in reportPresent and reportAbsent: onPresented once a
     * creative is attached, onAbsent each time the default view is shown in its place.
     */
    public interface VisibilityListener {
        void onPresented();
        void onAbsent();
    }

    /**
     * fromCloseButton is true when the close button is tapped while the default view is visible,
     * and false when the default view itself is tapped.
     */
    public interface ToggleListener {
        void onToggle(boolean fromCloseButton);
    }

    // ── context ──────────────────────────────────────────────────────────────
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Posts every timed task of the banner. Created with no arguments, it binds to the Looper of
     * the constructing thread, so the banner must be built on a thread that has one.
     */
    private final Handler handler;

    // ── configuration ─────────────────────────────────────────────────────────
    private final int layoutType;        // 1 selects the *_small layouts
    private final boolean testLab;       // Firebase Test Lab run shortly after install
    private final boolean showStars;     // when set, MyTarget creatives hide the domain/CTA row
    private final boolean showSponsor;   // when set, AppLovin creatives hide the advertiser/CTA row
    private final boolean showAdvertiser; // when set, AdMob creatives hide the advertiser/CTA row
    /**
     * Loads, holds and hands out the ad entries. It is null after release(), and refresh, resume,
     * hide and onLoadFinished return early in that case.
     */
    private NativeAdPool adManager;

    // ── widget tree (resolved from XML inflation) ──────────────────────────────
    private final FrameLayout root;           // the outer container
    private final LinearLayout contentContainer;
    private final FrameLayout placeholder;    // shown while ad is hidden / animating
    private final LinearLayout defaultView;   // shown when no creative is available
    private final FrameLayout iconContainer;
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView subtitleView;
    /**
     * Not final because each holder constructor replaces it with its own ad view in the same slot
     * of contentContainer; release() sets it to null.
     */
    private ViewGroup adContainer;            // current ad view
    private final ImageButton closeButton;
    private final int[] location = new int[2]; // scratch buffer for location queries

    // ── runtime state ─────────────────────────────────────────────────────────
    private Animator animator;
    private AdHolder holder;                  // current provider-specific inflation helper
    private VisibilityListener listener;
    private int adCount = 0;                  // close button is shown only when > 0
    private int timeoutSeconds = 60;          // refresh interval in seconds
    private int hideDelaySeconds = 5;         // seconds before the close button becomes active
    private boolean pendingShow;              // set when the user closed the ad
    private int showDelay = 0;                // ms delay before the placeholder is hidden after an animation
    private int mode = 0;                     // MODE_* refresh strategy
    private boolean reloadOnResume = true;    // reload when the banner is shown again after being closed
    private boolean refreshDeferred;          // refresh was postponed by an ad event
    private boolean refreshable;              // postpone refresh on ad events
    private boolean firstAttempt = true;      // first close in sequential mode
    public int lastResult = 0;                // -1 = no ad, 1 = fresh ad, 0 = otherwise
    public int previousResult = 0;            // result of the previous load attempt
    private long lastLoadTime = 0;            // wall-clock time when the last load attempt finished
    private long lastRequestTime = 0;         // wall-clock time of the last resume
    private long lastPauseTime = 0;           // wall-clock time when the view was last paused
    private boolean paused = true;            // true between hide() and resume()
    private long nextRefreshTime;             // uptime scheduled for the next auto-refresh
    private boolean shortDelayNext = false;   // request next refresh at 5 s instead of full timeout
    private boolean failureShown = false;
    private boolean closeVisible = true;      // whether the hide button is currently visible
    private long shownAt = 0;                 // uptime when the current ad was shown (0 = inactive)
    private long lastInteraction = 0;         // uptime of the last ad event
    private int styleType = STYLE_NONE;

    // ── timed tasks ───────────────────────────────────────────────────────────
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    /**
     * Used by animateIn; when the animation ends, the placeholder that hidePlaceholder showed is
     * hidden again through revealPlaceholder.
     */
    private final AnimatorListenerAdapter showAnimListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
            animator = animation;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            revealPlaceholder();
            animator = null;
        }
    };

    private final AnimatorListenerAdapter hideAnimListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {
            animator = animation;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            revealPlaceholder();
            // INVISIBLE keeps the banner's layout space while GONE removes it, so only an ad count
            // of exactly 2 collapses the area after a close.
            root.setVisibility(adCount == 2 ? View.GONE : View.INVISIBLE);
            animator = null;
        }
    };

    private final Runnable revealTask = new Runnable() {
        @Override
        public void run() {
            placeholder.setVisibility(testLab ? View.VISIBLE : View.GONE);
        }
    };

    private final View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // While the default view is showing there is no ad to close, so the tap is passed on
            // as a toggle instead.
            if (defaultView.getVisibility() == View.VISIBLE) {
                if (toggleListener != null) {
                    toggleListener.onToggle(true);
                }
                return;
            }
            // 0.1 is the exact alpha that updateCloseButton, checkLoadStuck and onLoadFinished
            // assign to an inactive button, so this float comparison matches it.
            if (closeButton.getAlpha() == 0.1f) {
                return; // close button is not active yet — ignore tap
            }
            // pendingShow must be set before animateOut(), because onCloseVisibleChanged uses it to
            // decide whether to restore or reload the closed banner.
            pendingShow = true;
            // A shown time of 0 stops a banner constructed later from redisplaying this closed ad,
            // because the constructor requires a positive shown time.
            adManager.setShownTime(0);
            animateOut();
            // How far the refresh moves depends on mode; see scheduleNextLoad.
            scheduleNextLoad();
        }
    };

    /**
     * Posted by updateCloseButton for shownAt plus hideDelaySeconds. Raising the alpha above 0.1
     * is what makes the button respond to taps: half alpha before any ad event, full alpha after
     * one.
     */
    private final Runnable fadeTask = new Runnable() {
        @Override
        public void run() {
            // After hideDelaySeconds the close button becomes active
            closeButton.setAlpha(lastInteraction == 0 ? 0.5f : 1.0f);
        }
    };

    /**
     * Pool callbacks reach the banner only between resume() and hide(), which set and clear this
     * listener. Load success and failure both end in onLoadFinished. onAdClicked3 is routed to
     * onAdLoaded, which can defer the refresh, and onAdImpression3 to onAdClicked, which records
     * the event time.
     */
    private final NativeAdPool.PoolListener loaderListener = new NativeAdPool.PoolListener() {
        @Override
        public void onAdLoaded(NativeAdPool adPool, NativeAdPool.AdEntry ad) {
            NativeAdBanner.this.onLoadFinished(ad);
        }

        @Override
        public void onAdFailed(NativeAdPool adPool, NativeAdPool.AdEntry ad) {
            NativeAdBanner.this.onLoadFinished(ad);
        }

        @Override
        public void onAdClicked3(NativeAdPool adPool, NativeAdPool.AdHandle ad) {
            NativeAdBanner.this.onAdLoaded(ad);
        }

        @Override
        public void onAdImpression3(NativeAdPool adPool, NativeAdPool.AdHandle ad) {
            NativeAdBanner.this.onAdClicked(ad);
        }
    };

    private ToggleListener toggleListener;

    /**
     * Posted 30 s after updateStyle(false) draws a styled caption; it switches the default view
     * back to the text labels only if that view is still on screen.
     */
    private final Runnable labelTask = new Runnable() {
        @Override
        public void run() {
            if (styleType > STYLE_NONE && defaultView.getVisibility() == View.VISIBLE) {
                updateStyle(true);
            }
        }
    };

    private final View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (toggleListener != null) {
                toggleListener.onToggle(false);
            }
        }
    };

    /**
     * Reads all timing and display settings from the data cache, inflates the small or regular
     * banner layout and wires the close and default-view clicks. When redisplay is enabled and the
     * pool has no ready entry, the last shown entry is rebound at once, provided at least half of
     * its refresh interval remains, instead of waiting for a new load.
     */
    public NativeAdBanner(Context context, LayoutInflater inflater, ViewGroup container, int layoutType) {
        super();
        this.context = context;
        this.inflater = inflater;
        this.handler = new Handler();
        this.layoutType = layoutType;
        // Firebase Test Lab run on a fresh install
        testLab = "true".equals(System.getProperty("firebase.test.lab"))
                && AppManager.INSTANCE.getAppStore().getMinutesSinceInstall() < 15;

        // The settings are copied into fields once here, so later changes in the cache do not
        // reach this banner.
        AdManager adCache = AppManager.INSTANCE.getDataCache();
        timeoutSeconds = adCache.getNativeRefreshInterval();
        hideDelaySeconds = adCache.getNativeCloseInterval();
        showDelay = adCache.getNativeClickLockInterval();
        mode = adCache.getNativeDelayOnCloseMode();
        reloadOnResume = adCache.isReloadOnResume();
        refreshable = adCache.isNativeKeepClicked();
        showAdvertiser = adCache.isNativeSmAdmob();
        showStars = adCache.isNativeSmMyTarget();
        showSponsor = adCache.isNativeSmAppLovin();
        // The pool's listener is attached only in resume(), so no load callbacks arrive before
        // that.
        adManager = adCache.getRewardedAd();

        // Inflate the outer root frame
        root = (FrameLayout) inflater.inflate(
                layoutType == 1 ? LayoutIds.nativebanner1 : LayoutIds.nativebanner2,
                container, false);

        // Resolve named sub-views from the inflated tree
        contentContainer = root.findViewById(ViewIds.banner2);
        placeholder = root.findViewById(ViewIds.fullRect);
        // The default view and its labels stay in the tree for the banner's lifetime; only
        // adContainer is swapped out by the holders.
        defaultView = contentContainer.findViewById(ViewIds.fallback);
        iconView = defaultView.findViewById(ViewIds.icon);
        iconContainer = defaultView.findViewById(ViewIds.icon2);
        titleView = defaultView.findViewById(ViewIds.title);
        subtitleView = defaultView.findViewById(ViewIds.subtitle);
        defaultView.setOnClickListener(infoClickListener);

        adContainer = contentContainer.findViewById(ViewIds.content);
        closeButton = contentContainer.findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener(closeClickListener);

        // The long press that opens the AppLovin mediation debugger is wired only when App.i() or
        // App.I() is true.
        if (App.i() || App.I()) {
            closeButton.setLongClickable(true);
            closeButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AppLovinSdk.getInstance(context).showMediationDebugger();
                    return true;
                }
            });
        }

        // The pool's shown time is compared on the uptime clock, the same clock onAdClicked uses
        // when it stores it.
        if (adCache.isNativeRedisplay() && adManager.getReadyCount() == 0) {
            NativeAdPool.AdEntry shown = adManager.getShown();
            long shownTime = adManager.getShownTime();
            if (shown != null && shownTime > 0) {
                // Example with timeoutSeconds 60 and shownTime 100000: expiry is 160000 and the
                // test becomes 130000 > now, so the old ad is reused only within the first 30 s of
                // its interval. nextRefreshTime keeps that interval's expiry, and resume() later
                // honours it through scheduleRefresh(false).
                long expiry = (long) timeoutSeconds * 1000L + shownTime;
                if (expiry - (long) timeoutSeconds * 500L > SystemClock.uptimeMillis()) {
                    nextRefreshTime = expiry;
                    // A non-zero lastInteraction makes the close button use full alpha once its
                    // delay has passed.
                    lastInteraction = shownTime;
                    shownAt = shownTime;
                    // Binding happens directly rather than through populate, so no Presented event
                    // is logged and no animation runs for the redisplayed ad.
                    defaultView.setVisibility(View.GONE);
                    adContainer.setVisibility(View.VISIBLE);
                    NativeAdPool.AdHandle ad = shown.getLoadedAd();
                    holder = createHolder(ad);
                    holder.bind(ad);
                    holder.attach();
                    updateCloseButton();
                }
            }
        }
    }

    /**
     * Collapsed state that onLoadFinished applies when it replaces a shown ad; populate then sees
     * alpha 0 and animates the new ad in.
     */
    private void hideTransform() {
        root.setAlpha(0f);
        root.setScaleX(0.5f);
        root.setScaleY(0.5f);
    }

    /**
     * Returns true while the pool's current entry is a placeholder still waiting for its load and
     * younger than the grace period; refresh() then postpones. Ready entries, or a current entry
     * that is not a placeholder, mean nothing is stuck. An older placeholder is retired and the
     * default view is shown, and false lets refresh() start a new load.
     */
    private boolean checkLoadStuck() {
        if (adManager.hasReady()) {
            return false;
        }
        NativeAdPool.AdEntry loading = adManager.getCurrent();
        if (loading == null || !loading.isPlaceholder()) {
            return false;
        }
        // Grace period: 90% of the normal refresh interval
        if (System.currentTimeMillis() - loading.createdAt > (long) timeoutSeconds * 900L) {
            adManager.retireCurrent();
            shownAt = 0;
            pendingShow = false;
            root.setVisibility(View.VISIBLE);
            // Same visibility rule as updateCloseButton: gone without an ad count or close delay,
            // otherwise invisible but still taking space while the host hides the controls.
            closeButton.setVisibility(adCount > 0 && hideDelaySeconds > 0
                    ? (closeVisible ? View.VISIBLE : View.INVISIBLE)
                    : View.GONE);
            // Alpha 0.1 keeps the button inactive until a new ad starts its close delay.
            closeButton.setAlpha(0.1f);
            previousResult = lastResult;
            lastResult = -1;
            lastLoadTime = System.currentTimeMillis();
            reportAbsent("Load Stuck");
            adContainer.setVisibility(View.GONE);
            defaultView.setVisibility(View.VISIBLE);
            resetTransform();
            return false;
        }
        return true;
    }

    /**
     * With reset true a fresh interval starts from now; with reset false the existing
     * nextRefreshTime is kept and refresh() runs at once if it is due. Example with timeoutSeconds
     * 60 and now 10000: reset gives nextRefreshTime 70000. Without reset and a nextRefreshTime of
     * 10500, now minus next is -500, which is greater than -1000, so refresh() runs immediately.
     */
    private void scheduleRefresh(boolean reset) {
        handler.removeCallbacks(refreshTask);
        long delay;
        // The flag is consumed by the next call even when reset is false and the delay goes
        // unused.
        if (shortDelayNext) {
            shortDelayNext = false;
            delay = 5000L; // short 5 s delay
        } else {
            delay = (long) timeoutSeconds * 1000L;
        }
        long now = SystemClock.uptimeMillis();
        if (reset) {
            nextRefreshTime = now + delay;
        } else if (now - nextRefreshTime > -1000) {
            // Due within a second or already past — refresh now
            refresh();
            return;
        }
        // postAtTime uses the uptime clock, matching the SystemClock.uptimeMillis values stored in
        // nextRefreshTime.
        handler.postAtTime(refreshTask, nextRefreshTime);
    }

    /**
     * Logs an event named after the pool with the suffix _Absented and the reason as a parameter,
     * then notifies the visibility listener if one is set.
     */
    private void reportAbsent(String reason) {
        Bundle params = new Bundle();
        params.putString("Reason", reason);
        AppManager.INSTANCE.getAnalytics().logEvent(adManager.getName() + "_Absented", params);
        if (listener != null) {
            listener.onAbsent();
        }
    }

    /**
     * Same pattern as reportAbsent, with the holder's provider name as the Provider parameter and
     * the _Presented suffix.
     */
    private void reportPresent(String network) {
        Bundle params = new Bundle();
        params.putString("Provider", network);
        AppManager.INSTANCE.getAnalytics().logEvent(adManager.getName() + "_Presented", params);
        if (listener != null) {
            listener.onPresented();
        }
    }

    /**
     * Moves the refresh timer after a user close. Cycle mode keeps the current due time but pushes
     * it to at least 10 s away, and regular mode restarts the full interval. Sequential mode
     * restarts the full interval on the first close since resume() or the last visibility change,
     * and only pushes it out on later closes. Any other mode value leaves the timer untouched.
     */
    private void scheduleNextLoad() {
        switch (mode) {
            case MODE_CYCLE:
                postponeRefresh();
                break;
            case MODE_SEQUENTIAL:
                if (firstAttempt) {
                    firstAttempt = false;
                    scheduleRefresh(true);
                } else {
                    postponeRefresh();
                }
                break;
            case MODE_REGULAR:
                scheduleRefresh(true);
                break;
        }
    }

    private void onStyleChanged() {
    }

    /**
     * Keeps nextRefreshTime unless it is less than 10 s away. Example: now 50000 with
     * nextRefreshTime 55000 gives 60000, while a nextRefreshTime of 80000 stays as it is.
     */
    private void postponeRefresh() {
        handler.removeCallbacks(refreshTask);
        long earliest = SystemClock.uptimeMillis() + 10_000L; // at least 10 s
        if (nextRefreshTime < earliest) {
            nextRefreshTime = earliest;
        }
        handler.postAtTime(refreshTask, nextRefreshTime);
    }

    private boolean alwaysRecreateHolder() {
        return true;
    }

    /**
     * Undoes both the collapsed state of hideTransform or animateOut and the sideways offset of
     * animateIn, so the default view appears in place at full size.
     */
    private void resetTransform() {
        root.setAlpha(1.0f);
        root.setScaleX(1.0f);
        root.setScaleY(1.0f);
        root.setTranslationX(0.0f);
        root.setTranslationY(0.0f);
    }

    /**
     * Updates the close button's visibility and dim state according to the
     * current state (active ad, close-button hidden by host, or fresh load).
     */
    private void updateCloseButton() {
        // Removing the pending fade first keeps a task posted for an earlier ad from activating
        // the button.
        handler.removeCallbacks(fadeTask);
        if (adCount <= 0 || hideDelaySeconds <= 0) {
            closeButton.setVisibility(View.GONE);
            return;
        }
        if (closeVisible) {
            closeButton.setVisibility(View.VISIBLE);
            if (shownAt == 0) {
                closeButton.setAlpha(0.1f); // no active ad — button is dimmed
                return;
            }
            // Example: hideDelaySeconds 5 and shownAt 20000 give fadeAt 25000. Before that time
            // the button stays at 0.1 and fadeTask is posted for 25000; after it, the alpha is set
            // directly.
            long fadeAt = shownAt + (long) hideDelaySeconds * 1000L;
            if (fadeAt > SystemClock.uptimeMillis()) {
                closeButton.setAlpha(0.1f);
                handler.postAtTime(fadeTask, fadeAt);
            } else {
                closeButton.setAlpha(lastInteraction == 0 ? 0.5f : 1.0f);
            }
        } else {
            // The host has hidden the controls; INVISIBLE keeps the button's space in the layout.
            closeButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Redraws the default view. showText true writes the app name with one of two ad labels.
     * showText false writes a caption chosen by styleType and, for a non-zero style, schedules
     * labelTask to switch back to the text labels after 30 s. Both paths apply the gradient
     * backgrounds built from seedColor.
     */
    private void updateStyle(boolean showText) {
        handler.removeCallbacks(labelTask);

        // The theme color keeps only its RGB bits, so the alpha prefixes below can be OR-ed in.
        // Without text, a fixed constant whose alpha bits are zero is used.
        int seedColor = showText ? (0xFFFFFF & MediaHelper.getSecondaryThemeColor(context)) : 0x00800000;

        GradientDrawable iconFill = null;
        GradientDrawable stripeFill = null;

        // STYLE_DYNAMIC and STYLE_BUTTON fade the icon from opaque to alpha 0x40 (about a quarter)
        // or 0x80 (about half), and the stripe continues from that alpha down to seedColor, whose
        // alpha bits are zero. STYLE_CAPTION uses a solid opaque icon and a stripe running from
        // opaque to zero alpha.
        switch (styleType) {
            case STYLE_DYNAMIC:
                iconFill = new GradientDrawable();
                iconFill.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                iconFill.setColors(new int[]{0xFF000000 | seedColor, 0x40000000 | seedColor});
                stripeFill = new GradientDrawable();
                stripeFill.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                stripeFill.setColors(new int[]{0x40000000 | seedColor, seedColor, seedColor, seedColor, seedColor});
                break;
            case STYLE_BUTTON:
                iconFill = new GradientDrawable();
                iconFill.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                iconFill.setColors(new int[]{0xFF000000 | seedColor, 0x80000000 | seedColor});
                stripeFill = new GradientDrawable();
                stripeFill.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                stripeFill.setColors(new int[]{0x80000000 | seedColor, seedColor, seedColor});
                break;
            case STYLE_CAPTION:
                iconFill = new GradientDrawable();
                iconFill.setColor(0xFF000000 | seedColor);
                stripeFill = new GradientDrawable();
                stripeFill.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                stripeFill.setColors(new int[]{0xFF000000 | seedColor, seedColor});
                break;
        }

        iconView.setBackground(iconFill);
        iconContainer.setBackground(stripeFill);

        Resources res = context.getResources();
        if (showText) {
            AppManager mgr = AppManager.INSTANCE;
            AppStore pstore = mgr.getAppStore();
            AdManager cache = mgr.getDataCache();
            iconView.setImageLevel(0);
            titleView.setText(res.getString(StringIds.appname));
            // StringIds.advert is chosen when App.C().d() returns 0, or when the store's limit
            // flag is set and the rewarded count is even; otherwise StringIds.ad is used.
            if (App.C().d() == 0 || (pstore.isLimitReached() && cache.getRewardedCount() % 2 == 0)) {
                subtitleView.setText(res.getString(StringIds.advert));
            } else {
                subtitleView.setText(res.getString(StringIds.ad));
            }
        } else if (styleType > STYLE_NONE) {
            // STYLE_BUTTON and STYLE_CAPTION show the watch caption with image level 1, while
            // STYLE_DYNAMIC keeps the app name with image level 0.
            if (styleType > STYLE_DYNAMIC) {
                titleView.setText(res.getString(StringIds.watch));
                iconView.setImageLevel(1);
                subtitleView.setText(res.getString(StringIds.ad_caption) + "  " + res.getText(StringIds.by));
            } else {
                iconView.setImageLevel(0);
                titleView.setText(res.getString(StringIds.appname));
                subtitleView.setText(res.getString(StringIds.ad_caption));
            }
            // Reposted on every styled call; the removeCallbacks at the top leaves only one
            // pending.
            handler.postDelayed(labelTask, 30_000L);
        } else {
            iconView.setImageLevel(0);
            titleView.setText(res.getString(StringIds.appname));
            subtitleView.setText(res.getText(StringIds.nativebanner_style_2));
        }
    }

    /**
     * Shrinks the banner to half size and fades it out over 500 ms. The placeholder is made
     * visible first, and hideAnimListener hides it again and then hides the banner when the
     * animation ends.
     */
    private void animateOut() {
        if (animator != null) {
            animator.cancel();
        }
        hidePlaceholder();
        ViewPropertyAnimator anim = root.animate();
        anim.setDuration(500L);
        anim.alpha(0.0f);
        anim.scaleX(0.5f);
        anim.scaleY(0.5f);
        anim.setListener(hideAnimListener);
    }

    /**
     * Starts the banner transparent at quarter size and shifted sideways by a random amount, then
     * animates it to the normal state over 1000 to 1499 ms. Example: a root width of 400 gives
     * viewWidth 300 and a start offset from -150 to 149 px. Random.nextInt needs a positive bound,
     * so root must already be laid out at least 2 px wide.
     */
    private void animateIn() {
        if (animator != null) {
            animator.cancel();
        }
        hidePlaceholder();

        Random rng = new Random();
        int viewWidth = (int) ((float) root.getWidth() * 0.75f);

        root.setAlpha(0.0f);
        root.setScaleX(0.25f);
        root.setScaleY(0.25f);
        root.setTranslationX(rng.nextInt(viewWidth) - viewWidth / 2);

        ViewPropertyAnimator anim = root.animate();
        anim.setDuration(rng.nextInt(500) + 1000);
        anim.alpha(1.0f);
        anim.scaleX(1.0f);
        anim.scaleY(1.0f);
        anim.translationX(0.0f);
        anim.translationY(0.0f);
        anim.setListener(showAnimListener);
    }

    /**
     * Chooses the holder by the handle's runtime class. A handle that is neither a MyTarget nor an
     * AppLovin ad gets the AdMob holder, whose bind then casts it.
     */
    protected AdHolder createHolder(NativeAdPool.AdHandle handle) {
        if (handle instanceof NativeAdPool.MyTargetAd) {
            return new MyTargetHolder();
        }
        if (handle instanceof NativeAdPool.AppLovinAd) {
            return new AppLovinHolder();
        }
        return new AdMobHolder();
    }

    /**
     * A second call returns at once because adManager is already null. The pool listener is
     * detached first, then the animation and all four handler tasks are cancelled, and finally the
     * holder is destroyed.
     */
    public void release() {
        if (adManager == null) {
            return;
        }
        adManager.setListener(null);
        if (animator != null) {
            animator.cancel();
        }
        handler.removeCallbacks(labelTask);
        handler.removeCallbacks(revealTask);
        handler.removeCallbacks(fadeTask);
        handler.removeCallbacks(refreshTask);
        if (holder != null) {
            holder.destroy();
        }
        adContainer = null;
        adManager = null;
    }

    /**
     * Makes the placeholder visible; revealPlaceholder hides it again.
     */
    public void hidePlaceholder() {
        placeholder.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the entry's creative or the default view, then restarts the full refresh interval.
     * Because alwaysRecreateHolder returns true, the current holder is destroyed and a new one
     * created for each creative. Binding comes before attach, and animateIn runs only when root is
     * not at full alpha, as after hideTransform or animateOut. Any exception while binding or
     * attaching falls back to the default view and reports a populate failure.
     */
    protected void populate(NativeAdPool.AdEntry entry) {
        // Showing a new creative drops any refresh deferral made for the previous one.
        refreshDeferred = false;
        NativeAdPool.AdHandle ad = entry == null ? null : entry.getLoadedAd();

        if (ad != null) {
            failureShown = false;
            defaultView.setVisibility(View.GONE);
            adContainer.setVisibility(View.VISIBLE);

            try {
                if (holder != null) {
                    if (alwaysRecreateHolder() || !holder.matches(ad)) {
                        holder.destroy();
                        holder = null;
                    }
                }
                if (holder == null) {
                    holder = createHolder(ad);
                } else {
                    holder.unbind();
                }
                holder.bind(ad);

                if (root.getAlpha() != 1.0f) {
                    animateIn();
                }
                holder.attach();
                shownAt = SystemClock.uptimeMillis();
                reportPresent(holder.getProviderName());
                updateCloseButton();
            } catch (Exception ex) {
                ex.printStackTrace();
                adContainer.setVisibility(View.GONE);
                defaultView.setVisibility(View.VISIBLE);
                resetTransform();
                reportAbsent("Populate Failure");
            }
        } else {
            adContainer.setVisibility(View.GONE);
            defaultView.setVisibility(View.VISIBLE);
            resetTransform();
            // "No Load" means no entry reached this point; "Load Failure" means the entry carried
            // no loaded ad.
            reportAbsent(entry == null ? "No Load" : "Load Failure");
        }

        if (testLab) {
            hidePlaceholder();
        }
        scheduleRefresh(true);
    }

    /**
     * Delays of 10 ms or less hide the placeholder at once; longer delays go through revealTask,
     * which replaces any pending one.
     */
    public void revealPlaceholder() {
        if (showDelay > 10) {
            handler.removeCallbacks(revealTask);
            handler.postDelayed(revealTask, showDelay);
        } else {
            placeholder.setVisibility(testLab ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fills out with the close button's bounds in window coordinates. The button's local drawing
     * rect is shifted into container's coordinates, then by container's position in the window, so
     * closeButton must be a descendant of container.
     */
    public void getCloseButtonBounds(ViewGroup container, Rect out) {
        closeButton.getDrawingRect(out);
        container.offsetDescendantRectToMyCoords(closeButton, out);
        container.getLocationInWindow(location);
        out.offset(location[0], location[1]);
    }

    public FrameLayout getView() {
        return root;
    }

    public boolean hasAd() {
        return adManager.hasCurrent();
    }

    public int getLastResult() {
        return lastResult;
    }

    /**
     * Returns whether fillReady reported a started fill. It does nothing while paused or after
     * release, and a stuck load only postpones. A started fill gets a full interval as its retry
     * timeout. When fillReady returns false, the call is treated at once as a load with no entry,
     * which sets lastResult to -1 and shows the default view.
     */
    public boolean refresh() {
        if (adManager == null || paused) {
            return false;
        }
        if (checkLoadStuck()) {
            postponeRefresh();
            return false;
        }
        updateCloseButton();
        boolean started = adManager.fillReady();
        if (started) {
            scheduleRefresh(true);
        } else {
            onLoadFinished(null);
        }
        return started;
    }

    public int getErrorState() {
        return styleType;
    }

    /**
     * Runs after setOsdActive changes closeVisible. The button state is always refreshed, and
     * sequential mode treats the next close as a first one again. Only a banner the user closed
     * (pendingShow) is handled further. When the controls are hidden it is restored in place, and
     * also refreshed if reloadOnResume is set. When they reappear without reloadOnResume and the
     * button is visible, it animates out again.
     */
    protected void onCloseVisibleChanged() {
        updateCloseButton();
        firstAttempt = true;
        if (!pendingShow) {
            return;
        }

        if (reloadOnResume) {
            if (!closeVisible) {
                if (animator != null) {
                    animator.cancel();
                }
                resetTransform();
                root.setVisibility(View.VISIBLE);
                refresh();
            }
        } else if (!closeVisible) {
            if (animator != null) {
                animator.cancel();
            }
            resetTransform();
            root.setVisibility(View.VISIBLE);
        } else if (closeButton.getVisibility() == View.VISIBLE) {
            animateOut();
        }
    }

    public int getAdSource() {
        return previousResult;
    }

    /**
     * Reached from the pool's onAdClicked3 callback. For the entry currently shown, and only when
     * refreshable is set, it marks the refresh as deferred and pushes it at least 10 s out.
     * resume() honours the mark by postponing instead of rescheduling.
     */
    public void onAdLoaded(NativeAdPool.AdHandle ad) {
        if (adManager.getShown() == null || ad != adManager.getShown().getLoadedAd() || !refreshable) {
            return;
        }
        refreshDeferred = true;
        postponeRefresh();
    }

    /**
     * Reached from the pool's onAdImpression3 callback. For the shown ad it records the event time
     * on the uptime clock, stores it as the pool's shown time for a later redisplay, and
     * re-evaluates the close button, which then uses full alpha once active.
     */
    public void onAdClicked(NativeAdPool.AdHandle ad) {
        if (adManager.getShown() == null || ad != adManager.getShown().getLoadedAd()) {
            return;
        }
        lastInteraction = SystemClock.uptimeMillis();
        adManager.setShownTime(lastInteraction);
        updateCloseButton();
    }

    /**
     * Common end of every load attempt, whether it comes from pool callbacks, resume() or a
     * refresh that could not start. It clears the per-ad state, shows the banner with an inactive
     * close button and moves lastResult into previousResult. The new result is 1 when the entry's
     * ad was never reused, 0 when it was reused, and -1 when the entry has no ad or there is no
     * entry.
     */
    public void onLoadFinished(NativeAdPool.AdEntry entry) {
        if (adManager == null) {
            return;
        }
        // A banner that was showing an ad is collapsed, so populate animates the next creative in.
        if (shownAt != 0) {
            hideTransform();
        }
        shownAt = 0;
        lastInteraction = 0;
        pendingShow = false;
        root.setVisibility(View.VISIBLE);
        closeButton.setVisibility(adCount > 0 && hideDelaySeconds > 0
                ? (closeVisible ? View.VISIBLE : View.INVISIBLE)
                : View.GONE);
        closeButton.setAlpha(0.1f);
        lastLoadTime = System.currentTimeMillis();
        previousResult = lastResult;

        if (entry == null) {
            lastResult = -1;
            populate(null);
        } else {
            lastResult = entry.getLoadedAd() == null
                    ? -1
                    : (entry.getReuseCount() == 0 ? 1 : 0);
            // At most two promotions happen per call, so no more than one expired entry is skipped
            // here.
            adManager.activateNext();
            // If there are more ready ads and the one just shown has expired, promote the next one immediately
            if (adManager.getReadyCount() > 0 && adManager.getShown().isExpired()) {
                adManager.activateNext();
            }
            // populate receives the pool's shown entry after promotion, which need not be the
            // entry passed in.
            populate(adManager.getShown());
        }
    }

    /**
     * Returns early when the value is unchanged, so onCloseVisibleChanged runs only on real
     * transitions.
     */
    public void setOsdActive(boolean visible) {
        if (closeVisible == visible) {
            return;
        }
        closeVisible = visible;
        onCloseVisibleChanged();
    }

    public void setListener(VisibilityListener lsr) {
        listener = lsr;
    }

    /**
     * A count of zero or less removes the close button. A count of exactly 2 also makes a closed
     * banner collapse to GONE instead of INVISIBLE.
     */
    public void setAdCount(int count) {
        adCount = count;
        updateCloseButton();
    }

    public void setToggleListener(ToggleListener lsr) {
        toggleListener = lsr;
    }

    /**
     * The styled caption is redrawn on every call, even when the type is unchanged.
     */
    public void setStyleType(int type) {
        if (styleType != type) {
            styleType = type;
            onStyleChanged();
        }
        updateStyle(false);
    }

    /**
     * Reattaches the pool listener and handles an entry that became ready while paused. An expired
     * entry is recycled and the saved timer kept; one with an error takes the failure path; any
     * other is shown through the load path. Without a ready entry the saved timer resumes, or is
     * pushed at least 10 s out if an ad event deferred it.
     */
    public void resume() {
        if (adManager == null) {
            return;
        }
        // Clearing paused first lets any refresh() reached below, directly or through
        // scheduleRefresh(false), proceed.
        paused = false;
        firstAttempt = true;
        adManager.setListener(loaderListener);
        lastRequestTime = System.currentTimeMillis();

        NativeAdPool.AdEntry pending = adManager.peekReady();
        if (pending != null) {
            if (pending.isExpired()) {
                adManager.recycleFirstReady();
                // refresh() runs at once if the saved time is within 1 s or already past;
                // otherwise the task waits for that time.
                scheduleRefresh(false);
            } else if (pending.getError() != null) {
                loaderListener.onAdFailed(adManager, pending);
            } else {
                loaderListener.onAdLoaded(adManager, pending);
            }
            return;
        }
        if (refreshDeferred) {
            refreshDeferred = false;
            postponeRefresh();
        } else {
            scheduleRefresh(false);
        }
    }

    /**
     * Stops pool callbacks and the refresh timer. The other handler tasks keep running, and paused
     * blocks refresh() until resume().
     */
    public void hide() {
        if (adManager == null) {
            return;
        }
        lastPauseTime = System.currentTimeMillis();
        adManager.setListener(null);
        paused = true;
        handler.removeCallbacks(refreshTask);
    }

    /**
     * Shows AdMob native ads in a NativeAdView inflated from the small or medium layout; bind
     * fills the views from the ad, and attach then hands the ad to the NativeAdView.
     */
    public class AdMobHolder implements AdHolder {

        private NativeAdPool.AdMobAd nativeAd;
        private final NativeAdView adView;
        private final FrameLayout mediaFrame;
        private final MediaView mediaView;
        private final ImageView iconView;
        private final TextView headlineView;
        private final TextView bodyView;
        private final LinearLayout toggleGroup;
        private final LinearLayout starsGroup;
        private final TextView ratingView;
        private final TextView starsView;
        private final TextView starsFillView;
        private final TextView storeView;
        private final TextView ctaButton;

        /**
         * The old content view's index and layout params are captured before adContainer is
         * reassigned, so the new view takes exactly the same slot in contentContainer.
         */
        AdMobHolder() {
            ViewGroup oldView = adContainer;
            ViewGroup.LayoutParams lp = adContainer.getLayoutParams();
            int index = contentContainer.indexOfChild(oldView);
            int layout = layoutType == 1
                    ? LayoutIds.admob_nativead_small
                    : LayoutIds.admob_nativead_medium;
            adView = (NativeAdView) inflater.inflate(layout, contentContainer, false);
            adContainer = adView;

            mediaFrame = adView.findViewById(ViewIds.media_content_container);
            mediaView = mediaFrame.findViewById(ViewIds.media_view);
            iconView = adContainer.findViewById(ViewIds.icon_image_view);
            headlineView = adContainer.findViewById(ViewIds.title_text_view);
            bodyView = adContainer.findViewById(ViewIds.body_text_view);
            // The small layout has no toggle row, so toggleGroup is null there and each use checks
            // for that.
            toggleGroup = layoutType == 1 ? null : adContainer.findViewById(ViewIds.toggle_group);
            starsGroup = adContainer.findViewById(ViewIds.stars_group);
            ratingView = adContainer.findViewById(ViewIds.stars_rating_view);
            starsView = adContainer.findViewById(ViewIds.stars_rating_stars_view);
            starsFillView = adContainer.findViewById(ViewIds.stars_rating_stars_fill_view);
            storeView = adContainer.findViewById(ViewIds.advertiser_text_view);
            ctaButton = adContainer.findViewById(ViewIds.call_to_action_button);

            // The asset views are registered once here; the store and advertiser views are
            // registered per ad in bindAd.
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            adView.setMediaView(mediaView);
            adView.setIconView(iconView);
            adView.setHeadlineView(headlineView);
            adView.setBodyView(bodyView);
            adView.setStarRatingView(starsGroup);
            adView.setCallToActionView(ctaButton);

            contentContainer.removeView(oldView);
            contentContainer.addView(adContainer, index, lp);
        }

        /**
         * Chooses between two arrangements. Without a call to action, or with neither store nor
         * rating, the stars row is hidden and image media is preferred over the icon; the
         * advertiser and CTA row appears unless showAdvertiser is set or both texts are empty.
         * Otherwise the stars row shows the rating and store, the icon is preferred over media,
         * and the CTA is always visible.
         */
        private void bindAd(NativeAd ad) {
            String headline = ad.getHeadline();
            String copy = ad.getBody();
            String promoLabel = ad.getCallToAction();
            String richtext = ad.getStore();
            String summary = ad.getAdvertiser();
            Double rating = ad.getStarRating();
            NativeAd.Image sprite = ad.getIcon();
            MediaContent clip = ad.getMediaContent();

            Drawable artwork = sprite != null ? sprite.getDrawable() : null;

            // Cleared on each bind so that only the view actually filled for this ad stays
            // registered.
            adView.setStoreView(null);
            adView.setAdvertiserView(null);

            boolean hasRichtext = richtext != null && !richtext.isEmpty();
            boolean hasRating = rating != null && rating > 0.0;

            headlineView.setVisibility(headline != null ? View.VISIBLE : View.INVISIBLE);
            headlineView.setText(headline);
            bodyView.setVisibility(copy != null ? View.VISIBLE : View.INVISIBLE);
            bodyView.setText(copy);

            if (TextUtils.isEmpty(promoLabel) || (!hasRichtext && !hasRating)) {
                starsGroup.setVisibility(View.GONE);
                // Video media is never shown in either arrangement; only image media content is
                // set on the MediaView.
                if (clip != null && !clip.hasVideoContent()) {
                    mediaFrame.setVisibility(View.VISIBLE);
                    mediaView.setVisibility(View.VISIBLE);
                    mediaView.setMediaContent(clip);
                    iconView.setVisibility(View.GONE);
                    iconView.setImageDrawable(null);
                } else {
                    mediaFrame.setVisibility(View.GONE);
                    mediaView.setVisibility(View.GONE);
                    mediaView.setMediaContent(null);
                    if (artwork != null) {
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setImageDrawable(artwork);
                    } else {
                        iconView.setVisibility(View.GONE);
                        iconView.setImageDrawable(null);
                    }
                }
                if (!showAdvertiser && (!TextUtils.isEmpty(summary) || !TextUtils.isEmpty(promoLabel))) {
                    if (toggleGroup != null) {
                        toggleGroup.setVisibility(View.VISIBLE);
                        bodyView.setLines(1);
                    }
                    adView.setAdvertiserView(storeView);
                    storeView.setVisibility(summary != null ? View.VISIBLE : View.INVISIBLE);
                    storeView.setText(summary);
                    ctaButton.setVisibility(promoLabel != null ? View.VISIBLE : View.GONE);
                    ctaButton.setText(promoLabel);
                } else {
                    if (toggleGroup != null) {
                        toggleGroup.setVisibility(View.GONE);
                        bodyView.setLines(2);
                    }
                    storeView.setVisibility(View.INVISIBLE);
                    storeView.setText(null);
                    ctaButton.setVisibility(View.GONE);
                    ctaButton.setText(null);
                }
            } else {
                starsGroup.setVisibility(View.VISIBLE);
                bodyView.setLines(1);
                if (toggleGroup != null) {
                    toggleGroup.setVisibility(View.VISIBLE);
                }
                if (artwork != null) {
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageDrawable(artwork);
                    mediaFrame.setVisibility(View.GONE);
                    mediaView.setVisibility(View.GONE);
                    mediaView.setMediaContent(null);
                } else {
                    iconView.setVisibility(View.GONE);
                    iconView.setImageDrawable(null);
                    if (clip != null && !clip.hasVideoContent()) {
                        mediaFrame.setVisibility(View.VISIBLE);
                        mediaView.setVisibility(View.VISIBLE);
                        mediaView.setMediaContent(clip);
                    } else {
                        mediaFrame.setVisibility(View.GONE);
                        mediaView.setVisibility(View.GONE);
                        mediaView.setMediaContent(null);
                    }
                }
                if (hasRating) {
                    starsView.setVisibility(View.VISIBLE);
                    // Before the first layout the measured width is 0. measure(0, 0) passes
                    // UNSPECIFIED specs, so the stars text reports its natural width.
                    int width = starsView.getMeasuredWidth();
                    if (width == 0) {
                        starsView.measure(0, 0);
                        width = starsView.getMeasuredWidth();
                    }
                    starsFillView.setVisibility(View.VISIBLE);
                    // The fill width scales with the rating out of 5; for example, a 100 px stars
                    // row and a rating of 4.2 give 84 px.
                    starsFillView.setWidth((int) ((double) width / 5.0 * rating));
                    ratingView.setVisibility(View.VISIBLE);
                    // Formats with one decimal in the default locale, so 4.2 shows as 4,2 where
                    // that locale uses a decimal comma.
                    ratingView.setText(String.format(Locale.getDefault(), "%1$.1f", rating));
                } else {
                    starsView.setVisibility(View.GONE);
                    starsFillView.setVisibility(View.GONE);
                    ratingView.setVisibility(View.GONE);
                    ratingView.setText(null);
                }
                if (hasRichtext) {
                    adView.setStoreView(storeView);
                    storeView.setVisibility(View.VISIBLE);
                    storeView.setText(richtext);
                } else {
                    storeView.setVisibility(View.INVISIBLE);
                    storeView.setText(null);
                }
                ctaButton.setText(promoLabel);
                ctaButton.setVisibility(View.VISIBLE);
            }

            // The aspect ratio is clamped to the range 1 to 16/9, with 0 treated as 16/9, and the
            // frame width follows its fixed height. Example: height 90 and aspect 2.5 clamp to
            // 16/9, giving a width of about 160.
            if (mediaView.getVisibility() == View.VISIBLE && clip != null) {
                float aspect = clip.getAspectRatio();
                if (aspect == 0) {
                    aspect = 16.0f / 9.0f;
                } else if (aspect < 1.0f) {
                    aspect = 1.0f;
                } else if (aspect > 16.0f / 9.0f) {
                    aspect = 16.0f / 9.0f;
                }
                ViewGroup.LayoutParams lp = mediaFrame.getLayoutParams();
                lp.width = (int) ((float) lp.height * aspect);
                mediaFrame.setLayoutParams(lp);
            }
        }

        @Override
        public String getProviderName() {
            return "AdMob";
        }

        @Override
        public boolean matches(Object handle) {
            return handle instanceof NativeAdPool.AdMobAd;
        }

        @Override
        public void destroy() {
            unbind();
            adView.destroy();
        }

        /**
         * Must follow bind; with no bound ad it does nothing.
         */
        @Override
        public void attach() {
            if (nativeAd != null) {
                adView.setNativeAd(nativeAd.getNativeAd());
            }
        }

        @Override
        public void bind(Object handle) {
            unbind();
            nativeAd = (NativeAdPool.AdMobAd) handle;
            bindAd(nativeAd.getNativeAd());
        }

        @Override
        public void unbind() {
            if (nativeAd != null) {
                nativeAd = null;
            }
        }
    }

    /**
     * Shows AppLovin MAX native ads in a MaxNativeAdView built from a view binder; bindAd adjusts
     * the layout, and attach renders the ad into that view through the ad's own loader.
     */
    public class AppLovinHolder implements AdHolder {

        private NativeAdPool.AppLovinAd nativeAd;
        private final MaxNativeAdView adView;
        private final FrameLayout mediaFrame;
        private final ViewGroup mediaContainer;
        private final ImageView iconView;
        private final TextView titleView;
        private final TextView bodyView;
        private final LinearLayout toggleGroup;
        private final LinearLayout starsGroup;
        private final TextView ratingView;
        private final TextView starsView;
        private final TextView starsFillView;
        private final TextView advertiserView;
        private final Button ctaButton;

        /**
         * The binder maps the layout's view ids to the MAX asset slots. The view is created
         * directly rather than inflated, then swapped into the old content slot at the same index
         * with the same layout params.
         */
        AppLovinHolder() {
            ViewGroup oldView = adContainer;
            ViewGroup.LayoutParams lp = adContainer.getLayoutParams();
            int index = contentContainer.indexOfChild(oldView);
            MaxNativeAdViewBinder.Builder builder = new MaxNativeAdViewBinder.Builder(
                    layoutType == 1 ? LayoutIds.applovin_nativead_small : LayoutIds.applovin_nativead_medium);
            builder.setOptionsContentViewGroupId(ViewIds.options_view);
            builder.setMediaContentViewGroupId(ViewIds.media_view);
            builder.setIconImageViewId(ViewIds.icon_image_view);
            builder.setTitleTextViewId(ViewIds.title_text_view);
            builder.setBodyTextViewId(ViewIds.body_text_view);
            builder.setAdvertiserTextViewId(ViewIds.advertiser_text_view);
            builder.setCallToActionButtonId(ViewIds.call_to_action_button);

            adView = new MaxNativeAdView(builder.build(), context);
            adContainer = adView;

            mediaFrame = adContainer.findViewById(ViewIds.media_content_container);
            mediaContainer = mediaFrame.findViewById(ViewIds.media_view);
            iconView = adContainer.findViewById(ViewIds.icon_image_view);
            titleView = adContainer.findViewById(ViewIds.title_text_view);
            bodyView = adContainer.findViewById(ViewIds.body_text_view);
            toggleGroup = layoutType == 1 ? null : adContainer.findViewById(ViewIds.toggle_group);
            starsGroup = adContainer.findViewById(ViewIds.stars_group);
            ratingView = adContainer.findViewById(ViewIds.stars_rating_view);
            starsView = adContainer.findViewById(ViewIds.stars_rating_stars_view);
            starsFillView = adContainer.findViewById(ViewIds.stars_rating_stars_fill_view);
            advertiserView = adContainer.findViewById(ViewIds.advertiser_text_view);
            ctaButton = adContainer.findViewById(ViewIds.call_to_action_button);

            contentContainer.removeView(oldView);
            contentContainer.addView(adContainer, index, lp);
        }

        private void bindAd(MaxNativeAd ad) {
            String headline = ad.getTitle();
            String copy = ad.getBody();
            String summary = ad.getAdvertiser();
            String promoLabel = ad.getCallToAction();
            Double rating = ad.getStarRating();

            titleView.setVisibility(headline != null ? View.VISIBLE : View.INVISIBLE);
            titleView.setText(headline);
            // A title containing the fixed marker string sets lastResult to 0 and consumes the
            // pool's shown entry. Any exception from that call is ignored, so binding continues.
            if (headline != null && headline.contains("Spectrolizer")) {
                lastResult = 0;
                try {
                    adManager.getShown().consume();
                } catch (Exception ignored) {
                }
            }
            bodyView.setVisibility(copy != null ? View.VISIBLE : View.INVISIBLE);
            bodyView.setText(copy);

            // Any non-null rating, even 0, selects the stars layout with the icon and no media.
            // The stars themselves are hidden when the rating is not positive.
            if (rating != null) {
                starsGroup.setVisibility(View.VISIBLE);
                bodyView.setLines(1);
                if (toggleGroup != null) {
                    toggleGroup.setVisibility(View.VISIBLE);
                }

                Double gradeDouble = ad.getStarRating();
                if (gradeDouble == null || gradeDouble <= 0.0) {
                    starsView.setVisibility(View.GONE);
                    starsFillView.setVisibility(View.GONE);
                    ratingView.setVisibility(View.GONE);
                } else {
                    starsView.setVisibility(View.VISIBLE);
                    int width = starsView.getMeasuredWidth();
                    if (width == 0) {
                        starsView.measure(0, 0);
                        width = starsView.getMeasuredWidth();
                    }
                    starsFillView.setVisibility(View.VISIBLE);
                    starsFillView.setWidth((int) ((double) width / 5.0 * gradeDouble));
                    ratingView.setVisibility(View.VISIBLE);
                    ratingView.setText(String.format(Locale.getDefault(), "%1$.1f", gradeDouble));
                }
                advertiserView.setVisibility(summary != null ? View.VISIBLE : View.INVISIBLE);
                advertiserView.setText(summary);
                ctaButton.setVisibility(promoLabel != null ? View.VISIBLE : View.GONE);
                ctaButton.setText(promoLabel);
                iconView.setVisibility(View.VISIBLE);
                mediaContainer.setVisibility(View.GONE);
                mediaFrame.setVisibility(View.GONE);
            } else {
                starsGroup.setVisibility(View.GONE);
                // The advertiser and CTA row is dropped when showSponsor is set or both texts are
                // empty; in the medium layout the body then takes two lines.
                if (showSponsor || (TextUtils.isEmpty(summary) && TextUtils.isEmpty(promoLabel))) {
                    if (toggleGroup != null) {
                        toggleGroup.setVisibility(View.GONE);
                        bodyView.setLines(2);
                    }
                    advertiserView.setVisibility(View.INVISIBLE);
                    advertiserView.setText(null);
                    ctaButton.setVisibility(View.GONE);
                    ctaButton.setText(null);
                } else {
                    if (toggleGroup != null) {
                        toggleGroup.setVisibility(View.VISIBLE);
                        bodyView.setLines(1);
                    }
                    advertiserView.setVisibility(summary != null ? View.VISIBLE : View.INVISIBLE);
                    advertiserView.setText(summary);
                    ctaButton.setVisibility(promoLabel != null ? View.VISIBLE : View.GONE);
                    ctaButton.setText(promoLabel);
                }
                // Without a main image the icon is shown and the media hidden. When App.I() is
                // true, a debug message is logged instead and the icon, media and frame are all
                // shown.
                if (ad.getMainImage() == null) {
                    if (App.I()) {
                        AppManager.logDebug("MaxNativeAdImage is NULL", 0);
                        iconView.setVisibility(View.VISIBLE);
                        mediaContainer.setVisibility(View.VISIBLE);
                        mediaFrame.setVisibility(View.VISIBLE);
                    } else {
                        iconView.setVisibility(View.VISIBLE);
                        mediaContainer.setVisibility(View.GONE);
                        mediaFrame.setVisibility(View.GONE);
                    }
                } else {
                    iconView.setVisibility(View.GONE);
                    mediaContainer.setVisibility(View.VISIBLE);
                    mediaFrame.setVisibility(View.VISIBLE);
                    // aspect is clamped to 1..16/9 for the frame, while candidate keeps the raw
                    // ratio (16/9 when it is 0) for sizing the media inside it.
                    float aspect = ad.getMediaContentAspectRatio();
                    float candidate;
                    if (aspect == 0) {
                        aspect = 16.0f / 9.0f;
                        candidate = aspect;
                    } else if (aspect < 1.0f) {
                        candidate = aspect;
                        aspect = 1.0f;
                    } else if (aspect > 16.0f / 9.0f) {
                        candidate = aspect;
                        aspect = 16.0f / 9.0f;
                    } else {
                        candidate = aspect;
                    }
                    ViewGroup.LayoutParams lp = mediaFrame.getLayoutParams();
                    lp.width = (int) ((float) lp.height * aspect);
                    mediaFrame.setLayoutParams(lp);

                    // Ratios up to 16/9 give 16:9 media at the frame's height; wider ones size the
                    // media from the raw ratio and keep the 16:9 shape. Example with frame height
                    // 90: a raw ratio of 0.8 gives a 90 px frame and about 160x90 media, while 2.5
                    // gives a frame about 160 wide and 225x126 media.
                    ViewGroup.LayoutParams mediaLp = mediaContainer.getLayoutParams();
                    if (candidate <= 16.0f / 9.0f) {
                        mediaLp.height = lp.height;
                        mediaLp.width = (int) ((float) mediaLp.height * (16.0f / 9.0f));
                    } else {
                        mediaLp.width = (int) ((float) lp.height * candidate);
                        mediaLp.height = (int) ((float) mediaLp.width * (9.0f / 16.0f));
                    }
                    mediaContainer.setLayoutParams(mediaLp);
                }
            }
        }

        @Override
        public String getProviderName() {
            return "AppLovin";
        }

        @Override
        public boolean matches(Object handle) {
            return handle instanceof NativeAdPool.AppLovinAd;
        }

        @Override
        public void destroy() {
            unbind();
        }

        /**
         * Rendering uses the loader stored with the ad and must follow bind.
         */
        @Override
        public void attach() {
            if (nativeAd != null) {
                nativeAd.getAdLoader().render(adView, nativeAd.getMaxAd());
            }
        }

        /**
         * Unbinding first makes a rebind replace the previous ad.
         */
        @Override
        public void bind(Object handle) {
            unbind();
            nativeAd = (NativeAdPool.AppLovinAd) handle;
            bindAd(nativeAd.getMaxAd().getNativeAd());
        }

        @Override
        public void unbind() {
            if (nativeAd != null) {
                nativeAd = null;
            }
        }
    }

    /**
     * Shows myTarget native promo banners in a NativeAdContainer. bind lays out the views from the
     * banner, attach registers the container and clickable views with the ad and starts the
     * disclaimer rotation, and unbind stops both.
     */
    public class MyTargetHolder implements AdHolder {

        private NativeAdPool.MyTargetAd nativeAd;
        private final NativeAdContainer container;
        private final View adChoicesView;
        private final TextView advertisingView;
        private final FrameLayout mediaFrame;
        private final MediaAdView mediaView;
        private final IconAdView iconView;
        private final TextView ageRestrictionView;
        private final TextView titleView;
        private final TextView descriptionView;
        private final TextView disclaimerView;
        private final LinearLayout disclaimerGroup;
        private final LinearLayout starsGroup;
        private final TextView ratingView;
        private final TextView starsView;
        private final TextView starsFillView;
        private final TextView votesView;
        private final Button ctaButton;
        private final List clickableViews;
        private Runnable disclaimerTask;
        /**
         * A separate Handler runs only the disclaimer rotation, so unbind can cancel it without
         * touching the banner's own tasks.
         */
        private final Handler handler = new Handler();
        /**
         * Tells the SDK which view holds each asset. There is no promo-card list, and votesView
         * serves as both the domain or category view and the votes view.
         */
        private final NativeAdViewBinder viewBinder = new NativeAdViewBinder() {
            @Override
            public ViewGroup getRootAdView() {
                return container;
            }

            @Override
            public PromoCardRecyclerView getPromoCardRecyclerView() {
                return null;
            }

            @Override
            public IconAdView getIconView() {
                return iconView;
            }

            @Override
            public MediaAdView getMediaAdView() {
                return mediaView;
            }

            @Override
            public View getTitleView() {
                return titleView;
            }

            @Override
            public View getDescriptionView() {
                return descriptionView;
            }

            @Override
            public View getAdvertisingView() {
                return advertisingView;
            }

            @Override
            public View getAgeRestrictionView() {
                return ageRestrictionView;
            }

            @Override
            public View getCtaView() {
                return ctaButton;
            }

            @Override
            public View getAdChoicesView() {
                return adChoicesView;
            }

            @Override
            public View getDisclaimerView() {
                return disclaimerView;
            }

            @Override
            public View getDomainOrCategoryView() {
                return votesView;
            }

            @Override
            public View getVotesView() {
                return votesView;
            }

            @Override
            public View getStarsRatingView() {
                return ratingView;
            }
        };

        /**
         * Forwards taps on the ad-choices view to the SDK. It is ignored when no ad is bound, and
         * any exception is printed rather than thrown.
         */
        private final View.OnClickListener adChoicesListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nativeAd == null) {
                    return;
                }

                try {
                    nativeAd.getNativeAd().handleAdChoicesClick(context);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        /**
         * Same slot swap as the other holders. The clickable list leaves out the ad-choices view,
         * which has its own listener.
         */
        MyTargetHolder() {
            ViewGroup oldView = adContainer;
            ViewGroup.LayoutParams lp = adContainer.getLayoutParams();
            int index = contentContainer.indexOfChild(oldView);
            int layout = layoutType == 1
                    ? LayoutIds.mytarget_nativeplatform_small
                    : LayoutIds.mytarget_nativeplatform_medium;
            container = (NativeAdContainer) inflater.inflate(layout, contentContainer, false);
            adContainer = container;

            adChoicesView = adContainer.findViewById(ViewIds.ad_options_view);
            advertisingView = adContainer.findViewById(ViewIds.advertising_text_view);
            mediaFrame = adContainer.findViewById(ViewIds.media_content_container);
            mediaView = mediaFrame.findViewById(ViewIds.media_view);
            iconView = adContainer.findViewById(ViewIds.icon_image_view);
            ageRestrictionView = adContainer.findViewById(ViewIds.age_restrictions_text_view);
            titleView = adContainer.findViewById(ViewIds.title_text_view);
            descriptionView = adContainer.findViewById(ViewIds.body_text_view);
            disclaimerView = adContainer.findViewById(ViewIds.disclaimer_text_view);
            disclaimerGroup = layoutType == 1 ? null : adContainer.findViewById(ViewIds.toggle_group);
            starsGroup = adContainer.findViewById(ViewIds.stars_group);
            ratingView = adContainer.findViewById(ViewIds.stars_rating_view);
            starsView = adContainer.findViewById(ViewIds.stars_rating_stars_view);
            starsFillView = adContainer.findViewById(ViewIds.stars_rating_stars_fill_view);
            votesView = adContainer.findViewById(ViewIds.advertiser_text_view);
            ctaButton = adContainer.findViewById(ViewIds.call_to_action_button);

            // All views that should trigger the ad-click tracking
            clickableViews = Arrays.asList(advertisingView, mediaView, iconView, ageRestrictionView,
                    titleView, descriptionView, starsGroup, votesView, ctaButton, disclaimerView);

            adChoicesView.setOnClickListener(adChoicesListener);

            contentContainer.removeView(oldView);
            contentContainer.addView(adContainer, index, lp);
        }

        /**
         * Width over height of the banner's main image, or 0 when there is none; callers treat 0
         * as 16/9.
         */
        private float getMediaAspectRatio(NativePromoBanner banner) {
            s5 imageData = banner.getImage();
            if (imageData == null) {
                return 0;
            }
            return (float) imageData.getWidth() / (float) imageData.getHeight();
        }

        private void bindBanner(NativePromoBanner banner) {
            Disclaimer legal = banner.getDisclaimerInfo();
            String advertising = banner.getAdvertisingLabel();
            String ageRestrictions = banner.getAgeRestrictions();
            String title = banner.getTitle();
            String description = banner.getDescription();
            String legalText = legal != null ? legal.text : null;
            String cta = banner.getCtaText();
            String category = banner.getDomain();
            float rating = banner.getRating();
            int votes = banner.getVotes();

            // An id of 0 removes advertiser_text_view from this view, so later id lookups in this
            // tree no longer find it.
            votesView.setId(0);
            advertising = TextUtils.isEmpty(advertising) ? "Ad" : advertising;

            advertisingView.setVisibility(View.VISIBLE);
            advertisingView.setText(advertising);
            // The age label is hidden when the title already starts with it in brackets; for
            // example, ageRestrictions "18+" with the title "[18+] Game" hides it.
            ageRestrictionView.setVisibility(ageRestrictions != null && (title == null || !title.startsWith(String.format("[%1$s]", ageRestrictions))) ? View.VISIBLE : View.GONE);
            ageRestrictionView.setText(ageRestrictions);

            titleView.setVisibility(title != null ? View.VISIBLE : View.INVISIBLE);
            titleView.setText(title);
            descriptionView.setVisibility(description != null ? View.VISIBLE : View.INVISIBLE);
            descriptionView.setText(description);
            ctaButton.setVisibility(cta != null ? View.VISIBLE : View.GONE);
            ctaButton.setText(cta);
            disclaimerView.setText(legalText);
            disclaimerView.setVisibility(View.GONE);
            // Created here, but started by attach and stopped by unbind. Because it reposts
            // itself, only removeCallbacks ends it.
            if (legalText != null) {
                // Alternate the disclaimer and the description every 5 s
                disclaimerTask = new Runnable() {
                    @Override
                    public void run() {
                        if (disclaimerView.getVisibility() == View.GONE) {
                            disclaimerView.setVisibility(View.VISIBLE);
                            descriptionView.setVisibility(View.GONE);
                        } else {
                            disclaimerView.setVisibility(View.GONE);
                            descriptionView.setVisibility(View.VISIBLE);
                        }
                        handler.postDelayed(this, 5000);
                    }
                };
            } else {
                disclaimerTask = null;
            }

            // Store-navigation banners use the stars layout with the icon only. Other banners
            // follow the same domain, CTA and media rules as the AppLovin holder, with showStars
            // in place of showSponsor.
            if (banner.getNavigationType().equals("store")) {
                // Show stars/rating row
                starsGroup.setVisibility(View.VISIBLE);

                descriptionView.setLines(1);
                if (disclaimerGroup != null) {
                    disclaimerGroup.setVisibility(View.VISIBLE);
                }

                iconView.setVisibility(View.VISIBLE);
                mediaView.setVisibility(View.GONE);
                mediaFrame.setVisibility(View.GONE);

                if (rating > 0) {
                    starsView.setVisibility(View.VISIBLE);
                    int width = starsView.getMeasuredWidth();
                    if (width == 0) {
                        starsView.measure(0, 0);
                        width = starsView.getMeasuredWidth();
                    }
                    starsFillView.setVisibility(View.VISIBLE);
                    starsFillView.setWidth((int) ((double) width / 5.0 * rating));
                    ratingView.setVisibility(View.VISIBLE);
                    ratingView.setText(String.format(Locale.getDefault(), "%1$.1f", rating));
                } else {
                    ratingView.setVisibility(View.GONE);
                    starsView.setVisibility(View.GONE);
                    starsFillView.setVisibility(View.GONE);
                }

                // In the store layout votesView shows the vote count; in the other layout the same
                // view shows the domain.
                if (votes > 0) {
                    votesView.setVisibility(View.VISIBLE);
                    votesView.setText(String.valueOf(votes));
                } else {
                    votesView.setVisibility(View.GONE);
                    votesView.setText(null);
                }
            } else {
                // Hide stars/rating row
                starsGroup.setVisibility(View.GONE);
                if (showStars || (TextUtils.isEmpty(category) && TextUtils.isEmpty(cta))) {
                    // Plain-text layout
                    if (disclaimerGroup != null) {
                        disclaimerGroup.setVisibility(View.GONE);
                        descriptionView.setLines(2);
                    }

                    votesView.setVisibility(View.INVISIBLE);
                    votesView.setText(null);
                    ctaButton.setVisibility(View.GONE);
                    ctaButton.setText(null);
                } else {
                    // Category + CTA layout
                    if (disclaimerGroup != null) {
                        disclaimerGroup.setVisibility(View.VISIBLE);
                        descriptionView.setLines(1);
                    }
                    votesView.setVisibility(category != null ? View.VISIBLE : View.INVISIBLE);
                    votesView.setText(category);
                    ctaButton.setVisibility(cta == null ? View.GONE : View.VISIBLE);
                    ctaButton.setText(cta);

                }
                ImageData mainImage = banner.getImage();
                // A video banner, or one without a loaded bitmap, falls back to the icon. When
                // App.I() is true, a debug message is logged instead and the icon, media and frame
                // are all shown.
                if (banner.hasVideo() || mainImage == null || mainImage.getBitmap() == null) {
                    if (App.I()) {
                        AppManager.logDebug("ImageData is NULL or Video", 0);
                        iconView.setVisibility(View.VISIBLE);
                        mediaView.setVisibility(View.VISIBLE);
                        mediaFrame.setVisibility(View.VISIBLE);
                    } else {
                        iconView.setVisibility(View.VISIBLE);
                        mediaView.setVisibility(View.GONE);
                        mediaFrame.setVisibility(View.GONE);
                    }
                } else {
                    mediaFrame.setVisibility(View.VISIBLE);
                    mediaView.setVisibility(View.VISIBLE);
                    iconView.setVisibility(View.GONE);

                    // Clamp aspect ratio to the [1, 16/9] range
                    float aspect = getMediaAspectRatio(banner);
                    float candidate;
                    if (aspect == 0) {
                        aspect = 16.0f / 9.0f;
                        candidate = aspect;
                    } else if (aspect < 1.0f) {
                        candidate = aspect;
                        aspect = 1.0f;
                    } else if (aspect > 16.0f / 9.0f) {
                        candidate = aspect;
                        aspect = 16.0f / 9.0f;
                    } else {
                        candidate = aspect;
                    }

                    // Example with frame height 90: a 300x500 image (ratio 0.6) gives a 90 px
                    // frame and about 160x90 media, while a 1000x400 image (ratio 2.5) gives a
                    // frame about 160 wide and 225x126 media.
                    ViewGroup.LayoutParams frameLp = mediaFrame.getLayoutParams();
                    frameLp.width = (int) ((float) frameLp.height * aspect);
                    mediaFrame.setLayoutParams(frameLp);

                    ViewGroup.LayoutParams mediaLp = mediaView.getLayoutParams();
                    if (candidate <= 16.0f / 9.0f) {
                        mediaLp.height = frameLp.height;
                        mediaLp.width = (int) ((float) mediaLp.height * (16.0f / 9.0f));
                    } else {
                        mediaLp.width = (int) ((float) frameLp.height * candidate);
                        mediaLp.height = (int) ((float) mediaLp.width * (9.0f / 16.0f));
                    }
                    mediaView.setLayoutParams(mediaLp);
                }
            }
        }

        @Override
        public String getProviderName() {
            return "MyTarget";
        }

        @Override
        public boolean matches(Object handle) {
            return handle instanceof NativeAdPool.MyTargetAd;
        }

        @Override
        public void destroy() {
            unbind();
        }

        /**
         * Registration needs a bound ad; the first disclaimer switch comes 5 s after attaching.
         */
        @Override
        public void attach() {
            if (nativeAd != null) {
                nativeAd.getNativeAd().registerView(viewBinder, clickableViews);
                if (disclaimerTask != null) {
                    handler.postDelayed(disclaimerTask, 5000);
                }
            }
        }

        @Override
        public void bind(Object handle) {
            unbind();
            nativeAd = (NativeAdPool.MyTargetAd) handle;
            bindBanner(nativeAd.getBanner());
        }

        /**
         * Cancels the rotation and unregisters the views before dropping the ad, so a rebind
         * starts with no leftover registration or pending task.
         */
        @Override
        public void unbind() {
            if (nativeAd != null) {
                if (disclaimerTask != null) {
                    handler.removeCallbacks(disclaimerTask);
                }
                nativeAd.getNativeAd().unregisterView();
                nativeAd = null;
            }
        }
    }
}
