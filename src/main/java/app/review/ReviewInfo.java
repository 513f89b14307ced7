package app.review;

import android.app.PendingIntent;

/**
 * What the review service hands back for one review flow: the intent that shows it, or a no-op.
 */
public abstract class ReviewInfo {
    abstract PendingIntent getPendingIntent();

    /**
     * When this returns true, the flow has nothing to show.
     */
    abstract boolean isNoOp();
}
