/*
 * Builds the editor dialog for the active spectrum layout preset. Each PreferenceItem field
 * creates one widget bound to itself as its store, so the widget reads through getValue and writes
 * through setValue, which converts the widget value and writes it straight into the shared
 * settings object. createContent keeps the host, builds the widgets in a fixed order under two
 * category entries, and attaches an icon and the preset menu. release drops the host again. The
 * menu callback runs a layout preset action and either moves to the layout presets page or shows
 * an error.
 */
package app.settings2;

import androidx.core.content.res.ResourcesCompat;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.colorpicker.DialogContent;
import app.colorpicker.EditTextPreference;
import app.colorpicker.EmptyPreference;
import app.colorpicker.ListDialogPreference;
import app.colorpicker.MenuCallback;
import app.colorpicker.Preference;
import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceItem;
import app.colorpicker.PreferenceProvider;
import app.colorpicker.SeekBarPreference;
import app.colorpicker.SwitchItem;
import app.res.ArrayIds;
import app.res.DrawableIds;
import app.res.MenuResIds;
import app.res.StringIds;
import app.res.ViewIds;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.ui.MainActivity;

import java.util.ArrayList;

/**
 * The host calls createContent to get the dialog and release when it is done; screen is set only
 * between those two calls.
 */
public class SettingsScreen implements PreferenceProvider {
    private PreferenceHost screen;
    /**
     * Attached to the dialog in createContent; onPrepareMenu does nothing, so the visibility of
     * the overwrite item is decided only when the menu is created.
     */
    private final MenuCallback menuCallback = new MenuCallback() {
        @Override
        public void onPrepareMenu(Menu menu) {}

        @Override
        public void onCreateMenu(Menu menu, MenuInflater inflater) {
            // Clearing first keeps a repeated onCreateMenu call from leaving two copies of the
            // preset items.
            menu.clear();
            inflater.inflate(MenuResIds.presetLayouts, menu);
            MenuItem latest = menu.findItem(ViewIds.presetLayoutLatest);
            // findItem returns null when the inflated menu has no such id, so the visibility step
            // is skipped rather than failing.
            if (latest != null) {
                // Overwrite is shown only while the selected layout preset is a custom one.
                latest.setVisible(AppManager.INSTANCE.getUiProxies().getCurrentLayoutPreset().getPriority() > 0);
            }
        }

        @Override
        public boolean onMenuItemSelected(MenuItem item) {
            // Maps the three menu ids to preset actions 0, 1 and 2; returning true marks the event
            // as consumed, while false leaves any other item to the host.
            int itemId = item.getItemId();
            if (itemId == ViewIds.presetLayoutDefault) {
                showPresetLayout(0);
                return true;
            } else if (itemId == ViewIds.presetLayoutAlternate) {
                showPresetLayout(1);
                return true;
            } else if (itemId == ViewIds.presetLayoutLatest) {
                showPresetLayout(2);
                return true;
            }
            return false;
        }

        // On success opens the layout presets page, otherwise shows an error message.
        private void showPresetLayout(int preset) {
            // The boolean result picks the branch; each branch looks the activity up again and
            // does nothing when there is none.
            if (AppManager.INSTANCE.getUiProxies().handleLayoutPresetAction(preset)) {
                MainActivity activity = AppManager.getMainActivity();
                if (activity != null) {
                    // The editor is closed before navigating to the layout presets page.
                    activity.getCurrentFragment().getChildFragmentManager().popBackStack();
                    activity.navigateTo(Uri.parse("player://LayoutPresets"));
                }
            } else {
                MainActivity activity = AppManager.getMainActivity();
                if (activity != null) {
                    activity.showMessageDialog(activity.getString(StringIds.layoutPresetError));
                }
            }
        }
    };
    /**
     * Text field whose value is the preset's name; setStore(this) makes the widget read from
     * getValue and write through setValue.
     */
    private final PreferenceItem presetName = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            EditTextPreference presetPref = new EditTextPreference(resources.getString(StringIds.presetName));
            presetPref.setStore(this);
            return presetPref;
        }

        @Override
        public void setValue(Object value) {
            // The cast expects a String; any other type from the widget throws ClassCastException.
            applyValue((String) value);
        }

        @Override
        public String getValue() {
            return getSettings(SettingsScreen.this).getName();
        }

        public void applyValue(String value) {
            getSettings(SettingsScreen.this).setName(value);
        }
    };
    /**
     * The selected list index round-trips through Orientation.value and Orientation.fromValue, so
     * the order of the themeModes entries has to match those values.
     */
    private final PreferenceItem themeMode = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ListDialogPreference listPref = new ListDialogPreference(resources.getString(StringIds.themeMode));
            listPref.setEntries(resources.getTextArray(ArrayIds.themeModes));
            listPref.setStore(this);
            return listPref;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Integer) value);
        }

        @Override
        public Integer getValue() {
            return getSettings(SettingsScreen.this).getOrientation().value;
        }

        public void applyValue(Integer value) {
            getSettings(SettingsScreen.this).setOrientation(AnalyzerOptions.Orientation.fromValue(value));
        }
    };
    /**
     * This switch reads and writes the preset's reversed flag.
     */
    private final PreferenceItem keepScreenOn = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            SwitchItem switchPref = new SwitchItem(resources.getString(StringIds.keepScreenOn));
            switchPref.setSource(this);
            return switchPref;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Boolean) value);
        }

        @Override
        public Boolean getValue() {
            return getSettings(SettingsScreen.this).isReversed();
        }

        public void applyValue(Boolean value) {
            getSettings(SettingsScreen.this).setReversed(value);
        }
    };
    /**
     * This switch reads and writes the preset's mirroring flag.
     */
    private final PreferenceItem hideHints = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            SwitchItem switchPref = new SwitchItem(resources.getString(StringIds.hideHints));
            switchPref.setSource(this);
            return switchPref;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Boolean) value);
        }

        @Override
        public Boolean getValue() {
            return getSettings(SettingsScreen.this).isMirroring();
        }

        public void applyValue(Boolean value) {
            getSettings(SettingsScreen.this).setMirroring(value);
        }
    };
    /**
     * The slider runs 0 to 1000 and stores the arc radius as the value over 1000: position 250
     * stores 0.25, and 0.25 reads back as 250.
     */
    private final PreferenceItem volume = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            SeekBarPreference seekBarPref = new SeekBarPreference(resources.getString(StringIds.volume));
            seekBarPref.setRange(0, 1000);
            seekBarPref.setScale(1000.0f);
            seekBarPref.setStore(this);
            return seekBarPref;
        }

        @Override
        public void setValue(Object value) {
            // A null value throws NullPointerException when it is unboxed in applyValue's
            // division.
            applyValue((Integer) value);
        }

        @Override
        public Integer getValue() {
            // The int cast truncates, so a radius of 0.2999 reads back as 299 rather than rounding
            // to 300.
            return (int) (getSettings(SettingsScreen.this).getArcRadius() * 1000.0f);
        }

        public void applyValue(Integer value) {
            getSettings(SettingsScreen.this).setArcRadius(value / 1000.0f);
        }
    };
    /**
     * Same 0 to 1000 over 1000 mapping as volume, applied to the inner section scale.
     */
    private final PreferenceItem reverbLevel = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            SeekBarPreference seekBarPref = new SeekBarPreference(resources.getString(StringIds.reverbLevel));
            seekBarPref.setRange(0, 1000);
            seekBarPref.setScale(1000.0f);
            seekBarPref.setStore(this);
            return seekBarPref;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Integer) value);
        }

        @Override
        public Integer getValue() {
            return (int) (getSettings(SettingsScreen.this).getInnerSectionScale() * 1000.0f);
        }

        public void applyValue(Integer value) {
            getSettings(SettingsScreen.this).setInnerSectionScale(value / 1000.0f);
        }
    };
    /**
     * Positions 0 to 100 over 10 map to an outer section scale of 0.0 to 10.0; the default of 10
     * stands for a scale of 1.0.
     */
    private final PreferenceItem zoomLevel = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            SeekBarPreference seekBarPref = new SeekBarPreference(resources.getString(StringIds.zoomLevel));
            seekBarPref.setRange(0, 100);
            seekBarPref.setScale(10.0f);
            seekBarPref.setStore(this);
            seekBarPref.setDefaultValue(10);
            return seekBarPref;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Integer) value);
        }

        @Override
        public Integer getValue() {
            return (int) (getSettings(SettingsScreen.this).getOuterSectionScale() * 10.0f);
        }

        public void applyValue(Integer value) {
            getSettings(SettingsScreen.this).setOuterSectionScale(value / 10.0f);
        }
    };
    /**
     * This switch reads and writes the preset's blur effect flag.
     */
    private final PreferenceItem smoothing = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            SwitchItem checkBox = new SwitchItem(resources.getString(StringIds.smoothing));
            checkBox.setSource(this);
            return checkBox;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Boolean) value);
        }

        @Override
        public Boolean getValue() {
            return getSettings(SettingsScreen.this).isBlurEffect();
        }

        public void applyValue(Boolean value) {
            getSettings(SettingsScreen.this).setBlurEffect(value);
        }
    };
    /**
     * This switch reads and writes the preset's frame blur effect flag.
     */
    private final PreferenceItem showFps = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            SwitchItem checkBox = new SwitchItem(resources.getString(StringIds.showFps));
            checkBox.setSource(this);
            return checkBox;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Boolean) value);
        }

        @Override
        public Boolean getValue() {
            return getSettings(SettingsScreen.this).isFrameBlurEffect();
        }

        public void applyValue(Boolean value) {
            getSettings(SettingsScreen.this).setFrameBlurEffect(value);
        }
    };
    /**
     * Positions 10 to 300 over 100 map to a spectrogram duration of 0.1 to 3.0; the default of 200
     * stands for 2.0.
     */
    private final PreferenceItem fadeSpeed = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            SeekBarPreference seekBarPref = new SeekBarPreference(resources.getString(StringIds.fadeSpeed));
            seekBarPref.setRange(10, 300);
            seekBarPref.setDefaultValue(200);
            seekBarPref.setScale(100.0f);
            seekBarPref.setStore(this);
            return seekBarPref;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Integer) value);
        }

        @Override
        public Integer getValue() {
            return (int) (getSettings(SettingsScreen.this).getSpectrogramDuration() * 100.0f);
        }

        public void applyValue(Integer value) {
            getSettings(SettingsScreen.this).setSpectrogramDuration(value / 100.0f);
        }
    };
    /**
     * These four list items share the colorModes entry array and the FadeMode mapping,
     * so the positions in that array must stay in step with the converter.
     */
    private final PreferenceItem visualizerMode = new PreferenceItem() {
        // Bound to the inner spectrogram: getValue reports the FadeMode's value as the selected
        // index, and applyValue turns the chosen index back into a FadeMode.
        @Override
        public Preference createPreference(Resources resources) {
            ListDialogPreference listPref = new ListDialogPreference(resources.getString(StringIds.visualizerMode));
            listPref.setEntries(resources.getTextArray(ArrayIds.colorModes));
            listPref.setStore(this);
            return listPref;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Integer) value);
        }

        @Override
        public Integer getValue() {
            return getSettings(SettingsScreen.this).getInnerSpectrogram().value;
        }

        public void applyValue(Integer value) {
            getSettings(SettingsScreen.this).setInnerSpectrogram(AnalyzerOptions.FadeMode.fromValue(value));
        }
    };
    /**
     * Same index mapping as visualizerMode, applied to the outer spectrogram.
     */
    private final PreferenceItem colorMode = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ListDialogPreference listPref = new ListDialogPreference(resources.getString(StringIds.colorMode));
            listPref.setEntries(resources.getTextArray(ArrayIds.colorModes));
            listPref.setStore(this);
            return listPref;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Integer) value);
        }

        @Override
        public Integer getValue() {
            return getSettings(SettingsScreen.this).getOuterSpectrogram().value;
        }

        public void applyValue(Integer value) {
            getSettings(SettingsScreen.this).setOuterSpectrogram(AnalyzerOptions.FadeMode.fromValue(value));
        }
    };
    /**
     * Same index mapping, applied to the far spectrogram.
     */
    private final PreferenceItem barStyle = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ListDialogPreference listPref = new ListDialogPreference(resources.getString(StringIds.barStyle));
            listPref.setEntries(resources.getTextArray(ArrayIds.colorModes));
            listPref.setStore(this);
            return listPref;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Integer) value);
        }

        @Override
        public Integer getValue() {
            return getSettings(SettingsScreen.this).getFarSpectrogram().value;
        }

        public void applyValue(Integer value) {
            getSettings(SettingsScreen.this).setFarSpectrogram(AnalyzerOptions.FadeMode.fromValue(value));
        }
    };
    /**
     * Same index mapping, applied to the near spectrogram.
     */
    private final PreferenceItem peakMode = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ListDialogPreference listPref = new ListDialogPreference(resources.getString(StringIds.peakMode));
            listPref.setEntries(resources.getTextArray(ArrayIds.colorModes));
            listPref.setStore(this);
            return listPref;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Integer) value);
        }

        @Override
        public Integer getValue() {
            return getSettings(SettingsScreen.this).getNearSpectrogram().value;
        }

        public void applyValue(Integer value) {
            getSettings(SettingsScreen.this).setNearSpectrogram(AnalyzerOptions.FadeMode.fromValue(value));
        }
    };
    /**
     * Source and output type share the lineStyles entry array, and the index maps through
     * Alignment.fromValue.
     */
    private final PreferenceItem sourceType = new PreferenceItem() {
        // Bound to the far spectrogram's Alignment binding.
        @Override
        public Preference createPreference(Resources resources) {
            ListDialogPreference listPref = new ListDialogPreference(resources.getString(StringIds.sourceType));
            listPref.setEntries(resources.getTextArray(ArrayIds.lineStyles));
            listPref.setStore(this);
            return listPref;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Integer) value);
        }

        @Override
        public Integer getValue() {
            return getSettings(SettingsScreen.this).getFarSpectrogramBinding().value;
        }

        public void applyValue(Integer value) {
            getSettings(SettingsScreen.this).setFarSpectrogramBinding(AnalyzerOptions.Alignment.fromValue(value));
        }
    };
    /**
     * Bound to the near spectrogram's Alignment binding.
     */
    private final PreferenceItem outputType = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ListDialogPreference listPref = new ListDialogPreference(resources.getString(StringIds.outputType));
            listPref.setEntries(resources.getTextArray(ArrayIds.lineStyles));
            listPref.setStore(this);
            return listPref;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Integer) value);
        }

        @Override
        public Integer getValue() {
            return getSettings(SettingsScreen.this).getNearSpectrogramBinding().value;
        }

        public void applyValue(Integer value) {
            getSettings(SettingsScreen.this).setNearSpectrogramBinding(AnalyzerOptions.Alignment.fromValue(value));
        }
    };
    /**
     * Positions 0 to 1000 over 10 map to a far spectrogram length of 0.0 to 100.0: position 355
     * stores 35.5.
     */
    private final PreferenceItem glowRadius = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            SeekBarPreference seekBarPref = new SeekBarPreference(resources.getString(StringIds.glowRadius));
            seekBarPref.setRange(0, 1000);
            seekBarPref.setScale(10.0f);
            seekBarPref.setStore(this);
            return seekBarPref;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Integer) value);
        }

        @Override
        public Integer getValue() {
            return (int) (getSettings(SettingsScreen.this).getFarSpectrogramLength() * 10.0f);
        }

        public void applyValue(Integer value) {
            getSettings(SettingsScreen.this).setFarSpectrogramLength(value / 10.0f);
        }
    };
    /**
     * Same 0 to 1000 over 10 mapping, applied to the near spectrogram length.
     */
    private final PreferenceItem barWidth = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            SeekBarPreference seekBarPref = new SeekBarPreference(resources.getString(StringIds.barWidth));
            seekBarPref.setRange(0, 1000);
            seekBarPref.setScale(10.0f);
            seekBarPref.setStore(this);
            return seekBarPref;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Integer) value);
        }

        @Override
        public Integer getValue() {
            return (int) (getSettings(SettingsScreen.this).getNearSpectrogramLength() * 10.0f);
        }

        public void applyValue(Integer value) {
            getSettings(SettingsScreen.this).setNearSpectrogramLength(value / 10.0f);
        }
    };
    /**
     * Same 0 to 1000 over 10 mapping, applied to the far spectrogram expansion.
     */
    private final PreferenceItem barGap = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            SeekBarPreference seekBarPref = new SeekBarPreference(resources.getString(StringIds.barGap));
            seekBarPref.setRange(0, 1000);
            seekBarPref.setScale(10.0f);
            seekBarPref.setStore(this);
            return seekBarPref;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Integer) value);
        }

        @Override
        public Integer getValue() {
            return (int) (getSettings(SettingsScreen.this).getFarSpectrogramExpansion() * 10.0f);
        }

        public void applyValue(Integer value) {
            getSettings(SettingsScreen.this).setFarSpectrogramExpansion(value / 10.0f);
        }
    };
    /**
     * Same 0 to 1000 over 10 mapping, applied to the near spectrogram expansion.
     */
    private final PreferenceItem trailLength = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            SeekBarPreference seekBarPref = new SeekBarPreference(resources.getString(StringIds.trailLength));
            seekBarPref.setRange(0, 1000);
            seekBarPref.setScale(10.0f);
            seekBarPref.setStore(this);
            return seekBarPref;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Integer) value);
        }

        @Override
        public Integer getValue() {
            return (int) (getSettings(SettingsScreen.this).getNearSpectrogramExpansion() * 10.0f);
        }

        public void applyValue(Integer value) {
            getSettings(SettingsScreen.this).setNearSpectrogramExpansion(value / 10.0f);
        }
    };
    /**
     * Resolved once, when this screen is constructed, so a later change of the active preset does
     * not change which object this editor writes to. Being declared after the items is harmless,
     * because they only read it inside methods that run after construction.
     */
    private final SpectrumPreset settings = AppManager.INSTANCE.getUiProxies().getActiveLayoutPreset();

    /**
     * Static accessor that the anonymous items call with SettingsScreen.this to reach the shared
     * preset.
     */
    static SpectrumPreset getSettings(SettingsScreen param) {
        return param.settings;
    }

    @Override
    public void release(PreferenceHost screen) {
        // Drops the reference to the host so it is not kept after the dialog closes; the parameter
        // is not used.
        this.screen = null;
    }

    @Override
    public DialogContent createContent(PreferenceHost screen) {
        // The host is kept before anything is built, and its context supplies the resources for
        // every widget.
        this.screen = screen;
        Resources resources = screen.getContext().getResources();
        // List order is display order: the name field first, then eight general rows and eleven
        // spectrum rows, each group after its own category entry. The rows that share an entry
        // array come in far then near order (barStyle, sourceType, glowRadius, barGap, then
        // peakMode, outputType, barWidth, trailLength).
        ArrayList preferences = new ArrayList<>();
        preferences.add(presetName.createPreference(resources));
        // An EmptyPreference built from the general category string goes ahead of the general
        // rows; another one, from the spectrum category string, goes ahead of the spectrum rows
        // further down.
        preferences.add(new EmptyPreference(resources.getString(StringIds.generalCategory)));
        preferences.add(themeMode.createPreference(resources));
        preferences.add(hideHints.createPreference(resources));
        preferences.add(keepScreenOn.createPreference(resources));
        preferences.add(volume.createPreference(resources));
        preferences.add(reverbLevel.createPreference(resources));
        preferences.add(zoomLevel.createPreference(resources));
        preferences.add(smoothing.createPreference(resources));
        preferences.add(showFps.createPreference(resources));
        preferences.add(new EmptyPreference(resources.getString(StringIds.spectrumCategory)));
        preferences.add(fadeSpeed.createPreference(resources));
        preferences.add(visualizerMode.createPreference(resources));
        preferences.add(colorMode.createPreference(resources));
        preferences.add(barStyle.createPreference(resources));
        preferences.add(sourceType.createPreference(resources));
        preferences.add(glowRadius.createPreference(resources));
        preferences.add(barGap.createPreference(resources));
        preferences.add(peakMode.createPreference(resources));
        preferences.add(outputType.createPreference(resources));
        preferences.add(barWidth.createPreference(resources));
        preferences.add(trailLength.createPreference(resources));
        DialogContent dialogContent = new DialogContent(resources.getString(StringIds.spectrumPresetTitle), preferences);
        // The drawable is resolved with a null theme, so no theme attributes are applied to the
        // icon.
        Drawable icon = ResourcesCompat.getDrawable(resources, DrawableIds.presetIcon, null);
        dialogContent.setIcon(icon);
        // Without this listener the dialog would not get the layout preset menu or its actions.
        dialogContent.setListener(menuCallback);
        return dialogContent;
    }
}
