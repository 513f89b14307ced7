/*
 * Keeps one Android MediaStore audio playlist in step with an in-memory play queue. A playlist row
 * is either created by name or opened by id, and setPlaylistId derives the row and member URIs
 * that every later query, insert, update and delete goes through. isRepeating must run before the
 * queue exists: it builds a PlayQueue, attaches an observer that sets the dirty flag on each
 * change, and loads member rows in play order. save() then writes the queue back by one of three
 * strategies picked by mode, and initMode picks that mode by platform version. Until the queue is
 * loaded, addItem and addItems write member rows straight to the store.
 */
package app.library;

import app.res.ErrorHolder;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import app.imagecache.ItemInfo;
import app.imagecache.MediaSource;
import app.imagecache.PlayQueue;
import app.imagecache.Playlist;
import app.imagecache.PlaylistParser;
import app.imagecache.PlaybackQueue;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.MediaHelper;
import com.seltenex.spectrolizer.StorageAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Implements PlaybackQueue on top of MediaStore playlist and member rows; the queue field stays
 * null until isRepeating loads it.
 */
public class MediaStorePlaylist implements PlaybackQueue {
    private final Context context;
    private String name;
    private long playlistId;
    private Uri playlistUri; // ID'd uri of this playlist row
    private Uri membersUri; // ID'd uri for member list of this playlist
    /**
     * Set only on Android Q and later; when present, each add and save passes the media id to
     * grantMediaPermission before the row is written.
     */
    private StorageAccess progressListener;

    /**
     * Selects the load and save strategy: 2 keeps member row ids and play orders inside each item,
     * 1 keeps row ids in orderIds, and any other value rewrites every member row in bulk.
     */
    private int mode;
    /**
     * In-memory queue of TrackItem entries; null until isRepeating creates and loads it, and
     * addItem and addItems switch to queue-based saving once it exists.
     */
    private PlayQueue items;
    /**
     * Member row ids in play order, filled by loadItemsTracking; saveIncremental updates the rows
     * at matching positions, inserts past the end and deletes the surplus.
     */
    private ArrayList orderIds;
    /**
     * Member row ids that exist in the store, filled by loadItemsWithIds and rebuilt by
     * saveWithIds; any id left unclaimed after a save pass has its row deleted.
     */
    private HashSet pendingIds;
    /**
     * Set by the queue observer on any change and by a document rename; save() writes only when
     * this is true and clears it after a successful write.
     */
    private boolean dirty;

    /**
     * Volume for playlist rows: "external_primary" on Android Q and later, otherwise "external".
     */
    private final static String VOLUME_NAME;
    static {
        VOLUME_NAME = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "external_primary" : "external";
    }

    /**
     * Creates a new playlist row with the given name; the id and URIs come from the inserted row,
     * and if that insert fails they stay unset.
     */
    public MediaStorePlaylist(Context context, String name) {
        mode = 0;
        items = null;
        dirty = false;
        this.orderIds = null;
        this.pendingIds = null;
        this.context = context.getApplicationContext();
        this.name = name;
        createPlaylistRow();
        initMode();
    }

    /**
     * Opens an existing playlist by id and reads its name from the store.
     */
    public MediaStorePlaylist(Context context, long playlistId) {
        mode = 0;
        items = null;
        dirty = false;
        this.orderIds = null;
        this.pendingIds = null;
        this.context = context.getApplicationContext();
        setPlaylistId(playlistId);
        loadName();
        initMode();
    }

    /**
     * Opens an existing playlist with a name the caller already has, so no name query is made;
     * getAllPlaylists uses this for each row it lists.
     */
    protected MediaStorePlaylist(Context context, long playlistId, String name) {
        mode = 0;
        items = null;
        dirty = false;
        this.orderIds = null;
        this.pendingIds = null;
        this.context = context.getApplicationContext();
        this.name = name;
        setPlaylistId(playlistId);
        initMode();
    }

