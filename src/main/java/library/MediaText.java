package library;

import android.text.TextUtils;

import app.imagecache.MediaSource;
import app.imagecache.TrackInfo;

/**
 * The text a web search or the clipboard gets for a queue item: its first two info lines (title,
 * then artist and album), or its title when it has no info.
 */
public class MediaText {
    public static String getSearchText(MediaSource item) {
        if (item == null) return null;
        TrackInfo info = item.getInfo();
        if (info == null) return TextUtils.isEmpty(item.getTitle()) ? null : item.getTitle();
        StringBuilder text = new StringBuilder();
        for (CharSequence line : new CharSequence[]{info.getArtist(), info.getAlbum()})
            if (!TextUtils.isEmpty(line)) text.append(text.length() > 0 ? " " : "").append(line);
        return text.length() > 0 ? text.toString() : null;
    }
}
