package com.seltenex.spectrolizer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;

import app.audio.AudioPlayer;
import app.res.StringIds;
import app.settings2.AnalyzerOptions;
import app.settings2.RenderContext;

import com.seltenex.spectrolizer.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * A file opened on the player screen plays with its media notification, its PCM is analyzed, and the
 * GL renderer draws its spectrum.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFileSpectrumTest {
    /**
     * Makes the GL thread's calls on the renderer that the player screen gave its GLSurfaceView,
     * with the given band selected, until that band reads loud or two seconds have passed.
     */
    static AnalyzerOptions drawBand(int band) throws InterruptedException {
        // The player screen that Launch started.
        MainScreenController screen = AppManager.getCurrentScreen();
        RenderContext renderer = screen.getRenderer();
        AnalyzerOptions spectrum = screen.getSessionState();
        // Created, then sized, before any frame, in the order GLSurfaceView's thread uses.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
        spectrum.setSelectedIndex(band);
        // Up to 200 frames 10 ms apart, which is about 2 s, stopping as soon as the band reads 0.4
        // or more.
        for (int i = 0; i < 200 && spectrum.getFrameMax() < 0.4f; i++) {
            Thread.sleep(10);
            renderer.onDrawFrame(null);
        }
        return spectrum;
    }

    @Test
    public void anOpenedFilePlaysWithItsNotificationAndItsToneReachesTheRenderer() throws Exception {
        // Robolectric's decoder copies its input: the "MP3" holds 2 s of 16-bit stereo PCM, 440 Hz at half scale.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "tone.mp3");
        file.createNewFile();
        // 2 s × 44100 frames × 4 bytes (2 channels × 2 bytes) = 352800 bytes.
        byte[] pcm = new byte[2 * 44100 * 4];
        for (int i = 0; i < pcm.length; i += 2) {
            // i / 4 is the frame index, so both channels of a frame get the same sample; 16384 is
            // half of 32768.
            short s = (short) (16384 * Math.sin(2 * Math.PI * 440 * (i / 4) / 44100.0));
            // 16-bit PCM is little-endian, low byte first.
            pcm[i] = (byte) s;
            pcm[i + 1] = (byte) (s >> 8);
        }
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
        // KEY_DURATION is in microseconds: 2000000 is 2 s.
        format.setLong(MediaFormat.KEY_DURATION, 2000000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, pcm);

        // A VIEW intent for the file, as a file manager or a share sends it.
        Launch.mainActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))
                .setClass(app, MainActivity.class));
        assertEquals(AudioPlayer.PlaybackState.Playing, AppManager.INSTANCE.getPlayerService().getPlaybackState());

        // The session service posts its notification, with the file's name and a pause action.
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("tone.mp3", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // While playing, the middle action is pause.
        assertEquals(app.getString(StringIds.pause), posted.actions[1].title.toString());

        // The free level: 60 bands over ten octaves from 20 Hz; 440 Hz is band 26.
        AnalyzerOptions spectrum = drawBand(26);
        assertEquals(60, spectrum.getBarCount());
        // A half-scale tone reads 0.5, within 0.08.
        assertEquals(0.5f, spectrum.getFrameMax(), 0.08f);
    }
}
