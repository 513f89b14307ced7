/*
 * Robolectric UI tests that launch MainActivity through Launch and drive the player fragment's
 * buttons, toolbar menu and touch input. They check the effect on the player singleton, the child
 * screens and dialogs, the window brightness, the renderer's camera and band selection, and the
 * microphone capture flow. Launch.idle advances time so posted UI work can run. After each test,
 * Launch.stopPlayer stops the shared player so the next test starts without playback.
 */
package com.seltenex.spectrolizer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.audio.MediaItem;
import app.colorpicker.PreferenceHost;
import app.res.ViewIds;
import app.settings2.AdvancedSettings;
import app.settings2.PresetManager;
import app.settings2.RenderContext;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.Launch;
import com.seltenex.spectrolizer.MainScreenController;
import com.seltenex.spectrolizer.service.MediaPlayerManager;
import com.seltenex.spectrolizer.service.MicrophoneAudioCaptureService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {

    /**
     * Each event is built with its down time equal to its event time and meta state 0, dispatched
     * to the view, then recycled.
     */
    private static void touch(View view, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static Menu menu(MainActivity activity) {
        // The menu is the one on the toolbar inside the player fragment's view, not the activity's
        // options menu.
        return ((Toolbar) activity.getPlayerFragment().getView().findViewById(ViewIds.toolbar)).getMenu();
    }

    @After
    public void stopPlayer() {
        Launch.stopPlayer();
    }

    @Test
    public void transportControlsActOnThePlayer() {
        MainActivity activity = Launch.mainActivity();
        MediaPlayerManager player = AppManager.INSTANCE.getPlayerService();
        // Three remote entries are appended to the list that the isMuted() flag selects. They are
        // never decoded; only the current index moves.
        for (String name : new String[] {"one", "two", "three"}) {
            player.getPlaylistSnapshotA().getList(player.isMuted())
                    .appendEntry(new MediaItem("https://localhost/" + name + ".mp3", name));
        }
        View screen = activity.getPlayerFragment().getView();
        int first = player.getCurrentIndex();
        screen.findViewById(ViewIds.next_button).performClick();
        assertEquals(first + 1, player.getCurrentIndex());
        screen.findViewById(ViewIds.previous_button).performClick();
        assertEquals(first, player.getCurrentIndex());
        int repeat = player.getRepeatMode().index;
        screen.findViewById(ViewIds.repeat_button).performClick();
        // Repeat cycles through three indices; for example, index 2 wraps to 0.
        assertEquals((repeat + 1) % 3, player.getRepeatMode().index);
        boolean shuffle = player.isMuted();
        screen.findViewById(ViewIds.shuffle_button).performClick();
        // The shuffle button flips the value isMuted() returns.
        assertEquals(!shuffle, player.isMuted());
    }

    @Test
    public void theOptionsMenuOpensEachPlayerScreenAndDialog() {
        MainActivity activity = Launch.mainActivity();
        PlayerFragment2 player = activity.getPlayerFragment();
        Menu menu = menu(activity);
        // items and screens are parallel arrays: the i-th menu item must put an instance of the
        // i-th class into screen_container of the player fragment's child manager.
        int[] items = {ViewIds.menu_queue, ViewIds.menu_layout_presets, ViewIds.menu_color_presets,
                ViewIds.menu_quality_settings, ViewIds.menu_view_config, ViewIds.menu_audio_sync,
                ViewIds.menu_audio_fx};
        Class<?>[] screens = {QueueFragment.class, PresetListFragment.class, PresetListFragment.class,
                PreferenceHost.class, PreferenceHost.class, PreferenceHost.class, PreferenceHost.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(menu.performIdentifierAction(items[i], 0));
            // Idling lets the fragment transaction commit before the lookup.
            Launch.idle(100);
            Fragment screen = player.getChildFragmentManager().findFragmentById(ViewIds.screen_container);
            assertEquals(screens[i], screen.getClass());
            // Back pops the screen, so each item is opened from the plain player view.
            activity.onBackPressed();
            Launch.idle(100);
        }
        // This item opens no screen; it switches the view mode directly.
        assertTrue(menu.performIdentifierAction(ViewIds.menu_view_kaleidoscope, 0));
        assertEquals(PresetManager.ViewMode.Kaleidoscope, AppManager.INSTANCE.getUiProxies().getViewMode());
        // Each of these items must show a dialog, which is dismissed before the next item is
        // tried.
        for (int id : new int[] {ViewIds.menu_settings, ViewIds.menu_sleep}) {
            assertTrue(menu.performIdentifierAction(id, 0));
            Launch.idle(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.dismiss();
        }
    }

    @Test
    public void aDoubleTapTogglesFullScreenWithItsBrightness() {
        // The preference is committed before the activity launches, so it is in place when the
        // activity reads its settings.
        RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE)
                .edit().putInt("FullScreenBrightnessOverrides", 3).commit();
        MainActivity activity = Launch.mainActivity();
        PlayerFragment2 player = activity.getPlayerFragment();
        // Switches to the normal view before the taps.
        assertTrue(menu(activity).performIdentifierAction(ViewIds.menu_view_normal, 0));
        View root = player.getView();
        long t = SystemClock.uptimeMillis();
        // Two taps at the same point, 150 ms apart, make a double tap.
        touch(root, t, MotionEvent.ACTION_DOWN, 100, 200);
        touch(root, t + 50, MotionEvent.ACTION_UP, 100, 200);
        touch(root, t + 150, MotionEvent.ACTION_DOWN, 100, 200);
        touch(root, t + 200, MotionEvent.ACTION_UP, 100, 200);
        assertTrue(player.isFullScreen());
        // Brightness is set after a delay, hence the idle before the check.
        Launch.idle(1000);
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        player.togglePanel();
        assertFalse(player.isFullScreen());
        // Leaving full screen sets screenBrightness back to -1, the window's "no override" value.
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void aDragMovesTheCamera() {
        MainActivity activity = Launch.mainActivity();
        AppManager.INSTANCE.getUiProxies().setViewMode(PresetManager.ViewMode.Normal);
        ((AdvancedSettings) AppManager.INSTANCE.getUiProxies().getCurrentViewConfig()).setSingleTouchSwitcher(false);
        assertTrue(menu(activity).performIdentifierAction(ViewIds.menu_view_normal, 0));
        View root = activity.getPlayerFragment().getView();
        long t = SystemClock.uptimeMillis();
        // A one-finger drag of 100 px to the right must leave a nonzero camera pan on X.
        touch(root, t, MotionEvent.ACTION_DOWN, 100, 200);
        touch(root, t + 50, MotionEvent.ACTION_MOVE, 200, 200);
        touch(root, t + 100, MotionEvent.ACTION_UP, 200, 200);
        assertNotEquals(0f, AppManager.getCurrentScreen().getRenderer().getAbstractRenderer().getPanX(), 0f);
    }

    @Test
    public void aTapOnThePlotSelectsABandAndPlaybackHidesThePanels() throws Exception {
        // A file of silence plays so that the analyzer gives the renderer its bars.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "silence.mp3");
        file.createNewFile();
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, 10000000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, new byte[10 * 44100 * 4]);
        // Opens the file through a VIEW intent, as a file manager would; acceptDialogs then
        // accepts the dialogs shown at launch.
        ActivityController<MainActivity> controller = Launch.mainActivity(new Intent(Intent.ACTION_VIEW,
                Uri.fromFile(file)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        Launch.acceptDialogs(controller);
        MainActivity activity = controller.get();
        AppManager.INSTANCE.getUiProxies().setViewMode(PresetManager.ViewMode.Normal);
        ((AdvancedSettings) AppManager.INSTANCE.getUiProxies().getCurrentViewConfig()).setUseBandMonitor(true);
        assertTrue(menu(activity).performIdentifierAction(ViewIds.menu_view_normal, 0));
        MainScreenController screen = AppManager.getCurrentScreen();
        RenderContext renderer = screen.getRenderer();
        View root = activity.getPlayerFragment().getView();
        // There is no GL context here, so the surface callbacks are called by hand with null
        // arguments and the view's size.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, root.getWidth(), root.getHeight());
        // Draws up to 200 frames, 10 ms apart (about 2 s), stopping once the analyzer has given
        // the renderer bars.
        for (int i = 0; i < 200 && screen.getSessionState().getBarCount() == 0; i++) {
            Thread.sleep(10);
            renderer.onDrawFrame(null);
        }
        long t = SystemClock.uptimeMillis();
        // A tap at the horizontal centre, 200 px down, lands on a band.
        touch(root, t, MotionEvent.ACTION_DOWN, root.getWidth() / 2f, 200);
        touch(root, t + 50, MotionEvent.ACTION_UP, root.getWidth() / 2f, 200);
        Launch.idle(500);
        assertTrue(screen.getSessionState().getSelectedIndex() >= 0);
        // Untouched for the full-screen delay while playing, the player goes full screen by itself.
        Launch.idle(6000);
        assertTrue(activity.getPlayerFragment().isFullScreen());
    }

    @Test
    public void theMicButtonAsksForThePermissionThenStartsTheCapture() {
        MainActivity activity = Launch.mainActivity();
        View mic = activity.getPlayerFragment().getView().findViewById(ViewIds.mic_button);
        mic.performClick();
        // Without the permission, the click only requests it, with request code 100.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mic.performClick();
        // Once RECORD_AUDIO is granted, the same click starts MicrophoneAudioCaptureService.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream().anyMatch(
                i -> MicrophoneAudioCaptureService.class.getName().equals(i.getComponent().getClassName())));

        // A long click switches the input preference to audio projection.
        assertTrue(mic.performLongClick());
        assertTrue(AppManager.INSTANCE.getPreferences().isAudioInputProjection());
        mic.performClick();
        // With projection chosen, a click starts an activity for a result instead.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
