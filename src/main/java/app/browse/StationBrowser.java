/*
 * Browses an internet radio directory over HTTP and drives the shared player from the rows it
 * shows. playUri stores a URI, and updateFromUri splits it into an endpoint, a path, an exact
 * filter and a sort order. skipToPrevious starts a LoadTask worker that picks a loader by path and
 * posts the result back through a Handler to showItems. showItems refreshes the lazily built
 * ListHeader and tells the registered callback. Local search runs in two steps: FilterTask builds
 * a lowercase index of the loaded rows, and SearchTask waits for it and posts matches in a fresh
 * ResultPoster. attachContext must come before any header or load work, because titles, sizes and
 * format strings come from the context's resources.
 */
package app.browse;

import app.res.DimenIds;
import app.res.DrawableIds;
import app.res.ErrorHolder;
import app.res.StringIds;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.JsonReader;

import androidx.core.content.res.ResourcesCompat;

import app.audio.MediaItem;
import app.audio.PlaylistStore;

import app.colorpicker.DialogContent;
import app.colorpicker.EditTextPreference;
import app.colorpicker.Preference;
import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceItem;
import app.colorpicker.PreferenceProvider;

import app.imagecache.ItemInfo;
import app.imagecache.MediaInfoManager;
import app.imagecache.MediaSource;
import app.imagecache.PlaybackQueue;
import app.imagecache.PlaybackService;
import app.imagecache.PlayerSession;
import app.imagecache.SongDetails;
import app.imagecache.TrackInfo;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.MainScreenController;
import com.seltenex.spectrolizer.MediaHelper;
import com.seltenex.spectrolizer.service.MediaPlayerManager;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the PlaybackService callbacks as browser actions. skipToPrevious loads or redisplays
 * the list, clearQueue loads the next page, setSessionId searches, setDataSource sets the sort,
 * isPaused toggles a pin, and several queue methods push station rows into the player's playlists.
 */
public class StationBrowser implements PlaybackService {
    /**
     * Supplies the pinned query collection, the country-code cache, the dirty flag and persistence
     * for pins.
     */
    private final RadioBrowserProvider settings;

    /**
     * Describes the list now on screen: its title, allowed sort keys, current sort key, icon key,
     * an optional tinted icon and an optional summary item. It reads the outer path, filterKey,
     * filterValue, resources and context, so the outer code sets header to null whenever those
     * change and getSongDetails rebuilds it.
     */
    public class ListHeader implements SongDetails {
        private Bitmap icon = null;
        private ItemInfo info = null;
        private String sortKey = "";
        /**
         * The raw sort field names the list offers, returned by getGenres. It stays empty for the
         * root and for folder lists.
         */
        private final ArrayList sortKeys = new ArrayList<>();
        /**
         * Set for any path outside the four known ones, which includes the root path "".
         */
        boolean isFolder = false;
        private String title = "";
        /**
         * Image key handed out through getAlbumName; it stays null for the filtered search
         * variants, which use the tinted bitmap instead.
         */
        private String iconKey = null;
        private boolean sortable = false;
        private boolean searchable = false;

        public ListHeader() {
            // initState reads resources and the accent color from the context, so without a
            // context the header keeps its empty defaults.
            if (context != null) {
                initState();
            }
        }

        /**
         * Chooses title, sort keys, default sort key and icon from the outer path. For
         * "/stations/search" the title and tinted icon also depend on filterKey. Any other path,
         * including the root, falls to the folder branch. It then applies a saved sort key, builds
         * the summary item and draws the icon.
         */
        private void initState() {
            sortKeys.clear();
            sortKey = "";
            icon = null;
            title = "";
            // Icon side in pixels; it is both the bitmap size and the extent of each gradient
            // below.
            int r = resources.getDimensionPixelSize(DimenIds.ICON_SIZE);
            int accent = MediaHelper.getAccentColor(context);
            Drawable bg = null;
            Shader shader = null;
            // Paths match case-insensitively, so "/Countries" is treated the same as "/countries".
            if ("/countries".equalsIgnoreCase(path)) {
                title = resources.getString(StringIds.COUNTRIES);
                sortKeys.add("name");
                sortKeys.add("stationcount");
                sortKey = "name";
                iconKey = "#CountryImage";
            } else if ("/languages".equalsIgnoreCase(path)) {
                title = resources.getString(StringIds.LANGUAGES);
                sortKeys.add("name");
                sortKeys.add("stationcount");
                sortKey = "name";
                iconKey = "#LanguageImage";
            } else if ("/tags".equalsIgnoreCase(path)) {
                title = resources.getString(StringIds.TAGS);
                sortKeys.add("name");
                sortKeys.add("stationcount");
                // Tags start sorted by station count, while countries and languages start sorted
                // by name.
                sortKey = "stationcount";
                iconKey = "#TagImage";
            } else if ("/stations/search".equalsIgnoreCase(path)) {
                iconKey = "#StationImage";
                sortKeys.add("name");
                sortKeys.add("clickcount");
                sortKeys.add("votes");
                sortKey = "clickcount";
                sortable = true;
                searchable = true;
                // Without both a filter key and a value this is the unfiltered search, and bg
                // stays null, so no tinted icon is drawn.
                if (filterKey.isEmpty() || filterValue.isEmpty()) {
                    title = resources.getString(StringIds.ALL_STATIONS);
                } else if ("country".equalsIgnoreCase(filterKey)) {
                    title = resources.getString(StringIds.COUNTRY_HEADER);
                    // mutate gives this drawable its own state, so drawing it tinted leaves other
                    // users of the same resource untouched.
                    bg = ResourcesCompat.getDrawable(resources, DrawableIds.ICON_COUNTRY, null).mutate();
                    // Vertical gradient from white at the top to the accent color at the bottom
                    // edge r, mirrored beyond that.
                    shader = new LinearGradient(0, 0, 0, r, new int[]{0xffffffff, accent}, null, Shader.TileMode.MIRROR);
                } else if ("language".equalsIgnoreCase(filterKey)) {
                    title = resources.getString(StringIds.LANGUAGE_HEADER);
                    bg = ResourcesCompat.getDrawable(resources, DrawableIds.ICON_LANGUAGE, null).mutate();
                    // Sweep around the icon's center through five stops, alternating accent and
                    // white, so it starts and ends on the accent color.
                    shader = new SweepGradient(r / 2f, r / 2f, new int[]{accent, 0xffffffff, accent, 0xffffffff, accent}, null);
                } else if ("tag".equalsIgnoreCase(filterKey)) {
                    title = resources.getString(StringIds.TAG_HEADER);
                    bg = ResourcesCompat.getDrawable(resources, DrawableIds.ICON_TAG, null).mutate();
                    // Diagonal gradient from the top-right corner (r, 0) to the bottom-left corner
                    // (0, r).
                    shader = new LinearGradient(r, 0, 0, r, new int[]{0xffffffff, accent}, null, Shader.TileMode.MIRROR);
                }
            } else {
                title = resources.getString(StringIds.FOLDER_TITLE);
                iconKey = "#FolderImage";
                isFolder = true;
            }

            // Only the search path is sortable. A saved sort key for this path and filter replaces
            // the default only if it is one of the allowed keys. Otherwise the saved entry is
            // cleared by writing null. Example: a saved "votes" becomes the sort key, while a
            // saved "stationcount" is not allowed here, so it is erased and "clickcount" stays.
            if (sortable) {
                String s = cacheKey();
                if (s != null) {
                    if (sortKeys.contains(s)) {
                        sortKey = s;
                    } else {
                        storeCachedPage(null);
                    }
                }
            }
            // Builds the summary item before the icon is drawn.
            applyFilter();
            if (bg != null) {
                // The shader is multiplied over the drawable's pixels, tinting the icon with the
                // gradient.
                Paint p = new Paint();
                p.setShader(shader);
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                icon = MediaHelper.drawSquareBitmap(bg, r, p);
            } else {
                icon = null;
            }
        }

        /**
         * Builds the summary item for a filtered search. With no filter, or an unknown filter key,
         * it returns early and info keeps whatever value it had before.
         */
        private void applyFilter() {
            if (filterKey.isEmpty() || filterValue.isEmpty()) {
                return;
            }
            if ("country".equalsIgnoreCase(filterKey)) {
                // Countries get their own builder, which can also attach a flag image from the
                // query cache.
                info = buildCountryInfo(filterValue);

            } else if ("language".equalsIgnoreCase(filterKey)) {
                info = buildLanguageInfo(filterValue);
            } else if ("tag".equalsIgnoreCase(filterKey)) {
                // Tag filters use the general station summary builder.
                info = buildStationsInfo(filterValue);
            }
        }

        @Override
        public String getAlbumName() {
            return iconKey;
        }

        @Override
        public boolean hasArt() {
            return searchable;
        }

        @Override
        public List getGenres() {
            // Returns the live list, not a copy.
            return sortKeys;
        }

        @Override
        public Bitmap getArtwork() {
            return icon;
        }

        @Override
        public TrackInfo getMetadata() {
            return info;
        }

        @Override
        public boolean isLiked() {
            return false;
        }

        @Override
        public String getLyrics() {
            return null;
        }

        @Override
        public int getIconResId() {
            // With no summary item there is no icon.
            return info == null ? 0 : info.getIconResId();
        }

        @Override
        public boolean isCompilation() {
            return false;
        }

        @Override
        public String getComposer() {
            // Current sort key of the list; getCurrentSessionId falls back to it when no explicit
            // sort is set.
            return sortKey;
        }

        @Override
        public int getTrackNumber() {
            // Folders give min(maxCount, 1), so 5 gives 1 and 0 gives 0. Other lists raise any
            // value from 2 to 32 to 33 and keep the rest. For example, 5 gives 33, 1 gives 1, 0
            // gives 0 and 40 gives 40.
            return isFolder ? Math.min(maxCount, 1) : maxCount > 1 && maxCount < 33 ? 33 : maxCount;
        }

        @Override
        public boolean hasLyrics() {
            // True only for the search path, the one list that offers sort choices.
            return sortable;
        }

        @Override
        public boolean isPodcast() {
            // Depends only on the app store's count read at construction.
            return maxCount > 0;
        }

        @Override
        public boolean hasVideo() {
            return searchable;
        }

        @Override
        public boolean isCached() {
            return true;
        }

        @Override
        public String getGenre() {
            return title;
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public boolean isEditable() {
            return searchable;
        }

        @Override
        public boolean isPlayable() {
            return false;
        }

        /**
         * Rebuilds only the summary item, so station counts and pin state stay current after the
         * list changes. Title, sort keys and icon are left as initState set them.
         */
        public void refreshState() {
            applyFilter();
        }
    }

