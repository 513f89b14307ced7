/*
 * Drives the GLES2 and GLES1 contexts through the surface calls in the order GLSurfaceView makes
 * them. The test clock is advanced 20 ms per frame, so the measured rate is known in advance. Only
 * the context that called bind() last owns the surface; any other context draws nothing and
 * reports no rate.
 */
package app.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The GLES2 surface renderer as GLSurfaceView drives it: it draws the view mode that is set
 * (0 masked, 1 3-D camera, 2 VR stereo) and hands the frame rate to its frame listener; the
 * GLES1 pair does the same.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewModesTest {
    /**
     * Filled by the frame listener that each context is given, as rates::add.
     */
    private final List<Integer> rates = new ArrayList<>();
    private final RenderContext.RenderSettings settings = new RenderContext.RenderSettings();
    private SpectrumRenderer2 engine;
    private Gles20Renderer context;

    @Before
    public void createSurface() {
        engine = new SpectrumRenderer2(settings);
        context = new Gles20Renderer(engine, new MirrorRenderer20(settings), rates::add, settings);
        // Binding makes this context the surface owner. Without it, onDrawFrame would draw
        // nothing, as the last test shows.
        context.bind();
        context.onSurfaceCreated(null, null);
        context.onSurfaceChanged(null, 1280, 720);
    }

    @Test
    public void drawsEachViewModeAndReportsTheFrameRate() {
        // Three modes of 30 frames each give 90 frames over 1.8 s of test clock, so at least one
        // rate report is due.
        for (int mode = 0; mode < 3; mode++) {
            context.setRenderMode(mode);
            for (int frame = 0; frame < 30; frame++) {
                context.onDrawFrame(null);
                ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            }
        }
        // Split mode is set on the scene renderer and must still read 1 after a frame is drawn
        // with it.
        context.getSceneRenderer().setSplitMode(1);
        context.onDrawFrame(null);
        assertEquals(1, context.getSceneRenderer().getSplitMode());

        assertTrue(rates.size() >= 1);
        // 20 ms per frame is 1000 / 20 = 50 fps, and a 1 fps tolerance is allowed.
        assertEquals(50, (int) rates.get(0), 1);
        // Rates of 30 fps or more move the engine's pacing halfway towards them.
        assertEquals((60 + rates.get(0)) / 2, engine.getRefreshRate(), 1);
    }

    @Test
    public void theGles1PairDrawsEachViewModeToo() {
        GlPlotRenderer plot = new GlPlotRenderer(settings);
        // The GLES1 plot and background are wired like the GLES2 pair and report into the same
        // list.
        Gles10Renderer gles1 = new Gles10Renderer(plot, new MirrorRenderer10(settings), rates::add, settings);
        gles1.bind();
        gles1.onSurfaceCreated(null, null);
        gles1.onSurfaceChanged(null, 1280, 720);
        for (int mode = 0; mode < 3; mode++) {
            gles1.setRenderMode(mode);
            for (int frame = 0; frame < 30; frame++) {
                gles1.onDrawFrame(null);
                ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            }
        }
        assertEquals(50, (int) rates.get(0), 1);
    }

    @Test
    public void aContextThatDoesNotOwnTheSurfaceDrawsNothing() {
        Gles20Renderer other = new Gles20Renderer(engine, new MirrorRenderer20(settings), rates::add, settings);
        // Binding a second context takes the surface from the first one. Its 60 frames, 1.2 s of
        // clock, must then report no rate at all.
        other.bind();
        for (int frame = 0; frame < 60; frame++) {
            context.onDrawFrame(null);
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        }
        assertTrue(rates.isEmpty());
    }
}
