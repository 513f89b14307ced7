/*
 * Finds storage roots the app can browse and manages its access to them. getStorageRoots lists the
 * app files folder, primary external storage and further volumes. It uses StorageManager volume
 * queries on API 30 and above and paths cut from the app's external files folders below that. On
 * some API levels, or when the legacy mass storage preference is set, it also adds volumes found
 * by reflection or by reading /proc/mounts. The class also keeps a "; "-joined list of pinned
 * folder paths in app preferences, takes and releases persistable URI permissions, and on API 29
 * and above grants itself read and write on audio media URIs by id. Pinned folder and URI
 * permission changes are reported to one ChangeListener.
 */
package com.seltenex.spectrolizer;

import app.res.StringIds;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.collection.ArraySet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StorageAccess {

    public final Context context;
    private StorageManager storageManager;
    private Map map;
    private ChangeListener changeListener;

    /**
     * Ids already handled by grantMediaPermission. It is null below API 29, like the other fields
     * set in the constructor, which makes that method a no-op there.
     */
    private Set grantedIds;
    private String packageName;
    /**
     * Audio media content URIs with a trailing slash, so appending an id such as "42" gives that
     * item's URI.
     */
    private String primaryAudioUriPrefix;
    private String audioUriPrefix;

    protected StorageAccess(Context context) {
        this.context = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            packageName = context.getPackageName();
            grantedIds = new HashSet<>();
            audioUriPrefix = MediaStore.Audio.Media.getContentUri("external").toString() + "/";
            primaryAudioUriPrefix = MediaStore.Audio.Media.getContentUri("external_primary").toString()+"/";
        }
    }


    /**
     * Reads /proc/mounts and keeps sdcardfs mounts whose options contain "rw," and whose mount
     * point contains the ANDROID_STORAGE environment value but not "legacy". A mount is kept only
     * if its path is a readable directory with nonzero total space. Any exception ends the scan
     * silently and keeps what was added so far; if the variable is unset, contains throws on the
     * first sdcardfs rw entry. Returns null, not an empty array, when nothing qualifies.
     */
    private File[] getSdcardVolumes() {
        ArrayList<File> res = new ArrayList<File>();
        String ANDROID_STORAGE = System.getenv("ANDROID_STORAGE");

        try {
            List<MountEntry> mntl = readMountEntries(null);
            for (MountEntry mnt : mntl) {
                if (mnt.fsType.contains("sdcardfs") && mnt.options.contains("rw,")) {
                    if (mnt.mountPoint.contains(ANDROID_STORAGE) && !mnt.mountPoint.contains("legacy")) {
                        File f = new File(mnt.mountPoint);
                        if (f.isDirectory() && f.getTotalSpace() > 0 && f.canRead()) res.add(f);
                    }
                }
            }
        } catch (Exception e) {
        }
        if (!res.isEmpty()) {
            File[] fl = new File[res.size()];
            res.toArray(fl);
            return fl;
        } else {
            return null;
        }
    }
    /**
     * On API 24 and above, the Method is looked up once on the first volume, and the loop stops if
     * it is missing; a volume whose call fails is skipped. With no paths, it tries
     * StorageManager.getVolumePaths the same way and then falls back to getSdcardVolumes, so the
     * result can be null.
     */
    private File[] getStorageVolumePaths() {
        final StorageManager storageManager = this.getStorageManager();
        final List<File> paths = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 24) {
            // StorageVolume.getPath() is hidden, so it is looked up by reflection
            Method aPath = null;
            for (final android.os.storage.StorageVolume storageVolume : storageManager.getStorageVolumes()) {
                if (aPath == null) {
                    try {
                        aPath = storageVolume.getClass().getMethod("getPath");
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                        break;
                    }
                }
                try {
                    String result = (String) aPath.invoke(storageVolume);
                    paths.add(new File(result));
                } catch (IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        if (paths.isEmpty()) {
            try {
                Method getVolumePaths = storageManager.getClass().getMethod("getVolumePaths");
                Object result = getVolumePaths.invoke(storageManager);
                for (String path : (String[])result) {
                    paths.add(new File(path));
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!paths.isEmpty()) {
            File[] fl = new File[paths.size()];
            paths.toArray(fl);
            return fl;
        } else return getSdcardVolumes();


    }

    /**
     * One /proc/mounts line, with fields in the file's order.
     */
    private static class MountEntry {
        public String device;
        public String mountPoint;
        public String fsType;
        public String options;
        public int dumpFrequency;
        public int passNumber;
    }

    /**
     * A null path means /proc/mounts. Each line is split on single spaces and kept only with at
     * least six fields, the last two parsed as ints. Example: "dev /storage/X sdcardfs rw,nosuid 0
     * 0" gives mount point /storage/X and fsType sdcardfs. A non-numeric fifth or sixth field
     * throws NumberFormatException out of the method, and an IOException on open, read or close
     * becomes a RuntimeException.
     */
    private static List readMountEntries(String path)  {
        try {
            if (path == null) {
                path = "/proc/mounts";
            }
            final BufferedReader reader;
            // Files.newBufferedReader is available from API 26; older devices read through a
            // FileInputStream, also as UTF-8.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8);
            }else
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8));
            try {
                List entries = new ArrayList();

                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    String[] values = line.split(" ");
                    if (values.length >= 6) {

                        MountEntry entry = new MountEntry();
                        entry.device = values[0];
                        entry.mountPoint = values[1];
                        entry.fsType = values[2];
                        entry.options = values[3];
                        entry.dumpFrequency = Integer.parseInt(values[4]);
                        entry.passNumber = Integer.parseInt(values[5]);

                        entries.add(entry);
                    }
                }
                return entries;
            } finally {
                if (reader != null) reader.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to open file to get mountpoint info!");
        }

    }
    /**
     * Fetched from the context on first call and cached.
     */
    public StorageManager getStorageManager() {
        if (storageManager == null) {
            storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        }
        return storageManager;
    }

    /**
     * Builds the list in a fixed order: app files (type -1) when includeFiles is set, then primary
     * external storage (0), then volumes chosen by API level. dupeCheck holds the absolute paths
     * already listed, so the first source to report a path wins and later ones skip it. A null
     * context falls back to the field. Failures on one volume are printed and skipped, so they do
     * not drop the rest.
     */
    public List<StorageRoot> getStorageRoots(Context context, boolean includeFiles) {
        if (context == null) context = this.context;
        List<StorageRoot> roots = new ArrayList<>();
        Set<String> dupeCheck = new HashSet<>();
        if (includeFiles) {
            File filesDir = context.getFilesDir();
            if (filesDir != null) {
                String rootPath = filesDir.getAbsolutePath();
                roots.add(new StorageRoot(filesDir, -1, context.getString(StringIds.appFilesLabel)));
                dupeCheck.add(rootPath);
            }
        }
        File sdcard = Environment.getExternalStorageDirectory();
        if (sdcard != null) {

            String rootPath = sdcard.getAbsolutePath();
            if (!dupeCheck.contains(rootPath)) {
                roots.add(new StorageRoot(sdcard, 0, context.getString(StringIds.primaryStorageLabel)));
                dupeCheck.add(rootPath);
            }
        }
        // For Android 13 api>=33
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
            StorageManager storageManager = this.getStorageManager();
            // Each non-null entry is an app folder on one available volume; null entries are
            // skipped.
            for (File dir : context.getExternalFilesDirs(null)) {
                if (dir != null)
                    try {
                        // Each folder is mapped to its volume's root. Primary is type 0, a
                        // removable volume whose root path contains "usb" in any case is 2, and
                        // any other volume is 1. On this level the label is the type's string
                        // alone.
                        android.os.storage.StorageVolume volume = storageManager.getStorageVolume(dir);
                        if (volume != null) {
                            File volumeRoot = volume.getDirectory();
                            if (volumeRoot != null) {
                                String rootPath = volumeRoot.getAbsolutePath();
                                if (!dupeCheck.contains(rootPath)) {
                                    int type;
                                    if (volume.isPrimary())
                                        type = 0;
                                    else if (volume.isRemovable() && volumeRoot.getAbsolutePath().toLowerCase().contains("usb")) {
                                        type = 2;
                                    } else {
                                        type = 1;
                                    }
                                    String desc = context.getString(type==0?StringIds.primaryStorageLabel:type==1?StringIds.sdCardLabel:StringIds.usbStorageLabel);
                                    roots.add(new StorageRoot(volumeRoot, type, desc));
                                    dupeCheck.add(rootPath);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
            }

        } else // for Android 11 api>=30
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
            // Same volume mapping as the API 33 branch, used here for API 30 to 32, but
            // non-primary labels append the root folder's name after a space.
            StorageManager storageManager = this.getStorageManager();
            for (File dir : context.getExternalFilesDirs(null)) {
                if (dir != null)
                    try {
                        android.os.storage.StorageVolume volume = storageManager.getStorageVolume(dir);
                        if (volume != null) {
                            File volumeRoot = volume.getDirectory();
                            if (volumeRoot != null) {
                                String rootPath = volumeRoot.getAbsolutePath();
                                if (!dupeCheck.contains(rootPath)) {
                                    int type;
                                    if (volume.isPrimary())
                                        type = 0;
                                    else if (volume.isRemovable() && volumeRoot.getAbsolutePath().toLowerCase().contains("usb")) {
                                        type = 2;
                                    } else {
                                        type = 1;
                                    }
                                    String label =  type==0?context.getString(StringIds.primaryStorageLabel):context.getString(type==1?StringIds.sdCardLabel:StringIds.usbStorageLabel)+" "+volumeRoot.getName();
                                    roots.add(new StorageRoot(volumeRoot, type, label));
                                    dupeCheck.add(rootPath);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

            }
                // With the legacy mass storage preference set, every volume StorageManager reports
                // is walked as well, and any root not yet listed is added; a volume with no
                // directory is skipped.
                if (AppManager.INSTANCE.getPreferences().isLegacyMassStorage())
                    for (android.os.storage.StorageVolume volume : storageManager.getStorageVolumes()) {
                        try {
                            File volumeRoot = volume.getDirectory();
                            if (volumeRoot == null) continue;
                            String rootPath = volumeRoot.getAbsolutePath();
                            if (!dupeCheck.contains(rootPath)) {
                                int type;
                                if (volume.isPrimary())
                                    type = 0;
                                else if (volume.isRemovable() && volumeRoot.getAbsolutePath().toLowerCase().contains("usb")) {
                                    type = 2;
                                } else {
                                    type = 1;
                                }
                                String label =  type==0?context.getString(StringIds.primaryStorageLabel):context.getString(type==1?StringIds.sdCardLabel:StringIds.usbStorageLabel)+" "+volumeRoot.getName();
                                roots.add(new StorageRoot(volumeRoot, type, label));
                                dupeCheck.add(rootPath);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // For API 24 to 29, the volume root is the part of each external files path before
                // the first "/Android/", so /storage/XXXX/Android/data/pkg/files gives
                // /storage/XXXX. A path without "/Android/" is kept whole. Primary is not told
                // apart here; when its prefix equals the root added above, it is skipped.
                for (File dir : context.getExternalFilesDirs(null)) {
                    if (dir != null)
                        try {
                        String path = dir.getAbsolutePath().split("/Android/",2)[0];
                        if (dupeCheck.contains(path)) {
                            continue;
                        }
                        File volume = new File(path);
                        int type;
                        // Type comes from the path alone: "usb" anywhere in it, in any case, gives
                        // 2, otherwise 1.
                        if (path.toLowerCase().contains("usb")) type = 2;
                        else type = 1;
                        String label = context.getString(type==1?StringIds.sdCardLabel:StringIds.usbStorageLabel)+" "+volume.getName();
                        roots.add(new StorageRoot(volume, type, label));
                        dupeCheck.add(path);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Reflective volume paths, falling back to /proc/mounts inside
                // getStorageVolumePaths, are added only with the legacy mass storage preference;
                // null means none was found.
                if (AppManager.INSTANCE.getPreferences().isLegacyMassStorage()) {
                File[] sdcards = getStorageVolumePaths();
                if (sdcards!=null) {

                    for (File sd : sdcards) {
                        try {
                            String path = sd.getAbsolutePath();
                            if (dupeCheck.contains(path)) continue;

                            int type;
                            if (path.toLowerCase().contains("usb")) {
                                type = 2;
                            } else {
                                type = 1;
                            }
                            String label = context.getString(type == 1 ? StringIds.sdCardLabel : StringIds.usbStorageLabel) +" "+ sd.getName();
                            roots.add(new StorageRoot(sd, type, label));
                            dupeCheck.add(path);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                    }
                }
            }
        } else {
            // Below API 24 the same prefix cut applies, and the /proc/mounts scan that follows
            // always runs, with no preference check.
            for (File dir : context.getExternalFilesDirs(null)) {
                if (dir != null)
                    try {
                        String path = dir.getAbsolutePath().split("/Android/",2)[0];
                        if (dupeCheck.contains(path)) {
                            continue;
                        }
                        File volume = new File(path);
                        int type;
                        if (path.toLowerCase().contains("usb")) {
                            type = 2;
                        } else {
                            type = 1;
                        }
                        String label = context.getString(type == 1 ? StringIds.sdCardLabel : StringIds.usbStorageLabel) +" "+ volume.getName();
                        roots.add(new StorageRoot(volume, type, label));
                        dupeCheck.add(path);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
            }
            File[] sdcards = getSdcardVolumes();
            if (sdcards!=null) {

                for (File sd : sdcards) {
                    try {
                        String path = sd.getAbsolutePath();
                        if (dupeCheck.contains(path)) continue;

                        int type;
                        if (path.toLowerCase().contains("usb")) {
                            type = 2;
                        } else {
                            type = 1;
                        }
                        String label = context.getString(type == 1 ? StringIds.sdCardLabel : StringIds.usbStorageLabel) +" "+ sd.getName();
                        roots.add(new StorageRoot(sd, type, label));
                        dupeCheck.add(path);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }


                }
            }
        }
        return roots;
    }

    public Map getMap() {
        return map;
    }

    /**
     * Read from the content resolver on each call, not cached here.
     */
    public List getPersistedUriPermissions() {
        return this.context.getContentResolver().getPersistedUriPermissions();

    }

    /**
     * Pinned folders live in one preference string joined with "; ". The split uses that exact
     * two-character separator, so "a; b" gives two entries while "a;b" gives one. Null or empty
     * gives an empty array.
     */
    public String[] getStoredDirectories() {
        String paths = AppManager.INSTANCE.getPreferences().getPinnedStorageFolders();
        if (!TextUtils.isEmpty(paths)) {
             return paths.split("; ");

        }
        return new String[0];

    }

    public ChangeListener  getChangeListener() {
        return changeListener;
    }


    /**
     * Grants this package read and write on the audio item under both the external and the
     * external_primary media URIs. A failure of either grant is ignored, and the id is recorded
     * anyway, so each id is tried once per instance.
     */
    public void grantMediaPermission(long id) {
        if (grantedIds != null) {
            if (!grantedIds.contains(id)) {
                String sId = String.valueOf(id);
                try {
                    context.grantUriPermission(packageName, Uri.parse(audioUriPrefix + sId), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ignored) {

                }
                try {
                   context.grantUriPermission(packageName, Uri.parse(primaryAudioUriPrefix + sId), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                } catch (Exception ignored) {

                }
                grantedIds.add(id);
            }
        }
    }

    /**
     * notifyListener and notifyChanged call the same callback. Only one listener is held, and
     * setting another replaces it.
     */
    protected void notifyListener() {
        if (changeListener != null) {
            changeListener.onChanged();
        }
    }
    protected void notifyChanged() {
        if (changeListener != null) {
            changeListener.onChanged();
        }
    }

    /**
     * Read and write are released together. The listener is notified only after the resolver call
     * returns, not if it throws.
     */
    public void releaseUriPermission(Uri uriResold) {
        context.getContentResolver().releasePersistableUriPermission(uriResold, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        notifyListener();
    }

    /**
     * One notification after the whole list, not one per URI. An exception partway leaves earlier
     * URIs released and sends no notification.
     */
    public void releaseUriPermissions(List<Uri> uriList) {
        ContentResolver context = this.context.getContentResolver();
        for (Uri u: uriList)
            context.releasePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        notifyListener();
    }

    /**
     * Rewrites the whole pinned list without path, matched as an exact string, and notifies even
     * when path was not pinned; duplicates in the stored string collapse in the set.
     */
    public  void removeDirectory(String path) {
         Set<String> paths = new ArraySet<>(Arrays.asList(getStoredDirectories()));
        paths.remove(path);
        String finalList = TextUtils.join("; ", paths);
        AppManager.INSTANCE.getPreferences().setPinnedStorageFolders(finalList);
        notifyChanged();
    }

    /**
     * Accepts only an existing directory and stores its absolute path, so a relative input is
     * first resolved against the process working directory. Returns false when the path is not a
     * directory, is already pinned, or anything throws; only a real addition notifies.
     */
    public boolean addDirectory(String dir) {
        try {
            File f = new File(dir);
            if (f.exists() && f.isDirectory()) {
                Set<String> paths = new ArraySet<>();
                paths.addAll(Arrays.asList(getStoredDirectories()));
                String path = f.getAbsolutePath();
                if (paths.contains(path))
                    return false;
                paths.add(path);
                String finalList = TextUtils.join("; ", paths);
                AppManager.INSTANCE.getPreferences().setPinnedStorageFolders(finalList);
                notifyChanged();
                return true;
            }
            else return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes entries equal to the given strings exactly, then rewrites the list and notifies as
     * removeDirectory does.
     */
    public  void removeDirectories(ArrayList<String> removeFiles) {
        Set<String> paths = new ArraySet<>();
        paths.addAll(Arrays.asList(getStoredDirectories()));
        paths.removeAll(removeFiles);
        String finalList = TextUtils.join("; ", paths);
        AppManager.INSTANCE.getPreferences().setPinnedStorageFolders(finalList);
        notifyChanged();

    }

    public void setChangeListener(ChangeListener  changeListener) {
        this.changeListener = changeListener;
    }

    public void setMap(Map map ) {
        this.map = map;
    }

    /**
     * Read and write are taken together; the listener is notified only after the call returns.
     */
    public void takeUriPermission(Uri uri) {
       context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION |Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        notifyListener();
    }

    /**
     * importItems, importFile and registerTrack only forward, to takeUriPermissions,
     * takeUriPermission and grantMediaPermission.
     */
    public void importItems(List<Uri> uriList) {
        takeUriPermissions(uriList);
    }

    public void importFile(Uri uri) {
        takeUriPermission(uri);
    }

    public void registerTrack(long id) {
        grantMediaPermission(id);
    }

    /**
     * As in releaseUriPermissions, there is one notification after the loop, and a failing URI
     * stops the loop before any notification.
     */
    public void takeUriPermissions(List<Uri> uriList) {
        ContentResolver context = this.context.getContentResolver();
        for (Uri u: uriList)
        context.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION |Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        notifyListener();
    }

    /**
     * A single callback, used both for pinned folder changes and for persisted URI permission
     * changes.
     */
    public interface ChangeListener {
        public void onChanged();
    }

    /** A change listener that hears the change as a storage recognition change. */
    public interface StorageCallback extends ChangeListener {
        void onStoragePognitionChanged();

        @Override
        default void onChanged() {
            onStoragePognitionChanged();
        }
    }

    /**
     * An immutable entry that getStorageRoots builds, with type set to one of the codes that
     * method assigns.
     */
    public static class StorageRoot {
        private final File file;
        private final int type; //-1 = app files, 0 = primary, 1 = secondary, 2 = usb
        private final String label;

        public StorageRoot(File file , int type, String label) {
            this.file = file;
            this.type = type;
            this. label = label;
        }

        public String getLabel() {
            return label;
        }

        public File getFile() {
            return file;
        }

        public int getType() {
            return type;
        }

    }
}
