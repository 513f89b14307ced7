/*
 * Stores and edits background and spectrogram display settings in the inherited preferences, and
 * copies some of them into AnalyzerOptions at render time. Each PreferenceItem field builds one
 * widget in createPreference and maps between widget values and stored values through save and
 * getValue, which call the typed getters and setters further down. The in-memory blendMode selects
 * which of three key sets the tint percentages use. createContent must run before
 * getBackgroundSummary, because it caches the Resources that method reads. setOptions must run
 * before either randomize setter, because those setters read the purchase flag from settings.
 */
package app.settings2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import app.colorpicker.HsvPreference;
import app.colorpicker.ChoicePreference;
import app.colorpicker.ListDialogPreference;
import app.colorpicker.Preference;
import app.colorpicker.PreferenceItem;
import app.colorpicker.ClickAction;
import app.colorpicker.PreferenceHost;
import app.colorpicker.DialogContent;
import app.colorpicker.SeekBarPreference;
import app.colorpicker.SwitchPreference;
import app.colorpicker.ValueActionItem;
import app.res.ArrayRes;
import app.res.StringRes;
import app.settings2.AnalyzerOptions.BlendMode;
import app.settings2.BackgroundImage.ImageMode;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.AppStore;
import com.seltenex.spectrolizer.ui.MainActivity;

/**
 * Settings page for the background image, background color, spectrogram tinting, spectrum zoom and
 * preset randomizing. Each PreferenceItem builds its own Preference and converts between the
 * widget value and the stored value. Values are written through the inherited preferences/editor
 * pair.
 */
public class BackgroundSettings extends PreferenceSettings {
	/**
	 * Purchase flags, assigned only in setOptions. Both randomize setters read hasPrimaryPurchase
	 * from this field, so they need setOptions to have run first.
	 */
	PresetManager.StoreFlags settings;
	/**
	 * Held only in memory and never written to preferences; it changes only through setBlendMode.
	 * It routes tint percentages to the A, F or L keys and is handed to AnalyzerOptions in
	 * applyRenderState.
	 */
	private AnalyzerOptions.BlendMode blendMode = AnalyzerOptions.BlendMode.AlphaBlend;
	/**
	 * Host and its Resources are cached by createContent and cleared by release.
	 * getBackgroundSummary reads resources, so it only works between those two calls.
	 */
	PreferenceHost fragmentHost;
	private Resources resources;
	private final AppStore appStore;

	public BackgroundSettings(String title) {
		super(title);
		appStore = AppManager.INSTANCE.getAppStore();
	}

	private final ClickAction pickerClickListener = new ClickAction() {
		@Override
		public void onClick(Preference preference) {
			openBackgroundPicker();
		}
	};

	/**
	 * Long press clears the stored path by passing null, then asks the row to refresh so the
	 * cleared value is shown.
	 */
	private final ClickAction clearClickListener = new ClickAction() {
		@Override
		public void onClick(Preference preference) {
			setBackgroundPath(null);
			preference.notifyChanged(true);
		}
	};

	/**
	 * The background image row last built by backgroundPathPref. The picker callbacks call
	 * notifyChanged on it after storing a new path, so the row shows the picked image; each
	 * rebuild of the row replaces it.
	 */
	private Preference activePreference;

	public final PreferenceItem backgroundColorPref = new PreferenceItem() {
		@Override
		public Preference createPreference(Resources resources) {
			HsvPreference pref = new HsvPreference(resources.getString(StringRes.background_color));
			pref.setAlphaEnabled(false);
			pref.setValueSource(this);
			return pref;
		}

		public void save(Integer newValue) {
			setBackgroundColor(newValue);
		}

		@Override
		public void setValue(Object value) {
			save((Integer) value);
		}

		@Override
		public Integer getValue() {
			return getBackgroundColor();
		}
	};

	public final PreferenceItem backgroundPathPref = new PreferenceItem() {
		@Override
		public Preference createPreference(Resources resources) {
			ValueActionItem pref = new ValueActionItem(resources.getString(StringRes.background_image));
			pref.setValueSource(this);
			pref.setClickListener(pickerClickListener);
			pref.setLongClickListener(clearClickListener);
			activePreference = pref;
			return pref;
		}

		public void save(String newValue) {
			setBackgroundPath(newValue);
		}

		@Override
		public void setValue(Object value) {
			save((String) value);
		}

		@Override
		public String getValue() {
			return getBackgroundPath();
		}
	};

