/*
 * Turns three broadcasts into one exit callback: an app-private alarm action set by scheduleExit,
 * the screen turning off, and the device starting a dream. The constructor registers the receiver
 * for all three actions and builds the PendingIntent the alarm fires. cancelAlarm and unregister
 * undo those two steps. A screen-off within five seconds of a dream start is dropped, so a dream
 * followed by the screen going dark reports exit once.
 */
package app.playback;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.concurrent.TimeUnit;

public class ExitAlarmReceiver extends BroadcastReceiver {
    public interface ExitListener {
        public void onExit();
    }

    private final Context context;
    private final PendingIntent exitIntent;
    private final AlarmManager alarmManager;
    private final ExitListener listener;
    /**
     * Wall-clock time of the latest dream start; it is 0 until one arrives, so any screen-off
     * before a dream is far more than five seconds later and reports exit.
     */
    private long dreamStartMillis;

    public ExitAlarmReceiver(Context context, ExitListener listener) {
        this.context = context;
        this.listener = listener;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("aicore.intent.action.EXIT_STEP");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_DREAMING_STARTED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else
            context.registerReceiver(this, filter);

        Intent intent = new Intent("aicore.intent.action.EXIT_STEP");
        intent.setPackage(context.getPackageName());
        // The explicit package keeps the broadcast inside the app, and reusing the same action and
        // request code 0 lets cancelAlarm match this intent.
        exitIntent = PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    public void cancelAlarm() {
        alarmManager.cancel(exitIntent);
    }

    public void unregister() {
        context.unregisterReceiver(this);
    }

    public void scheduleExit(int seconds) {
        long at = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // RTC_WAKEUP uses wall-clock time and wakes the device, and setAndAllowWhileIdle also
            // fires during idle. Scheduling again with the same PendingIntent replaces the earlier
            // alarm; for example, scheduleExit(600) sets it ten minutes from now.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, exitIntent);
        } else
            alarmManager.set(AlarmManager.RTC_WAKEUP, at, exitIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener every broadcast, the alarm included, is dropped.
        if (listener == null)
            return;
        final String action = intent.getAction();

        if ("aicore.intent.action.EXIT_STEP".equals(action)) {
            listener.onExit();
        } else if (Intent.ACTION_DREAMING_STARTED.equals(action)) {
            dreamStartMillis = System.currentTimeMillis();
            listener.onExit();
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            // A screen-off right after the dream start is ignored
            if (System.currentTimeMillis() - dreamStartMillis > 5000L)
                listener.onExit();
        }
    }
}
