/*
 * Builds the visualizer settings dialog and turns stored visualizer preferences into render state.
 * createContent assembles the preference list by the feature level from App.getFeatures(), mixing
 * in items owned by the BackgroundSettings renderer. Each anonymous PreferenceItem reads and
 * writes one stored key through the getters and setters at the end of the class. applyRenderState
 * resets the mask and background image, resolves the blur overrides against the SpectrumPreset,
 * and picks a blend mode and colours from the presentation mode and the ColorPreset type.
 * setOptions must run before any purchase-gated setter, because those read settings.hasPurchase.
 */
package app.settings2;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.ui.MainActivity;

import app.colorpicker.ChoicePreference;
import app.colorpicker.DialogContent;
import app.colorpicker.EmptyPreference;
import app.colorpicker.ListDialogPreference;
import app.colorpicker.Preference;
import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceItem;
import app.colorpicker.SwitchItem;
import app.res.ArrayIds;
import app.res.DrawableIds;
import app.res.StringIds;
import app.settings2.AnalyzerOptions.BlendMode;
import app.settings2.BackgroundImage.ImageMode;
import app.settings2.BackgroundImage.ScrollDirection;
import app.settings2.PresetManager.StoreFlags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VisualizerSettings extends PreferenceSettings {

    /**
     * Assigned only by setOptions. Until then the three gated setters throw NullPointerException
     * when they read hasPurchase.
     */
    private StoreFlags settings;
    /**
     * Set by createContent and cleared by release.
     */
    private PreferenceHost hostScreen;
    /**
     * Given in the constructor. applyRenderState, createContent and release all call into it
     * without a null check.
     */
    private BackgroundSettings renderer = null;

    @Override
    public void applyRenderState(AnalyzerOptions options, ColorPreset colorPreset, SpectrumPreset spectrumPreset, Object changeHint, boolean isInternal) {
        MaskedMirror mask;
        // The hint must be a RenderContext; any other type throws ClassCastException before anything
        // changes.
        RenderContext hint = (RenderContext) changeHint;
        BackgroundImage image = hint.getBackgroundImage();

        mask = hint.getMaskedMirror();
        // The render mode, flip, mask and layout flags are reset on every call, so nothing set by
        // an earlier call carries over.
        hint.setRenderMode(0);

        image.setFlipped(false);
        mask.setBorderVisible(true);
        mask.setColor(0);
        mask.setShape(getInscribingMode());
        mask.setAntialias(isRotaryMode());
        mask.setMirrored(false);
        mask.setInverted(false);
        options.setScaleMode(0);
        options.setSwappedLayout(false);
        options.setBoundsFromViewport(false);
        options.setPeaksEnabled(isShowExtraSpectrum());

        /* 1 forces the effect on, 2 forces it off, anything else follows the preset */
        int option = getOverrideBlurEffect();
        options.setPrimaryOutline(option == 1 || (option != 2 && spectrumPreset.isBlurEffect()));
        option = getOverrideFrameBlurEffect();
        options.setSecondaryOutline(option == 1 || (option != 2 && spectrumPreset.isFrameBlurEffect()));

        // Internal calls ignore the stored presentation mode and always take the default branch.
        int mode = isInternal ? 0 : getPresentationMode();
        // The bitmap, image mode and scroll direction are cleared before the switch, which only
        // sets the blend mode, rotation and colours.
        image.setBitmap(null);
        image.setImageMode(ImageMode.Regular);
        image.setScrollDirection(ScrollDirection.None);

        // Only the sign of the colour type value matters, and zero flips with the mode. Type value
        // 0 gives FilteringBlend in mode 1 but LightingBlend in mode 0. Positive values always
        // give LightingBlend and negative values always give FilteringBlend.
        switch (mode) {
            case 1:
                if (colorPreset.getType().value > 0) {
                    renderer.setBlendMode(BlendMode.LightingBlend);
                    image.setRotation(0xff << 24);
                    options.setPrimaryColor(colorPreset.getBlurColor());
                    options.setSecondaryColor(colorPreset.getFrameBlurColor());
                } else {
                    renderer.setBlendMode(BlendMode.FilteringBlend);
                    image.setRotation(0xffffffff);
                    int color = colorPreset.getBlurColor();
                    // Only the filtering branches replace a zero colour with 0xff << 24, that is
                    // 0xFF000000; the lighting branches pass the preset colours unchanged.
                    options.setPrimaryColor(color == 0 ? 0xff << 24 : color);
                    color = colorPreset.getFrameBlurColor();
                    options.setSecondaryColor(color == 0 ? 0xff << 24 : color);
                }

                break;

            default:
                if (colorPreset.getType().value < 0) {
                    renderer.setBlendMode(BlendMode.FilteringBlend);
                    image.setRotation(0xffffffff);
                    int color = colorPreset.getBlurColor();
                    options.setPrimaryColor(color == 0 ? 0xff << 24 : color);
                    color = colorPreset.getFrameBlurColor();
                    options.setSecondaryColor(color == 0 ? 0xff << 24 : color);
                } else {
                    renderer.setBlendMode(BlendMode.LightingBlend);
                    image.setRotation(0xff << 24);
                    options.setPrimaryColor(colorPreset.getBlurColor());
                    options.setSecondaryColor(colorPreset.getFrameBlurColor());
                }

                break;
        }
    }

    @Override
    protected void setOptions(StoreFlags settings) {
        // Assigned first because the three setters below read settings.hasPurchase.
        this.settings = settings;

        // Each gated value is re-stored through its setter. Without a purchase, a stored true or
        // non-zero value is rewritten as false or 0; with a purchase, the stored values stay as
        // they are.
        setShowExtraSpectrum(isShowExtraSpectrum());
        setOverrideBlurEffect(getOverrideBlurEffect());
        setOverrideFrameBlurEffect(getOverrideFrameBlurEffect());
    }

    private final PreferenceItem presentationModePref = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources resources) {
            ChoicePreference choice = new ChoicePreference(resources.getString(StringIds.presentationMode));

            // Only the first two array entries are offered, so the stored mode is 0 or 1, matching
            // case 1 and default in applyRenderState.
            choice.setEntries(Arrays.copyOf(resources.getTextArray(ArrayIds.presentationModes), 2));
            choice.setStore(this);
            return choice;
        }

        @Override
        public Integer getValue() {
            return getPresentationMode();
        }

        @Override
        public void setValue(Object value) {
            applyValue((Integer) value);
        }

        public void applyValue(Integer value) {
            setPresentationMode(value);
        }
    };

    private final PreferenceItem inscribingModePref = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources resources) {
            ChoicePreference choice = new ChoicePreference(resources.getString(StringIds.inscribingMode));

            choice.setEntries(resources.getTextArray(ArrayIds.inscribingModes));
            choice.setStore(this);
            return choice;
        }

        @Override
        public Integer getValue() {
            // The shape is stored as its integer code and read back through Shape.fromCode.
            return getInscribingMode().code;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Integer) value);
        }

        public void applyValue(Integer value) {
            setInscribingMode(MaskedMirror.Shape.fromCode(value));
        }
    };

    private final PreferenceItem rotaryModePref = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources resources) {
            SwitchItem switchItem = new SwitchItem(resources.getString(StringIds.rotaryMode));

            switchItem.setSource(this);
            return switchItem;
        }

        @Override
        public Boolean getValue() {
            return isRotaryMode();
        }

        @Override
        public void setValue(Object value) {
            applyValue((Boolean) value);
        }

        public void applyValue(Boolean value) {
            setRotaryMode(value);
        }
    };

    private final PreferenceItem extraSpectrumPref = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources resources) {
            SwitchItem switchItem = new SwitchItem(resources.getString(StringIds.showExtraSpectrum));

            switchItem.setSource(this);
            return switchItem;
        }

        @Override
        public Boolean getValue() {
            return isShowExtraSpectrum();
        }

        @Override
        public void setValue(Object value) {
            applyValue((Boolean) value);
        }

        public void applyValue(Boolean value) {
            // The setter returns the value it actually stored. It differs from the request only
            // when the purchase is missing, and a restriction dialog naming the setting then
            // appears, but only if a main activity exists.
            if (setShowExtraSpectrum(value) != value) {
                MainActivity activity = AppManager.getMainActivity();

                if (activity != null) {
                    activity.showMessageDialog(String.format(activity.getString(StringIds.settingRestrictedFormat), activity.getString(StringIds.showExtraSpectrum)));
                }
            }
        }
    };

    private final PreferenceItem blurEffectPref = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources resources) {
            ListDialogPreference dialog = new ListDialogPreference(resources.getString(StringIds.overrideBlurEffect));

            dialog.setEntries(resources.getTextArray(ArrayIds.overrideModes));
            dialog.setStore(this);
            return dialog;
        }

        @Override
        public Integer getValue() {
            return getOverrideBlurEffect();
        }

        @Override
        public void setValue(Object value) {
            applyValue((Integer) value);
        }

        public void applyValue(Integer value) {
            // The int result is compared with the unboxed Integer value, so this is a numeric
            // comparison, not a reference comparison.
            if (setOverrideBlurEffect(value) != value) {
                MainActivity activity = AppManager.getMainActivity();

                if (activity != null) {
                    activity.showMessageDialog(String.format(activity.getString(StringIds.settingRestrictedFormat), activity.getString(StringIds.overrideBlurEffect)));
                }
            }
        }
    };

    private final PreferenceItem frameBlurEffectPref = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources resources) {
            ListDialogPreference dialog = new ListDialogPreference(resources.getString(StringIds.overrideFrameBlurEffect));

            dialog.setEntries(resources.getTextArray(ArrayIds.overrideModes));
            dialog.setStore(this);
            return dialog;
        }

        @Override
        public Integer getValue() {
            return getOverrideFrameBlurEffect();
        }

        @Override
        public void setValue(Object value) {
            applyValue((Integer) value);
        }

        public void applyValue(Integer value) {
            if (setOverrideFrameBlurEffect(value) != value) {
                MainActivity activity = AppManager.getMainActivity();

                if (activity != null) {
                    activity.showMessageDialog(String.format(activity.getString(StringIds.settingRestrictedFormat), activity.getString(StringIds.overrideFrameBlurEffect)));
                }
            }
        }
    };

    public VisualizerSettings(String name, BackgroundSettings renderer) {
        super(name);
        this.renderer = renderer;
    }

    @Override
    public DialogContent createContent(PreferenceHost hostScreen) {
        this.hostScreen = hostScreen;
        // The renderer builds its content with the same host first; several of its preference
        // items are then added into this dialog's list.
        renderer.createContent(hostScreen);

        Resources resources = hostScreen.getContext().getResources();
        // Level above 0 adds the rotary switch, the effects group and the randomize items. Level
        // exactly 0 adds the background picker instead. A negative level gets none of these.
        int version = App.getFeatures().getLevel();
        List<Preference> entries = new ArrayList<>();

        entries.add(inscribingModePref.createPreference(resources));

        if (version > 0) {
            entries.add(rotaryModePref.createPreference(resources));
        }

        entries.add(presentationModePref.createPreference(resources));

        if (version > 0) {
            entries.add(new EmptyPreference(resources.getString(StringIds.effectsCategory)));
            entries.add(blurEffectPref.createPreference(resources));
            entries.add(frameBlurEffectPref.createPreference(resources));
            entries.add(extraSpectrumPref.createPreference(resources));
        }

        entries.add(new EmptyPreference(resources.getString(StringIds.spectrumCategory)));

        if (version > 0) {
            entries.add(renderer.randomizeLayoutPref.createPreference(resources));
            entries.add(renderer.randomizeColorPref.createPreference(resources));
        }

        entries.add(renderer.reverseFreqPref.createPreference(resources));
        entries.add(renderer.spectrumZoomPref.createPreference(resources));
        entries.add(renderer.bottomTintValuePref.createPreference(resources));
        entries.add(renderer.topTintValuePref.createPreference(resources));

        if (version == 0) {
            entries.add(new EmptyPreference(resources.getString(StringIds.backgroundCategory)));
            entries.add(renderer.backgroundPickerPref.createPreference(resources));
        }

        DialogContent content = new DialogContent(resources.getString(StringIds.visualizerSettingsTitle), entries);
        Drawable drawable = ResourcesCompat.getDrawable(resources, DrawableIds.visualizerSettingsIcon, null);

        content.setIcon(drawable);
        return content;
    }

    public MaskedMirror.Shape getInscribingMode() {
        // Square is used when nothing has been stored yet.
        return MaskedMirror.Shape.fromCode(preferences.getInt("InscribingMode", MaskedMirror.Shape.Square.code));
    }

    /**
     * Empty hook. setPresentationMode calls it only after the stored mode has actually changed.
     */
    protected void onPresentationModeChanged() {

    }

    public int getOverrideBlurEffect() {
        // 0, the default, means follow the preset, as applyRenderState decodes it.
        return preferences.getInt("OverrideBlurEffect", 0);
    }

    public int getOverrideFrameBlurEffect() {
        return preferences.getInt("OverrideFrameBlurEffect", 0);
    }

    public int getPresentationMode() {
        return preferences.getInt("PresentationMode", 0);
    }

    public boolean isRotaryMode() {
        return preferences.getBoolean("RotaryMode", false);
    }

    @Override
    public void release(PreferenceHost hostScreen) {
        // The renderer is released with the same host before this object drops its own reference.
        renderer.release(hostScreen);
        this.hostScreen = null;
    }

    public void setInscribingMode(MaskedMirror.Shape mode) {
        editor.putInt("InscribingMode", mode.code);
        editor.apply();
    }

    public int setOverrideBlurEffect(int value) {
        // Without a purchase, 0 is stored whatever was requested. The stored value is returned so
        // callers can detect the restriction.
        if (!settings.hasPurchase) {
            value = 0;
        }

        editor.putInt("OverrideBlurEffect", value);
        editor.apply();
        return value;
    }

    public int setOverrideFrameBlurEffect(int value) {
        if (!settings.hasPurchase) {
            value = 0;
        }

        editor.putInt("OverrideFrameBlurEffect", value);
        editor.apply();
        return value;
    }

    public int setPresentationMode(int mode) {
        // Writes and fires the hook only when the value differs. The requested mode is returned
        // either way.
        if (getPresentationMode() != mode) {
            editor.putInt("PresentationMode", mode);
            editor.apply();
            onPresentationModeChanged();
        }

        return mode;
    }

    public void setRotaryMode(boolean enabled) {
        editor.putBoolean("RotaryMode", enabled);
        editor.apply();
    }

    public boolean setShowExtraSpectrum(boolean showExtra) {
        // Without a purchase, false is stored and returned, which lets extraSpectrumPref tell that
        // the request was refused.
        if (!settings.hasPurchase) {
            showExtra = false;
        }

        editor.putBoolean("ShowExtraSpectrum", showExtra);
        editor.apply();
        return showExtra;
    }

    public boolean isShowExtraSpectrum() {
        return preferences.getBoolean("ShowExtraSpectrum", false);
    }
}
