/*
 * Backs a browsing screen over plain folders, document-tree URIs, playlist files, saved playlists
 * and three special pages. Each location becomes a list of BrowserEntry rows, and selections are
 * handed to the player, to playlists or to sharing. playUri sets the location and resets the
 * header, the list and the query. skipToPrevious then starts ListLoader on a worker thread, whose
 * result is posted through a Handler to setItems, which refreshes the header count and notifies
 * the single callback. Search uses two more workers: SearchIndexer fills searchIndex from
 * cachedItems, and SearchTask waits for it and posts the matches. A worker that restart or cancel
 * has superseded sees its thread field changed and does not publish its result.
 */
package e2;

import app.res.ArrayIds;
import app.res.DimenIds;
import app.res.DrawableIds;
import app.res.ErrorHolder;
import app.res.ResultCallback;
import app.res.StringIds;

import app.audio.MediaItem;
import app.audio.PlaylistStore;

import app.colorpicker.DialogContent;
import app.colorpicker.PreferenceItem;
import app.colorpicker.EditTextPreference;
import app.colorpicker.ListDialogPreference;
import app.colorpicker.MultiChoiceDialogPreference;
import app.colorpicker.Preference;
import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceProvider;
import app.colorpicker.TextActionItem;

import app.imagecache.ItemInfo;
import app.imagecache.MediaSource;
import app.imagecache.PlaybackQueue;
import app.imagecache.PlaybackService;
import app.imagecache.PlayerSession;
import app.imagecache.PlaylistParser;
import app.imagecache.SongDetails;
import app.imagecache.TrackInfo;

import app.library.MediaStorePlaylist;
import app.playlists.Playlist;

import androidx.collection.ArrayMap;
import androidx.core.content.res.ResourcesCompat;
import androidx.documentfile.provider.DocumentFile;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.UriPermission;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Pair;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.MainScreenController;
import com.seltenex.spectrolizer.MediaHelper;
import com.seltenex.spectrolizer.StorageAccess;
import com.seltenex.spectrolizer.service.MediaPlayerManager;
import com.seltenex.spectrolizer.ui.MainActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Music library browser that manages folder navigation,
 * saved playlists, MediaStore queries, and the shared playback queue.
 */
public class PlaylistBrowser implements PlaybackService {
    /**
     * Lazily built by getMediaFilter and shared by all instances because it is static; it serves
     * plain-folder listings, where it also lets playlist files through.
     */
    private static AudioFileFilter mediaFileFilter;
    private static AudioExtensionFilter audioFileFilter;
    /**
     * Localised prefixes read in onContextChanged and formatted into entry detail lines; they stay
     * unset until a context is attached.
     */
    private String sizeLabel;
    private String freeSpaceLabel;
    private Context context;
    private Resources res;
    /**
     * Location last passed to playUri; a content URI leaves currentPath null, which makes
     * ListLoader list it as a document tree through listUriEntries.
     */
    private Uri uri;
    /**
     * Saved playlist opened when currentPath is a .sppl file whose path contains the fixed
     * playlists-folder fragment; null otherwise. When set, markPlayed and replaceQueue remove
     * entries from it, and prepareItem and loadQueue add into this instance instead of the
     * caller's, so the shown list and the header stay in step.
     */
    private Playlist playlist;
    /**
     * Map from folder URI to DocumentFile for the subfolders of the last tree listing, built by
     * listUriEntries; setItems publishes it to the shared playback state, where findPendingItem
     * and loadTracks look subfolders up.
     */
    private Map pendingItems;
    /**
     * Single callback set through notifyItemChanged; every notification path checks it for null
     * first.
     */
    private PlaybackService.Callback listener = null;
    /**
     * Storage callback that exists only while the storage-roots page is shown with a context
     * attached; updateMountListener creates and removes it.
     */
    private RefreshListener mountListener = null;
    /**
     * Plain path of the current location or one of the page markers "/[MountedFolders]",
     * "/[MountedPlaylists]" and "/[OtherPlaylists]"; changing it through setPath triggers
     * onPathChanged.
     */
    private String currentPath = null;
    /**
     * Lower-cased extension of currentPath when it names a file, as returned by extensionOf; it
     * selects the playlist branches in ListLoader, HeaderInfo and getCurrentTitle.
     */
    private String currentExtension = null;
    /**
     * Value taken from the SORT query parameter of the location URI. A change resets the header
     * and the list, and getCurrentSessionId reports the value when it is non-empty.
     */
    private String searchQuery = "";
    /**
     * Lazily created by getSongDetails or skipToPrevious and dropped whenever the location or
     * query changes, so it is rebuilt for the next load.
     */
    HeaderInfo header = null;
    /**
     * List currently shown: either cachedItems or a filtered result from SearchTask. It is null
     * after stop until the next load publishes.
     */
    List items = null;
    /**
     * Timestamp that ties the shown list to a player playlist built by removeItem; 0 means no tie.
     * Every change to the shown list resets it to 0, so a tie to a list that no longer matches is
     * not reused.
     */
    private long lastUpdate = 0L;
    /**
     * Set by skipToNext and cleared by playCompleted. While it is set, isRepeatEnabled reports
     * true, and removals from an open playlist skip both the UI callback and the save.
     */
    private boolean started = false;
    /**
     * When true, the next skipToPrevious starts ListLoader; otherwise it shows cachedItems again
     * without reading storage.
     */
    private boolean needsReload = true;
    /**
     * Unfiltered result of the last load. The search index is built from it, and removals are
     * mirrored into it when the shown list is a separate filtered list.
     */
    private List cachedItems = new ArrayList<>();
    private final ListLoader listLoader = new ListLoader();
    /**
     * Set on each fresh load so that the first search after it rebuilds the index; ensureIndexed
     * clears it.
     */
    private boolean indexDirty = true;
    /**
     * SearchEntry records written by the SearchIndexer thread and read by SearchTask only after it
     * has waited for that thread.
     */
    private final ArrayList searchIndex = new ArrayList<>();
    private final SearchIndexer indexer = new SearchIndexer();
    /**
     * Current search text; empty means no filter, and isShuffleEnabled reports whether it is
     * non-empty.
     */
    private String filterText = "";
    private final SearchTask task = new SearchTask();
    private final Context appContext = App.getAppContext();
    private final ContentResolver resolver = appContext.getContentResolver();
    /**
     * Read once when the browser is built; HeaderInfo derives getTrackNumber and isPodcast from
     * it.
     */
    private final int viewStyle = AppManager.INSTANCE.getAppStore().getViewStyle();

    /**
     * Builds the comparator for plain-folder listings. Directories sort before files, and names
     * within each group compare ignoring case, so [b.mp3, Rock, a.mp3] with Rock a folder becomes
     * [Rock, a.mp3, b.mp3].
     */
    private static Comparator<File> folderFirstComparator() {
        return new Comparator<File>() {
            /**
             * Sorts folders before files and compares names without case.
             */
            @Override
            public int compare(File file1, File file2) {

                int result = 0;
                final boolean isDir1 = file1.isDirectory(), isDir2 = file2.isDirectory();

                // In a mixed pair the directory wins with -1; a pair of the same kind falls
                // through to the name comparison.
                if (isDir1 != isDir2)
                    result = isDir1 ? -1 : 1;

                if (result == 0)
                    return file1.getName().compareToIgnoreCase(file2.getName());
                return result;
            }
        };
    }

    /**
     * Returns the lower-cased suffix from the last dot, dot included. It returns null when there
     * is no dot or the last dot is the first character, so "/music/Song.MP3" gives ".mp3".
     */
    public static String extensionOf(String path) {
        final int sepIndex = path.lastIndexOf(".");
        if (sepIndex <= 0) return null;
        return path.substring(sepIndex).toLowerCase();
    }

