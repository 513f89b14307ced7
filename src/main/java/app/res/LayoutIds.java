/*
 * Maps Java names to layout resource IDs in R for list rows, widget_ layouts, ad containers, the
 * player, the preset list and the queue. Each field copies one R.layout ID, so a renamed layout
 * file fails compilation here rather than at inflation. Several Java names drop or change the
 * resource prefix, so search by resource name when tracing where a layout is used.
 */
package app.res;

public abstract class LayoutIds
{
	public static final int item_list = R.layout.item_list;
	public static final int item_single = R.layout.item_single;
	public static final int item_dual = R.layout.item_dual;
	/**
	 * There are five size variants, each backed by a widget_-prefixed layout, and the Java names
	 * drop the prefix.
	 */
	public static final int normal = R.layout.widget_normal;
	public static final int compact = R.layout.widget_compact;
	public static final int tall = R.layout.widget_tall;
	public static final int large = R.layout.widget_large;
	public static final int wide = R.layout.widget_wide;
	public static final int activity_mrec = R.layout.activity_mrec;
	/**
	 * Native ad layouts come in medium and small pairs per provider, plus two numbered banner
	 * layouts.
	 */
	public static final int admob_nativead_medium = R.layout.admob_nativead_medium;
	public static final int admob_nativead_small = R.layout.admob_nativead_small;
	public static final int applovin_nativead_medium = R.layout.applovin_nativead_medium;
	public static final int applovin_nativead_small = R.layout.applovin_nativead_small;
	public static final int mytarget_nativeplatform_medium = R.layout.mytarget_nativeplatform_medium;
	public static final int mytarget_nativeplatform_small = R.layout.mytarget_nativeplatform_small;
	public static final int nativebanner1 = R.layout.nativebanner1;
	public static final int nativebanner2 = R.layout.nativebanner2;
	public static final int presentationLayout = R.layout.presentation_layout;
	/**
	 * fragment_player and layout_player are separate layout files, not aliases of one another.
	 */
	public static final int fragment_player = R.layout.fragment_player;
	public static final int layout_player = R.layout.layout_player;
	public static final int C = R.layout.fragment_preset_list;
	public static final int B = R.layout.preset_list_item;
	public static final int fragment_queue_view = R.layout.fragment_queue_view;
	public static final int queue_item = R.layout.queue_item;
	public static final int nowPlaying = R.layout.now_playing;
	public static final int u = R.layout.list_item_ad_wrapper;
	public static final int x = R.layout.list_item_track;
	public static final int v = R.layout.list_item_station;
	public static final int y = R.layout.list_item_progress;
	public static final int m = R.layout.list_ad_mytarget;
	public static final int l = R.layout.list_ad_applovin;
	public static final int k = R.layout.list_ad_admob;
	public static final int media_item_list = R.layout.media_item_list;
}
