/*
 * Serves thumbnails by string key. Keys beginning with "#" are drawn from drawable resources with
 * a gradient tint and held strongly. File paths, content URIs and web URLs are loaded on
 * background worker threads and held only through weak references. A miss stores a shared
 * placeholder reference for the key and queues a request on the loader chosen by the key's prefix;
 * the worker later posts the result through a Handler to onBitmapLoaded, which records it and
 * notifies registered listeners. Web images pass through a disk cache of PNG files, and the web
 * loader prunes that cache when idle, using mode, age and size settings kept in shared
 * preferences.
 */
package app.imagecache;

import app.res.BufferContracts;
import app.res.ChunkPool;
import app.res.DimenIds;
import app.res.DrawableIds;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.content.res.ResourcesCompat;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.MediaHelper;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import javax.net.ssl.SSLHandshakeException;

public class ImageCache {
    /**
     * Built during class initialization from App.getContext(), so the loaders' Handlers bind to
     * the Looper of whichever thread first touches this class.
     */
    private static final ImageCache instance = new ImageCache(App.getContext());

    public static ImageCache getInstance() {
        return instance;
    }

    /**
     * Set only through setContext and used only to re-read sizes when it changes; resource drawing
     * always uses the final context below.
     */
    private Context appContext;
    private final Context context;
    /**
     * Holds the PNG disk cache of downloaded web images; the downloader creates it when its thread
     * starts and the web loader prunes it.
     */
    private final File cacheDir;
    /**
     * Edge length in pixels of every drawn resource image and of the span of its gradient.
     */
    private int thumbnailSize;
    /**
     * Holds the value returned by MediaHelper.getAccentColor, used as the far gradient color of
     * the two active images.
     */
    private int displaySize;
    /**
     * Longest side allowed for decoded content and file images; larger ones are scaled so this
     * side is exactly this long.
     */
    private final int thumbnailMaxSize = 256;
    /**
     * Strong cache of drawn resource images keyed by their "#" names; only resetSizes removes
     * entries, and only the two active ones.
     */
    private final HashMap resourceBitmaps = new HashMap();
    /**
     * Weak cache for loaded images: a key is absent until first asked, maps to emptyRef while its
     * load is pending, then to a fresh reference holding the result, which may be null.
     */
    private final HashMap weakBitmaps = new HashMap();
    /**
     * One shared multiply-mode paint whose shader createBitmap replaces on every call, so that
     * method must not run on two threads at once.
     */
    private final Paint paint;
    // Placeholder marking a key whose load has already been queued
    private final WeakReference emptyRef = new WeakReference(null);
    /**
     * Called on the Handler's thread for each non-null result, in registration order.
     */
    private final ArrayList<ImageListener> listeners = new ArrayList<>();
    private final FileImageLoader fileLoader;
    private final ContentImageLoader contentLoader;
    private final WebImageLoader webLoader;
    /**
     * Fed only by the web loader, when a URL has no disk-cache file yet.
     */
    private final WebImageDownloader downloader;
    /**
     * Turning inScaled off keeps decoded bitmaps at the pixel size stored in the source, with no
     * density scaling.
     */
    private final BitmapFactory.Options decodeOptions;
    private PowerManager.WakeLock wakeLock;
    /**
     * Wall-clock time of the last disk-cache pruning; zero makes the next idle check of the web
     * loader prune at once.
     */
    private long LAST_CLEANUP_TIME = 0;
    private final SharedPreferences prefs;
    /**
     * One editor reused by every setter; each setter applies its change right away.
     */
    private final SharedPreferences.Editor prefsEditor;

    /**
     * No worker thread starts here; each loader starts its thread the first time a request is
     * queued on it, or when scheduleCleanup starts the web loader.
     */
    public ImageCache(Context context) {
        this.context = context;
        this.cacheDir = new File(context.getCacheDir(), "Thumbnails");
        // This preference file keeps the cleanup mode, expiration period and storage limit that
        // the web loader reads on each pruning pass.
        this.prefs = context.getSharedPreferences("MediaImageCash", 0);
        this.prefsEditor = prefs.edit();
        updateSizes(context);
        paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        fileLoader = new FileImageLoader();
        contentLoader = new ContentImageLoader(context.getApplicationContext().getContentResolver());
        webLoader = new WebImageLoader();
        downloader = new WebImageDownloader();
        decodeOptions = new BitmapFactory.Options();
        decodeOptions.inScaled = false;
    }

    /**
     * Drops the two images tinted with the accent color so the next lookup redraws them, then
     * re-reads size and color from appContext; other cached resource images keep the size they
     * were drawn at.
     */
    private void resetSizes() {
        resourceBitmaps.remove("#ActiveStationImage");
        resourceBitmaps.remove("#ActiveTrackImage");
        Context context = appContext;
        if (context != null) {
            updateSizes(context);
        }
    }

    private void updateSizes(Context context) {
        thumbnailSize = context.getResources().getDimensionPixelSize(DimenIds.thumbnailSize);
        displaySize = MediaHelper.getAccentColor(context);
    }

