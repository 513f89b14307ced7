/*
 * Exercises preset storage the way a user would meet it across restarts. Each step edits, saves,
 * overwrites or deletes presets, then builds a fresh PresetManager that can only see what reached
 * the files. Saving works only once the store is marked ready: with ready true the actions succeed
 * and the counts grow, while with ready false they return false and nothing is written. Two
 * further tests check other pieces. One checks how the scientific view's presentation mode reaches
 * the background renderer. The other checks that a directory move keeps a file it cannot place.
 */
package app.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.MediaHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Layout and colour presets edited, saved, overwritten and deleted through PresetManager, on real
 * files under filesDir/Presets, read back by a new PresetManager (the next start); the free
 * edition's gating.
 */
@RunWith(RobolectricTestRunner.class)
public class PresetManagerTest {

    /**
     * Stands for a new process start: the new manager's state comes only from initialize(), so
     * anything asserted afterwards must have been saved to disk.
     */
    private static PresetManager start() {
        PresetManager presets = new PresetManager();
        presets.initialize();
        return presets;
    }

    @Test
    public void layoutPresetSavedAsNewOverwrittenAndDeletedAcrossRestarts() {
        // Marks the store as having answered; with false, as in the free-edition test, the save
        // actions return false and no file is written.
        AppManager.INSTANCE.getAppStore().setReady(true);
        PresetManager presets = start();
        // Counted before any save, so each later count is relative: builtIns + 1 means exactly one
        // user preset exists.
        int builtIns = presets.getLayoutPresetCount();

        // Called before the edits, which are then applied through the action code: 1 keeps the
        // edit as a new preset, 2 writes it over the selected one, and 0 drops it.
        presets.saveLayoutPresets();
        presets.getActiveLayoutPreset().setName("Mine");
        presets.getActiveLayoutPreset().setArcRadius(0.25f);
        assertTrue(presets.handleLayoutPresetAction(1));
        assertEquals(builtIns + 1, presets.getLayoutPresetCount());
        // The new preset is appended after the built-ins, so its index equals the old count and it
        // becomes the selection.
        assertEquals(builtIns, presets.getSelectedLayoutIndex());
        presets.resetState();

        PresetManager next = start();
        assertEquals(builtIns + 1, next.getLayoutPresetCount());
        assertEquals(builtIns, next.getSelectedLayoutIndex());
        assertEquals("Mine", next.getCurrentLayoutPreset().getLabel());
        assertEquals(0.25f, next.getCurrentLayoutPreset().getArcRadius(), 0f);

        next.saveLayoutPresets();
        next.getActiveLayoutPreset().setName("Mine, again");
        // Action 2 replaces the selected user preset in place. Removing index builtIns later
        // brings the count back to builtIns, which shows no second entry was added.
        assertTrue(next.handleLayoutPresetAction(2));
        next.resetState();
        assertEquals("Mine, again", start().getCurrentLayoutPreset().getLabel());

        // Index builtIns is the first user preset, which is stored as 000001.vlp under
        // filesDir/Presets. Its file must be gone, and the next start must list only the
        // built-ins.
        next.onLayoutPresetRemoved(builtIns);
        File presetsDir = new File(App.getInstance().getFilesDir(), "Presets");
        assertFalse(new File(presetsDir, "000001.vlp").exists());
        assertEquals(builtIns, start().getLayoutPresetCount());
    }

    @Test
    public void colourPresetEditDiscardedOrSavedAcrossRestarts() {
        AppManager.INSTANCE.getAppStore().setReady(true);
        PresetManager presets = start();
        int builtIns = presets.getColorPresetCount();

        presets.saveColorPresets();
        presets.getActiveColorPreset().setName("Dropped");
        // Action 0 returns true but keeps nothing, so the count stays at builtIns and the
        // "Dropped" name is lost.
        assertTrue(presets.handleColorPresetAction(0));
        assertEquals(builtIns, presets.getColorPresetCount());

        presets.saveColorPresets();
        presets.getActiveColorPreset().setName("Kept");
        assertTrue(presets.handleColorPresetAction(1));
        presets.resetState();

        PresetManager next = start();
        assertEquals(builtIns + 1, next.getColorPresetCount());
        // Saving as new also selects the kept preset, and a restart restores that selection.
        assertEquals("Kept", next.getSelectedColorPreset().getLabel());
    }

    @Test
    public void freeEditionSavesNothingBeforeTheStoreAnswersAndRefusesPaidOptions() {
        // The store has not answered, so the app is held at the free level: editing is refused and
        // both save actions return false with the count unchanged.
        AppManager.INSTANCE.getAppStore().setReady(false);
        PresetManager presets = start();
        int builtIns = presets.getLayoutPresetCount();

        presets.saveLayoutPresets();
        assertFalse(presets.canEditPresets());
        assertFalse(presets.handleLayoutPresetAction(1));
        assertFalse(presets.handleLayoutPresetAction(2));
        assertEquals(builtIns, presets.getLayoutPresetCount());

        presets.setViewMode(PresetManager.ViewMode.Scientific);
        PresentationSettings scientific = (PresentationSettings) presets.getCurrentViewConfig();
        // A paid option refuses the change by returning false, and the flag keeps its old value.
        assertFalse(scientific.setShowExtraSpectrum(true));
        assertFalse(scientific.isShowExtraSpectrum());
    }

    @Test
    public void scientificViewSettingsChangeTheBackgroundTheEngineDraws() {
        // The engine, the background and the context share one render-settings object, so the view
        // config can reach all of them through applyRenderState.
        PresetManager presets = start();
        SpectrumRenderer2 engine = new SpectrumRenderer2(presets.getRenderSettings());
        MirrorRenderer20 background = new MirrorRenderer20(presets.getRenderSettings());
        Gles20Renderer context = new Gles20Renderer(engine, background, fps -> { }, presets.getRenderSettings());
        presets.setViewMode(PresetManager.ViewMode.Scientific);
        PresentationSettings scientific = (PresentationSettings) presets.getCurrentViewConfig();
        ColorPreset universal = new ColorPreset();

        scientific.setPresentationMode(0);
        scientific.applyRenderState(engine, universal, presets.getSelectedLayoutPreset(), context, false);
        // Presentation mode 0 gives a black background, read through getScrollPosition, and turns
        // on the engine's swapped layout. Mode 1 gives white.
        assertEquals(Color.BLACK, background.getScrollPosition());
        assertTrue(engine.isSwappedLayout());

        scientific.setPresentationMode(1);
        scientific.applyRenderState(engine, universal, presets.getSelectedLayoutPreset(), context, false);
        assertEquals(Color.WHITE, background.getScrollPosition());
    }

    @Test
    public void aPresetThatCannotBeMovedIsKept() throws Exception {
        File from = new File(App.getInstance().getFilesDir(), "OldPresets");
        File to = new File(App.getInstance().getFilesDir(), "NewPresets");
        // The target already holds a directory named like the preset, so the file has nowhere to
        // go. The && runs from.mkdirs() only if the first mkdirs succeeded.
        assertTrue(new File(to, "000001.vlp").mkdirs() && from.mkdirs());
        File preset = new File(from, "000001.vlp");
        assertTrue(preset.createNewFile());
        MediaHelper.moveDirectoryContents(from, to);
        // The source file must still exist after the move, so a failed move never loses a preset.
        assertTrue(preset.exists());
    }
}
