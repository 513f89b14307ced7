/*
 * Presents MediaStore audio as browsable rows and hands chosen tracks to the player. A caller sets
 * the location with playUri and loads it with skipToPrevious or skipToNext: queryEntries runs on a
 * new thread and routes the path and query parameters to a category list, a grouped query or a
 * track query, and the result is posted to the main thread, kept in allItems and passed to
 * publish, which filters and sorts it into items and notifies the Callback. Play, insert and
 * append actions expand browsable rows into tracks with collectTracks before adding them to the
 * player's queue. Playlist edits act on openPlaylist, set when the shown playlist loads, and on
 * the entries of the playlist list; playUri resets uri, header, the lists and the filter together.
 */
package app.library;

import app.res.ErrorHolder;
import app.res.StringIds;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import app.audio.MediaItem;
import app.imagecache.ItemInfo;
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

/**
 * The MediaStore library behind browser://MediaStore/…: the category list at the root, then
 * /Artists, /Albums, /Genres, /Years, /Folders, /Favorites and /Playlists, and the tracks of one of
 * them under /Tracks?artist_id=|album_id=|genre_id=|year=|folder=|playlist_id=|favorites= (/Tracks alone
 * lists every track). Lists load on a worker thread and reach the Callback on the main thread. The
 * PlaybackService names mean what they mean for e2.PlaylistBrowser: skipToPrevious loads unfiltered, selectItem
 * plays one item, removeFromQueue plays a list, removeItem plays the list from an item, isPaused
 * plays all, setItemState/updateQueue insert after the current track or play, refreshItem/addToQueue
 * append, loadQueue adds to a playlist, setSessionId filters and setDataSource sorts; in the playlist
 * list addItem/setQueue delete playlists, and in an open playlist markPlayed/replaceQueue remove
 * tracks and indexOf saves and renames it.
 */
