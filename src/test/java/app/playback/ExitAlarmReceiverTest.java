/*
 * Exercises the exit timer under Robolectric: an ExitAlarmReceiver built with the application and
 * an exit callback schedules an alarm and counts its exits in the shared exits field, the app-wide
 * shutdown path ends the process when its alarm fires, and screen broadcasts reach the callback.
 * Each test sends the PendingIntent or broadcast by hand and then idles the main looper, so
 * delivery queued there has run before the count or the kill is checked.
 */
package app.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.seltenex.spectrolizer.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ExitAlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Incremented by the listener lambdas; JUnit builds a new test instance for each test, so
     * every test starts at zero.
     */
    private int exits;

    @Test
    public void theScheduledAlarmReachesTheListener() throws Exception {
        final ExitAlarmReceiver receiver = new ExitAlarmReceiver(app, () -> exits++);
        receiver.scheduleExit(60);
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm must be allowed to fire while the device idles, otherwise Doze could hold the
        // exit back.
        assertEquals(true, alarm.isAllowWhileIdle());
        // Sends the alarm's PendingIntent directly instead of advancing the clock to its trigger
        // time.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, exits);

        receiver.cancelAlarm();
        // After cancelAlarm the shadow holds no alarm at all, so cancelling removed the very alarm
        // scheduleExit set.
        assertEquals(null, alarms.getNextScheduledAlarm());
        receiver.unregister();
    }

    @Test
    public void theAppEndsWhenItsExitTimerFiresWhileNothingPlays() throws Exception {
        // Sets a default of 1 for TerminateTimeout before the shutdown runs.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("TerminateTimeout", 1));
        // What the player screen's detach does once it has closed.
        AppManager.INSTANCE.shutDown(false);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // getNextScheduledAlarm must be non-null here, which shows that shutDown(false) scheduled
        // the exit alarm.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // ShadowProcess records the kill of the own process instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aScreenOffRightAfterADreamStartsCountsOnce() {
        final ExitAlarmReceiver receiver = new ExitAlarmReceiver(app, () -> exits++);
        // Both broadcasts are queued before the looper is idled, so they arrive back to back, as
        // when the screen turns off just after a dream begins.
        app.sendBroadcast(new Intent(Intent.ACTION_DREAMING_STARTED));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, exits);
        receiver.unregister();
    }
}
