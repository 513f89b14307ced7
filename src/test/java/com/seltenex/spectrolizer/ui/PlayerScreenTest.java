/*
 * Robolectric tests that launch MainActivity through Launch.mainActivity() and check three things:
 * the player screen it opens on, the drawer's destinations, and how back steps out of nested
 * player states. Each test reads state back through MainActivity getters, and through
 * AppManager.INSTANCE for the current screen. After every navigation call, Launch.idle runs before
 * the new fragment is checked.
 */
package com.seltenex.spectrolizer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.colorpicker.PreferenceHost;

import com.google.android.material.navigation.NavigationView;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.Launch;
import com.seltenex.spectrolizer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    @Test
    public void theAppStartsToThePlayerScreen() {
        MainActivity activity = Launch.mainActivity();
        // The activity's session controller must be the very object AppManager holds as the
        // current screen, not an equal copy.
        assertSame(activity.getSessionController(), AppManager.INSTANCE.getCurrentScreen());
        // With no presentation display, the GL surface is the first child of the content frame.
        assertTrue(activity.getContentFrameView().getChildAt(0) instanceof GLSurfaceView);
        assertTrue(activity.getCurrentFragment() instanceof PlayerFragment2);
        // PlayerFragment lives inside PlayerFragment2's child fragment manager, tagged by its
        // class name; a non-null view shows it was actually created, not just added.
        assertNotNull(activity.getPlayerFragment().getChildFragmentManager()
                .findFragmentByTag(PlayerFragment.class.getName()).getView());
        // The OSD and the player's pages lie between the toolbar and the transport, not under them.
        View screen = activity.getPlayerFragment().getView();
        View pages = screen.findViewById(R.id.screen_container);
        // The page container's top must meet the top bar's bottom, and its bottom must meet the
        // bottom bar's top, so no page is drawn under either bar.
        assertEquals(screen.findViewById(R.id.top_container).getBottom(), pages.getTop());
        assertEquals(screen.findViewById(R.id.bottom_container).getTop(), pages.getBottom());
    }

    @Test
    public void theDrawerOpensEachOfItsDestinations() {
        MainActivity activity = Launch.mainActivity();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The loop visits every item, so adding or removing a drawer entry must change this count.
        assertEquals(17, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            int id = menu.getItem(i).getItemId();
            // performIdentifierAction returns true only when the menu handled the item.
            assertTrue(menu.performIdentifierAction(id, 0));
            Launch.idle(100);
            // Playback is the only item that shows the player fragment; every other item goes
            // through the browser fragment.
            if (id == R.id.nav_playback) {
                assertSame(activity.getPlayerFragment(), activity.getCurrentFragment());
                continue;
            }
            NowPlayingFragment browser = activity.getBrowserFragment();
            // The item's title is the failure message, so a failing run names the destination.
            assertSame(menu.getItem(i).getTitle().toString(), browser, activity.getCurrentFragment());
            Fragment page = browser.getChildFragmentManager().findFragmentById(app.res.ViewIds.fragmentContainer);
            assertNotNull(menu.getItem(i).getTitle().toString(), page);
            assertTrue(page.isResumed());
            // Four items open preference pages and the rest open media lists; the two asserts
            // below require each page to be exactly one of the two types.
            boolean settingsPage = id == R.id.nav_settings || id == R.id.nav_store
                    || id == R.id.nav_store_pro || id == R.id.nav_about;
            assertEquals(settingsPage, page instanceof PreferenceHost);
            assertEquals(!settingsPage, page instanceof MediaItemListFragment);
        }
    }

    @Test
    public void backLeavesAChildScreenThenFullScreenThenTheBrowser() {
        MainActivity activity = Launch.mainActivity();
        PlayerFragment2 player = activity.getPlayerFragment();
        // Opening the queue pushes exactly one entry onto the player's own child back stack.
        activity.navigateTo(android.net.Uri.parse("player://Queue"));
        Launch.idle(100);
        assertEquals(1, player.getChildFragmentManager().getBackStackEntryCount());
        // The first back pops that child entry and does not leave the player.
        activity.onBackPressed();
        assertEquals(0, player.getChildFragmentManager().getBackStackEntryCount());

        // Once the child stack is empty, back leaves full screen before anything else.
        player.togglePanel();
        assertTrue(player.isFullScreen());
        activity.onBackPressed();
        assertFalse(player.isFullScreen());

        // Opening a browser URI swaps the current fragment to the browser; back then returns to
        // the same player instance taken at the start.
        activity.openUri(android.net.Uri.parse("browser://Settings"));
        Launch.idle(100);
        assertSame(activity.getBrowserFragment(), activity.getCurrentFragment());
        activity.onBackPressed();
        Launch.idle(100);
        assertSame(player, activity.getCurrentFragment());
    }
}
