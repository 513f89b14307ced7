/*
 * Base for entries saved as a Java object stream: the subclass's format tag, written with
 * writeUTF, followed by whatever writeState emits. load rejects files whose tag differs, and both
 * load and save catch every exception and report false. A successful load or save clears the
 * unsaved flag; markChanged sets it again and notifies the single listener.
 */
package app.settings2;

import android.graphics.Bitmap;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public abstract class PersistentEntry {
    public interface ChangeListener {
        void onChanged();
    }

    /**
     * Starts true, so a newly built entry counts as unsaved until it is loaded or saved.
     */
    private boolean unsaved = true;
    private ChangeListener listener = null;

    public boolean isUnsaved() {
        return unsaved;
    }

    public abstract String getFileName();
    public abstract String getLabel();
    public abstract int getPriority();
    abstract protected String getFormatTag();
    abstract protected boolean readState(ObjectInputStream stream);
    abstract protected boolean writeState(ObjectOutputStream stream);
    public abstract Bitmap getThumbnail();
    public abstract PersistentEntry copy();

    public boolean load(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        boolean res = false;
        // API 26 and later open the file through java.nio Files; older versions use
        // FileInputStream.
        try(ObjectInputStream stream = new ObjectInputStream(Build.VERSION.SDK_INT >= 26 ? Files.newInputStream(file.toPath()) : new FileInputStream(file))) {
            String format = stream.readUTF();
            if (format.equals(getFormatTag())) {
                res = readState(stream);
            }
        } catch (Exception e) {
        }
        // On failure the unsaved flag keeps its previous value.
        if (res) {
            unsaved = false;
        }
        return res;
    }

    protected void markChanged() {
        unsaved = true;
        if (listener != null) {
            listener.onChanged();
        }
    }

    public  boolean save(String path) {
        boolean res = false;
        // Creates the file at path or truncates an existing one before writing.
        try(ObjectOutputStream stream = new ObjectOutputStream(Build.VERSION.SDK_INT >= 26 ? Files.newOutputStream(Paths.get(path)) : new FileOutputStream(path))) {
            stream.writeUTF(getFormatTag());
            res = writeState(stream);
        } catch (Exception e) {
        }
        if (res) {
            unsaved = false;
        }
        return res;
    }

    /**
     * Replaces any earlier listener; null turns notification off.
     */
    public void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }
}
