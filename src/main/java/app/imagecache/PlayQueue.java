/*
 * Keeps a list of media sources that reports changes to registered listeners, with no per-item
 * tracking and no lock. Mutating overrides call the ArrayList version and then notify. Single
 * insertions, removals, replacements and moves send range events, while bulk changes such as
 * addAll, removeAll, removeIf, replaceAll, retainAll and sort send a single onCleared. Pausing
 * suppresses delivery and records it in dirty, and resuming sends one onCleared if anything was
 * held back.
 */
package app.imagecache;

import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

public class PlayQueue extends ArrayList<MediaSource> implements Playlist {
    /**
     * While paused is true, no events are delivered; dirty becomes true for each suppressed event
     * and false after a delivered one.
     */
    private boolean paused;
    private boolean dirty;
    private final ArrayList observers = new ArrayList();

    private void notifyChanged() {
        if (!paused) {
            for (Iterator iterator = observers.iterator(); iterator.hasNext(); ((PlaylistListener)iterator.next()).onCleared()) {}
        }

        dirty = paused;
    }

    private void notifyItemRangeChanged(int index, int count) {
        if (!paused) {
            for (Iterator iterator = observers.iterator(); iterator.hasNext(); ((PlaylistListener)iterator.next()).onRangeChanged(index, count)) {}
        }

        dirty = paused;
    }

    private void notifyItemRangeInserted(int index, int count) {
        if (!paused) {
            for (Iterator iterator = observers.iterator(); iterator.hasNext(); ((PlaylistListener)iterator.next()).onRangeInserted(index, count)) {}
        }

        dirty = paused;
    }

    private void notifyItemMoved(int fromIndex, int toIndex, int itemCount) {
        if (!paused) {
            for (Iterator iterator = observers.iterator(); iterator.hasNext(); ((PlaylistListener)iterator.next()).onRangeMoved(fromIndex, toIndex, itemCount)) {}
        }

        dirty = paused;
    }

    private void notifyItemRangeRemoved(int index, int count) {
        if (!paused) {
            for (Iterator iterator = observers.iterator(); iterator.hasNext(); ((PlaylistListener)iterator.next()).onRangeRemoved(index, count)) {}
        }

        dirty = paused;
    }

    /**
     * The size before adding is the new item's position, e.g. 3 for a list of three.
     */
    @Override
    public boolean add(MediaSource object) {
        int sizeb4 = size();
        boolean result = super.add(object);
        notifyItemRangeInserted(sizeb4, 1);
        return result;
    }

    @Override
    public void add(int index, MediaSource obj) {
        super.add(index, obj);
        notifyItemRangeInserted(index, 1);
    }

    /**
     * A bulk append is reported as onCleared rather than a range, and nothing is sent when the
     * collection was empty.
     */
    @Override
    public boolean addAll(Collection collection) {
        boolean result = super.addAll(collection);
        if (result) {
            notifyChanged();
        }

        return result;
    }

    /**
     * Nothing is reported for an already empty queue; otherwise one removal covering all former
     * positions is sent.
     */
    @Override
    public void clear() {
        int sz = size();
        if (sz != 0) {
            super.clear();
            notifyItemRangeRemoved(0, sz);
        }
    }

    /**
     * Neighbouring positions are exchanged in one expression: set(to, ...) returns the old item at
     * to, which is then stored at from, e.g. from 3 to 2. Moves toward the front by two or more
     * shift the items between up by one. Negative deltas of -2 or lower (-1 is caught first) shift
     * them down. Equal positions return false with no event.
     */
    @Override
    public boolean moveItem(int from, int to) {
        int delta = from - to;
        if (Math.abs(delta) == 1) {
            super.set(from, super.set(to, super.get(from)));
            notifyItemMoved(from, to, 1);
            return true;
        } else if (delta > 1) {
            MediaSource val = super.get(from);

            for (int i = from; i > to; --i) {
                super.set(i, super.get(i - 1));
            }

            super.set(to, val);
            notifyItemMoved(from, to, 1);
            return true;
        } else if (delta < 0) {
            MediaSource vall = super.get(from);

            for (int i = from; i < to; ++i) {
                super.set(i, super.get(i + 1));
            }

            super.set(to, vall);
            notifyItemMoved(from, to, 1);
            return true;
        } else {
            return false;
        }
    }

    public void addObserver(PlaylistListener listener) {
        if (!observers.contains(listener)) {
            observers.add(listener);
        }
    }

    public void resumeNotifications() {
        paused = false;
        if (dirty) notifyChanged();
    }

    public void pauseNotifications() {
        paused = true;
    }

    /**
     * The removal is reported only after super.remove succeeds; an invalid index throws before any
     * event.
     */
    @Override
    public MediaSource remove(int index) {
        MediaSource result = super.remove(index);
        notifyItemRangeRemoved(index, 1);
        return result;
    }

    /**
     * Routes through remove(int) so the range event is sent; the lookup is by equals.
     */
    @Override
    public boolean remove(Object object) {
        int index = indexOf(object);
        boolean ret = false;

        if (index >= 0) {
            remove(index);
            ret = true;
        }

        return ret;
    }

    @Override
    public boolean removeAll(Collection collection) {
        boolean result = super.removeAll(collection);
        if (result) {
            notifyChanged();
        }

        return result;
    }

    /**
     * Unlike ObservableItemList, this class allows filtering by predicate and reports it as
     * onCleared when anything was removed.
     */
    @Override
    public boolean removeIf(Predicate filter) {
        boolean result = super.removeIf(filter);
        if (result) {
            notifyChanged();
        }

        return result;
    }

    /**
     * removeRange(1, 4) reports three items removed at 1.
     */
    @Override
    protected void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
        notifyItemRangeRemoved(fromIndex, toIndex - fromIndex);
    }

    @Override
    public void replaceAll(UnaryOperator operator) {
        super.replaceAll(operator);
        notifyChanged();
    }

    @Override
    public boolean retainAll(Collection collection) {
        boolean result = super.retainAll(collection);
        if (result) {
            notifyChanged();
        }

        return result;
    }

    /**
     * Reports the replaced position as one changed item.
     */
    @Override
    public MediaSource set(int index, MediaSource element) {
        MediaSource result = super.set(index, element);
        notifyItemRangeChanged(index, 1);
        return result;
    }

    /**
     * Below API level 24 (N), a sorted copy is written back with super.set, bypassing the
     * overridden set and its per-item events. One onCleared follows either way.
     */
    @Override
    public void sort(Comparator comparator) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.sort(comparator);
        } else {
            Object[] array = this.toArray();
            Arrays.sort(array, comparator);

            for (int i = 0; i < array.length; ++i) {
                super.set(i, (MediaSource) array[i]);
            }
        }

        notifyChanged();
    }

    /**
     * Inserting a collection at index is reported as onCleared rather than as an inserted range.
     */
    @Override
    public boolean addAll(int index, Collection collection) {
        boolean result = super.addAll(index, collection);
        if (result) {
            notifyChanged();
        }

        return result;
    }
}
