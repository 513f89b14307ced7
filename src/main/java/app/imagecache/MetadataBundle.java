/*
 * Stores media metadata values in a single Android Bundle behind typed put and get methods, plus a
 * static table that gives each standard media metadata key string a value type code. The put
 * methods drop null input, and putLongFromString drops text that does not parse, so a missing
 * value never overwrites or removes an existing entry. Getters for bitmaps and byte arrays catch
 * any exception and return null, while getLong falls back to 0. copyFrom replaces the whole
 * content, whereas putAll merges into it.
 */
package app.imagecache;

import android.graphics.Bitmap;
import android.os.Bundle;

public class MetadataBundle {
    // Value type per metadata key: 0 long, 1 text, 2 bitmap, 3 rating.
    static final androidx.collection.ArrayMap<String, Integer> keyTypes = new androidx.collection.ArrayMap<>();

    static {
        // The four codes are boxed once here, and the same Integer objects are shared by every
        // entry below.
        Integer tstring = 1;
        Integer tlong = 0;
        Integer tbitmap = 2;
        Integer tratposs = 3;
        keyTypes.put("android.media.metadata.TITLE", tstring);
        keyTypes.put("android.media.metadata.ARTIST", tstring);
        keyTypes.put("android.media.metadata.DURATION", tlong);
        keyTypes.put("android.media.metadata.ALBUM", tstring);

        keyTypes.put("android.media.metadata.AUTHOR", tstring);
        keyTypes.put("android.media.metadata.WRITER", tstring);
        keyTypes.put("android.media.metadata.COMPOSER", tstring);
        keyTypes.put("android.media.metadata.COMPILATION", tstring);
        keyTypes.put("android.media.metadata.DATE", tstring);
        keyTypes.put("android.media.metadata.YEAR", tlong);
        keyTypes.put("android.media.metadata.GENRE", tstring);
        keyTypes.put("android.media.metadata.TRACK_NUMBER", tlong);
        keyTypes.put("android.media.metadata.NUM_TRACKS", tlong);
        keyTypes.put("android.media.metadata.DISC_NUMBER", tlong);
        keyTypes.put("android.media.metadata.ALBUM_ARTIST", tstring);
        keyTypes.put("android.media.metadata.ART", tbitmap);
        keyTypes.put("android.media.metadata.ART_URI", tstring);
        keyTypes.put("android.media.metadata.ALBUM_ART", tbitmap);
        keyTypes.put("android.media.metadata.ALBUM_ART_URI", tstring);
        keyTypes.put("android.media.metadata.USER_RATING", tratposs);
        keyTypes.put("android.media.metadata.RATING", tratposs);
        keyTypes.put("android.media.metadata.DISPLAY_TITLE", tstring);
        keyTypes.put("android.media.metadata.DISPLAY_SUBTITLE", tstring);
        keyTypes.put("android.media.metadata.DISPLAY_DESCRIPTION", tstring);
        keyTypes.put("android.media.metadata.DISPLAY_ICON", tbitmap);
        keyTypes.put("android.media.metadata.DISPLAY_ICON_URI", tstring);
        keyTypes.put("android.media.metadata.MEDIA_ID", tstring);
        keyTypes.put("android.media.metadata.BT_FOLDER_TYPE", tlong);
        keyTypes.put("android.media.metadata.MEDIA_URI", tstring);
        keyTypes.put("android.media.metadata.ADVERTISEMENT", tlong);
        keyTypes.put("android.media.metadata.DOWNLOAD_STATUS", tlong);
    }

    /**
     * Returns null for null, empty or unparseable text, because the NumberFormatException from
     * Long.valueOf is swallowed. "42" gives 42 and "-7" gives -7, but "4.2" and " 42" give null,
     * since no trimming or decimal parsing is done.
     */
    public static Long parseLongOrNull(String str) {
        Long ret = null;
        try {
            if ((str != null) && !str.isEmpty()) {
                ret = Long.valueOf(str);
            }
        } catch (Exception ignored) {
        }
        return ret;
    }

    /**
     * This Bundle is never replaced, only cleared and refilled, so every method reads and writes
     * this one object.
     */
    private Bundle bundle = new Bundle();

    public MetadataBundle() {
    }

    public void clear() {
        bundle.clear();
    }

    /**
     * Clearing first drops keys that exist only here, so afterwards this holds exactly the other
     * bundle's entries; putAll keeps such keys instead.
     */
    public void copyFrom(MetadataBundle other) {
        bundle.clear();
        bundle.putAll(other.bundle);
    }

    /**
     * Returns null when the key is absent. If the stored value is not a Bitmap, the cast's
     * ClassCastException is caught and null is returned as well.
     */
    public Bitmap getBitmap(String key) {
        Bitmap bitmap = null;

        try {
            bitmap = (Bitmap) bundle.getParcelable(key);
        } catch (Exception ignored) {
        }

        return bitmap;
    }

    /**
     * Gives null when the key is missing; anything thrown by the lookup is caught and also yields
     * null.
     */
    public byte[] getByteArray(String key) {
        byte[] ret = null;

        try {
            ret = bundle.getByteArray(key);
        } catch (Exception ignored) {
        }

        return ret;
    }

    /**
     * A missing key yields 0, never null, so a stored zero and an absent entry look the same to
     * callers.
     */
    public Long getLong(String key) {
        return bundle.getLong(key, 0L);
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    /**
     * A null bitmap is ignored rather than stored, leaving any earlier value under the key in
     * place.
     */
    public void putBitmap(String key, Bitmap bmp) {
        if (bmp == null) return;

        bundle.putParcelable(key, bmp);
    }

    public void putBytes(String key, byte[] bmp) {
        if (bmp == null) return;

        bundle.putByteArray(key, bmp);
    }

    /**
     * Null is skipped before unboxing, so putLong never receives a null Long.
     */
    public void putLong(String key, Long str) {
        if (str == null) return;

        bundle.putLong(key, str);
    }

    /**
     * Parses with parseLongOrNull: "15" stores 15, while "abc" or "" leaves the key unchanged.
     */
    public void putLongFromString(String key, String str) {
        Long lval = parseLongOrNull(str);
        if (lval == null) return;

        bundle.putLong(key, lval);
    }

    /**
     * Merges the other bundle's entries into this one; its keys win.
     */
    public void putAll(MetadataBundle other) {
        bundle.putAll(other.bundle);
    }

    public void putString(String key, String str) {
        if (str == null) return;

        bundle.putString(key, str);
    }

    /**
     * Counts stored entries, which are only keys that received a non-null value.
     */
    public int size() {
        return bundle.size();
    }
}
