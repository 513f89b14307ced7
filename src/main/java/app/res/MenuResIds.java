package app.res;

/**
 * Holder of static resource id constants; it has no instance members.
 */
public abstract class MenuResIds
{
	public static final int color_preset = R.menu.presets_color_preset;
	public static final int presetLayouts = R.menu.presets_preset_layouts;
}
