/*
 * Keeps one preset's presentation settings in its SharedPreferences and applies them to the
 * spectrum renderer, AnalyzerOptions and the shared BackgroundSettings. applyRenderState sets a
 * fixed unflipped, swapped layout, takes the scale mode from the stored dB scale type, and picks
 * blend mode and colors from the color preset type and, when not active, the presentation mode.
 * createContent builds the dialog from anonymous PreferenceItem objects routed to this class's
 * getters and setters, followed by general items from BackgroundSettings. setOptions must be
 * called before the dB scale or extra-spectrum setters, which read hasPrimaryPurchase from the
 * stored flags.
 */
package app.settings2;

import androidx.core.content.res.ResourcesCompat;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.ui.MainActivity;

import app.colorpicker.ChoicePreference;
import app.colorpicker.DialogContent;
import app.colorpicker.EmptyPreference;
import app.colorpicker.Preference;
import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceItem;
import app.colorpicker.SwitchItem;
import app.res.ArrayIds;
import app.res.DrawableIds;
import app.res.StringIds;

import java.util.ArrayList;
import java.util.Arrays;

public class PresentationSettings extends PreferenceSettings {
    /**
     * Shared background settings that receive the blend mode, supply fit-to-screen and own the
     * general preference items.
     */
    private BackgroundSettings renderer = null;
    /**
     * Flags from setOptions; null until then, so a gated setter called first throws a
     * NullPointerException.
     */
    PresetManager.StoreFlags options;
    /**
     * Dialog host kept from createContent until release clears it.
     */
    PreferenceHost screen;

    public static final String KEY_DB_SCALE_TYPE = "DBScaleType";
    public static final String KEY_PRESENTATION_MODE = "PresentationMode";
    public static final String KEY_SHOW_EXTRA_SPECTRUM = "ShowExtraSpectrum";
    public static final String KEY_USE_BAND_MONITOR = "UseBandMonitor";
    public static final String KEY_SINGLE_TOUCH_SWITCHER = "SingleTouchSwitcher";
    public static final String KEY_TOUCH_GESTURE_MODE = "TouchGestureMode";

    public PresentationSettings(String presetName, BackgroundSettings renderer) {
        super(presetName);
        this.renderer = renderer;
    }

