/*
 * Builds the track information dialog for one MediaSource. createContent loads the source's
 * MediaInfo and its metadata bundle, and for source types 1 and 2 it also reads the file size. It
 * then picks a set of rows based on the source type and title. Each row is an anonymous
 * PreferenceItem: createPreference makes a labelled item bound to the row, and getValue reads the
 * shared metadata, source, fileSize or loadedTrack fields. Two listeners are registered in
 * createContent and removed in release, and both ask the host to refresh. createContent must run
 * before any row's getValue, because metadata stays null until then.
 */
package imagecache;

import app.imagecache.ImageCache;
import app.imagecache.MediaInfoManager;
import app.imagecache.MediaSource;
import app.imagecache.MetadataBundle;
import app.res.StringIds;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.MainScreenController;
import com.seltenex.spectrolizer.MediaHelper;

import app.colorpicker.ClickAction;
import app.colorpicker.DialogContent;
import app.colorpicker.ImageItem;
import app.colorpicker.Preference;
import app.colorpicker.PreferenceHost;
import app.colorpicker.PreferenceItem;
import app.colorpicker.PreferenceProvider;
import app.colorpicker.ValueActionItem;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * One instance serves one source. The loaded info is kept across createContent calls, so reopening
 * the dialog from the same instance shows the metadata and file size from the first load.
 */
public class GistPreferenceAdapter implements PreferenceProvider {
    /**
     * Fixed at construction. The rows that show the URI, position, type or title, and the size
     * lookups, all read through it.
     */
    private final MediaSource source;
    /**
     * Stored by createContent and used by both listeners to refresh. It is null until the first
     * createContent call, and playbackListener checks for that.
     */
    private PreferenceHost host;
    /**
     * Null until the first createContent call fills it, and a non-null value makes later calls
     * skip loading. playbackListener compares incoming info to it by reference.
     */
    private MediaInfoManager.MediaInfo loadedTrack;
    /**
     * Extras of loadedTrack. Most rows' getValue methods read it through getString, getLong or
     * getBitmap.
     */
    private MetadataBundle metadata;
    /**
     * Holds the key that cacheListener compares each loaded image URL against.
     */
    private String imageUrl;
    /**
     * Byte count from the lookups in createContent. It stays null when the source type is neither
     * 1 nor 2, or when the lookup finds nothing or throws, and sizeRow then returns null.
     */
    private Long fileSize;

    public GistPreferenceAdapter(MediaSource source) {
        this.source = source;
    }

    private final MediaInfoManager.MetadataListener playbackListener = new MediaInfoManager.MetadataListener() {
        @Override
        public void onInfoReady(MediaInfoManager.MediaInfo info) {
            // The check is by identity, so only an info object that is the same instance as
            // loadedTrack causes a refresh. The host check covers callbacks that arrive before
            // createContent has stored a host.
            if (info == loadedTrack && host != null) {
                host.refresh(null);
            }
        }
    };

    /**
     * Registered in createContent only for station titles, because that is the only branch that
     * adds imageRow.
     */
    private final ImageCache.ImageListener cacheListener = new ImageCache.ImageListener() {
        @Override
        public void onImageLoaded(String url, Bitmap bitmap) {
            // imageUrl is set only when imageRow.getValue runs. Until then it is null, and no
            // loaded image triggers a rebind. url is the receiver of equals, so it must not be
            // null.
            if (url.equals(imageUrl)) {
                host.refresh(null);
            }
        }
    };

