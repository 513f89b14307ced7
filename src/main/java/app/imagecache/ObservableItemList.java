/*
 * Keeps an ArrayList of items in which mutating methods also update, for this list's slot, a
 * per-item ItemCounter naming the owning list and the item's position, letting indexOf answer
 * without a search. Most insertion paths first take an item out of a different list that owns it,
 * and skip or move items this list already holds. Structural work and counter updates run under
 * one lock, and listeners hear about inserted, removed, moved or changed ranges only after the
 * lock is released. When primary is set, incoming batches are shuffled and refresh reshuffles the
 * whole list. While notifications are paused, events are held back, and resumeNotifications sends
 * one onCleared instead.
 */
package app.imagecache;

import android.os.Build;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

public abstract class ObservableItemList extends ArrayList<MediaSource> implements Playlist {
    /**
     * Picks which of an item's counters this list reads and writes, so lists using different slots
     * can track the same item independently.
     */
    public final int slot;
    /**
     * Guards the backing array and the counters during structural changes; listener calls are made
     * outside it.
     */
    private final Object lock = new Object();
    private final ArrayList observers = new ArrayList();
    private boolean paused;
    /**
     * Set to the paused state after each event, so it is true only while suppressed events are
     * pending; a delivered event clears it.
     */
    private boolean dirty;
    /**
     * Taken from the constructor's shuffle flag. When true, addAll shuffles incoming items,
     * refresh reshuffles, and addSorted sorts its input.
     */
    public final boolean primary;

    private static void swapElements(Object[] array, int ia, int ib) {
        Object tmp = array[ia];
        array[ia] = array[ib];
        array[ib] = tmp;
    }

    public ObservableItemList(int slot, boolean shuffle) {
        this.slot = slot;
        this.primary = shuffle;
    }

    /**
     * Delivers onCleared to each listener unless paused; the call sits in the for loop's update
     * clause. It then records in dirty whether the event was held back.
     */
    private void notifyChanged() {
        if (!paused) {
            for (Iterator iterator = observers.iterator(); iterator.hasNext(); ((PlaylistListener)iterator.next()).onCleared()) {}
        }

        dirty = paused;
    }

    /**
     * Uses the same delivery and dirty rule as notifyChanged, for the range events that
     * single-item and contiguous changes send.
     */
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
     * Writes a reordered copy back position by position and points each item's counter at its new
     * index. The array must hold exactly this list's items, since set beyond the current size
     * throws.
     */
    private void reassign(Object[] array) {
        for (int i = 0; i < array.length; ++i) {
            super.set(i, (ListItem) array[i]);
            ItemCounter counter = ((ListItem) this.get(i)).trackerFor(this.slot);
            counter.owner = this;
            counter.index = i;
        }
    }

    /**
     * Rewrites owner and index for every item from startIndex to the end after a shift; earlier
     * positions are left as they are. Removing position 2 from five items moves the former 3 and 4
     * down, and reindexFrom(2) records them as 2 and 3.
     */
    private void reindexFrom(int startIndex) {
        int c = this.size();

        for (int i = startIndex; i < c; ++i) {
            ItemCounter counter = ((ListItem) this.get(i)).trackerFor(this.slot);
            counter.owner = this;
            counter.index = i;
        }
    }

