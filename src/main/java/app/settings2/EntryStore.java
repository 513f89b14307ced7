/*
 * Holds an in-memory list of PersistentEntry objects of one class, each stored in one directory as
 * a file named getFileName() plus the extension. loadItems fills the list from disk and puts an
 * entry with priority 0 into a separate active slot; saveItems writes back only unsaved entries
 * with positive priority, plus the active one. Removing an item or clearing the active slot also
 * deletes its file.
 */
package app.settings2;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class EntryStore {
    /**
     * getItems and getItemList both return this same list, so changes made by callers change the
     * store.
     */
    private final ArrayList items = new ArrayList<PersistentEntry>();
    private final String directory;
    private final String extension;
    /**
     * Must extend PersistentEntry and have an accessible no-argument constructor; loadItems
     * creates one instance per file.
     */
    private final Class itemClass;
    private PersistentEntry active = null;

    public EntryStore(String directory, String extension, Class itemClass) {
        this.directory = directory;
        this.extension = extension;
        this.itemClass = itemClass;
    }

    public void addItem(PersistentEntry item) {
        items.add(item);
    }

    /**
     * Creates the directory when missing and returns false only if that fails; a failed save of a
     * single entry is not reported.
     */
    public boolean saveItems() {
        File dir = new File(directory);
        if (!dir.exists()) {
            if(!dir.mkdirs()) {
                return false;
            }
        }

        for (int count = items.size(), i = 0; i < count; i++) {
            PersistentEntry ec = (PersistentEntry) items.get(i);
            // Entries with priority 0 or below are skipped; the active entry is saved separately
            // below.
            if (ec.getPriority() > 0 && ec.isUnsaved()) {
                ec.save(directory + File.separator + ec.getFileName() + extension);
            }
        }
        if (active != null && active.isUnsaved()) {
            active.save(directory + File.separator + active.getFileName() + extension);
        }
        return true;
    }

    /**
     * Returns false for an index out of range or an entry with priority 0 or below, leaving the
     * list unchanged.
     */
    public boolean removeItem(int index) {
        if (index < 0 || index >= items.size()) {
            return false;
        }
        PersistentEntry item = (PersistentEntry) items.get(index);
        if (item.getPriority() > 0) {
            items.remove(index);
            deleteFile(item);
            return true;
        }
        return false;
    }

    public boolean hasActive() {
        return active != null;
    }

    private final FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            if (pathname.isHidden() || pathname.isDirectory()) {
                return false;
            }
            String name = pathname.getName();
            int index = name.lastIndexOf(".");
            // Rejects names with no dot or with only a leading dot. The compared suffix includes
            // the dot, e.g. "Bass.preset" gives ".preset", so extension must carry its leading dot
            // to match.
            if (index <= 0) {
                return false;
            }
            return extension.equalsIgnoreCase(name.substring(index));
        }
    };

    private final Comparator fileOrder = new Comparator<File>() {
        public int compare(File o1, File o2) {
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    };

    /**
     * Returns false only when the directory is missing; if listing fails it returns true with
     * nothing loaded.
     */
    public boolean loadItems() {
        File dir = new File(directory);
        if(!dir.exists()) {
            return false;
        }
        boolean res = true;
        File[] files = dir.listFiles(fileFilter);
        if (files == null) {
            return true;
        }
        // Case-insensitive name order sets load order, so when several files have priority 0 the
        // last one ends up as active.
        Arrays.sort(files, fileOrder);
        for (File file : files) {
            try {
                PersistentEntry ec = (PersistentEntry) itemClass.newInstance();
                boolean result = ec.load(file.getAbsolutePath());
                if (result) {
                    if (ec.getPriority() != 0) {
                        items.add(ec);
                    } else {
                        active = ec;
                    }
                }
                else {
                    // A file that fails to load, including one with a different format tag, is
                    // deleted; an exception here, such as a failed instantiation, skips the file
                    // without deleting it.
                    file.delete();
                }
            } catch (Exception e) {
            }
        }
        return res;
    }

    public PersistentEntry getActive() {
        return active;
    }


    public List getItems() {
        return items;
    }

    public int getCount() {
        return items.size();
    }

    public void deleteFile(PersistentEntry item) {
        String name = item.getFileName();
        File file = new File(directory + File.separator + name + extension);
        file.delete();
    }

    /**
     * Passing null deletes the current active entry's file before clearing the slot; replacing it
     * with another entry keeps the old file.
     */
    public void setActive(PersistentEntry item) {
        if (item == null && active != null) {
            deleteFile(active);
        }
        active = item;
    }

    public List getItemList() {
        return items;
    }
}