    /**
     * Starting the web loader is needed because pruning runs only from its idle check. With recalc
     * true the ten-minute spacing is bypassed, so the first idle timeout of about ten seconds with
     * nothing queued prunes.
     */
    public void scheduleCleanup(boolean recalc) {
        if (recalc)
            LAST_CLEANUP_TIME = 0;
        webLoader.start();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        fileLoader.stop();
        contentLoader.stop();
        webLoader.stop();
        downloader.stop();
    }

    /**
     * A listener already in the list, by equals, is not added again, so each one is called once
     * per result.
     */
    public void addListener(ImageListener imageListener) {
        if (listeners.contains(imageListener))
            return;
        listeners.add(imageListener);
    }

    public void removeListener(ImageListener imageListener) {
        listeners.remove(imageListener);
    }

    public static interface ImageListener {
        /**
         * Gets the exact key that was looked up, so a listener compares keys in the same form, for
         * example a full URL or path.
         */
        void onImageLoaded(String str, Bitmap bitmap);
    }

    /**
     * Compares by identity, so passing the same context again does no work; a different one drops
     * the active images and re-reads sizes from it.
     */
    public void setContext(Context context) {
        if (appContext != context) {
            appContext = context;
            resetSizes();
        }
    }


    /**
     * Maps each known "#" key to a drawable and a shader, then MediaHelper.drawSquareBitmap draws
     * a thumbnailSize square with the multiply paint. The two shell keys skip tinting and are
     * decoded straight from resources. Unknown keys give null, which callers do not cache, so
     * those keys are redrawn on every lookup.
     */
    public Bitmap createBitmap(String s) {
        Drawable drawable;
        Context context = this.context;
        Shader shader = null;
        // Translucent white, replaced by the accent color for the active images
        int color = -1879048193;
        // Stays -1 only on the paths that return before it is used.
        int i = -1;
        switch (s) {
            case "#DeviceImage": {
                i = DrawableIds.device;
                break;
            }
            case "#ArtistImage": {
                i = DrawableIds.artist;
                break;
            }
            case "#TrackImage": {
                i = DrawableIds.track;
                break;
            }
            case "#ShellTrackImage": {
                return BitmapFactory.decodeResource(context.getResources(), DrawableIds.shellTrack, this.decodeOptions);
            }
            case "#GenreImage": {
                i = DrawableIds.genre;
                int n = this.thumbnailSize;
                float n2 = n;
                float n3 = n;
                // Runs diagonally from the top-right corner (n, 0) to the bottom-left (0, n),
                // opaque white to translucent white, and mirrors beyond that span.
                shader = new LinearGradient(n2, 0, 0, n3, new int[]{-1, -1879048193}, null, Shader.TileMode.MIRROR);
                break;
            }
            case "#USBImage": {
                i = DrawableIds.usb;
                break;
            }
            case "#ShellStationImage": {
                return BitmapFactory.decodeResource(context.getResources(), DrawableIds.shellStation, this.decodeOptions);
            }
            case "#FolderImage": {
                i = DrawableIds.folder;
                break;
            }
            case "#YearImage": {
                i = DrawableIds.year;
                int n = this.thumbnailSize;
                float n4 = 0.0f;
                // Horizontal across the width, translucent at both edges and opaque white in the
                // middle; with no positions given, the three colors are spread evenly.
                shader = new LinearGradient(n4, n4, n, n4, new int[]{-1879048193, -1, -1879048193}, null, Shader.TileMode.MIRROR);
                break;
            }
            case "#TagImage": {
                i = DrawableIds.tag;
                break;
            }
            case "#StationImage": {
                i = DrawableIds.station;
                break;
            }
            case "#SDCardImage": {
                i = DrawableIds.sdCard;
                break;
            }
            case "#PlaylistImage": {
                i = DrawableIds.playlist;
                break;
            }
            case "#LanguageImage": {
                i = DrawableIds.language;
                break;
            }
            case "#CountryImage": {
                i = DrawableIds.country;
                break;
            }
            case "#AlbumImage": {
                i = DrawableIds.album;
                int n = this.thumbnailSize;
                float n4 = n / 2.0f;
                float n5 = n / 2.0f;
                // Sweeps around the square's center, alternating translucent and opaque white, so
                // the tint changes with angle rather than with distance.
                shader = new SweepGradient(n4, n5, new int[]{-1879048193, -1, -1879048193, -1, -1879048193}, null);
                break;
            }
            case "#ActiveTrackImage": {
                // The accent color replaces translucent white as the far end of the default
                // vertical gradient, and the drawable is the same as for the plain track key.
                color = this.displaySize;
                i = DrawableIds.track;
                break;
            }
            case "#ActiveStationImage": {
                color = this.displaySize;
                i = DrawableIds.station;
                break;
            }
            default: {
                return null;
            }
        }
        // Checked only after the switch, so unknown keys and the two shell keys never reach it.
        if (context == null)
            return null;
        // mutate keeps any state changed while drawing off the drawable state shared with other
        // users of the same resource.
        drawable = ResourcesCompat.getDrawable(context.getResources(), i, null).mutate();
        if (shader == null)
            shader = new LinearGradient(0.0f, 0.0f, 0.0f, this.thumbnailSize, new int[]{-1, color}, null, Shader.TileMode.MIRROR);
        this.paint.setShader(shader);
        return MediaHelper.drawSquareBitmap(drawable, this.thumbnailSize, this.paint);
    }