	public final PreferenceItem backgroundScalePref = new PreferenceItem() {
		@Override
		public Preference createPreference(Resources resources) {
			SeekBarPreference pref = new SeekBarPreference(resources.getString(StringRes.background_image_scale));
			// Slider steps 1..300 with scale 100 map to 0.01..3.0, and the default 200 equals the
			// stored default of 2.0f. Example: slider 150 is saved as 1.5f and read back as 150.
			pref.setMinValue(1);
			pref.setMaxValue(300);
			pref.setScale(100.0f);
			pref.setStore(this);
			pref.setDefaultValue(200);
			return pref;
		}

		public void save(Integer newValue) {
			setBackgroundImageScale(newValue / 100.0f);
		}

		@Override
		public void setValue(Object value) {
			save((Integer) value);
		}

		@Override
		public Integer getValue() {
			// Inverse of save: the float is multiplied by 100 and truncated to int, so 1.5f
			// becomes 150.
			return (int) (getBackgroundImageScale() * 100);
		}
	};

	public final PreferenceItem backgroundTypePref = new PreferenceItem() {
		@Override
		public Preference createPreference(Resources resources) {
			ChoicePreference pref = new ChoicePreference(resources.getString(StringRes.background_image_type));
			pref.setEntries(resources.getTextArray(ArrayRes.background_image_types));
			pref.setStore(this);
			return pref;
		}

		public void save(Integer newValue) {
			// fromValue returns null for an int that matches no ImageMode, and
			// setBackgroundImageType reads .value from its argument. Incoming values are therefore
			// expected to be 0..3, matching the entries array order.
			setBackgroundImageType(ImageMode.fromValue(newValue));
		}

		@Override
		public void setValue(Object value) {
			save((Integer) value);
		}

		@Override
		public Integer getValue() {
			return getBackgroundImageType().value;
		}
	};

	public final PreferenceItem blendModePref = new PreferenceItem() {
		@Override
		public Preference createPreference(Resources resources) {
			ListDialogPreference pref = new ListDialogPreference(resources.getString(StringRes.preferred_spectrogram_blend_mode));
			pref.setEntries(resources.getTextArray(ArrayRes.spectrogram_blend_modes));
			pref.setStore(this);
			return pref;
		}

		public void save(Integer newValue) {
			// Writes the stored preferred mode only. The in-memory blendMode field, which routes
			// the tint keys, is not changed here.
			setPreferredSpectrogramBlendMode(BlendMode.fromValue(newValue));
		}

		@Override
		public void setValue(Object value) {
			save((Integer) value);
		}

		@Override
		public Integer getValue() {
			// Reads the stored preferred mode, not the in-memory blendMode field, so the two can
			// differ.
			return getBlendMode().value;
		}
	};


	public final PreferenceItem bottomTintPref = new PreferenceItem() {
		@Override
		public Preference createPreference(Resources resources) {
			HsvPreference pref = new HsvPreference(resources.getString(StringRes.spectrogram_bottom_tint));
			pref.setAlphaEnabled(false);
			pref.setValueSource(this);
			return pref;
		}

		public void save(Integer newValue) {
			setSpectrogramBottomTint(newValue);
		}

		@Override
		public void setValue(Object value) {
			save((Integer) value);
		}

		@Override
		public Integer getValue() {
			return getSpectrogramBottomTint();
		}
	};

	public final PreferenceItem topTintPref = new PreferenceItem() {
		@Override
		public Preference createPreference(Resources resources) {
			HsvPreference pref = new HsvPreference(resources.getString(StringRes.spectrogram_top_tint));
			pref.setAlphaEnabled(false);
			pref.setValueSource(this);
			return pref;
		}

		public void save(Integer newValue) {
			setSpectrogramTopTint(newValue);
		}

		@Override
		public void setValue(Object value) {
			save((Integer) value);
		}

		@Override
		public Integer getValue() {
			return getSpectrogramTopTint();
		}
	};

