/*
 * Maps short Java names to string-array resource IDs in R, so callers use ArrayIds fields instead
 * of the generated names. Each field copies one R.array ID, and the class is abstract with only
 * static constants, so it is never instantiated. If an array resource is renamed or removed,
 * compilation fails here. Several fields share one resource, so editing that array changes every
 * field that points at it.
 */
package app.res;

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
	/**
	 * Same ID as overrideModes; both read presets_override_modes.
	 */
	public static final int override_modes = R.array.presets_override_modes;
	public static final int position_tracking_methods = R.array.presets_position_tracking_methods;
	public static final int position_tracking_modes = R.array.presets_position_tracking_modes;
	public static final int presentationModes = R.array.presets_presentation_modes;
	/**
	 * Points at presets_presentation_mode_entries, which is a different array from the one that
	 * presentationModes and presentation_modes share.
	 */
	public static final int presentation_mode_entries = R.array.presets_presentation_mode_entries;
	/**
	 * Same ID as presentationModes.
	 */
	public static final int presentation_modes = R.array.presets_presentation_modes;
	public static final int spectrogram_blend_modes = R.array.presets_spectrogram_blend_modes;
	public static final int stereoscopic_modes = R.array.presets_stereoscopic_modes;
	public static final int themeModes = R.array.presets_theme_modes;
	public static final int touch_gesture_entries = R.array.presets_touch_gesture_entries;
	/**
	 * From here the source arrays leave the presets_ prefix and come first from playback_, then
	 * library_, then settings_ resources.
	 */
	public static final int presetReverbPresets = R.array.playback_preset_reverb_presets;
	public static final int folder_sources = R.array.library_folder_sources;
	/**
	 * The resource name must match the generated R field exactly as written, underscores included.
	 */
	public static final int AUDIO_SESSION = R.array.settings_a_u_d_i_o_s_e_s_s_i_o_n;
	public static final int C = R.array.settings_level_names;
	public static final int D = R.array.settings_percent_entries;
	public static final int FSM = R.array.settings_f_s_m;
	public static final int FS_BRIGHTNESS = R.array.settings_f_s_b_r_i_g_h_t_n_e_s_s;
	public static final int I = R.array.settings_card_positions;
	public static final int LANGUAGES = R.array.settings_l_a_n_g_u_a_g_e_s;
	public static final int LANGUAGES_TITLES = R.array.settings_l_a_n_g_u_a_g_e_s_t_i_t_l_e_s;
	public static final int LEAVE_NAV_BAR_REGION = R.array.settings_l_e_a_v_e_n_a_v_b_a_r_r_e_g_i_o_n;
	public static final int LYRICS_EXPIRATION = R.array.settings_l_y_r_i_c_s_e_x_p_i_r_a_t_i_o_n;
	public static final int Pitch = R.array.settings_pitch;
	public static final int SEARCH_RESULT_MODES = R.array.settings_s_e_a_r_c_h_r_e_s_u_l_t_m_o_d_e_s;
	public static final int SORT_ORDER = R.array.settings_s_o_r_t_o_r_d_e_r;
	public static final int SPEED = R.array.settings_s_p_e_e_d;
	public static final int THEMES = R.array.settings_t_h_e_m_e_s;
	public static final int VOLUME_STEP = R.array.settings_v_o_l_u_m_e_s_t_e_p;
	public static final int fail_count_entries = R.array.settings_fail_count_entries;
	public static final int music_sort_by = R.array.settings_music_sort_by;
	public static final int x = R.array.settings_offer_levels;
}