    /**
     * One query parameter. buildUrl appends these in array order.
     */
    public static class QueryParam {
        public final String name;
        public final String value;

        public QueryParam(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * One browser row. The URI is the row's target: a folder path, a pinned query or a station
     * stream. getTag returns the separate payload, which the playback methods set to the row's
     * MediaItem wrapper so a later tap can find its playlist entry.
     */
    public static class ListItem implements MediaSource {
        private final String title;
        private final ItemInfo info;
        private Object payload;
        private final Uri tag;
        // Bit flags: 1 = folder, 2 = playable station, 4 = pinned query, 8 = section header; 0 = message or next-page placeholder
        private final int type;

        public ListItem(Uri tag, String title, ItemInfo info, int type) {
            this.tag = tag;
            this.title = title;
            this.info = info;
            this.type = type;
        }

        @Override
        public Object getTag() {
            return payload;
        }

        @Override
        public TrackInfo getInfo() {
            return info;
        }

        @Override
        public Uri getUri() {
            return tag;
        }

        /**
         * Every real row except section headers (bit 8) counts as seekable. Message and next-page
         * rows (type 0) do not, and `countVisible` and `getRepeatMode` rely on that to find
         * the trailing placeholder.
         */
        @Override
        public boolean isSeekable() {
            return type > 0 && (type & 8) == 0;
        }

        @Override
        public boolean isRemote() {
            // True only for type 0 rows, which are error messages and next-page placeholders.
            return type == 0;
        }

        @Override
        public byte getSourceType() {
            return -1;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public boolean isExplicit() {
            // Bit 1 marks folders; pinned rows use type 5, so they count as folders too. The
            // playback methods skip any row with this bit, so only type 2 rows are queued or
            // played.
            return (type & 1) != 0;
        }

        @Override
        public boolean isFavorite() {
            // Bit 4, set only on pinned query rows in the root menu.
            return (type & 4) != 0;
        }

        @Override
        public boolean isDownloaded() {
            return false;
        }

        @Override
        public long getPosition() {
            return 0;
        }

        @Override
        public boolean isAvailable() {
            // Bit 2 marks a playable station row.
            return (type & 2) != 0;
        }

        @Override
        public void setTag(Object payload) {
            this.payload = payload;
        }
    }

    /**
     * Index entry for local search: the row's heading in lowercase, paired with the row.
     */
    private static class SearchEntry {
        public final String key;
        public final MediaSource item;

        public SearchEntry(String key, MediaSource item) {
            this.key = key;
            this.item = item;
        }
    }

    /**
     * Loads the current path on a new thread each time it starts. The worker field names the one
     * run whose result counts, and cancel clears it so a running thread can see it has been
     * superseded. The generation counter tells a stale run whether another start happened after it
     * began.
     */
    private class LoadTask implements Runnable {
        private Thread worker;
        private int generation;
        /**
         * The no-argument Handler binds to the looper of the thread that builds this browser, so
         * every posted runnable runs there rather than on the worker.
         */
        private final Handler handler = new Handler();

        public void start() {
            // Interrupts any earlier run first; the loaders check the interrupt flag between JSON
            // elements and stop early.
            cancel();
            // Bumped before the new thread starts, and the run captures it at its start.
            ++generation;
            worker = new Thread(this);
            worker.start();
        }

        public void cancel() {
            Thread t = worker;
            if (t == null) {
                return;
            }
            // Cleared before the interrupt, so the old thread's current == worker checks fail even
            // if it ignores the interrupt.
            worker = null;
            if (t.isAlive()) {
                t.interrupt();
            }
        }

        @Override
        public void run() {
            Thread current = Thread.currentThread();
            // Captured so the stale-run handler can tell whether a newer start has replaced this
            // run.
            final int gen = generation;
            List response;

            if ("/countries".equalsIgnoreCase(path)) {
                response = loadCountryItems();
            } else if ("/languages".equalsIgnoreCase(path)) {
                response = loadLanguageItems();
            } else if ("/tags".equalsIgnoreCase(path)) {
                response = loadTagItems();
            } else if ("/stations/search".equalsIgnoreCase(path)) {
                // A set pager plus loaded rows means a page is already shown, so this run fetches
                // the next window and appends it. Otherwise it loads the first window and replaces
                // the list.
                PageWindow window = pager;
                if (window != null && !loadedItems.isEmpty()) {
                    PageWindow next = window.nextPage();
                    response = loadStationItems(next);
                    if (current == worker) {
                        // The pager is advanced only while this run is still the current one.
                        pager = next;
                        List finalList = response;
                        // Replace the trailing next-page placeholder with the newly loaded page
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!loadedItems.isEmpty()) {
                                    loadedItems.remove(loadedItems.size() - 1);
                                }
                                loadedItems.addAll(finalList);
                                setItemsAndNotify(loadedItems);
                            }
                        });
                        // The appended page goes through setItemsAndNotify instead of the final
                        // post, which keeps lastLoadTime and fires onReady rather than
                        // onQueueChanged.
                        return;
                    }
                } else {
                    // The first window of a fresh search; pager is set only if this run is still
                    // current.
                    PageWindow first = PageWindow.DEFAULT;
                    response = loadStationItems(first);
                    if (current == worker) {
                        pager = first;
                    }
                }
            } else {
                // Any other path, including the root "", shows the built-in menu and pinned
                // queries without a network call.
                response = buildRootItems();
            }

