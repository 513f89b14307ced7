/*
 * Holds one drawable ID and five R.raw IDs, so despite the class name most entries are raw file
 * resources, not images.
 */
package app.res;

public abstract class IconRes
{
	public static final int ic_info = R.drawable.presets_ic_info;
	public static final int about_info = R.raw.settings_about_info;
	public static final int help_about = R.raw.settings_help_about;
	public static final int help_guide = R.raw.settings_help_guide;
	public static final int info_content = R.raw.settings_info_content;
	public static final int store_info = R.raw.settings_store_info;
}
