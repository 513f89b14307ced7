package com.seltenex.spectrolizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.session.MediaLibraryService;

import com.seltenex.spectrolizer.service.Media3PlaybackLibService;
import com.seltenex.spectrolizer.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Starts the player screen from the launcher as Android would, with its session service bound. */
public final class Launch {

    private Launch() {
    }

    public static ActivityController<MainActivity> mainActivity(Intent intent) {
        // Robolectric binds no service by itself, so it must be given one here.
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric binds no service by itself: hand the session service to the player
        // screen's MediaController as the system would.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, Media3PlaybackLibService.class),
                Robolectric.buildService(Media3PlaybackLibService.class).create().get()
                        .onBind(new Intent(MediaLibraryService.SERVICE_INTERFACE)));
        // Without an intent, the screen starts as the launcher would start it.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(app, MainActivity.class);
        }
        // setup() takes the activity through create, start and resume to visible.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Lets the work that start-up posts run, with the clock moved 500 ms.
        idle(500);
        return controller;
    }

    public static MainActivity mainActivity() {
        return mainActivity(null).get();
    }

    /** Answers the start-up dialogs one by one with their positive button, as a user agreeing would. */
    public static void acceptDialogs(ActivityController<MainActivity> controller) {
        // Accepting one dialog can show the next, so there are up to 10 rounds, and the loop stops
        // after a round in which none is showing.
        for (int i = 0; i < 10; i++) {
            boolean shown = false;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing()) {
                    // A dialog without a visible positive button is dismissed instead.
                    View ok = d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE) : null;
                    if (ok != null && ok.getVisibility() == View.VISIBLE) {
                        ok.performClick();
                    } else {
                        d.dismiss();
                    }
                    shown = true;
                }
            }
            // Lets the next dialog be posted before the next round looks for it.
            idle(100);
            if (!shown) {
                break;
            }
        }
        // The screen gets window focus back once the dialogs are gone.
        controller.windowFocusChanged(true);
    }

    /** Stops what a test played: the player outlives the test's application (it is a singleton). */
    public static void stopPlayer() {
        AppManager.INSTANCE.getPlayerService().stop(false);
        idle(0);
    }

    public static void idle(long millis) {
        // Runs the main-looper tasks that fall due within this time, moving the shadow clock
        // forward.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
