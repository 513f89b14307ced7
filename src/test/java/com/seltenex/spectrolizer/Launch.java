package com.seltenex.spectrolizer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.media3.session.MediaLibraryService;

import com.seltenex.spectrolizer.service.Media3PlaybackLibService;
import com.seltenex.spectrolizer.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Starts the player screen from the launcher as Android would, with its session service bound. */
public final class Launch {

    private Launch() {
    }

    public static ActivityController<MainActivity> mainActivity(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric binds no service by itself: hand the session service to the player
        // screen's MediaController as the system would.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, Media3PlaybackLibService.class),
                Robolectric.buildService(Media3PlaybackLibService.class).create().get()
                        .onBind(new Intent(MediaLibraryService.SERVICE_INTERFACE)));
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(app, MainActivity.class);
        }
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(500);
        return controller;
    }

    public static MainActivity mainActivity() {
        return mainActivity(null).get();
    }

    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
