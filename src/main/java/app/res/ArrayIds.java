package app.res;

/**
 * Holder of static resource id constants; it has no instance members.
 */
public abstract class ArrayIds
{
	public static final int background_image_stereoscopy_modes = R.array.presets_background_image_stereoscopy_modes;
	public static final int background_image_types = R.array.presets_background_image_types;
	public static final int blur_effect_entries = R.array.presets_blur_effect_entries;
	public static final int colorModes = R.array.presets_color_modes;
	public static final int db_scale_entries = R.array.presets_db_scale_entries;
	public static final int inscribingModes = R.array.presets_inscribing_modes;
	public static final int interactive_adjustment_modes = R.array.presets_interactive_adjustment_modes;
	public static final int lineStyles = R.array.presets_line_styles;
	public static final int overrideModes = R.array.presets_override_modes;
	public static final int override_modes = R.array.presets_override_modes;
	public static final int position_tracking_methods = R.array.presets_position_tracking_methods;
	public static final int position_tracking_modes = R.array.presets_position_tracking_modes;
	public static final int presentationModes = R.array.presets_presentation_modes;
	public static final int presentation_mode_entries = R.array.presets_presentation_mode_entries;
	public static final int presentation_modes = R.array.presets_presentation_modes;
	public static final int spectrogram_blend_modes = R.array.presets_spectrogram_blend_modes;
	public static final int stereoscopic_modes = R.array.presets_stereoscopic_modes;
	public static final int themeModes = R.array.presets_theme_modes;
	public static final int touch_gesture_entries = R.array.presets_touch_gesture_entries;
	public static final int presetReverbPresets = R.array.playback_preset_reverb_presets;
	public static final int folder_sources = R.array.library_folder_sources;
}