    /**
     * Reuses a recycled request when the pool's obtain returns one and allocates otherwise; start
     * is called before enqueue and does nothing if the worker is already running.
     */
    protected void queueDownload(String key) {
        LoadRequest request = (LoadRequest) downloader.getQueue().obtain();
        if (request == null)
            request = new LoadRequest(key);
        else
            request.setKey(key);
        downloader.start();
        downloader.getQueue().enqueue(request);
    }

    /**
     * Swaps the plain track and station keys for their accent-tinted variants before the lookup,
     * so "#TrackImage" returns the "#ActiveTrackImage" bitmap.
     */
    public Bitmap getBitmap(String s) {
        return getCachedBitmap(resolveKey(s));
    }

    /**
     * Only those two keys change; every other "#" key, every ordinary key and null pass through
     * unchanged.
     */
    protected String resolveKey(String s) {
        if (s != null && s.startsWith("#")) {
            if (!s.equals("#StationImage")) {
                if (s.equals("#TrackImage"))
                    return "#ActiveTrackImage";
            } else
                return "#ActiveStationImage";
        }
        return s;
    }

    /**
     * Flattens a URL into one file name by replacing each ':' and '/' with '|' and adding ".png";
     * for example "a:b/c" becomes "a|b|c.png". The web loader and the downloader both call this,
     * so they agree on where a URL's image lives.
     */
    public File getCacheFile(String key) {
        return new File(cacheDir, key.replaceAll("[:/]", "|") + ".png");
    }

