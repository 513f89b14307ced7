/*
 * Stores a playlist as a UTF-8 text file in a Playlists folder under a root path. The file has an
 * "#EXTSPL" header, optional "#EXTINF:" title lines and one URI per track, and paths under the
 * root are stored with ".." in place of the root. Tracks load lazily into a PlayQueue through
 * isRepeating. A queue observer then flags unsaved edits, and saveIfUnsaved or the add methods
 * rewrite the whole file. Static helpers list playlist files and copy playlists into the app's
 * internal files directory, either synchronously or on a background thread that posts its
 * pass/fail counts back through a Handler.
 */
package app.playlists;

import app.audio.MediaItem;
import app.imagecache.MediaSource;
import app.imagecache.PlayQueue;
import app.imagecache.PlaybackQueue;
import app.library.MediaStorePlaylist;
import app.res.ResultCallback;

import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.StorageAccess;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class Playlist implements PlaybackQueue {

    /**
     * Thread of the most recent background import; a finishing task clears it only if no later
     * import has replaced it.
     */
    private static Thread worker;
    /**
     * Base for both the Playlists folder location and the ".." relative paths in encodePath and
     * decodePath.
     */
    private final String rootPath;
    private final Context context;
    /**
     * Stays null until isRepeating loads the file; while null, addItem and addItems read and
     * rewrite the file directly.
     */
    private PlayQueue queue = null;
    private String name;
    private String filePath;
    /**
     * Set by the queue observer on any change and cleared after a successful load or save.
     */
    private boolean unsaved = false;
    /**
     * Every queue change marks the playlist unsaved; isRepeating pauses notifications while
     * loading so that reading does not set the flag.
     */
    private final app.imagecache.Playlist.PlaylistListener queueListener = new app.imagecache.Playlist.PlaylistListener() {
        @Override public void onRangeChanged(int positionStart, int itemCount) { unsaved = true; }
        @Override public void onRangeInserted(int positionStart, int itemCount) { unsaved = true; }
        @Override public void onRangeRemoved(int positionStart, int itemCount) { unsaved = true; }
        @Override public void onRangeMoved(int fromPosition, int toPosition, int itemCount) { unsaved = true; }
        @Override public void onCleared() { unsaved = true; }
    };

    public Playlist(Context context, String name, String rootPath) {
        this.context = context;
        if (rootPath == null) rootPath = context.getFilesDir().getAbsolutePath();
        this.rootPath = rootPath;
        this.name = name;
        // For example "Rock.sppl" becomes "Rock", so the name never carries the extension.
        if (this.name.endsWith(".sppl"))
            this.name = this.name.replace(".sppl", "");

        // A root ending in the app's files directory gets Playlists directly beneath it; any other
        // root, such as a storage volume, gets the app's external data path appended first.
        this.filePath = (rootPath.endsWith("com.seltenex.spectrolizer/files") ?
                rootPath + File.separator + "Playlists" :
                rootPath + File.separator + "Android/data/com.seltenex.spectrolizer/files/Playlists");
        // E.g. name "Rock" under ".../com.seltenex.spectrolizer/files" gives
        // ".../com.seltenex.spectrolizer/files/Playlists/Rock.sppl".
        this.filePath += File.separator + this.name + ".sppl";
    }

    /**
     * Builds one Playlist per matching file, sorted by file name ignoring case; a null root means
     * the internal files directory.
     */
    public static ArrayList<Playlist> listPlaylists(Context c, String rootFolder)
    {
        ArrayList<Playlist> playlists = new ArrayList<Playlist>();
        if (rootFolder == null) rootFolder = c.getFilesDir().getAbsolutePath();
        File[] files = listPlaylistFiles(rootFolder);
        // listFiles returns null when the folder is missing or unreadable, which yields an empty
        // list.
        if (files == null) return playlists;

        Arrays.sort(files, fileNameComparator());
        for (File f : files)
        {
            Playlist pp = new Playlist(c, f.getName(), rootFolder);
            playlists.add(pp);
        }
        return playlists;
    }

    /**
     * Splits on the Playlists segment, e.g. ".../files/Playlists/Rock.sppl" gives root ".../files"
     * and name "Rock.sppl". It returns null unless the segment occurs exactly once and is followed
     * by a name.
     */
    public static Playlist fromFilePath(Context c, String filePath) {
        String[] parts = filePath.split(File.separator +
                (!filePath.contains("Android/data/com.seltenex.spectrolizer/files/Playlists") ? "Playlists" : "Android/data/com.seltenex.spectrolizer/files/Playlists")
                + File.separator);
        if (parts.length == 2)
            return new Playlist(c, parts[1], parts[0]);
        return null;
    }

    private static File[] listPlaylistFiles(String rootFolder)
    {
        // Uses the same folder rule as the constructor, so listed files and the paths of the
        // Playlist objects built from them agree.
        String playlistsFolder = rootFolder.endsWith("com.seltenex.spectrolizer/files") ?
                rootFolder + File.separator + "Playlists" : rootFolder + File.separator + "Android/data/com.seltenex.spectrolizer/files/Playlists";
        return new File(playlistsFolder).listFiles(playlistFileFilter());
    }

    private static Comparator fileNameComparator() {
        return new Comparator() {
            @Override public int compare(Object file1, Object file2) {
                return compareByName((File)file1, (File)file2);
            }
            int compareByName(File file1, File file2) {
                return file1.getName().compareToIgnoreCase(file2.getName());
            }
        };
    }

    private static FileFilter playlistFileFilter() {
        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isHidden() || file.isDirectory()) return false;
                String name = file.getName();
                int i = name.lastIndexOf(".");
                // Rejects names with no dot and names whose only dot is first, such as a bare
                // ".sppl".
                if (i <= 0) return false;
                String ext = name.substring(i);
                return (".sppl".equalsIgnoreCase(ext));
            }
        };
    }

    /**
     * Moves playlists from every storage root into the internal folder and returns (imported,
     * failed). A source file is deleted only after its copy is written with at least one track.
     */
    public static Pair<Integer, Integer> importAllPlaylists(Context context)
    {
        String root = context.getFilesDir().getAbsolutePath();
        ArrayList<Playlist> playlists = listPlaylists(context, root);
        // Names already used internally, grown as imports succeed so that later sources cannot
        // overwrite earlier ones.
        HashSet<String> names = new HashSet<>();
        for (Playlist pp : playlists)
            names.add(pp.getName());

        int passCount = 0, failCount = 0;
        var playbackState = AppManager.INSTANCE.getPlaybackState();
        var roots = playbackState.getStorageRoots(context, false);
        for (StorageAccess.StorageRoot storageRoot : roots)
        {
            ArrayList<Playlist> p = Playlist.listPlaylists(context, storageRoot.getFile().getAbsolutePath());
            String storageRootName = storageRoot.getFile().getName();
            for (PlaybackQueue sdPlaylist : p)
            {
                try
                {
                    Playlist srcPlaylist = (Playlist)sdPlaylist;

                    ArrayList<MediaSource> tracks = new ArrayList<>();
                    srcPlaylist.readTracks(tracks);

                    String name = srcPlaylist.getName();
                    // Appends the root folder's name until the name is unique, e.g. "Rock" under a
                    // root named "Vol" becomes "Rock (Vol)", then "Rock (Vol) (Vol)".
                    while (names.contains(name))
                        name += String.format(" (%1$s)", storageRootName);

                    Playlist destPlaylist = new Playlist(context, name, root);
                    // The new Playlist has no queue, so this writes the file directly; it returns
                    // the track count, or -1 on a write error. An empty source returns 0, counts
                    // as a failure and is not deleted.
                    int i = destPlaylist.addItems(tracks, true);
                    if (i > 0)
                    {
                        names.add(name);
                        ++passCount;

                        File srcFile = new File(srcPlaylist.getFilePath());
                        srcFile.delete();
                    }
                    else
                        ++failCount;
                }
                catch (Exception ex)
                {
                    // Any exception fails only this playlist; the loop continues.
                    ex.printStackTrace();
                    ++failCount;
                }
            }
        }
        return new Pair(passCount, failCount);
    }

    public static Pair<Integer, Integer> importMediaLibrary(Context context)
    {
        // Copies the MediaStore playlists, suffixing colliding names with " (MediaLibrary)".
        ArrayList<PlaybackQueue> playlists = MediaStorePlaylist.getAllPlaylists(context);
        return importPlaylists(context, playlists, "MediaLibrary");
    }

    /**
     * Copies each source into the internal folder without touching the source, returning
     * (imported, failed).
     */
    public static Pair<Integer, Integer> importPlaylists(Context context, ArrayList<PlaybackQueue> srcPlaylists, String folderName)
    {
        String root = context.getFilesDir().getAbsolutePath();
        ArrayList<Playlist> playlists = listPlaylists(context, root);
        HashSet<String> names = new HashSet<>();
        for (Playlist pp : playlists)
            names.add(pp.getName());

        int passCount = 0, failCount = 0;
        for (PlaybackQueue p : srcPlaylists)
        {
            try
            {
                // Loads the source playlist's tracks.
                p.isRepeating();

                String name = p.getName();
                // With a null folderName the suffixes accumulate, e.g. "Rock" → "Rock (1)", and if
                // that also exists → "Rock (1) (2)".
                for (int i = 1; names.contains(name); i++)
                    name += folderName != null ? String.format(" (%1$s)", folderName) : String.format(" (%1$d)", i);

                Playlist destPlaylist = new Playlist(context, name, root);

                app.imagecache.Playlist tracks = p.getQueue();

                // 0 means an empty source and -1 a write error; both count as failures.
                int i = destPlaylist.addItems(tracks, true);
                if (i > 0)
                {
                    names.add(name);
                    ++passCount;
                }
                else
                    ++failCount;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                ++failCount;
            }
        }
        return new Pair(passCount, failCount);
    }

    /**
     * Runs importPlaylists with numeric suffixes on a new thread. The Handler is created here, so
     * the callback runs on this thread's Looper, which must exist.
     */
    public static void importInBackground(ArrayList<PlaybackQueue> playlists, ResultCallback callback)
    {
        worker = new Thread(new PlaylistImportTask(playlists, callback));
        worker.start();
    }

    /**
     * An unchanged name succeeds without touching disk; otherwise the name changes only if the
     * file rename succeeds.
     */
    public boolean rename(String newName) {
        if (!TextUtils.equals(name, newName)) {
            if (renameFile(newName)) {
                name = newName;
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Renames within the same folder. It fails if the file does not exist yet (never saved) or if
     * the target name is taken.
     */
    protected boolean renameFile(String newName) {
        File from = new File(filePath);
        String to = from.getParent() + File.separator + newName + ".sppl";
        File toFile = new File(to);

        if (!from.exists()) return false;
        if (toFile.exists()) return false;
        if (from.renameTo(toFile)) {
            filePath = toFile.getAbsolutePath();
            return true;
        }
        return false;
    }

    /**
     * Returns true when nothing is pending and false when edits are flagged but no queue is
     * loaded.
     */
    public boolean saveIfUnsaved() {
        if (!unsaved) return true;
        if (queue == null) return false;
        if (writeTracks(getQueue())) {
            unsaved = false;
            return true;
        }
        return false;
    }

    /**
     * Creates missing folders and overwrites the whole file; it returns false after printing any
     * I/O error. Both branches write UTF-8, and the NIO writer is used only from API 26.
     */
    protected boolean writeTracks(List<MediaSource> tracks) {
        File fout = new File(filePath);
        File fparent = fout.getParentFile();
        if (fparent != null && !fparent.exists()) {
            fparent.mkdirs();
        }
        try {
            BufferedWriter writer;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                writer = Files.newBufferedWriter(fout.toPath(), StandardCharsets.UTF_8);
            else
            {
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fout), StandardCharsets.UTF_8));
            }

            try {
                writer.write("#EXTSPL");
                writer.newLine();

                for (MediaSource track : tracks) {
                    String trackUrl = encodePath(track.getUri());

                    String title = track.getTitle();
                    // Tracks without a title get no "#EXTINF:" line, so they read back without a
                    // title.
                    String extInf = TextUtils.isEmpty(title) ? null : String.format("#EXTINF:%1$s", title);

                    if (extInf != null) {
                        writer.write(extInf);
                        writer.newLine();
                    }

                    writer.write(trackUrl);
                    writer.newLine();
                }
            } finally {
                // Closed in finally so the file handle is released even when a write throws.
                writer.close();
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public PlayQueue getQueue2() {return queue;}

    /**
     * URIs with a scheme other than file are stored as is. Otherwise a string starting with
     * rootPath gets ".." in its place, e.g. root "/storage/X" and "/storage/X/Music/a.mp3" give
     * "../Music/a.mp3".
     */
    protected String encodePath(Uri uri) {
        String path = uri.toString();
        String scheme = uri.getScheme();
        if (scheme != null && !scheme.equals("file")) return path;
        return path.startsWith(rootPath) ? ".." + path.substring(rootPath.length()) : path;
    }

    @Override
    public app.imagecache.Playlist getQueue() {
        return queue;
    }

    @Override
    public PendingIntent getPendingIntent() {
        return null;
    }

    @Override
    public boolean isShuffled() {
        return false;
    }

    /**
     * Despite its name, this loads the file into the queue, creating the queue and its observer on
     * first use; a successful load clears the unsaved flag.
     */
    @Override
    public boolean isRepeating() {
        if (queue == null) {
            queue = new PlayQueue();
            queue.addObserver(queueListener);
        }

        queue.pauseNotifications();
        boolean result = readTracks(getQueue());
        queue.resumeNotifications();

        if (result) unsaved = false;
        return result;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * With a loaded queue, this appends and saves the whole queue; otherwise it reads the file,
     * appends one track and rewrites it.
     */
    @Override
    public boolean addItem(MediaSource trackUri) {
        if (queue != null)
            return appendTrack(trackUri);
        ArrayList<MediaSource> tracks = new ArrayList<MediaSource>();
        if (!readTracks(tracks)) return false;
        tracks.add(trackUri);
        return writeTracks(tracks);
    }

    @Override
    public int addItems(List<MediaSource> trackUris, boolean clear) {
        if (queue != null)
            return appendTracks(trackUris, clear);
        ArrayList<MediaSource> tracks = new ArrayList<MediaSource>();
        if (!clear) {
            boolean loadResult = readTracks(tracks);
            if (!loadResult) return 0;
        }
        tracks.ensureCapacity(tracks.size() + trackUris.size());
        tracks.addAll(trackUris);
        return writeTracks(tracks) ? trackUris.size() : -1;
    }

    private int appendTracks(List<MediaSource> tracks, boolean clear) {
        // Clearing still happens for an empty list, but then nothing is saved and 0 is returned.
        if (clear) queue.clear();
        int i = 0;
        for (MediaSource track : tracks) {
            queue.add(new MediaItem(track));
            ++i;
        }
        if (i > 0) {
            if (saveIfUnsaved()) return i;
        }
        return 0;
    }

    private boolean appendTrack(MediaSource trackUri) {
        queue.add(new MediaItem(trackUri));
        return saveIfUnsaved();
    }

    public void syncToMediaStore() {
        // Works on the loaded queue, so it belongs after isRepeating.
        MediaItem.assignIds((List) queue, context.getContentResolver(), 1);
    }

    /**
     * Reverses encodePath: "../Music/a.mp3" becomes rootPath + "/Music/a.mp3", since substring(2)
     * keeps the separator.
     */
    protected Uri decodePath(String uriString) {
        if (uriString.startsWith("..")) {
            uriString = rootPath + uriString.substring(2);
        }
        return Uri.parse(uriString);
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    /**
     * A missing file counts as an empty new playlist: it returns true and leaves the list
     * untouched. It returns false on a bad header or any read error.
     */
    protected boolean readTracks(List<MediaSource> tracks) {
        File fin = new File(filePath);
        if (!fin.exists()) return true;

        try {
            BufferedReader reader;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                reader = Files.newBufferedReader(fin.toPath(), StandardCharsets.UTF_8);
            else
            {
                reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8));
            }

            boolean isValid = true;
            try {
                String line = reader.readLine();

                // The caller's list is cleared only once the file has opened, so an unreadable
                // file leaves the list as it was.
                tracks.clear();
                int lineIdx = 0;
                String extInf = null;
                boolean pendingExtInf = false;
                Uri uri;
                String trimmed;
                while (line != null) {
                    trimmed = line.trim();
                    if (trimmed.isEmpty()) {
                        line = reader.readLine();
                        continue;
                    }

                    // The first non-empty line must be the playlist header.
                    if (++lineIdx == 1 && !trimmed.startsWith("#EXTSPL")) {
                        isValid = false;
                        break;
                    }

                    if (trimmed.startsWith("#")) {
                        if (trimmed.startsWith("#EXTINF:")) {
                            // A later "#EXTINF:" replaces a pending title, while other "#" lines
                            // are skipped and keep it pending.
                            extInf = trimmed;
                            pendingExtInf = true;
                        }
                        line = reader.readLine();
                        continue;
                    }

                    uri = decodePath(trimmed);

                    if (pendingExtInf) {
                        // substring(8) drops the 8-character "#EXTINF:" prefix, e.g.
                        // "#EXTINF:Song" gives the title "Song".
                        tracks.add(new MediaItem(uri, extInf.substring(8)));
                        extInf = null;
                        pendingExtInf = false;
                    } else
                        tracks.add(new MediaItem(uri));

                    line = reader.readLine();
                }
            } finally {
                reader.close();
            }
            return isValid;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private static class PlaylistImportTask implements Runnable
    {
        private final ResultCallback callback;
        private final Handler handler;
        private final ArrayList<PlaybackQueue> playlists;

        public PlaylistImportTask(ArrayList<PlaybackQueue> playlists, ResultCallback callback)
        {
            this.callback = callback;
            // Bound to the Looper of the thread that builds the task, which is the thread that
            // called importInBackground.
            this.handler = new Handler();
            this.playlists = playlists;
        }

        @Override
        public void run()
        {
            Thread thisThread = Thread.currentThread();
            Pair result = Playlist.importPlaylists(App.getAppContext(), playlists, null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
            // Clears the shared field only if no newer import has replaced this thread.
            if (thisThread == worker) {
                worker = null;
            }
        }
    }
}
