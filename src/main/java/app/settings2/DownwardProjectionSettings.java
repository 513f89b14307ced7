/*
 * Keeps one preset's downward-projection settings in that preset's SharedPreferences and turns
 * them into render state for the spectrum view. applyRenderState reads the stored switch and the
 * two blur overrides, combines them with the given color and spectrum presets, and writes flips,
 * outlines, colors and blend mode into the render context, the AnalyzerOptions and the shared
 * BackgroundSettings. createContent builds the settings dialog from anonymous PreferenceItem
 * objects whose getValue and setValue go straight to this class's getters and setters, followed by
 * general items owned by BackgroundSettings. setOptions must run before any gated setter, because
 * the extra-spectrum and blur setters read the purchase flag from the stored flags.
 */
package app.settings2;

import androidx.core.content.res.ResourcesCompat;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.ui.MainActivity;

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

import java.util.ArrayList;

public class DownwardProjectionSettings extends PreferenceSettings{
    /**
     * Shared background settings: it receives the blend mode, supplies the fit-to-screen flag, and
     * owns the general preference items and their host binding.
     */
    private BackgroundSettings renderer = null;
    /**
     * Flags handed over by setOptions; null until then, so calling a gated setter first throws a
     * NullPointerException.
     */
    PresetManager.StoreFlags options;
    /**
     * Dialog host kept from createContent until release sets it back to null.
     */
    PreferenceHost screen;

    public DownwardProjectionSettings(String presetName, BackgroundSettings renderer) {
        super(presetName);
        this.renderer = renderer;
    }

    public static final String KEY_DOWNWARD_PROJECTION = "DownwardProjection";
    public static final String KEY_OVERRIDE_BLUR_EFFECT = "OverrideBlurEffect";
    public static final String KEY_OVERRIDE_FRAME_BLUR_EFFECT = "OverrideFrameBlurEffect";
    public static final String KEY_SHOW_EXTRA_SPECTRUM = "ShowExtraSpectrum";


    /**
     * Configures render state from this preset; context must be a RenderContext or the cast throws
     * ClassCastException. isActive is not read here.
     */
    @Override
    public void applyRenderState(AnalyzerOptions options, ColorPreset colorPreset, SpectrumPreset spectrumPreset,
                                 Object context, boolean isActive) {
        RenderContext renderContext = (RenderContext) context;
        BackgroundImage image = renderContext.getBackgroundImage();
        AbstractRenderer spectrumRenderer = renderContext.getAbstractRenderer();

        renderContext.setRenderMode(1);
        image.setFlipped(false);

        // Exactly one axis is flipped in either case: vertical for downward projection, horizontal
        // otherwise.
        if (isDownwardProjection()) {
            spectrumRenderer.setFlipHorizontal(false);
            spectrumRenderer.setFlipVertical(true);
        } else {
            spectrumRenderer.setFlipHorizontal(true);
            spectrumRenderer.setFlipVertical(false);
        }

        options.setScaleMode(0);
        options.setBoundsFromViewport(renderer.isFitToScreen());
        options.setSwappedLayout(false);
        options.setPeaksEnabled(isShowExtraSpectrum());

        // The blur override is tri-state: 1 forces the outline on, 2 forces it off, and any other
        // value, 0 by default, follows the spectrum preset. For example v=0 with a preset that has
        // blur gives true, while v=2 gives false whatever the preset says.
        int v = getOverrideBlurEffect();
        options.setPrimaryOutline(v == 1 || (v != 2 && spectrumPreset.isBlurEffect()));

        // Same tri-state rule for the secondary outline, using the preset's frame blur flag.
        v = getOverrideFrameBlurEffect();
        options.setSecondaryOutline(v == 1 || (v != 2 && spectrumPreset.isFrameBlurEffect()));

        // Clears any background bitmap and resets image mode and scrolling before the color branch
        // sets the blend mode and rotation.
        image.setBitmap(null);
        image.setImageMode(BackgroundImage.ImageMode.Regular);
        image.setScrollDirection(BackgroundImage.ScrollDirection.None);

        // Negative color preset types take the filtering path; zero and positive types take the
        // lighting path, where the preset colors pass through unchanged.
        if (colorPreset.getType().value < 0) {
            renderer.setBlendMode(AnalyzerOptions.BlendMode.FilteringBlend);
            image.setRotation(-1);
            // A color int of 0, fully transparent in Android's ARGB encoding, is replaced by
            // opaque Color.BLACK; only this branch does the replacement.
            int color = colorPreset.getBlurColor();
            if (color == 0) {
                color = Color.BLACK;
            }
            options.setPrimaryColor(color);

            color = colorPreset.getFrameBlurColor();
            if (color == 0) {
                color = Color.BLACK;
            }
            options.setSecondaryColor(color);
        } else {
            renderer.setBlendMode(AnalyzerOptions.BlendMode.LightingBlend);
            image.setRotation(Color.BLACK);
            options.setPrimaryColor(colorPreset.getBlurColor());
            options.setSecondaryColor(colorPreset.getFrameBlurColor());
        }
    }

