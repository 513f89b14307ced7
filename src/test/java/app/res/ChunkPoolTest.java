/*
 * Checks ChunkPool's two lists: a pending queue filled by enqueue and drained in order by poll,
 * and a free list fed by recycle and emptied by obtain, capped at the count given to the
 * constructor. The second test uses the pool object itself as the monitor a consumer waits on and
 * expects enqueue to wake it.
 */
package app.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ChunkPoolTest {
    /**
     * Gives each item its own ChunkState, the one thing the StateProvider contract asks for.
     */
    private static class Item implements BufferContracts.StateProvider {
        private final BufferContracts.ChunkState state = new BufferContracts.ChunkState();

        @Override
        public BufferContracts.ChunkState getState() {
            return state;
        }
    }

    @Test
    public void queuesInOrderAndKeepsAtMostMaxFreeRecycledItems() {
        ChunkPool pool = new ChunkPool(1);
        Item a = new Item(), b = new Item(), c = new Item();
        pool.enqueue(a);
        pool.enqueue(b);
        // Enqueuing b a second time leaves the count at 2, so an item already queued is not added
        // again.
        pool.enqueue(b);
        assertEquals(2, pool.pendingCount());
        assertSame(a, pool.poll());
        // Recycling twice, or past maxFree, keeps one free item only.
        pool.recycle(a);
        pool.recycle(a);
        // With maxFree 1 the free list is full after a, so c is dropped.
        pool.recycle(c);
        assertSame(a, pool.obtain());
        assertNull(pool.obtain());
        // clear() drops the queued item back to the free list.
        pool.clear();
        assertEquals(0, pool.pendingCount());
        assertNull(pool.poll());
        // b, still pending before clear(), is now the one free item.
        assertSame(b, pool.obtain());
    }

    @Test(timeout = 5000)
    public void enqueueWakesAConsumerWaitingOnThePool() throws Exception {
        final ChunkPool pool = new ChunkPool(4);
        final Object[] taken = new Object[1];
        Thread consumer = new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls and waits under the pool's monitor, since wait() needs it held; the loop
                // polls again after each wake-up in case it was spurious.
                synchronized (pool) {
                    while ((taken[0] = pool.poll()) == null) {
                        try {
                            pool.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        });
        consumer.start();
        // Gives the consumer time to reach wait() before the item is enqueued; the 5 s timeout
        // fails the test if no wake-up comes.
        Thread.sleep(50);
        Item item = new Item();
        pool.enqueue(item);
        consumer.join();
        assertSame(item, taken[0]);
    }
}
