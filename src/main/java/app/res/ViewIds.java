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
	public static final int ad_options_view = R.id.ad_options_view;
	public static final int advertiser_text_view = R.id.advertiser_text_view;
	public static final int advertising_text_view = R.id.advertising_text_view;
	public static final int age_restrictions_text_view = R.id.age_restrictions_text_view;
	public static final int banner2 = R.id.banner2;
	public static final int body_text_view = R.id.body_text_view;
	public static final int call_to_action_button = R.id.call_to_action_button;
	public static final int closeButton = R.id.closeButton;
	public static final int content = R.id.content;
	public static final int disclaimer_text_view = R.id.disclaimer_text_view;
	public static final int fallback = R.id.fallback;
	public static final int fullRect = R.id.fullRect;
	public static final int icon = R.id.icon;
	public static final int icon2 = R.id.icon2;
	public static final int icon_image_view = R.id.icon_image_view;
	public static final int media_content_container = R.id.media_content_container;
	public static final int media_view = R.id.media_view;
	public static final int mrec_ad_frame = R.id.mrec_ad_frame;
	public static final int mrec_close = R.id.mrec_close;
	public static final int mrec_panel = R.id.mrec_panel;
	public static final int mrec_root = R.id.mrec_root;
	public static final int mrec_scale_frame = R.id.mrec_scale_frame;
	public static final int options_view = R.id.options_view;
	public static final int stars_group = R.id.stars_group;
	public static final int stars_rating_stars_fill_view = R.id.stars_rating_stars_fill_view;
	public static final int stars_rating_stars_view = R.id.stars_rating_stars_view;
	public static final int stars_rating_view = R.id.stars_rating_view;
	public static final int subtitle = R.id.subtitle;
	public static final int title = R.id.title;
	public static final int title_text_view = R.id.title_text_view;
	public static final int toggle_group = R.id.toggle_group;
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