	public final PreferenceItem overrideBlurPref = new PreferenceItem() {
		@Override
		public Preference createPreference(Resources resources) {
			SwitchPreference pref = new SwitchPreference(resources.getString(StringRes.override_blur_color));
			pref.setValueSource(this);
			return pref;
		}

		public void save(Boolean newValue) {
			setOverrideBlurColor(newValue);
		}

		@Override
		public void setValue(Object value) {
			save((Boolean) value);
		}

		@Override
		public Boolean getValue() {
			return isOverrideBlurColor();
		}
	};

	public final PreferenceItem overrideFrameBlurPref = new PreferenceItem() {
		@Override
		public Preference createPreference(Resources resources) {
			SwitchPreference pref = new SwitchPreference(resources.getString(StringRes.override_frame_blur_color));
			pref.setValueSource(this);
			return pref;
		}

		public void save(Boolean newValue) {
			setOverrideFrameBlurColor(newValue);
		}

		@Override
		public void setValue(Object value) {
			save((Boolean) value);
		}

		@Override
		public Boolean getValue() {
			return isOverrideFrameBlurColor();
		}
	};

	public final PreferenceItem fitToScreenPref = new PreferenceItem() {
		@Override
		public Preference createPreference(Resources resources) {
			SwitchPreference pref = new SwitchPreference(resources.getString(StringRes.fit_to_screen));
			pref.setValueSource(this);
			return pref;
		}

		public void save(Boolean newValue) {
			setFitToScreen(newValue);
		}

		@Override
		public void setValue(Object value) {
			save((Boolean) value);
		}

		@Override
		public Boolean getValue() {
			return isFitToScreen();
		}
	};

	public final PreferenceItem randomizeLayoutPref = new PreferenceItem() {
		@Override
		public Preference createPreference(Resources resources) {
			SwitchPreference pref = new SwitchPreference(resources.getString(StringRes.randomize_layout_presets));
			pref.setValueSource(this);
			return pref;
		}

		public void save(Boolean newValue) {
			// The setter returns the value it actually stored. If that differs from the request,
			// as when turning the option on without the purchase, the option stays off and a
			// purchase notice is shown, but only if the main activity exists.
			if (setRandomizeLayoutPresets(newValue) != newValue) {
				MainActivity activity = AppManager.getMainActivity();
				if (activity != null)
					activity.showMessageDialog(String.format(activity.getString(StringRes.feature_requires_purchase), activity.getString(StringRes.randomize_layout_presets)));
			}
		}

		@Override
		public void setValue(Object value) {
			save((Boolean) value);
		}

		@Override
		public Boolean getValue() {
			return isRandomizeLayoutPresets();
		}
	};

	public final PreferenceItem randomizeColorPref = new PreferenceItem() {
		@Override
		public Preference createPreference(Resources resources) {
			SwitchPreference pref = new SwitchPreference(resources.getString(StringRes.randomize_color_presets));
			pref.setValueSource(this);
			return pref;
		}

		public void save(Boolean newValue) {
			// Same purchase check as the layout switch, applied to colour presets.
			if (setRandomizeColorPresets(newValue) != newValue) {
				MainActivity activity = AppManager.getMainActivity();
				if (activity != null)
					activity.showMessageDialog(String.format(activity.getString(StringRes.feature_requires_purchase), activity.getString(StringRes.randomize_color_presets)));
			}
		}

		@Override
		public void setValue(Object value) {
			save((Boolean) value);
		}

		@Override
		public Boolean getValue() {
			return isRandomizeColorPresets();
		}
	};

	public final PreferenceItem reverseFreqPref = new PreferenceItem() {
		@Override
		public Preference createPreference(Resources resources) {
			SwitchPreference pref = new SwitchPreference(resources.getString(StringRes.reverse_frequency_order));
			pref.setValueSource(this);
			return pref;
		}

		public void save(Boolean newValue) {
			setReverseFreqOrder(newValue);
		}

		@Override
		public void setValue(Object value) {
			save((Boolean) value);
		}

		@Override
		public Boolean getValue() {
			return isReverseFreqOrder();
		}
	};

	public final PreferenceItem spectrumZoomPref = new PreferenceItem() {
		@Override
		public Preference createPreference(Resources resources) {
			SeekBarPreference pref = new SeekBarPreference(resources.getString(StringRes.spectrum_zoom));
			// Slider 10..100 with scale 10 gives a zoom of 1.0..10.0, and the default 10 matches
			// the stored default of 1.0f. Example: slider 25 saves 2.5f and is read back as 25.
			pref.setRange(10, 100);
			pref.setScale(10.0f);
			pref.setStore(this);
			pref.setDefaultValue(10);
			return pref;
		}

		public void save(Integer newValue) {
			setSpectrumZoom(newValue / 10.0f);
		}

		@Override
		public void setValue(Object value) {
			save((Integer) value);
		}

		@Override
		public Integer getValue() {
			return (int) (getSpectrumZoom() * 10);
		}
	};

