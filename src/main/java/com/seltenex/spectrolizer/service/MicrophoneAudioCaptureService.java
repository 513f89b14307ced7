/*
 * Foreground service that keeps microphone capture running in the shared MediaPlayerManager.
 * onStartCommand promotes the service to foreground with a fixed notification and starts capture.
 * If promotion fails, it posts one retry on a Handler, and in the background-start case it falls
 * back to restarting itself with a StartBackground action that starts capture without foreground.
 * A playback listener retries foreground when playing begins, and drops foreground and stops when
 * playing ends. startInBackground marks an API 26+ start that has not yet reached foreground;
 * stopIfIdle then stops through a self-sent StartBackgroundAndStop intent.
 */
package com.seltenex.spectrolizer.service;

import app.res.DrawableIds;
import app.res.StringIds;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.ui.MainActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

@SuppressLint({"SyntheticAccessor", "UnknownNullness"})
public class MicrophoneAudioCaptureService extends Service {
    // Id 3 keeps this notification apart from the media notification (1) and the projection
    // service (2).
    private final int notificationId = 3;
    // The no-argument Handler binds to the looper of the thread that creates the service, so the
    // retry runs on that thread.
    private final Handler handler = new Handler();
    private MediaPlayerManager audioController;
    private boolean foreground;
    // True from an API 26+ start until foreground promotion succeeds; the two self-sent actions
    // also clear it.
    private boolean startInBackground;
    // The single queued retry, or null when none is queued.
    private Runnable pendingStart = null;
    private ForegroundNotification notificationHolder;
    // When playing starts without foreground, it tries to promote and reports on failure. When
    // playing stops, it leaves foreground, removes the notification, then stops the service.
    private final MediaPlayerManager.PlaybackListener listener = new MediaPlayerManager.PlaybackListener() {
        @Override
        public void onPlayingChanged(boolean isPlaying) {
            if (isPlaying) {
                if (!foreground) {
                    reportStartFailure();
                }
            } else {
                if (foreground) {
                    stopForegroundCompat(true);
                }
                stopIfIdle();
            }
        }
    };

    // API 24+ takes the flag form; older versions take the deprecated boolean.
    private void stopForegroundCompat(boolean removeNotification) {
        if (Build.VERSION.SDK_INT >= 24) {
            stopForeground(removeNotification ? Service.STOP_FOREGROUND_REMOVE : Service.STOP_FOREGROUND_DETACH);
        } else {
            @SuppressWarnings("deprecation")
            boolean deprecatedArg = removeNotification;
            stopForeground(deprecatedArg);
        }
        foreground = false;
    }

    // Passes a string resource only in the background-start case; otherwise it passes 0.
    private void reportStartFailure() {
        if (!startForegroundCompat(true)) {
            if (startInBackground) {
                audioController.reportServiceError("Microphone C", StringIds.microphoneStartError, false);
            } else {
                audioController.reportServiceError("Microphone H", 0, false);
            }
        }
    }

