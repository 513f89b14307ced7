/*
 * Builds a launch intent and registers the binder of a created session service for binding. It
 * then sets up MainActivity and advances the main looper's clock. Each capture lays out a view
 * that has no size to the display size, draws it into a bitmap, saves it as PNG, and then dumps
 * the visible texts. Console output per screen is a header, the texts in tree order, and then the
 * file path.
 */
package com.seltenex.spectrolizer;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.session.MediaLibraryService;

import com.seltenex.spectrolizer.service.Media3PlaybackLibService;
import com.seltenex.spectrolizer.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn -o -Pstart test), not a test: Robolectric starts App, then
 * MainActivity from the launcher intent through onCreate/onStart/onResume, runs the main looper
 * for a few seconds, writes target/start.png (and target/start-dialog-N.png for each dialog shown)
 * and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = App.class, qualifiers = "w411dp-h891dp-port-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This is the package's launcher intent, as the home screen would send it. It is null when
        // the manifest declares no launcher entry, and then an explicit MAIN/LAUNCHER intent for
        // MainActivity is built instead.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(context, MainActivity.class);
        }
        // Robolectric binds no service by itself: the session service is handed to the player
        // screen's MediaController as the system would hand it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, Media3PlaybackLibService.class),
                Robolectric.buildService(Media3PlaybackLibService.class).create().get()
                        .onBind(new Intent(MediaLibraryService.SERVICE_INTERFACE)));
        // setup() drives the activity through create, start, resume and visible. Work that the
        // activity posts or delays runs only in the looper loop below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Fifty idles of 100 ms move the main looper's clock 5 seconds in all, so delayed messages
        // such as dialog shows and timers get to fire.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }

        System.out.println("== MainActivity");
        capture(activity.getWindow().getDecorView(), new File("target/start.png"));
        // This list holds every dialog shown during the run, dismissed ones too, hence the
        // isShowing filter. File numbers follow the list index, so they can skip numbers.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = 0; i < dialogs.size(); i++) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing()) {
                System.out.println("== Dialog " + (i + 1));
                capture(dialog.getWindow().getDecorView(), new File("target/start-dialog-" + (i + 1) + ".png"));
            }
        }
    }

    private static void capture(View root, File file) throws Exception {
        // A window that was never laid out reports a zero size, and createBitmap throws on a zero
        // width or height. So the view is measured exactly to the display's pixel size and laid
        // out at the origin.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            int width = root.getResources().getDisplayMetrics().widthPixels;
            int height = root.getResources().getDisplayMetrics().heightPixels;
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(root);
        System.out.println("-> " + file.getPath());
    }

    /**
     * Walks the tree depth-first in child order. A view that is not VISIBLE ends the walk for its
     * whole subtree, so texts under GONE or INVISIBLE parents are never printed, and empty texts
     * are skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
