/*
 * Goes from a click on the mic button to a drawn spectrum. The recorder is fed a steady tone, the
 * service Android was asked to start is run by hand, and the renderer is drawn until the tone's
 * band is loud. A second click must end the stream.
 */
package com.seltenex.spectrolizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import app.audio.AudioCaptureTest;
import app.res.ViewIds;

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
        // Every AudioRecord created after this reads from the tone source instead of silence.
        ShadowAudioRecord.setSource(new AudioCaptureTest.Tone1kHz());
        Application app = RuntimeEnvironment.getApplication();
        // With the permission already granted, the click starts capture at once instead of asking
        // for it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Launch.mainActivity();
        // Clears services started during launch, so the next started service is the one the click
        // asked for.
        shadowOf(app).clearStartedServices();
        activity.findViewById(ViewIds.mic_button).performClick();

        // Android starts the service the button asked for.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MicrophoneAudioCaptureService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service, so the test builds it from the captured
        // intent and delivers start id 1.
        Robolectric.buildService(MicrophoneAudioCaptureService.class, started).create().startCommand(0, 1);
        assertTrue(AppManager.INSTANCE.getPlayerService().hasActiveStream());

        // 60 bands over ten octaves from 20 Hz; 1 kHz is band 33.
        assertTrue(LocalFileSpectrumTest.drawBand(33).getFrameMax() >= 0.4f);
        // A second click on the same button stops the capture, and the player no longer has a
        // stream.
        activity.findViewById(ViewIds.mic_button).performClick();
        assertFalse(AppManager.INSTANCE.getPlayerService().hasActiveStream());
    }
}