    /**
     * Updates the playlist row's name and, when a file path is stored, the path with its file name
     * replaced; it counts as success only if exactly one row was updated.
     */
    private boolean renameRecord(String newName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, newName);
        String path = queryDataPathOfPlaylist();
        // An empty or missing path updates the name alone, and a path that replaceFileName leaves
        // unchanged is not rewritten.
        if (path != null && !path.isEmpty()) {
            String renamedPath = MediaHelper.replaceFileName(path, newName);
            if (!path.equals(renamedPath))
                values.put(MediaStore.Audio.Playlists.Members.DATA, renamedPath);
        }

        try {
            return context.getContentResolver().update(playlistUri, values, null, null) == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Recomputes both URIs only when the id changes; the field starts at 0, so passing 0 leaves
     * the URIs null.
     */
    private void setPlaylistId(long value) {
        if (playlistId != value) {
            this.playlistId = value;
            playlistUri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.getContentUri(VOLUME_NAME), playlistId);
            // The member list URI is built on the "external" volume while the playlist row URI
            // uses VOLUME_NAME.
            membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", value);
        }
    }

    /**
     * Adds each source with a positive media id to the loaded queue, optionally clearing it first,
     * then saves; items with id 0 or below are skipped.
     */
    private int appendItems(List items, boolean clear) {
        if (clear)
            this.items.clear();
        int i = 0;
        long media_id = 0;
        for (MediaSource entry : (List<MediaSource>)items) {
            media_id = entry.getPosition();
            if (media_id > 0) {
                if (progressListener != null)
                    progressListener.grantMediaPermission(media_id);
                this.items.add(new TrackItem(entry));
                i++;
            }
        }
        // Returns the number added only when at least one was added and the save succeeded; for
        // example, 3 valid items and a failed save return 0.
        return i > 0 && this.save() ? i : 0;
    }

    /**
     * Adds one source to the loaded queue and saves at once; a media id of 0 or below adds nothing
     * and returns false.
     */
    private boolean appendItem(MediaSource item) {
        long media_id = item.getPosition();
        if (media_id > 0) {
            if (progressListener != null)
                progressListener.grantMediaPermission(media_id);
            items.add(new TrackItem(item));
            return save();
        }
        return false;
    }