    /**
     * Returns what is cached now, possibly null, and queues a load on a miss for a non-"#" key.
     * The emptyRef check means repeated misses queue once until a result arrives. A null result or
     * a collected bitmap leaves a reference that is not emptyRef, so the next lookup queues again.
     * A key that matches no loader prefix is marked but never queued, so it stays null.
     */
    public Bitmap getCachedBitmap(String key) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(key)) {
            if (key.startsWith("#")) {
                bitmap = (Bitmap) resourceBitmaps.get(key);
                if (bitmap == null) {
                    bitmap = createBitmap(key);
                    if (bitmap != null)
                        resourceBitmaps.put(key, bitmap);
                }
            } else {
                WeakReference reference = (WeakReference) weakBitmaps.get(key);
                if (reference != null)
                    bitmap = (Bitmap) reference.get();
                if (bitmap == null && emptyRef != reference) {
                    weakBitmaps.put(key, emptyRef);
                    queueLoad(key);
                }
            }
            return bitmap;
        }
        return null;
    }

    /**
     * Same as getCachedBitmap for "#" keys, but for other keys it queues only web URLs. Content
     * URIs, file paths and other keys are just looked up. A URL queued here goes to the web
     * loader, which tries the disk cache before any download.
     */
    public Bitmap requestBitmap(String key) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(key)) {
            if (key.startsWith("#")) {
                bitmap = (Bitmap) resourceBitmaps.get(key);
                if (bitmap == null) {
                    bitmap = createBitmap(key);
                    if (bitmap != null)
                        resourceBitmaps.put(key, bitmap);
                }
            } else {
                Reference reference = (WeakReference) weakBitmaps.get(key);
                if (reference != null)
                    bitmap = (Bitmap) reference.get();
                if (bitmap == null && emptyRef != reference && !key.startsWith("content:") && key.contains("://")) {
                    weakBitmaps.put(key, emptyRef);
                    queueWebLoad(key);
                }
            }
            return bitmap;
        }
        return null;
    }

    /**
     * Creates one wake lock lazily and reuses it; each call acquires it with the given timeout, so
     * 5000 keeps the device awake at most five seconds even if release is never reached. Returns
     * null when wake locks are disabled or acquire throws, and returns the lock without acquiring
     * it when time is zero or less.
     */
    protected PowerManager.WakeLock acquireWakeLock(long time) {
        PowerManager.WakeLock wakeLock = null;
        if (!App.isWakeLockDisabled()) {
            if (this.wakeLock == null) {
                wakeLock = App.newWakeLock("MediaImageCache");
                this.wakeLock = wakeLock;
            }

            PowerManager.WakeLock wakeLock2 = this.wakeLock;
            if (wakeLock2 != null && time > 0) {
                try {
                    wakeLock2.acquire(time);
                } catch (Exception e) {
                    return null;
                }
            }
            return this.wakeLock;
        }
        return null;
    }

    /**
     * Order matters because a content URI also contains "://": absolute paths go first to the file
     * loader, then content URIs, and only the rest containing "://" go to the web loader; anything
     * else is not queued.
     */
    protected void queueLoad(String key) {
        if (key.startsWith("/"))
            queueFileLoad(key);
        else if (key.startsWith("content:"))
            queueContentLoad(key);
        else if (key.contains("://"))
            queueWebLoad(key);
    }

    /**
     * Same pool, start and enqueue pattern as queueDownload, on the content loader.
     */
    protected void queueContentLoad(String path) {
        LoadRequest request = (LoadRequest) contentLoader.getQueue().obtain();
        if (request == null)
            request = new LoadRequest(path);
        else
            request.setKey(path);
        contentLoader.start();
        contentLoader.getQueue().enqueue(request);
    }

    /**
     * Same pattern on the file loader, for keys beginning with '/'.
     */
    protected void queueFileLoad(String path) {
        LoadRequest request = (LoadRequest) fileLoader.getQueue().obtain();
        if (request == null)
            request = new LoadRequest(path);
        else
            request.setKey(path);
        fileLoader.start();
        fileLoader.getQueue().enqueue(request);
    }

    /**
     * Same pattern on the web loader, used for both getCachedBitmap and requestBitmap misses.
     */
    protected void queueWebLoad(String url) {
        LoadRequest request = (LoadRequest) webLoader.getQueue().obtain();
        if (request == null)
            request = new LoadRequest(url);
        else
            request.setKey(url);
        webLoader.start();
        webLoader.getQueue().enqueue(request);
    }

    /**
     * Serves web URLs from the disk cache, forwards misses to the downloader, and prunes the disk
     * cache when its worker is about to go idle.
     */
    private class WebImageLoader extends ImageLoader {
        public WebImageLoader() {
            super("WebImageLoader");
        }

        // Cached files starting with this prefix are never removed by the cleanup
        private String getFilePrefix() {
            // The remote value may end in a wildcard, so "X*tail" gives "X"; a star at index 0 is
            // kept, since only a positive index cuts. The result gets the same ':' and '/'
            // replacement as getCacheFile so it matches cache file names.
            String urlPrefix = FirebaseRemoteConfig.getInstance().getString("CountryFlagsSource");
            if (TextUtils.isEmpty(urlPrefix))
                return "";
            int prefixIdx = urlPrefix.indexOf("*");
            if (prefixIdx > 0)
                urlPrefix = urlPrefix.substring(0, prefixIdx);
            return urlPrefix.replaceAll("[:/]", "|");
        }

        /**
         * Runs at most once per 600000 ms, which is ten minutes of wall-clock time. The stored
         * mode picks the pass: 1 (the default) means size and age, 2 means size or age, 3 means
         * age alone, and any other value means size alone. The timestamp is updated after
         * whichever pass ran.
         */
        private void cleanupIfDue() {
            long currentTime = System.currentTimeMillis();
            if (currentTime - LAST_CLEANUP_TIME < 600000)
                return;
            int cleanupMode = getCleanupMode();
            switch (cleanupMode) {
                case 1:
                    cleanupBySizeAndAge();
                    break;
                case 2:
                    cleanupBySizeOrAge();
                    break;
                case 3:
                    cleanupByAge();
                    break;
                default:
                    cleanupBySize();
                    break;
            }
            LAST_CLEANUP_TIME = currentTime;
        }

        /**
         * Deletes each file older than the expiration period, except names starting with the
         * protected prefix. listFiles gives null when the directory is missing or unreadable,
         * which ends the pass, and yielding between files lets other threads run during a long
         * pass.
         */
        private void cleanupByAge() {
            File[] listFiles = cacheDir.listFiles();
            if (listFiles == null)
                return;
            long expirationMillis = getExpirationMillis();
            long currentTime = System.currentTimeMillis();
            String filePrefix = getFilePrefix();
            // An empty prefix would match every name through startsWith, so that case loops
            // without the prefix test; otherwise nothing could ever be deleted.
            boolean isEmpty = TextUtils.isEmpty(filePrefix);
            if (!isEmpty) {
                for (File file : listFiles) {
                    if (!file.getName().startsWith(filePrefix)) {
                        long age = currentTime - file.lastModified();
                        if (age > expirationMillis)
                            file.delete();
                    }
                    Thread.yield();
                }
            } else {
                for (File file : listFiles) {
                    long age = currentTime - file.lastModified();
                    if (age > expirationMillis)
                        file.delete();
                    Thread.yield();
                }
            }
        }

        /**
         * Walks files newest first, adding each size to a running total, and deletes every file
         * from the one that pushes the total past maxBytes. With a 10 MB limit and files of 4, 4
         * and 4 MB, the totals are 4, 8 and 12, so only the oldest goes. Deleted sizes stay in the
         * total, so each older file after that is deleted too. Protected files are neither counted
         * nor deleted.
         */
        private void cleanupBySize() {
            File[] listFiles = cacheDir.listFiles();
            if (listFiles == null)
                return;
            Arrays.sort(listFiles, createModifiedComparator());
            String filePrefix = getFilePrefix();
            boolean isEmpty = TextUtils.isEmpty(filePrefix);
            long maxBytes = getMaxCacheBytes();
            long currentSize = 0L;
            if (!isEmpty) {
                for (File file : listFiles) {
                    if (!file.getName().startsWith(filePrefix)) {
                        currentSize += file.length();
                        if (currentSize > maxBytes)
                            file.delete();
                    }
                    Thread.yield();
                }
            } else {
                for (File file : listFiles) {
                    currentSize += file.length();
                    if (currentSize > maxBytes)
                        file.delete();
                    Thread.yield();
                }
            }
        }

        /**
         * Same newest-first running total, but a file past the limit is deleted only if it is also
         * older than the expiration period, so recent files survive even while the cache is over
         * its limit.
         */
        private void cleanupBySizeAndAge() {
            File[] listFiles = cacheDir.listFiles();
            if (listFiles == null)
                return;
            Arrays.sort(listFiles, createModifiedComparator());
            String filePrefix = getFilePrefix();
            boolean isEmpty = TextUtils.isEmpty(filePrefix);
            long maxBytes = getMaxCacheBytes();
            long currentSize = 0L;
            long expirationMillis = getExpirationMillis();
            long currentTime = System.currentTimeMillis();
            if (!isEmpty) {
                for (File file : listFiles) {
                    if (!file.getName().startsWith(filePrefix)) {
                        long age = currentTime - file.lastModified();
                        currentSize += file.length();
                        if (currentSize > maxBytes && age > expirationMillis)
                            file.delete();
                    }
                    Thread.yield();
                }
            } else {
                for (File file : listFiles) {
                    long age = currentTime - file.lastModified();
                    currentSize += file.length();
                    if (currentSize > maxBytes && age > expirationMillis)
                        file.delete();
                    Thread.yield();
                }
            }
        }

        /**
         * Deletes a file when either test holds: it lies past the size limit in the newest-first
         * total, or it is older than the expiration period.
         */
        private void cleanupBySizeOrAge() {
            File[] listFiles = cacheDir.listFiles();
            if (listFiles == null)
                return;
            Arrays.sort(listFiles, createModifiedComparator());
            String filePrefix = getFilePrefix();
            boolean isEmpty = TextUtils.isEmpty(filePrefix);
            long maxBytes = getMaxCacheBytes();
            long currentSize = 0L;
            long expirationMillis = getExpirationMillis();
            long currentTime = System.currentTimeMillis();
            if (!isEmpty) {
                for (File file : listFiles) {
                    if (!file.getName().startsWith(filePrefix)) {
                        long age = currentTime - file.lastModified();
                        currentSize += file.length();
                        if (currentSize > maxBytes || age > expirationMillis)
                            file.delete();
                    }
                    Thread.yield();
                }
            } else {
                for (File file : listFiles) {
                    long age = currentTime - file.lastModified();
                    currentSize += file.length();
                    if (currentSize > maxBytes || age > expirationMillis)
                        file.delete();
                    Thread.yield();
                }
            }
        }

        @Override
        protected void load(String imageUrl) {
            File imageFile = getCacheFile(imageUrl);
            if (imageFile.exists()) {
                Bitmap bitmap = null;
                try (FileInputStream inputStream = new FileInputStream(imageFile)) {
                    bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
                } catch (Exception e) {
                    if (App.isDebug())
                        e.printStackTrace();
                }
                postResult(imageUrl, bitmap);
                return;
            }
            queueDownload(imageUrl);
        }

        @Override
        protected boolean canStop() {
            cleanupIfDue();
            return getQueue().pendingCount() > 0 ? false : super.canStop();
        }
    }

    private class WebImageDownloader extends ImageLoader {
        public WebImageDownloader() {
            super("WebImageDownloader");
        }

        @Override
        protected void onThreadStart() {
            if (!cacheDir.exists())
                cacheDir.mkdirs();
        }

        @Override
        protected void load(String key) {
            boolean needResult = true;
            Bitmap bitmap = null;
            File cacheFile = getCacheFile(key);
            if (!cacheFile.exists()) {
                HttpURLConnection connection = null;
                try {
                    // The URL passes through MediaHelper.upgradeToHttps before the first request,
                    // and every redirect target does too.
                    Uri uri = MediaHelper.upgradeToHttps(Uri.parse(key));
                    URL url = new URL(uri.toString());
                    int redirectCount = 0;
                    int responseCode = 0;

                    // Allows up to eleven requests, since redirectCount runs from 1 through 11
                    // before the condition fails. A 3xx whose Location differs from the current
                    // URI is followed, resolved against the current URL so relative locations
                    // work. A missing Location or one equal to the current URI ends the loop with
                    // that 3xx code.
                    while (redirectCount <= 10) {
                        redirectCount++;

                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestProperty("User-Agent", "Spectrolizer/1.0");
                        // A timeout raises SocketTimeoutException, which is not a SocketException,
                        // so it reaches the general catch and posts null rather than nothing.
                        connection.setReadTimeout(10000);
                        connection.setConnectTimeout(3000);
                        connection.connect();

                        responseCode = connection.getResponseCode();

                        if (responseCode >= 300 && responseCode < 400) {
                            String location = connection.getHeaderField("Location");
                            if (location == null) break;

                            Uri redirectUri = MediaHelper.upgradeToHttps(Uri.parse(url.toURI().resolve(location).toString()));

                            if (!redirectUri.equals(uri)) {
                                uri = redirectUri;
                                connection.disconnect();
                                url = new URL(uri.toString());
                                continue;
                            }
                        }
                        break;
                    }

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = connection.getInputStream();
                        bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
                        inputStream.close();

                        if (bitmap != null) {
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            int maxDim = Math.max(width, height);
                            // Scales so the longer side becomes 256 and the other side keeps the
                            // ratio, truncated; for example 1000 x 600 gives 256 / (1000 / 600) =
                            // 153.6, so the result is 256 x 153. Images whose sides are both at
                            // most 256 are stored as decoded.
                            if (maxDim > thumbnailMaxSize) {
                                if (width > height) {
                                    int thumbHeight = (int) (256.0 / ((double) width / height));
                                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, 256, thumbHeight, 2);
                                } else {
                                    int thumbWidth = (int) (256.0 / ((double) height / width));
                                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, thumbWidth, 256, 2);
                                }
                            }

                            // PNG is lossless and ignores the quality value; a write failure is
                            // only logged, and the bitmap is still posted.
                            try (FileOutputStream out = new FileOutputStream(cacheFile)) {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            } catch (Exception ex) {
                                if (App.isDebug()) ex.printStackTrace();
                            }
                        } else {
                            needResult = false;
                        }
                    } else {
                        needResult = false;
                    }
                } catch (SocketException | SSLHandshakeException ex) {
                    if (App.isDebug()) ex.printStackTrace();
                    needResult = false;
                } catch (Exception ex) {
                    if (App.isDebug()) ex.printStackTrace();
                } finally {
                    if (connection != null) connection.disconnect();
                }
            } else {
                // A file that appeared after the URL was queued, for example from an earlier
                // request for the same URL, is decoded instead of being fetched a second time.
                try (FileInputStream fis = new FileInputStream(cacheFile)) {
                    bitmap = BitmapFactory.decodeStream(fis, null, decodeOptions);
                } catch (Exception ex) {
                    if (App.isDebug()) ex.printStackTrace();
                }
            }

            if (needResult) {
                postResult(key, bitmap);
            }
        }
    }

    /**
     * Loads pictures for content URIs through the ContentResolver, with one MediaMetadataRetriever
     * for each run of the worker thread.
     */
    private class ContentImageLoader extends ImageLoader {
        private final ContentResolver resolver;
        private MediaMetadataRetriever retriever;

        public ContentImageLoader(ContentResolver resolver) {
            super("ContentImageLoader");
            this.resolver = resolver;
        }

        @Override
        protected void onThreadStart() {
            // Created on the worker thread and reused for every request during that run;
            // onThreadStop releases it.
            retriever = new MediaMetadataRetriever();
        }

        @Override
        protected void load(String contentUri) {
            // success decides whether a result is posted. A found picture posts it, while a null
            // descriptor or an unexpected exception posts null. A missing file, or an opened
            // source with no picture, posts nothing and leaves the key marked as queued.
            boolean success = false;
            Bitmap bitmap = null;
            boolean isAlbumArt = contentUri.startsWith("content://albumart");
            Uri uri = isAlbumArt
                    ? Uri.parse(contentUri.replace("content://albumart", "content://media/external/audio/albumart"))
                    : Uri.parse(contentUri);

            AssetFileDescriptor assetFd = null;
            try {
                assetFd = resolver.openTypedAssetFileDescriptor(uri, "*/*", null, null);
                if (assetFd != null) {
                    if (isAlbumArt) {
                        bitmap = BitmapFactory.decodeFileDescriptor(assetFd.getFileDescriptor(), null, decodeOptions);
                    } else {
                        retriever.setDataSource(assetFd.getFileDescriptor());
                        byte[] embeddedPicture = null;
                        try {
                            embeddedPicture = retriever.getEmbeddedPicture();
                        } catch (Exception ignore) {
                        }
                        if (embeddedPicture != null) {
                            bitmap = BitmapFactory.decodeByteArray(embeddedPicture, 0, embeddedPicture.length, decodeOptions);
                        }
                    }

                    // Same scaling as the downloader to fit thumbnailMaxSize; for example 300 x
                    // 900 gives a width of 256 / 3 = 85.33, so the result is 85 x 256.
                    if (bitmap != null) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        int maxDimension = Math.max(width, height);
                        if (maxDimension > thumbnailMaxSize) {
                            if (width > height) {
                                int scaledHeight = (int) (thumbnailMaxSize / ((double) width / height));
                                bitmap = ThumbnailUtils.extractThumbnail(bitmap, thumbnailMaxSize, scaledHeight, 2);
                            } else {
                                int scaledWidth = (int) (thumbnailMaxSize / ((double) height / width));
                                bitmap = ThumbnailUtils.extractThumbnail(bitmap, scaledWidth, thumbnailMaxSize, 2);
                            }
                        }
                        success = true;
                    }
                } else {
                    success = true;
                }
            } catch (FileNotFoundException ex) {
                success = false;
            } catch (Exception ex) {
                if (App.isDebug()) {
                    ex.printStackTrace();
                }
                success = true;
            } finally {
                // Closing happens in finally, so the descriptor is released on every path,
                // including after a failed decode.
                if (assetFd != null) {
                    try {
                        assetFd.close();
                    } catch (IOException ex) {
                        if (App.isDebug()) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            if (success) {
                postResult(contentUri, bitmap);
            }
        }

        @Override
        protected void onThreadStop() {
            try {
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads the embedded picture of a media file at an absolute path, with one retriever for each
     * run of the worker thread.
     */
    private class FileImageLoader extends ImageLoader {
        private MediaMetadataRetriever retriever;

        public FileImageLoader() {
            super("FileImageLoader");
        }

        @Override
        protected void onThreadStart() {
            retriever = new MediaMetadataRetriever();
        }

        @Override
        protected void load(String filePath) {
            // A path the retriever rejects with IllegalArgumentException posts nothing, and so
            // does a file without a decodable picture, through the early return. Other exceptions
            // post null, so the next lookup can queue the key again.
            boolean success;
            Bitmap bitmap = null;
            try {
                // setDataSource throws IllegalArgumentException for a path it cannot use, and the
                // outer catch turns that into no result.
                retriever.setDataSource(filePath);
                byte[] embeddedPicture = null;
                try {
                    // Failures while reading the picture are swallowed, so they count the same as
                    // a file with no picture.
                    embeddedPicture = retriever.getEmbeddedPicture();
                } catch (Exception ex) {
                }
                try {
                    if (embeddedPicture != null)
                        bitmap = BitmapFactory.decodeByteArray(embeddedPicture, 0, embeddedPicture.length, decodeOptions);
                    if (bitmap == null)
                        return;
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    int maxDimension = Math.max(width, height);
                    if (maxDimension > thumbnailMaxSize) {
                        if (width > height) {
                            int scaledHeight = (int) (thumbnailMaxSize / ((double) width / height));
                            bitmap = ThumbnailUtils.extractThumbnail(bitmap, thumbnailMaxSize, scaledHeight, 2);
                        } else {
                            int scaledWidth = (int) (thumbnailMaxSize / ((double) height / width));
                            bitmap = ThumbnailUtils.extractThumbnail(bitmap, scaledWidth, thumbnailMaxSize, 2);
                        }
                    }
                    success = true;
                } catch (IllegalArgumentException ex) {
                    success = false;
                } catch (Exception ex) {
                    success = true;
                    if (App.isDebug())
                        ex.printStackTrace();
                }
            } catch (IllegalArgumentException ex) {
                success = false;
            } catch (Exception ex) {
                success = true;
                if (App.isDebug())
                    ex.printStackTrace();
            }
            if (success)
                postResult(filePath, bitmap);
        }

        @Override
        protected void onThreadStop() {
            try {
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // Newest files first
    private static Comparator<File> createModifiedComparator() {
        return new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                long mod1 = file1.lastModified();
                long mod2 = file2.lastModified();
                // Negating the comparison gives descending modification time, so the size passes
                // count the newest files first and keep them.
                return Long.compare(mod1, mod2) * -1;
            }
        };
    }

    /**
     * Runs on the Handler's thread for every posted result. The key is re-recorded even for null,
     * replacing emptyRef, so a later lookup retries a null result. Listeners hear only non-null
     * bitmaps, under a wake lock held at most five seconds.
     */
    protected void onBitmapLoaded(String key, Bitmap bitmap) {
        weakBitmaps.put(key, new WeakReference(bitmap));
        if (bitmap != null) {
            PowerManager.WakeLock wake = acquireWakeLock(5000);
            notifyListeners(key, bitmap);
            MediaHelper.releaseWakeLock(wake);
        }
    }

    /**
     * Also records the bitmap, so calling this directly updates the weak cache as well as the
     * listeners.
     */
    protected void notifyListeners(String key, Bitmap bitmap) {
        weakBitmaps.put(key, new WeakReference(bitmap));
        for (ImageListener imageListener : listeners)
            imageListener.onImageLoaded(key, bitmap);
    }

    /**
     * Pooled queue entry: the ChunkState is what ChunkPool tracks for it, and setKey lets a
     * recycled entry carry a new key.
     */
    private static class LoadRequest implements BufferContracts.StateProvider {
        private final BufferContracts.ChunkState state = new BufferContracts.ChunkState();
        private String key;

        LoadRequest(String key) {
            this.key = key;
        }

        @Override
        public BufferContracts.ChunkState getState() {
            return state;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }

    /**
     * Base for the four loaders. A worker thread started on demand drains a pooled request queue,
     * calling load for each key, and load reports back through postResult. Subclasses hook
     * onThreadStart, onThreadStop and canStop around the thread's life.
     */
    private abstract class ImageLoader {
        public final String threadName;
        private final Handler handler;
        private Thread thread = null;
        private PowerManager.WakeLock wakeLock;
        private final ChunkPool queue = new ChunkPool(60);
        /**
         * Keeps running while thread still names this thread; stop or a later start changes the
         * field and ends the loop at its next check. Each request runs under the loader's own wake
         * lock of up to five seconds.
         */
        private final Runnable workerLoop = new Runnable() {
            @Override
            public void run() {
                Thread currentThread = Thread.currentThread();
                ImageLoader.this.onThreadStart();
                while (thread == currentThread) {
                    LoadRequest request = (LoadRequest) queue.poll();
                    if (request != null) {
                        PowerManager.WakeLock lock = acquireWakeLock(5000);
                        processRequest(request);
                        MediaHelper.releaseWakeLock(lock);
                        continue;
                    }
                    try {
                        synchronized (queue) {
                            // The elapsed check tells a full ten-second timeout apart from an
                            // early notify; after a notify the loop goes back to poll.
                            long waitStart = SystemClock.elapsedRealtime();
                            queue.wait(10000L);
                            // Stop after an idle period with nothing queued
                            if (SystemClock.elapsedRealtime() - waitStart >= 10000L && queue.pendingCount() == 0) {
                                if (ImageLoader.this.canStop())
                                    break;
                            }
                            continue;
                        }
                    } catch (InterruptedException e) {
                        if (App.isDebug())
                            e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                }
                ImageLoader.this.onThreadStop();
                // Clears the field only if no newer thread has replaced it, so a start that
                // happened meanwhile is not undone.
                if (thread == currentThread)
                    thread = null;
            }
        };

        public ImageLoader(String name) {
            threadName = name;
            // new Handler() binds to the Looper of the constructing thread, and onBitmapLoaded
            // runs there.
            handler = new Handler();
        }

        /**
         * Notifying on the queue's monitor cuts short the worker's ten-second wait, so it sees a
         * cleared thread field sooner.
         */
        private void wakeWorker() {
            try {
                synchronized (queue) {
                    queue.notifyAll();
                }
            } catch (Exception e) {
                if (App.isDebug())
                    e.printStackTrace();
            }
        }

        /**
         * Same lazy create-and-acquire pattern as the outer acquireWakeLock, but each loader keeps
         * its own lock.
         */
        protected PowerManager.WakeLock acquireWakeLock(long time) {
            PowerManager.WakeLock wakeLock = null;
            if (!App.isWakeLockDisabled()) {
                if (this.wakeLock == null) {
                    wakeLock = App.newWakeLock("ThreadName");
                    this.wakeLock = wakeLock;
                }

                PowerManager.WakeLock wakeLock2 = this.wakeLock;
                if (wakeLock2 != null && time > 0) {
                    try {
                        wakeLock2.acquire(time);
                    } catch (Exception e) {
                        return null;
                    }
                }
                return this.wakeLock;
            }
            return null;
        }

        public ChunkPool getQueue() {
            return queue;
        }

        protected void onThreadStop() {

        }

        protected boolean canStop() {
            return true;
        }

        protected void onThreadStart() {

        }

        protected void postResult(final String key, final Bitmap bitmap) {
            // Hands the result to the Handler's thread, so onBitmapLoaded and the listeners run
            // there rather than on the worker.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onBitmapLoaded(key, bitmap);
                }
            });
        }

        protected abstract void load(String key);

        /**
         * The request is recycled right after load, so load must not keep it. While more than 32
         * remain pending, the surplus is polled and reported with null bitmaps; with 40 pending, 8
         * are dropped. Each dropped key can be queued again by a later lookup, since null replaces
         * emptyRef.
         */
        protected void processRequest(LoadRequest request) {
            load(request.getKey());
            queue.recycle(request);
            // Drop requests beyond the backlog limit, reporting them without a bitmap
            while (queue.pendingCount() > 32) {
                LoadRequest request2 = (LoadRequest) queue.poll();
                postResult(request2.getKey(), null);
                queue.recycle(request2);
            }
        }

        /**
         * Does nothing while a worker exists. The field is set before the thread starts, so the
         * new loop's identity check passes from its first iteration.
         */
        public void start() {
            if (thread != null)
                return;
            thread = new Thread(workerLoop, threadName);
            thread.start();
        }

        /**
         * Clears the field first so the loop exits at its next check, then wakes it from its wait.
         * It waits up to 100 ms for the thread to finish and interrupts it if it is still running,
         * for example inside a long load.
         */
        public void stop() {
            Thread previous = thread;
            if (previous == null)
                return;
            thread = null;

            wakeWorker();

            try {
                previous.join(100);
            } catch (InterruptedException e) {
                if (App.isDebug())
                    e.printStackTrace();
                Thread.currentThread().interrupt();
            }

            if (previous.isAlive())
                previous.interrupt();
        }
    }

    public void setCleanupMode(int mode) {
        // The value is read by cleanupIfDue on its next pass: 1 means size and age, 2 size or age,
        // 3 age alone, and any other value size alone.
        prefsEditor.putInt("CachedWebImagesCleanupMode", mode);
        prefsEditor.apply();
    }


    public int getCleanupMode() {
        // Defaults to 1, size and age, when never set.
        return prefs.getInt("CachedWebImagesCleanupMode", 1);
    }

    public void setExpirationPeriod(int period) {
        prefsEditor.putInt("CachedWebImagesExpirationPeriod", period);
        prefsEditor.apply();
    }


    public int getExpirationPeriod() {
        // Defaults to 0, which getExpirationMillis maps to one day, as it does any value other
        // than -2, -1, 1 and 2.
        return prefs.getInt("CachedWebImagesExpirationPeriod", 0);
    }

    public long getExpirationMillis() {
        // The result is in milliseconds, compared against the current time minus each file's
        // last-modified time.
        switch (getExpirationPeriod()) {
            case -2:
                return 21600000; // 6h
            case -1:
                return 43200000; // 12h
            case 1:
                return 172800000; // 2d
            case 2:
                return 345600000; // 4d
        }
        return 86400000; // 1d
    }

    public void setStorageLimit(int limit) {
        prefsEditor.putInt("CachedWebImagesStorageLimit", limit);
        prefsEditor.apply();
    }

    public int getStorageLimit() {
        // Stored as an index, not bytes; getMaxCacheBytes turns it into a byte limit.
        return prefs.getInt("CachedWebImagesStorageLimit", 0);
    }

    public int getMaxCacheBytes() {
        // Index 0 gives 10 MB, which is 10485760 bytes, and index 2 gives 30 MB. The product is an
        // int, so it stays in range only up to an index of 203, which gives 2040 MB.
        int limitIdx = getStorageLimit();
        int limitSize = (limitIdx + 1) * 10;
        return (limitSize * 1024 * 1024); // in steps of 10 MB
    }
}
