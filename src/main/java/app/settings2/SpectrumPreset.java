/*
 * Holds one spectrum layout preset: its geometry, spectrogram fade modes, marker bindings and blur
 * flags, each with a getter and a setter that checks for a change. writeState and readState
 * persist all fields as a single HashMap under fixed string keys, and enums are stored as their
 * integer value. getFileName and getPriority both derive from presetId. applyTo copies the fields
 * into an AnalyzerOptions instance under that class's own setter names. getLabel falls back to a
 * short generated description when the name is empty; getDescription builds that text lazily into
 * cachedDescription, which the setters of every described field clear.
 */
package app.settings2;

import android.graphics.Bitmap;
import android.text.TextUtils;

import app.settings2.AnalyzerOptions.FadeMode;
import app.settings2.AnalyzerOptions.Alignment;
import app.settings2.AnalyzerOptions.Orientation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Locale;

/**
 * A persisted layout preset. Every setter calls markChanged only when its value actually differs.
 * The name, the id and every field that the description shows reset the cached description.
 */
public class SpectrumPreset extends PersistentEntry {

    /**
     * Can become null through setName(null); getLabel treats null the same as an empty name.
     */
    private String name = "";
    /**
     * Identity of the preset: it gives both the six-digit file name and the priority, and copy()
     * leaves it out.
     */
    private int presetId;
    private Orientation orientation = Orientation.Horizontal;
    private float arcRadius = 0.5f;
    private float innerSectionScale = 1;
    private float outerSectionScale = 1;
    /**
     * Passed to AnalyzerOptions.setScaleFactor by applyTo; it is not part of the description.
     */
    private float spectrogramDuration = 2;

    private FadeMode innerSpectrogram = FadeMode.None;
    private FadeMode outerSpectrogram = FadeMode.None;
    private FadeMode farSpectrogram = FadeMode.None;
    private FadeMode nearSpectrogram = FadeMode.None;

    /**
     * In applyTo the far settings drive the start marker and the near settings drive the end
     * marker.
     */
    private Alignment farSpectrogramBinding = Alignment.BaseLine;
    private Alignment nearSpectrogramBinding = Alignment.BaseLine;

    private float farSpectrogramLength = 6.0f;
    private float nearSpectrogramLength = 6.0f;
    private float farSpectrogramExpansion = 1.0f;
    private float nearSpectrogramExpansion = 1.0f;

    private boolean blurEffect = true;
    private boolean frameBlurEffect = false;
    private boolean mirroring = true;
    private boolean reversed = false;

    /**
     * Null means stale; getDescription rebuilds it on the next call.
     */
    private String cachedDescription = null;

    public boolean isMirroring() {
        return mirroring;
    }

    public String getName() {
        return name;
    }

    public FadeMode getNearSpectrogram() {
        return nearSpectrogram;
    }

    public Alignment getNearSpectrogramBinding() {
        return nearSpectrogramBinding;
    }

    public float getNearSpectrogramExpansion() {
        return nearSpectrogramExpansion;
    }

    public float getNearSpectrogramLength() {
        return nearSpectrogramLength;
    }

    public float getOuterSectionScale() {
        return outerSectionScale;
    }