	public final PreferenceItem bottomTintValuePref = new PreferenceItem() {
		@Override
		public Preference createPreference(Resources resources) {
			SeekBarPreference pref = new SeekBarPreference(resources.getString(StringRes.spectrogram_bottom_tinting));
			// A percentage from 0 to 100, which applyRenderState turns into an alpha of 0..255. It
			// is saved under the key for the current blendMode, so each blend mode keeps its own
			// value.
			pref.setRange(0, 100);
			pref.setStore(this);
			pref.setDefaultValue(50);
			// Summary template: the first argument is the value, and %% prints a literal percent
			// sign.
			pref.setSummary("%1$s %%");
			return pref;
		}

		public void save(Integer newValue) {
			setSpectrogramBottomTintValue(newValue);
		}

		@Override
		public void setValue(Object value) {
			save((Integer) value);
		}

		@Override
		public Integer getValue() {
			return getSpectrogramBottomTintValue();
		}
	};

	public final PreferenceItem topTintValuePref = new PreferenceItem() {
		@Override
		public Preference createPreference(Resources resources) {
			SeekBarPreference pref = new SeekBarPreference(resources.getString(StringRes.spectrogram_top_tinting));
			// Same percentage scheme as the bottom tint, using the top-tint keys.
			pref.setRange(0, 100);
			pref.setStore(this);
			pref.setDefaultValue(50);
			pref.setSummary("%1$s %%");
			return pref;
		}

		public void save(Integer newValue) {
			setSpectrogramTopTintValue(newValue);
		}

		@Override
		public void setValue(Object value) {
			save((Integer) value);
		}

		@Override
		public Integer getValue() {
			return getSpectrogramTopTintValue();
		}
	};

	private ValueActionItem pendingPreference;

	public final PreferenceItem backgroundPickerPref = new PreferenceItem() {
		@Override
		public Preference createPreference(Resources resources) {
			// Read-only notes row. save ignores edits, and getValue builds its text from
			// getBackgroundSummary, which needs the Resources cached by createContent.
			pendingPreference = new ValueActionItem(resources.getString(StringRes.background_image_notes));
			pendingPreference.setValueSource(this);
			return pendingPreference;
		}

		public void save(String newValue) {
		}

		@Override
		public void setValue(Object value) {
			save((String) value);
		}

		@Override
		public String getValue() {
			return getBackgroundSummary();
		}
	};

	public boolean isReverseFreqOrder() {
		return preferences.getBoolean("KEY_ReverseFreqOrder", false);
	}

	public void setBackgroundColor(int color) {
		editor.putInt("BackgroundColor", color);
		editor.apply();
	}

	public void setBackgroundImageScale(float scale) {
		// Skips the write when the new value equals the stored one under exact float comparison.
		float oldScale = getBackgroundImageScale();
		if (oldScale != scale) {
			editor.putFloat("BackgroundImageScale", scale);
			editor.apply();
		}
	}

	public void setBackgroundImageType(ImageMode type) {
		// Stores the enum's int value; getBackgroundImageType converts it back with fromValue.
		editor.putInt("BackgroundImageType", type.value);
		editor.apply();
	}

	public void setBackgroundPath(String path) {
		// TextUtils.equals treats two nulls as equal, so clearing an already empty path does
		// nothing. On a change, the bitmap source under the "bg" key is updated before the path is
		// stored, and getBackgroundBitmap loads with that same key.
		if (!TextUtils.equals(getBackgroundPath(), path)) {
			PresetManager.setBitmapSource("bg", path);
			editor.putString("BackgroundPath", path);
			editor.apply();
		}
	}

	public void setColorPresetIndex(int value) {
		editor.putInt("ColorPresetIndex", value);
		editor.apply();
	}

	public void setBlendMode(BlendMode blendMode) {
		// Only updates the field and persists nothing. Tint reads and writes switch to the new
		// mode's keys immediately.
		this.blendMode = blendMode;
	}

