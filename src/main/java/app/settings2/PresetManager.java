/*
 * Keeps the built-in and saved spectrum layout presets and color presets, tracks which one of each
 * is selected, and pushes the chosen pair, together with per-view-mode settings, into the
 * renderer's options. initialize must run first. It builds both preset stores, restores the saved
 * view mode and indexes, picks the renderer pair and binds the purchase flags, and until it sets
 * initialized, applyPresets and the store listener do nothing. Preference changes, preset edits,
 * purchase changes and display-mode switches all lead into applyPresets, which works under the
 * render options' lock. Edits go through an active copy held by each store, which the two
 * handle…Action methods later append, write back or discard. Static helpers decode a user-picked
 * background image, scaled and turned upright by its EXIF orientation, keep a PNG copy in the
 * app's files directory that is written on background threads, and cache the last bitmap in one
 * static slot.
 */
package app.settings2;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import app.res.CornerCoords;

import com.seltenex.spectrolizer.App;
import com.seltenex.spectrolizer.AppManager;
import com.seltenex.spectrolizer.AppStore;
import com.seltenex.spectrolizer.MainScreenController;
import com.seltenex.spectrolizer.MediaHelper;
import com.seltenex.spectrolizer.ui.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PresetManager {

    /**
     * Derives three nested purchase levels from the store once, so later checks read fields
     * instead of querying the store. An edition above 0 sets all three, an evaluation sets the
     * lower two, and ad-free alone sets only hasAnyPurchase. For example, edition 0 with no
     * evaluation and ad-free gives hasAnyPurchase true, hasPurchase false and hasPrimaryPurchase
     * false. bindStore builds a fresh instance on each purchase change rather than updating an old
     * one.
     */
    public static class StoreFlags {
        final boolean hasPrimaryPurchase;
        final boolean hasPurchase;
        final boolean hasAnyPurchase;

        StoreFlags(AppStore store) {
            int edition = store.getEdition();
            boolean eval = store.hasEvaluation();
            boolean adFree = store.hasAdFree();
            hasAnyPurchase = (edition > 0) || eval || adFree;
            hasPurchase = (edition > 0) || eval;
            hasPrimaryPurchase = (edition > 0);
        }
    }

    /**
     * Captures the two theme colors once, at construction. applyPresets reads them only while the
     * default color preset is the one drawn, and initTheme replaces the instance to pick up new
     * values.
     */
    public static class ThemeColors {

        public final int lightColor;
        public final int darkColor;

        public ThemeColors() {

            // getMainActivity can return null while no main activity exists. The fallback is then
            // opaque white for lightColor and opaque black for darkColor, so both final fields are
            // always assigned.
            MainActivity activity = AppManager.getMainActivity();

            if (activity != null) {
                this.lightColor = MediaHelper.getAccentColor(activity);
                this.darkColor = MediaHelper.getSecondaryThemeColor(activity);
            } else {
                this.lightColor = 0xFFFFFFFF;
                this.darkColor = 0xFF000000;
            }
        }
    }

    /**
     * Writes one bitmap to one local path on a new thread and keeps runningSaves current, so
     * getBusyCount can report pending writes. saveBitmapAsync uses each instance once. The
     * saveThread check only stops a second save on the same instance while its thread is still
     * running.
     */
    private static class BitmapSaver {
        private final Bitmap bitmap;
        private final String path;

        /**
         * The counter drops after writeBitmap returns, whatever its result. writeBitmap catches
         * its own exceptions, so a failed write still ends the busy count.
         */
        private final Runnable saveTask = new Runnable() {
            @Override
            public void run() {
                writeBitmap(path, bitmap);
                runningSaves.decrementAndGet();
                saveThread = null;
            }
        };

        private Thread saveThread;

        public BitmapSaver(String path, Bitmap bitmap) {
            this.bitmap = bitmap;
            this.path = path;
        }

        public void save() {
            if (saveThread != null) {
                return;
            }

            // The counter is raised before start, so a caller checking getBusyCount right after
            // save returns already sees this write. Raising it inside the thread would leave a
            // moment where the count still reads zero.
            saveThread = new Thread(saveTask);
            runningSaves.incrementAndGet();
            saveThread.start();
        }
    }

    /**
     * Each id is also the index into viewConfigs and is persisted through the common settings. Ids
     * must therefore stay stable and match the order in which initialize adds the view configs.
     */
    public enum ViewMode {
        Normal(0),
        SensorsAndVR(1),
        Kaleidoscope(2),
        ReflectiveProjectionPyramid(3),
        ReflectiveProjectionScreen(4),
        Scientific(5);

        public final int id;

        ViewMode(int id) {
            this.id = id;
        }

        /**
         * Maps a stored id back to a mode. Any id outside 0 to 5 falls back to Normal instead of
         * throwing, so a bad stored value still yields a usable mode.
         */
        public static ViewMode fromId(int id) {
            switch (id) {
                case 0:
                    return Normal;
                case 1:
                    return SensorsAndVR;
                case 2:
                    return Kaleidoscope;
                case 3:
                    return ReflectiveProjectionPyramid;
                case 4:
                    return ReflectiveProjectionScreen;
                case 5:
                    return Scientific;
            }

            return Normal;
        }
    }

    /**
     * Gates applyPresets, the store listener and resetPresets. It is set true only at the very end
     * of initialize and set false again by resetPresets.
     */
    private boolean initialized = false;
    /**
     * Settings shared by all view modes. They also persist the two selected preset indexes and the
     * view mode between runs.
     */
    private BackgroundSettings commonViewConfig;

    /**
     * Holds one PreferenceSettings per ViewMode, at the position equal to ViewMode.id. It stays
     * null until initialize fills it.
     */
    private ArrayList viewConfigs;

    /**
     * Rebuilds the purchase flags and reapplies presets when purchases change. The call is skipped
     * before initialize, because commonViewConfig and viewConfigs would still be null for
     * bindStore.
     */
    private final AppStore.Observer storeListener = new AppStore.Observer() {
        @Override
        public void onPurchasesChanged() {
            if (initialized) {
                bindStore(AppManager.INSTANCE.getAppStore());
                applyPresets();
            }
        }
    };

    /**
     * One settings object is shared by renderOptions and renderer; initialize builds both from it.
     */
    private final RenderContext.RenderSettings renderSettings = new RenderContext.RenderSettings();
    /**
     * Both renderer and renderOptions stay null until initialize chooses the renderer pair.
     */
    private BackgroundImage renderer = null;
    private AnalyzerOptions renderOptions = null;
    /**
     * Values above 1 make applyPresets draw the fixed default presets instead of the user's
     * selection; setDisplayMode decides when a change needs a redraw.
     */
    private int displayMode = 0;
    /**
     * Fixed layout for display modes above 1, picked from the built-ins by index in initialize.
     */
    private SpectrumPreset defaultLayoutPreset;
    /**
     * The first built-in color preset. It is used for display modes above 1, and applyPresets
     * recognises it by identity to apply the theme colors.
     */
    private ColorPreset defaultColorPreset;
    private ViewMode viewMode = ViewMode.Normal;

    /**
     * Positions in the stores' item lists, persisted through the common settings. An active edit
     * copy, when present, is shown instead of the stored item at these positions.
     */
    private int selectedLayoutIndex = 0;
    private int selectedColorIndex = 0;

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean autoRotate;
    private StoreFlags storeFlags;
    private ThemeColors themeColors;
    /**
     * Numbers of built-in presets, recorded before saved presets are loaded. On stores that start
     * empty they are 82 layouts and 18 colors.
     */
    private int layoutPresetCount;
    private int colorPresetCount;
    /**
     * First index of the mirrored circular layouts and first index of the high-sensitivity color
     * presets, recorded while the built-ins are created. On empty stores these are 64 and 13.
     */
    private int circularMirroredStartIndex;
    private int mrySensitivePresetStartIndex;

    /**
     * Attached to the presets shown at start and to each active edit copy, so any change to them
     * redraws with the new values.
     */
    private final PersistentEntry.ChangeListener presetChangeListener = new PersistentEntry.ChangeListener() {
        @Override
        public void onChanged() {
            applyPresets();
        }
    };

    /**
     * One instance serves the common settings and every view config. onPreferenceChanged uses the
     * SharedPreferences argument to decide whether the change concerns what is on screen.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            onPreferenceChanged(sharedPreferences, key);
        }
    };

    /**
     * Folder under the internal files directory that holds saved preset files for both stores.
     * initialize creates it and, on first creation, fills it from the external folder.
     */
    private final File presetsDir;
    private final EntryStore layoutPresets;
    private final EntryStore colorPresets;
    /**
     * One-entry static cache shared by all instances: cachedPath names the local file whose
     * decoded bitmap sits in cachedBitmap. Both are set together and cleared together by
     * clearCache.
     */
    private static String cachedPath;
    /** Background image copies still being written. */
    private static final AtomicInteger runningSaves = new AtomicInteger();
    private static Bitmap cachedBitmap;

    /**
     * Decodes the local PNG copy stored under the app's files directory. It returns null when the
     * file is absent, when BitmapFactory cannot decode the data, or when opening throws; the
     * exception is only printed. Try-with-resources closes the stream in every case.
     */
    public static Bitmap readBitmap(String localPath) {
        File dataDir = App.getInstance().getFilesDir();
        File dataFile = new File(dataDir, localPath);
        Bitmap bitmap = null;
        if (dataFile.exists()) {
            try (FileInputStream ds = new FileInputStream(dataFile)) {
                bitmap = BitmapFactory.decodeStream(ds);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Forgets the cached bitmap without recycling it. The next loadCachedBitmap then reads the
     * local file again or decodes the source.
     */
    public static void clearCache() {
        cachedBitmap = null;
        cachedPath = null;
    }

    /**
     * Writes the bitmap as PNG into the files directory, creating or truncating the file. The
     * quality value 100 has no effect for PNG, which is lossless. It returns compress's result, or
     * false when opening or writing throws; a null bitmap also ends as false, because the
     * NullPointerException is caught.
     */
    public static boolean writeBitmap(String localPath, Bitmap bitmap) {
        File dataDir = App.getInstance().getFilesDir();
        File dataFile = new File(dataDir, localPath);

        boolean result = false;
        try (FileOutputStream ds = new FileOutputStream(dataFile)) {
            result = bitmap.compress(Bitmap.CompressFormat.PNG, 100, ds);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fire and forget. writeBitmap's result is lost, and callers learn of completion only through
     * getBusyCount falling back to zero.
     */
    public static void saveBitmapAsync(String localPath, Bitmap bitmap) {
        new BitmapSaver(localPath, bitmap).save();
    }

    /**
     * Sets or removes the background image kept under localPath from a user-chosen source. An
     * empty or null source deletes the local copy and drops the cache only if the cache holds this
     * same path, leaving another path's entry alone. Otherwise the source is decoded on the
     * calling thread, written asynchronously and cached. A later loadCachedBitmap for this path
     * then returns the cached bitmap instead of reading a file that may still be being written.
     */
    public static void setBitmapSource(String localPath, String bitmapPath) {
        if (TextUtils.isEmpty(bitmapPath)) {
            if (TextUtils.equals(cachedPath, localPath)) {
                clearCache();
            }
            deleteBitmapFile(localPath);
        } else {
            // Decoding happens synchronously on the caller's thread and can take long for large
            // images; only the PNG write moves to a background thread.
            Bitmap bitmap = decodeBitmapFromPath(bitmapPath);
            saveBitmapAsync(localPath, bitmap);
            // When decoding fails, the previous cache entry stays as it was.
            if (bitmap != null) {
                cachedPath = localPath;
                cachedBitmap = bitmap;
            }
        }
    }

    /**
     * Moves the contents of the Presets folder under the app's external files directory into
     * presetsDir. getExternalFilesDir returns null when shared storage is unavailable, and then
     * nothing moves. initialize calls it only when presetsDir did not exist yet.
     */
    private void migrateExternalPresets() {
        File externalPresetsDir;

        if ((externalPresetsDir = App.getInstance().getExternalFilesDir(null)) != null) {
            externalPresetsDir = new File(externalPresetsDir, "Presets");

            if (externalPresetsDir.exists()) {
                MediaHelper.moveDirectoryContents(externalPresetsDir, presetsDir);
            }
        }
    }

    /**
     * The exists check skips absent files, and the boolean returned by delete is not checked.
     */
    public static void deleteBitmapFile(String localPath) {
        File dataDir = App.getInstance().getFilesDir();
        File dataFile = new File(dataDir, localPath);
        if (dataFile.exists()) {
            dataFile.delete();
        }
    }

    /**
     * Returns the bitmap for localPath, trying in order the static cache, the local PNG copy, and
     * finally a decode of the original source, after which a fresh local copy is written in the
     * background. An empty bitmapPath returns null without touching the cache, so a cleared source
     * setting wins over any leftover file. Any bitmap found replaces the single cache entry, so
     * alternating between two paths reads or decodes each time.
     */
    public static Bitmap loadCachedBitmap(String localPath, String bitmapPath) {
        if (TextUtils.isEmpty(bitmapPath)) {
            return null;
        }

        if (cachedBitmap != null && TextUtils.equals(cachedPath, localPath)) {
            return cachedBitmap;
        }

        Bitmap bitmap = readBitmap(localPath);

        // The local copy is missing or unreadable, for example before its first write or after
        // deleteBitmapFile, so the source is decoded again and its copy rewritten.
        if (bitmap == null) {
            bitmap = decodeBitmapFromPath(bitmapPath);
            saveBitmapAsync(localPath, bitmap);
        }

        if (bitmap != null) {
            cachedPath = localPath;
            cachedBitmap = bitmap;
        }

        return bitmap;
    }

    /**
     * Decodes an image from a content or file URI, shrinks it so its longer side is at most 4096
     * pixels, and redraws it upright according to its EXIF orientation. The orientation is read
     * through a separate descriptor before the pixels are decoded. It returns the decoded bitmap
     * itself when no scaling or turning is needed, and a new ARGB_8888 bitmap otherwise. It
     * returns null when anything throws, including a null descriptor or an image BitmapFactory
     * cannot decode.
     */
    public static Bitmap decodeScaledBitmap(ContentResolver resolver, Uri uri) {
        int exifOrientation;
        Bitmap src = null;
        Bitmap dst = null;
        final int MAX_SIZE_LIMIT = 4096;

        exifOrientation = readExifOrientation(resolver, uri);

        AssetFileDescriptor descriptor = null;
        try {
            descriptor =resolver.openAssetFileDescriptor(uri, "r");
            src = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor());

            int width = src.getWidth();
            int height = src.getHeight();
            // Only the longer side is tested; a square takes the height branch with the same
            // result. Example: 6000 by 3000 gives a scale of 4096/6000, about 0.683, so the target
            // is 4096 by about 2048. An image of 3000 by 2000 keeps scale 1.
            float scale = 1.0f;
            if (width > height) {
                if (width > MAX_SIZE_LIMIT) {
                    scale = ((float) MAX_SIZE_LIMIT)/width;
                }
            } else {
                if (height > MAX_SIZE_LIMIT) {
                    scale = ((float) MAX_SIZE_LIMIT)/height;
                }
            }

            // Orientation 0, from a failed read, and orientation 1, normal, need no turning. An
            // image within the limit is therefore returned as decoded, without a copy.
            if (scale != 1.0f || exifOrientation > 1) {
                // A quarter turn swaps the output's width and height. The int casts truncate, so a
                // scaled side can come out one pixel below the exact product.
                if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90
                        || exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    dst = Bitmap.createBitmap((int)(height * scale), (int)(width * scale), Bitmap.Config.ARGB_8888);
                } else {
                    dst = Bitmap.createBitmap((int)(width * scale), (int)(height * scale), Bitmap.Config.ARGB_8888);
                }

                Canvas dstCanvas = new Canvas(dst);
                Paint paint = new Paint();
                Matrix matrix = new Matrix();
                // Filtering smooths the image when the matrix scales it down.
                paint.setFilterBitmap(true);

                float[] dstCorners = new float[8];
                float [] srcCorners = new float[8];

                CornerCoords.Orientation orientation = CornerCoords.Orientation.Horizontal;
                CornerCoords.Corner corner = CornerCoords.Corner.LeftTop;

                // The destination corners always start at LeftTop in Horizontal order; only the
                // source corner order below varies. The matrix that maps one onto the other
                // therefore carries both the scale and the flip or turn.
                CornerCoords.fillCorners(0, 0, dst.getWidth(), dst.getHeight(), orientation,
                        corner, dstCorners);

                // Map the EXIF orientation onto the source corner order
                switch (exifOrientation) {
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        corner = CornerCoords.Corner.RightTop;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        corner = CornerCoords.Corner.RightBottom;
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        corner = CornerCoords.Corner.LeftBottom;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        corner = CornerCoords.Corner.LeftBottom;
                        orientation = CornerCoords.Orientation.Vertical;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        corner = CornerCoords.Corner.RightTop;
                        orientation = CornerCoords.Orientation.Vertical;
                        break;
                }

                // The source corners use the unscaled size, so setPolyToPoly with four point pairs
                // yields one matrix that scales and reorients in a single step. Values not listed
                // in the switch keep LeftTop and Horizontal and are only scaled.
                CornerCoords.fillCorners(0, 0, width, height, orientation, corner, srcCorners);

                matrix.setPolyToPoly(srcCorners, 0, dstCorners, 0, 4);
                dstCanvas.drawBitmap(src, matrix, paint);
                // src is dropped once drawn so the large decoded bitmap can be collected.
                // setBitmap(null) detaches the canvas from dst before dst is returned.
                src = null;
                dstCanvas.setBitmap(null);
            } else {
                dst = src;
                src = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any partial result is discarded, so callers see null for every failure instead of a
            // half-drawn bitmap.
            dst = null;
        } finally {
            // The descriptor is closed whether decoding succeeded or not; a failure to close is
            // only printed and does not change the result.
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
        }

        return dst;
    }

    /**
     * Accepts either a URI string or a bare path. A string without a scheme, such as an absolute
     * path, gets the file scheme so the content resolver can open it; strings that already have a
     * scheme pass through unchanged.
     */
    public static Bitmap decodeBitmapFromPath(String attachmentPath) {
        Uri attachmentUri = Uri.parse(attachmentPath);

        if (attachmentUri.getScheme() == null) {
            attachmentUri = attachmentUri.buildUpon().scheme("file").build();
        }

        return decodeScaledBitmap(App.getInstance().getContentResolver(), attachmentUri);
    }

    /**
     * Returns the EXIF orientation tag, ORIENTATION_NORMAL when the tag is absent, and 0 when the
     * file cannot be opened or parsed. decodeScaledBitmap treats both 0 and 1 as needing no turn.
     */
    public static int readExifOrientation(ContentResolver resolver, Uri uri) {
        int orientation = 0;
        AssetFileDescriptor descriptor = null;
        try {
            descriptor =resolver.openAssetFileDescriptor(uri, "r");
            ExifInterface exInterface = new ExifInterface(descriptor.getFileDescriptor());
            orientation = exInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException e){
                    e.printStackTrace();
                }
            }
        }

        return orientation;
    }

    /**
     * Only sets up the two stores on presetsDir: layouts with the .vlp suffix and colors with
     * .vcp, each tied to its preset class. initialize creates the folder and fills in the presets.
     */
    public PresetManager() {
        presetsDir = new File(App.getInstance().getFilesDir(), "Presets");

        layoutPresets = new EntryStore(presetsDir.getAbsolutePath(),
                ".vlp", SpectrumPreset.class);

        colorPresets = new EntryStore(presetsDir.getAbsolutePath(),
                ".vcp", ColorPreset.class);
    }

    /**
     * Returns one more than the priority of the last color preset, or 1 for an empty list; a last
     * priority of 17 gives 18. The result is new only while the last item carries the largest
     * priority.
     */
    private int nextColorPresetId() {
        List<ColorPreset> presets = colorPresets.getItems();
        int presetCount = presets.size();

        return 1 + (presetCount > 0 ? presets.get(presetCount - 1).getPriority() : 0);
    }

    /**
     * Same rule for layouts: one more than the last item's priority, or 1 when the list is empty.
     */
    private int nextLayoutPresetId() {
        List<SpectrumPreset> presets = layoutPresets.getItems();
        int presetCount = presets.size();

        return 1 + (presetCount > 0 ? presets.get(presetCount - 1).getPriority() : 0);
    }

    /** The UI reports active while the main activity is started (see MainActivity.isInteractive). */
    public boolean isActive() {
        MainActivity activity = AppManager.getMainActivity();
        return activity != null && activity.isInteractive();
    }

    /**
     * Editing is allowed with any purchase, or while the store reports ready. storeFlags comes
     * from bindStore, so this needs initialize to have run.
     */
    public boolean canEditPresets() {
        return storeFlags.hasAnyPurchase || AppManager.INSTANCE.getAppStore().isReady();
    }

    /**
     * The number of preset tasks still running in the background; the preset screens wait for
     * them.
     */
    public int getBusyCount() {
        return runningSaves.get();
    }

    public boolean isAutoRotate() {
        return autoRotate;
    }

    /**
     * Returns the stored item at the selected index and ignores any active edit copy.
     * getSelectedLayoutPreset is the variant that prefers the edit copy.
     */
    public SpectrumPreset getCurrentLayoutPreset(){
        return (SpectrumPreset) layoutPresets.getItems().get(selectedLayoutIndex);
    }

    public int getSelectedLayoutIndex() {
        return selectedLayoutIndex;
    }

    public EntryStore getLayoutPresets() {
        return layoutPresets;
    }

    public int getLayoutPresetCount(){
        return layoutPresets.getCount();
    }

    /**
     * Returns the edit copy started by saveColorPresets, if there is one.
     */
    public ColorPreset getActiveColorPreset() {
        return (ColorPreset) colorPresets.getActive();

    }

    public SpectrumPreset getActiveLayoutPreset() {
        return (SpectrumPreset) layoutPresets.getActive();
    }

    /**
     * Persists only the index and does not reapply presets; saveLayoutSelection behaves the same
     * way.
     */
    protected void saveColorSelection() {
        commonViewConfig.setColorPresetIndex(selectedColorIndex);
    }

    protected void saveLayoutSelection() {
        commonViewConfig.setLayoutPresetIndex(selectedLayoutIndex);
    }

    /**
     * Reacts only to the preference files of the current view mode and of the common settings,
     * compared by identity. Changes to another mode's settings take effect once that mode is
     * selected and presets are applied. It needs viewConfigs, so it relies on initialize having
     * registered the listener only after building them.
     */
    protected void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (sharedPreferences == getCurrentViewConfig().preferences
                || sharedPreferences == commonViewConfig.preferences) {
            applyPresets();
        }
    }

    protected void saveViewMode() {
        commonViewConfig.setViewMode(viewMode.id);
    }

    public int getDisplayMode() {
        return displayMode;
    }

    /**
     * Picks a random layout and color, each only if the common settings ask for it and no edit
     * copy is active, so an edit in progress is not replaced. Scientific mode keeps its selection.
     * Math.random() times the count truncates to a value from 0 to count minus 1; with 82 layouts
     * a draw of 0.999 gives 81. Nothing is reapplied here.
     */
    public void randomizePresets() {

        if (viewMode != ViewMode.Scientific) {
            if (commonViewConfig.isRandomizeLayoutPresets() && !layoutPresets.hasActive()) {
                setLayoutIndex((int) (Math.random() * getLayoutPresetCount()));
            }

            if (commonViewConfig.isRandomizeColorPresets() && !colorPresets.hasActive()) {
                setColorIndex((int) (Math.random() * getColorPresetCount()));
            }
        }
    }

    /**
     * Saves the current selection, the view mode and both stores, then empties the in-memory
     * preset lists and clears initialized. The next initialize then rebuilds the built-ins and
     * reloads the saved presets. Before the first initialize the call does nothing.
     */
    public void resetPresets() {
        if (!initialized) {
            return;
        }

        resetState();

        // The lists are cleared only after saveItems has run, so the saved files still hold the
        // presets.
        layoutPresets.getItems().clear();
        colorPresets.getItems().clear();

        initialized = false;
    }

    /**
     * Writes both indexes and the view mode to the common settings and asks each store to save its
     * items. commonViewConfig must exist, so this needs initialize to have run.
     */
    public void resetState() {
        commonViewConfig.setColorPresetIndex(selectedColorIndex);
        commonViewConfig.setLayoutPresetIndex(selectedLayoutIndex);
        commonViewConfig.setViewMode(viewMode.id);
        layoutPresets.saveItems();
        colorPresets.saveItems();
    }

    /**
     * Clamps the index into the list, a negative value to 0 and one past the end to the last item:
     * 25 with 18 presets becomes 17. The index is persisted only when it changed. Presets are not
     * reapplied; callers that need a redraw call applyPresets.
     */
    public void setColorIndex(int colorPresetIndex) {
        if (colorPresetIndex < 0) {
            colorPresetIndex = 0;
        }

        colorPresetIndex = colorPresetIndex < getColorPresetCount()?colorPresetIndex:getColorPresetCount()-1;
        if (selectedColorIndex != colorPresetIndex) {
            selectedColorIndex = colorPresetIndex;
            saveColorSelection();
        }
    }

    public void setAutoRotate(boolean autoRotate) {
        this.autoRotate = autoRotate;
    }

    /**
     * Same clamp and persist-on-change rule as setColorIndex, for the layout list; -3 becomes 0.
     */
    public void setLayoutIndex(int layoutPresetIndex) {
        if (layoutPresetIndex < 0) {
            layoutPresetIndex = 0;
        }
        layoutPresetIndex = layoutPresetIndex < getLayoutPresetCount()?layoutPresetIndex:getLayoutPresetCount()-1;
        if (selectedLayoutIndex != layoutPresetIndex) {
            selectedLayoutIndex = layoutPresetIndex;
            saveLayoutSelection();
        }
    }

    /**
     * Reapplies presets only when the old or the new mode is above 1, since only those modes
     * switch to or away from the default presets. Going from 0 to 1 just stores the value. Going
     * from 1 to 2 or from 3 to 0 reapplies, and so does 2 to 3, although both of those use the
     * defaults.
     */
    public void setDisplayMode(int displayMode) {
        int oldDisplayMode = this.displayMode;
        if (oldDisplayMode != displayMode) {
            if (Math.max(oldDisplayMode, displayMode) > 1) {
                // Stored before applyPresets because applyPresets reads displayMode to choose the
                // presets.
                this.displayMode = displayMode;
                applyPresets();
            } else {
                this.displayMode = displayMode;
            }
        }
    }

    /**
     * Switching modes changes which view config getCurrentViewConfig returns. This method persists
     * the id but leaves reapplying to the caller.
     */
    public void setViewMode(ViewMode viewMode) {
        if (this.viewMode != viewMode) {
            this.viewMode = viewMode;
            saveViewMode();
        }
    }

    /**
     * An active edit copy wins over the stored selection, so edits show live before they are kept
     * or discarded.
     */
    public ColorPreset getColorPresetForDisplay() {
        return colorPresets.hasActive() ?
                (ColorPreset) colorPresets.getActive() : (ColorPreset) colorPresets.getItems().get(selectedColorIndex);
    }

    public RenderContext.RenderSettings getRenderSettings() {
        return renderSettings;
    }

    /**
     * Layout counterpart: the active edit copy if one exists, otherwise the item at
     * selectedLayoutIndex. applyPresets uses this method, not getCurrentLayoutPreset.
     */
    public SpectrumPreset getSelectedLayoutPreset() {
        return layoutPresets.hasActive() ?
                (SpectrumPreset) layoutPresets.getActive() : (SpectrumPreset) layoutPresets.getItems().get(selectedLayoutIndex);
    }

    /**
     * Rebuilds the purchase flags and hands the same instance to the common settings and to every
     * view config. It needs commonViewConfig and viewConfigs, so initialize calls it only after
     * building them. The cast assumes every element is a PreferenceSettings.
     */
    protected void bindStore(AppStore store) {
        storeFlags = new StoreFlags(store);
        commonViewConfig.setOptions(storeFlags);
        for (PreferenceSettings preferenceSettings : (ArrayList<PreferenceSettings>) viewConfigs) {
            preferenceSettings.setOptions(storeFlags);
        }
    }

    public BackgroundImage getRenderer() {
        return renderer;
    }

    /**
     * Starts an edit. The selected stored color preset is copied and made the store's active item,
     * so the display shows the copy while the stored item stays unchanged until
     * handleColorPresetAction decides. The previous copy's listener is removed first so it stops
     * triggering redraws. It always returns true.
     */
    public boolean saveColorPresets() {
        if (colorPresets.hasActive()) {
            ((ColorPreset) colorPresets.getActive()).setChangeListener(null);
        }

        // The copy is taken from the stored selection, not from a previous edit copy, so starting
        // again drops unsaved edits.
        PersistentEntry preset = getSelectedColorPreset().copy();
        preset.setChangeListener(presetChangeListener);

        colorPresets.setActive(preset);

        return true;
    }

    /**
     * Looks up viewConfigs by the mode id. It is valid only after initialize and only while the
     * ids match the list order.
     */
    public PreferenceSettings getCurrentViewConfig() {
        return (PreferenceSettings) viewConfigs.get(viewMode.id);
    }

    /**
     * Layout counterpart of saveColorPresets; it copies the stored item at selectedLayoutIndex and
     * always returns true.
     */
    public boolean saveLayoutPresets() {
        if (layoutPresets.hasActive()) {
            ((SpectrumPreset) layoutPresets.getActive()).setChangeListener(null);
        }

        PersistentEntry preset = getCurrentLayoutPreset().copy();
        preset.setChangeListener(presetChangeListener);

        layoutPresets.setActive(preset);

        return true;
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public AnalyzerOptions getRenderOptions() {
        return renderOptions;
    }

    /**
     * Ignores the edit copy. It is used where the stored entry itself is needed, such as when
     * handleColorPresetAction overwrites it.
     */
    public ColorPreset getSelectedColorPreset() {
        return (ColorPreset) colorPresets.getItems().get(selectedColorIndex);
    }

    public int getColorIndex() {
        return selectedColorIndex;
    }

    public EntryStore getColorPresets() {
        return colorPresets;
    }

    public int getColorPresetCount() {
        return colorPresets.getCount();
    }

    public BackgroundSettings getCommonViewConfig() {
        return commonViewConfig;
    }

    /**
     * Pushes the current presets and view settings into renderOptions and the renderer. It returns
     * quietly before initialize, when there is no current screen, or when that screen has no
     * render context, so callers may invoke it at any time. After the update it asks the activity
     * to refresh brightness.
     */
    public void applyPresets() {

        if (!initialized) {
            return;
        }

        MainScreenController mainScreenController = AppManager.getCurrentScreen();
        if (mainScreenController == null) {
            return;
        }

        RenderContext renderContext = mainScreenController.getRenderer();

        if (renderContext == null) {
            return;
        }

        // The whole update holds renderOptions' lock, so code that takes the same lock never sees
        // the layout of one preset mixed with the colors of another.
        synchronized (renderOptions.getLock()) {

            PreferenceSettings viewConfig = getCurrentViewConfig();

            // Display modes above 1 ignore both the user's choice and any edit copy and use the
            // fixed defaults.
            SpectrumPreset layoutPreset = displayMode > 1?
                    defaultLayoutPreset :
                    getSelectedLayoutPreset();

            ColorPreset colorPreset = displayMode > 1?
                    defaultColorPreset :
                    getColorPresetForDisplay();

            // Layout goes first, then colors, then the view config and finally the common
            // settings. Where two of these set the same option, the later call's value is the one
            // that remains.
            layoutPreset.applyTo(renderOptions, this);
            colorPreset.applyTo(renderOptions, this);

            // The screen learns of the view mode and its config before the render state is
            // applied.
            mainScreenController.onSensorModeChanged(viewMode, viewConfig);

            viewConfig.applyRenderState(renderOptions,
                    colorPreset,
                    layoutPreset,
                    renderContext, false);

            commonViewConfig.applyRenderState(renderOptions,
                    colorPreset,
                    layoutPreset,
                    renderContext, false);
            // The VR view draws the frequencies unreversed, whatever the common settings say.
            if (viewMode == ViewMode.SensorsAndVR) {
                renderOptions.setReversed(false);
            }

            // The value from the renderer's getScrollPosition is read as a packed RGB color, and
            // its brightness is the plain mean of the low three bytes. Example: 0xFF204060 gives
            // (96 + 64 + 32) / 3 = 64, below 127. 0xFFC0C0C0 gives 192.
            int rgb = renderer.getScrollPosition();
            int brightness = (((rgb & 0xFF) + ((rgb >> 8) & 0xFF) + ((rgb >> 16) & 0xFF)) / 3);

            // The chosen word serves as both the cursor color and the renderer's alpha value.
            // Content below 127 gets half-transparent white; content at 127 or above gets
            // half-transparent black.
            int alpha = brightness < 127?0x7FFFFFFF:0x7F000000;

            renderOptions.setCursorColor(alpha);
            renderer.setAlpha(alpha);

            // Only the default color preset object itself is overridden, compared by identity, so
            // an edit copy of it or any other preset keeps its own colors. This also happens
            // whenever the first stored color preset is selected with no edit copy, not only in
            // display modes above 1. On a dark result setMixRatio gets the dark theme color and
            // the one-entry palette gets the light one; on a bright result they swap.
            if (colorPreset == defaultColorPreset) {
                if (brightness < 127) {
                    renderOptions.setMixRatio(themeColors.darkColor);
                    renderOptions.setPalette(new int[]{themeColors.lightColor});
                } else {
                    renderOptions.setMixRatio(themeColors.lightColor);
                    renderOptions.setPalette(new int[]{themeColors.darkColor});
                }
            }
        }

        // Runs after the lock is released, once all options are in place.
        mainScreenController.getActivity().updateBrightness();
    }

    /**
     * Rereads the theme colors from the main activity and redraws. Before initialize the redraw is
     * skipped, but the new colors are kept for later.
     */
    public void initTheme() {
        themeColors = new ThemeColors();
        applyPresets();
    }

    /**
     * Keeps the selection on the same preset after removing the one at position. Removing an item
     * before the selection moves the index down: selected 5, removed 2, gives 4. Removing the
     * selected item leaves the index on the next item and redraws. If it was the last item,
     * setColorIndex clamps back by one, 17 of 18 becoming 16, without a redraw. Removing an item
     * after the selection changes nothing, and a removal the store refuses returns at once.
     */
    public void onColorPresetRemoved(int position) {
        if (!colorPresets.removeItem(position)) {
            return;
        }

        if (position < selectedColorIndex) {
            setColorIndex(selectedColorIndex - 1);
        } else if (position == selectedColorIndex){
            // The list is now one shorter, so an index equal to the size means the removed item
            // was the last one.
            if (selectedColorIndex >= colorPresets.getItems().size()) {
                setColorIndex(selectedColorIndex);
            } else {
                applyPresets();
            }
        }
    }

    /**
     * Layout counterpart of onColorPresetRemoved, with the same index rules.
     */
    public void onLayoutPresetRemoved(int position) {
        if (!layoutPresets.removeItem(position)) {
            return;
        }

        if (position < selectedLayoutIndex) {
            setLayoutIndex(selectedLayoutIndex - 1);
        } else if (position == selectedLayoutIndex){
            if (selectedLayoutIndex >= layoutPresets.getItems().size()) {
                setLayoutIndex(selectedLayoutIndex);
            } else {
                applyPresets();
            }
        }
    }

    /**
     * Ends a color edit started by saveColorPresets. Item 1 keeps the copy as a new preset with
     * the next id at the end of the list and selects it. Item 2 overwrites the selected stored
     * preset with the copy, giving it that preset's priority as id, but only when that priority is
     * above 0; otherwise the copy is dropped. Any other item discards the copy. It returns false,
     * leaving the edit active, only when editing is not allowed.
     */
    public boolean handleColorPresetAction(int itemId) {

        if (this.colorPresets.hasActive()) {

            ColorPreset colorPreset = (ColorPreset) colorPresets.getActive();

            switch (itemId) {
                case 1:
                    if (!canEditPresets()) {
                        return false;
                    }
                    // The copy stops being active and loses its listener before it is stored, so
                    // afterwards it behaves like any other stored preset.
                    colorPresets.setActive(null);
                    colorPreset.setChangeListener(null);
                    colorPreset.setId(nextColorPresetId());
                    colorPresets.getItems().add(colorPreset);
                    // No redraw is needed here, since the newly selected item is the very copy
                    // that was already on display.
                    setColorIndex(colorPresets.getItems().size() - 1);
                    break;
                case 2:
                    if (!canEditPresets()) {
                        return false;
                    }
                    colorPresets.setActive(null);
                    colorPreset.setChangeListener(null);
                    ColorPreset selectedColorPreset = getSelectedColorPreset();
                    // Stored items whose priority is not above 0 are never overwritten. For them
                    // the copy is discarded and the redraw shows the stored preset again.
                    if (selectedColorPreset.getPriority() > 0) {
                        colorPreset.setId(selectedColorPreset.getPriority());
                        colorPresets.getItems().set(selectedColorIndex, colorPreset);
                    }
                    applyPresets();
                    break;
                default:
                    colorPresets.setActive(null);
                    colorPreset.setChangeListener(null);
                    applyPresets();
                    break;
            }
        }

        return true;
    }

    /**
     * Layout counterpart of handleColorPresetAction, with the same item ids and return rules. Ids
     * are set through setPresetId, and the overwrite target is the stored item at
     * selectedLayoutIndex.
     */
    public boolean handleLayoutPresetAction(int itemId) {

        if (this.layoutPresets.hasActive()) {

            SpectrumPreset spectrumPreset = (SpectrumPreset) layoutPresets.getActive();

            switch (itemId) {
                case 1:
                    if (!canEditPresets()) {
                        return false;
                    }
                    layoutPresets.setActive(null);
                    spectrumPreset.setChangeListener(null);
                    spectrumPreset.setPresetId(nextLayoutPresetId());
                    layoutPresets.getItems().add(spectrumPreset);
                    setLayoutIndex(layoutPresets.getItems().size() - 1);
                    break;
                case 2:
                    if (!canEditPresets()) {
                        return false;
                    }
                    layoutPresets.setActive(null);
                    spectrumPreset.setChangeListener(null);
                    SpectrumPreset currentLayoutPreset = getCurrentLayoutPreset();
                    if (currentLayoutPreset.getPriority() > 0) {
                        spectrumPreset.setPresetId(currentLayoutPreset.getPriority());
                        layoutPresets.getItems().set(selectedLayoutIndex, spectrumPreset);
                    }
                    applyPresets();
                    break;
                default:
                    layoutPresets.setActive(null);
                    spectrumPreset.setChangeListener(null);
                    applyPresets();
                    break;
            }
        }

        return true;
    }

    /**
     * Adds 18 built-in color presets in a fixed order. The order matters: initialize takes item 0
     * as defaultColorPreset, and saved selections are plain indexes, so inserting or moving a
     * built-in changes what a stored index selects. Color values are ARGB words with alpha in the
     * top byte.
     */
    protected void createDefaultColorPresets() {
        ColorPreset preset;
        preset = new ColorPreset();
        preset.setName("Gray / UI Theme Adaptive");
        // A fully transparent core color with gray gradients. Whenever this preset is drawn,
        // applyPresets sets theme colors through setMixRatio and setPalette.
        preset.setCoreSpectrumColor(0x00000000);
        preset.setCustomSpectrumGradientColors(new int[]{0xFF7F7F7F});
        preset.setCustomSpectrogramGradientColors(new int[]{0xFF7F7F7F});
        this.colorPresets.addItem(preset);

        preset = new ColorPreset();
        preset.setName("RGB Light Organ");
        // Core colors here have alpha 0x3F, about a quarter opaque, over black. Later presets use
        // 0xBF, about three quarters, or 0x80, half, over white.
        preset.setCoreSpectrumColor(0x3F000000);
        this.colorPresets.addItem(preset);

        preset = new ColorPreset();
        preset.setName("RGB Light Organ, Light core");
        preset.setCoreSpectrumColor(0xBFFFFFFF);
        this.colorPresets.addItem(preset);

        preset = new ColorPreset();
        preset.setName("Full Rainbow");
        // These presets choose a numbered spectrum gradient instead of custom colors; the
        // following ones use indexes 2 to 7 in turn.
        preset.setSpectrumGradientIndex(1);
        preset.setCoreSpectrumColor(0x3F000000);
        this.colorPresets.addItem(preset);

        preset = new ColorPreset();
        preset.setName("Balanced Rainbow");
        preset.setSpectrumGradientIndex(2);
        preset.setCoreSpectrumColor(0x80FFFFFF);
        this.colorPresets.addItem(preset);

        preset = new ColorPreset();
        preset.setName("Magenta Passage");
        preset.setSpectrumGradientIndex(3);
        preset.setCoreSpectrumColor(0xBFFFFFFF);
        this.colorPresets.addItem(preset);

        preset = new ColorPreset();
        preset.setName("Hot");
        preset.setSpectrumGradientIndex(4);
        preset.setCoreSpectrumColor(0xBFFFFFFF);
        this.colorPresets.addItem(preset);

        preset = new ColorPreset();
        preset.setName("Hot Nature");
        preset.setSpectrumGradientIndex(5);
        preset.setCoreSpectrumColor(0xBFFFFFFF);
        this.colorPresets.addItem(preset);

        preset = new ColorPreset();
        preset.setName("Cold Nature");
        preset.setSpectrumGradientIndex(6);
        preset.setCoreSpectrumColor(0xBFFFFFFF);
        this.colorPresets.addItem(preset);

        preset = new ColorPreset();
        preset.setName("Cold");
        preset.setSpectrumGradientIndex(7);
        preset.setCoreSpectrumColor(0xBFFFFFFF);
        this.colorPresets.addItem(preset);

        preset = new ColorPreset();
        preset.setName("Coral Reefs");
        // From here the presets list their own spectrum gradient colors, two or three per preset,
        // instead of a gradient index.
        preset.setCustomSpectrumGradientColors(new int[]{0xFFFF00FF, 0xFFFFFF00});
        preset.setCoreSpectrumColor(0x3F000000);
        this.colorPresets.addItem(preset);

        preset = new ColorPreset();
        preset.setName("Space Nebula");
        preset.setCustomSpectrumGradientColors(new int[]{0xFFFF00FF, 0xFF00FFFF});
        preset.setCoreSpectrumColor(0x3F000000);
        this.colorPresets.addItem(preset);

        preset = new ColorPreset();
        preset.setName("MYC Light Organ");
        preset.setCustomSpectrumGradientColors(new int[]{0xFFFF00FF, 0xFFFFFF00, 0xFF00FFFF});
        preset.setCoreSpectrumColor(0x3F000000);
        this.colorPresets.addItem(preset);

        // Taken before the first high-sensitivity preset is added, so it equals that preset's
        // index: 13 on an empty store.
        mrySensitivePresetStartIndex = this.colorPresets.getCount();

        preset = new ColorPreset();
        preset.setName("MRY High Sensitive");
        // The last five presets each set a background type. The first three of these also set a
        // spectrogram gradient index and a blur color.
        preset.setType(ColorPreset.BackgroundType.ForDarkBackgroundLighingBlendRequired);
        preset.setSpectrogramGradientIndex(2);
        preset.setCoreSpectrumColor(0xFFFFFF00);
        preset.setCustomSpectrumGradientColors(new int[]{0xFFFF0000});
        preset.setBlurColor(0xFFFF0099);
        this.colorPresets.addItem(preset);

        preset = new ColorPreset();
        preset.setName("CGY High Sensitive");
        preset.setType(ColorPreset.BackgroundType.ForDarkBackgroundLighingBlendRequired);
        preset.setSpectrogramGradientIndex(3);
        preset.setCoreSpectrumColor(0xFFFFFF00);
        preset.setCustomSpectrumGradientColors(new int[]{0xFF00FF00});
        preset.setBlurColor(0xFF00FF99);
        this.colorPresets.addItem(preset);

        preset = new ColorPreset();
        preset.setName("MBC High Sensitive");
        preset.setType(ColorPreset.BackgroundType.ForDarkBackgroundLighingBlendRequired);
        preset.setSpectrogramGradientIndex(5);
        preset.setCoreSpectrumColor(0xFF00FFFF);
        preset.setCustomSpectrumGradientColors(new int[]{0xFF0000FF});
        preset.setBlurColor(0xFF9900FF);
        this.colorPresets.addItem(preset);

        // White and Black mirror each other: their core, spectrum and spectrogram colors are
        // swapped and their background types differ.
        preset = new ColorPreset();
        preset.setName("White");
        preset.setType(ColorPreset.BackgroundType.ForDarkBackgroundLighingBlendRequired);
        preset.setCoreSpectrumColor(0x40000000);
        preset.setCustomSpectrumGradientColors(new int[]{0xFFFFFFFF});
        preset.setCustomSpectrogramGradientColors(new int[]{0xFF000000, 0xFFFFFFFF});
        this.colorPresets.addItem(preset);

        preset = new ColorPreset();
        preset.setName("Black");
        preset.setType(ColorPreset.BackgroundType.ForLightBackgroundFilteringBlendRequired);
        preset.setCoreSpectrumColor(0x40FFFFFF);
        preset.setCustomSpectrumGradientColors(new int[]{0xFF000000});
        preset.setCustomSpectrogramGradientColors(new int[]{0xFFFFFFFF, 0xFF000000});
        this.colorPresets.addItem(preset);
    }

    /**
     * Adds 82 built-in layouts in a fixed order. A few analyzer and river styles come first, then
     * the horizontal, vertical, vertical mirrored, circular and circular mirrored groups. Saved
     * selections and the default indexes used by initialize are positions in this list, so
     * inserting a preset earlier shifts every later one. Each preset starts from SpectrumPreset's
     * defaults, and only the listed properties change; presets that skip setArcRadius,
     * setMirroring or setReversed keep the default for it.
     */
    protected void createDefaultLayoutPresets() {

        SpectrumPreset preset;

        preset = new SpectrumPreset();
        preset.setName("Analyzer Horizontal");
        preset.setOrientation(AnalyzerOptions.Orientation.Horizontal);
        preset.setArcRadius(0.7f);
        preset.setMirroring(false);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setInnerSpectrogram(AnalyzerOptions.FadeMode.Full);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Analyzer Vertical");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setArcRadius(0.3f);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setOuterSpectrogram(AnalyzerOptions.FadeMode.Full);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Analyzer Circular");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setOuterSectionScale(2.5f);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setOuterSpectrogram(AnalyzerOptions.FadeMode.Full);

        this.layoutPresets.addItem(preset);

        // River styles fade both the far and the near spectrogram, and this first one also sets
        // the inner section scale to 0.
        preset = new SpectrumPreset();
        preset.setName("River");
        preset.setOrientation(AnalyzerOptions.Orientation.Horizontal);
        preset.setArcRadius(0.4f);
        preset.setInnerSectionScale(0f);
        preset.setMirroring(false);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Waterfall & Clouds");
        preset.setOrientation(AnalyzerOptions.Orientation.Horizontal);
        preset.setArcRadius(0.5f);
        preset.setOuterSectionScale(0.5f);
        preset.setMirroring(false);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setInnerSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("River & Waterfall");
        preset.setArcRadius(0.4f);
        preset.setMirroring(false);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setOrientation(AnalyzerOptions.Orientation.Horizontal);
        preset.setInnerSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("High Waterfall");
        preset.setOrientation(AnalyzerOptions.Orientation.Horizontal);
        preset.setArcRadius(0.9f);
        preset.setMirroring(false);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramLength(0f);
        preset.setFarSpectrogramExpansion(0f);
        this.layoutPresets.addItem(preset);

        // Index 7 on an empty store starts the horizontal group, 13 presets that all set reversal
        // on.
        preset = new SpectrumPreset();
        preset.setName("Horizontal Spectrum");
        preset.setOrientation(AnalyzerOptions.Orientation.Horizontal);
        preset.setArcRadius(0.5f);
        preset.setMirroring(false);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFrameBlurEffect(true);
        layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Horizontal in Tunnel");
        preset.setOrientation(AnalyzerOptions.Orientation.Horizontal);
        preset.setArcRadius(0f);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Horizontal with Corner");
        preset.setOrientation(AnalyzerOptions.Orientation.Horizontal);
        preset.setArcRadius(0f);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramExpansion(4f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Horizontal with Flat Spectrogram");
        preset.setOrientation(AnalyzerOptions.Orientation.Horizontal);
        preset.setArcRadius(0f);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramLength(0f);
        preset.setFarSpectrogramExpansion(1f);
        this.layoutPresets.addItem(preset);

        // The horizontal dual presets from here on do not set mirroring, so they keep
        // SpectrumPreset's default for it.
        preset = new SpectrumPreset();
        preset.setName("Horizontal Dual 50% Spectrum");
        preset.setOrientation(AnalyzerOptions.Orientation.Horizontal);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFrameBlurEffect(true);
        layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Horizontal Dual 50% in Tunnel");
        preset.setOrientation(AnalyzerOptions.Orientation.Horizontal);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Horizontal Dual 50% with Emitter");
        preset.setOrientation(AnalyzerOptions.Orientation.Horizontal);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        // Emitter variants give both the far and near spectrograms a length of 25.
        preset.setFarSpectrogramLength(25f);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogramLength(25f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Horizontal Dual 70% Spectrum");
        preset.setOrientation(AnalyzerOptions.Orientation.Horizontal);
        preset.setArcRadius(0.7f);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFrameBlurEffect(true);
        layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Horizontal Dual 70% with Tunnel");
        preset.setOrientation(AnalyzerOptions.Orientation.Horizontal);
        preset.setArcRadius(0.7f);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Horizontal Dual 75% with Flat Spectrogram");
        preset.setOrientation(AnalyzerOptions.Orientation.Horizontal);
        preset.setArcRadius(0.7f);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setInnerSpectrogram(AnalyzerOptions.FadeMode.Faded);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Horizontal Dual 90% Spectrum");
        preset.setOrientation(AnalyzerOptions.Orientation.Horizontal);
        preset.setArcRadius(0.9f);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFrameBlurEffect(true);
        layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Horizontal Dual 90% with Far Tunnel");
        preset.setOrientation(AnalyzerOptions.Orientation.Horizontal);
        preset.setArcRadius(0.9f);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Horizontal Dual 90% with Flat Spectrogram");
        preset.setOrientation(AnalyzerOptions.Orientation.Horizontal);
        preset.setArcRadius(0.9f);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramLength(0f);
        preset.setFarSpectrogramExpansion(0f);
        this.layoutPresets.addItem(preset);

        // Index 20 starts the vertical group, 13 presets with mirroring off that never set
        // reversal.
        preset = new SpectrumPreset();
        preset.setName("Vertical Spectrum");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setArcRadius(0f);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFrameBlurEffect(true);
        layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Vertical in Tunnel");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setArcRadius(0f);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        this.layoutPresets.addItem(preset);


        preset = new SpectrumPreset();
        preset.setName("Vertical with Corner");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setArcRadius(0f);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramExpansion(4f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Vertical with Flat Spectrogram");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setArcRadius(0f);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramLength(0f);
        preset.setFarSpectrogramExpansion(1f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Vertical Dual 50% Spectrum");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFrameBlurEffect(true);
        layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Vertical Dual 50% in Tunnel");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Vertical Dual 50% with Emitter");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramLength(25f);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogramLength(25f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Vertical Dual 70% Spectrum");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setArcRadius(0.7f);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFrameBlurEffect(true);
        layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Vertical Dual 70% with Tunnel");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setArcRadius(0.7f);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Vertical Dual 70% with Flat Spectrogram");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setArcRadius(0.7f);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setInnerSpectrogram(AnalyzerOptions.FadeMode.Faded);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Vertical Dual 90% Spectrum");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setArcRadius(0.9f);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFrameBlurEffect(true);
        layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Vertical Dual 90% with Far Tunnel");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setArcRadius(0.9f);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Vertical Dual 90% with Flat Spectrogram");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setArcRadius(0.9f);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramLength(0f);
        preset.setFarSpectrogramExpansion(0f);
        this.layoutPresets.addItem(preset);

        // Index 33 starts the vertical mirrored group, 13 presets with mirroring and reversal both
        // on, following the plain vertical group in the same order.
        preset = new SpectrumPreset();
        preset.setName("Vertical Mirrored Spectrum");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setArcRadius(0f);
        preset.setMirroring(true);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFrameBlurEffect(true);
        layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Vertical Mirrored in Tunnel");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setArcRadius(0f);
        preset.setMirroring(true);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        this.layoutPresets.addItem(preset);


        preset = new SpectrumPreset();
        preset.setName("Vertical Mirrored with Corner");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setArcRadius(0f);
        preset.setMirroring(true);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramExpansion(4f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Vertical Mirrored with Flat Spectrogram");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setArcRadius(0f);
        preset.setMirroring(true);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramLength(0f);
        preset.setFarSpectrogramExpansion(1f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Vertical Mirrored Dual 50% Spectrum");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setMirroring(true);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFrameBlurEffect(true);
        layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Vertical Mirrored Dual 50% in Tunnel");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setMirroring(true);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Vertical Mirrored Dual 50% with Emitter");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setMirroring(true);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramLength(25f);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogramLength(25f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Vertical Mirrored Dual 70% Spectrum");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setArcRadius(0.7f);
        preset.setMirroring(true);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFrameBlurEffect(true);
        layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Vertical Mirrored Dual 70% with Tunnel");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setArcRadius(0.7f);
        preset.setMirroring(true);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Vertical Mirrored Dual 70% with Flat Spectrogram");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setArcRadius(0.7f);
        preset.setMirroring(true);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setInnerSpectrogram(AnalyzerOptions.FadeMode.Faded);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Vertical Mirrored Dual 90% Spectrum");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setArcRadius(0.9f);
        preset.setMirroring(true);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFrameBlurEffect(true);
        layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Vertical Mirrored Dual 90% with Far Tunnel");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setArcRadius(0.9f);
        preset.setMirroring(true);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Vertical Mirrored Dual 90% with Flat Spectrogram");
        preset.setOrientation(AnalyzerOptions.Orientation.Vertical);
        preset.setArcRadius(0.9f);
        preset.setMirroring(true);
        preset.setReversed(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramLength(0f);
        preset.setFarSpectrogramExpansion(0f);
        this.layoutPresets.addItem(preset);

        // Index 46 starts the circular group, 18 presets with mirroring off. None of the circular
        // presets set reversal.
        preset = new SpectrumPreset();
        preset.setName("Circular 10% in Tunnel");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setArcRadius(0.1f);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setOuterSectionScale(0.6f);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular 10% with Far Tunnel and Flat Spectrogram");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setArcRadius(0.1f);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setOuterSectionScale(0.6f);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        preset.setNearSpectrogramLength(0f);
        preset.setNearSpectrogramExpansion(3f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular 10% with Inbound Flat Spectrogram");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setArcRadius(0.1f);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramLength(0f);
        // Flat spectrogram variants set the spectrogram length to 0 and use a nonzero expansion
        // instead.
        preset.setFarSpectrogramExpansion(10f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular 10% with Inbound Cone");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setArcRadius(0.1f);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramExpansion(40f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular 10% with Outbound Cone");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setArcRadius(0.1f);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramLength(8f);
        preset.setFarSpectrogramExpansion(80f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular 10% with Outbound Flat Spectrogram");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setArcRadius(0.1f);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramLength(0f);
        preset.setFarSpectrogramExpansion(20f);
        this.layoutPresets.addItem(preset);

        // Index 52. The next entry, at 53, is the default layout when the app variant is above 0.
        preset = new SpectrumPreset();
        preset.setName("Circular 50% Spectrum");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFrameBlurEffect(true);
        layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular 50% in Tunnel");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setOuterSectionScale(0.8f);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        this.layoutPresets.addItem(preset);


        preset = new SpectrumPreset();
        preset.setName("Circular 50% with Emitter Tunnel");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramLength(25f);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogramLength(25f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular 50% with Emitter Cone");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramExpansion(10f);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogramLength(10f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular 50% with Inbound Cone");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramExpansion(8f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular 50% with Outbound Cone");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramExpansion(14f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular 50% with Big Flat Spectrogram");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramLength(0f);
        preset.setFarSpectrogramExpansion(4f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular 70% Spectrum");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setArcRadius(0.7f);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFrameBlurEffect(true);
        layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular 70% with Tunnel");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setArcRadius(0.7f);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular 70% with Flat Spectrogram");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setArcRadius(0.7f);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setInnerSpectrogram(AnalyzerOptions.FadeMode.Faded);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular 90% Spectrum");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setArcRadius(0.9f);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFrameBlurEffect(true);
        layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular 90% with Far Tunnel");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setArcRadius(0.9f);
        preset.setMirroring(false);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        this.layoutPresets.addItem(preset);

        // Recorded before the mirrored circular presets are added, so it is their first index, 64
        // on an empty store. The mirrored group repeats the plain circular group in order and
        // settings, except that mirroring is on.
        circularMirroredStartIndex = this.layoutPresets.getCount();

        preset = new SpectrumPreset();
        preset.setName("Circular Mirrored 10% in Tunnel");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setArcRadius(0.1f);
        preset.setMirroring(true);
        preset.setBlurEffect(true);
        preset.setOuterSectionScale(0.6f);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular Mirrored 10% with Far Tunnel and Flat Spectrogram");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setArcRadius(0.1f);
        preset.setMirroring(true);
        preset.setBlurEffect(true);
        preset.setOuterSectionScale(0.6f);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        preset.setNearSpectrogramLength(0f);
        preset.setNearSpectrogramExpansion(3f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular Mirrored 10% with Inbound Flat Spectrogram");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setArcRadius(0.1f);
        preset.setMirroring(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramLength(0f);
        preset.setFarSpectrogramExpansion(10f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular Mirrored 10% with Inbound Cone");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setArcRadius(0.1f);
        preset.setMirroring(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramExpansion(40f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular Mirrored 10% with Outbound Cone");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setArcRadius(0.1f);
        preset.setMirroring(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramLength(8f);
        preset.setFarSpectrogramExpansion(80f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular Mirrored 10% with Outbound Flat Spectrogram");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setArcRadius(0.1f);
        preset.setMirroring(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramLength(0f);
        preset.setFarSpectrogramExpansion(20f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular Mirrored 50% Spectrum");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setMirroring(true);
        preset.setBlurEffect(true);
        preset.setFrameBlurEffect(true);
        layoutPresets.addItem(preset);

        // Index 71, the default layout when the app variant is 0 or below.
        preset = new SpectrumPreset();
        preset.setName("Circular Mirrored 50% in Tunnel");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setMirroring(true);
        preset.setBlurEffect(true);
        preset.setOuterSectionScale(0.8f);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogramBinding(AnalyzerOptions.Alignment.OuterExtremeLine);
        this.layoutPresets.addItem(preset);


        preset = new SpectrumPreset();
        preset.setName("Circular Mirrored 50% with Emitter Tunnel");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setMirroring(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramLength(25f);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogramLength(25f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular Mirrored 50% with Emitter Cone");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setMirroring(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramExpansion(10f);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogramLength(10f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular Mirrored 50% with Inbound Cone");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setMirroring(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramExpansion(8f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular Mirrored 50% with Outbound Cone");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setMirroring(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramExpansion(14f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular Mirrored 50% with Big Flat Spectrogram");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setMirroring(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setFarSpectrogramLength(0f);
        preset.setFarSpectrogramExpansion(4f);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular Mirrored 70% Spectrum");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setArcRadius(0.7f);
        preset.setMirroring(true);
        preset.setBlurEffect(true);
        preset.setFrameBlurEffect(true);
        layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular Mirrored 70% and Tunnel");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setArcRadius(0.7f);
        preset.setMirroring(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        preset.setNearSpectrogram(AnalyzerOptions.FadeMode.Faded);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular Mirrored 70% with Flat Spectrogram");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setArcRadius(0.7f);
        preset.setMirroring(true);
        preset.setBlurEffect(true);
        preset.setInnerSpectrogram(AnalyzerOptions.FadeMode.Faded);
        this.layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular Mirrored 90% Spectrum");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setArcRadius(0.9f);
        preset.setMirroring(true);
        preset.setBlurEffect(true);
        preset.setFrameBlurEffect(true);
        layoutPresets.addItem(preset);

        preset = new SpectrumPreset();
        preset.setName("Circular Mirrored 90% with Far Tunnel");
        preset.setOrientation(AnalyzerOptions.Orientation.Circular);
        preset.setArcRadius(0.9f);
        preset.setMirroring(true);
        preset.setBlurEffect(true);
        preset.setFarSpectrogram(AnalyzerOptions.FadeMode.Faded);
        this.layoutPresets.addItem(preset);
    }

    /**
     * Builds all state in a fixed order and does nothing once done; resetPresets makes it run
     * again. Until it finishes, commonViewConfig, viewConfigs, storeFlags and the renderer pair
     * are null, so methods that read them must wait. It does not apply presets itself.
     */
    public void initialize() {
        if (initialized) {
            return;
        }

        // The migration runs only when the presets folder is first created. Once the folder
        // exists, this code never moves external files into it again.
        if (!presetsDir.exists()) {
            presetsDir.mkdirs();
            migrateExternalPresets();
        }

        // Built-ins are added before saved presets are loaded, so they keep fixed leading indexes
        // and the count taken next covers only them.
        this.createDefaultLayoutPresets();
        // 53 and 71 are "Circular 50% in Tunnel", plain and mirrored
        defaultLayoutPreset = (SpectrumPreset) this.layoutPresets.getItems().get(App.getInstance().getVariant() > 0?53:71);

        layoutPresetCount = layoutPresets.getCount();

        // Saved layouts load only after layoutPresetCount is taken, so the count stays the number
        // of built-ins.
        this.layoutPresets.loadItems();

        this.createDefaultColorPresets();
        // Item 0, the first built-in color preset, becomes the default.
        defaultColorPreset = (ColorPreset) this.colorPresets.getItems().get(0);

        colorPresetCount = this.colorPresets.getCount();
        this.colorPresets.loadItems();

        // The common settings come first because every view config below is built on them and the
        // view mode is restored from them. fromId turns an unknown stored id into Normal.
        commonViewConfig = new BackgroundSettings("CommonViewConfig");
        viewMode = ViewMode.fromId(commonViewConfig.getViewMode());

        // The configs are added in ViewMode id order, 0 to 5, because getCurrentViewConfig relies
        // on position matching id.
        viewConfigs = new ArrayList();
        viewConfigs.add(new AdvancedSettings("NormalViewConfig", commonViewConfig));
        viewConfigs.add(new ViewerSettings("SensorsAndVRViewConfig", commonViewConfig));
        viewConfigs.add(new VisualizerSettings("KaleidoscopeViewConfig", commonViewConfig));
        viewConfigs.add(new ProjectionSettings("ReflectiveProjectionPyramidViewConfig", commonViewConfig));
        viewConfigs.add(new DownwardProjectionSettings("ReflectiveProjectionScreenViewConfig", commonViewConfig));
        viewConfigs.add(new PresentationSettings("ScientificViewConfig", commonViewConfig));

        // One listener instance is registered with the common settings and with all six view
        // configs.
        commonViewConfig.addPreferenceListener(preferenceListener);

        for (PreferenceSettings preferenceSettings : (ArrayList<PreferenceSettings>) viewConfigs) {
            preferenceSettings.addPreferenceListener(preferenceListener);
        }

        // Restored indexes pass through the setters' clamp, so a saved index beyond a shorter list
        // lands on the last preset. The setters write the index back only when the result differs
        // from the field, which starts at 0.
        setLayoutIndex(commonViewConfig.getLayoutPresetIndex());
        setColorIndex(commonViewConfig.getColorPresetIndex());

        // Only the presets shown at start get the change listener here; edit copies get theirs in
        // saveLayoutPresets and saveColorPresets.
        getSelectedLayoutPreset().setChangeListener(presetChangeListener);
        getColorPresetForDisplay().setChangeListener(presetChangeListener);

        AppManager manager = AppManager.INSTANCE;

        // isLegacyOGLES picks GlPlotRenderer with MirrorRenderer10; otherwise SpectrumRenderer2
        // with MirrorRenderer20 is used. Both pairs share renderSettings.
        if (manager.getSettings().isLegacyOGLES()) {
            renderOptions = new GlPlotRenderer(renderSettings);
            renderer = new MirrorRenderer10(renderSettings);
        } else {
            renderOptions = new SpectrumRenderer2(renderSettings);
            renderer = new MirrorRenderer20(renderSettings);
        }

        // The store listener is added before the first bindStore, and initialized is set last. A
        // purchase change arriving in between is therefore ignored by the listener, while
        // bindStore still reads the store's state at that moment.
        AppStore store = manager.getAppStore();
        store.addListener(storeListener);
        bindStore(store);

        initialized = true;
    }
}
