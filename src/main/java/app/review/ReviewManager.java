package app.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

/** Defines the interface for in-app review APIs to launch a review flow. */
public interface ReviewManager {
    /** Asynchronously requests the {@link ReviewInfo} instance needed to launch the review flow. */
    Task requestReviewInfo();

    /**
     * Asynchronously launches an in-app review flow, using the given {@link ReviewInfo} instance
     * requested earlier via {@link #requestReviewInfo()}.
     */
    Task launchReviewFlow(Activity activity, ReviewInfo reviewInfo);
}
