/*
 * Runs an in-app review flow on top of AppStore. Its purchase, subscription, ad and licence
 * queries report false, zero or an empty string, and its setup and purchase calls do nothing.
 * Eligibility is recomputed whenever action listeners are notified. If a review is then due, a
 * purchase update schedules a ReviewRequest on the handler, which fetches ReviewInfo after the
 * delay. showInterstitial later launches the flow with that info, and a successful flow stores the
 * completion time that gates the next one.
 */
package com.seltenex.spectrolizer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import app.review.ReviewInfo;
import app.review.ReviewManager;
import app.review.ReviewManagerFactory;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.TimeUnit;

public class ReviewPrompt extends AppStore {

    /**
     * Made with the no-argument constructor, so it posts to the Looper of the thread that
     * constructs this object; scheduled review fetches run on that thread.
     */
    private final Handler handler2 = new Handler();
    /**
     * Created lazily by getOrCreateRequest and kept for the life of this object, so its state
     * carries across schedules. It stays null until a due purchase update with a positive delay,
     * so showInterstitial does nothing before that.
     */
    private ReviewRequest reviewRequest;
    /**
     * Written only by updateEligibility; false until listeners are first notified.
     */
    private boolean eligible = false;

    protected ReviewPrompt(Context context) {
        super(context);
    }

    private ReviewRequest getOrCreateRequest() {
        if (reviewRequest == null) {
            reviewRequest = new ReviewRequest();
        }
        return reviewRequest;
    }

