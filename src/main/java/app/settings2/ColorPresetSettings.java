/*
 * Builds the color-preset editor dialog. Each anonymous PreferenceItem adapts one ColorPreset
 * property to a preference widget: it reads through getValue and writes through setValue into the
 * single preset fetched from the UI proxies at construction. createContent lays the widgets out
 * under spectrum, spectrogram and blur headers, and links each gradient dropdown with its color
 * editor in both directions. The menu callback turns save, save as new and overwrite into action
 * codes 0, 1 and 2, then reopens the preset list on success or shows an error message.
 */
package app.settings2;

import androidx.core.util.Pair;
import androidx.core.content.res.ResourcesCompat;
import android.content.res.Resources;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import app.colorpicker.HsvPreference;
import app.colorpicker.ListDialogPreference;
import app.colorpicker.EditTextPreference;
import app.colorpicker.EmptyPreference;
import app.colorpicker.GradientPreference;
import app.colorpicker.ChoicePreference;
import app.colorpicker.MenuCallback;
import app.colorpicker.Preference;
import app.colorpicker.PreferenceItem;
import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceProvider;
import app.colorpicker.DialogContent;
import app.res.ArrayRes;
import app.res.DrawableIds;
import app.res.MenuResIds;
import app.res.StringRes;
import app.res.ViewIds;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.ui.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ColorPresetSettings implements PreferenceProvider {
    /**
     * Assigned in createContent and set back to null in release.
     */
    private PreferenceHost host;
    /**
     * Fetched once in the constructor; every item below reads from and writes into this same
     * instance.
     */
    private final ColorPreset preset;


    public ColorPresetSettings() {
        this.preset = AppManager.INSTANCE.getUiProxies().getColorPresetForDisplay();
    }

    private final MenuCallback menuListener = new MenuCallback() {
        // Passes the code to handleColorPresetAction. On success it pops the current fragment's
        // child back stack and navigates to the preset list URI; on failure it shows the failure
        // message. Both paths do nothing when getMainActivity returns null.
        private void handleSelection(int mode) {
            if (AppManager.INSTANCE.getUiProxies().handleColorPresetAction(mode)) {
                MainActivity mainActivity = AppManager.getMainActivity();
                if (mainActivity != null) {
                    mainActivity.getCurrentFragment().getChildFragmentManager().popBackStack();
                    mainActivity.navigateTo(Uri.parse("player://ColorPresets"));
                }
            } else {
                MainActivity mainActivity = AppManager.getMainActivity();
                if (mainActivity != null)
                    mainActivity.showMessageDialog(mainActivity.getString(StringRes.color_preset_action_failed));
            }
        }

        @Override
        public boolean onMenuItemSelected(MenuItem item) {
            int itemId = item.getItemId();
            // Maps each menu id to its action code. An unrecognised item returns false, leaving it
            // for other handlers.
            if (itemId == ViewIds.action_preset_save) {
                this.handleSelection(0);
                return true;
            } else if (itemId == ViewIds.action_preset_save_as_new) {
                this.handleSelection(1);
                return true;
            } else if (itemId == ViewIds.action_preset_overwrite) {
                this.handleSelection(2);
                return true;
            }
            return false;
        }

        @Override
        public void onCreateMenu(Menu menu,MenuInflater menuInflater) {
            // Clears the menu before inflating, so calling this again does not add the items
            // twice.
            menu.clear();
            menuInflater.inflate(MenuResIds.color_preset, menu);
            // Only shown when the selected preset is a custom one
            MenuItem menuItem = menu.findItem(ViewIds.action_preset_overwrite);
            if (menuItem == null) return;
            // Reads the preset currently selected in the UI proxies, not this.preset. Its priority
            // is its id.
            int priority = AppManager.INSTANCE.getUiProxies().getSelectedColorPreset().getPriority();
            boolean hasPriority = priority > 0;
            menuItem.setVisible(hasPriority);
        }
        @Override
        public void onPrepareMenu(Menu menu) {
        }
    };

    private final PreferenceItem nameItem = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources resources) {
            EditTextPreference preference =
                    new EditTextPreference(resources.getString(StringRes.preset_name));
            preference.setStore(this);
            return preference;
        }

        @Override
        public String getValue() {
            // Uses the raw name rather than the label, so an unnamed preset shows an empty field
            // instead of the generated fallback text.
            return ColorPresetSettings.this.preset.getRawName();
        }

        @Override
        public void setValue(Object value) {
            applyName((String)value);
        }

        public void applyName(String value) {
            ColorPresetSettings.this.preset.setName(value);
        }
    };

    private final PreferenceItem blendTypeItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ChoicePreference listPreference =
                    new ChoicePreference(resources.getString(StringRes.background_type));
            listPreference.setEntries(resources.getTextArray(ArrayRes.background_types));
            listPreference.setStore(this);
            return listPreference;
        }

        @Override
        public Integer getValue() {
            // Shifts the type values -2..2 to list positions 0..4; Universal (0), for example, is
            // position 2.
            return ColorPresetSettings.this.preset.getType().value + 2;
        }

        @Override
        public void setValue(Object value) {
            applyType((Integer)value);
        }

        public void applyType(Integer value) {
            // Reverses the shift: position 4 becomes value 2,
            // ForDarkBackgroundLighingBlendRequired. A position outside 0..4 yields a null type.
            ColorPresetSettings.this.preset
                    .setType(ColorPreset.BackgroundType.fromValue(value - 2));
        }
    };

    private final PreferenceItem spectrumPresetItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ListDialogPreference dropdownPreference =
                    new ListDialogPreference(resources.getString(StringRes.spectrum_gradient));
            List<Pair> spectrumPresets = ColorPreset.spectrumPresets;
            // One extra slot, because position 0 is "Custom" and built-in entry i sits at position
            // i+1.
            CharSequence[] entries = new CharSequence[spectrumPresets.size() + 1];
            entries[0] = "Custom";
            Iterator<Pair> it = spectrumPresets.iterator();
            for (int i = 1; it.hasNext(); i++) {
                entries[i] = (CharSequence) it.next().first;
            }

            dropdownPreference.setEntries(entries);
            dropdownPreference.setStore(this);
            return dropdownPreference;
        }

        @Override
        public Integer getValue() {
            // Custom index -1 maps to position 0, and built-in index 2 maps to position 3.
            return ColorPresetSettings.this.preset.getSpectrumGradientIndex() + 1;
        }

        @Override
        public void setValue(Object value) {
            applySpectrumIndex((Integer)value);
        }

        public void applySpectrumIndex(Integer value) {
            ColorPreset preset = ColorPresetSettings.this.preset;
            // Choosing "Custom" at position 0 sets index -1, which makes the custom array kept in
            // the preset active again.
            int selectedIndex = value - 1;
            preset.setSpectrumGradientIndex(selectedIndex);
        }
    };

    private final PreferenceItem spectrumColorsItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            GradientPreference gradientPreference =
                    new GradientPreference(resources.getString(StringRes.spectrum_gradient_colors));
            // Alpha editing is turned off for the spectrum gradient only; the spectrogram editor
            // below leaves it at its default.
            gradientPreference.setAlphaEnabled(false);
            gradientPreference.setValueSource(this);

            return gradientPreference;
        }

        @Override
        public int[] getValue() {
            // While a built-in entry is selected this shows a clone of its colors. Saving edited
            // colors then goes through setCustomSpectrumGradientColors, which switches the index
            // to -1 unless the colors still equal the selection.
            return ColorPresetSettings.this.preset.getSpectrumColors();
        }

        @Override
        public void setValue(Object value) {
            applySpectrumColors((int[]) value);
        }

        public void applySpectrumColors(int[] colors) {
            ColorPresetSettings.this.preset.setCustomSpectrumGradientColors(colors);
        }
    };

    private final PreferenceItem coreColorItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            HsvPreference colorPreference =
                    new HsvPreference(resources.getString(StringRes.core_spectrum_color));
            colorPreference.setValueSource(this);
            return colorPreference;
        }

        @Override
        public Integer getValue() {
            return ColorPresetSettings.this.preset.getCoreSpectrumColor();
        }

        @Override
        public void setValue(Object value) {
            applyCoreColor((Integer) value);
        }

        public void applyCoreColor(Integer value) {
            // The Integer is unboxed here, so a null value would throw.
            ColorPresetSettings.this.preset.setCoreSpectrumColor(value);
        }
    };

    private final PreferenceItem spectrogramPresetItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ListDialogPreference dropdownPreference =
                    new ListDialogPreference(resources.getString(StringRes.spectrogram_gradient));
            List<Pair> spectrogramPresets = ColorPreset.spectrogramPresets;
            CharSequence[] entries = new CharSequence[spectrogramPresets.size() + 1];
            entries[0] = "Custom";
            Iterator<Pair> it = spectrogramPresets.iterator();
            for (int i = 1; it.hasNext(); i++) {
                entries[i] = (CharSequence) it.next().first;
            }
            dropdownPreference.setEntries(entries);
            dropdownPreference.setStore(this);
            return dropdownPreference;
        }

        @Override
        public Integer getValue() {
            // Same +1 shift as the spectrum dropdown: custom -1 shows as position 0, and
            // "Automatic (Default)" at index 0 shows as position 1.
            return ColorPresetSettings.this.preset.getSpectrogramGradientIndex() + 1;
        }

        @Override
        public void setValue(Object value) {
            applySpectrogramIndex((Integer)value);
        }

        public void applySpectrogramIndex(Integer value) {
            ColorPreset preset = ColorPresetSettings.this.preset;
            int selectedIndex = value - 1;
            // Position 0 gives -1, custom. Setting the index alone does not touch the stored
            // custom spectrogram colors.
            preset.setSpectrogramGradientIndex(selectedIndex);
        }
    };

    private final PreferenceItem spectrogramColorsItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            GradientPreference gradientPreference =
                    new GradientPreference(resources.getString(StringRes.spectrogram_gradient_colors));
            gradientPreference.setValueSource(this);
            return gradientPreference;
        }

        @Override
        public int[] getValue() {
            // Shows a clone of either the selected built-in entry or the custom array, so the
            // "Automatic (Default)" choice appears as an empty gradient.
            return ColorPresetSettings.this.preset.getSpectrogramColors();
        }

        @Override
        public void setValue(Object value) {
            applySpectrogramColors((int[])value);
        }

        public void applySpectrogramColors(int[] colors) {
            // Null is turned into an empty array by the setter. A built-in index stays selected
            // only when the colors exactly match its entry.
            ColorPresetSettings.this.preset.setCustomSpectrogramGradientColors(colors);
        }
    };

    private final PreferenceItem blurColorItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            HsvPreference colorPreference =
                    new HsvPreference(resources.getString(StringRes.blur_color));
            colorPreference.setValueSource(this);
            return colorPreference;
        }

        @Override
        public void setValue(Object value) {
            applyBlurColor((Integer)value);
        }

        @Override
        public Integer getValue() {
            // Boxed straight from the int field; the HSV preference reads and writes the packed
            // color int.
            return ColorPresetSettings.this.preset.getBlurColor();
        }

        public void applyBlurColor(Integer value) {
            ColorPresetSettings.this.preset.setBlurColor(value);
        }
    };

    private final PreferenceItem frameBlurItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            HsvPreference colorPreference =
                    new HsvPreference(resources.getString(StringRes.frame_blur_color));
            colorPreference.setValueSource(this);
            return colorPreference;
        }

        @Override
        public void setValue(Object value) {
            applyFrameBlurColor((Integer)value);
        }

        @Override
        public Integer getValue() {
            // Same pattern as blurColorItem, bound to the frame blur color instead.
            return ColorPresetSettings.this.preset.getFrameBlurColor();
        }

        public void applyFrameBlurColor(Integer value) {
            ColorPresetSettings.this.preset.setFrameBlurColor(value);
        }
    };


    @Override
    public DialogContent createContent(PreferenceHost host) {
        // Stored before anything else; the children list is built afresh on every call, from the
        // current preset values.
        this.host = host;
        Resources resources = host.getContext().getResources();
        ArrayList<Preference> children = new ArrayList<>();
        children.add(nameItem.createPreference(resources));
        children.add(blendTypeItem.createPreference(resources));

        // Header rows that carry only a title string and split the list into sections.
        children.add(new EmptyPreference(resources.getString(StringRes.spectrum_header)));

        Preference spectrumPreset = spectrumPresetItem.createPreference(resources);
        Preference spectrumColors = spectrumColorsItem.createPreference(resources);

        // Links the dropdown and its color editor both ways through getChildren; both are still
        // added to the top-level list below.
        spectrumPreset.getChildren().add(spectrumColors);
        spectrumColors.getChildren().add(spectrumPreset);

        children.add(spectrumPreset);
        children.add(spectrumColors);

        children.add(coreColorItem.createPreference(resources));

        children.add(new EmptyPreference(resources.getString(StringRes.spectrogram_header)));

        Preference spectrogramPreset = spectrogramPresetItem.createPreference(resources);
        Preference spectrogramColors = spectrogramColorsItem.createPreference(resources);

        // The same two-way link, for the spectrogram dropdown and its color editor.
        spectrogramPreset.getChildren().add(spectrogramColors);
        spectrogramColors.getChildren().add(spectrogramPreset);

        children.add(spectrogramPreset);
        children.add(spectrogramColors);

        children.add(new EmptyPreference(resources.getString(StringRes.blur_header)));
        children.add(blurColorItem.createPreference(resources));
        children.add(frameBlurItem.createPreference(resources));

        // Wraps the ordered list with the dialog title, the icon and the menu callback that
        // handles the save actions.
        DialogContent result =
                new DialogContent(resources.getString(StringRes.color_preset), children);
        result.setIcon(ResourcesCompat.getDrawable(resources, DrawableIds.ic_color_preset, null));
        result.setListener(menuListener);
        return result;
    }

    @Override
    public void release(PreferenceHost host) { this.host = null; }
}
