/*
 * Stores the viewer screen's options, builds the settings rows that edit them, and turns them into
 * render state. Each PreferenceItem field adapts one stored option: createPreference builds its
 * row, and getValue/setValue convert between the row's value and the typed getter/setter pairs
 * further down. createContent builds the rows. It picks extra sections from the app mode and the
 * stored presentation mode, and keeps the host so that setPresentationMode can refresh it.
 * applyRenderState reads the same getters, or those of the shared BackgroundSettings held in
 * renderer, to configure the scene renderer, the background image and the analyzer options.
 * setOptions must run before any purchase-restricted setter, because those setters read the store
 * flags it saves.
 */
package app.settings2;

import androidx.core.content.res.ResourcesCompat;
import android.app.Activity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.colorpicker.ChoicePreference;
import app.colorpicker.ClickAction;
import app.colorpicker.DialogContent;
import app.colorpicker.EmptyPreference;
import app.colorpicker.HsvPreference;
import app.colorpicker.InfoDialogItem;
import app.colorpicker.ListDialogPreference;
import app.colorpicker.Preference;
import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceItem;
import app.colorpicker.SeekBarPreference;
import app.colorpicker.SwitchItem;
import app.colorpicker.ValueActionItem;
import app.res.ArrayIds;
import app.res.DrawableIds;
import app.res.IconRes;
import app.res.StringIds;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.SensorOrientation;
import com.seltenex.spectrolizer.ui.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every getter and setter below goes through the inherited preferences reader and editor, so each
 * option lives under the string key written in its accessor.
 */
public class ViewerSettings extends PreferenceSettings {
    /**
     * Holds the shared BackgroundSettings, not a scene renderer. In applyRenderState a local
     * variable named renderer shadows this field, so that method reaches it only as this.renderer.
     */
    private BackgroundSettings renderer = null;
    /**
     * Host set by createContent and cleared by release. refreshScreen does nothing while it is
     * null.
     */
    private PreferenceHost screen;
    /**
     * Row most recently built by backgroundImageItem. The three picker callbacks notify it after
     * storing a new path. It stays null until that row has been built once.
     */
    private Preference imagePreference;

    /**
     * Only stores the shared settings. callback stays null until setOptions runs, so the
     * purchase-restricted setters must not be called before that.
     */
    public ViewerSettings(String PREFERENCES_NAME, BackgroundSettings backgroundSettings) {
        super(PREFERENCES_NAME);
        renderer = backgroundSettings;
    }

