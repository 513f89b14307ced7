/*
 * Builds the content of the app's settings dialog. Each PreferenceItem field is an anonymous
 * adapter: its getValue and setValue read and write one setting, and its createPreference builds
 * the matching switch, choice, number picker or action row from Resources. Most settings live in
 * the AppSettings store taken from AppManager, while a few go to the player service, the
 * ImageCache singleton or the ad manager. createContent keeps the host and Resources, then lays
 * the rows out under header rows in a fixed order, leaving some out based on SDK level,
 * restriction, ad state and debug builds. release drops the host, the Resources and the ad
 * listener, so a DirectoryPicker, and getValue calls that read resources, belong between the two
 * calls.
 */
package app.settings;

import app.res.ArrayIds;
import app.res.ColorRes;
import app.res.DrawableIds;
import app.res.IconRes;
import app.res.StringIds;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import androidx.core.content.res.ResourcesCompat;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.MediaHelper;

import ads.AdManager2;
import ads.NativeAdPool;

import app.imagecache.ImageCache;

import app.colorpicker.ChoicePreference;
import app.colorpicker.ClickAction;
import app.colorpicker.DialogContent;
import app.colorpicker.DialogStyler;
import app.colorpicker.DrawableChoicePreference;
import app.colorpicker.EmptyPreference;
import app.colorpicker.InfoDialogItem;
import app.colorpicker.NumberPickerDialogPreference;
import app.colorpicker.Preference;
import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceItem;
import app.colorpicker.PreferenceProvider;
import app.colorpicker.SwitchItem;
import app.colorpicker.TextActionItem;
import app.colorpicker.ValueActionItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Implements PreferenceProvider with one set of per-dialog fields (host, resources,
 * pendingDialog), filled by createContent and cleared by release; a second createContent call
 * before release overwrites that state.
 */
public class SpectrolizerPreferences implements PreferenceProvider {

    /**
     * Settings store fetched once at construction. Most adapters below read and write through it,
     * but the latency row uses the player service, the three cache rows use ImageCache, and the ad
     * row asks the ad manager.
     */
    private final com.seltenex.spectrolizer.AppSettings store;

    /**
     * Set by createContent and cleared by release. DirectoryPicker takes its Context from here
     * when it is constructed, so a picker can only be built while a dialog is open.
     */
    private PreferenceHost host;
    /**
     * The ad personalization row, remembered so adListener can refresh its text when the ad
     * manager reports a change. It stays null until that row is built and is replaced each time
     * the row is built again.
     */
    private ValueActionItem pendingDialog;

    /**
     * Resources from the host's Context, kept for getValue calls that build text (the folder
     * filter summary and the ad notice) and for the picker's dialog title. It is null before
     * createContent and after release.
     */
    private Resources resources;

    /**
     * The adapter fields are created by their initializers, which run before this body, but no
     * Preference rows exist until createContent calls each createPreference.
     */
    public SpectrolizerPreferences() {
        store = AppManager.INSTANCE.getPreferences();
    }