    /**
     * Filters the batch before appending. Items owned by another list are first removed there,
     * which sends that list's own removal event and resets the counter. Items already in this list
     * stay where they are and are dropped from the batch. Unowned items pass straight through.
     */
    @Override
    public boolean addAll(Collection collection) {
        int startPos;
        if (collection == this)
            throw new InvalidParameterException("Adding a collection to itself is not allowed.");


        // Items are taken out of the list that owns them below, so such a list is read from a copy.
        if (collection instanceof ObservableItemList) collection = new ArrayList(collection);
        // Collects batch items this list already owns; they are removed from a copy of the batch
        // below, by equals.
        ArrayList fakeCollection = null;
        Iterator itemIterator = collection.iterator();

        while (itemIterator.hasNext()) {
            ListItem item = (ListItem) itemIterator.next();
            ObservableItemList owner = item.trackerFor(slot).owner;
            if (owner == null) continue;

            if (owner == this) {
                if (fakeCollection == null)
                    fakeCollection = new ArrayList();

                fakeCollection.add(item);
            } else {
                owner.remove(item);
            }
        }

        if (fakeCollection != null) {
            ArrayList newCollection = new ArrayList(collection);
            newCollection.removeAll(fakeCollection);
            collection = newCollection;
        }

        // Collections.shuffle works in place, so when no copy was made above, the caller's own
        // list is reordered.
        if (primary) {
            Collections.shuffle((List) collection);
        }

        int insertCount = 0;

        synchronized (lock) {
            // Start and count are taken inside the lock. With three items and two added, startPos
            // is 3, insertCount 2 and endPos 4, so counters for positions 3 and 4 are set.
            startPos = size();

            if (super.addAll(collection)) {
                insertCount = size() - startPos;
                int endPos = startPos + insertCount - 1;

                for (int i = startPos; i <= endPos; ++i) {
                    ItemCounter counter = ((ListItem) this.get(i)).trackerFor(this.slot);
                    counter.owner = this;
                    counter.index = i;
                }
            }
        }

        // An empty or fully filtered batch sends no event and returns false.
        if (insertCount > 0) {
            notifyItemRangeInserted(startPos, insertCount);
        }

        return insertCount > 0;
    }

    /**
     * Counters are reset before the backing array is emptied, so the items read as free for any
     * list; an empty list sends no event.
     */
    @Override
    public void clear() {
        int len = size();

        if (len != 0) {
            synchronized (lock) {
                for (Object anArrValues : this) {
                    ((ListItem) anArrValues).trackerFor(slot).reset();
                }

                super.clear();
            }

            notifyItemRangeRemoved(0, len);
        }
    }

