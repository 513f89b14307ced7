/*
 * Base for per-preset settings: each instance opens the private SharedPreferences file named by
 * presetName and keeps one editor that all subclass setters share. Subclasses turn the stored
 * values into render state and receive store flags through setOptions.
 */
package app.settings2;

import android.content.Context;
import android.content.SharedPreferences;

import com.seltenex.spectrolizer.App;

import app.colorpicker.PreferenceProvider;

public abstract class PreferenceSettings implements PreferenceProvider {
    protected final SharedPreferences preferences;
    protected final SharedPreferences.Editor editor;

    public PreferenceSettings(String presetName) {
        preferences = App.getInstance().getSharedPreferences(presetName, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * The listener hears changes to any key in this preset's file.
     */
    public void addPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public abstract void applyRenderState(AnalyzerOptions options,  ColorPreset colorPreset,
                                          SpectrumPreset spectrumPreset, Object context, boolean isActive);

    protected abstract void setOptions(PresetManager.StoreFlags options);
}