    /**
     * Switch row labelled with single_touch_switcher and backed by the SingleTouchSwitcher
     * boolean. That boolean reads true when nothing has been stored yet.
     */
    private final PreferenceItem presentationModeItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            SwitchItem preference = new SwitchItem(res.getString(StringIds.single_touch_switcher));
            preference.setSource(this);
            return preference;
        }

        @Override
        public void setValue(Object newValue) {
            // Each item's setValue casts the row's Object to the type its getter returns. The row
            // must hand back that exact boxed type, or the cast throws ClassCastException.
            applyValue((Boolean) newValue);
        }

        @Override
        public Boolean getValue() {
            return isSingleTouchSwitcher();
        }

        public void applyValue(Boolean newValue) {
            setSingleTouchSwitcher(newValue);
        }
    };
    /**
     * Choice row whose selected index is stored as the presentation mode. That mode later selects
     * a branch in applyRenderState and the background section in createContent.
     */
    private final PreferenceItem sceneTiltItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference preference = new ChoicePreference(res.getString(StringIds.presentation_mode));
            // With app mode 0 the list is cut to its first 3 entries, so only indices 0 to 2 can
            // be picked and mode 3 (this screen's own background) is not offered. Any other app
            // mode shows 4 entries.
            preference.setEntries(Arrays.copyOf(res.getTextArray(ArrayIds.presentation_modes), App.getInstance().getAppMode() == 0 ? 3 : 4));
            preference.setStore(this);
            return preference;
        }

        @Override
        public void setValue(Object newValue) {
            applyValue((Integer) newValue);
        }

        @Override
        public Integer getValue() {
            return getPresentationMode();
        }

        public void applyValue(Integer newValue) {
            // setPresentationMode refreshes the host only when the value actually changes.
            setPresentationMode(newValue);
        }
    };
    /**
     * Slider from -90 to 90 stored as the scene tilt. applyRenderState passes that value straight
     * to setModelRotation.
     */
    private final PreferenceItem interactiveAdjustmentItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            SeekBarPreference preference = new SeekBarPreference(res.getString(StringIds.scene_tilt));
            preference.setMinValue(-90);
            preference.setMaxValue(90);
            preference.setStore(this);
            return preference;
        }

        @Override
        public void setValue(Object newValue) {
            applyValue((Integer) newValue);
        }

        @Override
        public Integer getValue() {
            return getSceneTilt();
        }

        public void applyValue(Integer newValue) {
            setSceneTilt(newValue);
        }
    };
    /**
     * Choice index stored as the interactive adjustment. applyRenderState flips the background
     * image when the stereoscopic mode is 1 and this value is above 0.
     */
    private final PreferenceItem interpupillaryOffsetItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference preference = new ChoicePreference(res.getString(StringIds.interactive_adjustment));
            preference.setEntries(res.getTextArray(ArrayIds.interactive_adjustment_modes));
            preference.setStore(this);
            return preference;
        }

        @Override
        public void setValue(Object newValue) {
            applyValue((Integer) newValue);
        }

        @Override
        public Integer getValue() {
            return getInteractiveAdjustment();
        }

        public void applyValue(Integer newValue) {
            setInteractiveAdjustment(newValue);
        }
    };
    /**
     * Slider stored as the interpupillary offset in pixels. Its -200..200 range matches the clamp
     * in adjustInterpupillaryOffset, so both paths keep the same bounds.
     */
    private final PreferenceItem verticalOffsetItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            SeekBarPreference preference = new SeekBarPreference(res.getString(StringIds.interpupillary_distance_offset));
            preference.setMinValue(-200);
            preference.setMaxValue(200);
            preference.setStore(this);
            return preference;
        }

        @Override
        public void setValue(Object newValue) {
            applyValue((Integer) newValue);
        }

        @Override
        public Integer getValue() {
            return getInterpupillaryOffsetPx();
        }

        public void applyValue(Integer newValue) {
            setInterpupillaryOffsetPx(newValue);
        }
    };
    /**
     * Slider stored as the vertical offset in pixels, with the same -200..200 bounds that
     * adjustVerticalOffset clamps to.
     */
    private final PreferenceItem sceneScaleItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            SeekBarPreference preference = new SeekBarPreference(res.getString(StringIds.vertical_offset));
            preference.setMinValue(-200);
            preference.setMaxValue(200);
            preference.setStore(this);
            return preference;
        }

        @Override
        public void setValue(Object newValue) {
            applyValue((Integer) newValue);
        }

        @Override
        public Integer getValue() {
            return getVerticalOffsetPx();
        }

        public void applyValue(Integer newValue) {
            setVerticalOffsetPx(newValue);
        }
    };
    /**
     * Slider for the scene scale, kept in tenths. The positions 1 to 100 stand for 0.1 to 10.0.
     */
    private final PreferenceItem trackingModeItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            SeekBarPreference preference = new SeekBarPreference(res.getString(StringIds.scene_scale));
            preference.setMinValue(1);
            preference.setMaxValue(100);
            // Scale 10 and default 10 make the slider's default stand for a scene scale of 1.0,
            // the same default getSceneScale returns.
            preference.setScale(10.0F);
            preference.setStore(this);
            preference.setDefaultValue(10);
            return preference;
        }

        @Override
        public void setValue(Object newValue) {
            applyValue((Integer) newValue);
        }

        @Override
        public Integer getValue() {
            // Converts the stored float back to tenths by truncation. A scale of 2.5 gives 25, but
            // 1.25 gives 12, so reopening the row can show a value slightly below what was stored.
            return (int) (getSceneScale() * 10.0F);
        }

        public void applyValue(Integer newValue) {
            // The float literal forces float division. Position 25 becomes 25 / 10.0F = 2.5f,
            // where integer division would have dropped the fraction and stored 2.
            setSceneScale(newValue / 10.0F);
        }
    };
    /**
     * Choice index converted to a SensorOrientation.AngleMode through fromValue and stored as the
     * position tracking mode. The entry order must follow the enum's value numbers.
     */
    private final PreferenceItem trackingMethodItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference preference = new ChoicePreference(res.getString(StringIds.position_tracking_mode));
            preference.setEntries(res.getTextArray(ArrayIds.position_tracking_modes));
            preference.setStore(this);
            return preference;
        }


        @Override
        public void setValue(Object newValue) {
            applyValue((Integer) newValue);
        }

        @Override
        public Integer getValue() {
            // The row works on the enum's numeric value, not its ordinal, so getValue and
            // applyValue both use that same value field.
            return getPositionTrackingMode().value;
        }

        public void applyValue(Integer newValue) {
            setPositionTrackingMode(SensorOrientation.AngleMode.fromValue(newValue));
        }
    };

    /**
     * Choice index converted to a SensorOrientation.SensorSource and stored as the position
     * tracking method. The stored default is Gyroscope.
     */
    private final PreferenceItem stereoscopicModeItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference preference = new ChoicePreference(res.getString(StringIds.position_tracking_method));
            preference.setEntries(res.getTextArray(ArrayIds.position_tracking_methods));
            preference.setStore(this);
            return preference;
        }

        @Override
        public void setValue(Object newValue) {
            applyValue((Integer) newValue);
        }

        @Override
        public Integer getValue() {
            return getPositionTrackingMethod().value;
        }

        public void applyValue(Integer newValue) {
            setPositionTrackingMethod(SensorOrientation.SensorSource.fromValue(newValue));
        }
    };
    /**
     * Choice index stored as the stereoscopic mode. Only mode 1 makes applyRenderState apply the
     * stored vertical and interpupillary shifts.
     */
    private final PreferenceItem singleTouchItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference preference = new ChoicePreference(res.getString(StringIds.stereoscopic_mode));
            preference.setEntries(res.getTextArray(ArrayIds.stereoscopic_modes));
            preference.setStore(this);
            return preference;
        }

        @Override
        public void setValue(Object newValue) {
            applyValue((Integer) newValue);
        }

        @Override
        public Integer getValue() {
            return getStereoscopicMode();
        }

        public void applyValue(Integer newValue) {
            setStereoscopicMode(newValue);
        }
    };
    /**
     * Switch for the extra spectrum, which applyRenderState passes to setPeaksEnabled. This option
     * is restricted by the store flags.
     */
    private final PreferenceItem extraSpectrumItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            SwitchItem preference = new SwitchItem(res.getString(StringIds.show_extra_spectrum));
            preference.setSource(this);
            return preference;
        }

        @Override
        public void setValue(Object newValue) {
            applyValue((Boolean) newValue);
        }

        @Override
        public Boolean getValue() {
            return isShowExtraSpectrum();
        }

        public void applyValue(Boolean newValue) {
            // The setter returns the value it really stored. Without a purchase, asking for true
            // stores false, the two differ, and the message dialog is shown. Asking for false
            // never shows it.
            boolean applied = setShowExtraSpectrum(newValue);
            if (applied != newValue) {
                MainActivity mainActivity = AppManager.getMainActivity();
                // With no main activity the message is skipped, but the forced value has already
                // been stored.
                if (mainActivity != null) {
                    // Inserts the option's own title into the unavailable-option format string, so
                    // all three restricted items share one message text.
                    mainActivity.showMessageDialog(String.format(mainActivity.getString(StringIds.option_unavailable_format), mainActivity.getString(StringIds.show_extra_spectrum)));
                }
            }
        }
    };
    /**
     * List row for the blur override. applyRenderState reads 1 as force on, 2 as force off, and
     * anything else as follow the preset.
     */
    private final PreferenceItem overrideBlurEffectItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            ListDialogPreference preference = new ListDialogPreference(res.getString(StringIds.override_blur_effect));
            preference.setEntries(res.getTextArray(ArrayIds.override_modes));
            preference.setStore(this);
            return preference;
        }

        @Override
        public void setValue(Object newValue) {
            applyValue((Integer) newValue);
        }

        @Override
        public Integer getValue() {
            return getOverrideBlurEffect();
        }

        public void applyValue(Integer newValue) {
            // Without a purchase the setter stores 0, meaning follow the preset. Requesting any
            // non-zero value then shows the message, while requesting 0 never does.
            int applied = setOverrideBlurEffect(newValue);
            if (applied != newValue) {
                MainActivity mainActivity = AppManager.getMainActivity();
                if (mainActivity != null) {
                    mainActivity.showMessageDialog(String.format(mainActivity.getString(StringIds.option_unavailable_format), mainActivity.getString(StringIds.override_blur_effect)));
                }
            }
        }
    };
    /**
     * Same override scheme as the blur effect, applied to the frame blur (secondary outline).
     */
    private final PreferenceItem overrideFrameBlurEffectItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            ListDialogPreference preference = new ListDialogPreference(res.getString(StringIds.override_frame_blur_effect));
            preference.setEntries(res.getTextArray(ArrayIds.override_modes));
            preference.setStore(this);
            return preference;
        }

        @Override
        public void setValue(Object newValue) {
            applyValue((Integer) newValue);
        }

        @Override
        public Integer getValue() {
            return getOverrideFrameBlurEffect();
        }

        public void applyValue(Integer newValue) {
            int applied = setOverrideFrameBlurEffect(newValue);
            if (applied != newValue) {
                MainActivity mainActivity = AppManager.getMainActivity();
                if (mainActivity != null) {
                    mainActivity.showMessageDialog(String.format(mainActivity.getString(StringIds.option_unavailable_format), mainActivity.getString(StringIds.override_frame_blur_effect)));
                }
            }
        }
    };
    /**
     * Colour row without an alpha channel, stored as the background colour. The stored value
     * defaults to opaque black.
     */
    public final PreferenceItem backgroundColorItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            HsvPreference preference = new HsvPreference(res.getString(StringIds.background_color));
            preference.setAlphaEnabled(false);
            preference.setValueSource(this);
            return preference;
        }

        @Override
        public void setValue(Object newValue) {
            applyValue((Integer) newValue);
        }

        @Override
        public Integer getValue() {
            return getBackgroundColor();
        }

        public void applyValue(Integer newValue) {
            setBackgroundColor(newValue);
        }
    };
    /**
     * Row that shows the stored image path. A click starts the picker and a long click clears the
     * path.
     */
    public final PreferenceItem backgroundImageItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            ValueActionItem preference = new ValueActionItem(res.getString(StringIds.background_image));
            preference.setValueSource(this);
            preference.setClickListener(pickImageAction);
            preference.setLongClickListener(clearImageAction);
            // Kept so the picker callbacks, which arrive later, can tell this row to redraw.
            imagePreference = preference;
            return preference;
        }

        @Override
        public void setValue(Object newValue) {
            applyValue((String) newValue);
        }

        @Override
        public String getValue() {
            return getBackgroundImagePath();
        }

        public void applyValue(String newValue) {
            setBackgroundImagePath(newValue);
        }
    };
    /**
     * Starts the picker flow in pickBackgroundImage. The path is stored later, only if a result
     * callback receives a usable Uri.
     */
    private final ClickAction pickImageAction = new ClickAction() {
        @Override
        public void onClick(Preference preference) {
            pickBackgroundImage();
        }
    };
    /**
     * Clears the path to null, which also clears the bitmap source under the same key. The row is
     * then notified so that it shows the empty value.
     */
    private final ClickAction clearImageAction = new ClickAction() {
        @Override
        public void onClick(Preference preference) {
            setBackgroundImagePath(null);
            preference.notifyChanged(true);
        }
    };
    /**
     * Slider for the background image scale in hundredths. Positions 1 to 300 stand for 0.01 to
     * 3.0, and the default 200 stands for the getter's default of 2.0.
     */
    private final PreferenceItem backgroundScaleItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            SeekBarPreference preference = new SeekBarPreference(res.getString(StringIds.background_image_scale));
            preference.setMinValue(1);
            preference.setMaxValue(300);
            preference.setScale(100.0F);
            preference.setStore(this);
            preference.setDefaultValue(200);
            return preference;
        }

        @Override
        public void setValue(Object newValue) {
            applyValue((Integer) newValue);
        }

        @Override
        public Integer getValue() {
            // A stored scale of 1.5 reads back as 150. The cast truncates, so for example 0.295
            // would read back as 29, not 30.
            return (int) (getBackgroundImageScale() * 100.0F);
        }

        public void applyValue(Integer newValue) {
            // Position 150 becomes 150 / 100.0F = 1.5f. setBackgroundImageScale skips the write
            // when the value is unchanged.
            setBackgroundImageScale(newValue / 100.0F);
        }
    };
    /**
     * Choice index converted to a BackgroundImage.ImageMode. Presentation mode 3 passes it to
     * setImageMode.
     */
    public final PreferenceItem backgroundTypeItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference preference = new ChoicePreference(res.getString(StringIds.background_image_type));
            preference.setEntries(res.getTextArray(ArrayIds.background_image_types));
            preference.setStore(this);
            return preference;
        }

        @Override
        public void setValue(Object newValue) {
            applyValue((Integer) newValue);
        }

        @Override
        public Integer getValue() {
            return getBackgroundImageType().value;
        }

        public void applyValue(Integer newValue) {
            setBackgroundImageType(BackgroundImage.ImageMode.fromValue(newValue));
        }
    };
    /**
     * Choice index converted to a BackgroundImage.ScrollDirection. Only presentation mode 3 uses
     * it; every other mode forces None.
     */
    public final PreferenceItem backgroundStereoscopyItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference preference = new ChoicePreference(res.getString(StringIds.background_image_stereoscopy));
            preference.setEntries(res.getTextArray(ArrayIds.background_image_stereoscopy_modes));
            preference.setStore(this);
            return preference;
        }

        @Override
        public void setValue(Object newValue) {
            applyValue((Integer) newValue);
        }

        @Override
        public Integer getValue() {
            return getBackgroundImageStereoscopy().value;
        }

        public void applyValue(Integer newValue) {
            setBackgroundImageStereoscopy(BackgroundImage.ScrollDirection.fromValue(newValue));
        }
    };
    /**
     * Preferred blend mode. Presentation mode 3 uses it only when the colour preset's type
     * requires neither filtering nor lighting blend.
     */
    public final PreferenceItem spectrogramBlendItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            ListDialogPreference preference = new ListDialogPreference(res.getString(StringIds.preferred_spectrogram_blend_mode));
            preference.setEntries(res.getTextArray(ArrayIds.spectrogram_blend_modes));
            preference.setStore(this);
            return preference;
        }

        @Override
        public void setValue(Object newValue) {
            applyValue((Integer) newValue);
        }

        @Override
        public Integer getValue() {
            return getPreferredSpectrogramBlendMode().value;
        }

        public void applyValue(Integer newValue) {
            setPreferredSpectrogramBlendMode(AnalyzerOptions.BlendMode.fromValue(newValue));
        }
    };
    /**
     * Bottom tint, default mid grey. In presentation mode 3 it also replaces the preset's blur
     * colours when either override switch is on.
     */
    public final PreferenceItem spectrogramBottomTintItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            HsvPreference preference = new HsvPreference(res.getString(StringIds.spectrogram_bottom_tint));
            preference.setAlphaEnabled(false);
            preference.setValueSource(this);
            return preference;
        }

        @Override
        public void setValue(Object newValue) {
            applyValue((Integer) newValue);
        }

        @Override
        public Integer getValue() {
            return getSpectrogramBottomTint();
        }

        public void applyValue(Integer newValue) {
            setSpectrogramBottomTint(newValue);
        }
    };
    /**
     * Top tint, default opaque white, passed as the secondary tint in presentation mode 3.
     */
    public final PreferenceItem spectrogramTopTintItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            HsvPreference preference = new HsvPreference(res.getString(StringIds.spectrogram_top_tint));
            preference.setAlphaEnabled(false);
            preference.setValueSource(this);
            return preference;
        }

        @Override
        public void setValue(Object newValue) {
            applyValue((Integer) newValue);
        }

        @Override
        public Integer getValue() {
            return getSpectrogramTopTint();
        }

        public void applyValue(Integer newValue) {
            setSpectrogramTopTint(newValue);
        }
    };
    /**
     * When on, presentation mode 3 takes the primary colour from the bottom tint instead of the
     * preset's blur colour.
     */
    public final PreferenceItem blurColorItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            SwitchItem preference = new SwitchItem(res.getString(StringIds.override_blur_color));
            preference.setSource(this);
            return preference;
        }

        @Override
        public void setValue(Object newValue) {
            applyValue((Boolean) newValue);
        }

        @Override
        public Boolean getValue() {
            return isOverrideBlurColor();
        }

        public void applyValue(Boolean newValue) {
            setOverrideBlurColor(newValue);
        }
    };
    /**
     * When on, presentation mode 3 takes the secondary colour from the bottom tint as well, not
     * from the top tint.
     */
    public final PreferenceItem frameBlurColorItem = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources res) {
            SwitchItem preference = new SwitchItem(res.getString(StringIds.override_frame_blur_color));
            preference.setSource(this);
            return preference;
        }

        @Override
        public void setValue(Object newValue) {
            applyValue((Boolean) newValue);
        }

        @Override
        public Boolean getValue() {
            return isOverrideFrameBlurColor();
        }

        public void applyValue(Boolean newValue) {
            setOverrideFrameBlurColor(newValue);
        }
    };
    /**
     * Store flags saved by setOptions. The three restricted setters read their hasPurchase field.
     */
    PresetManager.StoreFlags callback;

    /**
     * Rebuilds the render state from the stored options on each call. The general settings come
     * first, then the switch picks the background, blend mode and colours for the presentation
     * mode.
     */
    @Override
    public void applyRenderState(AnalyzerOptions options, ColorPreset preset, SpectrumPreset spectrumPreset, Object rendererObj, boolean isPlaying) {
        // rendererObj must be a RenderContext, or the cast throws ClassCastException.
        final RenderContext renderTarget = (RenderContext) rendererObj;
        final BackgroundImage backgroundImage = renderTarget.getBackgroundImage();
        final RendererBase renderer = renderTarget.getSceneRenderer();
        // While playing, the stored mode is ignored and the plain default branch runs.
        final int presentation = isPlaying ? 0 : getPresentationMode();
        // Any tracking mode other than YawPitchRoll, which is the stored default, flips the scene.
        renderer.setFlipped(getPositionTrackingMode() != SensorOrientation.AngleMode.YawPitchRoll);
        // The shifts are applied only in stereoscopic mode 1. Every other mode writes 0, so a
        // shift left from an earlier call does not linger.
        if (getStereoscopicMode() == 1) {
            renderer.setShiftY(getVerticalOffsetPx());
            renderer.setShiftX(getInterpupillaryOffsetPx());
        } else {
            renderer.setShiftY(0);
            renderer.setShiftX(0);
        }
        renderer.setModelRotation(getSceneTilt());
        renderer.setModelScale(getSceneScale());
        // These four values are set on every call, whatever the stored options are.
        renderTarget.setRenderMode(2);
        options.setScaleMode(0);
        options.setReversed(false);
        options.setMirrored(false);
        options.setPeaksEnabled(this.isShowExtraSpectrum());
        int override = this.getOverrideBlurEffect();
        // Override 1 turns the outline on and override 2 turns it off. Any other value, 0
        // included, follows the spectrum preset: with override 0 and preset blur true, the outline
        // is on.
        options.setPrimaryOutline(override == 1 || (override != 2 && spectrumPreset.isBlurEffect()));
        override = this.getOverrideFrameBlurEffect();
        options.setSecondaryOutline(override == 1 || (override != 2 && spectrumPreset.isFrameBlurEffect()));
        // The background is flipped only when stereoscopic mode 1 and a positive interactive
        // adjustment are both set.
        backgroundImage.setFlipped(this.getStereoscopicMode() == 1 && this.getInteractiveAdjustment() > 0);

        // Mode 3 uses this class's own background options and mode 2 uses the shared
        // BackgroundSettings. Mode 1, mode 0 and any other value use a plain black or white
        // background.
        switch (presentation) {
            // Background taken from this screen's own settings
            case 3:
                // Declared in the switch's shared scope, so case 2 assigns the same variable.
                // Moving this declaration inside braces would stop case 2 from compiling.
                AnalyzerOptions.BlendMode blendMode;
                // Presets of these two types force their blend mode. Any other type falls back to
                // the preferred blend mode stored here.
                switch (preset.getType()) {
                    case ForLightBackgroundFilteringBlendRequired:
                        blendMode = AnalyzerOptions.BlendMode.FilteringBlend;
                        break;
                    case ForDarkBackgroundLighingBlendRequired:
                        blendMode = AnalyzerOptions.BlendMode.LightingBlend;
                        break;
                    default:
                        blendMode = this.getPreferredSpectrogramBlendMode();
                        break;
                }
                // this.renderer is the BackgroundSettings field, not the local scene renderer.
                this.renderer.setBlendMode(blendMode);
                // The stored background colour integer goes to setRotation, and the other
                // background options go to their matching setters.
                backgroundImage.setRotation(getBackgroundColor());
                backgroundImage.setBitmap(getBackgroundBitmap());
                backgroundImage.setScale(getBackgroundImageScale());
                backgroundImage.setImageMode(getBackgroundImageType());
                backgroundImage.setScrollDirection(getBackgroundImageStereoscopy());

                options.setPrimaryTint(getSpectrogramBottomTint());
                options.setSecondaryTint(getSpectrogramTopTint());
                // With either override switch on, that colour comes from the bottom tint.
                // Otherwise it comes from the colour preset.
                options.setPrimaryColor(this.isOverrideBlurColor() ? getSpectrogramBottomTint() : preset.getBlurColor());
                options.setSecondaryColor(this.isOverrideFrameBlurColor() ? getSpectrogramBottomTint() : preset.getFrameBlurColor());

                break;
            // Background taken from the shared background settings
            case 2:
                // Same forced blend modes as case 3, but the fallback and all background values
                // come from the shared settings.
                switch (preset.getType()) {
                    case ForLightBackgroundFilteringBlendRequired:
                        blendMode = AnalyzerOptions.BlendMode.FilteringBlend;
                        break;
                    case ForDarkBackgroundLighingBlendRequired:
                        blendMode = AnalyzerOptions.BlendMode.LightingBlend;
                        break;
                    default:
                        blendMode = this.renderer.getBlendMode();
                        break;
                }
                this.renderer.setBlendMode(blendMode);
                backgroundImage.setRotation(this.renderer.getBackgroundColor());
                backgroundImage.setBitmap(this.renderer.getBackgroundBitmap());
                backgroundImage.setScale(this.renderer.getBackgroundImageScale());
                backgroundImage.setImageMode(this.renderer.getBackgroundImageType());
                // The shared settings provide no scroll direction, so this case always writes
                // None.
                backgroundImage.setScrollDirection(BackgroundImage.ScrollDirection.None);

                options.setPrimaryTint(this.renderer.getSpectrogramBottomTint());
                options.setSecondaryTint(this.renderer.getSpectrogramTopTint());
                options.setPrimaryColor(this.renderer.isOverrideBlurColor() ? this.renderer.getSpectrogramBottomTint() : preset.getBlurColor());
                options.setSecondaryColor(this.renderer.isOverrideFrameBlurColor() ? this.renderer.getSpectrogramBottomTint() : preset.getFrameBlurColor());
                break;
            // No bitmap, a scale of 2.0 and regular mode, so nothing from either set of background
            // options shows.
            case 1:
                backgroundImage.setBitmap(null);
                backgroundImage.setScale(2.f);
                backgroundImage.setImageMode(BackgroundImage.ImageMode.Regular);
                backgroundImage.setScrollDirection(BackgroundImage.ScrollDirection.None);
                // A positive preset type value gives lighting blend on opaque black. Zero or
                // negative gives filtering blend on opaque white.
                if (preset.getType().value > 0) {
                    this.renderer.setBlendMode(AnalyzerOptions.BlendMode.LightingBlend);
                    backgroundImage.setRotation(0xff000000);
                    options.setPrimaryColor(preset.getBlurColor());
                    options.setSecondaryColor(preset.getFrameBlurColor());
                } else {
                    this.renderer.setBlendMode(AnalyzerOptions.BlendMode.FilteringBlend);
                    backgroundImage.setRotation(0xffffffff);
                    int co = preset.getBlurColor();
                    // In the filtering branch a preset colour of 0 is replaced by opaque black
                    // 0xff000000. Any other colour passes through unchanged.
                    options.setPrimaryColor(co == 0 ? 0xff000000 : co);
                    co = preset.getFrameBlurColor();
                    options.setSecondaryColor(co == 0 ? 0xff000000 : co);
                }
                break;
            // Also catches unknown stored modes. It differs from case 1 only at preset type value
            // 0, which gets lighting on black here but filtering on white in case 1.
            case 0:
            default:
                backgroundImage.setBitmap(null);
                backgroundImage.setScale(2.f);
                backgroundImage.setImageMode(BackgroundImage.ImageMode.Regular);
                backgroundImage.setScrollDirection(BackgroundImage.ScrollDirection.None);
                // Only a negative preset type value selects filtering on white. Here 0 and
                // positive values both get lighting on black.
                if (preset.getType().value < 0) {
                    this.renderer.setBlendMode(AnalyzerOptions.BlendMode.FilteringBlend);
                    backgroundImage.setRotation(0xffffffff);
                    int co = preset.getBlurColor();
                    options.setPrimaryColor(co == 0 ? 0xff000000 : co);
                    co = preset.getFrameBlurColor();
                    options.setSecondaryColor(co == 0 ? 0xff000000 : co);
                } else {
                    this.renderer.setBlendMode(AnalyzerOptions.BlendMode.LightingBlend);
                    backgroundImage.setRotation(0xff000000);
                    options.setPrimaryColor(preset.getBlurColor());
                    options.setSecondaryColor(preset.getFrameBlurColor());
                }
                break;
        }

    }


    /**
     * 0 when unset, which applyRenderState treats the same as playing.
     */
    public int getPresentationMode() {
        return preferences.getInt("PresentationMode", 0);
    }

    /**
     * Loads through PresetManager under the same key that setBackgroundImagePath registers, using
     * the stored path, which may be null.
     */
    public Bitmap getBackgroundBitmap() {
        return PresetManager.loadCachedBitmap("bgvr", getBackgroundImagePath());
    }

    /**
     * Opaque black when unset.
     */
    public int getBackgroundColor() {
        return preferences.getInt("BackgroundColor", 0xff000000);
    }

    /**
     * null when no image has been picked or the image was cleared.
     */
    public String getBackgroundImagePath() {
        return preferences.getString("BackgroundImagePath", null);
    }

    /**
     * 2.0 when unset, the same value the scale slider uses as its default of 200.
     */
    public float getBackgroundImageScale() {
        return preferences.getFloat("BackgroundImageScale", 2.f);
    }

    public BackgroundImage.ScrollDirection getBackgroundImageStereoscopy() {
        // Stored as the enum's numeric value and converted back with fromValue, default 0. Both
        // enum getters below work the same way.
        return BackgroundImage.ScrollDirection.fromValue(preferences.getInt("BackgroundImageStereoscopy", 0));
    }

    public BackgroundImage.ImageMode getBackgroundImageType() {
        return BackgroundImage.ImageMode.fromValue(preferences.getInt("BackgroundImageType", 0));
    }

    public boolean isShowExtraSpectrum() {
        return preferences.getBoolean("ShowExtraSpectrum", false);
    }

    public int getSpectrogramBottomTint() {
        // Mid grey when unset, shown in the colour row and used for both blur-colour overrides.
        return preferences.getInt("SpectrogramBottomTint", 0xff7f7f7f);
    }

    public int getSpectrogramTopTint() {
        return preferences.getInt("SpectrogramTopTint", 0xffffffff);
    }

    public int getSceneTilt() {
        return preferences.getInt("KEY_SceneTilt", 0);
    }

    /**
     * If reading the float throws, for example because the key holds another type, the value is
     * rewritten as 1 and then read again.
     */
    public float getSceneScale() {
        try {
            return preferences.getFloat("KEY_SceneScale", 1);
        } catch (Exception ex) {
            setSceneScale(1);
            return preferences.getFloat("KEY_SceneScale", 1);
        }
    }

    public int getInteractiveAdjustment() {
        return preferences.getInt("KEY_InteractiveAdjustment", 0);
    }

    public int getStereoscopicMode() {
        return preferences.getInt("StereoscopicMode", 0);
    }

    public SensorOrientation.SensorSource getPositionTrackingMethod() {
        // Defaults to the Gyroscope source value.
        return SensorOrientation.SensorSource.fromValue(preferences.getInt("PositionTrackingMethod", SensorOrientation.SensorSource.Gyroscope.value));
    }

    public SensorOrientation.AngleMode getPositionTrackingMode() {
        // Defaults to YawPitchRoll, which is the only mode that leaves the scene unflipped.
        return SensorOrientation.AngleMode.fromValue(preferences.getInt("PositionTrackingMode", SensorOrientation.AngleMode.YawPitchRoll.value));
    }

    public int getVerticalOffsetPx() {
        return preferences.getInt("KEY_VerticalOffsetPx", 0);
    }

    public int getInterpupillaryOffsetPx() {
        return preferences.getInt("KEY_InterpupillaryDistanceOffsetPx", 0);
    }

    public int getOverrideBlurEffect() {
        return preferences.getInt("OverrideBlurEffect", 0);
    }

    public int getOverrideFrameBlurEffect() {
        return preferences.getInt("OverrideFrameBlurEffect", 0);
    }

    public boolean isOverrideBlurColor()
    {
        return preferences.getBoolean("OverrideBlurColor", false);
    }

    public boolean isOverrideFrameBlurColor()
    {
        return preferences.getBoolean("OverrideFrameBlurColor",false);
    }

    public boolean isSingleTouchSwitcher() {
        // Defaults to true, unlike the other booleans here.
        return preferences.getBoolean("SingleTouchSwitcher", true);
    }

    public AnalyzerOptions.BlendMode getPreferredSpectrogramBlendMode() {
        // Stored as the enum's numeric value, default 0, and converted back through fromValue.
        return AnalyzerOptions.BlendMode.fromValue(preferences.getInt("PreferredSpectrogramBlendMode", 0));
    }



    public void setBackgroundColor(int value) {
        editor.putInt("BackgroundColor", value);
        editor.apply();
    }

    public void setBackgroundImagePath(String value) {
        // TextUtils.equals treats two nulls as equal, so clearing an already empty path writes
        // nothing and leaves the bitmap source alone.
        if (!TextUtils.equals(getBackgroundImagePath(), value)) {
            // The bitmap source under the shared key is updated together with the stored path, so
            // getBackgroundBitmap loads from the new path.
            PresetManager.setBitmapSource("bgvr", value);
            editor.putString("BackgroundImagePath", value);
            editor.apply();
        }
    }

    public void setBackgroundImageScale(float value) {
        // Exact float comparison: the write is skipped only when the value is identical.
        if (getBackgroundImageScale() != value) {
            editor.putFloat("BackgroundImageScale", value);
            editor.apply();
        }
    }

    public void setBackgroundImageStereoscopy(BackgroundImage.ScrollDirection value) {
        editor.putInt("BackgroundImageStereoscopy", value.value);
        editor.apply();
    }

    public void setBackgroundImageType(BackgroundImage.ImageMode value) {
        editor.putInt("BackgroundImageType", value.value);
        editor.apply();
    }

    /**
     * Returns the value actually stored, which applyValue compares with the request to decide
     * whether to show the message.
     */
    public boolean setShowExtraSpectrum(boolean value) {
        // Reads callback, so setOptions must already have run. Without a purchase, the request is
        // replaced by false.
        if (!callback.hasPurchase) {
            value = false;
        }
        editor.putBoolean("ShowExtraSpectrum", value);
        editor.apply();
        return value;
    }

    /**
     * Returns the requested value, even when it matched the stored one and nothing was written.
     */
    public int setPresentationMode(int value) {
        if (this.getPresentationMode() != value) {
            editor.putInt("PresentationMode", value);
            editor.apply();
            // Refreshes after the write, because the set of rows built in createContent depends on
            // this mode.
            refreshScreen();

        }
        return value;
    }

    public void setSpectrogramBottomTint(int value) {
        editor.putInt("SpectrogramBottomTint", value);
        editor.apply();
    }

    public void setSpectrogramTopTint(int value) {
        editor.putInt("SpectrogramTopTint", value);
        editor.apply();
    }

    public void setSceneTilt(int value) {
        editor.putInt("KEY_SceneTilt", value);
        editor.apply();
    }

    public void setSceneScale(float value) {
        editor.putFloat("KEY_SceneScale", value);
        editor.apply();
    }

    public void setInteractiveAdjustment(int value) {
        editor.putInt("KEY_InteractiveAdjustment", value);
        editor.apply();
    }

    public void setStereoscopicMode(int value) {
        editor.putInt("StereoscopicMode", value);
        editor.apply();
    }

    public void setPositionTrackingMethod(SensorOrientation.SensorSource value) {
        editor.putInt("PositionTrackingMethod", value.value);
        editor.apply();
    }

    public void setPositionTrackingMode(SensorOrientation.AngleMode value) {
        editor.putInt("PositionTrackingMode", value.value);
        editor.apply();
    }

    public void setVerticalOffsetPx(int value) {
        editor.putInt("KEY_VerticalOffsetPx", value);
        editor.apply();
    }

    public void setInterpupillaryOffsetPx(int value) {
        editor.putInt("KEY_InterpupillaryDistanceOffsetPx", value);
        editor.apply();
    }

    public void setSingleTouchSwitcher(boolean value) {
        // Writes only when the value changes.
        if (this.isSingleTouchSwitcher() != value) {
            editor.putBoolean("SingleTouchSwitcher", value);
            editor.apply();
        }
    }

    /**
     * Without a purchase every request becomes 0, which means follow the preset. The stored value
     * is returned so the caller can detect the change.
     */
    public int setOverrideBlurEffect(int value) {
        if (!callback.hasPurchase) {
            value = 0;
        }
        editor.putInt("OverrideBlurEffect", value);
        editor.apply();
        return value;
    }

    /**
     * Same purchase rule as setOverrideBlurEffect, applied to the frame blur override.
     */
    public int setOverrideFrameBlurEffect(int value) {
        if (!callback.hasPurchase) {
            value = 0;
        }
        editor.putInt("OverrideFrameBlurEffect", value);
        editor.apply();
        return value;
    }

    public void setOverrideBlurColor(boolean value)
    {
        editor.putBoolean("OverrideBlurColor", value);
        editor.apply();
    }

    public void setOverrideFrameBlurColor(boolean value)
    {
        editor.putBoolean("OverrideFrameBlurColor", value);
        editor.apply();
    }

    public void setPreferredSpectrogramBlendMode(AnalyzerOptions.BlendMode value) {
        editor.putInt("PreferredSpectrogramBlendMode", value.value);
        editor.apply();
    }



    /**
     * Saves the flags first, because the three setters below read them.
     */
    @Override
    protected void setOptions(PresetManager.StoreFlags flags) {
        callback = flags;
        // Re-apply the restricted options now that the store flags are known
        setShowExtraSpectrum(isShowExtraSpectrum());
        // With a purchase these calls rewrite the stored values unchanged. Without one they reset
        // them to 0.
        this.setOverrideBlurEffect(this.getOverrideBlurEffect());
        this.setOverrideFrameBlurEffect(this.getOverrideFrameBlurEffect());
    }

    /**
     * Releases the shared settings first, then drops the host so later refreshScreen calls do
     * nothing.
     */
    @Override
    public void release(PreferenceHost screen) {
        renderer.release(screen);
        this.screen = null;
    }

    /**
     * Does nothing while no host is attached, before createContent runs or after release.
     */
    protected void refreshScreen() {
        if (this.screen != null)
            this.screen.refresh(null);
    }

    /**
     * Rebuilds the row list from scratch on each call, so rows reflect the stored app and
     * presentation modes at that moment.
     */
    @Override
    public DialogContent createContent(PreferenceHost preferenceScreen) {
        // Saved first, so refreshScreen can reach this host for as long as the dialog lives.
        screen = preferenceScreen;
        renderer.createContent(screen);

        final Resources res = preferenceScreen.getContext().getResources();
        int appMode = App.getInstance().getAppMode();
        ArrayList<Preference> preferences = new ArrayList<>();

        // A highlighted info row opens the list only when the app mode is above 0.
        if (appMode > 0) {
            InfoDialogItem info = new InfoDialogItem(res.getString(StringIds.viewer_info_title));
            info.setSummary(res.getString(StringIds.viewer_info_summary));
            info.setHighlighted(true);
            info.setIconResource(IconRes.ic_info);
            preferences.add(info);
        }

        // Rows appear in the order they are added. The item fields are used by their labels, not
        // by their names.
        preferences.add(interactiveAdjustmentItem.createPreference(res));
        preferences.add(trackingMethodItem.createPreference(res));
        preferences.add(stereoscopicModeItem.createPreference(res));
        if (appMode > 0) {
            preferences.add(singleTouchItem.createPreference(res));
            preferences.add(trackingModeItem.createPreference(res));

        }
        preferences.add(presentationModeItem.createPreference(res));
        preferences.add(sceneTiltItem.createPreference(res));
        // Only modes 3 and 2 add a background section. A later mode change re-runs this choice
        // through refreshScreen.
        switch (this.getPresentationMode()) {
            case 3:
                preferences.add(new EmptyPreference(res.getString(StringIds.background_section)));
                preferences.add(backgroundImageItem.createPreference(res));
                preferences.add(backgroundTypeItem.createPreference(res));
                preferences.add(backgroundStereoscopyItem.createPreference(res));
                preferences.add(backgroundScaleItem.createPreference(res));
                preferences.add(backgroundColorItem.createPreference(res));
                preferences.add(spectrogramBottomTintItem.createPreference(res));
                preferences.add(spectrogramTopTintItem.createPreference(res));
                preferences.add(spectrogramBlendItem.createPreference(res));
                preferences.add(blurColorItem.createPreference(res));
                preferences.add(frameBlurColorItem.createPreference(res));
                break;
            case 2:
                preferences.add(new EmptyPreference(res.getString(StringIds.background_section)));
                // These rows come from the shared settings' own items, so edits go into the store
                // that mode 2 in applyRenderState reads.
                preferences.add(renderer.backgroundPathPref.createPreference(res));
                preferences.add(renderer.backgroundTypePref.createPreference(res));
                preferences.add(renderer.backgroundScalePref.createPreference(res));
                preferences.add(renderer.backgroundColorPref.createPreference(res));
                preferences.add(renderer.bottomTintPref.createPreference(res));
                preferences.add(renderer.topTintPref.createPreference(res));
                preferences.add(renderer.blendModePref.createPreference(res));
                preferences.add(renderer.overrideBlurPref.createPreference(res));
                preferences.add(renderer.overrideFrameBlurPref.createPreference(res));
                break;
            // Modes 0, 1 and any unknown value add no background rows.
            default:
                break;
        }

        // The stereoscopy and effects sections, including the three purchase-restricted rows, are
        // shown only when the app mode is above 0.
        if (appMode > 0) {
            preferences.add(new EmptyPreference(res.getString(StringIds.stereoscopy_section)));
            preferences.add(interpupillaryOffsetItem.createPreference(res));
            preferences.add(verticalOffsetItem.createPreference(res));
            preferences.add(sceneScaleItem.createPreference(res));
            preferences.add(new EmptyPreference(res.getString(StringIds.effects_section)));
            preferences.add(overrideBlurEffectItem.createPreference(res));
            preferences.add(overrideFrameBlurEffectItem.createPreference(res));
            preferences.add(extraSpectrumItem.createPreference(res));
        }

        preferences.add(new EmptyPreference(res.getString(StringIds.display_section)));
        if (appMode > 0) {
            preferences.add(renderer.randomizeLayoutPref.createPreference(res));
            preferences.add(renderer.randomizeColorPref.createPreference(res));

        }
        // These four shared display rows are added for every app mode.
        preferences.add(renderer.reverseFreqPref.createPreference(res));
        preferences.add(renderer.spectrumZoomPref.createPreference(res));
        preferences.add(renderer.bottomTintValuePref.createPreference(res));
        preferences.add(renderer.topTintValuePref.createPreference(res));

        // Only app mode 0 gets the extra section with the shared background picker row.
        if (appMode == 0) {
            preferences.add(new EmptyPreference(res.getString(StringIds.more_section)));
            preferences.add(renderer.backgroundPickerPref.createPreference(res));
        }
        DialogContent menu = new DialogContent(res.getString(StringIds.viewer_settings), preferences);
        menu.setIcon(ResourcesCompat.getDrawable(res, DrawableIds.ic_viewer_settings, null));
        return menu;
    }

    /**
     * Clamps the sum to -200..200 and writes only on change. From 195, a step of 10 gives 205,
     * which is clamped to 200 and stored. From 200, the same step stays at 200 and nothing is
     * written.
     */
    public void adjustInterpupillaryOffset(int step) {
        int old = getInterpupillaryOffsetPx();
        int target = old + step;
        target = target > 200 ? 200 : target;
        target = target < -200 ? -200 : target;
        if (old != target) {
            setInterpupillaryOffsetPx(target);
        }
    }

    /**
     * Same clamp and skip as adjustInterpupillaryOffset, applied to the vertical offset. From
     * -198, a step of -5 gives -203, which is clamped to -200.
     */
    public void adjustVerticalOffset(int step) {
        int old = getVerticalOffsetPx();
        int target = old + step;
        target = target > 200 ? 200 : target;
        target = target < -200 ? -200 : target;
        if (old != target) {
            setVerticalOffsetPx(target);
        }
    }

    /**
     * Returns at once without a main activity. Otherwise it chooses between a media pick that
     * returns a Uri and an image picker that returns an ActivityResult.
     */
    public void pickBackgroundImage() {
        MainActivity mainActivity = AppManager.getMainActivity();
        if (mainActivity == null) {
            return;
        }
        // When this call returns true, the media pick path is used and no permission check is
        // made.
        if (AppManager.INSTANCE.getPreferences().refreshPlayer()) {
            mainActivity.pickMedia(pickedUriHandler);
        } else {
            // Since Android 13 (TIRAMISU), reading images needs READ_MEDIA_IMAGES. Older versions
            // check READ_EXTERNAL_STORAGE.
            String permission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    ? android.Manifest.permission.READ_EXTERNAL_STORAGE
                    : android.Manifest.permission.READ_MEDIA_IMAGES;
            // When the permission is granted, the picker gets false and imagePickHandler.
            // Otherwise it gets true and permissionRequestHandler.
            if (ContextCompat.checkSelfPermission(mainActivity, permission)
                    == PackageManager.PERMISSION_GRANTED) {
                mainActivity.openImagePicker(false, imagePickHandler);
            } else {
                mainActivity.openImagePicker(true, permissionRequestHandler);
            }
        }
    }

    /**
     * Handles the media pick result. A null Uri leaves the stored path unchanged. Otherwise the
     * Uri's string form is stored and the image row is notified.
     */
    private final ActivityResultCallback pickedUriHandler = new ActivityResultCallback<Uri>() {
        @Override
        public void onActivityResult(Uri o) {
            if (o != null) {
                String path = o.toString();
                setBackgroundImagePath(path);
                if (imagePreference != null) {
                    imagePreference.notifyChanged(true);
                }
            }
        }
    };

    /**
     * Used when the permission was not yet granted. It accepts only RESULT_OK with non-null data
     * and a non-null Uri, then stores the Uri string like the other handlers.
     */
    private final ActivityResultCallback permissionRequestHandler = new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult o) {
            Intent data = o.getData();
            int resultCode = o.getResultCode();
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri selectedImageUri = data.getData();
                if (selectedImageUri != null) {
                    String path = selectedImageUri.toString();
                    setBackgroundImagePath(path);
                    if (imagePreference != null) {
                        imagePreference.notifyChanged(true);
                    }
                }
            }
        }
    };

    /**
     * Used when the permission was already granted. Any other result code, missing data or a null
     * Uri leaves the stored path and the row untouched.
     */
    private final ActivityResultCallback imagePickHandler = new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult o) {
            Intent data = o.getData();
            int resultCode = o.getResultCode();
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri selectedImageUri = data.getData();
                if (selectedImageUri != null) {
                    String path = selectedImageUri.toString();
                    setBackgroundImagePath(path);
                    if (imagePreference != null) {
                        imagePreference.notifyChanged(true);
                    }
                }
            }
        }
    };


}
