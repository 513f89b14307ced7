/*
 * Reads .m3u, .m3u8 and .pls playlists from local files, open streams or HTTP URLs and turns each
 * entry into a MediaItem or a Uri. The file extension picks the parser and the charset: only .m3u8
 * is decoded as UTF-8, and the others use the platform default. Entries that have no scheme are
 * resolved against the playlist's own location through resolvePlaylistUri. The stream parser can
 * also fill an optional meta list with the #EXT tags seen before each entry, and
 * detectPlaylistType reads those tags to tell HLS segment lists apart from links to other
 * playlists. Parse and I/O exceptions are caught, printed and reported as null or false instead of
 * being thrown.
 */
package app.imagecache;

import app.res.ErrorHolder;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.seltenex.spectrolizer.MediaHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class PlaylistParser {
    /**
     * The folder depends on the API level: on API 30 and above it is the shared Music folder, and
     * below that a Playlists folder, both under external storage. isMissingPlaylistFile and
     * isNotPlaylistName compare paths against this prefix.
     */
    public static final String PLAYLIST_DIRECTORY =
            Environment.getExternalStorageDirectory().getAbsolutePath() +
                    ((Build.VERSION.SDK_INT >= 30) ? "/Music" : "/Playlists");
    /**
     * Holds lowercase extensions with their leading dot, so they match the form getFileExtension
     * returns. The set is filled once when the class loads and is only read afterwards.
     */
    private static  final HashSet PLAYLIST_EXTENSIONS = createExtensionSet();

    /**
     * Returns the whole file as text with CRLF line endings. It returns null for an unknown
     * extension, a missing file or a read error. The pls branch reads with the default charset,
     * just as the m3u branch does.
     */
    public static String readPlaylistText(String playlistName) {
        String ext = getFileExtension(playlistName);

        if (".m3u".equals(ext)) { //same format, m3u8 is read as UTF-8
            return readTextFile(playlistName, false);
        } else if (".m3u8".equals(ext)) {
            return readTextFile(playlistName, true);
        } else if (".pls".equals(ext)) {
            return readTextFile(playlistName, false);
        }

        return null;
    }

    /**
     * Takes the text from the last dot to the end and lowercases it, so "/x/List.M3U" gives
     * ".m3u". The path and query are not split off first.
     */
    public static  String getFileExtension(String path) {
        if (path == null) {
            return null;
        }

        int dotIndex = path.lastIndexOf(".");

        // A result of -1 means there is no dot. A result of 0 means the name starts with a dot, as
        // in ".m3u", and that is not treated as an extension either. Both cases return null, and
        // every caller treats null as not a playlist.
        if (dotIndex <= 0) {
            return null;
        }

        return path.substring(dotIndex).toLowerCase();
    }

    /**
     * The code values give a numeric form of each kind, with -1 for a link to another playlist and
     * 0 for undefined.
     */
    public enum PlaylistType {
        LinkToAnotherPlaylist(-1),
        UndefinedPlaylist(0),
        HLSSegmentsPlaylist(1),
        UnsupportedHLSSegmentsPlaylist(2);

        public final int code;

        private PlaylistType(int code) {
            this.code = code;
        }
    }

    /**
     * Looks only at the first entry and at meta.get(0). entries must not be null, but meta may be
     * null or empty. Because parseM3uStream puts header tags such as #EXT-X-TARGETDURATION into
     * the first entry's tag map, the first map is where HLS header tags appear.
     */
    public static PlaylistType detectPlaylistType(List<Uri> entries, List<Map<String, String>> meta) {
        boolean hasDuration = false;
        boolean hasMultipleEntries = (entries.size() > 1);
        boolean targetDuration = false;
        boolean decrypt = false;

        PlaylistType playlistType = PlaylistType.UndefinedPlaylist;

        // getLastPathSegment can return null; hasPlaylistExtension then returns false. When this
        // branch is taken, no metadata is read, so hasDuration stays false and the HLS check below
        // cannot replace LinkToAnotherPlaylist.
        if (!entries.isEmpty() && hasPlaylistExtension(entries.get(0).getLastPathSegment())) {
            playlistType = PlaylistType.LinkToAnotherPlaylist;
        } else if (meta != null && !meta.isEmpty())
        {
            Map<String, String> map = meta.get(0);

            String extInf = map.get("EXTINF");

            // An EXTINF value looks like "10.0,Title". For that value, commaIndex is 4 and the
            // duration parses to 10.0. If the value has no comma, the whole text is parsed. If the
            // comma is at index 0, the duration stays -1.
            if (extInf != null) {
                int commaIndex = extInf.indexOf(",");
                double duration = -1;

                try {
                    if (commaIndex > 0) {
                        duration = Double.parseDouble(extInf.substring(0, commaIndex));
                    } else if (commaIndex == -1) {
                        duration = Double.parseDouble(extInf);

                    }

                    // Any duration that is zero or negative does not count as a segment duration.
                    // A non-numeric prefix such as "abc,Title" throws NumberFormatException, which
                    // the catch below ignores, leaving hasDuration false.
                    hasDuration = (duration > 0);
                } catch (NumberFormatException ee) {
                    // not a numeric duration
                }
            }

            targetDuration = map.containsKey("EXT-X-TARGETDURATION");
            // Either of these tags marks a segment list that cannot be read as plain URLs. It only
            // changes the result when the HLS test below already holds.
            decrypt = map.containsKey("EXT-X-KEY") || map.containsKey("EXT-X-BYTERANGE");
        }


        // All three checks must hold: at least two entries, a positive EXTINF duration and
        // EXT-X-TARGETDURATION. For example, a single-entry list with both tags stays
        // UndefinedPlaylist.
        if (hasMultipleEntries && hasDuration && targetDuration)
        {
            playlistType = decrypt ? PlaylistType.UnsupportedHLSSegmentsPlaylist :
                    PlaylistType.HLSSegmentsPlaylist;
        }
        return playlistType;
    }

    /**
     * Turns a scheme-less playlist entry into an absolute Uri against baseLocation. Handles four
     * shapes: leading "../" runs, "//host" references, absolute paths and plain relative names. Neither
     * baseLocation nor refStr may be null.
     */
    private static Uri resolvePlaylistUri(String baseLocation, String refStr)
    {
        String baseLocationAbsolute;

        // Counts the leading ".." segments and removes that many trailing segments from the base.
        // For example, base "/sdcard/Music/sub" and ref "../a.mp3" give 1 ".." and base segments
        // ["", "sdcard", "Music", "sub"], so the result is "/sdcard/Music" + "/a.mp3".
        if (refStr.startsWith("../")) {
            String[] newSegments = refStr.split("/");
            String[] basePathSegments = baseLocation.split("/");

            int numSegments = basePathSegments.length;
            int numNewSegments = 0;

            for (String item : newSegments)
            {
                if (!item.equals("..")) {
                    break;
                }

                // Counting stops at the first segment that is not "..". A ".." found later in the
                // path is copied through unchanged by the second loop below.
                numNewSegments++;
            }

            StringBuilder baseBuilder = new StringBuilder();
            // Segment 0 is written without a leading slash. For an absolute base it is the empty
            // string, so the "/" added in the loop rebuilds the leading slash.
            baseBuilder.append(basePathSegments[0]);

            // If there are more ".." segments than base segments, this loop runs zero times and
            // only segment 0 of the base is kept.
            for (int i = 1; i < numSegments - numNewSegments; i++)
            {
                baseBuilder.append("/");
                baseBuilder.append(basePathSegments[i]);
            }

            for (int i = numNewSegments; i < newSegments.length; i++)
            {
                baseBuilder.append("/");
                baseBuilder.append(newSegments[i]);
            }

            baseLocationAbsolute = baseBuilder.toString();
        } else if (refStr.startsWith("//")) //scheme-relative reference, reuse the base scheme
        {
            int colonIndex = baseLocation.indexOf(":");
            baseLocationAbsolute = baseLocation.substring(0, colonIndex + 1) + refStr;
        } else // an absolute path keeps only the base scheme and host, if any
            baseLocationAbsolute = refStr.startsWith("/") ? baseRoot(baseLocation) + refStr : baseLocation + "/" + refStr;

        return Uri.parse(baseLocationAbsolute);
    }

    private static String baseRoot(String baseLocation) {
        Uri base = Uri.parse(baseLocation);
        return (base.getScheme() != null && base.getEncodedAuthority() != null) ?
                base.getScheme() + "://" + base.getEncodedAuthority() : "";
    }

    /**
     * Returns null when the file does not exist or when any exception occurs while reading.
     * Otherwise it returns the whole content.
     */
    public static String readTextFile(String fileSpecifier, boolean isUTF8) {
        File file = new File(fileSpecifier);

        if (!file.exists()) {
            return null;
        }

        Charset charset = isUTF8 ? StandardCharsets.UTF_8 : Charset.defaultCharset();

        try {
            // Files.newBufferedReader needs API 26 (O). Older devices get an equivalent reader
            // built on FileInputStream. In both cases try-with-resources closes the file.
            try (BufferedReader reader = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                    Files.newBufferedReader(file.toPath(), charset) :
                    new BufferedReader(new InputStreamReader(new FileInputStream(fileSpecifier),
                            charset))
            )) {
                String line = reader.readLine();

                StringBuilder builder = new StringBuilder();
                while (line != null) {
                    builder.append(line);
                    // Every line, the last one included, ends with CRLF whatever the file's
                    // original line endings were. An empty file gives an empty string.
                    builder.append("\r\n");

                    line = reader.readLine();
                }

                return builder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * basePath is the location that scheme-less entries are resolved against. When meta is not
     * null, the input must start with #EXTM3U, and meta gets one tag map per returned entry at the
     * same index. The reader, and with it the stream, is closed on return.
     */
    public static List<MediaItem> parseM3uStream(InputStream is, String basePath, boolean isUTF8, List<Map<String, String>> meta)
    {
        Charset charset = isUTF8 ? StandardCharsets.UTF_8 : Charset.defaultCharset();

        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset))) {
                String line = reader.readLine();

                List<MediaItem> entries = new ArrayList<>();

                int lineNo = 0;
                boolean checkM3u = false;
                String extInf = null;
                Map<String, String> tags = null;

                if (meta!= null)
                {
                    meta.clear();
                    // Asking for metadata also turns on strict format checking. Without meta,
                    // headerless M3U text is accepted.
                    checkM3u = true;
                    tags = new HashMap<>();
                }

                while (line != null) {
                    line = line.trim();

                    if (line.isEmpty()) {
                        line = reader.readLine();
                        continue;
                    }

                    // lineNo counts only non-blank lines, so blank lines before the header do not
                    // break the #EXTM3U check. A missing header returns null instead of an empty
                    // list.
                    if (++lineNo == 1) {
                        if (checkM3u && !line.startsWith("#EXTM3U")) {
                            //not m3u format
                            return null;
                        }
                    }

                    if (line.startsWith("#")) {
                        // Tags are collected only when meta is requested. Comment lines that do
                        // not start with #EXT are skipped.
                        if (tags != null && line.startsWith("#EXT")) {
                            int idx = line.indexOf(":");
                            if (idx > 0) {
                                // The key drops the leading '#', and the value is everything after
                                // the first colon. For example, "#EXT-X-TARGETDURATION:10" is
                                // stored as EXT-X-TARGETDURATION → "10". A repeated key keeps its
                                // last value.
                                tags.put(line.substring(1, idx), line.substring(idx + 1));
                            } else {
                                // Tags that have no colon, such as #EXTM3U or #EXT-X-ENDLIST, are
                                // stored with a null value, so containsKey still finds them.
                                tags.put(line.substring(1), null);
                            }
                        }

                        // Only the most recent EXTINF before a URI line is kept, and only the part
                        // after "#EXTINF:" is passed on, for example "10.0,Title".
                        if (line.startsWith("#EXTINF:")) {
                            extInf = line;
                        }
                    } else {
                        Uri uri = Uri.parse(line);
                        // Scheme-less lines are paths, relative ones resolved against basePath.
                        if (uri.getScheme() == null) {
                            uri = resolvePlaylistUri(basePath, line);
                        }

                        if (extInf != null) {
                            entries.add(new MediaItem(uri, extInf.substring("#EXTINF:".length())));
                        } else {
                            entries.add(new MediaItem(uri));
                        }

                        // The tag map is attached to this entry and a fresh one is started, so
                        // tags before entry i land in meta.get(i). Tags after the last URI line
                        // belong to no entry and are dropped.
                        if (meta != null) {
                            meta.add(tags);
                            tags = new HashMap<>();
                        }

                        // Clearing it keeps an EXTINF line from applying to more than the one URI
                        // that follows it.
                        extInf = null;
                    }

                    line = reader.readLine();
                }

                return entries;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads without the header check and without metadata. Scheme-less entries resolve against the
     * file's parent directory. It returns null for a missing file or on any exception.
     */
    public static List<MediaItem> readM3uFile(String fileSpecifier, boolean isUTF8) {
        File file = new File(fileSpecifier);

        if (!file.exists()) {
            return null;
        }

        String basePath = file.getParent();
        Charset charset = isUTF8 ? StandardCharsets.UTF_8 : Charset.defaultCharset();

        try {
            try (BufferedReader reader = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                    Files.newBufferedReader(file.toPath(), charset) :
                    new BufferedReader(new InputStreamReader(new FileInputStream(fileSpecifier),
                            charset))
            )) {
                String line = reader.readLine();

                List<MediaItem> entries = new ArrayList<>();

                String extInf = null;

                while (line != null) {
                    line = line.trim();

                    if (line.isEmpty()) {
                        line = reader.readLine();
                        continue;
                    }

                    if (line.startsWith("#")) {
                        if (line.startsWith("#EXTINF:")) {
                            extInf = line;
                        }
                    } else {
                        Uri uri = Uri.parse(line);
                        if (uri.getScheme() == null) {
                            uri = resolvePlaylistUri(basePath, line);
                        }

                        if (extInf != null) {
                            entries.add(new MediaItem(uri, extInf.substring("#EXTINF:".length())));
                        } else {
                            entries.add(new MediaItem(uri));
                        }
                        extInf = null;
                    }

                    line = reader.readLine();
                }

                return entries;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the same reading and resolving steps as readM3uFile, but builds app.audio.MediaItem
     * objects instead of this package's MediaItem.
     */
    public static List<app.audio.MediaItem> readM3uFileItems(String fileSpecifier, boolean isUTF8) {
        File file = new File(fileSpecifier);

        if (!file.exists()) {
            return null;
        }

        String basePath = file.getParent();
        Charset charset = isUTF8 ? StandardCharsets.UTF_8 : Charset.defaultCharset();

        try {
            try (BufferedReader reader = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                    Files.newBufferedReader(file.toPath(), charset) :
                    new BufferedReader(new InputStreamReader(new FileInputStream(fileSpecifier), charset))
            )) {
                String line = reader.readLine();

                List<app.audio.MediaItem> entries = new ArrayList<>();

                String extInf = null;
                while (line != null) {
                    line = line.trim();

                    if (line.isEmpty()) {
                        line = reader.readLine();
                        continue;
                    }

                    if (line.startsWith("#")) {
                        if (line.startsWith("#EXTINF:")) {
                            extInf = line;
                        }
                    } else {
                        Uri uri = Uri.parse(line);
                        if (uri.getScheme() == null) {
                            uri = resolvePlaylistUri(basePath, line);
                        }

                        if (extInf != null) {
                            entries.add(new app.audio.MediaItem(uri, extInf.substring("#EXTINF:".length())));
                        } else {
                            entries.add(new app.audio.MediaItem(uri));
                        }

                        extInf = null;
                    }

                    line = reader.readLine();
                }

                return entries;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Collects the File, Title and Length values that share one numeric PLS index. Any field that
     * is not given stays null.
     */
    private static class TrackEntry {
        public String path = null;
        public String title = null;
        public String length = null;
        /**
         * The numeric suffix from keys such as File3. It is also the key in the TreeMap and sets
         * the output order.
         */
        public final int index;

        public TrackEntry(int index)
        {
            this.index = index;
        }
    }

    /**
     * Parses PLS text. The first non-blank line must start with "[playlist]" or null is returned.
     * FileN, TitleN and LengthN keys are grouped by N. The TreeMap emits tracks in ascending
     * numeric index regardless of line order. A non-numeric index throws NumberFormatException,
     * which makes the whole call return null. Scheme-less paths resolve against basePath, as in
     * parseM3uStream.
     */
    public static List<MediaItem> parsePlsStream(InputStream is, String basePath, boolean isUTF8)
    {
        Charset charset = isUTF8 ? StandardCharsets.UTF_8 : Charset.defaultCharset();

        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, charset))) {
                String line = reader.readLine();

                TreeMap<Integer, TrackEntry> trackEntryMap = new TreeMap<>();
                // Caches the entry touched last, so consecutive keys with the same index skip the
                // map lookup. When the index changes, the entry is looked up again or created.
                TrackEntry trackEntry = null;

                int lineNo = 0;

                while (line != null) {
                    line = line.trim();

                    if (line.isEmpty()) {
                        line = reader.readLine();
                        continue;
                    }

                    // As with M3U, blank lines do not count, so "[playlist]" must be the first
                    // non-blank line. Setting the map to null and breaking marks the input as
                    // rejected.
                    if (++lineNo == 1) {
                        if (!line.startsWith("[playlist]")) {
                            //not pls format
                            trackEntryMap = null;
                            break;
                        }
                    }

                    if (line.startsWith("File")) {
                        String[] parts = line.substring("File".length()).split("=", 2);
                        if (parts.length != 2) {
                            line = reader.readLine();
                            continue;
                        }

                        int index = Integer.parseInt(parts[0]);

                        if ((trackEntry == null) || (trackEntry.index != index)) {
                            trackEntry = trackEntryMap.get(index);
                        }

                        if (trackEntry == null) {
                            trackEntry = new TrackEntry(index);
                            trackEntryMap.put(index, trackEntry);
                        }

                        trackEntry.path = parts[1].trim();
                    } else if (line.startsWith("Title")) {
                        String[] parts = line.substring("Title".length()).split("=", 2);
                        if (parts.length != 2) {
                            line = reader.readLine();
                            continue;
                        }

                        int index = Integer.parseInt(parts[0]);

                        if ((trackEntry == null) || (trackEntry.index != index)) {
                            trackEntry = trackEntryMap.get(index);
                        }

                        if (trackEntry == null) {
                            trackEntry = new TrackEntry(index);
                            trackEntryMap.put(index, trackEntry);
                        }

                        trackEntry.title = parts[1].trim();
                    } else if (line.startsWith("Length")) {
                        String[] parts = line.substring("Length".length()).split("=", 2);
                        if (parts.length != 2) {
                            line = reader.readLine();
                            continue;
                        }

                        int index = Integer.parseInt(parts[0]);

                        if ((trackEntry == null) || (trackEntry.index != index)) {
                            trackEntry = trackEntryMap.get(index);
                        }

                        if (trackEntry == null) {
                            trackEntry = new TrackEntry(index);
                            trackEntryMap.put(index, trackEntry);
                        }

                        trackEntry.length = parts[1].trim();
                    }

                    line = reader.readLine();
                }

                if (trackEntryMap == null) {
                    return null;
                }

                List<MediaItem> entries = new ArrayList<>();

                for (TrackEntry entry : trackEntryMap.values()) {
                    Uri uri = entry.path != null ? Uri.parse(entry.path) : null;
                    if (uri != null && uri.getScheme() == null)
                        uri = resolvePlaylistUri(basePath, entry.path);
                    // When a length is present, the text is built as "length,title" to match the
                    // EXTINF "duration,title" form. Entries with no File line are dropped, and a
                    // Length without a Title is not used.
                    if ((entry.path != null) && (entry.title != null) && (entry.length != null)) {
                        entries.add(new MediaItem(uri, entry.length + "," + entry.title));
                    } else if ((entry.path != null) && (entry.title != null)) {
                        entries.add(new MediaItem(uri, entry.title));
                    } else if (entry.path != null) {
                        entries.add(new MediaItem(uri));
                    }
                }

                return entries;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses the same way as parsePlsStream but reads from a path, with one difference.
     * Scheme-less paths are resolved against the file's parent directory and passed on as strings.
     * Resolving is skipped when the file has no parent. It returns null for a missing file, a
     * non-PLS first line or any exception.
     */
    public static List<MediaItem> readPlsFile(String fileSpecifier, boolean isUTF8) {
        File file = new File(fileSpecifier);

        if (!file.exists()) {
            return null;
        }

        Charset charset = isUTF8 ? StandardCharsets.UTF_8 : Charset.defaultCharset();

        try {
            try (BufferedReader reader = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                    Files.newBufferedReader(file.toPath(), charset) :
                    new BufferedReader(new InputStreamReader(new FileInputStream(fileSpecifier), charset))
            )) {
                String line = reader.readLine();

                TreeMap<Integer, TrackEntry> trackEntryMap = new TreeMap<>();
                TrackEntry trackEntry = null;

                int lineNo = 0;

                while (line != null) {
                    line = line.trim();

                    if (line.isEmpty()) {
                        line = reader.readLine();
                        continue;
                    }

                    if (++lineNo == 1) {
                        if (!line.startsWith("[playlist]")) {
                            //not pls format
                            trackEntryMap = null;
                            break;
                        }
                    }

                    if (line.startsWith("File")) {
                        String[] parts = line.substring("File".length()).split("=", 2);
                        if (parts.length != 2) {
                            line = reader.readLine();
                            continue;
                        }

                        int index = Integer.parseInt(parts[0]);

                        if ((trackEntry == null) || (trackEntry.index != index)) {
                            trackEntry = trackEntryMap.get(index);
                        }

                        if (trackEntry == null) {
                            trackEntry = new TrackEntry(index);
                            trackEntryMap.put(index, trackEntry);
                        }

                        trackEntry.path = parts[1].trim();
                    } else if (line.startsWith("Title")) {
                        String[] parts = line.substring("Title".length()).split("=", 2);
                        if (parts.length != 2) {
                            line = reader.readLine();
                            continue;
                        }

                        int index = Integer.parseInt(parts[0]);

                        if ((trackEntry == null) || (trackEntry.index != index)) {
                            trackEntry = trackEntryMap.get(index);
                        }

                        if (trackEntry == null) {
                            trackEntry = new TrackEntry(index);
                            trackEntryMap.put(index, trackEntry);
                        }

                        trackEntry.title = parts[1].trim();
                    } else if (line.startsWith("Length")) {
                        String[] parts = line.substring("Length".length()).split("=", 2);
                        if (parts.length != 2) {
                            line = reader.readLine();
                            continue;
                        }

                        int index = Integer.parseInt(parts[0]);

                        if ((trackEntry == null) || (trackEntry.index != index)) {
                            trackEntry = trackEntryMap.get(index);
                        }

                        if (trackEntry == null) {
                            trackEntry = new TrackEntry(index);
                            trackEntryMap.put(index, trackEntry);
                        }

                        trackEntry.length = parts[1].trim();
                    }

                    line = reader.readLine();
                }

                if (trackEntryMap == null) {
                    return null;
                }

                List<MediaItem> entries = new ArrayList<>();

                for (TrackEntry entry : trackEntryMap.values()) {
                    // Overwrites entry.path with the resolved form, so the string-based MediaItem
                    // constructors below get the absolute location.
                    if (entry.path != null && file.getParent() != null && Uri.parse(entry.path).getScheme() == null)
                        entry.path = resolvePlaylistUri(file.getParent(), entry.path).toString();
                    if ((entry.path != null) && (entry.title != null) && (entry.length != null)) {
                        entries.add(new MediaItem(entry.path, entry.length + "," + entry.title));
                    } else if ((entry.path != null) && (entry.title != null)) {
                        entries.add(new MediaItem(entry.path, entry.title));
                    } else if (entry.path != null) {
                        entries.add(new MediaItem(entry.path));
                    }
                }

                return entries;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Does the same as readPlsFile but creates app.audio.MediaItem objects.
     */
    public static List<app.audio.MediaItem> readPlsFileItems(String fileSpecifier, boolean isUTF8) {
        File file = new File(fileSpecifier);

        if (!file.exists()) {
            return null;
        }

        Charset charset = isUTF8 ? StandardCharsets.UTF_8 : Charset.defaultCharset();

        try {
            try (BufferedReader reader = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                    Files.newBufferedReader(file.toPath(), charset) :
                    new BufferedReader(new InputStreamReader(new FileInputStream(fileSpecifier), charset))
            )) {
                String line = reader.readLine();

                TreeMap<Integer, TrackEntry> trackEntryMap = new TreeMap<>();
                TrackEntry trackEntry = null;

                int lineNo = 0;

                while (line != null) {
                    line = line.trim();

                    if (line.isEmpty()) {
                        line = reader.readLine();
                        continue;
                    }

                    if (++lineNo == 1) {
                        if (!line.startsWith("[playlist]")) {
                            //not pls format
                            trackEntryMap = null;
                            break;
                        }
                    }

                    if (line.startsWith("File")) {
                        String[] parts = line.substring("File".length()).split("=", 2);
                        if (parts.length != 2) {
                            line = reader.readLine();
                            continue;
                        }

                        int index = Integer.parseInt(parts[0]);

                        if ((trackEntry == null) || (trackEntry.index != index)) {
                            trackEntry = trackEntryMap.get(index);
                        }

                        if (trackEntry == null) {
                            trackEntry = new TrackEntry(index);
                            trackEntryMap.put(index, trackEntry);
                        }

                        trackEntry.path = parts[1].trim();
                    } else if (line.startsWith("Title")) {
                        String[] parts = line.substring("Title".length()).split("=", 2);
                        if (parts.length != 2) {
                            line = reader.readLine();
                            continue;
                        }

                        int index = Integer.parseInt(parts[0]);

                        if ((trackEntry == null) || (trackEntry.index != index)) {
                            trackEntry = trackEntryMap.get(index);
                        }

                        if (trackEntry == null) {
                            trackEntry = new TrackEntry(index);
                            trackEntryMap.put(index, trackEntry);
                        }

                        trackEntry.title = parts[1].trim();
                    } else if (line.startsWith("Length")) {
                        String[] parts = line.substring("Length".length()).split("=", 2);
                        if (parts.length != 2) {
                            line = reader.readLine();
                            continue;
                        }

                        int index = Integer.parseInt(parts[0]);

                        if ((trackEntry == null) || (trackEntry.index != index)) {
                            trackEntry = trackEntryMap.get(index);
                        }

                        if (trackEntry == null) {
                            trackEntry = new TrackEntry(index);
                            trackEntryMap.put(index, trackEntry);
                        }

                        trackEntry.length = parts[1].trim();
                    }

                    line = reader.readLine();
                }

                if (trackEntryMap == null) {
                    return null;
                }

                List<app.audio.MediaItem> entries = new ArrayList<>();

                for (TrackEntry entry : trackEntryMap.values()) {
                    // Resolves the path the same way as readPlsFile, against the playlist's own
                    // folder, before the item is built.
                    if (entry.path != null && file.getParent() != null && Uri.parse(entry.path).getScheme() == null)
                        entry.path = resolvePlaylistUri(file.getParent(), entry.path).toString();
                    if ((entry.path != null) && (entry.title != null) && (entry.length != null)) {
                        entries.add(new app.audio.MediaItem(entry.path, entry.length + "," + entry.title));
                    } else if ((entry.path != null) && (entry.title != null)) {
                        entries.add(new app.audio.MediaItem(entry.path, entry.title));
                    } else if (entry.path != null) {
                        entries.add(new app.audio.MediaItem(entry.path));
                    }
                }

                return entries;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static HashSet createExtensionSet()
    {
        HashSet set = new HashSet<>();
        set.add(".pls");
        set.add(".m3u");
        set.add(".m3u8");

        return set;
    }

    /**
     * Checks the extension without regard to case, because getFileExtension lowercases it. The
     * disk is touched only when the extension is one of the three supported types.
     */
    public static boolean isExistingPlaylistFile(String fileSpecifier) {
        String ext = getFileExtension(fileSpecifier);
        if (ext == null)
        {
            return false;
        }

        if (!PLAYLIST_EXTENSIONS.contains(ext))
        {
            return false;
        }

        return (new File(fileSpecifier)).exists();
    }

    /**
     * Expects a bare extension, already lowercased and with its dot, such as ".pls". Passing a
     * full name or ".M3U" returns false.
     */
    public static boolean isPlaylistExtension(String name) {
        return PLAYLIST_EXTENSIONS.contains(name);
    }

    /**
     * Accepts a full name or path and extracts its extension first. Null or extension-less input
     * returns false.
     */
    public static boolean hasPlaylistExtension(String name) {
        String ext = getFileExtension(name);
        if (ext == null)
        {
            return false;
        }

        return PLAYLIST_EXTENSIONS.contains(ext);
    }

    /**
     * The ".m3u" suffix test is case-sensitive and does not match ".m3u8". On API 30 and above,
     * fileSpecifier must not be null.
     */
    public static boolean isMissingPlaylistFile(String fileSpecifier) {
        //On API 30+ .m3u files inside PLAYLIST_DIRECTORY are always treated as missing
        if ((Build.VERSION.SDK_INT >= 30) &&
                fileSpecifier.startsWith(PLAYLIST_DIRECTORY) && fileSpecifier.endsWith(".m3u"))
        {
            return true;
        }

        return !isExistingPlaylistFile(fileSpecifier);
    }

    /**
     * Uses the same API 30 rule as isMissingPlaylistFile. Otherwise it only looks at the extension
     * and never touches the disk.
     */
    public static boolean isNotPlaylistName(String playlistName) {
        if ((Build.VERSION.SDK_INT >= 30) &&
                playlistName.startsWith(PLAYLIST_DIRECTORY) && playlistName.endsWith(".m3u"))
        {
            return true;
        }

        return !hasPlaylistExtension(playlistName);
    }

    /**
     * Clears entries first, so on a false return entries is left empty. meta is filled only for
     * M3U input. The caller owns the stream, and the parsers close it.
     */
    public static boolean loadPlaylistStream(Uri uri, InputStream stream, List<Uri> entries,
                                              List<Map<String, String>> meta) {
        List<MediaItem> items = null;
        String fileName = uri.getLastPathSegment();
        String basePath = uri.toString();
        if (fileName != null)
        {
            String encodedPath = uri.getEncodedPath();
            basePath = basePath.substring(0, basePath.lastIndexOf(encodedPath.substring(encodedPath.lastIndexOf("/"))));
        }

        // When there is no last path segment, ext is null, no parser runs and the method returns
        // false.
        String ext = PlaylistParser.getFileExtension(fileName);

        entries.clear();
        if (".m3u".equals(ext)) { //same format, m3u8 is read as UTF-8
            items = PlaylistParser.parseM3uStream(stream, basePath, false, meta);
        } else if (".m3u8".equals(ext)) {
            items = PlaylistParser.parseM3uStream(stream, basePath, true, meta);
        } else if (".pls".equals(ext)) {
            // parsePlsStream fills no metadata, so meta is cleared here to keep tags from an
            // earlier call from being reused.
            if (meta != null) meta.clear();
            items = PlaylistParser.parsePlsStream(stream, basePath, false);
        }

        // A null result (parse failure) and an empty list are both reported as false.
        if ((items == null) || items.isEmpty())
        {
            return false;
        }

        for(MediaItem item: items)
        {
            Uri cur = item.getUri();
            entries.add(MediaHelper.upgradeToHttps(cur));
        }

        return true;
    }

    /**
     * Does a single GET for the URL and, on HTTP 200, hands the body to loadPlaylistStream. It
     * returns true only when that parse yields at least one entry. On a failure, holder gets a
     * message, and the connection is disconnected on every path.
     */
    public static boolean fetchRemotePlaylist(URL url, List<Uri> entries, List<Map<String, String>> meta, ErrorHolder holder)
    {
        HttpURLConnection connection = null;
        boolean result = false;

        try
        {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "Spectrolizer/1.0");
            // Redirects are not followed, so a 3xx answer takes the non-200 branch and its code is
            // reported, for example "HTTP ResponseCode: 302".
            connection.setInstanceFollowRedirects(false);
            // Only the connect phase has a 5-second limit. No read timeout is set here.
            connection.setConnectTimeout(5 * 1000);
            connection.setUseCaches(false);
            connection.connect();

            int responseCode = connection.getResponseCode();
            // The body is parsed while the connection is still open. The finally block disconnects
            // only after loadPlaylistStream has consumed the stream.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                result = loadPlaylistStream(Uri.parse(url.toString()), connection.getInputStream(),
                        entries, meta);
            } else {
                // The status code is reported through the holder, and the method returns false
                // without reading the body.
                holder.message = "HTTP ResponseCode: " + responseCode;
                connection.disconnect();
                return false;
            }
        } catch (InterruptedIOException e) {
            e.printStackTrace();
            if (holder != null)
            {
                holder.message = e.getLocalizedMessage();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (holder != null)
            {
                holder.message = e.getLocalizedMessage();
            }
        } finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * Dispatches on the extension to the file reader for that format. Any other extension returns
     * null without touching the disk.
     */
    public static List<MediaItem> readPlaylistEntries(String fileSpecifier)
    {
        String ext = getFileExtension(fileSpecifier);

        if (".m3u".equals(ext)) { //same format, m3u8 is read as UTF-8
            return readM3uFile(fileSpecifier, false);
        } else if (".m3u8".equals(ext)) {
            return readM3uFile(fileSpecifier, true);
        } else if (".pls".equals(ext)) {
            return readPlsFile(fileSpecifier, false);
        }

        return null;
    }

    /**
     * Uses the same dispatch as readPlaylistEntries but returns app.audio.MediaItem lists, again
     * with null for an unsupported extension.
     */
    public static List<app.audio.MediaItem> readPlaylistItems(String fileSpecifier)
    {
        String ext = getFileExtension(fileSpecifier);

        if (".m3u".equals(ext)) { //same format, m3u8 is read as UTF-8
            return readM3uFileItems(fileSpecifier, false);
        } else if (".m3u8".equals(ext)) {
            return readM3uFileItems(fileSpecifier, true);
        } else if (".pls".equals(ext)) {
            return readPlsFileItems(fileSpecifier, false);
        }

        return null;
    }
}