	public void setFitToScreen(boolean newValue) {
		editor.putBoolean("FitToScreen", newValue);
		editor.apply();
	}

	public void setLayoutPresetIndex(int value) {
		editor.putInt("LayoutPresetIndex", value);
		editor.apply();
	}

	public void setOverrideBlurColor(boolean newValue) {
		editor.putBoolean("OverrideBlurColor", newValue);
		editor.apply();
	}

	public void setOverrideFrameBlurColor(boolean newValue) {
		editor.putBoolean("OverrideFrameBlurColor", newValue);
		editor.apply();
	}

	public void setPreferredSpectrogramBlendMode(AnalyzerOptions.BlendMode mode) {
		editor.putInt("PreferredSpectrogramBlendMode", mode.value);
		editor.apply();
	}

	// Randomizing is only kept on when the purchase flag is set; the stored value is returned.
	public boolean setRandomizeColorPresets(boolean newValue) {
		if (!settings.hasPrimaryPurchase)
			newValue = false;
		editor.putBoolean("RandomizeColorPresets", newValue);
		editor.apply();
		return newValue;
	}

	public boolean setRandomizeLayoutPresets(boolean newValue) {
		if (!settings.hasPrimaryPurchase)
			newValue = false;
		editor.putBoolean("RandomizeLayoutPresets", newValue);
		editor.apply();
		return newValue;
	}

	public void setReverseFreqOrder(boolean append) {
		editor.putBoolean("KEY_ReverseFreqOrder", append);
		editor.apply();
	}

	public void setSpectrogramBottomTint(int color) {
		editor.putInt("SpectrogramBottomTint", color);
		editor.apply();
	}

	public void setSpectrogramBottomTintValue(int value) {
		// Lighting and Filtering each have their own key. Any other mode, including the AlphaBlend
		// default, uses the A key.
		switch (blendMode) {
			case LightingBlend:
				setSpectrogramBottomTintingL(value);
				break;
			case FilteringBlend:
				setSpectrogramBottomTintingF(value);
				break;
			default:
				setSpectrogramBottomTintingA(value);
		}
	}

	public void setSpectrogramBottomTintingA(int value) {
		editor.putInt("KEY_SpectrogramBottomTintingA", value);
		editor.apply();
	}

	public void setSpectrogramBottomTintingF(int value) {
		editor.putInt("KEY_SpectrogramBottomTintingF", value);
		editor.apply();
	}

	public void setSpectrogramBottomTintingL(int value) {
		editor.putInt("KEY_SpectrogramBottomTintingL", value);
		editor.apply();
	}

	public void setSpectrogramTopTint(int color) {
		editor.putInt("SpectrogramTopTint", color);
		editor.apply();
	}

	public void setSpectrogramTopTintValue(int value) {
		switch (blendMode) {
			case LightingBlend:
				setSpectrogramTopTintingL(value);
				break;
			case FilteringBlend:
				setSpectrogramTopTintingF(value);
				break;
			default:
				setSpectrogramTopTintingA(value);
		}
	}

	public void setSpectrogramTopTintingA(int value) {
		editor.putInt("KEY_SpectrogramTopTintingA", value);
		editor.apply();
	}

	public void setSpectrogramTopTintingF(int value) {
		editor.putInt("KEY_SpectrogramTopTintingF", value);
		editor.apply();
	}

	public void setSpectrogramTopTintingL(int value) {
		editor.putInt("KEY_SpectrogramTopTintingL", value);
		editor.apply();
	}

	public void setSpectrumZoom(float val) {
		editor.putFloat("KEY_SpectrumZoom", val);
		editor.apply();
	}

	@Override
	public void applyRenderState(AnalyzerOptions options, ColorPreset preset, SpectrumPreset spectrum, Object extra, boolean force) {
		options.setBlendMode(this.blendMode);
		// The reverse flag is the preset's own flag XOR the user's setting. With the setting on, a
		// reversed preset is drawn unreversed and a normal one reversed.
		options.setReversed(isReverseFreqOrder() ? !spectrum.isReversed() : spectrum.isReversed());
		options.setSmoothingFactor(getSpectrumZoom());
		// Converts percent to a 0..255 alpha by truncating multiplication. For example, 50 gives
		// 127 (127.5 truncated) and 0 gives 0.
		options.setPrimaryTintAlpha((int) (getSpectrogramBottomTintValue() * 2.55f));
		options.setSecondaryTintAlpha((int) (getSpectrogramTopTintValue() * 2.55f));
	}