    /**
     * Binds the store's primary color value to a DrawableChoicePreference that shows thirteen
     * swatches built from the primary_color_0 to primary_color_12 resources.
     */
    private final PreferenceItem accentColors = new PreferenceItem<Integer>() {
        // Loads the color_swatch shape and calls mutate() before tinting. Drawables loaded from
        // one resource share their state, so without mutate each setColor would also recolor the
        // earlier swatches, and all thirteen would end up showing the last color.
        private GradientDrawable createSwatch(Resources res, int colorRes) {
            GradientDrawable dr = (GradientDrawable) ResourcesCompat.getDrawable(res, DrawableIds.color_swatch, null).mutate();
            dr.setColor(res.getColor(colorRes));
            return dr;
        }

        @Override
        public Integer getValue() {
            return store.getPrimaryColor();
        }

        @Override
        public void setValue(Integer newValue) {
            store.setPrimaryColor(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            DrawableChoicePreference pref = new DrawableChoicePreference(
                    res.getString(StringIds.primary_color)
            );
            // Thirteen swatches, primary_color_0 through primary_color_12. Their position in this
            // array is the order the choices appear in the row.
            pref.setDrawables(new Drawable[]{
                    createSwatch(res, ColorRes.primary_color_0),
                    createSwatch(res, ColorRes.primary_color_1),
                    createSwatch(res, ColorRes.primary_color_2),
                    createSwatch(res, ColorRes.primary_color_3),
                    createSwatch(res, ColorRes.primary_color_4),
                    createSwatch(res, ColorRes.primary_color_5),
                    createSwatch(res, ColorRes.primary_color_6),
                    createSwatch(res, ColorRes.primary_color_7),
                    createSwatch(res, ColorRes.primary_color_8),
                    createSwatch(res, ColorRes.primary_color_9),
                    createSwatch(res, ColorRes.primary_color_10),
                    createSwatch(res, ColorRes.primary_color_11),
                    createSwatch(res, ColorRes.primary_color_12)
            });
            // Gives the preference this adapter, whose getValue and setValue wrap
            // store.getPrimaryColor and store.setPrimaryColor.
            pref.setSelector(this);
            return pref;
        }
    };


    /**
     * Same layout as the primary color row, but bound to the store's accent color and to the
     * accent_color_0 to accent_color_12 resources. It carries its own createSwatch because a
     * private method of one anonymous class is not visible from another.
     */
    private final PreferenceItem paletteColors = new PreferenceItem<Integer>() {

        @Override
        public Integer getValue() {
            return store.getAccentColor();
        }

        @Override
        public void setValue(Integer newValue) {
            store.setAccentColor(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            DrawableChoicePreference pref = new DrawableChoicePreference(
                    res.getString(StringIds.accent_color)
            );
            // Thirteen accent swatches in resource order, built by this class's own createSwatch
            // further down.
            pref.setDrawables(new Drawable[]{
                    createSwatch(res, ColorRes.accent_color_0),
                    createSwatch(res, ColorRes.accent_color_1),
                    createSwatch(res, ColorRes.accent_color_2),
                    createSwatch(res, ColorRes.accent_color_3),
                    createSwatch(res, ColorRes.accent_color_4),
                    createSwatch(res, ColorRes.accent_color_5),
                    createSwatch(res, ColorRes.accent_color_6),
                    createSwatch(res, ColorRes.accent_color_7),
                    createSwatch(res, ColorRes.accent_color_8),
                    createSwatch(res, ColorRes.accent_color_9),
                    createSwatch(res, ColorRes.accent_color_10),
                    createSwatch(res, ColorRes.accent_color_11),
                    createSwatch(res, ColorRes.accent_color_12)
            });
            pref.setSelector(this);
            return pref;
        }

        // Same mutate-then-tint helper as in the primary color row, needed for the same
        // shared-state reason.
        private GradientDrawable createSwatch(Resources res, int colorRes) {
            GradientDrawable dr = (GradientDrawable) ResourcesCompat.getDrawable(res, DrawableIds.color_swatch, null).mutate();
            dr.setColor(res.getColor(colorRes));
            return dr;
        }
    };

    /**
     * Maps the stored language code to a choice position, with position 0 reserved for the system
     * default, so position n stands for languages[n-1].
     */
    private final PreferenceItem localeItem = new PreferenceItem<Integer>() {
        // Language codes from the LANGUAGES array, filled by createPreference. getValue and
        // setValue index into this list, so both need createPreference to have run first on this
        // instance.
        private ArrayList languages;

        @Override
        public Integer getValue() {
            String lang = store.getLanguage();
            // A null code returns 0 without touching the list. Otherwise indexOf gives -1 for a
            // code no longer in the array, which also lands on 0; a code found at index 2 gives
            // position 3.
            if (lang == null) return 0;
            // index 0 stands for the system default
            return languages.indexOf(lang) + 1;
        }

        @Override
        public void setValue(Integer newValue) {
            // Inverse of getValue: position 0 stores null and position 3 stores languages.get(2).
            // The list must hold the codes in the same order getValue saw, or a position would
            // point at another language.
            String lang = newValue > 0 ? (String) languages.get(newValue - 1) : null;
            store.setLanguage(lang);
        }

        @Override
        public Preference createPreference(Resources res) {
            // getValue returns values from 0 to languages.size(), so LANGUAGES_TITLES needs one
            // more entry than LANGUAGES for every position to have a title.
            String[] tmp = res.getStringArray(ArrayIds.LANGUAGES);

            // Rebuilt as a fresh ArrayList each time the row is created, so each new dialog uses
            // the current resource array.
            languages = new ArrayList(Arrays.asList(tmp));
            ChoicePreference pref = new ChoicePreference(
                    res.getString(StringIds.language)
            );
            pref.setEntries(
                    res.getTextArray(ArrayIds.LANGUAGES_TITLES)
            );
            pref.setStore(this);
            return pref;
        }
    };

    /**
     * Choice row for the store's leave-nav-bar-region integer, labeled from the
     * LEAVE_NAV_BAR_REGION array.
     */
    private final PreferenceItem sleepItem = new PreferenceItem<Integer>() {

        @Override
        public Integer getValue() {
            return store.getLeaveNavBarRegion();
        }

        @Override
        public void setValue(Integer newValue) {
            store.setLeaveNavBarRegion(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference pref = new ChoicePreference(
                    res.getString(StringIds.leave_nav_bar_region)
            );
            pref.setEntries(
                    res.getTextArray(ArrayIds.LEAVE_NAV_BAR_REGION)
            );
            pref.setStore(this);
            return pref;
        }
    };

    /**
     * Choice row for the store's leave-cutouts-region integer. It reuses the LEAVE_NAV_BAR_REGION
     * labels, so its stored values are positions in that same array.
     */
    private final PreferenceItem bufferItem = new PreferenceItem<Integer>() {

        @Override
        public Integer getValue() {
            return store.getLeaveCutoutsRegion();
        }

        @Override
        public void setValue(Integer newValue) {
            store.setLeaveCutoutsRegion(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference pref = new ChoicePreference(
                    res.getString(StringIds.leave_cutouts_region)
            );
            pref.setEntries(
                    res.getTextArray(ArrayIds.LEAVE_NAV_BAR_REGION)
            );
            pref.setStore(this);
            return pref;
        }
    };

    /**
     * Choice row for the store's full screen mode integer, labeled from the FSM array.
     */
    private final PreferenceItem fadeItem = new PreferenceItem<Integer>() {

        @Override
        public Integer getValue() {
            return store.getFullScreenMode();
        }

        @Override
        public void setValue(Integer newValue) {
            store.setFullScreenMode(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference pref = new ChoicePreference(
                    res.getString(StringIds.full_screen_mode)
            );
            pref.setEntries(
                    res.getTextArray(ArrayIds.FSM)
            );
            pref.setStore(this);
            return pref;
        }
    };
    /**
     * Choice row for the store's full screen brightness overrides integer, labeled from the
     * FS_BRIGHTNESS array.
     */
    private final PreferenceItem modeItem = new PreferenceItem<Integer>() {

        @Override
        public Integer getValue() {
            return store.getFullScreenBrightnessOverrides();
        }

        @Override
        public void setValue(Integer newValue) {
            store.setFullScreenBrightnessOverrides(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference pref = new ChoicePreference(
                    res.getString(StringIds.full_screen_brightness)
            );
            pref.setEntries(
                    res.getTextArray(ArrayIds.FS_BRIGHTNESS)
            );
            pref.setStore(this);
            return pref;
        }
    };

    /**
     * Switch bound to the lock-fullscreen-orientation flag. SwitchItem gets its adapter through
     * setSource, where the choice and number rows use setStore.
     */
    private final PreferenceItem skipSilenceItem = new PreferenceItem<Boolean>() {
        @Override
        public Boolean getValue() {
            return store.isLockFullscreenOrientation();
        }

        @Override
        public void setValue(Boolean newValue) {
            store.setLockFullscreenOrientation(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem pref = new SwitchItem(res.getString(StringIds.lock_fullscreen_orientation));
            pref.setSource(this);
            return pref;
        }
    };

    /**
     * Switch bound to the never-show-track-info-in-full-screen flag, written straight back to the
     * store.
     */
    private final PreferenceItem highQualityItem = new PreferenceItem<Boolean>() {
        @Override
        public Boolean getValue() {
            return store.isNeverShowTrackInfoInFullScreen();
        }

        @Override
        public void setValue(Boolean newValue) {
            store.setNeverShowTrackInfoInFullScreen(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem pref = new SwitchItem(
                    res.getString(StringIds.never_show_track_info_in_full_screen)
            );
            pref.setSource(this);
            return pref;
        }
    };


    /**
     * Switch bound to the never-show-track-info-after-full-screen flag.
     */
    private final PreferenceItem autoStartItem = new PreferenceItem<Boolean>() {
        @Override
        public Boolean getValue() {
            return store.isNeverShowTrackInfoAfterFullScreen();
        }

        @Override
        public void setValue(Boolean newValue) {
            store.setNeverShowTrackInfoAfterFullScreen(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem pref = new SwitchItem(res.getString(StringIds.never_show_track_info_after_full_screen));
            pref.setSource(this);
            return pref;
        }
    };

    /**
     * Switch bound to the store's always-keep-screen-on flag.
     */
    private final PreferenceItem darkModeItem = new PreferenceItem<Boolean>() {
        @Override
        public Boolean getValue() {
            return store.isAlwaysKeepScreenOn();
        }

        @Override
        public void setValue(Boolean newValue) {
            store.setAlwaysKeepScreenOn(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem pref = new SwitchItem(res.getString(StringIds.always_keep_screen_on));
            pref.setSource(this);
            return pref;
        }
    };

    /**
     * Switch bound to the store's auto play flag.
     */
    private final PreferenceItem vibrateItem = new PreferenceItem<Boolean>() {
        @Override
        public Boolean getValue() {
            return store.isAutoPlay();
        }

        @Override
        public void setValue(Boolean newValue) {
            store.setAutoPlay(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem pref = new SwitchItem(res.getString(StringIds.auto_play));
            pref.setSource(this);
            return pref;
        }
    };

    /**
     * Switch bound to the store's removing-items-by-swiping flag.
     */
    private final PreferenceItem notificationItem = new PreferenceItem<Boolean>() {
        @Override
        public Boolean getValue() {
            return store.isRemovingItemsBySwiping();
        }

        @Override
        public void setValue(Boolean newValue) {
            store.setRemovingItemsBySwiping(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem pref = new SwitchItem(
                    res.getString(StringIds.remove_items_by_swiping)
            );
            pref.setSource(this);
            return pref;
        }
    };

    /**
     * Switch bound to the store's reshuffle-on-toggle flag.
     */
    private final PreferenceItem lockScreenItem = new PreferenceItem<Boolean>() {
        @Override
        public Boolean getValue() {
            return store.isReshuffleOnToggle();
        }

        @Override
        public void setValue(Boolean newValue) {
            store.setReshuffleOnToggle(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem pref = new SwitchItem(
                    res.getString(StringIds.reshuffle_on_toggle)
            );
            pref.setSource(this);
            return pref;
        }
    };

    /**
     * Switch bound to the store's flag for showing the original queue position in shuffle mode.
     */
    private final PreferenceItem backgroundPlayItem = new PreferenceItem<Boolean>() {
        @Override
        public Boolean getValue() {
            return store.isShowOriginalQueueTackPositionInShuffleMode();
        }

        @Override
        public void setValue(Boolean newValue) {
            store.setShowOriginalQueueTackPositionInShuffleMode(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem pref = new SwitchItem(
                    res.getString(StringIds.show_original_queue_position)
            );
            pref.setSource(this);
            return pref;
        }
    };

    /**
     * Switch bound to the store's external audio FX control panel flag.
     */
    private final PreferenceItem equalizerItem = new PreferenceItem<Boolean>() {
        @Override
        public Boolean getValue() {
            return store.isExternalAudioFXControlPanel();
        }

        @Override
        public void setValue(Boolean newValue) {
            store.setExternalAudioFXControlPanel(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem pref = new SwitchItem(
                    res.getString(StringIds.external_audio_fx_panel)
            );
            pref.setSource(this);
            return pref;
        }
    };

    /**
     * Switch bound to the store's show-stream-info flag.
     */
    private final PreferenceItem gaplessItem = new PreferenceItem<Boolean>() {
        @Override
        public Boolean getValue() {
            return store.isShowStreamInfo();
        }

        @Override
        public void setValue(Boolean newValue) {
            store.setShowStreamInfo(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem pref = new SwitchItem(
                    res.getString(StringIds.show_stream_info)
            );
            pref.setSource(this);
            return pref;
        }
    };

    /**
     * Switch bound to the store's show-FPS flag.
     */
    private final PreferenceItem visualizerItem = new PreferenceItem<Boolean>() {
        @Override
        public Boolean getValue() {
            return store.isShowFPS();
        }

        @Override
        public void setValue(Boolean newValue) {
            store.setShowFPS(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem pref = new SwitchItem(
                    res.getString(StringIds.show_fps)
            );
            pref.setSource(this);
            return pref;
        }
    };

    /**
     * Read-only summary of the folder filter. Its setter does nothing because the folder string is
     * written only by DirectoryPicker when OK is pressed.
     */
    private final PreferenceItem aboutItem = new PreferenceItem<String>() {
        @Override
        public String getValue() {
            String folders = store.getAllTracksFilterFolders();
            // An empty folder string shows the all_tracks_filter_none text. This line and the ones
            // below read the resources field, which createContent sets.
            if (folders.isEmpty()) return resources.getString(StringIds.all_tracks_filter_none);
            String mode = resources.getString(store.isAllTracksFilterInclusive() ?
                    StringIds.all_tracks_filter_include : StringIds.all_tracks_filter_exclude
            );
            // Folders are stored colon-separated. In inclusive mode the stored "Music:Podcasts"
            // comes back as the include text followed by ": Music, Podcasts".
            return mode + ": " + folders.replace(":", ", ");
        }

        @Override
        public void setValue(String newValue) {
        }

        @Override
        public Preference createPreference(Resources res) {
            ValueActionItem pref = new ValueActionItem(
                    res.getString(StringIds.all_tracks_filter_folders)
            );
            pref.setValueSource(this);
            pref.setClickListener(new ClickAction() {
                @Override
                public void onClick(Preference preference) {
                    // A new picker for each click, so each click rescans storage and reloads the
                    // saved selection. Checks toggled before a Cancel are lost along with that
                    // picker.
                    DirectoryPicker picker = new DirectoryPicker();
                    picker.show(preference);
                }
            });
            return pref;
        }
    };

    /**
     * Switch whose on state means exclusive filtering. It reports and writes the opposite of the
     * store's inclusive flag, so switching it on stores inclusive = false.
     */
    private final PreferenceItem hideIconItem = new PreferenceItem<Boolean>() {
        @Override
        public Boolean getValue() {
            return !store.isAllTracksFilterInclusive();
        }

        @Override
        public void setValue(Boolean newValue) {
            store.setAllTracksFilterInclusive(!newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem pref = new SwitchItem(
                    res.getString(StringIds.all_tracks_filter_exclusive)
            );
            pref.setSource(this);
            return pref;
        }
    };

    /**
     * Number picker for the store's minimum track duration, limited to whole values 0 through 60.
     */
    private final PreferenceItem smoothingItem = new PreferenceItem<Integer>() {
        @Override
        public Integer getValue() {
            return store.getMinTrackDuration();
        }

        @Override
        public void setValue(Integer newValue) {
            store.setMinTrackDuration(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            NumberPickerDialogPreference pref;
            pref = new NumberPickerDialogPreference(
                    res.getString(StringIds.min_track_duration)
            );
            pref.setRange(0, 60);
            pref.setStore(this);
            // The summary pattern has one positional slot, %1$s, followed by the seconds unit.
            pref.setSummary(
                    "%1$s sec."
            );
            return pref;
        }
    };

    /**
     * Number picker for the store's max stacked queues, limited to 1 through 9 and shown without a
     * summary pattern.
     */
    private final PreferenceItem gainItem = new PreferenceItem<Integer>() {
        @Override
        public Integer getValue() {
            return store.getMaxStackedQueues();
        }

        @Override
        public void setValue(Integer newValue) {
            store.setMaxStackedQueues(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            NumberPickerDialogPreference pref;
            pref = new NumberPickerDialogPreference(
                    res.getString(StringIds.max_stacked_queues)
            );
            pref.setRange(1, 9);
            pref.setStore(this);
            return pref;
        }
    };

    /**
     * Number picker for the store's full screen delay, 2 through 10, with a seconds summary.
     */
    private final PreferenceItem crossfadeItem = new PreferenceItem<Integer>() {
        @Override
        public Integer getValue() {
            return store.getFullScreenDelay();
        }

        @Override
        public void setValue(Integer newValue) {
            store.setFullScreenDelay(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            NumberPickerDialogPreference pref;
            pref = new NumberPickerDialogPreference(
                    res.getString(StringIds.full_screen_delay)
            );
            pref.setRange(2, 10);
            pref.setStore(this);
            pref.setSummary(
                    "%1$s sec."
            );
            return pref;
        }
    };

    /**
     * Number picker for the store's OSD elements delay, 2 through 10, with the same seconds
     * summary as the full screen delay.
     */
    private final PreferenceItem fadeOutItem = new PreferenceItem<Integer>() {
        @Override
        public Integer getValue() {
            return store.getOSDElementsDelay();
        }

        @Override
        public void setValue(Integer newValue) {
            store.setOSDElementsDelay(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            NumberPickerDialogPreference pref;
            pref = new NumberPickerDialogPreference(
                    res.getString(StringIds.osd_elements_delay)
            );
            pref.setRange(2, 10);
            pref.setStore(this);
            pref.setSummary(
                    "%1$s sec."
            );
            return pref;
        }
    };

    /**
     * Reads and writes through AppManager's player service rather than the settings store.
     */
    private final PreferenceItem latencyItem = new PreferenceItem<Integer>() {
        @Override
        public Integer getValue() {
            // The service keeps the latency in steps of 10 ms, which is the picker position: 4
            // shows as 40 ms.
            return AppManager.INSTANCE.getPlayerService().getOutputLatency();
        }

        @Override
        public void setValue(Integer newValue) {
            AppManager.INSTANCE.getPlayerService().setOutputLatency(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            NumberPickerDialogPreference pref;
            pref = new NumberPickerDialogPreference(
                    res.getString(StringIds.latency)
            );
            // picker steps of 10 ms
            String[] values = new String[11];
            // Eleven labels for positions 0 to 10 inclusive, each labeled i*10: position 0 shows
            // "0", position 4 shows "40" and position 10 shows "100". The array size of 11 matches
            // the eleven positions of setRange(0, 10).
            for (int i = 0; i <= 10; i++)
                values[i] = String.format("%1$d", i * 10);

            pref.setRange(0, 10);
            pref.setDisplayedValues(values);
            pref.setStore(this);
            pref.setSummary(
                    "%1$s ms."
            );
            return pref;
        }
    };

    /**
     * Scales by 10 between the store's buffer size and the picker position. A stored 40 reads as
     * position 4 and shows "40"; a stored 35 reads as 3 by integer division and is saved back as
     * 30 if that position is confirmed.
     */
    private final PreferenceItem bufferSizeItem = new PreferenceItem<Integer>() {
        @Override
        public Integer getValue() {
            return store.getBufferSize() / 10;
        }

        @Override
        public void setValue(Integer newValue) {
            store.setBufferSize(newValue * 10);
        }

        @Override
        public Preference createPreference(Resources res) {
            NumberPickerDialogPreference pref;
            pref = new NumberPickerDialogPreference(
                    res.getString(StringIds.buffer_size)
            );
            String[] values = new String[7];
            // Seven labels, 0 to 60 in steps of 10, one for each position in the 0 to 6 range set
            // just below.
            for (int i = 0; i <= 6; i++)
                values[i] = String.format("%1$d", i * 10);

            pref.setRange(0, 6);
            pref.setDisplayedValues(values);
            pref.setStore(this);
            pref.setSummary(
                    "%1$s sec."
            );
            return pref;
        }
    };

    /**
     * Switch bound to the store's equalizer preset flag.
     */
    private final PreferenceItem equalizerPresetItem = new PreferenceItem<Boolean>() {
        @Override
        public Boolean getValue() {
            return store.isEqualizerPreset();
        }

        @Override
        public void setValue(Boolean newValue) {
            store.setEqualizerPreset(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem pref = new SwitchItem(
                    res.getString(StringIds.equalizer_preset)
            );
            pref.setSource(this);
            return pref;
        }
    };

    /**
     * Switch bound to the store's pause-on-call flag.
     */
    private final PreferenceItem pauseOnCallItem = new PreferenceItem<Boolean>() {

        @Override
        public Boolean getValue() {
            return store.isPauseOnCall();
        }

        @Override
        public void setValue(Boolean newValue) {
            store.setPauseOnCall(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem pref = new SwitchItem(
                    res.getString(StringIds.pause_on_call)
            );
            pref.setSource(this);
            return pref;
        }
    };

    /**
     * Switch for the store's reset flag. Every setValue, whether on or off, also calls applyReset
     * right after the flag is stored.
     */
    private final PreferenceItem resetItem = new PreferenceItem<Boolean>() {
        @Override
        public Boolean getValue() {
            return store.isReset();
        }

        @Override
        public void setValue(Boolean newValue) {
            store.setReset(newValue);
            AppManager.INSTANCE.applyReset();
        }

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem pref = new SwitchItem(
                    res.getString(StringIds.reset)
            );
            // The only switch here with a summary taken straight from a string resource,
            // reset_summary, with no bullet prefix.
            pref.setSummary(res.getString(StringIds.reset_summary));
            pref.setSource(this);
            return pref;
        }
    };

    /**
     * Switch bound to the store's history flag.
     */
    private final PreferenceItem historyItem = new PreferenceItem<Boolean>() {
        @Override
        public Boolean getValue() {
            return store.isHistoryEnabled();
        }

        @Override
        public void setValue(Boolean newValue) {
            store.setHistoryEnabled(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem pref = new SwitchItem(
                    res.getString(StringIds.history)
            );
            pref.setSource(this);
            return pref;
        }
    };

    /**
     * Switch for the store's tip flag. Its summary is the tip_summary text after a bullet
     * character (U+2022).
     */
    private final PreferenceItem tipItem = new PreferenceItem<Boolean>() {
        @Override
        public Boolean getValue() {
            return store.isTipEnabled();
        }

        @Override
        public void setValue(Boolean newValue) {
            store.setTipEnabled(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem pref = new SwitchItem(
                    res.getString(StringIds.tip)
            );
            pref.setSource(this);
            pref.setSummary(
                    "\u2022 " + res.getString(StringIds.tip_summary)
            );
            return pref;
        }
    };

    /**
     * Switch for the store's second tip flag. It shows the same bulleted tip_summary text as the
     * first tip switch under its own second_tip title.
     */
    private final PreferenceItem tipTwoItem = new PreferenceItem<Boolean>() {
        @Override
        public Boolean getValue() {
            return store.isSecondTipEnabled();
        }

        @Override
        public void setValue(Boolean newValue) {
            store.setSecondTipEnabled(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem pref = new SwitchItem(
                    res.getString(StringIds.second_tip)
            );
            pref.setSource(this);
            pref.setSummary(
                    "\u2022 " + res.getString(StringIds.tip_summary)
            );
            return pref;
        }
    };


    /**
     * Choice row for the store's theme integer, labeled from the THEMES array.
     */
    private final PreferenceItem themeItem = new PreferenceItem<Integer>() {

        @Override
        public Integer getValue() {
            return store.getTheme();
        }

        @Override
        public void setValue(Integer newValue) {
            store.setTheme(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference pref = new ChoicePreference(
                    res.getString(StringIds.theme)
            );
            pref.setEntries(
                    res.getTextArray(ArrayIds.THEMES)
            );
            pref.setStore(this);
            return pref;
        }
    };

    /**
     * Switch bound to the store's shuffle flag.
     */
    private final PreferenceItem shuffleItem = new PreferenceItem<Boolean>() {

        @Override
        public Boolean getValue() {
            return store.isShuffle();
        }

        @Override
        public void setValue(Boolean newValue) {
            store.setShuffle(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem pref = new SwitchItem(
                    res.getString(StringIds.shuffle)
            );
            pref.setSource(this);
            return pref;
        }
    };


    /**
     * Switch for the store's repeat flag, with a bulleted repeat_summary line.
     */
    private final PreferenceItem repeatItem = new PreferenceItem<Boolean>() {

        @Override
        public Boolean getValue() {
            return store.isRepeat();
        }

        @Override
        public void setValue(Boolean newValue) {
            store.setRepeat(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem pref = new SwitchItem(
                    res.getString(StringIds.repeat)
            );
            pref.setSource(this);
            pref.setSummary(
                    "\u2022 " + res.getString(StringIds.repeat_summary)
            );
            return pref;
        }
    };


    /**
     * Choice row for the store's sort-by integer, labeled from the music_sort_by array.
     */
    private final PreferenceItem sortItem = new PreferenceItem<Integer>() {
        @Override
        public Integer getValue() {
            return store.getSortBy();
        }

        @Override
        public void setValue(Integer newValue) {
            store.setSortBy(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference pref = new ChoicePreference(
                    res.getString(StringIds.sort_by)
            );
            pref.setEntries(res.getTextArray(ArrayIds.music_sort_by));
            pref.setStore(this);
            return pref;
        }
    };

    /**
     * Choice row for the store's sort order integer, labeled from the SORT_ORDER array.
     */
    private final PreferenceItem sortOrderItem = new PreferenceItem<Integer>() {

        @Override
        public Integer getValue() {
            return store.getSortOrder();
        }

        @Override
        public void setValue(Integer newValue) {
            store.setSortOrder(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            String title = res.getString(StringIds.sort_order);
            ChoicePreference pref = new ChoicePreference(title);
            pref.setEntries(res.getTextArray(ArrayIds.SORT_ORDER));
            pref.setStore(this);
            return pref;
        }
    };

    /**
     * Text row whose value is the personalized or non-personalized notice, picked from the ad
     * manager's isPersonalized on every read. Its setter does nothing.
     */
    private final PreferenceItem adsDisclaimerItem = new PreferenceItem<String>() {
        @Override
        public String getValue() {
            // Returns an empty string while resources is null, before createContent and after
            // release, instead of looking up a string.
            if (resources == null) return "";
            if (AppManager.INSTANCE.getAdsController().getAdManager().isPersonalized()) {
                return resources.getString(StringIds.ads_personalized);
            } else {
                return resources.getString(StringIds.ads_not_personalized);
            }
        }

        @Override
        public void setValue(String newValue) {
            //Nothing
        }

        @Override
        public Preference createPreference(Resources res) {
            ValueActionItem pref = new ValueActionItem(
                    res.getString(StringIds.ad_personalization)
            );
            // The pattern puts the value from getValue in slot one, then a carriage return and
            // line feed, then the fixed personalization explanation.
            pref.setSummary(
                    "%1$s \r\n" + res.getString(StringIds.ad_personalization_summary)
            );
            pref.setValueSource(this);
            pref.setClickListener(new ClickAction() {
                @Override
                public void onClick(Preference preference) {
                    AdManager2 ads = AppManager.INSTANCE.getAdsController().getAdManager();
                    // Opens the consent flow marked as user-initiated, then refreshes the row
                    // right away. Changes the ad manager reports later reach the row through
                    // adListener.
                    ads.showConsent(AdManager2.AdSource.ByUser, true);
                    preference.notifyChanged(false);
                }
            });
            // Remembered so adListener can refresh this row. Each build of the row replaces the
            // previous reference.
            pendingDialog = pref;
            return pref;
        }
    };

    /**
     * Refreshes the ad row when the ad manager calls onChanged. createContent registers it only
     * when the ad row is added, and release unregisters it. The null check covers a call that
     * comes before any ad row exists.
     */
    private final AdManager2.AdListener2 adListener = new AdManager2.AdListener2() {
        @Override
        public void onChanged() {
            if (pendingDialog != null)
                pendingDialog.notifyChanged(false);
        }
    };

    /**
     * Shifts by one between the stored volume step and the choice position. A stored 0 shows as
     * position 1, choosing position 1 stores 0, and position 0 would store -1.
     */
    private final PreferenceItem volumeStepItem = new PreferenceItem<Integer>() {
        @Override
        public Integer getValue() {
            return store.getVolumeStep() + 1;
        }

        @Override
        public void setValue(Integer newValue) {
            store.setVolumeStep(newValue - 1);
        }

        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference pref = new ChoicePreference(
                    res.getString(StringIds.volume_step)
            );
            pref.setEntries(
                    res.getTextArray(ArrayIds.VOLUME_STEP)
            );
            pref.setStore(this);
            return pref;
        }
    };

    /**
     * Choice row for the store's speed integer, labeled from the SPEED array.
     */
    private final PreferenceItem speedItem = new PreferenceItem<Integer>() {

        @Override
        public Integer getValue() {
            return store.getSpeed();
        }

        @Override
        public void setValue(Integer newValue) {
            store.setSpeed(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference pref = new ChoicePreference(
                    res.getString(StringIds.speed)
            );
            pref.setEntries(
                    res.getTextArray(ArrayIds.SPEED)
            );
            pref.setStore(this);
            return pref;
        }
    };

    /**
     * Choice row for the store's pitch integer, labeled from the Pitch array.
     */
    private final PreferenceItem pitchItem = new PreferenceItem<Integer>() {

        @Override
        public Integer getValue() {
            return store.getPitch();
        }

        @Override
        public void setValue(Integer newValue) {
            store.setPitch(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference pref = new ChoicePreference(
                    res.getString(StringIds.pitch)
            );
            pref.setEntries(
                    res.getTextArray(ArrayIds.Pitch)
            );
            pref.setStore(this);
            return pref;
        }
    };

    /**
     * Switch bound to the store's ignore-focus flag.
     */
    private final PreferenceItem ignoreFocusItem = new PreferenceItem<Boolean>() {

        @Override
        public Boolean getValue() {
            return store.isIgnoreFocus();
        }

        @Override
        public void setValue(Boolean newValue) {
            store.setIgnoreFocus(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem pref = new SwitchItem(
                    res.getString(StringIds.ignore_focus)
            );
            pref.setSource(this);
            return pref;
        }
    };

    /**
     * Switch bound to the store's lyrics flag. createContent leaves it out in restricted mode.
     */
    private final PreferenceItem lyricsItem = new PreferenceItem<Boolean>() {

        @Override
        public Boolean getValue() {
            return store.isLyricsEnabled();
        }

        @Override
        public void setValue(Boolean newValue) {
            store.setLyricsEnabled(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            SwitchItem pref = new SwitchItem(
                    res.getString(StringIds.lyrics)
            );
            pref.setSource(this);
            return pref;
        }
    };

    /**
     * Choice row for the store's lyrics source integer, labeled from the SEARCH_RESULT_MODES
     * array.
     */
    private final PreferenceItem lyricsSourceItem = new PreferenceItem<Integer>() {

        @Override
        public Integer getValue() {
            return store.getLyricsSource();
        }

        @Override
        public void setValue(Integer newValue) {
            store.setLyricsSource(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference pref = new ChoicePreference(
                    res.getString(StringIds.lyrics_source)
            );
            pref.setEntries(
                    res.getTextArray(ArrayIds.SEARCH_RESULT_MODES)
            );
            pref.setStore(this);
            return pref;
        }
    };

    /**
     * Choice row for the ImageCache cleanup mode, labeled from the AUDIO_SESSION array. It writes
     * to the cache singleton directly rather than to the settings store.
     */
    private final PreferenceItem audioSessionItem = new PreferenceItem<Integer>() {

        @Override
        public Integer getValue() {
            return ImageCache.getInstance().getCleanupMode();
        }

        @Override
        public void setValue(Integer newValue) {
            ImageCache.getInstance().setCleanupMode(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference pref = new ChoicePreference(
                    res.getString(StringIds.cache_cleanup_mode)
            );
            pref.setEntries(
                    res.getTextArray(ArrayIds.AUDIO_SESSION)
            );
            pref.setStore(this);
            return pref;
        }
    };

    /**
     * Choice row for the ImageCache storage limit. Its labels are generated here rather than read
     * from a resource array.
     */
    private final PreferenceItem bitrateItem = new PreferenceItem<Integer>() {

        @Override
        public Integer getValue() {
            return ImageCache.getInstance().getStorageLimit();
        }

        @Override
        public void setValue(Integer newValue) {
            ImageCache.getInstance().setStorageLimit(newValue);
        }

        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference pref = new ChoicePreference(
                    res.getString(StringIds.cache_storage_limit)
            );
            // Labels are (i+1)*10 for i from 0 to 9, so the first entry reads "10", the fifth "50"
            // and the tenth "100"; the summary then adds the Mb unit.
            CharSequence[] entries = new CharSequence[10];
            for (int i = 0; i < entries.length; i++)
                entries[i] = String.valueOf((i + 1) * 10);

            pref.setEntries(entries);
            pref.setStore(this);
            pref.setSummary(
                    "%1$s Mb."
            );
            return pref;
        }
    };

    /**
     * Shifts by two between the ImageCache expiration period and the choice position. A stored 0
     * shows as position 2, a stored -2 as position 0, and choosing position 5 stores 3.
     */
    private final PreferenceItem decoderItem = new PreferenceItem<Integer>() {

        @Override
        public Integer getValue() {
            return ImageCache.getInstance().getExpirationPeriod() + 2;
        }

        @Override
        public void setValue(Integer newValue) {
            ImageCache.getInstance().setExpirationPeriod(newValue - 2);
        }

        @Override
        public Preference createPreference(Resources res) {
            ChoicePreference pref = new ChoicePreference(
                    res.getString(StringIds.cache_expiration_period)
            );
            pref.setEntries(
                    res.getTextArray(ArrayIds.LYRICS_EXPIRATION)
            );
            pref.setStore(this);
            return pref;
        }
    };


    /**
     * Builds every row in display order, each section opened by an EmptyPreference header row. It
     * must store host and resources first, because the folder picker and the getValue methods that
     * build text read them.
     */
    @Override
    public DialogContent createContent(final PreferenceHost host) {
        // Saved before any row is built. The text-building getValue methods and DirectoryPicker
        // depend on these two fields for as long as the dialog lives.
        this.host = host;
        Context ctx = host.getContext();
        Resources res = ctx.getResources();
        resources = res;

        List<Preference> items = new ArrayList<>();
        items.add(new EmptyPreference(
                res.getString(StringIds.header_appearance)
        ));

        // Appearance section: language, then the primary and accent color rows.
        items.add(localeItem.createPreference(res));
        items.add(accentColors.createPreference(res));
        items.add(paletteColors.createPreference(res));

        items.add(new EmptyPreference(
                res.getString(StringIds.header_full_screen)
        ));
        items.add(sleepItem.createPreference(res));
        items.add(bufferItem.createPreference(res));
        items.add(fadeItem.createPreference(res));
        items.add(modeItem.createPreference(res));
        items.add(skipSilenceItem.createPreference(res));
        items.add(darkModeItem.createPreference(res));
        items.add(highQualityItem.createPreference(res));
        items.add(autoStartItem.createPreference(res));
        items.add(crossfadeItem.createPreference(res));
        items.add(fadeOutItem.createPreference(res));
        // The volume step row appears only when App reports a volume step count above zero.
        if (App.getInstance().getVolumeStepCount() > 0)
            items.add(volumeStepItem.createPreference(res));

        items.add(new EmptyPreference(
                res.getString(StringIds.header_player)
        ));
        items.add(vibrateItem.createPreference(res));
        items.add(equalizerItem.createPreference(res));
        items.add(ignoreFocusItem.createPreference(res));
        AppManager mgr = AppManager.INSTANCE;
        // The lyrics switch is left out in restricted mode, but the lyrics source row further down
        // is added either way.
        if (!mgr.isRestricted())
            items.add(lyricsItem.createPreference(res));
        items.add(notificationItem.createPreference(res));
        items.add(lockScreenItem.createPreference(res));
        items.add(backgroundPlayItem.createPreference(res));
        items.add(gaplessItem.createPreference(res));
        items.add(visualizerItem.createPreference(res));
        items.add(lyricsSourceItem.createPreference(res));
        items.add(speedItem.createPreference(res));
        items.add(pitchItem.createPreference(res));
        items.add(gainItem.createPreference(res));

        // The latency row always appears, and its value comes from the player service, not the
        // store.
        items.add(latencyItem.createPreference(res));

        items.add(new EmptyPreference(
                res.getString(StringIds.header_all_tracks)
        ));
        // The filter mode switch and the folder summary are built here and kept in locals so the
        // summary can be linked below the switch.
        Preference iconItem = hideIconItem.createPreference(res);
        items.add(iconItem);
        // This local shadows the aboutItem field, so the field is reached through this.aboutItem.
        Preference aboutItem = this.aboutItem.createPreference(res);
        items.add(aboutItem);
        // the folder list refreshes together with the filter mode switch
        iconItem.getChildren().add(aboutItem);
        items.add(smoothingItem.createPreference(res));
        items.add(new EmptyPreference(
                res.getString(StringIds.header_audio)
        ));
        // The repeat switch is added only on API 29 and up.
        if (Build.VERSION.SDK_INT >= 29)
            items.add(repeatItem.createPreference(res));
        items.add(shuffleItem.createPreference(res));
        items.add(themeItem.createPreference(res));
        items.add(bufferSizeItem.createPreference(res));
        items.add(new EmptyPreference(
                res.getString(StringIds.header_equalizer)
        ));
        items.add(equalizerPresetItem.createPreference(res));
        items.add(pauseOnCallItem.createPreference(res));

        items.add(new EmptyPreference(
                res.getString(StringIds.header_cache)
        ));
        items.add(audioSessionItem.createPreference(res));
        items.add(bitrateItem.createPreference(res));
        items.add(decoderItem.createPreference(res));
        // When the app is not ad-free, the ads header and both sort rows always appear, followed
        // by the consent row if interstitials are allowed, or else the ad settings row if native
        // ads are on. When ad-free, the section appears only if one of those two is on, and it has
        // no sort rows.
        AdManager2 ads = mgr.getAdsController().getAdManager();
        if (!mgr.getInterstitialManager().isAdFree()) {
            items.add(new EmptyPreference(
                    res.getString(StringIds.header_ads)
            ));

            items.add(sortItem.createPreference(res));
            items.add(sortOrderItem.createPreference(res));

            if (ads.isInterstitialAllowed()) {
                items.add(adsDisclaimerItem.createPreference(res));
                // The listener is registered only with the consent row, since adListener refreshes
                // pendingDialog, which only that row sets.
                ads.setListener(adListener);
            } else if (ads.isNativeAdsEnabled()) {
                // Plain action row that opens the ad manager's settings screen when tapped. It has
                // no stored value.
                TextActionItem pref = new TextActionItem(
                        res.getString(StringIds.ad_settings)
                );
                pref.setText2(res.getString(StringIds.ad_settings_summary));
                pref.setClickListener(new ClickAction() {
                    @Override
                    public void onClick(Preference preference) {
                        AppManager.INSTANCE.getAdsController().getAdManager().openAdSettings();
                    }
                });
                items.add(pref);
            }
        } else {
            // Ad-free branch: both flags are read once, and the section is skipped entirely when
            // both are false.
            boolean allowInterstitial = ads.isInterstitialAllowed();
            boolean enableNativeAds = ads.isNativeAdsEnabled();
            if (allowInterstitial || enableNativeAds) {
                items.add(new EmptyPreference(
                        res.getString(StringIds.header_ads)
                ));

                if (allowInterstitial) {
                    // Same consent row and listener pairing as in the not-ad-free branch.
                    items.add(adsDisclaimerItem.createPreference(res));
                    ads.setListener(adListener);
                } else {
                    TextActionItem pref = new TextActionItem(
                            res.getString(StringIds.ad_settings)
                    );
                    pref.setText2(res.getString(StringIds.ad_settings_summary));
                    pref.setClickListener(new ClickAction() {
                        @Override
                        public void onClick(Preference preference) {
                            AppManager.INSTANCE.getAdsController().getAdManager().openAdSettings();
                        }
                    });
                    items.add(pref);
                }
            }
        }

        items.add(new EmptyPreference(
                res.getString(StringIds.header_advanced)
        ));
        items.add(historyItem.createPreference(res));
        // The tip switch and the info dialog row are added only on API 30 and up.
        if (Build.VERSION.SDK_INT >= 30) {
            items.add(tipItem.createPreference(res));

            InfoDialogItem item = new InfoDialogItem(
                    res.getString(StringIds.info_item)
            );
            item.setTitle(res.getString(StringIds.info_item_title));
            // The info message comes from IconRes.info_content, with plain text turned off.
            item.setPlainText(false);
            item.setMessageRes(IconRes.info_content);
            items.add(item);
        }
        // The second tip switch is added only on API 24 through 32.
        if (Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT < 33)
            items.add(tipTwoItem.createPreference(res));
        // The reset switch shows in debug builds, and also whenever the reset flag is set, so it
        // stays reachable to switch off.
        if (App.isDebug() || store.isReset())
            items.add(resetItem.createPreference(res));
        // Debug-only action rows with fixed English labels. Each calls one manager action and
        // stores nothing.
        if (App.isDebug()) {
            TextActionItem switchMax = new TextActionItem(
                    "Switch to MAX only mode"
            );
            switchMax.setClickListener(new ClickAction() {
                @Override
                public void onClick(Preference preference) {
                    AppManager.INSTANCE.getAdsController().switchToMaxOnlyMode();
                }
            });
            items.add(switchMax);

            TextActionItem show = new TextActionItem(
                    "Reset Interstitial Show time"
            );
            show.setClickListener(new ClickAction() {
                @Override
                public void onClick(Preference preference) {
                    AppManager.INSTANCE.getInterstitialManager().resetInterstitialShowTime();
                }
            });
            items.add(show);

            TextActionItem load = new TextActionItem(
                    "Toggle Interstitial Load Internal"
            );
            load.setClickListener(new ClickAction() {
                @Override
                public void onClick(Preference preference) {
                    AppManager.INSTANCE.getInterstitialManager().toggleInterstitialLoadInternal();
                }
            });
            items.add(load);

            TextActionItem fail = new TextActionItem(
                    "Toggle Fail Simulation of Native Ads"
            );
            fail.setClickListener(new ClickAction() {
                @Override
                public void onClick(Preference preference) {
                    // Flips the static testMode flag on NativeAdPool, which affects every pool
                    // user until flipped back.
                    NativeAdPool.testMode = !NativeAdPool.testMode;
                }
            });
            items.add(fail);
        }

        // The dialog's title and the finished row list. Rows appear in exactly the order they were
        // added above.
        return new DialogContent(
                res.getString(StringIds.settings_title),
                items
        );
    }

    /**
     * Undoes createContent: clears host and resources and sets the ad listener to null, so
     * adListener is no longer called for this dialog.
     */
    @Override
    public void release(PreferenceHost host) {
        this.host = null;
        this.resources = null;
        AppManager.INSTANCE.getAdsController().getAdManager().setListener(null);
    }

    // Lets the user pick top-level folders of all storage roots as the track filter
    private class DirectoryPicker
            implements DialogInterface.OnClickListener,
            DialogInterface.OnMultiChoiceClickListener {

        /**
         * Set in the instance initializer below, which runs before the constructor body, so the
         * scan can use it. The outer host must be non-null when a picker is created.
         */
        private final Context context;

        {
            context = host.getContext();
        }

        /**
         * Sorted, unique names of the top-level folders across all storage roots. This order is
         * both the dialog's order and the order binarySearch relies on.
         */
        private final CharSequence[] folderNames;
        /**
         * One check flag per entry of folderNames. The dialog is given this array, and the
         * multi-choice callback keeps it current.
         */
        private final boolean[] checkedStates;
        /**
         * The folder summary row that show() was called from, refreshed after OK.
         */
        private Preference pendingItem;

        /**
         * Scans each storage root one level deep and keeps visible directories whose names do not
         * start with a dot. The TreeSet merges names found on several roots into one entry and
         * keeps them sorted.
         */
        public DirectoryPicker() {
            final String[] roots = MediaHelper.getStorageRoots(context);
            final TreeSet<String> names = new TreeSet<>();
            for (String root : roots) {
                File dir = new File(root);
                if (dir.exists() && dir.isDirectory()) {
                    File[] tmp = dir.listFiles();
                    // listFiles returns null when a directory cannot be listed; that root is
                    // skipped.
                    if (tmp == null) continue;
                    for (File f : tmp) {
                        if (f.isDirectory() && !f.isHidden()) {
                            String fName = f.getName();
                            if (!fName.startsWith(".")) {
                                names.add(fName);
                            }
                        }
                    }
                }
            }
            // Sorted array copy, so binarySearch below works. For example, the names Music and
            // Download become [Download, Music].
            folderNames = names.toArray(new CharSequence[0]);
            checkedStates = new boolean[folderNames.length];
            // Marks saved names that are still on the list. With the saved value "Music:Old", only
            // Music gets checked; Old is dropped at the next OK because selectionString writes
            // only listed names.
            String currentFolders = currentSelection();
            if (!currentFolders.isEmpty()) {
                String[] selected = currentFolders.split(":");
                for (String s : selected) {
                    int ix = Arrays.binarySearch(folderNames, s);
                    if (ix >= 0) {
                        checkedStates[ix] = true;
                    }
                }
            }
        }

        /**
         * Joins the checked names in list order with ':', with no leading or trailing separator.
         * With Download and Music checked it returns "Download:Music"; with none checked it
         * returns an empty string, which the summary shows as no filter.
         */
        private String selectionString() {
            StringBuilder res = new StringBuilder();
            for (int i = 0; i < folderNames.length; i++) {
                if (!checkedStates[i]) continue;
                if (res.length() > 0) res.append(":");
                res.append(folderNames[i]);
            }
            return res.toString();
        }

        public String currentSelection() {
            return store.getAllTracksFilterFolders();
        }

        public void saveSelection(String folders) {
            store.setAllTracksFilterFolders(folders);
        }

        /**
         * Opens a multi-choice dialog backed by checkedStates, with this picker handling both the
         * button and the check callbacks. The title uses the outer resources field, so this runs
         * only while the dialog is open.
         */
        public void show(Preference fromItem) {
            pendingItem = fromItem;
            AlertDialog.Builder b = new AlertDialog.Builder(context);
            b.setTitle(resources.getString(StringIds.select_folders));
            b.setMultiChoiceItems(folderNames, checkedStates, this);
            b.setPositiveButton(android.R.string.ok, this);
            b.setNegativeButton(android.R.string.cancel, this);
            AlertDialog d = b.show();
            DialogStyler.styleIcon(d);
            DialogStyler.applyButtonBackground(d);
        }

        @Override
        public void onClick(DialogInterface iDialog, int i) {
            switch (i) {
                case DialogInterface.BUTTON_POSITIVE:
                    saveSelection(selectionString());
                    pendingItem.notifyChanged(true);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onClick(DialogInterface iDialog, int i, boolean isChecked) {
            // Keeps checkedStates in step with the dialog, so selectionString sees each toggle
            // when OK is pressed.
            checkedStates[i] = isChecked;
        }
    }

}