public class LibraryBrowser implements PlaybackService {
    /**
     * queryEntries switches on the path alone, so the scheme and host of a location are not
     * checked.
     */
    private static final String ROOT = "browser://MediaStore";
    /**
     * queryTracks reads these by position (0 id, 1 title, 2 artist, 4 duration in ms, 5 file
     * path), so the order must stay; index 0 is swapped per table for the column holding the audio
     * id.
     */
    private static final String[] TRACK_COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA};

    /** Shown names without case, the order of every list that shows names. */
    private static final Comparator<MediaSource> TITLE_ORDER = new Comparator<MediaSource>() {
        @Override
        public int compare(MediaSource a, MediaSource b) {
            // compareToIgnoreCase compares characters after case folding, not by locale collation,
            // so accented names sort by code point.
            return shownName(a).compareToIgnoreCase(shownName(b));
        }
    };

    /** The name a row shows: its info's text (a TrackItem's own title is empty). */
    private static String shownName(MediaSource item) {
        // Rows must have a non-null heading, since the result is compared and lowercased.
        return item.getInfo().getHeading().toString();
    }

    /**
     * Loader threads post their results through this handler, so allItems and items are stored and
     * published on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * attachContext replaces this with the given context's application context, or null.
     */
    private Context context = App.getAppContext();
    /**
     * The root path "/" falls to the default case of queryEntries and lists the categories.
     */
    private Uri uri = Uri.parse(ROOT + "/");
    private Callback listener;
    /**
     * The last loaded list, unfiltered; null means nothing is loaded for uri.
     */
    private List<MediaSource> allItems;
    /**
     * allItems after filter and sort, rebuilt by each publish; null while nothing is loaded.
     */
    private List<MediaSource> items;
    private String filterText = "";
    private String sortKey = "";
    /**
     * Built lazily by getSongDetails and cleared when uri changes, because building it may query
     * MediaStore.
     */
    private Header header;
    /**
     * A load is not stopped when the location changes; its result is dropped on arrival if uri has
     * moved on.
     */
    private Thread loader;
    /**
     * Volatile because queryTracksOf sets it on a loader thread while the edit methods read it on
     * their caller's thread.
     */
    private volatile MediaStorePlaylist openPlaylist;

    /**
     * A browsable row: a category, an artist, album, genre, year, folder or playlist. A playlist can be
     * deleted, and its info's getDescription (the third field, which the confirm dialog names) is its name.
     */
    static class Entry implements MediaSource {
        private final Uri uri;
        private final String title;
        private final ItemInfo info;
        private final long id;
        private Object tag;

        Entry(String uri, String title, CharSequence detail, String imageKey, long id) {
            this.uri = Uri.parse(uri);
            this.title = title;
            // isDownloaded reads this.uri, so uri must be assigned before info is built; only
            // playlist entries pass their title as the third field.
            this.info = new ItemInfo(title, detail, isDownloaded() ? title : null, imageKey);
            this.id = id;
        }

        /**
         * True marks a row as browsable: collectTracks expands it into the rows under its URI, and
         * playItem shares them instead of the row itself.
         */
        @Override public boolean isExplicit() { return true; }
        @Override public boolean isFavorite() { return false; }
        /**
         * In this class only the entries built for /Playlists carry playlist_id.
         */
        @Override public boolean isDownloaded() { return uri.getQueryParameter("playlist_id") != null; }
        @Override public void setTag(Object tag) { this.tag = tag; }
        @Override public Object getTag() { return tag; }
        @Override public boolean isAvailable() { return true; }
        @Override public Uri getUri() { return uri; }
        @Override public String getTitle() { return title; }
        @Override public byte getSourceType() { return -1; }
        @Override public boolean isSeekable() { return true; }
        @Override public boolean isRemote() { return false; }
        @Override public TrackInfo getInfo() { return info; }
        /**
         * The MediaStore id for artist, album, genre and playlist rows, 0 for categories, years
         * and folders; setQueue hands it to deletePlaylist.
         */
        @Override public long getPosition() { return id; }
    }

    /** The list header: its title (also its info's getDescription, which prefills the rename field), image key and the sort key in use. */
    class Header implements SongDetails {
        private final String title;
        private final String imageKey;

        Header(String title, String imageKey) {
            this.title = title;
            this.imageKey = imageKey;
        }

        @Override public String getGenre() { return title; }
        @Override public String getAlbumName() { return imageKey; }
        /**
         * Reads the outer sortKey at call time, so it follows setDataSource after the header was
         * built.
         */
        @Override public String getComposer() { return sortKey; }
        @Override public String getLyrics() { return ""; }
        @Override public Bitmap getArtwork() { return null; }
        @Override public List<String> getGenres() { return null; }
        @Override public TrackInfo getMetadata() { return new ItemInfo(title, null, title, imageKey); }
        @Override public int getTrackNumber() { return 0; }
        @Override public int getIconResId() { return 0; }
        @Override public boolean hasArt() { return false; }
        /**
         * Reads the outer uri at call time; true while one playlist's tracks are shown.
         */
        @Override public boolean isLiked() { return uri.getQueryParameter("playlist_id") != null; }
        @Override public boolean hasLyrics() { return false; }
        @Override public boolean isHidden() { return true; }
        @Override public boolean isCached() { return true; }
        @Override public boolean hasVideo() { return true; }
        @Override public boolean isPodcast() { return false; }
        @Override public boolean isEditable() { return false; }
        @Override public boolean isPlayable() { return false; }
        @Override public boolean isCompilation() { return false; }
    }

    /** Reads the rows that uri names; categories come first, then each kind of list. */
    public List<MediaSource> queryEntries(Uri location) {
        // A null path, as for an opaque URI, becomes empty and yields the root list.
        String path = location.getPath() == null ? "" : location.getPath();
        switch (path) {
            case "/Artists":
                return queryGroups(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, MediaStore.Audio.Artists.ARTIST,
                        MediaStore.Audio.Artists.NUMBER_OF_TRACKS, "artist_id", "#ArtistImage");
            case "/Albums":
                return queryGroups(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, MediaStore.Audio.Albums.ALBUM,
                        MediaStore.Audio.Albums.ARTIST, "album_id", "#AlbumImage");
            case "/Genres":
                return queryGroups(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, MediaStore.Audio.Genres.NAME,
                        null, "genre_id", "#GenreImage");
            case "/Years":
                return queryValues(MediaStore.Audio.Media.YEAR, "year", "#YearImage");
            case "/Folders":
                return queryValues(MediaStore.Audio.Media.DATA, "folder", "#FolderImage");
            case "/Playlists": {
                List<MediaSource> result = new ArrayList<>();
                // Each entry's URI carries the playlist id, so opening it goes through the
                // playlist_id branch of queryTracksOf.
                for (Object p : MediaStorePlaylist.getAllPlaylists(context)) {
                    MediaStorePlaylist playlist = (MediaStorePlaylist) p;
                    result.add(new Entry(ROOT + "/Tracks?playlist_id=" + playlist.getId(), playlist.getName(),
                            null, "#PlaylistImage", playlist.getId()));
                }
                return result;
            }
            case "/Favorites":
                // From Android 11 (API 30) favourites are the audio table's IS_FAVORITE column;
                // earlier they are the members of the playlist whose id MediaStorePlaylist2
                // reports.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    return queryTracks(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.IS_FAVORITE + " = ?", new String[]{"1"}, null);
                // The members table is read by AUDIO_ID because its own _ID numbers the membership
                // rows, not the tracks.
                return queryTracks(MediaStore.Audio.Playlists.Members.getContentUri("external",
                        new MediaStorePlaylist2(context).getPlaylistId()),
                        MediaStore.Audio.Playlists.Members.AUDIO_ID, null, null, null);
            case "/Tracks":
                return queryTracksOf(location);
            // The root, a null path and any unknown path all list the categories.
            default:
                return rootEntries();
        }
    }

    private List<MediaSource> rootEntries() {
        // Pairs of path segment and image key; the segment is both the URI path and the key that
        // categoryName translates.
        String[][] rows = {{"Artists", "#ArtistImage"}, {"Albums", "#AlbumImage"}, {"Genres", "#GenreImage"},
                {"Years", "#YearImage"}, {"Folders", "#FolderImage"}, {"Tracks", "#TrackImage"},
                {"Favorites", "#PlaylistImage"}, {"Playlists", "#PlaylistImage"}};
        List<MediaSource> result = new ArrayList<>();
        for (String[] row : rows)
            result.add(new Entry(ROOT + "/" + row[0], categoryName(row[0]), null, row[1], 0));
        return result;
    }

    private String categoryName(String category) {
        switch (category) {
            case "Artists": return context.getString(StringIds.library_artists);
            case "Albums": return context.getString(StringIds.library_albums);
            case "Genres": return context.getString(StringIds.library_genres);
            case "Years": return context.getString(StringIds.library_years);
            case "Folders": return context.getString(StringIds.library_folders);
            case "Tracks": return context.getString(StringIds.library_tracks);
            case "Favorites": return context.getString(StringIds.library_favorites);
            case "Playlists": return context.getString(StringIds.library_playlists);
            // Also reached for the root header, whose category is the empty string.
            default: return context.getString(StringIds.defaultSourceName);
        }
    }

    private List<MediaSource> queryTracksOf(Uri location) {
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Parameters are tried in the order favorites, playlist_id, genre_id, artist_id, album_id,
        // year, folder; the first one present decides, and favorites with any value gives the
        // /Favorites list.
        if (location.getQueryParameter("favorites") != null)
            return queryEntries(Uri.parse(ROOT + "/Favorites"));
        String playlistId = location.getQueryParameter("playlist_id");
        if (playlistId != null) {
            MediaStorePlaylist playlist = new MediaStorePlaylist(context, Long.parseLong(playlistId));
            // Only the list being shown becomes openPlaylist, so collectTracks opening another
            // playlist does not retarget the edit methods.
            if (location.equals(uri)) openPlaylist = playlist;
            // When isRepeating is false the list is empty; otherwise a copy of the queue, so edits
            // to the shown list and to the playlist stay separate.
            return playlist.isRepeating() ? new ArrayList<>(playlist.getQueue()) : new ArrayList<>();
        }
        String genreId = location.getQueryParameter("genre_id");
        if (genreId != null)
            return queryTracks(MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(genreId)),
                    MediaStore.Audio.Genres.Members.AUDIO_ID, null, null, null);
        String[][] keys = {{"artist_id", MediaStore.Audio.Media.ARTIST_ID}, {"album_id", MediaStore.Audio.Media.ALBUM_ID},
                {"year", MediaStore.Audio.Media.YEAR}};
        for (String[] key : keys) {
            String value = location.getQueryParameter(key[0]);
            if (value != null)
                return queryTracks(table, MediaStore.Audio.Media._ID, key[1] + " = ?", new String[]{value}, null);
        }
        String folder = location.getQueryParameter("folder");
        if (folder != null)
            return queryTracks(table, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA + " LIKE ?",
                    new String[]{folder + "/%"}, folder);
        // With no filter key, every track not flagged as non-music is listed.
        return queryTracks(table, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.IS_MUSIC + " != ?",
                new String[]{"0"}, null);
    }

    /** Tracks as TrackItems with their file path and audio id (idColumn); with folder set, only the files right in it. */
    private List<MediaSource> queryTracks(Uri table, String idColumn, String selection, String[] args, String folder) {
        List<MediaSource> result = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        // Cloned so swapping index 0 leaves the shared constant unchanged.
        String[] columns = TRACK_COLUMNS.clone();
        columns[0] = idColumn;
        try (Cursor cursor = resolver.query(table, columns, selection, args,
                MediaStore.Audio.Media.TITLE)) {
            // A null cursor gives an empty list.
            while (cursor != null && cursor.moveToNext()) {
                String data = cursor.getString(5);
                // Rows without a path are skipped, since each track is addressed by a file URI
                // built from it.
                if (data == null || (folder != null && !folder.equals(new File(data).getParent())))
                    continue;
                long duration = cursor.getLong(4);
                ItemInfo info = new ItemInfo(cursor.getString(1), cursor.getString(2),
                        duration > 0 ? MediaHelper.formatDurationMs(duration) : null,
                        "#TrackImage");
                result.add(new TrackItem(Uri.fromFile(new File(data)).toString(), cursor.getLong(0), info));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** One row per artist, album or genre, linking to its tracks. */
    private List<MediaSource> queryGroups(Uri table, String nameColumn, String detailColumn, String key,
                                          String imageKey) {
        List<MediaSource> result = new ArrayList<>();
        // Read by position: 0 id, 1 name, 2 detail when one is given; genres pass no detail
        // column.
        String[] columns = detailColumn == null ? new String[]{"_id", nameColumn}
                : new String[]{"_id", nameColumn, detailColumn};
        try (Cursor cursor = context.getContentResolver().query(table, columns, null, null, nameColumn)) {
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String detail = detailColumn == null ? null : cursor.getString(2);
                // The artist list's detail is a count, formatted with the tracks string; the album
                // list shows its artist as is.
                if (MediaStore.Audio.Artists.NUMBER_OF_TRACKS.equals(detailColumn))
                    detail = String.format(context.getString(StringIds.tracks), cursor.getInt(2));
                result.add(new Entry(ROOT + "/Tracks?" + key + "=" + id, cursor.getString(1), detail, imageKey, id));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /** One row per distinct year or folder of the tracks, with its track count, in title order. */
    private List<MediaSource> queryValues(String column, String key, String imageKey) {
        // The map merges repeated values and counts them; its string order is replaced by
        // TITLE_ORDER below.
        TreeMap<String, Integer> counts = new TreeMap<>();
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{column}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String value = cursor.getString(0);
                // Folders are counted per parent directory: /m/a.mp3 and /m/b.mp3 give one row /m
                // with count 2.
                if ("folder".equals(key) && value != null)
                    value = new File(value).getParent();
                // Empty values and the value "0" get no row.
                if (TextUtils.isEmpty(value) || "0".equals(value))
                    continue;
                Integer count = counts.get(value);
                counts.put(value, count == null ? 1 : count + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<MediaSource> result = new ArrayList<>();
        for (String value : counts.keySet()) {
            // A folder row shows only its last segment, so /music/live shows "live".
            String title = "folder".equals(key) ? new File(value).getName() : value;
            // The value is URI-encoded so paths with spaces, "&" or "=" stay one query parameter;
            // getQueryParameter decodes it again.
            result.add(new Entry(ROOT + "/Tracks?" + key + "=" + Uri.encode(value), title,
                    String.format(context.getString(StringIds.tracks), counts.get(value)), imageKey, 0));
        }
        Collections.sort(result, TITLE_ORDER);
        return result;
    }

    /** The playable tracks of the items, a browsable item giving all of its own. */
    protected ArrayList<MediaItem> collectTracks(List<MediaSource> sources) {
        ArrayList<MediaItem> tracks = new ArrayList<>();
        for (MediaSource source : sources) {
            // Expansion goes one level: browsable rows found inside are skipped, so expanding the
            // Artists category yields no tracks because its rows are artists.
            if (source.isExplicit()) {
                for (MediaSource track : queryEntries(source.getUri()))
                    if (!track.isExplicit()) tracks.add(new MediaItem(track));
            } else if (source.isAvailable()) {
                tracks.add(new MediaItem(source));
            }
        }
        return tracks;
    }

    private void applyFilterAndSort() {
        // With nothing loaded, items stays null, which removeItem treats as nothing to play.
        if (allItems == null) {
            items = null;
            return;
        }
        List<MediaSource> shown = new ArrayList<>();
        // A case-insensitive substring match on the shown name, lowercased with Locale.ROOT so it
        // does not depend on the device language: "BEA" matches "The Beatles".
        String filter = filterText.toLowerCase(Locale.ROOT);
        for (MediaSource item : allItems)
            if (filter.isEmpty() || shownName(item).toLowerCase(Locale.ROOT).contains(filter))
                shown.add(item);
        // Only the key "title", in any case, re-sorts; any other key keeps the order the query
        // returned.
        if ("title".equalsIgnoreCase(sortKey))
            Collections.sort(shown, TITLE_ORDER);
        items = shown;
    }

    private void publish() {
        applyFilterAndSort();
        // With no callback attached the list is still rebuilt, so getQueueItems stays current.
        if (listener != null)
            listener.onQueueChanged(items);
    }

    private void playNow(ArrayList<MediaItem> tracks, int start) {
        // Nothing is queued or started for an empty selection.
        if (tracks.isEmpty()) {
            AppManager.showToastRes(StringIds.no_tracks, -1);
            return;
        }
        MediaPlayerManager player = AppManager.INSTANCE.getPlayerService();
        // Tracks get their ids through assignIds before they reach the player's list.
        MediaItem.assignIds(tracks, context.getContentResolver(), 0);
        player.getPlaylistSnapshot().getList(player.isMuted()).addAll(tracks);
        // start is an index into tracks, handed to setCurrentIndex unchanged.
        player.setCurrentIndex(start);
        player.playAfterFocus();
        AppManager.showToastText(String.format(context.getString(StringIds.tracks_playing), tracks.size()), -1);
    }

    private void insert(ArrayList<MediaItem> tracks, boolean afterCurrent) {
        if (tracks.isEmpty()) {
            AppManager.showToastRes(StringIds.no_tracks, -1);
            return;
        }
        MediaPlayerManager player = AppManager.INSTANCE.getPlayerService();
        List queue = player.getPlaylistSnapshotA().getList(player.isMuted());
        int index = player.getCurrentIndex();
        // E.g. current 2 in a queue of 5: after-current inserts at 3; play-now inserts at 2,
        // shifting the current track down. Current 4 after-current gives 5, and a current of -1 in
        // play-now mode gives -1; both are out of range and append.
        int at = afterCurrent ? index + 1 : index;
        if (at < 0 || at >= queue.size())
            at = queue.size();
        queue.addAll(at, tracks);
        // Only play-now moves the current index and starts playback; after-current leaves playback
        // as it is.
        if (!afterCurrent) {
            player.setCurrentIndex(at);
            player.playAfterFocus();
        }
        AppManager.showToastText(String.format(context.getString(StringIds.tracks_inserted), tracks.size()), -1);
    }

    private void append(ArrayList<MediaItem> tracks) {
        if (tracks.isEmpty()) {
            AppManager.showToastRes(StringIds.no_tracks, -1);
            return;
        }
        MediaPlayerManager player = AppManager.INSTANCE.getPlayerService();
        // Appends without touching the current index or playback.
        player.getPlaylistSnapshotA().getList(player.isMuted()).addAll(tracks);
        AppManager.showToastText(String.format(context.getString(StringIds.tracks_appended), tracks.size()), -1);
    }

    // ---------- PlaybackService ----------

    @Override
    public void skipToPrevious() {
        // A reload clears the filter but keeps the sort key.
        filterText = "";
        // Captured so a load that finishes after playUri moved elsewhere can be told apart.
        final Uri location = uri;
        loader = new Thread(new Runnable() {
            @Override
            public void run() {
                final List<MediaSource> loaded = queryEntries(location);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Results for a location no longer shown are dropped.
                        if (location.equals(uri)) {
                            allItems = loaded;
                            publish();
                        }
                    }
                });
            }
        });
        loader.start();
    }

    @Override
    public void playUri(Uri audioUri) {
        // The same URI keeps the loaded list and filter; a new one clears the header, the open
        // playlist, the lists and the filter but keeps the sort key, and loads nothing until
        // skipToPrevious or skipToNext.
        if (!audioUri.equals(uri)) {
            uri = audioUri;
            openPlaylist = null;
            header = null;
            allItems = null;
            items = null;
            filterText = "";
        }
    }

    @Override
    public SongDetails getSongDetails() {
        if (header == null) {
            String path = uri.getPath() == null ? "" : uri.getPath();
            // "/Tracks" gives "Tracks"; the root "/" gives "", which categoryName maps to the
            // default source name.
            String category = path.length() > 1 ? path.substring(1) : "";
            String title = groupName();
            // A group name takes precedence over the category name.
            header = new Header(title != null ? title : categoryName(category), "#FolderImage");
        }
        return header;
    }

    /** The name of the artist, album, genre, year, folder or playlist whose tracks the list shows; null for others. */
    private String groupName() {
        // Rows of query parameter, table and name column; the first parameter present that finds a
        // row names the list, and year and folder need no query.
        String[][] groups = {{"artist_id", MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI.toString(), MediaStore.Audio.Artists.ARTIST},
                {"album_id", MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI.toString(), MediaStore.Audio.Albums.ALBUM},
                {"genre_id", MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.toString(), MediaStore.Audio.Genres.NAME},
                {"playlist_id", MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI.toString(), MediaStore.Audio.Playlists.NAME}};
        for (String[] group : groups) {
            String id = uri.getQueryParameter(group[0]);
            if (id == null) continue;
            try (Cursor cursor = context.getContentResolver().query(Uri.parse(group[1]), new String[]{group[2]},
                    "_id = ?", new String[]{id}, null)) {
                // A missing row or failed query falls through to the next parameter, then to
                // folder or year, and may end as null.
                if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String folder = uri.getQueryParameter("folder");
        // folder=/music/live gives "live"; year=1999 gives "1999".
        return folder != null ? new File(folder).getName() : uri.getQueryParameter("year");
    }

    @Override public List<MediaSource> getQueueItems() { return items; }
    @Override public Uri getPlaybackUri() { return uri; }
    @Override public void notifyItemChanged(Callback callback) { listener = callback; }
    /**
     * Only the application context of what is passed is kept; null clears it.
     */
    @Override public void attachContext(Context context) { this.context = context == null ? null : context.getApplicationContext(); }
    @Override public Context getContext() { return context; }
    /**
     * uri is kept, so skipToNext or skipToPrevious can load the same location again.
     */
    @Override public void stop() { allItems = null; items = null; }
    /**
     * Later publishes rebuild items but notify no one.
     */
    @Override public void release() { listener = null; }

    @Override
    public void setSessionId(String source) {
        // Filters the list already loaded without querying again; null clears the filter.
        filterText = source == null ? "" : source;
        publish();
    }

    /**
     * Reports whether a filter is active.
     */
    @Override public boolean isShuffleEnabled() { return !filterText.isEmpty(); }

    @Override
    public void setDataSource(String dataSource) {
        // Re-sorts the list already loaded; null clears the key.
        sortKey = dataSource == null ? "" : dataSource;
        publish();
    }

    @Override public String getCurrentSessionId() { return sortKey; }

    @Override
    public void selectItem(MediaSource item) {
        playNow(collectTracks(Collections.singletonList(item)), 0);
    }

    @Override
    public void removeFromQueue(List<MediaSource> list) {
        playNow(collectTracks(list), 0);
    }

    @Override
    public void removeItem(MediaSource item) {
        // Nothing plays while no list is loaded.
        if (items == null) return;
        ArrayList<MediaItem> tracks = collectTracks(items);
        int start = 0;
        // A null or browsable item starts at the first track; otherwise at the last track with the
        // item's URI, since the loop does not stop at a match.
        if (item != null && !item.isExplicit()) {
            for (int i = 0; i < tracks.size(); i++)
                if (tracks.get(i).getUri().equals(item.getUri())) start = i;
        }
        playNow(tracks, start);
    }

    @Override
    public boolean isPaused() {
        // Plays the whole shown list from its first track.
        removeItem(null);
        return true;
    }

    @Override
    public void setItemState(MediaSource item, boolean current) {
        // current true inserts after the current track; false inserts and plays now.
        insert(collectTracks(Collections.singletonList(item)), current);
    }

    @Override
    public void updateQueue(List<MediaSource> queue, boolean shuffle) {
        // shuffle carries the after-current choice, as current does in setItemState.
        insert(collectTracks(queue), shuffle);
    }

    @Override
    public void refreshItem(MediaSource item) {
        append(collectTracks(Collections.singletonList(item)));
    }

    @Override
    public void addToQueue(List<MediaSource> list) {
        append(collectTracks(list));
    }

    @Override
    public void prepareItem(MediaSource item, PlaybackQueue queue) {
        loadQueue(new ArrayList<>(collectTracks(Collections.singletonList(item))), queue);
    }

    @Override
    public void loadQueue(List<MediaSource> list, PlaybackQueue queue) {
        List<MediaSource> tracks = new ArrayList<MediaSource>(collectTracks(list));
        // addItems reports how many were added; 0 or less shows the not-added message.
        int added = queue.addItems(tracks, false);
        AppManager.showToastText(added > 0
                ? String.format(context.getString(StringIds.tracks_added_to_playlist), added)
                : context.getString(StringIds.tracks_not_added_to_playlist), -1);
    }

    @Override public boolean isPlaying() { return false; }
    private boolean isPlaylistList() {
        // An exact path match, so one playlist's track list is not the playlist list.
        return "/Playlists".equals(uri.getPath());
    }

    /** In the playlist list: the label of deleting count playlists. */
    @Override
    public String describeIndex(int count) {
        // A count of 1 or less uses the singular label.
        if (!isPlaylistList()) return null;
        return count > 1 ? String.format(context.getString(StringIds.delete_playlists), count)
                : context.getString(StringIds.delete_playlist);
    }

    /** In the playlist list: deletes the playlists, then reloads the list. */
    @Override
    public void setQueue(List<MediaSource> list) {
        if (!isPlaylistList()) return;
        int failed = 0;
        for (MediaSource entry : list)
            if (!MediaStorePlaylist.deletePlaylist(context, entry.getPosition(), new ErrorHolder())) failed++;
        if (failed > 0)
            AppManager.showToastText(String.format(context.getString(StringIds.playlists_not_deleted), failed), 0);
        // Drops the lists and reloads, so deleted playlists leave the list.
        playCompleted();
    }

    @Override public void addItem(MediaSource item) { setQueue(Collections.singletonList(item)); }

    /** In an open playlist: the label of removing count tracks from it. */
    @Override
    public String getLabel(int count) {
        // openPlaylist is set only after the shown playlist has loaded, so before that no remove
        // label is offered.
        if (openPlaylist == null) return null;
        return count > 1 ? String.format(context.getString(StringIds.remove_items), count)
                : context.getString(StringIds.remove_item);
    }

    /** In an open playlist: removes the tracks from it and saves it. */
    @Override
    public void replaceQueue(List<MediaSource> list) {
        MediaStorePlaylist playlist = openPlaylist;
        // Nothing is removed while the playlist has no loaded queue.
        if (playlist == null || playlist.getQueue() == null) return;
        // removeAll matches rows by equals; the same rows leave allItems too, so the shown list
        // matches without a reload.
        playlist.getQueue().removeAll(list);
        // The shown list is updated even when saving fails.
        if (!playlist.save())
            AppManager.showToastRes(StringIds.playlist_not_saved, -1);
        if (allItems != null) allItems.removeAll(list);
        publish();
    }

    @Override public void markPlayed(MediaSource item) { replaceQueue(Collections.singletonList(item)); }

    /** In an open playlist: saves it and renames it to name; 2 renamed, 1 saved, 0 neither. */
    @Override
    public int indexOf(String name) {
        MediaStorePlaylist playlist = openPlaylist;
        if (playlist == null) return 0;
        boolean saved = false, renamed = false;
        // Saves only when there are unsaved changes; a name equal to the current one, compared
        // null-safely, skips the rename.
        if (playlist.isDirty()) {
            saved = playlist.save();
            if (!saved) AppManager.showToastRes(StringIds.playlist_not_saved, -1);
        }
        if (!TextUtils.equals(playlist.getName(), name)) {
            renamed = playlist.rename(name);
            if (!renamed) AppManager.showToastRes(StringIds.playlist_not_renamed, -1);
        }
        // A rename outranks a save: renamed and saved gives 2, saved only gives 1, a failed save
        // with the name unchanged gives 0.
        return renamed ? 2 : (saved ? 1 : 0);
    }

    /** Shares the track, or all the tracks of a browsable item. */
    @Override
    public void playItem(MediaSource item) {
        MainScreenController controller = AppManager.getCurrentScreen();
        // Without a current screen nothing is shared.
        if (controller == null) return;
        // A browsable row shares all its tracks as files; a track is shared by URI with its shown
        // name.
        if (item.isExplicit()) shuffleQueue(Collections.singletonList(item));
        else controller.shareAudio(item.getUri(), shownName(item));
    }

    @Override public String getCurrentTitle() { return null; }

    /** Shares the tracks of the items as files. */
    @Override
    public void shuffleQueue(List<MediaSource> list) {
        MainScreenController controller = AppManager.getCurrentScreen();
        if (controller == null) return;
        ArrayList<Uri> uris = new ArrayList<>();
        for (MediaItem track : collectTracks(list)) uris.add(track.getUri());
        // An empty expansion shows the no-tracks message and shares nothing.
        if (uris.isEmpty()) {
            AppManager.showToastRes(StringIds.no_tracks, -1);
        } else if (controller.shareFiles(uris, "")) {
            AppManager.showToastText(String.format(context.getString(StringIds.tracks_shared), uris.size()), -1);
        }
    }
    @Override public void clearQueue() { }
    @Override public boolean hasNext() { return false; }
    /**
     * Loads only when nothing is loaded, so repeated calls do not query again.
     */
    @Override public void skipToNext() { if (allItems == null) skipToPrevious(); }
    @Override public boolean isRepeatEnabled() { return false; }
    @Override public int getRepeatMode() { return -1; }
    @Override public boolean isConnected() { return false; }
    @Override public PlayerSession getSessionHolder() { return null; }
    @Override public PlayerSession getCurrentSession() { return null; }
    @Override public PendingIntent buildResumeIntent(MediaSource item) { return null; }
    @Override public PendingIntent buildActionIntent() { return null; }
    @Override public PendingIntent createActionIntent(MediaSource item, boolean playImmediately) { return null; }
    @Override public PendingIntent createQueueIntent(List<MediaSource> queueItems) { return null; }
    @Override public PendingIntent createServiceIntent(List<MediaSource> queueItems, boolean replaceQueue) { return null; }
    @Override public void clearNotifications() { }
    /**
     * Drops the lists and reloads the current location.
     */
    @Override public void playCompleted() { stop(); skipToPrevious(); }
    @Override public void switchTrack() { }
}