    /**
     * context must be a RenderContext or the cast throws ClassCastException; isActive decides
     * whether the stored presentation mode is used.
     */
    @Override
    public void applyRenderState(AnalyzerOptions options, ColorPreset colorPreset, SpectrumPreset spectrumPreset,
                                 Object context, boolean isActive) {
        RenderContext renderContext = (RenderContext) context;
        BackgroundImage image = renderContext.getBackgroundImage();
        AbstractRenderer spectrumRenderer = renderContext.getAbstractRenderer();

        renderContext.setRenderMode(1);
        image.setFlipped(false);

        // Neither axis is flipped in this mode.
        spectrumRenderer.setFlipHorizontal(false);
        spectrumRenderer.setFlipVertical(false);
        options.setBoundsFromViewport(renderer.isFitToScreen());
        options.setSwappedLayout(true);
        // Scale mode comes from the offset index, not the raw stored type.
        options.setScaleMode(getDbScaleIndex());
        options.setPeaksEnabled(isShowExtraSpectrum());
        // Both outlines are off regardless of the spectrum preset's blur flags.
        options.setPrimaryOutline(false);
        options.setSecondaryOutline(false);

        // When active the presentation mode is treated as 0, so the stored mode only affects
        // inactive rendering.
        int pm = !isActive ? getPresentationMode() : 0;

        image.setBitmap(null);
        image.setImageMode(BackgroundImage.ImageMode.Regular);
        image.setScrollDirection(BackgroundImage.ScrollDirection.None);

        // The two modes split color preset type 0 differently: with pm 1, type 0 gets
        // FilteringBlend; with any other pm it gets LightingBlend. Positive types always light and
        // negative types always filter.
        if (pm == 1) {
            if (colorPreset.getType().value > 0) {
                renderer.setBlendMode(AnalyzerOptions.BlendMode.LightingBlend);
                image.setRotation(Color.BLACK);
                options.setPrimaryColor(colorPreset.getBlurColor());
                options.setSecondaryColor(colorPreset.getFrameBlurColor());
            } else {
                renderer.setBlendMode(AnalyzerOptions.BlendMode.FilteringBlend);
                image.setRotation(-1);
                // A color int of 0, fully transparent in ARGB, becomes opaque Color.BLACK on the
                // filtering paths only.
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
            }
        } else {
            if (colorPreset.getType().value < 0) {
                renderer.setBlendMode(AnalyzerOptions.BlendMode.FilteringBlend);
                image.setRotation(-1);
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
    }

    /**
     * Stores the flags and writes the gated values back, so the dB scale type falls to 0 and extra
     * spectrum to false when hasPrimaryPurchase is false. options must be assigned before those
     * setters run.
     */
    @Override
    protected void setOptions(PresetManager.StoreFlags options) {
        this.options = options;
        setDbScaleType(getDbScaleType());
        setShowExtraSpectrum(isShowExtraSpectrum());
    }

    /**
     * Calls renderer.createContent first so the shared items are bound to the same host; pair each
     * call with release.
     */
    @Override
    public DialogContent createContent(PreferenceHost screen) {
        this.screen = screen;
        renderer.createContent(screen);
        Context context = screen.getContext();
        Resources res = context.getResources();
        int spectrumPalette = App.getInstance().getFeatureLevel();
        ArrayList<Preference> items = new ArrayList<>();

        // dB scale and extra spectrum are offered only when the app's feature level is above 0.
        if (spectrumPalette > 0) {
            items.add(dbScaleEntry.createPreference(res));
            items.add(extraSpectrumEntry.createPreference(res));
        }

        // These four items appear at every feature level, before the general section.
        items.add(bandMonitorEntry.createPreference(res));
        items.add(singleTouchEntry.createPreference(res));
        items.add(presentationModeEntry.createPreference(res));
        items.add(touchGestureEntry.createPreference(res));

        items.add(new EmptyPreference(res.getString(StringIds.general_settings)));
        items.add(renderer.fitToScreenPref.createPreference(res));
        items.add(renderer.reverseFreqPref.createPreference(res));
        items.add(renderer.spectrumZoomPref.createPreference(res));
        items.add(renderer.bottomTintValuePref.createPreference(res));
        items.add(renderer.topTintValuePref.createPreference(res));

        DialogContent content = new DialogContent(res.getString(StringIds.presentation_settings), items);
        content.setIcon(ResourcesCompat.getDrawable(res, DrawableIds.icon_downward, null));
        return content;
    }

    @Override
    public void release(PreferenceHost screen) {
        renderer.release(screen);
        this.screen = null;
    }

    /**
     * Choice item for the stored dB scale type; setValue casts to Integer, so another type throws
     * ClassCastException.
     */
    private final PreferenceItem dbScaleEntry = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference choicePref = new ChoicePreference(res.getString(StringIds.quiet_background));
            choicePref.setEntries(res.getTextArray(ArrayIds.db_scale_entries));
            choicePref.setStore(this);
            return choicePref;
        }

        @Override
        public void setValue(Object value) {
            saveValue((Integer) value);
        }

        @Override
        public Integer getValue() {
            return getDbScaleType();
        }

        // A nonzero request without hasPrimaryPurchase is stored as 0 and shows a
        // feature_not_basic message, but only when a main activity exists; requesting 0 never
        // shows it.
        public void saveValue(Integer value) {
            int res = setDbScaleType(value);
            if (res != value) {
                MainActivity activity = AppManager.getMainActivity();
                if (activity != null) {
                    String message = String.format(activity.getString(StringIds.feature_not_basic),
                            activity.getString(StringIds.quiet_background));
                    activity.showMessageDialog(message);
                }
            }
        }
    };

