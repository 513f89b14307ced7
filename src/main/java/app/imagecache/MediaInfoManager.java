/*
 * Resolves the display texts and optional extended metadata of a media source (a local file, a
 * content URI or an encoded radio station) into a MediaInfo. resolve picks a path from the source
 * type and the mode: station strings are parsed at once and then looked up by UUID on a radio
 * worker thread, while files are read on the calling thread (from the media store or the
 * retriever) or queued to a file worker thread. Each worker fills a pooled LoadRequest's own
 * bundle and posts it back through a Handler. There processFileRequest or processRadioRequest
 * merges the result into the MediaInfo, notifies listeners and recycles the request. The shared
 * placeholder instance marks texts still waiting for a worker, and identity checks against it
 * decide what a late result may overwrite.
 */
package app.imagecache;

import app.res.BufferContracts;
import app.res.ChunkPool;
import app.res.DrawableIds;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.JsonReader;

import androidx.core.content.FileProvider;

import app.browse.RadioBrowserProvider;
import app.browse.Station;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.MediaHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import androidx.media3.common.MediaMetadata;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that loads media and station metadata, partly in background threads.
 * This includes artist, album, title, duration and embedded album art.
 */
public class MediaInfoManager {
    /**
     * Listener interface for receiving metadata updates.
     */
    public interface MetadataListener {
        /**
         * Called from notifyListeners on the handler thread with the same MediaInfo instance that
         * was passed to resolve or load, after a worker result was merged into it.
         */
        void onInfoReady(MediaInfo mdi);
    }

    /**
     * One fetch request: target (URI or UUID), context, and result data.
     */
    protected static class LoadRequest implements BufferContracts.StateProvider {
        /**
         * Set only by a worker when loading succeeded, or when a media store query already filled
         * the texts; the handler side reads it to choose between merging the result and showing
         * the error text.
         */
        public boolean done;
        /**
         * Worker-side result bundle kept apart from the MediaInfo's own extras; it is merged with
         * putAll on the handler thread and emptied by clear() so a recycled request starts empty.
         */
        private final MetadataBundle extras;
        /**
         * A Uri for file requests (queueUri, loadFromMediaStore) and a String UUID for station
         * requests; the two loaders cast it accordingly.
         */
        private Object target;
        private MediaSource source;
        MediaInfo info;
        /**
         * Created once per request and kept across clear(), so a pooled request keeps the same
         * state object for its whole life.
         */
        private final BufferContracts.ChunkState tracker;

        LoadRequest() {
            extras = new MetadataBundle();
            tracker = new BufferContracts.ChunkState();
        }

        @Override
        public BufferContracts.ChunkState getState() {
            return tracker;
        }

        public void markDone() {
            done = true;
        }

        public boolean isDone() {
            return done;
        }

        public Object getTarget() {
            return target;
        }

        /**
         * A request that still holds a target is cleared first, so extras and the done flag from
         * an earlier use never leak into the new one.
         */
        public void setRequest(Object t, MediaSource source,  MediaInfo mdi) {
            if (target != null)
                clear();
            target = t;
            this.source = source;
            info = mdi;
        }

        public MetadataBundle getExtras() {
            return extras;
        }

        /**
         * Drops the references to target, source and MediaInfo before the request goes back to its
         * pool, and resets done to false; the tracker is left in place.
         */
        public void clear() {
            extras.clear();
            target = null;
            source = null;
            info = null;
            done = false;
        }

        public MediaInfo getInfo() {
            return info;
        }

        public MediaSource getSource() {
            return source;
        }
    }

    /**
     * Async loader that fetches file metadata using MediaMetadataRetriever.
     * Handles album art embedding and resizing (max 512px).
     */
    private class FileMetadataLoader {
        /**
         * Shared between the producing thread (queueUri and friends enqueue into it) and the
         * worker, which polls it and waits on its monitor; holds at most FETCH_QUEUE_SIZE pooled
         * requests.
         */
        private final ChunkPool queue;
        /**
         * The thread identity doubles as the loop's run flag: run() keeps going only while this
         * field still points at the running thread, and ensureRunning starts a new thread only
         * while it is null.
         */
        private Thread worker;
        /**
         * Created lazily by acquireWakeLock and reused for every request instead of making a new
         * lock each time.
         */
        private PowerManager.WakeLock wakeLock;
        /**
         * Created on the thread that builds the manager, so postResult runs processFileRequest on
         * that thread's looper rather than on the worker.
         */
        private final Handler handler;

        public FileMetadataLoader() {
            worker = null;
            queue =  new ChunkPool(FETCH_QUEUE_SIZE);
            handler = new Handler();
        }

        /**
         * Returns null when wake locks are disabled, when no lock could be made or when acquire
         * fails. A positive timeout makes the lock release itself after that many milliseconds
         * even if releaseWakeLock is never reached; a timeout of zero or less returns the lock
         * without acquiring it.
         */
        protected PowerManager.WakeLock acquireWakeLock(long timeout) {
            if (App.isWakeLockDisabled())
                return null;
            if (wakeLock == null)
                wakeLock = App.newWakeLock("MetadataFromFileAsyncLoader");
            if (wakeLock != null && timeout > 0) {
                try {
                    wakeLock.acquire(timeout);
                } catch (Exception e) {
                    return null;
                }
            }
            return wakeLock;
        }

        public ChunkPool getQueue() {
            return queue;
        }