    /**
     * Stores the flags, then writes each gated value back through its setter, so a stored
     * extra-spectrum switch or blur override falls back to false or 0 when hasPurchase is false.
     * options must be assigned first because those setters read it.
     */
    @Override
    protected void setOptions(PresetManager.StoreFlags options) {
        this.options = options;
        setShowExtraSpectrum(isShowExtraSpectrum());
        setOverrideBlurEffect(getOverrideBlurEffect());
        setOverrideFrameBlurEffect(getOverrideFrameBlurEffect());
    }

    /**
     * Builds the dialog list in display order and first calls renderer.createContent so the shared
     * general items are bound to the same host; each call should be paired with release.
     */
    @Override
    public DialogContent createContent(PreferenceHost screen) {
        this.screen = screen;
        renderer.createContent(screen);
        Context context = screen.getContext();
        Resources res = context.getResources();
        // Feature level from the app; the style header, the three style items and the two
        // randomize items are added only when it is above 0.
        int spectrumPalette = App.getInstance().getFeatureLevel();
        ArrayList<Preference> items = new ArrayList<>();

        // The projection switch is shown at every feature level.
        items.add(downwardProjectionPref.createPreference(res));
            if (spectrumPalette > 0) {
            items.add(new EmptyPreference(res.getString(StringIds.spectrum_style)));
            items.add(blurPref.createPreference(res));
            items.add(frameBlurPref.createPreference(res));
            items.add(extraSpectrumPref.createPreference(res));
        }

        items.add(new EmptyPreference(res.getString(StringIds.general_settings)));
            if (spectrumPalette > 0) {
            items.add(renderer.randomizeLayoutPref.createPreference(res));
            items.add(renderer.randomizeColorPref.createPreference(res));
        }
        // These five items from the shared background settings appear at every feature level.
        items.add(renderer.fitToScreenPref.createPreference(res));
        items.add(renderer.reverseFreqPref.createPreference(res));
        items.add(renderer.spectrumZoomPref.createPreference(res));
        items.add(renderer.bottomTintValuePref.createPreference(res));
        items.add(renderer.topTintValuePref.createPreference(res));

        DialogContent content = new DialogContent(res.getString(StringIds.downward_projection_pane), items);
        content.setIcon(ResourcesCompat.getDrawable(res, DrawableIds.icon_downward, null));
        return content;
    }

    /**
     * Unbinds the shared renderer from the host and drops the stored screen reference.
     */
    @Override
    public void release(PreferenceHost screen) {
        renderer.release(screen);
        this.screen = null;
    }

