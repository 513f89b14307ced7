package app.res;

/**
 * Holder of static resource id constants; it has no instance members.
 */
public abstract class StringIds
{
	public static final int serviceNotificationTitle = R.string.service_notification_title;
	public static final int stop = R.string.stop;
	public static final int microphoneCaptureText = R.string.microphone_capture_text;
	public static final int projectionCaptureText = R.string.projection_capture_text;
	public static final int microphoneStartError = R.string.microphone_start_error;
	public static final int projectionStartError = R.string.projection_start_error;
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
	public static final int playlistEmpty = R.string.playback_playlist_empty;
	public static final int playbackStartFailed = R.string.playback_start_failed;
	public static final int analyzerOverrun = R.string.playback_analyzer_overrun;
	public static final int audioEffects = R.string.playback_audio_effects;
	public static final int effectsEnabled = R.string.playback_effects_enabled;
	public static final int virtualizerStrength = R.string.playback_virtualizer_strength;
	public static final int bassBoostStrength = R.string.playback_bass_boost_strength;
	public static final int equalizerPreset = R.string.playback_equalizer_preset;
	public static final int equalizerPresetsEmpty = R.string.playback_equalizer_presets_empty;
	public static final int loudnessEnhancer = R.string.playback_loudness_enhancer;
	public static final int loudnessEnhancerGain = R.string.playback_loudness_enhancer_gain;
	public static final int presetReverb = R.string.playback_preset_reverb;
	public static final int presetReverbPreset = R.string.playback_preset_reverb_preset;
	public static final int presetReverbSendLevelFromVolume = R.string.playback_preset_reverb_send_level_from_volume;
	public static final int soundSettings = R.string.playback_sound_settings;
	public static final int openSoundSettings = R.string.playback_open_sound_settings;
	public static final int spatialAudio = R.string.playback_spatial_audio;
	public static final int spatializerOn = R.string.playback_spatializer_on;
	public static final int spatializerOff = R.string.playback_spatializer_off;
	public static final int shareUnsupported = R.string.share_unsupported;
	public static final int nothingToShare = R.string.nothing_to_share;
	public static final int sharedFilesFormat = R.string.shared_files_format;
	public static final int addedToPlaylistFormat = R.string.added_to_playlist_format;
	public static final int nothingAdded = R.string.nothing_added;
	public static final int addedToPlaylist = R.string.added_to_playlist;
	public static final int addFailed = R.string.add_failed;
}
