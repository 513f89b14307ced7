/*
 * A List of MediaSource items that can move an entry and report range inserts, removals, changes,
 * moves and clearing to a listener.
 */
package app.imagecache;

import java.util.List;

public interface Playlist extends List<MediaSource> {
    interface PlaylistListener {
        void onRangeRemoved(int positionStart, int itemCount);
        void onRangeInserted(int positionStart, int itemCount);
        void onRangeChanged(int positionStart, int itemCount);
        void onRangeMoved(int fromPosition, int toPosition, int itemCount);
        void onCleared();
    }

    boolean moveItem(int fromPosition, int toPosition);
}
