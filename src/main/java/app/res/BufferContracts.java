package app.res;

/**
 * Contracts between a {@link ChunkPool} and the elements it holds. Every pooled element carries a
 * {@link ChunkState} that tells the pool where the element is, so that an element recycled or
 * queued twice is not held twice.
 */
public abstract class BufferContracts {
    /** Held by a producer or a consumer, outside the pool. */
    public static final int IN_USE = 0;
    /** On the free list, ready for obtain(). */
    public static final int FREE = 1;
    /** Queued, waiting for poll(). */
    public static final int PENDING = 2;

    public interface StateProvider {
        ChunkState getState();
    }

    /**
     * Only code in this package can write value, so the pool alone moves an element between
     * IN_USE, FREE and PENDING.
     */
    public static class ChunkState {
        /**
         * A new element starts IN_USE, so a caller can enqueue or recycle it without obtaining it
         * first.
         */
        int value = IN_USE;

        public int get() {
            return value;
        }
    }
}