    /**
     * Switch bound to KEY_DOWNWARD_PROJECTION; setValue casts to Boolean, so another type throws
     * ClassCastException and null fails on unboxing.
     */
    private final PreferenceItem downwardProjectionPref = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem switchItem = new SwitchItem(res.getString(StringIds.downward_projection));
            switchItem.setSource(this);
            return switchItem;
        }

        @Override
        public void setValue(Object value) {
            saveValue((Boolean) value);
        }

        @Override
        public Boolean getValue() {
            return isDownwardProjection();
        }

        public void saveValue(Boolean value) {
            setDownwardProjection(value);
        }
    };

    private final PreferenceItem extraSpectrumPref = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem switchItem = new SwitchItem(res.getString(StringIds.extra_spectrum));
            switchItem.setSource(this);
            return switchItem;
        }

        @Override
        public void setValue(Object value) {
            saveValue((Boolean) value);
        }

        @Override
        public Boolean getValue() {
            return isShowExtraSpectrum();
        }

        // The setter returns false for a requested true when the purchase flag is off; that
        // mismatch stores false and shows a message from the feature_not_available format with the
        // item's label, but only when a main activity exists.
        public void saveValue(Boolean value) {
            boolean res = setShowExtraSpectrum(value);
            if (res != value) {
                MainActivity activity = AppManager.getMainActivity();
                if (activity != null) {
                    String message = String.format(activity.getString(StringIds.feature_not_available),
                            activity.getString(StringIds.extra_spectrum));
                    activity.showMessageDialog(message);
                }
            }
        }
    };

    /**
     * List item for the blur override; setValue receives an Integer that becomes the tri-state
     * value read by applyRenderState.
     */
    private final PreferenceItem blurPref = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources res) {
            ListDialogPreference listPref = new ListDialogPreference(res.getString(StringIds.blur_effect));
            // Both blur lists share the same entry array.
            listPref.setEntries(res.getTextArray(ArrayIds.blur_effect_entries));
            listPref.setStore(this);
            return listPref;
        }

        @Override
        public void setValue(Object value) {
            saveValue((Integer) value);
        }

        @Override
        public Integer getValue() {
            return getOverrideBlurEffect();
        }

        // The Integer is unboxed for the comparison; asking for 1 without the purchase flag stores
        // 0 and shows the message, while asking for 0 never does.
        public void saveValue(Integer value) {
            int res = setOverrideBlurEffect(value);
            if (res != value) {
                MainActivity activity = AppManager.getMainActivity();
                if (activity != null) {
                    String message = String.format(activity.getString(StringIds.feature_not_available),
                            activity.getString(StringIds.blur_effect));
                    activity.showMessageDialog(message);
                }
            }
        }
    };

    /**
     * Same as blurPref but for the frame blur override and its own label in the message.
     */
    private final PreferenceItem frameBlurPref = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources res) {
            ListDialogPreference listPref = new ListDialogPreference(res.getString(StringIds.frame_blur_effect));
            listPref.setEntries(res.getTextArray(ArrayIds.blur_effect_entries));
            listPref.setStore(this);
            return listPref;
        }

        @Override
        public void setValue(Object value) {
            saveValue((Integer) value);
        }

        @Override
        public Integer getValue() {
            return getOverrideFrameBlurEffect();
        }

        public void saveValue(Integer value) {
            int res = setOverrideFrameBlurEffect(value);
            if (res != value) {
                MainActivity activity = AppManager.getMainActivity();
                if (activity != null) {
                    String message = String.format(activity.getString(StringIds.feature_not_available),
                            activity.getString(StringIds.frame_blur_effect));
                    activity.showMessageDialog(message);
                }
            }
        }
    };

    /**
     * False when the preset has never stored the key.
     */
    public boolean isDownwardProjection() {
        return preferences.getBoolean(KEY_DOWNWARD_PROJECTION, false);
    }

    /**
     * Defaults to 0, which defers to the spectrum preset's blur flag.
     */
    public int getOverrideBlurEffect() {
        return preferences.getInt(KEY_OVERRIDE_BLUR_EFFECT, 0);
    }

    public int getOverrideFrameBlurEffect() {
        return preferences.getInt(KEY_OVERRIDE_FRAME_BLUR_EFFECT, 0);
    }

    /**
     * Not gated by any purchase flag; apply updates memory at once and writes to disk
     * asynchronously through the shared editor.
     */
    public void setDownwardProjection(boolean value) {
        editor.putBoolean(KEY_DOWNWARD_PROJECTION, value);
        editor.apply();
    }

    /**
     * Forces 0 when hasPurchase is false and returns the value actually stored, which saveValue
     * compares with the request. It writes even when the value has not changed.
     */
    public int setOverrideBlurEffect(int value) {
        if (!options.hasPurchase) {
            value = 0;
        }
        editor.putInt(KEY_OVERRIDE_BLUR_EFFECT, value);
        editor.apply();
        return value;
    }

    public int setOverrideFrameBlurEffect(int value) {
        if (!options.hasPurchase) {
            value = 0;
        }
        editor.putInt(KEY_OVERRIDE_FRAME_BLUR_EFFECT, value);
        editor.apply();
        return value;
    }

    /**
     * Same gating as the blur setters, forcing false, and returns the stored value.
     */
    public boolean setShowExtraSpectrum(boolean value) {
        if (!options.hasPurchase) {
            value = false;
        }
        editor.putBoolean(KEY_SHOW_EXTRA_SPECTRUM, value);
        editor.apply();
        return value;
    }

    public boolean isShowExtraSpectrum() {
        return preferences.getBoolean(KEY_SHOW_EXTRA_SPECTRUM, false);
    }
}