            // Only the current run publishes. loadedItems is replaced inside the posted runnable,
            // on the handler's thread.
            if (current == worker) {
                List finalList = response;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadedItems = finalList;
                        showItems(loadedItems);
                    }
                });
                // Cleared so a later cancel finds no thread to interrupt.
                worker = null;
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A run that was replaced discards its result; a run that was only
                        // cancelled also marks the list to be reloaded on the next `skipToPrevious`.
                        if (gen == generation) {
                            stop();
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds searchEntries from loadedItems on a background thread. SearchTask joins this worker
     * before it reads the entries.
     */
    private class FilterTask implements Runnable {
        private Thread worker;

        public void start() {
            cancel();
            worker = new Thread(this);
            worker.start();
        }

        public void cancel() {
            Thread t = worker;
            if (t == null) {
                return;
            }
            worker = null;
            if (t.isAlive()) {
                t.interrupt();
            }
        }

        /**
         * join(0) waits without a time limit. With no worker, or a worker that has finished, it
         * returns at once.
         */
        public void awaitWorker(long millis) throws InterruptedException {
            Thread t = worker;
            if (t == null) {
                return;
            }
            if (t.isAlive()) {
                t.join(millis);
            }
        }

        @Override
        public void run() {
            Thread current = Thread.currentThread();
            // Cleared first, so no entries from an earlier list are left behind.
            searchEntries.clear();

            for (MediaSource item : (List<MediaSource>) loadedItems) {
                if (current != worker) {
                    break;
                }
                // Only station and folder rows are indexed, keyed by their heading text. Headers,
                // messages and placeholders have no heading to match.
                if (item.isAvailable() || item.isExplicit()) {
                    addSearchEntryFor(item.getInfo().getHeading().toString(), item);
                }
            }

            if (current == worker) {
                worker = null;
            }
        }
    }

    /**
     * Filters the indexed rows by the current search term on a background thread and posts the
     * matches for display.
     */
    private class SearchTask implements Runnable {
        private Thread worker;
        private final Handler handler = new Handler();

        public void start() {
            cancel();
            worker = new Thread(this);
            worker.start();
        }

        public void cancel() {
            Thread t = worker;
            if (t == null) {
                return;
            }
            worker = null;
            if (t.isAlive()) {
                t.interrupt();
            }
        }

        @Override
        public void run() {
            Thread current = Thread.currentThread();
            // Each run fills its own new buffer, so a list that is shown or already posted is never
            // cleared or filled by another run.
            ResultPoster poster = new ResultPoster();
            String query;
            // The shown list is read once, only to size the result buffer.
            List source = items;
            if (source != null) {
                poster.items.ensureCapacity(source.size());
            }
            try {
                // Waits for the index build, so a search started right after startFilterTask sees
                // the full index.
                filterTask.awaitWorker(0L);
                // Both the term and the keys are lowercased, so the substring match ignores case.
                // For example, "Jazz" matches a key of "smooth jazz fm".
                query = searchTerm.toLowerCase();

                for (SearchEntry entry : (ArrayList<SearchEntry>) searchEntries) {
                    if (current != worker) {
                        break;
                    }
                    if (entry.key.contains(query)) {
                        poster.items.add(entry.item);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (current == worker) {
                handler.post(poster);
                worker = null;
            }
        }
    }

    /**
     * Filter dialog state for a search list. The constructor parses the current URI into fields,
     * the dialog edits them through PreferenceItems, and isCommandSupported(-1) writes them back
     * into a new URI and reloads.
     */
    private static class FilterMenu implements PlayerSession, PreferenceProvider {
        private String country;
        private String language;
        private String bitrateMin;
        private String bitrateMax;
        private String codec;
        private String tag;
        private String exactValue;
        private String exactKey;
        private PreferenceHost host;
        private String sortOrder;
        private String order;
        private final StationBrowser owner;
        /**
         * Each option item builds one text preference bound back to itself with setStore, and
         * reads or writes a single FilterMenu field through the matching getter or setter.
         */
        private final PreferenceItem countryOption = new PreferenceItem() {
            @Override
            public Preference createPreference(Resources resources) {
                EditTextPreference pref = new EditTextPreference(resources.getString(StringIds.COUNTRY));
                pref.setStore(this);
                return pref;
            }

            @Override
            public void setValue(Object value) {
                applyValue((String) value);
            }

            @Override
            public String getValue() {
                return getCountry();
            }

            public void applyValue(String value) {
                setCountry(value);
            }
        };

        private final PreferenceItem languageOption = new PreferenceItem() {
            @Override
            public Preference createPreference(Resources resources) {
                EditTextPreference pref = new EditTextPreference(resources.getString(StringIds.LANGUAGE));
                pref.setStore(this);
                return pref;
            }

            @Override
            public void setValue(Object value) {
                applyValue((String) value);
            }

            @Override
            public String getValue() {
                return getLanguage();
            }

            public void applyValue(String value) {
                setLanguage(value);
            }
        };

        private final PreferenceItem tagOption = new PreferenceItem() {
            @Override
            public Preference createPreference(Resources resources) {
                EditTextPreference pref = new EditTextPreference(resources.getString(StringIds.TAG));
                pref.setStore(this);
                return pref;
            }

            @Override
            public void setValue(Object value) {
                applyValue((String) value);
            }

            @Override
            public String getValue() {
                return getTag();
            }

            public void applyValue(String value) {
                setTag(value);
            }
        };

        private final PreferenceItem codecOption = new PreferenceItem() {
            @Override
            public Preference createPreference(Resources resources) {
                EditTextPreference pref = new EditTextPreference(resources.getString(StringIds.CODEC));
                pref.setStore(this);
                return pref;
            }

            @Override
            public void setValue(Object value) {
                applyValue((String) value);
            }

            @Override
            public String getValue() {
                return getCodec();
            }

            public void applyValue(String value) {
                setCodec(value);
            }
        };

        private final PreferenceItem bitrateMinOption = new PreferenceItem() {
            @Override
            public Preference createPreference(Resources resources) {
                EditTextPreference pref = new EditTextPreference(resources.getString(StringIds.BITRATE_MIN));
                pref.setStore(this);
                return pref;
            }

            @Override
            public void setValue(Object value) {
                applyValue((String) value);
            }

            @Override
            public String getValue() {
                return getBitrateMin();
            }

            public void applyValue(String value) {
                setBitrateMin(value);
            }
        };

        private final PreferenceItem bitrateMaxOption = new PreferenceItem() {
            @Override
            public Preference createPreference(Resources resources) {
                EditTextPreference pref = new EditTextPreference(resources.getString(StringIds.BITRATE_MAX));
                pref.setStore(this);
                return pref;
            }

            @Override
            public void setValue(Object value) {
                applyValue((String) value);
            }

            @Override
            public String getValue() {
                return getBitrateMax();
            }

            public void applyValue(String value) {
                setBitrateMax(value);
            }
        };

        /**
         * Query names are visited in the order they appear. A name ending in "Exact" sets
         * exactKey, and the next parameter with that name becomes exactValue instead of a filter
         * field. Example: "?countryExact=true&country=X" gives exactKey "country" and exactValue
         * "X", and the country field stays null.
         */
        public FilterMenu(StationBrowser owner) {
            this.owner = owner;
            String innerOrder = "";
            String innerExactKey = "";
            String innerExactValue = "";
            Uri uri = owner.getPlaybackUri();

            for (String s : uri.getQueryParameterNames()) {
                if (s.equals("order")) {
                    innerOrder = uri.getQueryParameter(s);
                } else if (s.endsWith("Exact")) {
                    innerExactKey = s.replace("Exact", "");
                } else if (s.equals(innerExactKey)) {
                    innerExactValue = uri.getQueryParameter(s);
                } else if (s.equals("country")) {
                    country = uri.getQueryParameter(s);
                } else if (s.equals("language")) {
                    language = uri.getQueryParameter(s);
                } else if (s.equals("tag")) {
                    tag = uri.getQueryParameter(s);
                } else if (s.equals("codec")) {
                    codec = uri.getQueryParameter(s);
                } else if (s.equals("bitrateMin")) {
                    bitrateMin = uri.getQueryParameter(s);
                } else if (s.equals("bitrateMax")) {
                    bitrateMax = uri.getQueryParameter(s);
                }
            }

            // Captures the sort in effect now, which may be the header's default rather than an
            // explicit one.
            sortOrder = owner.getCurrentSessionId();
            order = innerOrder;
            exactKey = innerExactKey;
            exactValue = innerExactValue;
        }

        @Override
        public PreferenceProvider getMediaSession() {
            return this;
        }

        /**
         * Only code -1 applies the filters; it returns false for every code.
         */
        @Override
        public boolean isCommandSupported(int code) {
            if (code == -1) {
                Uri.Builder builder = owner.getPlaybackUri().buildUpon();
                // The old query is dropped, so filters cleared in the dialog do not carry over.
                builder.clearQuery();

                // The exact pair goes first, so reparsing sees the flag before its value.
                if (!TextUtils.isEmpty(exactKey) && !TextUtils.isEmpty(exactValue)) {
                    builder.appendQueryParameter(exactKey + "Exact", "true");
                    builder.appendQueryParameter(exactKey, exactValue);
                }
                if (!TextUtils.isEmpty(tag)) {
                    builder.appendQueryParameter("tag", tag);
                }
                if (!TextUtils.isEmpty(language)) {
                    builder.appendQueryParameter("language", language);
                }
                if (!TextUtils.isEmpty(country)) {
                    builder.appendQueryParameter("country", country);
                }
                if (!TextUtils.isEmpty(codec)) {
                    builder.appendQueryParameter("codec", codec);
                }
                if (!TextUtils.isEmpty(bitrateMin)) {
                    builder.appendQueryParameter("bitrateMin", bitrateMin);
                }
                if (!TextUtils.isEmpty(bitrateMax)) {
                    builder.appendQueryParameter("bitrateMax", bitrateMax);
                }
                if (!TextUtils.isEmpty(order)) {
                    builder.appendQueryParameter("order", order);
                }

                // playUri sets sortOrder from the URI's order parameter, so the captured sort is
                // set again afterwards. skipToPrevious then loads, because the resets set
                // needsReload.
                owner.playUri(builder.build());
                owner.setDataSource(sortOrder);
                owner.skipToPrevious();
            }
            return false;
        }

        /**
         * The exact filter's own field is left out, so a list opened from a tag, language or
         * country cannot change that value here. For example, browsing a tag shows no tag field.
         * The host is held until release.
         */
        @Override
        public DialogContent createContent(PreferenceHost host) {
            this.host = host;
            Resources res = host.getContext().getResources();
            ArrayList prefs = new ArrayList<>();
            if (!exactKey.equalsIgnoreCase("tag")) {
                prefs.add(tagOption.createPreference(res));
            }
            if (!exactKey.equalsIgnoreCase("language")) {
                prefs.add(languageOption.createPreference(res));
            }
            if (!exactKey.equalsIgnoreCase("country")) {
                prefs.add(countryOption.createPreference(res));
            }
            prefs.add(codecOption.createPreference(res));
            prefs.add(bitrateMinOption.createPreference(res));
            prefs.add(bitrateMaxOption.createPreference(res));
            return new DialogContent(res.getString(StringIds.FILTERS_TITLE), prefs);
        }

        @Override
        public void release(PreferenceHost host) {
            this.host = null;
        }

        public String getCodec() {
            return codec;
        }

        public String getCountry() {
            return country;
        }

        public String getLanguage() {
            return language;
        }

        public String getBitrateMax() {
            return bitrateMax;
        }

        public String getBitrateMin() {
            return bitrateMin;
        }

        public void setCodec(String codec) {
            this.codec = codec;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public void setBitrateMax(String bitrateMax) {
            this.bitrateMax = bitrateMax;
        }

        public void setBitrateMin(String bitrateMin) {
            this.bitrateMin = bitrateMin;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }

    /**
     * A result buffer that, when posted, shows its own list. Each search fills a new one, so a
     * search never writes into the list that is on screen.
     */
    private class ResultPoster implements Runnable {
        public final ArrayList items = new ArrayList<>();

        @Override
        public void run() {
            showItems(items);
        }
    }

    /**
     * Receives load, progress and ready events; it is read into a local and null-checked before
     * each call.
     */
    private PlaybackService.Callback listener = null;

    /**
     * Set through attachContext, which also refreshes resources from it.
     */
    private Context context;
    private Uri uri;
    private Resources resources;
    /**
     * The list on screen. It may be loadedItems or a search result, and null means it must be
     * loaded again.
     */
    List items = null;
    /**
     * Read once at construction and used by ListHeader.getTrackNumber and isPodcast.
     */
    private final int maxCount;
    /**
     * Built lazily by getSongDetails; set to null to force a rebuild after path, filter or sort
     * changes.
     */
    ListHeader header = null;
    /**
     * Flag image template from remote config. Each '*' is replaced by a lowercase country code,
     * and an empty value turns flag images off.
     */
    private final String flagSource;
    private final Context appContext;
    private final ContentResolver contentResolver;
    /**
     * Timestamp shared with the player playlist this list last filled; 0 means no such playlist.
     * showItems and removeItem reset it, so the next play builds a fresh playlist.
     */
    private long lastLoadTime = 0;
    /**
     * Path part of the URI, such as "/tags"; "" means the root menu.
     */
    private String path = "";
    /**
     * Path plus every query parameter except "order"; requests go to the API base plus this value.
     */
    private String endpoint = "";
    /**
     * Exact filter key from the URI, such as "tag"; "" means unfiltered.
     */
    private String filterKey = "";
    private String filterValue = "";
    /**
     * Explicit sort field; "" falls back to the header's saved or default key.
     */
    private String sortOrder = "";
    /**
     * Set by stop; skipToPrevious then runs a full load instead of redisplaying loadedItems.
     */
    private boolean needsReload = true;
    /**
     * Rows from the last load, including any trailing placeholder. Posted runnables replace or
     * extend it on the handler's thread.
     */
    private List loadedItems = new ArrayList();
    /**
     * Window of the last station page loaded; null outside station search or before the first
     * page.
     */
    private PageWindow pager = null;
    private final LoadTask loadTask = new LoadTask();
    /**
     * Set when a full load starts; startFilterTask rebuilds the search index only once per load.
     */
    private boolean firstLoad = true;
    private final ArrayList searchEntries = new ArrayList<>();
    private final FilterTask filterTask = new FilterTask();
    /**
     * For station search it is sent to the server as the "name" parameter; elsewhere it filters
     * loaded rows locally.
     */
    private String searchTerm = "";
    private final SearchTask searchTask = new SearchTask();

    /**
     * App context, remote config and the app store are read here. The display context and its
     * resources arrive later through attachContext.
     */
    public StationBrowser(RadioBrowserProvider settings) {
        this.settings = settings;
        appContext = App.getAppContext();
        contentResolver = appContext.getContentResolver();
        flagSource = AppManager.INSTANCE.getRemoteConfig().getString("CountryFlagsSource");
        maxCount = AppManager.INSTANCE.getAppStore().getMaxCount();
    }

    /**
     * Builds the row label for a pinned query URI. The exact value, capitalized, becomes the text,
     * the other filters become "Label: "value"" pairs joined by ", ", and the exact key picks the
     * image. Example: "?tagExact=true&tag=jazz&codec=MP3" gives text from "jazz", detail with the
     * codec pair only, and key "#TagImage". Only text, detail and key are written, so a shared
     * builder keeps its other fields.
     */
    private ItemInfo buildItemInfo(ItemInfo.ItemInfoBuilder builder, Uri uri) {
        Set<String> keys = uri.getQueryParameterNames();
        StringBuilder subtitle = new StringBuilder();
        String exactKey = "";
        String exactValue = "";

        for (String key : keys) {
            if (key.endsWith("Exact")) {
                exactKey = key.replace("Exact", "");
            } else if (key.equals(exactKey)) {
                exactValue = uri.getQueryParameter(key);
            } else if (key.equals("country")) {
                if (subtitle.length() > 0) {
                    subtitle.append(", ");
                }
                subtitle.append(String.format(
                    "%1$s: \"%2$s\"",
                    resources.getString(StringIds.COUNTRY),
                    uri.getQueryParameter(key)
                ));
            } else if (key.equals("language")) {
                if (subtitle.length() > 0) {
                    subtitle.append(", ");
                }
                subtitle.append(String.format(
                    "%1$s: \"%2$s\"",
                    resources.getString(StringIds.LANGUAGE),
                    uri.getQueryParameter(key)
                ));
            } else if (key.equals("tag")) {
                if (subtitle.length() > 0) {
                    subtitle.append(", ");
                }
                subtitle.append(String.format(
                    "%1$s: \"%2$s\"",
                    resources.getString(StringIds.TAG),
                    uri.getQueryParameter(key)
                ));
            } else if (key.equals("codec")) {
                if (subtitle.length() > 0) {
                    subtitle.append(", ");
                }
                subtitle.append(String.format(
                    "%1$s: \"%2$s\"",
                    resources.getString(StringIds.CODEC),
                    uri.getQueryParameter(key)
                ));
            } else if (key.equals("bitrateMin")) {
                if (subtitle.length() > 0) {
                    subtitle.append(", ");
                }
                subtitle.append(String.format(
                    "%1$s: \"%2$s\"",
                    resources.getString(StringIds.BITRATE_MIN),
                    uri.getQueryParameter(key)
                ));
            } else if (key.equals("bitrateMax")) {
                if (subtitle.length() > 0) {
                    subtitle.append(", ");
                }
                subtitle.append(String.format(
                    "%1$s: \"%2$s\"",
                    resources.getString(StringIds.BITRATE_MAX),
                    uri.getQueryParameter(key)
                ));
            }
        }

        String image;
        // An empty or unknown exact key falls back to the folder image.
        switch (exactKey) {
            case "country":
                image = "#CountryImage";
                break;
            case "language":
                image = "#LanguageImage";
                break;
            case "tag":
                image = "#TagImage";
                break;
            default:
                image = "#FolderImage";
                break;
        }

        builder.text = MediaHelper.capitalize(exactValue);
        builder.detail = subtitle.toString();
        builder.key = image;
        // A query with no extra filters shows the "any filter" string instead of an empty detail.
        if (TextUtils.isEmpty(builder.detail)) {
            builder.detail = resources.getString(StringIds.ANY_FILTER);
        }

        return builder.build();
    }

    /**
     * Counts loaded rows, leaving out a trailing type-0 row with no payload while paging. Example:
     * 100 stations plus a placeholder count as 100. A lone error row on a search page counts as 0.
     */
    private int countVisible() {
        int count = loadedItems.size();
        if (count > 0 && pager != null) {
            MediaSource last = (MediaSource) loadedItems.get(count - 1);
            if (!last.isSeekable() && last.getTag() == null) {
                --count;
            }
        }
        return count;
    }

    /**
     * Saved sort key for this list, stored under path + "?" + filterKey, such as
     * "/stations/search?tag".
     */
    private String cacheKey() {
        String key = path + "?" + filterKey;
        return AppManager.INSTANCE.getPreferences().getCachedPage(key);
    }

    /**
     * Removes the row from the shown list and from loadedItems; when both are the same list, one
     * removal is enough. The playlist link is dropped because the list changed, the summary count
     * is refreshed, and listeners are told only when flag is set.
     */
    private void removeItem(MediaSource source, boolean flag) {
        items.remove(source);
        List l = loadedItems;
        if (l != items) {
            l.remove(source);
        }
        lastLoadTime = 0;
        SongDetails details = getSongDetails();
        ((ListHeader) details).refreshState();

        if (flag) {
            PlaybackService.Callback cb = listener;
            if (cb != null) {
                cb.onReady();
            }
        }
    }

    private void clearHeader() {
        header = null;
    }

    private void cancelTasks() {
        loadTask.cancel();
        filterTask.cancel();
        searchTask.cancel();
    }

    /**
     * Writes under the same key cacheKey reads; a null value clears the saved sort.
     */
    private void storeCachedPage(String val) {
        String key = path + "?" + filterKey;
        AppManager.INSTANCE.getPreferences().putCachedPage(key, val);
    }

    /**
     * Changes only when the endpoint differs, and path is updated only then. reloadAll then clears
     * filters and sort, which the caller sets again.
     */
    private void setBasePath(String endpoint, String path) {
        if (!this.endpoint.equals(endpoint)) {
            this.endpoint = endpoint;
            this.path = path;
            reloadAll();
        }
    }

    /**
     * Same "Label: "value"" list as buildItemInfo's detail, but for the current URI and without
     * the "any filter" fallback, so it returns "" when there are no extra filters.
     */
    private String buildFilterSummary() {
        Set<String> keys = uri.getQueryParameterNames();
        StringBuilder subtitle = new StringBuilder();
        String exactKey = "";

        for (String key : keys) {
            if (key.endsWith("Exact")) {
                exactKey = key.replace("Exact", "");
            } else if (key.equals(exactKey)) {
                // The exact filter's own value is left out of the summary because it is the title.
                uri.getQueryParameter(key);
            } else if (key.equals("country")) {
                if (subtitle.length() > 0) {
                    subtitle.append(", ");
                }
                subtitle.append(String.format(
                    "%1$s: \"%2$s\"",
                    resources.getString(StringIds.COUNTRY),
                    uri.getQueryParameter(key)
                ));
            } else if (key.equals("language")) {
                if (subtitle.length() > 0) {
                    subtitle.append(", ");
                }
                subtitle.append(String.format(
                    "%1$s: \"%2$s\"",
                    resources.getString(StringIds.LANGUAGE),
                    uri.getQueryParameter(key)
                ));
            } else if (key.equals("tag")) {
                if (subtitle.length() > 0) {
                    subtitle.append(", ");
                }
                subtitle.append(String.format(
                    "%1$s: \"%2$s\"",
                    resources.getString(StringIds.TAG),
                    uri.getQueryParameter(key)
                ));
            } else if (key.equals("codec")) {
                if (subtitle.length() > 0) {
                    subtitle.append(", ");
                }
                subtitle.append(String.format(
                    "%1$s: \"%2$s\"",
                    resources.getString(StringIds.CODEC),
                    uri.getQueryParameter(key)
                ));
            } else if (key.equals("bitrateMin")) {
                if (subtitle.length() > 0) {
                    subtitle.append(", ");
                }
                subtitle.append(String.format(
                    "%1$s: \"%2$s\"",
                    resources.getString(StringIds.BITRATE_MIN),
                    uri.getQueryParameter(key)
                ));
            } else if (key.equals("bitrateMax")) {
                if (subtitle.length() > 0) {
                    subtitle.append(", ");
                }
                subtitle.append(String.format(
                    "%1$s: \"%2$s\"",
                    resources.getString(StringIds.BITRATE_MAX),
                    uri.getQueryParameter(key)
                ));
            }
        }

        return subtitle.toString();
    }

    /**
     * Wraps the playable rows and inserts them into the current playlist. With b set, they go
     * right after the current track; otherwise they go at the current position and playback starts
     * there. Example: 5 tracks, index 4, b set gives next 5, which is not below the size, so they
     * are appended. With b clear and index -1 they are appended, and the index becomes the first
     * inserted row.
     */
    @Override
    public void updateQueue(List list, boolean b) {
        MediaPlayerManager mgr = AppManager.INSTANCE.getPlayerService();
        List base = mgr.getPlaylistSnapshotA().getList(mgr.isMuted());
        int size = list.size();
        ArrayList prepared = new ArrayList<>();
        prepared.ensureCapacity(size);

        for (MediaSource item : (List<MediaSource>) list) {
            // Adds a MediaItem only for station rows; the index argument counts down with the
            // loop.
            collectWrapped(item, prepared, size);
            --size;
        }

        if (prepared.isEmpty()) {
            // Shown when no station row was selected, for example a selection of folders only.
            AppManager.showToastRes(StringIds.NO_ITEMS, -1);
        } else {
            int idx = mgr.getCurrentIndex();
            if (b) {
                int next = idx + 1;
                if (next >= base.size()) {
                    base.addAll(prepared);
                } else {
                    base.addAll(next, prepared);
                }
            } else {
                if (idx >= 0 && idx < base.size()) {
                    base.addAll(idx, prepared);
                } else {
                    base.addAll(prepared);
                    idx = base.size() - prepared.size();
                }
                mgr.setCurrentIndex(idx);
                mgr.playAfterFocus();
            }

            AppManager.showToastText(String.format(
                resources.getString(StringIds.ADDED_NEXT),
                prepared.size()
            ), -1);
        }
    }

    @Override
    public void notifyItemChanged(PlaybackService.Callback cb) {
        listener = cb;
    }

    /**
     * Only marks the list stale and clears the shown list; running workers are left alone.
     */
    @Override
    public void stop() {
        needsReload = true;
        items = null;
    }

    /**
     * Root menu: four folder rows, then, if any queries are pinned, a header row of type 8 and one
     * row of type 5 (folder plus pinned) for each pinned URI. The builder is shared across rows,
     * so each row sets the fields it needs before build.
     */
    protected List buildRootItems() {
        ArrayList result = new ArrayList<>();
        ItemInfo.ItemInfoBuilder builder = new ItemInfo.ItemInfoBuilder();
        result.ensureCapacity(4);

        builder.text = resources.getString(StringIds.SEARCH_STATIONS);
        builder.key = "#StationImage";
        result.add(new ListItem(Uri.parse("/stations/search"), "", builder.build(), 1));

        builder.text = resources.getString(StringIds.COUNTRIES);
        builder.key = "#CountryImage";
        result.add(new ListItem(Uri.parse("/countries"), "", builder.build(), 1));

        builder.text = resources.getString(StringIds.LANGUAGES);
        builder.key = "#LanguageImage";
        result.add(new ListItem(Uri.parse("/languages"), "", builder.build(), 1));

        builder.text = resources.getString(StringIds.TAGS);
        builder.key = "#TagImage";
        result.add(new ListItem(Uri.parse("/tags"), "", builder.build(), 1));

        Collection pinned = settings.getPinnedQueries();
        if (!pinned.isEmpty()) {
            builder.text = resources.getString(StringIds.PINNED_HEADER);
            builder.key = null;
            result.add(new ListItem(Uri.EMPTY, "", builder.build(), 8));

            for (String query : (Collection<String>) pinned) {
                Uri item = Uri.parse(query);
                result.add(new ListItem(item, "", buildItemInfo(builder, item), 5));
            }
        }

        return result;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void skipToNext() {
    }

    /**
     * Fetches one window of stations. No sort means click count, descending. Click count and votes
     * sort descending, and votes also switch the count shown in the detail. Any other field, such
     * as "name", sorts ascending and shows click counts. A search term adds a leading "name"
     * parameter.
     */
    protected List loadStationItems(PageWindow win) {
        MediaSource item = null;
        ArrayList out = new ArrayList<>();
        boolean reverse;
        int mode;
        String order = getCurrentSessionId();
        if (TextUtils.isEmpty(order)) {
            reverse = true;
            mode = 0;
            order = "clickcount";
        } else if ("clickcount".equals(order)) {
            reverse = true;
            mode = 0;
        } else if ("votes".equals(order)) {
            reverse = true;
            mode = 1;
        } else {
            reverse = false;
            mode = 0;
        }

        QueryParam[] params = TextUtils.isEmpty(searchTerm)
            ? new QueryParam[]{
            new QueryParam("order", order),
            new QueryParam("reverse", String.valueOf(reverse)),
            new QueryParam("offset", String.valueOf(win.getOffset())),
            new QueryParam("limit", String.valueOf(win.getLimit()))
        }
            : new QueryParam[]{
            new QueryParam("name", searchTerm),
            new QueryParam("order", order),
            new QueryParam("reverse", String.valueOf(reverse)),
            new QueryParam("offset", String.valueOf(win.getOffset())),
            new QueryParam("limit", String.valueOf(win.getLimit()))
        };

        ErrorHolder error = new ErrorHolder();
        JsonReader reader = openJsonReader(endpoint, params, error);
        if (reader == null) {
            // A failed request yields a single type-0 row with the error text as its title.
            // Because that title is not null, `getRepeatMode` never treats it as a next-page
            // marker.
            out.add(new ListItem(Uri.EMPTY, error.message, null, 0));
            return out;
        }

        // One Station object is reused; parse overwrites it for each array element.
        Station station = new Station();
        ItemInfo.ItemInfoBuilder builder = new ItemInfo.ItemInfoBuilder();
        Thread thread = Thread.currentThread();

        try {
            reader.beginArray();
            // An interrupt from cancel ends the loop, and the rows read so far are still returned.
            while (reader.hasNext() && !thread.isInterrupted()) {
                station.parse(reader);

                String title = station.getName();
                String country = station.getCountry();
                String lang = station.getLanguage();
                String tags = station.getTags();
                String logo = station.getFavicon();

                // Joins country and languages. For example, "Germany" with "german,english" gives
                // "Germany (german, english)", and an empty country leaves just "german, english".
                if (!TextUtils.isEmpty(lang)) {
                    if (!TextUtils.isEmpty(country)) {
                        country = String.format("%1$s (%2$s)", country, lang.replace(",", ", "));
                    } else {
                        country = lang.replace(",", ", ");
                    }
                }

                // Example: click count 120 with tags "jazz,blues" gives "120 | jazz, blues", and
                // with no tags just "120".
                String detail = !TextUtils.isEmpty(tags)
                    ? String.format(
                    "%1$d | %2$s",
                    mode != 0 ? station.getVotes() : station.getClickCount(),
                    tags.replace(",", ", ")
                )
                    : String.format(
                    "%1$d",
                    mode != 0 ? station.getVotes() : station.getClickCount()
                );

                builder.text = title;
                builder.detail = country;
                builder.summary = detail;
                builder.key = logo;

                // The row's URI is the resolved stream URL, and its title holds the encoded
                // station rather than a display name.
                item = new ListItem(
                    Uri.parse(station.getUrlResolved()),
                    MediaInfoManager.encodeStation(station),
                    builder.build(),
                    2
                );
                out.add(item);
            }

            reader.endArray();
            // A full page gets a trailing placeholder that requests the next page
            if (out.size() == win.getLimit()) {
                out.add(new ListItem(Uri.EMPTY, null, null, 0));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
        } finally {
            try {
                reader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return out;
    }

    @Override
    public void setQueue(List list) {
    }

    /**
     * Sends a GET to the API base plus path and params with a 5000 ms connect timeout. Only status
     * 200 returns a reader; any other status calls retireCurrentServer and fills the error holder.
     * When a reader is returned the connection stays open, and closing the reader later closes its
     * stream.
     */
    protected JsonReader openJsonReader(String path, QueryParam[] params, ErrorHolder error) {
        HttpURLConnection conn = null;
        JsonReader reader = null;

        try {
            conn = (HttpURLConnection) buildUrl(path, params).openConnection();
            conn.setRequestProperty("User-Agent", "Spectrolizer/1.0");
            conn.setConnectTimeout(5000);
            conn.connect();

            int code = conn.getResponseCode();
            if (code == 200) {
                reader = new JsonReader(new InputStreamReader(
                    conn.getInputStream(),
                    StandardCharsets.UTF_8
                ));
            } else {
                RadioBrowserProvider.retireCurrentServer();
                error.message = "Service temporarily unavailable! Server returns HTTP response code: " + code;
            }
        } catch (InterruptedIOException ex) {
            ex.printStackTrace();
            error.message = "IO error: " + ex.getLocalizedMessage();
        } catch (UnknownHostException ex) {
            ex.printStackTrace();
            error.message = "Please connect to the Internet. " + ex.getLocalizedMessage();
        } catch (Exception ex) {
            ex.printStackTrace();
            error.message = "A server error, try again later. " + ex.getLocalizedMessage();
        } finally {
            // The connection is released here only when no reader took over its stream.
            if (reader == null && conn != null) {
                conn.disconnect();
            }
        }

        return reader;
    }

    @Override
    public String describeIndex(int i) {
        return "";
    }

    /**
     * Summary item for a filtered search: capitalized title, the filter summary, the visible
     * station count, and the pinned icon id plus a suffix when the current URI string is pinned.
     * Example: 30 stations, pinned, gives "<count label>: 30, <pinned suffix>".
     */
    public ItemInfo buildStationsInfo(String title) {
        String key = uri.toString();
        Collection pinned = settings.getPinnedQueries();
        boolean isPinned = pinned.contains(key);

        ItemInfo.ItemInfoBuilder builder = new ItemInfo.ItemInfoBuilder();
        builder.text = MediaHelper.capitalize(title);
        builder.detail = buildFilterSummary();
        builder.summary = String.format(
            "%1$s: %2$d",
            resources.getString(StringIds.STATION_COUNT),
            countVisible()
        );
        builder.priority = isPinned ? DrawableIds.ICON_PINNED : DrawableIds.ICON_UNPINNED;
        if (isPinned) {
            builder.summary += ", " + resources.getString(StringIds.PINNED_SUFFIX);
        }

        return builder.build();
    }

    @Override
    public void release() {
        // Interrupts all three workers; their results are dropped because each worker field is
        // cleared.
        cancelTasks();
    }

    /**
     * No sort means station count, descending. "stationcount" sorts descending and other fields
     * ascending. Each tag row links to an exact tag search with the name URL-encoded, so "hip hop"
     * becomes "/stations/search?tagExact=true&tag=hip%20hop".
     */
    protected List loadTagItems() {
        ArrayList out = new ArrayList<>();
        boolean reverse;
        String order = getCurrentSessionId();
        if (TextUtils.isEmpty(order)) {
            reverse = true;
            order = "stationcount";
        } else {
            reverse = "stationcount".equals(order);
        }

        QueryParam[] params = {
            new QueryParam("order", order),
            new QueryParam("reverse", String.valueOf(reverse))
        };

        ErrorHolder error = new ErrorHolder();
        JsonReader reader = openJsonReader(endpoint, params, error);
        if (reader == null) {
            out.add(new ListItem(Uri.EMPTY, error.message, null, 0));
            return out;
        }

        Tag tag = new Tag();
        ItemInfo.ItemInfoBuilder builder = new ItemInfo.ItemInfoBuilder();
        Thread thread = Thread.currentThread();

        try {
            reader.beginArray();
            while (reader.hasNext() && !thread.isInterrupted()) {
                tag.parse(reader);

                builder.text = MediaHelper.capitalize(tag.getName());
                builder.summary = String.format("%1$d", tag.getStationCount());
                Uri item = Uri.parse(String.format("/stations/search?tagExact=true&tag=%1$s", Uri.encode(tag.getName())));
                out.add(new ListItem(item, "", builder.build(), 1));
            }

            reader.endArray();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
        } finally {
            try {
                reader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return out;
    }

    /**
     * Appends wrapped station rows to the end of the current playlist without changing what is
     * playing.
     */
    @Override
    public void addToQueue(List list) {
        MediaPlayerManager mgr = AppManager.INSTANCE.getPlayerService();
        PlaylistStore base = mgr.getPlaylistSnapshotA();
        int size = list.size();
        ArrayList prepared = new ArrayList<>();
        prepared.ensureCapacity(size);

        for (MediaSource item : (List<MediaSource>) list) {
            collectWrapped(item, prepared, size);
            --size;
        }

        if (prepared.isEmpty()) {
            AppManager.showToastRes(StringIds.NO_ITEMS, -1);
        } else {
            base.getList(mgr.isMuted()).addAll(prepared);
            AppManager.showToastText(String.format(
                resources.getString(StringIds.ADDED_TO_END),
                prepared.size()
            ), -1);
        }
    }

    /**
     * Shows the current path. A stale list starts a full background load; otherwise the loaded
     * rows are shown again, which also replaces any search result, since the term is cleared.
     */
    @Override
    public void skipToPrevious() {
        SongDetails details = getSongDetails();
        // Keeps the header built by getSongDetails in the field.
        if (header == null) {
            header = (ListHeader) details;
        }

        searchTerm = "";
        if (needsReload) {
            // A null pager makes LoadTask load the first window instead of appending.
            pager = null;
            // The next local search rebuilds its index for the new rows.
            markFirstLoad();
            // Progress code 2 is sent before a full load starts; `clearQueue` (the next page) sends 0
            // and the local search sends 1.
            notifyState(2);
            loadTask.start();
            needsReload = false;
        } else {
            showItems(loadedItems);
        }
    }

    public long getLastLoadTime() {
        return lastLoadTime;
    }

    @Override
    public SongDetails getSongDetails() {
        if (header == null) {
            header = new ListHeader();
        }
        return header;
    }

    /**
     * Resets everything tied to the old endpoint: header, shown list, exact filter and sort.
     */
    protected void reloadAll() {
        clearHeader();
        stop();
        setFilters("", "");
        setDataSource("");
    }

    /**
     * Adds one station row to the given queue and reports success or failure; folders and messages
     * are ignored.
     */
    @Override
    public void prepareItem(MediaSource item, PlaybackQueue queue) {
        if (item.isAvailable() && !item.isExplicit()) {
            if (queue.addItem(item)) {
                AppManager.showToastRes(StringIds.ADDED_ITEM, -1);
            } else {
                AppManager.showToastRes(StringIds.NOT_ADDED, -1);
            }
        }
    }

    /**
     * Example: "/stations/search?tagExact=true&tag=jazz&order=votes" gives endpoint
     * "/stations/search?tagExact=true&tag=jazz", path "/stations/search", filter ("tag", "jazz")
     * and sort "votes". The base path is set first because an endpoint change clears filters and
     * sort, which are then set again from the URI.
     */
    protected void updateFromUri() {
        String base = uri.getPath();
        if (base == null) {
            base = "";
        }

        // The sort order is taken from the query below; the endpoint leaves it out, since each
        // load appends the current one.
        Uri.Builder noOrder = uri.buildUpon().clearQuery();
        // Query access throws on opaque URIs, so those keep only the path.
        if (uri.isHierarchical()) {
            for (String key : uri.getQueryParameterNames()) {
                if (!key.equalsIgnoreCase("order")) {
                    for (String value : uri.getQueryParameters(key)) {
                        noOrder.appendQueryParameter(key, value);
                    }
                }
            }
        }
        String query = noOrder.build().getEncodedQuery();
        // With no other parameters the endpoint is just the path, so no bare "?" is left.
        setBasePath(TextUtils.isEmpty(query) ? base : base + "?" + query, base);

        String order = "";
        String exactKey = "";
        String exactValue = "";

        if (uri.isHierarchical()) {
            for (String key : uri.getQueryParameterNames()) {
                if (key.equalsIgnoreCase("order")) {
                    order = uri.getQueryParameter(key);
                } else if (key.endsWith("Exact")) {
                    exactKey = key.replace("Exact", "");
                } else if (key.equals(exactKey)) {
                    exactValue = uri.getQueryParameter(key);
                }
            }
        }

        setFilters(exactKey, exactValue);
        setDataSource(order);
    }

    @Override
    public void playUri(Uri uri) {
        // An equal URI changes nothing, so the loaded list and filters stay.
        if (!uri.equals(this.uri)) {
            this.uri = uri;
            updateFromUri();
        }
    }

    protected void updateResources() {
        if (context != null) {
            resources = context.getResources();
            // On the root menu, a dirty settings flag is cleared and the list is marked for
            // reload, so pinned rows are rebuilt.
            if (TextUtils.isEmpty(path) && settings.isDirty()) {
                settings.clearDirty();
                stop();
            }
        }
    }

    /**
     * Hands a station row's stream URI and heading to the current screen for sharing; it does
     * nothing without a screen or for a non-station row.
     */
    @Override
    public void playItem(MediaSource item) {
        MainScreenController controller = AppManager.getCurrentScreen();
        if (controller == null) {
            return;
        }

        if (!item.isAvailable() || item.isExplicit()) {
            return;
        }

        Uri uri = item.getUri();
        if (uri != null) {
            String title = item.getInfo().getHeading().toString();
            controller.shareLink(uri, title);
        } else {
            AppManager.showToastRes(StringIds.NO_URI, 0);
        }
    }

    /**
     * Runs when the exact filter key changes; the old value and sort do not fit the new key, so
     * both are cleared.
     */
    protected void reloadItems() {
        clearHeader();
        stop();
        setFilterValue("");
        setDataSource("");
    }

    @Override
    public PlayerSession getSessionHolder() {
        // Returns a new FilterMenu each time, parsed from the current URI.
        switchTrack();
        return new FilterMenu(this);
    }

    /**
     * Runs when the filter value changes: the header and list are rebuilt on the next load.
     */
    protected void resetItems() {
        clearHeader();
        stop();
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    /**
     * Used when a next page is appended. Unlike showItems it keeps lastLoadTime, so the existing
     * playlist link survives, and it fires onReady instead of onQueueChanged.
     */
    protected void setItemsAndNotify(List list) {
        items = list;
        SongDetails details = getSongDetails();
        ((ListHeader) details).refreshState();

        PlaybackService.Callback cb = listener;
        if (cb != null) {
            cb.onReady();
        }
    }

    /**
     * Wraps the playable rows, appends them to the list from getPlaylistSnapshot, moves to index 0
     * and starts playback.
     */
    @Override
    public void removeFromQueue(List list) {
        MediaPlayerManager mgr = AppManager.INSTANCE.getPlayerService();
        ArrayList prepared = new ArrayList<>();
        int size = list.size();
        prepared.ensureCapacity(size);

        for (MediaSource item : (List<MediaSource>) list) {
            collectWrapped(item, prepared, size);
            --size;
        }

        if (prepared.isEmpty()) {
            AppManager.showToastRes(StringIds.NO_ITEMS, -1);
        } else {
            PlaylistStore store = mgr.getPlaylistSnapshot();
            store.getList(mgr.isMuted()).addAll(prepared);
            mgr.setCurrentIndex(0);
            mgr.playAfterFocus();
            AppManager.showToastText(String.format(
                resources.getString(StringIds.ADDED_AND_PLAYING),
                prepared.size()
            ), -1);
        }
    }

    /**
     * Replaces the shown list and drops the playlist link, so the next tap builds a new playlist.
     */
    protected void showItems(List list) {
        items = list;
        lastLoadTime = 0;
        SongDetails details = getSongDetails();
        ((ListHeader) details).refreshState();

        PlaybackService.Callback cb = listener;
        if (cb != null) {
            cb.onQueueChanged(list);
        }
    }

    @Override
    public PendingIntent createQueueIntent(List list) {
        return null;
    }

    protected void notifyState(int code) {
        PlaybackService.Callback cb = listener;
        if (cb != null) {
            cb.onProgress(code);
        }
    }

    @Override
    public String getCurrentTitle() {
        return null;
    }

    /**
     * Reuses the playlist this list filled earlier if its timestamp matches lastLoadTime. In that
     * case a null selection starts at index 0, and a row whose payload is in that list jumps to
     * it. Otherwise every playable row is wrapped into a new playlist, the selected row (or the
     * first) moves to the front, and the playlist and this list share a fresh timestamp.
     */
    public void playFromItem(MediaSource selected) {
        MediaPlayerManager mgr = AppManager.INSTANCE.getPlayerService();
        PlaylistStore store = mgr.getPlaylistSnapshotA();
        boolean found = false;
        long last = getLastLoadTime();

        // Zero means this list has not filled a playlist since it was last shown.
        if (last != 0) {
            if (store.getTimestamp() == last) {
                found = true;
            } else {
                PlaylistStore target = mgr.findPlaylist(last, false);
                if (target != null) {
                    found = true;
                    store = target;
                }
            }
        }

        List existing = store.getList(mgr.isMuted());
        if (found) {
            if (selected == null) {
                mgr.setCurrentIndex(0);
                mgr.playAfterFocus();
                return;
            }

            // The payload is the wrapper stored when an earlier playlist was built from this row.
            MediaItem tag = (MediaItem) selected.getTag();
            if (tag != null) {
                int idx = existing.indexOf(tag);
                if (idx >= 0) {
                    mgr.setCurrentIndex(idx);
                    mgr.playAfterFocus();
                    return;
                }
            }
        }

        // The shown list, so after a local search only the matches are queued.
        List items = getQueueItems();
        if (items == null) {
            return;
        }

        ArrayList prepared = new ArrayList<>();
        prepared.ensureCapacity(items.size());
        MediaItem start = null;

        for (MediaSource item : (List<MediaSource>) items) {
            if (item.isAvailable() && !item.isExplicit()) {
                MediaItem wrapped = new MediaItem(item);
                // Links the row to its wrapper so a later tap can find it in this playlist.
                item.setTag(wrapped);
                prepared.add(wrapped);
                if (item == selected) {
                    start = wrapped;
                }
            }
        }

        if (prepared.isEmpty()) {
            AppManager.showToastRes(StringIds.NO_ITEMS, -1);
        } else {
            if (start == null) {
                start = (MediaItem) prepared.get(0);
            }

            PlaylistStore store2 = mgr.getPlaylistSnapshot();
            List dest = store2.getList(mgr.isMuted());
            dest.addAll(prepared);
            // Moving the start track changes positions, so its index is looked up after the move.
            store2.moveToFront(start);

            // The same elapsed-time value goes on the playlist and into lastLoadTime, which is how
            // later taps find it.
            long time = SystemClock.elapsedRealtime();
            store2.setTimestamp(time);
            setLastLoadTime(time);
            mgr.setCurrentIndex(dest.indexOf(start));
            mgr.playAfterFocus();
        }
    }

    @Override
    public void removeItem(MediaSource selected) {
        int mode = AppManager.INSTANCE.getPreferences().getSelectionMode();

        // The saved selection mode picks how many stations around the tap are queued: 1, 10 or
        // 100, with any other value queueing the whole list.
        switch (mode) {
            case 1:
                playRange(selected, 1);
                break;
            case 2:
                playRange(selected, 10);
                break;
            case 3:
                playRange(selected, 100);
                break;
            default:
                playFromItem(selected);
                break;
        }
    }

    /**
     * Queues up to `range` playable stations around `center` and starts at `center`. A null row or
     * a non-positive range falls back to `playFromItem`.
     */
    public void playRange(MediaSource center, int range) {
        if (center == null || range <= 0) {
            playFromItem(center);
            return;
        }

        MediaPlayerManager mgr = AppManager.INSTANCE.getPlayerService();
        PlaylistStore store = mgr.getPlaylistSnapshotA();
        boolean found = false;
        long last = getLastLoadTime();

        if (last != 0) {
            if (store.getTimestamp() == last) {
                found = true;
            } else {
                PlaylistStore target = mgr.findPlaylist(last, false);
                if (target != null) {
                    store = target;
                    found = true;
                }
            }
        }

        List items = getQueueItems();
        if (items == null) {
            return;
        }

        int end;
        MediaItem wrapped = null;
        ArrayList prepared = new ArrayList<>();
        prepared.ensureCapacity(range);
        // A row not in the shown list queues nothing.
        int idx = items.indexOf(center);
        if (idx == -1) {
            return;
        }

        int last2 = items.size() - 1;
        int start = idx;
        end = idx;

        // Center the window on the selected item, shifting it to stay inside the list
        if (range > 1) {
            // Example with 20 rows (last2 19) and range 10. At index 3, half is 5, start -1 and
            // end 8; start moves to 0 and end to 9, giving rows 0 to 9. At index 18, start 14 and
            // end 23 shift to 10 and 19. A range of 1 keeps just the tapped row.
            int half = range / 2;
            start -= half - 1;
            end = idx + half;
            if (end > last2) {
                start -= end - last2;
                end = last2;
            }
            if (start < 0) {
                end -= start;
                start = 0;
            }
            if (end > last2) {
                end = last2;
            }
        }

        List queue;
        // When the old playlist is found, existing wrappers are reused and that playlist is
        // cleared and refilled; otherwise new wrappers go into a new playlist.
        if (found) {
            for (int i = start; i <= end; i++) {
                MediaSource item = (MediaSource) items.get(i);
                if (item.isAvailable() && !item.isExplicit()) {
                    MediaItem t = (MediaItem) item.getTag();
                    if (t == null) {
                        t = new MediaItem(item);
                        item.setTag(t);
                    }
                    prepared.add(t);
                    if (i == idx) {
                        wrapped = t;
                    }
                }
            }

            // Non-station rows inside the window leave it short, so it grows one row down and one
            // row up per pass until range stations are found or the list runs out. Rows found
            // above are inserted at the front to keep list order.
            while (prepared.size() < range && (end < last2 || start > 0)) {
                if (end < last2) {
                    ++end;
                    MediaSource item = (MediaSource) items.get(end);
                    if (item.isAvailable() && !item.isExplicit()) {
                        MediaItem t = (MediaItem) item.getTag();
                        if (t == null) {
                            t = new MediaItem(item);
                            item.setTag(t);
                        }
                        prepared.add(t);
                        if (prepared.size() >= range) {
                            break;
                        }
                    }
                }
                if (start > 0) {
                    --start;
                    MediaSource item = (MediaSource) items.get(start);
                    if (item.isAvailable() && !item.isExplicit()) {
                        MediaItem t = (MediaItem) item.getTag();
                        if (t == null) {
                            t = new MediaItem(item);
                            item.setTag(t);
                        }
                        prepared.add(0, t);
                    }
                }
            }

            queue = store.getList(mgr.isMuted());
            queue.clear();
        } else {
            for (int i = start; i <= end; i++) {
                MediaSource item = (MediaSource) items.get(i);
                if (item.isAvailable() && !item.isExplicit()) {
                    MediaItem t = new MediaItem(item);
                    item.setTag(t);
                    prepared.add(t);
                    if (i == idx) {
                        wrapped = t;
                    }
                }
            }

            while (prepared.size() < range && (end < last2 || start > 0)) {
                if (end < last2) {
                    ++end;
                    MediaSource item = (MediaSource) items.get(end);
                    if (item.isAvailable() && !item.isExplicit()) {
                        MediaItem t = new MediaItem(item);
                        item.setTag(t);
                        prepared.add(t);
                        if (prepared.size() >= range) {
                            break;
                        }
                    }
                }
                if (start > 0) {
                    --start;
                    MediaSource item = (MediaSource) items.get(start);
                    if (item.isAvailable() && !item.isExplicit()) {
                        MediaItem t = new MediaItem(item);
                        item.setTag(t);
                        prepared.add(0, t);
                    }
                }
            }

            store = mgr.getPlaylistSnapshot();
            queue = store.getList(mgr.isMuted());
        }

        if (prepared.isEmpty()) {
            AppManager.showToastRes(StringIds.NO_ITEMS, -1);
            return;
        }

        // If the tapped row is not playable, playback starts at the first queued station.
        if (wrapped == null) {
            wrapped = (MediaItem) prepared.get(0);
        }

        queue.addAll(prepared);
        store.moveToFront(wrapped);

        long now = SystemClock.elapsedRealtime();
        store.setTimestamp(now);
        setLastLoadTime(now);
        mgr.setCurrentIndex(queue.indexOf(wrapped));
        mgr.playAfterFocus();
    }

    /**
     * Saves the explicit sort for this path and filter and writes it straight into the header,
     * without a rebuild.
     */
    @Override
    public void clearNotifications() {
        storeCachedPage(sortOrder);
        ListHeader header = this.header;
        if (header != null) {
            header.sortKey = sortOrder;
        }
    }

    protected void clearHeaderAndReset() {
        header = null;
        stop();
    }

    @Override
    public boolean isShuffleEnabled() {
        // True while a search term is active.
        return !TextUtils.isEmpty(searchTerm);
    }

    /**
     * Collects the stream URIs of the selected stations and shares them through the current
     * screen. The count toast appears only if the share call reports success.
     */
    @Override
    public void shuffleQueue(List list) {
        MainScreenController controller = AppManager.getCurrentScreen();
        if (controller == null) {
            return;
        }

        int remaining = list.size();
        ArrayList uris = new ArrayList<>();
        uris.ensureCapacity(remaining);

        for (MediaSource item : (List<MediaSource>) list) {
            collectUri(controller, item, uris, remaining);
            --remaining;
        }

        if (uris.isEmpty()) {
            AppManager.showToastRes(StringIds.NO_ITEMS, -1);
        } else if (controller.shareFiles(uris, "")) {
            AppManager.showToastText(String.format(
                resources.getString(StringIds.SHARED_COUNT),
                uris.size()
            ), -1);
        }
    }

    /**
     * Adds the station rows themselves, not wrappers, to the given queue and reports how many it
     * accepted.
     */
    @Override
    public void loadQueue(List list, PlaybackQueue queue) {
        int total = list.size();
        ArrayList items = new ArrayList<>();
        items.ensureCapacity(total);

        for (MediaSource item : (List<MediaSource>) list) {
            collectItem(item, items, total);
            --total;
        }

        if (items.isEmpty()) {
            AppManager.showToastRes(StringIds.NO_ITEMS, -1);
        } else {
            int added = queue.addItems(items, false);
            if (added > 0) {
                AppManager.showToastText(String.format(
                    resources.getString(StringIds.ADDED_TO_PLAYLIST),
                    added
                ), -1);
            } else {
                AppManager.showToastRes(StringIds.NOTHING_ADDED, -1);
            }
        }
    }

    protected void markFirstLoad() {
        firstLoad = true;
    }

    /**
     * With a pager and loaded rows this appends the next page; otherwise LoadTask loads the first
     * page and replaces the list.
     */
    @Override
    public void clearQueue() {
        notifyState(0);
        loadTask.start();
    }

    /**
     * The key is set first, because a key change clears the value, and the value is set after
     * that.
     */
    public void setFilters(String key, String value) {
        setFilterKey(key);
        setFilterValue(value);
    }

    @Override
    public List getQueueItems() {
        return items;
    }

    public void setFilterKey(String key) {
        if (key == null) {
            key = "";
        }

        // Only a real change resets the list; the same key keeps the loaded rows.
        if (!filterKey.equals(key)) {
            filterKey = key;
            reloadItems();
        }
    }

    @Override
    public PendingIntent buildActionIntent() {
        return null;
    }

    public void setFilterValue(String value) {
        if (value == null) {
            value = "";
        }

        // Only a real change resets the header and list.
        if (!filterValue.equals(value)) {
            filterValue = value;
            resetItems();
        }
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    public void setLastLoadTime(long time) {
        lastLoadTime = time;
    }

    @Override
    public void playCompleted() {
    }

    @Override
    public PendingIntent createActionIntent(MediaSource target, boolean after) {
        return null;
    }

    /**
     * Appends a wrapper for one station row to the end of the current playlist.
     */
    @Override
    public void refreshItem(MediaSource target) {
        if (target.isAvailable() && !target.isExplicit()) {
            MediaPlayerManager mgr = AppManager.INSTANCE.getPlayerService();
            PlaylistStore store = mgr.getPlaylistSnapshotA();
            store.getList(mgr.isMuted()).appendEntry(new MediaItem(target));
        }
    }

    public void startFilterTask() {
        // Builds the search index once per load; later searches on the same rows reuse it.
        if (firstLoad) {
            filterTask.start();
            firstLoad = false;
        }
    }

    @Override
    public void addItem(MediaSource target) {
    }

    /**
     * Inserts one playable station right after the current track, or at the current position and
     * starts playing it. The position rules are the same as in `updateQueue`.
     */
    @Override
    public void setItemState(MediaSource target, boolean after) {
        if (target.isAvailable() && !target.isExplicit()) {
            MediaPlayerManager mgr = AppManager.INSTANCE.getPlayerService();
            PlaylistStore store = mgr.getPlaylistSnapshotA();
            ArrayList queue = store.getList(mgr.isMuted());
            int idx = mgr.getCurrentIndex();
            if (after) {
                int i = idx + 1;
                if (i >= queue.size()) {
                    queue.add(new MediaItem(target));
                } else {
                    queue.add(i, new MediaItem(target));
                }
            } else {
                if (idx >= 0 && idx < queue.size()) {
                    queue.add(idx, new MediaItem(target));
                } else {
                    queue.add(new MediaItem(target));
                    idx = queue.size() - 1;
                }
                mgr.setCurrentIndex(idx);
                mgr.playAfterFocus();
            }
        }
    }

    /**
     * On the station search path the term goes to the server: paging restarts and a full load
     * begins. On other lists it filters the loaded rows locally, building the index first if
     * needed.
     */
    @Override
    public void setSessionId(String term) {
        if ("/stations/search".equalsIgnoreCase(path)) {
            searchTerm = term;
            pager = null;
            needsReload = true;
            notifyState(2);
            loadTask.start();
        } else {
            startFilterTask();
            searchTerm = term;
            notifyState(1);
            searchTask.start();
        }
    }

    @Override
    public void setDataSource(String order) {
        // A null sort is treated as "", meaning the header's saved or default key.
        if (order == null) {
            order = "";
        }

        // A new sort rebuilds the header, which reads the saved key again, and marks the list for
        // reload.
        if (!sortOrder.equals(order)) {
            sortOrder = order;
            clearHeaderAndReset();
        }
    }

    @Override
    public boolean isRepeatEnabled() {
        return false;
    }

    @Override
    public PendingIntent createServiceIntent(List chosen, boolean after) {
        return null;
    }

    @Override
    public void switchTrack() {
    }

    @Override
    public PlayerSession getCurrentSession() {
        return null;
    }

    @Override
    public void replaceQueue(List selected) {
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    protected void addSearchEntry(String key, MediaSource item) {
        // Lowercased with the default locale, the same as the search term, so both sides compare
        // the same way.
        String normalized = key.toLowerCase();
        searchEntries.add(new SearchEntry(normalized, item));
    }

    /**
     * Wraps one station row, appends it to the list from getPlaylistSnapshot and starts playback.
     */
    @Override
    public void selectItem(MediaSource target) {
        if (target.isAvailable() && !target.isExplicit()) {
            MediaPlayerManager mgr = AppManager.INSTANCE.getPlayerService();
            mgr.getPlaylistSnapshotA();
            MediaItem item = new MediaItem(target);
            target.setTag(item);
            PlaylistStore store = mgr.getPlaylistSnapshot();
            store.getList(mgr.isMuted()).add(item);
            mgr.playAfterFocus();
        }
    }

    protected void addSearchEntryFor(String key, MediaSource item) {
        addSearchEntry(key, item);
    }

    @Override
    public int indexOf(String key) {
        return 0;
    }

    /**
     * The path may already carry a query, as the endpoint does, and the params are appended after
     * it. Example: "/stations/search?tag=jazz" with order=votes gives "<API
     * base>/stations/search?tag=jazz&order=votes".
     */
    protected URL buildUrl(String path, StationBrowser.QueryParam[] params) throws MalformedURLException {
        Uri uri = Uri.parse(RadioBrowserProvider.getApiBase() + path);
        if (params != null) {
            Uri.Builder builder = uri.buildUpon();
            for (int i = 0; i < params.length; ++i) {
                StationBrowser.QueryParam param = params[i];
                builder.appendQueryParameter(param.name, param.value);
            }
            uri = builder.build();
        }
        return new URL(uri.toString());
    }

    @Override
    public PendingIntent buildResumeIntent(MediaSource target) {
        return null;
    }

    /**
     * Keeps only station rows; folders, headers and messages are skipped.
     */
    public void collectItem(MediaSource target, ArrayList list, int index) {
        if (target.isAvailable() && !target.isExplicit()) {
            list.add(target);
        }
    }

    @Override
    public void attachContext(Context context) {
        // A repeated call with the same context changes nothing.
        if (this.context != context) {
            this.context = context;
            updateResources();
        }
    }

    public void collectWrapped(MediaSource target, ArrayList list, int index) {
        if (target.isAvailable() && !target.isExplicit()) {
            list.add(new MediaItem(target));
        }
    }

    /**
     * Toggles the current URI string in the pinned collection, saves it, and refreshes the
     * header's pin icon and suffix. It returns false in either case.
     */
    @Override
    public boolean isPaused() {
        Collection pinned = settings.getPinnedQueries();
        String key = uri.toString();

        if (pinned.contains(key)) {
            pinned.remove(key);
        } else {
            pinned.add(key);
        }

        settings.saveIfDirty();
        SongDetails details = getSongDetails();
        ((ListHeader) details).refreshState();
        return false;
    }

    public void collectUri(MainScreenController controller, MediaSource target, ArrayList list, int index) {
        if (target.isAvailable() && !target.isExplicit()) {
            Uri localUri = target.getUri();
            if (localUri != null) {
                list.add(localUri);
            }
        }
    }

    @Override
    public String getCurrentSessionId() {
        // With no explicit sort this asks the header, creating it if needed, for its saved or
        // default key.
        if (sortOrder.isEmpty()) {
            SongDetails details = getSongDetails();
            return details.getComposer();
        }
        return sortOrder;
    }

    protected List loadCountryItems() {
        ArrayList out = new ArrayList<>();
        boolean reverse;
        String order = getCurrentSessionId();
        if (TextUtils.isEmpty(order)) {
            reverse = false;
            order = "name";
        } else {
            reverse = !"name".equals(order);
        }

        QueryParam[] params = {
            new QueryParam("order", order),
            new QueryParam("reverse", String.valueOf(reverse))
        };

        ErrorHolder error = new ErrorHolder();
        JsonReader reader = openJsonReader(endpoint, params, error);
        if (reader == null) {
            out.add(new ListItem(Uri.EMPTY, error.message, null, 0));
            return out;
        }

        ItemInfo.ItemInfoBuilder builder = new ItemInfo.ItemInfoBuilder();
        Country country = new Country();
        Thread thread = Thread.currentThread();

        try {
            reader.beginArray();
            if (TextUtils.isEmpty(flagSource)) {
                while (reader.hasNext() && !thread.isInterrupted()) {
                    country.parse(reader);
                    builder.text = country.getName();
                    builder.summary = String.format("%1$d", country.getStationCount());
                    Uri item = Uri.parse(String.format("/stations/search?countryExact=true&country=%1$s", Uri.encode(country.getName())));
                    out.add(new ListItem(item, "", builder.build(), 1));
                }
            } else {
                Map cache = settings.getQueryCache();
                while (reader.hasNext() && !thread.isInterrupted()) {
                    country.parse(reader);
                    builder.text = country.getName();
                    builder.summary = String.format("%1$d", country.getStationCount());
                    String code = country.getCountryCode();
                    if (!TextUtils.isEmpty(code)) {
                        code = code.toLowerCase();
                        builder.key = flagSource.replace("*", code);
                        cache.put(country.getName(), code);
                    } else {
                        builder.key = null;
                    }

                    Uri item = Uri.parse(String.format("/stations/search?countryExact=true&country=%1$s", Uri.encode(country.getName())));
                    out.add(new ListItem(item, "", builder.build(), 1));
                }
            }

            reader.endArray();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return out;
    }

    /**
     * Index of the trailing next-page placeholder, or -1. Example: limit 100 and 101 rows gives
     * 100. A lone error row gives -1 because its index 0 is below the limit, and its non-null
     * title rules it out as well.
     */
    @Override
    public int getRepeatMode() {
        if (pager != null) {
            int last = loadedItems.size() - 1;
            if (last >= pager.getLimit()) {
                MediaSource item = (MediaSource) loadedItems.get(last);
                if (!item.isSeekable() && item.getTag() == null && item.getTitle() == null) {
                    return last;
                }
            }
        }
        return -1;
    }

    /**
     * Like buildStationsInfo, but the title keeps its case, and the flag image comes from the
     * country code cached when the country list was loaded.
     */
    public ItemInfo buildCountryInfo(String title) {
        String key = uri.toString();
        Collection pinned = settings.getPinnedQueries();
        boolean isPinned = pinned.contains(key);

        ItemInfo.ItemInfoBuilder builder = new ItemInfo.ItemInfoBuilder();
        builder.text = title;
        builder.detail = buildFilterSummary();
        builder.summary = String.format("%1$s: %2$d", resources.getString(StringIds.STATION_COUNT), countVisible());
        builder.priority = isPinned ? DrawableIds.ICON_PINNED : DrawableIds.ICON_UNPINNED;
        if (isPinned) {
            builder.summary += ", " + resources.getString(StringIds.PINNED_SUFFIX);
        }

        if (!TextUtils.isEmpty(flagSource)) {
            Map cache = settings.getQueryCache();
            String code = (String) cache.get(title);
            if (!TextUtils.isEmpty(code)) {
                builder.key = flagSource.replace("*", code);
            }
        }

        return builder.build();
    }

    /**
     * Unpinning from a row works only on the root menu, where pinned rows are shown. The stored
     * key is the row's URI string, the same form `isPaused` stores.
     */
    @Override
    public void markPlayed(MediaSource target) {
        if (TextUtils.isEmpty(path)) {
            Collection pinned = settings.getPinnedQueries();
            String key = target.getUri().toString();
            pinned.remove(key);
            settings.saveIfDirty();
            // Drops the row from the menu and tells the listener at once.
            removeItem(target, true);
        }
    }

    @Override
    public Uri getPlaybackUri() {
        return uri;
    }

    /**
     * Same summary as buildStationsInfo, for a language filter.
     */
    public ItemInfo buildLanguageInfo(String title) {
        String key = uri.toString();
        Collection pinned = settings.getPinnedQueries();
        boolean isPinned = pinned.contains(key);

        ItemInfo.ItemInfoBuilder builder = new ItemInfo.ItemInfoBuilder();
        builder.text = MediaHelper.capitalize(title);
        builder.detail = buildFilterSummary();
        builder.summary = String.format("%1$s: %2$d", resources.getString(StringIds.STATION_COUNT), countVisible());
        builder.priority = isPinned ? DrawableIds.ICON_PINNED : DrawableIds.ICON_UNPINNED;
        if (isPinned) {
            builder.summary += ", " + resources.getString(StringIds.PINNED_SUFFIX);
        }

        return builder.build();
    }

    @Override
    public String getLabel(int i) {
        // The root menu gets its label for any index; other lists get "".
        return TextUtils.isEmpty(path)
            ? resources.getString(StringIds.ROOT_LABEL)
            : "";
    }

    /**
     * No sort means name, ascending. "name" sorts ascending and other fields descending. Each row
     * links to an exact language search with the name URL-encoded.
     */
    protected List loadLanguageItems() {
        ArrayList out = new ArrayList<>();
        boolean reverse;
        String order = getCurrentSessionId();
        if (TextUtils.isEmpty(order)) {
            reverse = false;
            order = "name";
        } else {
            reverse = !"name".equals(order);
        }

        QueryParam[] params = {
            new QueryParam("order", order),
            new QueryParam("reverse", String.valueOf(reverse))
        };

        ErrorHolder error = new ErrorHolder();
        JsonReader reader = openJsonReader(endpoint, params, error);
        if (reader == null) {
            out.add(new ListItem(Uri.EMPTY, error.message, null, 0));
            return out;
        }

        Language language = new Language();
        ItemInfo.ItemInfoBuilder builder = new ItemInfo.ItemInfoBuilder();
        Thread thread = Thread.currentThread();

        try {
            reader.beginArray();
            // An interrupt from cancel ends the loop, and the rows read so far are returned.
            while (reader.hasNext() && !thread.isInterrupted()) {
                language.parse(reader);
                builder.text = MediaHelper.capitalize(language.getName());
                builder.summary = String.format("%1$d", language.getStationCount());
                Uri item = Uri.parse(String.format("/stations/search?languageExact=true&language=%1$s", Uri.encode(language.getName())));
                out.add(new ListItem(item, "", builder.build(), 1));
            }

            reader.endArray();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
        } finally {
            try {
                reader.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return out;
    }
}
