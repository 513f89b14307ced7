package com.seltenex.spectrolizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import app.res.ViewIds;
import app.settings2.AnalyzerOptions;
import app.settings2.RenderContext;

import com.seltenex.spectrolizer.service.MicrophoneAudioCaptureService;
import com.seltenex.spectrolizer.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** The player screen's microphone button starts the capture service, whose sound the renderer draws. */
@RunWith(RobolectricTestRunner.class)
public class MicrophoneSpectrumTest {
    @Test
    public void theMicButtonStartsTheCaptureAndItsToneReachesTheRenderer() throws Exception {
        // The shadowed microphone hears a 1 kHz tone at half of full scale.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long frame;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, frame++) {
                    short s = (short) (16384 * Math.sin(2 * Math.PI * 1000 * frame / 44100.0));
                    data[i] = (byte) s;
                    data[i + 1] = (byte) (s >> 8);
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Launch.mainActivity();
        shadowOf(app).clearStartedServices();
        activity.findViewById(ViewIds.mic_button).performClick();

        // Android starts the service the button asked for.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MicrophoneAudioCaptureService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MicrophoneAudioCaptureService.class, started).create().startCommand(0, 1);
        assertTrue(AppManager.INSTANCE.getPlayerService().hasActiveStream());

        MainScreenController screen = AppManager.getCurrentScreen();
        RenderContext renderer = screen.getRenderer();
        AnalyzerOptions spectrum = screen.getSessionState();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
        // 60 bands over ten octaves from 20 Hz; 1 kHz is band 33.
        spectrum.setSelectedIndex(33);
        for (int i = 0; i < 300 && spectrum.getFrameMax() < 0.4f; i++) {
            Thread.sleep(10);
            renderer.onDrawFrame(null);
        }
        assertTrue(spectrum.getFrameMax() >= 0.4f);
        activity.findViewById(ViewIds.mic_button).performClick();
        assertFalse(AppManager.INSTANCE.getPlayerService().hasActiveStream());
    }
}