    /**
     * Loads member rows in ascending PLAY_ORDER into the queue as TrackItems holding path, audio
     * id and display info; used when mode is neither 1 nor 2.
     */
    protected boolean loadItems() {
        // The file path goes into the display info only when the show-file-path preference is
        // above zero.
        boolean addDataColumn = AppManager.INSTANCE.getPreferences().getShowFilePath() > 0;
        String[] projection = {
                BaseColumns._ID,
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.TITLE,
                MediaStore.Audio.Playlists.Members.TRACK,
                MediaStore.Audio.Playlists.Members.ALBUM_ID,
                MediaStore.Audio.Playlists.Members.ALBUM,
                MediaStore.Audio.Playlists.Members.ARTIST_ID,
                MediaStore.Audio.Playlists.Members.ARTIST,
                MediaStore.Audio.Playlists.Members.DURATION,
                MediaStore.Audio.Playlists.Members.YEAR,
                MediaStore.Audio.Playlists.Members.DATE_ADDED,
                MediaStore.Audio.Playlists.Members.DATA,
                MediaStore.Audio.Playlists.Members.DISPLAY_NAME,
                MediaStore.Audio.Playlists.Members.SIZE,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER
        };
        // The queue is emptied before the query, so a failed or empty query leaves it empty rather
        // than holding stale entries.
        items.clear();
        try {
            Cursor cursor = context.getContentResolver().query(
                    membersUri, projection, null, null,// selection,
                    // selectionArgs,
                    MediaStore.Audio.Playlists.Members.PLAY_ORDER); // order
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                } else {
                    items.ensureCapacity(cursor.getCount());
                    do {
                        long _id = cursor.getLong(0);
                        long uri_id = cursor.getLong(1);
                        String title = cursor.getString(2);
                        String track = cursor.getString(3);
                        long albumId = cursor.getLong(4);
                        String album = cursor.getString(5);
                        long artistId = cursor.getLong(6);
                        String artist = cursor.getString(7);
                        long duration = cursor.getLong(8);
                        String year = cursor.getString(9);
                        long dateAdded = cursor.getLong(10);
                        String path = cursor.getString(11);
                        String displayName = cursor.getString(12);
                        long size = cursor.getLong(13);
                        String playOrder = cursor.getString(14);

                        // The second line joins artist and album, so artist "A" and album "B" give
                        // "A, B"; the duration comes from MediaHelper.formatDurationMs.
                        ItemInfo info = new ItemInfo(title,
                                String.format("%1$s, %2$s", artist, album),
                                MediaHelper.formatDurationMs(duration),
                                addDataColumn ? path : null);
                        items.add(new TrackItem(path, uri_id, info));
                    } while (cursor.moveToNext());
                    cursor.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Mode 2 load: each TrackItem also carries its member row id and stored play order, and every
     * row id is recorded in pendingIds for saveWithIds.
     */
    protected boolean loadItemsWithIds() {
        boolean addDataColumn = AppManager.INSTANCE.getPreferences().getShowFilePath() > 0;
        String[] projection = {
                BaseColumns._ID,
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.TITLE,
                MediaStore.Audio.Playlists.Members.TRACK,
                MediaStore.Audio.Playlists.Members.ALBUM_ID,
                MediaStore.Audio.Playlists.Members.ALBUM,
                MediaStore.Audio.Playlists.Members.ARTIST_ID,
                MediaStore.Audio.Playlists.Members.ARTIST,
                MediaStore.Audio.Playlists.Members.DURATION,
                MediaStore.Audio.Playlists.Members.YEAR,
                MediaStore.Audio.Playlists.Members.DATE_ADDED,
                MediaStore.Audio.Playlists.Members.DATA,
                MediaStore.Audio.Playlists.Members.DISPLAY_NAME,
                MediaStore.Audio.Playlists.Members.SIZE,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER
        };
        items.clear();
        // pendingIds is reset on every load so it holds exactly the rows just read.
        if (pendingIds == null)
            pendingIds = new HashSet();
        else
            pendingIds.clear();
        try {
            Cursor cursor = context.getContentResolver().query(
                    membersUri, projection, null, null,// selection,
                    // selectionArgs,
                    MediaStore.Audio.Playlists.Members.PLAY_ORDER); // order
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                } else {
                    int capacity = cursor.getCount();
                    items.ensureCapacity(capacity);
                    do {
                        long _id = cursor.getLong(0);
                        long uri_id = cursor.getLong(1);
                        String title = cursor.getString(2);
                        String track = cursor.getString(3);
                        long albumId = cursor.getLong(4);
                        String album = cursor.getString(5);
                        long artistId = cursor.getLong(6);
                        String artist = cursor.getString(7);
                        long duration = cursor.getLong(8);
                        String year = cursor.getString(9);
                        long dateAdded = cursor.getLong(10);
                        String path = cursor.getString(11);
                        String displayName = cursor.getString(12);
                        long size = cursor.getLong(13);
                        long play_order = cursor.getLong(14);

                        ItemInfo info = new ItemInfo(title,
                                String.format("%1$s, %2$s", artist, album),
                                MediaHelper.formatDurationMs(duration),
                                addDataColumn ? path : null);
                        // The extra arguments hold the member row _id and the play order, which
                        // saveWithIds later reads back through getStartOffset and getEndOffset.
                        items.add(new TrackItem(path, uri_id, info, _id, play_order));
                        pendingIds.add(_id);
                    } while (cursor.moveToNext());
                    cursor.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    // keeps the member row ids in play order so saving can update rows in place
    protected boolean loadItemsTracking() {
        // Mode 1 load: identical queue contents to loadItems, with the member row ids kept in
        // orderIds at the matching positions.
        boolean addDataColumn = AppManager.INSTANCE.getPreferences().getShowFilePath() > 0;
        String[] projection = {
                BaseColumns._ID,
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.TITLE,
                MediaStore.Audio.Playlists.Members.TRACK,
                MediaStore.Audio.Playlists.Members.ALBUM_ID,
                MediaStore.Audio.Playlists.Members.ALBUM,
                MediaStore.Audio.Playlists.Members.ARTIST_ID,
                MediaStore.Audio.Playlists.Members.ARTIST,
                MediaStore.Audio.Playlists.Members.DURATION,
                MediaStore.Audio.Playlists.Members.YEAR,
                MediaStore.Audio.Playlists.Members.DATE_ADDED,
                MediaStore.Audio.Playlists.Members.DATA,
                MediaStore.Audio.Playlists.Members.DISPLAY_NAME,
                MediaStore.Audio.Playlists.Members.SIZE,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER
        };
        items.clear();
        if (orderIds == null)
            orderIds = new ArrayList();
        else
            orderIds.clear();
        try {
            Cursor cursor = context.getContentResolver().query(
                    membersUri, projection, null, null,// selection,
                    // selectionArgs,
                    MediaStore.Audio.Playlists.Members.PLAY_ORDER); // order
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                } else {
                    int capacity = cursor.getCount();
                    items.ensureCapacity(capacity);
                    orderIds.ensureCapacity(capacity);
                    do {
                        long _id = cursor.getLong(0);
                        long uri_id = cursor.getLong(1);
                        String title = cursor.getString(2);
                        String track = cursor.getString(3);
                        long albumId = cursor.getLong(4);
                        String album = cursor.getString(5);
                        long artistId = cursor.getLong(6);
                        String artist = cursor.getString(7);
                        long duration = cursor.getLong(8);
                        String year = cursor.getString(9);
                        long dateAdded = cursor.getLong(10);
                        String path = cursor.getString(11);
                        String displayName = cursor.getString(12);
                        long size = cursor.getLong(13);
                        String playOrder = cursor.getString(14);

                        ItemInfo info = new ItemInfo(title,
                                String.format("%1$s, %2$s", artist, album),
                                MediaHelper.formatDurationMs(duration),
                                addDataColumn ? path : null);
                        items.add(new TrackItem(path, uri_id, info));
                        orderIds.add(_id);
                    } while (cursor.moveToNext());
                    cursor.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Observes the loaded queue; every kind of change sets dirty, and in mode 2 inserts and moves
     * also zero the stored play order of each affected item so that saveWithIds assigns it a new
     * one.
     */
    private final Playlist.PlaylistListener changeObserver = new Playlist.PlaylistListener() {
        @Override
        public void onRangeInserted(int start, int count) {
            dirty = true;
            if (mode == 2) {
                // Resets every inserted position; for start 4 and count 2 that is indices 4 and 5.
                for (int i = start, j = start + count - 1; i <= j; i++)
                    ((TrackItem) items.get(i)).setEndOffset(0);
            }
        }

        @Override
        public void onRangeRemoved(int start, int count) {
            dirty = true;
        }

        @Override
        public void onCleared() {
            dirty = true;
        }

        @Override
        public void onRangeMoved(int fromPosition, int toPosition, int count) {
            dirty = true;
            if (mode == 2) {
                // The reset covers from the lower endpoint through the higher endpoint plus count
                // minus one; moving one item from 2 to 5 resets indices 2 through 5.
                int start = Math.min(fromPosition, toPosition);
                for (int i = start, j = Math.max(fromPosition, toPosition) + count - 1; i <= j; i++)
                    ((TrackItem) items.get(i)).setEndOffset(0);
            }
        }

        @Override
        public void onRangeChanged(int start, int count) {
            dirty = true;
        }
    };

    /**
     * Lists playlist rows sorted by name, building each with the constructor that skips the name
     * query; on an exception the rows collected so far are returned.
     */
    public static ArrayList getAllPlaylists(Context context) {
        ArrayList playlists = new ArrayList();
        String orderBy = "name";
        try {
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Audio.Playlists.getContentUri(VOLUME_NAME),
                    new String[] { BaseColumns._ID,
                            MediaStore.Audio.Playlists.NAME,
                            MediaStore.Audio.Playlists.DATA }, null, null, orderBy);
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                } else {
                    playlists.ensureCapacity(cursor.getCount());
                    boolean showAll = AppManager.INSTANCE.getPreferences().isShowAllPlaylists();
                    do {
                        long id = cursor.getLong(0);
                        String name = cursor.getString(1);
                        String path = cursor.getString(2);
                        // A row is listed when the show-all preference is set or when
                        // PlaylistParser.isMissingPlaylistFile returns true for its stored path.
                        if (showAll || PlaylistParser.isMissingPlaylistFile(path))
                            playlists.add(new MediaStorePlaylist(context, id,
                                    name));
                    } while (cursor.moveToNext());
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playlists;
    }

    /**
     * Deletes the playlist row; on Android R and later a failed row delete falls back to deleting
     * the playlist's file through MediaHelper.deleteFile.
     */
    public static boolean deletePlaylist(Context context, long id,
                                         ErrorHolder error) {
        boolean ok = deleteRow(context, id, error);
        if (!ok && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return MediaHelper.deleteFile(queryDataPath(context, id), error, context);
        }
        return ok;
    }

    /**
     * Success means exactly one row deleted; an exception is stored in the holder when one is
     * given and yields false.
     */
    private static boolean deleteRow(Context context, long id,
                                     ErrorHolder error) {
        ContentResolver resolver = context.getContentResolver();
        try {
            return resolver.delete(
                    ContentUris.withAppendedId(
                            MediaStore.Audio.Playlists.getContentUri(VOLUME_NAME), id),
                    null, null) == 1;

        } catch (Exception e) {
            e.printStackTrace();
            if (error != null)
                error.error = e;
        }
        return false;
    }

    /**
     * Reads the highest member play order by sorting descending and taking the first row; an empty
     * list or a failure gives 0, so the next append starts at 1.
     */
    private int queryLastPlayOrder() {
        try {
            Cursor cursor = context
                    .getContentResolver()
                    .query(membersUri,
                            new String[] { MediaStore.Audio.Playlists.Members.PLAY_ORDER },
                            null, null,
                            MediaStore.Audio.Playlists.Members.PLAY_ORDER
                                    + " DESC");
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                } else {
                    int pos = (int) cursor.getLong(0);
                    cursor.close();
                    return pos;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the stored file path of the playlist row with the given id, or null when the row is
     * missing or the query fails.
     */
    private static String queryDataPath(Context context, long id) {
        try {
            Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(MediaStore.Audio.Playlists.getContentUri(VOLUME_NAME), id),
                            new String[] { MediaStore.Audio.Playlists.Members.DATA },
                            null, null, null);
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                } else {
                    String value = cursor.getString(0);
                    cursor.close();
                    return value;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Below Android R members are saved by row id (mode 2), while R and later keep mode 0, a full
     * rewrite; the permission listener is fetched on Q and later, so API 29 gets both.
     */
    private void initMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            mode = 2; // save members by their row ids
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            progressListener = AppManager.INSTANCE.getPlaybackState();
    }

    /**
     * Replaces the name with the row's NAME column; a missing row or a failure leaves the name as
     * it was.
     */
    protected void loadName() {
        try {
            Cursor cursor = context.getContentResolver().query(
                    playlistUri,
                    new String[] { MediaStore.Audio.Playlists.NAME },
                    null, null, null);
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                } else {
                    name = cursor.getString(0);
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // returns false if the name could not be changed
    public boolean rename(String newName) {
        // TextUtils.equals treats two nulls as equal, so an unchanged name returns true without
        // touching the store.
        if (!TextUtils.equals(this.name, newName)) {
            boolean ok = renameFile(newName);
            if (ok) {
                this.name = newName;
                return ok;
            }
            return false;
        }
        return true;
    }

    // renames the MediaStore row; on Android 11+ falls back to renaming the document
    protected boolean renameFile(String name) {
        // Tries the MediaStore row update first; only on Android R and later does a failure fall
        // back to renaming the playlist document.
        boolean ok = renameRecord(name);
        if (!ok && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try
            {
                // The document URI is looked up from the playlist URI first and, failing that,
                // from the files-collection URI with the same id.
                Uri renameUri=null;
                try {
                    renameUri = MediaStore.getDocumentUri(context, playlistUri);
                }
                catch (Exception e)  {
                        e.printStackTrace();
                    }
                if (renameUri==null)
                    try {
                            renameUri = MediaStore.getDocumentUri(context, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), playlistId));
                    }
                    catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                if (renameUri!=null) {
                    // The document is renamed to the new name with an ".m3u" extension.
                    Uri uri =
                            DocumentsContract.renameDocument(context.getContentResolver(), renameUri, name + ".m3u");
                    // A different returned URI means the underlying file moved, so the media id is
                    // read from its media URI and setPlaylistId rebuilds both URIs.
                    if (uri != null && !renameUri.equals(uri)) {
                    dirty = true;// file name changed, save new path.
                    Uri mediaUri = MediaStore.getMediaUri(context, uri);
                    if (mediaUri != null)
                        try {
                            long lastSegment = Long.parseLong(mediaUri.getLastPathSegment());
                            setPlaylistId(lastSegment);// new _id and uris
                        }
                        catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                    }
                    // Success here follows from renameDocument returning a URI, even if the new id
                    // could not be read.
                    return uri != null;
                }
                }
            catch (Exception e)
            {e.printStackTrace();}
        }
        return ok;
    }

    /**
     * add new item
     */
    @Override
    public boolean addItem(MediaSource item) {
        // Once the queue is loaded, the item goes through the queue and is saved from there;
        // otherwise one member row is inserted directly.
        if (items != null)
            return appendItem(item);// save here
        ContentValues values = new ContentValues();
        // The new row takes the current highest play order plus one; for a last order of 7 it gets
        // 8.
        int pos = queryLastPlayOrder();
        try {
            long media_id = item.getPosition();
            if (media_id > 0) {
                if (progressListener != null)
                    progressListener.grantMediaPermission(media_id);
                pos++;
                values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, media_id);
                values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, pos);
                return context.getContentResolver().insert(
                        membersUri, values) != null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int addItems(List items, boolean clear) {
        // With the queue loaded the batch goes through appendItems; otherwise rows are built for a
        // bulk insert.
        if (this.items != null)
            return appendItems(items, clear);// save here
        ContentValues[] values = new ContentValues[items.size()];
        // Clearing restarts numbering, so the first row gets play order 1; otherwise numbering
        // continues from the current highest.
        int pos = clear ? 0 : queryLastPlayOrder();
        int count = 0;
        for (Object item1 : items) {
            MediaSource item = (MediaSource) item1;
            long media_id = item.getPosition();
            if (media_id > 0) {
                if (progressListener != null)
                    progressListener.grantMediaPermission(media_id);
                ContentValues value = new ContentValues();
                values[count] = value;
                count++;
                pos++;
                value.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, media_id);
                value.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, pos);

            }
        }
        // Returns 0 when no item has a positive media id; 4 items with one id of 0 give 3 rows
        // numbered last+1 to last+3.
        if (count == 0)
            return 0;
        // Trims the unused tail so bulkInsert receives no null entries.
        if (count < items.size())
            values = Arrays.copyOf(values, count);

        try {
            ContentResolver resolver = context.getContentResolver();
            // Existing members are deleted only after the new rows are built, just before the
            // insert; the bulkInsert count is returned, or -1 on an exception.
            if (clear)
                resolver.delete(membersUri, null, null);
            return resolver.bulkInsert(membersUri, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Inserts a row holding only the name and takes the id from the returned URI; on failure the
     * id and URIs stay unset.
     */
    protected void createPlaylistRow() {
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, name);
            Uri uri = resolver.insert(MediaStore.Audio.Playlists.getContentUri(VOLUME_NAME), values);
            setPlaylistId(ContentUris.parseId(uri));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true with no writes when nothing changed, and false when the queue was never loaded.
     */
    public boolean save() {
        if (!dirty)// already saved
            return true;
        if (items == null)
            return false;

        boolean ok = false;

        // The same mode also picked the loader in isRepeating, so each save strategy finds the
        // tracking data it needs.
        switch (mode) {
            case 2:
                ok = saveWithIds();
                break;
            case 1:
                ok = saveIncremental();
                break;
            default:
                ok = savePlayOrderBulk();
        }
        if (ok)
            dirty = false;
        return ok;
    }

    /**
     * Rewrites the whole member list: deletes every row, confirms none remain, then inserts one
     * row per queue item with play orders 1 to n.
     */
    protected boolean savePlayOrderBulk() {
        ContentValues[] values = new ContentValues[items.size()];
        int i = 0;
        for (Object item1 : items) {
            TrackItem item = (TrackItem) item1;

            long media_id = item.getPosition();
            if (progressListener != null)
                progressListener.grantMediaPermission(media_id);
            ContentValues value = new ContentValues();
            // The index is incremented before it is used as the play order, so three items get 1,
            // 2 and 3.
            values[i++] = value;
            value.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, media_id);
            value.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
        }

        try {
            ContentResolver resolver = context.getContentResolver();
            resolver.delete(membersUri, null, null);
            // If rows survive the delete, or counting fails with -1, nothing is inserted and the
            // save fails.
            if (countMembers() != 0)
                return false;
            // The insert count is not checked; reaching this point returns true.
            resolver.bulkInsert(membersUri, values);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Mode 1 save: overwrites the row at each recorded position with the item's audio id and
     * order, inserts rows for positions beyond orderIds, then deletes rows past the queue's end.
     */
    protected boolean saveIncremental() {
        ContentValues values = new ContentValues();
        try {
            long media_id = 0;
            int i = 0;
            ContentResolver resolver = context.getContentResolver();
            for (Object item1 : items) {
                TrackItem item = (TrackItem) item1;
                media_id = item.getPosition();
                if (progressListener != null)
                    progressListener.grantMediaPermission(media_id);
                // The post-increment makes play orders 1-based, matching the insert branch where
                // ++i gives the same numbering.
                if (i < orderIds.size()) {
                    long _id = (long) orderIds.get(i++);
                    values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, media_id);
                    values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i);
                    resolver.update(membersUri, values, BaseColumns._ID + " = "
                            + _id, null);
                } else {
                    values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, media_id);
                    values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, ++i);
                    long _id = ContentUris.parseId(resolver.insert(membersUri, values));
                    orderIds.add(_id);
                }
            }

            // Walks from the end down to the queue size, so a list shrunk from 5 to 3 deletes the
            // rows recorded at positions 4 and 3.
            for (i = orderIds.size() - 1; i >= items.size(); i--) {
                resolver.delete(membersUri,
                        BaseColumns._ID + " = " + orderIds.get(i), null);
                orderIds.remove(i);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Mode 2 save: each item's start offset holds its member row id and its end offset its play
     * order; only changed orders are updated, rows are inserted for new items, and rows of removed
     * items are deleted.
     */
    protected boolean saveWithIds() {
        ContentValues updateValues = new ContentValues();
        ContentValues insertValues = new ContentValues();
        // The ids known after the last load or save become delete candidates; each id still held
        // by an item is removed from that set, and a fresh set collects the ids that remain.
        HashSet toDelete = pendingIds;
        pendingIds = new HashSet();
        long lastPos = 0;
        try {
        ContentResolver resolver = context.getContentResolver();
        for (Object item1 : items) {
            TrackItem item = (TrackItem) item1;
            long media_id = item.getPosition();
            if (progressListener != null)
                progressListener.grantMediaPermission(media_id);
            long _id = item.getStartOffset();
            long pos=item.getEndOffset();
            // Keeps play orders strictly increasing; stored orders 5, 3, 7 become 5, 6, 7, and an
            // order zeroed by the observer is replaced in the same way.
            if (pos > lastPos)
                lastPos = pos;
            else {// keep play order strictly increasing
                item.setEndOffset(++lastPos);
            }

            // A start offset above zero means the item already has a member row. Items added
            // through appendItem or appendItems have no row yet and go through the insert branch.
            if (_id > 0) {
                // A row is written only when its order was renumbered above.
                if (pos != item.getEndOffset()) {// update position only
                    updateValues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, item.getEndOffset());
                    resolver.update(membersUri, updateValues, BaseColumns._ID +
                            " = " + _id, null);
                }
                toDelete.remove(_id);
                pendingIds.add(_id);
            } else { // item without a member row yet
                // A new row takes the order set above and its generated id goes back into the
                // item, so the next save treats it as existing.
                insertValues.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER,
                        item.getEndOffset());
                insertValues.put(MediaStore.Audio.Playlists.Members.AUDIO_ID,
                        media_id);

                _id = ContentUris.parseId(resolver.insert(membersUri,
                        insertValues));

                item.setStartOffset(_id);
                pendingIds.add(_id);
            }

        }

            // Whatever stays in the old set belonged to items no longer in the queue.
            for (Object _id1 : toDelete) {
                long _id = (long) _id1;
                resolver.delete(membersUri, BaseColumns._ID + " = " + _id, null);
            }

        return true;
    } catch (Exception e) {
        e.printStackTrace();
    }
        return false;
    }

    /**
     * The MediaStore id of the playlist row; after a document rename that changes the file it can
     * take a new value.
     */
    public long getId() {
        return this.playlistId;
    }

    @Override
    public PendingIntent getPendingIntent() {
        // Below Android R no write request is built and null is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return null;
        ArrayList uris = new ArrayList();
        uris.add(playlistUri);
        PendingIntent pendingIntent = null;
        try {
            pendingIntent =
                    MediaStore.createWriteRequest(context.getContentResolver(), uris);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // When the first request fails, the app grants itself read and write on both URIs,
        // ignoring failures, and tries once more; the result can still be null.
        if (pendingIntent == null) {
            try {
                context.grantUriPermission(context.getPackageName(), playlistUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {

            }
            try {
                context.grantUriPermission(context.getPackageName(), membersUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {

            }

            try {
                pendingIntent =
                        MediaStore.createWriteRequest(context.getContentResolver(), uris);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pendingIntent;
    }

    // true if the playlist or its members still lack read/write permission
    @Override
    public boolean isShuffled() {
        // Below Android R this reports false without checking; on R and later it checks, and if
        // needed self-grants, read and write on the playlist and member URIs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return false;
        int i = context.checkCallingOrSelfUriPermission(playlistUri,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (i != PackageManager.PERMISSION_GRANTED) {
            try {
                context.grantUriPermission(context.getPackageName(), playlistUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i = context.checkCallingOrSelfUriPermission(playlistUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
            }
        }
        int j = context.checkCallingOrSelfUriPermission(membersUri,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (j != PackageManager.PERMISSION_GRANTED) {
            try {
                context.grantUriPermission(context.getPackageName(), membersUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                j = context.checkCallingOrSelfUriPermission(membersUri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
            }
        }
        // True when either URI still lacks the permission after the grant attempt.
        return i != PackageManager.PERMISSION_GRANTED
                || j != PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public Playlist getQueue() {
        // Null until isRepeating has run once.
        return items;
    }

    /*
     * return false if error reading items
     */
    @Override
    public boolean isRepeating() {
        // The queue and its observer are created on the first call only; later calls reload the
        // same queue.
        if (items == null) {
            items = new PlayQueue();
            items.addObserver(changeObserver);
        }
        // Loading runs between pauseNotifications and resumeNotifications on the queue.
        items.pauseNotifications();
        boolean ok;
        switch (mode) {
            case 2:
                ok = loadItemsWithIds();
                break;
            case 1:
                ok = loadItemsTracking();
                break;
            default:
                ok = loadItems();
        }
        items.resumeNotifications();
        // After a successful load the rows just read match the store, so dirty is cleared and
        // save() writes nothing.
        if (ok)
            dirty = false;
        return ok;
    }

    /**
     * Counts member rows; returns 0 when the query gives no cursor and -1 on an exception.
     */
    protected int countMembers() {
        try {
            Cursor cursor = context
                    .getContentResolver()
                    .query(membersUri,
                            new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID },
                            null, null, null);
            if (cursor != null) {
                int count = cursor.getCount();
                cursor.close();
                return count;
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * True when the queue holds changes that save() has not yet written.
     */
    public boolean isDirty() {
        return dirty;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Reads the stored file path of this playlist's row, or null when the row is missing or the
     * query fails; renameRecord uses it to build the new path.
     */
    protected String queryDataPathOfPlaylist() {
        try {
            Cursor cursor = context.getContentResolver().query(playlistUri,
                    new String[] { MediaStore.Audio.Playlists.Members.DATA },
                    null, null, null);
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                } else {
                    String value = cursor.getString(0);
                    cursor.close();
                    return value;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


}
