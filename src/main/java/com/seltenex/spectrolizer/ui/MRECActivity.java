/*
 * Shows a medium-rectangle ad full screen over a gradient panel, with a close button that stays
 * disabled during a countdown. onCreate applies the theme styles and reads the ad session from the
 * app store's mrecAd slot. It finishes at once if there is no session or view; otherwise it sets
 * the window edge-to-edge, inflates the layout and moves the ad view into the ad frame, and the
 * insets listener then pads the root and the panel. onStart computes the remaining close delay and
 * runs refreshTask on a Handler, which scales the panel and later re-enables the button; onStop
 * cancels it. Closing by the button, or by back once the button is enabled, destroys the session
 * and clears the store slot before finishing.
 */
package com.seltenex.spectrolizer.ui;

import androidx.core.graphics.Insets;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import ads.AdSession;

import app.res.LayoutIds;
import app.res.StyleIds;
import app.res.ViewIds;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.window.OnBackInvokedCallback;

import androidx.appcompat.app.AppCompatActivity;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.AppSettings;
import com.seltenex.spectrolizer.MediaHelper;

import compat.CutoutCompat;

@SuppressLint("SyntheticAccessor, UnknownNullness")
public class MRECActivity extends AppCompatActivity {
    /**
     * Frame that holds the ad view; scaleAdView uses its measured size as the child size.
     */
    private FrameLayout adContainer;
    /**
     * Root view, padded by the insets that the settings keep free.
     */
    private FrameLayout outerLayout;
    /**
     * Panel whose background must be a GradientDrawable; applyGradient recolours it and the insets
     * listener pads it by the remaining insets.
     */
    private FrameLayout gradientLayout;
    /**
     * Frame that scaleAdView scales as a whole, together with the ad inside it.
     */
    private RelativeLayout scaledLayout;
    private View adView;
    private ImageButton closeButton;
    /**
     * Non-null only while a countdown runs; resetCountdown sets it back to null, so onStop then
     * skips cancelling.
     */
    private Handler handler;
    /**
     * Milliseconds until the close button is enabled; refreshTask sets it to 0 once it has
     * scheduled its second run.
     */
    private long delayMs;

    private OnBackInvokedCallback backCallback;
    /**
     * Session read from the app store in onCreate and set to null in onDestroy.
     */
    private AdSession adSession;