    /**
     * Resolves a file entry to a shareable URI. A positive position is used as a MediaStore audio
     * id, so 42 becomes the audio content URI ending in /42. Otherwise the entry's path must exist
     * on disk and yields a file URI, and a missing file gives null, which callers skip.
     */
    private Uri entryUri(MediaSource source) {
        final long position = source.getPosition();
        Uri entryUri = null;
        if (position > 0) {
            entryUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    position);
        } else {
            final File file = new File(source.getUri().getPath());
            if (file.exists()) entryUri = Uri.fromFile(file);
        }
        return entryUri;
    }

    /**
     * Comparator for the extra-locations group of the storage page. Explicit entries (stored
     * folders and tree grants) come before single documents, and display titles then compare
     * ignoring case.
     */
    private static Comparator<MediaSource> entryNameComparator() {
        return new Comparator<MediaSource>() {
            /**
             * Sorts folders before files and compares titles without case.
             */
            @Override
            public int compare(MediaSource entry1, MediaSource entry2) {

                int result = 0;
                final boolean isDir1 = entry1.isExplicit(),
                        isDir2 = entry2.isExplicit();

                if (isDir1 != isDir2)
                    result = isDir1 ? -1 : 1;

                // getInfo().getHeading() holds the display name here, and it must be a String or
                // the cast fails.
                if (result == 0)
                    return ((String) entry1.getInfo().getHeading()).compareToIgnoreCase(
                            (String) entry2.getInfo().getHeading());
                return result;
            }
        };
    }

    /**
     * Removes one entry from the shown list. When a filter is active and cachedItems is a
     * different list, it removes the entry there too, so clearing the filter does not bring it
     * back. Zeroing lastUpdate drops the tie to a player playlist, and the header count is rebuilt
     * before the optional UI callback.
     */
    private void removeEntry(final MediaSource source,
                            final boolean ui) {
        items.remove(source);
        if (cachedItems != items) {
            cachedItems.remove(source);
        }
        lastUpdate = 0;
        ((HeaderInfo) getSongDetails()).refreshCount();
        if (ui && listener != null) {
            listener.onReady();
        }
    }

    /**
     * Batch form of removeEntry, with the same mirroring into cachedItems and the same reset of
     * lastUpdate, and a single header refresh and callback for the whole batch.
     */
    private void removeEntries(final List sources,
                            final boolean ui) {
        items.removeAll(sources);
        if (cachedItems != items) {
            cachedItems.removeAll(sources);
        }
        lastUpdate = 0;
        ((HeaderInfo) getSongDetails()).refreshCount();
        if (ui && listener != null) {
            listener.onReady();
        }
    }

    /**
     * Drops only the header; getSongDetails rebuilds it from the current location on next use.
     */
    private void resetHeader() {
        header = null;
    }

    /**
     * Interrupts all three workers. Each clears its own thread field first, so a run still in
     * progress finds it was superseded and does not publish.
     */
    private void cancelWorkers() {
        listLoader.cancel();
        indexer.cancel();
        task.cancel();
    }

    /**
     * Publishes the subfolder map of the last tree listing to the shared playback state and
     * replaces what was there, with null as well when the listing found no subfolders.
     */
    private void pushThumbnails() {
        AppManager.INSTANCE.getPlaybackState().setMap(pendingItems);
    }

    /**
     * Keeps this browser's storage callback registered while the storage-roots page is open with a
     * context, and unregisters it otherwise. It unregisters only when the shared state still holds
     * this browser's listener, so a listener set by another owner is left in place.
     */
    private void updateMountListener() {
        final StorageAccess settings = AppManager.INSTANCE.getPlaybackState();
        if ("/[MountedFolders]".equalsIgnoreCase(currentPath)) {
            if (context != null) {
                if (mountListener == null)
                    mountListener = new RefreshListener();
                settings.setChangeListener(mountListener);
            }
            else if (mountListener != null && settings
                    .getChangeListener() == mountListener) {
                settings.setChangeListener(null);
                mountListener = null;
            }
        }
        else if (mountListener != null && settings
                .getChangeListener() == mountListener) {
            settings.setChangeListener(null);
            mountListener = null;
        }
    }

    /**
     * Deletes a content document in two attempts. First it tries DocumentFile, where a document
     * that no longer exists counts as deleted; if that did not delete it, it calls
     * DocumentsContract.deleteDocument. A FileNotFoundException from the second attempt also
     * counts as deleted. Other exceptions are stored in the holder, so the last failure wins, and
     * false is returned.
     */
    private boolean deleteUri(Uri uri, ErrorHolder holder) {

        boolean deleted = false;

        try {
            final DocumentFile document = DocumentFile.fromSingleUri(appContext, uri);
            if (document != null) {
                if (!document.exists())
                    return true;
                deleted = document.delete();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            if (holder != null) holder.error = e;
        }

        if (!deleted) {

            try {
                return DocumentsContract.deleteDocument(resolver, uri);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                return true;
            }
            catch (Exception e) {
                e.printStackTrace();
                if (holder != null) holder.error = e;
            }
        }

        return deleted;
    }

    /**
     * Deletes a local file through MediaHelper, passing along the shared error holder and the
     * application context.
     */
    private boolean deleteFile(String localPath, ErrorHolder holder) {

        return MediaHelper.deleteLocalFile(localPath, holder, appContext);

    }

    /**
     * Lazy static singleton for document-tree listings; unlike the plain-file filter it does not
     * accept playlist extensions.
     */
    private static AudioExtensionFilter getAudioFilter() {
        if (audioFileFilter == null)
            audioFileFilter = new AudioExtensionFilter();
        return audioFileFilter;
    }

    private static AudioFileFilter getMediaFilter() {
        if (mediaFileFilter == null)
            mediaFileFilter = new AudioFileFilter();
        return mediaFileFilter;
    }

    /**
     * Looks a folder URI up in the subfolder map held by the shared playback state. It returns
     * null when no map is published or the URI was not a subfolder of the last tree listing.
     */
    private DocumentFile findPendingItem(Uri uri) {
        final Map map = AppManager.INSTANCE.getPlaybackState().getMap();
        if (map == null) return null;
        return (DocumentFile) map.get(uri);
    }

    /**
     * Same folder-first, case-insensitive order as folderFirstComparator, but for DocumentFile,
     * whose getName may be null; a pair with a null name keeps 0 within its group.
     */
    private static Comparator<DocumentFile> trackComparator() {
        return new Comparator<DocumentFile>() {
            /**
             * Sorts folders before files and compares names without case.
             */
            @Override
            public int compare(DocumentFile file1, DocumentFile file2) {

                int result = 0;
                final boolean isDir1 = file1.isDirectory(), isDir2 = file2
                        .isDirectory();

                if (isDir1 != isDir2)
                    result = isDir1 ? -1 : 1;

                if (result == 0) {
                    String a = file1.getName(),
                            b = file2.getName();
                    if (a != null && b != null)
                        result = a.compareToIgnoreCase(b);
                }
                return result;
            }
        };
    }

    /**
     * Queues the selected entries next to the current track. Each entry is expanded by
     * collectWorkItems and MediaStore ids are assigned. With back2, the songs go right after the
     * current index: in a queue of 5 at index 2 they are inserted from 3 and playback is
     * untouched. Without it they go at the current index, which then points to the first inserted
     * song, and playback restarts there.
     */
    @Override
    public void updateQueue(List items, boolean back2) {
        final MediaPlayerManager player = AppManager.INSTANCE.getPlayerService();
        ArrayList playQueue = player.getPlaylistSnapshotA().getList(player.isMuted());
        int length = items.size();
        ArrayList songList = new ArrayList<>();
        songList.ensureCapacity(length);
        // The count passed shrinks with each entry and reserves capacity for the entries still to
        // come when a folder is expanded.
        for (MediaSource source : (List<MediaSource>) items) {
            collectWorkItems(source, songList, length);
            length--;
        }

        // When the selection holds nothing playable, a toast reports it and the queue is left
        // untouched.
        if (songList.isEmpty()) {
            AppManager.showToastRes(StringIds.no_tracks, -1);
            return;
        }

        MediaItem.assignIds(songList, resolver, 0);

        int index = player.getCurrentIndex();

        if (back2) {
            int next = index + 1;
            if (next >= playQueue.size())
                playQueue.addAll(songList);
            else
                playQueue.addAll(next, songList);
        }
        else {
            // An index outside the queue, such as -1 with nothing playing, makes it append
            // instead. With 5 queued and 3 new songs, the current index becomes 5, the first
            // appended song.
            if (index >= 0 && index < playQueue.size()) {
                playQueue.addAll(index, songList);
            }
            else {
                playQueue.addAll(songList);
                index = playQueue.size() - songList.size();
            }
            player.setCurrentIndex(index);
            player.playAfterFocus();
        }
        AppManager.showToastText(String.format(
            res.getString(StringIds.tracks_inserted),
            Integer.valueOf(songList.size())), -1);
    }

    /**
     * Lists a tree subfolder as filtered, sorted DocumentFiles, but only when the folder was seen
     * in the last listUriEntries pass and published in the shared map. Otherwise, or when listing
     * fails, it returns null and callers skip the entry.
     */
    public DocumentFile[] loadTracks(Uri uri) {

        final DocumentFile folderTree = findPendingItem(uri);
        if (folderTree == null)
            return null;
        final DocumentFile[] files = folderTree.listFiles();
        if (files == null) return null;
        final DocumentFile[] tracks = getAudioFilter()
            .filterArray(files);
        Arrays.sort(tracks, trackComparator());
        return tracks;
    }

    /**
     * Stores the sole callback; a later call replaces the earlier one.
     */
    @Override
    public void notifyItemChanged(PlaybackService.Callback callback) {
        listener = callback;
    }

    /**
     * Drops the shown list and marks the data stale, so the next skipToPrevious reloads instead of
     * reusing cachedItems.
     */
    @Override
    public void stop() {
        needsReload = true;
        items = null;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void skipToNext() {
        // Only the first call has an effect; playCompleted undoes it, and later calls do nothing
        // until then.
        if (started) return;
        started = true;
        needsReload = true;
        // With needsReload just set, skipToPrevious starts a fresh load instead of showing the
        // cache again.
        skipToPrevious();
    }

    /**
     * Builds entries for a plain folder on the loader thread. Files come from the media filter,
     * sorted folder-first, and their names are matched to the MediaStore ids found for that
     * folder. Interruption is checked between files, so a superseded load stops early with what it
     * has built; an unreadable folder yields an empty list.
     */
    protected List listFolderEntries() {

        // Display modes above 1 put each audio file's full path into its detail data.
        final boolean showFullPaths = AppManager.INSTANCE.getPreferences()
                .getDisplayMode() > 1;

        ArrayList results = new ArrayList<>();

        final File dir = new File(currentPath);
        File[] files = null;

        try {
            files = dir.listFiles(getMediaFilter());
        }
        catch (Exception e) {
            // an unreadable folder is shown as empty
        }
        if (files == null) return results;

        Arrays.sort(files, folderFirstComparator());

        results.ensureCapacity(files.length);

        // Fetched once for the whole folder and then looked up per file by name.
        Map map = queryMediaIds(currentPath);
        Thread thread = Thread.currentThread();

        for (File file : files) {

            if (thread.isInterrupted()) {
                break;
            }

            String path2 = file.getAbsolutePath();

            // 1 = folder, 2 = playable, 8 = deletable
            int flags = 3;
            Long id;
            ItemInfo info;

            if (file.isDirectory()) {
                info = new ItemInfo(file.getName(), null, null, null);
                id = null;
            }
            else {
                String displayData;
                // Playlist files keep flags 3, so like folders they are explicit and get expanded
                // into their tracks when queued or shared; audio files drop to 2.
                if (PlaylistParser.hasPlaylistExtension(path2)) {
                    displayData = "#PlaylistImage";
                    id = null;
                }
                else {
                    displayData = showFullPaths ? path2 : null;
                    // A file that MediaStore does not know gets a null id and is built without a
                    // position, so entryUri later falls back to its file path.
                    id = (Long) map.get(file.getName());
                    flags = 2;
                }
                // Writable files gain bit 8, which lets setQueue and addItem delete them: an audio
                // file becomes 10 and a playlist file 11.
                if (file.canWrite())
                    flags |= 8;
                info = new ItemInfo(file.getName(), null,
                                String.format("%1$s: %2$s", sizeLabel,
                                        MediaHelper.formatFileSize(file.length()))
                        , displayData);
            }

            if (id == null) {
                // Uri.parse of an absolute path has no scheme, which BrowserEntry classifies as
                // source type 1.
                Uri itemUri = Uri.parse(path2);
                results.add(new BrowserEntry(itemUri, info, flags));
            } else {
                Uri itemUri = Uri.parse(path2);
                results.add(new BrowserEntry(itemUri, id.longValue(), info, flags));
            }
        }
        return results;
    }

    /**
     * Deletes the selected entries that carry the deletable bit: type 1 through deleteFile, type 2
     * through deleteUri, and any other type counts as a failure. Successful deletions are removed
     * from the lists in one batch. If any failed, a toast gives the count (5 selected and 3
     * deleted reports 2), with the last recorded error appended.
     */
    @Override
    public void setQueue(List collection) {
        ErrorHolder errorHolder = new ErrorHolder();
        final ArrayList deleted = new ArrayList<>();
        deleted.ensureCapacity(collection.size());
        for (MediaSource source : (List<MediaSource>) collection) {
            if (source.isDownloaded()) {
                byte type = source.getSourceType();
                if (type != 1) {
                    if (type == 2 && deleteUri(source.getUri(), errorHolder)) {
                        deleted.add(source);
                    }
                    continue;
                }
                if (deleteFile(source.getUri().getPath(), errorHolder)) {
                    deleted.add(source);
                }
            }
        }
        if (!deleted.isEmpty()) {
            removeEntries(deleted, true);
        }
        // Entries without the deletable bit also count as failed here, because they never reach a
        // delete call.
        final int numFailed = collection.size() - deleted.size();
        if (numFailed == 0) return;

        String message;
        // The wording depends on the page: the two playlist pages speak of playlists, and every
        // other location of files.
        if (!"/[MountedPlaylists]".equalsIgnoreCase(getCurrentPath())
            && !"/[OtherPlaylists]".equalsIgnoreCase(getCurrentPath())) {
            message = String.format(
                res.getString(StringIds.files_not_deleted),
                Integer.valueOf(numFailed));
        }
        else {
            message = String.format(
                res.getString(StringIds.playlists_not_deleted),
                Integer.valueOf(numFailed));
        }

        AppManager.showToastText(errorHolder.error != null ? message + "\r\n\r\n"
            + errorHolder.error.getLocalizedMessage() : message, 0);
    }

    /**
     * Returns the entries the media filter accepts, folders first. It returns null when the path
     * is not a readable directory, which callers treat as nothing to add.
     */
    public File[] listMediaFiles(String path) {

        File[] files = new File(path)
                .listFiles(getMediaFilter());
        if (files == null)
            return files;

        Arrays.sort(files, folderFirstComparator());
        return files;
    }

    /**
     * Builds the delete-action label for num selected entries, with the plural format only above 1
     * and playlist wording on the two playlist pages.
     */
    @Override
    public String describeIndex(int num) {
        if (!"/[MountedPlaylists]".equalsIgnoreCase(currentPath)
            && !"/[OtherPlaylists]".equalsIgnoreCase(currentPath)) {
            if (num > 1)
                return String.format(res.getString(StringIds.delete_files), Integer.valueOf(num));
            return res.getString(StringIds.delete_file);
        }
        if (num > 1)
            return String.format(res.getString(StringIds.delete_playlists), Integer.valueOf(num));
        return res.getString(StringIds.delete_playlist);
    }

    /**
     * Maps display names of the audio files lying directly in the folder to their MediaStore ids.
     */
    public Map queryMediaIds(String path) {
        // Only direct children match, because the selection strips from _data every trailing
        // character that is not a slash, leaving the parent directory with its slash. For _data
        // "/sdcard/Music/a.mp3", REPLACE gives the path without slashes, RTRIM removes "a.mp3",
        // and "/sdcard/Music/" equals path plus "/" for path "/sdcard/Music".
        final ArrayMap<String, Long> finder = new ArrayMap<>();

        final Uri mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final String[] projection = new String[] {"_display_name", "_id"};

        try {
            Cursor cursor = resolver
                .query(mediaUri, projection, "RTRIM(_data, REPLACE(_data, '/', '')) = ?",
                        new String[] {path + "/"}, "_data");
            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    finder.ensureCapacity(cursor.getCount());

                    Thread thread = Thread.currentThread();

                    // Interruption ends the fill early and returns the partial map; files with the
                    // same display name keep the id seen last in _data order.
                    while (!thread.isInterrupted()) {
                        finder.put(cursor.getString(0), cursor.getLong(1));
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                    cursor.close();
                    return finder;
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finder;
    }

    /**
     * Stops all workers; the registered callback and the shared state are left as they are.
     */
    @Override
    public void release() {
        cancelWorkers();
    }

    /**
     * Uses the current screen's path map when a screen is shown, and otherwise builds one from the
     * application context, so abbreviation also works without a screen.
     */
    protected MediaHelper.StoragePathMap getBrowserSettings() {
        MainScreenController controller = AppManager.getCurrentScreen();
        return controller != null ? controller.getControlPanel() : new MediaHelper.StoragePathMap(appContext);
    }

    /**
     * Appends the expanded selection to the end of the player's current list without moving the
     * current index or starting playback.
     */
    @Override
    public void addToQueue(List items) {

        final MediaPlayerManager player = AppManager.INSTANCE.getPlayerService();
        final PlaylistStore merged = player.getPlaylistSnapshotA();

        int length = items.size();
        ArrayList songList = new ArrayList<>();
        songList.ensureCapacity(length);

        for (MediaSource source : (List<MediaSource>) items) {
            collectWorkItems(source, songList, length);
            length--;
        }

        if (songList.isEmpty()) {
            AppManager.showToastRes(StringIds.no_tracks, -1);
            return;
        }

        MediaItem.assignIds(songList, resolver, 0);

        merged.getList(player.isMuted()).addAll(songList);
        AppManager.showToastText(String.format(
            res.getString(StringIds.tracks_appended),
            Integer.valueOf(songList.size())), -1);
    }

    /**
     * Entry point - starts background indexing & loading.
     */
    @Override
    public void skipToPrevious() {
        // Starting point for showing the current location; the header is created first so that
        // refreshCount in setItems has something to update.
        if (header == null) header = new HeaderInfo();
        // A new load, or showing the cache again, drops any active filter, because the list shown
        // below replaces the filtered one.
        filterText = "";
        if (needsReload) {
            // Marking the index dirty makes the next search rebuild it from the new load instead
            // of the old cachedItems.
            markIndexDirty();
            // Progress code 2 is reported before a load starts; setSessionId reports 1 before a
            // search.
            notifyListener(2);
            listLoader.restart();
            needsReload = false;
        }
        else {
            // On the cached path there is no storage access; the last unfiltered list is shown
            // again through the same setItems route.
            setItems(cachedItems);
        }
    }

    /**
     * Lists the playlist files known to MediaStore, where media_type 4 is the playlist type,
     * ordered by display name. Missing or empty files are skipped. Each kept file becomes an
     * explicit, playable, deletable entry (flags 11) named from its abbreviated path, and
     * interruption stops the scan early.
     */
    protected List listOtherPlaylists() {
        ArrayList results = new ArrayList<>();

        try {
            Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"),
                new String[] {"_id", "_data"}, "media_type = 4", null, "_display_name");

            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                }
                else {

                    results.ensureCapacity(cursor
                        .getCount());

                    // On API 30 and later, unless the preference skips it, names that
                    // isNotPlaylistName rejects are filtered out as well; the else branch keeps
                    // every file with a playlist extension.
                    if (Build.VERSION.SDK_INT >= 30
                        && !AppManager.INSTANCE.getPreferences().shouldSkipScan()) {

                        Thread thread = Thread.currentThread();

                        do {

                            if (thread.isInterrupted()) {
                                break;
                            }

                            cursor.getLong(0);
                            String path = cursor.getString(1);

                            if (!PlaylistParser.isNotPlaylistName(path)
                                && PlaylistParser.hasPlaylistExtension(path)) {

                                File file = new File(path);
                                if (file.exists() && file.length() > 0L) {
                                    String absolutePath = file.getAbsolutePath();
                                    String abbreviated = MediaHelper.abbreviatePath(absolutePath,
                                        getBrowserSettings());
                                    // Splits after the last slash: an abbreviated
                                    // "X/Music/mix.m3u" gives the name "mix.m3u" and the parent
                                    // "X/Music/...".
                                    int separator = abbreviated.lastIndexOf("/") + 1;
                                    String name = abbreviated.substring(separator);
                                    String parent = abbreviated.substring(0, separator) + "...";
                                    String details = String.format("%1$s: %2$s", sizeLabel,
                                        MediaHelper.formatFileSize(file.length()));
                                    ItemInfo info = new ItemInfo(name, parent, details, "#PlaylistImage");
                                    Uri itemUri = Uri.parse(absolutePath);
                                    results.add(new BrowserEntry(itemUri, info, 11));
                                }
                            }

                        } while (cursor.moveToNext());
                    }
                    else {

                        Thread thread = Thread.currentThread();

                        while (!thread.isInterrupted()) {

                            cursor.getLong(0);
                            String path = cursor.getString(1);

                            if (PlaylistParser.hasPlaylistExtension(path)) {

                                File file = new File(path);
                                if (file.exists() && file.length() > 0L) {
                                    String absolutePath = file.getAbsolutePath();
                                    String abbreviated = MediaHelper.abbreviatePath(absolutePath,
                                        getBrowserSettings());
                                    int separator = abbreviated.lastIndexOf("/") + 1;
                                    String name = abbreviated.substring(separator);
                                    String parent = abbreviated.substring(0, separator) + "...";
                                    String details = String.format("%1$s: %2$s", sizeLabel,
                                        MediaHelper.formatFileSize(file.length()));
                                    ItemInfo info = new ItemInfo(name, parent, details, "#PlaylistImage");
                                    Uri itemUri = Uri.parse(absolutePath);
                                    results.add(new BrowserEntry(itemUri, info, 11));
                                }
                            }

                            if (!cursor.moveToNext()) {
                                break;
                            }
                        }
                    }
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Creates the header on first use, so callers get a non-null value even before a load.
     */
    @Override
    public SongDetails getSongDetails() {
        if (header == null) header = new HeaderInfo();
        return header;
    }

    /**
     * Lists the saved playlists after refreshing their settings: one explicit, playable, deletable
     * entry per playlist, pointing at its file. Interruption stops the loop early.
     */
    protected List listMountedPlaylists() {
        ArrayList results = new ArrayList<>();

        AppManager.INSTANCE.getPreferences().refreshPlaylistSettings();

        ArrayList playlists = Playlist.listPlaylists(appContext, null);

        Thread thread = Thread.currentThread();

        for (PlaybackQueue queue : (ArrayList<PlaybackQueue>) playlists) {

            if (thread.isInterrupted()) {
                break;
            }

            // The list is expected to hold Playlist instances; the file path of each becomes the
            // entry URI.
            Playlist pl = (Playlist) queue;

            ItemInfo info = new ItemInfo(queue.getName(), null, null, "#PlaylistImage");

            results.add(new BrowserEntry(Uri.parse(pl.getFilePath()), info, 11));
        }
        return results;
    }

    /**
     * Adds one entry to a target playlist. When the target has the same file path as the open
     * playlist, the open instance is used, so a successful add resets lastUpdate, rebuilds the
     * header count and tells the callback. A single track goes in through addItem; a folder or
     * playlist is expanded by collectEntries and added in one addItems call, whose count is
     * reported.
     */
    @Override
    public void prepareItem(MediaSource item, PlaybackQueue target) {
        if (!item.isAvailable()) return;

        Playlist current = this.playlist;
        boolean updateList = current != null && target instanceof Playlist
                && current.getFilePath().equals(((Playlist) target).getFilePath());
        if (updateList) target = this.playlist;

        if (!item.isExplicit()) {
            if (target.addItem(item)) {
                AppManager.showToastRes(StringIds.track_added_to_playlist, -1);
                if (updateList) {
                    lastUpdate = 0L;
                    ((HeaderInfo) getSongDetails()).refreshCount();
                    PlaybackService.Callback l = listener;
                    if (l != null) {
                        l.onReady();
                    }
                }
            }
            else {
                AppManager.showToastRes(StringIds.track_not_added_to_playlist, -1);
            }
        }
        else {
            ArrayList out = new ArrayList<>();
            collectEntries(item, out, 0);
            if (out.isEmpty()) {
                AppManager.showToastRes(StringIds.no_tracks, -1);
                return;
            }
            int numAdded = target.addItems(out, false);
            if (numAdded > 0) {
                AppManager.showToastText(
                    String.format(res.getString(StringIds.tracks_added_to_playlist), Integer.valueOf(numAdded)), -1);
                if (updateList) {
                    lastUpdate = 0L;
                    ((HeaderInfo) getSongDetails()).refreshCount();
                    PlaybackService.Callback l = listener;
                    if (l != null) {
                        l.onReady();
                    }
                }
            }
            else {
                AppManager.showToastRes(StringIds.tracks_not_added_to_playlist, -1);
            }
        }
    }

    /**
     * Ignores a repeated URI, so selecting the same location again keeps the loaded list.
     */
    @Override
    public void playUri(Uri aUri) {
        if (!aUri.equals(uri)) {
            uri = aUri;
            onUriChanged();
        }
    }

    /**
     * Builds the storage page in two groups. Storage roots come first, with free and total space
     * and flags 1. Stored directories (flags 5) and persisted URI grants (5 for trees, 6 for
     * single documents) follow under a separator entry, sorted explicit-first and then by name. A
     * null root collection returns an empty page, and interruption stops each loop early.
     */
    protected List listMountedFolders() {

        ArrayList results = new ArrayList<>();
        StorageAccess settings = AppManager.INSTANCE.getPlaybackState();

        Collection entries = settings.getStorageRoots(context, false);
        String[] dirs = settings.getStoredDirectories();
        List perms = settings.getPersistedUriPermissions();

        if (entries == null) return results;

        Thread thread = Thread.currentThread();

        // Capacity counts roots, stored paths and grants; the separator is the only extra entry.
        results.ensureCapacity(entries.size() + dirs.length + perms.size());

        for (StorageAccess.StorageRoot volume : (Collection<StorageAccess.StorageRoot>) entries) {

            if (thread.isInterrupted()) {
                break;
            }

            File root = volume.getFile();
            String rootName = volume.getLabel();

            String item = root.getAbsolutePath();

            int type = volume.getType();
            // Volume type 0 maps to the device image, 1 to the SD card image, and any other value
            // to the USB image.
            String image = type != 0 ? type != 1 ? "#USBImage" : "#SDCardImage" : "#DeviceImage";

            // The detail line reads as "<free> <freeSpaceLabel> <total>".
            String displayData = String.format("%1$s %2$s %3$s",
                MediaHelper.formatFileSize(root.getFreeSpace()),
                freeSpaceLabel,
                MediaHelper.formatFileSize(root.getTotalSpace()));

            ItemInfo info = new ItemInfo(rootName, null, displayData, image);

            results.add(new BrowserEntry(Uri.parse(item), info, 1));
        }

        ArrayList otherEntries = new ArrayList<>();
        otherEntries.ensureCapacity(dirs.length + perms.size());

        for (String entry : dirs) {

            if (thread.isInterrupted()) {
                break;
            }

            final File folder = new File(entry);

            String name = folder.getName();
            String parent;

            // Only a path like "/" has an empty name; it is shown with the root-folder label and
            // the full path as its parent line.
            if (name.isEmpty()) {
                name = res.getString(StringIds.root_folder);
                parent = entry;
            }
            else {
                parent = folder.getParent();
                if (parent != null) {
                    // A folder directly under "/" shows "/.." as its parent; deeper folders show
                    // their parent path followed by "/...".
                    if ("/".equals(parent))
                        parent = "/..";
                    else
                        parent = parent + "/...";
                }
            }
            ItemInfo info = new ItemInfo(name, parent, null, null);
            otherEntries.add(new BrowserEntry(Uri.parse(entry), info, 5));
        }


        for (UriPermission perm : (List<UriPermission>) perms) {

            if (thread.isInterrupted()) {
                break;
            }

            Uri label = perm.getUri();

            // The last path segment of a grant is split into a prefix and a name, and a prefix of
            // one character or less is not shown.
            String[] parts = MediaHelper.splitPathAndName(label.getLastPathSegment());

            String name = parts[1];
            String parent = parts[0].length() > 1 ? parts[0] + "..." : null;

            ItemInfo info;
            int flags;

            // Tree grants become explicit entries like stored folders. Single-document grants
            // become plain available entries whose detail line puts the document size before the
            // authority.
            if (MediaHelper.isTreeUri(label)) {
                info = new ItemInfo(name,
                    parent,
                    label.getAuthority(),
                    null);
                flags = 5;
            }
            else {
                // The document's own name, when it has one, replaces the name parsed from the URI.
                DocumentFile df = DocumentFile.fromSingleUri(appContext, label);
                if (df != null) {
                    String str = df.getName();
                    if (!TextUtils.isEmpty(str))
                        name = str;
                }

                info = new ItemInfo(name,
                        parent,
                    (df != null ? String.format("%1$s: %2$s ", sizeLabel,
                        MediaHelper.formatFileSize(df.length())) :
                                "") + label.getAuthority(),
                    null);
                flags = 6;
            }

            otherEntries.add(new BrowserEntry(label, info, flags));
        }
        if (!otherEntries.isEmpty()) {
            // Separator entry with an empty URI and flags 16, so isExplicit, isAvailable,
            // isDownloaded and isSeekable are all false and it cannot be played, expanded or
            // deleted.
            results.add(new BrowserEntry(Uri.EMPTY, 0L,
                new ItemInfo(res.getString(StringIds.other_locations),
                    null,
                    null,
                    null),
                16));
            Collections.sort(otherEntries, entryNameComparator());
            results.addAll(otherEntries);
        }

        return results;
    }

    /**
     * Shares rather than plays. A single entry is shared by its type: type -1 as a link, type 2 by
     * its content URI, type 1 through entryUri. An explicit entry is expanded by collectUris and
     * shared as a file list. Nothing happens without a current screen or for an unavailable entry.
     */
    @Override
    public void playItem(MediaSource item) {

        if (!item.isAvailable()) return;

        MainScreenController controller = AppManager.getCurrentScreen();

        if (controller == null) return;

        if (!item.isExplicit()) {

            byte type = item.getSourceType();
            if (type == -1) {
                controller.shareLink(item.getUri(),
                        item.getInfo().getHeading().toString());
                return;
            }
            // Types other than -1, 1 and 2, and a type 1 entry with no resolvable URI, end at the
            // cannot-share toast.
            if (type != 1) {
                if (type == 2) {
                    controller.shareAudio(item.getUri(),
                            item.getInfo().getHeading().toString());
                    return;
                }
            }
            else {
                final Uri fileUri = entryUri(item);
                if (fileUri != null) {
                    controller.shareAudio(fileUri,
                            item.getInfo().getHeading().toString());
                    return;
                }
            }
            AppManager.showToastRes(StringIds.cannot_share, 0);
        }
        else {

            ArrayList songList = new ArrayList<>();
            collectUris(controller, item, songList, 0);

            if (songList.isEmpty()) {
                AppManager.showToastRes(StringIds.no_tracks, -1);
                return;
            }
            // The shared count is reported only when shareFiles returns true.
            if (controller.shareFiles(songList, item.getInfo().getHeading().toString())) {
                AppManager.showToastText(
                    String.format(res.getString(StringIds.tracks_shared),
                        Integer.valueOf(songList.size())), -1);
            }
        }
    }

    public int countItems() {
        return items == null ? 0 : items.size();
    }

    @Override
    public PlayerSession getSessionHolder() {
        return null;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    protected void onUriChanged() {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            setPath(null);
            resetHeader();
            stop();
            setDataSource("");
        }
        else {
            setPath(uri.getPath());

            String order = "";
            if (uri.isHierarchical()) {
                for (String param : uri.getQueryParameterNames()) {
                    if (param.equalsIgnoreCase("SORT"))
                        order = uri.getQueryParameter(param);
                }
            }
            setDataSource(order);
        }
        updateMountListener();
    }

    /**
     * Replaces playback with the selection: the expanded songs are appended to the list from
     * getPlaylistSnapshot, the current index is set to 0 and playback starts.
     */
    @Override
    public void removeFromQueue(List items) {
        final MediaPlayerManager player = AppManager.INSTANCE.getPlayerService();
        player.getPlaylistSnapshotA();
        final ArrayList songList = new ArrayList<>();
        int length = items.size();
        songList.ensureCapacity(length);

        for (MediaSource source : (List<MediaSource>) items) {
            collectWorkItems(source, songList, length);
            length--;
        }

        if (songList.isEmpty()) {
            AppManager.showToastRes(StringIds.no_tracks, -1);
            return;
        }

        MediaItem.assignIds(songList, resolver, 0);

        player.getPlaylistSnapshot().getList(player.isMuted()).addAll(songList);
        player.setCurrentIndex(0);
        player.playAfterFocus();
        AppManager.showToastText(String.format(
            res.getString(StringIds.tracks_playing),
            Integer.valueOf(songList.size())), -1);
    }

    /**
     * Reacts to a new currentPath. For a file it records the extension and, for a .sppl file
     * containing the fixed playlists-folder fragment, opens it as a saved playlist. Any non-null
     * path then resets the header, the shown list and the query, so the next load starts clean.
     */
    protected void onPathChanged() {

        // Null is the document-tree case, and onUriChanged does the reset itself.
        if (currentPath == null) {
            currentExtension = null;
            playlist = null;
            return;
        }

        if (new File(currentPath).isFile()) {

            currentExtension = extensionOf(currentPath);

            if (".sppl".equals(currentExtension)
                    && currentPath.contains("com.seltenex.spectrolizer/files/Playlists")) {
                playlist = Playlist.fromFilePath(appContext,
                        currentPath);
            }
            else {
                playlist = null;
            }
        }

        resetHeader();
        stop();
        setDataSource("");
    }

    @Override
    public PendingIntent createQueueIntent(List queue) {
        return null;
    }

    /**
     * The single route by which a list becomes visible. The subfolder map is published before the
     * swap so that loadTracks matches the new list. lastUpdate is cleared because no player
     * playlist is tied to the new list. Then the header count is rebuilt and the callback receives
     * the list.
     */
    protected void setItems(List data) {
        pushThumbnails();
        items = data;
        lastUpdate = 0;
        ((HeaderInfo) getSongDetails()).refreshCount();
        PlaybackService.Callback l = listener;
        if (l != null) {
            l.onQueueChanged(data);
        }
    }

    /**
     * For a playlist-file location it returns what readPlaylistText reads from the current path;
     * for folders and the pages it returns null.
     */
    @Override
    public String getCurrentTitle() {
        if (currentExtension != null && PlaylistParser.isPlaylistExtension(currentExtension)) {
            return PlaylistParser.readPlaylistText(currentPath);
        }
        return null;
    }

    /**
     * Forwards a progress code to the callback: 2 before a load, 1 before a search.
     */
    protected void notifyListener(int n) {
        if (listener != null)
            listener.onProgress(n);
    }

    /**
     * Plays from the given entry. If lastUpdate ties the shown list to a player playlist (the
     * default one, or one found by its timestamp), the entry's tagged MediaItem is played in
     * place, and a null entry plays from index 0. Otherwise a new player list is built from every
     * available, non-explicit shown entry, each tagged with its MediaItem, and the chosen entry is
     * moved to the front and played. The list is stamped with the same time as lastUpdate to form
     * the tie.
     */
    @Override
    public void removeItem(MediaSource item) {
        final MediaPlayerManager player = AppManager.INSTANCE.getPlayerService();
        PlaylistStore merged = player.getPlaylistSnapshotA();

        // Reuse the player's list when it was built from this browser's items
        long ts = getLastUpdate();
        boolean inPlaylist;
        if (ts != 0L) {
            inPlaylist = true;
            // The default list carries another timestamp, so the player's playlists are searched
            // for this one; if none is found, a new list is built.
            if (merged.getTimestamp() != ts) {
                PlaylistStore pl2 = player.findPlaylist(ts, false);
                if (pl2 != null) {
                    merged = pl2;
                }
                else {
                    inPlaylist = false;
                }
            }
        }
        else {
            inPlaylist = false;
        }

        ArrayList filteredItems = merged.getList(player.isMuted());

        if (inPlaylist) {

            if (item == null) {
                player.setCurrentIndex(0);
                player.playAfterFocus();
                return;
            }
            // The tag was set when this entry last went into a player list; an entry without a
            // tag, or one no longer in that list, falls through to a rebuild.
            final MediaItem mItem = (MediaItem) item.getTag();
            if (mItem != null) {
                int index = filteredItems.indexOf(mItem);
                if (index >= 0) {
                    player.setCurrentIndex(index);
                    player.playAfterFocus();
                    return;
                }
            }
        }

        final List songList = getQueueItems();

        // With no loaded list there is nothing to play.
        if (songList == null) return;

        ArrayList newItems = new ArrayList<>();
        newItems.ensureCapacity(songList.size());
        MediaItem targetItem = null;

        for (MediaSource item3 : (List<MediaSource>) songList) {
            // Folders, playlist files and the separator are skipped: for [folder, a, b, c] with b
            // chosen, newItems is [a, b, c] and targetItem is b's MediaItem.
            if (item3.isAvailable() && !item3.isExplicit()) {
                MediaItem item2 = new MediaItem(item3);
                item3.setTag(item2);
                newItems.add(item2);
                if (item3 == item) targetItem = item2;
            }
        }

        if (newItems.isEmpty()) {
            AppManager.showToastRes(StringIds.no_tracks, -1);
            return;
        }

        // An entry that is not in the shown list, or a null one, starts playback from the first
        // track.
        if (targetItem == null)
            targetItem = (MediaItem) newItems.get(0);

        final PlaylistStore freshList = player.getPlaylistSnapshot();
        final ArrayList pls = freshList.getList(player.isMuted());

        pls.addAll(newItems);
        freshList.moveToFront(targetItem);
        // elapsedRealtime is positive once the device has booted, so the tie differs from 0, which
        // means no tie.
        final long now = SystemClock.elapsedRealtime();
        freshList.setTimestamp(now);
        setLastUpdate(now);
        // The index is looked up after moveToFront, so it reflects where the target ended up.
        player.setCurrentIndex(pls.indexOf(targetItem));
        player.playAfterFocus();
    }

    /**
     * Drops the header and the shown list; the next skipToPrevious reloads.
     */
    protected void resetState() {
        header = null;
        stop();
    }

    @Override
    public void clearNotifications() {
    }

    /**
     * Refreshes resources and labels for the new context and republishes a pending subfolder map,
     * so the shared state follows this browser again. A null context keeps the old resources, but
     * updateMountListener can still unregister the storage callback.
     */
    protected void onContextChanged() {
        Context current = context;
        if (current != null) {
            res = current.getResources();
            sizeLabel = res.getString(StringIds.size);
            freeSpaceLabel = res.getString(StringIds.of);
            if (pendingItems != null) {
                pushThumbnails();
            }
        }
        updateMountListener();
    }

    /**
     * True while a search filter is set; skipToPrevious clears the filter.
     */
    @Override
    public boolean isShuffleEnabled() {
        return !TextUtils.isEmpty(filterText);
    }

    /**
     * Shares the URIs of all selected entries, expanded by collectUris, as one file list with an
     * empty title; the count is reported when shareFiles returns true.
     */
    @Override
    public void shuffleQueue(List items) {
        MainScreenController controller = AppManager.getCurrentScreen();
        if (controller == null) return;
        int length = items.size();
        ArrayList songList = new ArrayList<>();
        songList.ensureCapacity(length);

        for (MediaSource source : (List<MediaSource>) items) {
            collectUris(controller, source, songList, length);
            length--;
        }

        if (songList.isEmpty()) {
            AppManager.showToastRes(StringIds.no_tracks, -1);
            return;
        }
        if (controller.shareFiles(songList, "")) {
            AppManager.showToastText(String.format(res.getString(StringIds.tracks_shared),
                Integer.valueOf(songList.size())), -1);
        }
    }

    /**
     * Adds a multi-entry selection to a target playlist. As in prepareItem, a target with the same
     * file path as the open playlist is swapped for the open instance, so a successful add also
     * updates the shown list, the header and the callback. collectEntries expands each entry, with
     * the remaining count as capacity headroom.
     */
    @Override
    public void loadQueue(List songs,
                          PlaybackQueue pl2) {
        PlaybackQueue playlist = pl2;
        boolean updateList = this.playlist != null && playlist instanceof Playlist
                && this.playlist.getFilePath().equals(((Playlist) playlist).getFilePath());
        if (updateList) playlist = this.playlist;

        int size = songs.size();
        ArrayList out = new ArrayList<>();
        out.ensureCapacity(size);

        for (MediaSource source : (List<MediaSource>) songs) {
            collectEntries(source, out, size);
            size--;
        }

        if (out.isEmpty()) {
            AppManager.showToastRes(StringIds.no_tracks, -1);
            return;
        }

        // addItems returns how many entries went in; 0 shows the failure toast even when entries
        // were collected.
        int numAdded = playlist.addItems(out, false);

        if (numAdded > 0) {
            AppManager.showToastText(
                String.format(res.getString(StringIds.tracks_added_to_playlist), Integer.valueOf(numAdded)), -1);
            if (updateList) {
                lastUpdate = 0;
                ((HeaderInfo) getSongDetails()).refreshCount();
                PlaybackService.Callback l = listener;
                if (l != null) {
                    l.onReady();
                }
            }
        }
        else {
            AppManager.showToastRes(StringIds.tracks_not_added_to_playlist, -1);
        }
    }

    @Override
    public void clearQueue() {
    }

    protected void markIndexDirty() {
        indexDirty = true;
    }

    @Override
    public List getQueueItems() {
        return items;
    }

    /**
     * Compares with TextUtils.equals, so null on either side is handled and onPathChanged runs
     * only on a real change.
     */
    public void setPath(String value) {
        if (!TextUtils.equals(currentPath, value)) {
            currentPath = value;
            onPathChanged();
        }
    }

    @Override
    public PendingIntent buildActionIntent() {
        return null;
    }

    public void setLastUpdate(long time) {
        lastUpdate = time;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public void playCompleted() {
        // Does nothing unless skipToNext started the browser first. It clears the header so
        // that it is rebuilt for the new load.
        if (!started) return;
        header = null;
        started = false;
        needsReload = true;
        skipToPrevious();
    }

    /**
     * Starts SearchIndexer once per load: each reload sets indexDirty and this clears it, so later
     * searches reuse the index.
     */
    public void ensureIndexed() {
        if (indexDirty) {
            indexer.restart();
            indexDirty = false;
        }
    }

    @Override
    public PendingIntent createActionIntent(MediaSource source, boolean playbackMode) {
        return null;
    }

    /**
     * Appends to the end of the current player list: a single track as one new MediaItem, or a
     * folder or playlist expanded, with ids assigned and the count reported.
     */
    @Override
    public void refreshItem(MediaSource item) {

        if (!item.isAvailable()) return;

        final MediaPlayerManager player = AppManager.INSTANCE.getPlayerService();
        final PlaylistStore merged = player.getPlaylistSnapshotA();

        if (!item.isExplicit()) {
            merged.getList(player.isMuted()).appendEntry(new MediaItem(item));
        }
        else {
            ArrayList songList = new ArrayList<>();
            collectWorkItems(item, songList, 0);

            if (songList.isEmpty()) {
                AppManager.showToastRes(StringIds.no_tracks, -1);
                return;
            }

            MediaItem.assignIds(songList, resolver, 0);

            merged.getList(player.isMuted()).addAll(songList);

            AppManager.showToastText(String.format(res.getString(StringIds.tracks_appended),
                Integer.valueOf(songList.size())), -1);
        }
    }

    /**
     * Deletes one entry that carries the deletable bit, by file path for type 1 and by document
     * URI for type 2; on success it removes the entry from the lists and notifies. Every other
     * case, including entries without the bit, ends in a failure toast with the last recorded
     * error, if any.
     */
    @Override
    public void addItem(MediaSource item) {
        ErrorHolder errorHolder = new ErrorHolder();

        if (item.isDownloaded()) {
            byte type = item.getSourceType();
            if (type != 1) {
                if (type == 2 && deleteUri(item.getUri(), errorHolder)) {
                    removeEntry(item, true);
                    return;
                }
            }
            else if (deleteFile(item.getUri().getPath(), errorHolder)) {
                removeEntry(item, true);
                return;
            }
        }

        String message;
        if (!"/[MountedPlaylists]".equalsIgnoreCase(getCurrentPath())
            && !"/[OtherPlaylists]".equalsIgnoreCase(getCurrentPath())) {
            message = res.getString(StringIds.file_not_deleted);
        }
        else {
            message = res.getString(StringIds.playlist_not_deleted);
        }

        AppManager.showToastText(errorHolder.error != null ? message + "\r\n\r\n"
            + errorHolder.error.getLocalizedMessage() : message, 0);
    }

    /**
     * Single-entry form of updateQueue. With items true, the track or the expanded songs go right
     * after the current index; with false they go at the current index, which is then played. A
     * single track is inserted as a new MediaItem without id assignment or toast; an expanded
     * entry gets ids and an insertion toast.
     */
    @Override
    public void setItemState(MediaSource item, boolean items) {

        if (!item.isAvailable()) return;

        final MediaPlayerManager player = AppManager.INSTANCE.getPlayerService();
        ArrayList list = player.getPlaylistSnapshotA().getList(player.isMuted());

        if (!item.isExplicit()) {

            int index = player.getCurrentIndex();

            if (items) {
                int next = index + 1;
                if (next >= list.size()) {
                    list.add(new MediaItem(item));
                }
                else {
                    list.add(next, new MediaItem(item));
                }

            }
            else {
                if (index >= 0 && index < list.size()) {
                    list.add(index, new MediaItem(item));
                }
                else {
                    list.add(new MediaItem(item));
                    // With no valid index to insert at, it appends and points at the new last
                    // track, for example index 4 in a list that now has 5.
                    index = list.size() - 1;
                }
                player.setCurrentIndex(index);
                player.playAfterFocus();
            }

        }
        else {
            ArrayList songList = new ArrayList<>();
            collectWorkItems(item, songList, 0);

            if (songList.isEmpty()) {
                AppManager.showToastRes(StringIds.no_tracks, -1);
                return;
            }

            MediaItem.assignIds(songList, resolver, 0);

            int index = player.getCurrentIndex();

            if (items) {
                int next = index + 1;
                if (next >= list.size()) {
                    list.addAll(songList);
                }
                else {
                    list.addAll(next, songList);
                }

            }
            else {
                if (index >= 0 && index < list.size()) {
                    list.addAll(index, songList);
                }
                else {
                    list.addAll(songList);
                    index = list.size() - songList.size();
                }
                player.setCurrentIndex(index);
                player.playAfterFocus();
            }

            AppManager.showToastText(
                String.format(res.getString(StringIds.tracks_inserted),
                Integer.valueOf(songList.size())), -1);
        }
    }

    /**
     * Starts a search for filter. ensureIndexed runs first, so a needed index rebuild is already
     * under way when SearchTask starts and waits for it.
     */
    @Override
    public void setSessionId(String filter) {
        ensureIndexed();
        filterText = filter;
        notifyListener(1);
        task.restart();
    }

    /**
     * Treats null as empty; a changed value resets the header and the shown list and leaves the
     * reload to the next skipToPrevious.
     */
    @Override
    public void setDataSource(String filter) {
        if (filter == null) filter = "";
        if (!searchQuery.equals(filter)) {
            searchQuery = filter;
            resetState();
        }
    }

    /**
     * Reports the started flag that skipToNext sets.
     */
    @Override
    public boolean isRepeatEnabled() {
        return started;
    }

    @Override
    public PendingIntent createServiceIntent(List queue, boolean isPlaying) {
        return null;
    }

    @Override
    public void switchTrack() {
    }

    /**
     * Returns the import dialog on the saved-playlists page and the add-folder dialog everywhere
     * else, as a new object on each call.
     */
    @Override
    public PlayerSession getCurrentSession() {
        if ("/[MountedPlaylists]".equalsIgnoreCase(currentPath))
            return new MountedPlaylistMenu(this);
        else
            return new FolderMenu();
    }

    /**
     * Lower-cases the key so that SearchTask, which lower-cases the filter, matches without regard
     * to case.
     */
    protected void addSearchEntry(String query, MediaSource entry) {
        query = query.toLowerCase();
        searchIndex.add(new SearchEntry(query, entry));
    }

    /**
     * Removes the selection from the current page's backing store. In an open playlist the entries
     * are dropped and, unless started is set, the UI is told and unsaved changes are saved. On the
     * storage page, type 1 entries are forgotten as stored directories and type 2 entries release
     * their URI grants. Other pages and types are left alone.
     */
    @Override
    public void replaceQueue(List items) {
        if (playlist != null) {
            if (started) {
                removeEntries(items, false);
            }
            else {
                removeEntries(items, true);
                if (playlist.isUnsaved() && !playlist.saveIfUnsaved()) {
                    AppManager.showToastRes(StringIds.playlist_not_saved, -1);
                }
            }
        }
        else if ("/[MountedFolders]".equalsIgnoreCase(currentPath)) {
            final ArrayList dirs = new ArrayList<>();
            final ArrayList queue = new ArrayList<>();
            dirs.ensureCapacity(items.size());
            queue.ensureCapacity(items.size());
            for (MediaSource item : (List<MediaSource>) items) {
                byte type = item.getSourceType();
                if (type != 1) {
                    if (type != 2) {
                        continue;
                    }
                    queue.add(item.getUri());
                    continue;
                }
                // Stored directories are matched by the entry URI's string form, which for a URI
                // parsed from a path is that same path string.
                dirs.add(item.getUri().toString());
            }
            StorageAccess storageAccess = AppManager.INSTANCE.getPlaybackState();
            storageAccess.removeDirectories(dirs);
            storageAccess.releaseUriPermissions(queue);
        }
    }

    protected void indexEntry(String text, MediaSource item) {
        addSearchEntry(text, item);
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    /**
     * Expands an entry for adding into a playlist. A single track is added as the entry itself;
     * type 2 folders go through loadTracks as MediaItems for their document URIs; .sppl files give
     * their saved queue; other playlist files go through readPlaylistEntries; folders give their
     * direct audio files, with MediaStore ids where known. Subfolders are not descended into, and
     * headroom only enlarges the capacity reserved.
     */
    public void collectEntries(MediaSource source, ArrayList sink,
                               int headroom) {

        if (!source.isAvailable()) {
            return;
        }

        if (!source.isExplicit()) {
            sink.add(source);
            return;
        }

        byte type = source.getSourceType();
        if (type != 1) {
            if (type == 2) {
                DocumentFile[] tracks = loadTracks(source.getUri());
                if (tracks == null) return;
                sink.ensureCapacity(sink.size() + tracks.length
                    + headroom);
                for (DocumentFile file : tracks) {
                    if (file.isFile()) {
                        sink.add(new app.imagecache.MediaItem(file.getUri()));
                    }
                }
            }
        }
        else {
            String path = source.getUri().getPath();
            if (path == null) return;
            String ext = extensionOf(path);

            if (".sppl".equals(ext)) {
                Playlist pl = Playlist.fromFilePath(appContext,
                    path);

                if (pl == null) return;
                // A saved playlist for which isRepeating returns false contributes nothing.
                if (!pl.isRepeating()) return;

                List entries = pl.getQueue();
                sink.ensureCapacity(sink.size() + entries.size() + headroom);
                sink.addAll(entries);

            }
            else if (PlaylistParser.isPlaylistExtension(ext)) {
                List entries = PlaylistParser
                    .readPlaylistEntries(path);
                if (entries != null) {
                    sink.ensureCapacity(sink.size() + entries.size() + headroom);
                    sink.addAll(entries);
                }
            }
            else {
                File[] files = listMediaFiles(path);
                if (files == null)
                    return;
                sink.ensureCapacity(sink.size()
                    + files.length + headroom);
                Map map = queryMediaIds(path);
                for (File file : files) {
                    if (file.isFile()) {
                        Long id = (Long) map.get(file.getName());
                        if (id == null)
                            sink.add(new app.imagecache.MediaItem(file.getAbsolutePath()));
                        else
                            sink.add(new app.imagecache.MediaItem(file.getAbsolutePath(), id.longValue()));
                    }
                }
            }
        }
    }

    /**
     * Plays an entry by appending it to the list from getPlaylistSnapshot. A single track is
     * tagged with its MediaItem, as removeItem does, and played; an expanded entry gets ids and
     * playback starts at index 0.
     */
    @Override
    public void selectItem(MediaSource item) {
        if (!item.isAvailable()) return;

        final MediaPlayerManager player = AppManager.INSTANCE.getPlayerService();

        if (!item.isExplicit()) {
            MediaItem item2 = new MediaItem(item);
            item.setTag(item2);
            player.getPlaylistSnapshot()
                .getList(player.isMuted()).add(item2);
            player.playAfterFocus();
        }
        else {
            ArrayList songList = new ArrayList<>();
            collectWorkItems(item, songList, 0);

            if (songList.isEmpty()) {
                AppManager.showToastRes(StringIds.no_tracks, -1);
                return;
            }

            MediaItem.assignIds(songList, resolver, 0);

            player.getPlaylistSnapshot()
                .getList(player.isMuted()).addAll(songList);
            player.setCurrentIndex(0);
            player.playAfterFocus();
            AppManager.showToastText(String.format(res.getString(StringIds.tracks_playing),
                Integer.valueOf(songList.size())), -1);
        }
    }

    /**
     * Same expansion as collectEntries, but it produces new MediaItem objects for the player
     * queue, copying saved-playlist entries instead of adding them and reading playlist files
     * through readPlaylistItems.
     */
    public void collectWorkItems(MediaSource item, ArrayList sink, int headroom) {
        if (!item.isAvailable()) return;

        if (!item.isExplicit()) {
            sink.add(new MediaItem(item));
            return;
        }

        byte sourceType = item.getSourceType();
        if (sourceType != 1) {
            if (sourceType == 2) {
                DocumentFile[] tracks = loadTracks(item.getUri());
                if (tracks == null) return;
                sink.ensureCapacity(sink.size() + tracks.length
                    + headroom);
                for (DocumentFile file : tracks) {
                    if (file.isFile()) {
                        sink.add(new MediaItem(file.getUri()));
                    }
                }
            }
        }
        else {
            final String path = item.getUri().getPath();
            if (path == null) return;
            final String ext = extensionOf(path);

            if (".sppl".equals(ext)) {
                Playlist pl = Playlist.fromFilePath(appContext,
                    path);

                if (pl == null) return;
                if (!pl.isRepeating()) return;

                List entries = pl.getQueue();

                sink.ensureCapacity(sink.size() + entries.size() + headroom);
                for (MediaItem entry : (List<MediaItem>) entries) {
                    sink.add(new MediaItem(entry));
                }
            }
            else if (PlaylistParser.isPlaylistExtension(ext)) {
                List entries = PlaylistParser.readPlaylistItems(path);

                if (entries != null) {
                    sink.ensureCapacity(sink.size() + entries.size() + headroom);
                    sink.addAll(entries);
                }
            }
            else {
                File[] files = listMediaFiles(path);
                if (files == null) return;

                sink.ensureCapacity(sink.size()
                    + files.length + headroom);

                Map ids = queryMediaIds(path);

                for (File file : files) {
                    if (file.isFile()) {
                        Long id = (Long) ids.get(file.getName());
                        if (id == null)
                            sink.add(new MediaItem(file.getAbsolutePath()));
                        else
                            sink.add(new MediaItem(file.getAbsolutePath(), id.longValue()));
                    }
                }
            }
        }
    }

    /**
     * Saves pending playlist changes and renames the playlist; returns 2 when renamed,
     * 1 when only saved, 0 otherwise.
     */
    @Override
    public int indexOf(String query) {

        // Requires an open playlist. Saving is attempted before renaming, and a failure in either
        // step shows its own toast. The result reports only the furthest success: saved but not
        // renamed gives 1, renamed gives 2 whatever the save did, and an unchanged name with
        // nothing unsaved gives 0.
        boolean subfolderUpdated = false, playlistUpated = false;

        if (playlist.isUnsaved()) {
            subfolderUpdated = playlist.saveIfUnsaved();
            if (!subfolderUpdated) {
                AppManager.showToastRes(StringIds.playlist_not_saved, -1);
            }
        }
        if (!playlist.getName().equals(query)) {
            playlistUpated = playlist.rename(query);
            if (!playlistUpated) {
                AppManager.showToastRes(StringIds.playlist_not_renamed, -1);
            }
        }

        return playlistUpated ? 2 : (subfolderUpdated ? 1 : 0);
    }

    /**
     * Expands an entry into shareable URIs. Content entries give their document URI or, for
     * folders, those of the loaded subfolder tracks. File entries get a MediaStore or file URI
     * from entryUri. .sppl files are synced to MediaStore first, and other playlist files get
     * timestamps loaded before their entries are resolved. Type -1 entries and anything that
     * cannot be resolved are skipped.
     */
    public void collectUris(MainScreenController controller, MediaSource item, ArrayList sink, int headroom) {
        if (!item.isAvailable()) return;

        byte sourceType = item.getSourceType();
        if (sourceType != 1) {
            if (sourceType == 2) {
                if (!item.isExplicit()) {
                    sink.add(item.getUri());
                    return;
                }
                DocumentFile[] tracks = loadTracks(item.getUri());
                if (tracks == null) return;
                sink.ensureCapacity(sink.size() + tracks.length
                    + headroom);
                for (DocumentFile file : tracks) {
                    if (file.isFile()) {
                        sink.add(file.getUri());
                    }
                }
            }
        }
        else {
            if (!item.isExplicit()) {
                Uri fileUri = entryUri(item);
                if (fileUri != null)
                    sink.add(fileUri);
                return;
            }
            final String path = item.getUri().getPath();
            if (path == null) return;
            final String ext = extensionOf(path);

            if (".sppl".equals(ext)) {
                Playlist pl = Playlist.fromFilePath(appContext,
                    path);

                if (pl == null) return;
                if (!pl.isRepeating()) return;

                pl.syncToMediaStore();

                List entries = pl.getQueue();

                sink.ensureCapacity(sink.size() + entries.size() + headroom);
                for (MediaItem entry : (List<MediaItem>) entries) {
                    byte type = entry.getSourceType();
                    if (type != 1) {
                        if (type != 2) {
                            continue;
                        }
                        sink.add(entry.getUri());
                        continue;
                    }
                    Uri entryUri = entryUri(entry);
                    if (entryUri != null)
                        sink.add(entryUri);
                }
            }
            else if (PlaylistParser.isPlaylistExtension(ext)) {
                List entries = PlaylistParser
                    .readPlaylistEntries(path);
                if (entries != null) {
                    app.imagecache.MediaItem.loadTimestamps(entries, resolver, 1);
                    sink.ensureCapacity(sink.size() + entries.size() + headroom);
                    for (app.imagecache.MediaItem entry : (List<app.imagecache.MediaItem>) entries) {
                        byte type = entry.getSourceType();
                        if (type != 1) {
                            if (type != 2) {
                                continue;
                            }
                            sink.add(entry.getUri());
                            continue;
                        }
                        Uri entryUri = entryUri(entry);
                        if (entryUri != null)
                            sink.add(entryUri);
                    }
                }
            }
            else if (new File(path).isDirectory()) {
                File[] files = listMediaFiles(path);
                if (files == null) return;

                sink.ensureCapacity(sink.size()
                    + files.length + headroom);

                Map ids = queryMediaIds(path);

                for (File file : files) {
                    if (file.isFile()) {
                        Long id = (Long) ids.get(file.getName());
                        // A MediaStore id gives the audio content URI; otherwise the file URI is
                        // used.
                        if (id != null) {
                            sink.add(ContentUris.withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                id.longValue()));
                        }
                        else {
                            sink.add(Uri.fromFile(file));
                        }
                    }
                }
            }
        }
    }

    @Override
    public PendingIntent buildResumeIntent(MediaSource item) {
        return null;
    }

    /**
     * Compares by identity, so passing the same context again does nothing.
     */
    @Override
    public void attachContext(Context context) {
        if (this.context != context) {
            this.context = context;
            onContextChanged();
        }
    }

    /**
     * Starts playback of the shown list from its first track through removeItem(null) and reports
     * true.
     */
    @Override
    public boolean isPaused() {
        removeItem(null);
        return true;
    }

    /**
     * Returns the SORT query when it is set; otherwise the header's composer, which HeaderInfo
     * returns as null.
     */
    @Override
    public String getCurrentSessionId() {
        return searchQuery.isEmpty() ?
            getSongDetails().getComposer() : searchQuery;
    }

    @Override
    public int getRepeatMode() {
        return -1;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * Single-entry form of replaceQueue, with the same split between an open playlist and the
     * storage page.
     */
    @Override
    public void markPlayed(MediaSource item) {
        if (playlist != null) {
            if (started) {
                removeEntry(item, false);
            }
            else {
                removeEntry(item, true);
                if (playlist.isUnsaved() && !playlist.saveIfUnsaved()) {
                    AppManager.showToastRes(StringIds.playlist_not_saved, -1);
                }
            }
        }
        else if ("/[MountedFolders]".equalsIgnoreCase(currentPath)) {
            byte type = item.getSourceType();
            if (type != 1) {
                if (type == 2) {
                    AppManager.INSTANCE.getPlaybackState().releaseUriPermission(item.getUri());
                }
            }
            else {
                AppManager.INSTANCE.getPlaybackState().removeDirectory(item.getUri().toString());
            }
        }
    }

    @Override
    public Uri getPlaybackUri() {
        return uri;
    }

    /**
     * Label for the remove action: folder wording on the storage page, item wording elsewhere,
     * plural only above 1.
     */
    @Override
    public String getLabel(int num) {
        if ("/[MountedFolders]".equalsIgnoreCase(currentPath)) {
            if (num > 1)
                return String.format(res.getString(StringIds.remove_folders), Integer.valueOf(num));
            return res.getString(StringIds.remove_folder);
        }
        if (num > 1)
            return String.format(res.getString(StringIds.remove_items), Integer.valueOf(num));
        return res.getString(StringIds.remove_item);
    }

    /**
     * Lists a document tree. A URI that was a subfolder in the previous listing reuses its
     * DocumentFile from the shared map; otherwise the tree is opened from the URI. Subfolders
     * become explicit playable entries (3) and files become 2, or 10 when writable; any listing
     * failure returns an empty list. The subfolders found here form the next pendingItems map,
     * which setItems publishes.
     */
    protected List listUriEntries() {

        // Full-URI detail lines need a display mode above 2 here, one higher than for plain
        // folders.
        final boolean showFullPaths = AppManager.INSTANCE.getPreferences()
            .getDisplayMode() > 2;

        final ArrayList results = new ArrayList<>();

        DocumentFile folder = findPendingItem(uri);
        DocumentFile[] trackList;

        try {
            if (folder == null) {
                folder = DocumentFile.fromTreeUri(appContext, uri);
            }
            if (folder == null) return results;
            trackList = folder.listFiles();
        }
        catch (Exception e) {
            return results;
        }

        DocumentFile[] tracks = getAudioFilter().filterArray(trackList);
        System.currentTimeMillis();
        Arrays.sort(tracks, trackComparator());
        System.currentTimeMillis();
        results.ensureCapacity(tracks.length);

        Thread thread = Thread.currentThread();
        Map pendingMap = null;

        for (DocumentFile track : tracks) {

            if (thread.isInterrupted()) {
                break;
            }

            Uri trackUri = track.getUri();

            if (track.isDirectory()) {

                ItemInfo info = new ItemInfo(track.getName(), null, null, null);

                // Created only when a subfolder exists, so a tree without subfolders publishes
                // null.
                if (pendingMap == null)
                    pendingMap = new HashMap<>();

                pendingMap.put(trackUri, track);

                results.add(new BrowserEntry(trackUri, info, 3));
            }
            else {

                String displayData = showFullPaths ? trackUri.toString() : null;
                int flags = track.canWrite() ? 10 : 2;

                ItemInfo info = new ItemInfo(track.getName(),
                                null,
                                String.format("%1$s: %2$s", sizeLabel,
                                        MediaHelper.formatFileSize(track.length()))
                        , displayData);

                results.add(new BrowserEntry(trackUri, info, flags));
            }
        }

        // Assigned on the loader thread; it reaches the shared state only when the posted setItems
        // runs.
        pendingItems = pendingMap;

        return results;
    }

    /**
     * Reloads the mounted folder list when storage volumes change.
     */
    private class RefreshListener implements StorageAccess.StorageCallback, Runnable {
        /**
         * Reloads the storage page when volumes change. The callback posts this object to the
         * thread that built the listener, where run drops the list and starts a fresh load.
         */
        private final Handler handler = new Handler();

        @Override
        public void onStoragePognitionChanged() {
            handler.post(this);
        }

        @Override
        public void run() {
            PlaylistBrowser.this.stop();
            PlaylistBrowser.this.skipToPrevious();
        }
    }

    /**
     * Header model for the current location, exposed through the SongDetails getters. The
     * constructor reads currentPath, currentExtension, playlist and uri once, which is why the
     * header is dropped and rebuilt when they change; without a context it keeps its defaults.
     * Only the item count is refreshed in place, by refreshCount.
     */
    public class HeaderInfo implements SongDetails {
        private String title = "";
        private ItemInfo info = null;
        /**
         * False only on the storage page; hasVideo returns it.
         */
        private boolean expanded = true;
        /**
         * True for the storage and saved-playlists pages; isCompilation returns it.
         */
        private boolean folderMode = false;
        /**
         * True for a saved playlist location; isLiked returns it.
         */
        private boolean playlistMode = false;
        /**
         * True for a playlist-file location; isPlayable returns it.
         */
        private boolean folderIconMode = false;
        private Bitmap icon = null;

        /**
         * Loads nothing without a context, because the resources are set only by onContextChanged.
         */
        public HeaderInfo() {
            if (context != null) loadHeader();
        }

        /**
         * Draws the drawable into a square bitmap of the header image size and multiplies it with
         * a vertical gradient from white to the accent colour, so the top keeps its colours and
         * the bottom is tinted toward the accent.
         */
        private void buildIcon(Drawable drawable) {
            final int imageSize = res.getDimensionPixelSize(DimenIds.header_image_size);
            int nColor = MediaHelper.getAccentColor(context);

            final LinearGradient gradient1 = new LinearGradient(0.0F, 0.0F, 0.0F, imageSize,
                new int[]{Color.WHITE, nColor}, null, Shader.TileMode.MIRROR);

            Paint p = new Paint();
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
            p.setShader(gradient1);
            icon = MediaHelper.drawSquareBitmap(drawable, imageSize, p);
        }

        /**
         * Chooses the title, info, icon and mode flags for the location. The three pages get a
         * title and flags only; a saved playlist gets its name and the playlist icon; a playlist
         * file or plain folder gets its abbreviated name and parent; a document tree gets its
         * URI's last segment.
         */
        private void loadHeader() {
            if (currentPath != null) {
                if ("/[MountedFolders]".equalsIgnoreCase(currentPath)) {
                    title = res.getString(StringIds.storage);
                    folderMode = true;
                    expanded = false;
                }
                else if ("/[MountedPlaylists]".equalsIgnoreCase(currentPath)) {
                    title = res.getString(StringIds.playlists);
                    folderMode = true;
                }
                else if ("/[OtherPlaylists]".equalsIgnoreCase(currentPath)) {
                    title = res.getString(StringIds.other_playlists);
                }
                else if (".sppl".equals(currentExtension)
                        && currentPath.contains("com.seltenex.spectrolizer/files/Playlists")) {
                    title = res.getString(StringIds.playlist);
                    // Relies on the playlist that onPathChanged opened for this same path.
                    info = new ItemInfo(playlist.getName(), null, null, null);
                    buildIcon(ResourcesCompat.getDrawable(res, DrawableIds.ic_playlist, null).mutate());
                    playlistMode = true;
                }
                else if (PlaylistParser.isPlaylistExtension(currentExtension)) {
                    title = res.getString(StringIds.playlist_file);
                    final String abbreviated = MediaHelper.abbreviatePath(currentPath, getBrowserSettings());
                    // For an abbreviated "/Music/Rock" the split index is 7, giving the name
                    // "Rock" and the parent "/Music/..."; for "/Rock" it is 1, and no parent line
                    // is shown.
                    final int p2 = abbreviated.lastIndexOf("/") + 1;
                    info = new ItemInfo(abbreviated.substring(p2), p2 <= 1 ? null :
                            abbreviated.substring(0, p2) + "...", null, null);
                    buildIcon(ResourcesCompat.getDrawable(res, DrawableIds.ic_playlist, null).mutate());
                    folderIconMode = true;
                }
                else {
                    title = res.getString(StringIds.folder);
                    final String abbreviated = MediaHelper.abbreviatePath(currentPath, getBrowserSettings());
                    final int p2 = abbreviated.lastIndexOf("/") + 1;
                    info = new ItemInfo(abbreviated.substring(p2), p2 <= 1 ? null :
                            abbreviated.substring(0, p2) + "...", null, null);
                    buildIcon(ResourcesCompat.getDrawable(res, DrawableIds.ic_folder, null).mutate());
                }
            }
            else {
                // Document-tree location: the name and parent come from the URI's last path
                // segment.
                title = res.getString(StringIds.folder);
                String[] s = MediaHelper.splitPathAndName(uri.getLastPathSegment());
                info = new ItemInfo(s[1], s[0].length() > 1 ? s[0] + "..." : null, null, null);
                buildIcon(ResourcesCompat.getDrawable(res, DrawableIds.ic_folder, null).mutate());
            }
        }

        @Override
        public String getAlbumName() {
            return "#FolderImage";
        }

        @Override
        public boolean hasArt() {
            return false;
        }

        @Override
        public List getGenres() {
            return null;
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
            return playlistMode;
        }

        @Override
        public String getLyrics() {
            return null;
        }

        @Override
        public int getIconResId() {
            return DrawableIds.ic_folder_header;
        }

        @Override
        public boolean isCompilation() {
            return folderMode;
        }

        @Override
        public String getComposer() {
            return null;
        }

        @Override
        public int getTrackNumber() {
            // Caps the view style at 1, so a style of 2 or more reads as 1.
            return Math.min(viewStyle, 1);
        }

        @Override
        public boolean hasLyrics() {
            return false;
        }

        @Override
        public boolean isPodcast() {
            // Only view styles above 1 report true.
            return viewStyle > 1;
        }

        @Override
        public boolean hasVideo() {
            return expanded;
        }

        @Override
        public boolean isCached() {
            return true;
        }

        @Override
        public String getGenre() {
            // Page title chosen in loadHeader.
            return title;
        }

        @Override
        public boolean isHidden() {
            return true;
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @Override
        public boolean isPlayable() {
            return folderIconMode;
        }

        /**
         * Updates the header's item count line.
         */
        public void refreshCount() {
            // Rebuilds the detail line with a count and keeps the heading and subtitle. A saved
            // playlist counts its queue; playlist files count the shown entries under the tracks
            // label, and folders under the items label. Pages without info, and headers built
            // without resources, are left as they are.
            if (info != null && res != null) {
                if (playlist != null && ".sppl".equals(currentExtension)
                        && currentPath.contains("com.seltenex.spectrolizer/files/Playlists")) {
                    info = new ItemInfo(info.getHeading(), info.getSubtitle(),
                            res.getString(StringIds.tracks) + ": " + playlist.getQueue().size(), null);
                }
                else if (PlaylistParser.isPlaylistExtension(currentExtension)) {
                    info = new ItemInfo(info.getHeading(), info.getSubtitle(),
                            res.getString(StringIds.tracks) + ": " + countItems(), null);
                }
                else {
                    info = new ItemInfo(info.getHeading(), info.getSubtitle(),
                            res.getString(StringIds.items) + ": " + countItems(), null);
                }
            }
        }
    }

    /**
     * Loads the entries of the current location off the UI thread.
     */
    private class ListLoader implements Runnable {
        /**
         * ListLoader keeps one worker: cancel clears this field before interrupting, so an older
         * run finds it was superseded by comparing itself with thread.
         */
        private Thread thread;
        /**
         * Posts results to the thread that created the loader.
         */
        private final Handler handler = new Handler();

        /**
         * Interrupts any running load and starts a new thread; only the newest thread may publish.
         */
        public void restart() {
            cancel();
            (thread = new Thread(this)).start();
        }

        public void cancel() {
            Thread current = thread;
            if (current == null) {
                return;
            }
            thread = null;
            if (current.isAlive()) {
                current.interrupt();
            }
        }

        @Override
        public void run() {
            Thread current = Thread.currentThread();
            List list;
            // The source depends on the location: the three pages, a saved playlist's queue after
            // a MediaStore sync, a parsed playlist file with timestamps, a plain folder, or, with
            // no path, the document tree at uri.
            if (currentPath != null) {
                if ("/[MountedFolders]".equalsIgnoreCase(currentPath)) {
                    list = listMountedFolders();
                }
                else if ("/[MountedPlaylists]".equalsIgnoreCase(currentPath)) {
                    list = listMountedPlaylists();
                }
                else if ("/[OtherPlaylists]".equalsIgnoreCase(currentPath)) {
                    list = listOtherPlaylists();
                }
                else if (".sppl".equals(currentExtension)
                        && currentPath.contains("com.seltenex.spectrolizer/files/Playlists")) {
                    playlist.isRepeating();
                    playlist.syncToMediaStore();
                    list = playlist.getQueue();
                }
                else if (currentExtension != null && PlaylistParser.isPlaylistExtension(currentExtension)) {
                    list = PlaylistParser.readPlaylistEntries(currentPath);
                    if (list != null) {
                        app.imagecache.MediaItem.loadTimestamps(list, resolver, 1);
                    }
                    else {
                        // A playlist file that cannot be read is shown as empty instead of
                        // failing.
                        list = new ArrayList<>();
                    }
                }
                else {
                    list = listFolderEntries();
                }
            }
            else {
                list = listUriEntries();
            }
            // A run that is still current publishes its list as the new cache and shows it. A
            // superseded run instead posts stop(), which marks the data stale so that a later
            // skipToPrevious reloads.
            if (current == thread) {
                final List loaded = list;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cachedItems = loaded;
                        setItems(cachedItems);
                    }
                });
                thread = null;
            }
            else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        PlaylistBrowser.this.stop();
                    }
                });
            }
        }
    }

    /**
     * Rebuilds the lower-cased search index from the loaded entries.
     */
    private class SearchIndexer implements Runnable {
        /**
         * SearchIndexer rebuilds searchIndex from cachedItems on its own thread; a restart or
         * cancel makes a running pass stop at the next entry.
         */
        private Thread thread;

        /**
         * Waits for a running index pass; 0 means waiting without a time limit, as Thread.join(0)
         * does.
         */
        public void awaitCompletion(long millis) throws InterruptedException {
            Thread current = thread;
            if (current == null) {
                return;
            }
            if (current.isAlive()) {
                current.join(millis);
            }
        }

        public void restart() {
            cancel();
            (thread = new Thread(this)).start();
        }

        public void cancel() {
            Thread current = thread;
            if (current == null) {
                return;
            }
            thread = null;
            if (current.isAlive()) {
                current.interrupt();
            }
        }

        @Override
        public void run() {
            Thread current = Thread.currentThread();
            searchIndex.clear();
            for (MediaSource source : (List<MediaSource>) cachedItems) {
                if (current != thread) {
                    break;
                }
                // Entries that are neither available nor explicit, such as the storage page's
                // separator, are not searchable.
                if (!source.isAvailable() && !source.isExplicit()) {
                    continue;
                }
                indexEntry(source.getInfo().getHeading().toString(), source);
            }
            if (current == thread) {
                thread = null;
            }
        }
    }

    /**
     * Filters the indexed entries by the current filter text.
     */
    private class SearchTask implements Runnable {
        /**
         * SearchTask runs one filter pass per restart, and only the pass still held in thread
         * posts its results.
         */
        private Thread thread;
        private final Handler handler = new Handler();

        public void restart() {
            cancel();
            (thread = new Thread(this)).start();
        }

        public void cancel() {
            Thread current = thread;
            if (current == null) {
                return;
            }
            thread = null;
            if (current.isAlive()) {
                current.interrupt();
            }
        }

        @Override
        public void run() {
            Thread current = Thread.currentThread();
            // Each run fills its own new buffer, so a list that is shown or already posted is never
            // cleared or filled by another run.
            PendingResults buffer = new PendingResults();
            List shown = items;
            if (shown != null) {
                buffer.results.ensureCapacity(shown.size());
            }
            try {
                // Blocks until indexing finishes, so the scan below sees the whole index for the
                // current load.
                indexer.awaitCompletion(0L);
                // Case-insensitive substring match: the filter "Rock" becomes "rock" and matches a
                // heading indexed as "hard rock.mp3".
                String query = filterText.toLowerCase();
                for (SearchEntry entry : (ArrayList<SearchEntry>) searchIndex) {
                    if (current != thread) {
                        break;
                    }
                    if (entry.text.contains(query)) {
                        buffer.results.add(entry.source);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            if (current == thread) {
                handler.post(buffer);
                thread = null;
            }
        }
    }

    /**
     * Dialog that imports selected MediaStore playlists as saved playlists.
     */
    private static class MountedPlaylistMenu implements PlayerSession, PreferenceProvider {
        /**
         * Import dialog: createContent loads the MediaStore playlists and builds a multi-choice
         * list. Confirming with button -1 imports the checked ones in the background and, if the
         * browser still has a context, reloads the page.
         */
        private PreferenceHost host;
        private boolean[] checked;
        private ArrayList playlists;
        private CharSequence[] names;
        /**
         * Binds the multi-choice preference to checked; createContent must fill names before the
         * preference is built.
         */
        private final PreferenceItem selectionProvider = new PreferenceItem() {
            @Override
            public Preference createPreference(Resources resources) {
                MultiChoiceDialogPreference preference =
                        new MultiChoiceDialogPreference(resources.getString(StringIds.import_playlists));
                preference.setSummary(resources.getString(StringIds.import_playlists_summary));
                preference.setEntries(names);
                preference.setStore(this);
                return preference;
            }

            @Override
            public void setValue(Object value) {
                setChecked((boolean[]) value);
            }

            @Override
            public boolean[] getValue() {
                return checked;
            }

            public void setChecked(boolean[] values) {
                checked = values;
            }
        };
        private final PlaylistBrowser browser;

        public MountedPlaylistMenu(PlaylistBrowser browser) {
            this.browser = browser;
        }

        @Override
        public PreferenceProvider getMediaSession() {
            return this;
        }

        @Override
        public boolean isCommandSupported(int button) {
            // Returns false in every case, including after it starts an import.
            if (button == -1) {
                boolean[] selection = checked;
                if (selection != null && selection.length != 0) {
                    ArrayList selected = new ArrayList<>();
                    // Indices in checked line up with playlists, because both are built from the
                    // same list in createContent.
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            selected.add((PlaybackQueue) playlists.get(i));
                        }
                    }
                    if (selected.isEmpty()) {
                        return false;
                    }
                    // The callback result is not inspected; any completion triggers the reload.
                    Playlist.importInBackground(selected, new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            onImported((Pair) result);
                        }

                        public void onImported(Pair pair) {
                            if (browser.getContext() != null) {
                                browser.stop();
                                browser.skipToPrevious();
                            }
                        }
                    });
                    return false;
                }
            }
            return false;
        }

        @Override
        public DialogContent createContent(PreferenceHost dialogHost) {
            host = dialogHost;
            Resources resources = dialogHost.getContext().getResources();
            ArrayList entries = new ArrayList<>();
            // Reloaded each time the dialog is built, and checked is recreated with every value
            // false, so selections do not carry over.
            playlists = MediaStorePlaylist.getAllPlaylists(host.getContext());
            int size = playlists.size();
            if (!playlists.isEmpty()) {
                names = new CharSequence[size];
                checked = new boolean[size];
                for (int i = 0; i < size; i++) {
                    names[i] = ((PlaybackQueue) playlists.get(i)).getName();
                }
                entries.add(selectionProvider.createPreference(resources));
            }
            else {
                names = new CharSequence[0];
                checked = new boolean[0];
                TextActionItem empty = new TextActionItem(resources.getString(StringIds.import_playlists));
                empty.setSummary(resources.getString(StringIds.no_playlists_found));
                entries.add(empty);
            }
            return new DialogContent(resources.getString(StringIds.import_playlists_title), entries);
        }

        @Override
        public void release(PreferenceHost dialogHost) {
            host = null;
        }
    }

    /**
     * Dialog that adds a folder either by path or through the system folder picker.
     */
    private static class FolderMenu implements PlayerSession, PreferenceProvider {
        /**
         * Add-folder dialog. Mode 0 takes a typed path and stores it as a directory on confirm;
         * mode 1 asks the main activity for the folder picker via saveDocumentUri(null); other
         * modes do nothing on confirm.
         */
        private PreferenceHost host;
        /**
         * Starts in picker mode.
         */
        private int mode = 1;
        /**
         * Binds the list preference to mode; a chosen value goes through setMode, so the dialog is
         * rebuilt when needed.
         */
        private final PreferenceItem modeProvider = new PreferenceItem() {
            @Override
            public Preference createPreference(Resources resources) {
                ListDialogPreference preference = new ListDialogPreference(resources.getString(StringIds.folder_source));
                preference.setEntries(resources.getTextArray(ArrayIds.folder_sources));
                preference.setStore(this);
                return preference;
            }

            @Override
            public void setValue(Object value) {
                updateMode((Integer) value);
            }

            @Override
            public Integer getValue() {
                return FolderMenu.this.getMode();
            }

            public void updateMode(Integer value) {
                FolderMenu.this.setMode(value);
            }
        };
        private String folderPath = "";
        /**
         * Binds the text preference to folderPath, which is stored as typed.
         */
        private final PreferenceItem pathProvider = new PreferenceItem() {
            @Override
            public Preference createPreference(Resources resources) {
                EditTextPreference preference = new EditTextPreference(resources.getString(StringIds.folder_path));
                preference.setStore(this);
                return preference;
            }

            @Override
            public void setValue(Object value) {
                updatePath((String) value);
            }

            @Override
            public String getValue() {
                return FolderMenu.this.getFolderPath();
            }

            public void updatePath(String value) {
                FolderMenu.this.setFolderPath(value);
            }
        };

        @Override
        public PreferenceProvider getMediaSession() {
            return this;
        }

        /**
         * Confirm handler for button -1; it returns false whatever the mode.
         */
        @Override
        public boolean isCommandSupported(int button) {
            if (button == -1) {
                int current = mode;
                if (current != 0) {
                    if (current == 1) {
                        MainActivity activity = AppManager.getMainActivity();
                        if (activity != null) {
                            activity.saveDocumentUri(null);
                        }
                    }
                }
                else {
                    AppManager.INSTANCE.getPlaybackState().addDirectory(folderPath);
                }
            }
            return false;
        }

        @Override
        public DialogContent createContent(PreferenceHost dialogHost) {
            host = dialogHost;
            Resources resources = dialogHost.getContext().getResources();
            ArrayList entries = new ArrayList<>();
            entries.add(modeProvider.createPreference(resources));
            // The path field is shown only in mode 0; other modes show the storage-access hint
            // instead.
            if (getMode() == 0) {
                entries.add(pathProvider.createPreference(resources));
            }
            else {
                TextActionItem hint = new TextActionItem(resources.getString(StringIds.storage_access));
                hint.setSummary(resources.getString(StringIds.storage_access_summary));
                entries.add(hint);
            }
            return new DialogContent(resources.getString(StringIds.add_folder), entries);
        }

        @Override
        public void release(PreferenceHost dialogHost) {
            host = null;
        }

        public String getFolderPath() {
            return folderPath;
        }

        /**
         * Rebuilds the dialog when switching between path entry and the folder picker.
         */
        protected void onModeChanged(int previous) {
            // Refreshes only when crossing between mode 0 and a non-zero mode, because only that
            // changes the dialog's items: 1 to 0 refreshes, 1 to 2 does not.
            int current = mode;
            if (current == 0 && previous > 0 || current > 0 && previous == 0) {
                host.refresh(null);
            }
        }

        public int getMode() {
            return mode;
        }

        public void setFolderPath(String value) {
            folderPath = value;
        }

        public void setMode(int value) {
            int previous = mode;
            if (previous != value) {
                mode = value;
                onModeChanged(previous);
            }
        }
    }

    /**
     * Browser row. Bit 1 drives isExplicit (folders and playlist files that expand), 2
     * isAvailable, 4 isFavorite and 8 isDownloaded, which marks rows as deletable. isSeekable
     * needs positive flags with bit 16 clear, and isRemote holds only for 0. So 11 is explicit,
     * available and deletable, and 16 is the inert separator.
     */
    public static class BrowserEntry implements MediaSource {
        private Object tag;
        private final Uri uri;
        private final long position;
        private final byte sourceType;
        private final int flags;
        private final ItemInfo info;

        /**
         * Entry without a MediaStore id: position 0 makes entryUri use the path instead.
         */
        public BrowserEntry(Uri aUri, ItemInfo aInfo, int aFlags) {
            uri = aUri;
            position = 0L;
            sourceType = detectSourceType();
            flags = aFlags;
            info = aInfo;
        }

        /**
         * 1 for files, 2 for content URIs, -1 for anything else.
         */
        private byte detectSourceType() {
            // A missing scheme counts as a file: Uri.parse("/sdcard/a.mp3") gives 1, a content URI
            // gives 2 and an http URI gives -1.
            String scheme = uri.getScheme();
            if (scheme != null && !"file".equalsIgnoreCase(scheme)) {
                if ("content".equalsIgnoreCase(scheme)) {
                    return 2;
                }
                return -1;
            }
            return 1;
        }

        @Override
        public Object getTag() {
            return tag;
        }

        @Override
        public TrackInfo getInfo() {
            return info;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public boolean isSeekable() {
            int value = flags;
            return value > 0 && (value & 0x10) == 0;
        }

        @Override
        public boolean isRemote() {
            return flags == 0;
        }

        @Override
        public byte getSourceType() {
            return sourceType;
        }

        /**
         * Always empty; the display name lives in the ItemInfo.
         */
        @Override
        public String getTitle() {
            return "";
        }

        @Override
        public boolean isExplicit() {
            return (flags & 1) != 0;
        }

        @Override
        public boolean isFavorite() {
            return (flags & 4) != 0;
        }

        @Override
        public boolean isDownloaded() {
            return (flags & 8) != 0;
        }

        @Override
        public long getPosition() {
            return position;
        }

        @Override
        public boolean isAvailable() {
            return (flags & 2) != 0;
        }

        @Override
        public void setTag(Object value) {
            tag = value;
        }

        /**
         * Entry with a MediaStore id, which entryUri turns into an audio content URI when it is
         * positive.
         */
        public BrowserEntry(Uri aUri, long aPosition, ItemInfo aInfo, int aFlags) {
            uri = aUri;
            position = aPosition;
            sourceType = detectSourceType();
            flags = aFlags;
            info = aInfo;
        }
    }

    /**
     * Accepts visible folders, audio files and playlist files.
     */
    private static class AudioFileFilter implements FileFilter {
        /**
         * Plain-file filter. Hidden files are rejected and every visible directory accepted; a
         * file needs a dot after its first character and a listed extension, compared lower-cased.
         * Playlist extensions are included so playlist files appear in folders: "Song.FLAC"
         * passes, while "README" and ".mp3" do not.
         */
        private final HashSet<String> extensions = new HashSet<>();

        AudioFileFilter() {
            extensions.add(".3gp");
            extensions.add(".mp4");
            extensions.add(".m4a");
            extensions.add(".aac");
            extensions.add(".ts");
            extensions.add(".flac");
            extensions.add(".mp3");
            extensions.add(".mkv");
            extensions.add(".wav");
            extensions.add(".ogg");
            extensions.add(".pls");
            extensions.add(".m3u");
            extensions.add(".m3u8");
        }

        @Override
        public boolean accept(File file) {
            if (file.isHidden()) {
                return false;
            }
            if (file.isDirectory()) {
                return true;
            }
            String name = file.getName();
            int dot = name.lastIndexOf(".");
            if (dot <= 0) {
                return false;
            }
            return extensions.contains(name.substring(dot).toLowerCase());
        }
    }

    /**
     * Keeps folders and audio files of a document tree.
     */
    private static class AudioExtensionFilter {
        /**
         * Document-tree filter with the audio extensions only, so tree listings contain no
         * playlist files. Hidden names are not checked, and a null name is rejected before
         * anything else.
         */
        private final HashSet<String> extensions = new HashSet<>();

        AudioExtensionFilter() {
            extensions.add(".3gp");
            extensions.add(".mp4");
            extensions.add(".m4a");
            extensions.add(".aac");
            extensions.add(".ts");
            extensions.add(".flac");
            extensions.add(".mp3");
            extensions.add(".mkv");
            extensions.add(".wav");
            extensions.add(".ogg");
        }

        /**
         * Keeps the accepted files in their order. Thread.interrupted also clears the interrupt
         * flag, so the loop stops at the first interruption and returns what it has accepted so
         * far.
         */
        public DocumentFile[] filterArray(DocumentFile[] files) {
            ArrayList<DocumentFile> accepted = new ArrayList<>();
            accepted.ensureCapacity(files.length);
            for (DocumentFile file : files) {
                if (accept(file)) {
                    accepted.add(file);
                }
                if (Thread.interrupted()) {
                    break;
                }
            }
            DocumentFile[] result = new DocumentFile[accepted.size()];
            accepted.toArray(result);
            return result;
        }

        public boolean accept(DocumentFile file) {
            String name = file.getName();
            if (name == null) {
                return false;
            }
            if (file.isDirectory()) {
                return true;
            }
            int dot = name.lastIndexOf(".");
            if (dot <= 0) {
                return false;
            }
            return extensions.contains(name.substring(dot).toLowerCase());
        }
    }

    /**
     * Search record pairing a lower-cased heading with its entry.
     */
    private static class SearchEntry {
        public final String text;
        public final MediaSource source;

        public SearchEntry(String text, MediaSource source) {
            this.text = text;
            this.source = source;
        }
    }

    /**
     * Search results that are shown once posted to the UI thread.
     */
    private class PendingResults implements Runnable {
        /**
         * Posted by SearchTask; running it shows the matches through setItems, which also zeroes
         * lastUpdate and refreshes the header count.
         */
        public final ArrayList results = new ArrayList<>();

        @Override
        public void run() {
            setItems(results);
        }
    }
}
