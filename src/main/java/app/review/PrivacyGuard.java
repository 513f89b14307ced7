package app.review;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Completes the review-flow task when the Play Core dialog activity reports back.
 */
final class PrivacyGuard extends ResultReceiver {
    private final TaskCompletionSource source;

    PrivacyGuard(ReviewManagerImpl manager, Handler handler, TaskCompletionSource source) {
        super(handler);
        this.source = source;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // The task completes with null whatever the result code, so a canceled dialog still
        // succeeds. trySetResult ignores any later report.
        source.trySetResult(null);
    }
}
