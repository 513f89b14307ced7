/*
 * A second table of string-array IDs from R that partly overlaps ArrayIds: background_image_types,
 * inscribing_modes, presentation_modes and spectrogram_blend_modes carry the same resources in
 * both classes.
 */
package app.res;

public abstract class ArrayRes
{
	public static final int background_image_types = R.array.presets_background_image_types;
	public static final int background_types = R.array.presets_background_types;
	public static final int blur_override_modes = R.array.presets_blur_override_modes;
	public static final int inscribing_modes = R.array.presets_inscribing_modes;
	public static final int presentation_modes = R.array.presets_presentation_modes;
	public static final int spectrogram_blend_modes = R.array.presets_spectrogram_blend_modes;
	public static final int touch_gesture_modes = R.array.presets_touch_gesture_modes;
}
