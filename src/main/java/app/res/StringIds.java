package app.res;

/**
 * Holder of static resource id constants; it has no instance members.
 */
public abstract class StringIds
{
	public static final int shareSubject = R.string.core_share_subject;
	public static final int videoAdIncomplete = R.string.core_video_ad_incomplete;
	public static final int offerExpired = R.string.core_offer_expired;
	public static final int offerActivatedFormat = R.string.core_offer_activated_format;
	public static final int removeBannersTitle = R.string.core_remove_banners_title;
	public static final int removeBannersTitleFormat = R.string.core_remove_banners_title_format;
	public static final int removeBannersNote = R.string.core_remove_banners_note;
	public static final int unlockTitle = R.string.core_unlock_title;
	public static final int unlockTitleFormat = R.string.core_unlock_title_format;
	public static final int unlockResolutionFormat = R.string.core_unlock_resolution_format;
	public static final int unlockExtraFormat = R.string.core_unlock_extra_format;
	public static final int unlockFeatureNote = R.string.core_unlock_feature_note;
	public static final int storeTextCusy = R.string.core_store_text_cusy;
	public static final int storeTextCsre = R.string.core_store_text_csre;
	public static final int storeTextPsr1 = R.string.core_store_text_psr1;
	public static final int storeTextPsr2 = R.string.core_store_text_psr2;
	public static final int storeTextPsr3 = R.string.core_store_text_psr3;
	public static final int storeTextPsr4 = R.string.core_store_text_psr4;
	public static final int videoAdUnavailable = R.string.core_video_ad_unavailable;
	public static final int videoAdShowFailed = R.string.core_video_ad_show_failed;
	public static final int appFilesLabel = R.string.core_app_files_label;
	public static final int primaryStorageLabel = R.string.core_primary_storage_label;
	public static final int sdCardLabel = R.string.core_sd_card_label;
	public static final int usbStorageLabel = R.string.core_usb_storage_label;
	public static final int hue = R.string.hue;
	public static final int saturation = R.string.saturation;
	public static final int hsv_value = R.string.hsv_value;
	public static final int transparency = R.string.transparency;
	public static final int color_picker = R.string.color_picker;
	public static final int alpha = R.string.alpha;
	public static final int red = R.string.red;
	public static final int green = R.string.green;
	public static final int blue = R.string.blue;
	public static final int color_value = R.string.color_value;
	public static final int color_count = R.string.color_count;
	public static final int color_index = R.string.color_index;
	public static final int selected_color = R.string.selected_color;
	public static final int title = R.string.info_title;
	public static final int artist = R.string.info_artist;
	public static final int album = R.string.info_album;
	public static final int albumArt = R.string.info_album_art;
	public static final int discNumber = R.string.info_disc_number;
	public static final int trackNumber = R.string.info_track_number;
	public static final int albumArtist = R.string.info_album_artist;
	public static final int composer = R.string.info_composer;
	public static final int writer = R.string.info_writer;
	public static final int genre = R.string.info_genre;
	public static final int year = R.string.info_year;
	public static final int duration = R.string.info_duration;
	public static final int bitrate = R.string.info_bitrate;
	public static final int mimeType = R.string.info_mime_type;
	public static final int length = R.string.info_length;
	public static final int path = R.string.info_path;
	public static final int fileName = R.string.info_file_name;
	public static final int size = R.string.info_size;
	public static final int name = R.string.info_name;
	public static final int country = R.string.info_country;
	public static final int languages = R.string.info_languages;
	public static final int tags = R.string.info_tags;
	public static final int codec = R.string.info_codec;
	public static final int clicks = R.string.info_clicks;
	public static final int votes = R.string.info_votes;
	public static final int homepage = R.string.info_homepage;
	public static final int imageUrl = R.string.info_image_url;
	public static final int image = R.string.info_image;
	public static final int trackInfo = R.string.info_track_info;
}
