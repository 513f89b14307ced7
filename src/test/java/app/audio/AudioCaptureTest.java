/*
 * Drives capture through Robolectric's shadowed AudioRecord, fed by a synthetic 1 kHz source, into
 * the analyzer controller's chunk pool. The capture gets a 16-bit mono format, a chunk size
 * derived from that format and the controller's pool. The controller is started first so chunks
 * have a consumer. The test polls for 20 results, stops both, finds the loudest value of the
 * newest result, then checks that stopping reported a null error message.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.seltenex.spectrolizer.SpectrumAnalyzer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioCaptureTest {
    /** A shadowed microphone that hears a 1 kHz tone at half of full scale, 16-bit mono. */
    public static class Tone1kHz implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Frame counter kept across reads, so the tone's phase runs on from one buffer to the
         * next.
         */
        private long frame;

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            // Writes whole 16-bit samples only; with an odd size the last byte is left as it was.
            // Each sample advances frame by one because the stream is mono.
            for (int i = offset; i + 1 < offset + size; i += 2, frame++) {
                short s = (short) (16384 * Math.sin(2 * Math.PI * 1000 * frame / 44100.0));
                // Little-endian: low byte first, then high byte.
                data[i] = (byte) s;
                data[i + 1] = (byte) (s >> 8);
            }
            try {
                // A 1 ms pause per read keeps the reading thread from spinning.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // Reports 0 bytes read when interrupted.
                return 0;
            }
            return size;
        }
    }

    @Test
    public void theMicrophoneToneIsAnalyzedInItsBand() throws Exception {
        ShadowAudioRecord.setSource(new Tone1kHz());
        AnalyzerController controller = new AnalyzerController(100, 1, 1);
        AudioCapture capture = new AudioCapture();
        // Starts as "none", so the final null check shows onError was called with null, not merely
        // never called.
        final String[] errors = {"none"};
        capture.setErrorListener(new AudioCapture.ErrorListener() {
            @Override
            public void onError(String errorMessage) {
                errors[0] = errorMessage;
            }
        });
        capture.setFormat(new AudioFormatInfo(44100, 1, 2));
        capture.setChunkBytes(capture.getFormat().getBufferSize(100));
        capture.setChunkPool(controller.getChunkPool());
        // Controller first, so its worker is consuming before capture starts filling the pool.
        controller.start();
        capture.start();
        SpectrumAnalyzer analyzer = null;
        // Up to 500 polls of 10 ms; the analyzer may still be null before the first chunk is
        // processed.
        for (int i = 0; i < 500 && (analyzer == null || analyzer.getResultsProcessed() < 20); i++) {
            Thread.sleep(10);
            analyzer = controller.getAnalyzer();
        }
        capture.stop();
        controller.stop();
        assertTrue(analyzer.getResultsProcessed() >= 20);
        assertFalse(analyzer.stereo);

        float[] values = new float[analyzer.valuesPerResult];
        analyzer.readResults((int) ((analyzer.getResultsProcessed() - 1) % analyzer.resultCount), values);
        // Mono input gives one value per sensor, so the index of the loudest value is the band
        // itself.
        int loudest = 0;
        for (int i = 0; i < values.length; i++)
            if (values[i] > values[loudest])
                loudest = i;
        // 1 kHz is 67.7 semitones above 20 Hz.
        assertEquals(67, loudest);
        // A requested stop reports no error message.
        Thread.sleep(100);
        // Idling after the sleep delivers any callback posted to the main thread while capture was
        // stopping.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, errors[0]);
    }
}