    private final PreferenceItem titleRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.title));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            // The cast happens before delegating, so a value that is not a String throws
            // ClassCastException here. The other rows cast to their own value types in the same
            // way.
            applyValue((String) value);
        }

        // Reads straight from metadata with no filtering, unlike the numeric rows, which drop
        // non-positive values.
        @Override
        public String getValue() {
            return metadata.getString(android.media.MediaMetadata.METADATA_KEY_TITLE);
        }

        public void applyValue(String value) {}
    };

    private final PreferenceItem artistRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.artist));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((String) value);
        }

        @Override
        public String getValue() {
            return metadata.getString(android.media.MediaMetadata.METADATA_KEY_ARTIST);
        }

        public void applyValue(String value) {}
    };

    private final PreferenceItem albumRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.album));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((String) value);
        }

        @Override
        public String getValue() {
            return metadata.getString(android.media.MediaMetadata.METADATA_KEY_ALBUM);
        }

        public void applyValue(String value) {}
    };

    private final PreferenceItem albumArtRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            // Label comes from the string resource. The item gets this row as its source through
            // setSource, whereas text rows use setValueSource.
            ImageItem item = new ImageItem(resources.getString(StringIds.albumArt));
            item.setTint(-16777216);
            item.setSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            // Expects a Bitmap, matching the type getValue returns.
            applyValue((Bitmap) value);
        }

        @Override
        public Bitmap getValue() {
            // Album art is taken from the metadata bundle itself, not from ImageCache as the
            // station image is.
            return metadata.getBitmap(android.media.MediaMetadata.METADATA_KEY_ALBUM_ART);
        }

        public void applyValue(Bitmap value) {}
    };

    private final PreferenceItem discNumberRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.discNumber));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Long) value);
        }

        @Override
        public Long getValue() {
            Long value = metadata.getLong(android.media.MediaMetadata.METADATA_KEY_DISC_NUMBER);
            // A disc number of zero or below counts as absent: a stored 0 gives null and a stored
            // 2 gives 2. A missing entry also gives null.
            return (value == null || value <= 0) ? null : value;
        }

        public void applyValue(Long value) {}
    };

    private final PreferenceItem trackNumberRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.trackNumber));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Long) value);
        }

        @Override
        public Long getValue() {
            Long value = metadata.getLong(android.media.MediaMetadata.METADATA_KEY_TRACK_NUMBER);
            // Same filter as the disc row: track 0 yields null and track 7 yields 7.
            return (value == null || value <= 0) ? null : value;
        }

        public void applyValue(Long value) {}
    };

    private final PreferenceItem albumArtistRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.albumArtist));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((String) value);
        }

        @Override
        public String getValue() {
            // Album artist is read separately from artist, under its own MediaMetadata key, with
            // no fallback between the two.
            return metadata.getString(android.media.MediaMetadata.METADATA_KEY_ALBUM_ARTIST);
        }

        public void applyValue(String value) {}
    };

    private final PreferenceItem composerRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.composer));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((String) value);
        }

        @Override
        public String getValue() {
            return metadata.getString(android.media.MediaMetadata.METADATA_KEY_COMPOSER);
        }

        public void applyValue(String value) {}
    };

    private final PreferenceItem writerRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.writer));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((String) value);
        }

        @Override
        public String getValue() {
            return metadata.getString(android.media.MediaMetadata.METADATA_KEY_WRITER);
        }

        public void applyValue(String value) {}
    };

    private final PreferenceItem genreRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.genre));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((String) value);
        }

        @Override
        public String getValue() {
            return metadata.getString(android.media.MediaMetadata.METADATA_KEY_GENRE);
        }

        public void applyValue(String value) {}
    };

    private final PreferenceItem yearRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.year));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Long) value);
        }

        @Override
        public Long getValue() {
            Long value = metadata.getLong(android.media.MediaMetadata.METADATA_KEY_YEAR);
            // A year of 0 yields null rather than 0, so an unset year and a missing entry look the
            // same to the item.
            return (value == null || value <= 0) ? null : value;
        }

        public void applyValue(Long value) {}
    };

    private final PreferenceItem durationRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.duration));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((String) value);
        }

        @Override
        public String getValue() {
            Long value = metadata.getLong(android.media.MediaMetadata.METADATA_KEY_DURATION);
            // Duration is in milliseconds, as MediaMetadata defines it. Positive values are
            // formatted by MediaHelper, and 0, negative or missing values give null.
            return (value == null || value <= 0) ? null : MediaHelper.formatDurationMs(value);
        }

        public void applyValue(String value) {}
    };

    private final PreferenceItem bitrateRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.bitrate));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((String) value);
        }

        @Override
        public String getValue() {
            Long value = metadata.getLong("aicore.media.metadata.BITRATE");
            // The stored value is divided by 1000 with integer division before the Kbps label is
            // added. For example, 320000 gives "320 Kbps", 128500 gives "128 Kbps", and any value
            // from 1 to 999 gives "0 Kbps".
            return (value == null || value <= 0) ? null : String.format("%1$d Kbps", value / 1000);
        }

        public void applyValue(String value) {}
    };

    private final PreferenceItem mimeTypeRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.mimeType));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((String) value);
        }

        @Override
        public String getValue() {
            // Read under the app's own key rather than a MediaMetadata constant, with no
            // filtering.
            return metadata.getString("aicore.media.metadata.MIMETYPE");
        }

        public void applyValue(String value) {}
    };

    private final PreferenceItem lengthRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.length));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Long) value);
        }

        @Override
        public Long getValue() {
            // The value is source.getPosition(), not a metadata entry, so it is read from the
            // source on each call instead of from the bundle loaded in createContent.
            return source.getPosition();
        }

        public void applyValue(Long value) {}
    };

    private final PreferenceItem pathRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.path));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((String) value);
        }

        @Override
        public String getValue() {
            // For source type 1, when a current screen exists and is not set to show raw paths,
            // MediaHelper builds a display form of the URI path using the screen's control panel.
            // Every other case falls through to URL-decoding the full URI string.
            if (source.getSourceType() == 1) {
                MainScreenController controller = AppManager.getCurrentScreen();
                if (controller != null && !controller.preferences.showsRawPaths()) {
                    return MediaHelper.resolveDisplayPath(source.getUri().getPath(), controller.getControlPanel());
                }
            }
            // The Charset overload of URLDecoder.decode declares no checked exception and is
            // available on Android only from API 33, so older releases use the charset-name form.
            // For example, "%20" in the URI string becomes a space, and a plus sign also becomes a
            // space.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return URLDecoder.decode(source.getUri().toString(), StandardCharsets.UTF_8);
            } else {
                try {
                    return URLDecoder.decode(source.getUri().toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return source.getUri().toString();
                }
            }
        }

        public void applyValue(String value) {}
    };

    private final PreferenceItem fileNameRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.fileName));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((String) value);
        }

        @Override
        public String getValue() {
            // Android's Uri returns the last path segment already decoded, and null when the path
            // is empty. No file lookup is involved, so this also works for sources with no file
            // size.
            return source.getUri().getLastPathSegment();
        }

        public void applyValue(String value) {}
    };

    private final PreferenceItem sizeRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.size));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((String) value);
        }

        @Override
        public String getValue() {
            // A size of 0 bytes is treated like an unknown size and yields null. Positive sizes
            // are formatted by MediaHelper.
            return (fileSize == null || fileSize <= 0) ? null : MediaHelper.formatFileSize(fileSize);
        }

        public void applyValue(String value) {}
    };

    private final PreferenceItem nameRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.title));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((String) value);
        }

        @Override
        public String getValue() {
            // The row is labelled with the title string but shows loadedTrack's heading. When
            // loadedTrack is an ItemInfo, that is its text field, which the ItemInfo constructors
            // never leave null.
            return loadedTrack.getHeading().toString();
        }

        public void applyValue(String value) {}
    };

    /**
     * The station rows, from here through imageRow, are added only for type -1 sources whose title
     * passes the station test in createContent.
     */
    private final PreferenceItem stationNameRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.name));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((String) value);
        }

        @Override
        public String getValue() {
            // Station rows read keys under the aicore.station.metadata prefix and return them
            // unchanged when they are strings.
            return metadata.getString("aicore.station.metadata.NAME");
        }

        public void applyValue(String value) {}
    };

    private final PreferenceItem countryRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.country));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((String) value);
        }

        @Override
        public String getValue() {
            return metadata.getString("aicore.station.metadata.COUNTRY");
        }

        public void applyValue(String value) {}
    };

    private final PreferenceItem languagesRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.languages));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((String) value);
        }

        @Override
        public String getValue() {
            return metadata.getString("aicore.station.metadata.LANGUAGES");
        }

        public void applyValue(String value) {}
    };

    private final PreferenceItem tagsRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.tags));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((String) value);
        }

        @Override
        public String getValue() {
            return metadata.getString("aicore.station.metadata.TAGS");
        }

        public void applyValue(String value) {}
    };

    private final PreferenceItem codecRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.codec));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((String) value);
        }

        @Override
        public String getValue() {
            return metadata.getString("aicore.station.metadata.CODEC");
        }

        public void applyValue(String value) {}
    };

    private final PreferenceItem stationBitrateRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.bitrate));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((String) value);
        }

        @Override
        public String getValue() {
            Long value = metadata.getLong("aicore.station.metadata.BITRATE");
            // Unlike bitrateRow, the station value is shown as stored without dividing, so 128
            // gives "128 Kbps". Zero or a missing entry gives null.
            return (value == null || value <= 0) ? null : String.format("%1$d Kbps", value);
        }

        public void applyValue(String value) {}
    };

    private final PreferenceItem clicksRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.clicks));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Long) value);
        }

        @Override
        public Long getValue() {
            Long value = metadata.getLong("aicore.station.metadata.CLICKS");
            // A count of 0 or below gives null, so a station with no recorded clicks returns null
            // rather than 0.
            return (value == null || value <= 0) ? null : value;
        }

        public void applyValue(Long value) {}
    };

    private final PreferenceItem votesRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.votes));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Long) value);
        }

        @Override
        public Long getValue() {
            Long value = metadata.getLong("aicore.station.metadata.VOTES");
            // Votes use the same positive-only filter as clicks.
            return (value == null || value <= 0) ? null : value;
        }

        public void applyValue(Long value) {}
    };

    private final PreferenceItem homepageRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.homepage));
            item.setValueSource(this);
            // Tapping the row opens the station's homepage, if one is known
            item.setClickListener(new ClickAction() {
                @Override
                public void onClick(Preference preference) {
                    // The check reads the URL from metadata, and getValue reads the same key again
                    // for openUrl. A missing or empty URL makes the tap do nothing.
                    if (!TextUtils.isEmpty(metadata.getString("aicore.station.metadata.HOMEPAGE_URL"))) {
                        // Any exception thrown while opening the URL is printed and not rethrown,
                        // so a failed open leaves the dialog as it was.
                        try {
                            MediaHelper.openUrl(AppManager.getCurrentActivity(), getValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((String) value);
        }

        @Override
        public String getValue() {
            return metadata.getString("aicore.station.metadata.HOMEPAGE_URL");
        }

        public void applyValue(String value) {}
    };

    private final PreferenceItem imageUrlRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ValueActionItem item = new ValueActionItem(resources.getString(StringIds.imageUrl));
            item.setValueSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((String) value);
        }

        @Override
        public String getValue() {
            // Shows the same string that imageRow uses as its cache key and that cacheListener
            // compares against.
            return metadata.getString("aicore.station.metadata.IMAGE_URL");
        }

        public void applyValue(String value) {}
    };

    private final PreferenceItem imageRow = new PreferenceItem() {
        @Override
        public Preference createPreference(Resources resources) {
            ImageItem item = new ImageItem(resources.getString(StringIds.image));
            item.setTint(-16777216);
            item.setSource(this);
            return item;
        }

        @Override
        public void setValue(Object value) {
            applyValue((Bitmap) value);
        }

        @Override
        public Bitmap getValue() {
            // Storing the URL here is what lets cacheListener react to this image. A missing or
            // empty URL returns null without asking the cache.
            imageUrl = metadata.getString("aicore.station.metadata.IMAGE_URL");
            return TextUtils.isEmpty(imageUrl) ? null : ImageCache.getInstance().getCachedBitmap(imageUrl);
        }

        public void applyValue(Bitmap value) {}
    };

    @Override
    public DialogContent createContent(PreferenceHost host) {
        // The host is stored before anything else so that listener callbacks arriving afterwards
        // can refresh it.
        this.host = host;

        Resources r = host.getContext().getResources();

        // Loading happens only on the first call. Later calls reuse loadedTrack, metadata and
        // fileSize as they were first loaded.
        if (loadedTrack == null) {
            loadedTrack = MediaInfoManager.getInstance().loadInfo(source, true);
            metadata = loadedTrack.getExtras();
            // Reset before the lookups so that a skipped or failed lookup leaves the size unknown.
            fileSize = null;

            // Only source types 1 and 2 get a size. Any other type leaves fileSize null, and
            // sizeRow returns null for it.
            switch (source.getSourceType()) {
                case 1: {
                    try {
                        // The URI's path is the file path. If no file exists there, or any
                        // exception is thrown, fileSize stays null.
                        File file = new File(source.getUri().getPath());
                        if (file.exists()) {
                            fileSize = file.length();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // Type 2 URIs are resolved through androidx DocumentFile with the application
                // context, rather than as a plain File path.
                case 2:
                    try {
                        // fileSize is set only when fromSingleUri returns a document that exists.
                        // A null result or any exception leaves it null.
                        DocumentFile file = DocumentFile.fromSingleUri(App.getAppContext(), source.getUri());
                        if (file != null && file.exists()) {
                            fileSize = file.length();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        // Registered on every createContent call and removed in release.
        MediaInfoManager.getInstance().addListener(playbackListener);

        ArrayList<Preference> items = new ArrayList<>();

        // Type -1 sources are split by title. A title that starts with "{" or contains "RB_UUID"
        // gets the station rows. Any other title, including a null one, gets only the name row.
        // All other source types get the track rows.
        if (source.getSourceType() == -1) {
            String title = source.getTitle();
            if (title != null && (title.startsWith("{") || title.contains("RB_UUID"))) {
                // The cache listener is added only in this branch, the one that adds imageRow and
                // so sets imageUrl.
                ImageCache.getInstance().addListener(cacheListener);

                // Rows appear in the dialog in the order they are added here.
                items.add(stationNameRow.createPreference(r));
                items.add(homepageRow.createPreference(r));
                items.add(imageRow.createPreference(r));
                items.add(imageUrlRow.createPreference(r));
                items.add(countryRow.createPreference(r));
                items.add(languagesRow.createPreference(r));
                items.add(tagsRow.createPreference(r));
                items.add(codecRow.createPreference(r));
                items.add(stationBitrateRow.createPreference(r));
                items.add(clicksRow.createPreference(r));
                items.add(votesRow.createPreference(r));
            } else {
                items.add(nameRow.createPreference(r));
            }
        } else {
            items.add(titleRow.createPreference(r));
            items.add(artistRow.createPreference(r));
            items.add(albumRow.createPreference(r));
            items.add(albumArtRow.createPreference(r));
            items.add(albumArtistRow.createPreference(r));
            items.add(discNumberRow.createPreference(r));
            items.add(trackNumberRow.createPreference(r));
            items.add(genreRow.createPreference(r));
            items.add(yearRow.createPreference(r));
            items.add(composerRow.createPreference(r));
            items.add(writerRow.createPreference(r));
            items.add(durationRow.createPreference(r));
            items.add(bitrateRow.createPreference(r));
            items.add(mimeTypeRow.createPreference(r));
            items.add(lengthRow.createPreference(r));
            items.add(sizeRow.createPreference(r));
        }

        // The path and file name rows are appended after every branch, so all three layouts end
        // with them.
        items.add(pathRow.createPreference(r));
        items.add(fileNameRow.createPreference(r));

        // The dialog title comes from the trackInfo string for every layout, station or track.
        return new DialogContent(r.getString(StringIds.trackInfo), items);
    }

    @Override
    public void release(PreferenceHost host) {
        // Both listeners are removed on every release, cacheListener included even when the track
        // rows were shown. host and the loaded info are not cleared, so a later createContent
        // reuses the info and registers the listeners again.
        MediaInfoManager.getInstance().removeListener(playbackListener);
        ImageCache.getInstance().removeListener(cacheListener);
    }
}
