/*
 * Stores the projection view options, builds its settings dialog, and applies those options to the
 * masked mirror and analyzer options. Each PreferenceItem links a dialog control to a
 * getter/setter pair, and the delegate supplies the general entries and the blend mode.
 * Purchase-gated setters read features, so setOptions must run before them. The dialog host is
 * kept between createContent and release.
 */
package app.settings2;

import androidx.core.content.res.ResourcesCompat;
import android.content.res.Resources;

import app.colorpicker.ListDialogPreference;
import app.colorpicker.EmptyPreference;
import app.colorpicker.ChoicePreference;
import app.colorpicker.PreferenceItem;
import app.colorpicker.PreferenceHost;
import app.colorpicker.DialogContent;
import app.colorpicker.Preference;
import app.colorpicker.SeekBarPreference;
import app.colorpicker.SwitchPreference;
import app.res.ArrayRes;
import app.res.DrawableIds;
import app.res.StringRes;
import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.ui.MainActivity;

import java.util.ArrayList;

public class ProjectionSettings extends PreferenceSettings {
    /**
     * The inscribing shape is stored as its integer code. getValue exposes the code, and
     * applyValue turns the chosen code back into a Shape through fromCode.
     */
    private final PreferenceItem inscribingModeItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference preference = new ChoicePreference(res.getString(StringRes.inscribing_mode));
            preference.setEntries(res.getTextArray(ArrayRes.inscribing_modes));
            preference.setStore(this);
            return preference;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Integer)value);
        }

        @Override
        public Integer getValue() {
            return getInscribingMode().code;
        }

        public void applyValue(Integer value) {
            setInscribingMode(MaskedMirror.Shape.fromCode(value));
        }
    };

    private final PreferenceItem viewPaddingItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            // The slider limits padding to 0–100, but setViewPadding itself does not clamp.
            SeekBarPreference preference = new SeekBarPreference(res.getString(StringRes.view_padding));
            preference.setMinValue(0);
            preference.setMaxValue(100);
            preference.setStore(this);
            return preference;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Integer)value);
        }

        @Override
        public Integer getValue() {
            return getViewPadding();
        }

        public void applyValue(Integer value) {
            setViewPadding(value);
        }
    };

    /**
     * Downward projection switch. It has no gating, and its setter writes on every call.
     */
    private final PreferenceItem downwardProjectionItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            SwitchPreference preference = new SwitchPreference(res.getString(StringRes.downward_projection));
            preference.setValueSource(this);
            return preference;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Boolean)value);
        }

        @Override
        public Boolean getValue() {
            return getDownwardProjection();
        }

        public void applyValue(Boolean value) {
            setDownwardProjection(value);
        }
    };

    /**
     * Extra-spectrum switch. It has the same locking behaviour and message as the one in
     * AdvancedSettings and uses the same preference key.
     */
    private final PreferenceItem showExtraSpectrumItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            SwitchPreference preference = new SwitchPreference(res.getString(StringRes.show_extra_spectrum));
            preference.setValueSource(this);
            return preference;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Boolean)value);
        }

        @Override
        public Boolean getValue() {
            return getShowExtraSpectrum();
        }

        public void applyValue(Boolean value) {
            // Example: with hasPurchase false a request for true is stored as false, so the
            // mismatch shows the option-locked message.
            if (setShowExtraSpectrum(value) != value) {
                MainActivity activity = AppManager.getMainActivity();
                if (activity != null)
                    activity.showMessageDialog(String.format(activity.getString(StringRes.option_locked_format),
                            activity.getString(StringRes.show_extra_spectrum)));
            }
        }
    };

    private final PreferenceItem overrideBlurItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            ListDialogPreference preference = new ListDialogPreference(res.getString(StringRes.override_blur_effect));
            preference.setEntries(res.getTextArray(ArrayRes.blur_override_modes));
            preference.setStore(this);
            return preference;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Integer)value);
        }

        @Override
        public Integer getValue() {
            return getOverrideBlurEffect();
        }

        public void applyValue(Integer value) {
            // Without a purchase the stored value is 0, so any request for 1 or 2 shows the
            // message.
            if (setOverrideBlurEffect(value) != value) {
                MainActivity activity = AppManager.getMainActivity();
                if (activity != null)
                    activity.showMessageDialog(String.format(activity.getString(StringRes.option_locked_format),
                            activity.getString(StringRes.override_blur_effect)));
            }
        }
    };

    private final PreferenceItem overrideFrameBlurItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            ListDialogPreference preference = new ListDialogPreference(res.getString(StringRes.override_frame_blur_effect));
            preference.setEntries(res.getTextArray(ArrayRes.blur_override_modes));
            preference.setStore(this);
            return preference;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Integer)value);
        }

        @Override
        public Integer getValue() {
            return getOverrideFrameBlurEffect();
        }

        public void applyValue(Integer value) {
            // This follows the same rule for the frame blur override.
            if (setOverrideFrameBlurEffect(value) != value) {
                MainActivity activity = AppManager.getMainActivity();
                if (activity != null)
                    activity.showMessageDialog(String.format(activity.getString(StringRes.option_locked_format),
                            activity.getString(StringRes.override_frame_blur_effect)));
            }
        }
    };

    public ProjectionSettings(String id, BackgroundSettings settings) {
        super(id);
        // The delegate provides the general entries and receives the blend mode chosen in
        // applyRenderState.
        this.renderer = settings;
    }

    /**
     * This initializer runs before the constructor body, so it does not erase the delegate
     * assigned there.
     */
    private BackgroundSettings renderer = null;

    @Override
    protected void setOptions(PresetManager.StoreFlags f)
    {
        // The flags must be set before the three gated setters that follow, which dereference them
        // and reset any stored value they disallow.
        this.features = f;
        setShowExtraSpectrum(getShowExtraSpectrum());
        setOverrideBlurEffect(getOverrideBlurEffect());
        setOverrideFrameBlurEffect(getOverrideFrameBlurEffect());
    }

    @Override
    public void applyRenderState(
            AnalyzerOptions options,
            ColorPreset colorPreset,
            SpectrumPreset spectrumPreset,
            Object appView,
            boolean notUsed) {
        // appView must be a RenderContext, or the cast throws ClassCastException. The last
        // parameter is never read.
        RenderContext app = (RenderContext)appView;
        BackgroundImage backgroundImage = app.getBackgroundImage();
        MaskedMirror maskedMirror = app.getMaskedMirror();

        // This view always uses render mode 0, with the mirror border hidden and antialiasing on.
        app.setRenderMode(0);
        backgroundImage.setFlipped(false);
        maskedMirror.setBorderVisible(false);
        maskedMirror.setAntialias(true);
        // The stored padding (default 8) is passed to setColor as is.
        maskedMirror.setColor(getViewPadding());
        maskedMirror.setShape(getInscribingMode());
        boolean mirrored = getDownwardProjection();
        // Exactly one of mirrored and inverted is true: downward projection mirrors, and the other
        // setting inverts.
        if (mirrored) {
            maskedMirror.setMirrored(true);
            maskedMirror.setInverted(false);
        }
        else {
            maskedMirror.setMirrored(false);
            maskedMirror.setInverted(true);
        }

        options.setScaleMode(0);
        // Bounds never come from the viewport here, and the dialog leaves out fit-to-screen
        // accordingly.
        options.setBoundsFromViewport(false);
        options.setSwappedLayout(false);
        options.setPeaksEnabled(getShowExtraSpectrum());

        int blurOption = getOverrideBlurEffect();
        // Option 1 forces the outline on, 2 forces it off, and any other value follows the
        // spectrum preset.
        options.setPrimaryOutline(blurOption == 1 || blurOption != 2 && spectrumPreset.isBlurEffect());

        int frameBlurOption = getOverrideFrameBlurEffect();
        options.setSecondaryOutline(frameBlurOption == 1 || frameBlurOption != 2 && spectrumPreset.isFrameBlurEffect());

        backgroundImage.setBitmap(null);
        backgroundImage.setImageMode(BackgroundImage.ImageMode.Regular);
        backgroundImage.setScrollDirection(BackgroundImage.ScrollDirection.None);
        // >= 0 sends a type value of 0 to lighting blend, as the default branch of
        // AdvancedSettings does.
        if (colorPreset.getType().value >= 0) {
            this.renderer.setBlendMode(AnalyzerOptions.BlendMode.LightingBlend);
            backgroundImage.setRotation(0xFF000000);
            options.setPrimaryColor(colorPreset.getBlurColor());
            options.setSecondaryColor(colorPreset.getFrameBlurColor());
        } else {
            this.renderer.setBlendMode(AnalyzerOptions.BlendMode.FilteringBlend);
            backgroundImage.setRotation(0xFFFFFFFF);
            int blurColor = colorPreset.getBlurColor();
            // A zero preset colour is replaced by 0xFF000000 only in the filtering branch.
            options.setPrimaryColor(blurColor == 0 ? 0xFF000000 : blurColor);
            int frameBlurColor = colorPreset.getFrameBlurColor();
            options.setSecondaryColor(frameBlurColor == 0 ? 0xFF000000 : frameBlurColor);
        }
    }

    /**
     * This is the dialog host held from createContent to release, and it is null otherwise.
     */
    PreferenceHost host;

    /**
     * These are the purchase flags from setOptions, which are null before that call.
     */
    PresetManager.StoreFlags features;

    @Override
    public DialogContent createContent(PreferenceHost host) {
        // The host is stored and also handed to the delegate before the entries are built.
        this.host = host;

        renderer.createContent(host);
        Resources res = host.getContext().getResources();
        // Only a value above zero adds the advanced section and the randomize entries. This view
        // has no extra-options section when the value is zero.
        int advancedOptions = App.getSettings().getAdvancedOptions();

        ArrayList<Preference> items = new ArrayList<>();
        items.add(downwardProjectionItem.createPreference(res));

        items.add(inscribingModeItem.createPreference(res));
        items.add(viewPaddingItem.createPreference(res));
        if (advancedOptions > 0) {
            items.add(new EmptyPreference(res.getString(StringRes.advanced_settings)));
            items.add(overrideBlurItem.createPreference(res));
            items.add(overrideFrameBlurItem.createPreference(res));
            items.add(showExtraSpectrumItem.createPreference(res));
        }

        items.add(new EmptyPreference(res.getString(StringRes.general_settings)));
        if (advancedOptions > 0) {
            items.add(renderer.randomizeLayoutPref.createPreference(res));
            items.add(renderer.randomizeColorPref.createPreference(res));
        }
        // The fit-to-screen entry is not listed because applyRenderState ignores it.
        items.add(renderer.reverseFreqPref.createPreference(res));
        items.add(renderer.spectrumZoomPref.createPreference(res));
        items.add(renderer.bottomTintValuePref.createPreference(res));
        items.add(renderer.topTintValuePref.createPreference(res));

        DialogContent result = new DialogContent(res.getString(StringRes.projection_view), items);
        result.setIcon(ResourcesCompat.getDrawable(res, DrawableIds.ic_view_settings, null));
        return result;
    }

    @Override
    public void release(PreferenceHost host) {
        // The delegate is released first, then the host is cleared.
        renderer.release(host);
        this.host = null;
    }

    // Projection

    public boolean getDownwardProjection() {
        return preferences.getBoolean("DownwardProjection", false);
    }

    public void setDownwardProjection(boolean value) {
        // It writes on every call, even when the value is unchanged.
        this.editor.putBoolean("DownwardProjection", value);
        this.editor.apply();
    }

    public MaskedMirror.Shape getInscribingMode() {
        // When nothing is stored, the code of Shape.Square is passed to fromCode.
        return MaskedMirror.Shape.fromCode(preferences.getInt("InscribingMode",
                MaskedMirror.Shape.Square.code));
    }

    public void setInscribingMode(MaskedMirror.Shape value) {
        // A null shape throws NullPointerException when its code is read.
        this.editor.putInt("InscribingMode", value.code);
        this.editor.apply();
    }

    public int getOverrideBlurEffect() {
        return preferences.getInt("OverrideBlurEffect", 0); // 0 - Auto
    }

    public int getOverrideFrameBlurEffect() {
        return preferences.getInt("OverrideFrameBlurEffect", 0); // 0 - Auto
    }

    public int setOverrideBlurEffect(int value) {
        // Without a purchase the value is forced to 0, which means auto. The stored value is
        // returned so callers can detect the change.
        value = this.features.hasPurchase ? value : 0;
        this.editor.putInt("OverrideBlurEffect", value);
        this.editor.apply();
        return value;
    }

    public int setOverrideFrameBlurEffect(int value) {
        value = this.features.hasPurchase ? value : 0;
        this.editor.putInt("OverrideFrameBlurEffect", value);
        this.editor.apply();
        return value;
    }

    public boolean getShowExtraSpectrum() {
        return preferences.getBoolean("ShowExtraSpectrum", false); // false - Hide
    }

    public boolean setShowExtraSpectrum(boolean value) {
        // Without a purchase the value is forced to false before it is written.
        value = this.features.hasPurchase ? value : false;
        this.editor.putBoolean("ShowExtraSpectrum", value);
        this.editor.apply();
        return value;
    }

    public int getViewPadding() {
        // The default padding is 8 when nothing has been stored yet.
        return preferences.getInt("ViewPadding", 8);
    }

    public void setViewPadding(int value) {
        // The value is stored unclamped, so only the slider keeps it within 0–100.
        this.editor.putInt("ViewPadding", value);
        this.editor.apply();
    }
}
