/*
 * Tests EntryStore against real files in a Presets folder under the application's filesDir, with
 * NamedEntry as the stored type. Entries are added, saved with saveItems and read back by a second
 * store's loadItems on the same folder, and the active entry is saved and restored apart from the
 * list. NamedEntry writes a map through writeState and reads it back through readState, and a file
 * that fails to read is deleted while loading. The third test writes such files by hand, with a
 * format tag ahead of the map.
 */
package app.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.robolectric.RuntimeEnvironment;

import app.res.PresetReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The preset store on real files under filesDir/Presets: what one store saves, a new store (the
 * next start) loads; removing and discarding delete files; damaged files are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class EntryStoreTest {

    /** A minimal preset: an id (the priority) and a name, stored as the presets store theirs. */
    public static class NamedEntry extends PersistentEntry {
        /**
         * Serves as file name, label and priority at once.
         */
        int id;
        String name = "";

        /**
         * Public and empty, so the class can be instantiated without arguments, as a store given
         * only NamedEntry.class needs.
         */
        public NamedEntry() {
        }

        NamedEntry(int id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Zero-padded to six digits: id 1 becomes 000001, which the store saves as 000001.vlp.
         */
        @Override public String getFileName() { return String.format("%06d", id); }
        @Override public String getLabel() { return name; }
        @Override public int getPriority() { return id; }
        /**
         * Format tag the store expects ahead of the state; the third test's file with another tag
         * is dropped.
         */
        @Override protected String getFormatTag() { return "TestPreset V1"; }
        @Override public Bitmap getThumbnail() { return null; }
        /**
         * A copy takes id 0; since entries of priority 0 in the list are not written, the
         * 000000.vlp file is left to the active entry, as the second test shows.
         */
        @Override public NamedEntry copy() { return new NamedEntry(0, name); }

        void rename(String name) {
            this.name = name;
            // markChanged flags the entry as unsaved until the store saves it.
            markChanged();
        }

        @Override
        protected boolean readState(ObjectInputStream stream) {
            try {
                // Any failure here, such as an object that is not a map or, as the third test
                // shows, a missing _Name, is returned as a failed read.
                PresetReader reader = new PresetReader((Map<String, Object>) stream.readObject());
                id = reader.readInt("_ID");
                name = reader.readString("_Name");
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected boolean writeState(ObjectOutputStream stream) {
            // Keys match the ones readState reads back.
            HashMap<String, Object> map = new HashMap<>();
            map.put("_ID", id);
            map.put("_Name", name);
            try {
                stream.writeObject(map);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    private File dir;

    @Before
    public void setUp() {
        // The folder need not exist yet; the test that writes files by hand creates it first.
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Presets");
    }

    private EntryStore newStore() {
        // Every store on this folder reads the files another one wrote, which is how a new store
        // plays the next start.
        return new EntryStore(dir.getAbsolutePath(), ".vlp", NamedEntry.class);
    }

    @Test
    public void savedPresetsAndTheEditedCopyComeBackAfterRestart() {
        EntryStore store = newStore();
        store.addItem(new NamedEntry(0, "Built-in"));
        store.addItem(new NamedEntry(1, "Mine"));
        store.addItem(new NamedEntry(2, "Other"));
        // The active entry is a renamed copy of Mine, so it must come back apart from Mine itself.
        NamedEntry edit = ((NamedEntry) store.getItems().get(1)).copy();
        edit.rename("Being edited");
        store.setActive(edit);
        assertTrue(store.saveItems());

        // Built-ins (priority 0 in the list) are never written.
        assertEquals(3, dir.list().length);

        // The second store reads the same folder, as the app would on its next start.
        EntryStore next = newStore();
        assertTrue(next.loadItems());
        // The loaded list holds only the two saved entries, Mine then Other; the active copy is
        // restored separately.
        assertEquals(2, next.getCount());
        assertEquals("Mine", ((NamedEntry) next.getItems().get(0)).getLabel());
        assertEquals("Other", ((NamedEntry) next.getItems().get(1)).getLabel());
        assertNotNull(next.getActive());
        assertEquals("Being edited", next.getActive().getLabel());
        // A loaded active entry counts as saved even though it was changed before saving.
        assertFalse(next.getActive().isUnsaved());
    }

    @Test
    public void removingAndDiscardingDeleteTheirFiles() {
        EntryStore store = newStore();
        store.addItem(new NamedEntry(0, "Built-in"));
        store.addItem(new NamedEntry(1, "Mine"));
        store.setActive(new NamedEntry(0, "Edit"));
        store.saveItems();
        assertTrue(new File(dir, "000001.vlp").exists());
        // The active entry with id 0 is stored as 000000.vlp, while the built-in of the same id is
        // not written.
        assertTrue(new File(dir, "000000.vlp").exists());

        // Index 0 is the built-in, which cannot be removed; index 1, Mine, can, and its file goes
        // with it.
        assertFalse(store.removeItem(0));
        assertTrue(store.removeItem(1));
        assertFalse(new File(dir, "000001.vlp").exists());

        // Clearing the active entry deletes its file at once.
        store.setActive(null);
        assertFalse(new File(dir, "000000.vlp").exists());

        EntryStore next = newStore();
        next.loadItems();
        assertEquals(0, next.getCount());
        assertFalse(next.hasActive());
    }

    @Test
    public void damagedOrForeignFilesAreDeletedAndOtherExtensionsKept() throws Exception {
        dir.mkdirs();
        // The upper-case extension still matches, so this three-byte file is read, fails and is
        // deleted.
        File damaged = new File(dir, "000003.VLP");
        try (FileOutputStream out = new FileOutputStream(damaged)) {
            out.write(new byte[] {1, 2, 3});
        }
        File foreign = new File(dir, "000004.vlp");
        // The tag-then-map layout, but with another format tag.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(foreign))) {
            out.writeUTF("Other V1");
            out.writeObject(new HashMap<String, Object>());
        }
        File missingKey = new File(dir, "000005.vlp");
        // The right tag, but the map lacks _Name.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(missingKey))) {
            out.writeUTF("TestPreset V1");
            HashMap<String, Object> map = new HashMap<>();
            map.put("_ID", 5);
            out.writeObject(map);
        }
        File colour = new File(dir, "000006.vcp");
        // A file with another extension is left alone by the store.
        colour.createNewFile();

        EntryStore store = newStore();
        store.loadItems();
        // None of the three .vlp files yields an entry.
        assertEquals(0, store.getCount());
        assertFalse(damaged.exists());
        assertFalse(foreign.exists());
        assertFalse(missingKey.exists());
        assertTrue(colour.exists());
    }
}
