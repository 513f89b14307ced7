/*
 * Maps Java names to drawable resource IDs in R for notifications, navigation, library categories,
 * player controls and settings. Many fields are aliases, so one resource is reachable under two or
 * three names. Replacing a drawable file changes every alias at once, while pointing one field at
 * a new resource leaves its aliases on the old one. Each ID is copied from R, so a removed
 * drawable breaks compilation here.
 */
package app.res;

public abstract class DrawableIds
{
	public static final int notificationIcon = R.drawable.notification_icon;
	public static final int ic_up = R.drawable.ic_up;
	public static final int ic_prev = R.drawable.ic_prev;
	public static final int ic_next = R.drawable.ic_next;
	public static final int device = R.drawable.device;
	public static final int artist = R.drawable.artist;
	public static final int track = R.drawable.track;
	public static final int shellTrack = R.drawable.shell_track;
	public static final int genre = R.drawable.genre;
	public static final int usb = R.drawable.usb;
	public static final int shellStation = R.drawable.shell_station;
	public static final int folder = R.drawable.folder;
	public static final int year = R.drawable.year;
	public static final int tag = R.drawable.tag;
	public static final int station = R.drawable.station;
	public static final int sdCard = R.drawable.sd_card;
	public static final int playlist = R.drawable.playlist;
	public static final int language = R.drawable.language;
	public static final int country = R.drawable.country;
	public static final int album = R.drawable.album;
	public static final int contentIcon = R.drawable.content_icon;
	public static final int stationIcon = R.drawable.station_icon;
	public static final int fileIcon = R.drawable.file_icon;
	/**
	 * The icons from here through visualizerSettingsIcon come from the presets_ drawable group,
	 * and audioEffects comes from playback_.
	 */
	public static final int ic_color_preset = R.drawable.presets_ic_color_preset;
	public static final int ic_view_settings = R.drawable.presets_ic_view_settings;
	public static final int ic_viewer_settings = R.drawable.presets_ic_viewer_settings;
	public static final int icon_downward = R.drawable.presets_icon_downward;
	public static final int presetIcon = R.drawable.presets_preset_icon;
	public static final int visualizerSettingsIcon = R.drawable.presets_visualizer_settings_icon;
	public static final int audioEffects = R.drawable.playback_audio_effects;
	/**
	 * ICON_COUNTRY, ICON_LANGUAGE and ICON_TAG repeat the IDs of country, language and tag above.
	 */
	public static final int ICON_COUNTRY = R.drawable.country;
	public static final int ICON_LANGUAGE = R.drawable.language;
	public static final int ICON_TAG = R.drawable.tag;
	/**
	 * The pinned and unpinned icons come from the radio_ drawables.
	 */
	public static final int ICON_PINNED = R.drawable.radio_pinned;
	public static final int ICON_UNPINNED = R.drawable.radio_unpinned;
	public static final int viewBackground = R.drawable.view_background;
	/**
	 * ic_playlist, ic_folder and ic_folder_header reuse playlist and folder, so the header has no
	 * separate image.
	 */
	public static final int ic_playlist = R.drawable.playlist;
	public static final int ic_folder = R.drawable.folder;
	public static final int ic_folder_header = R.drawable.folder;
	public static final int N = R.drawable.settings_quality_icon;
	public static final int color_swatch = R.drawable.settings_color_swatch;
	public static final int store_icon = R.drawable.settings_store_icon;
	public static final int previousIcon = R.drawable.previous_icon;
	public static final int playIcon = R.drawable.play_icon;
	public static final int pauseIcon = R.drawable.pause_icon;
	public static final int bufferingPauseIcon = R.drawable.buffering_pause_icon;
	public static final int nextIcon = R.drawable.next_icon;
	/**
	 * The data_ icons keep their resource names unchanged as field names.
	 */
	public static final int data_ic_player = R.drawable.data_ic_player;
	public static final int data_ic_orientation_landscape = R.drawable.data_ic_orientation_landscape;
	public static final int data_ic_settings = R.drawable.data_ic_settings;
	public static final int ic_orientation_landscape_lock = R.drawable.ic_orientation_landscape_lock;
	/**
	 * Same IDs as ic_color_preset and presetIcon.
	 */
	public static final int z = R.drawable.presets_ic_color_preset;
	public static final int M = R.drawable.presets_preset_icon;
	/**
	 * play and pause alias playIcon and pauseIcon, while bufferingPauseIcon stays a separate
	 * drawable.
	 */
	public static final int play = R.drawable.play_icon;
	public static final int pause = R.drawable.pause_icon;
}