    /**
     * Moves one item and shifts the items between. Moving from 4 to 1 copies positions 1..3 up to
     * 2..4, updating each counter on the way, then places the item at 1; reindexFrom then rewrites
     * counters past the touched range. Returns false with no event when from equals to.
     */
    @Override
    public boolean moveItem(int from, int to) {
        int delta = from - to;
        if (delta > 0) {
            synchronized (lock) {
                ListItem temp = (ListItem) super.get(from);

                for (int i = from; i > to; --i) {
                    ListItem v2 = (ListItem) super.get(i - 1);
                    v2.trackerFor(slot).index = i;
                    super.set(i, v2);
                }

                temp.trackerFor(slot).index = to;
                super.set(to, temp);
                reindexFrom(from + 1);
            }

            notifyItemMoved(from, to, 1);

            return true;
        } else if (delta < 0) {
            synchronized (lock) {
                ListItem temp = (ListItem) super.get(from);

                for (int i = from; i < to; ++i) {
                    ListItem v2 = (ListItem) super.get(i + 1);
                    v2.trackerFor(slot).index = i;
                    super.set(i, v2);
                }

                temp.trackerFor(slot).index = to;
                super.set(to, temp);
                reindexFrom(to + 1);
            }

            notifyItemMoved(from, to, 1);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Duplicate listeners, judged by equals, are ignored.
     */
    public void addListener(PlaylistListener listener) {
        if (!observers.contains(listener)) {
            observers.add(listener);
        }
    }

    /**
     * If the item's counter for this slot names this list, its stored index is returned directly.
     * For non-items, or items tracked by another list, the inherited linear search by equals runs.
     */
    @Override
    public int indexOf(Object object) {
        synchronized (lock) {
            if (object instanceof ListItem) {
                ItemCounter counter = ((ListItem) object).trackerFor(this.slot);
                if (counter.owner == this)
                    return counter.index;
            }

            return super.indexOf(object);
        }
    }

    /**
     * Events raised until resumeNotifications are not delivered. They collapse into one onCleared
     * on resume, and into none if nothing changed.
     */
    public void pauseNotifications() {
        paused = true;
    }

    public void resumeNotifications() {
        paused = false;
        if (dirty) notifyChanged();
    }

    /**
     * Only primary lists reshuffle; otherwise this returns at once without an event. The loop is a
     * Fisher–Yates shuffle on a copy. For three items it swaps position 2 with a random position
     * in 0..2, then position 1 with one in 0..1, and reassign writes the result back with new
     * counters.
     */
    public void refresh() {
        if (!primary) {
            return;
        }

        synchronized (lock) {
            Random rnd = new Random();
            Object[] items = this.toArray();

            for (int i = items.length; i > 1; --i) {
                swapElements(items, i - 1, rnd.nextInt(i));
            }

            reassign(items);
        }

        notifyChanged();
    }

    /**
     * Goes through indexOf and removeAt, so the counter is reset, later items are renumbered and a
     * range-removed event is sent. Returns false when the object is not found.
     */
    @Override
    public boolean remove(Object o) {
        int index = this.indexOf(o);
        boolean ret = false;

        if (index >= 0) {
            this.removeAt(index);
            ret = true;
        }

        return ret;
    }

    /**
     * Elements are removed by equals. Afterwards, counters of the given items that still name this
     * list are reset, and the survivors are renumbered from zero. Because removed positions may be
     * scattered, one onCleared is sent instead of range events.
     */
    @Override
    public boolean removeAll(Collection collection) {
        boolean wasChanged = false;

        synchronized (lock) {
            wasChanged = super.removeAll(collection);
            if (wasChanged) {
                for (Object anArr : collection) {
                    if (anArr instanceof ListItem) {
                        ItemCounter counter = ((ListItem) anArr).trackerFor(slot);
                        if (counter.owner == this) {
                            counter.reset();
                        }
                    }
                }

                reindexFrom(0);
            }
        }

        if (wasChanged) notifyChanged();

        return wasChanged;
    }

    /**
     * Both removeIf and replaceAll refuse every call with UnsupportedOperationException.
     */
    @Override
    public boolean removeIf(Predicate filter) {
        throw new UnsupportedOperationException("removeIf is not supported");
    }

    /**
     * removeRange(1, 3) on five items resets the counters at 1 and 2, drops those items, renumbers
     * the former 3 and 4 as 1 and 2, and reports two items removed at 1.
     */
    @Override
    protected void removeRange(int startIndex, int endIndex) {
        synchronized (lock) {
            for (int i = startIndex; i < endIndex; i++) {
                ((ListItem) this.get(i)).trackerFor(this.slot).reset();
            }

            super.removeRange(startIndex, endIndex);
            reindexFrom(startIndex);
        }

        notifyItemRangeRemoved(startIndex, endIndex - startIndex);
    }

    @Override
    public void replaceAll(UnaryOperator operator) {
        throw new UnsupportedOperationException("replaceAll is not supported");
    }

    @Override
    public boolean retainAll(Collection collection) {
        boolean wasChanged = false;

        synchronized (lock) {
            Iterator itemIterator = this.iterator();

            while (itemIterator.hasNext()) {
                ((ListItem) itemIterator.next()).trackerFor(this.slot).reset();
            }

            wasChanged = super.retainAll(collection);
            // Every tracker was reset above, so the kept items must be re-registered.
            reindexFrom(0);
        }

        // When every item was kept, listeners hear nothing, even though the counters were
        // rewritten.
        if (wasChanged) notifyChanged();

        return wasChanged;
    }

    /**
     * From API level 24 (N), ArrayList.sort is used and counters are renumbered. Below that, a
     * copy is sorted with Arrays.sort and written back through reassign. A null comparator sorts
     * by natural order, so the items must then be Comparable. Either way one onCleared follows.
     */
    @Override
    public void sort(Comparator comparator) {
        synchronized (lock) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                super.sort(comparator);
                reindexFrom(0);
            } else {
                Object[] array = this.toArray();
                Arrays.sort(array, comparator);
                reassign(array);
            }
        }

        notifyChanged();
    }

    /**
     * Sorts by the items' natural order.
     */
    public void sort() {
        sort(null);
    }

