/*
 * Gathers color resource IDs from R under Java names. Besides a few single colors for backgrounds
 * and the list progress track, it holds two parallel sets, primary and accent, each numbered 0 to
 * 12. Suffix n maps to the settings_ color resource with the same n. Code that picks a color by
 * index can rely on both sets having thirteen entries with matching numbers.
 */
package app.res;

public abstract class ColorRes
{
	public static final int preview_background = R.color.preview_background;
	/**
	 * The Java name differs from the resource name: this field reads dialog_button_background.
	 */
	public static final int BUTTON_BACKGROUND = R.color.dialog_button_background;
	public static final int layoutBackground = R.color.layout_background;
	/**
	 * There are thirteen entries, 0 to 12; adding a color needs a new settings_primary_color_
	 * resource and a field here with the next number.
	 */
	public static final int primary_color_0 = R.color.settings_primary_color_0;
	public static final int primary_color_1 = R.color.settings_primary_color_1;
	public static final int primary_color_2 = R.color.settings_primary_color_2;
	public static final int primary_color_3 = R.color.settings_primary_color_3;
	public static final int primary_color_4 = R.color.settings_primary_color_4;
	public static final int primary_color_5 = R.color.settings_primary_color_5;
	public static final int primary_color_6 = R.color.settings_primary_color_6;
	public static final int primary_color_7 = R.color.settings_primary_color_7;
	public static final int primary_color_8 = R.color.settings_primary_color_8;
	public static final int primary_color_9 = R.color.settings_primary_color_9;
	public static final int primary_color_10 = R.color.settings_primary_color_10;
	public static final int primary_color_11 = R.color.settings_primary_color_11;
	public static final int primary_color_12 = R.color.settings_primary_color_12;
	public static final int accent_color_0 = R.color.settings_accent_color_0;
	public static final int accent_color_1 = R.color.settings_accent_color_1;
	public static final int accent_color_2 = R.color.settings_accent_color_2;
	public static final int accent_color_3 = R.color.settings_accent_color_3;
	public static final int accent_color_4 = R.color.settings_accent_color_4;
	public static final int accent_color_5 = R.color.settings_accent_color_5;
	public static final int accent_color_6 = R.color.settings_accent_color_6;
	public static final int accent_color_7 = R.color.settings_accent_color_7;
	public static final int accent_color_8 = R.color.settings_accent_color_8;
	public static final int accent_color_9 = R.color.settings_accent_color_9;
	public static final int accent_color_10 = R.color.settings_accent_color_10;
	public static final int accent_color_11 = R.color.settings_accent_color_11;
	public static final int accent_color_12 = R.color.settings_accent_color_12;
	/**
	 * Comes from the lists_ color group, unlike the settings_ palettes above.
	 */
	public static final int progressTrack = R.color.lists_progress_track;
}
