/*
 * Stores app settings in three private SharedPreferences files: "default" for most values, "dsf"
 * for free-form string entries, and "migration" for the legacy playlist import flags. Getters pass
 * their own defaults to the preference reads, and several defaults, or whether a setter writes at
 * all, depend on the running API level. The constructor pushes the stored media-image levels into
 * MediaInfoManager, and the matching setters push them again on change, so that manager follows
 * the stored values. Legacy playlists are imported either synchronously through
 * getLegacyImportCounts or on a worker thread through runAsync, and a migration flag is cleared
 * after each import so later calls skip it. Alias methods near the end forward other names to the
 * same keys, and a final block keeps settings that are reached only through those names.
 */
package com.seltenex.spectrolizer;

import app.audio.AudioPlayer;
import app.res.ResultCallback;
import app.imagecache.MediaInfoManager;
import app.playlists.Playlist;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import java.util.Locale;

public class AppSettings {
    /**
     * Each file's Editor is created once and reused by that file's setters, so a put left pending
     * on it, such as the one setEarliestAppVersion makes, is committed by whichever setter calls
     * apply() next on the same Editor.
     */
    private final SharedPreferences defaultPrefs;
    private final SharedPreferences.Editor defaultEditor;
    /**
     * Holds arbitrary string keys written by setDsfValue and read by getDsfValue; it is kept apart
     * from the typed settings in the default file.
     */
    private final SharedPreferences dsfPrefs;
    private final SharedPreferences.Editor dsfEditor;
    /**
     * No Editor is cached for this file; the migration setters create a fresh one on every call.
     */
    private final SharedPreferences migrationPrefs;
    /**
     * The thread most recently started by runAsync, or null once that thread's task has finished
     * and nothing newer has replaced it.
     */
    private Thread worker;
    /**
     * Lives only in memory and is never written to preferences, so it starts at 0 for each new
     * instance, and setSecondaryDisplayPresentationMode resets it to 0.
     */
    private int cachedPresentationMode = 0;

    /**
     * Opens the three preference files and the two cached editors once. The stored image options
     * are then applied to MediaInfoManager, so the manager matches the stored values before any
     * setter runs.
     */
    protected AppSettings(Context context) {
        defaultPrefs = context.getSharedPreferences("default", Context.MODE_PRIVATE);
        defaultEditor = defaultPrefs.edit();

        dsfPrefs = context.getSharedPreferences("dsf", Context.MODE_PRIVATE);
        dsfEditor = dsfPrefs.edit();

        migrationPrefs = context.getSharedPreferences("migration", Context.MODE_PRIVATE);

        // The stored level is split by thresholds: above 0 enables the first option and above 2
        // the second. The default 1 gives configure(true, false), and 3 gives configure(true,
        // true).
        int extractImages = getExtractImagesFromMediaFiles();

        MediaInfoManager.getInstance().configure(extractImages > 0, extractImages > 2);

        // Same threshold scheme with a lower second step: the default 0 gives setArtOptions(false,
        // false), 1 gives (true, false), and 2 gives (true, true).
        int exposeMediaArt = getExposeMediaArt();

        MediaInfoManager.getInstance().setArtOptions(exposeMediaArt > 0, exposeMediaArt > 1);

    }

    public boolean isFirstRunAgreementConfirmed() {
        return defaultPrefs.getBoolean("FirstRunAgreementConfirmed", false);
    }

    public boolean isAutoDetectAudioLatency() {
        return defaultPrefs.getBoolean("AutoDetectAudioLatency", true);
    }

    public boolean isStartDialogDisplayed() {
        return defaultPrefs.getBoolean("StartDialogDisplayed", false);
    }

    public int getFullScreenDelay() {
        return defaultPrefs.getInt("FullScreenDelay", 5);
    }

    public boolean isAutoPlay() {
        return defaultPrefs.getBoolean("AutoPlay", false);
    }

    public int getStationsEnqueueingMode() {
        return defaultPrefs.getInt("StationsEnqueueingMode", 3);
    }

    public int getFullScreenMode() {
        return defaultPrefs.getInt("FullScreenMode", 2);
    }

    public int getChangeLogDisplayedVersion() {
        return defaultPrefs.getInt("ChangeLogDisplayedVersion", 0);
    }