    /**
     * Arrays.asList gives a view backed by the copy, so Collections.reverse reorders the copy
     * itself, which reassign then writes back.
     */
    public void reverse() {
        synchronized (lock) {
            Object[] array = this.toArray();
            Collections.reverse(Arrays.asList(array));
            reassign(array);
        }

        notifyChanged();
    }

    /**
     * Exchanges two positions and their counters under the lock, but sends no event to listeners.
     */
    public void swap(int indexA, int indexB) {
        synchronized (lock) {
            ListItem a = (ListItem) super.get(indexA);
            ListItem b = (ListItem) super.get(indexB);

            super.set(indexA, b);
            super.set(indexB, a);
            a.trackerFor(slot).index = indexB;
            b.trackerFor(slot).index = indexA;
        }
    }

    /**
     * Uses the same filtering, shuffling and lock handling as the appending addAll, but inserts at
     * index and must also renumber the items pushed back.
     */
    @Override
    public boolean addAll(int index, Collection collection) {
        int startPos;
        if (collection == this)
            throw new InvalidParameterException("Adding a collection to itself is not allowed.");


        // Items are taken out of the list that owns them below, so such a list is read from a copy.
        if (collection instanceof ObservableItemList) collection = new ArrayList(collection);
        ArrayList fakeCollection = null;
        Iterator itemIterator = collection.iterator();

        while (itemIterator.hasNext()) {
            ListItem item = (ListItem) itemIterator.next();
            ItemCounter counter = item.trackerFor(slot);
            ObservableItemList owner = counter.owner;

            if (owner == null) continue;

            if (owner == this) {
                if (fakeCollection == null)
                    fakeCollection = new ArrayList();

                fakeCollection.add(item);
            } else {
                owner.remove(item);
            }
        }

        if (fakeCollection != null) {
            ArrayList newCollection = new ArrayList(collection);
            newCollection.removeAll(fakeCollection);
            collection = newCollection;
        }

        if (primary) {
            Collections.shuffle((List) collection);
        }

        int insertCount = 0;
        synchronized (lock) {
            startPos = size();

            if (super.addAll(index, collection)) {
                // With four items and two inserted at 1, startPos is 4, insertCount 2 and endPos
                // 3. Counters at 1 and 2 are set here, and reindexFrom(3) renumbers the old items
                // now at 3 to 5.
                insertCount = size() - startPos;
                int endPos = index + insertCount;

                for (int i = index, e = endPos - 1; i <= e; ++i) {
                    ItemCounter counter = ((ListItem) this.get(i)).trackerFor(this.slot);
                    counter.owner = this;
                    counter.index = i;
                }

                reindexFrom(endPos);
            }
        }

        if (insertCount > 0) {
            notifyItemRangeInserted(index, insertCount);
        }

        return insertCount > 0;
    }

    /**
     * A free item is inserted and later items are renumbered. An item already here is moved with
     * moveItem, giving a move event instead of an insert. An item from another list is removed
     * there first, then inserted like a free one.
     */
    public void insertAt(int index, ListItem item) {
        ItemCounter counter = item.trackerFor(slot);
        ObservableItemList owner = counter.owner;

        if (owner == null) {
            synchronized (lock) {
                super.add(index, item);
                counter.owner = this;
                counter.index = index;
                reindexFrom(index + 1);
            }

            notifyItemRangeInserted(index, 1);
        } else {
            if (owner == this) {
                int myIndex = counter.index;
                if (myIndex != index) {
                    moveItem(myIndex, index);
                }
            } else {
                owner.remove(item);

                synchronized (lock) {
                    super.add(index, item);
                    counter.owner = this;
                    counter.index = index;
                    reindexFrom(index + 1);
                }

                notifyItemRangeInserted(index, 1);
            }
        }
    }

