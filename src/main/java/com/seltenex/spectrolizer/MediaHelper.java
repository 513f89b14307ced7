/*
 * Static helpers for an Android media app. They resolve content, document and file URIs to disk
 * paths through MediaStore queries, move, copy and delete files with a document-provider fallback,
 * and save bitmaps on a background thread. They also format durations, sizes and paths for
 * display, and cover small view and theme tasks. Path lookups funnel into queryDataPath, which
 * reads the _data column, and deletion runs deleteFile → deleteDocumentUri → getDocumentUriForPath
 * → getMediaUri → getMediaId. Shared static state holds the cleartext flag used by upgradeToHttps
 * and the trustedHosts set read by the process-wide hostname verifier that addTrustedHost
 * installs, so setTrustedHostsEnabled(true) must come before addTrustedHost for that set to exist.
 * Most failures are printed and reported through return values or an optional ErrorHolder rather
 * than thrown.
 */
package com.seltenex.spectrolizer;

import app.res.ErrorHolder;
import androidx.documentfile.provider.DocumentFile;
import app.resources.ThemeAttr;

import androidx.collection.ArrayMap;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.security.NetworkSecurityPolicy;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Declared abstract and used only through its static members and nested types; it holds no
 * instance state.
 */
public abstract class MediaHelper {

    // True when cleartext traffic is not permitted, so http URIs get upgraded to https
    private static boolean cleartextBlocked = !isCleartextPermitted();

    /**
     * Each line gets '\n' appended, so non-empty output always ends with a newline and CRLF
     * endings come out as LF. Decoding uses the platform default charset. A read error stops the
     * loop and returns what was gathered so far, and the reader is closed in both cases.
     */
    public static String readRawResource(Context context, int resId) {
        InputStream inputStream = context.getResources().openRawResource(resId);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder body = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                body.append(line);
                body.append('\n');
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return body.toString();
    }

    public static Uri upgradeToHttps(Uri uri) {
        if (cleartextBlocked) {
            String schemeName = uri.getScheme();
            if (schemeName != null) {
                if ("http".equalsIgnoreCase(schemeName))
                    return uri.buildUpon().scheme("https").build();
            }
        }
        return uri;
    }

    /**
     * Gate read by addTrustedHost; while it is false and no set exists yet, no set or verifier
     * gets created.
     */
    private static boolean trustedHostsEnabled = false;
    /**
     * Host names the verifier from addTrustedHost accepts without the default check. It stays null
     * until addTrustedHost runs while enabled, and is never reset afterwards.
     */
    private static HashSet trustedHosts;

    /**
     * Also refreshes cleartextBlocked, because the static initializer reads the policy only once,
     * at class load. Disabling later does not remove an installed verifier or set, and
     * addTrustedHost keeps adding to the set once it exists.
     */
    public static void setTrustedHostsEnabled(boolean hostsEnabled) {
        cleartextBlocked = !isCleartextPermitted();
        trustedHostsEnabled = hostsEnabled;
    }

