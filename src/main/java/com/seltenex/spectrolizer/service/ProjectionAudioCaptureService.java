/*
 * Foreground service that holds media projection audio capture for the shared MediaPlayerManager.
 * A start promotes it to foreground under the media projection type, then starts capture only if
 * the player has a capture source and stops itself otherwise. A failed promotion is retried once
 * through a Handler post and reported through the player's error methods. The playback listener
 * retries foreground on play, and leaves foreground and stops on pause. startInBackground marks an
 * API 26+ start not yet in foreground; stopIfIdle then ends the service with a self-sent
 * StartBackgroundAndStop intent.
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
public class ProjectionAudioCaptureService extends Service {
    // Id 2, separate from the media notification (1) and the microphone service (3).
    private final int notificationId = 2;
    // Created with the service, so posted retries run on the creating thread's looper.
    private final Handler handler = new Handler();
    private MediaPlayerManager audioController;
    private boolean foreground;
    // Set on each API 26+ start and cleared by successful promotion or by either self-sent action.
    private boolean startInBackground;
    // Holds at most one queued retry.
    private Runnable pendingStart = null;
    private ForegroundNotification notificationHolder;
    // On play without foreground it tries promotion; on stop it removes the notification with
    // foreground and then stops.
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

    // The flag form is needed from API 24; earlier versions use the deprecated boolean overload.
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

    // Only the background-start case reports with a user-facing string id; the other case passes
    // 0.
    private void reportStartFailure() {
        if (!startForegroundCompat(true)) {
            if (startInBackground) {
                audioController.reportServiceError("Projection C", StringIds.projectionStartError, false);
            } else {
                audioController.reportServiceError("Projection H", 0, false);
            }
        }
    }

    // Each attempt builds a new Notification. From API 29 the media projection service type is
    // declared. On failure it prints the exception, reports to Crashlytics if asked, and returns
    // false, leaving foreground unchanged.
    private boolean startForegroundCompat(boolean reportException) {
        Notification notification = notificationHolder.builder.build();
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ServiceCompat.startForeground(this, notificationId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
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

    // With no capture source, capture never starts and the service winds down through stopIfIdle.
    private void updatePlayback() {
        if(audioController.getCaptureSource()!=null){
            audioController.startCapture();
        }else{
            stopIfIdle();
        }
    }

    // Static entry point that starts the service as a foreground service. Exceptions are reported
    // to the player and Crashlytics and return false.
    public static boolean launchForeground(Context context) {
        Intent serviceIntent = new Intent(context.getApplicationContext(), ProjectionAudioCaptureService.class);
        try {
            androidx.core.content.ContextCompat.startForegroundService(context, serviceIntent);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            AppManager.INSTANCE.getPlayerService().reportStartError("Projection SF", StringIds.projectionStartError);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return false;
    }

    // A null action is sent as StartBackground. A failed send is reported and returns false.
    private boolean startServiceWithAction(String action) {
        Intent serviceIntent = new Intent(getApplicationContext(), ProjectionAudioCaptureService.class);
        serviceIntent.setAction(action != null ? action : "StartBackground");
        try {
            startService(serviceIntent);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            audioController.reportStartError("Projection SB", StringIds.projectionStartError);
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

    // Retry body. If already foreground it goes straight to updatePlayback; otherwise it retries
    // promotion with Crashlytics reporting on.
    protected void runPendingStart() {
        pendingStart = null;
        if (foreground) {
            updatePlayback();
            return;
        }

        if (!startForegroundCompat(true)) {
            if (startInBackground) {
                audioController.reportServiceError("Projection E", StringIds.projectionStartError, false);
                // No non-foreground fallback here; a failed retry in the background-start case
                // goes straight to stopIfIdle.
                stopIfIdle();
            } else {
                audioController.reportServiceError("Projection H", 0, false);
                stopSelf();
            }
        } else {
            updatePlayback();
        }

    }

    // Cancels any earlier retry before posting the new one.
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

    // While the background-start state holds, it sends itself StartBackgroundAndStop, which then
    // calls stopSelf. If sending fails, it stops directly only when AppManager permits.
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
        // Cancelling first keeps a queued retry from running after audioController is set to null.
        cancelPendingStart();
        audioController.removePlaybackListener(listener);
        audioController = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Reset on every start; the StartBackground and StartBackgroundAndStop branches clear it
        // again.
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
        // Whether this first failure reaches Crashlytics depends on the AppManager flag; the retry
        // always reports.
        if (!startForegroundCompat(AppManager.INSTANCE.shouldRecordAllFsExceptions())) {
            audioController.reportServiceError("Projection", 0, false);

            // Retry once from the main loop
            schedulePendingStart();
        } else {
            updatePlayback();
        }

        // Sticky only on the foreground path; the self-sent actions return NOT_STICKY.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Holds the foreground notification builder, created once per service instance. A Stop action
    // sends a media button intent through MediaKeyReceiver, and the big text explains projection
    // capture.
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
                    .bigText(context.getText(StringIds.projectionCaptureText)));
        }
    }
}
