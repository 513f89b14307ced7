/*
 * Feeds one second of noise into a started controller, then builds the spectrum engine and a scene
 * renderer sharing its lock, sizes both and draws. The engine reads results from the controller
 * set as its analyzer source, and its bar count follows the analyzer's sensor count. focusAt picks
 * a band that getFocusState reports, and getFrameMax turns positive only after results that arrive
 * after the tap. A second test leaves the controller unstarted and expects no bars and no selected
 * band.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.settings2.MirrorRenderer20;
import app.settings2.SceneRenderer;
import app.settings2.SpectrumRenderer2;

import com.seltenex.spectrolizer.SpectrumAnalyzer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

/**
 * The GLES2 spectrum engine reads the analyzer's results, lays out one bar per band, reports the
 * level of the tapped band and draws a frame (GL calls are Robolectric no-ops).
 */
@RunWith(RobolectricTestRunner.class)
public class SpectrumEngineTest {
    private final AnalyzerController controller = new AnalyzerController(60, 1, 1);
    /**
     * Fixed seed, so every run feeds the same noise.
     */
    private final Random random = new Random(7);

    @After
    public void stop() {
        controller.stop();
    }

    /** Queues one second of 16-bit mono noise and waits until the worker has analysed it. */
    private SpectrumAnalyzer feedNoise(long processedBefore) throws InterruptedException {
        // 8 kHz mono 16-bit: 8000 samples fill 16000 bytes, one second.
        AudioFormatInfo format = new AudioFormatInfo(8000, 1, 2);
        AudioChunk chunk = new AudioChunk(format, 16000, 0);
        for (int i = 0; i < 8000; i++) {
            // Uniform integers from -10000 to 9999.
            chunk.buffer.putShort((short) (random.nextInt(20000) - 10000));
        }
        controller.getChunkPool().enqueue(chunk);
        // Up to 200 polls of 20 ms; the count must pass processedBefore, so a second call waits
        // for new results rather than old ones.
        for (int i = 0; i < 200; i++) {
            SpectrumAnalyzer analyzer = controller.getAnalyzer();
            if (analyzer != null && analyzer.getResultsProcessed() > processedBefore
                    && controller.getChunkPool().pendingCount() == 0) {
                Thread.sleep(50);
                return analyzer;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the analyzer produced no results");
    }

    @Test
    public void turnsAnalyzerResultsIntoBarsAndTheTappedBandsLevel() throws Exception {
        controller.start();
        SpectrumAnalyzer analyzer = feedNoise(0);

        Object lock = new Object();
        // Engine, scene renderer and mirror renderer share one lock object.
        SpectrumRenderer2 engine = new SpectrumRenderer2(lock);
        SceneRenderer camera = new SceneRenderer(engine, new MirrorRenderer20(lock), lock);
        engine.setAnalyzerSource(controller);
        engine.onSurfaceCreated();
        engine.onSurfaceChanged(800, 480);
        camera.onSizeChanged(800, 480);
        camera.draw();
        // One bar per analyzer band.
        assertEquals(analyzer.sensorCount, engine.getBarCount());
        assertTrue(engine.getBarCount() > 0);

        // A tap in the middle of the view selects a band; the next results give its level.
        camera.focusAt(400, 240);
        int band = camera.getFocusState();
        assertTrue(band >= 0 && band < engine.getBarCount());
        // Frame max is still 0 right after the tap, before any result has been read for the band.
        assertEquals(0f, engine.getFrameMax(), 0f);
        // Passing the current count makes this call wait for results produced after the tap.
        feedNoise(analyzer.getResultsProcessed());
        camera.draw();
        assertTrue(engine.getFrameMax() > 0f);
    }

    @Test
    public void drawsNothingAndSelectsNoBandBeforeTheFirstResults() {
        Object lock = new Object();
        SpectrumRenderer2 engine = new SpectrumRenderer2(lock);
        SceneRenderer camera = new SceneRenderer(engine, new MirrorRenderer20(lock), lock);
        engine.setAnalyzerSource(controller);
        engine.onSurfaceCreated();
        // The controller was never started and no chunk was fed, so the draw has no results to lay
        // out.
        camera.onSizeChanged(800, 480);
        camera.draw();
        assertEquals(0, engine.getBarCount());
        camera.focusAt(400, 240);
        // -1 means no band is selected.
        assertEquals(-1, camera.getFocusState());
    }
}