    /**
     * Checks common su binary locations; a check that fails with an exception counts as rooted.
     */
    public static boolean isDeviceRooted() {

        final String[] checkPaths =
            {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su",
                "/su/bin/su"};

        for (String p : checkPaths) {
            File f = new File(p);
            try {
                if (f.exists()) {
                    return true;
                }
            } catch (Exception e) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFileUri(Uri uri) {
        return ContentResolver.SCHEME_FILE.equals(uri.getScheme());
    }

    public static boolean isContentUri(Uri uri) {
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    /**
     * Requires both the content scheme and recognition by DocumentsContract; other content URIs
     * are handled by the plain content branch of getPathFromUri.
     */
    public static boolean isDocumentContentUri(Context c, Uri uri) {
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
            && DocumentsContract.isDocumentUri(c, uri);
    }

    public static boolean isTreeUri(Uri uri) {

        final List<String> paths = uri.getPathSegments();
        return (paths.size() >= 2 && "tree".equals(paths.get(0)));
    }

    private static boolean isExternalStorageAuthority(String authority) {
        return "com.android.externalstorage.documents".equals(authority);
    }

    /**
     * @param uri content or file uri for the file.
     * @return file path on disk or null if it can't be resolved.
     */
    public static String getPathFromUri(final Context context, final Uri uri) {
        // Branch order matters here. File URIs return their path directly, document URIs are
        // decoded by authority, and only other content URIs reach the generic _data query.
        // Document URIs from any other authority, and unmatched id formats, end in null.
        if (context == null || uri == null)
            return null;

        if (isFileUri(uri))
            return uri.getPath();

        if (isDocumentContentUri(context, uri)) {
            final String docId = DocumentsContract.getDocumentId(uri);
            final String authority = uri.getAuthority();

            if (isMediaDocumentsAuthority(authority)) {
                // Media document ids look like "audio:42". The prefix picks the MediaStore table:
                // image, video or audio, with any other prefix falling back to images. The number
                // is then matched against _id.
                String[] split = docId.split(":");
                if (split.length == 2) {
                    final String type = split[0];
                    final String id = split[1];
                    Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    if (!"image".equals(type)) {
                        if ("video".equals(type)) {
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else if ("audio".equals(type)) {
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        }
                    }
                    final String selection = "_id = ?";
                    return queryDataPath(context.getContentResolver(), contentUri, selection, new String[] {id});
                }
            } else if (isDownloadsAuthority(authority)) {
                // The document id is expected to be numeric and is appended to the public
                // downloads URI. If parsing or the query throws, an id of the form "prefix:path"
                // such as "x:/a/b.mp3" yields "/a/b.mp3"; ids with no colon or several colons give
                // null.
                try {
                    final Uri contentUri = ContentUris
                        .withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return queryDataPath(context.getContentResolver(), contentUri, null);
                } catch (Exception ignored) {
                    // Fall back to the path part of a "type:path" document id
                    String[] split = docId.split(":");
                    if (split.length == 2) {
                        return split[1];
                    }
                }
            } else if (isExternalStorageAuthority(authority)) {
                // Ids have the form "volume:relative path". "primary" maps onto the primary
                // external storage directory, e.g. "primary:Music/a.mp3" gives that directory plus
                // "/Music/a.mp3". Any other volume becomes /storage/<volume>/<path> and is
                // returned only if that file exists.
                String[] split = docId.split(":");
                if (split.length == 2) {
                    String type = split[0];
                    String path = split[1];
                    if ("primary".equalsIgnoreCase(type)) {
                        return Environment.getExternalStorageDirectory() + "/" + path;
                    }
                    path = String.format("/storage/%1$s/%2$s", type, path);
                    File f = new File(path);
                    if (f.exists())
                        return path;
                }
            }
        } else if (isContentUri(uri)) {
            // For this authority the last path segment is returned as is, with no query.
            if (isGooglePhotosAuthority(uri.getAuthority()))
                return uri.getLastPathSegment();
            return queryDataPath(context.getContentResolver(), uri, null);
        }
        return null;
    }

    private static boolean isGooglePhotosAuthority(String authority) {
        return "com.google.android.apps.photos.content".equals(authority);
    }

    /**
     * Each entry is first renamed into the target; if that fails, it is copied and the source
     * deleted. A failed copy skips the delete, so the source survives. Subdirectories that cannot
     * be renamed fail in copyFile and stay behind. The final delete of sourceDirectory succeeds
     * only if everything has left it, since File.delete does not remove non-empty directories.
     */
    public static void moveDirectoryContents(File sourceDirectory, File targetDirectory) {
        File[] files = sourceDirectory.listFiles();
        if (files != null && files.length > 0) {
            // Target files keep the source file name under the target's absolute path.
            String fileNamePrefix = targetDirectory.getAbsoluteFile() + "/";
            for (File sourceFile : files) {
                File targetFile = new File(fileNamePrefix + sourceFile.getName());
                if (!sourceFile.renameTo(targetFile)) {
                    try {
                        copyFile(sourceFile, targetFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    try {
                        sourceFile.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        try {
            sourceDirectory.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false instead of throwing when the start fails, for example when no app handles the
     * URL or the context cannot start activities this way.
     */
    public static boolean openUrl(Context context, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Focus is cleared before removal. Views with no parent, or with a parent that is not a
     * ViewGroup, are left untouched.
     */
    public static void removeFromParent(View v) {
        ViewParent parent = v.getParent();
        if (parent instanceof ViewGroup) {
            v.clearFocus();
            ((ViewGroup) parent).removeView(v);
        }
    }

    public static String replaceFileName(String url, String newFileName) {
        int slash = url.lastIndexOf("/");
        int dot = url.lastIndexOf(".");
        String result = newFileName;
        if (slash > -1)
            result = url.substring(0, slash + 1) + result;
        if (dot > -1 && dot > slash) {
            result += url.substring(dot);
        }
        return result;
    }

    /**
     * Checking isHeld first avoids the RuntimeException thrown when releasing a lock that is not
     * held; any other release failure is only printed.
     */
    public static void releaseWakeLock(PowerManager.WakeLock wakeLock) {
        if (wakeLock == null || !wakeLock.isHeld())
            return;
        try {
            wakeLock.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always encodes as JPEG at the given quality, whatever the file name says, and writes into
     * the public Pictures directory, overwriting any existing file. Returns null if opening or
     * writing throws.
     */
    public static File saveBitmapToPictures(Bitmap bitmap, String filename, int quality) {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(root, filename);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (Exception e) {
			e.printStackTrace();
			file = null;
		}
		return file;
    }

    /**
     * Runs one save on a new thread, then posts a media scan of the result back to the thread that
     * created the instance. The no-argument Handler binds to the creating thread's Looper, so
     * construction needs a thread that has one.
     */
    private static class ImageSaver {

        private final Handler handler = new Handler();
        private final Bitmap bitmap;
        private final String fileName;
        private final int quality;
        private File savedFile;
        /**
         * Runs on the worker thread. The scan is posted even after a failed save and then does
         * nothing, because savedFile is null. Clearing worker afterwards lets start run again on
         * this instance.
         */
        private final Runnable saveRunnable = new Runnable() {
            @Override
            public void run() {
                savedFile = saveBitmapToPictures(bitmap, fileName, quality);
                handler.post(scanRunnable);
                worker = null;
            }
        };
        /**
         * Runs on the handler's thread and asks the media scanner to index the saved file.
         */
        private final Runnable scanRunnable = new Runnable() {
            @Override
            public void run() {
                if (savedFile != null) {
                    try {
                        App.getContext()
                            .sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(savedFile)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        private Thread worker;

        public ImageSaver(Bitmap bitmap, String fileName, int quality) {
            this.bitmap = bitmap;
            this.fileName = fileName;
            this.quality = quality;
        }

        /**
         * Ignores calls while a save is in progress. saveBitmapAsync creates a fresh instance per
         * call, so separate saves can run at the same time.
         */
        public void start() {

            if (worker != null)
                return;
            worker = new Thread(saveRunnable);
            worker.start();
        }

    }

    public static void saveBitmapAsync(Bitmap bitmap, String filename, int quality) {
        new ImageSaver(bitmap, filename, quality).start();
    }

    /**
     * Returns {directory with trailing separator, name}; a colon is the separator when there is no
     * slash. One trailing separator is dropped first, e.g. "dir/sub/" gives {"dir/", "sub"}, "a:b"
     * gives {"a:", "b"} and "abc:" gives {"", "abc"}. Null or empty input gives two empty strings.
     */
    public static String[] splitPathAndName(String url) {
        String[] result = new String[2];
        if (TextUtils.isEmpty(url)) {
            result[0] = result[1] = "";
            return result;
        }
        int slashIndex = url.lastIndexOf("/");
        if (slashIndex == -1) {
            slashIndex = url.lastIndexOf(":");
            if (slashIndex >= url.length() - 1) {
                url = url.substring(0, url.length() - 1);
                slashIndex = -1;
            }
        } else if (slashIndex >= url.length() - 1) {
            url = url.substring(0, url.length() - 1);
            slashIndex = url.lastIndexOf("/");
        }
        result[0] = url.substring(0, slashIndex + 1);
        result[1] = url.substring(slashIndex + 1);
        return result;
    }

    public static String trimOrNull(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Scales by the display density, e.g. 16 dp on a 3.0-density screen gives 48.0 px.
     */
    public static float dpToPx(Context c, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources()
            .getDisplayMetrics());
    }

    // Strips the app-specific part of each external files dir to get the storage volume roots.
    public static String[] getStorageRoots(Context context) {
        // Entries for unavailable volumes come back null and are skipped, so the array can be
        // shorter than the volume count. Only the text before the first "/Android/" is kept, e.g.
        // "/storage/emulated/0/Android/data/p/files" gives "/storage/emulated/0".
        File[] files = context.getExternalFilesDirs(null);
        ArrayList<String> names = new ArrayList<>();
        names.ensureCapacity(files.length);
        for (File f : files) {
            if (f != null) {
                String[] parts = f.getAbsolutePath().split("/Android/", 2);
                names.add(parts[0]);
            }
        }
        return names.toArray(new String[0]);
    }

    // Looks up the media entry for the path and converts it to a document uri (API 26+).
    public static Uri getDocumentUriForPath(Context context, Uri contentUri, String path,
        ErrorHolder errorHolder) {

        // Returns null below API 26, when the path has no row in contentUri, or when the
        // conversion throws; in that last case the exception goes into errorHolder.
        ContentResolver resolver = context.getContentResolver();
        Uri fileUri = getMediaUri(resolver, contentUri, path, errorHolder);
        if (Build.VERSION.SDK_INT >= 26 && fileUri != null) {
            try {
                return MediaStore.getDocumentUri(context, fileUri);
            } catch (Exception e) {
                e.printStackTrace();
                if (errorHolder != null) {
                    errorHolder.error = e;
                }
            }
        }
        return null;
    }

    private static String queryDataPath(ContentResolver resolver, Uri uri, String filter) {
        return queryDataPath(resolver, uri, filter, null);
    }

    /**
     * Reads only the _data column of the first row. Returns null when the provider gives no
     * cursor, no rows, or a null value.
     */
    private static String queryDataPath(ContentResolver resolver, Uri uri, String filter, String[] filterArgs) {
        Cursor cursor = resolver.query(uri, new String[] {"_data"}, filter, filterArgs, null);
        if (cursor == null)
            return null;
        final String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return path;

    }

    public static int getAccentColor(Context c) {
        return resolveThemeAttr(c, ThemeAttr.accentColor);
    }

    public static int getSecondaryThemeColor(Context c) {
        return resolveThemeAttr(c, ThemeAttr.secondaryColor);
    }

    /**
     * Follows resource references to the final value and returns its raw data word, normally a
     * color.
     */
    public static int resolveThemeAttr(Context context, int attrId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attrId, typedValue, true);
        return typedValue.data;
    }

    static HashSet getTrustedHosts() {
        return trustedHosts;
    }

    // Installs, once and only when enabled, a verifier that lets listed hosts pass hostname checks
    public static void addTrustedHost(String host) {
        // The verifier is built only on the first call made while enabled; later calls just add to
        // the set. Before any set exists and while disabled, the host is dropped.
        if (trustedHostsEnabled && trustedHosts == null) {
            trustedHosts = new HashSet<>();
            final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            // Reads the set through getTrustedHosts on every check, so hosts added later take
            // effect. Any other host goes to the default verifier captured when this one was
            // installed.
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    if (MediaHelper.getTrustedHosts().contains(hostname))
                        return true;
                    return defaultVerifier.verify(hostname, session);
                }
            };
            try {
                // Replaces the process-wide default for HttpsURLConnections created afterwards. A
                // failure here is ignored, which leaves the set in place with no verifier reading
                // it.
                HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
            } catch (Exception e) {
            }
        }
        if (trustedHosts != null)
            trustedHosts.add(host);
    }

    public static boolean isCleartextPermitted() {
        // NetworkSecurityPolicy offers this check only from API 23, so earlier releases report
        // cleartext as permitted.
        return (Build.VERSION.SDK_INT < 23)
            || NetworkSecurityPolicy.getInstance()
            .isCleartextTrafficPermitted();
    }

    public static void addTrustedHostFromUrl(URL url) {

        addTrustedHost(url.getHost());
    }

    /**
     * Uppercases only the first character, using the default locale, e.g. "rock" gives "Rock".
     * Null, empty and one-character strings come back unchanged.
     */
    public static String capitalize(String txt) {
        return (txt == null || txt.length() <= 1) ? txt : txt.substring(0, 1)
            .toUpperCase() + txt.substring(1);
    }

    /**
     * Fits the source aspect ratio into a targetSize square and centres it along the shorter side.
     * For 200x100 and size 64: h = (int)(64 / 2.0) = 32, top = (64 - 32) / 2 = 16, bottom = 48.
     * Equal sides fill the whole square.
     */
    public static void computeFitRect(int sourceWidth, int sourceHeight, int targetSize,
        Rect targetRect) {
        if (sourceWidth == sourceHeight) {
            targetRect.left = 0;
            targetRect.top = 0;
            targetRect.right = targetSize;
            targetRect.bottom = targetSize;
        } else if (sourceWidth > sourceHeight) {
            int h = (int) (targetSize / ((double) sourceWidth / sourceHeight));
            targetRect.left = 0;
            targetRect.right = targetSize;
            targetRect.top = (targetSize - h) / 2;
            targetRect.bottom = targetRect.top + h;
        } else {
            int w = (int) (targetSize / ((double) sourceHeight / sourceWidth));
            targetRect.top = 0;
            targetRect.bottom = targetSize;
            targetRect.left = (targetSize - w) / 2;
            targetRect.right = targetRect.left + w;
        }
    }

    /**
     * Deletes only direct children. Non-empty subdirectories stay, and failures are ignored.
     */
    public static void deleteFilesInDir(File path) {
        if (!path.exists())
            return;
        File[] files = path.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            try {
                file.delete();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Streams through a 1 KB buffer, creating or truncating dst. Both streams are closed even when
     * a read or write throws, and the exception propagates to the caller.
     */
    public static void copyFile(File src, File dst) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(src);
             FileOutputStream outputStream = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int length;
            while ((length = inputStream.read(buf)) > 0) {
                outputStream.write(buf, 0, length);
            }
        }
    }

    /**
     * Each constant carries an explicit numeric value, so the codes stay fixed even if the
     * constants are reordered, unlike ordinal().
     */
    public enum AppState {
        Initializing(0),
        Reinitializing(1),
        Interactive(2),
        Idle(3);

        public final int value;

        AppState(int value) {
            this.value = value;
        }
    }

    /**
     * Draws the drawable stretched to width x height into a new ARGB bitmap. When highlightPaint
     * is given, it then fills the whole canvas with that paint on top of the drawing. Width and
     * height must be positive, or createBitmap throws.
     */
    public static Bitmap drawToBitmap(Drawable drawable, int width, int height,
        Paint highlightPaint) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        if (highlightPaint != null) {
            canvas.drawPaint(highlightPaint);
        }
        return bitmap;
    }

    public static Bitmap drawSquareBitmap(Drawable drawable, int sideLength, Paint highlightPaint) {

        return drawToBitmap(drawable, sideLength, sideLength, highlightPaint);
    }

    private static boolean isMediaDocumentsAuthority(String authority) {
        return "com.android.providers.media.documents".equals(authority);
    }

    private static boolean isDownloadsAuthority(String authority) {
        return "com.android.providers.downloads.documents".equals(authority);
    }

    /**
     * A missing file counts as success. If the plain delete fails or throws and a context is
     * given, it falls back to a document-provider delete located through the MediaStore files
     * table. Without a context, the plain result is returned.
     */
    public static boolean deleteFile(String filePath, ErrorHolder errorHolder, Context context) {

        boolean result = false;
        try {
            File f = new File(filePath);
            if (!f.exists())
                return true;
            result = f.delete();
        } catch (Exception e) {
            e.printStackTrace();
            if (errorHolder != null)
                errorHolder.error = e;
        }
        if (context == null || result)
            return result;
        return deleteDocumentUri(context, MediaStore.Files.getContentUri("external"), filePath, errorHolder);

    }

    /**
     * Finds the row whose _data equals path and returns its _id. 0 means no match, no cursor or an
     * error; any exception goes into errorHolder.
     */
    public static long getMediaId(ContentResolver resolver, Uri uri, String path, ErrorHolder errorHolder) {

        Cursor cursor = null;
        long result = 0;
        try {
            cursor = resolver.query(uri, new String[] {"_id"}, "_data = ?", new String[] {path}, null);
            if (cursor == null)
                return 0;
            if (!cursor.moveToFirst()) {
                cursor.close();
                return 0;
            }

            result = cursor.getLong(0);
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (errorHolder != null)
                errorHolder.error = e;
        }
        return result;
    }

    /**
     * Appends the found id to contentUri, e.g. id 42 gives contentUri/42. Returns null when
     * getMediaId gives 0.
     */
    public static Uri getMediaUri(ContentResolver resolver, Uri contentUri, String path,
        ErrorHolder errorHolder) {

        long mediaId = getMediaId(resolver, contentUri, path, errorHolder);
        return mediaId == 0 ? null : ContentUris.withAppendedId(contentUri, mediaId);
    }

    /**
     * Returns true when the provider deletes the document, or reports it as not found, so an
     * already missing file counts as deleted. Below API 26, with no matching media row, or on any
     * other failure, it returns false.
     */
    public static boolean deleteDocumentUri(
        Context context, Uri contentUri, String path, ErrorHolder errorHolder) {
        if (Build.VERSION.SDK_INT >= 26) {
            Uri uri = getDocumentUriForPath(context, contentUri, path, errorHolder);
            if (uri != null) {
                try {
                    if (DocumentsContract.deleteDocument(context.getContentResolver(), uri))
                        return true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (errorHolder != null)
                        errorHolder.error = e;
                }
            }
        }
        return false;
    }

    public static String scrubLogText(String message) {
        try {
            String result = message.replace("Error while connecting to ad server", "ECAS");
            result = result.replace("Error connecting to ad server", "ECAS");
            result = result.replaceAll("[0-9]", "#");
            String[] parts = result.split("[@/=]+");
            if (parts.length > 1)
                result = parts[0] + "*";

            return result.length() > 100 ? result.substring(0, 99) : result;
        } catch (Exception ignored) {
            return "";
        }
    }

    // Sums the CRCs of all .dex entries in the archive
    public static long getDexChecksum(String file) {
        // If the archive cannot be opened, 0 is returned. Entries are matched by name suffix at
        // any depth, not only at the root.
        long sum = 0;
        try (ZipFile z = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> e = z.entries();
            while (e.hasMoreElements()) {
                ZipEntry zipEntry = e.nextElement();
                if (zipEntry.getName().endsWith(".dex")) {
                    sum += zipEntry.getCrc();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return sum;
    }

    /**
     * This is the file name PreferenceManager uses for default preferences, so both reach the same
     * store.
     */
    public static SharedPreferences getAppPreferences(Context c) {
        String name = c.getPackageName()+"_preferences";
        return c.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Document URIs ask the provider for the name through DocumentFile. Other URIs, or a lookup
     * that throws, fall back to the last path segment trimmed by getFileNameFromPath, and to the
     * whole URI string when there is no segment.
     */
    public static String getDisplayName(Context context, Uri uri) {
        if (isDocumentContentUri(context, uri)) {
            try {
                DocumentFile file = DocumentFile.fromSingleUri(context, uri);
                if (file != null)
                    return file.getName();
            } catch (Exception ignored) {
            }
        }
        String path = uri.getLastPathSegment();
        return path == null ? uri.toString() : getFileNameFromPath(path);
    }

    /**
     * Ratio to the 160 dpi baseline, e.g. 480 dpi gives 3.0.
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi / 160f;
    }

    /**
     * Minutes and seconds are total counts, so whole hours and minutes are subtracted to get each
     * field. 3,725,000 ms gives hours 1, minutes 62, seconds 3725, shown as "01:02:05"; 125,000 ms
     * gives "02:05". Leftover milliseconds are dropped.
     */
    public static String formatDurationMs(long duration) {
        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours,
                minutes - TimeUnit.HOURS.toMinutes(hours),
                seconds - TimeUnit.MINUTES.toSeconds(minutes));
        }
        return String.format("%02d:%02d",
            minutes - TimeUnit.HOURS.toMinutes(hours),
            seconds - TimeUnit.MINUTES.toSeconds(minutes));

    }

    /**
     * Same layout for a duration given in seconds, e.g. 3725 gives "01:02:05" and 59 gives
     * "00:59".
     */
    public static String formatDurationSec(long duration) {
        long hours = TimeUnit.SECONDS.toHours(duration);
        long minutes = TimeUnit.SECONDS.toMinutes(duration);
        long seconds = TimeUnit.SECONDS.toSeconds(duration);
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours,
                minutes - TimeUnit.HOURS.toMinutes(hours),
                seconds - TimeUnit.MINUTES.toSeconds(minutes));
        }
        return String.format("%02d:%02d",
            minutes - TimeUnit.HOURS.toMinutes(hours),
            seconds - TimeUnit.MINUTES.toSeconds(minutes));

    }

    /**
     * Same digit masking, separator cut and length cap as scrubLogText, but without the phrase
     * replacements.
     */
    public static String maskDigits(String message) {
        try {
            String result = message.replaceAll("[0-9]", "#");
            String[] parts = result.split("[@/=]+");
            if (parts.length > 1)
                result = parts[0] + "*";

            return result.length() > 100 ? result.substring(0, 99) : result;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Gives the same name part that splitPathAndName would, e.g. "a/b/" gives "b" and "x:y" gives
     * "y". Null gives an empty string.
     */
    public static String getFileNameFromPath(String path) {
        if (path == null)
            return "";
        int slashIndex = path.lastIndexOf("/");
        if (slashIndex == -1) {
            slashIndex = path.lastIndexOf(":");
            if (slashIndex >= path.length() - 1) {
                path = path.substring(0, path.length() - 1);
                slashIndex = -1;
            }
        } else if (slashIndex >= path.length() - 1) {
            path = path.substring(0, path.length() - 1);
            slashIndex = path.lastIndexOf("/");
        }
        return path.substring(slashIndex + 1);
    }

    /**
     * Built from the storage roots that AppManager.INSTANCE.getPlaybackState() reports. Each pair
     * maps a root's absolute path to "/" plus its label, for use by abbreviatePath.
     */
    public static class StoragePathMap {

        public final Pair[] pathMappings;

        public StoragePathMap(Context context) {
            StorageAccess storageAccess = AppManager.INSTANCE.getPlaybackState();
            List<StorageAccess.StorageRoot> availableDirs = storageAccess.getStorageRoots(context, false);
            pathMappings = new Pair[availableDirs.size()];

            for (int i = 0; i < availableDirs.size(); i++) {
                StorageAccess.StorageRoot dir = availableDirs.get(i);
                pathMappings[i] = new Pair<>(dir.getFile()
                    .getAbsolutePath(), "/" + dir.getLabel());
            }
        }

    }

    /**
     * Chooses the unit by strict thresholds on binary multiples and prints one decimal in the
     * default locale. E.g. 1,572,864 gives "1.5 MB", while exactly 1,048,576 misses the MB branch
     * and gives "1024.0 KB".
     */
    public static String formatFileSize(long speed) {
        if (speed > 1073741824) {
            return String.format(Locale.getDefault(), "%.1f GB", speed / 1073741824D);
        } else if (speed > 1048576) {
            return String.format(Locale.getDefault(), "%.1f MB", speed / 1048576D);
        }
        return String.format(Locale.getDefault(), "%.1f KB", speed / 1024D);
    }

    /**
     * Mappings are tried in order on the path as already rewritten, each replacing a matching root
     * prefix with its label. E.g. a root R with label L turns R + "/Music/a.mp3" into
     * "/L/Music/a.mp3".
     */
    public static String abbreviatePath(String path, MediaHelper.StoragePathMap map) {
        for (Pair<String, String> entry : map.pathMappings) {
            if (path.startsWith(entry.first)) {
                path = entry.second + path.substring(entry.first.length());
            }
        }
        return path;
    }

    /**
     * Maps each external audio row's _data path to its _ID, read in path order; a repeated path
     * keeps the later id. A failure returns the map as filled so far.
     */
    public static Map getAudioFileIds(ContentResolver resolver) {
        ArrayMap fileIds = new ArrayMap<String, Long>();
        Uri cUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[] {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media._ID};
        try {
            Cursor cursor = resolver.query(cUri, projection, null, null, MediaStore.Audio.Media.DATA);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int capacity = cursor.getCount();
                    fileIds.ensureCapacity(capacity);
                    do {
                        fileIds.put(cursor.getString(0), cursor.getLong(1));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileIds;
    }

    /**
     * Pass-through with the same behaviour as readRawResource.
     */
    public static String readRawText(Context context, int resId) {
        return readRawResource(context, resId);
    }

    /**
     * Pass-through with the same behaviour as abbreviatePath.
     */
    public static String resolveDisplayPath(String path, StoragePathMap map) {
        return abbreviatePath(path, map);
    }

    /**
     * Pass-through that renders a square of sideLength through drawToBitmap.
     */
    public static Bitmap renderIcon(Drawable drawable, int sideLength, Paint highlightPaint) {
        return drawSquareBitmap(drawable, sideLength, highlightPaint);
    }

    /**
     * Same as deleteFile, including the document-provider fallback when context is non-null.
     */
    public static boolean deleteLocalFile(String filePath, ErrorHolder errorHolder, Context context) {
        return deleteFile(filePath, errorHolder, context);
    }

    /**
     * Same result as scrubLogText, including the empty string for null input.
     */
    public static String sanitizeText(String message) {
        return scrubLogText(message);
    }
}