	public void setViewMode(int viewMode) {
		editor.putInt("ViewMode", viewMode);
		editor.apply();
	}

	@Override
	protected void setOptions(PresetManager.StoreFlags options) {
		// Flags must be stored before re-saving, because the setters read them. Re-saving the
		// stored values forces both randomize options off when the purchase flag is clear.
		settings = options;
		setRandomizeLayoutPresets(isRandomizeLayoutPresets());
		setRandomizeColorPresets(isRandomizeColorPresets());
	}

	public int getSpectrogramBottomTint() {
		return preferences.getInt("SpectrogramBottomTint", 0xFF7F7F7F);
	}

	@Override
	public DialogContent createContent(PreferenceHost hostInterface) {
		// Re-caches only when a different host arrives. It always returns null, so this page
		// supplies no dialog content of its own.
		if (fragmentHost != hostInterface) {
			fragmentHost = hostInterface;
			resources = hostInterface.getResources();
		}
		return null;
	}

	public int getSpectrogramBottomTintValue() {
		switch (blendMode) {
			case LightingBlend:
				return getSpectrogramBottomTintingL();
			case FilteringBlend:
				return getSpectrogramBottomTintingF();
			default:
				return getSpectrogramBottomTintingA();
		}
	}

	@Override
	public void release(PreferenceHost hostInterface) {
		// After release, getBackgroundSummary cannot build its text until createContent runs
		// again.
		fragmentHost = null;
		resources = null;
	}

	/**
	 * Defaults differ per blend mode. Bottom tint is 25 for alpha and lighting and 50 for
	 * filtering; the matching top defaults are 100, 100 and 50.
	 */
	public int getSpectrogramBottomTintingA() {
		return preferences.getInt("KEY_SpectrogramBottomTintingA", 25);
	}

	public int getSpectrogramBottomTintingF() {
		return preferences.getInt("KEY_SpectrogramBottomTintingF", 50);
	}

	public int getSpectrogramBottomTintingL() {
		return preferences.getInt("KEY_SpectrogramBottomTintingL", 25);
	}

	public int getSpectrogramTopTint() {
		return preferences.getInt("SpectrogramTopTint", 0xFFFFFFFF);
	}

	public int getSpectrogramTopTintValue() {
		switch (blendMode) {
			case LightingBlend:
				return getSpectrogramTopTintingL();
			case FilteringBlend:
				return getSpectrogramTopTintingF();
			default:
				return getSpectrogramTopTintingA();
		}
	}

	public int getSpectrogramTopTintingA() {
		return preferences.getInt("KEY_SpectrogramTopTintingA", 100);
	}

	public int getSpectrogramTopTintingF() {
		return preferences.getInt("KEY_SpectrogramTopTintingF", 50);
	}

	public int getSpectrogramTopTintingL() {
		return preferences.getInt("KEY_SpectrogramTopTintingL", 100);
	}

	public Bitmap getBackgroundBitmap() {
		// Uses the same "bg" key that setBackgroundPath registers with PresetManager. The path is
		// null when no image has been set.
		return PresetManager.loadCachedBitmap("bg", getBackgroundPath());
	}

	public float getSpectrumZoom() {
		return preferences.getFloat("KEY_SpectrumZoom", 1.0f);
	}

	public int getBackgroundColor() {
		return preferences.getInt("BackgroundColor", 0xFF000000);
	}

	public int getViewMode() {
		return preferences.getInt("ViewMode", 0);
	}

	public float getBackgroundImageScale() {
		return preferences.getFloat("BackgroundImageScale", 2.0f);
	}

	public ImageMode getBackgroundImageType() {
		// Default 0 maps to Regular; a stored int with no matching ImageMode yields null.
		return ImageMode.fromValue(preferences.getInt("BackgroundImageType", 0));
	}

	public String getBackgroundPath() {
		return preferences.getString("BackgroundPath", null);
	}

	public int getColorPresetIndex() {
		return preferences.getInt("ColorPresetIndex", 1);
	}

	public boolean isFitToScreen() {
		return preferences.getBoolean("FitToScreen", false);
	}

