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
	public static final int action_preset_overwrite = R.id.presets_action_preset_overwrite;
	public static final int action_preset_save = R.id.presets_action_preset_save;
	public static final int action_preset_save_as_new = R.id.presets_action_preset_save_as_new;
	public static final int presetLayoutAlternate = R.id.presets_preset_layout_alternate;
	public static final int presetLayoutDefault = R.id.presets_preset_layout_default;
	public static final int presetLayoutLatest = R.id.presets_preset_layout_latest;
	public static final int artworkImage = R.id.widget_artwork_image;
	public static final int infoPanel = R.id.widget_info_panel;
	public static final int shuffleButton = R.id.widget_shuffle_button;
	public static final int previousButton = R.id.widget_previous_button;
	public static final int playPauseButton = R.id.widget_play_pause_button;
	public static final int nextButton = R.id.widget_next_button;
	public static final int stopButton = R.id.widget_repeat_button;
	public static final int artistText = R.id.widget_artist_text;
	public static final int albumText = R.id.widget_album_text;
	public static final int titleText = R.id.widget_title_text;
	public static final int loadingIndicator = R.id.widget_loading_indicator;
}
