/*
 * Represents one local track as a MediaSource: a parsed URI, a store id and optional start/end
 * offsets. Its fixed answers are favourite, source type 1, seekable, local and an empty title.
 * getPosition returns the id, which the MediaStore classes use as the audio id. Track info comes
 * from the supplied session or is loaded on demand through MediaInfoManager.
 */
package app.library;

import android.net.Uri;

import app.imagecache.ItemInfo;
import app.imagecache.MediaSource;
import app.imagecache.MediaInfoManager;
import app.imagecache.TrackInfo;

public class TrackItem implements MediaSource {

    private TrackInfo session;
    private final Uri uri;
    private final long id;
    private Object tag;
    private long startOffset;
    private long endOffset;

    @Override
    public Object getTag() {
        return tag;
    }

    @Override
    public TrackInfo getInfo() {

        // Synchronous access loads the info only on the first call; later calls return the cached
        // object unchanged.
        return resolveSession(false);
    }

    /**
     * Loads the info on first use. When it is already cached, an async call asks for a reload into
     * the existing object, which must be a MediaInfoManager.MediaInfo or the cast throws.
     */
    public TrackInfo resolveSession(boolean async)
    {

        if(session==null)
            session = MediaInfoManager.getInstance().loadInfo(this, async);
        else if(async)
            MediaInfoManager.getInstance().load(this, (MediaInfoManager.MediaInfo) session);

        return session;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }



    @Override
    public boolean isExplicit() {
        return false;
    }

    @Override
    public byte getSourceType() {
        // Returning 1 together with isFavorite true is what lets MediaStoreProvider.queryTracks
        // build browse links for this item.
        return 1;
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public boolean isDownloaded() {
        return false;
    }

    @Override
    public long getPosition() {
        return id;
    }

    @Override
    public boolean isFavorite() {
        return true;
    }

    @Override
    public void setTag(Object param) {
        tag = param;
    }


    public long getEndOffset() {
        return endOffset;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public void setEndOffset(long param) {
        endOffset = param;
    }

    public void setStartOffset(long param) {
        startOffset = param;
    }
    /**
     * A null session here defers loading until getInfo or resolveSession is first called.
     */
    public TrackItem(String uri, long id, ItemInfo session)
    {
        this.uri = Uri.parse(uri);
        this.id=id;
        this.session = session;
        startOffset =0;
        endOffset=0;
    }

    public TrackItem(String uri, long id, ItemInfo session, long startOffset, long endOffset)
    {
        this.uri = Uri.parse(uri);
        this.id=id;
        this.session = session;
        this.startOffset = startOffset;
        this.endOffset=endOffset;
    }
    /**
     * Takes the source's current info eagerly, which may start a load. Offsets and tag keep their
     * default zero and null.
     */
    public TrackItem(MediaSource source)
    {
        this.uri = source.getUri();
        this.id=source.getPosition();
        this.session= source.getInfo();

    }
}
