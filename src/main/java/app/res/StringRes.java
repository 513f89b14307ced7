/*
 * Gives short names to the presets string resources: each of the 53 constants holds the R.string
 * id whose name is its own with the presets_ prefix added, and the entries are kept in
 * alphabetical order.
 */
package app.res;

public abstract class StringRes
{
	/**
	 * A new entry needs a matching presets_ string in the resources, since a missing R field fails
	 * compilation; put it at its alphabetical place.
	 */
	public static final int advanced_settings = R.string.presets_advanced_settings;
	public static final int advanced_view = R.string.presets_advanced_view;
	/**
	 * background_type and background_image_type are separate ids, and so are
	 * background_image_notes and background_image_size_note, which differ only in plural and
	 * suffix.
	 */
	public static final int background_color = R.string.presets_background_color;
	public static final int background_image = R.string.presets_background_image;
	public static final int background_image_notes = R.string.presets_background_image_notes;
	public static final int background_image_scale = R.string.presets_background_image_scale;
	public static final int background_image_size_note = R.string.presets_background_image_size_note;
	public static final int background_image_type = R.string.presets_background_image_type;
	public static final int background_type = R.string.presets_background_type;
	/**
	 * blur_color, frame_blur_color and core_spectrum_color are three distinct colour labels, so
	 * check which one a setting needs.
	 */
	public static final int blur_color = R.string.presets_blur_color;
	public static final int blur_header = R.string.presets_blur_header;
	public static final int color_preset = R.string.presets_color_preset;
	public static final int color_preset_action_failed = R.string.presets_color_preset_action_failed;
	public static final int core_spectrum_color = R.string.presets_core_spectrum_color;
	public static final int downward_projection = R.string.presets_downward_projection;
	public static final int extra_options = R.string.presets_extra_options;
	public static final int feature_requires_purchase = R.string.presets_feature_requires_purchase;
	public static final int fit_to_screen = R.string.presets_fit_to_screen;
	public static final int frame_blur_color = R.string.presets_frame_blur_color;
	public static final int general_settings = R.string.presets_general_settings;
	public static final int inscribing_mode = R.string.presets_inscribing_mode;
	/**
	 * limit_reached_title and limit_reached_message come as a pair, as do use_band_monitor and
	 * use_band_monitor_summary; rewording one usually means looking at the other.
	 */
	public static final int limit_reached_message = R.string.presets_limit_reached_message;
	public static final int limit_reached_title = R.string.presets_limit_reached_title;
	public static final int option_locked_format = R.string.presets_option_locked_format;
	/**
	 * The four override entries split into plain blur and frame blur, each with a colour and an
	 * effect string; keep the two pairs parallel.
	 */
	public static final int override_blur_color = R.string.presets_override_blur_color;
	public static final int override_blur_effect = R.string.presets_override_blur_effect;
	public static final int override_frame_blur_color = R.string.presets_override_frame_blur_color;
	public static final int override_frame_blur_effect = R.string.presets_override_frame_blur_effect;
	public static final int preferred_spectrogram_blend_mode = R.string.presets_preferred_spectrogram_blend_mode;
	public static final int presentation_mode = R.string.presets_presentation_mode;
	public static final int presentation_settings = R.string.presets_presentation_settings;
	public static final int preset_name = R.string.presets_preset_name;
	public static final int projection_view = R.string.presets_projection_view;
	public static final int randomize_color_presets = R.string.presets_randomize_color_presets;
	public static final int randomize_layout_presets = R.string.presets_randomize_layout_presets;
	public static final int reverse_frequency_order = R.string.presets_reverse_frequency_order;
	public static final int show_extra_spectrum = R.string.presets_show_extra_spectrum;
	public static final int single_touch_switcher = R.string.presets_single_touch_switcher;
	/**
	 * bottom_tint and bottom_tinting, like top_tint and top_tinting, are different resources that
	 * differ only by the ing suffix, so a typo silently picks the other string.
	 */
	public static final int spectrogram_bottom_tint = R.string.presets_spectrogram_bottom_tint;
	public static final int spectrogram_bottom_tinting = R.string.presets_spectrogram_bottom_tinting;
	/**
	 * The spectrogram and spectrum groups mirror each other with gradient, gradient_colors and
	 * header entries; only spectrum adds zoom.
	 */
	public static final int spectrogram_gradient = R.string.presets_spectrogram_gradient;
	public static final int spectrogram_gradient_colors = R.string.presets_spectrogram_gradient_colors;
	public static final int spectrogram_header = R.string.presets_spectrogram_header;
	public static final int spectrogram_top_tint = R.string.presets_spectrogram_top_tint;
	public static final int spectrogram_top_tinting = R.string.presets_spectrogram_top_tinting;
	public static final int spectrum_gradient = R.string.presets_spectrum_gradient;
	public static final int spectrum_gradient_colors = R.string.presets_spectrum_gradient_colors;
	public static final int spectrum_header = R.string.presets_spectrum_header;
	public static final int spectrum_zoom = R.string.presets_spectrum_zoom;
	public static final int touch_gesture_mode = R.string.presets_touch_gesture_mode;
	public static final int use_band_monitor = R.string.presets_use_band_monitor;
	public static final int use_band_monitor_summary = R.string.presets_use_band_monitor_summary;
	public static final int view_padding = R.string.presets_view_padding;
}
