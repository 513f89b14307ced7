/*
 * Tests the in-app review client built by ReviewManagerFactory: without a Play Store the info
 * request completes unsuccessfully, and launching the flow either yields a task that is already
 * successful or starts the Play Core dialog activity, whose result receiver completes the task.
 * Both tests idle the main looper before checking a task, so any completion posted there has run.
 */
package app.review;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.ResultReceiver;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReviewClientTest {
    @Test
    public void aReviewRequestFailsWithoutThePlayStore() {
        Task task = ReviewManagerFactory.create(RuntimeEnvironment.getApplication()).requestReviewInfo();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isComplete());
        assertFalse(task.isSuccessful());
    }

    @Test
    public void theReviewFlowRunsInPlayCoresDialogAndEndsWithItsResult() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PendingIntent confirmation = PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        ReviewManager manager = ReviewManagerFactory.create(activity);

        // With true as the second ReviewInfoImpl argument, the returned task is already
        // successful.
        assertTrue(manager.launchReviewFlow(activity, new ReviewInfoImpl(confirmation, true)).isSuccessful());

        Task task = manager.launchReviewFlow(activity, new ReviewInfoImpl(confirmation, false));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayCoreDialogWrapperActivity.class.getName(), started.getComponent().getClassName());
        // The dialog activity receives the confirmation PendingIntent and a ResultReceiver through
        // these extras.
        assertEquals(confirmation, started.getParcelableExtra("confirmation_intent"));
        // The task stays open until the dialog reports back through the receiver.
        assertFalse(task.isComplete());
        ((ResultReceiver) started.getParcelableExtra("result_receiver")).send(0, null);
        // After result code 0 is sent through the receiver and the looper drained, the task has
        // completed successfully.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isSuccessful());
    }
}