    /**
     * Returns true when the item was appended or moved to the last position, and false when it was
     * already last. For example, with five items, an item at 2 is moved to 4.
     */
    public boolean appendEntry(ListItem item) {
        ItemCounter counter = item.trackerFor(slot);
        ObservableItemList owner = counter.owner;

        int insertIndex = -1;

        if (owner == null) {
            synchronized (lock) {
                if (super.add(item)) {
                    insertIndex = size() - 1;
                    counter.owner = this;
                    counter.index = insertIndex;
                }
            }
        } else {
            if (owner == this) {
                int lastIndex = size() - 1;
                int myIndex = counter.index;
                if (myIndex != lastIndex) {
                    moveItem(myIndex, lastIndex);
                    return true;
                } else {
                    return false;
                }
            } else {
                owner.remove(item);

                synchronized (lock) {
                    if (super.add(item)) {
                        insertIndex = size() - 1;
                        counter.owner = this;
                        counter.index = insertIndex;
                    }
                }
            }
        }

        if (insertIndex > -1) notifyItemRangeInserted(insertIndex, 1);

        return insertIndex > -1;
    }

    /**
     * Unlike addAll, current owners are not consulted: items are appended as given and their
     * counters are simply pointed at this list. Only a primary list with a comparator sorts, and
     * it sorts the caller's array in place.
     */
    public boolean addSorted(ListItem[] items, Comparator comparator) {
        int startPos = -1;
        int insertCount = 0;

        if (this.primary && comparator != null) {
            Arrays.sort(items, comparator);
        }

        synchronized (lock) {
            startPos = size();

            if (super.addAll(Arrays.asList(items))) {
                insertCount = size() - startPos;
                int endPos = startPos + insertCount - 1;

                for (int i = startPos; i <= endPos; ++i) {
                    ItemCounter counter = ((ListItem) this.get(i)).trackerFor(this.slot);
                    counter.owner = this;
                    counter.index = i;
                }
            }
        }

        if (insertCount > 0) {
            notifyItemRangeInserted(startPos, insertCount);
        }

        return insertCount > 0;
    }

    /**
     * A free item, or one from another list, replaces the element at index. The displaced
     * element's counter is reset, and it is returned with a range-changed event. If the item is
     * already here, it is only moved to index, nothing is displaced, and the item itself is
     * returned.
     */
    public ListItem replaceAt(int index, ListItem item) {
        ItemCounter counter = item.trackerFor(slot);
        ObservableItemList owner = counter.owner;

        if (owner == null) {
            ListItem result = null;

            synchronized (lock) {
                result = (ListItem) super.set(index, item);
                result.trackerFor(slot).reset();
                counter.owner = this;
                counter.index = index;
            }

            notifyItemRangeChanged(index, 1);

            return result;
        } else {
            if (owner == this) {
                int myIndex = counter.index;
                if (myIndex != index) {
                    moveItem(myIndex, index);
                }

                return item;
            } else {
                owner.remove(item);

                ListItem result = null;

                synchronized (lock) {
                    result = (ListItem) super.set(index, item);
                    result.trackerFor(slot).reset();
                    counter.owner = this;
                    counter.index = index;
                }

                notifyItemRangeChanged(index, 1);

                return result;
            }
        }
    }

    /**
     * Resets the removed item's counter, renumbers the items that slid down and reports one
     * removal at index.
     */
    public ListItem removeAt(int index) {
        ListItem result = null;

        synchronized (lock) {
            result = (ListItem) super.remove(index);
            result.trackerFor(slot).reset();
            reindexFrom(index);
        }

        notifyItemRangeRemoved(index, 1);

        return result;
    }

    /**
     * Items must return the same ItemCounter object for a given slot on every call, since lists
     * update owner and index through the returned object.
     */
    public interface ListItem extends MediaSource {
        public ItemCounter trackerFor(int slot);
    }

    // Remembers which list holds an item for a given slot and at what position.
    public static class ItemCounter {
        /**
         * Owner null with index -1 means the item is in no list for this slot; reset restores that
         * state.
         */
        protected ObservableItemList owner = null;
        protected int index = -1;

        protected void reset() {
            owner = null;
            index = -1;
        }

        /**
         * Returns the recorded position, or -1 while the item is in no list.
         */
        public int getValue() {
            return index;
        }
    }
}
