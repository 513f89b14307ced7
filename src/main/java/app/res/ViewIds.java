package app.res;

/**
 * Holder of static resource id constants; it has no instance members.
 */
public abstract class ViewIds
{
	public static final int item_root = R.id.item_root;
	public static final int item_icon = R.id.item_icon;
	public static final int item_title = R.id.item_title;
	public static final int item_subtitle = R.id.item_subtitle;
	public static final int item_accessory = R.id.item_accessory;
	public static final int item_secondary_subtitle = R.id.item_secondary_subtitle;
	public static final int item_secondary_accessory = R.id.item_secondary_accessory;
	public static final int presentationFrame = R.id.presentation_frame;
	public static final int sizeLabel = R.id.size_label;
	public static final int action_preset_overwrite = R.id.presets_action_preset_overwrite;
	public static final int action_preset_save = R.id.presets_action_preset_save;
	public static final int action_preset_save_as_new = R.id.presets_action_preset_save_as_new;
	public static final int presetLayoutAlternate = R.id.presets_preset_layout_alternate;
	public static final int presetLayoutDefault = R.id.presets_preset_layout_default;
	public static final int presetLayoutLatest = R.id.presets_preset_layout_latest;
}