    /**
     * Choice item for the touch gesture mode; no purchase gating applies.
     */
    private final PreferenceItem touchGestureEntry = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference choicePref = new ChoicePreference(res.getString(StringIds.touch_gesture));
            CharSequence[] chars = res.getTextArray(ArrayIds.touch_gesture_entries);
            // Arrays.copyOf keeps only the first two entries of the array, so the dialog offers
            // two choices whatever the resource holds.
            choicePref.setEntries(Arrays.copyOf(chars, 2));
            choicePref.setStore(this);
            return choicePref;
        }

        @Override
        public void setValue(Object value) {
            saveValue((Integer) value);
        }

        @Override
        public Integer getValue() {
            return getTouchGestureMode();
        }

        public void saveValue(Integer value) {
            setTouchGestureMode(value);
        }
    };

    /**
     * Choice item for the presentation mode, which applyRenderState reads when not active.
     */
    private final PreferenceItem presentationModeEntry = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference choicePref = new ChoicePreference(res.getString(StringIds.presentation_mode));
            choicePref.setEntries(res.getTextArray(ArrayIds.presentation_mode_entries));
            choicePref.setStore(this);
            return choicePref;
        }

        @Override
        public void setValue(Object value) {
            saveValue((Integer) value);
        }

        @Override
        public Integer getValue() {
            return getPresentationMode();
        }

        // Changing the mode here also runs the onPresentationModeChanged hook.
        public void saveValue(Integer value) {
            setPresentationMode(value);
        }
    };

    /**
     * Switch with a summary line for the band monitor; its default is true, unlike the other
     * switches.
     */
    private final PreferenceItem bandMonitorEntry = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem switchItem = new SwitchItem(res.getString(StringIds.band_monitor));
            switchItem.setSummary(res.getString(StringIds.band_monitor_info));
            switchItem.setSource(this);
            return switchItem;
        }

        @Override
        public void setValue(Object value) {
            saveValue((Boolean) value);
        }

        @Override
        public Boolean getValue() {
            return isUseBandMonitor();
        }

        public void saveValue(Boolean value) {
            setUseBandMonitor(value);
        }
    };

    private final PreferenceItem singleTouchEntry = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem switchItem = new SwitchItem(res.getString(StringIds.single_touch_switcher));
            switchItem.setSource(this);
            return switchItem;
        }

        @Override
        public void setValue(Object value) {
            saveValue((Boolean) value);
        }

        @Override
        public Boolean getValue() {
            return isSingleTouchSwitcher();
        }

        public void saveValue(Boolean value) {
            setSingleTouchSwitcher(value);
        }
    };

    private final PreferenceItem extraSpectrumEntry = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem switchItem = new SwitchItem(res.getString(StringIds.show_extra_spectrum));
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

        // A requested true stored as false because of the purchase check triggers the message,
        // with the switch's label.
        public void saveValue(Boolean value) {
            boolean res = setShowExtraSpectrum(value);
            if (res != value) {
                MainActivity activity = AppManager.getMainActivity();
                if (activity != null) {
                    String message = String.format(activity.getString(StringIds.feature_not_basic),
                            activity.getString(StringIds.show_extra_spectrum));
                    activity.showMessageDialog(message);
                }
            }
        }
    };

    /**
     * Maps the stored type to the analyzer's scale index, e.g. stored 1 becomes 8, while 0 stays
     * 0.
     */
    private int getDbScaleIndex() {
        int index = getDbScaleType();
        // Non-zero scale types are offset by 7 in the analyzer's scale index
        if (index > 0) {
            index += 7;
        }
        return index;
    }

    /**
     * Defaults to 0, which is also the index passed through unchanged.
     */
    public int getDbScaleType() {
        return preferences.getInt(KEY_DB_SCALE_TYPE, 0);
    }

    /**
     * Empty hook, run only when setPresentationMode stores a different value; subclasses can
     * override it.
     */
    protected void onPresentationModeChanged() {
    }

    public int getPresentationMode() {
        return preferences.getInt(KEY_PRESENTATION_MODE, 0);
    }

    /**
     * Forces 0 without hasPrimaryPurchase and writes only when the value differs from the stored
     * one; returns the value kept, which saveValue compares with the request.
     */
    public int setDbScaleType(int value) {
        if (!options.hasPrimaryPurchase) {
            value = 0;
        }
        if (getDbScaleType() != value) {
            editor.putInt(KEY_DB_SCALE_TYPE, value);
            editor.apply();
        }
        return value;
    }

    /**
     * No gating; writes and runs the hook only on a real change, and always returns the requested
     * value.
     */
    public int setPresentationMode(int value) {
        if (getPresentationMode() != value) {
            editor.putInt(KEY_PRESENTATION_MODE, value);
            editor.apply();
            onPresentationModeChanged();
        }
        return value;
    }

    /**
     * Unlike setDbScaleType this writes even when the value is unchanged; returns the value
     * actually stored.
     */
    public boolean setShowExtraSpectrum(boolean value) {
        if (!options.hasPrimaryPurchase) {
            value = false;
        }
        editor.putBoolean(KEY_SHOW_EXTRA_SPECTRUM, value);
        editor.apply();
        return value;
    }

    /**
     * Writes only on change; the same pattern holds for the touch gesture and band monitor
     * setters.
     */
    public void setSingleTouchSwitcher(boolean value) {

        if (isSingleTouchSwitcher() != value) {
            editor.putBoolean(KEY_SINGLE_TOUCH_SWITCHER, value);
            editor.apply();
        }
    }

    public void setTouchGestureMode(int value) {
        if (getTouchGestureMode() != value) {
            editor.putInt(KEY_TOUCH_GESTURE_MODE, value);
            editor.apply();
        }
    }

    public void setUseBandMonitor(boolean value) {
        if (isUseBandMonitor() != value) {
            editor.putBoolean(KEY_USE_BAND_MONITOR, value);
            editor.apply();
        }
    }

    public boolean isShowExtraSpectrum() {
        return preferences.getBoolean(KEY_SHOW_EXTRA_SPECTRUM, false);
    }

    public boolean isSingleTouchSwitcher() {
        return preferences.getBoolean(KEY_SINGLE_TOUCH_SWITCHER, false);
    }

    public int getTouchGestureMode() {
        return preferences.getInt(KEY_TOUCH_GESTURE_MODE, 0);
    }

    /**
     * Defaults to true when the key has never been stored.
     */
    public boolean isUseBandMonitor() {
        return preferences.getBoolean(KEY_USE_BAND_MONITOR, true);
    }
}
