/*
 * Base reply handler that carries the service, a logger and the completion source of one pending
 * request.
 */
package app.review;

import android.os.Bundle;

import app.internal.Logger;
import app.internal.ServiceCallback;
import app.internal.ServiceConnector;

import com.google.android.gms.tasks.TaskCompletionSource;

abstract class ReviewCallback extends ServiceCallback {
    final TaskCompletionSource completionSource;
    final Logger logger;
    final ReviewService service;

    ReviewCallback(ReviewService service, Logger logger, TaskCompletionSource completionSource) {
        this.service = service;
        this.logger = logger;
        this.completionSource = completionSource;
    }

    @Override
    public void onGetLaunchReviewFlowInfo(Bundle bundle) {
        // The connector may be null, in which case nothing is released; subclasses call this
        // before they complete the source.
        ServiceConnector connector = this.service.connector;
        if (connector != null) {
            connector.releaseTask(this.completionSource);
        }
        this.logger.log("onGetLaunchReviewFlowInfo");
    }
}