	public String getBackgroundSummary() {
		// Builds a bullet list: the size note formatted with the banner size from appStore, plus a
		// limit-reached line joined with CRLF when appStore reports the limit.
		String content = "\u2022 " + String.format(resources.getString(StringRes.background_image_size_note), appStore.getBannerSize());
		if (appStore.isLimitReached())
			content += "\r\n\u2022 " + resources.getString(StringRes.limit_reached_title) + ' ' + resources.getString(StringRes.limit_reached_message);
		return content;
	}

	/**
	 * Receives a Uri directly from the pickMedia route. A null Uri leaves the stored path and the
	 * row unchanged.
	 */
	private final ActivityResultCallback imagePickedCallback = new ActivityResultCallback() {
		@Override
		public void onActivityResult(Object result) {
			handleUri((Uri) result);
		}

		public void handleUri(Uri uri) {
			if (uri != null) {
				String path = uri.toString();
				setBackgroundPath(path);
				if (activePreference != null)
					activePreference.notifyChanged(true);
			}
		}
	};

	public void openBackgroundPicker() {
		MainActivity activity = AppManager.getMainActivity();
		if (activity == null)
			return;
		// When onAppResumed() reports true, the media picker is used and returns a Uri. Otherwise
		// the read permission is checked first, and the picker is opened with a flag and callback
		// that depend on whether it is already granted.
		if (AppManager.INSTANCE.getPreferences().onAppResumed())
			activity.pickMedia(imagePickedCallback);
		else {
			// From Android 13 (TIRAMISU) image reads use READ_MEDIA_IMAGES instead of
			// READ_EXTERNAL_STORAGE, so the permission checked depends on the SDK level.
			String permission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.READ_MEDIA_IMAGES;
			if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
				activity.openImagePicker(false, pickerGrantedCallback);
			else
				activity.openImagePicker(true, pickerResultCallback);
		}
	}

	/**
	 * Handles an ActivityResult. Only RESULT_OK with a non-null intent and data Uri stores the Uri
	 * string as the path and refreshes the row; any other result is ignored.
	 */
	private final ActivityResultCallback pickerResultCallback = new ActivityResultCallback() {
		@Override
		public void onActivityResult(Object result) {
			handleResult((ActivityResult) result);
		}

		public void handleResult(ActivityResult result) {
			Intent data = result.getData();
			int code = result.getResultCode();
			if ((code == Activity.RESULT_OK) && (data != null)) {
				Uri uri = data.getData();
				if (uri != null) {
					String path = uri.toString();
					setBackgroundPath(path);
					if (activePreference != null)
						activePreference.notifyChanged(true);
				}
			}
		}
	};

	/**
	 * Same handling as pickerResultCallback, used when the read permission was already granted.
	 */
	private final ActivityResultCallback pickerGrantedCallback = new ActivityResultCallback() {
		@Override
		public void onActivityResult(Object result) {
			handleResult((ActivityResult) result);
		}

		public void handleResult(ActivityResult result) {
			Intent data = result.getData();
			int code = result.getResultCode();
			if ((code == Activity.RESULT_OK) && (data != null)) {
				Uri uri = data.getData();
				if (uri != null) {
					String path = uri.toString();
					setBackgroundPath(path);
					if (activePreference != null)
						activePreference.notifyChanged(true);
				}
			}
		}
	};

	public int getLayoutPresetIndex() {
		// The default preset index depends on the device class reported by App: 55 when it is
		// above 0, otherwise 73.
		return preferences.getInt("LayoutPresetIndex", App.getInstance().getDeviceClass() > 0 ? 55 : 73);
	}

	public boolean isOverrideBlurColor() {
		return preferences.getBoolean("OverrideBlurColor", false);
	}

	public boolean isOverrideFrameBlurColor() {
		return preferences.getBoolean("OverrideFrameBlurColor", false);
	}

	public BlendMode getBlendMode() {
		// Default 0; returns whatever BlendMode.fromValue gives for the stored int.
		return BlendMode.fromValue(preferences.getInt("PreferredSpectrogramBlendMode", 0));
	}

	public boolean isRandomizeColorPresets() {
		return preferences.getBoolean("RandomizeColorPresets", false);
	}

	public boolean isRandomizeLayoutPresets() {
		return preferences.getBoolean("RandomizeLayoutPresets", false);
	}
}