    /**
     * An empty or missing Language falls back to Locale.getDefault(). The configuration of the
     * given context's resources is changed in place and the same context is returned, so callers
     * get no new wrapped context. The update is skipped when the locale already matches.
     */
    public Context wrapContextWithLocale(Context context) {
        String prefLanguage = getLanguage();

        Locale locLanguage = TextUtils.isEmpty(prefLanguage) ? Locale.getDefault() : new Locale(prefLanguage);

        Resources res = context.getResources();

        Configuration conf = res.getConfiguration();

        // From API 24 the configuration holds a locale list, and only its first entry is compared;
        // older releases compare the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!conf.getLocales().get(0).equals(locLanguage)) {
                conf.setLocale(locLanguage);
                res.updateConfiguration(conf, res.getDisplayMetrics());
            }
        } else if (!conf.locale.equals(locLanguage)) {
            conf.setLocale(locLanguage);
            res.updateConfiguration(conf, res.getDisplayMetrics());
        }

        return context;
    }

    /**
     * Builds a MediaStore selection string that always has a minimum duration clause, plus an
     * optional folder group joined with AND (inclusive) or AND NOT (exclusive). With the defaults
     * (10 seconds, folders "Android:Recordings", exclusive) and isCompatPath false it yields:
     * duration >= 10000 AND NOT (field LIKE 'Android/%' OR field LIKE 'Recordings/%').
     */
    public String buildMediaFilter(String field, boolean isCompatPath) {
        // Folders are separated by colons. An empty setting splits into one empty entry, which the
        // check below treats as having no folder filter.
        String filterFolders[] = getAllTracksFilterFolders().split(":");
        boolean filterInclusive = isAllTracksFilterInclusive();
        StringBuilder sb = new StringBuilder();

        // The minimum is stored in seconds and the MediaStore duration column holds milliseconds,
        // hence the factor 1000. Locale.US keeps the digits ASCII whatever the device locale is.
        sb.append(String.format(Locale.US, "duration >= %1$d", getMinTrackDuration() * 1000));

        if (!filterFolders[0].isEmpty()) {
            sb.append(filterInclusive ? " AND (" : " AND NOT (");

            // In absolute-path mode every folder is paired with every storage root, so 2 folders
            // and 2 roots give 4 LIKE terms, each of the form root/folder/%.
            if (isCompatPath) {
                String[] volumes = MediaHelper.getStorageRoots(App.getInstance());

                for (int filter = 0; filter < filterFolders.length; filter++)
                    for (int vol = 0; vol < volumes.length; vol++) {
                        // An OR goes before every term except the very first pair, where vol and
                        // filter are both 0.
                        if (vol > 0 || filter > 0)
                            sb.append(" OR ");
                        // Quotes in folder names are doubled so they stay inside the SQL literal
                        sb.append(String.format("%1$s LIKE '%2$s/%3$s/%%'",
                                field, volumes[vol], filterFolders[filter].trim().replace("'", "''")));
                    }
            } else
                for (int filter = 0; filter < filterFolders.length; filter++) {
                    // Only the first folder has no leading OR, so the terms join into one
                    // disjunction inside the parentheses.
                    if (filter > 0)
                        sb.append(" OR ");
                    // Relative paths start with the folder name itself, so no root is prefixed.
                    // The %% in the format becomes a literal % wildcard, and trimming lets an
                    // entry such as " Music" match paths under "Music/".
                    sb.append(String.format("%1$s LIKE '%2$s/%%'",
                            field, filterFolders[filter].trim().replace("'", "''")));
                }

            // Closes the group opened by " AND (" or " AND NOT (".
            sb.append(")");
        }

        return sb.toString();
    }

    /**
     * Writes the level and reconfigures MediaInfoManager immediately, using the same thresholds as
     * the constructor.
     */
    public void setExposeMediaArt(int exposeMediaArt) {
        defaultEditor.putInt("ExposeMediaArt", exposeMediaArt);
        defaultEditor.apply();

        MediaInfoManager.getInstance().setArtOptions(exposeMediaArt > 0, exposeMediaArt > 1);
    }

    // Stores the lowest known version without applying; the caller commits the editor.
    public void setEarliestAppVersion(int versionCode) {
        // The stored value can only move down. A stored 0 means no version has been recorded yet,
        // so it is skipped rather than winning the minimum.
        int earliestAppVersion = getEarliestAppVersion();

        if (earliestAppVersion > 0)
            versionCode = Math.min(earliestAppVersion, versionCode);

        // The changelog version caps the result as well. Example: earliest 120, changelog 130 and
        // new 140 give min(120, 140) = 120, then min(130, 120) = 120; with both stored values at
        // 0, the new 140 is stored.
        int changeLogVersion = getChangeLogDisplayedVersion();

        if (changeLogVersion > 0)
            versionCode = Math.min(changeLogVersion, versionCode);

        defaultEditor.putInt("EarliestAppVersion", versionCode);
    }

    /**
     * From API 29 the filter uses the relative path column, which begins with the folder name.
     * Earlier releases filter the absolute data path, so storage roots must be prefixed.
     */
    public String getMediaPathFilter() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return buildMediaFilter(MediaStore.Audio.Media.RELATIVE_PATH, false);
        else
            return buildMediaFilter(MediaStore.Audio.Media.DATA, true);
    }

    public boolean isExternalAudioFXControlPanel() {
        return defaultPrefs.getBoolean("ExternalAudioFXControlPanel", false);
    }

    public void setExternalAudioFXControlPanel(boolean externalAudioFXControlPanel) {
        defaultEditor.putBoolean("ExternalAudioFXControlPanel", externalAudioFXControlPanel);
        defaultEditor.apply();
    }

    /**
     * With no stored choice the picker is on from API 33 and off below it.
     */
    public boolean isUseMediaPicker() {
        return defaultPrefs.getBoolean("UseMediaPicker", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
    }

    public void setUseMediaPicker(boolean useMediaPicker) {
        defaultEditor.putBoolean("UseMediaPicker", useMediaPicker);
        defaultEditor.apply();
    }

    /**
     * Derived from the stereo flag rather than stored: 2 when it is set, otherwise 1.
     */
    public int getMicChannelCount() {
        return isAudioInputMicStereo() ? 2 : 1;
    }

    public void setExtraVisualizationDelay(int extraVisualizationDelay) {
        defaultEditor.putInt("ExtraVisualizationDelay", extraVisualizationDelay);
        defaultEditor.apply();
    }

    // Imports legacy playlists on a worker thread and delivers the counts through a handler.
    public void runAsync(ResultCallback callback) {
        // Each call starts a new thread and replaces the reference in worker. The task's Handler
        // is created here on the calling thread, so that thread needs a Looper and it is the one
        // that receives the callback.
        worker = new Thread(new LegacyImportTask(callback));

        worker.start();
    }

    /**
     * Maps the stored profile to a MediaRecorder audio source. Profile 0, and any value outside 1
     * to 6, gives DEFAULT.
     */
    public int getAudioSource() {
        switch (getAudioInputMicProfile()) {
            case 1:
                return MediaRecorder.AudioSource.MIC;
            case 2:
                return MediaRecorder.AudioSource.CAMCORDER;
            case 3:
                return MediaRecorder.AudioSource.VOICE_RECOGNITION;
            case 4:
                return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            // Profile 5 falls back by API level: VOICE_PERFORMANCE from API 29, UNPROCESSED from
            // API 24, otherwise MIC. For example, on API 26 profile 5 yields UNPROCESSED.
            case 5:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    return MediaRecorder.AudioSource.VOICE_PERFORMANCE;
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    return MediaRecorder.AudioSource.UNPROCESSED;
                else
                    return MediaRecorder.AudioSource.MIC;
            // Profile 6 asks for UNPROCESSED directly, which needs API 24; older releases get MIC.
            case 6:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    return MediaRecorder.AudioSource.UNPROCESSED;
                else
                    return MediaRecorder.AudioSource.MIC;

            default:
                return MediaRecorder.AudioSource.DEFAULT;
        }
    }

    public void setExtraVisualizationDelayEx(int extraVisualizationDelay) {
        defaultEditor.putInt("ExtraVisualizationDelayEx", extraVisualizationDelay);
        defaultEditor.apply();
    }

    public boolean isLegacyMassStorage() {
        // With no stored value the flag is true below API 28 and false from it.
        return defaultPrefs.getBoolean("LegacyMassStorage", Build.VERSION.SDK_INT < Build.VERSION_CODES.P);
    }

    public boolean isLegacyOGLES() {
        return defaultPrefs.getBoolean("LegacyOGLES", false);
    }

    public boolean isLegacyPrivatePlaylistsNeedImport() {
        // Defaults to true, so a fresh install reports a pending private import until the flag is
        // cleared.
        return migrationPrefs.getBoolean("LegacyPrivatePlaylistsNeedImport", true);
    }

    public boolean isLegacySharedPlaylistsNeedImport() {
        // Below API 30 this is always false and the setter ignores writes, so the shared import
        // never runs on those releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return migrationPrefs.getBoolean("LegacySharedPlaylistsNeedImport", true);
        else
            return false;
    }

    public boolean isLockFullscreenOrientation() {
        return defaultPrefs.getBoolean("LockFullscreenOrientation", false);
    }

    public int getMaxStackedQueues() {
        return defaultPrefs.getInt("MaxStackedQueues", 5);
    }

    /**
     * True while either import is still pending; refreshPlaylistSettings checks this before
     * importing.
     */
    public boolean needsPlaylistImport() {
        return isLegacyPrivatePlaylistsNeedImport() || isLegacySharedPlaylistsNeedImport();
    }

    public boolean isNeverShowTrackInfoAfterFullScreen() {
        return defaultPrefs.getBoolean("NeverShowTrackInfoAfterFullScreen", false);
    }

    public boolean isNeverShowTrackInfoInFullScreen() {
        return defaultPrefs.getBoolean("NeverShowTrackInfoInFullScreen", false);
    }

    public int getOSDElementsDelay() {
        return defaultPrefs.getInt("OSDElementsDelay", 5);
    }

    public String getPinnedStorageFolders() {
        return defaultPrefs.getString("PinnedStorageFolders", "");
    }

    public int getPlayerRepeatMode() {
        return defaultPrefs.getInt("PlayerRepeatMode", 2);
    }

    public boolean isPlayerShuffleMode() {
        return defaultPrefs.getBoolean("PlayerShuffleMode", false);
    }

    public float getPlayerVolume() {
        return defaultPrefs.getFloat("PlayerVolume", 1);
    }

    public int getPrimaryColor() {
        // The default depends on the theme type: 10 when it is 0, otherwise 5. getAccentColor uses
        // the same pair the other way round.
        return defaultPrefs.getInt("PrimaryColor", App.getInstance().getThemeType() == 0 ? 10 : 5);
    }

    public boolean isAFReduceVolumeOnTransientLoss() {
        return defaultPrefs.getBoolean("AFReduceVolumeOnTransientLoss", true);
    }

    public boolean isRateDialogDisabled() {
        return defaultPrefs.getBoolean("RateDialogDisabled", false);
    }

    public boolean isAFResumeAfterTransientLoss() {
        return defaultPrefs.getBoolean("AFResumeAfterTransientLoss", true);
    }

    public void setAFReduceVolumeOnTransientLoss(boolean afReduceVolumeOnTransientLoss) {
        defaultEditor.putBoolean("AFReduceVolumeOnTransientLoss", afReduceVolumeOnTransientLoss);
        defaultEditor.apply();
    }

    public int getRateProcessedAppVersion() {
        return defaultPrefs.getInt("RateProcessedAppVersion", 0);
    }

    public int getAccentColor() {
        return defaultPrefs.getInt("AccentColor", App.getInstance().getThemeType() == 0 ? 5 : 10);
    }

    public long getRateProcessedLastTime() {
        return defaultPrefs.getLong("RateProcessedLastTime", 0);
    }

    public int getAdBannerPlacement() {
        return defaultPrefs.getInt("AdBannerPlacement", 1);
    }

    public boolean isRemovingItemsBySwiping() {
        return defaultPrefs.getBoolean("RemovingItemsBySwiping", true);
    }

    public int getAdBannerType() {
        return defaultPrefs.getInt("AdBannerType", 1);
    }

    public boolean isReshuffleOnToggle() {
        return defaultPrefs.getBoolean("ReshuffleOnToggle", true);
    }

    /**
     * The default lists two folders separated by a colon; buildMediaFilter splits and trims this
     * string.
     */
    public String getAllTracksFilterFolders() {
        return defaultPrefs.getString("AllTracksFilterFolders", "Android:Recordings");
    }

    public boolean isSharedPlaylistsDisabled() {
        return !isSharedPlaylistsEnabled();
    }

    public boolean isAllTracksFilterInclusive() {
        return defaultPrefs.getBoolean("AllTracksFilterInclusive", false);
    }

    public int getMinTrackDuration() {
        return defaultPrefs.getInt("MinTrackDuration", 10);
    }

    public int getSecondaryDisplayPresentationMode() {
        return defaultPrefs.getInt("SecondaryDisplayPresentationMode", 0);
    }

    public void setSecondaryDisplayPresentationMode(int value) {
        // Clears the in-memory mode so that it does not outlast a change to the stored mode.
        cachedPresentationMode = 0;
        defaultEditor.putInt("SecondaryDisplayPresentationMode", value);
        defaultEditor.apply();
    }

    public boolean isAltBackToBrowserMode() {
        return defaultPrefs.getBoolean("AltBackToBrowserMode", false);
    }

    public int getCachedPresentationMode() {
        // Returns the value last given to setCachedPresentationMode, or 0 after a reset or on a
        // new instance.
        return cachedPresentationMode;
    }

    public void setCachedPresentationMode(int mode) {
        cachedPresentationMode = mode;
    }

    public boolean isAlwaysKeepScreenOn() {
        return defaultPrefs.getBoolean("AlwaysKeepScreenOn", false);
    }

    public int getAudioBufferExtraLength() {
        // Stored values above 100 are read as 100, so a stored 150 gives 100. The setter keeps the
        // raw value.
        return Math.min(100, defaultPrefs.getInt("AudioBufferExtraLength", 50));
    }

    public boolean isSharedPlaylistsEnabled() {
        // Below API 30 this always reports true and the setter ignores writes; from API 30 the
        // stored value defaults to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return defaultPrefs.getBoolean("SharedPlaylistsEnabled", false);
        else
            return true;
    }

    public boolean isFeatureDisabled() {
        return false;
    }

    public boolean isShowBackToBrowserButton() {
        return defaultPrefs.getBoolean("ShowBackToBrowserButton", true);
    }

    public int getAudioCaptureBackgroundStopTimeout() {
        // Stored values above 60 are read as 60; the default is 20.
        return Math.min(60, defaultPrefs.getInt("AudioCaptureBackgroundStopTimeout", 20));
    }

    public int getAudioInputMicProfile() {
        return defaultPrefs.getInt("AudioInputMicProfile", 0);
    }

    public boolean isShowFPS() {
        return defaultPrefs.getBoolean("ShowFPS", false);
    }

    public boolean isAudioInputMicStereo() {
        return defaultPrefs.getBoolean("AudioInputMicStereo", false);
    }

    public boolean isShowOriginalQueueTackPositionInShuffleMode() {
        return defaultPrefs.getBoolean("ShowOriginalQueueTackPositionInShuffleMode", false);
    }

    public boolean isAudioInputProjection() {
        return defaultPrefs.getBoolean("AudioInputProjection", false);
    }

    public boolean isShowStreamInfo() {
        return defaultPrefs.getBoolean("ShowStreamInfo", false);
    }

    public void setAutoDetectAudioLatency(boolean autoDetectAudioLatency) {
        defaultEditor.putBoolean("AutoDetectAudioLatency", autoDetectAudioLatency);
        defaultEditor.apply();
    }

    public void setVisualizationOffset(int visualizationOffset) {
        defaultEditor.putInt("VisualizationOffset", visualizationOffset);
        defaultEditor.apply();
    }

    public int getVisualizationOffset() {
        // The default is negative (-10), unlike the other delay values, which default to 0.
        return defaultPrefs.getInt("VisualizationOffset", -10);
    }

    public int getFullScreenBrightnessOverrides() {
        return defaultPrefs.getInt("FullScreenBrightnessOverrides", 1);
    }

    public void setFirstRunAgreementConfirmed(boolean firstRunAgreementConfirmed) {
        defaultEditor.putBoolean("FirstRunAgreementConfirmed", firstRunAgreementConfirmed);
        defaultEditor.apply();
    }

    /**
     * Only the default file is observed, so changes to the dsf or migration files do not reach the
     * listener.
     */
    public void registerPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        defaultPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public String getLanguage() {
        // Null when no language is stored, which makes wrapContextWithLocale fall back to the
        // device default.
        return defaultPrefs.getString("Language", null);
    }

    public void setFullScreenDelay(int fullScreenDelay) {
        defaultEditor.putInt("FullScreenDelay", fullScreenDelay);
        defaultEditor.apply();
    }

    public void unregisterPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        defaultPrefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public int getLastSliderSwitchMode() {
        return defaultPrefs.getInt("LastSliderSwitchMode", 0);
    }

    public void setFullScreenMode(int fullscreenMode) {
        defaultEditor.putInt("FullScreenMode", fullscreenMode);
        defaultEditor.apply();
    }

    public int getLeaveCutoutsRegion() {
        return defaultPrefs.getInt("LeaveCutoutsRegion", 1);
    }

    public void setFullScreenBrightnessOverrides(int fullScreenBrightnessOverrides) {
        defaultEditor.putInt("FullScreenBrightnessOverrides", fullScreenBrightnessOverrides);
        defaultEditor.apply();
    }

    public int getLeaveNavBarRegion() {
        return defaultPrefs.getInt("LeaveNavBarRegion", 1);
    }

    public void setLanguage(String language) {
        defaultEditor.putString("Language", language);
        defaultEditor.apply();
    }

    public void setLastSliderSwitchMode(int mode) {
        defaultEditor.putInt("LastSliderSwitchMode", mode);
        defaultEditor.apply();
    }

    public void setLeaveCutoutsRegion(int side) {
        defaultEditor.putInt("LeaveCutoutsRegion", side);
        defaultEditor.apply();
    }

    public void setLeaveNavBarRegion(int side) {
        defaultEditor.putInt("LeaveNavBarRegion", side);
        defaultEditor.apply();
    }

    public void setLegacyMassStorage(boolean isLegacy) {
        defaultEditor.putBoolean("LegacyMassStorage", isLegacy);
        defaultEditor.apply();
    }

    public void setLegacyOGLES(boolean isLegacy) {
        defaultEditor.putBoolean("LegacyOGLES", isLegacy);
        defaultEditor.apply();
    }

    public void setLegacyPrivatePlaylistsNeedImport(boolean needsImport) {
        // A new Editor per call is needed because no editor is cached for the migration file.
        SharedPreferences.Editor editor = migrationPrefs.edit();

        editor.putBoolean("LegacyPrivatePlaylistsNeedImport", needsImport);
        editor.apply();
    }

    public void setLegacySharedPlaylistsNeedImport(boolean needsImport) {
        // Does nothing below API 30, matching the getter, which always reports false there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SharedPreferences.Editor editor = migrationPrefs.edit();

            editor.putBoolean("LegacySharedPlaylistsNeedImport", needsImport);
            editor.apply();
        }
    }

    public void setLockFullscreenOrientation(boolean allowMapping) {
        defaultEditor.putBoolean("LockFullscreenOrientation", allowMapping);
        defaultEditor.apply();
    }

    public void setMaxStackedQueues(int maxStackedQueues) {
        defaultEditor.putInt("MaxStackedQueues", maxStackedQueues);
        defaultEditor.apply();
    }

    public void setNeverShowTrackInfoAfterFullScreen(boolean neverShowTrackInfoAfterFullScreen) {
        defaultEditor.putBoolean("NeverShowTrackInfoAfterFullScreen", neverShowTrackInfoAfterFullScreen);
        defaultEditor.apply();
    }

    public void setNeverShowTrackInfoInFullScreen(boolean neverShowTrackInfoInFullScreen) {
        defaultEditor.putBoolean("NeverShowTrackInfoInFullScreen", neverShowTrackInfoInFullScreen);
        defaultEditor.apply();
    }

    public void setOSDElementsDelay(int OSDElementsDelay) {
        defaultEditor.putInt("OSDElementsDelay", OSDElementsDelay);
        defaultEditor.apply();
    }

    public void setPinnedStorageFolders(String pinnedStorageFolders) {
        defaultEditor.putString("PinnedStorageFolders", pinnedStorageFolders);
        defaultEditor.apply();
    }

    public void setPlayerRepeatMode(int playerRepeatMode) {
        defaultEditor.putInt("PlayerRepeatMode", playerRepeatMode);
        defaultEditor.apply();
    }

    public void setPlayerShuffleMode(boolean playerShuffleMode) {
        defaultEditor.putBoolean("PlayerShuffleMode", playerShuffleMode);
        defaultEditor.apply();
    }

    public void setPlayerVolume(float playerVolume) {
        defaultEditor.putFloat("PlayerVolume", playerVolume);
        defaultEditor.apply();
    }

    public void setPrimaryColor(int primaryColor) {
        defaultEditor.putInt("PrimaryColor", primaryColor);
        defaultEditor.apply();
    }

    public void setRateDialogDisabled(boolean rateDialogDisabled) {
        defaultEditor.putBoolean("RateDialogDisabled", rateDialogDisabled);
        defaultEditor.apply();
    }

    public void setAFResumeAfterTransientLoss(boolean afResumeAfterTransientLoss) {
        defaultEditor.putBoolean("AFResumeAfterTransientLoss", afResumeAfterTransientLoss);
        defaultEditor.apply();
    }

    public void setRateProcessedAppVersion(int rateProcessedAppVersion) {
        defaultEditor.putInt("RateProcessedAppVersion", rateProcessedAppVersion);
        defaultEditor.apply();
    }

    public void setRateProcessedLastTime(long rateProcessedLastTime) {
        defaultEditor.putLong("RateProcessedLastTime", rateProcessedLastTime);
        defaultEditor.apply();
    }

    public void setAccentColor(int accentColor) {
        defaultEditor.putInt("AccentColor", accentColor);
        defaultEditor.apply();
    }

    public void setAdBannerPlacement(int adBannerPlacement) {
        defaultEditor.putInt("AdBannerPlacement", adBannerPlacement);
        defaultEditor.apply();
    }

    public void setRemovingItemsBySwiping(boolean removingItemsBySwiping) {
        defaultEditor.putBoolean("RemovingItemsBySwiping", removingItemsBySwiping);
        defaultEditor.apply();
    }

    public void setAdBannerType(int adBannerType) {
        defaultEditor.putInt("AdBannerType", adBannerType);
        defaultEditor.apply();
    }

    public void setReshuffleOnToggle(boolean reshuffleOnToggle) {
        defaultEditor.putBoolean("ReshuffleOnToggle", reshuffleOnToggle);
        defaultEditor.apply();
    }

    public void setAllTracksFilterFolders(String allTracksFilterFolders) {
        defaultEditor.putString("AllTracksFilterFolders", allTracksFilterFolders);
        defaultEditor.apply();
    }

    public void setAllTracksFilterInclusive(boolean allTracksFilterInclusive) {
        defaultEditor.putBoolean("AllTracksFilterInclusive", allTracksFilterInclusive);
        defaultEditor.apply();
    }

    public void setMinTrackDuration(int minTrackDuration) {
        defaultEditor.putInt("MinTrackDuration", minTrackDuration);
        defaultEditor.apply();
    }

    public void setAltBackToBrowserMode(boolean altBackToBrowserMode) {
        defaultEditor.putBoolean("AltBackToBrowserMode", altBackToBrowserMode);
        defaultEditor.apply();
    }

    public void setAlwaysKeepScreenOn(boolean alwaysKeepScreenOn) {
        defaultEditor.putBoolean("AlwaysKeepScreenOn", alwaysKeepScreenOn);
        defaultEditor.apply();
    }

    public void setAudioBufferExtraLength(int audioBufferExtraLength) {
        defaultEditor.putInt("AudioBufferExtraLength", audioBufferExtraLength);
        defaultEditor.apply();
    }

    public void setSharedPlaylistsEnabled(boolean sharedPlaylistsEnabled) {
        // Does nothing below API 30, where isSharedPlaylistsEnabled always reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            defaultEditor.putBoolean("SharedPlaylistsEnabled", sharedPlaylistsEnabled);
            defaultEditor.apply();
        }
    }

    public void setShowBackToBrowserButton(boolean showBackToBrowserButton) {
        defaultEditor.putBoolean("ShowBackToBrowserButton", showBackToBrowserButton);
        defaultEditor.apply();
    }

    public void setAudioCaptureBackgroundStopTimeout(int audioCaptureBackgroundStopTimeout) {
        defaultEditor.putInt("AudioCaptureBackgroundStopTimeout", audioCaptureBackgroundStopTimeout);
        defaultEditor.apply();
    }

    public void setAudioInputMicProfile(int audioInputMicProfile) {
        defaultEditor.putInt("AudioInputMicProfile", audioInputMicProfile);
        defaultEditor.apply();
    }

    public void setShowFPS(boolean showFPS) {
        defaultEditor.putBoolean("ShowFPS", showFPS);
        defaultEditor.apply();
    }

    public void setAudioInputMicStereo(boolean audioInputMicStereo) {
        defaultEditor.putBoolean("AudioInputMicStereo", audioInputMicStereo);
        defaultEditor.apply();
    }

    public void setShowOriginalQueueTackPositionInShuffleMode(boolean showOriginalQueueTackPositionInShuffleMode) {
        defaultEditor.putBoolean("ShowOriginalQueueTackPositionInShuffleMode", showOriginalQueueTackPositionInShuffleMode);
        defaultEditor.apply();
    }

    public void setAudioInputProjection(boolean audioInputProjection) {
        defaultEditor.putBoolean("AudioInputProjection", audioInputProjection);
        defaultEditor.apply();
    }

    public void setShowStreamInfo(boolean showStreamInfo) {
        defaultEditor.putBoolean("ShowStreamInfo", showStreamInfo);
        defaultEditor.apply();
    }

    public void setStartDialogDisplayed(boolean startDialogDisplayed) {
        defaultEditor.putBoolean("StartDialogDisplayed", startDialogDisplayed);
        defaultEditor.apply();
    }

    public void setStationsEnqueueingMode(int stationsEnqueueingMode) {
        defaultEditor.putInt("StationsEnqueueingMode", stationsEnqueueingMode);
        defaultEditor.apply();
    }

    public void setAutoPlay(boolean autoPlay) {
        defaultEditor.putBoolean("AutoPlay", autoPlay);
        defaultEditor.apply();
    }

    public void setChangeLogDisplayedVersion(int versionCode) {
        // setEarliestAppVersion runs first so it reads the previous changelog version before it is
        // overwritten. It only puts a value, and the single apply() below commits both keys
        // together.
        setEarliestAppVersion(versionCode);

        defaultEditor.putInt("ChangeLogDisplayedVersion", versionCode);
        defaultEditor.apply();
    }

    public void setDsfValue(String key, String value) {
        // A null or empty value removes the key instead of storing it, so getDsfValue then returns
        // null again.
        if (TextUtils.isEmpty(value))
            dsfEditor.remove(key);
        else
            dsfEditor.putString(key, value);

        dsfEditor.apply();
    }

    public int getEarliestAppVersion() {
        return defaultPrefs.getInt("EarliestAppVersion", 0);
    }

    public int getExposeMediaArt() {
        return defaultPrefs.getInt("ExposeMediaArt", 0);
    }

    public int getExtraVisualizationDelay() {
        return defaultPrefs.getInt("ExtraVisualizationDelay", 0);
    }

    public int getExtraVisualizationDelayEx() {
        return defaultPrefs.getInt("ExtraVisualizationDelayEx", 0);
    }

    public int getExtractImagesFromMediaFiles() {
        return defaultPrefs.getInt("ExtractImagesFromMediaFiles", 1);
    }

    /**
     * Runs the legacy import away from the calling thread and posts the counts back through a
     * Handler bound to the thread that built the task.
     */
    private class LegacyImportTask implements Runnable {
        private final ResultCallback callback;
        /**
         * The no-argument Handler binds to the Looper of the constructing thread, which is the
         * caller of runAsync.
         */
        private final Handler mainHandler = new Handler();

        public LegacyImportTask(ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // Taken before the work starts, so the check against worker after posting compares
            // with this exact thread.
            Thread currentThread = Thread.currentThread();

            Pair result = getLegacyImportCounts();

            // Posting makes callback.onResult run on the handler's thread rather than on this
            // worker thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });

            // Only clear the reference if no newer import has replaced this thread
            if (currentThread == AppSettings.this.worker)
                AppSettings.this.worker = null;
        }
    }

    /**
     * Runs synchronously on the caller's thread. The shared import runs first and starts the
     * totals, then the private import adds to them; for example, shared (3, 40) and private (2,
     * 15) give (5, 55). Each flag is cleared right after its import, so a later call returns (0,
     * 0) unless a flag is set to true again.
     */
    public Pair getLegacyImportCounts() {
        int totalPlaylistCount = 0;
        int totalTracksCount = 0;

        if (isLegacySharedPlaylistsNeedImport()) {
            Pair result = Playlist.importMediaLibrary(App.getInstance());

            // Pair is used raw, so first and second are Objects cast to int; the import must put
            // Integer values into them.
            totalPlaylistCount = (int) result.first;
            totalTracksCount = (int) result.second;

            // Cleared only after the import has returned, so an exception thrown during the import
            // leaves the flag set.
            setLegacySharedPlaylistsNeedImport(false);
        }

        if (isLegacyPrivatePlaylistsNeedImport()) {
            Pair result = Playlist.importAllPlaylists(App.getInstance());

            totalPlaylistCount += (int) result.first;
            totalTracksCount += (int) result.second;

            setLegacyPrivatePlaylistsNeedImport(false);
        }

        return new Pair(totalPlaylistCount, totalTracksCount);
    }

    /**
     * Returns null when the key is absent, including after setDsfValue has removed it for an empty
     * value.
     */
    public String getDsfValue(String key) {
        return dsfPrefs.getString(key, null);
    }

    public void setExtractImagesFromMediaFiles(int extractImages) {
        defaultEditor.putInt("ExtractImagesFromMediaFiles", extractImages);
        defaultEditor.apply();

        // Reconfigures MediaInfoManager immediately with the same thresholds as the constructor:
        // above 0 and above 2.
        MediaInfoManager.getInstance().configure(extractImages > 0, extractImages > 2);
    }

    // The names other parts of the app call these settings by.

    public float getVolume() {
        return getPlayerVolume();
    }

    public void setVolume(float volume) {
        setPlayerVolume(volume);
    }

    public boolean isShuffle() {
        // Reads the PlayerShuffleMode key, which is separate from the ShuffleEnabled key behind
        // isShuffleEnabled.
        return isPlayerShuffleMode();
    }

    public void setShuffle(boolean shuffle) {
        setPlayerShuffleMode(shuffle);
    }

    public int getRepeatMode() {
        // Reads PlayerRepeatMode, an int with default 2; isRepeat reads a separate boolean Repeat
        // key.
        return getPlayerRepeatMode();
    }

    public void setRepeatMode(int mode) {
        setPlayerRepeatMode(mode);
    }

    public int getBufferOffset() {
        // Same stored value as getExtraVisualizationDelay, default 0.
        return getExtraVisualizationDelay();
    }

    public void setBufferOffset(int offset) {
        setExtraVisualizationDelay(offset);
    }

    public int getAnalyzerLag() {
        // Same stored value as getExtraVisualizationDelayEx, default 0.
        return getExtraVisualizationDelayEx();
    }

    public void setAnalyzerLag(int lag) {
        setExtraVisualizationDelayEx(lag);
    }

    public int getVolumeOffset() {
        // Same stored value as getVisualizationOffset, so the default is -10.
        return getVisualizationOffset();
    }

    public void setVolumeOffset(int offset) {
        setVisualizationOffset(offset);
    }

    public boolean isAutoResumeEnabled() {
        return isAFResumeAfterTransientLoss();
    }

    public boolean isDuckingEnabled() {
        return isAFReduceVolumeOnTransientLoss();
    }

    public boolean isRefreshOnShuffle() {
        return isReshuffleOnToggle();
    }

    public int getHistorySize() {
        return getMaxStackedQueues();
    }

    public int getIdleStopDelay() {
        // Inherits the cap of 60 from the wrapped getter.
        return getAudioCaptureBackgroundStopTimeout();
    }

    public boolean isProjectionCaptureEnabled() {
        return isAudioInputProjection();
    }

    public int getChannelCount() {
        // Derived from the stereo flag: 1 or 2.
        return getMicChannelCount();
    }

    public boolean useControlPanel() {
        return isExternalAudioFXControlPanel();
    }

    public void registerChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        registerPreferenceListener(listener);
    }

    public void unregisterChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        unregisterPreferenceListener(listener);
    }

    public boolean isShowAllPlaylists() {
        return isSharedPlaylistsEnabled();
    }

    public int getBufferSize() {
        // Inherits the cap of 100 from the wrapped getter, while setBufferSize stores the raw
        // value.
        return getAudioBufferExtraLength();
    }

    public void setBufferSize(int size) {
        setAudioBufferExtraLength(size);
    }

    public boolean isShuffleIndexShown() {
        // isShuffledNumbering reads the same key, so both names always agree.
        return isShowOriginalQueueTackPositionInShuffleMode();
    }

    public boolean isShuffledNumbering() {
        return isShowOriginalQueueTackPositionInShuffleMode();
    }

    public boolean isSwipeEnabled() {
        return isRemovingItemsBySwiping();
    }

    public boolean isInfoAutoShowDisabled() {
        return isNeverShowTrackInfoInFullScreen();
    }

    public boolean isKeepControlsHidden() {
        return isNeverShowTrackInfoAfterFullScreen();
    }

    public boolean isTagFormatEnabled() {
        return isShowStreamInfo();
    }

    public String getCachedPage(String key) {
        return getDsfValue(key);
    }

    public void putCachedPage(String key, String value) {
        // An empty value removes the entry, because setDsfValue removes the key rather than
        // storing it.
        setDsfValue(key, value);
    }

    public int getSelectionMode() {
        return getStationsEnqueueingMode();
    }

    /** True when media is picked with the system media picker, which needs no permission. */
    public boolean refreshPlayer() {
        return isUseMediaPicker();
    }

    public boolean onAppResumed() {
        // Returns the same stored media-picker flag as refreshPlayer, with the same API 33
        // default.
        return isUseMediaPicker();
    }

    public boolean useGles1() {
        // useGlRenderer returns the negation of this same flag, so exactly one of the two is true.
        return isLegacyOGLES();
    }

    public boolean useGlRenderer() {
        return !isLegacyOGLES();
    }

    public boolean isForceLandscape() {
        return isLockFullscreenOrientation();
    }

    public int getBrightnessMode() {
        return getFullScreenBrightnessOverrides();
    }

    /** Legacy playlists are imported before the saved playlists are listed. */
    public void refreshPlaylistSettings() {
        // The import runs synchronously on the caller's thread and its counts are discarded; once
        // both flags are cleared this does nothing.
        if (needsPlaylistImport()) {
            getLegacyImportCounts();
        }
    }

    // Settings that only these names stand for.

    private boolean getFlag(String key, boolean defaultValue) {
        // These helpers all use the default file; the put helpers apply immediately on the shared
        // Editor.
        return defaultPrefs.getBoolean(key, defaultValue);
    }

    private void putFlag(String key, boolean value) {
        defaultEditor.putBoolean(key, value);
        defaultEditor.apply();
    }

    private int getNumber(String key, int defaultValue) {
        return defaultPrefs.getInt(key, defaultValue);
    }

    private void putNumber(String key, int value) {
        defaultEditor.putInt(key, value);
        defaultEditor.apply();
    }

    public boolean isShuffleEnabled() {
        // A separate key from PlayerShuffleMode, so this flag and isShuffle can differ.
        return getFlag("ShuffleEnabled", false);
    }

    public void setShuffleEnabled(boolean enabled) {
        putFlag("ShuffleEnabled", enabled);
    }

    public int getSpeedIndex() {
        // The default comes from AudioPlayer.NORMAL_SPEED_INDEX rather than a literal.
        return getNumber("SpeedIndex", AudioPlayer.NORMAL_SPEED_INDEX);
    }

    public void setSpeedIndex(int index) {
        putNumber("SpeedIndex", index);
    }

    public int getSpeed() {
        // Same SpeedIndex key as getSpeedIndex; setSpeed writes it too.
        return getSpeedIndex();
    }

    public void setSpeed(int index) {
        setSpeedIndex(index);
    }

    public int getPitch() {
        return getNumber("Pitch", 0);
    }

    public void setPitch(int pitch) {
        putNumber("Pitch", pitch);
    }

    public boolean isRepeat() {
        // A boolean stored apart from the int PlayerRepeatMode read by getRepeatMode.
        return getFlag("Repeat", false);
    }

    public void setRepeat(boolean repeat) {
        putFlag("Repeat", repeat);
    }

    public boolean isEqualizerPreset() {
        return getFlag("EqualizerPreset", false);
    }

    public void setEqualizerPreset(boolean enabled) {
        putFlag("EqualizerPreset", enabled);
    }

    public boolean isPauseOnCall() {
        return getFlag("PauseOnCall", true);
    }

    public void setPauseOnCall(boolean enabled) {
        putFlag("PauseOnCall", enabled);
    }

    public boolean isReset() {
        return getFlag("Reset", false);
    }

    public void setReset(boolean reset) {
        putFlag("Reset", reset);
    }

    public boolean isHistoryEnabled() {
        return getFlag("HistoryEnabled", true);
    }

    public void setHistoryEnabled(boolean enabled) {
        putFlag("HistoryEnabled", enabled);
    }

    public boolean isTipEnabled() {
        return getFlag("TipEnabled", true);
    }

    public void setTipEnabled(boolean enabled) {
        putFlag("TipEnabled", enabled);
    }

    public boolean isSecondTipEnabled() {
        return getFlag("SecondTipEnabled", true);
    }

    public void setSecondTipEnabled(boolean enabled) {
        putFlag("SecondTipEnabled", enabled);
    }

    public boolean isIgnoreFocus() {
        return getFlag("IgnoreFocus", false);
    }

    public void setIgnoreFocus(boolean ignore) {
        putFlag("IgnoreFocus", ignore);
    }

    public boolean isLyricsEnabled() {
        return getFlag("LyricsEnabled", false);
    }

    public void setLyricsEnabled(boolean enabled) {
        putFlag("LyricsEnabled", enabled);
    }

    public int getLyricsSource() {
        return getNumber("LyricsSource", 0);
    }

    public void setLyricsSource(int source) {
        putNumber("LyricsSource", source);
    }

    public int getTheme() {
        return getNumber("Theme", 0);
    }

    public void setTheme(int theme) {
        putNumber("Theme", theme);
    }

    public int getSortBy() {
        return getNumber("SortBy", 0);
    }

    public void setSortBy(int sortBy) {
        putNumber("SortBy", sortBy);
    }

    public int getSortOrder() {
        return getNumber("SortOrder", 0);
    }

    public void setSortOrder(int order) {
        putNumber("SortOrder", order);
    }

    /** Zero-based: 0 is the first step of the choice list. */
    public int getVolumeStep() {
        return getNumber("VolumeStep", 0);
    }

    public void setVolumeStep(int step) {
        putNumber("VolumeStep", step);
    }

    public int getFlipMode() {
        return getNumber("FlipMode", 0);
    }

    public void setFlipMode(int mode) {
        putNumber("FlipMode", mode);
    }

    public int getShowFilePath() {
        // An int setting stored apart from the boolean ShowRawPaths key read by showsRawPaths.
        return getNumber("ShowFilePath", 0);
    }

    public boolean showsRawPaths() {
        return getFlag("ShowRawPaths", false);
    }

    public int getDisplayMode() {
        // The stored key is PlaylistDisplayMode, not the method's name.
        return getNumber("PlaylistDisplayMode", 0);
    }

    public boolean shouldSkipScan() {
        // The stored key is SkipPlaylistScan, not the method's name.
        return getFlag("SkipPlaylistScan", false);
    }

    public boolean isLowMemoryMode() {
        return getFlag("LowMemoryMode", false);
    }
}
