/*
 * Plays a three-track queue through the player using Robolectric's shadowed extractor and codec,
 * and records listener events as strings so whole sequences can be compared. setUp registers a
 * pass-through decoder, creates three 0.1 s tracks with distinct byte patterns, adds them to a
 * playlist store and builds a player on it. Tests either start playback and wait on the main
 * looper for an event, or call navigation methods directly without starting. The first test also
 * gives the player a chunk pool and compares the first PCM chunk with the first track's bytes.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;

import app.res.ChunkPool;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Local files played through the real MediaExtractor, MediaCodec and AudioTrack path (Robolectric's
 * shadows: the decoder copies its input, so the PCM is the file's own bytes).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private static final String MIME = "audio/mpeg";
    /**
     * 44100 frames/s * 0.1 s * 2 channels * 2 bytes = 17640.
     */
    private static final int BYTES = 17640; // 0.1 s of 44.1 kHz 16-bit stereo

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Strings such as "Playing", "track1/1" and "repeat2", appended by the listener in call order.
     */
    private final List<String> events = new ArrayList<>();
    private PlaylistStore store;
    private AudioPlayer player;
    private byte[] firstTrack;

    @Before
    public void setUp() throws Exception {
        // 4096-byte input and output buffers; the lambda copies each input buffer to the output
        // unchanged.
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        store = new PlaylistStore(folder.newFile("queue.pl").getPath());
        for (int i = 0; i < 3; i++) {
            final String path = new File(folder.getRoot(), "track" + i + ".mp3").getPath();
            final MediaFormat format = MediaFormat.createAudioFormat(MIME, 44100, 2);
            // KEY_DURATION is in microseconds, so 100000 is the same 0.1 s as BYTES.
            format.setLong(MediaFormat.KEY_DURATION, 100000);
            final byte[] data = new byte[BYTES];
            // Byte j of track i is j * (i + 1) cut to a byte, so the tracks differ; track 0 runs
            // 0, 1, 2 and so on.
            for (int j = 0; j < data.length; j++) data[j] = (byte) (j * (i + 1));
            if (i == 0) firstTrack = data;
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, data);
            // Added to the unshuffled list, whose index is what indexOf reports in events.
            store.getList(false).add(new MediaItem(path));
        }
        player = new AudioPlayer(RuntimeEnvironment.getApplication(), listener, null, null);
        player.setPlaylist(store);
        // Drops events raised while the player was being set up, so each test sees only its own.
        events.clear();
    }

    private final AudioPlayer.PlayerListener listener = new AudioPlayer.PlayerListener() {
        public void onPlayingChanged(boolean isPlaying) { }
        public void onLevelChanged(int level) { }
        public void onStateChanged(AudioPlayer.PlaybackState state) { events.add(state.name()); }
        // Records the item's index in the unshuffled list and the reason code.
        public void onTrackChanged(MediaItem media, int reason) { events.add("track" + indexOf(media) + "/" + reason); }
        public void onTrackFailed(MediaItem item, String errorMsg) { events.add("failed"); }
        public void onTrackUpdated(AudioPlayer.Track track, int reason) { }
        public void onBufferChanged(int repeat) { events.add("repeat" + repeat); }
    };

    private int indexOf(MediaItem item) {
        return store.getList(false).indexOf(item);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Ten-second limit; the failure message lists the events so far.
            assertTrue("timed out: " + events, System.currentTimeMillis() < end);
            Thread.sleep(5);
            // Idling the main looper each round delivers the callbacks posted there.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void playsTheQueueToItsEndAndFeedsThePcmToTheAnalyzer() throws Exception {
        final ChunkPool pool = new ChunkPool(4);
        // The player hands decoded PCM to this pool, read back with poll below.
        player.setMediaSourceFactory(pool);
        player.start();
        // track0/1 means playback wrapped back to the first track, the last change before Stopped.
        waitFor(() -> events.contains("track0/1"));

        // Each track goes Starting, Playing, Transition, then changes to the next with reason 1;
        // after track 2 it returns to track 0 and stops.
        assertEquals(List.of("Starting", "Playing", "Transition", "track1/1", "Starting", "Playing",
                "Transition", "track2/1", "Starting", "Playing", "Transition", "track0/1", "Stopped"), events);
        assertFalse(player.isStarted());
        // poll gives the first chunk the player queued, from the start of track 0.
        final AudioChunk chunk = (AudioChunk) pool.poll();
        assertEquals(44100, chunk.format.sampleRate);
        assertEquals(1, chunk.flags);
        // position is the number of bytes written; flip rewinds so get copies exactly those bytes.
        final byte[] pcm = new byte[chunk.buffer.position()];
        chunk.buffer.flip();
        chunk.buffer.get(pcm);
        // Byte for byte equal to the start of track 0, since the decoder copies the file data.
        for (int j = 0; j < pcm.length; j++) assertEquals(firstTrack[j], pcm[j]);
    }

    @Test
    public void repeatOneReplaysTheTrackAndTheSleepTimerStopsIt() throws Exception {
        player.setRepeatMode(AudioPlayer.RepeatMode.One);
        player.start();
        // Reason 0 on track 0 is the replay of the same track under repeat one.
        waitFor(() -> events.contains("track0/0"));
        player.pause();
        player.setSleepTimerMs(60000);
        assertTrue(player.getSleepTimerMs() > 0);
        // Advances the main looper's clock by a minute, enough for the 60000 ms timer to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        assertEquals(AudioPlayer.PlaybackState.Stopped, player.getPlaybackState());
        assertFalse(player.isActive());
        // The timer reads 0 once it has fired.
        assertEquals(0, player.getSleepTimerMs());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        // Without repeat, stepping back from index 0 stays at 0, and steps past the end stay at 2.
        player.seekRelative(-1);
        assertEquals(0, player.getCurrentIndex());
        player.seekRelative(1);
        player.seekRelative(1);
        player.seekRelative(1);
        assertEquals(2, player.getCurrentIndex());
        // With repeat all, steps wrap: 2 + 1 goes to 0 and 0 - 1 goes back to 2.
        player.setRepeatMode(AudioPlayer.RepeatMode.All);
        player.seekRelative(1);
        assertEquals(0, player.getCurrentIndex());
        player.seekRelative(-1);
        assertEquals(2, player.getCurrentIndex());

        final MediaItem current = player.getCurrentItem();
        // Shuffling keeps the current item; its index then points into the shuffled list, while
        // indexIn(false) still gives 2 in the original order.
        player.setShuffle(true);
        assertEquals(current, player.getCurrentItem());
        assertEquals(store.getList(true).indexOf(current), player.getCurrentIndex());
        assertEquals(2, player.indexIn(false));
        // onBufferChanged was called with 2 during the steps above.
        assertTrue(events.contains("repeat2"));
    }
}
