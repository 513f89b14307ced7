package app.imagecache;

/**
 * The texts shown for an item: a heading, a subtitle and a description line (such as a duration),
 * as CharSequence so styled text can be returned.
 */
public interface TrackInfo {
    CharSequence getDescription();
    CharSequence getHeading();
    CharSequence getSubtitle();
    int      getIconResId();
    String getImageKey();
}
