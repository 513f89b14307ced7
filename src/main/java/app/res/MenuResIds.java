package app.res;

/**
 * Holder of static resource id constants; it has no instance members.
 */
public abstract class MenuResIds
{
	public static final int color_preset = R.menu.presets_color_preset;
	public static final int presetLayouts = R.menu.presets_preset_layouts;
	public static final int menu_player = R.menu.menu_player;
	public static final int menu_queue_item_full = R.menu.menu_queue_item_full;
}
