/*
 * Turns a service reply bundle into the result of a pending review-info request.
 */
package app.review;

import android.app.PendingIntent;
import android.os.Bundle;

import app.internal.Logger;

import com.google.android.gms.tasks.TaskCompletionSource;

final class RequestInstallCallback extends ReviewCallback {

    RequestInstallCallback(ReviewService service, TaskCompletionSource completionSource, String str) {
        super(service, new Logger("OnRequestInstallCallback"), completionSource);
    }

    @Override
    public final void onGetLaunchReviewFlowInfo(Bundle bundle) {
        // Super runs first, so the task is released from the connector and logged before the
        // result is set.
        super.onGetLaunchReviewFlowInfo(bundle);
        PendingIntent pendingIntent = (PendingIntent) bundle.get("confirmation_intent");
        boolean noOp = bundle.getBoolean("is_review_no_op");
        ReviewInfoImpl reviewInfo = new ReviewInfoImpl(pendingIntent, noOp);
        // trySetResult leaves an already completed task unchanged; a bundle without
        // confirmation_intent makes the constructor above throw before this line.
        this.completionSource.trySetResult(reviewInfo);
    }
}