    public FadeMode getOuterSpectrogram() {
        return outerSpectrogram;
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setArcRadius(float arcRadius) {
        // Floats are compared exactly, so 0.5f and 0.50001f count as a change. Because NaN != NaN
        // is true, setting NaN marks a change on every call.
        if (this.arcRadius != arcRadius) {
            this.arcRadius = arcRadius;
            cachedDescription = null;
            markChanged();
        }
    }

    public void setBlurEffect(boolean blurEffect) {
        // Blur flags, section scales, bindings, lengths, expansions and duration are absent from
        // the description, so their setters leave cachedDescription alone.
        if (this.blurEffect != blurEffect) {
            this.blurEffect = blurEffect;
            markChanged();
        }
    }

    public void setFarSpectrogram(FadeMode farSpectrogram) {
        if (this.farSpectrogram != farSpectrogram) {
            this.farSpectrogram = farSpectrogram;
            cachedDescription = null;
            markChanged();
        }
    }

    public void setFarSpectrogramBinding(Alignment farSpectrogramBinding) {
        if (this.farSpectrogramBinding != farSpectrogramBinding) {
            this.farSpectrogramBinding = farSpectrogramBinding;
            markChanged();
        }
    }

    public void setFarSpectrogramExpansion(float farSpectrogramExpansion) {
        if (this.farSpectrogramExpansion != farSpectrogramExpansion) {
            this.farSpectrogramExpansion = farSpectrogramExpansion;
            markChanged();
        }
    }

    public void setFarSpectrogramLength(float farSpectrogramLength) {
        if (this.farSpectrogramLength != farSpectrogramLength) {
            this.farSpectrogramLength = farSpectrogramLength;
            markChanged();
        }
    }

    public void setFrameBlurEffect(boolean frameBlurEffect) {
        if (this.frameBlurEffect != frameBlurEffect){
            this.frameBlurEffect = frameBlurEffect;
            markChanged();
        }
    }

    public void setPresetId(int id) {
        if (presetId != id) {
            presetId = id;
            cachedDescription = null;
            markChanged();
        }
    }

    public void setInnerSectionScale(float innerSectionScale) {
        if (this.innerSectionScale != innerSectionScale) {
            this.innerSectionScale = innerSectionScale;
            markChanged();
        }
    }

    public void setInnerSpectrogram(FadeMode innerSpectrogram) {
        if (this.innerSpectrogram != innerSpectrogram) {
            this.innerSpectrogram = innerSpectrogram;
            cachedDescription = null;
            markChanged();
        }
    }

    public void setOrientation(Orientation orientation) {
        // The description depends on orientation, mirroring, reversal, arc radius and the
        // spectrogram modes. Their setters clear cachedDescription so the label is rebuilt.
        if (this.orientation != orientation) {
            this.orientation = orientation;
            cachedDescription = null;
            markChanged();
        }
    }

    public void setMirroring(boolean mirroring) {
        if (this.mirroring != mirroring) {
            this.mirroring = mirroring;
            cachedDescription = null;
            markChanged();
        }
    }

    public void setName(String name) {
        // TextUtils.equals accepts null on either side. null and "" still differ, so switching
        // between them marks a change even though getLabel shows the description in both cases.
        if (!TextUtils.equals(this.name, name)) {
            this.name = name;
            cachedDescription = null;
            markChanged();
        }
    }

    public void setNearSpectrogram(FadeMode nearSpectrogram) {
        if (this.nearSpectrogram != nearSpectrogram) {
            this.nearSpectrogram = nearSpectrogram;
            cachedDescription = null;
            markChanged();
        }
    }

    public void setNearSpectrogramBinding(Alignment nearSpectrogramBinding) {
        if (this.nearSpectrogramBinding != nearSpectrogramBinding) {
            this.nearSpectrogramBinding = nearSpectrogramBinding;
            markChanged();
        }
    }

    public void setNearSpectrogramExpansion(float nearSpectrogramExpansion) {
        if (this.nearSpectrogramExpansion != nearSpectrogramExpansion) {
            this.nearSpectrogramExpansion = nearSpectrogramExpansion;
            markChanged();
        }
    }

    public void setNearSpectrogramLength(float nearSpectrogramLength) {
        if (this.nearSpectrogramLength != nearSpectrogramLength) {
            this.nearSpectrogramLength = nearSpectrogramLength;
            markChanged();
        }
    }

    public void setOuterSectionScale(float outerSectionScale) {
        if (this.outerSectionScale != outerSectionScale) {
            this.outerSectionScale = outerSectionScale;
            markChanged();
        }
    }

    @Override
    protected boolean readState(ObjectInputStream inputStream) {
        try {
            // The stream must hold one HashMap as written by writeState; anything else fails the
            // cast and ends in the catch below.
            HashMap map = (HashMap) inputStream.readObject();

            // Each value is cast and then unboxed. A missing key gives null and the unboxing
            // throws NullPointerException; a value of another type throws ClassCastException.
            // Fields assigned before the failing key keep their new values.
            presetId = (Integer) map.get("_ID");
            name = (String)map.get("_Name");
            orientation = Orientation.fromValue((Integer) map.get("_LayoutOrientation"));
            mirroring = (Boolean) map.get("_Mirroring");
            reversed = (Boolean) map.get("_Reversed");
            arcRadius = (Float) map.get("_ArcRadius");
            innerSectionScale = (Float) map.get("_InnerSectionScale");
            outerSectionScale = (Float) map.get("_OuterSectionScale");
            blurEffect = (Boolean) map.get("_BlurEffect");
            frameBlurEffect = (Boolean) map.get("_FrameBlurEffect");
            spectrogramDuration = (Float) map.get("_SpectrogramDuration");
            innerSpectrogram = FadeMode.fromValue((Integer) map.get("_InnerSpectrogram"));
            outerSpectrogram = FadeMode.fromValue((Integer) map.get("_OuterSpectrogram"));
            farSpectrogram = FadeMode.fromValue((Integer) map.get("_FarSpectrogram"));
            nearSpectrogram = FadeMode.fromValue((Integer) map.get("_NearSpectrogram"));
            farSpectrogramBinding = Alignment.fromValue((Integer) map.get("_FarSpectrogramBinding"));
            farSpectrogramLength = (Float)map.get("_FarSpectrogramLength");
            farSpectrogramExpansion = (Float)map.get("_FarSpectrogramExpansion");
            nearSpectrogramBinding = Alignment.fromValue((Integer) map.get("_NearSpectrogramBinding"));
            nearSpectrogramLength = (Float)map.get("_NearSpectrogramLength");
            nearSpectrogramExpansion = (Float)map.get("_NearSpectrogramExpansion");

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void setOuterSpectrogram(FadeMode outerSpectrogram) {
        if (this.outerSpectrogram != outerSpectrogram) {
            this.outerSpectrogram = outerSpectrogram;
            cachedDescription = null;
            markChanged();
        }
    }

    @Override
    public String getFileName() {
        // Zero-pads to at least six digits: id 42 gives "000042". An id of 1234567 gives "1234567"
        // with no truncation, and -5 gives "-00005".
        return String.format("%06d", presetId);
    }

    @Override
    protected String getFormatTag() {
        return "ActiveLayoutPreset V4";
    }

    public void setReversed(boolean reversed) {
        if (this.reversed != reversed) {
            this.reversed = reversed;
            cachedDescription = null;
            markChanged();
        }
    }

    @Override
    public int getPriority() {
        // Priority is the id itself, so presets order the same way their ids do.
        return presetId;
    }

    public void setSpectrogramDuration(float spectrogramDuration) {
        if (this.spectrogramDuration != spectrogramDuration) {
            this.spectrogramDuration = spectrogramDuration;
            markChanged();
        }
    }

    @Override
    public Bitmap getThumbnail() {
        return null;
    }

    public float getSpectrogramDuration() {
        return spectrogramDuration;
    }

    @Override
    protected boolean writeState(ObjectOutputStream outputStream) {
        // Keys must match those in readState exactly. Enum fields are stored as their value
        // integer, which readState turns back with fromValue.
        HashMap map = new HashMap();
        map.put("_ID", presetId);
        map.put("_Name", name);
        map.put("_LayoutOrientation", orientation.value);
        map.put("_Mirroring", mirroring);
        map.put("_Reversed", reversed);
        map.put("_ArcRadius", arcRadius);
        map.put("_InnerSectionScale", innerSectionScale);
        map.put("_OuterSectionScale", outerSectionScale);
        map.put("_BlurEffect", blurEffect);
        map.put("_FrameBlurEffect", frameBlurEffect);
        map.put("_SpectrogramDuration", spectrogramDuration);
        map.put("_InnerSpectrogram", innerSpectrogram.value);
        map.put("_OuterSpectrogram", outerSpectrogram.value);
        map.put("_FarSpectrogram", farSpectrogram.value);
        map.put("_FarSpectrogramBinding", farSpectrogramBinding.value);
        map.put("_FarSpectrogramLength", farSpectrogramLength);
        map.put("_FarSpectrogramExpansion", farSpectrogramExpansion);
        map.put("_NearSpectrogram", nearSpectrogram.value);
        map.put("_NearSpectrogramBinding", nearSpectrogramBinding.value);
        map.put("_NearSpectrogramLength", nearSpectrogramLength);
        map.put("_NearSpectrogramExpansion", nearSpectrogramExpansion);

        try {
            // Only IOException is caught here; the map has already been fully built before the
            // write.
            outputStream.writeObject(map);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String getLabel() {
        // Example: an empty name with defaults that are all None, Horizontal, not reversed,
        // mirrored and arc radius 0.5 gives "Horizontal ND0.5", or "Horizontal ND0,5" in a locale
        // with a decimal comma.
        if (name == null || name.isEmpty()) {
            return getDescription();
        }

        return name;
    }

    public float getArcRadius() {
        return arcRadius;
    }

    public boolean isBlurEffect() {
        return blurEffect;
    }

    public SpectrumPreset copy() {
        // Fields are assigned directly rather than through setters, so the new preset is not
        // marked changed. presetId stays at its default 0, and cachedDescription stays null, so
        // the copy builds its own description on first use.
        SpectrumPreset preset = new SpectrumPreset();

        preset.name = this.name;
        preset.orientation = this.orientation;
        preset.mirroring = this.mirroring;
        preset.reversed = this.reversed;

        preset.arcRadius = this.arcRadius;
        preset.innerSectionScale = this.innerSectionScale;
        preset.outerSectionScale = this.outerSectionScale;
        preset.blurEffect = this.blurEffect;
        preset.frameBlurEffect = this.frameBlurEffect;
        preset.spectrogramDuration = this.spectrogramDuration;

        preset.innerSpectrogram = this.innerSpectrogram;
        preset.outerSpectrogram = this.outerSpectrogram;
        preset.farSpectrogram = this.farSpectrogram;
        preset.farSpectrogramBinding = this.farSpectrogramBinding;
        preset.farSpectrogramLength = this.farSpectrogramLength;
        preset.farSpectrogramExpansion = this.farSpectrogramExpansion;
        preset.nearSpectrogram = this.nearSpectrogram;
        preset.nearSpectrogramBinding = this.nearSpectrogramBinding;
        preset.nearSpectrogramLength = this.nearSpectrogramLength;
        preset.nearSpectrogramExpansion = this.nearSpectrogramExpansion;

        return preset;
    }

    public void applyTo(AnalyzerOptions options, PresetManager presetManager) {

        // Fields map by position rather than by name: arcRadius becomes the bar ratio,
        // innerSectionScale the spacing ratio, outerSectionScale the glow scale, and
        // spectrogramDuration the scale factor.
        options.setLayoutMode(orientation);
        options.setMirrored(mirroring);
        options.setBarRatio(arcRadius);
        options.setSpacingRatio(innerSectionScale);
        options.setGlowScale(outerSectionScale);
        options.setScaleFactor(spectrogramDuration);
        // inner and outer fade modes become the primary and secondary fade modes. far and near
        // feed the start and end marker mode, alignment, offset (from length) and scale (from
        // expansion).
        options.setPrimaryFadeMode(innerSpectrogram);
        options.setSecondaryFadeMode(outerSpectrogram);
        options.setStartMarkerMode(farSpectrogram);
        options.setEndMarkerMode(nearSpectrogram);
        options.setStartMarkerAlignment(farSpectrogramBinding);
        options.setEndMarkerAlignment(nearSpectrogramBinding);
        options.setStartMarkerOffset(farSpectrogramLength);
        options.setEndMarkerOffset(nearSpectrogramLength);
        options.setStartMarkerScale(farSpectrogramExpansion);
        options.setEndMarkerScale(nearSpectrogramExpansion);
    }

    public FadeMode getFarSpectrogram() {
        return farSpectrogram;
    }

    public Alignment getFarSpectrogramBinding() {
        return farSpectrogramBinding;
    }

    public float getFarSpectrogramExpansion() {
        return farSpectrogramExpansion;
    }

    public float getFarSpectrogramLength() {
        return farSpectrogramLength;
    }

    public boolean isFrameBlurEffect() {
        return frameBlurEffect;
    }

    public SpectrumPreset() {
        cachedDescription = null;
    }

    protected void buildDescription() {
        String desc = "";

        // Near or far fade modes take precedence. Inner or outer modes only give "Spectrogram "
        // when both near and far are None.
        if (nearSpectrogram != FadeMode.None || farSpectrogram != FadeMode.None) {
            desc += "3D Spectrogram ";
        } else if (innerSpectrogram != FadeMode.None || outerSpectrogram != FadeMode.None) {
            desc += "Spectrogram ";
        }

        // With no spectrogram prefix the orientation is spelled out as a word; after a prefix it
        // shrinks to one letter.
        if (desc.isEmpty()) {
            switch (orientation) {
                case Horizontal:
                    desc += "Horizontal ";
                    break;
                case Vertical:
                    desc += "Vertical ";
                    break;
                // Every orientation other than Horizontal and Vertical is shown as circular.
                default:
                    desc += "Circular ";
                    break;
            }
        } else {
            switch (orientation) {
                case Horizontal:
                    desc += "H";
                    break;
                case Vertical:
                    desc += "V";
                    break;
                default:
                    desc += "C";
                    break;
            }
        }

        // Reversed gives R and normal gives N; then mirroring gives D and its absence gives S.
        if (reversed) {
            desc += "R";
        } else {
            desc += "N";
        }

        if (mirroring) {
            desc += "D";
        } else {
            desc += "S";
        }

        // One decimal in the default locale. Example: far mode not None, Circular-type
        // orientation, reversed, not mirrored and radius 1 give "3D Spectrogram CRS1.0".
        desc += String.format(Locale.getDefault(), "%.1f", arcRadius);
        cachedDescription = desc;
    }

    protected String getDescription() {
        // Lazy: the string is rebuilt only after a setter of a described field has nulled the
        // cache.
        if (cachedDescription == null) {
            buildDescription();
        }

        return cachedDescription;
    }

    public float getInnerSectionScale() {
        return innerSectionScale;
    }

    public FadeMode getInnerSpectrogram() {
        return innerSpectrogram;
    }

    public Orientation getOrientation() {
        return orientation;
    }
}
