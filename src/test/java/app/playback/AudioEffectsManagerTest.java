package app.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.audiofx.AudioEffect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioEffect;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AudioEffectsManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theEffectsOpenOnTheirOwnSessionAndSwitchOnAndOff() {
        final UUID reverb = AudioEffect.EFFECT_TYPE_PRESET_REVERB;
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(reverb.toString(), UUID.randomUUID().toString(),
                AudioEffect.EFFECT_AUXILIARY, "reverb", "test"));
        final AudioEffectsManager effects = new AudioEffectsManager(app, false);
        assertNotEquals(0, effects.getSampleRate());

        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        effects.stop();
        effects.setPresetReverbEnabled(true);
        assertTrue(effects.isPresetReverbEnabled());

        effects.setEffectsEnabled(true);
        assertTrue(effects.isEffectsEnabled());
        effects.setEffectsEnabled(false);
        assertFalse(new AudioEffectsManager(app, false).isEffectsEnabled());
        assertEquals(effects.getGain(), android.media.AudioTrack.getMaxVolume(), 0f);
    }
}
