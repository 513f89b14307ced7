/*
 * Robolectric tests for the playback service as a real MediaController sees it. setUp creates the
 * service, queues one file on the AppManager player, and maps the service's binder to its
 * component so the controller's bind resolves. It then builds the controller and idles the main
 * looper until the connection completes. The tests check four things: the session mirrors the
 * player's metadata, state, repeat and shuffle modes and command sets, in both directions; the
 * session listener maps engine states; the posted notification carries the title and three
 * transport actions; and media-button intents reach the player through the receivers.
 */
package com.seltenex.spectrolizer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.SessionToken;

import com.seltenex.spectrolizer.AppManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.audio.AudioPlayer;
import app.audio.AudioPlayer.RepeatMode;
import app.res.StringIds;

/** The playback service as Android binds it, its media session, notification and media keys. */
@RunWith(RobolectricTestRunner.class)
public class MediaSessionTest {
    private Application app;
    /**
     * This is the AppManager singleton, so its state (queue, repeat mode, stopped flag) is shared
     * with the service and carries over between tests.
     */
    private MediaPlayerManager player;
    private ServiceController<Media3PlaybackLibService> service;
    private MediaController controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        player = AppManager.INSTANCE.getPlayerService();
        // create() runs onCreate only; binding is wired up by hand below.
        service = Robolectric.buildService(Media3PlaybackLibService.class).create();
        openTrack("Song.mp3");
        ComponentName name = new ComponentName(app, Media3PlaybackLibService.class);
        // Without this mapping, Robolectric's bindService would not know which binder to return.
        // The binder from onBind with the SERVICE_INTERFACE action is what the controller gets
        // when it binds to this component.
        shadowOf(app).setComponentNameAndServiceForBindService(name,
                service.get().onBind(new Intent(MediaLibraryService.SERVICE_INTERFACE)));
        // buildAsync returns a future that completes only after callbacks posted to the main
        // looper run. The looper is idled before get, otherwise get would wait for work that only
        // this thread can run.
        var future = new MediaController.Builder(app, new SessionToken(app, name)).buildAsync();
        idle();
        controller = future.get();
    }

    @After
    public void tearDown() {
        // The controller is released before the service is destroyed, so the session is not torn
        // down under a connected controller.
        controller.release();
        service.destroy();
    }

    private static void idle() {
        // Runs every task already posted to the main looper, which is how session and receiver
        // callbacks get delivered in these tests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Queues a file the way a share or a file manager opens one (it can't be decoded here). */
    private void openTrack(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        // The file is empty. It only has to exist so the Uri names a real file; it has no
        // decodable audio.
        file.createNewFile();
        player.openUri(Uri.fromFile(file));
        // Idling lets the player's posted work for the new queue entry finish before the
        // controller is built.
        idle();
    }

    @Test
    public void theControllerSeesThePlayerAndItsCommandsActOnIt() {
        // The metadata title is the file name.
        assertEquals("Song.mp3", controller.getMediaMetadata().title.toString());
        // The undecodable file never plays, so the session reports ENDED rather than READY.
        assertEquals(Player.STATE_ENDED, controller.getPlaybackState());
        assertFalse(controller.isPlaying());
        assertTrue(controller.isCommandAvailable(Player.COMMAND_SET_REPEAT_MODE));
        // While nothing is ready, seeking within the item is not offered, although the repeat-mode
        // command is.
        assertFalse(controller.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM));

        controller.setRepeatMode(Player.REPEAT_MODE_ONE);
        controller.setShuffleModeEnabled(true);
        // The controller's commands travel through the session to the player only when the looper
        // runs, so the asserts come after idle.
        idle();
        assertEquals(RepeatMode.One, player.getRepeatMode());
        assertTrue(player.isShuffleEnabled());
        assertEquals(Player.REPEAT_MODE_ONE, controller.getRepeatMode());
        assertTrue(controller.getShuffleModeEnabled());

        // A change made in the app reaches the controller through the session.
        player.handleKeyR();
        player.setMuted(false);
        idle();
        assertEquals(Player.REPEAT_MODE_ALL, controller.getRepeatMode());
        assertFalse(controller.getShuffleModeEnabled());
    }

    @Test
    public void engineStatesMapToSessionStatesAndCommandSets() {
        // The service's sessionListener is fed engine states directly, so the state mapping is
        // tested without any real playback.
        app.playback.PlayerAdapter adapter = service.get().sessionListener;
        adapter.onPlayerStateChanged(AudioPlayer.PlaybackState.Playing);
        idle();
        assertEquals(Player.STATE_READY, controller.getPlaybackState());
        assertTrue(controller.isPlaying());
        // Seek forward is offered while the state is Playing.
        assertTrue(controller.isCommandAvailable(Player.COMMAND_SEEK_FORWARD));
        // A track change keeps the playing flag, so listeners don't see playback stop.
        adapter.onPlayerStateChanged(AudioPlayer.PlaybackState.Transition);
        idle();
        assertTrue(controller.isPlaying());
        // Transition maps to loading while isPlaying stays true, and seeking is withdrawn until
        // the next track is ready.
        assertTrue(controller.isLoading());
        assertFalse(controller.isCommandAvailable(Player.COMMAND_SEEK_FORWARD));
        adapter.onPlayerStateChanged(AudioPlayer.PlaybackState.Connecting);
        idle();
        // Connecting maps to BUFFERING with the playing flag cleared.
        assertEquals(Player.STATE_BUFFERING, controller.getPlaybackState());
        assertFalse(controller.isPlaying());
        adapter.onPlayerStateChanged(AudioPlayer.PlaybackState.Stopped);
        idle();
        assertEquals(Player.STATE_ENDED, controller.getPlaybackState());
        // Stopped maps to ENDED, and the stop command is no longer offered.
        assertFalse(controller.isCommandAvailable(Player.COMMAND_STOP));
    }

    @Test
    public void updatedTagsReachTheController() {
        app.imagecache.MediaInfoManager.MediaInfo info = player.getCurrentMediaInfo();
        CharSequence name = info.getHeading();
        // This changes the shared MediaInfo of the current item; onMetadataUpdated then makes the
        // session republish it.
        info.setTexts("Tagged", info.getSubtitle(), info.getDescription());
        service.get().sessionListener.onMetadataUpdated();
        idle();
        // The heading is put back before the assert so later tests see the original name; the
        // controller already holds the published "Tagged" title.
        info.setTexts(name, info.getSubtitle(), info.getDescription());
        assertEquals("Tagged", controller.getMediaMetadata().title.toString());
    }

    @Test
    public void theNotificationShowsTheTrackAndTheTransportActions() throws Exception {
        // The notification update is called directly; the posted notification is then read back
        // under id 1.
        service.get().onUpdateNotification(service.get().mediaSession, false);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification posted = shadowOf(manager).getNotification(1);
        assertEquals("Song.mp3", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // There are three actions: previous, play and next. The middle one reads "play" because
        // nothing is playing.
        assertEquals(3, posted.actions.length);
        assertEquals(app.getString(StringIds.previous), posted.actions[0].title.toString());
        assertEquals(app.getString(StringIds.play), posted.actions[1].title.toString());
        assertEquals(app.getString(StringIds.next), posted.actions[2].title.toString());
        // Dismissing the paused notification sends the stop key to the app's own receiver.
        player.clearStoppedFlag();
        posted.deleteIntent.send();
        idle();
        assertTrue(player.isStoppedByUser());
    }

    @Test
    public void mediaButtonsReachThePlayerThroughTheReceivers() throws Exception {
        RepeatMode before = player.getRepeatMode();
        // The pending intent is the one MediaKeyReceiver builds. KEYCODE_R advances repeat by one
        // step modulo 3; for example, a value of 2 becomes 0.
        MediaKeyReceiver.createMediaButtonPendingIntent(app, KeyEvent.KEYCODE_R).send();
        idle();
        assertEquals(RepeatMode.fromValue((before.value + 1) % 3), player.getRepeatMode());

        // Only key presses act; the private action is not taken from the system receiver.
        Intent up = new Intent("aicore.intent.action.MEDIA_BUTTON").setClass(app, MediaKeyReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_R));
        app.sendBroadcast(up);
        idle();
        assertEquals(RepeatMode.fromValue((before.value + 1) % 3), player.getRepeatMode());

        player.clearStoppedFlag();
        // A system ACTION_MEDIA_BUTTON broadcast, limited to the app's package, carries a stop key
        // press; it must mark the player as stopped by the user.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)));
        idle();
        assertTrue(player.isStoppedByUser());
    }
}
