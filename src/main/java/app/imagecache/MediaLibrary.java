package app.imagecache;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import java.util.List;

/**
 * A source of tracks that can scan, query, search and build queues, each tied to one
 * PlaybackService.
 */
public interface MediaLibrary {
    String getSourceName();
    PlaybackService getService();
    /**
     * Gives the links related to item as Pair<String, Uri> (label, browser Uri), leaving out those
     * that rootUri already shows.
     */
    List queryTracks(MediaSource item, Uri rootUri, Context ctx);
    List<Pair<String, String>> scanMedia(Context ctx);
    List<PlaybackQueue> searchTracks(String query);
    PlaybackQueue createQueue(String name, String albumId);
}
