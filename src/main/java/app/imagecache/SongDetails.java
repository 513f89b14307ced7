/*
 * Declares a song's extra details: texts such as genre, album, composer and lyrics, artwork, a
 * track number and icon, and yes-or-no flags, with getMetadata giving the base TrackInfo.
 */
package app.imagecache;

import android.graphics.Bitmap;

import java.util.List;

public interface SongDetails {
    String getGenre();
    String getAlbumName();
    String getComposer();
    String getLyrics();
    Bitmap getArtwork();
    List<String> getGenres();
    /**
     * Gives the basic texts, icon and image key.
     */
    TrackInfo getMetadata();

    int  getTrackNumber();
    int  getIconResId();

    boolean hasArt();
    boolean isLiked();
    boolean hasLyrics();
    boolean isHidden();
    boolean isCached();
    boolean hasVideo();
    boolean isPodcast();
    boolean isEditable();
    boolean isPlayable();
    boolean isCompilation();
}
