/*
 * Robolectric tests of how MainActivity takes content in and hands it out. A VIEW intent opens a
 * file in the player service, and a later SEARCH intent fills the browser's search view. The share
 * button leads through a screenshot dialog to a chooser intent, and a secondary display takes the
 * GL surface until a toolbar item turns it off. The player service is reached through
 * AppManager.INSTANCE, so the player is stopped after every test.
 */
package com.seltenex.spectrolizer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.res.ViewIds;
import app.settings2.RenderContext;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.Launch;
import com.seltenex.spectrolizer.MainScreenController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayerSharingTest {

    @After
    public void stopPlayer() {
        // Runs after each test, pass or fail.
        Launch.stopPlayer();
    }

    @Test
    public void aViewIntentOpensItsFileAndASearchFillsTheSearchView() throws Exception {
        // An empty file is enough, because only the URI path of the current item is compared.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.mp3");
        file.createNewFile();
        // The intent names MainActivity explicitly; this Launch overload returns the controller so
        // that more intents can be sent later.
        ActivityController<MainActivity> controller = Launch.mainActivity(new Intent(Intent.ACTION_VIEW,
                Uri.fromFile(file)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals(file.getPath(), AppManager.INSTANCE.getPlayerService().getCurrentItem().getUri().getPath());

        MainActivity activity = controller.get();
        activity.openUri(Uri.parse("browser://MediaStore/Tracks"));
        Launch.idle(500);
        Menu menu = ((Toolbar) activity.getBrowserFragment().getView().findViewById(ViewIds.toolbar)).getMenu();
        androidx.appcompat.widget.SearchView search = null;
        // The loop stops at the first item whose action view is a SearchView; if none is found,
        // search stays null and the query check fails with a NullPointerException.
        for (int i = 0; i < menu.size() && search == null; i++) {
            if (menu.getItem(i).getActionView() instanceof androidx.appcompat.widget.SearchView) {
                // The view is expanded first so that it is open when the search intent arrives.
                menu.getItem(i).expandActionView();
                search = (androidx.appcompat.widget.SearchView) menu.getItem(i).getActionView();
            }
        }
        Launch.idle(100);
        // newIntent delivers ACTION_SEARCH to the running activity rather than starting a new one.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "jazz"));
        assertEquals("jazz", search.getQuery().toString());
    }

    @Test
    public void theShareButtonCapturesTheSpectrumIntoAShareCard() {
        // Launches with a null intent, and Launch.acceptDialogs is applied to this controller
        // before the test reads the activity.
        ActivityController<MainActivity> controller = Launch.mainActivity(null);
        Launch.acceptDialogs(controller);
        MainActivity activity = controller.get();
        RenderContext renderer = AppManager.getCurrentScreen().getRenderer();
        // The renderer callbacks are driven by hand, with null GL arguments and a 400 by 300
        // surface.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 400, 300);
        // The click comes before onDrawFrame, so the frame drawn is the first one after the share
        // request.
        activity.getPlayerFragment().getView().findViewById(ViewIds.btn_back).performClick();
        renderer.onDrawFrame(null);
        Launch.idle(500);
        // The capture shows up as a dialog fragment tagged ScreenshotStage on the activity's own
        // fragment manager.
        DialogFragment card = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ScreenshotStage");
        assertNotNull(card);
        ((AlertDialog) card.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Launch.idle(100);
        Intent shared;
        // Drains the started activities until a chooser is found; running out leaves null, which
        // fails the next assert.
        do {
            shared = shadowOf(activity).getNextStartedActivity();
        } while (shared != null && !Intent.ACTION_CHOOSER.equals(shared.getAction()));
        assertNotNull(shared);
    }

    @Test
    public void aPresentationDisplayTakesTheSpectrumUntilTheMenuTurnsItOff() {
        // The mode is written before launch, and commit writes synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE)
                .edit().putInt("SecondaryDisplayPresentationMode", 1).commit();
        MainActivity activity = Launch.mainActivity();
        // Adds display 2 with 800dp by 480dp qualifiers after the activity is already running.
        ShadowDisplayManager.addDisplay("w800dp-h480dp", 2);
        Launch.idle(100);
        MainScreenController screen = AppManager.getCurrentScreen();
        assertNotNull(screen.getPresentationDisplay());
        // While the presentation is active, the GL surface is no longer the first child of the
        // content frame.
        assertFalse(activity.getContentFrameView().getChildAt(0) instanceof GLSurfaceView);

        Menu menu = ((Toolbar) activity.getPlayerFragment().getView().findViewById(ViewIds.toolbar)).getMenu();
        // The menu_favourite toolbar item is the one that switches the presentation off here.
        assertTrue(menu.performIdentifierAction(ViewIds.menu_favourite, 0));
        Launch.idle(100);
        assertNull(screen.getPresentationDisplay());
        // The surface returns to the content frame once the presentation display is cleared.
        assertTrue(activity.getContentFrameView().getChildAt(0) instanceof GLSurfaceView);
    }
}
