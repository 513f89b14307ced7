/*
 * Holds a media Uri with an optional title, a long position and a source-type code worked out once
 * from the Uri scheme, and answers most MediaSource queries with fixed values. Metadata is fetched
 * lazily through MediaInfoManager on the first getInfo or resolveInfo call and cached in the
 * instance; a forced resolve reloads into that cached object. The static loadTimestamps fills or
 * refreshes the position of local-file items in a list from a map keyed by Uri path, obtained from
 * MediaHelper.
 */
package app.imagecache;

import android.content.ContentResolver;
import android.net.Uri;

import com.seltenex.spectrolizer.MediaHelper;

import java.util.List;
import java.util.Map;

public class MediaItem implements MediaSource {

    // -------- Core --------
    private final Uri uri;
    private final String title;
    /**
     * Set once in each constructor from the final uri, so it never changes afterwards.
     */
    private final byte sourceType;

    /**
     * The only mutable core field; besides the constructors, only loadTimestamps writes it.
     */
    private long position;
    /**
     * Stays null until the first resolveInfo call, which stores whatever MediaInfoManager returns.
     */
    private TrackInfo info = null; // cached metadata (title, artist, album)

    // -------- Extras --------
    private Object tag;
    // -------- Constructors --------

    public MediaItem(Uri uri) {
        this.uri = uri;
        this.title = "";
        this.position = 0;
        // detectSourceType reads this.uri, so uri must be assigned before this call; a null uri
        // makes getScheme throw NullPointerException.
        this.sourceType = detectSourceType();
    }
    // remote stream or local file
    public MediaItem(String uri) {
        this.uri = Uri.parse(uri);
        this.title = "";
        this.position = 0;
        this.sourceType = detectSourceType();
    }
    public MediaItem(Uri uri, String title) {
        this.uri = uri;
        this.title = title;
        this.position = 0;
        this.sourceType = detectSourceType();
    }
    public MediaItem(String uri, String title) {
        this.uri = Uri.parse(uri);
        this.title = title;
        this.position = 0;
        this.sourceType = detectSourceType();
    }

    public MediaItem(String uri, long position) {
        this.uri = Uri.parse(uri);
        this.title = "";
        this.position = position;
        this.sourceType = detectSourceType();
    }

    // -------- Source detection --------

    // 1 = local file (no scheme or "file"), 2 = "content" Uri, -1 = anything else
    private byte detectSourceType() {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            return 1;
        }
        if ("content".equalsIgnoreCase(scheme)) {
            return 2;
        }
        return -1;
    }

    // -------- MediaSource --------

    @Override public Object getTag() { return tag;}
    /**
     * Passes false, so repeated calls reuse the cached info and load it only once.
     */
    @Override public TrackInfo getInfo() { return resolveInfo(false); }
    @Override public Uri getUri() { return uri; }
    @Override public boolean isSeekable() { return true; }
    @Override public boolean isRemote() { return false; }
    @Override public byte getSourceType() { return sourceType; }
    @Override public String getTitle() { return title; }
    @Override public boolean isExplicit() { return false; }
    @Override public boolean isFavorite() { return false; }
    @Override public boolean isDownloaded() { return false; }

    @Override public long getPosition() { return position; }
    @Override public boolean isAvailable() {
        return true;
    }
    @Override public void setTag(Object tag) {
        this.tag = tag;
    }
//==================================================================================================
    public TrackInfo resolveInfo(boolean forceLoad) {
        // The first call loads and stores info whatever forceLoad is; later forced calls keep the
        // same reference and hand it to load instead of replacing it.
        if (info == null) {
            info = MediaInfoManager.getInstance().loadInfo(this, forceLoad);
        } else if(forceLoad) {
            MediaInfoManager.getInstance().load(this, (MediaInfoManager.MediaInfo) info);
        }
        return info;
    }
//==================================================================================================
    public static int loadTimestamps(List<MediaItem> list, ContentResolver resolver, int synchronize) {
        // Null or empty lists return 0 without querying the resolver.
        if (list == null || list.isEmpty()) return 0;

        int resolved = 0;

        // Ensure we have a fresh Map<DATA, Long> when sync mode needs it
        Map<String, Long> audioMap = null;

        // -1 refreshes all local items and counts only changed ones, 1 overwrites every local item
        // found in the map, and any other value fills only items whose position is still 0.
        switch (synchronize) {
            case -1: {
                // Always refresh + compare
                audioMap = MediaHelper.getAudioFileIds(resolver);

                for (MediaItem item : list) {
                    // Only local-file items are looked up; content and other Uris keep their
                    // position.
                    if (item.getSourceType() != 1) continue;

                    Long newValue = audioMap.get(item.getUri().getPath());
                    // Counts real changes only: a position of 5 with a map value of 5 is left
                    // alone and not counted, while a map value of 7 is written and counted.
                    if (newValue != null && item.getPosition() != newValue) {
                        item.position = newValue;
                        resolved++;
                    }
                }
                break;
            }

            // Java matches case labels by value, so placing default before case 1 does not stop 1
            // from reaching its own case.
            default: {
                // Fill missing timestamps only (position == 0)
                audioMap = null;

                for (MediaItem item : list) {
                    if (item.getSourceType() != 1) continue;
                    if (item.position != 0) continue;

                    // The map is fetched on the first item that needs filling, so if every local
                    // item already has a position the resolver is never queried.
                    if (audioMap == null) {
                        audioMap = MediaHelper.getAudioFileIds(resolver);
                    }

                    Long value = audioMap.get(item.getUri().getPath());
                    if (value != null) {
                        item.position = value;
                        resolved++;
                    }
                }
                break;
            }

            case 1: {
                // Always refresh and overwrite
                audioMap = MediaHelper.getAudioFileIds(resolver);

                for (MediaItem item : list) {
                    if (item.getSourceType() != 1) continue;

                    Long value = audioMap.get(item.getUri().getPath());
                    // Unlike the -1 case, every match is written and counted even when it equals
                    // the current position.
                    if (value != null) {
                        item.position = value;
                        resolved++;
                    }
                }
                break;
            }
        }

        // The count of items whose position was written, 0 when none matched.
        return resolved;
    }
}
