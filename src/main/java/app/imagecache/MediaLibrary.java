package app.imagecache;

import android.content.Context;
import android.net.Uri;

import java.util.List;

/**
 * A source of tracks that can scan, query, search and build queues, each tied to one
 * PlaybackService.
 */
public interface MediaLibrary {
    String getSourceName();
    PlaybackService getService();
    /**
     * Lists the tracks under rootUri, using item as the parent entry.
     */
    List<MediaSource> queryTracks(MediaSource item, Uri rootUri, Context ctx);
    List<MediaSource> scanMedia(Context ctx);
    List<MediaSource> searchTracks(String query);
    PlaybackQueue createQueue(String name, String albumId);
}