    /**
     * True when eligible and at least getReviewFlowRepetition() whole days have passed since the
     * stored completion time. With nothing stored, the default 0 makes the gap the whole time
     * since the epoch, so the first review is due as soon as the app is eligible. Example: a
     * repetition of 30 with a completion 29.9 days ago truncates to 29 days and gives false.
     */
    private boolean isReviewDue() {
        //noinspection ConstantConditions
        return eligible && (TimeUnit.MILLISECONDS.toDays((System.currentTimeMillis() -getLastReviewTime())) >= getReviewFlowRepetition());
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    private long getLastReviewTime() {
        return mainPrefs.getLong("LastReviewFlowCompleteTime",0);
    }

    /**
     * Eligibility needs the fixed installer package name, at least 24 hours since the settings'
     * last rate processing, and shouldShowRatePrompt(true). When not activated, it also needs the
     * rate dialog to be disabled in settings. When activated, the stored processed app version
     * must be at least the current versionCode, so stored 41 against current 42 gives false.
     */
    private void updateEligibility() {
        AppSettings settings = AppManager.INSTANCE.getPreferences();
        long time = System.currentTimeMillis();
        // check eligibility
        boolean isPurchased = false;
        boolean offered = "com.android.vending".equals(getInstallerPackage()) && (TimeUnit.MILLISECONDS.toHours(time-settings.getRateProcessedLastTime())>=24) && shouldShowRatePrompt(true);
        if (!isActivated()) {
            isPurchased = offered &&  settings.isRateDialogDisabled();
        }else {
            long prevVersion = settings.getRateProcessedAppVersion();
            long curVersion = this.getPackageInfo().versionCode;
            isPurchased = offered && (prevVersion>=curVersion);

        }


        eligible = isPurchased;
    }

    @Override
    public boolean isSessionStarted() {
        return false;
    }

    @Override
    public void onAppResumed() {

    }

    /**
     * Written under the same key that getLastReviewTime reads, which is what isReviewDue measures
     * from.
     */
    public void setLastReviewTime(long systemTime) {
        mainPrefsEditor.putLong("LastReviewFlowCompleteTime", systemTime ).apply();
    }

    @Override
    public boolean isSubscribed() {
        return false;
    }

    @Override
    public void onPurchaseUpdated() {
        // Only a positive delay schedules anything; a new schedule replaces a pending one, because
        // scheduleReview removes it first.
        if (isReviewDue()) {
            long delay = getReviewFlowDelay();
            if (delay > 0) {
                getOrCreateRequest().scheduleReview(delay);
            }
        }
    }

    @Override
    public boolean isPurchaseValid() {
        return false;
    }

    @Override
    public boolean hasAdFree() {
        return false;
    }

    /**
     * Eligibility is recomputed on every notification, after the superclass call.
     */
    @Override
    protected void notifyActionListener() {
        super.notifyActionListener();
        updateEligibility();
    }

    @Override
    public boolean isTrialActive() {
        return false;
    }

    @Override
    public boolean hasEvaluation() {
        return false;
    }

    @Override
    public long getEvaluationTime() {
        return 0;
    }

    @Override
    public int getEdition() {
        return 0;
    }

    @Override
    public void clearFullscreenSkip() {
        super.clearFullscreenSkip();
    }

    @Override
    public String getPriceText(Context context) {
        return context.getString(2131951652);
    }

    /**
     * Does something only once a request exists. launchReviewNow cancels any pending fetch, and
     * launchReview does nothing until a fetch has stored ReviewInfo.
     */
    @Override
    public void showInterstitial(Activity activity) {
        ReviewRequest reviewRequest = this.reviewRequest;
        if (reviewRequest != null)
        reviewRequest.launchReviewNow(activity);

    }

    @Override
    public void noOpHook() {
        super.noOpHook();
    }


    // No billing library ships: there is nothing to set up, buy or restore, and nothing is paid.
    @Override
    public void finishSetup() {
    }

    @Override
    public void launchPurchase(Activity activity) {
    }

    @Override
    public void queryPurchases() {
    }

    @Override
    public String getPurchaseSummary(Context context) {
        return "";
    }

    @Override
    public boolean isRestartPending() {
        return false;
    }

    @Override
    public boolean isDisabledReward() {
        return false;
    }

    @Override
    public boolean isDisabledAd() {
        return false;
    }

    @Override
    public long getLicenseTime() {
        return 0;
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    /**
     * Static accessor the inner ReviewRequest uses to reach the handler.
     */
    static Handler getHandler(ReviewPrompt storeManager2) {
        return storeManager2.handler2;
    }

    /**
     * Runnable posted to the handler; run() fetches ReviewInfo. state is 0 when idle or after a
     * failed fetch, 1 while a fetch is in flight, 2 when info is ready, and 3 once a flow has
     * completed.
     */
    protected class ReviewRequest implements Runnable {
        /**
         * These static setters let the anonymous completion listeners write this request's fields.
         */
        static void setReviewInfo(ReviewRequest reviewRequest, ReviewInfo reviewInfo) {
            reviewRequest.reviewInfo = reviewInfo;
        }

        private ReviewManager reviewManager;
        private ReviewInfo reviewInfo;


        private int state = 0;

        static void setReviewManager(ReviewRequest reviewRequest, ReviewManager manager) {
            reviewRequest.reviewManager = manager;
        }

        static void setState(ReviewRequest reviewRequest, int state) {
            reviewRequest.state = state;
        }

        /**
         * Needs ReviewInfo from a successful requestReview. When the flow succeeds, the info and
         * manager are dropped, state becomes 3 and the completion time is saved, so requestReview
         * on this request returns early from then on. A failed flow leaves state at 2 with the
         * info kept.
         */
        protected void launchReview(Activity activity) {
            if (reviewInfo == null) {
                return;
            }
            reviewManager.launchReviewFlow(activity, reviewInfo).addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    if (task.isSuccessful()) {
                        setState(ReviewRequest.this,3);
                        setReviewInfo(ReviewRequest.this,null );
                        setReviewManager(ReviewRequest.this, null);
                        setLastReviewTime(System.currentTimeMillis());
                    }
                }
            });
        }


        /**
         * Returns early unless state is 0, so a fetch in flight, ready info or a finished flow all
         * block a new fetch. A failed fetch resets state to 0, so the next run retries. The
         * manager is created from App.getAppContext() on first use and reused after that.
         */
        protected void requestReview() {
            if (state > 0) return;
            if (null == reviewManager) {
                reviewManager = ReviewManagerFactory.create(App.getAppContext());
            }
            state = 1;

            reviewManager.requestReviewInfo().addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    if (task.isSuccessful()) {
                        setState(ReviewRequest.this,2);
                        setReviewInfo(ReviewRequest.this,(ReviewInfo)task.getResult() );
                    }else {
                        setState(ReviewRequest.this, 0);

                    }
                }
            });
        }

        /**
         * delay is in minutes, so 5 becomes 5*60*1000 = 300000 ms. Removing first keeps at most
         * one pending run of this request.
         */
        public void scheduleReview(long delay) {
            getHandler(ReviewPrompt.this).removeCallbacks(this);
            getHandler(ReviewPrompt.this).postDelayed(this, delay*60*1000);
        }

        public void launchReviewNow(Activity activity) {
            getHandler(ReviewPrompt.this).removeCallbacks(this);
            launchReview(activity);
        }

        @Override
        public void run() {
            requestReview();
        }
    }

}
