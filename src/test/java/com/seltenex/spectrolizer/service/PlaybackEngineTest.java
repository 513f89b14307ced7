/*
 * Robolectric tests for the playback engine as driven through the AppManager player singleton,
 * with the session service created. startDevice installs two fakes: a decoder that copies its
 * input through as PCM, and an AudioTrack listener that sleeps in proportion to each write, so
 * output is paced at roughly real time. waitFor polls a condition while idling the main looper,
 * because the player posts state changes there. openQueue writes an m3u list of three 3-second
 * tracks whose audio is supplied by the shadow extractor. The tests cover the transport, the sleep
 * timer, audio effects, an ICY radio stream over a local socket, audio focus, and the
 * becoming-noisy broadcast.
 */
package com.seltenex.spectrolizer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.seltenex.spectrolizer.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.audio.AudioPlayer.PlaybackState;
import app.audio.AudioPlayer.RepeatMode;
import app.playback.AudioEffectsManager;

/**
 * The playback engine as the app drives it: the player service of AppManager with the session
 * service attached, local files decoded by Robolectric's MediaExtractor and MediaCodec shadows,
 * and an AudioTrack that, like a speaker, takes its bytes in real time.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackEngineTest {
    private static final String MIME = "audio/mpeg";
    private final Application app = RuntimeEnvironment.getApplication();
    private final MediaPlayerManager player = AppManager.INSTANCE.getPlayerService();
    private ServiceController<Media3PlaybackLibService> service;
    /**
     * This field is written from the audio-data listener on the playback thread and read from the
     * test thread, hence volatile.
     */
    private volatile AudioTrack speaker;

    @Before
    public void setUp() {
        startDevice();
        // Records the last AudioTrack that received data, so tests can read its playback params
        // and session id.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> speaker = track);
        service = Robolectric.buildService(Media3PlaybackLibService.class).create();
    }

    /** The app's singletons outlive a test: the player stops and the service goes. */
    @After
    public void tearDown() {
        // The player is stopped before the service is destroyed.
        player.stop(false);
        service.destroy();
    }

    /** A decoder that gives its input as PCM, and a speaker that takes it in real time. */
    static void startDevice() {
        // Input and output buffers are 4096 bytes each. The codec copies input to output
        // unchanged, so the extractor's bytes reach the AudioTrack as PCM.
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // For 16-bit stereo at 44.1 kHz, 44100 × 2 × 2 = 176400 bytes/s, or about 176 bytes per
        // ms. A 4096-byte write therefore blocks about 23 ms, which keeps positions advancing in
        // step with wall time.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> sleep(data.length / 176));
    }

    private static void sleep(long ms) {
        try {
            // An interrupt just ends the sleep early; callers only need an approximate delay.
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 5 ms for up to 10 s, idling the main looper each round so that callbacks the
        // condition depends on can run. Running past the deadline fails with "timed out".
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /** Three 3 s tracks in an m3u list, opened as a file manager opens it: they start playing. */
    private void openQueue() throws Exception {
        openQueue(app, player);
        waitFor(() -> player.getPlaybackState() == PlaybackState.Playing);
    }

    /**
     * This method is static so PlaybackRestartTest can build the same queue; it does not wait for
     * playback.
     */
    static void openQueue(Application app, MediaPlayerManager player) throws Exception {
        File list = new File(app.getFilesDir(), "queue.m3u");
        try (FileWriter out = new FileWriter(list)) {
            for (int i = 0; i < 3; i++) {
                String path = new File(app.getFilesDir(), "track" + i + ".mp3").getPath();
                // MediaFormat durations are in microseconds, so 3000000 is 3 s. That matches the
                // 529200 bytes given below: 3 s × 176400 bytes/s.
                MediaFormat format = MediaFormat.createAudioFormat(MIME, 44100, 2);
                format.setLong(MediaFormat.KEY_DURATION, 3000000);
                // The shadow extractor serves these zero bytes for the file's path; the file on
                // disk is only an empty placeholder.
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[529200]);
                new File(path).createNewFile();
                // Entries are bare names, which match the track files written beside the list.
                out.write("track" + i + ".mp3\n");
            }
        }
        player.openUri(Uri.fromFile(list));
    }

    @Test
    public void aQueueOfFilesPlaysAndTheTransportActsOnIt() throws Exception {
        openQueue();
        assertEquals(0, player.getCurrentIndex());
        // A fresh install plays at 1x.
        waitFor(() -> speaker != null);
        // With default preferences the track plays at speed 1.
        assertEquals(1f, speaker.getPlaybackParams().getSpeed(), 0);
        // The media key NEXT, as a headset or the widget sends it, moves to the next track.
        MediaKeyReceiver.createMediaButtonPendingIntent(app, KeyEvent.KEYCODE_MEDIA_NEXT).send();
        idle();
        assertEquals(1, player.getCurrentIndex());
        // skipToPrevious changes the index before returning, so no wait is needed.
        player.skipToPrevious();
        assertEquals(0, player.getCurrentIndex());

        player.pause();
        assertEquals(PlaybackState.Paused, player.getPlaybackState());
        // The seek is made while paused. Waiting for a position past 2000 ms after resuming shows
        // the seek held rather than restarting the track from 0.
        player.seekToPosition(2000);
        player.playAfterFocus();
        waitFor(() -> player.getPositionMs() > 2000);
        assertTrue(player.isPlaying());

        // Speed index 4 is saved to preferences at once but reaches the AudioTrack asynchronously
        // as 1.5x, hence the wait.
        player.setSpeedIndex(4);
        assertEquals(4, AppManager.INSTANCE.getPreferences().getSpeedIndex());
        waitFor(() -> speaker.getPlaybackParams().getSpeed() == 1.5f);
        player.setRepeatMode(RepeatMode.All);
        player.setCurrentIndex(2);
        // With repeat All, skipping next from the last index (2 of 0..2) wraps to 0.
        player.skipToNext();
        assertEquals(0, player.getCurrentIndex());
        Object first = player.getCurrentItem();
        // Turning on the setMuted flag must leave the current item as the same object, so playback
        // is not restarted.
        player.setMuted(true);
        assertTrue(player.isMuted());
        assertSame(first, player.getCurrentItem());

        // stop(true) also records that the user stopped playback.
        player.stop(true);
        assertEquals(PlaybackState.Stopped, player.getPlaybackState());
        assertTrue(player.isStoppedByUser());
    }

    @Test
    public void theSleepTimerStopsPlayback() throws Exception {
        openQueue();
        // The delay is 60000 ms. idleFor advances the looper clock by a minute, so the timer
        // fires, stops playback and resets the delay to 0.
        player.setDelay(60000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(PlaybackState.Stopped, player.getPlaybackState());
        assertEquals(0, player.getDelay());
    }

    @Test
    public void theEffectsOpenOnThePlayersSessionAndSwitchOnAndOff() throws Exception {
        // The permission is granted before any effect is created.
        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        // Registers a shadow equalizer descriptor with a fresh UUID, so the effects manager can
        // create an equalizer under Robolectric.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_EQUALIZER.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "equalizer", "test"));
        AudioEffectsManager effects = player.getAudioEffects();
        effects.setEffectsEnabled(true);
        openQueue();

        // The player's output is on the effects' session, with the equalizer the effects made on.
        waitFor(() -> speaker != null);
        // The value effects.getSampleRate() returns must equal the AudioTrack's session id; that
        // is what attaches the effects to the player's output.
        assertEquals(effects.getSampleRate(), speaker.getAudioSessionId());
        // Reads the private equalizer field so the test can check that the enable switch reaches
        // the effect itself.
        AudioEffect equalizer = ReflectionHelpers.getField(effects, "equalizer");
        assertTrue(equalizer.getEnabled());
        effects.setEffectsEnabled(false);
        assertFalse(equalizer.getEnabled());
    }

    @Test
    public void aRadioStreamPlaysAndItsIcyTitleIsShown() throws Exception {
        // Port 0 picks a free port; the backlog is 1 and the socket is bound to loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    // Reads the request until its blank line. end counts matched bytes of
                    // "\r\n\r\n": even positions expect '\r' and odd ones '\n', and a mismatch
                    // resets to 0, so the loop ends when end reaches 4.
                    for (int end = 0; end < 4; ) end = in.read() == (end % 2 == 0 ? '\r' : '\n') ? end + 1 : 0;
                    OutputStream out = socket.getOutputStream();
                    // icy-metaint 16 says a metadata block follows every 16 audio bytes.
                    out.write("HTTP/1.0 200 OK\r\nicy-metaint: 16\r\n\r\n".getBytes());
                    out.write(new byte[16]);
                    // The length byte counts 16-byte units, so 2 means a 32-byte block; copyOf
                    // pads the StreamTitle text with zeros to that size.
                    out.write(2);
                    out.write(Arrays.copyOf("StreamTitle='Artist - Song';".getBytes(), 32));
                } catch (Exception ignored) {
                }
            }).start();
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/radio";
            // The shadow extractor supplies the audio for this URL, while the socket answers the
            // player's own HTTP request with the ICY header and metadata.
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(url),
                    MediaFormat.createAudioFormat(MIME, 44100, 2), new byte[529200]);
            // The listener can be called from a non-test thread, so the list is thread-safe for
            // the waitFor poll.
            List<String> titles = new CopyOnWriteArrayList<>();
            player.setIcyListener(titles::add);
            player.openUri(Uri.parse(url));
            waitFor(() -> player.getPlaybackState() == PlaybackState.Playing);
            assertTrue(player.isIcySupported());

            player.requestIcyTitle();
            waitFor(() -> !titles.isEmpty());
            // Only the text between the quotes of StreamTitle is reported, exactly once.
            assertEquals(List.of("Artist - Song"), titles);
        }
    }

    @Test
    public void focusLossPausesDuckingLowersAndGainRestores() throws Exception {
        openQueue();
        ShadowAudioManager audio = shadowOf(player.getAudioManager());
        // The listener comes from the focus request the player made when playback started.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume to 0.25 and leaves playback running.
        assertEquals(0.25f, player.getVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getVolume(), 0.001f);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackState.Paused, player.getPlaybackState());
        // A transient loss pauses with reason 1.
        assertEquals(1, player.getPauseReason());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());

        // A lasting loss pauses, and thirty seconds later the player stops and gives focus up.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A lasting loss pauses with reason 2.
        assertEquals(2, player.getPauseReason());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(PlaybackState.Stopped, player.getPlaybackState());
        // Stopping after the lasting loss also abandons the focus request.
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void becomingNoisyPausesThePlayer() throws Exception {
        openQueue();
        // The player's receiver for this action is registered while playing, so the broadcast
        // reaches it.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals(PlaybackState.Paused, player.getPlaybackState());
        // Becoming noisy pauses with reason 3.
        assertEquals(3, player.getPauseReason());
        // Paused, the receiver is given up.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(
                r -> r.intentFilter.hasAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)));
    }
}
