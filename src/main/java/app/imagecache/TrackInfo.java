package app.imagecache;

/**
 * Track metadata; text fields are CharSequence so styled text can be returned.
 */
public interface TrackInfo {
    CharSequence getTitle();
    CharSequence getArtist();
    CharSequence getAlbum();
    int      getDuration();
    String getMimeType();
}
