/*
 * Sends info requests on to the backing service and runs the review flow through a wrapper
 * activity that is started from the caller's activity.
 */
package app.review;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

/** Implementation of the {@link ReviewManager}. */
public final class ReviewManagerImpl implements ReviewManager {
    private final ReviewService service;
    /**
     * Bound to the main looper and handed to the result receiver of every launch.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * @param service backing service for this manager.
     */
    ReviewManagerImpl(ReviewService service) {
        this.service = service;
    }

    @Override
    public final Task requestReviewInfo() {
        return service.requestReviewInfo();
    }

    @Override
    public final Task launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        // A no-op review info skips the activity entirely and returns a task already completed
        // with null.
        if (reviewInfo.isNoOp()) {
            return Tasks.forResult(null);
        }
        Intent intent = new Intent(activity, PlayCoreDialogWrapperActivity.class);
        intent.putExtra("confirmation_intent", reviewInfo.getPendingIntent());
        intent.putExtra("window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility());
        TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
        // The returned task belongs to this source; nothing in this method completes it, so it
        // finishes only through the object stored under result_receiver.
        intent.putExtra("result_receiver", new PrivacyGuard(this, handler, taskCompletionSource));
        activity.startActivity(intent);
        return taskCompletionSource.getTask();
    }
}