    // Builds a new Notification from the shared builder on each attempt. API 30+ declares the
    // microphone foreground service type. Exceptions are printed and sent to Crashlytics only when
    // reportException is true. On success it sets foreground and clears startInBackground.
    private boolean startForegroundCompat(boolean reportException) {
        Notification notification = notificationHolder.builder.build();
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                ServiceCompat.startForeground(this, notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);

            } else {
                startForeground(notificationId, notification);
            }
            foreground = true;
            startInBackground = false;
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (reportException) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        return false;
    }

    private void updatePlayback() {
        audioController.startCapture();
    }

    // Static entry point; a failure to start is reported to the player and Crashlytics and returns
    // false.
    public static boolean start(Context context) {
        Intent serviceIntent = new Intent(context.getApplicationContext(), MicrophoneAudioCaptureService.class);
        try {
            androidx.core.content.ContextCompat.startForegroundService(context, serviceIntent);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            AppManager.INSTANCE.getPlayerService().reportStartError("Microphone SF", StringIds.microphoneStartError);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return false;
    }

    // A null action defaults to StartBackground. Exceptions from startService are caught,
    // reported, and turned into false.
    private boolean startServiceWithAction(String action) {
        Intent serviceIntent = new Intent(getApplicationContext(), MicrophoneAudioCaptureService.class);
        serviceIntent.setAction(action != null ? action : "StartBackground");
        try {
            startService(serviceIntent);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            audioController.reportStartError("Microphone SB", StringIds.microphoneStartError);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return false;
    }

    protected void cancelPendingStart() {
        if (pendingStart != null) {
            handler.removeCallbacks(pendingStart);
            pendingStart = null;
        }
    }

    // The retry clears pendingStart first. If already foreground it only starts capture; otherwise
    // it tries promotion again, always reporting to Crashlytics.
    protected void runPendingStart() {
        pendingStart = null;
        if (foreground) {
            updatePlayback();
            return;
        }

        if (!startForegroundCompat(true)) {
            if (startInBackground) {
                audioController.reportServiceError("Microphone E", StringIds.microphoneStartError, false);
                // Falls back to a non-foreground self-start; if even that cannot be sent, it
                // stops.
                if (!startServiceWithAction("StartBackground")) {
                    stopIfIdle();
                }
            } else {
                audioController.reportServiceError("Microphone H", 0, false);
                stopSelf();
            }
        } else {
            updatePlayback();
        }

    }

    // Replaces any earlier retry, so at most one is queued.
    protected void schedulePendingStart() {
        if (pendingStart != null) {
            handler.removeCallbacks(pendingStart);
        }
        pendingStart = new Runnable() {
            @Override
            public void run() {
                runPendingStart();
            }
        };
        handler.post(pendingStart);

    }

    // In the background-start state it stops through a StartBackgroundAndStop intent to itself. If
    // that send fails, it calls stopSelf directly only when AppManager allows.
    public void stopIfIdle() {
        if (startInBackground) {
            if (!startServiceWithAction("StartBackgroundAndStop")) {
                if (AppManager.INSTANCE.shouldStopFsPendingService()) {
                    stopSelf();
                }
            }
        } else {
            stopSelf();
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioController = AppManager.INSTANCE.getPlayerService();
        audioController.addPlaybackListener(listener);
        notificationHolder = new ForegroundNotification(this);
    }

    @Override
    public void onDestroy() {
        // The retry is cancelled before audioController is cleared, because runPendingStart uses
        // it.
        cancelPendingStart();
        audioController.removePlaybackListener(listener);
        audioController = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every start assumes background start on API 26+; both action branches below reset it.
        startInBackground = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        if (intent != null) {
            String action = intent.getAction();
            if ("StartBackground".equals(action)) {
                startInBackground = false;
                updatePlayback();
                return Service.START_NOT_STICKY;
            } else if ("StartBackgroundAndStop".equals(action)) {
                startInBackground = false;
                stopSelf();
                return Service.START_NOT_STICKY;
            }
        }
        // Crashlytics gets this first attempt only when the app flag allows it.
        if (!startForegroundCompat(AppManager.INSTANCE.shouldRecordAllFsExceptions())) {
            audioController.reportServiceError("Microphone", 0, false);

            // Retry once from the main loop
            schedulePendingStart();
        } else {
            updatePlayback();
        }

        // Only the foreground path is sticky; the action paths return NOT_STICKY.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Built once in onCreate; each promotion attempt builds a Notification from it. Its only
    // action is a Stop button that sends a media button intent through MediaKeyReceiver.
    protected static class ForegroundNotification {

        public final NotificationCompat.Builder builder;

        public ForegroundNotification(Context context) {
            builder = new NotificationCompat.Builder(context, "Spectrolizer");
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
            builder.setSilent(true);
            builder.setSmallIcon(DrawableIds.notificationIcon);
            builder.setContentTitle(context.getText(StringIds.serviceNotificationTitle));
            Intent launchIntent = new Intent(context.getApplicationContext(), MainActivity.class);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
            builder.addAction(0, context.getString(StringIds.stop), MediaKeyReceiver.createMediaButtonPendingIntent(context, 52));

            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(context.getText(StringIds.microphoneCaptureText)));
        }
    }
}
