/*
 * Stores the advanced view options in the inherited preferences, builds the settings dialog for
 * that view, and turns stored values plus the colour and spectrum presets into render state. Each
 * anonymous PreferenceItem links a dialog control to one getter/setter pair. Many dialog entries
 * and the blend mode, background and tints come from the BackgroundSettings delegate passed to the
 * constructor. setOptions must run before any purchase-gated setter, because those setters read
 * features. createContent keeps the host so that a change of presentation mode can refresh the
 * dialog, and release clears it.
 */
package app.settings2;

import androidx.core.content.res.ResourcesCompat;
import android.content.res.Resources;

import app.colorpicker.ListDialogPreference;
import app.colorpicker.EmptyPreference;
import app.colorpicker.ChoicePreference;
import app.colorpicker.Preference;
import app.colorpicker.PreferenceItem;
import app.colorpicker.PreferenceHost;
import app.colorpicker.DialogContent;
import app.colorpicker.SwitchPreference;
import app.res.ArrayRes;
import app.res.DrawableIds;
import app.res.StringRes;
import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.ui.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class AdvancedSettings extends PreferenceSettings {
    /**
     * Presentation mode control. It is stored as an int, and applyRenderState treats 1, 2 and
     * every other value as three different layouts.
     */
    private final PreferenceItem presentationModeItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference preference = new ChoicePreference(res.getString(StringRes.presentation_mode));
            CharSequence[] allEntries = res.getTextArray(ArrayRes.presentation_modes);
            // Only the first three entries of presentation_modes are offered, even if the resource
            // array holds more.
            preference.setEntries(Arrays.copyOf(allEntries, 3));
            preference.setStore(this);
            return preference;
        }

        @Override
        public void setValue(Object value) {
            // A value that is not an Integer throws ClassCastException here. A null value throws
            // NullPointerException when applyValue unboxes it for setPresentationMode.
            applyValue((Integer)value);
        }

        @Override
        public Integer getValue() {
            return getPresentationMode();
        }

        public void applyValue(Integer value) {
            // setPresentationMode refreshes the host when the mode changes. The dialog needs this
            // because createContent adds the presentation section only while the mode is 2.
            setPresentationMode(value);
        }
    };
    /**
     * Band monitor switch with a summary line. It has no purchase gating, so the requested value
     * is always stored.
     */
    private final PreferenceItem useBandMonitorItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            SwitchPreference preference = new SwitchPreference(res.getString(StringRes.use_band_monitor));
            preference.setSummary(res.getString(StringRes.use_band_monitor_summary));
            preference.setValueSource(this);
            return preference;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Boolean)value);
        }

        @Override
        public Boolean getValue() {
            return getUseBandMonitor();
        }

        public void applyValue(Boolean value) {
            setUseBandMonitor(value);
        }
    };

    /**
     * Single-touch switcher toggle. It is not gated, and it defaults to enabled when nothing has
     * been stored yet.
     */
    private final PreferenceItem singleTouchItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            SwitchPreference preference = new SwitchPreference(res.getString(StringRes.single_touch_switcher));
            preference.setValueSource(this);
            return preference;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Boolean)value);
        }

        @Override
        public Boolean getValue() {
            return getSingleTouchSwitcher();
        }

        public void applyValue(Boolean value) {
            setSingleTouchSwitcher(value);
        }
    };

    /**
     * Touch gesture mode choice. Unlike the presentation mode, it offers the whole
     * touch_gesture_modes array.
     */
    private final PreferenceItem touchGestureItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference preference = new ChoicePreference(res.getString(StringRes.touch_gesture_mode));
            preference.setEntries(res.getTextArray(ArrayRes.touch_gesture_modes));
            preference.setStore(this);
            return preference;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Integer)value);
        }

        @Override
        public Integer getValue() {
            return getTouchGestureMode();
        }

        public void applyValue(Integer value) {
            setTouchGestureMode(value);
        }
    };

    /**
     * Extra-spectrum switch. The setter can refuse the value, and the user is then told that the
     * option is locked.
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
            // setShowExtraSpectrum returns the value it actually stored. Example: with hasPurchase
            // false a request for true stores false, false != true, and the locked-option message
            // is shown with this option's title.
            if (setShowExtraSpectrum(value) != value) {
                MainActivity activity = AppManager.getMainActivity();
                // If there is no main activity, no message is shown, but the stored value stays
                // reverted.
                if (activity != null)
                    activity.showMessageDialog(String.format(activity.getString(StringRes.option_locked_format),
                            activity.getString(StringRes.show_extra_spectrum)));
            }
        }
    };

    /**
     * Blur override list. applyRenderState reads 1 as force on, 2 as force off, and any other
     * value (0 is the default) as following the spectrum preset.
     */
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
            // Without a purchase every request is stored as 0. Choosing 1 or 2 then gives 0 !=
            // value and shows the message, while choosing 0 never does.
            if (setOverrideBlurEffect(value) != value) {
                MainActivity activity = AppManager.getMainActivity();
                if (activity != null)
                    activity.showMessageDialog(String.format(activity.getString(StringRes.option_locked_format),
                            activity.getString(StringRes.override_blur_effect)));
            }
        }
    };

    /**
     * Frame blur override, read the same way as the blur override but applied to the secondary
     * outline in applyRenderState.
     */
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
            if (setOverrideFrameBlurEffect(value) != value) {
                MainActivity activity = AppManager.getMainActivity();
                if (activity != null)
                    activity.showMessageDialog(String.format(activity.getString(StringRes.option_locked_format),
                            activity.getString(StringRes.override_frame_blur_effect)));
            }
        }
    };

    /**
     * The delegate supplies shared preferences, the blend mode and the background values used by
     * createContent and applyRenderState.
     */
    public AdvancedSettings(String id, BackgroundSettings settings) {
        super(id);
        renderer = settings;
    }

    /**
     * Java runs this initializer before the constructor body, so the assignment in the constructor
     * is the one that remains.
     */
    private BackgroundSettings renderer = null;

    @Override
    protected void setOptions(PresetManager.StoreFlags f)
    {
        // This must happen first, because the three setters below dereference features.
        features = f;

        // Writing each stored value back through its gated setter resets anything the current
        // flags do not allow. For example, a stored OverrideBlurEffect of 2 with hasPurchase false
        // becomes 0.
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
            boolean noPresentationMode) {
        // appView must be a RenderContext, or the cast throws ClassCastException.
        RenderContext app = (RenderContext)appView;
        BackgroundImage backgroundImage = app.getBackgroundImage();
        AbstractRenderer renderer = app.getAbstractRenderer();

        // This view always uses render mode 1 and clears every flip before the branches below.
        app.setRenderMode(1);
        backgroundImage.setFlipped(false);
        renderer.setFlipHorizontal(false);
        renderer.setFlipVertical(false);

        options.setScaleMode(0);
        // The fit-to-screen choice comes from the delegate.
        options.setBoundsFromViewport(this.renderer.isFitToScreen());
        options.setSwappedLayout(false);
        options.setPeaksEnabled(getShowExtraSpectrum());

        int blurOption = getOverrideBlurEffect();
        // && binds tighter than ||. Example: option 0 with a preset that has blur gives false ||
        // (true && true), which is true. Option 2 always gives false, and option 1 always gives
        // true.
        options.setPrimaryOutline(blurOption == 1 || blurOption != 2 && spectrumPreset.isBlurEffect());

        int frameBlurOption = getOverrideFrameBlurEffect();
        options.setSecondaryOutline(frameBlurOption == 1 || frameBlurOption != 2 && spectrumPreset.isFrameBlurEffect());

        // When noPresentationMode is true, the default branch is forced whatever mode is stored.
        int option = noPresentationMode ? 0 : getPresentationMode();
        switch (option) {
            // Mode 1 uses no bitmap, a fixed scale of 2.0 and no scrolling. The blend mode depends
            // only on the sign of the preset type.
            case 1 -> {
                backgroundImage.setBitmap(null);
                backgroundImage.setScale(2.0f);
                backgroundImage.setImageMode(BackgroundImage.ImageMode.Regular);
                backgroundImage.setScrollDirection(BackgroundImage.ScrollDirection.None);
                // Here only a positive type value selects lighting blend. The default branch tests
                // < 0 instead, so a type value of 0 gets filtering here and lighting there.
                if (colorPreset.getType().value > 0) {
                    this.renderer.setBlendMode(AnalyzerOptions.BlendMode.LightingBlend);
                    backgroundImage.setRotation(0xFF000000);
                    options.setPrimaryColor(colorPreset.getBlurColor());
                    options.setSecondaryColor(colorPreset.getFrameBlurColor());
                }
                else {
                    this.renderer.setBlendMode(AnalyzerOptions.BlendMode.FilteringBlend);
                    backgroundImage.setRotation(0xFFFFFFFF);
                    int blurColor = colorPreset.getBlurColor();
                    // In the filtering branch a zero preset colour is replaced by 0xFF000000,
                    // while the lighting branch passes zero through unchanged.
                    options.setPrimaryColor(blurColor == 0 ? 0xFF000000 : blurColor);
                    int frameBlurColor = colorPreset.getFrameBlurColor();
                    options.setSecondaryColor(frameBlurColor == 0 ? 0xFF000000 : frameBlurColor);
                }
            }
            // Mode 2 takes background, tints and colours from the delegate. Two preset types force
            // a blend mode, and every other type re-applies the delegate's current blend mode.
            case 2 -> {
                AnalyzerOptions.BlendMode mode;
                switch (colorPreset.getType()) {
                    case ForLightBackgroundFilteringBlendRequired -> mode = AnalyzerOptions.BlendMode.FilteringBlend;
                    case ForDarkBackgroundLighingBlendRequired -> mode = AnalyzerOptions.BlendMode.LightingBlend;
                    default -> mode = this.renderer.getBlendMode();
                }
                this.renderer.setBlendMode(mode);
                backgroundImage.setRotation(this.renderer.getBackgroundColor());
                backgroundImage.setBitmap(this.renderer.getBackgroundBitmap());
                backgroundImage.setScale(this.renderer.getBackgroundImageScale());
                backgroundImage.setImageMode(this.renderer.getBackgroundImageType());
                backgroundImage.setScrollDirection(BackgroundImage.ScrollDirection.None);
                options.setPrimaryTint(this.renderer.getSpectrogramBottomTint());
                options.setSecondaryTint(this.renderer.getSpectrogramTopTint());
                // The override flags substitute the delegate's bottom tint for the preset colour.
                // Both the primary and the secondary colour use getSpectrogramBottomTint.
                options.setPrimaryColor(this.renderer.isOverrideBlurColor() ? this.renderer.getSpectrogramBottomTint() : colorPreset.getBlurColor());
                options.setSecondaryColor(this.renderer.isOverrideFrameBlurColor() ? this.renderer.getSpectrogramBottomTint() : colorPreset.getFrameBlurColor());
            }
            // This branch covers mode 0, any value other than 1 or 2, and every call with
            // noPresentationMode set.
            default -> {
                backgroundImage.setBitmap(null);
                backgroundImage.setScale(2.0f);
                backgroundImage.setImageMode(BackgroundImage.ImageMode.Regular);
                backgroundImage.setScrollDirection(BackgroundImage.ScrollDirection.None);
                if (colorPreset.getType().value < 0) {
                    this.renderer.setBlendMode(AnalyzerOptions.BlendMode.FilteringBlend);
                    backgroundImage.setRotation(0xFFFFFFFF);
                    int blurColor = colorPreset.getBlurColor();
                    options.setPrimaryColor(blurColor == 0 ? 0xFF000000 : blurColor);
                    int frameBlurColor = colorPreset.getFrameBlurColor();
                    options.setSecondaryColor(frameBlurColor == 0 ? 0xFF000000 : frameBlurColor);
                }
                else {
                    this.renderer.setBlendMode(AnalyzerOptions.BlendMode.LightingBlend);
                    backgroundImage.setRotation(0xFF000000);
                    options.setPrimaryColor(colorPreset.getBlurColor());
                    options.setSecondaryColor(colorPreset.getFrameBlurColor());
                }
            }
        }
    }

    /**
     * This is the dialog host between createContent and release. A null value makes refreshHost do
     * nothing.
     */
    PreferenceHost host;

    /**
     * Purchase flags from setOptions. They stay null until setOptions runs, and the gated setters
     * throw NullPointerException if called before then.
     */
    PresetManager.StoreFlags features;

    @Override
    public DialogContent createContent(PreferenceHost host) {
        // The host is stored before the list is built, so a presentation mode change made in this
        // dialog can refresh it.
        this.host = host;

        // The delegate gets the same host, and release hands the host back to the delegate in the
        // same way.
        renderer.createContent(host);
        Resources res = host.getContext().getResources();

        // A value above zero adds the advanced section and the randomize entries. Zero adds the
        // extra-options picker instead, and a negative value adds neither.
        int advancedOptions = App.getSettings().getAdvancedOptions();

        ArrayList<Preference> items = new ArrayList<>();
        items.add(useBandMonitorItem.createPreference(res));
        items.add(singleTouchItem.createPreference(res));
        items.add(touchGestureItem.createPreference(res));
        items.add(presentationModeItem.createPreference(res));
        // The presentation entries appear only for stored mode 2, the only mode in which
        // applyRenderState reads them.
        if (getPresentationMode() == 2) {
            items.add(new EmptyPreference(res.getString(StringRes.presentation_settings)));
            items.add(renderer.blendModePref.createPreference(res));
            items.add(renderer.backgroundColorPref.createPreference(res));
            items.add(renderer.backgroundPathPref.createPreference(res));
            items.add(renderer.backgroundScalePref.createPreference(res));
            items.add(renderer.backgroundTypePref.createPreference(res));
            items.add(renderer.bottomTintPref.createPreference(res));
            items.add(renderer.topTintPref.createPreference(res));
            items.add(renderer.overrideBlurPref.createPreference(res));
            items.add(renderer.overrideFrameBlurPref.createPreference(res));
        }
        // The overrides and the extra-spectrum switch are listed only in advanced mode, even
        // though setOptions always enforces them.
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
        items.add(renderer.fitToScreenPref.createPreference(res));
        items.add(renderer.reverseFreqPref.createPreference(res));
        items.add(renderer.spectrumZoomPref.createPreference(res));
        items.add(renderer.bottomTintValuePref.createPreference(res));
        items.add(renderer.topTintValuePref.createPreference(res));

        // In this file the background picker is offered only when advanced options are off.
        if (advancedOptions == 0) {
            items.add(new EmptyPreference(res.getString(StringRes.extra_options)));
            items.add(renderer.backgroundPickerPref.createPreference(res));
        }
        // The title is advanced_view, and the icon is loaded without a theme.
        DialogContent result = new DialogContent(res.getString(StringRes.advanced_view), items);
        result.setIcon(ResourcesCompat.getDrawable(res, DrawableIds.ic_view_settings, null));
        return result;
    }

    @Override
    public void release(PreferenceHost host) {
        // The delegate is released first, then the host is dropped so that later setter calls stop
        // refreshing it.
        renderer.release(host);
        this.host = null;
    }

    protected void refreshHost() {
        // Copying the field to a local keeps the null check and the call on the same reference.
        PreferenceHost host = this.host;
        if (host != null)
            host.refreshIfAdded();
    }

    // Advanced settings

    public int getOverrideBlurEffect() {
        // The preferences and editor fields are inherited from PreferenceSettings.
        return preferences.getInt("OverrideBlurEffect", 0); // 0 - Auto
    }

    public int getOverrideFrameBlurEffect() {
        return preferences.getInt("OverrideFrameBlurEffect", 0); // 0 - Auto
    }

    public int getPresentationMode() {
        return preferences.getInt("PresentationMode", 0);
    }

    /**
     * It writes even when the value is unchanged. It returns the stored value, and callers compare
     * that with what they requested to detect locking.
     */
    public int setOverrideBlurEffect(int value) {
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

    /**
     * The mode is not gated, so it returns the requested value. It writes and refreshes the host
     * only when the value differs from the stored one.
     */
    public int setPresentationMode(int value) {
        if (getPresentationMode() != value) {
            this.editor.putInt("PresentationMode", value);
            this.editor.apply();
            refreshHost();
        }
        return value;
    }

    public boolean getShowExtraSpectrum() {
        return preferences.getBoolean("ShowExtraSpectrum", false); // false - Hide
    }

    public boolean setShowExtraSpectrum(boolean value) {
        // Without a purchase the value is always forced to false before it is written.
        value = this.features.hasPurchase ? value : false;
        this.editor.putBoolean("ShowExtraSpectrum", value);
        this.editor.apply();
        return value;
    }

    public boolean getSingleTouchSwitcher() {
        return preferences.getBoolean("SingleTouchSwitcher", true); // Enabled
    }

    /**
     * It writes only on change, so repeating the same value does no write.
     */
    public void setSingleTouchSwitcher(boolean value) {
        if (getSingleTouchSwitcher() != value) {
            this.editor.putBoolean("SingleTouchSwitcher", value);
            this.editor.apply();
        }
    }

    public int getTouchGestureMode() {
        return preferences.getInt("TouchGestureMode", 0);
    }

    /**
     * It returns the requested value whether or not a write happened.
     */
    public int setTouchGestureMode(int value) {
        if (getTouchGestureMode() != value) {
            this.editor.putInt("TouchGestureMode", value);
            this.editor.apply();
        }
        return value;
    }

    public boolean getUseBandMonitor() {
        return preferences.getBoolean("UseBandMonitor", false); // Disabled
    }

    /**
     * It writes only when the value differs from the stored one.
     */
    public void setUseBandMonitor(boolean value) {
        if (getUseBandMonitor() != value) {
            this.editor.putBoolean("UseBandMonitor", value);
            this.editor.apply();
        }
    }
}
