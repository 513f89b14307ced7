package app.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import app.audio.AnalyzerController;
import app.audio.AudioFormatInfo;
import com.seltenex.spectrolizer.SpectrumAnalyzer;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The GLES 1.x engine against the GLES 2.0 one: fed by the same analyzer, they must build the same
 * bars, peaks, lines and spectrogram rows. Both draw through Robolectric's no-op GL shadows.
 * Waits in src/test/waiting until com/seltenex/spectrolizer/App.java, and with it SpectrumAnalyzer,
 * AnalyzerController, SpectrumRenderer2 and GlPlotRenderer, joins the default build; then it moves
 * to src/test/java/app/settings2/.
 */
@RunWith(RobolectricTestRunner.class)
public class GlPlotRendererTest {
    /**
     * Each frame is written as two 16-bit samples, so the frame size must come to 4 bytes.
     */
    private static final AudioFormatInfo STEREO = new AudioFormatInfo(44100, 2, 2);

    /** SpectrumRenderer2's buffers and the GlPlotRenderer fields that hold the same thing. */
    private static final String[][] BARS = {{"lowBarsTop", "bassBars"}, {"lowBarsBottom", "glowPrimaryOffset"},
            {"highBarsTop", "glowSecondary"}, {"highBarsBottom", "airBars"}, {"glowTop", "outlineLayer"},
            {"glowBottom", "altBuffer2"}, {"peakTop", "auxLineA"}, {"peakBottom", "auxLineB"}};
    private static final String[][] LINES = {{"primaryCurve", "getModeB"}, {"secondaryCurve", "indicatorB"},
            {"startMarkerLayer", "indicatorC"}, {"endMarkerLayer", "applyBlendMode"}};

    private static Object field(Object o, String name) throws Exception {
        // Fields are searched up the class chain, since either engine may declare them in a
        // superclass.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // declared in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static String vertices(Object mesh) throws Exception {
        // A missing mesh prints as "none", so both engines may lack it and still compare equal.
        return mesh == null ? "none" : Arrays.toString((float[]) field(mesh, "vertices"));
    }

    /** Three tenths of a second of 440 Hz on the left and 3520 Hz on the right, analyzed. */
    private static AnalyzerController analyzeTones() {
        // 100 results per second, one band per semitone: 120 bands.
        final SpectrumAnalyzer analyzer = new SpectrumAnalyzer(STEREO, 100, 1f, 1, 100);
        // 0.3 s at 44100 Hz is 13230 frames.
        int frames = 44100 * 3 / 10;
        ByteBuffer pcm = ByteBuffer.allocateDirect(frames * STEREO.frameSize).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            double t = i / 44100.0;
            // An amplitude of 16384 is half of full 16-bit scale, so no sample clips.
            pcm.putShort((short) (16384 * Math.sin(2 * Math.PI * 440 * t)));
            pcm.putShort((short) (16384 * Math.sin(2 * Math.PI * 3520 * t)));
        }
        analyzer.analyze(pcm);
        // 0.3 s at 100 results per second is 30 results.
        assertEquals(30, analyzer.getResultsProcessed());
        // Both renderers read this one analyzer, so they see identical results.
        return new AnalyzerController(100, 1, 1) {
            @Override
            public SpectrumAnalyzer getAnalyzer() {
                return analyzer;
            }
        };
    }

    private static void configure(AnalyzerOptions options, AnalyzerController source, AnalyzerOptions.Orientation orientation, boolean swapped) {
        options.setAnalyzerSource(source);
        // The surface is created and sized before the options are set, in the same order for both
        // engines.
        options.onSurfaceCreated();
        options.onSurfaceChanged(800, 400);
        options.setLayoutMode(orientation);
        // Mirroring is enabled only for the straight layout.
        options.setMirrored(orientation != AnalyzerOptions.Orientation.Circular);
        options.setPeaksEnabled(true);
        options.setSecondaryOutline(true);
        options.setScaleMode(-1);
        options.setSecondaryFadeMode(AnalyzerOptions.FadeMode.Faded);
        options.setStartMarkerMode(AnalyzerOptions.FadeMode.Full);
        options.setEndMarkerMode(AnalyzerOptions.FadeMode.Faded);
        options.setEndMarkerAlignment(AnalyzerOptions.Alignment.OuterExtremeLine);
        options.setSelectedIndex(53);
        options.setSwappedLayout(swapped);
    }

    private static void assertSameGeometry(AnalyzerOptions.Orientation orientation, boolean swapped) throws Exception {
        AnalyzerController source = analyzeTones();
        SpectrumRenderer2 gles2 = new SpectrumRenderer2(new Object());
        GlPlotRenderer gles1 = new GlPlotRenderer(new Object());
        configure(gles2, source, orientation, swapped);
        configure(gles1, source, orientation, swapped);
        gles2.setViewportSize(800, 400);
        gles1.setViewportSize(800, 400);
        // Both engines run the same three update and render frames in lockstep, so any per-frame
        // state advances alike.
        for (int frame = 0; frame < 3; frame++) {
            gles2.update();
            gles1.update();
            gles2.render();
            gles1.render();
        }

        // Frame maxima must match exactly, not within a tolerance.
        assertEquals(gles2.getFrameMax(), gles1.getFrameMax(), 0f);
        // A positive maximum rules out both engines matching only because both are empty.
        assertTrue(gles1.getFrameMax() > 0f);
        for (String[] pair : BARS)
            assertEquals(pair[1], vertices(field(gles2, pair[0])), vertices(field(gles1, pair[1])));
        // A ring outline is sampled at other steps in GLES 1.x; straight lines must match.
        if (orientation != AnalyzerOptions.Orientation.Circular)
            for (String[] pair : LINES)
                assertEquals(pair[1], vertices(field(gles2, pair[0])), vertices(field(gles1, pair[1])));
        assertEquals(vertices(field(gles2, "cursorLine")), vertices(field(gles1, "cursorLine")));
        // A touch selects the same band.
        for (float x = -1.5f; x <= 1.5f; x += 0.25f) {
            PointF touch = new PointF(x, 0.3f);
            assertEquals(gles2.indexAt(touch), gles1.hitTestIndex(touch));
        }
        // Spectrogram rows are compared as the pixel rows last written to each texture.
        assertEquals(Arrays.toString((int[]) field(field(gles2, "textureTop"), "rowBuffer")),
                Arrays.toString((int[]) field(field(gles1, "colorsA"), "row")));
        assertEquals(Arrays.toString((int[]) field(field(gles2, "textureBottom"), "rowBuffer")),
                Arrays.toString((int[]) field(field(gles1, "colorsB"), "row")));
    }

    @Test
    public void linearLayoutDrawsWhatTheGles2EngineDraws() throws Exception {
        // The swapped layout fills the buffers through another path.
        assertSameGeometry(AnalyzerOptions.Orientation.Horizontal, false);
        assertSameGeometry(AnalyzerOptions.Orientation.Horizontal, true);
    }

    @Test
    public void circularLayoutDrawsWhatTheGles2EngineDraws() throws Exception {
        assertSameGeometry(AnalyzerOptions.Orientation.Circular, false);
        assertSameGeometry(AnalyzerOptions.Orientation.Circular, true);
    }
}
