package app.res;

import java.util.ArrayDeque;

/**
 * Pool of reusable elements between producers and one consumer: a FIFO of queued (filled)
 * elements and a free list of at most maxFree recycled ones. The pool's own monitor guards both
 * and is the one that enqueue() notifies, so a consumer waits on the pool while it is empty.
 */
public class ChunkPool {
    private final int maxFree;
    private final ArrayDeque<BufferContracts.StateProvider> free = new ArrayDeque<>();
    private final ArrayDeque<BufferContracts.StateProvider> pending = new ArrayDeque<>();

    public ChunkPool(int maxFree) {
        this.maxFree = maxFree;
    }

    /**
     * @return a recycled element to fill, or null when none is free (the caller creates one).
     */
    public synchronized BufferContracts.StateProvider obtain() {
        // pollLast hands out the most recently recycled element first.
        BufferContracts.StateProvider item = free.pollLast();
        if (item != null)
            item.getState().value = BufferContracts.IN_USE;
        return item;
    }

    /**
     * Queues a filled element and wakes the threads waiting on this pool.
     */
    public synchronized void enqueue(BufferContracts.StateProvider item) {
        BufferContracts.ChunkState state = item.getState();
        // The element is already queued. Adding it again would put it in pending twice and poll()
        // would return it twice.
        if (state.value == BufferContracts.PENDING)
            return;
        // A free element leaves the free list first; otherwise obtain() could hand it out while it
        // is still queued.
        if (state.value == BufferContracts.FREE)
            free.remove(item);
        state.value = BufferContracts.PENDING;
        pending.addLast(item);
        // This wakes every thread waiting on this pool's monitor, not only the consumer.
        notifyAll();
    }

    /**
     * @return the oldest queued element, or null when nothing is queued.
     */
    public synchronized BufferContracts.StateProvider poll() {
        BufferContracts.StateProvider item = pending.pollFirst();
        if (item != null)
            item.getState().value = BufferContracts.IN_USE;
        return item;
    }

    /**
     * Gives an element back for reuse. Beyond maxFree free elements it is left to the collector.
     */
    public synchronized void recycle(BufferContracts.StateProvider item) {
        BufferContracts.ChunkState state = item.getState();
        if (state.value == BufferContracts.FREE)
            return;
        // Recycling a queued element withdraws it, so poll() cannot return it after reuse.
        if (state.value == BufferContracts.PENDING)
            pending.remove(item);
        state.value = BufferContracts.IN_USE;
        // With maxFree already reached, or maxFree at 0 or less, the element stays IN_USE and the
        // pool drops its reference.
        if (free.size() < maxFree) {
            state.value = BufferContracts.FREE;
            free.addLast(item);
        }
    }

    /**
     * Drops every queued element back to the free list.
     */
    public synchronized void clear() {
        BufferContracts.StateProvider item;
        while ((item = pending.pollFirst()) != null) {
            // Clearing PENDING first stops recycle() from searching pending for an element that
            // was already taken off.
            item.getState().value = BufferContracts.IN_USE;
            recycle(item);
        }
    }

    public synchronized int pendingCount() {
        return pending.size();
    }
}
