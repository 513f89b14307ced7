/*
 * Turns broadcast key events into calls on the shared player manager. The static helpers build
 * immutable broadcast PendingIntents addressed explicitly to this receiver, each carrying a
 * key-down event under the custom action string. onReceive accepts only that action and key-down
 * events, holds a short wake lock and dispatches by key code. Besides the standard media keys, it
 * maps the R, S, X and DEL keys to their own player methods.
 */
package com.seltenex.spectrolizer.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.MediaHelper;

@SuppressLint("SyntheticAccessor, UnknownNullness")
public class MediaKeyReceiver extends BroadcastReceiver {
    
    private PowerManager.WakeLock wakeLock;

    public static PendingIntent createMediaButtonPendingIntent(Context context, int keyCode) {
        return buildMediaButtonPendingIntent(context, null, keyCode);
    }

    /**
     * Without a component, the intent targets this receiver class, so the broadcast is delivered
     * explicitly.
     */
    public static PendingIntent buildMediaButtonPendingIntent(Context context, ComponentName theCmp, int keyCode) {
        if (theCmp == null)
            theCmp = getReceiverComponent(context);

        Intent intent = new Intent("aicore.intent.action.MEDIA_BUTTON");
        intent.setComponent(theCmp);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));

        // The key code is the request code, so each key gets its own PendingIntent. For example,
        // KEYCODE_MEDIA_PLAY (126) and KEYCODE_MEDIA_PAUSE (127) do not overwrite each other. The
        // intent is immutable on API 23+ and takes flag 0 below.
        return PendingIntent.getBroadcast(
                context,
                keyCode,
                intent,
                Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    public static ComponentName getReceiverComponent(Context context) {
        return new ComponentName(context, MediaKeyReceiver.class);
    }

    /**
     * Lazily created once and reused; returns null when wake locks are disabled or acquire throws,
     * and a timeout of zero or less skips acquiring.
     */
    protected PowerManager.WakeLock acquireWakeLock(long timeout) {
        if (App.isWakeLockDisabled())
            return null;
        if (wakeLock == null)
            wakeLock = App.createWakeLock(
                    "MediaKeyReceiver");

        if (wakeLock != null && timeout > 0)
            try {
                wakeLock.acquire(timeout);
            } catch (Exception e) {
                return null;
            }

        return wakeLock;
    }

    /**
     * Key codes with no case are ignored. Play/pause toggles on isPlayingNow, and play goes
     * through playAfterFocus rather than a direct play call.
     */
    protected void dispatchKeyEvent( KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_R:
                AppManager.instance.getPlayerService().handleKeyR();
                break;
            case KeyEvent.KEYCODE_S:
                AppManager.instance.getPlayerService().handleKeyS();
                break;
            case KeyEvent.KEYCODE_X:
                AppManager.instance.getPlayerService().releaseStream();
                break;
            case KeyEvent.KEYCODE_DEL:
                AppManager.instance.getPlayerService().stopPlaybackNow();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                AppManager.instance.getPlayerService().playAfterFocus();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                AppManager.instance.getPlayerService().pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                MediaPlayerManager player = AppManager.instance.getPlayerService();
                if (player.isPlayingNow())
                    player.pause();
                else player.playAfterFocus();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                AppManager.instance.getPlayerService().stop(true);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                AppManager.instance.getPlayerService().skipToNext();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                AppManager.instance.getPlayerService().skipToPrevious();
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                AppManager.instance.getPlayerService().rewind();
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                AppManager.instance.getPlayerService().fastForward();
                break;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (!"aicore.intent.action.MEDIA_BUTTON".equals(intent.getAction()))
                return;

            KeyEvent keyEvent;
            if (Build.VERSION.SDK_INT >= 33)
                keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT,
                        KeyEvent.class);
            else keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                return;

            PowerManager.WakeLock wakeLock = acquireWakeLock(5000);
            dispatchKeyEvent(keyEvent);
            MediaHelper.releaseWakeLock(wakeLock);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
