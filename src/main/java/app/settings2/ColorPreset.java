/*
 * Holds one color preset: a core spectrum color, two blur colors, a background type, a name and an
 * id, and, for both the spectrum and the spectrogram, an index into a built-in gradient list plus
 * a custom color array. The index decides which gradient is active. An index inside the built-in
 * list selects that entry, and any other value (setters use -1) falls back to the custom array.
 * applyTo, getSpectrumColors and getSpectrogramColors all follow that rule. Setters call
 * markChanged only when something actually changes, and the whole state round-trips through object
 * streams as a string-keyed map.
 */
package app.settings2;

import app.res.PresetReader;
import androidx.core.util.Pair;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColorPreset extends PersistentEntry {
    private int blurColor;
    private int coreSpectrumColor;
    private int frameBlurColor;
    /**
     * Also serves as the priority and as the six-digit file name. A value above zero gives the
     * fallback label "Custom preset N"; zero, the default, gives "Built-in Preset".
     */
    private int id = 0;
    /**
     * Lazily built fallback label. setId and setName reset it to null so that getFallbackName
     * rebuilds it on the next call.
     */
    private String cachedName = null;
    private String name = "";
    private BackgroundType type = BackgroundType.Universal;
    /**
     * Index into spectrumPresets, or -1 for the custom array. The default of 0 selects the first
     * built-in entry, so a new preset starts on a built-in gradient, not a custom one.
     */
    private int spectrumGradientIndex = 0;
    /**
     * Used only when spectrumGradientIndex is outside the built-in list. It may hold a caller's
     * array by reference, because the custom setter stores its argument without copying.
     */
    private int[] customSpectrumGradientColors;
    private int spectrogramGradientIndex = 0;
    private int[] customSpectrogramGradientColors;
    // List of built-in presets
    public final static List<Pair> spectrumPresets = createSpectrumPresets();
    /**
     * Each Pair holds a display name in first and an int[] of colors in second.
     * ColorPresetSettings shows these names after a leading "Custom" entry, so list position i
     * appears as choice i+1.
     */
    public final static List<Pair> spectrogramPresets = createSpectrogramPresets();

    /**
     * Both custom gradients start as empty arrays, so the color getters have an array to clone
     * even before any custom colors are set.
     */
    public ColorPreset() {
        customSpectrumGradientColors = new int[0];
        customSpectrogramGradientColors = new int[0];
    }

    /**
     * Each constant carries a signed value from -2 to 2, and writeState stores that value.
     * ColorPresetSettings adds 2 to it to get a list position from 0 to 4.
     */
    public enum BackgroundType {
        ForLightBackgroundFilteringBlendRequired(-2),
        ForLightBackground(-1),
        Universal(0),
        ForDarkBackground(1),
        ForDarkBackgroundLighingBlendRequired(2);

        public final int value;

        BackgroundType(int value) {
            this.value = value;
        }

        /**
         * Maps a stored value back to its constant, for example 1 to ForDarkBackground. Any value
         * outside -2..2 yields null.
         */
        public static BackgroundType fromValue(int value) {
            switch (value) {
                case -2:
                    return ForLightBackgroundFilteringBlendRequired;

                case -1:
                    return ForLightBackground;

                case 0:
                    return Universal;

                case 1:
                    return ForDarkBackground;

                case 2:
                    return ForDarkBackgroundLighingBlendRequired;

                default:
                    return null;
            }
        }
    }
    /**
     * Entry 0 carries an empty array, so selecting it makes applyTo pass a zero-length palette
     * rather than null. Every other entry has seven colors built with Color.rgb.
     */
    private static List<Pair> createSpectrogramPresets() {
        List<Pair> presets = new ArrayList<>();
        presets.add(new Pair("Automatic (Default)",new int[] {}));
        presets.add(new Pair("YRMW (Lighting Blend)",
                new int[]{
                        Color.rgb(0, 0, 0),
                        Color.rgb(16, 16, 16),
                        Color.rgb(32, 32, 0),
                        Color.rgb(80, 48, 0),
                        Color.rgb(255, 0, 0),
                        Color.rgb(255, 0, 255),
                        Color.rgb(255, 255, 255)
                }));
        presets.add(new Pair("MRYW (Lighting Blend)",
                new int[]{
                        Color.rgb(0, 0, 0),
                        Color.rgb(16, 16, 16),
                        Color.rgb(32, 0, 32),
                        Color.rgb(80, 0, 48),
                        Color.rgb(255, 0, 0),
                        Color.rgb(255, 255, 0),
                        Color.rgb(255, 255, 255)
                }));
        presets.add(new Pair("CGYW (Lighting Blend)",
                new int[]{
                        Color.rgb(0, 0, 0),
                        Color.rgb(16, 16, 16),
                        Color.rgb(0, 32, 32),
                        Color.rgb(0, 80, 48),
                        Color.rgb(0, 255, 0),
                        Color.rgb(255, 255, 0),
                        Color.rgb(255, 255, 255)
                }));
        presets.add(new Pair("YGCW (Lighting Blend)",
                new int[]{
                        Color.rgb(0, 0, 0),
                        Color.rgb(16, 16, 16),
                        Color.rgb(32, 32, 0),
                        Color.rgb(48, 80, 0),
                        Color.rgb(0, 255, 0),
                        Color.rgb(0, 255, 255),
                        Color.rgb(255, 255, 255)
                }));
        presets.add(new Pair("MBCW (Lighting Blend)",
                new int[]{
                        Color.rgb(0, 0, 0),
                        Color.rgb(16, 16, 16),
                        Color.rgb(32, 0, 32),
                        Color.rgb(48, 0, 80),
                        Color.rgb(0, 0, 255),
                        Color.rgb(0, 255, 255),
                        Color.rgb(255, 255, 255)
                }));
        presets.add(new Pair("CBMW (Lighting Blend)",
                new int[]{
                        Color.rgb(0, 0, 0),
                        Color.rgb(16, 16, 16),
                        Color.rgb(0, 32, 32),
                        Color.rgb(0, 48, 80),
                        Color.rgb(0, 0, 255),
                        Color.rgb(255, 0, 255),
                        Color.rgb(255, 255, 255)
                }));
        return presets;
    }

    /**
     * Three seven-color gradients followed by five two-color ones, each given as packed color
     * ints.
     */
    private static List<Pair> createSpectrumPresets() {
        List<Pair> presets = new ArrayList<>();
        presets.add(new Pair("Natural (Default)", new int[] {-65536, -65536, -256, -16711936, -16711681, -16776961, -16776961}));
        presets.add(new Pair("Full Rainbow", new int[] {-65281, -65536, -256, -16711936, -16711681, -16776961, -65281}));
        presets.add(new Pair("Balanced Rainbow", new int[] {-8388480, -65536, -3421440, -16711936, -16731984, -16776961, -8388480}));
        presets.add(new Pair("Magenta Path", new int[] {-65536, -16776961}));
        presets.add(new Pair("Hot", new int[] {-65536, -256}));
        presets.add(new Pair("Hot Nature", new int[] {-16711936, -256}));
        presets.add(new Pair("Cold Nature", new int[] {-16711936, -16711681}));
        presets.add(new Pair("Cold ", new int[] {-16776961, -16711681}));
        return presets;
    }

    /**
     * Returns the array stored in the shared static list itself, not a copy. getSpectrogramColors
     * clones it before handing it out. Any out-of-range index, including -1, gives null.
     */
    public static int[] getSpectrogramPreset(int index) {
        if (index >= 0 && index < spectrogramPresets.size())
            return (int[]) spectrogramPresets.get(index).second;
        return null;
    }

    /**
     * Same contract as getSpectrogramPreset, but against spectrumPresets: the shared array for a
     * valid index, null for any other index.
     */
    public static int[] getSpectrumPreset(int index) {
        if (index >= 0 && index < spectrumPresets.size())
            return (int[]) spectrumPresets.get(index).second;
        return null;
    }

    /**
     * Like the other plain setters, returns before markChanged when the value is unchanged, so
     * re-applying the same color does not flag the preset.
     */
    public void setBlurColor(int blurColor) {
        if (this.blurColor == blurColor) return;
        this.blurColor = blurColor; markChanged();
    }

    public void setCoreSpectrumColor(int coreSpectrumColor) {
        if (this.coreSpectrumColor == coreSpectrumColor) return;
        this.coreSpectrumColor = coreSpectrumColor; markChanged();
    }

    /**
     * While a built-in index is selected, passing colors equal to that entry changes nothing: the
     * index is kept and the custom array is left as it was. Any other array switches the index to
     * -1 and stores the argument by reference. With no valid index selected, an array equal to the
     * stored custom one returns early.
     */
    public void setCustomSpectrogramGradientColors(int[] customSpectrogramGradient) {

        // Treat null as an empty gradient
        if (customSpectrogramGradient == null)
            customSpectrogramGradient = new int[0];

        // Clear the selected pre-defined preset (if relevent).
        int existingIndex = this.spectrogramGradientIndex;
        if (existingIndex >= 0 && existingIndex < spectrogramPresets.size()) {
            if (!Arrays.equals(getSpectrogramPreset(
                    this.spectrogramGradientIndex),customSpectrogramGradient)) {
                // setSpectrogramGradientIndex calls markChanged itself when the index changes, so
                // markChanged may run twice on this path.
                setSpectrogramGradientIndex(-1);
                this.customSpectrogramGradientColors = customSpectrogramGradient; markChanged();
            }
        } else { // If the custom gradient is unchanged, return.
            // The comparison is by content, so a fresh array holding the same colors counts as
            // unchanged.
            if (Arrays.equals(this.customSpectrogramGradientColors, customSpectrogramGradient))
                return;

            // The index is already out of range here. Setting -1 normalizes any other out-of-range
            // value, such as a stored 99, to the custom marker.
            setSpectrogramGradientIndex(-1);
            this.customSpectrogramGradientColors = customSpectrogramGradient;
            markChanged();
        }
    }

    /**
     * Same rules as setCustomSpectrogramGradientColors, checked against spectrumPresets and the
     * spectrum fields.
     */
    public void setCustomSpectrumGradientColors(int[] customSpectrumGradient) {
        // Treat null as an empty gradient
        if (customSpectrumGradient == null)
            customSpectrumGradient = new int[0];

        // Clear the selected pre-defined preset.
        int existingIndex = this.spectrumGradientIndex;
        if (existingIndex >= 0 && existingIndex < spectrumPresets.size()) {
            if (!Arrays.equals(getSpectrumPreset(
                    this.spectrumGradientIndex),customSpectrumGradient)) {
                setSpectrumGradientIndex(-1);
                this.customSpectrumGradientColors = customSpectrumGradient;
                markChanged();
            }
        } else { // If the custom gradient is unchanged, return.
            if (Arrays.equals(this.customSpectrumGradientColors, customSpectrumGradient))
                return;

            setSpectrumGradientIndex(-1);
            this.customSpectrumGradientColors = customSpectrumGradient;
            markChanged();
        }
    }

    public void setFrameBlurColor(int frameBlurColor) {
        if (this.frameBlurColor == frameBlurColor) return;
        this.frameBlurColor = frameBlurColor; markChanged();
    }

    /**
     * Clears cachedName so the fallback label follows the new id; id 7, for example, gives "Custom
     * preset 7".
     */
    public void setId(int id) {
        if (this.id == id) return;
        this.id = id;
        this.cachedName = null;
        markChanged();
    }

    public void setName(String name) {
        // TextUtils.equals accepts null on either side, so setting null over a null name is a
        // no-op.
        if (TextUtils.equals(this.name, name))
            return;
        this.name = name;
        this.cachedName = null;
        markChanged();
    }

    // Set the spectrogram gradient by index.Use -1 for custom.
    public void setSpectrogramGradientIndex(int spectrogramGradient) {
        if (this.spectrogramGradientIndex == spectrogramGradient) return;
        this.spectrogramGradientIndex = spectrogramGradient; markChanged();
    }

    // Set the spectrum gradient by index. Use -1 for custom.
    public void setSpectrumGradientIndex(int spectrumGradient) {
        if (this.spectrumGradientIndex == spectrumGradient) return;
        this.spectrumGradientIndex = spectrumGradient; markChanged();
    }

    public void setType(BackgroundType type) {
        if (this.type == type) return;
        this.type = type; markChanged();
    }

    public int getSpectrogramGradientIndex() {
        return spectrogramGradientIndex;
    }

    public int getSpectrumGradientIndex() {
        return spectrumGradientIndex;
    }

    public BackgroundType getType() {
        return type;
    }

    public int getBlurColor() {
        return blurColor;
    }

    public int getCoreSpectrumColor() {
        return coreSpectrumColor;
    }

    @Override
    public int getPriority() {
        return id;
    }

    // Passes the core color and the active gradients to the options.
    // A valid pre-defined index wins over the custom colors; an empty custom gradient is passed as null.
    public void applyTo(AnalyzerOptions options, PresetManager presetManager) {
        options.setMixRatio(coreSpectrumColor);


        // Worked examples: index 3 passes the two-color "Magenta Path" array; index -1 with a
        // non-empty custom array passes that custom array; index -1 with an empty custom array
        // passes null.
        if (spectrumGradientIndex >= 0 && spectrumGradientIndex < spectrumPresets.size()) {
            options.setPalette(ColorPreset.getSpectrumPreset(getSpectrumGradientIndex()));
        } else if (customSpectrumGradientColors != null && customSpectrumGradientColors.length>0) {
            options.setPalette(customSpectrumGradientColors);
        } else {
            options.setPalette(null);
        }

        // Index 0 selects the "Automatic (Default)" entry, whose array is empty, so an empty array
        // is passed here, not null.
        if (spectrogramGradientIndex >= 0 && spectrogramGradientIndex < spectrogramPresets.size()) {
            options.setAlternatePalette(ColorPreset.getSpectrogramPreset(getSpectrogramGradientIndex()));
        } else if (customSpectrogramGradientColors != null && customSpectrogramGradientColors.length>0) {
            options.setAlternatePalette(customSpectrogramGradientColors);
        } else {
            options.setAlternatePalette(null);
        }

    }

    @Override
    protected boolean writeState(ObjectOutputStream stream) {
        Map<String,Object> state = new HashMap<>();
        state.put("_ID", id);
        state.put("_Name", name);
        state.put("_BlurColor",blurColor);
        state.put("_FrameBlurColor",frameBlurColor);
        state.put("_CoreSpectrumColor",coreSpectrumColor);
        state.put("_SpectrumGradient",spectrumGradientIndex);
        state.put("_CustomSpectrumGradientColors",customSpectrumGradientColors);
        state.put("_SpectrogramGradient",spectrogramGradientIndex);
        state.put("_CustomSpectrogramGradientColors",customSpectrogramGradientColors);
        state.put("_Type",type.value);
        try {
            stream.writeObject(state); return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected boolean readState(ObjectInputStream stream) {
        try {
            // Unchecked cast; the keys read below must match the ones written by writeState.
            Map<String,Object> state = (Map<String, Object>)stream.readObject();
            PresetReader reader = new PresetReader(state);
            id = reader.readInt("_ID");
            name = reader.readString("_Name");
            blurColor = reader.readInt("_BlurColor");
            frameBlurColor = reader.readInt("_FrameBlurColor");
            coreSpectrumColor = reader.readInt("_CoreSpectrumColor");
            spectrumGradientIndex = reader.readInt("_SpectrumGradient");
            customSpectrumGradientColors = reader.readIntArray("_CustomSpectrumGradientColors");
            spectrogramGradientIndex = reader.readInt("_SpectrogramGradient");
            customSpectrogramGradientColors = reader.readIntArray("_CustomSpectrogramGradientColors");
            // An unknown stored value becomes a null type through fromValue.
            type = BackgroundType.fromValue(reader.readInt("_Type"));

            return true;
        } catch (Exception e) {
            e.printStackTrace(); return false;
        }
    }

    @Override
    public String getFileName() {
        // Zero-padded to six characters: id 42 gives "000042", and -5 gives "-00005".
        return String.format("%06d", id);
    }

    @Override
    protected String getFormatTag() {
        return "ActiveColorPreset V4";
    }

    @Override
    public String getLabel() {
        // A null or empty name falls back to the generated, id-based label.
        if (TextUtils.isEmpty(this.name))
            return this.getFallbackName();

        return this.name;
    }

    @Override
    public Bitmap getThumbnail() {
        return null;
    }


    public int getFrameBlurColor() {
        return frameBlurColor;
    }

    protected void updateDefaultName() {
        // An id above zero gives "Custom preset <id>"; zero or a negative id gives "Built-in
        // Preset".
        cachedName = this.id > 0
                ? "Custom preset " + this.id
                : "Built-in Preset";
    }

    /**
     * Gradient arrays are cloned, so edits to the copy do not reach this preset. id stays 0 and
     * cachedName stays null in the copy, so an unnamed copy is labelled "Built-in Preset".
     */
    public ColorPreset copy() {
        ColorPreset preset = new ColorPreset();
        preset.name = name;
        preset.blurColor = blurColor;
        preset.frameBlurColor = frameBlurColor;
        preset.coreSpectrumColor = coreSpectrumColor;
        preset.spectrumGradientIndex = spectrumGradientIndex;

        preset.customSpectrumGradientColors =
                customSpectrumGradientColors == null
                        ? null
                        : customSpectrumGradientColors.clone();

        preset.spectrogramGradientIndex = spectrogramGradientIndex;
        preset.customSpectrogramGradientColors =
                customSpectrogramGradientColors != null
                        ? customSpectrogramGradientColors.clone()
                        : null;
        preset.type = type;
        return preset;
    }

// This getter return predefined or custom gradient based on the preset index.
    public int[] getSpectrogramColors() {
        // Returns a clone on both paths, so a caller such as a gradient editor can change the
        // result without touching the static presets or the stored custom array.
        int index = this.spectrogramGradientIndex;

        if (index >= 0 && index < spectrogramPresets.size())
            return getSpectrogramPreset(this.spectrogramGradientIndex).clone();

        return this.customSpectrogramGradientColors.clone();
    }

    // This getter return predefined or custom gradient based on the preset index.
    public int[] getSpectrumColors() {
        int index = this.spectrumGradientIndex;
        if (index >= 0 && index < spectrumPresets.size())
            return getSpectrumPreset(this.spectrumGradientIndex).clone();

        return this.customSpectrumGradientColors.clone();
    }

    /**
     * Builds the label once on demand and reuses it until setId or setName clears the cache.
     */
    protected String getFallbackName() {
        if (cachedName == null)
            updateDefaultName();

        return cachedName;
    }

    public String getRawName() {
        // Unlike getLabel, returns the stored name even when it is empty, so an editor shows
        // exactly what was typed.
        return this.name;
    }
}
