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
	public static final int ad_container_alternate = R.id.ad_container_alternate;
	public static final int ad_container_default = R.id.ad_container_default;
	public static final int bottom_container = R.id.bottom_container;
	public static final int duration_text = R.id.duration_text;
	public static final int elapsed_text = R.id.elapsed_text;
	public static final int info_panel = R.id.info_panel;
	public static final int logo_image = R.id.logo_image;
	public static final int mic_button = R.id.mic_button;
	public static final int next_button = R.id.next_button;
	public static final int play_pause_button = R.id.play_pause_button;
	public static final int previous_button = R.id.previous_button;
	public static final int progress_indicator = R.id.progress_indicator;
	public static final int repeat_button = R.id.repeat_button;
	public static final int screen_container = R.id.screen_container;
	public static final int seek_container = R.id.seek_container;
	public static final int shuffle_button = R.id.shuffle_button;
	public static final int stop_button = R.id.stop_button;
	public static final int toolbar = R.id.toolbar;
	public static final int top_container = R.id.top_container;
	public static final int top_panel = R.id.top_panel;
}
