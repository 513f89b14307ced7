package local;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.StorageAccess;

import app.imagecache.MediaLibrary;
import app.imagecache.MediaSource;
import app.imagecache.PlaybackQueue;
import app.imagecache.PlaybackService;
import app.playlists.Playlist;
import e2.PlaylistBrowser;

/**
 * The file-system library, named "FileSystem": mounted folders, playlist files and granted trees,
 * browsed by e2.PlaylistBrowser. MainScreenController sends file: and content: URIs here.
 * Its playlist sources are the storage roots (the app's files first); a source's playlists are
 * the app playlists (.sppl) kept under that root.
 */
public class LocalFileProvider implements MediaLibrary {
    /**
     * Only searchTracks and createQueue use this context; methods that receive a context use that
     * one instead.
     */
    private final Context context;

    public LocalFileProvider(Context context) {
        this.context = context;
    }

    @Override
    public String getSourceName() {
        return "FileSystem";
    }

    @Override
    public PlaybackService getService() {
        // Each call returns a new browser, not a shared one.
        return new PlaylistBrowser();
    }

    @Override
    public List queryTracks(MediaSource item, Uri rootUri, Context ctx) {
        return null;
    }

    @Override
    public List<Pair<String, String>> scanMedia(Context ctx) {
        List<Pair<String, String>> result = new ArrayList<>();
        // Each pair is (absolute path, label) of a storage root, in the order the playback state
        // returns them.
        for (StorageAccess.StorageRoot root : AppManager.INSTANCE.getPlaybackState().getStorageRoots(ctx, true))
            result.add(new Pair<>(root.getFile().getAbsolutePath(), root.getLabel()));
        return result;
    }

    @Override
    public List<PlaybackQueue> searchTracks(String query) {
        // The query goes straight to the playlist listing, and the result is copied into a new
        // list typed as queues.
        return new ArrayList<PlaybackQueue>(Playlist.listPlaylists(context, query));
    }

    @Override
    public PlaybackQueue createQueue(String name, String albumId) {
        // Every call builds a new Playlist bound to the provider's own context.
        return new Playlist(context, name, albumId);
    }
}