        /**
         * Worker loop that loads file metadata...
         */
        private final Runnable loader = new Runnable() {
            // Owned by the worker thread only: created at the start of run() and released when the
            // loop ends, separate from the manager's retriever used on the calling thread.
            private MediaMetadataRetriever metaData;

            // Posted for every request, done or not, because the handler side is what recycles the
            // request into the pool.
            private void postResult(final LoadRequest lri) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        processFileRequest(lri);
                    }
                });
            }

            /**
             * Loads the metadata of the URI in 'lri.target' (song's file) into the request's extras.
             * Fills still missing texts of the info from the media store first.
             */
            private void fillFileMetadata(LoadRequest lri) {
                // The cast holds because only file requests reach this queue; the position doubles
                // as a media store id when it is positive.
                Uri p = (Uri) lri.getTarget();
                long  pos = lri.getSource().getPosition();
                MediaInfo mdi = lri.getInfo();
                boolean contentReady = false;

                // The media store is tried only for an item with a positive id whose subtitle and
                // description are both still the placeholder instance. contentReady remembers a
                // hit, so a later retriever failure still lets the request count as done.
                if (pos > 0 && mdi.getSubtitle() == placeholder && mdi.getDescription() == placeholder) {
                    // No metadata yet, but maybe resolvable URI
                    String args2 = "_id = " + pos;
                    try {
                        // Query meta-data from media store
                        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                new String[] {MediaStore.Audio.Media.TITLE,
                                        MediaStore.Audio.Media.ALBUM,
                                        MediaStore.Audio.Media.ARTIST,
                                        MediaStore.Audio.Media.DURATION},
                                args2, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                String title = cursor.getString(0);
                                String album = cursor.getString(1);
                                String artist = cursor.getString(2);
                                String duration = cursor.getString(3);

                                cursor.close();
                                // Artist and album merge into one subtitle: artist "A" with album
                                // "B" gives "A, B", album only gives "B", and with no album the
                                // artist stays as it is, possibly null.
                                if (!TextUtils.isEmpty(album)) {
                                    if (!TextUtils.isEmpty(artist))
                                        artist = artist + ", " + album;
                                    else
                                        artist = album;
                                }
                                String durationText = "";
                                // A null or non-numeric duration throws inside parseLong and is
                                // swallowed, leaving the empty text; for example "215000" is
                                // passed on as 215000 ms to formatDurationMs.
                                try {
                                    long value = Long.parseLong(duration);
                                    if (value > 0)
                                        durationText = String.format("%1$s", MediaHelper.formatDurationMs(value));
                                } catch (Exception ignored) {
                                }
                                // After this the subtitle and description are no longer the
                                // placeholder, so processFileRequest keeps these texts and only
                                // merges the extras. The icon id is set to 0 here.
                                mdi.setAll(title, artist, durationText, (includeUri ? p.toString() : null), 0);
                                contentReady = true;
                            } else
                                cursor.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                try {
                    MetadataBundle target = lri.getExtras();
                    // Uri can be a file in storage or content (SAF/MediaStore) URI...
                    String scheme = p.getScheme();
                    // Any scheme other than "file" (for example content) goes through the
                    // context-based data source. A null scheme or "file" uses the plain path,
                    // which must exist and be readable, or the FileNotFoundException skips to the
                    // catch with done still false.
                    if (scheme != null && !scheme.equals("file"))
                        metaData.setDataSource(context, p);
                    else {
                        String path = p.getPath();
                        File file = new File(path);
                        if (file.exists() && file.canRead())
                            metaData.setDataSource(path);
                        else
                            throw new FileNotFoundException();
                    }
                    // These four keys are always written because processFileRequest rebuilds the
                    // texts from them when the placeholders are still in place.
                    target.putString("android.media.metadata.TITLE", metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                    target.putString("android.media.metadata.ALBUM", metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                    target.putString("android.media.metadata.ARTIST", metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                    // Stored through putLongFromString so processFileRequest can read the duration
                    // back with getLong.
                    target.putLongFromString("android.media.metadata.DURATION", metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    // The extended keys and the album art are gathered only for a MediaInfo that
                    // carries an extras bundle, that is one made with includeExtras or passed
                    // through load().
                    if (mdi.extras != null) {
                        target.putLongFromString("android.media.metadata.TRACK_NUMBER", metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));
                        target.putString("android.media.metadata.AUTHOR", metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR));
                        target.putString("android.media.metadata.COMPOSER", metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER));
                        target.putString("android.media.metadata.DATE", metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
                        target.putString("android.media.metadata.GENRE", metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                        target.putLongFromString("android.media.metadata.YEAR", metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                        target.putLongFromString("android.media.metadata.NUM_TRACKS", metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS));
                        target.putString("android.media.metadata.WRITER", metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_WRITER));
                        target.putString("android.media.metadata.ALBUM_ARTIST", metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST));
                        target.putLongFromString("android.media.metadata.DISC_NUMBER", metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER));
                        target.putString("android.media.metadata.COMPILATION", metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPILATION));
                        target.putLongFromString("aicore.media.metadata.BITRATE", metaData.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));

                        Bitmap bm = null;
                        byte[] art;

                        // Embedded art may vary in size or even be missing...
                        try {
                            // A missing picture gives null and any retriever exception is mapped
                            // to null as well, so the art branch below is simply skipped.
                            art = metaData.getEmbeddedPicture();
                        } catch (Exception e) {
                            art = null;
                        }

                        if (art != null) {
                            // The raw art bytes are stored only when embedArt is on; the decoded
                            // and scaled bitmap below is stored either way.
                            if (embedArt)
                                target.putBytes("aicore.media.metadata.ART_DATA", art);

                            // Undecodable art data makes decodeByteArray return null...
                            try {
                                // A null result from decodeByteArray makes getWidth throw, and the
                                // catch then leaves bm null instead of failing the whole request.
                                bm = BitmapFactory.decodeByteArray(art, 0, art.length);
                                int width = bm.getWidth();
                                int height = bm.getHeight();
                                int maxSide = Math.max(width, height);
                                // Only art whose longer side exceeds 512 px is scaled, keeping the
                                // aspect ratio. 1000x800 gives factor 1.25 and 512x409; 600x1200
                                // gives factor 2.0 and 256x512; a square 800x800 takes the else
                                // branch with factor 1 and becomes 512x512.
                                if (maxSide > 512) {
                                    int thumbWidth = 512;
                                    int thumbHeight = 512;
                                    if (width > height) {
                                        // Preserve aspect ratio when resizing downwards.
                                        double factor = width / (double)height;
                                        thumbHeight = (int)(512 / factor);
                                    } else {
                                        double factor = height / (double)width;
                                        thumbWidth = (int)(512 / factor);
                                    }
                                    // OPTIONS_RECYCLE_INPUT recycles the full-size bitmap once the
                                    // thumbnail is made, so only the scaled copy stays in memory.
                                    bm = ThumbnailUtils.extractThumbnail(bm, thumbWidth, thumbHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                                }
                            } catch (Exception e) {
                                bm = null;
                            }
                        }
                        // When extras exist the key is always written, as null if there was no art
                        // or it could not be decoded.
                        target.putBitmap("android.media.metadata.ALBUM_ART", bm);
                    }
                    // Reached only if every step above ran without an exception.
                    lri.markDone();
                } catch (Exception e) {
                    e.printStackTrace();
                    // With texts already filled from the media store the request still counts as
                    // done, so the handler merges whatever extras were collected instead of
                    // showing the error text.
                    if (contentReady)
                        lri.markDone();
                }
                postResult(lri);
            }

            /**
             * (Runnable)Loop that pops requests off the queue and processes them.
             */
            @Override
            public void run() {
                // Captured once so every loop turn can check that this thread is still the
                // registered worker.
                Thread thisThread = Thread.currentThread();
                LoadRequest request;

                // Create a metaData retriever in this thread...
                metaData = new MediaMetadataRetriever();
                // Within this class worker is replaced only while it is null, so once started this
                // thread keeps serving the queue.
                while (worker == thisThread) {
                    // Entries in the pool are LoadRequests; a null result means nothing is pending
                    // and leads to the wait branch.
                    request = (LoadRequest) queue.poll();
                    if (request != null) {
                        // Process the request...
                        PowerManager.WakeLock lock = acquireWakeLock(WAKE_LOCK_TIMEOUT);
                        fillFileMetadata(request);
                        MediaHelper.releaseWakeLock(lock);
                    } else {
                        try {
                            synchronized (queue) {
                                // With an empty queue the thread sleeps on the queue's monitor
                                // until something notifies on it. A request queued since the poll
                                // above is picked up next turn instead.
                                if (queue.pendingCount() == 0)
                                    queue.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                // Release the metaData retriever in this thread...
                try {
                    // Release failures are only logged, so the worker field below is still
                    // cleared.
                    metaData.release();
                } catch (Exception e){
                    e.printStackTrace();
                }
                // The field is cleared only when it still names this thread, so ensureRunning can
                // start a fresh worker later.
                if (worker == thisThread)
                    worker = null;
            }
        };

        /**
         * Starts the worker thread if not running; a negative mode is reset and the start deferred.
         */
        public void ensureRunning() {
            // A negative mode is reset to 0 and the start is retried on the handler's next turn.
            // Because mode belongs to the manager, this also makes later resolve calls queue every
            // file to the background. Requests already enqueued wait in the queue until the
            // retried call starts the thread.
            if (mode < 0) {
                mode = 0;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ensureRunning();
                    }
                });
                return;
            }
            if (worker != null)
                return;
            // The thread name matches the wake lock tag, which makes the worker easy to tell apart
            // from the station worker.
            worker = new Thread(loader, "MetadataFromFileAsyncLoader");
            worker.start();
        }
    }

    /**
     * Async loader that fetches station metadata by UUID from the station directory.
     */
    private class RadioMetadataLoader {
        /**
         * Holds station lookup requests whose target is a UUID string; sized like the file queue.
         */
        private final ChunkPool queue;
        private Thread worker;
        private PowerManager.WakeLock wakeLock;
        private final Handler handler;

        public RadioMetadataLoader() {
            worker = null;
            queue =  new ChunkPool(FETCH_QUEUE_SIZE);
            handler = new Handler();
        }

        /**
         * Same pattern as the file loader: null when disabled or when acquire fails, otherwise a
         * reused lock that releases itself after the timeout.
         */
        protected PowerManager.WakeLock acquireWakeLock(long timeout) {
            if (App.isWakeLockDisabled())
                return null;
            if (wakeLock == null)
                wakeLock = App.newWakeLock("MetadataFromRBAsyncLoader");
            if (wakeLock != null && timeout > 0) {
                try {
                    wakeLock.acquire(timeout);
                } catch (Exception e) {
                    return null;
                }
            }
            return wakeLock;
        }

        public ChunkPool getQueue() {
            return queue;
        }

        /**
         * Worker loop for station lookups; each request becomes one HTTP call to the station
         * directory.
         */
        private final Runnable loader = new Runnable() {
            // Cached per worker and rebuilt after resetConnection, so the next request reads
            // getApiBase again.
            private Uri.Builder uriBuilder;
            // One Station reused for every array element parsed on this thread, created anew each
            // time run() starts.
            private Station stationEntry;

            // The base URL is the provider's current API base plus "/stations/byuuid"; the query
            // is appended per request.
            private Uri.Builder getUriBuilder() {
                if (uriBuilder == null) {
                    String url = RadioBrowserProvider.getApiBase() + "/stations/byuuid";
                    uriBuilder = Uri.parse(url).buildUpon();
                }
                return uriBuilder;
            }

            // Returns a reader over the response body only for HTTP 200. Any other status retires
            // the current server through resetConnection. Exceptions such as timeouts or unknown
            // hosts are only logged and give null without retiring the server.
            private JsonReader fetchStations(String uuid) {
                HttpURLConnection connection = null;
                JsonReader jsonReader = null;
                try {
                    Uri.Builder builder = getUriBuilder();
                    // The builder is shared between calls, so the old query must be cleared or
                    // earlier uuids would pile up; uuid "X" gives ".../stations/byuuid?uuids=X".
                    builder.clearQuery();
                    builder.appendQueryParameter("uuids", uuid);
                    // The built URI goes through MediaHelper.upgradeToHttps before it is opened.
                    URL url = new URL(MediaHelper.upgradeToHttps(builder.build()).toString());
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("User-Agent", "Spectrolizer/1.0");
                    // Only the connect timeout (5000 ms) is set here; reading the body is not
                    // bounded by this call.
                    connection.setConnectTimeout(5000);
                    connection.connect();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                        jsonReader = new JsonReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                    else
                        resetConnection();
                } catch (InterruptedIOException e) {
                    e.printStackTrace();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Once a reader was created it owns the stream and readStations closes it, so
                    // the connection is disconnected here only when no reader exists.
                    if (jsonReader == null && connection != null)
                        connection.disconnect();
                }
                return jsonReader;
            }

            // Dropping the cached builder makes the next request rebuild the URL from whatever
            // server the provider offers after the current one is retired.
            private void resetConnection() {
                uriBuilder = null;
                RadioBrowserProvider.retireCurrentServer();
            }

            // Posted whether or not the lookup worked, since processRadioRequest is what recycles
            // the request.
            private void postResult(final LoadRequest lri) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        processRadioRequest(lri);
                    }
                });
            }

            // A null reader skips parsing and posts the request undone. The response is a JSON
            // array, and each element overwrites the same keys, so with several matches the last
            // one wins. done is set only after the whole array was read.
            private void readStations(LoadRequest lri) {
                JsonReader reader = fetchStations((String)lri.getTarget());

                if (reader != null) {
                    try {
                        MetadataBundle target = lri.getExtras();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            // parse must consume exactly one array element, or hasNext and
                            // endArray get out of step and the whole lookup fails in the catch.
                            stationEntry.parse(reader);
                            target.putString("aicore.station.metadata.NAME", stationEntry.getName());
                            target.putString("aicore.station.metadata.COUNTRY", stationEntry.getCountry());
                            target.putString("aicore.station.metadata.LANGUAGES", stationEntry.getLanguage());
                            target.putString("aicore.station.metadata.TAGS", stationEntry.getTags());
                            target.putString("aicore.station.metadata.IMAGE_URL", stationEntry.getFavicon());
                            // The extended station keys are written only when the MediaInfo
                            // carries extras; the station name is also stored as the title key.
                            if (lri.getInfo().extras != null) {
                                target.putString("aicore.station.metadata.UUID", stationEntry.getStationUuid());
                                target.putString("aicore.station.metadata.HOMEPAGE_URL", stationEntry.getHomepage());
                                target.putString("aicore.station.metadata.URL", stationEntry.getUrlResolved());
                                target.putString("aicore.station.metadata.CODEC", stationEntry.getCodec());
                                // Bitrate, clicks and votes are cast to long before they are
                                // stored.
                                target.putLong("aicore.station.metadata.BITRATE", (long) stationEntry.getBitrate());
                                target.putLong("aicore.station.metadata.CLICKS", (long) stationEntry.getClickCount());
                                target.putLong("aicore.station.metadata.VOTES", (long) stationEntry.getVotes());
                                target.putString("android.media.metadata.TITLE", stationEntry.getName());
                            }
                        }
                        reader.endArray();
                        lri.markDone();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // Close errors are ignored so postResult below still runs.
                            reader.close();
                        } catch (Exception ignored) {
                        }
                    }
                }

                postResult(lri);
            }

            @Override
            public void run() {
                // The same identity check as the file worker decides how long this loop runs.
                Thread thisThread = Thread.currentThread();
                LoadRequest request;

                // Created once per thread start and reused for every request this thread handles.
                stationEntry = new Station();
                while (worker == thisThread) {
                    request = (LoadRequest) queue.poll();
                    if (request != null) {
                        // Process the request...
                        PowerManager.WakeLock lock = acquireWakeLock(WAKE_LOCK_TIMEOUT);
                        // The lookup runs under a per-request wake lock capped at 5 s.
                        readStations(request);
                        MediaHelper.releaseWakeLock(lock);
                    } else {
                        try {
                            synchronized (queue) {
                                if (queue.pendingCount() == 0)
                                    queue.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                // Cleared only when still this thread, so ensureRunning may start a new one.
                if (worker == thisThread)
                    worker = null;
            }
        };

        /**
         * Mirrors the file loader: a negative manager mode is reset to 0 and the start is deferred
         * one handler turn; otherwise a thread is started only when none is registered.
         */
        public void ensureRunning() {
            if (mode < 0) {
                mode = 0;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ensureRunning();
                    }
                });
                return;
            }
            if (worker != null)
                return;
            worker = new Thread(loader, "MetadataFromRBAsyncLoader");
            worker.start();
        }
    }

    /**
     * The display texts (heading, subtitle, description) for a track and optional extra fields.
     */
    public static class MediaInfo implements TrackInfo {
        /**
         * Returned by getSubtitle: the artist/album line for files, "country (languages)" for
         * stations, or the placeholder while loading.
         */
        private CharSequence subtitle;
        /**
         * Returned by getDescription: the formatted duration for files, the tag list for stations,
         * the placeholder while loading, or the error text.
         */
        private CharSequence durationText;
        /**
         * Returned by getHeading; the setters store "" instead of null, so after any setter it is
         * never null.
         */
        private CharSequence title;
        /**
         * Null unless extended metadata was requested; the background loaders check it to decide
         * whether to gather the extra keys and art.
         */
        private MetadataBundle extras;
        /**
         * Returned by getIconResId: a DrawableIds value, or 0 for media store items.
         */
        private int type;
        /**
         * Returned by getImageKey: the file path or URI string when the include flags allow it, or
         * the station favicon URL.
         */
        private String uri;

        /**
         * includeExtras decides, once at construction, whether the loaders gather the extended
         * keys and the album art.
         */
        public MediaInfo(boolean includeExtras) {
            extras = includeExtras ? new MetadataBundle() : null;
        }

        @Override
        public CharSequence getDescription() {
            return durationText;
        }

        @Override
        public CharSequence getHeading() {
            return title;
        }

        @Override
        public int getIconResId() {
            return type;
        }

        @Override
        public String getImageKey() {
            return uri;
        }

        @Override
        public CharSequence getSubtitle() {
            return subtitle;
        }

        public MetadataBundle getExtras() {
            return extras;
        }

        /**
         * With extras gone, the next load() call creates a fresh bundle and resolves the source
         * again.
         */
        public void clearExtras() {
            extras = null;
        }

        /**
         * The heading fills both the display title and the title; the description slot carries the
         * duration or tag text.
         */
        public void fillMetadata(MediaMetadata.Builder bld) {
            bld.setDisplayTitle(title);
            bld.setTitle(title);
            bld.setSubtitle(subtitle);
            bld.setDescription(durationText);
        }

        /**
         * A null heading becomes "", while subtitle and description may stay null; the image key
         * and icon are left untouched.
         */
        public void setTexts(CharSequence heading, CharSequence album, CharSequence special) {
            title = heading == null ? "" : heading;
            subtitle = album;
            durationText = special;
        }

        /**
         * Used by processRadioRequest so the icon id set earlier stays while the station's image
         * URL may change.
         */
        public void setTextsAndUri(CharSequence heading, CharSequence album, CharSequence special, String uri) {
            title = heading == null ? "" : heading;
            subtitle = album;
            durationText = special;
            this.uri = uri;
        }

        /**
         * Replaces every field but the extras; descriptor becomes the image key and kind the icon
         * id.
         */
        public void setAll(CharSequence heading, CharSequence album, CharSequence special, String descriptor, int kind) {
            title = heading == null ? "" : heading;
            subtitle = album;
            durationText = special;
            uri = descriptor;
            type = kind;
        }
    }

    // Timeout to force release of wake lock...
    private static final long WAKE_LOCK_TIMEOUT = 5000L;

    /**
     * Capacity of each of the two request pools.
     */
    private static final int FETCH_QUEUE_SIZE = 60;
    /**
     * Chooses the resolve path for files: 0 or less queues all file work to the background; any
     * positive value reads media store items on the calling thread; 2 also reads schemeless mp3
     * paths with the retriever on the calling thread. ensureRunning resets a negative value to 0.
     */
    private int mode;
    /**
     * Include embedded album art bytes in MetadataBundle when enabled.
     */
    private boolean embedArt;
    /**
     * Provide a FileProvider URI for the station logo cache file when enabled.
     */
    private boolean useArtUri;
    /**
     * Background loader for files and content URIs.
     */
    private final FileMetadataLoader fileLoader;
    /**
     * Background loader for station lookups by UUID.
     */
    private final RadioMetadataLoader radioLoader;
    /**
     * Retriever for the synchronous paths on the calling thread, kept apart from the file worker's
     * own retriever and created lazily by getRetriever.
     */
    private MediaMetadataRetriever metaData;
    private final ContentResolver resolver;
    private final Context context;
    /**
     * Holds MetadataListeners; addListener skips duplicates and notifyListeners calls them in the
     * order they were added.
     */
    private final ArrayList listeners;
    /**
     * Whether file paths and non-content URIs are stored as the image key; includeContentUri does
     * the same for content URIs, but only in queueUri.
     */
    private boolean includeUri;
    private boolean includeContentUri;

    /**
     * One shared instance that is always compared with ==, so a different string that merely reads
     * "..." does not count as the placeholder.
     */
    private static final CharSequence placeholder = "...";
    /**
     * Created eagerly when the class is first used; the Handlers made in the constructor bind to
     * that thread's looper, so the first use must happen on a thread that has one.
     */
    private static final MediaInfoManager instance = new MediaInfoManager();
    /**
     * One JSONObject reused by both encode methods; each call sets the same six keys before it is
     * serialized.
     */
    private static final JSONObject jsonBuffer = new JSONObject();
    /**
     * Wake lock for the handler-side processing, kept apart from the two worker locks.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Both loaders, and with them their Handlers, are built here, and the application context must
     * already be available.
     */
    protected MediaInfoManager() {
        fileLoader = new FileMetadataLoader();
        radioLoader  = new RadioMetadataLoader();
        mode = 0;
        embedArt = false;
        useArtUri = false;
        listeners = new ArrayList();
        context = App.getAppContext();
        resolver = context.getContentResolver();
    }

    /**
     * Returns null when disabled or when acquire fails; a positive timeout lets the lock release
     * itself.
     */
    protected PowerManager.WakeLock acquireWakeLock(long timeout) {
        if (App.isWakeLockDisabled())
            return null;
        if (wakeLock == null)
            wakeLock = App.newWakeLock("MediaInfoManager");
        if (wakeLock != null && timeout > 0) {
            try {
                wakeLock.acquire(timeout);
            } catch (Exception e) {
                return null;
            }
        }
        return wakeLock;
    }

    /**
     * Lazily creates the calling-thread retriever and keeps it for later synchronous reads.
     */
    protected MediaMetadataRetriever getRetriever() {
        if (metaData == null)
            metaData = new MediaMetadataRetriever();
        return metaData;
    }

    /**
     * When the item has no heading yet it gets its display name and the placeholder in subtitle
     * and description, which tells processFileRequest to rebuild the texts later. Content URIs
     * follow includeContentUri for the image key, other URIs follow includeUri.
     */
    private boolean queueUri(MediaSource src, MediaInfo mdi, Uri filePath, int type) {
        if (TextUtils.isEmpty(mdi.getHeading())) {
            boolean include = MediaHelper.isContentUri(filePath) ? includeContentUri : includeUri;
            String title = MediaHelper.getDisplayName(context, filePath);
            mdi.setAll(title, placeholder, placeholder, include ? filePath.toString() : null, type);
        }
        // obtain gives a recycled request or null when the pool has none, in which case a new one
        // is made.
        LoadRequest lri = (LoadRequest) fileLoader.getQueue().obtain();
        if (lri == null)
            lri = new LoadRequest();
        lri.setRequest(filePath, src, mdi);
        fileLoader.getQueue().enqueue(lri);
        // Called after enqueuing, so a deferred start still finds the request waiting.
        fileLoader.ensureRunning();
        // Always true, so resolve never falls back to the plain title after queuing.
        return true;
    }

    /**
     * Reads the tags synchronously on the calling thread with the shared retriever. A missing or
     * unreadable file, or any retriever error, ends in the catch below. Returns true in every
     * case.
     */
    private boolean loadFileMetadata(MediaSource src, MediaInfo mdi, String filePath, int type) {
        try {
            File file = new File(filePath);
            if (file.exists() && file.canRead()) {
                MediaMetadataRetriever retriever = getRetriever();
                retriever.setDataSource(filePath);

                String title = MediaHelper.trimOrNull(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                String artist = MediaHelper.trimOrNull(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                String album = MediaHelper.trimOrNull(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                String duration = MediaHelper.trimOrNull(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                // Without a title tag the file name is used as the heading.
                if (TextUtils.isEmpty(title))
                    title = file.getName();
                // Artist "A" with album "B" becomes "A, " and then "A, B"; a null artist gives
                // "B"; an empty artist also gives "B", since "" + "B" is "B".
                if (!TextUtils.isEmpty(album)) {
                    if (!TextUtils.isEmpty(artist))
                        artist = artist + ", ";
                    artist = artist == null ? album : artist + album;
                }
                // Stays empty for a missing, zero or unparsable duration; for example "215000" is
                // formatted from 215000 ms.
                String durationText = "";
                if (!TextUtils.isEmpty(duration)) {
                    try {
                        long value = Long.parseLong(duration);
                        if (value > 0)
                            durationText = String.format("%1$s", MediaHelper.formatDurationMs(value));
                    } catch (Exception ignored) {
                    }
                }

                // The image key follows includeUri whatever the path form, and the caller's icon
                // type is kept.
                mdi.setAll(title, artist, durationText, (includeUri ? filePath : null), type);

                // Unlike the worker, this path also stores the MIME type key; it writes only into
                // the MediaInfo's own extras.
                if (mdi.extras != null) {
                    MetadataBundle target = mdi.extras;
                        target.putLongFromString("android.media.metadata.TRACK_NUMBER", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));
                        target.putString("android.media.metadata.ALBUM", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                        target.putString("android.media.metadata.ARTIST", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                        target.putString("android.media.metadata.AUTHOR", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR));
                        target.putString("android.media.metadata.COMPOSER", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER));
                        target.putString("android.media.metadata.DATE", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
                        target.putString("android.media.metadata.GENRE", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                        target.putString("android.media.metadata.TITLE", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                        target.putLongFromString("android.media.metadata.YEAR", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                        target.putLongFromString("android.media.metadata.DURATION", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        target.putLongFromString("android.media.metadata.NUM_TRACKS", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS));
                        target.putString("android.media.metadata.WRITER", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_WRITER));
                        target.putString("aicore.media.metadata.MIMETYPE", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
                        target.putString("android.media.metadata.ALBUM_ARTIST", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST));
                        target.putLongFromString("android.media.metadata.DISC_NUMBER", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER));
                        target.putString("android.media.metadata.COMPILATION", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPILATION));
                        target.putLongFromString("aicore.media.metadata.BITRATE", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));

                    byte[] art;
                    Bitmap bm = null;

                    // Embedded art may vary in size or even be missing...
                    try {
                        // Missing art gives null, and exceptions are mapped to null too.
                        art = retriever.getEmbeddedPicture();
                    } catch (Exception e) {
                        art = null;
                    }

                    if (art != null) {
                        if (embedArt)
                            target.putBytes("aicore.media.metadata.ART_DATA", art);

                        // Undecodable art data makes decodeByteArray return null...
                        try {
                            // A null decode result throws on getWidth, which leaves bm null; large
                            // art is scaled so its longer side is 512 px, for example 2000x1000
                            // becomes 512x256.
                            bm = BitmapFactory.decodeByteArray(art, 0, art.length);
                            int width = bm.getWidth();
                            int height = bm.getHeight();
                            int maxSide = Math.max(width, height);
                            if (maxSide > 512) {
                                int thumbWidth = 512;
                                int thumbHeight = 512;
                                if (width > height) {
                                    // Preserve aspect ratio when resizing downwards.
                                    double factor = width / (double) height;
                                    thumbHeight = (int) (512 / factor);
                                } else {
                                    double factor = height / (double) width;
                                    thumbWidth = (int) (512 / factor);
                                }
                                bm = ThumbnailUtils.extractThumbnail(bm, thumbWidth, thumbHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                            }
                        } catch (Exception ignored) {
                            bm = null;
                        }
                    }
                    // When extras exist the art key is always written, possibly as null.
                    target.putBitmap("android.media.metadata.ALBUM_ART", bm);
                }
            } else
                throw new FileNotFoundException();
        } catch (Exception e) {
            e.printStackTrace();
            // Only an item with no heading gets the file name and placeholders, so texts set
            // earlier survive a failed read.
            if (TextUtils.isEmpty(mdi.getHeading())) {
                String fileName = MediaHelper.getFileNameFromPath(filePath);
                mdi.setAll(fileName, placeholder, placeholder, (includeUri ? filePath : null), type);
            }
        }
        return true;
    }

    /**
     * A leading "{" marks JSON station data from encodeStation; anything else is parsed as a text
     * descriptor.
     */
    private boolean loadFromString(MediaSource src, MediaInfo mdi, String data, int fileType) {
        // Could be JSON encoded station metadata, or a UUID text descriptor...
        return data.startsWith("{") ? loadFromJson(src, mdi, data, fileType) : loadFromUuidText(src, mdi, data, fileType);
    }

    /**
     * Returns false only for unparsable JSON, which makes resolve fall back to the display name of
     * the URI.
     */
    private boolean loadFromJson(MediaSource src, MediaInfo mdi, String json, int fileType) {
        // JSON encoded station metadata...
        try {
            JSONObject jobj = new JSONObject(json);
            // optString gives "" for missing keys, so every field below is a string, possibly
            // empty.
            String uuid = jobj.optString("RB0");
            String name = jobj.optString("RB1");
            String country = jobj.optString("RB2");
            String languages = jobj.optString("RB3");
            String tags = jobj.optString("RB4");
            String image = jobj.optString("RB5");

            // Country "DE" with languages "german,english" gives "DE (german, english)"; languages
            // without a country give "german, english"; no languages leave just the country.
            if (!TextUtils.isEmpty(languages))
                languages = !TextUtils.isEmpty(country) ? String.format("%1$s (%2$s)", country, languages.replace(",", ", ")) : languages.replace(",", ", ");
            else
                languages = country;
            if (!TextUtils.isEmpty(tags))
                tags = tags.replace(",", ", ");
            // The favicon URL becomes the image key right away, before any lookup.
            mdi.setAll(name, languages, tags, image, fileType);

            // A UUID lookup is queued only when extended metadata is wanted and a UUID is present;
            // otherwise the encoded fields are final.
            if (mdi.extras != null && !TextUtils.isEmpty(uuid)) {
                LoadRequest lri = (LoadRequest) radioLoader.getQueue().obtain();
                if (lri == null)
                    lri = new LoadRequest();
                lri.setRequest(uuid, src, mdi);
                radioLoader.getQueue().enqueue(lri);
                radioLoader.ensureRunning();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Parses descriptors such as "-1 RB_UUID:abc, Radio X": idStart is 3, idEnd is 14, the UUID is
     * "abc" and the heading "Radio X". Unlike the JSON path, the lookup is queued even without
     * extras.
     */
    private boolean loadFromUuidText(MediaSource src, MediaInfo mdi, String text, int fileType) {
        // UUID text descriptor (no JSON payload)...
        int idStart = text.indexOf("RB_UUID:");
        int idEnd = text.indexOf(",");

        // The marker "RB_UUID:" is 8 characters long, so idStart + 8 < idEnd requires a non-empty
        // UUID before the first comma.
        if (idStart > -1 && idStart + 8 < idEnd) {
            if (TextUtils.isEmpty(mdi.getHeading()))
                mdi.setAll(text.substring(idEnd + 1).trim(), placeholder, placeholder, null, fileType);
            String uuid = text.substring(idStart + 8, idEnd);
            LoadRequest lri = (LoadRequest) radioLoader.getQueue().obtain();
            if (lri == null)
                lri = new LoadRequest();
            lri.setRequest(uuid, src, mdi);
            radioLoader.getQueue().enqueue(lri);
            radioLoader.ensureRunning();
        } else {
            // With no comma idEnd is -1, so substring(0) keeps the whole trimmed text as the
            // heading, with null texts and no lookup.
            if (TextUtils.isEmpty(mdi.getHeading()))
                mdi.setAll(text.substring(idEnd + 1).trim(), null, null, null, fileType);
        }
        return true;
    }

    /**
     * Queries the media store on the calling thread. A hit sets the texts at once, and a
     * background request is added only to gather extras. A miss or a failed query hands the item
     * to queueUri. resolve calls this only with a positive id, so the _id selection is the one
     * used there.
     */
    private boolean loadFromMediaStore(MediaSource src, MediaInfo mdi, Uri path, long mediaStoreId) {
        boolean opened = false;
        String args2 = "_data = ?";
        String[] selectionArgs = new String[] {path.getPath()};
        // A positive id replaces the path selection and its bound argument.
        if (mediaStoreId > 0) {
            args2 = "_id = " + mediaStoreId;
            selectionArgs = null;
        }
        try {
            // Query meta-data from media store
            Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.DURATION},
                    args2, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String title = cursor.getString(0);
                    String album = cursor.getString(1);
                    String artist = cursor.getString(2);
                    String duration = cursor.getString(3);

                    cursor.close();
                    // Joins artist and album the same way as the other loaders: "A" and "B" give
                    // "A, B", album only gives "B".
                    if (!TextUtils.isEmpty(album)) {
                        if (!TextUtils.isEmpty(artist))
                            artist = artist + ", " + album;
                        else
                            artist = album;
                    }
                    String durationText = "";
                    try {
                        long value = Long.parseLong(duration);
                        if (value > 0)
                            durationText = String.format("%1$s", MediaHelper.formatDurationMs(value));
                    } catch (Exception ignored) {
                    }

                    // Once the texts are set the subtitle is no longer the placeholder, so the
                    // queued worker result only adds extras.
                    mdi.setAll(title, artist, durationText, (includeUri ? path.toString() : null), 0);
                    opened = true;
                } else
                    cursor.close();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        // queueUri's result is passed on, and it is always true.
        if (!opened) {
            return queueUri(src, mdi, path, 0);
        } else if (mdi.extras != null) {
            LoadRequest lri = (LoadRequest) fileLoader.getQueue().obtain();
            if (lri == null)
                lri = new LoadRequest();
            lri.setRequest(path, src, mdi);
            fileLoader.getQueue().enqueue(lri);
            fileLoader.ensureRunning();
        }
        return true;
    }

    /**
     * Like loadFromMediaStore, but with a plain path, and on a hit the extended tags are read
     * synchronously here instead of on the worker. A miss falls back to loadFileMetadata with icon
     * 0.
     */
    private boolean loadMp3FromMediaStore(MediaSource src, MediaInfo mdi, String filePath, long mediaStoreId) {
        boolean opened = false;
        String args2 = "_data = ?";
        String[] selectionArgs = new String[] {filePath};
        if (mediaStoreId > 0) {
            args2 = "_id = " + mediaStoreId;
            selectionArgs = null;
        }
        try {
            // Query meta-data from media store
            Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.DURATION},
                    args2, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String title = cursor.getString(0);
                    String album = cursor.getString(1);
                    String artist = cursor.getString(2);
                    String duration = cursor.getString(3);

                    cursor.close();
                    if (!TextUtils.isEmpty(album)) {
                        if (!TextUtils.isEmpty(artist))
                            artist = artist + ", " + album;
                        else
                            artist = album;
                    }
                    String durationText = "";
                    try {
                        long value = Long.parseLong(duration);
                        if (value > 0)
                            durationText = String.format("%1$s", MediaHelper.formatDurationMs(value));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The plain path becomes the image key when includeUri is set, and the icon id
                    // is 0.
                    mdi.setAll(title, artist, durationText, (includeUri ? filePath : null), 0);
                    opened = true;
                } else
                    cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!opened) {
            return loadFileMetadata(src, mdi, filePath, 0);
        } else if (mdi.extras != null) {
            // Errors while reading extras are only logged; the texts set from the media store
            // stay.
            try {
                File file = new File(filePath);
                if (file.exists() && file.canRead()) {
                    MetadataBundle target = mdi.extras;
                    MediaMetadataRetriever retriever = getRetriever();

                    // The shared calling-thread retriever is pointed at the file before any key is
                    // read.
                    retriever.setDataSource(filePath);
                    target.putLongFromString("android.media.metadata.TRACK_NUMBER", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER));
                    target.putString("android.media.metadata.ALBUM", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                    target.putString("android.media.metadata.ARTIST", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                    target.putString("android.media.metadata.AUTHOR", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR));
                    target.putString("android.media.metadata.COMPOSER", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER));
                    target.putString("android.media.metadata.DATE", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
                    target.putString("android.media.metadata.GENRE", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                    target.putString("android.media.metadata.TITLE", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                    target.putLongFromString("android.media.metadata.YEAR", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                    target.putLongFromString("android.media.metadata.DURATION", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    target.putLongFromString("android.media.metadata.NUM_TRACKS", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS));
                    target.putString("android.media.metadata.WRITER", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_WRITER));
                    target.putString("aicore.media.metadata.MIMETYPE", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
                    target.putString("android.media.metadata.ALBUM_ARTIST", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST));
                    target.putLongFromString("android.media.metadata.DISC_NUMBER", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER));
                    target.putString("android.media.metadata.COMPILATION", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPILATION));

                    byte[] art;
                    Bitmap bm = null;

                    // Embedded art may vary in size or even be missing...
                    try {
                        art = retriever.getEmbeddedPicture();
                    } catch (Exception e) {
                        art = null;
                    }

                    if (art != null) {
                        if (embedArt)
                            target.putBytes("aicore.media.metadata.ART_DATA", art);

                        // Undecodable art data makes decodeByteArray return null...
                        try {
                            // An undecodable image leaves bm null, and art larger than 512 px is
                            // scaled with its aspect ratio kept.
                            bm = BitmapFactory.decodeByteArray(art, 0, art.length);
                            int width = bm.getWidth();
                            int height = bm.getHeight();
                            int maxSide = Math.max(width, height);
                            if (maxSide > 512) {
                                int thumbWidth = 512;
                                int thumbHeight = 512;
                                if (width > height) {
                                    // Preserve aspect ratio when resizing downwards.
                                    double factor = width / (double) height;
                                    thumbHeight = (int) (512 / factor);
                                } else {
                                    double factor = height / (double) width;
                                    thumbWidth = (int) (512 / factor);
                                }
                                bm = ThumbnailUtils.extractThumbnail(bm, thumbWidth, thumbHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                            }
                        } catch (Exception ignored) {
                            bm = null;
                        }
                    }
                    target.putBitmap("android.media.metadata.ALBUM_ART", bm);
                } else
                    throw new FileNotFoundException();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Used when a loader reports failure or a station source has no title: the heading is the
     * URI's display name, and the other texts and the image key are cleared.
     */
    private void setFallbackTitle(MediaInfo mdi, Uri path, int fileType) {
        String title = MediaHelper.getDisplayName(context, path);
        mdi.setAll(title, null, null, null, fileType);
    }

    /**
     * Acts only once per MediaInfo: with no extras yet it creates a bundle and resolves again so
     * the extended keys are gathered; further calls do nothing until clearExtras.
     */
    public void load(MediaSource src, MediaInfo mdi) {
        if (mdi.extras == null) {
            mdi.extras = new MetadataBundle();
            resolve(src, mdi);
        }
    }

    /**
     * The returned MediaInfo may already hold final texts or placeholders; background results
     * arrive later through the listeners.
     */
    public MediaInfo loadInfo(MediaSource src, boolean includeExtras) {
        MediaInfo mdi = new MediaInfo(includeExtras);
        resolve(src, mdi);
        return mdi;
    }

    /**
     * Runs on the handler thread for each finished file request. Done requests merge texts and
     * extras and notify listeners; undone ones may show an error text. Every request is then
     * cleared and returned to the pool.
     */
    protected void processFileRequest(LoadRequest lri) {
        PowerManager.WakeLock lock = acquireWakeLock(WAKE_LOCK_TIMEOUT);
        if (lri.isDone()) {
            MetadataBundle source = lri.getExtras();
            MediaInfo mdi = lri.getInfo();
            try {
                // Identity comparison on purpose: the subtitle and the description (the duration
                // text) both still hold the exact placeholder instance only when queueUri filled
                // them and nothing has replaced them since. Only in that case
                // are the texts rebuilt from the loaded extras; otherwise the texts already shown
                // are kept and only the extras are merged.
                if (mdi.getSubtitle() == placeholder && mdi.getDescription() == placeholder) {
                    CharSequence title  = MediaHelper.trimOrNull(source.getString("android.media.metadata.TITLE"));
                    String album  = MediaHelper.trimOrNull(source.getString("android.media.metadata.ALBUM"));
                    String artist  = MediaHelper.trimOrNull(source.getString("android.media.metadata.ARTIST"));
                    // getLong gives a boxed value that may be null when the duration was missing.
                    Long duration = source.getLong("android.media.metadata.DURATION");

                    // The heading is the display name that queueUri set.
                    // That name is kept when the file has no title tag.
                    CharSequence fallbackTitle = mdi.getHeading();
                    // With no title tag, for example, the display name set by queueUri stays the
                    // heading.
                    if (TextUtils.isEmpty(title))
                        title = fallbackTitle;
                    // The joined subtitle is built in the album variable: "A" and "B" give "A, B",
                    // album only stays "B", no album gives the artist, possibly null.
                    if (!TextUtils.isEmpty(album)) {
                        if (!TextUtils.isEmpty(artist))
                            album = artist + ", " + album;
                    } else
                        album = artist;
                    // A null or zero duration gives ""; 215000 is formatted from 215000 ms.
                    String durationText = duration != null && duration > 0 ? String.format("%1$s", MediaHelper.formatDurationMs(duration)) : "";
                    mdi.setTexts(title, album, durationText);
                }
                // Extras are merged even when the texts were kept, and listeners are told in both
                // cases.
                MetadataBundle bundle = mdi.getExtras();
                if (bundle != null)
                    bundle.putAll(source);
                notifyListeners(mdi);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // The error text is applied only to items with position 0.
                if (lri.getSource().getPosition() == 0) {
                    MediaInfo mdi = lri.getInfo();
                    CharSequence title = mdi.getHeading();
                    CharSequence subTitle = mdi.getSubtitle();
                    CharSequence durationText = mdi.getDescription();
                    // The third text line (the duration text) is replaced by the error message
                    // only while it still holds the placeholder, so texts filled by another path
                    // are not overwritten.
                    if (placeholder == durationText) {
                        mdi.setTexts(title, subTitle, "File isn't accessible or doesn't exist!");
                        notifyListeners(mdi);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Clearing before recycling keeps the pool from holding the MediaInfo or source alive.
        lri.clear();
        fileLoader.getQueue().recycle(lri);
        MediaHelper.releaseWakeLock(lock);
    }

    /**
     * Runs on the handler thread; listeners are called in the order they were added.
     */
    protected void notifyListeners(MediaInfo mdi) {
        for (Object obj : listeners)
            ((MetadataListener)obj).onInfoReady(mdi);
    }

    /**
     * Runs on the handler thread for each finished station lookup. An undone request (failed fetch
     * or parse) only gets recycled, and the texts set earlier stay without any notification.
     */
    protected void processRadioRequest(LoadRequest lri) {
        PowerManager.WakeLock lock = acquireWakeLock(WAKE_LOCK_TIMEOUT);
        if (lri.isDone()) {
            MetadataBundle source = lri.getExtras();
            MediaInfo mdi = lri.getInfo();
            try {
                CharSequence  name = source.getString("aicore.station.metadata.NAME");
                String country = source.getString("aicore.station.metadata.COUNTRY");
                String languages = source.getString("aicore.station.metadata.LANGUAGES");
                String tags = source.getString("aicore.station.metadata.TAGS");
                String image = source.getString("aicore.station.metadata.IMAGE_URL");

                // The heading was set earlier from the encoded station data or descriptor. It is
                // the name used when the lookup returned none.
                CharSequence fallbackName = mdi.getHeading();
                // An empty name from the lookup keeps the heading set earlier from the encoded
                // data or the descriptor.
                if (TextUtils.isEmpty(name))
                    name = fallbackName;
                // Formats the same way as loadFromJson: "DE" with "german,english" gives "DE
                // (german, english)".
                if (!TextUtils.isEmpty(languages))
                    languages = !TextUtils.isEmpty(country) ? String.format("%1$s (%2$s)", country, languages.replace(",", ", ")) : languages.replace(",", ", ");
                else
                    languages = country;
                if (!TextUtils.isEmpty(tags))
                    tags = tags.replace(",", ", ");
                // The previous image URL stays unless the lookup brought a non-empty one.
                String uri = mdi.getImageKey();
                if (!TextUtils.isEmpty(image))
                    uri = image;
                mdi.setTextsAndUri(name, languages, tags, uri);
                MetadataBundle bundle = mdi.getExtras();

                if (bundle != null) {
                    bundle.putAll(source);
                    // The logo URI is added only when useArtUri is set and the lookup gave an
                    // image URL. An exception from the cache or from FileProvider lands in the
                    // catch and skips notifyListeners.
                    if (useArtUri && !TextUtils.isEmpty(image)) {
                        // Expose the cached station logo through a FileProvider URI.
                        File cacheFile = ImageCache.getInstance().getCacheFile(image);
                        // The authority is the package name plus ".fileprovider".
                        Uri uriArt = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", cacheFile);
                        bundle.putString("android.media.metadata.ART_URI", uriArt.toString());
                    }
                }
                notifyListeners(mdi);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Always cleared and returned to the radio pool, whether the lookup was done or not.
        lri.clear();
        radioLoader.getQueue().recycle(lri);
        MediaHelper.releaseWakeLock(lock);
    }

    /**
     * Duplicates are found with equals and ignored, so a listener is called at most once per
     * result.
     */
    public void addListener(MetadataListener ml) {
        if (listeners.contains(ml))
            return;
        listeners.add(ml);
    }

    /**
     * A positive position is taken as a media store id and turned into an audio content URI;
     * otherwise null.
     */
    public static Uri getMediaStoreUri(MediaSource src) {
        long pos = src.getPosition();
        if (pos > 0)
            return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pos);
        return null;
    }

    /**
     * A null scheme or "file" gives 1, "content" gives 2, and anything else gives -1, matching the
     * cases resolve switches on.
     */
    public static byte getSourceType(Uri p) {
        String scheme = p.getScheme();
        if (scheme == null || "file".equalsIgnoreCase(scheme))
            return 1;
        if ("content".equalsIgnoreCase(scheme))
            return 2;
        return -1;
    }

    public static MediaInfoManager getInstance() {
        return instance;
    }

    /**
     * Only type -1 sources whose title is neither JSON station data nor a descriptor containing
     * "RB_UUID" count as editable.
     */
    public static boolean isEditableStream(MediaSource src) {
        if (src.getSourceType() == -1) {
            String source = src.getTitle();
            return !source.startsWith("{") && !source.contains("RB_UUID");
        }
        return false;
    }

    /**
     * Convert station into full and structured text for encoding.
     */
    public static String encodeStation(Station sta) {
        // On a JSONException the text descriptor below is returned instead; loadFromUuidText and
        // getStationUuid can parse it, and line breaks in the name become spaces.
        try {
            jsonBuffer.put("RB0", sta.getStationUuid());
            jsonBuffer.put("RB1", sta.getName());
            jsonBuffer.put("RB2", sta.getCountry());
            jsonBuffer.put("RB3", sta.getLanguage());
            jsonBuffer.put("RB4", sta.getTags());
            jsonBuffer.put("RB5", sta.getFavicon());
            // Send as JSON like { "RB0" : "ABC123" }.
            return jsonBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallback: plain text descriptor carrying the station UUID...
        return String.format("-1 RB_UUID:%1$s, %2$s", sta.getStationUuid(), sta.getName().replaceAll("[\r\n]+", " "));
    }

    /**
     * Writes the same RB0 to RB5 keys from a bundle, so loadFromJson can read the result back;
     * returns null on failure.
     */
    public static String encodeStationMetadata(MetadataBundle metaData) {
        try {
            jsonBuffer.put("RB0", metaData.getString("aicore.station.metadata.UUID"));
            jsonBuffer.put("RB1", metaData.getString("aicore.station.metadata.NAME"));
            jsonBuffer.put("RB2", metaData.getString("aicore.station.metadata.COUNTRY"));
            jsonBuffer.put("RB3", metaData.getString("aicore.station.metadata.LANGUAGES"));
            jsonBuffer.put("RB4", metaData.getString("aicore.station.metadata.TAGS"));
            jsonBuffer.put("RB5", metaData.getString("aicore.station.metadata.IMAGE_URL"));
            // Send as JSON like { "RB0" : "ABC123" }.
            return jsonBuffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns RB0 from JSON data ("" when the key is missing), the text between "RB_UUID:" and the
     * first comma from a descriptor, or null for other source types and unmatched descriptors.
     */
    public static String getStationUuid(MediaSource src) {
        if (src.getSourceType() == -1) {
            String source = src.getTitle();
            if (source.startsWith("{")) {
                try {
                    JSONObject jsonObject = new JSONObject(source);
                    return jsonObject.optString("RB0");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                int idStart = source.indexOf("RB_UUID:");
                int idEnd = source.indexOf(",");

                if (idStart > -1 && idStart + 8 < idEnd)
                    return source.substring(idStart + 8, idEnd);
            }
        }
        return null;
    }

    /**
     * Picks a loader from the source type. Content URIs are queued with the content icon. Station
     * sources parse their title, and an empty title falls back below. Files depend on mode and the
     * media store id: for example, mode 1 with id 42 queries the media store here, and mode 2 with
     * "/music/a.mp3", id 0 and no scheme reads the tags synchronously with the file icon.
     */
    public void resolve(MediaSource src, MediaInfo mdi) {
        int fileType;
        Uri p = src.getUri();
        byte type = src.getSourceType();
        boolean opened = false;

        switch (type) {
            case 2:
                fileType = DrawableIds.contentIcon;
                opened = queueUri(src, mdi, p, fileType);
                break;
            case -1:
                fileType = DrawableIds.stationIcon;
                // Could contain encoded station metadata or a plain text descriptor
                String source = src.getTitle();

                if (!TextUtils.isEmpty(source))
                    opened = loadFromString(src, mdi, source, fileType);
                break;
            default:
                fileType = 0;
                // A positive position is a media store id; otherwise the item counts as a plain
                // file.
                long pos = src.getPosition();
                String filePath = p.toString();

                if (pos > 0) {
                    // Path resolvable, load metadata from media store database
                    if (mode <= 0)
                        opened = queueUri(src, mdi, p, 0);
                    else {
                        // filePath is p.toString(), so the null-scheme check keeps URIs with a
                        // scheme away from the path-based reader; the lowercase check also matches
                        // ".MP3".
                        if (mode == 2 && filePath.toLowerCase().endsWith("mp3") && p.getScheme() == null)
                            opened = loadMp3FromMediaStore(src, mdi, filePath, pos);
                        else
                            opened = loadFromMediaStore(src, mdi, p, pos);
                    }
                } else {
                    fileType = DrawableIds.fileIcon;
                    if (mode <= 0)
                        opened = queueUri(src, mdi, p, fileType);
                    else {
                        if (mode == 2 && filePath.toLowerCase().endsWith("mp3") && p.getScheme() == null)
                            opened = loadFileMetadata(src, mdi, filePath, fileType);
                        else
                            opened = queueUri(src, mdi, p, fileType);
                    }
                }
                break;
        }


        // Only a loader that returned false or an empty station title leaves opened false; the
        // display name of the URI then becomes the heading.
        if (!opened)
            setFallbackTitle(mdi, p, fileType);
    }

    /**
     * Affects only later resolve calls; texts already built keep their image keys.
     */
    public void configure(boolean includeUri, boolean includeContentUri) {
        this.includeUri = includeUri;
        this.includeContentUri = includeContentUri;
    }

    /**
     * Read by resolve and by both loaders' ensureRunning, which resets a negative value to 0.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * embedArt keeps the raw art bytes in extras; useArtUri adds a FileProvider URI for cached
     * station logos.
     */
    public void setArtOptions(boolean embedArt, boolean useArtUri) {
        this.embedArt = embedArt;
        this.useArtUri = useArtUri;
    }

    /**
     * Removal uses equals, the same test addListener uses to skip duplicates.
     */
    public void removeListener(MetadataListener ml) {
        listeners.remove(ml);
    }
}
