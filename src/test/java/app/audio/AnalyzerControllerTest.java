/*
 * Checks the analyzer controller end to end: tones synthesized into its chunk pool are analyzed by
 * its worker, and the newest result is searched for the loudest band on each channel. Each test
 * queues chunks before start and polls until enough results exist and the pool has drained. It
 * then stops the controller before asserting. Results are read as a float array with two
 * interleaved values per sensor, taken from a ring of resultCount slots. The second test sets a
 * negative lead time so every chunk is late, and checks that the stall path drops the queue and
 * notifies the listener once.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import app.res.ChunkPool;

import com.seltenex.spectrolizer.SpectrumAnalyzer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyzerControllerTest {
    /**
     * 44.1 kHz with two channels; each frame is written below as two 16-bit samples, left then
     * right.
     */
    private static final AudioFormatInfo STEREO = new AudioFormatInfo(44100, 2, 2);

    /** Queues chunks of 10 ms with a 440 Hz tone on the left and a 3520 Hz tone on the right. */
    private static void queueTones(ChunkPool pool, int chunks, long timestamp) {
        // 441 frames at 44100 Hz is 10 ms per chunk.
        int frames = 441;
        for (int c = 0; c < chunks; c++) {
            // Reuses a free pooled chunk when there is one, otherwise allocates one sized for 441
            // frames.
            AudioChunk chunk = (AudioChunk) pool.obtain();
            if (chunk == null)
                chunk = new AudioChunk(STEREO, frames * STEREO.frameSize, timestamp);
            else
                chunk.reset(STEREO, frames * STEREO.frameSize, timestamp);
            for (int i = 0; i < frames; i++) {
                // Time runs on across chunks (c * frames + i), so the sines stay continuous at
                // chunk boundaries; chunk 1, frame 0 is t = 441 / 44100 = 0.01 s.
                double t = (c * frames + i) / 44100.0;
                // 16384 is half of the 16-bit full scale of 32768.
                chunk.buffer.putShort((short) (16384 * Math.sin(2 * Math.PI * 440 * t)));
                chunk.buffer.putShort((short) (16384 * Math.sin(2 * Math.PI * 3520 * t)));
            }
            pool.enqueue(chunk);
        }
    }

    private static SpectrumAnalyzer awaitResults(AnalyzerController controller, long count) throws InterruptedException {
        // Polls up to 500 times every 10 ms, about five seconds; an empty pool means no queued
        // chunk is still waiting to raise the count.
        for (int i = 0; i < 500; i++) {
            SpectrumAnalyzer analyzer = controller.getAnalyzer();
            if (analyzer != null && analyzer.getResultsProcessed() >= count && controller.getChunkPool().pendingCount() == 0)
                return analyzer;
            Thread.sleep(10);
        }
        throw new AssertionError("no results");
    }

    /**
     * Values are interleaved per sensor at index sensor * 2 + channel, so the loop steps by 2 from
     * the channel's first value and returns a sensor index; ties keep the lower sensor.
     */
    private static int loudestSensor(float[] values, int channel) {
        int best = 0;
        for (int i = channel; i < values.length; i += 2)
            if (values[i] > values[best * 2 + channel])
                best = i / 2;
        return best;
    }

    @Test
    public void aToneComesOutInItsBandOnItsChannel() throws Exception {
        // 100 results per second, one band per semitone over ten octaves from 20 Hz.
        AnalyzerController controller = new AnalyzerController(100, 1, 1);
        // Thirty chunks are queued before start, all stamped with timestamp 0.
        queueTones(controller.getChunkPool(), 30, 0);
        controller.start();
        SpectrumAnalyzer analyzer = awaitResults(controller, 30);
        controller.stop();

        // Ten octaves of 12 bands is 120 sensors, and two channels make 240 values per result.
        assertEquals(120, analyzer.sensorCount);
        assertEquals(240, analyzer.valuesPerResult);
        assertEquals(100, analyzer.resultCount);
        float[] values = new float[analyzer.valuesPerResult];
        // Results sit in a ring of resultCount slots, so the newest is (processed - 1) %
        // resultCount; after 30 results that is slot 29.
        analyzer.readResults((int) ((analyzer.getResultsProcessed() - 1) % analyzer.resultCount), values);
        // 440 Hz is 53.5 semitones above 20 Hz, 3520 Hz three octaves higher.
        assertEquals(53, loudestSensor(values, 0));
        // Three octaves is 36 bands, so 53 + 36 = 89 on the right channel.
        assertEquals(89, loudestSensor(values, 1));
        // Half of full scale reads as about 0.5.
        assertEquals(0.5, values[53 * 2], 0.08);
        // The right-channel value of band 89 is at index 89 * 2 + 1 = 179.
        assertEquals(0.5, values[89 * 2 + 1], 0.08);
    }

    @Test
    public void moreThan300LateChunksClearThePoolAndReportAStall() throws Exception {
        AnalyzerController controller = new AnalyzerController(100, 0, 1);
        // An array, so the anonymous listener can count calls through a final local.
        final int[] stalls = {0};
        controller.setListener(new AnalyzerController.Listener() {
            @Override
            public void onStalled() {
                stalls[0]++;
            }
        });
        // A lead time of -1000 ms makes every chunk a second late.
        controller.setLeadTime(-1000);
        // 310 chunks, nine more than the 301 that trigger the stall, all stamped one millisecond
        // past the current uptime.
        queueTones(controller.getChunkPool(), 310, SystemClock.elapsedRealtime() + 1);
        controller.start();
        // Waiting for 301 results with an empty pool means the nine remaining chunks were dropped,
        // not analyzed.
        SpectrumAnalyzer analyzer = awaitResults(controller, 301);
        controller.stop();
        // Runs whatever has been posted to the main looper, so a listener call delivered there has
        // happened before stalls is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The 301st late chunk clears the nine still queued, and is itself analyzed.
        assertEquals(60, analyzer.sensorCount);
        // Exactly 301: any dropped chunk that was analyzed after all would push this higher.
        assertEquals(301, analyzer.getResultsProcessed());
        assertEquals(1, stalls[0]);
        // obtain hands back a chunk, so the pool has free chunks again after the clear.
        assertTrue(controller.getChunkPool().obtain() != null);
    }
}
