package local;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import java.util.List;

import app.imagecache.MediaLibrary;
import app.imagecache.MediaSource;
import app.imagecache.PlaybackQueue;
import app.imagecache.PlaybackService;
import e2.PlaylistBrowser;

/**
 * The file-system library, named "FileSystem": mounted folders, playlist files and granted trees,
 * browsed by e2.PlaylistBrowser. MainScreenController sends file: and content: URIs here.
 * Related links, scans, searches and queues are left to the library issue; until then this
 * source adds none.
 */
public class LocalFileProvider implements MediaLibrary {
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
        return new PlaylistBrowser();
    }

    @Override
    public List queryTracks(MediaSource item, Uri rootUri, Context ctx) {
        return null;
    }

    @Override
    public List<Pair<String, String>> scanMedia(Context ctx) {
        return null;
    }

    @Override
    public List<PlaybackQueue> searchTracks(String query) {
        return null;
    }

    @Override
    public PlaybackQueue createQueue(String name, String albumId) {
        return null;
    }
}
