package library;

import android.text.TextUtils;

import app.imagecache.MediaSource;
import app.imagecache.TrackInfo;

/** Texts built from a media item for searching and copying. */
public final class MediaText {
    private MediaText() {
    }

    /**
     * "artist - title" from the item's track info; the title alone when there is no artist, and
     * the item's display name when there is no track title. Null when the item has no text.
     */
    public static String getSearchText(MediaSource item) {
        if (item == null) {
            return null;
        }
        TrackInfo info = item.getInfo();
        CharSequence title = (info != null) ? info.getDescription() : null;
        CharSequence artist = (info != null) ? info.getHeading() : null;
        // Without a track title the item's display name is used, but the artist from the track
        // info is still put in front of it.
        if (TextUtils.isEmpty(title)) {
            title = item.getTitle();
        }
        if (TextUtils.isEmpty(title)) {
            return null;
        }
        // For example, artist "A" and title "B" give "A - B".
        return TextUtils.isEmpty(artist) ? title.toString() : artist + " - " + title;
    }
}
