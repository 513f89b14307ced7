/*
 * Receives the system's standard ACTION_MEDIA_BUTTON broadcast and maps media key-down events to
 * the shared player manager. It does the same as MediaKeyReceiver but answers only the standard
 * media keys, not the extra letter and delete keys.
 */
package com.seltenex.spectrolizer.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.MediaHelper;

@SuppressLint("SyntheticAccessor, UnknownNullness")
public class MediaKeyReceiverSys extends BroadcastReceiver {
    
    private PowerManager.WakeLock wakeLock;

    /**
     * Uses its own lazily created lock, separate from MediaKeyReceiver's. Returns null when
     * disabled or when acquire throws; a timeout of zero or less returns the lock unacquired.
     */
    protected PowerManager.WakeLock acquireWakeLock(long timeout) {
        if (App.isWakeLockDisabled())
            return null;
        if (wakeLock == null)
            wakeLock = App.createWakeLock(
                    "MediaKeyReceiverSys");

        if (wakeLock != null && timeout > 0)
            try {
                wakeLock.acquire(timeout);
            } catch (Exception e) {
                return null;
            }

        return wakeLock;
    }

    /**
     * Unhandled key codes do nothing. Play/pause pauses while playing and otherwise plays after
     * focus; stop passes true to the manager.
     */
    protected void dispatchKeyEvent(KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();
        switch (keyCode) {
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
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                return;
            }
            KeyEvent keyEvent;
            if (Build.VERSION.SDK_INT >= 33)
                keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT,
                        KeyEvent.class);
            else keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (keyEvent == null || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }

            PowerManager.WakeLock wakeLock = acquireWakeLock(5000);
            dispatchKeyEvent(keyEvent);
            MediaHelper.releaseWakeLock(wakeLock);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
