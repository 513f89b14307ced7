/*
 * Exercises AudioEffectsManager through Robolectric shadows: the first test builds a manager
 * directly and switches preset reverb and the effects on and off, and the second plays a silent
 * file in the main activity, opens the effects list from the player's toolbar and drives its rows.
 * Effects are read back through reflection on the manager's private fields, so the assertions see
 * the very AudioEffect instances it holds. The @After hook stops the player after each test so a
 * player started by one does not carry into the next.
 */
package app.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.res.ViewIds;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.Launch;
import com.seltenex.spectrolizer.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AudioEffectsManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theEffectsOpenOnTheirOwnSessionAndSwitchOnAndOff() {
        final UUID reverb = AudioEffect.EFFECT_TYPE_PRESET_REVERB;
        // The descriptor's type is the preset reverb UUID and its implementation UUID is random,
        // so only the type matters.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(reverb.toString(), UUID.randomUUID().toString(),
                AudioEffect.EFFECT_AUXILIARY, "reverb", "test"));
        final AudioEffectsManager effects = new AudioEffectsManager(app, false);
        assertNotEquals(0, effects.getSampleRate());

        // Granted after the constructor ran, so the manager was built without
        // MODIFY_AUDIO_SETTINGS.
        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        effects.stop();
        effects.setPresetReverbEnabled(true);
        assertTrue(effects.isPresetReverbEnabled());

        effects.setEffectsEnabled(true);
        assertTrue(effects.isEffectsEnabled());
        effects.setEffectsEnabled(false);
        // A fresh manager reports the effects off after the first one disabled them, so the switch
        // state is kept outside the instance.
        assertFalse(new AudioEffectsManager(app, false).isEffectsEnabled());
        assertEquals(effects.getGain(), android.media.AudioTrack.getMaxVolume(), 0f);
    }

    @After
    public void stopPlayer() {
        Launch.stopPlayer();
    }

    /**
     * Reads a private field by its name, so renaming that field in AudioEffectsManager breaks
     * these tests at run time with NoSuchFieldException.
     */
    private static AudioEffect effect(AudioEffectsManager effects, String name) throws Exception {
        Field field = AudioEffectsManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return (AudioEffect) field.get(effects);
    }

    @Test
    public void thePlayersMenuOpensTheEffectsOfThePlayingTrack() throws Exception {
        for (UUID type : new UUID[] {AudioEffect.EFFECT_TYPE_EQUALIZER, AudioEffect.EFFECT_TYPE_BASS_BOOST,
                AudioEffect.EFFECT_TYPE_VIRTUALIZER}) {
            // Insert effects for equalizer, bass boost and virtualizer, each with a random
            // implementation UUID.
            ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(type.toString(), UUID.randomUUID().toString(),
                    AudioEffect.EFFECT_INSERT, "effect", "test"));
        }
        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.FOREGROUND_SERVICE);
        // The fake decoder copies every input buffer straight to its output, so the extracted
        // bytes pass through unchanged.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        File file = new File(app.getFilesDir(), "silence.mp3");
        file.createNewFile();
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, 10000000);
        // 10 s × 44100 frames × 4 bytes (two channels of two bytes) gives 1,764,000 bytes of
        // zeros, matching the 10,000,000 µs duration set above.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, new byte[10 * 44100 * 4]);
        // Starts the activity with a VIEW intent for the file, as opening it from another app
        // would.
        ActivityController<MainActivity> controller = Launch.mainActivity(new Intent(Intent.ACTION_VIEW,
                Uri.fromFile(file)).setClass(app, MainActivity.class));
        Launch.acceptDialogs(controller);
        MainActivity activity = controller.get();
        AudioEffectsManager effects = AppManager.INSTANCE.getPlayerService().getAudioEffects();

        Toolbar toolbar = activity.getPlayerFragment().getView().findViewById(ViewIds.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(ViewIds.menu_audio_fx, 0));
        Launch.idle(100);
        // The effects screen is the fragment in screen_container, whose root view is the
        // RecyclerView itself.
        RecyclerView list = (RecyclerView) activity.getPlayerFragment().getChildFragmentManager()
                .findFragmentById(ViewIds.screen_container).getView();
        Equalizer equalizer = (Equalizer) effect(effects, "equalizer");
        // The effects switch, the virtualizer and bass boost strengths, the preset, each band,
        // then spatial audio and the sound settings.
        assertEquals(6 + equalizer.getNumberOfBands(), list.getAdapter().getItemCount());
        // A new install starts with the effects off: the switch turns them on, off and on again.
        for (boolean on : new boolean[] {true, false, true}) {
            // Row 0 is the switch, and each click flips all three effects together, checked for
            // true, then false, then true.
            list.getChildAt(0).performClick();
            for (String name : new String[] {"equalizer", "bassBoost", "virtualizer"}) {
                assertEquals(on, effect(effects, name).getEnabled());
            }
        }
        // A step of the d-pad moves the bass boost strength; a click on the first band row (the
        // last band) sets it to 0 dB, the only level of the shadow's range.
        View strength = ((ViewGroup) list.getChildAt(2).findViewById(ViewIds.item_secondary_accessory)).getChildAt(0);
        strength.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // level is kept to check later that the bass strength is restored after the effects
        // reopen.
        short level = ((BassBoost) effect(effects, "bassBoost")).getRoundedStrength();
        assertTrue(level > 0);
        // Row 4 is scrolled into view first because findViewHolderForAdapterPosition returns null
        // for an item not yet laid out.
        list.scrollToPosition(4);
        Launch.idle(100);
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertEquals(0, equalizer.getBandLevel((short) (equalizer.getNumberOfBands() - 1)));

        activity.onBackPressed();
        Launch.idle(100);
        // Leaving the effects screen keeps the same Equalizer instance and its enabled state.
        assertSame(equalizer, effect(effects, "equalizer"));
        assertTrue(equalizer.getEnabled());
        // With the track stopped (a new one opens the effects itself), the player screen stopping
        // as the app goes to the background releases the effects, and its start opens them again.
        Launch.stopPlayer();
        controller.pause().stop().start().resume();
        Launch.idle(100);
        // The field is read again because reopening may replace the instance; the enabled flag and
        // bass strength must carry over from before the release.
        assertTrue(effect(effects, "equalizer").getEnabled());
        assertEquals(level, ((BassBoost) effect(effects, "bassBoost")).getRoundedStrength());
    }
}
