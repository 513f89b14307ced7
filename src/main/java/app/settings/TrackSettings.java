/*
 * Lets the user choose a media source, then either one of its existing playlists or none plus a
 * name for a new one. The constructors scan the screen's media libraries once into entries
 * (library, key and label) and pick a default entry. createContent later selects that default,
 * which loads the source's playlists into trackEntries and fills the choice list. Changing the
 * source reloads the playlists and resets the track to none, and moving between none and a real
 * playlist asks the host to refresh so the name field appears or disappears. Callers read the
 * result through getSelectedPlaylist or getNewPlaylist.
 */
package app.settings;

import app.res.ResultCallback;
import app.res.StringIds;

import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import app.colorpicker.ChoicePreference;
import app.colorpicker.DialogContent;
import app.colorpicker.EditTextPreference;
import app.colorpicker.ListDialogPreference;
import app.colorpicker.Preference;
import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceItem;
import app.colorpicker.PreferenceProvider;
import app.colorpicker.TextActionItem;

import app.imagecache.MediaLibrary;
import app.imagecache.MediaSource;
import app.imagecache.PlaybackQueue;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.AppSettings;
import com.seltenex.spectrolizer.MainScreenController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TrackSettings implements PreferenceProvider {

    private final String title;
    /**
     * Source choices in scan order; an index into this list is what selectedEntryIndex holds.
     */
    private final List entries = new ArrayList();
    private final int defaultEntryIndex;
    /**
     * Stays -1 until the first dialog build selects defaultEntryIndex; any out-of-range value
     * makes getSelectedEntry return null.
     */
    private int selectedEntryIndex = -1;
    /**
     * Playlists of the selected source, replaced by loadTracks on every source change.
     */
    private List trackEntries = new ArrayList();
    /**
     * -1 means no existing playlist; in the choice list it maps to entry 0, the default label.
     */
    private int selectedTrackIndex = -1;
    /**
     * Non-null only between createContent and release; refresh calls are skipped while it is null.
     */
    PreferenceHost host;

    private final PreferenceItem sourceItem = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources res) {
            // Labels are copied in entries order, so the chosen list index equals the entries
            // index.
            ListDialogPreference pref = new ListDialogPreference(res.getString(StringIds.P4));
            CharSequence[] list = new CharSequence[entries.size()];
            int index = 0;
            Iterator it = entries.iterator();
            while (it.hasNext()) {
                TrackSourceEntry entry = (TrackSourceEntry) it.next();
                list[index] = entry.label;
                index++;
            }
            pref.setEntries(list);
            pref.setStore(this);
            return pref;
        }

        @Override
        public void setValue(Object value) {
            onValueChanged((Integer) value);
        }

        @Override
        public Integer getValue() {
            return getSelectedEntryIndex();
        }

        public void onValueChanged(Integer value) {
            setSelectedEntryIndex(value.shortValue());
        }

    };

    private final PreferenceItem trackItem = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources res) {
            // Stores the label for the none choice and keeps this preference, so later loadTracks
            // calls can rebuild its entries.
            defaultTrackLabel = res.getString(StringIds.g1);
            ChoicePreference pref = new ChoicePreference(res.getString(StringIds.Q4));
            trackListItem = pref;
            updateTrackList();
            pref.setStore(this);
            return pref;
        }

        @Override
        public void setValue(Object value) {
            onValueChanged((Integer) value);
        }

        @Override
        public Integer getValue() {
            // Shifted by one because choice 0 is the none label: track index -1 shows as 0 and
            // index 2 as 3; onValueChanged subtracts the one again.
            return getSelectedTrackIndex() + 1;
        }

        public void onValueChanged(Integer value) {
            setSelectedTrackIndex(value.intValue() - 1);
        }

    };

    /**
     * Filled when the track preference is first built; until then trackListItem is null and
     * updateTrackList returns early.
     */
    private String defaultTrackLabel = "";
    private ChoicePreference trackListItem = null;
    private String trackName = "";

    private final PreferenceItem nameItem = new PreferenceItem() {

        @Override
        public Preference createPreference(Resources res) {
            EditTextPreference pref = new EditTextPreference(res.getString(StringIds.g3));
            pref.setStore(this);
            return pref;
        }

        @Override
        public void setValue(Object value) {
            onValueChanged((String) value);
        }

        @Override
        public String getValue() {
            return getTrackName();
        }

        public void onValueChanged(String value) {
            setTrackName(value);
        }

    };

    /**
     * One selectable source: the library that produced it, the key passed back to that library to
     * search or create playlists, and the label shown in the list.
     */
    public static class TrackSourceEntry {

        public final MediaLibrary source;
        public final String label;
        public final String key;

        public TrackSourceEntry(MediaLibrary source, String key, String label) {
            this.source = source;
            this.label = label;
            this.key = key;
        }

    }

    /**
     * Builds entries for a list of media items. Shared mode needs the shared-playlists setting and
     * at least one item with a non-zero position; e.g. positions 0, 3, 5 give count 2 and turn
     * shared mode on.
     */
    public TrackSettings(MainScreenController screen, String title, List mfl) {
        this.title = title;
        boolean sharePlaylists = screen.preferences.isSharedPlaylistsEnabled();
        int count = 0;
        if (sharePlaylists) {
            Iterator it = mfl.iterator();
            while (it.hasNext()) {
                MediaSource entry = (MediaSource) it.next();
                if (entry.getPosition() != 0) {
                    count++;
                }
            }
            sharePlaylists = count > 0;
        }
        MediaLibrary[] mediaSources = screen.getSources();
        int mediaIndex = 0;
        if (sharePlaylists) {
            for (MediaLibrary loader : mediaSources) {
                // In shared mode every library is scanned, MediaStore included, but a null or
                // empty result adds nothing; mediaIndex records where MediaStore's entries begin.
                List<Pair<String, String>> mediaList = loader.scanMedia(screen.getActivity());
                if (mediaList != null && !mediaList.isEmpty()) {
                    if (loader.getSourceName().equals("MediaStore")) {
                        mediaIndex = entries.size();
                    }
                    for (Pair<String, String> source : mediaList) {
                        entries.add(new TrackSourceEntry(loader, source.first, source.second));
                    }
                }
            }
            // MediaStore's first entry becomes the default only below API 30 and only when every
            // item had a non-zero position; with positions 0, 3, 5 the count 2 differs from the
            // size 3, so the default is 0.
            defaultEntryIndex = (Build.VERSION.SDK_INT < 30 && count == mfl.size()) ? mediaIndex : 0;
        } else {
            // Without shared mode the MediaStore library is not scanned, and the first entry is
            // the default.
            for (MediaLibrary loader2 : mediaSources) {
                // skip the MediaStore source
                if (!loader2.getSourceName().equals("MediaStore")) {
                    List<Pair<String, String>> mediaList2 = loader2.scanMedia(screen.getActivity());
                    if (mediaList2 != null) {
                        for (Pair<String, String> source2 : mediaList2) {
                            entries.add(new TrackSourceEntry(loader2, source2.first, source2.second));
                        }
                    }
                }
            }
            defaultEntryIndex = 0;
        }
    }

    /**
     * Single-item variant: shared mode needs the setting and a non-zero position on mf itself, and
     * below API 30 the default then points at the first MediaStore entry.
     */
    public TrackSettings(MainScreenController screen, String title, MediaSource mf) {
        this.title = title;
        int mediaIndex = 0;
        MediaLibrary[] mediaSources = screen.getSources();
        if (mf.getPosition() == 0 || !screen.preferences.isSharedPlaylistsEnabled()) {
            for (MediaLibrary loader : mediaSources) {
                // skip the MediaStore source
                if (!loader.getSourceName().equals("MediaStore")) {
                    List<Pair<String, String>> mediaList2 = loader.scanMedia(screen.getActivity());
                    if (mediaList2 != null) {
                        for (Pair<String, String> source : mediaList2) {
                            entries.add(new TrackSourceEntry(loader, source.first, source.second));
                        }
                    }
                }
            }
            defaultEntryIndex = 0;
        } else {
            for (MediaLibrary loader2 : mediaSources) {
                List<Pair<String, String>> mediaList3 = loader2.scanMedia(screen.getActivity());
                if (mediaList3 != null && !mediaList3.isEmpty()) {
                    if (loader2.getSourceName().equals("MediaStore")) {
                        mediaIndex = entries.size();
                    }
                    for (Pair<String, String> source2 : mediaList3) {
                        entries.add(new TrackSourceEntry(loader2, source2.first, source2.second));
                    }
                }
            }
            defaultEntryIndex = Build.VERSION.SDK_INT < 30 ? mediaIndex : 0;
        }
    }

    @Override
    public DialogContent createContent(PreferenceHost host) {
        this.host = host;
        Resources res = host.getContext().getResources();
        List<Preference> list = new ArrayList<>();
        AppSettings preferences = AppManager.INSTANCE.getPreferences();
        if (preferences.needsPlaylistImport()) {
            TextActionItem pref = new TextActionItem(res.getString(StringIds.K3));
            pref.setText2(res.getString(StringIds.f6));
            list.add(pref);
            // The callback refreshes only while the dialog is still attached, so a result arriving
            // after release is dropped; the result value itself is never inspected.
            preferences.runAsync(new ResultCallback() {

                @Override
                public void handleResult(Object result) {
                    onResult((Pair) result);
                }

                public void onResult(Pair result) {
                    PreferenceHost host = TrackSettings.this.host;
                    if (host != null) {
                        host.refresh(null);
                    }
                }

            });
        } else {
            // On the first build, selecting the default source loads its tracks before the track
            // list preference is built.
            if (selectedEntryIndex == -1) {
                setSelectedEntryIndex(defaultEntryIndex);
            }
            // Has to come after the default selection: this call captures trackListItem and fills
            // it from the playlists already loaded.
            Preference trackListPref = trackItem.createPreference(res);
            // The source list appears only when there is more than one source to choose from; the
            // track list is added as its child, linking the track choices to the selected source.
            if (entries.size() > 1) {
                Preference sourcePref = sourceItem.createPreference(res);
                sourcePref.getChildren().add(trackListPref);
                list.add(sourcePref);
            }
            list.add(trackListPref);
            // The name field is offered only while no existing playlist is picked, that is when a
            // new playlist would be created.
            if (getSelectedTrackIndex() == -1) {
                list.add(nameItem.createPreference(res));
            }
        }
        return new DialogContent(title, list);
    }

    @Override
    public void release(PreferenceHost host) {
        this.host = null;
    }

    /**
     * Returns null unless a source is selected and the name is non-empty; otherwise asks that
     * source's library to create a queue under the name and the source's key.
     */
    public PlaybackQueue getNewPlaylist() {
        TrackSourceEntry entry = getSelectedEntry();
        String name = getTrackName();
        if (entry == null || TextUtils.isEmpty(name)) {
            return null;
        }
        return entry.source.createQueue(getTrackName(), entry.key);
    }

    public String getTrackName() {
        return trackName;
    }

    /**
     * Without a valid selected entry the track list is empty; changing the source resets the track
     * choice to none.
     */
    protected void loadTracks() {
        TrackSourceEntry selectedEntry = getSelectedEntry();
        trackEntries = selectedEntry == null ? new ArrayList() : selectedEntry.source.searchTracks(selectedEntry.key);
        // The list is rebuilt before the reset, so a host refresh triggered by the reset already
        // sees the new source's playlists.
        updateTrackList();
        setSelectedTrackIndex(-1);
    }

    protected void notifyAvailabilityChanged(int oldTrackIndex) {
        // Refreshes only when the selection crosses between none and a playlist, e.g. -1 to 2 or 2
        // to -1, since that adds or removes the name field; 1 to 3 causes no refresh.
        if ((selectedTrackIndex == -1 && oldTrackIndex > -1) || (selectedTrackIndex > -1 && oldTrackIndex == -1)) {
            PreferenceHost host = this.host;
            if (host != null) {
                host.refresh(null);
            }
        }
    }

    public TrackSourceEntry getSelectedEntry() {
        if (selectedEntryIndex < 0 || selectedEntryIndex >= entries.size()) {
            return null;
        }
        return (TrackSourceEntry) entries.get(selectedEntryIndex);
    }

    public int getSelectedEntryIndex() {
        return selectedEntryIndex;
    }

    public PlaybackQueue getSelectedPlaylist() {
        // Null for the none choice and for any index beyond the loaded playlists.
        if (selectedTrackIndex < 0 || selectedTrackIndex >= trackEntries.size()) {
            return null;
        }
        return (PlaybackQueue) trackEntries.get(selectedTrackIndex);
    }

    public int getSelectedTrackIndex() {
        return selectedTrackIndex;
    }

    public void setTrackName(String value) {
        trackName = value;
    }

    public void setSelectedEntryIndex(int value) {
        // An unchanged index does nothing, so the source's playlists are not searched again.
        if (selectedEntryIndex != value) {
            selectedEntryIndex = value;
            loadTracks();
        }
    }

    public void setSelectedTrackIndex(int value) {
        int oldIndex = selectedTrackIndex;
        if (oldIndex != value) {
            selectedTrackIndex = value;
            notifyAvailabilityChanged(oldIndex);
        }
    }

    /**
     * Builds the choice entries with the none label first, then each playlist name in trackEntries
     * order, so entry i+1 is playlist i; e.g. two playlists give three entries.
     */
    private void updateTrackList() {
        if (trackListItem == null) {
            return;
        }
        CharSequence[] list = new CharSequence[trackEntries.size() + 1];
        list[0] = defaultTrackLabel;
        int index = 1;
        Iterator it = trackEntries.iterator();
        while (it.hasNext()) {
            PlaybackQueue queue = (PlaybackQueue) it.next();
            list[index] = queue.getName();
            index++;
        }
        trackListItem.setEntries(list);
    }

}
