/*
 * Gives short names to menu resource ids; each constant holds one R.menu id unchanged, and since
 * the class is abstract with only static fields it is used as a holder and not instantiated.
 */
package app.res;

public abstract class MenuResIds
{
	/**
	 * Two names here differ from their resource: color_preset drops the presets_ prefix and
	 * presetLayouts is written in camel case, while most others keep the resource name as is.
	 */
	public static final int color_preset = R.menu.presets_color_preset;
	public static final int presetLayouts = R.menu.presets_preset_layouts;
	public static final int menu_player = R.menu.menu_player;
	public static final int menu_queue_item_full = R.menu.menu_queue_item_full;
	public static final int g = R.menu.preset_list_options;
	public static final int queue_menu = R.menu.queue_menu;
	public static final int queue_item_menu = R.menu.queue_item_menu;
	public static final int queue_selection_menu = R.menu.queue_selection_menu;
	public static final int media_list_options = R.menu.media_list_options;
	public static final int media_list_selection = R.menu.media_list_selection;
	public static final int media_item_popup = R.menu.media_item_popup;
}
