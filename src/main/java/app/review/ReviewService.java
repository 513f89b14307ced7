/*
 * Binds to the Play Store's review service and, for each request, returns the task of a fresh
 * completion source that both the connector and the callback receive.
 */
package app.review;

import android.content.Context;
import android.content.Intent;

import app.internal.ServiceConnector;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Asks the Play Store's in-app review service for the information of one review flow.
 */
final class ReviewService {
    final ServiceConnector connector;
    private final String packageName;

    ReviewService(Context context) {
        packageName = context.getPackageName();
        // The intent is pinned to the com.android.vending package, so only the Play Store app can
        // answer the bind.
        connector = new ServiceConnector(context,
                new Intent("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE").setPackage("com.android.vending"));
    }

    Task requestReviewInfo() {
        TaskCompletionSource source = new TaskCompletionSource();
        connector.bind(source, new RequestInstallCallback(this, source, packageName));
        return source.getTask();
    }
}