    // Pads the root by the regions kept free by the user's settings and the panel by the remaining system insets
    private final OnApplyWindowInsetsListener insetsListener = new OnApplyWindowInsetsListener() {
        @Override
        public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
            AppSettings prefs = AppManager.INSTANCE.getPreferences();
            Insets cutout;

            // Setting values: 0 keeps no cutout region, 1 only the left and right sides, 2 only
            // the top and bottom, and any other value all four sides.
            switch (prefs.getLeaveCutoutsRegion()) {
                case 1:
                    Insets inset = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                    cutout = Insets.of(inset.left, 0, inset.right, 0);
                    break;
                case 0:
                    cutout = Insets.of(0, 0, 0, 0);
                    break;
                case 2:
                    Insets insetRaw = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                    cutout = Insets.of(0, insetRaw.top, 0, insetRaw.bottom);
                    break;
                default:
                    cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                    break;
            }

            Insets navBar;
            // Same mapping as for the cutout, applied to the navigation bar insets.
            switch (prefs.getLeaveNavBarRegion()) {
                case 1:
                    Insets inset = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                    navBar = Insets.of(inset.left, 0, inset.right, 0);
                    break;
                case 0:
                    navBar = Insets.of(0, 0, 0, 0);
                    break;
                case 2:
                    Insets insetRaw = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                    navBar = Insets.of(0, insetRaw.top, 0, insetRaw.bottom);
                    break;
                default:
                    navBar = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                    break;
            }

            Insets unsafeInsets = Insets.add(cutout, navBar);
            Insets safeInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Example: with cutout setting 0, navigation bar setting 3, and system bar insets of
            // 63 at the top and 48 at the bottom, unsafeInsets is (0, 0, 0, 48) and gradientInsets
            // is (0, 63, 0, 0). The root then stops 48 above the bottom edge, and the panel
            // content starts 63 below the panel's top.
            Insets gradientInsets = Insets.subtract(safeInsets, unsafeInsets);

            outerLayout.setPadding(unsafeInsets.left, unsafeInsets.top, unsafeInsets.right, unsafeInsets.bottom);
            gradientLayout.setPadding(gradientInsets.left, gradientInsets.top, gradientInsets.right, gradientInsets.bottom);
            // Returning CONSUMED keeps the child views from receiving the insets again, so the
            // padding is applied only here.
            return WindowInsetsCompat.CONSUMED;
        }
    };

    /**
     * Enables the close button and restores full opacity; refreshTask's second run and onStop both
     * end here.
     */
    private void resetCountdown() {
        closeButton.setEnabled(true);
        closeButton.setAlpha(1f);
        handler = null;
    }

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // The first run after startCountdown sees delayMs above 0, so it scales and schedules
            // itself once more. That second run sees delayMs of 0 and ends the countdown. Example:
            // a 3000 ms delay scales now and enables the button 3000 ms later.
            if (delayMs <= 0 || handler == null) {
                resetCountdown();
                return;
            }

            // Scaling waits for the views to be laid out, so the ad frame has been measured.
            scaledLayout.post(new Runnable() {
                @Override
                public void run() {
                    scaleAdView();
                }
            });
            handler.postDelayed(refreshTask, delayMs);
            // Zeroing after posting makes the rescheduled run the last one.
            delayMs = 0;
        }
    };

    // Keeps the close button disabled until the delay has passed
    private void startCountdown(long delayMs) {
        // The no-argument Handler binds to the calling thread's looper, here the main thread,
        // because onStart calls this method.
        this.handler = new Handler();
        this.delayMs = delayMs;

        closeButton.setEnabled(false);
        closeButton.setAlpha(0.25F);

        // post runs the first step on a later pass of the message loop instead of inline.
        handler.post(refreshTask);
    }

    private void applyGradient() {
        // The panel background is cast to GradientDrawable and given three stops: accent, black,
        // accent.
        int accentColor = MediaHelper.getSecondaryThemeColor(this);
        ((GradientDrawable) gradientLayout.getBackground()).setColors(new int[]{
                accentColor,
                0xFF000000,
                accentColor
        });
    }

    private void setupWindow() {
        final Window window = getWindow();
        int sdkInt = Build.VERSION.SDK_INT;

        // Cutout mode is set only where the API supports it; the changed layout params take effect
        // only after setAttributes writes them back.
        if (sdkInt >= 28) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            CutoutCompat.setLayoutInDisplayCutoutMode(layoutParams, sdkInt >= 30 ? 3 : 1);
            window.setAttributes(layoutParams);
        }

        window.addFlags(0x80000000); // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS

        if (sdkInt < 35) {
            window.setStatusBarColor(0x01000000);
            window.setNavigationBarColor(0x01000000);
        }

        // Content is drawn behind the system bars and the insets are left to the listener;
        // requestApplyInsets makes the listener run for the current window state.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        ViewCompat.requestApplyInsets(window.getDecorView());

        // Turning contrast enforcement off keeps the system from adding its own scrim behind the
        // bars.
        if (sdkInt >= 29) {
            window.setNavigationBarContrastEnforced(false);
            window.setStatusBarContrastEnforced(false);
        }
    }

    private void registerBackCallback() {
        // OnBackInvokedDispatcher exists only from API 33; earlier versions reach closeIfEnabled
        // through onBackPressed. The callback is created once and registered again on each onStart
        // with priority 0.
        if (Build.VERSION.SDK_INT >= 33) {
            if (backCallback == null) {
                backCallback = new OnBackInvokedCallback() {
                    @Override
                    public void onBackInvoked() {
                        closeIfEnabled();
                    }
                };
            }
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0, backCallback);
        }
    }

    // Scales the panel so that the ad fills its shorter side
    private void scaleAdView() {
        if (!AppManager.INSTANCE.getAppStore().isMrecScalingEnabled()) {
            return;
        }

        // The local adContainer is scaledLayout, the view that gets scaled, while child is the
        // field adContainer that holds the ad.
        View adContainer = this.scaledLayout;
        int parentWidth = adContainer.getMeasuredWidth();
        int parentHeight = adContainer.getMeasuredHeight();

        View child = this.adContainer;
        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();

        // Returns while the ad frame is still unmeasured, which also avoids dividing by zero.
        if (childHeight <= 0 || childWidth <= 0) {
            return;
        }

        // Landscape fits the child's height to the parent, portrait its width. Example: a parent
        // of 1080 by 1920 with a child of 300 by 250 gives 1080 / 300 = 3.6, and a parent of 1920
        // by 1080 gives 1080 / 250 = 4.32.
        float scale = (parentWidth > parentHeight) ?
                (float) parentHeight / childHeight :
                (float) parentWidth / childWidth;

        // An unmeasured parent gives 0, and this check keeps the frame from being scaled down to
        // nothing.
        if (scale > 0.0f) {
            adContainer.setScaleX(scale);
            adContainer.setScaleY(scale);
        }
    }

    /**
     * Called before super.onCreate, so the chosen accent and primary styles are in the theme
     * before any view is inflated. Values outside 1 to 12 fall back to style 0.
     */
    protected void applyThemeStyles() {
        AppSettings prefs = AppManager.INSTANCE.getPreferences();
        Resources.Theme theme = getTheme();

        switch (prefs.getAccentColor()) {
            case 1:
                theme.applyStyle(StyleIds.AccentColor1, true);
                break;
            case 2:
                theme.applyStyle(StyleIds.AccentColor2, true);
                break;
            case 3:
                theme.applyStyle(StyleIds.AccentColor3, true);
                break;
            case 4:
                theme.applyStyle(StyleIds.AccentColor4, true);
                break;
            case 5:
                theme.applyStyle(StyleIds.AccentColor5, true);
                break;
            case 6:
                theme.applyStyle(StyleIds.AccentColor6, true);
                break;
            case 7:
                theme.applyStyle(StyleIds.AccentColor7, true);
                break;
            case 8:
                theme.applyStyle(StyleIds.AccentColor8, true);
                break;
            case 9:
                theme.applyStyle(StyleIds.AccentColor9, true);
                break;
            case 10:
                theme.applyStyle(StyleIds.AccentColor10, true);
                break;
            case 11:
                theme.applyStyle(StyleIds.AccentColor11, true);
                break;
            case 12:
                theme.applyStyle(StyleIds.AccentColor12, true);
                break;
            default:
                theme.applyStyle(StyleIds.AccentColor0, true);
                break;
        }

        switch (prefs.getPrimaryColor()) {
            case 1:
                theme.applyStyle(StyleIds.PrimaryColor1, true);
                break;
            case 2:
                theme.applyStyle(StyleIds.PrimaryColor2, true);
                break;
            case 3:
                theme.applyStyle(StyleIds.PrimaryColor3, true);
                break;
            case 4:
                theme.applyStyle(StyleIds.PrimaryColor4, true);
                break;
            case 5:
                theme.applyStyle(StyleIds.PrimaryColor5, true);
                break;
            case 6:
                theme.applyStyle(StyleIds.PrimaryColor6, true);
                break;
            case 7:
                theme.applyStyle(StyleIds.PrimaryColor7, true);
                break;
            case 8:
                theme.applyStyle(StyleIds.PrimaryColor8, true);
                break;
            case 9:
                theme.applyStyle(StyleIds.PrimaryColor9, true);
                break;
            case 10:
                theme.applyStyle(StyleIds.PrimaryColor10, true);
                break;
            case 11:
                theme.applyStyle(StyleIds.PrimaryColor11, true);
                break;
            case 12:
                theme.applyStyle(StyleIds.PrimaryColor12, true);
                break;
            default:
                theme.applyStyle(StyleIds.PrimaryColor0, true);
                break;
        }

        // On API 29 and later the theme is rebased onto the styles applied above.
        if (Build.VERSION.SDK_INT >= 29) {
            theme.rebase();
        }
    }

    public void closeAd() {
        releaseAd();
        finish();
    }

    protected void releaseAd() {
        // Destroys the session and clears the store's mrecAd, so a later MRECActivity started
        // without a new ad finishes at once in onCreate.
        if (adSession != null) {
            adSession.destroy();
            AppManager.INSTANCE.getAppStore().mrecAd = null;
        }
    }

    public void closeIfEnabled() {
        // Back presses are ignored while the countdown keeps the button disabled.
        if (closeButton.isEnabled()) {
            closeAd();
        }
    }

    @Override
    public void onBackPressed() {
        closeIfEnabled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        applyThemeStyles();
        super.onCreate(savedInstanceState);

        // The ad session comes through the app store, not the intent; a missing session or view
        // ends the activity before setupWindow or setContentView runs.
        adSession = AppManager.INSTANCE.getAppStore().mrecAd;
        if (adSession == null) {
            finish();
            return;
        }

        adView = adSession.getView();
        if (adView == null) {
            finish();
            return;
        }

        // Window setup comes before setContentView; the insets listener, set later on the decor
        // view, pads the inflated views.
        setupWindow();

        setContentView(LayoutIds.activity_mrec);

        outerLayout = findViewById(ViewIds.mrec_root);
        gradientLayout = outerLayout.findViewById(ViewIds.mrec_panel);
        scaledLayout = gradientLayout.findViewById(ViewIds.mrec_scale_frame);
        adContainer = gradientLayout.findViewById(ViewIds.mrec_ad_frame);
        closeButton = gradientLayout.findViewById(ViewIds.mrec_close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });

        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), insetsListener);
        applyGradient();

        // A view can have only one parent, so the ad view is detached from any earlier container;
        // addView would throw otherwise.
        ViewParent parent = adView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(adView);
        }
        adContainer.addView(adView);
    }

    @Override
    public void onDestroy() {
        // Removing the ad view lets it be attached elsewhere. Only closeAd destroys the session,
        // so the store still holds it if the activity ends another way.
        super.onDestroy();
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        adSession = null;
    }

    @Override
    public void onStart() {
        registerBackCallback();
        super.onStart();

        if (adSession != null) {
            adSession.onShow();
            // The data cache gives the delay in seconds, converted here to milliseconds. When
            // getShowTime is above 0, the time since then is subtracted. Example: a 5 s delay with
            // 2000 ms elapsed leaves 3000 ms.
            long initialDelay = AppManager.INSTANCE.getDataCache().getMrecCloseDelay() * 1000L;

            if (adSession.getShowTime() > 0L) {
                initialDelay -= System.currentTimeMillis() - adSession.getShowTime();
            }

            // An elapsed delay still starts a 1 ms countdown, so refreshTask's scaling step runs
            // before the button is enabled.
            if (initialDelay > 0L) {
                startCountdown(initialDelay);
            } else {
                startCountdown(1L);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling and resetting enables the button; the next onStart starts a new countdown
        // from the remaining time.
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
            resetCountdown();
        }
    }
}
